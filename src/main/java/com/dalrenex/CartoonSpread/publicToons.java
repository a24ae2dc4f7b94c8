/*
 * Shows a paged list of published cartoons fetched from a web service, and lets the user switch
 * between list kinds, search by title, open an item and step to its neighbours. onCreate reads the
 * list kind and the user from the launching Intent's extras and sends the first POST through
 * ViewList. Later pages come through load (or ProgressThread) and are appended by addList to the
 * same list the adapter shows. The field type picks the endpoint, the request keys and the row
 * layout. The fields page, totalCnt, pos_before and pos_next track paging and the currently opened
 * row. Results from the detail screen arrive in onActivityResult, which may fetch another page
 * before moving on.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of toons from server
 *
 */
public class publicToons extends Activity implements View.OnClickListener {

	private ListView d_List;
	/**
	 * Rows currently shown. The adapter holds this same list instance, so an add, remove or set
	 * followed by notifyDataSetChanged updates the screen. ViewList replaces it with a new list on
	 * every first-page load.
	 */
	private ArrayList<pubListItem> m_lst;
	private ProgressBar progressBar;
	private Button btnFoot;
	private RequestQueue queue;
	/**
	 * Latest page of rows fetched by load or ProgressThread, kept until addList turns it into
	 * items.
	 */
	private JSONArray mJsonArr;

	private ImageButton drawButton;
	private RelativeLayout searchButton;
	private RelativeLayout userButton;
	private RelativeLayout settingsButton;
	private Button seeNowButton;
	private Button seeHotButton;
	private Button seeBestButton;
	private Button seeFavsButton;
	private Button seeWorldButton;
	private Button seeMyButton;
	private Button seeRecommendButton;

