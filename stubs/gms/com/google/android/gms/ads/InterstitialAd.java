// Stand-in for the Google Mobile Ads SDK's full-screen ad (the ad service can't be had here):
// loadAd reports a blank ad loaded to the listener, and show closes it at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads even with no ad unit set, where the real ad throws IllegalStateException.
	 */
	public void loadAd(AdRequest adRequest) {
		loaded = true;
		if (listener != null) listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (listener != null) listener.onAdClosed();
	}
}
