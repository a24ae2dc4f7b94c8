/*
 * Robolectric tests of the cartoon, profile and bean drawing screens. Strokes are dispatched as
 * touch events onto the drawing view inside a layer container and checked by reading pixels
 * straight from that view's mBitmap field. Saving is checked through the storedimages and
 * cartoon00 tables or through the server's copy of the picture. A cartoon has four cuts in four
 * stacked layers chosen by a radio group; zoom, eraser and clear change where and how later
 * strokes land. Upload failures are forced by rewriting the activity's fields through Host.set.
 */
package com.dalrenex.CartoonSpread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Drawing a cartoon, a profile picture, the tutorial bean. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
	@Before
	public void setUp() throws Exception {
		Host.csweb();
	}

	/** A finger stroke from (x, y) to (x + 100, y). */
	static void stroke(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 10; i <= 100; i += 10) v.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x + i, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x + 100, y, 0));
		// Lets queued work on the main looper run before pixels are read.
		Host.idle();
	}

	static View canvasOf(Activity a, int layerId) {
		// The drawing view is the first child of each layer container.
		return ((ViewGroup) a.findViewById(layerId)).getChildAt(0);
	}

	static Bitmap bitmapOf(View canvas) {
		// The view's live backing bitmap, read by reflection; the eraser test keeps one reference
		// and reads later strokes from it.
		return (Bitmap) Host.field(canvas, "mBitmap");
	}

	static boolean black(Bitmap b, int x, int y) {
		// Needs exact opaque black, so the tests read the stroke's centre line rather than its
		// edge.
		return b.getPixel(x, y) == Color.BLACK;
	}

	static void layout() {
		// Advances the main looper's clock by 100 ms, running anything posted with a delay up to
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static Activity draw(String email) {
		return Host.start(drawCartoon.class, "c_email", email, "upload_server", "www.comicapp.example",
				"login_flag", email.isEmpty() ? 0 : 1, "ad_flag", 1, "isTest", false);
	}

	@Test
	public void fourCutsAreDrawnAndSavedAsPngsThenPublishOpens() throws Exception {
		Activity draw = draw("");
		RadioGroup cuts = (RadioGroup) draw.findViewById(R.id.layerGroup);
		int[] layers = { R.id.layer1, R.id.layer2, R.id.layer3, R.id.layer4 };
		// Choosing cut i shows only layer i; cut i gets a line at y 40 + 20i, so the four cuts
		// have lines at 40, 60, 80 and 100.
		for (int i = 0; i < 4; i++) {
			cuts.getChildAt(i).performClick();
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? View.VISIBLE : View.INVISIBLE, draw.findViewById(layers[j]).getVisibility());
			stroke(canvasOf(draw, layers[i]), 50, 40 + 20 * i);
		}
		Host.click(draw, R.id.btnSave);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		int toonNum = Host.started(draw, PublishActivity.class.getName()).getIntExtra("toon_num", 0);

		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Each cut is a PNG blob keyed by toon_num and cut_num; e.g. cut 2 must be black at y 80
		// and not at 40, 60 or 100, so no stroke leaked between layers.
		Cursor c = db.rawQuery("SELECT cut_num, img FROM storedimages WHERE toon_num=" + toonNum + " ORDER BY cut_num", null);
		assertEquals(4, c.getCount());
		for (int i = 0; i < 4; i++) {
			c.moveToNext();
			byte[] png = c.getBlob(1);
			Bitmap cut = BitmapFactory.decodeByteArray(png, 0, png.length);
			for (int j = 0; j < 4; j++) assertEquals(i == j, black(cut, 100, 40 + 20 * j));
		}
		c.close();
		Cursor row = db.rawQuery("SELECT toon_id FROM cartoon00 WHERE _num=" + toonNum, null);
		assertTrue(row.moveToNext());
		// A cartoon that has only been saved locally has toon_id 0.
		assertEquals(0, row.getInt(0));
		row.close();

		// Back from publishing without publishing, the drawing is saved again as a new cartoon.
		Host.click(draw, R.id.btnSave);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// Saving again makes a new row with the next number instead of overwriting the first.
		assertEquals(toonNum + 1, Host.started(draw, PublishActivity.class.getName()).getIntExtra("toon_num", 0));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aCutOver640PixelsIsSavedScaledAndStaysDrawable() throws Exception {
		Activity draw = draw("");
		View canvas = canvasOf(draw, R.id.layer1);
		assertTrue(bitmapOf(canvas).getWidth() > 640);
		Host.click(draw, R.id.btnSave);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		int toonNum = Host.started(draw, PublishActivity.class.getName()).getIntExtra("toon_num", 0);
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT img FROM storedimages WHERE toon_num=" + toonNum, null);
		c.moveToNext();
		byte[] png = c.getBlob(0);
		Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
		c.close();
		// The stored cut is scaled to 640 by 640.
		assertEquals(640, stored.getWidth());
		assertEquals(640, stored.getHeight());

		stroke(canvas, 50, 50);
		// The live canvas still takes strokes after the save, so it was not swapped for the scaled
		// copy.
		assertTrue(black(bitmapOf(canvas), 100, 50));
	}

	@Test
	public void zoomDrawsThroughTheMinimapAtHalfScale() throws Exception {
		Activity draw = draw("");
		Host.click(draw, R.id.btnZoom);
		View rect = draw.findViewById(R.id.layerRect);
		assertEquals(View.VISIBLE, rect.getVisibility());
		assertEquals(View.VISIBLE, draw.findViewById(R.id.img_zoom).getVisibility());
		assertEquals(View.INVISIBLE, draw.findViewById(R.id.btnClear).getVisibility());
		int w = rect.getWidth(), h = rect.getHeight();
		// Tapping the centre of the minimap picks the area the zoom layer shows.
		rect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
		rect.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
		assertEquals(View.VISIBLE, draw.findViewById(R.id.layerZoom).getVisibility());
		stroke(canvasOf(draw, R.id.layerZoom), 40, 60);
		Bitmap layer = bitmapOf(canvasOf(draw, R.id.layer1));
		// At half scale a zoom pixel (90, 60) lands at (w/4 + 45, h/4 + 30) on layer1; e.g. w and
		// h of 720 give (225, 210).
		assertTrue(black(layer, w / 4 + 45, h / 4 + 30));
		assertTrue(black(bitmapOf(canvasOf(draw, R.id.layerZoom)), 90, 60));

		Host.click(draw, R.id.btnZoom);
		assertEquals(View.INVISIBLE, draw.findViewById(R.id.layerZoom).getVisibility());
		assertEquals(View.VISIBLE, draw.findViewById(R.id.btnClear).getVisibility());
	}

	@Test
	public void eraserWipesAndClearEmptiesTheCut() throws Exception {
		Activity draw = draw("");
		View canvas = canvasOf(draw, R.id.layer1);
		stroke(canvas, 50, 50);
		stroke(canvas, 50, 150);
		Host.click(draw, R.id.btnEraser);
		stroke(canvas, 50, 50);
		Bitmap cut = bitmapOf(canvas);
		// The eraser paints white over the first line and leaves the line at y 150 alone.
		assertEquals(Color.WHITE, cut.getPixel(100, 50));
		assertTrue(black(cut, 100, 150));
		Host.click(draw, R.id.btnPencil);
		stroke(canvas, 50, 50);
		assertTrue(black(cut, 100, 50));

		Host.click(draw, R.id.btnClear);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// Clear wipes both lines back to white.
		assertEquals(Color.WHITE, cut.getPixel(100, 50));
		assertEquals(Color.WHITE, cut.getPixel(100, 150));

		// Cleared with the eraser in hand, the eraser still erases.
		stroke(canvas, 50, 100);
		Host.click(draw, R.id.btnEraser);
		Host.click(draw, R.id.btnClear);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		// After the clear the cut is all white, so this stroke leaves white only if the tool is
		// still the eraser; a pencil would leave black.
		stroke(canvas, 50, 100);
		assertEquals(Color.WHITE, cut.getPixel(100, 100));
	}

	/**
	 * Runs a save that must fail: the poor-connection toast appears, the progress bar is gone
	 * again and the activity stays open for another try.
	 */
	private static void failedUpload(Activity draw) {
		ShadowToast.reset();
		Host.click(draw, R.id.btnSave);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> draw.getString(R.string.poorconnection).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, draw.findViewById(R.id.progressbar).getVisibility());
		assertFalse(draw.isFinishing());
	}

	@Test
	@Config(qualifiers = "420dpi")
	public void profilePenIsDrawnWideOnADensityBetweenTheListedOnes() throws Exception {
		Activity draw = Host.start(drawProfile.class, "c_email", "", "pic_url", "", "pic_thumbnail", "", "ad_flag", 1, "isTest", false);
		Host.click(draw, R.id.btnNew);
		layout();
		stroke(canvasOf(draw, R.id.layer), 50, 50);
		// Black 3 px below the line's centre means the pen is about 6 px wide or more.
		assertTrue(black(bitmapOf(canvasOf(draw, R.id.layer)), 100, 53));
	}

	@Test
	public void profilePictureIsShownRedrawnAndUploadedToTheMenu() throws Exception {
		String email = Host.signup(Host.unique("painter"));
		Activity menu = MenuTest.menu(email);
		Host.click(menu, R.id.btn08);
		Activity draw = Host.next(menu);
		// With no picture yet, the loading text shows the empty-profile message.
		assertEquals(draw.getString(R.string.empty_profile), ViewToonTest.text(draw, R.id.txtLoading));
		Host.click(draw, R.id.btnNew);
		// New hides the first layout and shows the drawing one.
		assertEquals(View.GONE, draw.findViewById(R.id.layout_1).getVisibility());
		assertEquals(View.VISIBLE, draw.findViewById(R.id.layout_2).getVisibility());
		layout();
		stroke(canvasOf(draw, R.id.layer), 50, 50);
		// A refused upload (an account the server doesn't know) and an unreachable server are each
		// tried four times, then reported.
		Host.set(draw, "c_email", "nobody@test.example");
		failedUpload(draw);
		Host.set(draw, "c_email", email);
		String server = (String) Host.field(draw, "img_upload_url");
		// An unreachable host makes the same save fail on the network instead of on the server's
		// answer.
		Host.set(draw, "img_upload_url", "http://unreachable.example/");
		failedUpload(draw);
		Host.set(draw, "img_upload_url", server);
		Host.click(draw, R.id.btnSave);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(draw::isFinishing);
		assertEquals("Upload Complete", ShadowToast.getTextOfLatestToast());
		// Hands the upload result back to the menu, which must then hold the new pic_url and
		// pic_thumbnail.
		Host.result(draw);

		// The server's login reply carries the user's new picture addresses.
		JSONObject user = Host.post("/csweb/user/login/", "email", email, "pwd", Host.md5("timesprindo" + Host.PWD)).getJSONObject("user");
		String picUrl = user.getString("pic_url");
		assertEquals(picUrl, Host.field(menu, "pic_url"));
		assertEquals(user.getString("pic_thumbnail"), Host.field(menu, "pic_thumbnail"));
		// Fetches the uploaded PNG and checks it holds the drawn stroke.
		byte[] png = new java.net.URL(picUrl).openStream().readAllBytes();
		assertTrue(black(BitmapFactory.decodeByteArray(png, 0, png.length), 100, 50));

		Host.click(menu, R.id.btn08);
		Activity again = Host.next(menu);
		// Reopened, the screen shows the existing picture in a WebView whose loaded HTML contains
		// its address.
		assertTrue(shadowOf((WebView) again.findViewById(R.id.webProfile)).getLastLoadData().data.contains(picUrl));
	}

	@Test
	public void beanTutorialDrawsOverTheBean() throws Exception {
		Activity bean = Host.start(drawBean.class, "ad_flag", 1);
		View canvas = canvasOf(bean, R.id.layerBean);
		Bitmap b = bitmapOf(canvas);
		int w = canvas.getWidth();
		// Integer arithmetic on the canvas width; e.g. w 720 gives 150 + 209 = 359, read at y 120.
		assertEquals(Color.rgb(141, 110, 99), b.getPixel(w * 67 / 320 + w * 186 / 640, 20 + 100));
		stroke(canvas, 10, 10);
		// A stroke from (10, 10) draws over the bean in black.
		assertTrue(black(b, 60, 10));
	}
}
