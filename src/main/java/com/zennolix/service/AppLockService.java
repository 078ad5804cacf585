/*
 * Runs as a foreground service that checks the foreground app every 500 ms and starts
 * AppLockActivity when a locked app comes to the front, following the relock mode (1, 2 or 3) read
 * from AppLockPrefs. onStartCommand starts the poll on a handler. Receivers registered in onCreate
 * relock on screen off and offer to lock newly installed apps. lockApp sets lockRequested, and the
 * next switch to an unlocked app clears it through resetLockState. Receivers and handlers all run
 * on the main thread, so this class never touches its fields concurrently.
 */
package com.zennolix.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zennolix.activity.AppLockActivity;
import com.zennolix.activity.LockAppNewInstallActivity;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.ConfigUtils;
import com.zennolix.util.Logger;

public class AppLockService extends Service {

	private static final String TAG = "AppLockService";

	private BroadcastReceiver screenReceiver;
	private ActivityManager activityManager;

	/**
	 * Assigned in the poll just before each lockApp call. Nothing in this class clears it.
	 */
	public static String lockedPackage; // check currently locked app
	/**
	 * Set true by resetLockState. Cleared on each change to a new foreground package, and before a
	 * relock on screen off. While true, the poll's mode checks do nothing.
	 */
	public static boolean lockShowing; // to check showing the lock or not

	private SharedPreferences preferences;
	/**
	 * Each tick copies currentPackage into previousPackage first. The two end up equal when the
	 * same app stayed in front, and differ only on the tick where the app changed.
	 */
	private String currentPackage, previousPackage, lockSetting;
	/**
	 * True from lockApp until resetLockState runs.
	 */
	private boolean lockRequested;

	private Handler handler;

	/**
	 * Only compared against msg.what in installHandler.
	 */
	private final static int MSG_PACKAGE_ADDED = 1048581;