	private pubListAdapter adapter = null;
	/**
	 * Number of pages loaded so far, at 10 rows per page. It advances only when a next-page
	 * response arrives. The rule that loaded rows equal page times 10 drives both footer removal
	 * and forward stepping.
	 */
	private int page;
	private int item_length = 1;
	/**
	 * Total row count the server reports for the current query. It decides whether the footer is
	 * added and when it is removed, and it caps forward stepping.
	 */
	private int totalCnt = 1;
	/**
	 * pos_before and pos_next sit one below and one above the index of the row opened in the
	 * detail screen, so that row is always pos_before + 1. Both move together when stepping back
	 * or forward.
	 */
	private int pos_before = 0;
	private int pos_next = 0;
	private EditText searchEditText;
	private Context thisContext;
	/**
	 * Current title filter. The search dialog sets it, later page requests reuse it, and choosing
	 * any tab clears it.
	 */
	private String txtSearch = "";
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase db = null;
	/**
	 * Parameters for the next-page request. load and ProgressThread read this field when the
	 * request body is built, so it must be filled before either is started.
	 */
	private Map<String, String> tmp_params;
	/**
	 * Endpoint for the current list kind. It switches to a per-type path for favoritelist and
	 * recommendlist, and to the test host when isTest is set.
	 */
	private String url = "http://www.toons.example/csweb/toons/search/";
	private TelephonyManager tm;
	private String title, type, email, c_email, locale, device, Iso;
	/**
	 * Overwritten from the launching extras in onCreate; here it is only passed on to other
	 * screens.
	 */
	private int ad_flag = 2;
	private int login_flag = 0;
	private boolean isTest;
	/**
	 * Set once the interstitial reports it has loaded. The Back key checks it to choose between
	 * showing the ad and finishing at once.
	 */
	private boolean loadedAd = false;
	/**
	 * Set when a forward step needs a page that is not loaded yet, so that load's response can
	 * replay the step after appending.
	 */
	private boolean nextAfterLoad = false;
	private InterstitialAd mInterstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publictoons);

		thisContext = getApplicationContext();
		queue = Volley.newRequestQueue(this);

		// The launching Intent must carry extras with at least type, or these reads throw. email
		// is read only for type email. Absent title, ad_flag, login_flag and isTest come back as
		// null, 0, 0 and false.
		Bundle bundle = this.getIntent().getExtras();
		c_email = bundle.getString("c_email");
		type = bundle.getString("type");
		AbstractMain.setupAppview("CartoonsList-" + type);
		if (type.equals("email")) {
			email = bundle.getString("email");
		}
		title = bundle.getString("title");
		ad_flag = bundle.getInt("ad_flag");
		login_flag = bundle.getInt("login_flag");
		isTest = bundle.getBoolean("isTest");
		// The test flag switches every endpoint built in this class to the test host.
		if (isTest) {
			url = "http://test.toons.example/csweb/toons/search/";
		}

		// Opened writable because a deletion result from the detail screen unpublishes the cartoon
		// locally through dbHelper.
		dbHelper = new DatabaseHelper(this);
		db = dbHelper.getWritableDatabase();

		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		drawButton = (ImageButton) findViewById(R.id.button_draw);
		drawButton.setOnClickListener(this);
		searchButton = (RelativeLayout) findViewById(R.id.button_search);
		searchButton.setOnClickListener(this);
		userButton = (RelativeLayout) findViewById(R.id.button_user);
		userButton.setOnClickListener(this);
		settingsButton = (RelativeLayout) findViewById(R.id.button_settings);
		settingsButton.setOnClickListener(this);

		seeNowButton = (Button) findViewById(R.id.button_see_now);
		seeNowButton.setOnClickListener(this);
		seeHotButton = (Button) findViewById(R.id.button_see_hot);
		seeHotButton.setOnClickListener(this);
		seeBestButton = (Button) findViewById(R.id.button_see_best);
		seeBestButton.setOnClickListener(this);
		seeFavsButton = (Button) findViewById(R.id.button_see_favs);
		seeFavsButton.setOnClickListener(this);
		seeWorldButton = (Button) findViewById(R.id.button_see_world);
		seeWorldButton.setOnClickListener(this);
		seeMyButton = (Button) findViewById(R.id.button_see_my);
		seeMyButton.setOnClickListener(this);
		seeRecommendButton = (Button) findViewById(R.id.button_see_recommend);
		seeRecommendButton.setOnClickListener(this);

		// The interstitial is requested now so it may be ready by the time the user presses Back.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		loadAd();

		// From here on thisContext is the Activity itself. The adapter and footer button created
		// in the ViewList callbacks therefore use the Activity rather than the application context
		// assigned above.
		thisContext = this;
		d_List = (ListView) findViewById(R.id.pub_list);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// country: network, then SIM, then default locale
		Iso = tm.getNetworkCountryIso();
		if (Iso.length() < 2) {
			Iso = tm.getSimCountryIso();
		}
		if (Iso.length() < 2) {
			Iso = Locale.getDefault().getCountry();
		}
		// Guarantees a two-character country value. When none of network, SIM or default locale
		// yields two characters, the literal 00 is sent.
		if (Iso.length() < 2) {
			Iso = "00";
		}
		device = tm.getDeviceId(); // 安卓机sim卡的IMEI
		// Stored in Locale.toString form, for example en_US. Its first two characters become the
		// language parameter for ranked lists.
		locale = String.valueOf(getResources().getConfiguration().locale);
		page = 1;

		// Built once here and handed to ViewList, whose request keeps a reference to this map.
		Map<String, String> params = new HashMap<String, String>();
		try {
			// Builds the first-page parameters from type. favoritelist and recommendlist use an
			// endpoint named after the type and send only c_email, with blank locale and country.
			// myemail lists the user's own items with orderby my. email lists another user's items
			// by cdate. Any other type is passed through as orderby, with language and country.
			// The footer handler, the search dialog and forward stepping repeat this mapping, so a
			// change here must be copied to all four.
			if (type.equals("favoritelist") || type.equals("recommendlist")) {
				url = "http://www.toons.example/csweb/toons/" + type + "/";
				if (isTest) {
					url = "http://test.toons.example/csweb/toons/" + type + "/";
				}
				params.put("c_email", c_email);
				params.put("locale", "");
				params.put("country", "");
			} else {
				params.put("title", "");
				params.put("nick", "");
				if (type.equals("myemail")) {
					params.put("email", c_email);
					params.put("orderby", "my");
					params.put("locale", "");
					params.put("country", "");
				} else if (type.equals("email")) {
					params.put("email", email);
					params.put("orderby", "cdate");
					params.put("locale", "");
					params.put("country", "");
				} else {
					params.put("email", "");
					params.put("orderby", type);
					// substring throws if the locale string is shorter than two characters. The
					// catch below then leaves the remaining keys unset, and the request goes out
					// with fewer parameters.
					params.put("locale", locale.substring(0, 2));
					params.put("country", Iso);
				}
			}
			params.put("category", "");
			params.put("comment", "");
			// Every list asks for page 1 with 10 rows per page, the size the paging arithmetic
			// elsewhere assumes.
			params.put("page", "1");
			params.put("interval", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}

		ViewList(params);
	}

	/**
	 * Loads the first page of the list
	 * */
	public void ViewList(final Map<String, String> params) {
		// Always restarts at page 1. The response replaces m_lst and the adapter instead of
		// appending. The spinner stays visible until a parsed response or the error listener hides
		// it.
		progressBar.setVisibility(View.VISIBLE);
		try {
			page = 1;
			queue.cancelAll(this);
			// The anonymous request captures params, so getParams below returns exactly the map
			// given to this call. load, by contrast, reads the shared tmp_params field.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.i("publicToons", "url: " + url);
							Log.i("publicToons", "params: " + params.toString());
							Log.i("publicToons", "toons list: " + response);
							try {
								// A response without result, totalCnt or rtnArray throws
								// JSONException, which is caught at the end; the previous list
								// stays on screen and the spinner keeps showing.
								JSONObject reader = new JSONObject(response);
								String result = reader.getString("result");
								totalCnt = reader.getInt("totalCnt");
								JSONArray jsonArr = reader
										.getJSONArray("rtnArray");
								m_lst = new ArrayList<publicToons.pubListItem>(
										jsonArr.length());
								// The user's own list uses its own row layout and reads the
								// hasNewReply and hasNewRecommend flags. Other lists read
								// cTimestamp instead and pass 0 for both flags.
								if (type.equals("myemail")) {
									adapter = new pubListAdapter(thisContext,
											R.layout.public_mytoons_row, m_lst);
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = jsonArr
												.getJSONObject(i);
										// If any key is missing, the catch rebuilds the item with
										// both new-activity flags set to 0. A key that is also
										// missing on that second read throws out of the whole
										// response handler.
										try {
											pubListItem item = new pubListItem(
													obj.getInt("toon_id"),
													obj.getString("title"),
													obj.getString("nick"),
													obj.getString("email"),
													obj.getInt("category"),
													obj.getInt("recommendCnt"),
													obj.getInt("replyCnt"),
													obj.getInt("viewCnt"),
													obj.getString("cdate"), "",
													obj.getString("comment"),
													obj.getString("locale"),
													obj.getString("toon01"),
													obj.getString("toon02"),
													obj.getString("toon03"),
													obj.getString("toon04"),
													obj.getInt("hasNewReply"),
													obj.getInt("hasNewRecommend"),
													obj.getString("pic_url"),
													obj.getString("pic_thumbnail"));
											m_lst.add(item);
										} catch (Exception e) {
											e.printStackTrace();
											pubListItem item = new pubListItem(
													obj.getInt("toon_id"),
													obj.getString("title"),
													obj.getString("nick"),
													obj.getString("email"),
													obj.getInt("category"),
													obj.getInt("recommendCnt"),
													obj.getInt("replyCnt"),
													obj.getInt("viewCnt"),
													obj.getString("cdate"),
													"", obj.getString("comment"),
													obj.getString("locale"),
													obj.getString("toon01"),
													obj.getString("toon02"),
													obj.getString("toon03"),
													obj.getString("toon04"),
													0, 0,
													obj.getString("pic_url"),
													obj.getString("pic_thumbnail"));
											m_lst.add(item);
										}
									}
								} else {
									adapter = new pubListAdapter(thisContext,
											R.layout.publictoons_row, m_lst);
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = jsonArr
												.getJSONObject(i);
										pubListItem item = new pubListItem(
												obj.getInt("toon_id"),
												obj.getString("title"),
												obj.getString("nick"),
												obj.getString("email"),
												obj.getInt("category"),
												obj.getInt("recommendCnt"),
												obj.getInt("replyCnt"),
												obj.getInt("viewCnt"),
												obj.getString("cdate"),
												obj.getString("cTimestamp"),
												obj.getString("comment"),
												obj.getString("locale"),
												obj.getString("toon01"),
												obj.getString("toon02"),
												obj.getString("toon03"),
												obj.getString("toon04"), 0, 0,
												obj.getString("pic_url"),
												obj.getString("pic_thumbnail"));
										m_lst.add(item);
									}
								}
								// A footer is added only when more than one page exists. For
								// example, totalCnt 25 means pages of 10, 10 and 5, while totalCnt
								// 10 fits on the first page. It is added before setAdapter below
								// because older ListView versions accept footers only before an
								// adapter is set.
								if (totalCnt > 10) {
									btnFoot = new Button(thisContext);
									btnFoot.setBackgroundColor(Color.argb(0, 0,
											0, 0));
									btnFoot.setBackgroundResource(R.drawable.list_item);
									// Height is one tenth of the screen height in pixels.
									btnFoot.setHeight(getResources()
											.getDisplayMetrics().heightPixels / 10);
									btnFoot.setText(getString(R.string.view_more));
									d_List.addFooterView(btnFoot);
									// Loads the next page. page is raised only to write the page
									// parameter and is then restored, because load's response
									// raises it again once the rows arrive. For example, with page
									// 1 the request asks for page 2, and page reads 2 only after
									// the response handler runs.
									btnFoot.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											tmp_params = new HashMap<String, String>();
											page++;
											try {
												if (type.equals("favoritelist")
														|| type.equals("recommendlist")) {
													url = "http://www.toons.example/csweb/toons/"
															+ type
															+ "/";
													if (isTest) {
														url = "http://test.toons.example/csweb/toons/"
																+ type
																+ "/";
													}
													tmp_params.put("c_email", c_email);
													tmp_params.put("locale", "");
													tmp_params.put("country", "");
												} else {
													tmp_params.put("nick", "");
													if (type.equals("myemail")) {
														tmp_params.put("email", c_email);
														tmp_params.put("orderby", "my");
														tmp_params.put("locale", "");
														tmp_params.put("country", "");
													} else if (type.equals("email")) {
														tmp_params.put("email", email);
														tmp_params.put("orderby", "cdate");
														tmp_params.put("locale", "");
														tmp_params.put("country", "");
													} else {
														tmp_params.put("email", "");
														tmp_params.put("orderby", type);
														tmp_params.put("locale", locale.substring(0, 2));
														tmp_params.put("country", Iso);
													}
												}
												// Carries the current search text so later pages
												// stay filtered by the same title.
												tmp_params.put("title", txtSearch);
												tmp_params.put("comment", "");
												tmp_params.put("page", String.valueOf(page));
												tmp_params.put("interval", "10");
											} catch (Exception e) {
												e.printStackTrace();
											}
											page--;

											progressBar.setVisibility(View.VISIBLE);
											load();
										}
									});
								}
								// Even an empty result sets the new adapter, so the previous rows
								// disappear. Only a non-empty list also gets filtering, focusable
								// items and single choice.
								if (!m_lst.isEmpty()) {
									d_List.setAdapter(adapter); // 指定需要显示的数据
									d_List.setTextFilterEnabled(true); // 用户键盘输入值筛选
									d_List.setItemsCanFocus(true);
									d_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
								} else {
									d_List.setAdapter(adapter);
								}

								// Records the neighbours of the tapped row so onActivityResult can
								// step back and forward from it. For example, tapping position 3
								// sets pos_before 2 and pos_next 4.
								d_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										pos_before = position - 1;
										pos_next = position + 1;
										viewToon(m_lst.get(position).getToonId(),
												m_lst.get(position).getTitle(),
												m_lst.get(position).getNick(),
												m_lst.get(position).getEmail(),
												m_lst.get(position).getCategory(),
												m_lst.get(position).getRecommendCnt(),
												m_lst.get(position).getReplyCnt(),
												m_lst.get(position).getViewCnt(),
												m_lst.get(position).getCdate(),
												m_lst.get(position).getComment(),
												m_lst.get(position).getToon01(),
												m_lst.get(position).getToon02(),
												m_lst.get(position).getToon03(),
												m_lst.get(position).getToon04(),
												m_lst.get(position).getPicUrl(),
												m_lst.get(position).getPicThumbnail());
										view.invalidate();
									}
								});
								progressBar.setVisibility(View.GONE);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							progressBar.setVisibility(View.GONE);
							Log.e("publicToons", error.toString());
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return params;
				}
			};
			// Each attempt may wait 15 seconds before Volley's default retry count and backoff
			// apply.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			queue.add(stringRequest);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.poorconnection),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends the next page of results to the list
	 */
	public void addList() {
		// Converts mJsonArr, filled by load or ProgressThread just before, into items appended to
		// m_lst, picking keys by the same type rule as ViewList. It must run after page has been
		// advanced for the fetched page.
		try {
			ArrayList<pubListItem> tmp_lst = new ArrayList<pubListItem>();

			if (type.equals("myemail")) {
				for (int i = 0; i < mJsonArr.length(); i++) {
					JSONObject obj = mJsonArr.getJSONObject(i);
					pubListItem item = new pubListItem(obj.getInt("toon_id"),
							obj.getString("title"), obj.getString("nick"),
							obj.getString("email"), obj.getInt("category"),
							obj.getInt("recommendCnt"), obj.getInt("replyCnt"),
							obj.getInt("viewCnt"), obj.getString("cdate"), "",
							obj.getString("comment"), obj.getString("locale"),
							obj.getString("toon01"), obj.getString("toon02"),
							obj.getString("toon03"), obj.getString("toon04"),
							obj.getInt("hasNewReply"),
							obj.getInt("hasNewRecommend"),
							obj.getString("pic_url"),
							obj.getString("pic_thumbnail"));
					m_lst.add(item);
				}
			} else {
				for (int i = 0; i < mJsonArr.length(); i++) {
					JSONObject obj = mJsonArr.getJSONObject(i);
					pubListItem item = new pubListItem(obj.getInt("toon_id"),
							obj.getString("title"), obj.getString("nick"),
							obj.getString("email"), obj.getInt("category"),
							obj.getInt("recommendCnt"), obj.getInt("replyCnt"),
							obj.getInt("viewCnt"), obj.getString("cdate"),
							obj.getString("cTimestamp"),
							obj.getString("comment"), obj.getString("locale"),
							obj.getString("toon01"), obj.getString("toon02"),
							obj.getString("toon03"), obj.getString("toon04"), 0, 0,
							obj.getString("pic_url"),
							obj.getString("pic_thumbnail"));
					m_lst.add(item);
				}
			}
			// Removes the footer once the last page is loaded, where the page count is (totalCnt -
			// 1) / 10 + 1. For example, totalCnt 25 and 30 both give 3, so the footer goes when
			// page reaches 3, while totalCnt 31 gives 4.
			if ((totalCnt - 1) / 10 + 1 == page) {
				d_List.removeFooterView(btnFoot);
				btnFoot = null;
			}
			// The adapter wraps m_lst itself, so this call is enough to show the appended rows.
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			Toast.makeText(this, getString(R.string.poorconnection),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the row last opened in the detail screen, which sits at pos_before + 1, and
	 * refreshes the list. pos_before and pos_next are left unchanged.
	 */
	public void deleteToon() {
		m_lst.remove(pos_before + 1);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the toon in publicView
	 */
	public void viewToon(int toon_id, String title, String nick,
			String email, int cate, int rc_cnt, int rp_cnt, int vw_cnt,
			String cdate, String comment, String toon01, String toon02,
			String toon03, String toon04, String pic_url, String pic_thumbnail) {
		// Passes the row's fields to publicView and waits for its result under request code 701.
		// onActivityResult reacts to the result code returned, not to this request code.
		Intent intent_pubview = new Intent(this,
				com.dalrenex.CartoonSpread.publicView.class);
		intent_pubview.putExtra("login_flag", login_flag);
		intent_pubview.putExtra("toon_id", toon_id);
		intent_pubview.putExtra("title", title);
		intent_pubview.putExtra("nick", nick);
		intent_pubview.putExtra("email", email);
		intent_pubview.putExtra("cate", cate);
		intent_pubview.putExtra("rc_cnt", rc_cnt);
		intent_pubview.putExtra("rp_cnt", rp_cnt);
		intent_pubview.putExtra("vw_cnt", vw_cnt);
		intent_pubview.putExtra("cdate", cdate);
		intent_pubview.putExtra("comment", comment);
		intent_pubview.putExtra("toon01", toon01);
		intent_pubview.putExtra("toon02", toon02);
		intent_pubview.putExtra("toon03", toon03);
		intent_pubview.putExtra("toon04", toon04);
		intent_pubview.putExtra("c_email", c_email);
		intent_pubview.putExtra("pic_url", pic_url);
		intent_pubview.putExtra("pic_thumbnail", pic_thumbnail);
		intent_pubview.putExtra("isNoti", false);
		intent_pubview.putExtra("isTest", isTest);
		startActivityForResult(intent_pubview, 701);
	}

	/**
	 * Greys every tab label. The click handler then blackens the chosen tab, so a single tab
	 * appears selected.
	 */
	private void setAllTextNormal() {
		seeNowButton.setTextColor(Color.parseColor("#999999"));
		seeHotButton.setTextColor(Color.parseColor("#999999"));
		seeBestButton.setTextColor(Color.parseColor("#999999"));
		seeFavsButton.setTextColor(Color.parseColor("#999999"));
		seeWorldButton.setTextColor(Color.parseColor("#999999"));
		seeMyButton.setTextColor(Color.parseColor("#999999"));
		seeRecommendButton.setTextColor(Color.parseColor("#999999"));
	}

	/**
	 * Opens the login screen under request code 773. onActivityResult checks no request codes, so
	 * only the result code the login screen returns matters.
	 */
	public void goLogin() {
		Intent intent_login = new Intent(this, LoginActivity.class);
		intent_login.putExtra("isTest", isTest);
		startActivityForResult(intent_login, 773);
	}

	@Override
	public void onClick(View v) {
		// These are separate if checks rather than else-if. Each view matches at most one branch,
		// so only one branch runs per click.
		if (v == drawButton) {
			Intent intent_draw = new Intent(this,
					com.dalrenex.CartoonSpread.drawCartoon.class);
			intent_draw.putExtra("c_email", c_email);
			intent_draw.putExtra("upload_server", MainActivity.upload_server);
			intent_draw.putExtra("login_flag", login_flag);
			intent_draw.putExtra("ad_flag", ad_flag);
			intent_draw.putExtra("isTest", isTest);
			startActivityForResult(intent_draw, 33);
		}
		if (v == userButton) {
			Intent intent_my = new Intent(this,
					com.dalrenex.CartoonSpread.myCartoons.class);
			intent_my.putExtra("c_email", c_email);
			intent_my.putExtra("login_flag", login_flag);
			intent_my.putExtra("ad_flag", ad_flag);
			intent_my.putExtra("upload_server", MainActivity.upload_server);
			intent_my.putExtra("isTest", isTest);
			startActivityForResult(intent_my, 55);
		}
		if (v == settingsButton) {
			Intent intent_set = new Intent(this,
					com.dalrenex.CartoonSpread.Settings.class);
			intent_set.putExtra("c_email", c_email);
			intent_set.putExtra("login_flag", login_flag);
			intent_set.putExtra("ad_flag", ad_flag);
			intent_set.putExtra("isTest", isTest);
			startActivityForResult(intent_set, 77);
		}

		// Each list tab follows the same sequence: point url at the search endpoint, set type,
		// highlight the tab, drop the old list's footer, reset page and the search text, then load
		// page 1 with type as orderby. The footer is removed before ViewList because ViewList adds
		// a new one for the new result when it is needed.
		if (v == seeNowButton) {
			url = "http://www.toons.example/csweb/toons/search/";
			if (isTest) {
				url = "http://test.toons.example/csweb/toons/search/";
			}
			type = "seenow";
			setAllTextNormal();
			((Button) v).setTextColor(Color.BLACK);

			d_List.removeFooterView(btnFoot);
			btnFoot = null;
			page = 1;
			txtSearch = "";
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("title", "");
				params.put("nick", "");
				params.put("email", "");
				params.put("orderby", type);
				params.put("locale", locale.substring(0, 2));
				params.put("country", Iso);
				params.put("category", "");
				params.put("comment", "");
				params.put("page", "1");
				params.put("interval", "10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			ViewList(params);
		}
		if (v == seeHotButton) {
			url = "http://www.toons.example/csweb/toons/search/";
			if (isTest) {
				url = "http://test.toons.example/csweb/toons/search/";
			}
			type = "hot";
			setAllTextNormal();
			((Button) v).setTextColor(Color.BLACK);

			d_List.removeFooterView(btnFoot);
			btnFoot = null;
			page = 1;
			txtSearch = "";
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("title", "");
				params.put("nick", "");
				params.put("email", "");
				params.put("orderby", type);
				params.put("locale", locale.substring(0, 2));
				params.put("country", Iso);
				params.put("category", "");
				params.put("comment", "");
				params.put("page", "1");
				params.put("interval", "10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			ViewList(params);
		}
		if (v == seeBestButton) {
			url = "http://www.toons.example/csweb/toons/search/";
			if (isTest) {
				url = "http://test.toons.example/csweb/toons/search/";
			}
			type = "best";
			setAllTextNormal();
			((Button) v).setTextColor(Color.BLACK);

			d_List.removeFooterView(btnFoot);
			btnFoot = null;
			page = 1;
			txtSearch = "";
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("title", "");
				params.put("nick", "");
				params.put("email", "");
				params.put("orderby", type);
				params.put("locale", locale.substring(0, 2));
				params.put("country", Iso);
				params.put("category", "");
				params.put("comment", "");
				params.put("page", "1");
				params.put("interval", "10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			ViewList(params);
		}
		// Favourites, recommendations and the user's own list need a login. With login_flag 0, a
		// dialog offers the login screen instead of changing the list, and the current tab and
		// type stay as they were.
		if (v == seeFavsButton) {
			if (login_flag == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loginfirst))
						.setTitle(getString(R.string.recommend))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										goLogin();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				type = "favoritelist";
				setAllTextNormal();
				((Button) v).setTextColor(Color.BLACK);

				d_List.removeFooterView(btnFoot);
				btnFoot = null;
				page = 1;
				txtSearch = "";
				Map<String, String> params = new HashMap<String, String>();
				try {
					// These two kinds use an endpoint named after the type and send c_email in
					// place of orderby, title, nick and email.
					url = "http://www.toons.example/csweb/toons/" + type + "/";
					if (isTest) {
						url = "http://test.toons.example/csweb/toons/" + type
								+ "/";
					}
					params.put("c_email", c_email);
					params.put("locale", "");
					params.put("country", "");
					params.put("category", "");
					params.put("comment", "");
					params.put("page", "1");
					params.put("interval", "10");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewList(params);
			}
		}
		if (v == seeWorldButton) {
			url = "http://www.toons.example/csweb/toons/search/";
			if (isTest) {
				url = "http://test.toons.example/csweb/toons/search/";
			}
			type = "csworld";
			setAllTextNormal();
			((Button) v).setTextColor(Color.BLACK);

			d_List.removeFooterView(btnFoot);
			btnFoot = null;
			page = 1;
			txtSearch = "";
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("title", "");
				params.put("nick", "");
				params.put("email", "");
				params.put("orderby", type);
				params.put("locale", locale.substring(0, 2));
				params.put("country", Iso);
				params.put("category", "");
				params.put("comment", "");
				params.put("page", "1");
				params.put("interval", "10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			ViewList(params);
		}
		if (v == seeRecommendButton) {
			if (login_flag == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loginfirst))
						.setTitle(getString(R.string.recommend))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										goLogin();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				type = "recommendlist";
				setAllTextNormal();
				((Button) v).setTextColor(Color.BLACK);

				d_List.removeFooterView(btnFoot);
				btnFoot = null;
				page = 1;
				txtSearch = "";
				Map<String, String> params = new HashMap<String, String>();
				try {
					url = "http://www.toons.example/csweb/toons/" + type + "/";
					if (isTest) {
						url = "http://test.toons.example/csweb/toons/" + type
								+ "/";
					}
					params.put("c_email", c_email);
					params.put("locale", "");
					params.put("country", "");
					params.put("category", "");
					params.put("comment", "");
					params.put("page", "1");
					params.put("interval", "10");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewList(params);
			}
		}
		if (v == seeMyButton) {
			if (login_flag == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.loginfirst))
						.setTitle(getString(R.string.recommend))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										goLogin();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The user's own list goes through the search endpoint with email set to the
				// signed-in address and orderby my. Its rows then use the my-toons layout, with
				// privacy and new-activity marks.
				url = "http://www.toons.example/csweb/toons/search/";
				if (isTest) {
					url = "http://test.toons.example/csweb/toons/search/";
				}
				type = "myemail";
				setAllTextNormal();
				((Button) v).setTextColor(Color.BLACK);

				d_List.removeFooterView(btnFoot);
				btnFoot = null;
				page = 1;
				txtSearch = "";
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("title", "");
					params.put("nick", "");
					params.put("email", c_email);
					params.put("orderby", "my");
					params.put("locale", "");
					params.put("country", "");
					params.put("category", "");
					params.put("comment", "");
					params.put("page", "1");
					params.put("interval", "10");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewList(params);
			}
		}
		if (v == searchButton) {
			search();
		}
	}

	/**
	 * Search toons by title
	 */
	private void search() {
		// A new EditText is made for each dialog, so each dialog gets a view that has no existing
		// parent.
		searchEditText = null;
		searchEditText = new EditText(publicToons.this);

		AlertDialog.Builder ad = new AlertDialog.Builder(publicToons.this);
		ad.setView(searchEditText)
				.setTitle(getString(R.string.search))
				.setPositiveButton(getString(R.string.search),
						new DialogInterface.OnClickListener() {
							// Searches within the current list kind. It uses the same type mapping
							// as onCreate, plus title set to the typed text. The text is kept in
							// txtSearch so later pages stay filtered, and ViewList resets page to
							// 1.
							public void onClick(DialogInterface dialog, int id) {
								AbstractMain.setupEvent("Cartoon", "Search", "");

								d_List.removeFooterView(btnFoot);
								btnFoot = null;
								txtSearch = String.valueOf(searchEditText.getText());
								Map<String, String> params = new HashMap<String, String>();
								try {
									if (type.equals("favoritelist") || type.equals("recommendlist")) {
										url = "http://www.toons.example/csweb/toons/" + type + "/";
										if (isTest) {
											url = "http://test.toons.example/csweb/toons/" + type + "/";
										}
										params.put("c_email", c_email);
										params.put("locale", "");
										params.put("country", "");
									} else {
										params.put("nick", "");
										if (type.equals("myemail")) {
											params.put("email", c_email);
											params.put("orderby", "my");
											params.put("locale", "");
											params.put("country", "");
										}else if (type.equals("email")) {
											params.put("email", email);
											params.put("orderby", "cdate");
											params.put("locale", "");
											params.put("country", "");
										}else {
											params.put("email", "");
											params.put("orderby", type);
											params.put("locale", locale.substring(0, 2));
											params.put("country", Iso);
										}
									}
									params.put("title", txtSearch);
									params.put("comment", "");
									params.put("page", "1");
									params.put("interval", "10");
								} catch (Exception e) {
									e.printStackTrace();
								}

								ViewList(params);
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
		AlertDialog alert = ad.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches key on resultCode only, and all of them take pos_before + 1 as the index of the
		// row that was open. Result 555 is passed on to this screen's own caller, and this screen
		// closes too.
		if (resultCode == 555) {
			setResult(555);
			finish();
		}
		// The id is read before deleteToon removes the row, because removal shifts later rows down
		// one place. The local database is then updated for that id.
		if (resultCode == 888) {
			int delete_id = m_lst.get(pos_before + 1).getToonId();
			deleteToon();
			dbHelper.unpublishCartoon(db, delete_id);
		}
		// Replaces the open row with a copy carrying the recommend and reply counts returned in
		// data, keeping every other field. data must hold extras here.
		if (resultCode == 234) {
			Bundle bd = data.getExtras();
			m_lst.set(
					(pos_before + 1),
					new pubListItem(m_lst.get(pos_before + 1).getToonId(),
							m_lst.get(pos_before + 1).getTitle(),
							m_lst.get(pos_before + 1).getNick(),
							m_lst.get(pos_before + 1).getEmail(),
							m_lst.get(pos_before + 1).getCategory(), bd
									.getInt("rc_cnt"), bd.getInt("rp_cnt"),
							m_lst.get(pos_before + 1).getViewCnt(),
							m_lst.get(pos_before + 1).getCdate(), m_lst
									.get(pos_before + 1).getCTimestamp(),
							m_lst.get(pos_before + 1).getComment(), m_lst
									.get(pos_before + 1).getLocale(), m_lst
									.get(pos_before + 1).getToon01(), m_lst
									.get(pos_before + 1).getToon02(), m_lst
									.get(pos_before + 1).getToon03(), m_lst
									.get(pos_before + 1).getToon04(), m_lst
									.get(pos_before + 1).getHasNewReply(),
							m_lst.get(pos_before + 1).getHasNewRecommend(),
							m_lst.get(pos_before + 1).getPicUrl(),
							m_lst.get(pos_before + 1).getPicThumbnail()));

			adapter.notifyDataSetChanged();
		}
		if (resultCode == 221) { // return from publicView, click back
			// Stepping back: pos_before below 0 means the open row was the first one. Otherwise
			// both markers move down and the new open row is shown. For example, from row 3
			// (pos_before 2, pos_next 4) the markers become 1 and 3, and row 2 opens.
			if (pos_before < 0) {
				Toast.makeText(this, "This is the last toon.",
						Toast.LENGTH_LONG).show();
			} else {
				pos_before--;
				pos_next--;
				viewToon(m_lst.get(pos_before + 1).getToonId(),
						m_lst.get(pos_before + 1).getTitle(),
						m_lst.get(pos_before + 1).getNick(),
						m_lst.get(pos_before + 1).getEmail(),
						m_lst.get(pos_before + 1).getCategory(),
						m_lst.get(pos_before + 1).getRecommendCnt(),
						m_lst.get(pos_before + 1).getReplyCnt(), m_lst
								.get(pos_before + 1).getViewCnt(),
						m_lst.get(pos_before + 1).getCdate(),
						m_lst.get(pos_before + 1).getComment(),
						m_lst.get(pos_before + 1).getToon01(),
						m_lst.get(pos_before + 1).getToon02(),
						m_lst.get(pos_before + 1).getToon03(),
						m_lst.get(pos_before + 1).getToon04(),
						m_lst.get(pos_before + 1).getPicUrl(),
						m_lst.get(pos_before + 1).getPicThumbnail());
			}
		}
		if (resultCode == 223) { // return from publicView, click next
			// Stepping forward stops once pos_next passes the last index the server reported. For
			// example, totalCnt 25 allows pos_next up to 24.
			if (pos_next > totalCnt - 1) {
				Toast.makeText(this, "This is the first toon.",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// Loaded rows equal page * 10, so a pos_next equal to that means the next row
					// is on a page not yet loaded. The page parameter is built as in the footer
					// handler, nextAfterLoad is set and load is started; its response appends the
					// page and calls this method again with 223. For example, with page 1 and row
					// 9 open, pos_next 10 loads page 2. On re-entry page is 2, 10 no longer
					// matches 20, and row 10 opens.
					if (pos_next == page * 10) {
						tmp_params = new HashMap<String, String>();
						page++;
						try {
							if (type.equals("favoritelist")
									|| type.equals("recommendlist")) {
								url = "http://www.toons.example/csweb/toons/"
										+ type + "/";
								if (isTest) {
									url = "http://test.toons.example/csweb/toons/"
											+ type + "/";
								}
								tmp_params.put("c_email", c_email);
								tmp_params.put("locale", "");
								tmp_params.put("country", "");
							} else {
								tmp_params.put("nick", "");
								if (type.equals("myemail")) {
									tmp_params.put("email", c_email);
									tmp_params.put("orderby", "my");
									tmp_params.put("locale", "");
									tmp_params.put("country", "");
								}else if (type.equals("email")) {
									tmp_params.put("email", email);
									tmp_params.put("orderby", "cdate");
									tmp_params.put("locale", "");
									tmp_params.put("country", "");
								}else {
									tmp_params.put("email", "");
									tmp_params.put("orderby", type);
									tmp_params.put("locale", locale.substring(0, 2));
									tmp_params.put("country", Iso);
								}
							}
							tmp_params.put("title", txtSearch);
							tmp_params.put("comment", "");
							tmp_params.put("page", String.valueOf(page));
							tmp_params.put("interval", "10");
						} catch (Exception e) {
							e.printStackTrace();
						}
						page--;
						
						progressBar.setVisibility(View.VISIBLE);
						nextAfterLoad = true;
						load();
						return;
					}

					// Both markers move up one, so pos_next - 1 is now the new open row.
					pos_next++;
					pos_before++;

					viewToon(m_lst.get(pos_next - 1).getToonId(),
							m_lst.get(pos_next - 1).getTitle(),
							m_lst.get(pos_next - 1).getNick(),
							m_lst.get(pos_next - 1).getEmail(),
							m_lst.get(pos_next - 1).getCategory(),
							m_lst.get(pos_next - 1).getRecommendCnt(),
							m_lst.get(pos_next - 1).getReplyCnt(),
							m_lst.get(pos_next - 1).getViewCnt(),
							m_lst.get(pos_next - 1).getCdate(),
							m_lst.get(pos_next - 1).getComment(),
							m_lst.get(pos_next - 1).getToon01(),
							m_lst.get(pos_next - 1).getToon02(),
							m_lst.get(pos_next - 1).getToon03(),
							m_lst.get(pos_next - 1).getToon04(),
							m_lst.get(pos_next - 1).getPicUrl(),
							m_lst.get(pos_next - 1).getPicThumbnail());
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.poorconnection),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * ProgressDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every id gets a translucent dialog with the progress layout. Only id 0 also starts a
		// ProgressThread, and cancelling that dialog interrupts the thread and drops it.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.setCancelable(true);
		switch (id) {
		case 0:
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (progressThread != null && progressThread.isAlive()) {
						progressThread.interrupt();
						progressThread = null;
					}
				}
			});
			progressThread = new ProgressThread(handler);
			progressThread.start();
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * Started by dialog 0 and interrupted on cancel or in onDestroy.
	 */
	private ProgressThread progressThread;

	/**
	 * The Handler is created during construction of the Activity, so messages are handled on the
	 * main thread. addList therefore touches the list and views there, after which dialog 0 is
	 * closed and discarded.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			addList();

			dismissDialog(0);
			removeDialog(0);
		}
	};

	// queues the next-page request until a response arrives
	private class ProgressThread extends Thread {
		private Handler mHandler;
		/**
		 * Counts failed enqueue attempts; 4 ends the loop, and the response listener also writes 4
		 * to stop it.
		 */
		private int retry_cnt = 0;

		ProgressThread(Handler h) {
			mHandler = h;
		}

		/**
		 * Each pass of the loop enqueues a request for tmp_params. The loop ends when a response
		 * with result 1 stores the page, advances page, messages the handler and sets retry_cnt to
		 * 4. It also ends after four passes in which enqueueing threw, each followed by a 500 ms
		 * pause.
		 */
		public void run() {
			while (retry_cnt != 4) {
				try {
					StringRequest stringRequest = new StringRequest(
							Request.Method.POST, url, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										JSONObject reader = new JSONObject(
												response);
										String result = reader
												.getString("result");
										if (result.equals("1")) {
											mJsonArr = reader
													.getJSONArray("rtnArray");
											page++;
											Message msg = mHandler
													.obtainMessage();
											mHandler.sendMessage(msg);
											retry_cnt = 4;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Log.i("publicToons", tmp_params.toString());
							return tmp_params;
						}
					};
					queue.add(stringRequest);
				} catch (Exception e) {
					e.printStackTrace();
					retry_cnt++;
					try {
						Thread.sleep(500);
					} catch (Exception es) {
						es.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Loads the next page from the server
	 * */
	void load() {
		try {
			// Sends the request for tmp_params, which the caller must fill first. On result 1 the
			// page is stored, page is advanced and addList appends the rows. A pending forward
			// step is then replayed through onActivityResult with result code 223. The flag is
			// cleared before the replay, so the replay can set it again if it needs yet another
			// page. A result other than 1 leaves the spinner showing.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject reader = new JSONObject(response);
								String result = reader.getString("result");
								if (result.equals("1")) {
									mJsonArr = reader.getJSONArray("rtnArray");
									page++;
									addList();
									if (nextAfterLoad) {
										nextAfterLoad = false;
										onActivityResult(701, 223, null);
									}

									progressBar.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed fetch cancels any pending forward step, so a later load
							// does not open a row on its own.
							nextAfterLoad = false;
							progressBar.setVisibility(View.GONE);
							Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Log.i("publicToons", tmp_params.toString());
					return tmp_params;
				}
			};
			// Volley builds the body from getParams when it sends, so tmp_params must stay as set
			// until this request goes out.
			queue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On "Back", show the interstitial ad if loaded, otherwise finish
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Back is consumed on both key down and key up but acted on only at key down, so one press
		// triggers one action. With an ad loaded, finishing waits for onAdClosed; otherwise result
		// 999 is returned at once.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				if (loadedAd) {
					showInterstitialAd();
				} else {
					setResult(999);
					finish();
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(e);
	}

	/**
	 * The listener is registered before loading so the loaded callback is not missed. When the ad
	 * is closed after Back, the screen returns 999 and finishes, the same outcome as Back without
	 * an ad.
	 */
	private void loadAd() {
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		AdRequest adRequest = adRequestBuilder.build();
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				// loadedAd becomes true only when isLoaded confirms it, and nothing here resets
				// it.
				if (mInterstitialAd.isLoaded()) {
					loadedAd = true;
				}
			}

			public void onAdClosed() {
				setResult(999);
				finish();
			}
		});
		mInterstitialAd.loadAd(adRequest);
	}

	public void showInterstitialAd() {
		mInterstitialAd.show();
	}

	/**
	 * Stops the request queue and the helper thread before the fields their callbacks read are
	 * cleared. The database is closed before its helper.
	 */
	public void onDestroy() {
		queue.stop();
		if (progressThread != null && progressThread.isAlive()) {
			progressThread.interrupt();
			progressThread = null;
		}
		db.close();
		dbHelper.close();
		d_List = null;
		m_lst = null;

		page = 0;
		pos_next = 0;
		pos_before = 0;
		totalCnt = 0;
		item_length = 0;
		thisContext = null;
		searchButton = null;
		txtSearch = null;
		db = null;
		dbHelper = null;

		btnFoot = null;
		url = null;
		tm = null;
		title = null;
		type = null;
		c_email = null;
		locale = null;
		device = null;
		Iso = null;
		adapter = null;
		super.onDestroy();
		System.gc();
	}

	/**
	 * The public List row
	 */
	private class pubListAdapter extends BaseAdapter {
		/**
		 * The same instance as m_lst when built by ViewList, so changes made through m_lst appear
		 * after notifyDataSetChanged.
		 */
		private ArrayList<pubListItem> list;
		private LayoutInflater inflater;
		private int layout;

		public pubListAdapter(Context _context, int _layout,
				ArrayList<pubListItem> _list) {
			inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = _layout;
			this.list = _list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int index) {
			return list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertview, ViewGroup parent) {
			View v;

			// The row layout follows the current type at draw time, not the layout passed to the
			// constructor. A new row view is inflated on every call, and convertview is not
			// reused.
			if (type.equals("myemail")) {
				v = inflater.inflate(R.layout.public_mytoons_row, parent, false);
				// Category 0 marks a row as private here: the counters and their labels are
				// blanked and the private label is shown. Otherwise the counts appear, in blue
				// when the matching new-activity flag is 1.
				if (list.get(index).getCategory() == 0) {
					((TextView) v.findViewById(R.id.txt_reply)).setText("");
					((TextView) v.findViewById(R.id.txt_recommend)).setText("");
					((TextView) v.findViewById(R.id.rc_cnt)).setText("");
					((TextView) v.findViewById(R.id.rp_cnt)).setText("");
					((TextView) v.findViewById(R.id.txt_private)).setText(getString(R.string.private1));
					((TextView) v.findViewById(R.id.pub_title)).setText(list.get(index).getTitle());
					((TextView) v.findViewById(R.id.pub_date)).setText(list.get(index).getCdate());
				} else {
					((TextView) v.findViewById(R.id.txt_reply)).setText(getString(R.string.reply));
					((TextView) v.findViewById(R.id.txt_recommend)).setText(getString(R.string.recom));
					((TextView) v.findViewById(R.id.txt_private)).setText("");
					((TextView) v.findViewById(R.id.rp_cnt)).setText(String.valueOf(list.get(index).getReplyCnt()));
					((TextView) v.findViewById(R.id.rc_cnt)).setText(String.valueOf(list.get(index).getRecommendCnt()));
					((TextView) v.findViewById(R.id.pub_title)).setText(list.get(index).getTitle());
					((TextView) v.findViewById(R.id.pub_date)).setText(list.get(index).getCdate());

					if (list.get(index).getHasNewReply() == 1) {
						((TextView) v.findViewById(R.id.rp_cnt)).setTextColor(Color.BLUE);
					}else{
						((TextView) v.findViewById(R.id.rp_cnt)).setTextColor(Color.BLACK);
					}
					if (list.get(index).getHasNewRecommend() == 1) {
						((TextView) v.findViewById(R.id.rc_cnt)).setTextColor(Color.BLUE);
					}else{
						((TextView) v.findViewById(R.id.rc_cnt)).setTextColor(Color.BLACK);
					}
				}
			} else {
				v = inflater.inflate(R.layout.publictoons_row, parent, false);
				// A reply count of 0 shows nothing; for example, 4 shows (4).
				if (list.get(index).getReplyCnt() == 0) {
					((TextView) v.findViewById(R.id.pub_reply)).setText("");
				} else {
					((TextView) v.findViewById(R.id.pub_reply)).setText("(" + list.get(index).getReplyCnt() + ")");
				}
				((TextView) v.findViewById(R.id.pub_title)).setText(list.get(index).getTitle());
				((TextView) v.findViewById(R.id.pub_nick)).setText(list.get(index).getNick());

				try {
					// cTimestamp is parsed as elapsed seconds, matching the 60, 3600, 86400 and
					// 172800 steps. Above 172800 it shows the trimmed date, above 86400 a one-day
					// label, above 3600 whole hours and above 60 whole minutes. Anything else
					// shows seconds. For example, 7300 gives 2 with the plural hours label and
					// 5000 gives 1 with the singular label. A value that is not an integer throws
					// and leaves the layout's default text.
					int tmpstamp = Integer.parseInt(list.get(index).getCTimestamp());
					if (tmpstamp > 172800) {
						((TextView) v.findViewById(R.id.pub_date)).setText(list.get(index).getCdate());
					} else if (tmpstamp > 86400) {
						((TextView) v.findViewById(R.id.pub_date)).setText(getString(R.string.onedayago));
					} else if (tmpstamp > 3600) {
						if (tmpstamp / 3600 == 1) {
							((TextView) v.findViewById(R.id.pub_date)).setText(tmpstamp / 3600 + getString(R.string.hourago));
						} else {
							((TextView) v.findViewById(R.id.pub_date)).setText(tmpstamp / 3600 + getString(R.string.hoursago));
						}
					} else if (tmpstamp > 60) {
						if (tmpstamp / 60 == 1) {
							((TextView) v.findViewById(R.id.pub_date)).setText(tmpstamp / 60 + getString(R.string.minago));
						} else {
							((TextView) v.findViewById(R.id.pub_date)).setText(tmpstamp / 60 + getString(R.string.minsago));
						}
					} else if (tmpstamp == 1) {
						((TextView) v.findViewById(R.id.pub_date)).setText(tmpstamp + getString(R.string.secondago));
					} else {
						((TextView) v.findViewById(R.id.pub_date)).setText(tmpstamp + getString(R.string.secondsago));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Picks one of twenty bean images in steps of five recommendations. 5 to 9 gives
				// bean01, each further 5 moves to the next image, and 100 or more gives bean20.
				// For example, 37 gives bean07. Below 5 the image is made transparent.
				if (list.get(index).getRecommendCnt() >= 100) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean20);
				} else if (list.get(index).getRecommendCnt() >= 95) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean19);
				} else if (list.get(index).getRecommendCnt() >= 90) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean18);
				} else if (list.get(index).getRecommendCnt() >= 85) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean17);
				} else if (list.get(index).getRecommendCnt() >= 80) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean16);
				} else if (list.get(index).getRecommendCnt() >= 75) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean15);
				} else if (list.get(index).getRecommendCnt() >= 70) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean14);
				} else if (list.get(index).getRecommendCnt() >= 65) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean13);
				} else if (list.get(index).getRecommendCnt() >= 60) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean12);
				} else if (list.get(index).getRecommendCnt() >= 55) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean11);
				} else if (list.get(index).getRecommendCnt() >= 50) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean10);
				} else if (list.get(index).getRecommendCnt() >= 45) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean09);
				} else if (list.get(index).getRecommendCnt() >= 40) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean08);
				} else if (list.get(index).getRecommendCnt() >= 35) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean07);
				} else if (list.get(index).getRecommendCnt() >= 30) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean06);
				} else if (list.get(index).getRecommendCnt() >= 25) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean05);
				} else if (list.get(index).getRecommendCnt() >= 20) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean04);
				} else if (list.get(index).getRecommendCnt() >= 15) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean03);
				} else if (list.get(index).getRecommendCnt() >= 10) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean02);
				} else if (list.get(index).getRecommendCnt() >= 5) {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.bean01);
				} else {
					((ImageView) v.findViewById(R.id.pub_recommend)).setImageResource(R.drawable.table_transparent);
				}
			}
			return v;
		}
	}

	/**
	 * The item of public row, set of values
	 * 
	 */
	class pubListItem {
		private int toon_id;
		private String strTitle;
		private String strNick;
		private String strEmail;
		private int cate;
		private int rc_cnt;
		private int rp_cnt;
		private int vw_cnt;
		private String strCdate;
		private String strComment;
		private String strLocale;
		private String toon01;
		private String toon02;
		private String toon03;
		private String toon04;
		/**
		 * Flags read from the server for the user's own list and compared with 1 in the row view;
		 * every other list stores 0.
		 */
		private int hasNewReply;
		private int hasNewRecommend;
		private String cTimestamp;
		private String pic_url;
		private String pic_thumbnail;

		/**
		 * A plain holder: values are kept as given, with no checks. cTimestamp is empty for rows
		 * of the user's own list.
		 */
		public pubListItem(int toon_id, String _title, String _nick,
				String _email, int cate, int rc_cnt, int rp_cnt, int vw_cnt,
				String _cdate, String _cTimestamp, String _comment,
				String _locale, String toon01, String toon02, String toon03,
				String toon04, int hasNewReply, int hasNewRecommend,
				String pic_url, String pic_thumbnail) {
			this.toon_id = toon_id;
			strTitle = _title;
			strNick = _nick;
			strEmail = _email;
			this.cate = cate;
			this.rc_cnt = rc_cnt;
			this.rp_cnt = rp_cnt;
			this.vw_cnt = vw_cnt;
			strCdate = _cdate;
			strComment = _comment;
			strLocale = _locale;
			this.toon01 = toon01;
			this.toon02 = toon02;
			this.toon03 = toon03;
			this.toon04 = toon04;
			this.hasNewReply = hasNewReply;
			this.hasNewRecommend = hasNewRecommend;
			cTimestamp = _cTimestamp;
			this.pic_url = pic_url;
			this.pic_thumbnail = pic_thumbnail;
		}

		public int getToonId() {
			return toon_id;
		}

		public String getTitle() {
			return strTitle;
		}

		public String getNick() {
			return strNick;
		}

		public String getEmail() {
			return strEmail;
		}

		public int getCategory() {
			return cate;
		}

		public int getRecommendCnt() {
			return rc_cnt;
		}

		public int getReplyCnt() {
			return rp_cnt;
		}

		public int getViewCnt() {
			return vw_cnt;
		}

		public String getCdate() {
			// Values longer than 10 characters are cut to the five characters at indices 5 to 9.
			// Values of 10 characters or fewer pass through unchanged, and a null value throws
			// here.
			if (strCdate.length() > 10) {
				return strCdate.substring(5, 10);
			} else {
				return strCdate;
			}
		}
		public String getCTimestamp() {
			return cTimestamp;
		}

		public String getComment() {
			return strComment;
		}

		public String getLocale() {
			return strLocale;
		}

		public String getToon01() {
			return toon01;
		}

		public String getToon02() {
			return toon02;
		}

		public String getToon03() {
			return toon03;
		}

		public String getToon04() {
			return toon04;
		}

		public String getPicUrl() {
			return pic_url;
		}

		public String getPicThumbnail() {
			return pic_thumbnail;
		}

		public int getHasNewReply(){
			return hasNewReply;
		}

		public int getHasNewRecommend(){
			return hasNewRecommend;
		}
	}
}
