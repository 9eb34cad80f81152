/*
 * Queries the app's Provider through the content resolver. load and background_data each answer
 * with a one-row integer cursor and an item MIME type, while unknown paths get a null cursor and a
 * null type. A shadow NetworkPolicyManager that always reports restricted background data turns
 * background_data to 0.
 */
package com.norbetra.android.elixir.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.NetworkPolicyManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /** The phone's network policy service with background data restricted. */
    @Implements(value = NetworkPolicyManager.class, isInAndroidSdk = false)
    public static class ShadowRestricted {
        @Implementation
        public boolean getRestrictBackground() {
            // Always restricted, so background_data should read 0 while this shadow is active.
            return true;
        }
    }

    /**
     * The trailing slash lets callers append the path directly.
     */
    private static final String URI = "content://" + Provider.AUTHORITY + "/";

    private static Integer value(String path) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // try-with-resources skips closing when the cursor is null, so returning null from inside
        // is allowed.
        try (Cursor c = resolver.query(Uri.parse(URI + path), null, null, null, null)) {
            if (c == null)
                return null;
            assertTrue(c.moveToFirst());
            // Only the first column of the first row is read.
            return c.getInt(0);
        }
    }

    @Test
    public void answersLoadAndBackgroundData() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(Integer.valueOf(1), value("load"));
        assertEquals(Integer.valueOf(1), value("background_data"));
        assertEquals("vnd.android.cursor.item/integer", resolver.getType(Uri.parse(URI + "load")));
        assertEquals("vnd.android.cursor.item/integer", resolver.getType(Uri.parse(URI + "background_data")));

        // An unknown path yields a null cursor rather than an empty one.
        assertNull(value("unknown"));
        assertNull(resolver.getType(Uri.parse(URI + "unknown")));
    }

    @Test
    @Config(shadows = ShadowRestricted.class)
    public void restrictedBackgroundDataIsZero() {
        assertEquals(Integer.valueOf(0), value("background_data"));
    }
}
