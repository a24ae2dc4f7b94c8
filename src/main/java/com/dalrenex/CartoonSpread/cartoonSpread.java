/*
 * Shows one cartoon screen with an ad banner and lets the user share it. The Share button posts
 * the cartoon id, received as strId, to the link service. When the JSON result is "1", the
 * returned url goes to the system share chooser as plain text. Back-to-main finishes with 555 and
 * the hardware back key with 999, so the caller gets two different codes. The Volley queue built
 * in onCreate is stopped in onDestroy.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class cartoonSpread extends Activity implements android.view.View.OnClickListener {
	private Button btnShare;
	private Button btnBacktomain;
	private String Iso = "";
	private String strEmail = "";
    private String strPwd = "";
    
	private RelativeLayout layout_ad;
	private int ad_flag=2, login_flag=0;
	
	private int toon_num;
    
	private TelephonyManager tm;
    private String locale;
    private String device;

	private boolean isTest;
    private String    strId;
    private String        url = "http://www.comicshare.example/csweb/toons/getToonLink/";
	private RequestQueue queue;
	private Context thisContext;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoonspread);
        
		thisContext = getApplicationContext();
		
        queue = Volley.newRequestQueue(this);
        
        // The intent must carry extras. strId from here is sent as toon_id, so a missing key sends
        // a null id.
        Bundle bundle = getIntent().getExtras();
        strId = bundle.getString("strId");
        login_flag = bundle.getInt("login_flag");
        ad_flag = bundle.getInt("ad_flag");
        isTest = bundle.getBoolean("isTest");
        
        // IP Test
        if(isTest) url = "http://test.comicshare.example/csweb/toons/getToonLink/";
        
        btnShare = (Button)findViewById(R.id.btnShare);
        btnBacktomain = (Button)findViewById(R.id.btnBacktomain);
        btnShare.setOnClickListener(this);
        btnBacktomain.setOnClickListener(this);
        
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		device = tm.getDeviceId();
		Iso = tm.getNetworkCountryIso();
		// An empty network country code becomes "00", the same rule the other screens use.
		if(Iso.length() < 2) Iso = "00";
		locale = String.valueOf(getResources().getConfiguration().locale);
		
		layout_ad = (RelativeLayout)findViewById(R.id.layout_ad);
		// API level 8 and later load an AdMob banner, with a fixed birthday set on the request.
		// Older devices hide the ad layout instead.
		if(android.os.Build.VERSION.SDK_INT>7) {
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			AdRequest adRequest = adRequestBuilder.setBirthday((new GregorianCalendar(1999, Calendar.FEBRUARY, 1)).getTime()).build();
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
		} else {
			// INVISIBLE keeps the space the ad layout takes up, unlike GONE.
			layout_ad.setVisibility(layout_ad.INVISIBLE);
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
	public void onClick(View v) {
		if(v == btnShare) {
			try {
				StringRequest stringRequest = new StringRequest(Method.POST, url,
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
                        try {
	                        String strResult = "";
	                        // This local url shadows the endpoint field and holds the link from
	                        // the response. Because "url" is read before result is checked, a
	                        // response without it only prints an exception and shows no toast.
	                        String url = "";
                            JSONObject object = new JSONObject(response);
                            strResult = object.getString("result");
                            url = object.getString("url");

                            if(strResult.equals("1"))
                            {
								try{ 
									Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
									intent.setType("text/plain"); 
									// The shared text is a fixed phrase followed by the returned
									// link, for example "See this Cartoon!  " plus the link.
									intent.putExtra(android.content.Intent.EXTRA_TEXT, "See this Cartoon!  "+url); 
									startActivity(Intent.createChooser(intent, "Share this Cartoon:")); 
								}
								catch (Exception e) {
									// Covers the case where the chooser cannot be started, such as
									// no share target being found.
									Toast.makeText(thisContext, "Failed, Please try later", Toast.LENGTH_SHORT).show();
								}
                            }
                            else {
								Toast.makeText(thisContext, "Failed, Please try later", Toast.LENGTH_SHORT).show();
                            }

						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
					}
				}) {
					// Only the cartoon id is sent, and Volley reads it when it builds the POST
					// body.
					@Override protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();

						params.put("toon_id", strId);
						
						return params;
					}
				};
				
				queue.add(stringRequest);
			}
			catch(Exception ex) {
				Toast.makeText(this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
			}
		}
		if(v == btnBacktomain) {
			setResult(555);
			finish();
		}
		// Redraws the clicked button. This runs even after the back-to-main branch has called
		// finish.
		v.invalidate();
	}
	
	/**
	 * The hardware back key is consumed here. Key-down sets 999 and finishes, and both down and up
	 * return true, so the default back action never runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
    	switch(e.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				if(e.getAction()==KeyEvent.ACTION_DOWN) {
					setResult(999);
					finish();
				}
				return true;
    	}
    	return super.dispatchKeyEvent(e);
    }
	
	public void onDestroy() {
		// Only the queue needs releasing on this screen, because it opens no database. The
		// remaining fields are just cleared.
		queue.stop();
		btnShare = null;
		btnBacktomain = null;
		strEmail = null;
		strPwd = null;
		device = null;
		locale = null;
		Iso = null;
		tm = null;

		layout_ad = null;

		strId = null;
		toon_num = 0;

		url = null;
        super.onDestroy();
        System.gc();
    }
}
