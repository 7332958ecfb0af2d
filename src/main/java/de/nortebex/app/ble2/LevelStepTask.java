/*
 * Runnable that asks its owner light for a status report, delivering the reply to a StepCallback.
 */
package de.nortebex.app.ble2;

class LevelStepTask implements Runnable {
	final WilmaLight owner;
	final int index;
	public LevelStepTask(WilmaLight light, int index) {
		this.owner = light;
		this.index = index;
	}

	@Override
	public void run() {
		owner.sendStatusRequest(new StepCallback(this));
	}
}
