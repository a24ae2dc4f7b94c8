/*
 * A button with blue 16sp text and a transparent background, holding the device, location and
 * country values passed in by its creator, plus a public req_url that starts empty. The
 * constructor starts a worker thread that assembles a query string from a fixed ad id of 0, the
 * platform, the device, the location, the two-letter locale, the country and a millisecond
 * timestamp.
 */
package com.dalrenex.CartoonSpread;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

public class adSurfaceText extends Button {
	private Context context;
	
	private String device, location, Iso;
	
	public String req_url;
	private adSurfaceText thisParent = null;
	
	public adSurfaceText(Context context, String device, String location, String Iso) {
		super(context);
		this.context = context;
		this.device = device;
		this.location = location;
		this.Iso = Iso;
		
		req_url = "";
		
		this.setTextSize(16);
		// An alpha of 0 makes the background fully transparent, so the RGB values have no visible
		// effect.
		this.setBackgroundColor(Color.argb(0, 240, 240, 240));
		this.setTextColor(Color.BLUE);
		thisParent = this;
		
		Thread t = (new Thread(new Runnable()  {
			public void run() {
				String platform = "cartoon";
				String locale = String.valueOf(getResources().getConfiguration().locale);
	
				StringBuffer buffer = new StringBuffer();
	
				buffer.append("ad_id").append("=").append("0").append("&");
				buffer.append("platform").append("=").append(platform).append("&");
				buffer.append("device").append("=").append(device).append("&");
				buffer.append("location").append("=").append(location).append("&");
				// Takes the first two characters of the configuration locale, for example "en"
				// from "en_US". A shorter locale string would throw inside the thread.
				buffer.append("locale").append("=").append(locale.substring(0, 2)).append("&");
				buffer.append("country").append("=").append(Iso).append("&");

				buffer.append("c_val").append("=").append(String.valueOf(System.currentTimeMillis())).append("");
			}
		}));
		t.start();
	}
}
