/*
 * Logs a throwable, optionally shows it through the dialog displayer, and posts its stack trace as
 * a URL-encoded form to the configured URL. The form goes out at most once per interval for each
 * distinct trace. handle checks a timestamp kept in private shared preferences, then runs send
 * either on the calling thread or on a new one. send builds the form from package, version, device
 * and trace, and catches every Throwable, so a failed report never reaches the caller.
 */
package com.norbetra.android.errorhandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ErrorHandler {

    protected Context context;
    protected ErrorDisplayerDialogImpl displayer;
    protected long interval;
    protected String url;
    protected String logTag;

    public ErrorHandler(Context context, ErrorDisplayerDialogImpl displayer, long interval, String url, String logTag) {
        this.context = context;
        this.displayer = displayer;
        this.interval = interval;
        this.url = url;
        this.logTag = logTag;
    }

    public void handle(Throwable t, boolean isSync, boolean showDialog) {
        Log.e(logTag, t.getMessage(), t);
        if (showDialog)
            displayer.show(context, t);

        final String stackTrace = Log.getStackTraceString(t);
        // The time of the last report is kept per error, so the same error is sent once an interval
        SharedPreferences prefs = context.getSharedPreferences("errorhandler", Context.MODE_PRIVATE);
        // Errors are told apart by the hash of the whole trace text. A different message therefore
        // gives a new key, while two traces with equal hashes share one timer.
        String key = "report_" + stackTrace.hashCode();
        long now = System.currentTimeMillis();
        // An unseen key reads as 0, so a first report passes. With interval 60000, the same trace
        // 10000 ms later gives 10000 < 60000 and returns here.
        if (now - prefs.getLong(key, 0) < interval)
            return;
        // The time is stored before sending, so even a failed send holds off the next report for
        // the whole interval.
        prefs.edit().putLong(key, now).commit();

        Runnable send = new Runnable() {
            @Override
            public void run() {
                send(stackTrace);
            }
        };
        if (isSync)
            send.run();
        else
            new Thread(send).start();
    }

    protected void send(String stackTrace) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String body = "tag=" + encode(logTag) + "&package=" + encode(info.packageName)
                    + "&version=" + encode(info.versionName + " (" + info.versionCode + ")")
                    + "&android=" + encode(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
                    + "&model=" + encode(Build.MODEL) + "&stacktrace=" + encode(stackTrace);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                Log.i(logTag, "Error report sent: " + connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {
            Log.w(logTag, "Unable to send the error report", e);
        }
    }

    private static String encode(String value) throws Exception {
        // String.valueOf turns a null value into the text null instead of failing inside the
        // encoder.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

}
