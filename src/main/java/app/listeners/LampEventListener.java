/*
 * Declares two callbacks: one for a connection being made and one for it ending.
 */
package app.listeners;

public interface LampEventListener
{
	public void onConnected();
	public void onDisconnected();
}
