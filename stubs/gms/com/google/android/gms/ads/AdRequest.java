// Stand-in for the Google Mobile Ads SDK's AdRequest (the ad service can't be had here):
// only the members CartoonSpread calls.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {
	public static class Builder {
		/**
		 * The birthday is dropped, while the real builder sends it with the request.
		 */
		public Builder setBirthday(Date birthday) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
