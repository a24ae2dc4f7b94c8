/*
 * Menu screen that sends the user to one of several cartoon lists, the cartoonist list, the
 * profile drawing screen or the login screen. onCreate reads the current user, profile picture
 * URLs, ad, login and test flags from the launching extras, loads an ad and registers this
 * activity as the click listener of nine buttons. onClick compares the clicked view with each
 * button field, builds an intent carrying those values and starts it for a result. Four buttons
 * check login_flag first and open LoginActivity under request code 773 when it is 0.
 * onActivityResult keeps the picture URLs current and closes the screen on result code 555.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * See Cartoons
 */
public class seeCartoons extends Activity implements OnClickListener{
	/**
	 * Menu screen. Each button opens publicToons with its own "type" and request code (700–708),
	 * or opens publicCartoonists, drawProfile or the login screen.
	 */
	private Button btn00, btn01, btn02, btn03, btn04, btn05, btn06, btn07, btn08;
	/**
	 * Identity of the current user, forwarded to every screen opened from here except the login
	 * screen.
	 */
	private String c_email;
	private boolean isTest;
	/**
	 * Profile picture URLs passed to drawProfile; replaced when drawProfile returns result code 1.
	 */
	private String pic_url, pic_thumbnail;
	private TelephonyManager tm;
	private RelativeLayout layout_ad;
	
	/**
	 * Defaults that onCreate overwrites; Bundle.getInt returns 0 for an absent key, so a missing
	 * "login_flag" means logged out and the login-gated buttons open LoginActivity.
	 */
	private int ad_flag = 2;
	private int login_flag = 0;
	
