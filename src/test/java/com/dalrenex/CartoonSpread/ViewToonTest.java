/*
 * Robolectric tests of publicView, the screen that opens when a publicToons row is tapped. They
 * cover the fields it shows, walking to the previous and next toon, reply writing, paging,
 * mentions and deletion, recommending once, adding and removing favourites, sharing a link,
 * deleting one's own toon, the author's picture dialog, the guest and own-toon rules, and server
 * refusals. Each test publishes toons as a freshly signed-up author through Host. It then opens a
 * list with PublicListTest.open and a row with open(), and checks the screen against what the
 * server returns to direct Host.post calls.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A toon opened from a list row, its replies, recommendations, favourites, link, deletion, author's picture. */
@RunWith(RobolectricTestRunner.class)
public class ViewToonTest {
	/**
	 * Author account signed up anew for each test; list filters on this email show only the toons
	 * that test published.
	 */
	private String author;

	@Before
	public void setUp() throws Exception {
		Host.csweb();
		author = Host.signup(Host.unique("author"));
	}

	/**
	 * Waits for the list to load, taps the row with this title and casts the activity it started;
	 * a ClassCastException means the row opened something other than publicView.
	 */
	static publicView open(publicToons list, String title) {
		Host.tapRow(PublicListTest.loaded(list), title);
		return (publicView) Host.next(list);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for the reply adapter and then reads the current row texts, so callers can poll it
	 * inside Host.waitFor until a reply appears or goes.
	 */
	static List<String> replies(publicView view) {
		ListView list = (ListView) view.findViewById(R.id.list_reply);
		Host.waitFor(() -> list.getAdapter() != null);
		return Host.texts(list);
	}

	static void tapReply(publicView view, String text) {
		Host.tapRow((ListView) view.findViewById(R.id.list_reply), text);
	}

	@Test
	public void rowOpensTheToonPrevNextWalkAndBackHandsTheCountsToTheRow() throws Exception {
		// Gives the author a profile picture first, so that webProfile below has an /csweb/img/
		// address to load.
		new spreadHTTP().postFile("http://www.comicapp.example/csweb/user/profileImageUpload/", author, Host.png(0xFF00FFFF), "");
		// Titles carry the author's email, so each one is unique to this test; A is published
		// first and C last.
		for (String t : new String[] { "A", "B", "C" }) Host.publish(author, t + author, 1);
		String viewer = Host.signup(Host.unique("viewer"));
		publicToons list = PublicListTest.open("email", viewer, author);
		publicView view = open(list, "B" + author);
		assertEquals("B" + author, text(view, R.id.viewTitle));
		assertEquals("about B" + author, text(view, R.id.viewComment));
		// The nick button shows the part of the email before "@", the nick Host.signup registers.
		assertEquals(author.split("@")[0], text(view, R.id.btnNick));
		for (int id : new int[] { R.id.toon01, R.id.toon02, R.id.toon03, R.id.toon04 })
			assertTrue(shadowOf((WebView) view.findViewById(id)).getLastLoadData().data.contains("/csweb/img/"));
		assertTrue(shadowOf((WebView) view.findViewById(R.id.webProfile)).getLastLoadData().data.contains("/csweb/img/"));

		// Next finishes the view with a result, and the list then starts the neighbour. From B
		// that neighbour is A, the earlier one, and Before from A leads back to B.
		Host.click(view, R.id.viewNext);
		view = (publicView) Host.next(Host.result(view));
		assertEquals("A" + author, text(view, R.id.viewTitle));
		Host.click(view, R.id.viewBefore);
		view = (publicView) Host.next(Host.result(view));
		assertEquals("B" + author, text(view, R.id.viewTitle));

		Host.click(view, R.id.btnReply);
		replies(view);
		((EditText) view.findViewById(R.id.edtReply)).setText("nice");
		Host.click(view, R.id.btnWrite);
		publicView v = view;
		Host.waitFor(() -> replies(v).contains("nice"));
		// Backing out hands the new reply count to the list, whose row then shows "(1)".
		Host.back(view);
		Host.result(view);
		assertTrue(Host.texts(list.findViewById(R.id.pub_list)).contains("(1)"));

		// A toon view that is closed stops its request queue's threads.
		ActivityController<publicView> again = Robolectric.buildActivity(publicView.class, view.getIntent()).setup();
		// The dispatcher threads are read from the private queue field before the view is
		// destroyed, so the wait below checks the very threads the view had running.
		Thread[] workers = (Thread[]) Host.field(Host.field(again.get(), "queue"), "mDispatchers");
		again.pause().stop().destroy();
		Host.waitFor(() -> Arrays.stream(workers).noneMatch(Thread::isAlive));
	}

	@Test
	public void nextPagesWhenNeeded() throws Exception {
		// With newest first and ten rows to a page, N11 down to N2 fill the first page and N1 is
		// the eleventh row. Next from N2 therefore has to fetch rows past the first page.
		for (int i = 1; i <= 11; i++) Host.publish(author, "N" + i, 1);
		publicToons list = PublicListTest.open("email", "", author);
		publicView view = open(list, "N2");
		Host.click(view, R.id.viewNext);
		view = (publicView) Host.next(Host.result(view));
		assertEquals("N1", text(view, R.id.viewTitle));
	}

	@Test
	public void repliesOpenWriteMentionAndDelete() throws Exception {
		int id = Host.publish(author, "Replied", 1);
		String other = Host.signup(Host.unique("other"));
		// A reply is written straight to the server by another account, so the viewer sees one
		// reply that is not their own.
		Host.post("/csweb/toons/replyAdd/", "toon_id", String.valueOf(id), "c_email", other, "reply", "first");
		String viewer = Host.signup(Host.unique("viewer"));
		publicView view = open(PublicListTest.open("email", viewer, author), "Replied");
		Host.click(view, R.id.btnReply);
		assertEquals(View.VISIBLE, view.findViewById(R.id.view_reply).getVisibility());
		assertTrue(replies(view).contains("first"));

		EditText edt = (EditText) view.findViewById(R.id.edtReply);
		edt.setText("mine");
		Host.click(view, R.id.btnWrite);
		Host.waitFor(() -> replies(view).contains("mine"));
		tapReply(view, "first");
		// Tapping someone else's reply puts a mention of their nick, "[@nick] ", into the edit
		// box.
		assertEquals("[@" + other.split("@")[0] + "] ", edt.getText().toString());

		// Tapping one's own reply instead opens a menu whose first item deletes it; afterwards the
		// server counts only "first".
		tapReply(view, "mine");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> !replies(view).contains("mine"));
		JSONObject left = Host.post("/csweb/toons/replylist/", "toon_id", String.valueOf(id), "page", "1", "interval", "10");
		assertEquals(1, left.getInt("totalCnt"));
	}

