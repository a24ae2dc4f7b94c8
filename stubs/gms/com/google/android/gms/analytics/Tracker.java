// Stand-in for Google Analytics' Tracker (the analytics service can't be had here):
// hits are logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private String screenName;

	Tracker() {
	}

	/**
	 * Does nothing, where the real tracker turns advertising ID collection on or off.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d("Tracker", screenName + " " + hit);
	}
}