	private String device, locale, Iso;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seecartoons);
        
        AbstractMain.setupAppview("SeeCartoons");
        

    	Bundle bundle = getIntent().getExtras();
    	c_email = bundle.getString("c_email");
    	pic_url = bundle.getString("pic_url");
    	pic_thumbnail = bundle.getString("pic_thumbnail");
    	ad_flag = bundle.getInt("ad_flag");
    	
    	login_flag = bundle.getInt("login_flag");
    	// getBoolean gives false when "isTest" is absent; the flag is forwarded to every screen
    	// opened here except publicCartoonists.
    	isTest = bundle.getBoolean("isTest");
    
    	tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		device = tm.getDeviceId();
		// A network country code shorter than two characters becomes "00".
		Iso = tm.getNetworkCountryIso();
		if (Iso.length() < 2)
			Iso = "00";
		locale = String.valueOf(getResources().getConfiguration().locale);
    	
		layout_ad = (RelativeLayout)findViewById(R.id.layout_ad);

		// Ads load only above API level 7; on older devices the container is made INVISIBLE and
		// keeps its space.
		if(Build.VERSION.SDK_INT > 7){
		    	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		    	adRequestBuilder.setBirthday(new GregorianCalendar(1999, Calendar.FEBRUARY, 1).getTime());
		    	AdRequest adRequest = adRequestBuilder.build();
		    	AdView adView = (AdView) findViewById(R.id.adView);
		    	adView.loadAd(adRequest);
		}else
		    	layout_ad.setVisibility(View.INVISIBLE);
        
    	// Button assignment    	
    	btn00 = (Button)findViewById(R.id.btn00);
    	btn01 = (Button)findViewById(R.id.btn01);
    	btn02 = (Button)findViewById(R.id.btn02);
    	btn03 = (Button)findViewById(R.id.btn03);
    	btn04 = (Button)findViewById(R.id.btn04);
    	btn05 = (Button)findViewById(R.id.btn05);
    	btn06 = (Button)findViewById(R.id.btn06);
    	btn07 = (Button)findViewById(R.id.btn07);
    	btn08 = (Button)findViewById(R.id.btn08);

		// All nine buttons share onClick, which tells them apart by comparing the view with each
		// field.
		btn00.setOnClickListener(this);
		btn01.setOnClickListener(this);
		btn02.setOnClickListener(this);
		btn03.setOnClickListener(this);
		btn04.setOnClickListener(this);
		btn05.setOnClickListener(this);
		btn06.setOnClickListener(this);
		btn07.setOnClickListener(this);
		btn08.setOnClickListener(this);

			
    }

    
    @Override
	public void onClick(View v){
		Intent intent_pub;
		
		// The checks are separate ifs rather than else-ifs; since v matches at most one button
		// field, at most one screen is started per click.
		if(v == btn00){
				
		        intent_pub = new Intent(this, publicToons.class);
		        intent_pub.putExtra("login_flag", login_flag);
		        intent_pub.putExtra("c_email", c_email);
		        intent_pub.putExtra("ad_flag", ad_flag);
		        // "type" selects which list publicToons shows; each publicToons button pairs its
		        // own type with its own title and request code.
		        intent_pub.putExtra("type", "seenow");
		        intent_pub.putExtra("title", getString(R.string.seenow));
		        intent_pub.putExtra("isTest", isTest);
		        
		        startActivityForResult(intent_pub, 700); 	
			
		}
			
		if(v == btn01){
		
			
		        intent_pub = new Intent(this, publicToons.class);
		        intent_pub.putExtra("login_flag", login_flag);
		        intent_pub.putExtra("ad_flag", ad_flag);
		        intent_pub.putExtra("c_email", c_email);
		        intent_pub.putExtra("type", "best");
		        intent_pub.putExtra("title", getString(R.string.best));
		        intent_pub.putExtra("isTest", isTest);
		        
		        startActivityForResult(intent_pub, 701); 
			
			
		}
			
		if(v == btn02){
		
        intent_pub = new Intent(this, publicToons.class);
        intent_pub.putExtra("login_flag", login_flag);
        intent_pub.putExtra("ad_flag", ad_flag);
        intent_pub.putExtra("c_email", c_email);
        intent_pub.putExtra("type", "hot");
        intent_pub.putExtra("title", getString(R.string.hot));
        intent_pub.putExtra("isTest", isTest);
        
        startActivityForResult(intent_pub, 702); 
				
		}
		
		if(v == btn03){
		    // Only login_flag 0 counts as logged out; any other value opens the user's own toons
		    // under code 703.
		    if(login_flag == 0){
				Intent intent_login = new Intent(this, LoginActivity.class);
				intent_login.putExtra("isTest", isTest);
		    		startActivityForResult(intent_login, 773);
		    }else {
				intent_pub = new Intent(this, publicToons.class);
		                intent_pub.putExtra("login_flag", login_flag);
		                intent_pub.putExtra("ad_flag", ad_flag);
		                intent_pub.putExtra("c_email", c_email);
		                intent_pub.putExtra("type", "myemail");
		                intent_pub.putExtra("title", getString(R.string.mytoons));
		                intent_pub.putExtra("isTest", isTest);
		                
		                startActivityForResult(intent_pub, 703);
		    }
				
		}
		
		if(v == btn06){
		    if(login_flag == 0){
				Intent intent_login = new Intent(this, LoginActivity.class);
				intent_login.putExtra("isTest", isTest);
				startActivityForResult(intent_login, 773);
		    }else {
			    intent_pub = new Intent(this, publicToons.class);
		                intent_pub.putExtra("login_flag", login_flag);
		                intent_pub.putExtra("ad_flag", ad_flag);
		                intent_pub.putExtra("c_email", c_email);
		                intent_pub.putExtra("type", "favoritelist");
		                intent_pub.putExtra("title", getString(R.string.favorite));
		                intent_pub.putExtra("isTest", isTest);
		                
		                startActivityForResult(intent_pub, 704); 
		    }
				
		}
		if(v == btn04){
		    if(login_flag == 0){
				Intent intent_login = new Intent(this, LoginActivity.class);
				intent_login.putExtra("isTest", isTest);
		    		startActivityForResult(intent_login, 773);
		    }else {
			    intent_pub = new Intent(this, publicToons.class);
		                intent_pub.putExtra("login_flag", login_flag);
		                intent_pub.putExtra("ad_flag", ad_flag);
		                intent_pub.putExtra("c_email", c_email);
		                intent_pub.putExtra("type", "recommendlist");
		                intent_pub.putExtra("title", getString(R.string.myrecommend));
		                intent_pub.putExtra("isTest", isTest);
		                
		                startActivityForResult(intent_pub, 705); 
		    }
		}
		
		// The cartoonist list gets no "type" or "isTest" extra and is started under 706 with no
		// login check.
		if(v == btn05){
		        Intent intent_toonists = new Intent(this, publicCartoonists.class);
		        intent_toonists.putExtra("login_flag", login_flag);
		        intent_toonists.putExtra("ad_flag", ad_flag);
		        intent_toonists.putExtra("c_email", c_email);
		        intent_toonists.putExtra("title", getString(R.string.weeklycartoonist));
		        
		        startActivityForResult(intent_toonists, 706); 
		}
		
		if(v == btn08){
		    if(login_flag == 0){
				Intent intent_login = new Intent(this, LoginActivity.class);
				intent_login.putExtra("isTest", isTest);
		    		startActivityForResult(intent_login, 773);
		    }else {
			    // drawProfile receives the current picture URLs, and its result under 707 can
			    // replace them in onActivityResult.
			    Intent intent_beans = new Intent(this, drawProfile.class);
				intent_beans.putExtra("title", getString(R.string.draw_profile));
				intent_beans.putExtra("c_email", c_email);
				intent_beans.putExtra("pic_url", pic_url);
				intent_beans.putExtra("pic_thumbnail", pic_thumbnail);
				intent_beans.putExtra("ad_flag", ad_flag);
				intent_beans.putExtra("isTest", isTest);
						
				startActivityForResult(intent_beans, 707);
		    }
			
		}
		
		
		// Same pattern as the first three publicToons buttons, under code 708 and with no login
		// check.
		if(v == btn07){
		
		        Intent intent_world = new Intent(this, publicToons.class);
		        intent_world.putExtra("login_flag", login_flag);
		        intent_world.putExtra("ad_flag", ad_flag);
		        intent_world.putExtra("c_email", c_email);
		        intent_world.putExtra("type", "csworld");
		        intent_world.putExtra("title", getString(R.string.csworld));
		        intent_world.putExtra("isTest", isTest);
		        
		        startActivityForResult(intent_world, 708); 
			
		}

	}
    
    /**
     * Both checks run for every result, in this order: picture URLs first, then the 555 close.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    		// data's extras are read only for request 707 with result 1, so only that result needs
    		// to carry them.
    		if(requestCode == 707 && resultCode == 1){
			// updated profile picture from drawProfile
			Bundle b = data.getExtras();
			pic_url = b.getString("pic_url");
			pic_thumbnail = b.getString("pic_thumbnail");
		}
		
		// Result 555 from any child is passed to this screen's caller and the screen closes,
		// unwinding each screen that forwards it.
		if(resultCode == 555) {	
			setResult(555);
			finish();
		}
	}
    
    /**
     * Clears the button, string, telephony and layout references before super.onDestroy; pic_url,
     * pic_thumbnail and the flags are left as they are.
     */
    @Override
	public void onDestroy(){
		
		btn08 = null;
		btn07 = null;
		btn06 = null;
		btn05 = null;
		btn04 = null;
		btn03 = null;
		btn02 = null;
		btn01 = null;
		btn00 = null;
		c_email = null;
		device = null;
		locale = null;
		Iso = null;
		tm = null;
		layout_ad = null;
		
		super.onDestroy();
		System.gc();
	}

	
}
