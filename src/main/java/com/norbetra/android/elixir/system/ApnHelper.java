/*
 * Switches mobile data APNs off and on by renaming rows in the telephony carriers table. Disabling
 * appends "-elixir" to the APN name and to every type token except mms, and enabling strips that
 * marker again. The get methods choose rows by the marker through selectApnInfo, which reads them
 * into ApnData lists with createApnList. The enable and disable loops then write each row back by
 * its _id.
 */
package com.norbetra.android.elixir.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class ApnHelper {

    /**
     * Every query and update in this class goes through this carriers provider.
     */
    protected static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_APN = "apn";
    private static final String COLUMN_TYPE = "type";

    /**
     * Marker appended to disabled names and type tokens; the two LIKE patterns below match a value
     * ending in it, and a value containing it anywhere, since a type list such as
     * "default-elixir,mms" carries it mid-string.
     */
    private static final String SUFFIX = "-elixir";
    private static final String DB_LIKE_SUFFIX = "%-elixir";
    private static final String DB_LIKE_TYPE_SUFFIX = "%-elixir%";

    public static String ACTION = "bt.android.elixir.actions.MOBILE_DATA_SWITCH";

    /**
     * Reverses disableAllInDb by stripping the marker from every marked row; with no marked rows
     * the loop does nothing.
     */
    public static void enableAllInDb(Context context) {
        List<ApnData> apnList = getDisabledApnList(context);
        enableApnList(context, apnList);
    }

    public static void disableAllInDb(Context context) {
        List<ApnData> apnList = getEnabledApnList(context);
        if (!apnList.isEmpty())
            disableApnList(context, apnList);
    }

    /**
     * Counts as enabled a row whose type is null, or not exactly mms (any case), and carries no
     * marker, whose apn carries no marker, and whose current column is non-null, so MMS-only rows
     * are never touched.
     */
    public static List<ApnData> getEnabledApnList(Context context) {
        String sel = "(" + COLUMN_TYPE + " is null or (not lower(" + COLUMN_TYPE + ")='mms' and " + COLUMN_TYPE
                + " not like ?)) and " + COLUMN_APN + " not like ? and current is not null";
        String[] selA = { DB_LIKE_SUFFIX, DB_LIKE_TYPE_SUFFIX };
        return selectApnInfo(context, sel, selA);
    }

    /**
     * A row counts as disabled if either its apn or its type carries the marker.
     */
    public static List<ApnData> getDisabledApnList(Context context) {
        String sel = COLUMN_APN + " like ? or " + COLUMN_TYPE + " like ?";
        String[] selA = { DB_LIKE_SUFFIX, DB_LIKE_TYPE_SUFFIX };
        return selectApnInfo(context, sel, selA);
    }

    public static void enableApnList(Context context, List<ApnData> apnList) {
        for (ApnData apnInfo : apnList) {
            ContentValues cv = new ContentValues();
            // removeSuffix dereferences the name, so this expects a non-null apn.
            cv.put(COLUMN_APN, removeSuffix(apnInfo.apn));
            String newApnType = removeComplexSuffix(apnInfo.type);
            // An empty result maps back to SQL NULL. For example, a null type was disabled to
            // "-elixir", which strips to "" and so is restored as null.
            if ("".equals(newApnType))
                cv.putNull(COLUMN_TYPE);
            else
                cv.put(COLUMN_TYPE, newApnType);
            // The update is limited to one row by its _id, passed as a bound string argument.
            context.getContentResolver().update(CONTENT_URI, cv, "_id=?", new String[] { String.valueOf(apnInfo.id) });
        }
    }

    public static void disableApnList(Context context, List<ApnData> apnList) {
        for (ApnData apnInfo : apnList) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_APN, addSuffix(apnInfo.apn));
            // For example, "default,mms" becomes "default-elixir,mms" and a null type becomes
            // "-elixir".
            cv.put(COLUMN_TYPE, addComplexSuffix(apnInfo.type));
            context.getContentResolver().update(CONTENT_URI, cv, "_id=?", new String[] { String.valueOf(apnInfo.id) });
        }
    }

    /**
     * Returns an empty immutable list when the resolver gives no cursor. The finally block closes
     * the cursor even if reading it throws. The projection order id, apn, type is what
     * createApnList reads by index.
     */
    public static List<ApnData> selectApnInfo(Context context, String whereQuery, String[] whereParams) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CONTENT_URI, new String[] { COLUMN_ID, COLUMN_APN, COLUMN_TYPE },
                    whereQuery, whereParams, null);
            if (c == null)
                return Collections.emptyList();
            return createApnList(c);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static String addSuffix(String currentName) {
        // A null name becomes the marker alone, which removeSuffix later turns into "".
        return currentName == null ? SUFFIX : currentName + SUFFIX;
    }

    /**
     * Tokens are split on commas and trimmed, and empty tokens are dropped by StringTokenizer, so
     * "default, ,mms" becomes "default-elixir,mms". Only an exact lowercase mms token is left
     * unmarked.
     */
    public static String addComplexSuffix(String complexString) {
        if (complexString == null)
            return SUFFIX;
        StringBuilder sb = new StringBuilder(complexString.length());
        StringTokenizer st = new StringTokenizer(complexString, ",");
        while (st.hasMoreTokens()) {
            String str = st.nextToken().trim();
            if ("mms".equals(str))
                sb.append(str);
            else
                sb.append(addSuffix(str));
            // A comma goes only between tokens, never after the last one.
            if (st.hasMoreTokens())
                sb.append(",");
        }
        return sb.toString();
    }

    public static String removeSuffix(String currentName) {
        // The marker is removed only at the end of the name, so "internet-elixir" becomes
        // "internet" and other names are returned unchanged.
        return currentName.endsWith(SUFFIX) ? currentName.substring(0, currentName.length() - SUFFIX.length())
                : currentName;
    }

    public static String removeComplexSuffix(String complexString) {
        // Returning "" rather than null lets enableApnList write SQL NULL for the type column.
        if (complexString == null)
            return "";
        StringBuilder sb = new StringBuilder(complexString.length());
        StringTokenizer st = new StringTokenizer(complexString, ",");
        while (st.hasMoreTokens()) {
            sb.append(removeSuffix(st.nextToken().trim()));
            if (st.hasMoreTokens())
                sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Reads columns by position 0, 1 and 2, which must match the projection in selectApnInfo. Rows
     * keep the cursor's order and are not sorted.
     */
    public static List<ApnData> createApnList(Cursor c) {
        List<ApnData> result = new LinkedList<ApnData>();
        while (c.moveToNext())
            result.add(new ApnData(c.getLong(0), c.getString(1), c.getString(2)));
        return result;
    }

}