	@Test
	public void repliesPageByTen() throws Exception {
		int id = Host.publish(author, "Talked", 1);
		// Eleven replies with ten to a page: r1 to r10 show first, with a "View More.." footer row
		// in place of r11.
		for (int i = 1; i <= 11; i++)
			Host.post("/csweb/toons/replyAdd/", "toon_id", String.valueOf(id), "c_email", author, "reply", "r" + i);
		publicView view = open(PublicListTest.open("email", Host.signup(Host.unique("viewer")), author), "Talked");
		Host.click(view, R.id.btnReply);
		List<String> first = replies(view);
		assertFalse(first.contains("r11"));
		assertTrue(first.contains("View More.."));
		// The footer button is read from the private btnFoot field and clicked directly; the wait
		// then needs r11 present and the footer gone.
		Button more = (Button) Host.field(view, "btnFoot");
		more.performClick();
		Host.waitFor(() -> replies(view).contains("r11") && !replies(view).contains("View More.."));
	}

	@Test
	public void recommendOnceAndAddThenRemoveTheAuthorFromFavourites() throws Exception {
		int id = Host.publish(author, "Liked", 1);
		String viewer = Host.signup(Host.unique("viewer"));
		publicToons list = PublicListTest.open("email", viewer, author);
		publicView view = open(list, "Liked");
		// Waits until the private json field is set, that is, until the toon's data has loaded,
		// before tapping Recommend.
		Host.waitFor(() -> Host.field(view, "json") != null);
		Host.click(view, R.id.btnRecommend);
		Host.waitFor(() -> text(view, R.id.txtRecommend).equals("1"));
		// A second tap is refused with a toast, and the count stays at 1.
		Host.click(view, R.id.btnRecommend);
		Host.waitFor(() -> "You already recommended.".equals(ShadowToast.getTextOfLatestToast()));

		Host.click(view, R.id.btnNick);
		// Item 0 of the nick menu adds the author to favourites; the server's favourites list then
		// holds this toon first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> "Add favorite success.".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject favs = Host.post("/csweb/toons/favoritelist/", "c_email", viewer, "page", "1", "interval", "10");
		assertEquals(id, favs.getJSONArray("rtnArray").getJSONObject(0).getInt("toon_id"));

		Host.back(view);
		Host.result(view);
		publicView again = open(list, "Liked");
		// On reopening, isFavorite is 1 and the nick image gets the star drawable.
		Host.waitFor(() -> (Integer) Host.field(again, "isFavorite") == 1);
		assertEquals(R.drawable.star, shadowOf(again.findViewById(R.id.imgNick).getBackground()).getCreatedFromResId());
		Host.click(again, R.id.btnRecommend);
		// Asserted straight after the click with no wait, so the already-recommended toast comes
		// from what the view loaded, not from a new reply.
		assertEquals("You already recommended.", ShadowToast.getTextOfLatestToast());
		Host.click(again, R.id.imgNick);
		// With the author a favourite, the first menu item reads "Remove from favorites" and
		// removes them; the server then lists none.
		assertEquals("Remove from favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> "Remove favorite success.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Host.post("/csweb/toons/favoritelist/", "c_email", viewer, "page", "1", "interval", "10").getInt("totalCnt"));
	}

