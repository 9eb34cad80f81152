/*
 * Static helpers for null-safe equality and emptiness checks, logging under one shared tag,
 * API-level checks, and error routing. handleError either only logs a throwable or passes it to a
 * fresh ErrorHandler that errorHandler builds on each call.
 */
package com.norbetra.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.norbetra.android.errorhandler.ErrorDisplayerDialogImpl;
import com.norbetra.android.errorhandler.ErrorHandler;

import java.util.Collection;

public class Utils {
	
	public static String LOG_TAG = "Elixir2-System";

    public static boolean equals(Object o1, Object o2) {
        if (o1==null && o2==null) return true; 
        else if (o1==null || o2==null) return false;
        else return o1.equals(o2); 
    }
	
	public static boolean isEmpty(CharSequence cs) {
		return (cs == null || cs.length() == 0);
	}
	
	/**
	 * Unlike the CharSequence overload, a whitespace-only String counts as empty. So "  " is empty
	 * here but not when passed as a CharSequence.
	 */
	public static boolean isEmpty(String str) {
		return (str == null || str.trim().length() == 0);
	}
	
	public static boolean isEmpty(Collection<?> c) {
		return (c == null || c.size() == 0);
	}
	
	public static boolean notEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}
	
	public static boolean notEmpty(String str) {
		return !isEmpty(str);
	}
	
	public static boolean notEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
	
	public static <T> boolean notEmpty(T[] a) {
		return (a != null && a.length > 0);
	}
	
	public static ErrorHandler errorHandler(Context context) {
		// Each call builds a new handler with a dialog displayer, DateUtils.HOUR_IN_MILLIS
		// (3,600,000 ms), a report endpoint and the shared log tag.
		return new ErrorHandler(context, new ErrorDisplayerDialogImpl(), DateUtils.HOUR_IN_MILLIS, 
				"http://errors.example/android/errorhandler.php", Utils.LOG_TAG);
	}
	
	public static void handleError(Context context, Throwable t, boolean isSync, boolean showDialog) {
		handleError(context, t, isSync, showDialog, null);
	}
    
    /**
     * Out-of-memory, missing-activity and permission failures are only logged. Any other throwable
     * goes to the error handler along with the isSync and showDialog flags.
     */
    public static void handleError(Context context, Throwable t, boolean isSync, boolean showDialog, Handler handler) {
        // These kinds of errors are only logged, not reported
        if (t instanceof OutOfMemoryError) Utils.log(t);
        else if (t instanceof ActivityNotFoundException) Utils.log(t);
        else if (isPermissionDenied(t)) Utils.log(t);
        else if (t instanceof SecurityException) Utils.log(t);
        else {
            errorHandler(context).handle(t, isSync, showDialog);
        }
    }
    
    /**
     * Walks the cause chain recursively and returns true at the first link that is a
     * SecurityException or whose message contains "Permission denied". For example, a
     * RuntimeException wrapping an IOException with the message "open failed: Permission denied"
     * matches on the second link. The argument must be non-null.
     */
    public static boolean isPermissionDenied(Throwable t) {
        if (t instanceof SecurityException) return true;
        else {
            String message = t.getMessage();
            if (message!=null && message.indexOf("Permission denied")!=-1) return true; 
            else {
                if (t.getCause()!=null) return isPermissionDenied(t.getCause());
                else return false;
            }
        }
    }
	
	/**
	 * For a flag with several bits, this is true if any one of them is set. For example, value
	 * 0b0101 with flag 0b0110 gives 0b0100, which is greater than 0, so the result is true.
	 */
	public static boolean hasFlag(int value, int flag) {
		return ((value & flag) > 0);
	}
	
	public static void log(Throwable t) {
		Log.e(LOG_TAG, t.getMessage(), t);
	}
	
	public static void log(String msg, Throwable t) {
		Log.e(LOG_TAG, msg, t);
	}
	
	public static void logW(String msg) {
		Log.w(LOG_TAG, msg);
	}
	
	public static void logI(String msg) {
		Log.i(LOG_TAG, msg);
	}
	
	public static void logD(String msg)  {
		Log.d(LOG_TAG, msg);
	}
	
	public static boolean hasApi(int apiLevel) {
	    return (Build.VERSION.SDK_INT >= apiLevel); 
	}
    
    public static Intent generateUninstallIntent(String packageName) {
        // Builds a package:<name> URI; ACTION_DELETE on it asks the system to uninstall that
        // package once the caller starts the intent.
        Uri packageURI = Uri.fromParts("package", packageName, null);
        return new Intent(Intent.ACTION_DELETE, packageURI); 
    }

}
