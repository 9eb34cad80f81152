/*
 * Static helpers for progress bars, confirmation dialogs and toasts. All notifyToast overloads
 * funnel into the CharSequence and Handler variant. That variant shows nothing when Utils.notEmpty
 * rejects the text, posts to the handler when one is given, and ignores any exception raised on
 * the calling thread.
 */
package com.norbetra.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norbetra.android.ui.data.TextData;
import com.norbetra.android.util.Utils;

public class UIUtils
{

	public static int MATCH_PARENT = -1;

	public static void setProgressDrawable(ProgressBar pb, Drawable drawable)
	{
		// The old drawable's bounds are captured before the swap and applied to the replacement,
		// so the new drawable occupies the same area.
		Rect bounds = pb.getProgressDrawable().getBounds();
		pb.setProgressDrawable(drawable);
		pb.getProgressDrawable().setBounds(bounds);
	}

	public static AlertDialog confirmDialog(Context context, TextData title, TextData text, DialogInterface.OnClickListener listenerOK)
	{
		// The default cancel action only dismisses the dialog.
		return confirmDialog(context, title, text, listenerOK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}

	public static AlertDialog confirmDialog(Context context, TextData title, TextData text, DialogInterface.OnClickListener listenerOK,
			DialogInterface.OnClickListener listenerCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title.getText(context));
		builder.setMessage(text.getText(context));
		builder.setPositiveButton(android.R.string.ok, listenerOK);
		builder.setNegativeButton(android.R.string.cancel, listenerCancel);
		// show() builds and displays the dialog at once, and the returned instance can be passed
		// to dismissDialog.
		return builder.show();
	}

	public static void dismissDialog(Dialog dialog)
	{
		// A null dialog is ignored, and any Throwable from dismiss is swallowed.
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();
			}
			catch (Throwable e)
			{
			}
		}
	}

	public static Toast createToast(Context context, CharSequence text, boolean forLong)
	{
		return Toast.makeText(context, text, forLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}
	
	public static Toast createToast(Context context, int text, boolean forLong)
	{
		return Toast.makeText(context, text, forLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public static void notifyToast(Context context, CharSequence text, boolean forLong)
	{
		notifyToast(context, text, forLong, null);
	}

	public static void notifyToast(final Context context, final CharSequence text, final boolean forLong, Handler handler)
	{
		boolean notEmpty = Utils.notEmpty(text);
		try
		{
			if (notEmpty)
			{
				// With a handler, the toast is created and shown on that handler's thread. The
				// catch below covers only the post itself, not failures inside the runnable.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							createToast(context, text, forLong).show();
						}
					});
				}
				else
					createToast(context, text, forLong).show();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public static void notifyToast(Context context, int textRes, boolean forLong)
	{
		notifyToast(context, textRes, forLong, null);
	}

	public static void notifyToast(final Context context, final int textRes, final boolean forLong, Handler handler)
	{
		// The resource text is resolved on the calling thread before any posting to the handler.
		notifyToast(context, context.getText(textRes), forLong, handler);
	}

}
