/*
 * Shows a paged list of cartoonists fetched from a web service by POST and lets the user open one
 * cartoonist's cartoons. onCreate builds the first request's form fields (two-letter language,
 * network country code, page 1, page size 10) and hands them to ViewList. ViewList parses the JSON
 * reply into m_lst, binds it through weeklyListAdapter and, when more than ten results exist, adds
 * a "View More.." footer. Each footer tap raises the shared page counter and calls addList, which
 * appends to the same list and refreshes the adapter. Tapping a row calls viewToonist, and result
 * code 555 from that screen closes this one too.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class publicCartoonists extends Activity {
	private ListView d_List;
	/**
	 * Rows shown in the list; the adapter keeps this same list object, so addList can append here
	 * and then only notify the adapter.
	 */
	private ArrayList<weeklyListItem> m_lst;
	private Button btnFoot;
	private Context thisContext;
	
	/**
	 * Total result count reported by the server; addList compares it with page to know when the
	 * last page has arrived.
	 */
	private int totalCnt = 1;
	/**
	 * Number of the last page requested; the footer tap increments it before asking, and addList's
	 * error path decrements it again.
	 */
	private int page;
	private String url = "http://www.comics-host.example/csweb/toonists/recommend/";
	private String title;
	private String type;
	private String c_email;
	private String locale;
	private String device;
	private String Iso;
	private String [] strLocalCode={"", "zh", "cs", "da", "nl", "en", "fi", "fr", "de", "iw" , "hi", "it", "ja", "ko", "no", "pl", "pt", "ru", "es", "sv"};
	private TextView txtTitle;
	private RequestQueue queue;
	
	private TelephonyManager tm;
	private weeklyListAdapter adapter = null;
	private RelativeLayout layout_ad;
	/**
	 * Defaults that onCreate overwrites from the launching extras, where Bundle.getInt gives 0 for
	 * an absent key; both are passed on unchanged to the next screen.
	 */
	private int ad_flag = 2;
	private int login_flag = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.public_weekly);
	    
	    thisContext = getApplicationContext();
	    queue = Volley.newRequestQueue(this);
		Bundle bundle = getIntent().getExtras();
		c_email = bundle.getString("c_email");
		title = bundle.getString("title");
		ad_flag = bundle.getInt("ad_flag");
		login_flag = bundle.getInt("login_flag");
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		
		d_List = (ListView) findViewById(R.id.weekly_list);
		
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// An empty or one-letter network country code is replaced by "00" so the "country" field
		// always has two characters.
		Iso = tm.getNetworkCountryIso();
		if (Iso.length() < 2)
			Iso = "00";
		device = tm.getDeviceId();
		// Locale.toString gives forms like "en_US"; only its first two characters are sent, e.g.
		// "en".
		locale = String.valueOf(getResources().getConfiguration().locale);
		
		page = 1;
		
		Map<String,String>  params = new HashMap<String, String>();
		params.put("locale", locale.substring(0, 2));
		params.put("country", Iso);
		params.put("page", "1");
		params.put("interval", "10");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		layout_ad = (RelativeLayout)findViewById(R.id.layout_ad);

		// Ads are requested only above API level 7; otherwise the ad container is hidden with
		// INVISIBLE, so it still takes its space in the layout.
		if(Build.VERSION.SDK_INT > 7){
		    	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		    	adRequestBuilder.setBirthday(new GregorianCalendar(1999, Calendar.FEBRUARY, 1).getTime());
		    	AdRequest adRequest = adRequestBuilder.build();
		    	AdView adView = (AdView) findViewById(R.id.adView);
		    	adView.loadAd(adRequest);
		}else
		    	layout_ad.setVisibility(View.INVISIBLE);
	    	
			
		ViewList(params);
		
	}
	
	/**
	 * Loads page 1 and builds the list. Volley delivers the listener callbacks later on the main
	 * thread, so m_lst, adapter and the footer exist only after a successful response, and addList
	 * depends on that.
	 */
	public void ViewList(final Map<String, String>  params){
		
		try {
			 // Resets the counter so later footer taps start again from page 2.
			 page = 1;
			 StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
     				new Response.Listener<String>() {
					@SuppressWarnings("unused")
					@Override
					public void onResponse(String response) {
						// response
						try {	
							JSONObject jobject = new JSONObject(response);
							// The value is ignored, but a missing "result" key throws and sends
							// the whole reply to the catch below, leaving the list unset.
							jobject.getString("result");
							totalCnt = Integer.parseInt(jobject.getString("totalCnt"));
        					JSONArray jsonArr = jobject.getJSONArray("rtnArray");
        					
        					ArrayList<JSONObject> rtnArray=new ArrayList<JSONObject>();
			            	m_lst = new ArrayList<weeklyListItem>(jsonArr.length());
			            	// The adapter is created over the still-empty list and shows the rows
			            	// added below, since it holds the same reference.
			            	adapter = new weeklyListAdapter(thisContext, R.layout.public_weekly_row, m_lst);
			            	for (int i=0;i<jsonArr.length();i++) {
						    	JSONObject objects = jsonArr.getJSONObject(i);
						    	weeklyListItem wk = new weeklyListItem(objects.getString("email"), 
						    			objects.getString("nick"), objects.getString("title"),
						    			objects.getString("country"), objects.getInt("publishCnt"));
						    	m_lst.add(wk);
					    		}
					    	// A footer is needed only when there is more than one page of ten;
					    	// e.g. totalCnt 10 gives no footer, 11 gives one.
					    	if (totalCnt>10) {
					    		btnFoot = new Button(thisContext);
					    		btnFoot.setBackgroundColor(Color.argb(0, 0, 0, 0));
					    		btnFoot.setBackgroundResource(R.drawable.list_item);
					    		btnFoot.setHeight(getResources().getDisplayMetrics().heightPixels/8);
					    		btnFoot.setText("View More..");
					    		// The footer is added before setAdapter below, the order older
					    		// ListView versions require for footer views.
					    		d_List.addFooterView(btnFoot);
					    		
					    		btnFoot.setOnClickListener(new OnClickListener() {
					    		    public void onClick(View arg0) {
					    		    		Map<String,String>  params = new HashMap<String, String>();
					    		    		page++;
					    		    		params.put("locale", locale.substring(0, 2));
					    		    		params.put("country", Iso);
					    		    		params.put("page", String.valueOf(page));
					    		    		params.put("interval", "10");
			        					addList(params);		
					    		    }
					    		  });
					    	}
					    	if(!m_lst.isEmpty()) {
						    	d_List.setAdapter(adapter);
					    		d_List.setTextFilterEnabled(true);
					    		d_List.setItemsCanFocus(true);
					    		d_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					    	} else{
					    		d_List.setAdapter(adapter);
					    	}
					    	d_List.setOnItemClickListener(new OnItemClickListener() {
					    		@Override
					    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					    			// position indexes m_lst directly, which matches the adapter's
					    			// rows because both share the list.
					    			viewToonist(m_lst.get(position).getEmail());
					    			v.invalidate();
					    		}
					    	});
						} catch (Exception e) {
				    			e.printStackTrace();
							}			
							}
					}, new Response.ErrorListener() {

	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	// Network or server errors only show a toast; the list stays as it was.
	                	Toast.makeText(publicCartoonists.this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
	                }
	            }) {
				 @Override
				 protected Map<String, String> getParams() throws AuthFailureError {
				      return params;
				  }
			 };
		 queue.add(stringRequest);
		} catch (Exception e) {
	    		Toast.makeText(publicCartoonists.this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
		}
	}
	

	
	/**
	 * Fetches the page named in params and appends its rows to m_lst. It needs ViewList's response
	 * to have created m_lst, adapter and btnFoot; its only shown caller is the footer tap, which
	 * exists only after that.
	 */
	public void addList(final Map<String, String>  params){

		try {
			
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
    				new Response.Listener<String>() {
				@SuppressWarnings("unused")
				@Override
				public void onResponse(String response) {
					// response
					try {	
						JSONObject jobject = new JSONObject(response);
						jobject.getString("result");
    					JSONArray jsonArr = jobject.getJSONArray("rtnArray");
    					
    					ArrayList<JSONObject> rtnArray=new ArrayList<JSONObject>();
		            	
		            	for (int i=0;i<jsonArr.length();i++) {
					    	JSONObject objects = jsonArr.getJSONObject(i);
					    	weeklyListItem wk = new weeklyListItem(objects.getString("email"), 
					    			objects.getString("nick"), objects.getString("title"),
					    			objects.getString("country"), objects.getInt("publishCnt"));
					    	m_lst.add(wk);
				    	}
				        // last page reached: drop the "View More" footer
				        if ((totalCnt-1)/10+1 == page) {
				        		d_List.removeFooterView(btnFoot);
				        		btnFoot = null;
				    	}
				        // Redraws the list with the appended rows, since the adapter reads m_lst
				        // on each getCount and getView.
				        adapter.notifyDataSetChanged();
		            	
					} catch (Exception e) {
			    			e.printStackTrace();
						}			
						}
				}, new Response.ErrorListener() {

		                @Override
		                public void onErrorResponse(VolleyError error) {
		                	// Undoes the footer's increment so the next tap asks for the same page
		                	// again.
		                	page--;
		                	Toast.makeText(publicCartoonists.this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
				}
	            }) {
			 @Override
			 protected Map<String, String> getParams() throws AuthFailureError {
			      return params;
			  }
		 };
		 queue.add(stringRequest);
		} catch (Exception e) {
			Toast.makeText(publicCartoonists.this, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
		}		
		
	}
	
	/**
	 * One list row built from a JSON entry; num carries the entry's "publishCnt".
	 */
	class weeklyListItem{
		private String strNick;
		private String strTitle;
		private String strEmail;
		private int num;
		private String strCountry;


		public weeklyListItem(String _email, String _nick, String _title, String _country, int num) {
	    		strTitle = _title;
	    		strNick = _nick;
	    		strEmail = _email;
	    		this.num = num;
	    		strCountry = _country;

	    	}
	    	
	    	public String getEmail() {
	    		return strEmail;
	    	}
	    	public String getTitle() {
	    		return strTitle;
	    	}
	    	public String getNick() {
	    		return strNick;
	    	}
		public String getCountry() {
			return strCountry;
		}
		public int getNum() {
			return num;
		}
	}
	
	private class weeklyListAdapter extends BaseAdapter {   
		private LayoutInflater inflater;
	    	private ArrayList<weeklyListItem> list;
	    	private int layout;
	    	  
	    	public weeklyListAdapter(Context _context, int _layout, ArrayList<weeklyListItem> _list)  {
	    		inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		layout = _layout;
	    		list = _list;   
	    	}
	    	  
	    	@Override
	    	public int getCount() {
	    		return list.size();
	    	}
	    	  
	    	@Override
	    	public Object getItem(int position) {
	    		return list.get(position);
	    	}
	    	  
	    	@Override
	    	public long getItemId(int position) {
	    		return position;
	    	}
	    	  
	    	@Override  
	    	public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one and inflates a new row
			// otherwise; the four TextViews are looked up on each call either way.
			if(convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
			}
			    	  
			TextView weekly_nick = (TextView) convertView.findViewById(R.id.weekly_nick);
			weekly_nick.setText(list.get(position).getNick());
			    	  
			TextView weekly_best = (TextView) convertView.findViewById(R.id.weekly_best);
			weekly_best.setText(list.get(position).getTitle());
			
			TextView weekly_country = (TextView) convertView.findViewById(R.id.weekly_country);
			weekly_country.setText(list.get(position).getCountry());
			
			TextView weekly_num = (TextView) convertView.findViewById(R.id.weekly_num);
			// Shows a localized label followed by the count, e.g. the label plus ": 12".
			weekly_num.setText(getString(R.string.numoftoons)+": "+String.valueOf(list.get(position).getNum()));
			    
			return convertView;
			    	}
	}

	/**
	 * Opens publicToons filtered by the chosen cartoonist's email with type "email", forwarding
	 * the login, ad and current user values; the result arrives in onActivityResult.
	 */
	public void viewToonist(String toonistEmail){
		
        Intent intent_pub = new Intent(this, publicToons.class);

        intent_pub.putExtra("login_flag", login_flag);
        intent_pub.putExtra("ad_flag", ad_flag);
        intent_pub.putExtra("c_email", c_email);
        intent_pub.putExtra("email", toonistEmail);
        intent_pub.putExtra("type", "email");
        intent_pub.putExtra("title", getString(R.string.weeklycartoonist));
        
        startActivityForResult(intent_pub, 703); 
        
	}
        
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 555 is passed back to this screen's caller and the screen closes, so every screen that
		// forwards the code closes in turn.
		if(resultCode == 555) {	
			setResult(555);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onDestroy(){
		// Stops the request queue before the fields are cleared and the activity is torn down.
		queue.stop();
		d_List = null;
		m_lst = null;
		btnFoot = null;
		url = null;
		tm = null;
		title = null;
		type = null;
		c_email = null;
		locale = null;
		device = null;
		Iso = null;
		strLocalCode = null;
		txtTitle = null;
		adapter = null;
		layout_ad = null;
		super.onDestroy();
		System.gc();
	}

}
