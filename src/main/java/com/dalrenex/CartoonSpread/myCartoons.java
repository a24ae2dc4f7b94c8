/*
 * Lists the cartoons saved in the local SQLite table cartoon00. onCreate reads every row into
 * myListItem objects and shows them through myListAdapter. Tapping a row opens cartoonView with
 * that row's fields, plus the session values (email, ad and login flags, upload server, test mode)
 * received from the launching intent. onActivityResult relays or acts on child result codes 777
 * and 999. The activity also reads the device id, network country code and locale, and requests a
 * banner ad on newer API levels.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class myCartoons extends Activity {

	private boolean isTest;
	private Map<String, Object> json;
	private ArrayList<myListItem> m_lst;
	private int item_length = 1; //기본은 1 
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private Context thisContext;
	private spreadHTTP spreadHttp = new spreadHTTP();
	private String url = "http://www.comicapp.example/csweb/toons/getToonLink/";
	private int ad_flag = 2;
	private int login_flag = 0;
	private String upload_server;
	private RelativeLayout layout_ad;
	private String c_email;
	private ListView d_List; 
	private String device;
	private String locale;
	private String Iso;
	private TelephonyManager tm;
	private TextView emptyTextView;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycartoons);
        
        AbstractMain.setupAppview("MyCartoons");        
        
        // These session values come from the caller and are forwarded unchanged to the child
        // activities this screen opens.
        Bundle extras = getIntent().getExtras();
        c_email = extras.getString("c_email");
        login_flag = extras.getInt("login_flag");
        ad_flag = extras.getInt("ad_flag");
        upload_server = extras.getString("upload_server");
        isTest = extras.getBoolean("isTest");
        if(isTest){ url = "http://test.comicapp.example/csweb/toons/getToonLink/"; }
	    dbHelper = new DatabaseHelper(this);
	    db = dbHelper.getWritableDatabase();	
	    emptyTextView = (TextView)findViewById(R.id.textview_empty);
	    
	    
	    thisContext = this;
        d_List   = (ListView) findViewById(R.id.my_list);
        
        // The row mapping below depends on column positions: 0 is the number, 1 the title, 2 the
        // email, 3 the id, 4 the date and 5 the comment.
        Cursor cr = db.rawQuery("SELECT * FROM cartoon00", null);
        item_length = cr.getCount();  
        m_lst = new ArrayList<myListItem>(item_length);        
        
        // The empty-state text is shown when the table has no rows; the list still gets an empty
        // adapter below.
        if(item_length == 0) emptyTextView.setVisibility(View.VISIBLE); //텍스트 아이템 있는지 체크 
        try{
        	// moveToNext runs before each read because a new cursor is positioned before the first
        	// row. The exception is swallowed, so any items already read stay in the list and the
        	// remaining rows are dropped.
        	for (int i=0; i < item_length; i++){
    			cr.moveToNext();
    			myListItem item = new myListItem(cr.getInt(0) ,cr.getString(1), cr.getString(5), cr.getString(2), cr.getInt(3), cr.getString(4));
    			m_lst.add(item);
        	}
        }catch(Exception e){}
        cr.close();
        
        //데이터 전혀 없으면 아이템지정을 전혀 하지 않음 
    	if(!m_lst.isEmpty()) {
	        d_List.setAdapter(new myListAdapter(this, R.layout.mycartoons_row, m_lst));
	        d_List.setTextFilterEnabled(true);  
	        d_List.setItemsCanFocus(true);
	        d_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	}else{ d_List.setAdapter(new myListAdapter(this, R.layout.mycartoons_row, m_lst));}

    	d_List.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// The position indexes m_lst directly, which matches the adapter because the
				// adapter wraps that same list in the same order.
				openCartoonView(position);	
				v.invalidate();
			} 
		});           
        
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        device = tm.getDeviceId();
        Iso = tm.getNetworkCountryIso();
        // A country code shorter than two characters, such as an empty one, is replaced with "00".
        if(Iso.length() < 2){ Iso = "00";}
        
        Configuration config = getResources().getConfiguration();
        locale = String.valueOf(config.locale);
        
        layout_ad = (RelativeLayout) findViewById(R.id.layout_ad);
        // Ads are requested only above API level 7. On older levels the ad area is made INVISIBLE,
        // so it still takes up its space in the layout.
        if (Build.VERSION.SDK_INT > 7) {

	        AdRequest.Builder adBuilder = new AdRequest.Builder();
	        // The same fixed birthday is attached to every ad request.
	        Calendar c = new GregorianCalendar(1999, Calendar.FEBRUARY, 1);
	        AdRequest adRequest = adBuilder.setBirthday(c.getTime()).build(); 
	        AdView adView = (AdView) findViewById(R.id.adView);
	        adView.loadAd(adRequest);
        }else{
        		layout_ad.setVisibility(View.INVISIBLE);
        }
        

                
    }
    
    /**
     * 퍼블리쉬 창으로 가자 
     */
    private void goPublish(int toon_num){
		//팝창으로.
		Intent intent_pop = new Intent(this, PublishActivity.class);
		intent_pop.putExtra("ad_flag",ad_flag);
		intent_pop.putExtra("login_flag",login_flag);
		intent_pop.putExtra("toon_num",toon_num);
		intent_pop.putExtra("upload_server", upload_server); 
		intent_pop.putExtra("isTest", isTest);
		
		// Request code 87 is not checked: onActivityResult acts only on the result code.
		startActivityForResult(intent_pop, 87);    	
    }
       
    /**
    * 카카오톡 아닙니다에러
    *
    **/
    private void kakaoErr1() {
    	Toast.makeText(this, "You need 'Kakao Talk' to use it", Toast.LENGTH_SHORT).show();
    }
    
    private void kakaoErr2(){
    	 Toast.makeText(this, "Failed, Please try later", Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * 카툰뷰로 보내자 
     */
	private void openCartoonView(int position){
		Intent intent_view = new Intent(this, cartoonView.class);

		intent_view.putExtra("toon_num",m_lst.get(position).getNum());
		intent_view.putExtra("toon_id",m_lst.get(position).getId());
		intent_view.putExtra("title",m_lst.get(position).getTitle());
		intent_view.putExtra("comment",m_lst.get(position).getComment());
		intent_view.putExtra("c_email",c_email);
		intent_view.putExtra("ad_flag",ad_flag);
		intent_view.putExtra("login_flag",login_flag);
		intent_view.putExtra("upload_server", upload_server);
		intent_view.putExtra("isTest", isTest);
		// Request code 27 is likewise ignored; the child's result code alone decides what happens
		// on return.
		startActivityForResult(intent_view, 27);
	}

	/**
	 * 카툰뷰에서 발행한 값 넘겨받는다.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 777 is passed on to this activity's own caller before finishing, so a chain of
		// screens can close together. Result 999 finishes without setting a result, and any other
		// code leaves the list open. The two checks are independent.
		if (resultCode == 777) {
			setResult(777);
			finish();	
		}
		
		if (resultCode == 999) 
			finish();	
	}
	
	
    @Override
    public void onDestroy() {
		// The database is closed before the helper that opened it.
		db.close();
		dbHelper.close();
		db = null;
		dbHelper = null;
		spreadHttp = null;
		json = null;
		url = null;
		layout_ad = null;
		c_email = null;
		device = null;
		locale = null;
		Iso = null;
		tm = null;
		d_List = null;
		m_lst = null;
		item_length = 0;	
		thisContext = null;		
        super.onDestroy();
        System.gc();
    }

    
	/**
	 * Rows come from the layout passed in, and recycled convertViews are reused. Text and colour
	 * are therefore reset on every call: a recycled row may still show the red "Not published"
	 * state.
	 */
	private class myListAdapter extends BaseAdapter {

		private ArrayList<myListItem> list;
		private LayoutInflater inflater;
		private int layout;

		public myListAdapter(Context _context, int _layout, ArrayList<myListItem> _list) {
			inflater = (LayoutInflater) _context.getSystemService(LAYOUT_INFLATER_SERVICE);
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
			// The row id is simply the position, which onItemClick relies on through its position
			// argument.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
			}
			((TextView) convertView.findViewById(R.id.my_title)).setTextColor(Color.BLACK);
			((TextView) convertView.findViewById(R.id.my_title)).setText((list.get(position).getTitle()));
			// An id of 0 marks an unpublished cartoon, so its stored title is replaced with red
			// "Not published" text.
			if(list.get(position).getId() == 0){
				((TextView) convertView.findViewById(R.id.my_title)).setText("Not published");
				((TextView) convertView.findViewById(R.id.my_title)).setTextColor(Color.RED);
			}
			((TextView) convertView.findViewById(R.id.my_date)).setText((list.get(position).getDate()));
		
			return convertView;
		}
	}

	
	/**
	 * Immutable holder for one cartoon00 row, filled in the column order used in onCreate.
	 */
	class myListItem {

		private String strTitle;
		private String strDate;
		private String strComment;
		private String strEmail;
		private int toon_num;
		private int toon_id;

		public myListItem(int _num, String _title, String _comment, String _email, int toon_id, String _date) {
			this.toon_num = _num;
			this.strTitle = _title;
			this.strComment = _comment;
			this.strEmail = _email;
			this.toon_id = toon_id;
			this.strDate = _date;
		}
		
		public String getComment() {
			return strComment;
		}
		public int getNum() {
			return toon_num;
		}
	
		public String getTitle() {
			return strTitle;
		}

		public String getEmail() {
			return strEmail;
		}
		
		public int getId() {
			return toon_id;
		}
		
		public String getDate() {
			return strDate;
		}
		
	}
    

}
