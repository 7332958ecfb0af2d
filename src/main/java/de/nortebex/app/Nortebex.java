/*
 * Application subclass that keeps process-wide state in static fields: the application context, a
 * main-thread Handler, a settings store with the DeviceSettings built on it, and whichever
 * Activity callers last set as current. onCreate fills these fields, and other code reads them
 * through the static getters, so they are null until onCreate has run. onTerminate tells the BLE
 * scanner singleton to stop scanning and disconnect its lamps.
 */
package de.nortebex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.prefs.DeviceSettings;
import de.nortebex.app.prefs.SettingsStore;

public class Nortebex extends Application {

	private static SettingsStore settingsStore;
	private static DeviceSettings lampStore;
	private static Context appContext;
	private static Handler mainHandler;
	/**
	 * Only set and read through the two accessors below; nothing here clears it, so it keeps the
	 * last Activity passed in.
	 */
	private static Activity currentActivity;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		Nortebex.currentActivity = activity;
	}

	public static Context getAppContext() {
		return appContext;
	}
	
	public static Handler getMainHandler() {
		return mainHandler;
	}
	
	public static DeviceSettings getLampStore() {
		return lampStore;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		appContext = getApplicationContext();
		settingsStore = new SettingsStore(getApplicationContext());
		// The DeviceSettings take the SettingsStore, so the store must be created first.
		lampStore = new DeviceSettings(settingsStore);
		// new Handler() binds to the calling thread's Looper, and onCreate runs on the main
		// thread, so work posted to it runs there.
		mainHandler = new Handler();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		BleScanner.getInstance().deinitialize();
	}

	
}
