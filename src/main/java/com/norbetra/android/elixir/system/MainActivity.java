/*
 * Screen that checks whether the device is rooted and whether this package is flagged as a system
 * app, then offers to copy its own APK into the system app folder or remove it from there.
 * refreshUI runs on every resume and shows either the convert or the uninstall button. The button
 * handlers call static helpers, which first require root access through RootTools and finish with
 * a reboot prompt. A download button fetches an APK with DownloadManager, and a lazily registered
 * receiver reports when the file lands in Downloads. Failures on these paths go to
 * Utils.handleError instead of escaping the activity.
 */
package com.norbetra.android.elixir.system;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.norbetra.android.ui.UIUtils;
import com.norbetra.android.ui.data.TextData;
import com.norbetra.android.util.Utils;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * isSystem reads the flags of the package with this name.
     */
    public static String PACKAGE_SYSTEM = "com.norbetra.android.elixir.system";

    protected static String FOLDER_APP = "Elixir2System";
    /**
     * Prepended to the APK file name when it is copied into the system folder.
     */
    protected static String APK_PREFIX = "Elixir2System-";
    protected static String FOLDER_SYSTEM_APP = "/system/app/";
    protected static String FOLDER_SYSTEM_PRIV_APP = "/system/priv-app/";
    /**
     * Name of the bundled asset that is copied into /system/addon.d when that folder exists.
     */
    protected static String BACKUP_SCRIPT_ASSET_NAME = "91-elixir2system-backup.sh";

    protected TextView header;
    protected TextView text;

    /**
     * The receiver is created on the first download press. downloadId stays -1 until a download is
     * enqueued, and the receiver uses it to look up that download's status.
     */
    protected BroadcastReceiver receiver;
    protected long downloadId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.header = findViewById(R.id.header);
        this.text = findViewById(R.id.text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only after a download press, so this check avoids unregistering one
        // that was never registered.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The root and system checks run again each time the screen comes to the front.
        refreshUI();
    }

    protected boolean isSystem() {
        try {
            // A missing package becomes an unchecked RuntimeException, which the try blocks in
            // refreshUI and convertPressed catch.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(PACKAGE_SYSTEM, 0);
            return Utils.hasFlag(appInfo.flags, ApplicationInfo.FLAG_SYSTEM);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException();
        }
    }

    protected void refreshUI() {
        try {
            // Without root the header turns red and neither action button is shown.
            boolean isRooted = RootTools.isRootAvailable();

            if (!isRooted) {
                this.header.setText(R.string.header_not_rooted);
                this.header.setTextColor(getResources().getColor(R.color.text_red));
                this.text.setText(R.string.text_not_rooted);
            } else {
                boolean isSystem = isSystem();

                if (isSystem) {
                    this.header.setText(R.string.header_system);
                    this.text.setText(R.string.text_system);
                    findViewById(R.id.uninstall).setVisibility(View.VISIBLE);
                } else {
                    this.header.setText(R.string.header_not_system);
                    this.header.setTextColor(getResources().getColor(R.color.text_red));
                    // The message is filled with the current APK folder (ONLY_PATH keeps its
                    // trailing slash) and the target system folder for this API level.
                    this.text.setText(Html.fromHtml(this.getString(R.string.text_not_system,
                            getAPKName(this, APK_NAME_TYPE.ONLY_PATH, false), getSystemFolder(this))));
                    findViewById(R.id.convert).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Utils.handleError(this, e, false, true);
        }
    }

    public void convertPressed(View view) {
        try {
            // Checks again so that an APK already flagged as system is not copied a second time.
            boolean isSystem = isSystem();

            if (!isSystem)
                installAsSystemApp(this);

        } catch (Throwable t) {
            Utils.handleError(this, t, false, true);
        }
    }

    public void uninstallPressed(View view) {
        try {
            uninstallApp(this);
        } catch (Throwable t) {
            Utils.handleError(this, t, false, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void downloadPressed(View view) {
        // Registers the receiver once and reuses it on later presses.
        if (receiver == null) {
            receiver = new DownloadBroadcastReceiver();
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "elixir2_system.apk");

        // An APK already in Downloads is reported at once and not fetched again.
        if (f.exists())
            downloaded(f);
        else {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://downloads.example/elixir/apk/elixir2_system.apk"))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "elixir2_system.apk");
            // The id is stored so that the completion receiver queries only this download's
            // status.
            downloadId = downloadManager.enqueue(request);
            UIUtils.notifyToast(this, R.string.download_started, false);
        }
    }

    public void downloaded(File f) {
        UIUtils.notifyToast(this, getString(R.string.download_finished, f.getAbsolutePath()), true);
    }

    public class DownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every completion broadcast is checked against downloadId, and only a successful
            // download whose file exists is reported.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                DownloadManager downloadManager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                // An empty cursor, for example when downloadId is still -1, reports nothing; the
                // cursor is closed either way.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                "elixir2_system.apk");

                        if (f.exists())
                            downloaded(f);
                    }
                }
                c.close();

            }
        }
    }

    private static void checkRootAccess() throws Exception {
        // The exception message reaches the user through the handleError call in whichever button
        // handler called this.
        if (!RootTools.isAccessGiven())
            throw new Exception("Unable to obtain root access.  Please make sure you grant this app root authority");
    }

    protected enum APK_NAME_TYPE {
        ONLY_PATH, ONLY_NAME, FULL
    }

    /**
     * Splits sourceDir at the last slash and, for uninstall, swaps the part after the last dash
     * for a wildcard. For example, "/data/app/pkg-2.apk" gives name "pkg-2.apk", path "/data/app/"
     * and wildcard name "pkg*". ONLY_NAME returns "pkg-2.apk" or "pkg*", ONLY_PATH returns
     * "/data/app/", and FULL returns "/data/app/pkg-2.apk" or "/data/app/pkg*".
     */
    private static String getAPKName(Context context, APK_NAME_TYPE type, boolean forUninstall) {
        String fullPath = context.getApplicationInfo().sourceDir;
        int index = fullPath.lastIndexOf('/');
        String name = fullPath.substring(index + 1);
        String path = fullPath.substring(0, index + 1);

        // Replace the trailing "-<version>" part with a wildcard to match every installed version
        String allVersionName = name;
        index = allVersionName.lastIndexOf('-');
        // With no dash, or a dash only at position 0, the name is left as it is.
        if (index > 0)
            allVersionName = allVersionName.substring(0, index) + "*";

        switch (type) {
            case ONLY_NAME:
                name = forUninstall ? allVersionName : name;
                break;
            case ONLY_PATH:
                name = path;
                break;
            // FULL is handled by this default branch.
            default:
                name = path + (forUninstall ? allVersionName : name);
                break;
        }

        return name;
    }

    public static void installAsSystemApp(Context context) throws Exception {

        checkRootAccess();

        // The destination is the system folder for this API level plus the prefixed file name of
        // the running APK.
        String destinationFolder = getSystemFolder(context);
        String appName = getAPKName(context, APK_NAME_TYPE.ONLY_NAME, false);
        appName = APK_PREFIX + appName;

        String destination = destinationFolder + "/" + appName;

        String currentFile = getAPKName(context, APK_NAME_TYPE.FULL, false);

        boolean copied = RootTools.copyFile(currentFile, destination, true, true);
        Utils.logI("RootTools copy app from: " + currentFile + ", to: " + destination + ": " + copied);

        // The backup script is installed before the copy result is checked, so it is attempted
        // even if the copy failed.
        installBackupScript(context);

        // Success asks to reboot, and confirming restarts Android. Failure throws with both paths,
        // which convertPressed passes to handleError.
        if (copied) {
            UIUtils.confirmDialog(context, new TextData(R.string.msg_information),
                    new TextData(R.string.dialog_reboot_needed), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RootTools.restartAndroid();
                        }
                    });
        } else
            throw new Exception("Unable to copy the file \"" + currentFile + "\" to \"" + destination + "\".");
    }

    @SuppressLint("NewApi")
    public static void installBackupScript(Context context) throws Exception {
        File addonDir = new File("/system/addon.d");
        if (addonDir.exists() && addonDir.isDirectory()) {

            checkRootAccess();

            InputStream in = null;
            FileOutputStream fos = null;
            try {
                in = context.getAssets().open(BACKUP_SCRIPT_ASSET_NAME);
                fos = context.openFileOutput(BACKUP_SCRIPT_ASSET_NAME, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1. A failure here is only logged,
                // so the root copy below still runs.
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1)
                        break;
                    fos.write(buffer, 0, read);
                }
            } catch (Exception e) {
                Utils.log(e);
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception e) {
                        // nothing
                    }
                if (fos != null)
                    try {
                        fos.close();
                    } catch (Exception e) {
                        // nothing
                    }
            }

            String destination = addonDir.getAbsolutePath() + "/" + BACKUP_SCRIPT_ASSET_NAME;
            String currentFile = context.getFilesDir() + "/" + BACKUP_SCRIPT_ASSET_NAME;

            // File.setExecutable exists from API 9 on. Passing false as the second argument makes
            // the file executable for all users, not only its owner.
            if (Utils.hasApi(Build.VERSION_CODES.GINGERBREAD))
                new File(currentFile).setExecutable(true, false);

            boolean copied = RootTools.copyFile(currentFile, destination, true, true);
            Utils.logI("RootTools copy file from: " + currentFile + ", to: " + destination + ": " + copied);
        }
    }

    public static String getSystemFolder(Context context) {
        // KitKat and later use priv-app; older versions use the plain system app folder.
        return Utils.hasApi(Build.VERSION_CODES.KITKAT) ? FOLDER_SYSTEM_PRIV_APP : FOLDER_SYSTEM_APP;
    }

    public static void uninstallApp(Context context) throws Exception {

        // Deletes the wildcard-matched APK from both system folders, whichever API level applies,
        // and then the installed APK, the data folder and the addon.d script. Each result is only
        // logged, so one failed delete does not stop the rest, and the reboot prompt always
        // follows.
        checkRootAccess();

        String app = FOLDER_SYSTEM_APP + getAPKName(context, APK_NAME_TYPE.ONLY_NAME, true);
        boolean success = RootTools.deleteFileOrDirectory(app, true);
        Utils.logI("RootTools delete app from " + app + ": " + success);

        app = FOLDER_SYSTEM_PRIV_APP + getAPKName(context, APK_NAME_TYPE.ONLY_NAME, true);
        success = RootTools.deleteFileOrDirectory(app, true);
        Utils.logI("RootTools delete app from " + app + ": " + success);

        app = getAPKName(context, APK_NAME_TYPE.FULL, true);
        success = RootTools.deleteFileOrDirectory(app, false);
        Utils.logI("RootTools delete app from " + app + ": " + success);

        String dataDir = context.getApplicationInfo().dataDir;
        success = RootTools.deleteFileOrDirectory(dataDir, false);
        Utils.logI("RootTools delete data from: " + dataDir + ": " + success);

        String backupScript = "/system/addon.d/" + BACKUP_SCRIPT_ASSET_NAME;
        success = RootTools.deleteFileOrDirectory(backupScript, true);
        Utils.logI("RootTools delete backup script from: " + backupScript + ": " + success);

        UIUtils.confirmDialog(context, new TextData(R.string.msg_information),
                new TextData(R.string.dialog_reboot_needed), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RootTools.restartAndroid();
                    }
                });
    }

}
