/*
 * Exercises the lower-level pieces directly rather than through screens: MultipartRequest over a
 * Volley queue, spreadHTTP's plain GET and its WebView helpers, and DatabaseHelper on the cartoons
 * database. Server checks follow each upload with a viewToon post to read back what was stored.
 * Database checks read values through one(), which joins columns with '|' in SQL so each row
 * compares as one string.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts other code uses. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	@Before
	public void setUp() throws Exception {
		Host.csweb();
	}

	/**
	 * Queues the request and waits until its listener fills response[0]. Both are one-element
	 * arrays so lambdas built before the call can write to them. The caller must null response[0]
	 * between sends, or the wait ends at once on the old reply.
	 */
	private static JSONObject send(RequestQueue queue, MultipartRequest[] request, String[] response) throws Exception {
		queue.add(request[0]);
		Host.waitFor(() -> response[0] != null);
		return new JSONObject(response[0]);
	}

	@Test
	public void multipartRequestUploadsOneImageOrFour() throws Exception {
		String email = Host.signup(Host.unique("parts"));
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
		String[] response = new String[1];
		// The single-image form sends a profile picture for the member. The reply must carry
		// result "1" and a pic_url under the server's img path.
		MultipartRequest[] one = { new MultipartRequest("http://www.drawsite.example/csweb/user/profileImageUpload/", e -> {
		}, r -> response[0] = r, Host.png(0xFF00FF00), email) };
		JSONObject pic = send(queue, one, response);
		assertEquals("1", pic.getString("result"));
		assertTrue(pic.getString("pic_url").startsWith("http://www.comicapp.example/csweb/img/"));

		// Cleared so send() waits for the publish reply and not the profile one.
		response[0] = null;
		byte[][] cuts = { Host.png(0xFF000000), Host.png(0xFF000000), Host.png(0xFF000000), Host.png(0xFF000000) };
		// The publish form takes four cuts, the email, Host.IMEI, a title, a comment and two int
		// fields. A toon04 URL on the stored toon shows the fourth cut arrived.
		MultipartRequest[] four = { new MultipartRequest("http://www.comicapp.example/csweb/toons/publish/", e -> {
		}, r -> response[0] = r, cuts, email, Host.IMEI, "Four", "cuts", 1, 1) };
		int id = send(queue, four, response).getInt("toon_id");
		JSONObject toon = Host.post("/csweb/toons/viewToon/", "toon_id", String.valueOf(id));
		assertEquals("Four", toon.getString("title"));
		assertTrue(toon.getString("toon04").startsWith("http://www.comicapp.example/csweb/img/"));
	}

	@Test
	public void spreadHttpGetsPagesAndLoadsThemIntoAWebView() throws Exception {
		spreadHTTP http = new spreadHTTP();
		assertTrue(http.getHttpGet("http://www.comicshare.example/csweb/help/").contains("<h1>Help</h1>"));
		// A page that does not exist yields null rather than an error page.
		assertNull(http.getHttpGet("http://www.comicshare.example/csweb/nowhere/"));

		// Both helpers drive the WebView on its own (the main) thread.
		Thread[] callers = new Thread[2];
		// Each override records its calling thread. postUrl does not call super, so only loadUrl
		// reaches the shadow's last-loaded URL.
		WebView web = new WebView(RuntimeEnvironment.getApplication()) {
			@Override
			public void loadUrl(String url) {
				callers[0] = Thread.currentThread();
				super.loadUrl(url);
			}

			@Override
			public void postUrl(String url, byte[] data) {
				callers[1] = Thread.currentThread();
			}
		};
		Robolectric.setupActivity(Activity.class).setContentView(web);
		new spreadHTTP(web).webviewGet("http://www.comicshare.example/csweb/user/mobileTerms/");
		new spreadHTTP(web).webviewPost("http://www.comicshare.example/csweb/help/", "");
		// Waits until both overrides have run, however the helpers schedule them.
		Host.waitFor(() -> callers[0] != null && callers[1] != null);
		assertEquals("http://www.comicshare.example/csweb/user/mobileTerms/", shadowOf(web).getLastLoadedUrl());
		assertEquals(Looper.getMainLooper().getThread(), callers[0]);
		assertEquals(Looper.getMainLooper().getThread(), callers[1]);
	}

	/**
	 * Returns the first column of the first row as text, or null when the query yields no rows,
	 * closing the cursor either way.
	 */
	private static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		String v = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return v;
	}

	@Test
	public void databaseHelperUpgradesAVersion100Database() throws Exception {
		// Builds the file DatabaseHelper opens, with version-100 tables and one row in each, so
		// opening the helper must upgrade from version 100.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("cartoons"), null);
		old.execSQL("CREATE TABLE cartoon00 (_num INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, email TEXT, toon_id INTEGER, cdate TEXT)");
		old.execSQL("CREATE TABLE login00 (_ver INTEGER PRIMARY KEY, state_sp INTEGER, email_sp TEXT, pwd_sp TEXT, last_ver_info INTEGER, last_news_info INTEGER)");
		old.execSQL("INSERT INTO cartoon00(title, email, toon_id, cdate) VALUES('kept', '', 0, 'd')");
		old.execSQL("INSERT INTO login00 VALUES(100, 1, 'a@b.c', 'pw', 2, 3)");
		old.setVersion(100);
		old.close();

		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// "kept|" shows the title survived and comment is an empty string, not NULL. A NULL would
		// make the whole concatenation NULL. In the same way, login00 keeps state and email and
		// its noti reads 0.
		assertEquals("kept|", one(db, "SELECT title||'|'||comment FROM cartoon00"));
		assertEquals("1|a@b.c|0", one(db, "SELECT state_sp||'|'||email_sp||'|'||noti FROM login00"));
		// MainActivity and myCartoons read these columns by their place.
		Cursor c = db.rawQuery("SELECT * FROM login00, cartoon00", null);
		assertEquals("noti", c.getColumnName(6));
		assertEquals("comment", c.getColumnName(12));
		c.close();
	}

	@Test
	public void databaseHelperKeepsTheLocalCartoonsAndTheAccount() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// A new database starts with one login row: version 100, state 0, and empty email and
		// password.
		assertEquals("100|0||", one(db, "SELECT _ver||'|'||state_sp||'|'||email_sp||'|'||pwd_sp FROM login00"));

		// insertCartoon returns the new _num, and consecutive inserts get consecutive numbers.
		int first = helper.insertCartoon(db, "one", "a@b.c", 0, "d1", "c1");
		int second = helper.insertCartoon(db, "two", "a@b.c", 7, "d2", "c2");
		assertEquals(first + 1, second);
		for (int num : new int[] { first, second }) {
			ContentValues cut = new ContentValues();
			cut.put("toon_num", num);
			cut.put("cut_num", 0);
			db.insert("storedimages", "", cut);
		}
		// The apostrophe in the comment checks that quote characters are stored intact. toon_id is
		// passed as the string "9" and read back as 9.
		helper.updateToonId(db, first, "One", "x@y.z", "9", "it's");
		assertEquals("One|x@y.z|9|it's", one(db, "SELECT title||'|'||email||'|'||toon_id||'|'||comment FROM cartoon00 WHERE _num=" + first));
		// unpublishCartoon matches by toon_id 7, not _num. The second row's title empties and its
		// toon_id drops to 0, while the first row keeps "One".
		helper.unpublishCartoon(db, 7);
		assertEquals("|0", one(db, "SELECT title||'|'||toon_id FROM cartoon00 WHERE _num=" + second));
		assertEquals("One", one(db, "SELECT title FROM cartoon00 WHERE _num=" + first));
		// Deleting the second cartoon also removes its storedimages row, leaving only the first's.
		helper.deleteCartoon(db, second);
		assertEquals("1", one(db, "SELECT COUNT(*) FROM cartoon00"));
		assertEquals(String.valueOf(first), one(db, "SELECT group_concat(toon_num) FROM storedimages"));
		helper.clearMyCartoons(db);
		assertEquals("0", one(db, "SELECT (SELECT COUNT(*) FROM cartoon00) + (SELECT COUNT(*) FROM storedimages)"));

		// Quotes in the email and password must survive updateAutoLogin.
		helper.updateAutoLogin(db, 1, "o'neil@b.c", "p'w");
		assertEquals("1|o'neil@b.c|p'w", one(db, "SELECT state_sp||'|'||email_sp||'|'||pwd_sp FROM login00"));
		helper.updateVersion(db, "4", "5");
		// updateVersion stores both values, and updateFirstNoti sets noti to 1.
		helper.updateFirstNoti(db);
		assertEquals("4|5|1", one(db, "SELECT last_ver_info||'|'||last_news_info||'|'||noti FROM login00"));
	}
}
