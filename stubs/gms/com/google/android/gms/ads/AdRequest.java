// Stand-in for the Google Mobile Ads SDK's AdRequest (the ad service can't be had here):
// only the members CartoonSpread calls.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {
	private final Date birthday;

	private AdRequest(Builder builder) {
		birthday = builder.birthday;
	}

	public Date getBirthday() {
		return birthday;
	}

	public static class Builder {
		private Date birthday;

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
