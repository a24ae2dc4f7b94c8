/*
 * Runs the app's main menu. On creation it reads the stored login row on a worker thread, posts a
 * login request with the version, device, country and locale, and reports back through two
 * Handlers on the UI thread. A successful reply fills shared fields (email, picture URLs, ad flag
 * and the static upload_server). It then closes the intro by opening either one notified cartoon
 * or the public list, and may show a what's-new dialog. The buttons launch the other screens with
 * request codes 11, 33, 55 and 77. Result codes 999, 777 and 555 are passed back to the caller by
 * finishing.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.simple.JSONValue;

public class MainActivity extends Activity implements View.OnClickListener{
	/**
	 * Static, so the value written by the login reply is visible when the draw and personal
	 * screens are launched; it is set from the server reply and reset to null in onDestroy.
	 */
	public static String upload_server="";
	
	private RelativeLayout layout_intro;
	private Button btnSettings, btnInfoOK, btnMy, btnSee, btnDraw;
	private TelephonyManager tm;
   private Context thisContext;
	private PackageInfo packageInfo;
	private int version;
	private String url="https://www.comicapp.example/csweb/user/login/";
	private String viewtoon_url="http://www.comicapp.example/csweb/toons/viewToon/";
	/**
	 * ad_flag starts at 2 and is replaced by the server value. info_state is the code infoToast
	 * acts on: 1 shows the news dialog, 777 means the server refused the login, and 999 means no
	 * network, a request error or an exception in the worker.
	 */
	private int ad_flag=2, info_state=0, last_ver_info;
	private String info_text, c_email, device, locale, Iso, pic_url, pic_thumbnail;
	private SQLiteDatabase db;
	private Cursor c;
	private DatabaseHelper dbHelper;
	
	private  RequestQueue queue;
	
   /**
    * Version and news markers from the login reply; they are written to the database only when the
    * news dialog's OK button is pressed.
    */
   private String c_ver_info="", c_news_info="";
   private int login_flag=0;
   private Map<String, Object> json;
   
   private String opt1, opt2, opt3="";
   private boolean isNoti, isTest;
   
   private String type, msg, usermsg;
   
	/**
	 * Created on the UI thread, so messages sent from the worker or from the Volley callback run
	 * close_intro on the main thread. Screens narrower than 319 pixels force ad_flag back to 2
	 * before the next screen is opened.
	 */
	private Handler introHandler = new Handler(){
		public void handleMessage(Message msg){
			if(getResources().getDisplayMetrics().widthPixels<319) ad_flag=2;
			close_intro();
		}
	};
	
	/**
	 * Runs infoToast on the UI thread after the worker or the login reply has set info_state.
	 */
	private Handler toastHandler = new Handler(){
   	public void handleMessage(Message msg){
   		infoToast();
   	}
   };
   
   
   /**
    * Chooses the first screen after login. When started from a notification whose opt1 is "1" or
    * "2", opt2 is taken as a toon id, and that toon is fetched before its view opens with request
    * code 701. Otherwise the public "seenow" list opens with request code 700.
    */
   protected void close_intro(){
    	if(isNoti && (opt1.equals("1")||opt1.equals("2"))){
    		try {
    		  StringRequest stringRequest = new StringRequest(Request.Method.POST, viewtoon_url,
	          new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                  try {
                  	// The reply is parsed twice: org.json reads result, and the json-simple Map
                  	// supplies the fields copied into the intent, where the counts and category
                  	// are parsed from their string form.
                  	JSONObject object = new JSONObject(response);
                  	json = (Map<String, Object>) JSONValue.parse(response);
	    		        String result=object.getString("result");
	    		        // Only result "1" opens the view; any other result, like a transport
	    		        // error, shows a toast and finishes this activity.
	    		        if(result.equals("1")){
			              Intent intent_pubview = new Intent(thisContext, publicView.class);
			        	      intent_pubview.putExtra("login_flag", login_flag);
			        	      intent_pubview.putExtra("title", json.get("title").toString());
			        	      intent_pubview.putExtra("nick", json.get("nick").toString());
			        	      intent_pubview.putExtra("email", json.get("email").toString());
			        	      intent_pubview.putExtra("cate", Integer.parseInt(json.get("category").toString()));
			        	      intent_pubview.putExtra("rc_cnt", Integer.parseInt(json.get("recommendCnt").toString()));
			        	      intent_pubview.putExtra("rp_cnt", Integer.parseInt(json.get("replyCnt").toString()));
			        	      intent_pubview.putExtra("vw_cnt", Integer.parseInt(json.get("viewCnt").toString()));
			        	      intent_pubview.putExtra("cdate", json.get("cdate").toString());
			        	      intent_pubview.putExtra("comment", json.get("comment").toString());
			        	      intent_pubview.putExtra("toon01", json.get("toon01").toString());
			        	      intent_pubview.putExtra("toon02", json.get("toon02").toString());
			        	      intent_pubview.putExtra("toon03", json.get("toon03").toString());
			        	      intent_pubview.putExtra("toon04", json.get("toon04").toString());
			        	      intent_pubview.putExtra("c_email", c_email);
			        	      intent_pubview.putExtra("toon_id", Integer.parseInt(opt2));
			        	      intent_pubview.putExtra("pic_url", json.get("pic_url").toString());
			        	      intent_pubview.putExtra("pic_thumbnail", json.get("pic_thumbnail").toString());
			        	      intent_pubview.putExtra("isNoti", true);
			        	      intent_pubview.putExtra("isTest", isTest);
			        	      startActivityForResult(intent_pubview, 701);
	    		        } else {
	    		        	Toast.makeText(thisContext, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
	    		        	finish();
		        	 		}       			
	              } catch(Exception e) { e.printStackTrace(); }
              }
          }, new Response.ErrorListener(){
	                 @Override
	                 public void onErrorResponse(VolleyError e) {
	                 	Toast.makeText(thisContext, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
	                 	finish();
	                 }
          })
      	{
	        @Override
	        protected Map<String, String> getParams() throws AuthFailureError {
	          Map<String, String>  params = new HashMap<String, String>();
	          params.put("toon_id", opt2);
	          params.put("c_email", c_email);
	          
	          return checkParams(params);
	        }
        
        	// Replaces null values with empty strings, since opt2 or c_email may be null; put on
        	// an existing key is not a structural change, so the iterator stays valid.
        	private Map<String, String> checkParams(Map<String, String> map){
			      Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		      	while (it.hasNext()) {
		        	Map.Entry<String, String> pairs = it.next();
		         if(pairs.getValue()==null) map.put(pairs.getKey(), "");
		      	}
		      	return map;
	    		}
      	};
        queue.add(stringRequest);
	        
    		} catch (Exception e) {e.printStackTrace(); Toast.makeText(this, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show(); finish();}
    	} else {
        Intent intent_pub = new Intent(thisContext, publicToons.class);
        intent_pub.putExtra("login_flag", login_flag);
        intent_pub.putExtra("c_email", c_email);
        intent_pub.putExtra("ad_flag", ad_flag);
        intent_pub.putExtra("type", "seenow");
        intent_pub.putExtra("title", getString(R.string.seenow));
        intent_pub.putExtra("isTest", isTest);
        startActivityForResult(intent_pub,700);
    	}
   }
	
	/**
	 * Sets up the database, request queue, launch extras and buttons, then gathers the version
	 * code, hashed device id, country and locale used by the login request. The login cursor is
	 * opened and the worker started last, because the worker reads all of these fields.
	 */
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.main);
       AbstractMain.setupAppview("Main");
       
       thisContext=getApplicationContext();
       queue = Volley.newRequestQueue(this);
       
       dbHelper = new DatabaseHelper(this);
       db = dbHelper.getWritableDatabase();
       
       Bundle extras = getIntent().getExtras();
       // isTest switches both endpoints to the test host; it must be read before the worker builds
       // its request from url.
       isTest=extras.getBoolean("isTest");
       if(isTest) {
       	url="https://test.comicapp.example/csweb/user/login/";
       	viewtoon_url="http://test.comicapp.example/csweb/toons/viewToon/";
       }
       
       isNoti=extras.getBoolean("isNoti");
       type=extras.getString("type");
       msg=extras.getString("msg");
       usermsg=extras.getString("usermsg");
       // opt1 selects the direct-view path in close_intro and opt2 carries the toon id it fetches.
       opt1=extras.getString("opt1");
       opt2=extras.getString("opt2");
       opt3=extras.getString("opt3");
       
       btnDraw = (Button) findViewById(R.id.btnDraw);
       btnSee = (Button) findViewById(R.id.btnSee);
       btnMy = (Button) findViewById(R.id.btnMy);
       btnSettings = (Button) findViewById(R.id.btnSettings);
       btnDraw.setOnClickListener(this);
       btnSee.setOnClickListener(this);
       btnMy.setOnClickListener(this);
       btnSettings.setOnClickListener(this);
       
   	try{
	      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
   	}catch(Exception e){e.printStackTrace();}
   	
      version=packageInfo.versionCode;
   	tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
   	// The device id is sent only as its MD5 hex string.
   	device=toMD5(tm.getDeviceId());
   	
      Iso=tm.getNetworkCountryIso();
      // A country code shorter than two characters is replaced by "99".
      if(Iso.length()<2) Iso="99";
       
      locale=String.valueOf(getResources().getConfiguration().locale);
      
       //intro
       layout_intro = (RelativeLayout)findViewById(R.id.layout_intro);
       
       // Only the first row of login00 is used; the worker reads it and closes the cursor.
       c=db.rawQuery("SELECT * FROM login00 WHERE 1=1;", null);
       main_worker worker = new main_worker(this, introHandler, toastHandler);
       worker.start();
    }
   
