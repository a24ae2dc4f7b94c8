/*
 * Robolectric tests of logging in, signing up, the settings screen and the profile screen, each
 * run against the local csweb server. A test starts activities through Host, types into fields,
 * clicks buttons, then waits for a toast, for the activity to finish, or for the next activity it
 * starts. It then checks the login00 row the app stored and, through Host.post, what the server
 * recorded. Accounts are made with Host.signup under Host.unique names, so no test depends on
 * accounts that other tests made.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, settings, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Opened on the app's own database, so it sees the rows the activities write; Host.login00
	 * reads only the first row of login00.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// Must run before anything talks to the server; it returns at once when both ports already
		// answer.
		Host.csweb();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private String login00(String column) {
		return Host.login00(db, column);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Resetting first makes the wait stop on the toast this click causes, not on one left from an
	 * earlier step; a click that never toasts fails after Host.waitFor's 20-second limit.
	 */
	private String toastAfter(Activity a, int id) {
		ShadowToast.reset();
		Host.click(a, id);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginStoresTheAccountAndTheAppRestartsLoggedIn() throws Exception {
		// The account already exists on the server, so the login below checks real credentials.
		String email = Host.signup(Host.unique("login"));
		Activity start = Host.start(AbstractMain.class);
		// Each next() launches the intent the previous activity asked for, following the app's own
		// chain of starts from AbstractMain to the list screen.
		Activity main = Host.next(start);
		Activity list = Host.next(main);
		PublicListTest.loaded(list);
		Host.click(list, R.id.button_see_my);
		// Confirming the dialog that button_see_my raises for a logged-out user makes the list
		// start the login screen.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Activity login = Host.next(list);
		type(login, R.id.edtLoginEmail, email);
		type(login, R.id.edtLoginPwd, Host.PWD);
		Host.click(login, R.id.btnLogin);
		// The login reply arrives asynchronously, so the checks wait until the screen finishes.
		Host.waitFor(login::isFinishing);
		assertEquals("1", login00("state_sp"));
		assertEquals(email, login00("email_sp"));
		// The stored password is the salted MD5 that Host.md5 computes, not the typed text.
		assertEquals(Host.md5("timesprindo" + Host.PWD), login00("pwd_sp"));

		// Passes the login's result back through list, main and start, as Android would; start
		// then launches its chain again, and the second screen must carry login_flag 1 and the
		// email, so the stored login is picked up.
		Host.result(Host.result(Host.result(login)));
		Activity again = Host.next(Host.next(start));
		assertEquals(1, again.getIntent().getIntExtra("login_flag", 0));
		assertEquals(email, again.getIntent().getStringExtra("c_email"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		Activity login = Host.start(LoginActivity.class, "isTest", false);
		assertTrue(((String) Host.field(login, "url")).startsWith("https://"));
		// Each step fills one more field, so the messages come in the app's checking order: empty
		// email, empty password, then the server refusing the pair.
		assertEquals("Please input Email Address-", toastAfter(login, R.id.btnLogin));
		type(login, R.id.edtLoginEmail, Host.signup(Host.unique("wrong")));
		assertEquals("Please input Password-", toastAfter(login, R.id.btnLogin));
		type(login, R.id.edtLoginPwd, "not-it");
		assertEquals("Check your Email and Password, Login Failed.", toastAfter(login, R.id.btnLogin));
		// A refused login leaves login00 in the logged-out state "0".
		assertEquals("0", login00("state_sp"));
	}

	/**
	 * Fills a form that passes every local check (matching passwords, age 31, both agreement boxes
	 * ticked); callers blank or change one field to draw out one refusal.
	 */
	static Activity signupForm(String nick, String email) {
		Activity login = Host.start(LoginActivity.class, "isTest", false);
		Host.click(login, R.id.btnSignUp);
		Activity signup = Host.next(login);
		type(signup, R.id.edtNick, nick);
		type(signup, R.id.edtEmail, email);
		type(signup, R.id.edtPwd, Host.PWD);
		type(signup, R.id.edtPwd2, Host.PWD);
		type(signup, R.id.edtAge, "31");
		((CheckBox) signup.findViewById(R.id.chk1)).setChecked(true);
		((CheckBox) signup.findViewById(R.id.chk2)).setChecked(true);
		return signup;
	}

	@Test
	public void signupMakesTheAccountAndLogsIn() throws Exception {
		String nick = Host.unique("newbie");
		Activity signup = signupForm(nick, nick + "@test.example");
		Host.click(signup, R.id.btnChk1);
		// Each agreement button opens webviewChk on the terms or privacy page; the privacy intent
		// is then really started so webviewChk itself gets created.
		assertTrue(Host.started(signup, webviewChk.class.getName()).getStringExtra("url").contains("/csweb/user/mobileTerms/?locale=en&country=kr"));
		Host.click(signup, R.id.btnChk2);
		Intent privacy = Host.started(signup, webviewChk.class.getName());
		assertTrue(privacy.getStringExtra("url").contains("/csweb/user/mobilePrivacy/"));
		Host.start(webviewChk.class, privacy);

		assertTrue(((String) Host.field(signup, "url")).startsWith("https://"));
		Host.click(signup, R.id.btnSubmit);
		Host.waitFor(signup::isFinishing);
		// Sign-up finishes with result code 555, and the login screen, receiving it, finishes with
		// the same code.
		assertEquals(555, shadowOf(signup).getResultCode());
		Activity login = Host.result(signup);
		assertTrue(login.isFinishing());
		assertEquals(555, shadowOf(login).getResultCode());
		assertEquals(nick + "@test.example", login00("email_sp"));
		// The server's login endpoint accepts the stored hash, so the account really exists with
		// that password.
		assertEquals("1", Host.post("/csweb/user/login/", "email", nick + "@test.example", "pwd", login00("pwd_sp")).getString("result"));
	}

	@Test
	public void signupChecksEveryFieldAndTheServersRefusals() throws Exception {
		String taken = Host.signup(Host.unique("taken"));
		// The asserted order is: empty email, mismatched passwords, empty age, an unticked box,
		// malformed email, taken email, taken nick, empty nick.
		Activity signup = signupForm(Host.unique("nick"), "");
		assertEquals("Please input 'Email Address'", toastAfter(signup, R.id.btnSubmit));
		type(signup, R.id.edtEmail, "not-an-email");
		// The email is already malformed here, yet the password mismatch is what gets reported, so
		// the format check runs later.
		type(signup, R.id.edtPwd2, "other");
		assertEquals("Please check 'Password' and 'Confirm Password'", toastAfter(signup, R.id.btnSubmit));
		type(signup, R.id.edtPwd2, Host.PWD);
		type(signup, R.id.edtAge, "");
		assertEquals("Please input 'Age'", toastAfter(signup, R.id.btnSubmit));
		type(signup, R.id.edtAge, "30");
		((CheckBox) signup.findViewById(R.id.chk2)).setChecked(false);
		assertEquals(signup.getString(R.string.agreeterm), toastAfter(signup, R.id.btnSubmit));
		((CheckBox) signup.findViewById(R.id.chk2)).setChecked(true);
		// With every other field valid, the malformed email is now the one reported.
		assertEquals("Check your Email address form\n(aaa@bbb.com)", toastAfter(signup, R.id.btnSubmit));
		type(signup, R.id.edtEmail, taken);
		assertEquals(signup.getString(R.string.emailalready), toastAfter(signup, R.id.btnSubmit));
		type(signup, R.id.edtEmail, Host.unique("free") + "@test.example");
		// Host.signup's nick is the part of the email before @, so this nick is already taken on
		// the server.
		type(signup, R.id.edtNick, taken.split("@")[0]);
		assertEquals(signup.getString(R.string.nickalready), toastAfter(signup, R.id.btnSubmit));
		type(signup, R.id.edtNick, "");
		assertEquals("Please input 'Nickname'", toastAfter(signup, R.id.btnSubmit));
	}

	static Activity settings(String email) {
		// login_flag follows whether an email is given, so an empty email opens the screen as a
		// guest.
		return Host.start(Settings.class, "c_email", email, "login_flag", email.isEmpty() ? 0 : 1, "ad_flag", 1, "isTest", false);
	}

	@Test
	public void settingsOpenHelpContactPushAndProfileAndLogOut() throws Exception {
		Activity guest = settings("");
		assertEquals(View.GONE, guest.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(View.GONE, guest.findViewById(R.id.btnProfile).getVisibility());

		String email = Host.signup(Host.unique("settler"));
		// Stores the account as logged in and adds one cartoon row, so logging out can be seen to
		// clear both.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateAutoLogin(db, 1, email, "hash");
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insertCartoon(db, "local", email, 0, "", "");
		Activity set = settings(email);
		Host.click(set, R.id.btnNotice);
		assertTrue(Host.started(set, webviewChk.class.getName()).getStringExtra("url").contains("/csweb/help/?locale=en&country=kr"));
		Host.click(set, R.id.btnContactus);
		// Contact us sends an ACTION_SEND mail whose first recipient is the support address.
		assertEquals("support@comicshare.example", Host.started(set, Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Host.click(set, R.id.btnSetPush);
		Host.started(set, SetPush.class.getName());
		Host.click(set, R.id.btnProfile);
		assertEquals(email, Host.started(set, Profile.class.getName()).getStringExtra("c_email"));

		Host.click(set, R.id.btnLogout);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(set::isFinishing);
		// Logging out finishes with result code 555, sets login00 to state "0" with an empty
		// email, and empties cartoon00.
		assertEquals(555, shadowOf(set).getResultCode());
		assertEquals("0", login00("state_sp"));
		assertEquals("", login00("email_sp"));
		Cursor c = db.rawQuery("SELECT * FROM cartoon00", null);
		assertEquals(0, c.getCount());
		c.close();
	}

	static Activity profile(String email) {
		Activity p = Host.start(Profile.class, "c_email", email, "isTest", false);
		// Returns only once the profile request has filled the nick field.
		Host.waitFor(() -> ((EditText) p.findViewById(R.id.edtNick)).length() > 0);
		return p;
	}

	@Test
	public void profileLoadsAndModifies() throws Exception {
		String nick = Host.unique("prof");
		String email = Host.signup(nick);
		Activity p = profile(email);
		assertTrue(((String) Host.field(p, "get_url")).startsWith("https://") && ((String) Host.field(p, "modify_url")).startsWith("https://"));
		assertEquals(nick, ((EditText) p.findViewById(R.id.edtNick)).getText().toString());
		// Host.signup registers age 20 and gender 1; the gender group's checked button has view id
		// 1.
		assertEquals("20", ((EditText) p.findViewById(R.id.edtAge)).getText().toString());
		assertEquals(1, ((RadioGroup) p.findViewById(R.id.genderGroup)).getCheckedRadioButtonId());
		assertEquals("Email: " + email, ViewToonTest.text(p, R.id.txtEmail));

		type(p, R.id.edtNick, nick + "b");
		type(p, R.id.edtPwd, Host.PWD);
		type(p, R.id.edtNewPwd, "secret");
		type(p, R.id.edtNewPwd2, "secret");
		assertEquals("Modify Success.", toastAfter(p, R.id.btnConfirm));
		assertTrue(p.isFinishing());
		// Changing the password stores the new salted hash locally, and the server accepts that
		// hash at login.
		assertEquals(Host.md5("timesprindo" + "secret"), login00("pwd_sp"));
		assertEquals(nick + "b", Host.post("/csweb/user/getProfile/", "c_email", email).getString("nick"));
		assertEquals("1", Host.post("/csweb/user/login/", "email", email, "pwd", login00("pwd_sp")).getString("result"));
	}

	@Test
	public void profileChecksItsFieldsAndTheServersRefusals() throws Exception {
		String other = Host.signup(Host.unique("holder"));
		Activity p = profile(Host.signup(Host.unique("checked")));
		// "short" has 5 characters, under the 6 to 32 range.
		type(p, R.id.edtNewPwd, "short");
		assertEquals("Please input 6~32 characters for 'New password' ", toastAfter(p, R.id.btnConfirm));
		type(p, R.id.edtNewPwd, "longenough");
		// The confirmation is still empty, so a long-enough new password now fails the match.
		assertEquals("Please check 'New password' and 'Confirm new password'", toastAfter(p, R.id.btnConfirm));
		// With the new password blank again, the missing current password is refused, so the
		// current password is required even when no new one is set.
		type(p, R.id.edtNewPwd, "");
		assertEquals("Please input your 'Current password'", toastAfter(p, R.id.btnConfirm));
		type(p, R.id.edtPwd, "wrong");
		assertEquals("Current password is wrong. please check your password.", toastAfter(p, R.id.btnConfirm));
		type(p, R.id.edtPwd, Host.PWD);
		type(p, R.id.edtNick, other.split("@")[0]);
		// The other account's nick is taken, so only the server can refuse this change.
		assertEquals("Failed, this Nickname is already used\nPlease use another one", toastAfter(p, R.id.btnConfirm));
	}
}
