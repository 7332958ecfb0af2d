/*
 * Handles the reply to OffTask's clear command: success sets the owning light's stepping flag, and
 * failure is only logged.
 */
package de.nortebex.app.ble2;

import android.util.Log;

class OffCallback implements SwitchCallback {
	final OffTask offTask;
	OffCallback(OffTask cb) {
		offTask = cb;
	}

	@Override
	public void onResult(boolean success) {
		if (!success) {
			Log.d(OffCallback.class.getSimpleName(), "Couldn't switch off light in stepThroughLevels.");
		} else {
			offTask.stepCallback.task.owner.stepping = true;
		}
	}
}
