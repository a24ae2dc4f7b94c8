/*
 * Displays one published cartoon, taken from the launching intent's extras, and lets the viewer
 * act on it through one shared Volley queue. onCreate fills the title, the four panel WebViews and
 * the author thumbnail, then asks the server whether the viewer has already favorited the author
 * or recommended the cartoon. onClick dispatches every button by identity: reply-list toggling and
 * paging, posting and deleting replies, recommending, favoriting the author, deleting the cartoon,
 * sharing, and previous/next navigation through result codes. Every request is a form POST whose
 * JSON reply carries a "result" field, where "1" means success. The request handlers share the
 * mutable counters, the tri-state flags isFavorite and isRecommended, and the reply list state
 * m_lst, adapter, page and btnFoot.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * All buttons register this activity as their listener, so the single onClick below tells them
 * apart by comparing the clicked view with each field.
 */
public class publicView extends Activity implements View.OnClickListener {
	private int toon_id;
	/**
	 * Account of the person viewing, sent with most requests and compared with the cartoon owner's
	 * email and with each reply's author to decide what may be deleted.
	 */
	private String c_email;
	private String title, nick, email, cdate, comment, pic_url,pic_thumbnail;
	/**
	 * Counters start from the intent extras; rc_cnt is shown in txtRecommend and bumped locally,
	 * rp_cnt is replaced by the server's totalCnt, and both are handed back on Back.
	 */
	private int rc_cnt, rp_cnt, vw_cnt, cate;
	private TextView txtTitle, txtComment, txtRecommend;
	/**
	 * Panel URLs, paired by index with the four WebViews in img; index 0 goes with toon01, and so
	 * on up to index 3.
	 */
	private String[] strToon = new String[4];
	private WebView img[] = new WebView[4];
	/**
	 * 0 while the cartoon panels are shown and 1 while the reply list is shown; btnReply flips it.
	 */
	private int state_reply = 0;
	private ListView d_List = null;
	/**
	 * Replies currently listed; the adapter holds this same ArrayList, so adding to it and calling
	 * notifyDataSetChanged updates the screen.
	 */
	private ArrayList<replyListItem> m_lst = null; // 목록 보관
	private replyListAdapter adapter = null;
	private ScrollView view_toons;
	private LinearLayout view_reply;
	private WebView webProfile;
	/**
	 * Second parse of the viewToon response as a map, read only for the isFavorite and isRecommend
	 * values.
	 */
	private Map<String, Object> json;
	/**
	 * Last reply page loaded, 10 replies per page; viewList sets it back to 1 and addList moves it
	 * forward.
	 */
	private int page = 1;
	/**
	 * Production endpoints; when the isTest extra is true, onCreate swaps every one of them for
	 * its staging counterpart before any request is built.
	 */
	private String viewtoon_url = "http://www.service.example/csweb/toons/viewToon/";
	private String reply_url = "http://www.service.example/csweb/toons/replylist/";
	private String reply_add_url = "http://www.service.example/csweb/toons/replyAdd/";
	private String del_url = "http://www.service.example/csweb/toons/unpublish/";
	private String reply_del_url = "http://www.service.example/csweb/toons/replyDel/";
	private String spread_url = "http://www.service.example/csweb/toons/getToonLink/";
	private String recom_url = "http://www.service.example/csweb/toons/recommendToon/";	
	private String favorite_add_url = "http://www.service.example/csweb/toons/favoriteAdd/";
	/**
	 * "View More.." footer on the reply list; it is null whenever no footer is attached.
	 */
	private Button btnFoot = null;
	private ImageButton imgNick;
	/**
	 * Loop index kept as a field, used only by the panel loop in onCreate.
	 */
	private int j = 0;
	private EditText edtReply = null;
	private Button btnShare, btnRecommend, btnReply, btnWrite, btnDelete, btnViewNext, btnViewBefore, btnProfile;
	private String favorite_remove_url = "http://www.service.example/csweb/toons/favoriteRemove/";
	/**
	 * 0 means not yet recommended, 1 means already recommended, 2 means the viewer owns the
	 * cartoon and may not recommend it.
	 */
	private int isRecommended = 0;
	/**
	 * 0 means the author is not a favorite, 1 means a favorite, 2 means the viewer is the author;
	 * goNickMenu picks its menu from this value.
	 */
	private int isFavorite = 0;
	private RequestQueue queue;
	/**
	 * Application context, used for toasts and the adapter inside callbacks that run after the
	 * request returns.
	 */
	private Context thisContext;
	/**
	 * 0 means not logged in; favorite, recommend and reply then offer the login screen instead of
	 * acting.
	 */
	private int login_flag = 0;
	private Button btnNick;
	/**
	 * When isNoti is true, the previous/next buttons are hidden and disabled, because the cartoon
	 * was not opened from a browsable list.
	 */
	private boolean isNoti = false, isTest;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publictoons_view);
		AbstractMain.setupAppview("Cartoon View");
		// One queue serves every request this screen sends; onDestroy stops it.
		queue = Volley.newRequestQueue(this);// 네트워크 연결

		// The application context outlives this activity, so toasts raised from late responses do
		// not need the activity to still be shown.
		thisContext = getApplicationContext();
		// 위젯 변수에 저장
		btnViewNext = (Button) findViewById(R.id.viewNext);
		btnViewBefore = (Button) findViewById(R.id.viewBefore);
		btnDelete = (Button) findViewById(R.id.viewDelete);
		btnReply = (Button) findViewById(R.id.btnReply);
		btnWrite = (Button) findViewById(R.id.btnWrite);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnRecommend = (Button) findViewById(R.id.btnRecommend);
		btnNick = (Button) findViewById(R.id.btnNick);
		btnProfile = (Button) findViewById(R.id.btnProfile);
		// Every clickable control shares this activity's onClick.
		btnProfile.setOnClickListener(this);
		btnViewNext.setOnClickListener(this);
		btnViewBefore.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnReply.setOnClickListener(this);
		btnWrite.setOnClickListener(this);
		btnNick.setOnClickListener(this);
		btnRecommend.setOnClickListener(this);
		imgNick = (ImageButton) findViewById(R.id.imgNick);
		imgNick.setOnClickListener(this);
		edtReply = (EditText) findViewById(R.id.edtReply);
		d_List = (ListView) findViewById(R.id.list_reply);
		view_reply = (LinearLayout) findViewById(R.id.view_reply);
		view_toons = (ScrollView) findViewById(R.id.view_toons);
		txtTitle = (TextView) findViewById(R.id.viewTitle);
		txtComment = (TextView) findViewById(R.id.viewComment);
		txtRecommend = (TextView) findViewById(R.id.txtRecommend);
		// The four panel views are filled by index in the loop further down, which needs all four
		// slots set here.
		img[0] = (WebView) findViewById(R.id.toon01);
		img[1] = (WebView) findViewById(R.id.toon02);
		img[2] = (WebView) findViewById(R.id.toon03);
		img[3] = (WebView) findViewById(R.id.toon04);
		
		// Toon View 정보 설정 및 표시
		Bundle bundle = getIntent().getExtras();
		// getExtras() returns null if the activity is started without extras, and this line would
		// then throw, so the caller must always supply the bundle.
		c_email = bundle.getString("c_email");
		toon_id = bundle.getInt("toon_id");
		title = bundle.getString("title");
		nick = bundle.getString("nick");
		email = bundle.getString("email");//toon주인의 email
		cate = bundle.getInt("cate");
		rc_cnt = bundle.getInt("rc_cnt");
		rp_cnt = bundle.getInt("rp_cnt");
		vw_cnt = bundle.getInt("vw_cnt");
		cdate = bundle.getString("cdate");
		comment = bundle.getString("comment");
		strToon[0] = bundle.getString("toon01");
		strToon[1] = bundle.getString("toon02");
		strToon[2] = bundle.getString("toon03");
		strToon[3] = bundle.getString("toon04");
		login_flag = bundle.getInt("login_flag");
		pic_thumbnail = bundle.getString("pic_thumbnail");
		pic_url =bundle.getString("pic_url");
		isNoti = bundle.getBoolean("isNoti");
		isTest = bundle.getBoolean("isTest");
		// Test mode only changes the endpoints, and it must run before the first request below
		// reads viewtoon_url.
		if(isTest)
		{
			viewtoon_url = "http://staging.service.example/csweb/toons/viewToon/";
			reply_url = "http://staging.service.example/csweb/toons/replylist/";
			reply_add_url = "http://staging.service.example/csweb/toons/replyAdd/";
			del_url = "http://staging.service.example/csweb/toons/unpublish/";
			reply_del_url = "http://staging.service.example/csweb/toons/replyDel/";
			spread_url = "http://staging.service.example/csweb/toons/getToonLink/";
			recom_url = "http://staging.service.example/csweb/toons/recommendToon/";	
			favorite_add_url = "http://staging.service.example/csweb/toons/favoriteAdd/";
			favorite_remove_url = "http://staging.service.example/csweb/toons/favoriteRemove/";			
		}
		txtTitle.setText(title);
		btnNick.setText(nick);
		txtComment.setText(comment);		
		try
		{
			// Asks the server for the viewer's favorite and recommend state for this cartoon,
			// sending toon_id and c_email.
			StringRequest stringRequest = new StringRequest(Request.Method.POST,viewtoon_url, new Response.Listener<String>() 
			{
				public void onResponse(String response)
				{
					try
					{
						JSONObject object = new JSONObject(response);
						// JSONValue.parse yields json-simple's JSONObject, which is a Map, hence
						// the cast used for the lookups below.
						json = (Map<String, Object>) JSONValue.parse(response);
						String strResult = object.getString("result");
						if (strResult.equals("1")) {	            	
			            	// A missing "isFavorite" key makes get() return null, and the
			            	// resulting exception is caught below, leaving the flags at their
			            	// defaults.
			            	isFavorite = Integer.parseInt(json.get("isFavorite").toString());
			            	if (isFavorite == 1) {
			            		imgNick.setBackgroundResource(R.drawable.star);
			            	}
			            	isRecommended = Integer.parseInt(json.get("isRecommend").toString());	            	
			            } else {
			                // Any result other than "1" is treated as "cannot view": the toast
			                // appears and the screen closes.
			                Toast.makeText(thisContext, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
			                finish();
			              }
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Transport errors only show a toast; the screen stays open with the
							// state taken from the intent.
							poornetwork();
				}
			}) {
				protected Map<String, String> getParams() throws AuthFailureError
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("toon_id", String.valueOf(toon_id));
					params.put("c_email", c_email);
					return params;
				}
			};
			// add() returns at once and the listener runs later on the main thread, so everything
			// below this line runs before the response arrives.
			queue.add(stringRequest);
		}
		catch(Exception e)
		{
			Toast.makeText(this, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
			finish();
		}			
				
		// Button Text 설정		
		btnReply.setText(getString(R.string.reply) + " (" + String.valueOf(rp_cnt) + ")");		
		// Seeds the counters from the intent; the reply label is refreshed again when the reply
		// list is closed.
		txtRecommend.setText(String.valueOf(rc_cnt));
		//본인소유의 cartoon이면
		if (email.equals(c_email)) {
			btnDelete.setVisibility(View.VISIBLE);
			// Marks the viewer's own cartoon with state 2 so that recommend shows the own-cartoon
			// notice and the nickname menu shows the "this is you" toast.
			isFavorite = 2;
			isRecommended = 2;
		}
		// 좋아요에 즐겨찾기체크
		if (isFavorite == 1) {
			imgNick.setBackgroundResource(R.drawable.star);
		}
		// A fixed administrator account also gets the Delete button on other people's cartoons.
		if(c_email.equals("admin@service.example"))
		{
			btnDelete.setVisibility(View.VISIBLE);
		}
		// 이미지 표현
		for (j = 0; j < 4; j++) {
			// A client is set so the panel stays hidden-safe until loaded: onPageFinished makes it
			// visible, and link taps load inside the same view.
			img[j].setWebViewClient(new WebViewClient() {                  
				@Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                }
                
                public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Makes the WebView visible only once its page has finished loading.
                        view.setVisibility(View.VISIBLE);
                }
                
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true after loadUrl keeps navigation inside this WebView instead of
                    // handing the URL to another app.
                    view.loadUrl(url);
                    return true;
                }
			});
			
			// loadData treats the text as percent-encoded, so "%25" decodes to "%" and "100%25"
			// becomes "100%", which stretches the image over the whole view.
			img[j].loadData("<style>body{ margin:0px;width:100%25;height:100%25; }</style><img width=\"100%25\" height=\"100%25\" src=\"" + strToon[j] + "\"/>","text/html", "UTF-8");
		}
		// The profile thumbnail uses the same load-then-show client as the panels, with scrollbars
		// turned off.
		webProfile = (WebView) findViewById(R.id.webProfile);
		webProfile.setVerticalScrollBarEnabled(false);
		webProfile.setHorizontalScrollBarEnabled(false);
		webProfile.setWebViewClient(new WebViewClient() {                  
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
            }
            
            public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.setVisibility(View.VISIBLE);
            }
            
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
		});
		// An empty pic_url means the author has no picture; the small view is left unloaded, and
		// btnProfile later shows "No Image".
		if(!pic_url.equals(""))
		{
			webProfile.loadData("<style>body{ margin:0px;width:100%25;height:100%25; }</style><img width=\"100%25\" height=\"100%25\" src=\"" + pic_thumbnail + "\"/>","text/html", "UTF-8");
		}
		
		// Only presentation changes here; result codes 221/223 can then never be sent from this
		// screen.
		if(isNoti)
		{
			btnViewBefore.setEnabled(false);
			btnViewNext.setEnabled(false);
			btnViewBefore.setVisibility(View.GONE);
			btnViewNext.setVisibility(View.GONE);
		}
	}
		
	// REPLY 가져오기
	public void viewList(final Map<String, String> params) {
	    // The caller builds params (toon_id, c_email, interval "10", page "1"), so this method
	    // always loads the first page and rebuilds the list from scratch.
	    try {	    	
		    StringRequest stringRequest = new StringRequest(Request.Method.POST,reply_url, new Response.Listener<String>() {
		    public void onResponse(String response) {
		    	try{
			    	JSONObject object = new JSONObject(response);
			    	String strResult = object.getString("result");
			    	// The total reply count from the server replaces the local one, so the label
			    	// shown later matches the server.
			    	rp_cnt = object.getInt("totalCnt");
			    	JSONArray jsonArr = object.getJSONArray("rtnArray");			    	
			    	ArrayList<replyListItem> listArr = new ArrayList<replyListItem>();
			    	// A new list and adapter are made on every call, replacing whatever m_lst
			    	// held; the adapter keeps a reference to this same list.
			    	m_lst = new ArrayList<replyListItem>(jsonArr.length());
			    	adapter = new replyListAdapter(
			    		thisContext, R.layout.reply_row,
			    		m_lst);
			    	for (int i=0; i<jsonArr.length(); i++)
			    	{
			    		JSONObject obj = jsonArr.getJSONObject(i);
			    		replyListItem item = new replyListItem(obj.getInt("_num"), obj.getInt("toon_id"), obj.getString("reply"), obj.getString("nick"), obj.getString("email"), obj.getString("cdate"));
			    		m_lst.add(item);
			    	}      		
			    	// The footer is needed only when there are more than one page of 10 replies;
			    	// for example, with 25 replies it is added, with 10 it is not.
			    	if(rp_cnt > 10)
			    	{
			    		btnFoot = new Button(thisContext);
			    		btnFoot.setBackgroundColor(Color.argb(0, 0, 0, 0));
			    		btnFoot.setBackgroundResource(R.drawable.list_item);
			    		// The footer height is one eighth of the screen height, e.g. 200 pixels on
			    		// a 1600-pixel-tall display.
			    		btnFoot.setHeight(getResources().getDisplayMetrics().heightPixels/8);
			    		btnFoot.setText("View More..");
			    		d_List.addFooterView(btnFoot);
			    		btnFoot.setOnClickListener(new View.OnClickListener() {
			    			public void onClick(View v) {
			    				// 다음 글 가져오기.
			    				Log.i("publicView", "rp_cnt");
			    				// Loads the next page into the existing list.
			    				addList();
			    			}
			    		});
			    	}
			    	// Both branches set the adapter; only a non-empty list also gets filtering,
			    	// focusable items and single choice.
			    	if (!m_lst.isEmpty()) {
			    	    d_List.setAdapter(adapter);
			    	    d_List.setTextFilterEnabled(true);
			    	    d_List.setItemsCanFocus(true);
			    	    d_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			    	  } else {
			    	    d_List.setAdapter(adapter);
			    	  }
			    	// Tapping your own reply, or any reply when signed in as the administrator,
			    	// opens the delete menu; any other tap starts a mention.
			    	d_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    		@Override
			    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    			if ( m_lst.get(position).getEmail().equals(c_email) || c_email.equals("admin@service.example") )
			    			{
			    				// The position is passed along so the delete handler can remove
			    				// the same row from m_lst without reloading.
			    				goDelMenu(m_lst.get(position).getToonId(), m_lst.get(position).getNum(), m_lst.get(position).getNick(), position);
			    		
			    			}
			    			else
			    			{
			    				// The mention is prepended to the existing text; with nick abc and
			    				// draft "hi", the field becomes "[@abc] hi".
			    				edtReply.setText("[@"+m_lst.get(position).getNick()+"] "+edtReply.getText());
			    			}
			    			// invalidate() redraws the tapped row.
			    			v.invalidate();
			    		}
			    	});
			    	// Reset only after a successful parse, so addList's next call requests page 2.
			    	page = 1;
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {	
				}
			}) {
				// Sends exactly the map the caller built.
				protected Map<String, String> getParams() {
		            return params;
			    }
			};
			queue.add(stringRequest);
	    } catch (Exception e) {
	    	// A failure while building the request closes the screen, just as when the cartoon
	    	// cannot be loaded.
	    	Toast.makeText(this, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
	    	finish();
	    }
	  }
	
	/**
	 * Shared failure toast for server-side errors and request-building errors.
	 */
	void poornetwork()
	{
		Toast.makeText(this, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
	}
	// DEL MENU 띄우기
		public void goDelMenu(final int toon_id, final int reply_id, String nick, final int pos) {
			// Dialog titled with the reply author's nick; the items come from R.array.myReplyMenu,
			// and only the first item (index 0) acts, as Delete.
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad
				.setIcon(R.drawable.icon_small)
				.setTitle(nick)
				.setItems(R.array.myReplyMenu, new DialogInterface.OnClickListener() {
					// whichButton is the index of the chosen item in myReplyMenu.
					public void onClick(DialogInterface dialog, int whichButton) {
						
						if (whichButton == 0) {// DELETE	
							try
							{							
								StringRequest stringRequest = new StringRequest(Request.Method.POST,reply_del_url, new Response.Listener<String>() {
						        public void onResponse(String response) {
						        	try
						        	{
						        		JSONObject object = new JSONObject(response);
						        		String strResult = object.getString("result");
						        		if (strResult.equals("1")) {
						                    // success
						        			rp_cnt = rp_cnt - 1;
						        			// pos is the row index captured when the dialog
						        			// opened; it stays valid only while m_lst is unchanged
						        			// between the tap and this response.
						        			m_lst.remove(pos);
						        			// Redraws from the shared list, so the row vanishes
						        			// without a reload.
						        			adapter.notifyDataSetChanged();
						                } else {
						                	// A non-"1" result keeps the row and shows the
						                	// delete-failed toast.
						                	delete_fail();
						                }
						        	}
						        	catch(Exception e)
						        	{
						        		e.printStackTrace();
						        	}
						        }}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {					
								}
							}) {
								protected Map<String, String> getParams() throws AuthFailureError{
									Map<String, String> params = new HashMap<String, String>();
									params.put("toon_id", String.valueOf(toon_id));
									// The server receives the reply's number under this exact key
									// name.
									params.put("replay_id", String.valueOf(reply_id));
									params.put("c_email", c_email);
									return params;
								}
							};
							queue.add(stringRequest);
						}
						catch(Exception e)
						{
							// Reached only when building or queueing the request throws, not on
							// server errors.
							poornetwork();
						}
							
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel() closes the menu without sending anything.
						dialog.cancel();
					}
				});
			AlertDialog alert = ad.create();
			alert.show();
		}

		public void addList(){
			// page is raised before the request because getParams reads the field when the request
			// is sent, not when it is built.
			page ++;			
			try
			{ 
				JSONObject params = new JSONObject();
	    		params.put("toon_id", toon_id);
	    		params.put("c_email", c_email);
	    		params.put("interval", 10);
	    		params.put("page", page);
	    		StringRequest stringRequest = new StringRequest(Request.Method.POST,reply_url, new Response.Listener<String>() {
				        public void onResponse(String response) {
				    	try
				    	{
					    	JSONObject object = new JSONObject(response);
					    	String strResult = object.getString("result");					    
					    	JSONArray jsonArr = object.getJSONArray("rtnArray");    	
					    	ArrayList<replyListItem> listArr = new ArrayList<replyListItem>();
					    	// Appends to m_lst, which the adapter shares, instead of replacing it
					    	// as viewList does.
					    	for (int i=0; i<jsonArr.length(); i++)
					    	{
					    	    JSONObject obj = jsonArr.getJSONObject(i);
					    	    replyListItem item = new replyListItem(obj.getInt("_num"), obj.getInt("toon_id"), obj.getString("reply"), obj.getString("nick"), obj.getString("email"), obj.getString("cdate"));
					    	    m_lst.add(item);
					    	}        	
					    	// Needed because the adapter only redraws after this notification.
					    	adapter.notifyDataSetChanged();
					    	// Removes the footer once every reply is loaded; with rp_cnt 25, page
					    	// 2 covers 20 and keeps it, while page 3 covers 30 and removes it.
					    	if(rp_cnt<=(page*10))
					    	{
					    		Log.i("publicView", String.valueOf(rp_cnt) + " " + String.valueOf(page*10));
					    		d_List.removeFooterView(btnFoot);
					    		// Nulled so other code can test whether a footer is attached.
					    		btnFoot = null;
					    	}
				    	}
				    	catch(Exception e)
				    	{
				    		e.printStackTrace();
				    	}
				    }}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Rolls page back on a transport error, so the next tap asks for
								// the same page again.
								page--;
						}
					}) {
						protected Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("toon_id", String.valueOf(toon_id));
							params.put("c_email", c_email);
							params.put("interval", "10");
							params.put("page", String.valueOf(page));
							return params;
					    }
					};
					queue.add(stringRequest);				
			}
			catch(JSONException e)
			{
				Toast.makeText(this, getString(R.string.fail_to_see), Toast.LENGTH_SHORT).show();
				finish();	
			}
		}
	
	void alreadyRecommended()
	{
		Toast.makeText(this, "You already recommended.", Toast.LENGTH_SHORT).show();		
	}
	/**
	 * Updates the count locally after a successful request instead of asking the server again.
	 */
	void recommend()
	{
		AbstractMain.setupEvent("Recommend", "Recommend", "");
		Toast.makeText(this, "Recommend success", Toast.LENGTH_SHORT).show();
		rc_cnt++;
		txtRecommend.setText(String.valueOf(rc_cnt));		
	}
	/**
	 * Switching the state to 1 makes goNickMenu offer the remove menu next time and shows the
	 * filled star.
	 */
	void favoriteAdd()
	{
		AbstractMain.setupEvent("Favorite", "Add", "");
		Toast.makeText(this, "Add favorite success.", Toast.LENGTH_SHORT).show();
		isFavorite = 1;
		imgNick.setBackgroundResource(R.drawable.star);
	}
	/**
	 * Switching back to 0 restores the add menu and the empty star.
	 */
	void favoriteRemove()
	{
		AbstractMain.setupEvent("Favorite", "Remove", "");
		Toast.makeText(this, "Remove favorite success.", Toast.LENGTH_SHORT).show();
		isFavorite = 0;
		imgNick.setBackgroundResource(R.drawable.empty_star);
	}
	
	public void goNickMenu(final String nick) {
		// State 2 means the viewer is the author, so no menu is built.
		if(isFavorite ==2)
		{
			Toast.makeText(this, getString(R.string.thisisyou), Toast.LENGTH_SHORT).show();
		}
		else{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			// State 0 uses the add menu (nickMenu) and state 1 the remove menu (nickMenu1).
			if(isFavorite == 0)
			{
				ad
				.setIcon(R.drawable.icon_small)
				.setTitle(nick)
				.setItems(R.array.nickMenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Item index 0 is the only actionable entry in nickMenu.
						if (whichButton == 0) {// add favorite
							try {
								StringRequest stringRequest = new StringRequest(Request.Method.POST,favorite_add_url, new Response.Listener<String>() {
							        public void onResponse(String response) {
							        	try
						        		{
						        			JSONObject object = new JSONObject(response);
						        			String strResult = object.getString("result");
						        			if (strResult.equals("1")) {// 찜등록
							                    favoriteAdd();
							                } else {
									    		poornetwork();
							                }
						        		}
						        		catch(Exception e)
						        		{
						        			e.printStackTrace();
						        		}
							        }}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {					
									}
								}) {
									protected Map<String, String> getParams() throws AuthFailureError{
										Map<String, String> params = new HashMap<String, String>();
										// The favorite is keyed by the author's email (t_email)
										// and the viewer's email (c_email), not by the cartoon.
										params.put("t_email", email);
										params.put("c_email", c_email);
										return params;
									}
								};
								queue.add(stringRequest);
							}
							catch(Exception e)
							{
								poornetwork();
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});	
			}
			else if(isFavorite == 1)
			{
				ad
				.setIcon(R.drawable.icon_small)
				.setTitle(nick)
				.setItems(R.array.nickMenu1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Item index 0 is the only actionable entry in nickMenu1.
						if (whichButton == 0) {// remove favorite						
							try {
								StringRequest stringRequest = new StringRequest(Request.Method.POST,favorite_remove_url, new Response.Listener<String>() {
							        public void onResponse(String response) {
							        	try
						        		{
						        			JSONObject object = new JSONObject(response);
						        			String strResult = object.getString("result");
						        			if (strResult.equals("1")) {// 찜해제
							                    favoriteRemove();
							                } else {
									    		poornetwork();
							                }
						        		}
						        		catch(Exception e)
						        		{
						        			e.printStackTrace();
						        		}
							        }}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {					
									}
								}) {
									protected Map<String, String> getParams() throws AuthFailureError{
										Map<String, String> params = new HashMap<String, String>();
										params.put("t_email", email);
										params.put("c_email", c_email);
										return params;
									}
								};
								queue.add(stringRequest);
							}
							catch(Exception e)
							{
								poornetwork();
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});	
				
			}
			
			// The dialog is built and shown whichever branch filled the builder.
			AlertDialog alert = ad.create();
			alert.show();
		}
	}	
	
	
	public void goLogin()
	{
		Intent intent_login = new Intent(publicView.this, LoginActivity.class);// 로그인으로 전송
		intent_login.putExtra("isTest", isTest);
    	// Request code 773 is not checked in onActivityResult; only the result code matters there.
    	startActivityForResult(intent_login, 773);
	}
	
	
	/**
	 * Click listener that dismisses the dialog it was given, used for the Close button in the
	 * profile-picture dialog.
	 */
	protected class cancelListener implements View.OnClickListener {
		private Dialog dialog;


		public cancelListener(Dialog dialog)
		{
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		// Each branch below is a separate if, not an else-if; only the one whose button matches
		// the clicked view does anything.
		if(v == btnProfile)
		{
			// Empty pic_url means the author has no picture, so only a toast is shown.
			if(pic_url.equals(""))
			{
				Toast.makeText(this, "No Image", Toast.LENGTH_SHORT).show();
			}
			else{
				Dialog dialog = new Dialog(this);
				dialog.setTitle(nick);
				// The content view must be set before findViewById can find the dialog's WebView
				// and Close button.
				dialog.setContentView(R.layout.img_profile);
				dialog.show();
				WebView web = (WebView)dialog.findViewById(R.id.web);
        		web.setVerticalScrollBarEnabled(false);
        		web.setHorizontalScrollBarEnabled(false);
        		web.setWebViewClient(new WebViewClient() {                  
        			@Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                    }
                    
                    public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            view.setVisibility(View.VISIBLE);
                    }
                    
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
        		});
        		if(!pic_url.equals(""))
        		{
        			// The dialog loads the full pic_url, while onCreate's small view used
        			// pic_thumbnail; "%25" is the encoded "%" for loadData.
        			web.loadData("<style>body{ margin:0px;width:100%25;height:100%25; }</style><img width=\"100%25\" height=\"100%25\" src=\"" + pic_url + "\"/>","text/html", "UTF-8");
        		}
				
				Button btnClose = (Button)dialog.findViewById(R.id.btnClose);
				btnClose.setOnClickListener(new cancelListener(dialog));
			}
		}if ((v == btnNick) || (v == imgNick)) {
			// 즐겨찾기 기능.
			// RemoveMenu- 이미 즐겨찾기 된 유저(Email).
			// AddMenu- 아직 즐겨찾기 안 한 유저.
			// 본인의 글에서는 체크되지 않도록.
			if (login_flag == 0) {
				// Guests get a non-cancelable prompt whose Yes opens the login screen; favoriting
				// itself is not attempted.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loginfirst)).setTitle(getString(R.string.favorite))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								goLogin();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {

				// Logged-in viewers get the favorite menu for the cartoon's author, chosen by
				// isFavorite.
				goNickMenu(nick);
			}
		}
		if (v == btnRecommend) {
			//RecommendMenu- 본인의 글에서는 체크되지 않도록.
			if (login_flag == 0) {
				// Same login prompt as for favorites, titled for recommending.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loginfirst)).setTitle(getString(R.string.recommend))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
					    		goLogin();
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
			else if(isRecommended == 1)
			{
				// The locally known state 1 is answered without contacting the server.
				alreadyRecommended();				
			}
			else if(isRecommended == 2)
			{
				// State 2, set in onCreate for the viewer's own cartoon, blocks recommending.
				Toast.makeText(this, getString(R.string.thisisyourcartoon), Toast.LENGTH_SHORT).show();
			}
			else if(isRecommended == 0)
			{
				// Only state 0 sends the recommend request.
				try
				{
					//recommend_add
					StringRequest stringRequest = new StringRequest(Request.Method.POST,recom_url, new Response.Listener<String>() {
			        public void onResponse(String response) {
			        	try
		        		{
		        			JSONObject object = new JSONObject(response);
		        			// Result "2" means the server already holds a recommendation from this
		        			// viewer.
		        			String strResult = object.getString("result");
		        			if (strResult.equals("1")) {// 추천등록
			                    recommend();
			                } else if(strResult.equals("2")){
		                        // 이미 추천된 상태
			                	alreadyRecommended();
			                }
			                else {
			                	// 에러발생
					    		poornetwork();
			                }
		        		}
		        		catch(Exception e)
		        		{
		        			e.printStackTrace();
		        		}
			        }}, new Response.ErrorListener() {		
							@Override
							public void onErrorResponse(VolleyError error) {					
						}
					}) {
						protected Map<String, String> getParams() throws AuthFailureError
						{
							Map<String, String> params = new HashMap<String, String>();
							params.put("toon_id", String.valueOf(toon_id));
							params.put("c_email", c_email);
							return params;
						}
					};
					queue.add(stringRequest);
				}
				catch(Exception e)
				{
					poornetwork();
				}
			}
		}
		if (v == btnWrite) {// 댓글작성
			try {
				// Posting a reply does not check login_flag here; the write button lives in the
				// reply view, which btnReply opens only after login.
				StringRequest stringRequest = new StringRequest(Request.Method.POST,reply_add_url, new Response.Listener<String>() {
			        public void onResponse(String response) {
			        	try
		        		{
		        			JSONObject object = new JSONObject(response);
		        			String strResult = object.getString("result");
		        			if (strResult.equals("1")) {// 작성완료
		        				// On success the whole list is reloaded from page 1, which picks
		        				// up the new reply and the server's totalCnt.
		        				rp_cnt = rp_cnt + 1;
		        				m_lst = null;
					    		edtReply.setText("");
		        				Map<String, String> params = new HashMap<String, String>();
					    		params.put("toon_id", String.valueOf(toon_id));
					    		params.put("c_email", c_email);
					    		params.put("interval", "10");
					    		params.put("page", "1");
					    		// Removes the old footer first, because viewList adds a fresh one
					    		// when there are more than 10 replies.
					    		if(btnFoot!=null)
					    		{
					    			d_List.removeFooterView(btnFoot);
					    		}
					    		viewList(params);
		        			}
		        			else
		        			{
		        				//작성 실패 혹은 에러
							    poornetwork();
		        			}
		        		}
		        		catch(Exception e)
		        		{
		        			e.printStackTrace();
		        		}
			        }}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {					
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError{
						Map<String, String> params = new HashMap<String, String>();
						params.put("toon_id", String.valueOf(toon_id));
						params.put("c_email", c_email);
						// The reply text is read when the request is sent, not when the button was
						// clicked.
						params.put("reply", edtReply.getText().toString());
						return params;
					}
				};
				queue.add(stringRequest);
				
			} catch (Exception e) {
				poornetwork();
			}
		}
		if (v == btnReply) {
			// Guests get the login prompt instead of the reply view.
			if (login_flag == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loginfirst)).setTitle(getString(R.string.reply))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								goLogin();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (state_reply == 0)// 댓글 API 호출
				{
					// Hides the panels and shows the reply area, then loads the first page.
					view_toons.setVisibility(View.INVISIBLE);
					view_reply.setVisibility(View.VISIBLE);

					btnReply.setText(getString(R.string.cartoon));
					// The button now reads "cartoon" and the next tap takes the else branch.
					state_reply = 1;

					edtReply.setText("");
					Map<String, String> params = new HashMap<String, String>();
					params.put("toon_id", String.valueOf(toon_id));
					params.put("c_email", c_email);
					params.put("interval", "10");
					params.put("page", "1");
					viewList(params);
				}
				else { // cartoon을 다시 보여줌.
					// Removes the footer so reopening the list does not stack a second footer.
					d_List.removeFooterView(btnFoot);
					btnFoot = null;
					view_reply.setVisibility(View.INVISIBLE);
					view_toons.setVisibility(View.VISIBLE);
					// Shows rp_cnt, which may have changed while the reply list was open.
					btnReply.setText(getString(R.string.reply) + " (" + String.valueOf(rp_cnt) + ")");
					
					state_reply = 0;
				}
			}
		}
		// 지금 toon 삭제
		if (v == btnDelete) {
			
			// Asks for confirmation before unpublishing; the button is visible only to the owner
			// and the administrator.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.areyousuredelete))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								StringRequest stringRequest = new StringRequest(Request.Method.POST,del_url, new Response.Listener<String>() {
							        public void onResponse(String response) {
							        	try
						        		{
						        			JSONObject object = new JSONObject(response);
						        			String strResult = object.getString("result");
						        			if (strResult.equals("1")) {// 삭제완료
						        				AbstractMain.setupEvent("Toon", "Remove", "");
							                    // On success the screen closes with result code 888.
							                    delete_complete();
							                } else {
							                	// 삭제 실패
									    		delete_fail();// 에러
									    		// A failed delete also closes the screen, without a
									    		// result code.
									    		finish();
							                }
						        		}
						        		catch(Exception e)
						        		{
						        			e.printStackTrace();
						        		}
							        }}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {					
									}
								}) {
									protected Map<String, String> getParams() throws AuthFailureError{
										Map<String, String> params = new HashMap<String, String>();
										params.put("toon_id", String.valueOf(toon_id));
										params.put("c_email", c_email);
										return params;
									}
								};
								queue.add(stringRequest);
							} catch (Exception e) {
								poornetwork();
							}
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
		
		if (v == btnViewBefore) {
			// Result code 221 is sent for the previous button and 223 for the next one, each
			// followed by finish().
			setResult(221);			
			finish();
		}

		if (v == btnViewNext) {
			setResult(223);			
			finish();
		}
		if (v == btnShare) // 화면 공유.
		{
			// Fetches a shareable link for the cartoon and hands it to the system share sheet.
			try {
				//get_url
				StringRequest stringRequest = new StringRequest(Request.Method.POST,spread_url, new Response.Listener<String>() {
		        public void onResponse(String response) {
		        	try
	        		{
	        			JSONObject object = new JSONObject(response);
	        			String strResult = object.getString("result");
	        			// The url is read before result is checked, so a reply without "url"
	        			// throws and is caught below with no toast.
	        			String rUrl = object.getString("url");
	        			if (strResult.equals("1")) {// 공유
		                    
		                    try {
		    					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    					intent.setType("text/plain");
		    					intent.putExtra(android.content.Intent.EXTRA_TEXT,"See this Cartoon!  " + rUrl);
		    					// createChooser shows the app picker every time instead of reusing
		    					// a default app.
		    					startActivity(Intent.createChooser(intent, "Share this Cartoon:"));
		    				} catch (Exception e) {
		    					Toast.makeText(thisContext, "Failed, Please try later", Toast.LENGTH_SHORT).show();
		    				}
		                    
		                } else {
		                	// 에러
				    		Toast.makeText(thisContext, "Failed, Please try later", Toast.LENGTH_SHORT).show();
		                }
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
		        }}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {					
				}
			}) {
				protected Map<String, String> getParams() throws AuthFailureError{
					Map<String, String> params = new HashMap<String, String>();
					params.put("toon_id", String.valueOf(toon_id));
					return params;
				}
			};
			queue.add(stringRequest);
			} catch (Exception e) {
				poornetwork();
			}
		}
		// Redraws whichever view was clicked after its branch runs.
		v.invalidate();
	}

	 void delete_fail()
	{
		Toast.makeText(this, "Retry please,Delete failed.", Toast.LENGTH_SHORT).show();
	}
	 void delete_complete()
	{
		Toast.makeText(this, "Delete complete.", Toast.LENGTH_SHORT)
				.show();
		// Result code 888 closes the screen after a successful delete.
		setResult(888);
		finish();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 555 from the launched activity is acted on; it is passed on unchanged
		// and this screen closes too.
		if (resultCode == 555) {
			setResult(555);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// The queue is stopped before the fields its callbacks read are cleared.
		queue.stop();
		d_List = null;
		m_lst = null;
		isFavorite = 0;
		isRecommended = 0;
		
		vw_cnt = 0;
		rp_cnt = 0;
		rc_cnt = 0;
		cate = 0;
		toon_id = 0;
		c_email = null;
		comment = null;
		cdate = null;
		email = null;
		nick = null;
		title = null;
		strToon = null;
		img = null;
		view_reply = null;
		state_reply = 0;
		view_toons = null;
		adapter = null;
		page = 0;
		reply_url = null;
		btnNick = null;
		btnWrite = null;
		btnFoot = null;
		imgNick = null;
		j = 0;
		edtReply = null;
		btnShare = null;
		btnRecommend = null;
		btnReply = null;
		btnDelete = null;
		btnViewBefore = null;
		btnViewNext = null;
		txtRecommend = null;
		txtComment = null;
		txtTitle = null;
		json = null;		
		viewtoon_url = null;
		super.onDestroy();
		// gc() only requests a collection; the runtime may ignore it.
		System.gc();
	}
	
	// 뒤로 가기 시 추천 수와 댓글 수를 결과로 돌려주고 종료함.
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Intercepts Back so the caller receives the current counters.
			boolean result;
			if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {

				// The work runs only on ACTION_DOWN, so the matching ACTION_UP does not finish the
				// screen a second time.
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					Intent data = new Intent();
					data.putExtra("rc_cnt", rc_cnt);
					data.putExtra("rp_cnt", rp_cnt);
					
					// Result code 234 carries rc_cnt and rp_cnt as extras.
					setResult(234, data);
					finish();
				}
				// Back is reported as handled for both down and up, so the default Back handling
				// never runs.
				result = true;
			} else {
				result = super.dispatchKeyEvent(e);
			}
			return result;
		}
		/**
		 * One row of the reply list as parsed from the server: the reply number, cartoon id, text,
		 * nick, author email and creation date.
		 */
		class replyListItem {
			private int _num;
			private int toon_id;
			private String strReply;
			private String strNick;
			private String strCdate;
			private String strEmail;

			
			public replyListItem(int _num, int toon_id, String _reply, String _nick, String _email, String _cdate) {
				this._num = _num;
				this.toon_id = toon_id;
				this.strReply = _reply;
				this.strNick = _nick;
				this.strEmail = _email;
				this.strCdate = _cdate;
			}

			public int getNum() {
				return _num;
			}
			public int getToonId() {
				return toon_id;
			}
			public String getReply() {
				return strReply;
			}
			public String getNick() {
				return strNick;
			}
			public String getEmail() {
				return strEmail;
			}
			public String getCdate() {
				// Returns characters 5 through 15 of the stored date, 11 in all; a string shorter
				// than 16 characters throws StringIndexOutOfBoundsException.
				return strCdate.substring(5, 16);
			}
		}
		/**
		 * Adapter over the ArrayList it is given, kept by reference, so changes made through m_lst
		 * show up after notifyDataSetChanged.
		 */
		private class replyListAdapter extends BaseAdapter {
			private LayoutInflater inflater;

			private int layout;
			private ArrayList<replyListItem> list;

			public replyListAdapter(Context _context, int _layout, ArrayList<replyListItem> _list) {
				// The inflater comes from the context passed in, which here is the application
				// context.
				inflater = (LayoutInflater)_context.getSystemService(LAYOUT_INFLATER_SERVICE);
				this.layout = _layout;
				this.list = _list;
			}

			public int getCount() {
				return list.size();
			}

			public Object getItem(int position) {
				return list.get(position); 
			}

			public long getItemId(int position) {
				// The row id is just the position, so ids shift when a row is removed.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) { 

				// Reuses a recycled row when the list offers one and inflates a new one otherwise,
				// which is why both icon branches below always set an image.
				if ( convertView == null ) {
					convertView = inflater.inflate(layout, parent, false);
				}

				TextView txtReply = (TextView) convertView.findViewById(R.id.rp_reply); 
				txtReply.setText(list.get(position).getReply());

				TextView txtNick = (TextView) convertView.findViewById(R.id.rp_nick); 
				txtNick.setText(list.get(position).getNick());

				TextView txtCdate = (TextView) convertView.findViewById(R.id.rp_cdate); 
				txtCdate.setText(list.get(position).getCdate());
				// Only the viewer's own replies show the delete icon; the administrator can still
				// open the delete menu on replies that show the transparent one.
				if(!list.get(position).getEmail().equals(c_email))
				{
					ImageView imgBtn = (ImageView) convertView.findViewById(R.id.rp_btn);
					imgBtn.setImageResource(R.drawable.table_transparent);
				}
				else
				{
					ImageView imgBtn = (ImageView) convertView.findViewById(R.id.rp_btn);
					imgBtn.setImageResource(R.drawable.view_delete);
				}
				return convertView; 
			}
		}
}
