/*
 * Lets the user register or unregister the device for push messages through the legacy C2DM
 * service. Each button sends the matching intent to the Google services package, with a broadcast
 * PendingIntent identifying this app; registration also names the sender account. Replies arrive
 * asynchronously as broadcasts and are not handled in this class.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SetPush extends Activity implements View.OnClickListener {
	private String c_email;
    private int density;
    private int ad_state;

	private Context thisContext;	
	
	private Button btnRegist, btnUnregist;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	
	private String session_key;
	private boolean isTest;
	
	private String mailAddress = "push-sender@comicapp.example";	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_set_push);
		
		Bundle bundle = getIntent().getExtras();
    	c_email = bundle.getString("c_email");
		isTest = bundle.getBoolean("isTest");
		thisContext = this;
    	
    	dbHelper = new DatabaseHelper(this);
		db = dbHelper.getWritableDatabase();
		
		btnRegist = (Button)findViewById(R.id.c2dmclient_btnRegist);
		btnUnregist = (Button)findViewById(R.id.c2dmclient_btnUnregist);
		
		btnRegist.setOnClickListener(this);
		btnUnregist.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {		
		if( v == btnRegist ){
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			// The PendingIntent is only used by the service to identify the calling app, so an
			// empty Intent suffices.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", mailAddress);
			startService(registrationIntent);
		}		
		
		if( v == btnUnregist ){
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.setPackage("com.google.android.gsf");
			// Unregistering needs only the app identity, not the sender.
			unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			startService(unregIntent);
		}
	}
}
