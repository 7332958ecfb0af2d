/*
 * Delayed task that sends the owning light a clear command, reported to OffCallback.
 */
package de.nortebex.app.ble2;

class OffTask implements Runnable {
	final StepCallback stepCallback;
	OffTask(StepCallback cb) {
		stepCallback = cb;
	}
	@Override
	public void run() {
		stepCallback.task.owner.sendClearCommand(new OffCallback(this));
	}
}
