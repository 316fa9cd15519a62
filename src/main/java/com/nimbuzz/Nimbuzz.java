package com.nimbuzz;

import javax.microedition.midlet.MIDlet;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.SessionController;

public class Nimbuzz extends MIDlet {

	private static Nimbuzz instance;
	private AppController controller;

	public Nimbuzz() {
		instance = this;
	}

	public static Nimbuzz getInstance() {
		return instance;
	}

	/** Returns the JAD/manifest attribute of that name, or null. */
	public static String getSetting(String key) {
		return instance == null ? null : instance.getAppProperty(key);
	}

	private static int getIntSetting(String key, int defaultValue) {
		try {
			return Integer.parseInt(getSetting(key).trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	private static boolean getFlag(String key, boolean defaultValue) {
		String value = getSetting(key);
		return value == null ? defaultValue : "true".equals(value.trim());
	}

	public static String getVersion() {
		return getSetting("MIDlet-Version");
	}

	/** Whether the MIDlet may open HTTP connections (the update check and the language download need them). */
	public static boolean isConnected() {
		return instance != null && instance.checkPermission("javax.microedition.io.Connector.http") != 0;
	}

	public static boolean isTouchEnabled() {
		return getFlag("Nimbuzz-Touch", true);
	}

	public static boolean isUpdateCheckEnabled() {
		return getFlag("Nimbuzz-UpdateCheck", true);
	}

	public static boolean needsReset() {
		return getFlag("Nimbuzz-ResetInput", false);
	}

	public static int getMaxBulkSize() {
		return getIntSetting("Nimbuzz-MaxBulkSize", 50);
	}

	public static long getRefreshIntervalMs() {
		return getIntSetting("Nimbuzz-RefreshIntervalHours", 24) * 3600000L;
	}

	public static void releaseMemory() {
		if (instance != null) {
			instance.controller = null;
		}
		System.gc();
	}

	public static void exitApp() {
		SessionController.logoff();
		Analytics.endSession();
		if (instance != null) {
			instance.notifyDestroyed();
		}
	}

	protected void startApp() {
		if (controller == null) {
			Analytics.enable(this);
			controller = new AppController(this);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Analytics.endSession();
	}
}
