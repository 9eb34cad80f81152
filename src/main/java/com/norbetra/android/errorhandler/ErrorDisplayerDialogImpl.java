/*
 * Shows a throwable in an alert with an OK button, using the class name as the message when
 * Utils.isEmpty finds the throwable's own message empty.
 */
package com.norbetra.android.errorhandler;

import android.app.AlertDialog;
import android.content.Context;

import com.norbetra.android.elixir.system.R;
import com.norbetra.android.util.Utils;

public class ErrorDisplayerDialogImpl {

    public void show(Context context, Throwable t) {
        String message = t.getMessage();
        new AlertDialog.Builder(context).setTitle(R.string.msg_error)
                .setMessage(Utils.isEmpty(message) ? t.getClass().getName() : message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

}
