/*
 * Covers publishing a drawn cartoon and managing the member's locally kept cartoons, mixing screen
 * flows with direct DatabaseHelper writes. setUp opens the writable cartoons database that each
 * test shares with the activities. local() seeds a cartoon00 row with four storedimages cuts. Each
 * outcome is checked on both sides: on the server through viewToon posts and locally through SQL
 * on the same tables.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing, and the local cartoons. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	/**
	 * The same database the activities read and write, opened in setUp.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper helper;

	@Before
	public void setUp() throws Exception {
		Host.csweb();
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db = helper.getWritableDatabase();
	}

	/** A local cartoon with four cuts, as drawCartoon saves it; returns its row number. */
	private int local(String title, int toonId) {
		// An empty title with toonId 0 seeds a draft. A nonzero toonId links the row to a web
		// toon.
		int num = helper.insertCartoon(db, title, "", toonId, "2026-12-16", "");
		for (int i = 0; i < 4; i++) {
			ContentValues values = new ContentValues();
			values.put("toon_num", num);
			values.put("cut_num", i);
			values.put("img", Host.png(0xFF0000FF));
			db.insert("storedimages", "", values);
		}
		return num;
	}

	/**
	 * Starts PublishActivity on a local row. loginFlag 0 runs it as a guest.
	 */
	static Activity publish(int toonNum, int loginFlag) {
		return Host.start(PublishActivity.class, "toon_num", toonNum, "ad_flag", 1, "login_flag", loginFlag,
				"upload_server", "www.comicapp.example", "isTest", false);
	}

	@Test
	public void cartoonDrawnFromTheListIsPublishedSharedAndTheAppGoesBackToTheStart() throws Exception {
		String email = Host.signup(Host.unique("publisher"));
		// Sets auto-login to this member so starting AbstractMain reaches the list logged in. The
		// stored password is Host.md5 of a fixed prefix joined to Host.PWD.
		helper.updateAutoLogin(db, 1, email, Host.md5("timesprindo" + Host.PWD));
		Activity start = Host.start(AbstractMain.class);
		Activity list = Host.next(Host.next(start));
		PublicListTest.loaded(list);
		Host.click(list, R.id.button_draw);
		Activity draw = Host.next(list);
		// One stroke at 50,50 on layer1 marks the first cut. The mark is later checked at 100,50
		// in the image downloaded from toon01.
		DrawTest.stroke(DrawTest.canvasOf(draw, R.id.layer1), 50, 50);
		Host.click(draw, R.id.btnSave);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Activity publish = Host.next(draw);
		AccountTest.type(publish, R.id.edtTitle, "Published");
		AccountTest.type(publish, R.id.edtComment, "my first");
		((RadioGroup) publish.findViewById(R.id.categoryGroup)).check(1);
		Host.click(publish, R.id.btnPublish);
		Activity spread = Host.next(publish);
		// The new toon's id reaches the spread activity as the string extra strId.
		int id = Integer.parseInt(spread.getIntent().getStringExtra("strId"));

		JSONObject toon = Host.post("/csweb/toons/viewToon/", "toon_id", String.valueOf(id));
		assertEquals("Published", toon.getString("title"));
		assertEquals("my first", toon.getString("comment"));
		assertEquals(email, toon.getString("email"));
		assertEquals(1, toon.getInt("category"));
		byte[] cut = new java.net.URL(toon.getString("toon01")).openStream().readAllBytes();
		assertTrue(DrawTest.black(BitmapFactory.decodeByteArray(cut, 0, cut.length), 100, 50));
		// After publishing, the single local row must hold the title, the member's email and the
		// server's id.
		Cursor c = db.rawQuery("SELECT title, email, toon_id, comment FROM cartoon00", null);
		c.moveToNext();
		assertEquals("Published", c.getString(0));
		assertEquals(email, c.getString(1));
		assertEquals(id, c.getInt(2));
		c.close();

		Host.click(spread, R.id.btnShare);
		ViewToonTest.assertShared(spread, id);
		Host.click(spread, R.id.btnBacktomain);
		// Five Host.result calls pass each result back one step: spread to publish, publish to
		// draw, draw to list, list to the activity main started, and that one to start. After
		// that, start must open MainActivity.
		Host.result(Host.result(Host.result(Host.result(Host.result(spread)))));
		assertEquals(MainActivity.class, Host.next(start).getClass());
	}

	@Test
	public void publishNeedsATitleAndAGuestPublishesPrivately() throws Exception {
		// As a guest (flag 0) category 1 is hidden. Publishing with an empty title only raises the
		// inputtitle toast.
		Activity publish = publish(local("", 0), 0);
		assertEquals(View.GONE, ((RadioGroup) publish.findViewById(R.id.categoryGroup)).getChildAt(1).getVisibility());
		Host.click(publish, R.id.btnPublish);
		assertEquals(publish.getString(R.string.inputtitle), ShadowToast.getTextOfLatestToast());
		AccountTest.type(publish, R.id.edtTitle, "Guest's");
		Host.click(publish, R.id.btnPublish);
		Activity spread = Host.next(publish);
		JSONObject toon = Host.post("/csweb/toons/viewToon/", "toon_id", spread.getIntent().getStringExtra("strId"));
		// Without a login the toon is stored with category 0 and an empty email.
		assertEquals(0, toon.getInt("category"));
		assertEquals("", toon.getString("email"));

		Host.back(spread);
		assertEquals(999, shadowOf(spread).getResultCode());
		// Leaving the publish screen asks areyousureleave, and confirming sets result 999.
		Host.back(publish);
		assertEquals(publish.getString(R.string.areyousureleave), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(999, shadowOf(publish).getResultCode());
	}

	static List<String> rows(Activity my) {
		return Host.texts(my.findViewById(R.id.my_list));
	}

	/**
	 * Taps the row with that text and returns the activity it starts.
	 */
	static Activity openRow(Activity my, String title) {
		Host.tapRow((ListView) my.findViewById(R.id.my_list), title);
		return Host.next(my);
	}

	@Test
	public void myCartoonsListsLocalCopiesThatPublishShareAndDeleteFromTheWeb() throws Exception {
		String email = Host.signup(Host.unique("keeper"));
		int id = Host.publish(email, "Kept", 1);
		// Inserted first, the draft is list row 0 and has row number 1, which the publish intent
		// below must carry.
		local("", 0);
		int kept = local("Kept", id);
		Activity list = PublicListTest.open("seenow", email, "");
		Host.click(list, R.id.button_user);
		Activity my = Host.next(list);
		assertEquals(View.GONE, my.findViewById(R.id.textview_empty).getVisibility());
		assertTrue(rows(my).contains("Kept"));
		ListView view = (ListView) my.findViewById(R.id.my_list);
		// An unpublished row shows "Not published" in red in place of its title.
		TextView unpublished = (TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.my_title);
		assertEquals("Not published", unpublished.getText().toString());
		assertEquals(0xFFFF0000, unpublished.getCurrentTextColor());

		Activity draft = openRow(my, "Not published");
		// A draft shows my_top2 and hides my_top1, and all four stored cuts load into the image
		// views.
		assertEquals(View.VISIBLE, draft.findViewById(R.id.my_top2).getVisibility());
		assertEquals(View.INVISIBLE, draft.findViewById(R.id.my_top1).getVisibility());
		for (int cut : new int[] { R.id.cut00, R.id.cut01, R.id.cut02, R.id.cut03 })
			assertNotNull(((ImageView) draft.findViewById(cut)).getDrawable());
		Host.click(draft, R.id.btnPublish);
		assertEquals(1, Host.started(draft, PublishActivity.class.getName()).getIntExtra("toon_num", 0));

		Activity published = openRow(my, "Kept");
		assertEquals(View.VISIBLE, published.findViewById(R.id.my_top1).getVisibility());
		Host.click(published, R.id.btnShare);
		ViewToonTest.assertShared(published, id);
		// Confirming delete on a published toon removes it from the server (viewToon now gives
		// result 0) and its local cuts, then finishes with 777. Host.result hands that back so the
		// list sets 777 too.
		Host.click(published, R.id.viewDelete);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(published::isFinishing);
		assertEquals(777, shadowOf(published).getResultCode());
		assertEquals("0", Host.post("/csweb/toons/viewToon/", "toon_id", String.valueOf(id)).getString("result"));
		Cursor c = db.rawQuery("SELECT * FROM storedimages WHERE toon_num=" + kept, null);
		assertEquals(0, c.getCount());
		c.close();
		Host.result(published);
		assertEquals(777, shadowOf(my).getResultCode());
	}

	@Test
	public void localDeletesKeepTheWebCopyAndAnEmptyListSaysSo() throws Exception {
		String email = Host.signup(Host.unique("local"));
		int id = Host.publish(email, "Stays", 1);
		local("Stays", id);
		local("", 0);
		Activity my = Host.start(myCartoons.class, "c_email", email, "login_flag", 1, "ad_flag", 1, "upload_server", "", "isTest", false);
		Activity web = openRow(my, "Stays");
		Host.click(web, R.id.viewDelete);
		// The neutral button deletes only the local copy, so the server still answers viewToon
		// with result 1.
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(777, shadowOf(web).getResultCode());
		assertEquals("1", Host.post("/csweb/toons/viewToon/", "toon_id", String.valueOf(id)).getString("result"));
		Activity draft = openRow(my, "Not published");
		// Drafts are deleted with their own button, viewDelete2.
		Host.click(draft, R.id.viewDelete2);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(777, shadowOf(draft).getResultCode());

		// Both local rows are gone, so a fresh myCartoons must show textview_empty.
		Activity empty = Host.start(myCartoons.class, "c_email", email, "login_flag", 1, "ad_flag", 1, "upload_server", "", "isTest", false);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.textview_empty).getVisibility());
	}
}
