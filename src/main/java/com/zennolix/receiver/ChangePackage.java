/*
 * Relays package broadcasts as a new broadcast with action NEW_PACKAGE_ACTION. onReceive strips
 * the URI prefix from the incoming data and passes the original action and the bare package name
 * to sendChangeBroadcast, which puts them in the extras ACTION_TYPE_EXTRA and
 * INSTALL_PACKAGE_EXTRA.
 */
package com.zennolix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennolix.util.Logger;

public class ChangePackage extends BroadcastReceiver {

	public static final String NEW_PACKAGE_ACTION = "new_package";
	public static final String INSTALL_PACKAGE_EXTRA = "install_package";
	public static final String ACTION_TYPE_EXTRA = "type_action_system";

	public void sendChangeBroadcast(Context context, String action, String packageName) {
		Intent intent = new Intent();
		intent.setAction(NEW_PACKAGE_ACTION);
		intent.putExtra(ACTION_TYPE_EXTRA, action);
		intent.putExtra(INSTALL_PACKAGE_EXTRA, packageName);
		context.sendBroadcast(intent);

		Logger.log("ACTIONNNNNNNNNN SEDNNNNN");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {

			String packageName = intent.getDataString();
			// Package broadcasts carry data as "package:<name>", so "package:com.example.app"
			// becomes "com.example.app".
			packageName = packageName.replace("package:", "");
			sendChangeBroadcast(context, intent.getAction(), packageName);
		}
	}
}
