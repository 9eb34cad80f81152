/*
 * Read-only content provider that answers two URIs with a one-row cursor holding a single column
 * named value. The load URI always returns 1. The background_data URI returns 1 when background
 * data is allowed, 0 when it is restricted, and -1 when the setting cannot be read. Insert, update
 * and delete change nothing, and an unmatched URI gets a null cursor and a null type.
 */
package com.norbetra.android.elixir.system;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norbetra.android.util.Utils;

import java.lang.reflect.Method;

public class Provider extends ContentProvider {

    public static final String AUTHORITY = "com.norbetra.android.elixir.system.provider";

    protected static final String PATH_LOAD = "load";
    protected static final String PATH_BACKGROUND_DATA = "background_data";

    protected static final int ID_LOAD = 1;
    protected static final int ID_BACKGROUND_DATA = 10;

    /**
     * The matcher is built once per class load. URIs outside these two paths match NO_MATCH.
     */
    protected static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, PATH_LOAD, ID_LOAD);
        uriMatcher.addURI(AUTHORITY, PATH_BACKGROUND_DATA, ID_BACKGROUND_DATA);
    }

    @Override
    public boolean onCreate() {
        Utils.logI("System Provider created");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ID_LOAD:
                // Both URIs describe a single integer row.
                return "vnd.android.cursor.item/integer";
            case ID_BACKGROUND_DATA:
                return "vnd.android.cursor.item/integer";
            default:
                Utils.logW("No match for uri: " + uri);
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int match = uriMatcher.match(uri);
        MatrixCursor cursor = null;
        switch (match) {
            case ID_LOAD:
                // The value is fixed at 1 regardless of projection or selection, which are
                // ignored.
                cursor = createCursor(1);
                break;
            case ID_BACKGROUND_DATA:
                cursor = createCursor(getBackgroundData());
                break;
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    protected int getBackgroundData() {
        int value;
        try {
            // Looks up the network policy service by name and calls getRestrictBackground through
            // reflection. A null service, a missing method or a denied call all land in the catch
            // and yield -1.
            Object service = getContext().getSystemService("netpolicy");
            Method getRestrictBackground = service.getClass().getDeclaredMethod("getRestrictBackground");
            boolean restrictedData = (Boolean) getRestrictBackground.invoke(service);
            // A restricted setting maps to 0 and an unrestricted one to 1.
            value = restrictedData ? 0 : 1;
        } catch (Throwable t) {
            Utils.log(t);
            value = -1;
        }
        return value;
    }

    protected MatrixCursor createCursor(int value) {
        // The single column is named value, and each cursor this class builds holds exactly one
        // row.
        MatrixCursor mc = new MatrixCursor(new String[] { "value" });
        mc.addRow(new Object[] { value });
        return mc;
    }

    protected void closeCursor(Cursor c) {
        if (c != null)
            c.close();
    }

}
