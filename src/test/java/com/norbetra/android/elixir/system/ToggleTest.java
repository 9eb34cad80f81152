/*
 * Drives the app's TOGGLE broadcast through ordered broadcasts and checks the setting, radio
 * state, APN rows or error each toggle leaves. Two shadows replace phone services: tethering that
 * enforces CHANGE_NETWORK_STATE and reports no USB, and a package manager that records the
 * requested size and answers on its own thread. send() delivers an intent, idles the main looper
 * and returns the result extras, where an exception key carries any failure. Reports are counted
 * through the shared ErrorReports server.
 */
package com.norbetra.android.elixir.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ToggleTest.ShadowTethering.class, ToggleTest.ShadowFreeStorage.class })
public class ToggleTest {

    /** The phone's tethering service: it needs CHANGE_NETWORK_STATE, and no USB cable is plugged in. */
    @Implements(ConnectivityManager.class)
    public static class ShadowTethering extends ShadowConnectivityManager {
        @Implementation
        public int setUsbTethering(boolean enable) {
            // This throws a SecurityException unless the permission was granted, and toggleErrors
            // relies on that.
            RuntimeEnvironment.getApplication().enforceCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE, null);
            // Always returns the service-unavailable code, which the receiver is expected to
            // answer with the connect-cable toast.
            return ConnectivityManager.TETHER_ERROR_SERVICE_UNAVAIL;
        }
    }

    /** The phone's package manager service, which answers the observer from its own thread. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowFreeStorage extends ShadowApplicationPackageManager {
        /**
         * These are static so the tests can read and set them. answers is put back to true in a
         * finally block so later tests get an answering service.
         */
        static long requested;
        static boolean answers = true;

        @Implementation
        public void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            requested = size;
            if (!answers)
                return;
            // Because the answer comes from another thread, the caller has to wait for the
            // observer rather than get it during the call.
            new Thread(() -> {
                try {
                    observer.onRemoveCompleted(null, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        ErrorReports.start();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    private Bundle send(Intent intent) {
        Bundle[] result = new Bundle[1];
        // The final receiver runs after the app's receiver, so it sees the extras that receiver
        // left. true gives an empty bundle instead of null.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        // Ordered broadcasts are delivered only when the main looper idles; before that result[0]
        // is still null.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private static Intent intent(String id, int state) {
        return new Intent("com.norbetra.android.elixir.system.TOGGLE").putExtra("id", id).putExtra("state", state);
    }

    private Bundle toggle(String id, int state) {
        return send(intent(id, state));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void settingsToggles() throws Exception {
        for (String id : new String[] { "ADB", "DATA_ROAMING", "GPS", "BACKGROUND_DATA" })
            assertNull(id, toggle(id, 1).get("exception"));
        assertEquals(1, Settings.Secure.getInt(resolver, Settings.Secure.ADB_ENABLED));
        assertEquals(1, Settings.Secure.getInt(resolver, Settings.Secure.DATA_ROAMING));
        send(intent("INPUT_METHOD", 0).putExtra("method", "com.example.ime/.Ime"));
        assertEquals("com.example.ime/.Ime", Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD));

        // The setting is made; the host lacks the 12-argument broadcastIntent that follows
        Bundle result = toggle("AIRPLANE", 1);
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON));
        assertTrue(result.get("exception") instanceof NoSuchMethodException);
    }

    @Test
    public void radioToggles() {
        toggle("MOBILE-DATA", 1);
        assertTrue(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        assertNull(toggle("USB-TETHERING", 1).get("exception"));
        assertEquals(app.getString(R.string.toggle_usb_tethering_connect), ShadowToast.getTextOfLatestToast());

        // NFC works only after the feature is declared on the shadow package manager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        toggle("NFC", 1);
        assertTrue(NfcAdapter.getDefaultAdapter(app).isEnabled());
        toggle("NFC", 0);
        assertFalse(NfcAdapter.getDefaultAdapter(app).isEnabled());
    }

    private void carrier(String apn, String type) {
        ContentValues values = new ContentValues();
        values.put("apn", apn);
        values.put("type", type);
        values.put("current", 1);
        // Inserted rows get ids 1, 2 and 3 in order, which the expected strings below rely on.
        resolver.insert(ApnHelper.CONTENT_URI, values);
    }

    @Test
    public void apnSwitchAndPreferredApn() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        carrier("internet", "default,mms");
        carrier("mms", "mms");
        carrier("web", null);

        // State 0 adds the suffix, but the mms-only row stays as it is, and web's null type
        // becomes -elixir.
        toggle("APN", 0);
        assertEquals("[[1] internet-elixir (default-elixir,mms), [2] mms (mms), [3] web-elixir (-elixir)]",
                ApnHelper.selectApnInfo(app, null, null).toString());
        assertEquals(ApnHelper.ACTION, lastBroadcast().getAction());
        // State 1 strips the suffixes again, and web's type goes back to null.
        toggle("APN", 1);
        assertEquals("[[1] internet (default,mms), [2] mms (mms), [3] web (null)]",
                ApnHelper.selectApnInfo(app, null, null).toString());

        // The state is taken as the id of the row to prefer.
        toggle("APN_SELECTOR", 2);
        try (Cursor c = resolver.query(Uri.parse("content://telephony/carriers/preferapn"), new String[] { "_id" },
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getLong(0));
        }
    }

    @Test
    public void localeFailsOnTheHostsMissingConfigurationAndIsReported() {
        Bundle result = send(intent("LOCALE", 0).putExtra("locale", "de_DE"));
        assertTrue(result.get("exception") instanceof NullPointerException);
        assertEquals(((Throwable) result.get("exception")).getMessage(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheAsksForTheWholeStorageAndAnnouncesIt() {
        assertNull(toggle("CLEAR_CACHE", 0).get("exception"));
        StatFs data = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // The requested size is the whole data partition, block count times block size, not just
        // its free space.
        assertEquals(data.getBlockCountLong() * data.getBlockSizeLong(), ShadowFreeStorage.requested);
        assertEquals("com.norbetra.android.elixir.global.CHANGED", lastBroadcast().getAction());
        assertEquals("CLEARCACHE_STATE_CHANGED", lastBroadcast().getStringExtra("type"));

        // A service that never answers must not hang the main thread
        ShadowFreeStorage.answers = false;
        // The watchdog interrupts the main thread after 15 s, so a hanging receiver ends the test
        // instead of blocking it.
        Thread main = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(15000);
                main.interrupt();
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        try {
            Exception e = (Exception) toggle("CLEAR_CACHE", 0).get("exception");
            // The receiver is expected to give up with its own timeout before the watchdog fires.
            assertEquals("Clearing the cache did not finish in time", e.getMessage());
        } finally {
            ShadowFreeStorage.answers = true;
            // Stopping the watchdog keeps it from interrupting this thread later.
            watchdog.interrupt();
        }
    }

    @Test
    public void toggleErrors() throws Exception {
        // An unknown toggle id is ignored without an exception.
        assertNull(toggle("NO_SUCH_TOGGLE", 1).get("exception"));

        long reports = ErrorReports.count();
        // setClass delivers the unknown action straight to the receiver, past any intent filter.
        Intent unknown = new Intent("com.example.UNKNOWN").setClass(app, SystemBroadcastReceiver.class);
        Exception e = (Exception) send(unknown).get("exception");
        assertEquals("Not handled action in SystemBroadcastReceiver: com.example.UNKNOWN", e.getMessage());
        assertEquals(e.getMessage(), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The count is read without await, so this report was sent synchronously. It came with a
        // toast and no dialog.
        assertEquals(reports + 1, ErrorReports.count());

        // Without CHANGE_NETWORK_STATE the tethering service refuses
        assertTrue(toggle("USB-TETHERING", 1).containsKey("exception"));
        assertEquals(app.getString(R.string.msg_permission_denied), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // showerror false suppresses the toast. Neither tethering failure adds a report.
        send(intent("USB-TETHERING", 1).putExtra("showerror", false));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(reports + 1, ErrorReports.count());
    }
}
