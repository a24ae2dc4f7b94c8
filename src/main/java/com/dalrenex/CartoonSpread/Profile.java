/*
 * Lets a signed-in user view and edit their profile (nickname, age, gender and password) against a
 * web service. onCreate picks the live or test endpoints from the isTest extra, opens the local
 * database and immediately POSTs the account email to fetch the current profile into the form.
 * onClick validates the password fields, hashes them, then POSTs every field to the modify
 * endpoint; on success a changed password is written to the local auto-login record before the
 * screen closes. Both requests run on one Volley queue that onDestroy stops.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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

public class Profile extends Activity implements View.OnClickListener {
	
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	
	private Context thisContext;	
	/**
	 * Live endpoints by default; onCreate replaces both with test-host URLs when the isTest extra
	 * is true.
	 */
	private String get_url = "https://www.comicapp.example/csweb/user/getProfile/";	
	private String modify_url = "https://www.comicapp.example/csweb/user/modifyProfile/";
	/**
	 * Hex MD5 strings built in onClick and read later by the request's getParams, so they must
	 * stay as fields rather than locals.
	 */
	private String strNewPwd, strNewPwd2, strPwd;
	private String c_email;
	private RequestQueue queue;
	private boolean isTest;
	
	private Button btnConfirm;
	private EditText edtPwd , edtNewPwd, edtNewPwd2, edtAge, edtNick;
	private RadioGroup genderGroup;
	private RadioButton btnMale, btnFemale;
	private TextView txtEmail;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		AbstractMain.setupAppview("Profile");
		thisContext = this.getApplicationContext();
		queue = Volley.newRequestQueue(this);
		
		Bundle bundle = getIntent().getExtras();
		// The caller must supply these extras; getExtras() returning null would make these calls
		// throw.
		c_email = bundle.getString("c_email");
		isTest = bundle.getBoolean("isTest");
		
		if(isTest){
			get_url = "https://test.comicapp.example/csweb/user/getProfile/";	
			modify_url = "https://test.comicapp.example/csweb/user/modifyProfile/";
		}
		
		dbHelper = new DatabaseHelper(Profile.this);
		db = dbHelper.getWritableDatabase();	
		
		txtEmail = (TextView)findViewById(R.id.txtEmail);
		edtNick = (EditText)findViewById(R.id.edtNick);
		edtAge = (EditText)findViewById(R.id.edtAge);
		edtPwd = (EditText)findViewById(R.id.edtPwd);
		edtNewPwd = (EditText)findViewById(R.id.edtNewPwd);
		edtNewPwd2 = (EditText)findViewById(R.id.edtNewPwd2);
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		btnMale = (RadioButton) findViewById(R.id.btnMale);
		btnFemale = (RadioButton) findViewById(R.id.btnFemale);
		genderGroup = (RadioGroup) findViewById(R.id.genderGroup);
		// Giving the radio buttons ids 0 and 1 makes the checked id equal the gender code used by
		// the server, so check() and getCheckedRadioButtonId() exchange it directly.
		btnMale.setId(0);
		btnFemale.setId(1);
		// Male is the default until the fetched profile arrives.
		genderGroup.check(0);		
		
		try{		    
			StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, get_url, 
        			new Response.Listener<String>() {
            			@Override
            			public void onResponse(String response) {
            				try{
            					JSONObject json = new JSONObject(response);
		                		String strResult = json.getString("result");
		                		
		                		// Any result other than "1" leaves the form at its defaults
		                		// without telling the user.
		                		if(strResult.equals("1")){
				                	txtEmail.setText(getString(R.string.email) + ": " + json.getString("email"));
				                	edtNick.setText(json.getString("nick"));
				                	edtAge.setText(json.getString("age"));
				                	// The server's gender string doubles as the radio button id,
				                	// e.g. "1" checks Female; a non-numeric value throws and is
				                	// swallowed by the catch below.
				                	genderGroup.check(Integer.parseInt(json.getString("gender")));
		                		}
            				}
            				catch(Exception e){
            					e.printStackTrace();
            				}
	                }
        		}, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
		            }
        		}){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError  {
						Map<String, String> params = new HashMap<String, String>();	
			        	params.put("c_email", c_email);	
			        	
						return params;
					}
		        };
		        queue.add(stringRequest);		    
		}
		catch(Exception e){
			Toast.makeText(Profile.this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if( v == btnConfirm ){
			// An empty new password means "keep the current one" and passes; otherwise the length
			// must lie in 6..32, so 5 or 33 characters are rejected here.
			if( String.valueOf(edtNewPwd.getText()).length()>=1 && (String.valueOf(edtNewPwd.getText()).length()<6 || String.valueOf(edtNewPwd.getText()).length()>32) ){
				Toast.makeText(Profile.this, "Please input 6~32 characters for 'New password' ", Toast.LENGTH_SHORT).show();
			}
			else if( !String.valueOf(edtNewPwd.getText()).equals("") && !String.valueOf(edtNewPwd.getText()).equals( String.valueOf(edtNewPwd2.getText()) ) ){
				Toast.makeText(Profile.this, "Please check 'New password' and 'Confirm new password'", Toast.LENGTH_SHORT).show();
			}
			else if( String.valueOf(edtPwd.getText()).equals("") ){
				Toast.makeText(Profile.this, "Please input your 'Current password'", Toast.LENGTH_SHORT).show();
			}
			else{
				// The same fixed prefix is put in front of every password before hashing, so the
				// server only ever receives prefixed MD5 hex digests.
				strPwd = "timesprindo" + edtPwd.getText();
				strNewPwd = "";
				strNewPwd2 = "";
								
				// With no new password both new-password fields are sent as empty strings.
				if( !String.valueOf(edtNewPwd.getText()).equals("")){
					strNewPwd = toMd5("timesprindo" + edtNewPwd.getText());
					strNewPwd2 = toMd5("timesprindo" + edtNewPwd2.getText());
				}
				strPwd = toMd5(strPwd);
				
				try{		    
				    StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, modify_url, 
		        			new Response.Listener<String>() {
		            			@Override
		            			public void onResponse(String response) {
				                	try{
				                		JSONObject json = new JSONObject(response);
				                		String strResult = json.getString("result");
				                		
				                		// Result codes: 1 success, 2 wrong current password, 3 new
				                		// passwords differ, 4 nickname taken; any other value is
				                		// ignored.
				                		if(strResult.equals("1")){
						                	Toast.makeText(thisContext, "Modify Success.", Toast.LENGTH_SHORT).show();
						                	
						                	// The stored auto-login credential is updated only
						                	// when the password actually changed, and it receives
						                	// the hashed value, not the typed text.
						                	if( !strNewPwd.equals("") )
						                		dbHelper.updateAutoLogin(db, 1, c_email, strNewPwd);
						                	
				                			finish();
				                		}
				                		else if(strResult.equals("2")){
				                			Toast.makeText(thisContext, "Current password is wrong. please check your password.", Toast.LENGTH_SHORT).show();
				                		}
				                		else if(strResult.equals("3")){
				                			Toast.makeText(thisContext, "Please check 'New password' and 'Confirm new password'", Toast.LENGTH_SHORT).show();
				                		}
				                		else if(strResult.equals("4")){
				                			Toast.makeText(thisContext, "Failed, this Nickname is already used\nPlease use another one", Toast.LENGTH_SHORT).show();
				                		}
				                	}
				                	catch(Exception e){
				                		e.printStackTrace();
				                	}
				                }
		        		}, new Response.ErrorListener() {
				            @Override
				            public void onErrorResponse(VolleyError error) {
				            	Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
				            }
		        		}){
							@Override
							protected Map<String, String> getParams() throws AuthFailureError  {
								Map<String, String> params = new HashMap<String, String>();	
					        	params.put("c_email", c_email);	
					        	params.put("nick", edtNick.getText().toString());	
					        	params.put("gender", String.valueOf(genderGroup.getCheckedRadioButtonId()));
					        	params.put("age", edtAge.getText().toString());	
					        	params.put("new_pwd", strNewPwd);	
					        	params.put("new_pwd_confirm", strNewPwd2);	
					        	params.put("pwd", strPwd);	
					        	
								return params;
							}
				        };
				        queue.add(stringRequest);		    
				}
				catch(Exception e){
					Toast.makeText(Profile.this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	private String toMd5(String str) {
		String MD5 = "";
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes() here uses the platform default charset, so non-ASCII passwords hash
			// according to that encoding.
			byte[] byteData = md5.digest(str.getBytes());
			// Signum 1 makes the digest a non-negative number; toString(16) then drops leading
			// zeros, e.g. a digest starting with byte 0x0a gives 31 hex digits.
			BigInteger bigInt = new BigInteger(1, byteData);
			MD5 = bigInt.toString(16);
			
			// left-pad the hex string to 32 characters
			while (MD5.length() < 32 )
				MD5 = "0" + MD5;
		}
		catch(Exception e){   
			// Any failure yields an empty string, which the server would see as an empty hash.
			MD5 = "";
		}
		return MD5;
	}
	
	public void onDestroy() {
		// Stopping the queue first keeps pending callbacks from touching the views and database
		// cleared below.
		queue.stop();
		db.close();
		dbHelper.close();
		
		dbHelper = null;
		get_url = null;	
		modify_url = null;	
		c_email = null;
		db = null;
		btnConfirm = null;
		edtPwd = null;
		edtNewPwd = null;
		edtNewPwd2 = null;
		edtAge = null;
		edtNick = null;
		genderGroup = null;
		btnMale = null;
		btnFemale = null;
		txtEmail = null;	
		super.onDestroy();
		
		System.gc();
	}
}
