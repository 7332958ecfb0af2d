/*
 * Handles each LevelStepTask status reply: only a successful reply for the last entry index
 * schedules OffTask at 80 ms and OnTask at 400 ms.
 */
package de.nortebex.app.ble2;

import android.os.Handler;

import de.nortebex.app.Nortebex;

class StepCallback implements SwitchCallback {
	final LevelStepTask task;
	public StepCallback(LevelStepTask task) {
		this.task = task;
	}

	@Override
	public void onResult(boolean success) {
		if (success && task.index == task.owner.entries.size() - 1) {
			Handler handler = Nortebex.getMainHandler();

			Runnable offWait = new OffTask(this);
			handler.postDelayed(offWait, 80);

			Runnable onWait = new OnTask(this);
			handler.postDelayed(onWait, 400);
		}
	}
}
