/*
 * Handles the reply to OnTask's clear command: success marks the owning light as stepping, and
 * failure is only logged.
 */
package de.nortebex.app.ble2;

import android.util.Log;

class OnCallback implements SwitchCallback {
	final OnTask onTask;

	OnCallback(OnTask cb) {
		onTask = cb;
	}

	@Override
	public void onResult(boolean success) {
		if (!success) {
			Log.d(OnCallback.class.getSimpleName(), "Couldn't switch off light in stepThroughLevels.");
		} else {
			onTask.stepCallback.task.owner.stepping = true;
		}
	}
}
