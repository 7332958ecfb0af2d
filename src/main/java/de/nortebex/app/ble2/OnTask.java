/*
 * Delayed task that sends the owning light a clear command, reported to OnCallback.
 */
package de.nortebex.app.ble2;

class OnTask implements Runnable {
	final StepCallback stepCallback;

	OnTask(StepCallback cb) {
		stepCallback = cb;
	}

	@Override
	public void run() {
		stepCallback.task.owner.sendClearCommand(new OnCallback(this));
	}
}
