// Stand-in for the Google Mobile Ads SDK's AdListener (the ad service can't be had here).
package com.google.android.gms.ads;

/**
 * Only two callbacks here; the real listener also has onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
