package com.dalrenex.CartoonSpread;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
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
import org.json.simple.JSONValue;

/**
 * Handles C2DM broadcasts. Registration results are reported to the app server. Incoming messages
 * are shown as a toast and, for some options, as a notification plus a dialog. Registration reads
 * the saved login email from login00 through DatabaseHelper and hashes the device id with toMD5.
 * It then posts both, with the token and a flag (1 registered, -1 unregistered), through Volley.
 * handleMessage parses the JSON in the "msg" extra. setNoti builds a notification whose tap
 * reopens AbstractMain with isNoti true, carrying the message back into the app.
 */
public class C2DMReceiver extends BroadcastReceiver {

	/**
	 * Assigned in handleMessage just before setNoti, which depends on it being set first.
	 */
	private NotificationManager mNotificationManager;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * A new queue is created for every registration broadcast.
	 */
	private RequestQueue queue;
	private Map<String, Object> json;
	/**
	 * Filled before the request is queued; the getParams overrides return this field when Volley
	 * sends the request.
	 */
	private Map<String, String> params;	
	private String put_url = "https://www.webtoon-service.example/csweb/pushNoti/putDevice/";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.e("C2DM", "onReceive");
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {

			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

			handleMessage(context, intent);
		}
	}

	/**
	 * Three outcomes are tested in order: an "error" extra shows a toast; an "unregistered" extra
	 * posts flag -1; otherwise a non-null registration id posts flag 1. If none match, nothing
	 * happens.
	 */
	private void handleRegistration(final Context context, final Intent intent) {
		Log.e("C2DM", "handleRegistration");

		queue = Volley.newRequestQueue(context);

		String registration = intent.getStringExtra("registration_id"); 
		if (intent.getStringExtra("error") != null) {
			Log.e("C2DM", "error");
			Toast.makeText(context, context.getString(R.string.err_network), Toast.LENGTH_SHORT)
					.show();
		} else if (intent.getStringExtra("unregistered") != null) {
			Log.e("C2DM", "unregistered");			
			try{

				dbHelper = new DatabaseHelper(context);
				db = dbHelper.getWritableDatabase();

				// login00 holds a single row, seeded by DatabaseHelper.onCreate with an empty
				// email, so the first row's email_sp is the saved login email.
				Cursor co = db.rawQuery("select email_sp from login00", null);
				co.moveToNext();

				String email = co.getString(0);
				co.close();
				db.close();
				dbHelper.close();

				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				final String my_deviID = toMD5(tm.getDeviceId());

				// An empty email, which is the seeded default when nobody has logged in, is sent
				// as "noemail".
				if (email.equals("")){
					email = "noemail";
				}

				params = new HashMap<String, String>();
				params.put("email", email);
				params.put("device", my_deviID);
				params.put("platform", "android");
				params.put("flag", "-1");
				// String.valueOf turns a null registration id into the text "null"; in this branch
				// the extra may be absent.
				params.put("deviceToken", String.valueOf(registration));
				StringRequest stringRequest = new StringRequest(Request.Method.POST, put_url,
						new Response.Listener<String>() {    
					@Override
					public void onResponse(final String response) {

						try {
							JSONObject json = new JSONObject(response);
							String strResult = json.getString("result");
							// Only result "1" is acknowledged with a toast; other results and
							// unparsable replies are ignored, and network errors are dropped by
							// the empty error listener.
							if (strResult.equals("1")){
								Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {}
				}){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						return params;
					}
				};

				queue.add(stringRequest); //do not delete this code line.


			}catch(Exception e){
				// Any failure reading the database or the device id shows the network-error toast,
				// even though no request was sent.
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.err_network), Toast.LENGTH_SHORT)
				.show();
			}
		} else if (registration != null) {
			Log.e("C2DM", registration);
			try{

				dbHelper = new DatabaseHelper(context);
				db = dbHelper.getWritableDatabase();

				Cursor co = db.rawQuery("select email_sp from login00", null);
				co.moveToNext();
				
				String email = co.getString(0);
				co.close();
				db.close();
				dbHelper.close();
				
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				final String my_deviID = toMD5(tm.getDeviceId());

				if (email.equals("")){
					email = "noemail";
				}

				params = new HashMap<String, String>();
				params.put("email", email);
				params.put("device", my_deviID);
				params.put("platform", "android");
				// Flag 1 marks this device token as active; the unregistered branch sends -1 for
				// the same device.
				params.put("flag", "1");
				params.put("deviceToken", String.valueOf(registration));
				StringRequest stringRequest = new StringRequest(Request.Method.POST, put_url, new Response.Listener<String>() {    
					@Override
					public void onResponse(final String response) {

						try {

							JSONObject json = new JSONObject(response);
							String strResult = json.getString("result");

							if (strResult.equals("1")){
								Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {}
				}){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						return params;
					}
				};
				queue.add(stringRequest); //do not delete this code line.

			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.err_network), Toast.LENGTH_SHORT)
				.show();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void handleMessage(final Context context, final Intent intent) {
		Log.e("C2DM", "handleMessage");
		// retrieve the message and display it in a notification

		final String c2dm_msg = intent.getExtras().getString("msg");
		json = (Map<String, Object>) JSONValue.parse(c2dm_msg);
		System.out.println(json);

		final String msg = json.get("msg").toString();
		final String usermsg = json.get("usermsg").toString();
		final String type = json.get("type").toString();
		final String opt1 = json.get("opt1").toString();
		final String opt2 = json.get("opt2").toString();
		final String opt3 = json.get("opt3").toString();

		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A full wake lock turns the screen on so the toast below can be seen.
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Cartoon");
		wl.acquire(10000); // released after 10 seconds

		LayoutInflater li = LayoutInflater.from(context);
		// The custom toast is centred and long, and it is shown for every message whatever its
		// options.
		View layout = li.inflate(R.layout.noti_toast, null);

		TextView text = (TextView)layout.findViewById(R.id.txtMsg); //Toast Layout
		text.setText(msg);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// Only opt1 values "1" or "2" produce the notification and dialog; any other value ends
		// with the toast alone.
		if (opt1.equals("1") || opt1.equals("2")){
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// opt2 is passed as the toon id, and the ticker is shown.
			setNoti(context, R.drawable.icon, msg, opt1, opt2, true);

			final Intent dialog = new Intent(context, notiDialog.class);
			// A receiver's context is not an activity, so NEW_TASK is needed to start the dialog.
			dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialog.putExtra("msg", msg);
			dialog.putExtra("usermsg", usermsg);
			dialog.putExtra("type", type);
			dialog.putExtra("opt1", opt1);
			dialog.putExtra("opt2", opt2);
			dialog.putExtra("opt3", opt3);
			context.startActivity(dialog);
		}
	}

	/**
	 * Builds the notification with the legacy constructor and setLatestEventInfo; the ticker text
	 * is null unless showTicker is true.
	 */
	private void setNoti(final Context context, final int _icon, final String text, final String opt1, final String toon_id, final boolean showTicker){

		final String strShow = showTicker ? text : null;

		Notification notification = new Notification(_icon, strShow, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Pattern: 0 ms delay, then a 100 ms vibration.
		notification.vibrate = new long[] { 0, 100 };

		final Intent intent = new Intent(context, AbstractMain.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The keys mirror what AbstractMain.onCreate reads: isNoti true, type fixed to "0",
		// usermsg and opt3 blank, and opt2 carrying the toon id.
		Bundle b = new Bundle();
		b.putBoolean("isNoti", true);
		b.putString("msg", text);
		b.putString("usermsg", "");
		b.putString("type", "0");
		b.putString("opt1", opt1);
		b.putString("opt2", toon_id);
		b.putString("opt3", ""); 
		intent.putExtras(b);

		// Request code 0 with FLAG_UPDATE_CURRENT makes each notification overwrite the extras of
		// the same pending intent; FLAG_ONE_SHOT lets it fire once.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, pendIntent); 
		// Posting under a fixed id replaces any earlier notification, so at most one is shown at a
		// time.
		mNotificationManager.notify(R.layout.main, notification);

	}


	/**
	 * Returns the MD5 of the default-charset bytes as lowercase hex, left-padded to 32 characters
	 * because BigInteger drops leading zeros; a digest starting with byte 0x0a would otherwise
	 * give 31 characters. On failure, including a null input, the input is returned unchanged.
	 */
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

}
