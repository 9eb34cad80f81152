/*
 * Stand-in for the RootTools library, which drives the su shell of a rooted Android device. The
 * device's system partition is the folder named by the system property device.system: paths below
 * /system/ resolve inside it, every other path is this machine's own. Without the property there
 * is no rooted device. su granted means an executable su in that folder's xbin/ or bin/. A reboot
 * is only logged.
 */
package com.stericson.RootTools;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The copy and delete calls resolve their paths through file() and first require su() to find an
 * executable su, giving false instead of throwing when anything fails.
 */
public class RootTools {

    private static final String SYSTEM = "/system/";

    private static File file(String path) {
        String device = System.getProperty("device.system");
        return device != null && path.startsWith(SYSTEM) ? new File(device, path.substring(SYSTEM.length()))
                : new File(path);
    }

    private static File su() {
        String device = System.getProperty("device.system");
        if (device == null)
            return null;
        for (String folder : new String[] { "xbin", "bin" }) {
            File su = new File(device, folder + "/su");
            if (su.isFile())
                return su;
        }
        return null;
    }

    public static boolean isRootAvailable() {
        return su() != null;
    }

    /**
     * This stub only checks the execute bit of the su file, unlike RootTools, which runs a command
     * through su to test for root.
     */
    public static boolean isAccessGiven() {
        File su = su();
        return su != null && su.canExecute();
    }

    /**
     * remountAsRw is ignored in this stub and in deleteFileOrDirectory, unlike RootTools, which
     * first remounts the partition read-write.
     */
    public static boolean copyFile(String source, String destination, boolean remountAsRw,
            boolean preserveFileAttributes) {
        File from = file(source);
        if (!isAccessGiven() || !from.isFile())
            return false;
        CopyOption[] options = preserveFileAttributes
                ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES }
                : new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
        try {
            Files.copy(from.toPath(), file(destination).toPath(), options);
            return true;
        } catch (IOException e) {
            Log.w("RootTools", "cp " + source + " " + destination + ": " + e);
            return false;
        }
    }

    public static boolean deleteFileOrDirectory(String path, boolean remountAsRw) {
        if (!isAccessGiven())
            return false;
        File target = file(path);
        String name = target.getName();
        if (!name.endsWith("*"))
            return delete(target);
        String prefix = name.substring(0, name.length() - 1);
        File[] matches = target.getParentFile().listFiles((folder, child) -> child.startsWith(prefix));
        boolean removed = false;
        if (matches != null)
            for (File match : matches)
                removed |= delete(match);
        return removed;
    }

    private static boolean delete(File target) {
        File[] children = target.isDirectory() && !Files.isSymbolicLink(target.toPath()) ? target.listFiles() : null;
        if (children != null)
            for (File child : children)
                delete(child);
        return target.delete();
    }

    public static void restartAndroid() {
        Log.i("RootTools", "reboot requested");
    }
}
