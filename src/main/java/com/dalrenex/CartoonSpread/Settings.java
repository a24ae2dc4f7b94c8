/*
 * Shows the account settings screen, reading the signed-in email, login state, ad state and
 * test-server choice from the launching intent. Each button leads somewhere: a help page, the
 * profile screen, push settings, a mail composer, or a logout that needs confirming first. Logout
 * posts the email and a hashed device id through a Volley queue. Only a result of "1" clears the
 * local cartoon list and the auto-login row, then finishes with code 555 for the caller. The queue
 * and the writable database are opened in onCreate, shared by the click handlers and released in
 * onDestroy.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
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

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Settings extends Activity implements android.view.View.OnClickListener {

	/**
	 * Opened once in onCreate and written by the logout success callback, so it has to stay open
	 * for as long as a logout request can still answer.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private Button btnProfile, btnSetPush, btnNotice, btnLogout, btnContactus;

	private RelativeLayout layout_ad;
	private int ad_flag=2, login_flag=0;
	private String c_email;
	
	private String mailAddress = "support@comicshare.example";
	/**
	 * Swapped for the test host in onCreate when isTest is set, so read it only after onCreate has
	 * run.
	 */
	private String logout_url = "http://www.comicshare.example/csweb/user/logout/";

	private TelephonyManager tm;
	/**
	 * Iso is the network country code, forced to "00" when it is shorter than two characters.
	 * locale is the configuration locale as text, and its first two characters go into the help
	 * URL. device is the 32-character MD5 hex of the telephony device id.
	 */
	private String Iso, locale, device;
	
	private boolean isTest;
	private RequestQueue queue;
	private Context thisContext;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
		AbstractMain.setupAppview("Settings");
		
        queue = Volley.newRequestQueue(this);
        
        dbHelper = new DatabaseHelper(this);
		db = dbHelper.getWritableDatabase();
		
		thisContext = this;

        // The launching intent must carry extras, because a null bundle throws on the next line.
        // Missing keys come back as null, 0 and false.
        final Bundle bundle = getIntent().getExtras();
        c_email = bundle.getString("c_email");
        login_flag = bundle.getInt("login_flag");
        ad_flag = bundle.getInt("ad_flag");
        isTest = bundle.getBoolean("isTest");
        
		// IP Test
		if(isTest) {
			logout_url = "http://test.comicshare.example/csweb/user/logout/";
		}
        
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Iso = tm.getNetworkCountryIso();
		// An empty country code, for example with no network, becomes "00", so the help query
		// always gets a two-character country.
		if(Iso.length() < 2) Iso = "00";
		locale = String.valueOf(getResources().getConfiguration().locale);
		// The raw device id is never sent from this screen; only its hash goes into the logout
		// parameters.
		device = toMD5(tm.getDeviceId());
		
		layout_ad = (RelativeLayout)findViewById(R.id.layout_ad);
		
		btnNotice = (Button)findViewById(R.id.btnNotice);
		btnLogout = (Button)findViewById(R.id.btnLogout);
		btnContactus = (Button)findViewById(R.id.btnContactus);
		btnProfile = (Button)findViewById(R.id.btnProfile);
		btnSetPush = (Button)findViewById(R.id.btnSetPush);
		
		btnNotice.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		btnContactus.setOnClickListener(this);
		btnProfile.setOnClickListener(this);
		btnSetPush.setOnClickListener(this);
		
		// A login_flag of 0 means nobody is signed in, so the two account-only buttons, logout and
		// profile, are hidden and cannot be clicked.
		if(login_flag ==0) {
			btnLogout.setVisibility(android.widget.Button.GONE);
			btnProfile.setVisibility(android.widget.Button.GONE);
		}
    }
    
    public void onClick(View v) {
		if (v == btnNotice) {
			Intent intent_notice = new Intent(Settings.this, webviewChk.class);
			// A locale such as "en_US" gives "en" here. A locale string shorter than two
			// characters would throw.
			intent_notice.putExtra("url", "http://www.comicshare.example/csweb/help/?locale="+locale.substring(0, 2)+"&country="+Iso);
			startActivityForResult(intent_notice, 543);
		}
		
		if (v == btnProfile) {
			Intent intent_profile = new Intent(Settings.this, Profile.class);
			intent_profile.putExtra("isTest", isTest);
			intent_profile.putExtra("c_email", c_email);
			startActivityForResult(intent_profile, 544);
		}
		
		if(v == btnLogout) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			// The dialog is not cancelable, so only Yes or Cancel closes it, and the logout
			// request is built only after Yes.
			builder.setMessage(getString(com.dalrenex.CartoonSpread.R.string.areyousurelogout))
				.setCancelable(false)
				.setPositiveButton(getString(com.dalrenex.CartoonSpread.R.string.yes), 
				new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int id){
			        try {
			        	StringRequest stringRequest = new StringRequest(Method.POST, logout_url,
								new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									String strResult = "";

                                    // The response must be JSON with a "result" field. A parse
                                    // failure is only printed, so the screen stays as it is with
                                    // no toast.
                                    JSONObject object = new JSONObject(response);
                                    strResult = object.getString("result");
                                    if(strResult.equals("1"))
                                    {
										// The cached cartoons are cleared and auto-login is reset
										// to flag 0 with an empty email and password before
										// setResult and finish, so the caller returns to a
										// logged-out database.
										dbHelper.clearMyCartoons(db);
										dbHelper.updateAutoLogin(db, 0, "", "");
										setResult(555);
										finish();
                                    }
                                    else {
										Toast.makeText(thisContext, "Logout failed, retry please.", Toast.LENGTH_SHORT).show();
                                    }
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(thisContext, "Logout failed, retry please.", Toast.LENGTH_SHORT).show();
							}
						}) {
							// Volley calls getParams when it builds the request body, so c_email
							// and device are read at send time.
							@Override protected Map<String, String> getParams() throws AuthFailureError {
								Map<String, String> params = new HashMap<String, String>();
	
								params.put("email", c_email);
								params.put("device", device);
								
								return params;
							}
						};
						
						// The request runs off the main thread, and its listeners are delivered
						// back on the main thread, where the toasts and finish are allowed.
						queue.add(stringRequest);								
			        }
			        catch(Exception ex) {
			        	Toast.makeText(thisContext, "Logout failed, retry please.", Toast.LENGTH_SHORT).show();
			        }
					}
    				})
				.setNegativeButton(getString(com.dalrenex.CartoonSpread.R.string.cancel), new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}})
				;
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		if(v == btnContactus) {
			try {
				// If no app can handle the mail intent, the exception from startActivity is
				// swallowed and the click does nothing.
				Intent intent_email = new Intent(android.content.Intent.ACTION_SEND);
				Uri mailUri = Uri.parse("mailto:");
				intent_email.setData(mailUri);
				intent_email.setType("text/email");
				intent_email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailAddress});
				startActivity(intent_email);
			}
			catch(Exception e) {
				
			}
		}
		
		if(v == btnSetPush)
		{
			Intent intent = new Intent(Settings.this, SetPush.class);
			intent.putExtra("isTest", isTest);
			intent.putExtra("c_email", c_email);
			// ad_state is always 2 here, whatever ad_flag this screen received.
			intent.putExtra("ad_state", 2);
			startActivityForResult(intent, 643);
		}
	}

	public void onDestroy() {
        // The queue is stopped before the database is closed, because the logout callback writes
        // through db.
        queue.stop();
        db.close();
        dbHelper.close();
        
		db = null;
		dbHelper = null;
		c_email = null;

		btnProfile = null;
		btnContactus = null;
		btnNotice = null;
		btnLogout = null;

		locale = null;
		Iso = null;
		tm = null;
		
		layout_ad = null;
        super.onDestroy();
        System.gc();
    }

	/**
	 * Digests the input's platform-default bytes, prints the 128-bit result as unsigned hex and
	 * left-pads it with zeros to 32 characters. For example, a digest whose first byte is 0x0a
	 * prints as 31 characters and gets one leading zero. Any exception, including the one thrown
	 * for a null input, returns the input unchanged.
	 */
	private String toMD5(String toEnc) {
		  try {
		   MessageDigest md_tmp = MessageDigest.getInstance("MD5");
		   // This 32-byte array is replaced by the 16-byte array that digest returns.
		   byte[] md5hash = new byte[32];
		   md_tmp.update(toEnc.getBytes());
		   md5hash = md_tmp.digest();
		   toEnc = new BigInteger(1, md5hash).toString(16);
		
		   while(toEnc.length() < 32) {
		    toEnc = "0" + toEnc;
		   }
		   return toEnc;
		  }
		  catch(Exception ex) { }
		  return toEnc;
	}
}
