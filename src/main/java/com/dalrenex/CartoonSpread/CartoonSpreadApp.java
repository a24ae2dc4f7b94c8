/*
 * Keeps one analytics Tracker per TrackerName, made on first request from the GoogleAnalytics
 * instance and returned again on every later request.
 */
package com.dalrenex.CartoonSpread;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application; holds the analytics trackers that AbstractMain asks for.
 */
public class CartoonSpreadApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two threads asking at once for a missing key cannot both create a tracker;
	 * every key gets a tracker with the same fixed id.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("CartoonSpread"));
		}
		return mTrackers.get(trackerId);
	}
}
