/*
 * Single-method callback receiving whether a lamp operation succeeded.
 */
package de.nortebex.app.ble2;

public interface SwitchCallback {
	void onResult(boolean success);
}