	@Test
	public void shareSendsTheToonsLink() throws Exception {
		int id = Host.publish(author, "Shared", 1);
		publicView view = open(PublicListTest.open("email", "", author), "Shared");
		Host.click(view, R.id.btnShare);
		assertShared(view, id);
	}

	/**
	 * Static check: a chooser was started that wraps an ACTION_SEND whose text ends with the
	 * toon's page address for this id.
	 */
	static void assertShared(Activity a, int id) {
		Intent chooser = Host.started(a, Intent.ACTION_CHOOSER);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.comicapp.example/csweb/toons/page/" + id));
	}

	@Test
	public void deletingOwnToonDropsTheRowAndUnpublishesTheLocalCopy() throws Exception {
		int id = Host.publish(author, "Mine", 1);
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// A local cartoon00 row carrying the same toon id, which deletion on the server should
		// turn back into an unpublished row.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insertCartoon(db, "Mine", author, id, "", "");
		publicToons list = PublicListTest.open("myemail", author, "");
		publicView view = open(list, "Mine");
		assertEquals(View.VISIBLE, view.findViewById(R.id.viewDelete).getVisibility());
		Host.click(view, R.id.viewDelete);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(view::isFinishing);
		// Result 888 tells the list to drop the row, which the texts check below confirms.
		assertEquals(888, shadowOf(view).getResultCode());
		Host.result(view);
		assertFalse(Host.texts(list.findViewById(R.id.pub_list)).contains("Mine"));
		Cursor c = db.rawQuery("SELECT toon_id, title FROM cartoon00", null);
		c.moveToNext();
		// The local copy is reset to toon_id 0 and an empty title, and the server's viewToon
		// answers result "0" for the deleted id.
		assertEquals(0, c.getInt(0));
		assertEquals("", c.getString(1));
		assertEquals("0", Host.post("/csweb/toons/viewToon/", "toon_id", String.valueOf(id)).getString("result"));
	}

