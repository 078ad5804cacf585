/*
 * Polls every 500 ms for the app in front and covers a locked app with a full-screen overlay
 * window that asks for its pattern or passcode. Each start command begins the poll. A tick reads
 * the top package, applies the saved relock option, and showLockScreen builds a lock view and adds
 * it to the window. A correct entry records first-launch or unlock-time state, sets the static
 * unlocked flag and removes the overlay, while overlayShown guards each add and remove. A
 * screen-off receiver locks the unlocked app again, and a package receiver hands new installs to a
 * handler that may offer to lock them.
 */
package com.zennolix.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zennolix.View.BackButtonAwareLayout;
import com.zennolix.activity.LockAppNewInstallActivity;
import com.zennolix.customview.ToastHelper;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.PatternContract;
import com.zennolix.lock.classic.ClassicPasscodeView;
import com.zennolix.lock.classic.ClassicPatternView;
import com.zennolix.lock.classic.PictureKeypadView;
import com.zennolix.lock.modern.CircleKeypadView;
import com.zennolix.lock.modern.HeartKeypadView;
import com.zennolix.lock.modern.ImageKeypadView;
import com.zennolix.lock.modern.PasscodeSlotPresenter;
import com.zennolix.lock.modern.PatternSlotPresenter;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.util.ColorExtractor;
import com.zennolix.util.ConfigUtils;
import com.zennolix.util.DisplayUtil;
import com.zennolix.util.LockStyleRegistry;
import com.zennolix.util.Logger;
import com.bs.applock.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;

public class AppLockServicePreLoLiPop extends Service {

	private static final String TAG = "AppLockService";

	private WindowManager windowManager;

	private BackButtonAwareLayout overlayLayout;

	/**
	 * True while overlayLayout is attached to the window; showLockScreen returns early when it is
	 * set and hideLockScreen acts only when it is set, so the overlay is never added twice.
	 */
	private boolean overlayShown;

	/**
	 * Shared by every lock view; the show methods change its screenOrientation before
	 * showLockScreen adds the window, so the style shown last decides rotation.
	 */
	private WindowManager.LayoutParams overlayParams;

