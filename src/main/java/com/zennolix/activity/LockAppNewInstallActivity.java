/*
 * Asks whether to lock a newly installed app whose package name comes in the "install_app" extra
 * and shows that app's label. OK marks the package locked in AppLockPrefs unless it is already
 * locked, and both buttons close the screen.
 */
package com.zennolix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zennolix.lock.AppLockPrefs;
import com.bs.applock.R;

public class LockAppNewInstallActivity extends FragmentActivity
		implements View.OnClickListener {

	public static final Intent createIntent(Context context) {
		Intent intent = new Intent(context, LockAppNewInstallActivity.class);
		// NEW_TASK lets a Context that is not an activity start this screen, and MULTIPLE_TASK
		// allows a separate task for it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}

	private TextView textContent;
	private String installedPackage;

	private void initViews() {
		textContent = findViewById(R.id.text_content);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		showAppName();
	}
	
	private void showAppName(){
		PackageManager packageManager = getApplicationContext().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
		    applicationInfo = packageManager.getApplicationInfo(installedPackage, 0);
		} catch (final PackageManager.NameNotFoundException e) {}
		final String title = (String)((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
		textContent.setText(Html.fromHtml(getString(R.string.lock_new_app)+" <font color='#12AA53'>"+title+"</font> ?"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;

		case R.id.ok_btn:
			// Checking first means an already locked package is not written again.
			if(!AppLockPrefs.isAppLocked(getApplicationContext(), installedPackage)){
				AppLockPrefs.setLocked(getApplicationContext(), installedPackage, true);
			}
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before initViews, because showAppName looks the package up during view setup.
		installedPackage = getIntent().getStringExtra("install_app");

		setContentView(R.layout.lock_newapp_layout);

		initViews();
	}

}
