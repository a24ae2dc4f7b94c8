package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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

/**
 * Login screen. It checks that email and password are filled in, hashes the password with MD5
 * after a fixed prefix, and posts email and hash to the login endpoint; the test host is used when
 * the launching intent's isTest is true. On result "1" it saves the email and hash through
 * DatabaseHelper.updateAutoLogin and returns 555. Other results show failure toasts.
 * SignupActivity's 555 is passed up the same way, and Back returns 999 so the caller finishes. The
 * database opened in onCreate stays open until onDestroy for the response handler's write.
 */
public class LoginActivity extends Activity implements View.OnClickListener{

	private Button btnLogin;
	private Button btnSignup;
	private EditText edtEmail;
	private EditText edtPwd;

	/**
	 * After a login click this holds the hashed password, read by both getParams and the success
	 * handler.
	 */
	private String strPwd = "";
	private String strEmail = "";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private String url = "https://www.webtoon-service.example/csweb/user/login/";
	private RequestQueue queue;
	private Context thisContext;
	private String device;
	private boolean isTest; //If TRUE using Test-Mode

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		AbstractMain.setupAppview("Login");

		thisContext = getApplicationContext();

		queue = Volley.newRequestQueue(this);

		// The starting intent must carry extras; getExtras() is dereferenced directly.
		isTest = getIntent().getExtras().getBoolean("isTest"); 
		if(isTest == true){
			url = "https://test.webtoon-service.example/csweb/user/login/";			
		}		

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		device = toMD5(tm.getDeviceId());
		
		dbHelper = new DatabaseHelper(LoginActivity.this);
		// Kept open for the activity's lifetime so the asynchronous response handler can write the
		// auto-login row.
		db = dbHelper.getWritableDatabase();

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnSignup = (Button) findViewById(R.id.btnSignUp);

		btnLogin.setOnClickListener(this);
		btnSignup.setOnClickListener(this);

		edtEmail = (EditText) findViewById(R.id.edtLoginEmail);
		edtPwd = (EditText) findViewById(R.id.edtLoginPwd);
	}

	@Override
	public void onClick(final View v) {

		if(v==btnSignup){
			Intent intent_signup = new Intent(LoginActivity.this, SignupActivity.class);
			intent_signup.putExtra("isTest", isTest);
			// Request code 934 is matched in onActivityResult.
			startActivityForResult(intent_signup, 934);
		}

		if(v==btnLogin){
			// Email is checked before password, so only one toast shows per click.
			if(String.valueOf(edtEmail.getText()).equals("")){
				Toast.makeText(LoginActivity.this, "Please input Email Address-", Toast.LENGTH_SHORT).show();
			}
			else if(String.valueOf(edtPwd.getText()).equals("")){
				Toast.makeText(LoginActivity.this, "Please input Password-", Toast.LENGTH_SHORT).show();
			}
			else{
				// A fixed prefix is prepended, so the server receives MD5(prefix + password) as 32
				// hex characters, never the typed password.
				strPwd = "timesprindo" + edtPwd.getText();

				//암호화 
				try{
					MessageDigest md = MessageDigest.getInstance("MD5");               
					byte[] messageDigest = md.digest(strPwd.getBytes());      
					BigInteger number = new BigInteger(1,messageDigest);
					String md5 = number.toString(16);

					// BigInteger drops leading zero digits, so the hex is padded back to 32
					// characters.
					while (md5.length() < 32)        // 32bit MD5 Hash
						md5 = "0" + md5;                  

					strPwd = md5;
				}
				catch (Exception e){}

				StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
						new Response.Listener<String>() {    
					@Override
					public void onResponse(final String response) {

						try {
							JSONObject json = new JSONObject(response);
							final String strResult = json.getString("result");

							if (strResult.equals("1")){ // 1:Success
								// The hashed value in strPwd, not the typed password, is stored;
								// 555 tells the caller to restart its flow.
								strEmail = String.valueOf(edtEmail.getText());
								Toast.makeText(thisContext, "Login Success." , Toast.LENGTH_SHORT).show();
								dbHelper.updateAutoLogin(db, 1,strEmail, strPwd);
								setResult(555);			
								finish();
							}
							else if(strResult.equals("2")){ //2:Wrong Email or Password
								Toast.makeText(thisContext, "Check your Email and Password, Login Failed.", Toast.LENGTH_SHORT).show();
							}			
							else{
								Toast.makeText(thisContext, "Retry please, Login Failed.", Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						// Any Volley error, such as no connection or a timeout, shows the
						// poor-connection message.
						Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
					}
				}){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {

						// Posting params to app server
						final Map<String, String> params = new HashMap<String, String>();
						// The email field is read when the request is sent, so its current text is
						// what gets posted.
						params.put("email", edtEmail.getText().toString());
						params.put("pwd", strPwd);

						return params;
					}
				};

				queue.add(stringRequest); //do not delete this code line.
			}
		}

	}


	//암호화 
	private String toMD5(final String pwd){
		String tempPwd = pwd;
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");               
			byte[] messageDigest = md.digest(pwd.getBytes());      
			BigInteger number = new BigInteger(1,messageDigest);
			String md5 = number.toString(16);

			while (md5.length() < 32)        // 32bit MD5 Hash
				md5 = "0" + md5;                  

			tempPwd = md5;
		}
		catch (Exception e){}

		return tempPwd;
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{	
		if(requestCode==934 && resultCode==555) // Activity Restart Code
		{
			// Passing 555 upward lets a successful sign-up close the login screen the same way a
			// login does.
			setResult(555);
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent e) {
		boolean flag;
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				setResult(999);
				finish();
			}
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(e);
		}
		return flag;
	}

	@Override
	public void onDestroy() {
		queue.stop();

		db.close();
		dbHelper.close();
		db = null;
		dbHelper = null;

		btnSignup = null;
		btnLogin = null;
		edtPwd = null;
		edtEmail = null;
		strPwd = null;
		strEmail = null;
		url = null;

		super.onDestroy();
		System.gc();
	}


}