	/**
	 * Registered by registerPackageReceiver. It forwards the package name to installHandler in a
	 * Bundle under the key "PackageName".
	 */
	public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// An update of an installed app comes with EXTRA_REPLACING and is not a new app.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// The scheme-specific part is the package name without the "package:" prefix.
				String packageName = intent.getData()
						.getEncodedSchemeSpecificPart();
				Message message = installHandler
						.obtainMessage(MSG_PACKAGE_ADDED);
				Bundle bundle = new Bundle();
				bundle.putString("PackageName", packageName);
				message.setData(bundle);
				message.sendToTarget();
			}
		}
	};

	/**
	 * Created when the service is constructed, so it posts to that thread's looper. It opens
	 * LockAppNewInstallActivity only for apps that are not locked yet, and only when the dialog
	 * option is enabled.
	 */
	private Handler installHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PACKAGE_ADDED) {
				String packageName = msg.getData().getString("PackageName");
				if (!AppLockPrefs.isAppLocked(getApplicationContext(), packageName)) {
					if (AppLockPrefs.isDialogEnabled(getApplicationContext())) {
						Context context = getApplicationContext();
						Intent intent = LockAppNewInstallActivity
								.createIntent(context);
						intent.putExtra("install_app", packageName);
						context.startActivity(intent);
					}
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// The receiver must exist before registerScreenReceiver, which registers this field.
		screenReceiver = new ScreenReceiver();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		handler = new Handler();
		registerScreenReceiver();
		registerPackageReceiver();

		startForegroundNotification();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		if (packageAddedReceiver != null) {
			unregisterReceiver(packageAddedReceiver);
		}
		// Drops the polling runnable, which otherwise would repost itself forever.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Screen-on is only logged. Screen-off delegates to lockOnScreenOff.
	 */
	private final class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.i(TAG, "Screen ON");
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				lockOnScreenOff();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent, such as a START_STICKY restart, polling is not started here.
		if (intent != null) {
			// Runs for any non-null intent, before the action is checked.
			startMonitoring();
			if (intent.getAction().equals("action_stop_notifi")) {
				stopForeground(true);
			} else if (intent.getAction().equals("action_start_notifi")) {
				startForegroundNotification();
			}
		}
		return START_STICKY;
	}

	/**
	 * Sends message 11 to AppLockActivity when its handler exists. lockShowing becomes true, so
	 * the mode checks stay idle until the next package change.
	 */
	private void resetLockState() {
		if (AppLockActivity.lockHandler != null) {
			AppLockActivity.lockHandler.sendEmptyMessage(11);
		}
		lockShowing = true;
		lockRequested = false;
	}

	/**
	 * Both branches may yield an empty or null name. The poll treats either as "nothing to do"
	 * through TextUtils.isEmpty.
	 */
	private String getForegroundPackage() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ComponentName componentName = activityManager.getRunningTasks(1)
					.get(0).topActivity;
			if (componentName != null) {
				return componentName.getPackageName();
			}
			return "";
		} else {
			return getForegroundPackageFromUsage((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE));
		}
	}

	private void startMonitoring() {

		lockSetting = AppLockPrefs.getLockSetting(this);

		// A later start command replaces the running poll instead of adding a second one.
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				String currentPackageTmp = getForegroundPackage();
				if (!TextUtils.isEmpty(currentPackageTmp)) {
					// The lock screen itself belongs to this package. Ignoring it keeps
					// currentPackage pointing at the app being protected.
					if (currentPackageTmp.equals(getPackageName())) {
						Logger.log("xxxxxxxxxxx", currentPackageTmp);
					} else {
						previousPackage = currentPackage;
						// The same app is still in front, so lockShowing keeps its value.
						if (!TextUtils.isEmpty(currentPackage)
								&& currentPackage.equals(currentPackageTmp)) {
						} else {
							currentPackage = currentPackageTmp;

							Logger.log("xxxxxxxxxxx", currentPackageTmp);

							// This is the first package change after lockApp, to an app that is not locked. It tells the lock
							// activity (message 11), marks the lock as showing and skips the mode
							// checks for this tick. It still reschedules, since the return
							// bypasses the postDelayed below.
							if (lockRequested && !AppLockPrefs.isAppLocked(getApplicationContext(), currentPackageTmp)) {
								resetLockState();
								handler.postDelayed(this, 500);
								return;
							}
							// Each switch to a new app re-arms the mode checks below.
							lockShowing = false;
						}

						switch (AppLockPrefs
								.getRelockOption(getApplicationContext())) {

						// Mode 1 locks an app only while its "start_first_app" flag is unset. This
						// code reads the flag but never sets it. Screen off calls
						// resetFirstStartFlags in this mode.
						case 1:
							if (!lockShowing) {
								String key = "start_first_app"
										+ currentPackageTmp;
								boolean started = AppLockPrefs.getBoolean(getApplicationContext(),
										key);
								if (AppLockPrefs.isAppLocked(
										getApplicationContext(),
										currentPackageTmp) && !started) {
									lockedPackage = currentPackageTmp;
									lockApp();
								}
							}

							break;

						// Mode 2 relocks after the delay. With a timeout of 60000, a stored time
						// of 100000 and a current time of 170000, the gap is 70000, which exceeds
						// 60000, so it locks. A stored time of 0 always locks.
						case 2:
							if (!lockShowing) {
								long timeout = AppLockPrefs
										.getRelockDelay(getApplicationContext());
								long firstTime = AppLockPrefs.getLong(
										getApplicationContext(),
										currentPackageTmp
												+ "time_last");
								long currentTime = System
										.currentTimeMillis();

								if (AppLockPrefs.isAppLocked(
										getApplicationContext(),
										currentPackageTmp)) {
									if (((currentTime - firstTime) > timeout)
											|| (firstTime == 0)) {
										// Locks only on the tick where the app changed, so staying
										// in an app past the timeout does not relock it.
										if (!currentPackage.equals(previousPackage)) {
											lockedPackage = currentPackageTmp;
											lockApp();
										}
									}
								}
							}

							break;

						// Mode 3 locks each time a locked app comes to the front.
						case 3:
							if (!lockShowing) {
								if (AppLockPrefs.isAppLocked(
										getApplicationContext(),
										currentPackageTmp)) {
									lockedPackage = currentPackageTmp;
									Logger.log("xxxxxxxxxxx", currentPackageTmp);
									lockApp();
								}
							}
							break;
						}
					}
				}

				// This runnable reposts itself, so polling continues until onDestroy removes it.
				handler.postDelayed(this, 500);
			}
		});
	}

	/**
	 * In every mode, if the lock was showing and the foreground app is locked, the app is locked
	 * again. Relock option values other than 1 to 3 do nothing.
	 */
	private void lockOnScreenOff() {
		switch (AppLockPrefs
				.getRelockOption(getApplicationContext())) {
		case 1:
			AppLockPrefs.resetFirstStartFlags(getApplicationContext());
			if (lockShowing) {
				if (AppLockPrefs.isAppLocked(getApplicationContext(),
						getForegroundPackage())) {
					// lockApp acts only while lockShowing is false, so the flag must be cleared
					// first.
					lockShowing = false;
					lockApp();
				}
			}
			break;

		case 2:
			if (lockShowing) {
				if (AppLockPrefs.isAppLocked(getApplicationContext(),
						getForegroundPackage())) {
					lockShowing = false;
					lockApp();
				}
			}
			break;

		case 3:
			if (lockShowing) {
				if (AppLockPrefs.isAppLocked(getApplicationContext(),
						getForegroundPackage())) {
					lockShowing = false;
					lockApp();
				}
			}
			break;
		}
	}

	/**
	 * Lock the app
	 */
	private void lockApp() {
		// lockRequested marks that the next switch to an unlocked app should call resetLockState.
		Logger.log("LOCKKKKKKKKKKKKK");
		if (!lockShowing) {
			lockRequested = true;
			startLockActivity(this);
		}
	}

	private void registerPackageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a "package:" URI. Without this scheme, the filter would match
		// none of them.
		filter.addDataScheme("package");
		registerReceiver(packageAddedReceiver, filter);
	}

	/**
	 * Start lock screen activity
	 */
	public static void startLockActivity(Context ctx) {
		Log.d(TAG, "start lock screen activity");
		Intent intent = new Intent(ctx, AppLockActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

	// start forrground service
	private void startForegroundNotification() {
		// Uses the same notification id 999 on each call, so a repeat start replaces the
		// notification rather than adding another.
		startForeground(999, ConfigUtils.buildNotification(getApplicationContext()));
	}

	/**
	 * Register screen receiver
	 */
	public void registerScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	/**
	 * Takes the last MOVE_TO_FOREGROUND event in the past 10 seconds. It returns null when there
	 * is none, for example when one app has stayed in front longer than that, or when the query
	 * throws.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getForegroundPackageFromUsage(UsageStatsManager usageStatsManager) {
		String packageName = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			try {
				long time = System.currentTimeMillis();
				// 1000 * 10 gives a window of 10000 ms ending now.
				UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000 * 10, time);
				UsageEvents.Event event = new UsageEvents.Event();
				while (usageEvents.hasNextEvent()) {
					usageEvents.getNextEvent(event);
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
						packageName = event.getPackageName();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return packageName;
	}
}
