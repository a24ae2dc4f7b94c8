/*
 * Shows one saved cartoon and lets the user publish, share or delete it. onCreate reads the
 * cartoon's identifiers from the launching Intent, fills the title, comment and four panel images
 * from the local SQLite table, and picks which top bar to show. onClick drives four flows: it
 * opens PublishActivity for a result, POSTs to the server for a share link, deletes on the server
 * and then locally, or deletes only locally. Deletions report back to the caller through setResult
 * before finish(). The database handle and Volley queue opened in onCreate are shared by every
 * flow and released in onDestroy.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class cartoonView extends Activity implements View.OnClickListener {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Button btnPublish, btnShare, btnDelete, btnDelete2;
	private LinearLayout my_top1, my_top2;
	/**
	 * One view per panel; the loop in onCreate always fills exactly four of them in row order.
	 */
	private ImageView[] imgCut = new ImageView[4];
	private int toon_num, toon_id;
	private TextView viewTitle, viewComment;
	/**
	 * Endpoint fields are read when a button is clicked, so the test-host swap in onCreate must
	 * happen before any request is built.
	 */
	private String c_email, title, comment, upload_server = "", url = "http://www.app.example/csweb/toons/getToonLink/",
			del_url = "http://www.app.example/csweb/toons/unpublish/";
	/**
	 * These defaults are always overwritten in onCreate, since Bundle.getInt returns 0 for a
	 * missing key.
	 */
	private int ad_flag = 2, login_flag = 0;
	private RequestQueue queue;
	private Context thisContext;
	private boolean isTest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mycartoons_view);
		AbstractMain.setupAppview("MyCartoon View");
		thisContext = getApplicationContext();
		// A queue owned by this activity; it is stopped in onDestroy, so responses still pending
		// at that point are dropped.
		queue = Volley.newRequestQueue(this);
		Bundle bundle = getIntent().getExtras();
		c_email = bundle.getString("c_email");
		toon_num = bundle.getInt("toon_num");
		toon_id = bundle.getInt("toon_id");
		title = bundle.getString("title");
		comment = bundle.getString("comment");
		ad_flag = bundle.getInt("ad_flag");
		login_flag = bundle.getInt("login_flag");
		upload_server = bundle.getString("upload_server");
		isTest = bundle.getBoolean("isTest", false);
		// Test mode swaps both the share and the unpublish endpoints together, so one screen never
		// talks to two hosts.
		if(isTest){
			url = "http://test.app.example/csweb/toons/getToonLink/";
			del_url = "http://test.app.example/csweb/toons/unpublish/";
		}
		
		dbHelper = new DatabaseHelper(this);
		// Writable because the delete paths remove rows through dbHelper.deleteCartoon on this
		// same handle.
		db = dbHelper.getWritableDatabase();
		
		my_top1 = (LinearLayout)findViewById(R.id.my_top1);
		my_top2 = (LinearLayout)findViewById(R.id.my_top2);
		btnPublish = (Button)findViewById(R.id.btnPublish);
		btnShare = (Button)findViewById(R.id.btnShare);
		btnDelete = (Button)findViewById(R.id.viewDelete);
		btnDelete2 = (Button)findViewById(R.id.viewDelete2);
		btnPublish.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnDelete2.setOnClickListener(this);
		
		viewTitle = (TextView)findViewById(R.id.viewTitle);
		viewComment = (TextView)findViewById(R.id.viewComment);
		viewTitle.setText(title);
		viewComment.setText(comment);
		
		// A nonzero toon_id swaps which top bar is visible; when it is 0 the layout's own
		// visibility settings stay in place.
		if(toon_id != 0){
			my_top1.setVisibility(View.VISIBLE);
			my_top2.setVisibility(View.INVISIBLE);
		}
		
		imgCut[0] = (ImageView)findViewById(R.id.cut00);
		imgCut[1] = (ImageView)findViewById(R.id.cut01);
		imgCut[2] = (ImageView)findViewById(R.id.cut02);
		imgCut[3] = (ImageView)findViewById(R.id.cut03);
		
		try{
			// toon_num is an int, so it is concatenated straight into the SQL; every row for that
			// cartoon is read.
			Cursor c = db.rawQuery("SELECT * FROM storedimages WHERE toon_num="+toon_num+";", null);
			// Column index 3 holds each panel's image bytes. If fewer than four rows exist, the
			// failing read ends the loop, the catch swallows it, and the remaining panels stay
			// empty.
			for(int i = 0; i < 4; i++){
				c.moveToNext();
				byte[] bb = c.getBlob(3);
				imgCut[i].setImageBitmap(BitmapFactory.decodeByteArray(bb, 0, bb.length));
			}
			c.close();
	   	}catch(Exception e){
	   		
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == btnPublish){
			try {
				Intent intent_publish = new Intent(this, PublishActivity.class);				
				intent_publish.putExtra("toon_num", toon_num);
				intent_publish.putExtra("ad_flag", ad_flag);
				intent_publish.putExtra("login_flag", login_flag);
				intent_publish.putExtra("upload_server", upload_server);
				intent_publish.putExtra("isTest", isTest);
				// Request code 87 is passed, but onActivityResult looks only at the result code.
				startActivityForResult(intent_publish, 87);
			} catch (Exception e) {
				// The whole stack trace, with no separators, goes into one long toast.
				String log = "";
				StackTraceElement[] st = e.getStackTrace();
				for(StackTraceElement element:st){
					log += element.toString();
				}
				Toast.makeText(this, log, Toast.LENGTH_LONG).show();
			}
		}
		if(v == btnShare){
			try {
				// Sends toon_id to the server. A reply whose "result" is "1" carries a link that
				// is offered through the system share chooser; any other value shows a failure
				// toast.
				StringRequest stringRequest = new StringRequest(Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							String strResult = object.getString("result");
							// This local url shadows the endpoint field and holds the link
							// returned by the server.
							String url = object.getString("url");
							if(strResult.equals("1")){
								
								try{	
					                Intent i = new Intent(Intent.ACTION_SEND);
					 				i.setType("text/plain");
					 				i.putExtra(Intent.EXTRA_TEXT, "See this Cartoon!  "+url);
					 				startActivity(Intent.createChooser(i, "Share this Cartoon:"));
					 			} catch(Exception e){
					 				Toast.makeText(thisContext, "Failed, Please try later", Toast.LENGTH_SHORT).show();
					 			}
								
							}else{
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
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("toon_id", String.valueOf(toon_id));
						return params;
					}
				};
				queue.add(stringRequest);
			} catch (Exception e) {
				Toast.makeText(this,getString(R.string.poorconnection),Toast.LENGTH_SHORT).show();
			}
		}
		// Three choices: Yes unpublishes on the server and then deletes locally, No (the neutral
		// button) deletes only the local copy, and Cancel does nothing.
		if(v == btnDelete){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.areyousuredeleteweb))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   try {
			        		   StringRequest stringRequest = new StringRequest(Method.POST, del_url, new Response.Listener<String>() {
			        			   @Override
			        			   public void onResponse(String response) {
			        				   try {
			        					   JSONObject jObj = new JSONObject(response);
			        					   String strResult = jObj.getString("result");
			        					   // The local rows are removed only after the server
			        					   // confirms with "1"; otherwise the local cartoon is
			        					   // kept.
			        					   if(strResult.equals("1")){
			        						   dbHelper.deleteCartoon(db, toon_num);
			        						   delete_complete();
			        					   }else{
			        						   delete_fail();
			        					   }
										
									   } catch (Exception e) {
										   e.printStackTrace();
									   }
			        			   }
			        					
			        	   	   }, new Response.ErrorListener() {
			        	   		   @Override
			        	   		   public void onErrorResponse(VolleyError error) {
			        	   			   poornetwork();
			        	   		   }
			        	   	   }) {
			        	   		   @Override
			        	   		   protected Map<String, String> getParams() throws AuthFailureError {
			        	   			   Map<String, String> params = new HashMap<String, String>();
			        	   			   params.put("toon_id", String.valueOf(toon_id));
			        	   			   // The server receives both the cartoon id and the owner's
			        	   			   // email for this request.
			        	   			   params.put("c_email", c_email);
			        	   			   return params;
			        	   		   }
			        	   	   };
			        	   	   queue.add(stringRequest);
						} catch (Exception e) {
							poornetwork();
						}			           
			           }
			       }).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletes the local rows without contacting the server.
						dbHelper.deleteCartoon(db, toon_num);
						delete_complete_list();
					}
			    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		// Used for cartoons that exist only on the device, so there is no server call.
		if(v == btnDelete2){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.areyousuredeletecartoon))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dbHelper.deleteCartoon(db, toon_num);
						   delete_complete_list();
			           }
			       })
			       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	//=============================A delete operation failed.===============================
	void delete_fail(){ 
		Toast.makeText(this,"Retry please,Delete failed.",Toast.LENGTH_SHORT).show();
		finish();
	}
	//=============================A delete operation was succeeded.===============================
	void delete_complete(){ 
		Toast.makeText(this,"Delete complete.",Toast.LENGTH_SHORT).show();
		// The caller sees 777 after either kind of deletion, both here and in
		// delete_complete_list.
		setResult(777);
		finish();
	}
	//=============================A delete operation was succeeded.===============================
	void delete_complete_list(){ 
		Toast.makeText(this,"Delete list complete.",Toast.LENGTH_SHORT).show();
		setResult(777);
		finish();
	}
	void poornetwork(){ 
		Toast.makeText(this,getString(R.string.poorconnection),Toast.LENGTH_SHORT).show();
	}
	/**
	 * Only result code 999 from the publish screen is forwarded to this screen's caller, and it
	 * closes this screen too; any other result leaves it open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		if(resultCode==999){
			setResult(999);
			finish();
		}
	} 
	public void onDestroy() {
		// The queue is stopped before the database is closed, so no further callbacks are
		// dispatched from it.
		queue.stop();
		db.close();
		dbHelper.close();
		toon_num = 0;
		toon_id = 0;
		db = null;
		dbHelper = null;
		btnPublish = null;
		btnShare = null;
		btnDelete = null;
		btnDelete2 = null;
		my_top1 = null;
		my_top2 = null;
		imgCut = null;
		url = null;
		viewTitle = null;
		viewComment = null;
		title = null;
		c_email = null;
		super.onDestroy();
		System.gc();
	}
}
