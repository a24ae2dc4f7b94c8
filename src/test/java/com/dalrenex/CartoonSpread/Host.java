/*
 * Plays the phone and the Android framework for the tests. It makes sure the local csweb server
 * answers on ports 80 and 443, sets the telephony country and device id, and launches activities
 * from intents with Robolectric. For each activity it launches, it records the intent and the
 * activity that asked for it, so result() can deliver setResult back as Android would. start()
 * drains Robolectric's queue of pending starts, so next() only sees starts made after the activity
 * it follows was launched. Asynchronous work is awaited by idling the main looper in a polling
 * loop. The rest are fixtures: reflective field access, text dumps of view trees, and direct HTTP
 * posts that create accounts and toons.
 */
package com.dalrenex.CartoonSpread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, as the phone plays it: brings the csweb stand-in up when it is not, sets the
 * phone's own state, starts activities by their intents and hands results back to the activity
 * that asked for them.
 */
public class Host {
	/**
	 * Device id given to the telephony shadow and sent with publish().
	 */
	static final String IMEI = "356938035643809";
	/**
	 * Set only when this JVM started the server process.
	 */
	private static Process csweb;
	/**
	 * Filled by next() and start(); entries are never removed, so they live as long as the JVM.
	 */
	private static final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
	private static final Map<Activity, Intent> intents = new HashMap<Activity, Intent>();

	/** The stand-in on 127.0.0.1:80 and :443, started here (and stopped at exit) when it isn't up. */
	static synchronized void csweb() throws Exception {
		// Both ports must answer; if only one does, a new process is started anyway.
		if (up(80) && up(443)) return;
		// The csweb.dir property picks the server's working directory, which also receives
		// csweb.log.
		File dir = new File(System.getProperty("csweb.dir", "target/csweb"));
		dir.mkdirs();
		// Runs the server's single source file with this JVM's own java launcher, which needs Java
		// 11 or later.
		String java = System.getProperty("java.home") + "/bin/java";
		csweb = new ProcessBuilder(java, "stubs/csweb/CsWeb.java", dir.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "csweb.log")).start();
		final Process started = csweb;
		// Stops the process at JVM exit; the local copy keeps the hook tied to this process even
		// if csweb is reassigned.
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		// Polls every 200 ms for up to 60 s, and fails at once if the process dies, pointing at
		// the log.
		long end = System.currentTimeMillis() + 60000;
		while (!(up(80) && up(443))) {
			if (!started.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("csweb stand-in did not start; see " + new File(dir, "csweb.log"));
			Thread.sleep(200);
		}
	}

