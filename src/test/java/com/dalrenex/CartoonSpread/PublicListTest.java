/*
 * Drives the public toons list (publicToons) against the server: its tabs, the search dialog, View
 * More paging, the login prompt on member-only tabs, and the back key. open() starts the list with
 * its extras, and loaded() waits for the first adapter. reload() runs an action and waits for the
 * list to get a new adapter, which is how a tab switch or search is seen to finish. search() is
 * reload() wrapped around the search dialog.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The public lists. */
@RunWith(RobolectricTestRunner.class)
public class PublicListTest {
	@Before
	public void setUp() throws Exception {
		Host.csweb();
	}

	/**
	 * title is set to the type. login_flag follows c_email: 0 when it is empty, otherwise 1.
	 */
	static publicToons open(String type, String cEmail, String email) {
		return Host.start(publicToons.class, "c_email", cEmail, "type", type, "email", email, "title", type,
				"ad_flag", 1, "login_flag", cEmail.isEmpty() ? 0 : 1, "isTest", false);
	}

	static ListView loaded(Activity list) {
		ListView rows = (ListView) list.findViewById(R.id.pub_list);
		Host.waitFor(() -> rows.getAdapter() != null);
		return rows;
	}

	/**
	 * Completion is detected by adapter identity, so this relies on the activity setting a new
	 * adapter object for every load. An action that kept the old adapter would never end the wait.
	 * Host.idle lets work the action queued on the main thread run first.
	 */
	static List<String> reload(Activity list, Runnable action) {
		ListView rows = (ListView) list.findViewById(R.id.pub_list);
		ListAdapter before = rows.getAdapter();
		action.run();
		Host.idle();
		Host.waitFor(() -> rows.getAdapter() != before);
		return Host.texts(rows);
	}

	/**
	 * The dialog is taken as the latest one shown, so the search button must open it. The title
	 * goes into its EditText and the positive button submits it.
	 */
	static List<String> search(Activity list, String title) {
		return reload(list, () -> {
			list.findViewById(R.id.button_search).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(title);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
	}

	@Test
	public void tabsOrderTheListAndSearchKeepsTheTab() throws Exception {
		String prefix = Host.unique("Tab");
		String author = Host.signup(Host.unique("tabber"));
		// older gets two recommendations and two views from new fans, so it must rank above newer
		// on the best and hot tabs. newer, published later, stays first on the world and now tabs.
		int older = Host.publish(author, prefix + " older", 1);
		Host.publish(author, prefix + " newer", 1);
		for (int i = 0; i < 2; i++) {
			String fan = Host.signup(Host.unique("fan"));
			Host.post("/csweb/toons/recommendToon/", "toon_id", String.valueOf(older), "c_email", fan);
			Host.post("/csweb/toons/viewToon/", "toon_id", String.valueOf(older), "c_email", fan);
		}
		publicToons list = open("seenow", "", "");
		loaded(list);
		List<String> rows = search(list, prefix);
		assertTrue(rows.indexOf(prefix + " newer") < rows.indexOf(prefix + " older"));
		int[] tabs = { R.id.button_see_best, R.id.button_see_hot, R.id.button_see_world, R.id.button_see_now };
		// Parallel to tabs: true where older must come before newer.
		boolean[] olderFirst = { true, true, false, false };
		for (int i = 0; i < tabs.length; i++) {
			int tab = tabs[i];
			reload(list, () -> list.findViewById(tab).performClick());
			rows = search(list, prefix);
			assertEquals(olderFirst[i], rows.indexOf(prefix + " older") < rows.indexOf(prefix + " newer"));
			// A search made after switching tabs must keep that tab's order and still find both
			// toons.
			assertEquals(2, rows.stream().filter(t -> t.startsWith(prefix)).count());
		}
	}

	@Test
	public void viewMorePagesByTen() throws Exception {
		String author = Host.signup(Host.unique("pager"));
		// Twelve toons by one author: the first page shows ten plus View More, and one click on
		// the last row must load the other two and drop View More.
		for (int i = 1; i <= 12; i++) Host.publish(author, "Page " + i, 1);
		publicToons list = open("email", "", author);
		ListView rows = loaded(list);
		List<String> first = Host.texts(rows);
		assertEquals(10, first.stream().filter(t -> t.startsWith("Page ")).count());
		assertTrue(first.contains("View More.."));
		rows.getAdapter().getView(rows.getCount() - 1, null, rows).performClick();
		// Waits for the exact text "Page 1", which only the second page holds. "Page 10" to "Page
		// 12" are different strings.
		Host.waitFor(() -> Host.texts(rows).contains("Page 1"));
		List<String> all = Host.texts(rows);
		assertEquals(12, all.stream().filter(t -> t.startsWith("Page ")).count());
		assertFalse(all.contains("View More.."));
	}

	@Test
	public void guestIsAskedToLogInForMyFavouritesAndRecommended() throws Exception {
		publicToons list = open("seenow", "", "");
		loaded(list);
		// For a guest each member-only tab shows the loginfirst dialog, and its positive button
		// starts LoginActivity.
		for (int tab : new int[] { R.id.button_see_my, R.id.button_see_favs, R.id.button_see_recommend }) {
			Host.click(list, tab);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(list.getString(R.string.loginfirst), shadowOf(dialog).getMessage());
			Host.press(DialogInterface.BUTTON_POSITIVE);
			Host.started(list, LoginActivity.class.getName());
		}
	}

	@Test
	public void loggedInListsShowOwnFavouriteAndRecommendedToons() throws Exception {
		String me = Host.signup(Host.unique("reader"));
		String author = Host.signup(Host.unique("liked"));
		String secret = Host.unique("Secret");
		// Published with 0 as the last argument, this toon must appear in the member's own list
		// along with the private1 label.
		Host.publish(me, secret, 0);
		String liked = Host.unique("Liked");
		int likedId = Host.publish(author, liked, 1);
		// A favourite on the author and a recommendation of the liked toon let that title show in
		// both the favs and the recommend lists.
		Host.post("/csweb/toons/favoriteAdd/", "t_email", author, "c_email", me);
		Host.post("/csweb/toons/recommendToon/", "toon_id", String.valueOf(likedId), "c_email", me);
		publicToons list = open("seenow", me, "");
		loaded(list);
		List<String> mine = reload(list, () -> list.findViewById(R.id.button_see_my).performClick());
		assertTrue(mine.contains(secret));
		assertTrue(mine.contains(list.getString(R.string.private1)));
		assertTrue(reload(list, () -> list.findViewById(R.id.button_see_favs).performClick()).contains(liked));
		assertTrue(reload(list, () -> list.findViewById(R.id.button_see_recommend).performClick()).contains(liked));
	}

	@Test
	public void backLeavesThroughTheAd() throws Exception {
		publicToons list = open("seenow", "", "");
		loaded(list);
		// Back must finish the list with result code 999.
		Host.back(list);
		assertTrue(list.isFinishing());
		assertEquals(999, shadowOf(list).getResultCode());
	}
}
