/*
 * Publishes a finished four-image cartoon stored locally under toon_num to an upload server.
 * onCreate reads the caller's extras (cartoon number, ad and login flags, server host, test flag)
 * and builds the title, comment and category form, hiding the second category for guests. onClick
 * loads the four image blobs from SQLite, picks the uploader identity, posts everything through
 * spreadHTTP and, on success, records the server's toon id locally and opens cartoonSpread. Result
 * codes 555 and 999 are passed back to the caller to signal a completed or abandoned publish.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.simple.JSONValue;

public class PublishActivity extends Activity implements View.OnClickListener{
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private RequestQueue queue;
	
	private Button btnPublish;
	private EditText edtTitle;
	private EditText edtComment;
	private RadioGroup cateGroup;
	private RadioButton btnCate0;
	private RadioButton btnCate1;

	private spreadHTTP spreadHttp = new spreadHTTP();
	private Map<String, Object> json;
	/**
	 * Overwritten in onClick with the upload_server host, so the live or test choice made in
	 * onCreate is not what the upload actually uses.
	 */
	private String url = "http://www.comicapp.example/csweb/toons/publish/";	
	
	private int toon_num;
	/**
	 * 0 marks a guest session: the second category is hidden and the upload is identified by
	 * device id instead of email.
	 */
	private int ad_flag = 2;
	private int login_flag = 0;
	private boolean isTest;
	private Context thisContext;
	private String upload_server;
	private String device = null;
	private String _email, _title, _comment;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		AbstractMain.setupAppview("Publish");
		thisContext = this.getApplicationContext();
		queue = Volley.newRequestQueue(this);
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Device id identifies guest uploads; when it is null a placeholder email is used instead.
		device = tm.getDeviceId();
		
		Bundle bundle = getIntent().getExtras();
		toon_num = bundle.getInt("toon_num");
		ad_flag = bundle.getInt("ad_flag");
		login_flag = bundle.getInt("login_flag");
		upload_server = bundle.getString("upload_server");
		isTest = bundle.getBoolean("isTest");
		
		if(isTest){
			url = "http://test.comicapp.example/csweb/toons/publish/";
		}
		
		dbHelper = new DatabaseHelper(PublishActivity.this);
		db = dbHelper.getWritableDatabase();	
		
		btnPublish = (Button)findViewById(R.id.btnPublish);
		btnPublish.setOnClickListener(this);
		edtTitle = (EditText)findViewById(R.id.edtTitle);
		edtComment = (EditText)findViewById(R.id.edtComment);

		cateGroup = (RadioGroup) findViewById(R.id.categoryGroup);
		btnCate0 = (RadioButton) findViewById(R.id.btnCate0);		
		btnCate1 = (RadioButton) findViewById(R.id.btnCate1);
		// Ids 0 and 1 make getCheckedRadioButtonId() return the category number sent with the
		// upload.
		btnCate0.setId(0);
		btnCate1.setId(1);
		cateGroup.check(0);
		
		if( login_flag == 0 ){
			btnCate1.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		_email = "";
		
		if( v == btnPublish ){
			// check null title
			if( String.valueOf(edtTitle.getText()).equals("") ){
				Toast.makeText(this, getString(R.string.inputtitle), Toast.LENGTH_SHORT).show();
			}
			else{
				// Disabled so a second tap cannot start a duplicate upload; every failure path
				// re-enables it.
				btnPublish.setClickable(false);
			
				try{
					url = "http://" + upload_server + "/csweb/toons/publish/";
					// make input file array
					Cursor images = db.rawQuery("SELECT * FROM storedimages WHERE toon_num=" + toon_num + ";", null);		
					
					// Each cartoon is exactly four panels; column 3 of the first four matching
					// rows holds the image bytes.
					byte[][] bb = new byte[4][];
					for(int i=0; i<4; i++){
						images.moveToNext();
						
						bb[i] = images.getBlob(3);		
					}
					images.close();
					
					
					for(int i=0; i<4; i++){
						Log.i("Publish", "bb" + String.valueOf(i) + ": " + String.valueOf(bb[i].length)); 
					}
					 					
	                //Upload
					_email = "";
					// Guest with a device id: email is empty and the device id identifies the
					// uploader; guest without one: email "unnamed" and an empty device string.
					if( login_flag == 0 ){
							if( device == null ){
								device = "";
								_email = "unnamed";
							}
							else{
								_email = "";
							}
					}
					else{
						// Logged-in uploads use the email from the first login00 row.
						Cursor c_email = db.rawQuery("SELECT email_sp FROM login00 WHERE 1=1", null);
						
						c_email.moveToNext();
						_email = c_email.getString(0);
						c_email.close();
					}
					
					_title = String.valueOf(edtTitle.getText());
					_comment = String.valueOf(edtComment.getText());
					
					// postFile returns the response body as a string that is parsed here as a JSON
					// object; a non-object or null parse makes the lines below throw into the
					// catch.
					json = (Map<String, Object>) JSONValue.parse( spreadHttp.postFile(url, _email, device, _title, _comment, cateGroup.getCheckedRadioButtonId(), bb, "", login_flag) );
					Log.i("publish", "response: " + json.toString());
					
					// check result
					String strResult = json.get("result").toString();
					// toon_id is read before the result is checked, so a response without it
					// throws and is reported as a connection problem.
					String strId = json.get("toon_id").toString();
					if( strResult.equals("1") ){
						Toast.makeText(this, "Upload Success.", Toast.LENGTH_SHORT).show();

						// Ties the local cartoon to its server id along with the title, email and
						// comment that were sent.
						dbHelper.updateToonId(db, toon_num, _title, _email, strId, _comment);
						
						Intent intent_spread = new Intent(this, cartoonSpread.class);
						intent_spread.putExtra("ad_flag", ad_flag);
						intent_spread.putExtra("login_flag", login_flag);
						intent_spread.putExtra("strId", strId);
						intent_spread.putExtra("isTest", isTest);
						// Request code 77 opens the sharing screen; its result comes back through
						// onActivityResult.
						startActivityForResult(intent_spread , 77);
					}
					else{
						Toast.makeText(this, "Retry please, Upload Failed.", Toast.LENGTH_SHORT).show();	
						btnPublish.setClickable(true);
					}
					
				}
				catch(Exception e){
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.poorconnection), Toast.LENGTH_LONG).show();
					btnPublish.setClickable(true);
				}
			} 
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// 555 from the sharing screen is relayed to this screen's caller; any other code leaves
		// the publish form open.
		if(resultCode == 555){
			setResult(555);
			finish();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// The back key is consumed on both press and release, but the confirmation dialog is shown
		// only on ACTION_DOWN so it appears once.
		if( (event.getKeyCode()==KeyEvent.KEYCODE_BACK)){
			if( event.getAction()==KeyEvent.ACTION_DOWN ){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.areyousureleave))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {				
							// 999 tells the caller the user left without publishing.
							setResult(999);
							finish();
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);	
	}
	
	public void onDestroy() {
		queue.stop();
		db.close();
		dbHelper.close();	
		
		db = null;
		dbHelper = null;
		spreadHttp = null;
		json = null;
		url = null;
				
		btnCate1 = null;
		btnCate0 = null;
		cateGroup = null;
		btnPublish = null;
		edtComment = null;
		edtTitle = null;
		
		
		toon_num = 0;
		
		super.onDestroy();
		
		System.gc();
	}
}
