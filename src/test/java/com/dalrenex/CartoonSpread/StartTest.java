/*
 * Robolectric tests that start the app at AbstractMain and follow the activities it opens. They
 * check the guest path to the public list, push registration and the news dialog, logging in from
 * a stored account, and the result codes 777 and 999 on a refused login. They also check how
 * result codes travel back up through MainActivity. Before every test, setUp runs Host.csweb() and
 * opens the app database; tests seed auto-login rows into it before starting an activity and read
 * stored settings back through Host.login00.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Writable database from DatabaseHelper, shared by setUp and each test's seeding and checks.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		Host.csweb();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@Test
	public void guestStartRegistersPushShowsTheNewsAndOpensTheNowList() throws Exception {
		String title = Host.unique("Start");
		Host.publish(Host.signup(Host.unique("starter")), title, 1);

		Activity main = Host.next(Host.start(AbstractMain.class));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnDraw).getVisibility());
		Activity list = Host.next(main);
		assertEquals(publicToons.class, list.getClass());
		assertEquals("seenow", list.getIntent().getStringExtra("type"));
		// A guest reaches the list with login_flag 0; storedAccountLogsIn expects 1 once an
		// account is stored.
		assertEquals(0, list.getIntent().getIntExtra("login_flag", -1));
		ListView rows = (ListView) list.findViewById(R.id.pub_list);
		// The list fills its adapter after start-up rather than at once, so the row check waits
		// until the adapter is set.
		Host.waitFor(() -> rows.getAdapter() != null);
		assertTrue(Host.texts(rows).contains(title));

		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", push.getAction());
		assertEquals("com.google.android.gsf", push.getPackage());
		// Starting the app also stores "1" under noti, next to the REGISTER service intent checked
		// above.
		assertEquals("1", Host.login00(db, "noti"));

		Dialog news = ShadowDialog.getLatestDialog();
		assertTrue(news.isShowing());
		assertEquals("What's new?", shadowOf(news).getTitle());
		news.findViewById(R.id.btnOK).performClick();
		// Pressing OK in the news dialog stores "3" as last_news_info.
		assertEquals("3", Host.login00(db, "last_news_info"));
	}

	@Test
	public void storedAccountLogsIn() throws Exception {
		String email = Host.signup(Host.unique("stored"));
		// The stored hash is md5 of "timesprindo" followed by Host.PWD; the refusal test stores a
		// different string and is turned away.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateAutoLogin(db, 1, email, Host.md5("timesprindo" + Host.PWD));
		Activity list = Host.next(Host.next(Host.start(AbstractMain.class)));
		assertEquals(1, list.getIntent().getIntExtra("login_flag", -1));
		assertEquals(email, list.getIntent().getStringExtra("c_email"));
	}

	@Test
	public void refusedOrUnreachedLoginToastsAndCloses() throws Exception {
		String email = Host.signup(Host.unique("refused"));
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateAutoLogin(db, 1, email, "not-the-hash");
		Activity main = Host.next(Host.start(AbstractMain.class));
		Host.waitFor(main::isFinishing);
		assertEquals(777, shadowOf(main).getResultCode());
		assertEquals("Retry please, Login Failed.", ShadowToast.getTextOfLatestToast());

		// Cleared so that the next assertion can't pass on the toast left by the first start.
		ShadowToast.reset();
		Activity unreached = Host.start(MainActivity.class, "isTest", true);
		Host.waitFor(unreached::isFinishing);
		assertEquals(999, shadowOf(unreached).getResultCode());
		assertEquals("Retry please, Login Failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultCodesPassUpThroughMainActivity() throws Exception {
		Activity start = Host.start(AbstractMain.class);
		Activity main = Host.next(start);
		Activity list = Host.next(main);
		PublicListTest.loaded(list);

		// One local cartoon with empty fields, which the My list shows as "Not published".
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insertCartoon(db, "", "", 0, "", "");
		Host.click(main, R.id.btnMy);
		Activity my = Host.next(main);
		Activity cartoon = PublishTest.openRow(my, "Not published");
		Host.click(cartoon, R.id.viewDelete2);
		Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
		Host.result(Host.result(cartoon));
		assertEquals(myCartoons.class, Host.next(main).getClass());

		Host.back(list);
		Host.result(Host.result(list));
		assertTrue(main.isFinishing());
		assertTrue(start.isFinishing());
	}
}
