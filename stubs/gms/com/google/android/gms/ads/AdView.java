// Stand-in for the Google Mobile Ads SDK's banner view (the ad service can't be had here):
// an empty banner that layouts can hold (like a banner with no ad yet); loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	/**
	 * The ad size and unit attributes go unread, unlike in the real view.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
