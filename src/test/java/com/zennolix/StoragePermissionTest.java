/*
 * Launches a small BaseActivity subclass and plays the user's part in the storage-permission flow
 * through Robolectric's activity shadow. The request BaseActivity makes at launch is read back and
 * answered with two denials, and the positive button of the dialog that follows is pressed. The
 * test then checks the intent started for a result. Granting the permissions and returning a
 * result for that intent must make BaseActivity call onPermissionsGranted exactly once.
 */
package com.zennolix;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static com.zennolix.TestSupport.app;
import static com.zennolix.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.zennolix.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** BaseActivity's storage-permission flow, through an activity that extends it as the app's own would. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    /**
     * assertArrayEquals compares in order, so BaseActivity must ask for write before read.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /** An activity that needs storage; it counts the grants it is told of. */
    public static class StorageActivity extends BaseActivity {
        /**
         * Starts at 0 and each call adds 1, so asserting 1 also shows there was no second call.
         */
        int granted;

        @Override
        public void onPermissionsGranted() {
            granted++;
        }
    }

    /** Refused with "don't ask again": the dialog's button opens the app's details; granted there, the activity goes on. */
    @Test
    public void refusedPermissionsAreGrantedInTheAppDetails() {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        // The request BaseActivity made while setup() ran; the result below must carry its
        // requestCode.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Taking this entry off the queue lets the later call return the app-details intent.
        screen.getNextStartedActivityForResult();   // the system's permission screen
        // the user refuses; no rationale is left to show
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        // Lets the dialog that BaseActivity shows for the refusal come up before it is looked up.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // receiveResult below uses this same intent to route the result.
        Intent details = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        // Opening the details screen grants nothing by itself.
        assertEquals(0, activity.granted);

        // Does what the user does in the details screen, so the permissions are now held.
        shadowOf(app()).grantPermissions(STORAGE);
        // The result code is RESULT_CANCELED, so the grant counted next must come from
        // BaseActivity checking the permissions on return, not from the code.
        screen.receiveResult(details, Activity.RESULT_CANCELED, null);
        assertEquals(1, activity.granted);
    }
}
