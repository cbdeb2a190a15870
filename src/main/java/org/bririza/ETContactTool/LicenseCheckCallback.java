/*
 * Forwards every license-check outcome to the activity's stateListener handler as an empty message
 * whose code is the reason given, so the result is handled on that handler's thread.
 */
package org.bririza.ETContactTool;

import android.util.Log;

import com.google.android.vending.licensing.LicenseCheckerCallback;

class LicenseCheckCallback implements LicenseCheckerCallback {
	final ETContactToolActivity activity;

	LicenseCheckCallback(ETContactToolActivity app) {
		activity = app;
	}

	@Override
	public void allow(int reason) {
		activity.stateListener.sendEmptyMessage(reason);
	}

	@Override
	public void dontAllow(int reason) {
		activity.stateListener.sendEmptyMessage(reason);
	}

	@Override
	public void applicationError(int error) {
		// reject the license if something goes wrong
		Log.w("ETContactToolActivity", "LiceCheckCb applicationError " + error);
		dontAllow(561);
	}
}
