/*
 * Holds one row of the carriers table (row id, APN name and type list) and orders rows by APN
 * name, ignoring case.
 */
package com.norbetra.android.elixir.system;

public class ApnData implements Comparable<ApnData> {

    public long id;
    public String apn;
    public String type;

    public ApnData(long id, String apn, String type) {
        this.id = id;
        this.apn = apn;
        this.type = type;
    }

    @Override
    public String toString() {
        // For example, a row with id 5, name internet and types default,supl prints as "[5]
        // internet (default,supl)".
        return "[" + id + "] " + apn + " (" + type + ")";
    }

    @Override
    public int compareTo(ApnData ad) {
        return apn.compareToIgnoreCase(ad.apn);
    }

}
