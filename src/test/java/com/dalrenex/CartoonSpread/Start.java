/*
 * Runs the app's start as one test: launches AbstractMain, follows it to the public list, waits
 * for the rows, prints that screen and saves target/start.png. If a dialog is still showing by
 * then, it also prints that dialog over main, the data loaded into its WebView, and a second
 * screenshot.
 */
package com.dalrenex.CartoonSpread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as the phone does it: launches AbstractMain, follows the activities it starts, prints
 * the screen it reaches and saves screenshots under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.csweb();
		Activity main = Host.next(Host.start(AbstractMain.class));
		Activity list = Host.next(main);
		ListView rows = (ListView) list.findViewById(R.id.pub_list);
		Host.waitFor(() -> rows.getAdapter() != null);
		// Read once the rows are loaded, and null when no dialog has been shown.
		Dialog news = ShadowDialog.getLatestDialog();
		System.out.println("== " + Host.screen(list, null));
		Host.screenshot(list.getWindow().getDecorView(), new File("target/start.png"));
		if (news != null && news.isShowing()) {
			System.out.println("== " + Host.screen(main, news));
			System.out.println("   news: " + shadowOf((android.webkit.WebView) news.findViewById(R.id.webviewInfo)).getLastLoadData().data);
			Host.screenshot(news.getWindow().getDecorView(), new File("target/start-news.png"));
		}
	}
}
