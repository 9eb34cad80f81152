/*
 * Handles broadcasts with the com.norbetra.android.elixir.system.TOGGLE action and applies one
 * system change, chosen by the "id" string extra with an int "state" extra. It does this through
 * Secure or Global settings writes, reflective calls to framework methods that are not public,
 * content provider updates, or APN helper calls. Every Throwable from a branch ends in one catch
 * block. That block logs it, may show a toast, and stores it in the result extras under
 * "exception". The cache branch blocks the receiving thread on a private lock until
 * PackageDataListener signals completion or CLEAR_CACHE_TIMEOUT passes.
 */
package com.norbetra.android.elixir.system;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norbetra.android.ui.UIUtils;
import com.norbetra.android.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemBroadcastReceiver extends BroadcastReceiver
{
	// Wait for the cache to be freed no longer than this, well before the receiver would be reported as not responding
	private static final long CLEAR_CACHE_TIMEOUT = 5000;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			Utils.logI("Broadcast received: " + action);
			if ("com.norbetra.android.elixir.system.TOGGLE".equals(action))
			{
				String id = intent.getStringExtra("id");
				// A missing "state" reads as -1. The boolean branches below treat only 1 as on, so
				// -1 and any other value mean off, while the direct putInt branches write the raw
				// number.
				int state = intent.getIntExtra("state", -1);
				Utils.logI("Change " + id + " to " + state);
				if ("ADB".equals(id))
					Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, state);
				else if ("BACKGROUND_DATA".equals(id))
				{
					// Background data is written only when Utils.hasApi rejects
					// ICE_CREAM_SANDWICH, so on those versions and later this toggle does nothing.
					if (!Utils.hasApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
						Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.BACKGROUND_DATA, state);
				}
				else if ("DATA_ROAMING".equals(id))
					Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING, state);
				else if ("GPS".equals(id))
				{
					if (Utils.hasApi(Build.VERSION_CODES.FROYO))
						Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER, state == 1);
				}
				else if ("USB-TETHERING".equals(id))
				{
					if (Utils.hasApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
					{
						ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						try
						{
							Method m = connectivityManager.getClass().getMethod("setUsbTethering", boolean.class);
							// The reflective result is unboxed as an Integer, and any nonzero
							// value shows the connect hint. Only NoSuchMethodException is absorbed
							// here; other reflective failures reach the outer catch.
							int result = (Integer) m.invoke(connectivityManager, state == 1);
							Utils.logI("Set usb tethering: " + result);
							if (result != 0)
								UIUtils.notifyToast(context, R.string.toggle_usb_tethering_connect, false);
						}
						catch (NoSuchMethodException e)
						{
							Utils.logW("No such method: setUsbTethering");
						}
					}
				}
				else if ("MOBILE-DATA".equals(id))
				{
					// LOLLIPOP and later use TelephonyManager.setDataEnabled, while FROYO up to
					// LOLLIPOP uses ConnectivityManager.setMobileDataEnabled. getDeclaredMethod
					// searches only the runtime class itself, so a method inherited from a
					// superclass would throw NoSuchMethodException into the outer catch.
					if (Utils.hasApi(Build.VERSION_CODES.LOLLIPOP))
					{
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						Method dataMethod = telephonyManager.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
						dataMethod.invoke(telephonyManager, state == 1);
					}
					else if (Utils.hasApi(Build.VERSION_CODES.FROYO))
					{
						ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						Method dataMethod = connectivityManager.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
						dataMethod.invoke(connectivityManager, state == 1);
					}
				}
				else if ("APN".equals(id))
				{
					if (state == 1)
						ApnHelper.enableAllInDb(context);
					else
						ApnHelper.disableAllInDb(context);
					// Sent after the database write, so receivers of ApnHelper.ACTION see the new
					// enabled state.
					context.sendBroadcast(new Intent(ApnHelper.ACTION));
				}
				else if ("APN_SELECTOR".equals(id))
				{
					ContentValues values = new ContentValues();
					// Here "state" is reused as the APN row id and stored as a string, so a state
					// of 7 sets preferapn to "7".
					values.put("apn_id", Integer.toString(state));
					Uri uri = Uri.parse("content://telephony/carriers/preferapn");
					context.getContentResolver().update(uri, values, null, null);
				}
				else if ("NFC".equals(id))
				{
					if (Utils.hasApi(Build.VERSION_CODES.GINGERBREAD))
					{
						NfcAdapter adapter = null;
						// GINGERBREAD_MR1 and later take the context overload. On plain
						// GINGERBREAD the no-argument static method is looked up by reflection,
						// and any failure leaves adapter null so the branch quietly does nothing.
						if (Utils.hasApi(Build.VERSION_CODES.GINGERBREAD_MR1))
							adapter = NfcAdapter.getDefaultAdapter(context);
						else
						{
							try
							{
								Method m = NfcAdapter.class.getMethod("getDefaultAdapter");
								adapter = (NfcAdapter) m.invoke(null);
							}
							catch (Throwable e)
							{
							}
						}
						if (adapter != null)
						{
							// enable and disable are looked up and called reflectively, and any
							// failure propagates to the outer catch.
							if (state == 1)
							{
								Method m = adapter.getClass().getMethod("enable");
								m.invoke(adapter);
							}
							else
							{
								Method m = adapter.getClass().getMethod("disable");
								m.invoke(adapter);
							}
						}
					}
				}
				else if ("AIRPLANE".equals(id))
				{
					if (Utils.hasApi(Build.VERSION_CODES.JELLY_BEAN_MR1))
					{
						// The setting is written before the broadcast so receivers read the new
						// value. FLAG_RECEIVER_REPLACE_PENDING lets this intent replace an earlier
						// one of the same kind that is still queued.
						Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, state);
						Intent bintent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
						bintent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
						bintent.putExtra("state", state == 1);
						// On JELLY_BEAN_MR2 and later the intent goes through
						// IActivityManager.broadcastIntent by reflection. The twelve parameter
						// types must match the runtime signature exactly, or getMethod throws into
						// the outer catch.
						if (Utils.hasApi(Build.VERSION_CODES.JELLY_BEAN_MR2))
						{
							Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
							Class<?> iActivityManagerClass = Class.forName("android.app.IActivityManager");
							Object iActivityManager = iActivityManagerClass.cast(activityManagerNativeClass.getMethod("getDefault").invoke(activityManagerNativeClass));
							Method broadcastIntent = iActivityManagerClass.getMethod("broadcastIntent",
									Class.forName("android.app.IApplicationThread"),
									Intent.class, String.class, Class.forName("android.content.IIntentReceiver"),
									int.class, String.class, Bundle.class, String.class, int.class, boolean.class, boolean.class, int.class);
							broadcastIntent.invoke(iActivityManager,
									null, bintent, null, null, 0, null, null, null, -1, true, false,
									-1);
						}
						else
							context.sendBroadcast(bintent);
					}
				}
				else if ("INPUT_METHOD".equals(id))
				{
					String method = intent.getStringExtra("method");
					Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, method);
				}
				else if ("LOCALE".equals(id))
				{
					String localeParam = intent.getStringExtra("locale");
					if (localeParam != null)
					{
						// Only the first underscore splits the string. "pt_BR" gives language "pt"
						// and country "BR", "de" gives a language only, and "en_US_POSIX" gives
						// country "US_POSIX".
						int index = localeParam.indexOf("_");
						Locale locale = (index == -1 ? new Locale(localeParam) : new Locale(localeParam.substring(0, index),
								localeParam.substring(index + 1)));

						Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
						Method getDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
						Object iActivityManager = getDefaultMethod.invoke(null);

						Method getConfigurationMethod = iActivityManager.getClass().getMethod("getConfiguration");
						Configuration configuration = (Configuration) getConfigurationMethod.invoke(iActivityManager);

						// userSetLocale is set on the fetched configuration before it is passed
						// back to updateConfiguration.
						configuration.locale = locale;
						Field field = configuration.getClass().getField("userSetLocale");
						field.set(configuration, true);

						Method updateConfigurationMethod = iActivityManager.getClass().getMethod("updateConfiguration", Configuration.class);
						updateConfigurationMethod.invoke(iActivityManager, configuration);
					}
				}
				else if ("CLEAR_CACHE".equals(id))
				{
					Utils.logI("Clear cache");
					Object lock = new Object();
					// The lock is taken before the call. The listener's notifyAll needs the same
					// lock, so it can run only once wait has released it, and an early callback
					// cannot be missed.
					synchronized (lock)
					{
						PackageDataListener listener = new PackageDataListener(lock);
						PackageManager packageManager = context.getPackageManager();
						Method freeStorageAndNotify = PackageManager.class.getDeclaredMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
						StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
						long blocks = getBlockCount(statFs);
						long blockSize = getBlockSize(statFs);
						// Request the whole internal storage size, so that all caches get freed
						freeStorageAndNotify.invoke(packageManager, blocks * blockSize, listener);
						lock.wait(CLEAR_CACHE_TIMEOUT);
						// On timeout completed is still false, and the exception skips the CHANGED
						// broadcast below and goes to the outer catch.
						if (!listener.completed)
							throw new Exception("Clearing the cache did not finish in time");
					}
					Utils.logI("Cache cleared");
					// Announces the cleared cache with the package name, the type
					// CLEARCACHE_STATE_CHANGED and the current time in milliseconds.
					Intent updateIntent = new Intent("com.norbetra.android.elixir.global.CHANGED");
					updateIntent.putExtra("package", context.getPackageName());
					updateIntent.putExtra("type", "CLEARCACHE_STATE_CHANGED");
					updateIntent.putExtra("time", System.currentTimeMillis());
					context.sendBroadcast(updateIntent);
				}
				else
					Utils.logW("Not handled toggle in SystemBroadcastReceiver: " + id);
			}
			else
				throw new Exception("Not handled action in SystemBroadcastReceiver: " + action);
		}
		catch (Throwable e)
		{
			// Toasts appear unless the sender passes "showerror" as false, while logging happens
			// either way.
			boolean showError = intent.getBooleanExtra("showerror", true);
			if (Utils.isPermissionDenied(e))
			{
				Utils.log(e);
				if (showError)
					UIUtils.notifyToast(context, R.string.msg_permission_denied, false);
			}
			else
			{
				Utils.handleError(context, e, true, false);
				if (showError)
					UIUtils.notifyToast(context, e.getMessage(), false);
			}
			// getResultExtras(true) creates the bundle when none exists, which lets the sender of
			// an ordered broadcast read the Throwable back.
			getResultExtras(true).putSerializable("exception", e);
		}
	}

	/**
	 * Uses the long getter when Utils.hasApi accepts JELLY_BEAN_MR2 and the call succeeds, and
	 * otherwise falls back to the int getter.
	 */
	@SuppressLint("NewApi")
	public static long getBlockSize(StatFs statFs)
	{
		try
		{
			if (Utils.hasApi(Build.VERSION_CODES.JELLY_BEAN_MR2))
				return statFs.getBlockSizeLong();
		}
		catch (Throwable e)
		{
		}
		return statFs.getBlockSize();
	}

	/**
	 * Same fallback as getBlockSize, applied to the block count.
	 */
	@SuppressLint("NewApi")
	public static long getBlockCount(StatFs statFs)
	{
		try
		{
			if (Utils.hasApi(Build.VERSION_CODES.JELLY_BEAN_MR2))
				return statFs.getBlockCountLong();
		}
		catch (Throwable e)
		{
		}
		return statFs.getBlockCount();
	}

	/**
	 * Completion callback for freeStorageAndNotify that sets completed and wakes the waiting
	 * thread under the shared lock. packageName and succeeded are ignored, so a failed removal
	 * also counts as completed.
	 */
	public static class PackageDataListener extends IPackageDataObserver.Stub
	{
		protected Object lock;
		/**
		 * Written only while holding lock, and read by onReceive after its wait returns.
		 */
		protected boolean completed;

		public PackageDataListener(Object lock)
		{
			this.lock = lock;
		}

		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException
		{
			synchronized (lock)
			{
				completed = true;
				lock.notifyAll();
			}
		}
	}
}