	private static boolean up(int port) {
		try (Socket s = new Socket()) {
			// Any failure within 500 ms counts as the port being down.
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The phone's own state: its network country and IMEI. */
	static void phone() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("kr");
		shadowOf(tm).setDeviceId(IMEI);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Runs before every launch so each activity reads the same country and device id.
		phone();
		// Starts asked for before this one are done with: what next() takes is what this one asks for.
		try {
			// The draining method is private on Robolectric's instrumentation shadow and is
			// reached by reflection; each call removes one pending start until none remain.
			Object instrumentation = org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
			java.lang.reflect.Method pending = instrumentation.getClass().getDeclaredMethod("getNextStartedActivityForResult");
			pending.setAccessible(true);
			while (pending.invoke(instrumentation) != null) ;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// setClass replaces any component already in the intent, so the intent always launches
		// cls.
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		// setup() takes the activity through create, start and resume and makes it visible.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		intents.put(a, intent);
		return a;
	}

	static <T extends Activity> T start(Class<T> cls, Object... extras) {
		Intent intent = new Intent();
		// Extras come in name-value pairs; an odd count throws, and values that are not Integer or
		// Boolean are cast to String, so other types throw ClassCastException.
		for (int i = 0; i < extras.length; i += 2) {
			Object v = extras[i + 1];
			if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
			else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
			else intent.putExtra((String) extras[i], (String) v);
		}
		return start(cls, intent);
	}

	/** Starts the activity that {@code from} asked for (waiting for it), as Android does. */
	static Activity next(Activity from) {
		ShadowActivity s = shadowOf(from);
		// The start may come from a Volley callback, so this waits for it rather than reading at
		// once.
		waitFor(() -> s.peekNextStartedActivityForResult() != null);
		Intent intent = s.getNextStartedActivityForResult().intent;
		Activity a = start(classOf(intent), intent);
		// Recorded so result() knows which activity receives this one's result.
		parents.put(a, from);
		return a;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The intent must name a component; an implicit intent has none and fails here.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands a finished activity's result back to the one that started it; returns that one. */
	static Activity result(Activity finished) {
		// Only activities launched through next() are in parents.
		waitFor(finished::isFinishing);
		Activity parent = parents.get(finished);
		ShadowActivity s = shadowOf(finished);
		// Robolectric finds the parent's request code from the intent it started, so the stored
		// intent is passed back with the result code and data.
		shadowOf(parent).receiveResult(intents.get(finished), s.getResultCode(), s.getResultIntent());
		idle();
		return parent;
	}

	static void back(Activity a) {
		// Both halves are sent because an Activity reacts to Back on the key-up that follows a
		// key-down.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The next intent started from {@code a} (through the host) whose action or class is {@code what}. */
	static Intent started(Activity a, String what) {
		// A one-element array lets the lambda hand its find back out.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Consumes started intents in order; non-matching ones are skipped and lost. An intent
			// matches on its action or its component's class name.
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;)
				if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** A column of the app's stored account (table login00). */
	static String login00(android.database.sqlite.SQLiteDatabase db, String column) {
		// Reads only the first row; the column name is placed straight into the SQL.
		android.database.Cursor c = db.rawQuery("SELECT " + column + " FROM login00", null);
		c.moveToNext();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/** A field of the app's own state that no view shows. */
	static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so a field declared in a
			// superclass fails as an AssertionError.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Points a field of the app's own state elsewhere, e.g. a server address that can't be reached. */
	static void set(Object o, String name, Object value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a button of the newest alert dialog. */
	static void press(int which) {
		// Takes the newest alert dialog, so the press goes to the one just opened.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (where Volley delivers) until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// Idles once before the first check so work already queued counts; then sleeps 20 ms
		// between checks, letting Volley's network threads progress, for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Taps the first row of the list that shows {@code text}. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row; the row's position is also
			// passed as its id.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	/** The visible texts of a view tree, list rows included, one a line. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Views that are INVISIBLE or GONE are skipped with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		// List rows come from the adapter rather than from child views, so rows that are not laid
		// out are listed too.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** The screen as the phone shows it: the activity, or a dialog over it. */
	static String screen(Activity a, Dialog dialog) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName() + "\n");
		for (String t : texts(a.getWindow().getDecorView())) sb.append("  ").append(t).append('\n');
		if (dialog != null && dialog.isShowing()) {
			sb.append("dialog\n");
			for (String t : texts(dialog.getWindow().getDecorView())) sb.append("  ").append(t).append('\n');
		}
		return sb.toString();
	}

	static void screenshot(View v, File file) throws Exception {
		// The view is measured at its current size; a view of zero size makes createBitmap throw.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// Fixtures on the stand-in, made through its endpoints as the app's own calls make them.
	static final String PWD = "secret1";
	/**
	 * Counts calls so names stay distinct within one run.
	 */
	private static int serial;

	static String unique(String prefix) {
		// E.g. prefix "login" with a nanoTime remainder of 4217 on the third call gives
		// "login4217x3".
		return prefix + (System.nanoTime() % 100000) + "x" + (++serial);
	}

	static JSONObject post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.comicapp.example" + path).openConnection();
		// With output enabled, HttpURLConnection sends the request as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// An error status makes getInputStream throw, so a refused call fails the test.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	static String md5(String s) throws Exception {
		// BigInteger drops leading zeros, so the hex is padded back to 32 digits; getBytes uses
		// the platform's default charset.
		String out = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())).toString(16);
		while (out.length() < 32) out = "0" + out;
		return out;
	}

	/** A new account (password PWD); returns its email, whose part before @ is its nick. */
	static String signup(String nick) throws Exception {
		String email = nick + "@test.example";
		// Registers age 20 and gender 1, which the profile test expects to see shown.
		post("/csweb/user/signup/", "nick", nick, "email", email, "pwd", md5("timesprindo" + PWD), "age", "20", "gender", "1",
				"country", "kr", "locale", "en", "device", "d");
		return email;
	}

	static byte[] png(int color) {
		// A 40 by 40 PNG filled with one colour.
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Publishes a toon through the app's own uploader; returns its id. */
	static int publish(String email, String title, int category) throws Exception {
		// Four cuts in red, green, blue and black.
		byte[][] cuts = { png(0xFFFF0000), png(0xFF00FF00), png(0xFF0000FF), png(0xFF000000) };
		String r = new spreadHTTP().postFile("http://www.comicapp.example/csweb/toons/publish/", email, IMEI, title,
				"about " + title, category, cuts, "", email.isEmpty() ? 0 : 1);
		// The uploader's reply is JSON whose toon_id is the new toon's id.
		return new JSONObject(r).getInt("toon_id");
	}
}