	@Test
	public void authorsPictureOpensInADialogOrSaysNoImage() throws Exception {
		Host.publish(author, "Drawn", 1);
		publicToons list = PublicListTest.open("email", "", author);
		publicView view = open(list, "Drawn");
		Host.click(view, R.id.btnProfile);
		// With no profile picture uploaded, the profile button only toasts "No Image".
		assertEquals("No Image", ShadowToast.getTextOfLatestToast());
		Host.back(view);
		Host.result(view);

		JSONObject pic = new JSONObject(new spreadHTTP().postFile("http://www.comicapp.example/csweb/user/profileImageUpload/",
				author, Host.png(0xFF00FFFF), ""));
		// The list and view are opened again after the upload, so the view reads the new pic_url.
		list = PublicListTest.open("email", "", author);
		view = open(list, "Drawn");
		Host.click(view, R.id.btnProfile);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf((WebView) dialog.findViewById(R.id.web)).getLastLoadData().data.contains(pic.getString("pic_url")));
		dialog.findViewById(R.id.btnClose).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void guestIsAskedToLogInAndOwnToonCantBeRecommendedOrFollowed() throws Exception {
		Host.publish(author, "Rules", 1);
		publicView view = open(PublicListTest.open("email", "", author), "Rules");
		// As a guest (empty email), each of these three buttons shows the log-in-first alert, and
		// its positive button starts LoginActivity.
		for (int id : new int[] { R.id.btnNick, R.id.btnRecommend, R.id.btnReply }) {
			Host.click(view, id);
			assertEquals(view.getString(R.string.loginfirst), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			Host.press(DialogInterface.BUTTON_POSITIVE);
			Host.started(view, LoginActivity.class.getName());
		}
		// Opened with the author's own email: Recommend and the nick button only toast, with no
		// menu or request.
		publicView own = open(PublicListTest.open("email", author, author), "Rules");
		Host.click(own, R.id.btnRecommend);
		assertEquals(own.getString(R.string.thisisyourcartoon), ShadowToast.getTextOfLatestToast());
		Host.click(own, R.id.btnNick);
		assertEquals(own.getString(R.string.thisisyou), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverRefusalsOfGoneRepliesAndToonsSayDeleteFailed() throws Exception {
		int id = Host.publish(author, "Gone", 1);
		publicView view = open(PublicListTest.open("email", author, author), "Gone");
		Host.click(view, R.id.btnReply);
		((EditText) view.findViewById(R.id.edtReply)).setText("soon gone");
		Host.click(view, R.id.btnWrite);
		Host.waitFor(() -> replies(view).contains("soon gone"));
		// The reply's _num is taken from the server and deleted there first, so the app's own
		// delete is refused with "Retry please,Delete failed." and the row stays.
		int num = Host.post("/csweb/toons/replylist/", "toon_id", String.valueOf(id), "page", "1", "interval", "10")
				.getJSONArray("rtnArray").getJSONObject(0).getInt("_num");
		Host.post("/csweb/toons/replyDel/", "toon_id", String.valueOf(id), "replay_id", String.valueOf(num), "c_email", author);
		tapReply(view, "soon gone");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> "Retry please,Delete failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(replies(view).contains("soon gone"));

		ShadowToast.reset();
		// The toon is unpublished on the server first; the app's delete is refused, yet the view
		// still finishes, showing the same failure toast.
		Host.post("/csweb/toons/unpublish/", "toon_id", String.valueOf(id), "c_email", author);
		Host.click(view, R.id.viewDelete);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(view::isFinishing);
		assertEquals("Retry please,Delete failed.", ShadowToast.getTextOfLatestToast());
	}
}
