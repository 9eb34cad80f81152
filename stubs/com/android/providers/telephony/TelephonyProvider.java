/*
 * Stand-in for the phone's telephony provider (authority telephony), which Robolectric lacks: an
 * in-memory SQLite table carriers (_id, apn, type, current) whose query and update run the
 * caller's selection as given, and the preferred APN, which an update of carriers/preferapn with
 * apn_id stores and a query of carriers/preferapn returns. The host registers it, as the tests do
 * with Robolectric.setupContentProvider(TelephonyProvider.class, "telephony").
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {

    private static final String CARRIERS = "carriers";

    private SQLiteDatabase db;
    private long preferredApn = -1;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, apn TEXT, type TEXT, current INTEGER)");
        return true;
    }

    private static boolean isPreferApn(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isPreferApn(uri))
            return db.query(CARRIERS, projection, "_id=?", new String[] { String.valueOf(preferredApn) }, null, null,
                    null);
        return db.query(CARRIERS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No permission check is made here, unlike the phone's telephony provider, which refuses
        // writes from unprivileged callers.
        return ContentUris.withAppendedId(uri, db.insert(CARRIERS, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isPreferApn(uri))
            return db.update(CARRIERS, values, selection, selectionArgs);
        preferredApn = values.getAsLong("apn_id");
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(CARRIERS, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the phone's telephony provider, which answers carrier
        // URIs with telephony-carrier MIME types.
        return null;
    }
}
