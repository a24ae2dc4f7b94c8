/*
 * Drives the cartoon menu (seeCartoons) under Robolectric and checks which activity each button
 * starts and with which extras. Host.csweb() runs before every test. menu() builds a guest or
 * member menu from an email. The paging test first seeds the server with members, toons and
 * recommendations, then opens the weekly cartoonists list and pages through it to the server's own
 * total.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The menu and the recommended cartoonists. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Before
	public void setUp() throws Exception {
		// Every test begins from the state Host.csweb() sets up. Accounts and titles come from
		// Host.unique, so each test's own rows stay distinct from any others.
		Host.csweb();
	}

	/**
	 * An empty email gives login_flag 0, so menu("") opens the guest menu. Any other email gives 1
	 * and is passed as c_email.
	 */
	static Activity menu(String email) {
		return Host.start(seeCartoons.class, "login_flag", email.isEmpty() ? 0 : 1, "c_email", email, "pic_url", "",
				"pic_thumbnail", "", "ad_flag", 1, "isNoti", false, "isTest", false);
	}

	@Test
	public void seeOpensTheMenuWhoseButtonsOpenTheLists() throws Exception {
		Activity main = Host.next(Host.start(AbstractMain.class));
		// The activity that main starts on its own is taken here and dropped, so the
		// Host.next(main) after the click returns the menu and not that earlier start.
		Host.next(main);
		Host.click(main, R.id.btnSee);
		Activity menu = Host.next(main);
		assertEquals(seeCartoons.class, menu.getClass());
		// buttons and types are parallel arrays: btn00 must start publicToons with type seenow,
		// btn01 with best, btn02 with hot and btn07 with csworld.
		int[] buttons = { R.id.btn00, R.id.btn01, R.id.btn02, R.id.btn07 };
		String[] types = { "seenow", "best", "hot", "csworld" };
		for (int i = 0; i < buttons.length; i++) {
			Host.click(menu, buttons[i]);
			assertEquals(types[i], Host.started(menu, publicToons.class.getName()).getStringExtra("type"));
		}
		// For a guest these four buttons only reach LoginActivity. The logged-in test below shows
		// the same ids opening the member lists and drawProfile.
		for (int login : new int[] { R.id.btn03, R.id.btn06, R.id.btn04, R.id.btn08 }) {
			Host.click(menu, login);
			Host.started(menu, LoginActivity.class.getName());
		}
		Host.click(menu, R.id.btn05);
		assertEquals(menu.getString(R.string.weeklycartoonist), Host.started(menu, publicCartoonists.class.getName()).getStringExtra("title"));
	}

	@Test
	public void loggedInMenuOpensOwnListsAndDrawProfile() throws Exception {
		// signup returns the new member's email, and menu() turns it into login_flag 1 and
		// c_email.
		String email = Host.signup(Host.unique("member"));
		Activity menu = menu(email);
		int[] buttons = { R.id.btn03, R.id.btn06, R.id.btn04 };
		String[] types = { "myemail", "favoritelist", "recommendlist" };
		for (int i = 0; i < buttons.length; i++) {
			Host.click(menu, buttons[i]);
			Intent list = Host.started(menu, publicToons.class.getName());
			assertEquals(types[i], list.getStringExtra("type"));
			// Each member list must carry the same email the menu was started with.
			assertEquals(email, list.getStringExtra("c_email"));
		}
		Host.click(menu, R.id.btn08);
		assertEquals(email, Host.started(menu, drawProfile.class.getName()).getStringExtra("c_email"));
	}

	@Test
	public void cartoonistsListPagesAndARowOpensTheAuthorsToons() throws Exception {
		String star = Host.unique("star");
		String starEmail = Host.signup(star);
		// The star's toon gets six recommendations from the first six fans. All 11 fans also
		// publish, so the star ranks first and the list holds more than one page.
		int best = Host.publish(starEmail, "Best of " + star, 1);
		for (int i = 0; i < 11; i++) {
			String fan = Host.signup(Host.unique("fan"));
			Host.publish(fan, "by fan", 1);
			if (i < 6) Host.post("/csweb/toons/recommendToon/", "toon_id", String.valueOf(best), "c_email", fan);
		}
		// totalCnt from the server is the row count expected once every page has been loaded.
		int total = Host.post("/csweb/toonists/recommend/", "page", "1", "interval", "10").getInt("totalCnt");

		Activity menu = menu("");
		Host.click(menu, R.id.btn05);
		Activity toonists = Host.next(menu);
		ListView rows = (ListView) toonists.findViewById(R.id.weekly_list);
		Host.waitFor(() -> rows.getAdapter() != null);
		List<String> first = Host.texts(rows);
		// Each cartoonist row yields four texts: the name, the best toon's title, a fixed "kr" and
		// the numoftoons count. The first page shows 11 rows in all, counting its View More row.
		assertEquals(star, first.get(0));
		assertEquals("Best of " + star, first.get(1));
		assertEquals("kr", first.get(2));
		assertEquals(toonists.getString(R.string.numoftoons) + ": 1", first.get(3));
		assertEquals(11, rows.getCount());
		// The url field is pointed at a host that cannot be reached, so tapping row 10 (the View
		// More row) must fail with the poorconnection toast. The saved url is then put back so
		// paging can reach the server.
		String server = (String) Host.field(toonists, "url");
		Host.set(toonists, "url", "http://unreachable.example/");
		ShadowToast.reset();
		rows.getAdapter().getView(10, null, rows).performClick();
		Host.waitFor(() -> toonists.getString(R.string.poorconnection).equals(ShadowToast.getTextOfLatestToast()));
		Host.set(toonists, "url", server);
		// Each click on the last row loads the next page. Waiting for the count to change keeps
		// the loop from clicking again before the list is rebuilt.
		while (Host.texts(rows).contains("View More..")) {
			int before = rows.getCount();
			rows.getAdapter().getView(before - 1, null, rows).performClick();
			Host.waitFor(() -> rows.getCount() != before);
		}
		assertEquals(total, rows.getCount());

		// Tapping the star's row opens that author's toons with type email and the star's address
		// as email.
		Host.tapRow(rows, star);
		Intent list = Host.next(toonists).getIntent();
		assertEquals("email", list.getStringExtra("type"));
		assertEquals(starEmail, list.getStringExtra("email"));
	}
}
