/*
 * A runner rather than a check: it asserts nothing and prints lines prefixed header:, text:,
 * button:, dialog: and toast: to standard out.
 */
package com.norbetra.android.elixir.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The app's start on Robolectric: launches it as a tap on its icon would, taps the button named by
 * -Dpress (convert, uninstall or download), and prints what the screen shows. -Ddevice.system=DIR
 * is the rooted device of the RootTools stand-in; an Elixir2System copy in its priv-app/ or app/
 * makes the app start as that system app, as after the reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        String device = System.getProperty("device.system");
        // priv-app is looked at after app, so when both hold a copy the priv-app one wins.
        for (String folder : new String[] { "app", "priv-app" }) {
            // listFiles gives null for a missing folder, which counts the same as no copies.
            File[] copies = device == null ? null : new File(device, folder).listFiles(
                    (dir, name) -> name.startsWith(MainActivity.APK_PREFIX));
            if (copies != null && copies.length > 0) {
                // sourceDir gets the /system path rather than the local file, as a real system
                // install would have.
                info.sourceDir = "/system/" + folder + "/" + copies[0].getName();
                info.flags |= ApplicationInfo.FLAG_SYSTEM;
            }
        }

        // The launch intent comes from the manifest, so the activity started is whichever one is
        // declared as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(MainActivity.PACKAGE_SYSTEM);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        String press = System.getProperty("press");
        if (press != null && !press.isEmpty()) {
            System.out.println("press: " + press);
            // The -Dpress value is looked up as a view id name. An unknown name gives id 0, no
            // view is found, and the click fails with a NullPointerException.
            activity.findViewById(activity.getResources().getIdentifier(press, "id", activity.getPackageName()))
                    .performClick();
            // Idling runs the work the click posted to the main looper, such as dialogs and
            // toasts.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000); // lets a background error report go out
        }

        System.out.println("header: " + ((TextView) activity.findViewById(R.id.header)).getText());
        System.out.println("text: " + ((TextView) activity.findViewById(R.id.text)).getText());
        for (int id : new int[] { R.id.convert, R.id.uninstall, R.id.download })
            if (activity.findViewById(id).isShown())
                System.out.println("button: " + ((TextView) activity.findViewById(id)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was already dismissed is not printed.
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