	private Handler handler;
	private ActivityManager activityManager;
	/**
	 * Holds currentPackage as it was before the latest tick; relock option 2 compares the two so
	 * it locks only on the tick where the front app changes.
	 */
	private String previousPackage;
	private View lockView;
	/**
	 * Set by a correct entry and cleared when the front package changes, when this app comes to
	 * the front or on a screen-off relock; while it is set, the poll does not lock the current
	 * app.
	 */
	public static boolean unlocked=false;
	/**
	 * Package the overlay guards; the unlock callbacks and the screen-off receiver read it, so it
	 * is assigned before showLockScreen is called.
	 */
	public static String lockedPackage;
	/**
	 * Package seen in front at the last tick; a different top package at the next tick clears
	 * unlocked and removes any overlay.
	 */
	private String currentPackage;
	private PatternContract patternView;
	private PasscodeContract passcodeView;
	private String defaultPackage="";
	private ScreenReceiver screenReceiver;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(overlayShown&&AppLockPrefs.isAppLocked(getApplicationContext(),currentPackage)&&!unlocked){
			// Only the modern pattern style lets the overlay rotate, so a shown overlay is rebuilt
			// to inflate its layout for the new configuration. Lock type 20 is pattern.
			if((AppLockPrefs.getLockType(this)==LockStyleRegistry.PATTERN_TYPE)&&AppLockPrefs.getPatternStyle(this)==LockStyleRegistry.PATTERN_MODERN){//pattern modun modern
				// Hiding first is needed because showLockScreen does nothing while overlayShown is
				// set.
				hideLockScreen();
				showLockScreen();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-on is only logged.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.i(TAG, "Screen ON");
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				// Options 1 to 3 each put the overlay back over lockedPackage if it had been
				// unlocked, so it is locked when the screen wakes; any other option value does
				// nothing.
				switch (AppLockPrefs.getRelockOption(getApplicationContext())) {
					case 3:

						if(unlocked&& AppLockPrefs.isAppLocked(getApplicationContext(),lockedPackage)) {
							showLockScreen();
							unlocked=false;

						}

						break;
					case 2:
						if(unlocked&& AppLockPrefs.isAppLocked(getApplicationContext(),lockedPackage)) {
							showLockScreen();
							unlocked=false;
						}

						break;
					case 1:
						// Clearing the first-start flags makes option 1 lock every locked app
						// again on its next entry, not only the one last unlocked.
						AppLockPrefs.resetFirstStartFlags(getApplicationContext());
						if(unlocked&& AppLockPrefs.isAppLocked(getApplicationContext(),lockedPackage)) {
							showLockScreen();
							unlocked=false;
						}

						break;
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		handler = new Handler();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// With no flags set the window is focusable, so key events such as back reach the overlay
		// layout.
		overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
				0, PixelFormat.TRANSLUCENT);
		overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


		//start receiver for screen on/off
		screenReceiver=new ScreenReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Both receivers are registered here and unregistered in onDestroy, so they live as long
		// as the service.
		registerReceiver(screenReceiver,filter);
		registerPackageReceiver();


	}

	public BroadcastReceiver packageReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An update of an installed app comes with EXTRA_REPLACING and is not a new app.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// The intent data is a package: URI, and its scheme-specific part is the package
				// name.
				String packageName = intent.getData().getEncodedSchemeSpecificPart();
				// Send the name to the Service
				Message msg = messageHandler.obtainMessage(MSG_PACKAGE_ADDED);
				Bundle bundle = new Bundle();
				bundle.putString("PackageName", packageName);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}
	};
	private static final int MSG_PACKAGE_ADDED = 0x100005;
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == MSG_PACKAGE_ADDED) {
				String packageName = message.getData().getString("PackageName");
				// A prompt is opened only for an app that is not yet locked, and only while
				// isDialogEnabled returns true.
				if(!AppLockPrefs.isAppLocked(getApplicationContext(),packageName)&&AppLockPrefs.isDialogEnabled(getApplicationContext())) {
					getApplicationContext().startActivity(LockAppNewInstallActivity.createIntent(getApplicationContext()).putExtra("install_app", packageName));
				}
				return;
			}
		};
	};
	private void registerPackageReceiver(){
		IntentFilter filters = new IntentFilter();
		filters.addAction(Intent.ACTION_PACKAGE_ADDED);

		// ACTION_PACKAGE_ADDED carries a package: data URI, so the filter must name that scheme to
		// match it.
		filters.addDataScheme("package");
		registerReceiver(packageReceiver, filters);

	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");

		if (screenReceiver != null) unregisterReceiver(screenReceiver);
		if (packageReceiver!=null) unregisterReceiver(packageReceiver);
		if (passcodeView!=null) passcodeView.release();
		if (patternView!=null) patternView.release();
		// The poll stops before the overlay is removed, so no later tick can add it back.
		handler.removeCallbacksAndMessages(null);
		hideLockScreen();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart may deliver a null intent; then neither the notification nor the poll
		// is started.
		if (intent!=null){
			startForegroundNotification();
			startMonitoring();
			// The stop action still calls startForeground first and then removes the notification
			// with stopForeground; the poll keeps running in both cases.
			if (intent.getAction().equals("action_stop_notifi")){

				stopForeground(true);

			}else if (intent.getAction().equals("action_start_notifi")){
				startForegroundNotification();
			}
		}



		return START_STICKY;
	}
	View currentView=null;
	/**
	 * Inflates the pattern layout for the saved style, wires the unlock listener and leaves the
	 * view in lockView for showLockScreen to attach.
	 */
	private void showPatternLock(Drawable dIcon) {

		LayoutInflater inflater = LayoutInflater.from(this);
		int style=AppLockPrefs.getPatternStyle(this);
		Logger.log("STTYLEE "+style);
		switch (style){
			case LockStyleRegistry.PATTERN_CLASSIC:
				currentView = inflater.inflate(R.layout.core_pattern_layout_classic, null);
				patternView=new ClassicPatternView(currentView,true,true);
				overlayParams.screenOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case LockStyleRegistry.PATTERN_MODERN:
				currentView = inflater.inflate(R.layout.core_pattern_layout_modern, null);
				patternView=new PatternSlotPresenter(currentView,true,true);
				// The modern style leaves rotation to the device, and onConfigurationChanged then
				// rebuilds the overlay.
				overlayParams.screenOrientation=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
		}
		Logger.log("ICONNNNNNNN Pattern "+patternView.getIconView()+"  "+dIcon);
		if (patternView.getIconView()!=null && dIcon!=null){

			patternView.getIconView().setImageDrawable(dIcon);
		}
		// setOption receives the pattern-visible preference.
		patternView.setOption(AppLockPrefs.isPatternVisible(this));
		patternView.setListener(new PatternContract.PatternListener() {
			@Override
			public void onPatternWrong(LockPatternView patternView) {
				DisplayUtil.signalError(getApplicationContext());
				ToastHelper.show(getApplicationContext(),getString(R.string.incorrect_pass));
			}

			@Override
			public void onPatternCorrect(LockPatternView patternView) {
				// Order matters: both helpers read lockedPackage, and unlocked is set before the
				// overlay goes, so the next tick does not lock the app again.
				markFirstAppLaunched();
				recordUnlockTime();
				unlocked=true;
				hideLockScreen();
			}
		});

		lockView=currentView;
	}
	/**
	 * The check re-posts itself on the handler every 500 ms, until onDestroy or the next start
	 * command removes it.
	 */
	private void startMonitoring(){
		// Drops any earlier loop, so repeated start commands still leave a single poll.
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			@Override
			public void run() {

				String currentPackage = getTopPackage();
				// A null or empty result, as when no foreground event falls in the query window,
				// skips the tick and keeps the current state.
				if(!TextUtils.isEmpty(currentPackage)) {
					// When this app itself is in front, the overlay is removed and the unlock
					// dropped. It counts as the top package, so coming back to an app is a change.
					if (currentPackage.equals(getPackageName())) {
						if (overlayShown) hideLockScreen();
						unlocked=false;
						AppLockServicePreLoLiPop.this.currentPackage=currentPackage;
					}else {
						// On a tick where the front app changes, previousPackage keeps the old
						// app; on any other tick it equals currentPackage.
						previousPackage=AppLockServicePreLoLiPop.this.currentPackage;
						if (TextUtils.isEmpty(AppLockServicePreLoLiPop.this.currentPackage)||
								!AppLockServicePreLoLiPop.this.currentPackage.equals(currentPackage))
						{
							AppLockServicePreLoLiPop.this.currentPackage =currentPackage;
							if (overlayShown) hideLockScreen();
							unlocked=false;
						}

						switch (AppLockPrefs.getRelockOption(getApplicationContext())) {
							case 1:
								if (!unlocked){
									// Option 1 locks an app until an unlock stores its
									// start_first_app flag; the screen-off receiver clears those
									// flags.
									String key ="start_first_app"+currentPackage;
									boolean visited=AppLockPrefs.getBoolean(getApplicationContext(),key);
									if (AppLockPrefs.isAppLocked(getApplicationContext(),currentPackage)&&!visited) {
										lockedPackage = currentPackage;
										showLockScreen();
									}
								}
								break;
							case 2:
								if (!unlocked){
									long lockDuration = AppLockPrefs.getRelockDelay(getApplicationContext());
									long timeLockLast=AppLockPrefs.getLong(getApplicationContext(),currentPackage+"time_last");
									long timeCurrent = System.currentTimeMillis();
									// Option 2 locks when no unlock time is stored or the delay
									// has passed, and only on the tick the app came to the front;
									// for example, delay 60000, stored 100000 and now 170000 give
									// 70000 > 60000, so it locks.
									if (AppLockPrefs.isAppLocked(
											getApplicationContext(), currentPackage) && (timeCurrent - timeLockLast > lockDuration || timeLockLast == 0)
											&& !AppLockServicePreLoLiPop.this.currentPackage.equals(previousPackage)) {
										lockedPackage = currentPackage;
										showLockScreen();
									}
								}
								break;
							case 3:
								// Option 3 locks a locked app on every entry, since any change of
								// front app clears unlocked.
								if (!unlocked&& AppLockPrefs.isAppLocked(getApplicationContext(),currentPackage)){
									lockedPackage = currentPackage;
									showLockScreen();
								}
								break;
						}

					}
				}
				// Re-posted after every tick, skipped ones included, so the poll keeps running.
				handler.postDelayed(this, 500);
			}
		});
	}




	/**
	 * Sends the user to the launcher instead of the locked app and removes the overlay without
	 * setting unlocked.
	 */
	private void goHome(){
		Logger.info("xxxxxxxxxx","onBackPressed");
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		hideLockScreen();

	}
	/**
	 * Indexed by the saved background index; showLockScreen reads it only for an index of 1 or
	 * more, so index 0 uses a color taken from the icon.
	 */
	private int[] lockBackgrounds = new int[]{
			R.drawable.s1, R.drawable.s2,
			R.drawable.s3, R.drawable.s4,
			R.drawable.s5, R.drawable.s6,
			R.drawable.s7,R.drawable.s8,
			R.drawable.s9,R.drawable.s10,R.drawable.s11,R.drawable.s12};
	private void showLockScreen() {
		if(windowManager == null || overlayShown)
			return;
		LayoutInflater inflater = LayoutInflater.from(this);
		BackButtonAwareLayout sView = (BackButtonAwareLayout) inflater.inflate(R.layout.lock_screen_layout, null);
		FrameLayout frame = sView.findViewById(R.id.frame_layout);
		try {
			// A package that is not installed throws NameNotFoundException, and the catch returns
			// with no overlay added.
			Drawable dIcon = getPackageManager().getApplicationIcon(lockedPackage);
			int mode=AppLockPrefs.getLockType(this);
			// Each show method fills lockView and sets overlayParams.screenOrientation before the
			// window is added below.
			switch (mode){
				case LockStyleRegistry.PASSCODE_TYPE:
					showPasscodeLock(dIcon);
					break;
				case LockStyleRegistry.PATTERN_TYPE:
					showPatternLock(dIcon);
					break;
			}

			Logger.log("LOCKKKKKKKKKKKKK "+windowManager + " " +lockView);
			if(lockView != null) {
				// overlayShown is set before addView, to match the early return at the top.
				overlayShown = true;
				frame.addView(lockView);
				overlayLayout =  sView;
				overlayLayout.setBackButtonListener(new BackButtonAwareLayout.BackButtonListener() {
					@Override
					public void onBackButtonEvent() {
						goHome();
					}
				});

				windowManager.addView(overlayLayout, overlayParams);
				Bitmap bitmap=drawableToBitmap(dIcon);
				// The background is chosen in order: a saved picture for an index of 1 or more,
				// then a color extracted from the icon bitmap, then green.
				if (AppLockPrefs.getBackgroundIndex(this)>=1){

					sView.setBackground(getResources().getDrawable(lockBackgrounds[AppLockPrefs.getBackgroundIndex(this)]));
				}else if (bitmap!=null){
					int color= ColorExtractor.extractColor(bitmap,getApplicationContext());
					Logger.log("xxxxxxxx","color: "+color);

					sView.setBackgroundColor(color);
				}else sView.setBackgroundResource(R.color.green);

			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Under relock option 1, stores start_first_app plus the package as true, so the poll stops
	 * locking that app until the flags are reset; this app's own package is skipped.
	 */
	private void markFirstAppLaunched(){
		if (AppLockPrefs.getRelockOption(getApplicationContext())==1&&!lockedPackage.equals(getPackageName()))
		{
			String key ="start_first_app"+lockedPackage;
			AppLockPrefs.putBoolean(getApplicationContext(),key,true);
		}
	}
	/**
	 * Under option 2, stores now as time_last only if the stored time is older than the delay; for
	 * example, delay 60000, stored 100000 and an unlock at 130000 keep 100000, so entering after
	 * 160000 locks again.
	 */
	private void recordUnlockTime(){
		long lockDuration = AppLockPrefs.getRelockDelay(getApplicationContext());
		long timeLockLast=AppLockPrefs.getLong(getApplicationContext(),lockedPackage+"time_last");
		long timeCurrent=System.currentTimeMillis();
		if(AppLockPrefs.getRelockOption(getApplicationContext())==2&&!lockedPackage.equals(getPackageName())
				&&timeCurrent - timeLockLast > lockDuration){
			AppLockPrefs.putLong(getApplicationContext(), lockedPackage+"time_last", System.currentTimeMillis());
		}

	}
	/**
	 * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap and returns that
	 * bitmap.
	 */
	private Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return bitmap;
	}


	/**
	 * Scans the usage events of the last 10 seconds and returns the package of the latest
	 * MOVE_TO_FOREGROUND event, or null when there is none or the query throws.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getForegroundPackageFromUsage(UsageStatsManager usageStatsManager) {
		String currentApp = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				long time = System.currentTimeMillis();
				UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000*10, time);
				UsageEvents.Event event = new UsageEvents.Event();
				while (usageEvents.hasNextEvent()) {
					usageEvents.getNextEvent(event);
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
						currentApp = event.getPackageName();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentApp;
	}

	private String getTopPackage() {

		String currentApp = null;

		// Before Lollipop, the single top task from getRunningTasks gives the front activity, and
		// an empty string is returned when it has no top activity.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
			ActivityManager.RunningTaskInfo topTask = taskList.get(0);
			ComponentName topActivity = topTask.topActivity;

			if(topActivity != null) {
				return topActivity.getPackageName();
			} else {
				return "";
			}

		}else {
			currentApp = getForegroundPackageFromUsage((UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE));
		}
		return currentApp;
	}
	/**
	 * Looks for AppLockService among the running services by class name.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AppLockService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless the overlay is attached, so it can be called on every package change and
	 * in onDestroy.
	 */
	private void hideLockScreen(){
		if(windowManager != null && overlayLayout != null && overlayShown) {

			windowManager.removeView(overlayLayout);
			overlayLayout = null;
			currentView=null;
			overlayShown = false;
		}
	}

	private void startForegroundNotification() {
		Notification notification = ConfigUtils.buildNotification(getApplicationContext());
		startForeground(999, notification);
	}

	private void showPasscodeLock(Drawable dIcon) {
		LayoutInflater inflater = LayoutInflater.from(this);
		int style=AppLockPrefs.getPasscodeStyle(this);
		switch (style){
			case LockStyleRegistry.STYLE_CLASSIC:
				currentView = inflater.inflate(R.layout.core_passcode_layout_classic, null);
				passcodeView=new ClassicPasscodeView(currentView,true,true);
				break;
			case LockStyleRegistry.STYLE_MODERN:
				currentView = inflater.inflate(R.layout.core_passcode_layout, null);
				passcodeView=new PasscodeSlotPresenter(currentView,true,true);
				break;
			case LockStyleRegistry.STYLE_IPHONE:
				currentView = inflater.inflate(R.layout.core_passcode_layout, null);
				passcodeView=new PictureKeypadView(currentView,true,true);
				break;
			case LockStyleRegistry.STYLE_PREVIEW:
				currentView = inflater.inflate(R.layout.core_pass_layout, null);
				passcodeView=new ImageKeypadView(currentView,true,true);
				break;
			case LockStyleRegistry.STYLE_CIRCLE:
				currentView = inflater.inflate(R.layout.core_circle_keypad, null);
				passcodeView=new CircleKeypadView(currentView,true,true);
				break;
			case LockStyleRegistry.STYLE_LOVE:
				currentView = inflater.inflate(R.layout.core_love_layout, null);
				passcodeView=new HeartKeypadView(currentView,true,true);
				break;
		}

		if (passcodeView.getIconView()!=null && dIcon!=null){

			passcodeView.getIconView().setImageDrawable(dIcon);
		}

		// setOption receives the random-keypad preference.
		passcodeView.setOption(AppLockPrefs.isRandomKeypad(this));
		passcodeView.setListener(new PasscodeContract.OnSlotSelectedListener() {
			@Override
			public void onSlotSelected(int length) {

			}

			@Override
			public void onWrongPasscode(String password) {
				DisplayUtil.signalError(getApplicationContext());
				ToastHelper.show(getApplicationContext(),getString(R.string.incorrect_pass));
			}

			@Override
			public void onPasscodeComplete(String password) {

				// Same order as the pattern unlock: record the state for lockedPackage, set
				// unlocked, then remove the overlay.
				markFirstAppLaunched();
				recordUnlockTime();
				unlocked=true;
				hideLockScreen();


			}

			@Override
			public void onPasscodeChanged(String password) {

			}
		});
		// Passcode styles are always portrait, which replaces an unspecified orientation left by
		// the modern pattern style.
		overlayParams.screenOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		lockView=currentView;
	}


}
