/*
 * Tests the push path. SetPush's register and unregister buttons start C2DM service intents, and
 * broadcasts to the app are answered with toasts, a wake lock, a notification and a notiDialog.
 * The message test publishes real toons so the toon id carried in opt2 can be followed from the
 * notification and the dialog through AbstractMain to publicView.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.csweb();
		Host.phone();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Sends a broadcast and returns the latest toast text. A textless toast is also accepted when
	 * the broadcast carries msg, because message toasts show their text in a txtMsg view instead.
	 */
	private String toastOf(Intent broadcast) {
		ShadowToast.reset();
		app.sendBroadcast(broadcast);
		Host.waitFor(() -> ShadowToast.getLatestToast() != null && (ShadowToast.getTextOfLatestToast() != null || broadcast.hasExtra("msg")));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void setPushRegistersAndUnregistersAndTheReceiverTellsTheServer() throws Exception {
		Activity push = Host.start(SetPush.class, "c_email", "", "isTest", false);
		Host.click(push, R.id.c2dmclient_btnRegist);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("push-sender@comicapp.example", register.getStringExtra("sender"));
		Host.click(push, R.id.c2dmclient_btnUnregist);
		Intent unregister = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
		assertEquals("com.google.android.gsf", unregister.getPackage());

		// The receiver's put_url must use https.
		assertTrue(((String) Host.field(new C2DMReceiver(), "put_url")).startsWith("https://"));
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// A registration_id or an unregistered extra is reported as "Success", and an error extra
		// as err_network.
		assertEquals("Success", toastOf(new Intent(registration).putExtra("registration_id", "token-1")));
		assertEquals("Success", toastOf(new Intent(registration).putExtra("unregistered", "com.dalrenex.CartoonSpread")));
		assertEquals(app.getString(R.string.err_network), toastOf(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE")));
	}

	@Test
	public void messageToastsNotifiesAndItsDialogOpensTheToon() throws Exception {
		String author = Host.signup(Host.unique("pusher"));
		int id = Host.publish(author, "Pushed", 1);
		// String.format fills only opt2, with the toon id; the other fields stay fixed.
		String message = "{\"msg\":\"New reply\",\"usermsg\":\"hi\",\"type\":\"1\",\"opt1\":\"1\",\"opt2\":\"%d\",\"opt3\":\"\"}";
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", String.format(message, id));
		toastOf(receive);
		assertEquals("New reply", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMsg)).getText());
		// The message takes a wake lock that is held right afterwards and released once the main
		// looper has run 11 seconds ahead.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(lock.isHeld());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.layout.main. Its content intent opens
		// AbstractMain with the toon id in opt2.
		Notification n = shadowOf(nm).getNotification(R.layout.main);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AbstractMain.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(id), open.getStringExtra("opt2"));

		Intent dialogIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(notiDialog.class.getName(), dialogIntent.getComponent().getClassName());
		Activity dialog = Host.start(notiDialog.class, dialogIntent);
		assertEquals("New reply", ViewToonTest.text(dialog, R.id.txtMsg));
		Host.click(dialog, R.id.btnSee);
		assertTrue(dialog.isFinishing());
		Intent see = Host.started(dialog, AbstractMain.class.getName());
		assertEquals(String.valueOf(id), see.getStringExtra("opt2"));
		// Starting AbstractMain with that intent must lead straight to publicView for the pushed
		// toon.
		Activity main = Host.next(Host.start(AbstractMain.class, see));
		publicView view = (publicView) Host.next(main);
		assertEquals("Pushed", ViewToonTest.text(view, R.id.viewTitle));
		assertEquals(id, view.getIntent().getIntExtra("toon_id", 0));

		// btnClose finishes the dialog without starting anything.
		Activity closed = Host.start(notiDialog.class, dialogIntent);
		Host.click(closed, R.id.btnClose);
		assertTrue(closed.isFinishing());
		assertNull(shadowOf(closed).getNextStartedActivityForResult());

		// A second message posts under the same notification id, so the intent found there now
		// holds the new toon id.
		int second = Host.publish(author, "Pushed again", 1);
		toastOf(new Intent(receive).putExtra("msg", String.format(message, second)));
		open = shadowOf(shadowOf(nm).getNotification(R.layout.main).contentIntent).getSavedIntent();
		assertEquals(String.valueOf(second), open.getStringExtra("opt2"));
	}
}
