// Stand-in for the Google Mobile Ads SDK's banner view (the ad service can't be had here):
// a blank view that layouts can hold; loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