//Lisenters
    protected class infoOKListener implements View.OnClickListener{
    	private Dialog dialog;
    	public infoOKListener(Dialog d){
    		dialog=d;
    	}
    	@Override
    	public void onClick(View v){
      	// Records the version and news markers from the last login reply before closing the
      	// dialog.
      	dbHelper.updateVersion(db, c_ver_info, c_news_info);
    		dialog.dismiss();
    	}
    }
//Lisenters finish
    
    protected void infoToast(){
   	 // Acts on the info_state set by the worker. State 1 shows the what's-new dialog with the HTML
   	 // from the login reply. States 999 and 777 show a toast and finish with that code as the
   	 // result; 777 also clears login_flag.
   	 if(info_state==1) {
   		 Dialog dialog = new Dialog(this);
	         dialog.setContentView(R.layout.info);
	         dialog.setTitle("What's new?");
	         dialog.show();
	         WebView webviewInfo = (WebView)dialog.findViewById(R.id.webviewInfo);

	         webviewInfo.setWebViewClient(new WebViewClient() {
	   			@Override
	   			public void onPageStarted(WebView view, String url, Bitmap favicon) {
	   				super.onPageStarted(view, url, favicon);
	   			}

	   			@Override
	   			public void onPageFinished(WebView view, String url) {
	   				super.onPageFinished(view, url);
	   				view.setVisibility(View.VISIBLE);
	   			}

	   			@Override
	   			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	   				boolean overrideSet = true;
	   				// Prefixing "start" makes any match inside url give an index above zero. For
	   				// example, a url that begins with the notice host gives index 5, so it loads
	   				// inside the dialog, while every other link also opens an ACTION_VIEW intent.
	   				String stringBuilder = "start" + url;

	   				if (stringBuilder.indexOf("notice.comicapp.example") > 0) {
	   					 view.loadUrl(url);
	   					 overrideSet = true;
	   				} else {
	   					 Intent intent = new Intent(Intent.ACTION_VIEW, Uri
	           							.parse(url));
	   					 startActivity(intent);
	   					 overrideSet = false;
	   				}

	   				return overrideSet;
	   			}
	    	 });

	         webviewInfo.getSettings().setSupportMultipleWindows(true);
	         webviewInfo.getSettings().setLoadWithOverviewMode(true);
	         // info_text holds info_result_text from the login reply.
	         webviewInfo.loadData(info_text, "text/html", "UTF-8");

	         btnInfoOK = (Button)dialog.findViewById(R.id.btnOK);
	         btnInfoOK.setOnClickListener(new infoOKListener(dialog));
      }
   	else if(info_state==999){
         Toast.makeText(this, "Retry please, Login Failed.", Toast.LENGTH_SHORT).show();
         setResult(999);
         finish();
      } else if(info_state==777){
         login_flag=0;
         Toast.makeText(this, "Retry please, Login Failed.", Toast.LENGTH_SHORT).show();
         setResult(777);
         finish();
      }
    }
    
    @Override
    public void onClick(View v){
       // Each button opens its screen with its own request code (see 11, draw 33, personal 55,
       // settings 77), which onActivityResult uses to tell the returns apart; only draw and
       // personal receive upload_server.
       if(v==btnSee){
	      Intent intent_see = new Intent(this, seeCartoons.class);
	      intent_see.putExtra("login_flag", login_flag);
	      intent_see.putExtra("c_email", c_email);
	      intent_see.putExtra("pic_url", pic_url);
	      intent_see.putExtra("pic_thumbnail", pic_thumbnail);
	      intent_see.putExtra("ad_flag", ad_flag);
	      intent_see.putExtra("isNoti", isNoti);
	      intent_see.putExtra("isTest", isTest);
	      startActivityForResult(intent_see,11);
       }
       if(v==btnDraw){
	    	Intent intent_draw = new Intent(this, drawCartoon.class);
	    	intent_draw.putExtra("c_email", c_email);
	    	intent_draw.putExtra("upload_server", upload_server);
	    	intent_draw.putExtra("login_flag", login_flag);
	    	intent_draw.putExtra("ad_flag", ad_flag);
	    	intent_draw.putExtra("isTest", isTest);
	      startActivityForResult(intent_draw,33);
       }
       if(v==btnMy){
	    	Intent intent_my = new Intent(this, myCartoons.class);
	    	intent_my.putExtra("c_email", c_email);
	    	intent_my.putExtra("login_flag", login_flag);
	    	intent_my.putExtra("ad_flag", ad_flag);
	    	intent_my.putExtra("upload_server", upload_server);
	    	intent_my.putExtra("isTest", isTest);
	      startActivityForResult(intent_my,55);
       }
       if(v==btnSettings){
	    	Intent intent_set = new Intent(this, Settings.class);
	    	intent_set.putExtra("c_email", c_email);
	    	intent_set.putExtra("login_flag", login_flag);
	    	intent_set.putExtra("ad_flag", ad_flag);
	    	intent_set.putExtra("isTest", isTest);
	      startActivityForResult(intent_set,77);
       }
    }
    
	//from running activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Result codes from any child are propagated by finishing: 999 and 234 both leave as 999,
       // and 555 leaves as 555.
       if(resultCode==999) {setResult(999);finish();}
       if(resultCode==234) {setResult(999);finish();}
       if(resultCode==555) {setResult(555);finish();}
       
       // 777 from settings is passed up, while 777 from the personal screen (55) reopens that
       // screen instead.
       if(requestCode==77 && resultCode==777){
          setResult(777);
          finish();
       } 
       if(requestCode==55 && resultCode==777){
         Intent intent_my = new Intent(this, myCartoons.class);
         intent_my.putExtra("c_email", c_email);
         intent_my.putExtra("login_flag", login_flag);
         intent_my.putExtra("ad_flag", ad_flag);
         intent_my.putExtra("isTest", isTest);
         startActivityForResult(intent_my,55);
      } 
    }
    
    /**
     * Sends a C2DM registration intent to the Google services package, identifying this app by a
     * PendingIntent and the sender account in mailAddress; the worker calls it when the stored
     * first-notification flag is 0.
     */
    private void setPush(){
     Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
     registrationIntent.setPackage("com.google.android.gsf");
     registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
     registrationIntent.putExtra("sender", mailAddress);
     startService(registrationIntent);
    }
    
    private String mailAddress = "push-sender@mail.example";
    
    
    /**
     * BigInteger drops leading zeros, so the hex string is left-padded to 32 characters. For
     * example, a digest starting with byte 0x0a prints as 31 digits and gets one '0' in front. If
     * hashing throws, the input is returned unhashed.
     */
    private String toMD5 (String temp) {
		String out = temp;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(temp.getBytes());
            BigInteger bigInt = new BigInteger(1,digest);
            out = bigInt.toString(16);
            
            while(out.length() < 32 ){
                out = "0" + out;
            }
        } catch (Exception e) {}
        return out;
  }

	/**
	 * Back is consumed on both key down and key up, so the system never handles it; the activity
	 * finishes with result 999 only on key down, so it finishes once.
	 */
	public boolean dispatchKeyEvent(KeyEvent e){
     if(e.getKeyCode() == KeyEvent.KEYCODE_BACK) {  
        if(e.getAction() == KeyEvent.ACTION_DOWN) {
           setResult(999);
           finish();
  	    }  
        return true;
     }
   
  	  return super.dispatchKeyEvent(e);
   }
   
   /**
    * Stops the request queue and closes the database. upload_server is static, so clearing it here
    * affects any later instance until the next login reply sets it again.
    */
   public void onDestroy(){
   	queue.stop();
   	db.close();
   	dbHelper.close();
   	db=null;
   	dbHelper=null;
   	json=null;
   	url=null;
   	layout_intro=null;
   	btnSettings=null;
   	btnInfoOK=null;
   	btnMy=null;
   	btnSee=null;
   	btnDraw=null;
   	version=0;
   	info_state=0;
   	last_ver_info=0;
   	info_text=null;
   	c_email=null;
   	device=null;
   	locale=null;
   	Iso=null;
   	c=null;
   	packageInfo=null;
   	tm=null;
   	upload_server=null;
   	super.onDestroy();
   	System.gc();
   }
   
   /**
    * Background thread that reads the stored login and sends the network login. Everything it
    * learns is written straight into mainObj fields and signalled through the intro and info
    * Handlers.
    */
   class main_worker extends Thread {
   	MainActivity mainObj;
      Handler introHandler, infoHandler;
      private String c_pwd, device;
      private int last_news_info;
      
      public main_worker(MainActivity context, Handler introHandler, Handler infoHandler){
         mainObj = context;
         this.introHandler = introHandler;
         this.infoHandler = infoHandler;
      }
      
      public void run(){
      	try{
	        	last_news_info=0;
		      // Columns by position: 1 login flag, 2 email, 3 password, 4 last version info, 5
		      // last news info, 6 first-notification flag. An empty table makes these reads throw,
		      // which the catch below turns into state 999.
		      c.moveToNext();
		      mainObj.login_flag=c.getInt(1);
		      mainObj.last_ver_info=c.getInt(4);
		      last_news_info=c.getInt(5);
		      c_pwd="";
		      // A login_flag of 0 sends an empty email and password.
		      if(mainObj.login_flag==0){ // if default
		         mainObj.c_email="";
		      } else {
		         mainObj.c_email=c.getString(2);
		         c_pwd=c.getString(3);
		      }
		      
		      // Push registration runs when column 6 is 0.
		      if(c.getInt(6)==0){
		      	setPush();
		      	dbHelper.updateFirstNoti(db);
		      }
		      c.close();
		      
		      device=toMD5(tm.getDeviceId());
		      
		      ConnectivityManager cm = (ConnectivityManager) mainObj.getSystemService(Context.CONNECTIVITY_SERVICE);
		      NetworkInfo ni = cm.getActiveNetworkInfo();
		      // With no available network the login is skipped, and state 999 finishes the
		      // activity with that result.
		      if (ni != null && ni.isAvailable()) {
		      	StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
		          new Response.Listener<String>() {
	                 @Override
	                 public void onResponse(String response) {
	                     try {
	                     	JSONObject object = new JSONObject(response);
	                     	String strResult=object.getString("result");
	                     	
	                     	// Results "1" and "99" both count as success; any other result is
	                     	// treated as a refused login and becomes 777.
	                     	if(strResult.equals("1")||strResult.equals("99")){
	                     		JSONObject obj_user = object.getJSONObject("user");
		          					String infoResult=object.getString("info_result");
		          					String info_text=object.getString("info_result_text");
		          					mainObj.c_ver_info=object.getString("c_ver_info");
		          					mainObj.c_news_info=object.getString("c_news_info");
		          					upload_server=object.getString("upload_server");
		          					mainObj.ad_flag=object.getInt("ad_flag");
		          					mainObj.pic_url=obj_user.getString("pic_url");
		          					mainObj.pic_thumbnail=obj_user.getString("pic_thumbnail");
			          				// Both Handlers post to the main looper's single queue, so
			          				// close_intro runs before the news dialog is shown.
			          				introHandler.sendMessage(introHandler.obtainMessage());
		          				
		          					if(infoResult.equals("2")){
		          						mainObj.info_text=info_text;
		          						mainObj.info_state=1;
		          						infoHandler.sendMessage(infoHandler.obtainMessage());
		          					}
	                     	} else {
	                     		mainObj.info_state=777;
	             				infoHandler.sendMessage(infoHandler.obtainMessage());
	                     	}
	                     } catch(Exception e) { e.printStackTrace(); }
	                 }
	             }, new Response.ErrorListener(){
	                 @Override
	                 public void onErrorResponse(VolleyError e) {
	                 	mainObj.info_state=999;
	                 	infoHandler.sendMessage(infoHandler.obtainMessage());
	                 }
	             }){
	        	  			@Override
	        	  			protected Map<String, String> getParams() throws AuthFailureError {
	        	  				Map<String, String>  params = new HashMap<String, String>();
	        	  				// These fields are read when Volley builds the body, not when the
	        	  				// request is created. The locale string is cut to its first two
	        	  				// characters, so "en_US" becomes "en".
	        	  				params.put("email", c_email);
	        	  				params.put("pwd", c_pwd);
	        	  				params.put("c_ver", String.valueOf(version));
	        	  				params.put("last_ver_info", String.valueOf(last_ver_info));
	        	  				params.put("last_news_info", String.valueOf(last_news_info));
	        	  				params.put("country", Iso);
	        	  				params.put("locale", locale.substring(0, 2));
	        	  				params.put("ad_platform", "android");
	        	  				params.put("device", device);
	        	  				
	        	  				return checkParams(params);
	        	  			}
	        	  			
	        	  			// Same null-to-empty step as in close_intro; a null c_email is sent as
	        	  			// an empty value.
	        	  			private Map<String, String> checkParams(Map<String, String> map){
	      						Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
	      						while (it.hasNext()) {
	      							Map.Entry<String, String> pairs = it.next();
	      							if(pairs.getValue()==null){
	      								map.put(pairs.getKey(), "");
	      							}
	      						}
	      						return map;
      						 }
	      	};
	      	queue.add(stringRequest);
		      } else {
		      	mainObj.info_state=999;
		      	infoHandler.sendMessage(infoHandler.obtainMessage());
		      }
      	} catch(Exception e){
      		e.printStackTrace();
      	  mainObj.info_state=999;
    		  infoHandler.sendMessage(infoHandler.obtainMessage());
      	}
      }
   }
}
