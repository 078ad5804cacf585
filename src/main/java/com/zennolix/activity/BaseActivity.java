/*
 * Gates every subclass behind both external-storage permissions, calling onPermissionsGranted only
 * once both are held, or at once below API 23. onCreate runs checkPermissions, which either
 * reports the grant or starts a request, with a rationale dialog first when the system asks for
 * one for every permission. A failed grant shows a toast and then either asks again or, when
 * getPermissionStatus reports STATE_DENIED, offers the app's settings page. Coming back from
 * settings re-runs the check, so the cycle ends only with a full grant or with finish() from the
 * rationale dialog's cancel button.
 */
package com.zennolix.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bs.applock.R;

public abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * Permission requests
	 */
	public static final int PERMISSION_REQUEST_CODE = 77;
	/**
	 * This works out to 78, one above the permission request code, so a settings return can be
	 * told apart in onActivityResult.
	 */
	public static final int SETTINGS_REQUEST_CODE = PERMISSION_REQUEST_CODE + 1;

	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Permission states
	 */
	public static final int STATE_GRANTED = 0;
	public static final int STATE_RATIONALE = 1;
	public static final int STATE_DENIED = 2;

	/**
	 * Both permissions are requested together, and every check here needs all of them.
	 */
	private String[] permissions = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

	private boolean hasAllPermissions () {
		boolean allPermissions = true;
		for (String permission : permissions) {
			// The &= keeps false once any permission is missing, so the result is true only when
			// both are granted.
			allPermissions &= (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
		}
		return allPermissions;
	}

	private int getPermissionStatus () {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M /* Your android have permission by default */
				|| hasPermissions() /* Already have permission */
				) {
			return STATE_GRANTED;
		} else {
			// shouldShowRationale is false as soon as one permission has no rationale, and that
			// case is reported as STATE_DENIED.
			if (!shouldShowRationale()) {
				return STATE_DENIED;
			} else {
				return STATE_RATIONALE;
			}
		}
	}

	private boolean shouldShowRationale () {
		boolean shouldShow = true;
		for (String permission : permissions) {
			// One false from the system makes the whole result false, so a rationale dialog
			// appears only when it is wanted for both permissions.
			shouldShow &= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
		}
		return shouldShow;
	}

	private void checkPermissions () {
		// Runtime permission prompts exist only from API 23 (M), so older versions go straight to
		// onPermissionsGranted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions()) {
			askForPermissions();

		} else {
			onPermissionsGranted();
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// A return from the settings screen carries no grant results, so the full check runs again
		// and either grants or starts a new request.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			checkPermissions();
		}
	}

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {

			// Here permissions is the array the system hands back, not the field, and an empty
			// result array fails both tests.
			if (grantResults.length == permissions.length && allResultsGranted(grantResults)) {
				onPermissionsGranted();

			} else {
				Toast.makeText(this, R.string.grantfailed, Toast.LENGTH_SHORT).show();
				// With STATE_DENIED the prompt is not retried; the user is sent to the app details
				// screen instead.
				if (getPermissionStatus() == STATE_DENIED) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.grantper));
					builder.setMessage(getString(R.string.grantsettingtext));
					// Not cancelable and with only a positive button, so the dialog closes only by
					// opening settings.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							// The outcome arrives in onActivityResult under SETTINGS_REQUEST_CODE,
							// which restarts checkPermissions.
							startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					askForPermissions();
				}
			}
		}
	}

	public boolean hasPermissions () {
		return hasAllPermissions();
	}

	public void askForPermissions () {
		if (shouldShowRationale()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.grantper));
			builder.setMessage(getString(R.string.granttext));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.grant, (dialog, which) -> {
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
				dialog.dismiss();
			});
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
				dialog.dismiss();
				// Cancelling the rationale closes the activity, so it never runs without the
				// permissions.
				finish();
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
		}
	}

	private boolean allResultsGranted (@NonNull int[] grantResults) {
		// An interrupted request delivers empty results
		if (grantResults.length < permissions.length) {
			return false;
		}
		boolean result = true;
		// Only the first permissions.length entries are read; any extra results are ignored.
		for (int i = 0; i < permissions.length; i++) {
			result &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
		}
		return result;
	}

	/**
	 * Called from checkPermissions when already granted or below API 23, and from
	 * onRequestPermissionsResult after a full grant.
	 */
	public abstract void onPermissionsGranted ();
}
