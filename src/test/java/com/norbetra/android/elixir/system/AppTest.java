/*
 * Robolectric tests of the main screen: root and system state, convert and uninstall against a
 * temporary device folder, the download flow, and error handling. Every test starts with a fresh
 * folder and a cleared device.system property, so the device reads as unrooted until root() builds
 * the xbin, app and priv-app layout and points the property at it. Reports go to the shared
 * ErrorReports server, so each check counts relative to the value read earlier in the same test.
 */
package com.norbetra.android.elixir.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norbetra.android.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String APK = "com.norbetra.android.elixir.system-2.apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File device;
    private ApplicationInfo info;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts a server; later calls return at once.
        ErrorReports.start();
        info = RuntimeEnvironment.getApplication().getApplicationInfo();
        device = tmp.newFolder("system");
        // System properties outlive a test, so without this a root() call from an earlier test
        // would leave the device rooted.
        System.clearProperty("device.system");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void root(boolean granted) throws Exception {
        for (String folder : new String[] { "xbin", "app", "priv-app" })
            new File(device, folder).mkdir();
        File su = new File(device, "xbin/su");
        su.createNewFile();
        // The su file exists either way; granted only decides whether it is executable.
        su.setExecutable(granted);
        System.setProperty("device.system", device.getPath());
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void statusScreenShowsRootAndSystemState() throws Exception {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.header_not_rooted), text(activity, R.id.header));
        assertEquals(activity.getColor(R.color.text_red), ((TextView) activity.findViewById(R.id.header)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.text_not_rooted), text(activity, R.id.text));

        root(true);
        activity = launch();
        assertEquals(activity.getString(R.string.header_not_system), text(activity, R.id.header));
        // This keeps sourceDir up to and including its last slash, for example
        // /data/app/x/base.apk gives /data/app/x/.
        String folder = info.sourceDir.substring(0, info.sourceDir.lastIndexOf('/') + 1);
        assertTrue(text(activity, R.id.text).contains(folder + ". Press Convert to copy it to /system/priv-app/"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convert).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.uninstall).getVisibility());

        // This changes the shared ApplicationInfo in place, which the next launch is expected to
        // read as a system install.
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        activity = launch();
        assertEquals(activity.getString(R.string.header_system), text(activity, R.id.header));
        assertEquals(activity.getString(R.string.text_system), text(activity, R.id.text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uninstall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.convert).getVisibility());
    }

    @Test
    public void convertCopiesTheApkIntoPrivAppAndAsksForReboot() throws Exception {
        root(true);
        // An empty file serves as the installed APK. The copy is expected in priv-app, with
        // Elixir2System- put in front of its name.
        info.sourceDir = tmp.newFile(APK).getPath();
        MainActivity activity = launch();
        activity.findViewById(R.id.convert).performClick();
        assertTrue(new File(device, "priv-app/Elixir2System-" + APK).isFile());
        assertEquals(activity.getString(R.string.dialog_reboot_needed), dialogMessage());
    }

    @Test
    public void uninstallDeletesEveryVersionAndTheDataFolder() throws Exception {
        root(true);
        File[] copies = { new File(device, "app/Elixir2System-com.norbetra.android.elixir.system-1.apk"),
                new File(device, "priv-app/Elixir2System-" + APK) };
        // A file without the prefix, which uninstall must leave in place.
        File other = new File(device, "priv-app/Other.apk");
        for (File file : new File[] { copies[0], copies[1], other })
            assertTrue(file.createNewFile());
        // sourceDir names the /system path rather than the temporary folder, as an installed
        // system app would.
        info.sourceDir = "/system/priv-app/Elixir2System-" + APK;
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        MainActivity activity = launch();
        activity.findViewById(R.id.uninstall).performClick();
        assertFalse(copies[0].exists() || copies[1].exists());
        assertTrue(other.exists());
        assertFalse(new File(info.dataDir).exists());
        assertEquals(activity.getString(R.string.dialog_reboot_needed), dialogMessage());
    }

    @Test
    public void downloadEnqueuesOrShowsTheDownloadedFile() throws Exception {
        MainActivity activity = launch();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "elixir2_system.apk");
        String finished = activity.getString(R.string.download_finished, apk.getAbsolutePath());

        activity.findViewById(R.id.download).performClick();
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The activity's downloadId is used to find the queued request in the shadow
        // DownloadManager.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(activity.downloadId));
        assertEquals("https", request.getUri().getScheme());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file is created by hand because the shadow download manager transfers nothing.
        assertTrue(apk.createNewFile());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling the main looper delivers the completion broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(finished, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the file already present, a second tap is expected to show the finished message
        // straight away.
        activity.findViewById(R.id.download).performClick();
        assertEquals(finished, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsShowADialogAndAreReportedOncePerInterval() throws Exception {
        root(false);
        MainActivity activity = launch();
        long reports = ErrorReports.count();
        // Two taps without root raise the same error twice, but the per-trace interval lets only
        // one report through.
        for (int i = 0; i < 2; i++)
            activity.findViewById(R.id.convert).performClick();
        assertEquals("Unable to obtain root access.  Please make sure you grant this app root authority", dialogMessage());
        assertEquals(reports + 1, ErrorReports.await(reports + 1));

        // The count is read without await, so this report is expected to be sent before
        // handleError returns.
        Utils.handleError(activity, new IllegalStateException("another error"), true, false);
        assertEquals(reports + 2, ErrorReports.count());

        ShadowAlertDialog.reset();
        // A failure caused by a SecurityException is expected to give neither a dialog nor a
        // report.
        Utils.handleError(activity, new RuntimeException(new SecurityException("denied")), true, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The target is already reached, so await only sleeps its extra 300 ms, which is time for
        // an unwanted late report to show up.
        assertEquals(reports + 2, ErrorReports.await(reports + 2));
    }
}
