/*
 * Collects a nickname, email, password typed twice, age and gender, and checks them in a fixed
 * order. Once both agreement boxes are ticked, it posts them to the signup endpoint together with
 * a salted MD5 password hash, the country, the locale and a hashed device id. The server's result
 * code decides the outcome: "1" stores the email and hash as auto-login credentials and finishes
 * with 555, while "2", "3" and "4" explain why the email or nickname was rejected. The back key
 * always finishes with 999, so the caller can tell an abandoned signup from a successful one. Two
 * info buttons open the terms and privacy pages in webviewChk.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class SignupActivity extends Activity implements android.view.View.OnClickListener {

    /**
     * Holds the salted hash once the form is submitted. Both getParams and the success callback
     * read it, so it must be computed before the request is queued.
     */
    private String strPwd = "";
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    
	private TelephonyManager tm;
    private String Iso, locale, device;

   
	private CheckBox chk1, chk2;
	private Button btnSubmit, btnChk1, btnChk2;
	private RadioButton btnMale, btnFemale;
	private EditText edtNick, edtEmail, edtPwd, edtPwd2, edtAge;
	private RadioGroup genderGroup;
	
	private boolean isTest;

	private String url = "https://www.comicshare.example/csweb/user/signup/";
	
	private RequestQueue queue;
	private Context thisContext;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
		AbstractMain.setupAppview("SignUp");
		
		// Toasts shown from the network callbacks use the application context held here.
		thisContext = getApplicationContext();
		
        queue = Volley.newRequestQueue(this);		
        
        // Only isTest is read, but the intent must still carry extras, or the next line throws.
        Bundle bundle = getIntent().getExtras();
        isTest = bundle.getBoolean("isTest");
        
        // IP Test
		if(isTest) url = "https://test.comicshare.example/csweb/user/signup/";
        
        dbHelper = new DatabaseHelper(this);
		db = dbHelper.getWritableDatabase();
		
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Iso = tm.getNetworkCountryIso();
		// An empty network country code becomes "00", so both the agreement URLs and the signup
		// parameters always carry two characters.
		if(Iso.length() < 2) Iso = "00";
		device = toMD5(tm.getDeviceId());
		locale = String.valueOf(getResources().getConfiguration().locale);
		
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnChk1 = (Button)findViewById(R.id.btnChk1);
		btnChk1.setOnClickListener(this);
		btnChk2 = (Button)findViewById(R.id.btnChk2);
		btnChk2.setOnClickListener(this);
		
		chk1 = (CheckBox)findViewById(R.id.chk1);
		chk2 = (CheckBox)findViewById(R.id.chk2);
		
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		edtPwd = (EditText)findViewById(R.id.edtPwd);
		edtPwd2 = (EditText)findViewById(R.id.edtPwd2);
		edtNick = (EditText)findViewById(R.id.edtNick);
		edtAge = (EditText)findViewById(R.id.edtAge);
		
		genderGroup = (RadioGroup)findViewById(R.id.genderGroup);
		btnMale = (RadioButton)findViewById(R.id.btnMale);
		btnFemale = (RadioButton)findViewById(R.id.btnFemale);
		
		// The ids are reassigned so that getCheckedRadioButtonId returns 0 for male and 1 for
		// female, and that value is sent as gender as it is. check(1) then selects female by
		// default. This has to come after findViewById, because the layout ids no longer match
		// these views.
		btnMale.setId(0);
		btnFemale.setId(1);
		genderGroup.check(1);
		
		// Keeps the soft keyboard closed when the screen opens, until a field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    public void onClick(View v) {
		if(v == btnChk1)
		{
			Intent intent_chk = new Intent(SignupActivity.this, webviewChk.class);
			// The first two characters of a locale such as "ko_KR" give "ko". A locale string
			// shorter than that would throw.
			intent_chk.putExtra("url", "http://www.comicshare.example/csweb/user/mobileTerms/?locale="+locale.substring(0, 2)+"&country="+Iso);
			startActivity(intent_chk);
		}
		if(v == btnChk2)
		{
			Intent intent_chk = new Intent(SignupActivity.this, webviewChk.class);
			intent_chk.putExtra("url", "http://www.comicshare.example/csweb/user/mobilePrivacy/?locale="+locale.substring(0, 2)+"&country="+Iso);
			startActivity(intent_chk);
		}
		if(v == btnSubmit) {
			// The first check that fails shows its toast and stops the submit. For example, an
			// empty nickname together with mismatched passwords shows only the nickname message.
			// The passwords are compared exactly, without trimming, and the email format is left
			// for the server to judge through result "3".
			if(String.valueOf(edtNick.getText()).equals("")) {
				Toast.makeText(this, "Please input 'Nickname'", Toast.LENGTH_SHORT).show();
			} else if(String.valueOf(edtEmail.getText()).equals("")) {
				Toast.makeText(this, "Please input 'Email Address'", Toast.LENGTH_SHORT).show();
			} else if(String.valueOf(edtPwd.getText()).equals("")) {
				Toast.makeText(this, "Please input 'Password'", Toast.LENGTH_SHORT).show();
			} else if(!String.valueOf(edtPwd.getText()).equals(String.valueOf(edtPwd2.getText()))) {
				Toast.makeText(this, "Please check 'Password' and 'Confirm Password'", Toast.LENGTH_SHORT).show();
			} else if(String.valueOf(edtAge.getText()).equals("")) {
				Toast.makeText(this, "Please input 'Age'", Toast.LENGTH_SHORT).show();
			} else if(!chk1.isChecked()) {
				Toast.makeText(this, getString(R.string.agreeterm), Toast.LENGTH_SHORT).show();
			} else if(!chk2.isChecked()) {
				Toast.makeText(this, getString(R.string.agreeterm), Toast.LENGTH_SHORT).show();
			} else {
				// 회원 등록위한 사용자정보 전송
				strPwd = "timesprindo"+edtPwd.getText();
				try {
					MessageDigest md_tmp = MessageDigest.getInstance("MD5");
					byte[] md5hash = new byte[32];
					md_tmp.update(strPwd.getBytes());
					md5hash = md_tmp.digest();
					strPwd = new BigInteger(1, md5hash).toString(16);

					// BigInteger drops leading zero digits. A digest starting with byte 0x00
					// prints as 30 characters and gets two zeros added here.
					while(strPwd.length() < 32) {
						strPwd = "0" + strPwd;
					}
				}
				catch(Exception ex) { }
				
				try {
					StringRequest stringRequest = new StringRequest(Method.POST, url,
							new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
	                        try {
		                        String strResult = "";
	                            JSONObject object = new JSONObject(response);
	                            strResult = object.getString("result");
	                            
	                            if(strResult.equals("1")) {
	                            	// Stores flag 1, the entered email and the hash in the
	                            	// auto-login row, the same row that Settings resets to 0 with
	                            	// empty strings on logout.
	                            	dbHelper.updateAutoLogin(db, 1, String.valueOf(edtEmail.getText()), strPwd);
	                            	Toast.makeText(thisContext, "Login Success.", Toast.LENGTH_SHORT).show();
	                            	setResult(555);
	                            	finish();
	                            }
	                            else if(strResult.equals("3")) {
	                            	// Result "3" means the server rejected the email format. The
	                            	// address is logged under the tag SignUp before the hint is
	                            	// shown.
	                            	Log.w("SignUp", String.valueOf(edtEmail.getText()));
									Toast.makeText(thisContext, "Check your Email address form\n(aaa@bbb.com)", Toast.LENGTH_SHORT).show();
	                            }
	                            else if(strResult.equals("2")) {
									Toast.makeText(thisContext, getString(R.string.emailalready), Toast.LENGTH_SHORT).show();
	                            }
	                            else if(strResult.equals("4")) {
									Toast.makeText(thisContext, getString(R.string.nickalready), Toast.LENGTH_SHORT).show();
	                            }
	                            else {
									// Any other result code gets a generic failure toast. A
									// response that is not valid JSON gets no toast and is only
									// printed.
									Toast.makeText(thisContext, "Retry please, Sign up Failed.", Toast.LENGTH_SHORT).show();
	                            }
							} catch (Exception e) {
								e.printStackTrace();
							}	                        
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_LONG).show();
						}
					}) {
						// Runs when Volley sends the request, so the text fields are read then,
						// and the gender is the 0 or 1 id assigned in onCreate.
						@Override protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();

							params.put("nick", String.valueOf(edtNick.getText()));
							params.put("email", String.valueOf(edtEmail.getText()));
							params.put("pwd", strPwd);
							params.put("age", String.valueOf(edtAge.getText()));
							params.put("gender", String.valueOf(genderGroup.getCheckedRadioButtonId()));
							params.put("country", Iso);
							params.put("locale", locale);
							params.put("device", device);
		
							return params;
						}
					};
					
					queue.add(stringRequest);
				}
				catch(Exception ex) {
					Toast.makeText(this, getString(R.string.poorconnection), Toast.LENGTH_LONG).show();
				}
			}
		}
    }
	
    /**
     * The back key is intercepted before normal handling. On key-down it sets 999 and finishes.
     * True is returned for both down and up, so the default back action never runs on top of it.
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
    
	/**
	 * Same zero-padded MD5 hex helper used for the device id. On any exception, including a null
	 * id, it returns its input unchanged.
	 */
	private String toMD5(String toEnc) {
		  try {
		   MessageDigest md_tmp = MessageDigest.getInstance("MD5");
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
	
    public void onDestroy() {
        // The queue is stopped before the database closes, because the success callback writes the
        // auto-login row through db.
        queue.stop();
        db.close();
        dbHelper.close();
        
		db = null;
		dbHelper = null;
		
		btnChk2 = null;
		btnChk1 = null;
		btnSubmit = null;
		
		chk2 = null;
		chk1 = null;
		
		edtAge = null;
		edtNick = null;
		edtPwd2 = null;
		edtPwd = null;
		edtEmail = null;
		
		genderGroup = null;
		btnFemale = null;
		btnMale = null;
		
		strPwd = null;
		
		tm = null;
		locale = null;
		device = null;
		Iso = null;
		
        super.onDestroy();
        System.gc();
    }
}
