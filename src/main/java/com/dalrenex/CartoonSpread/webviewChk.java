/*
 * Shows a WebView page whose address comes from the "url" extra of the launching Intent, loading
 * it by an empty-body POST through spreadHTTP.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class webviewChk extends Activity {
	private WebView webview_world;
	private String url;
	private spreadHTTP http;
	
	//onCreate Method
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        // getExtras() returns null when the Intent has no extras, so this Activity must be started
        // with a "url" extra.
        url = this.getIntent().getExtras().getString("url");
    	
        webview_world = (WebView) findViewById(R.id.webview_world);    //  WebView 의 id 값으로 findViewById 메소드 사용
        
        // spreadHTTP instance에 webview instance 전달
        http = new spreadHTTP(webview_world);	

        //Web 화면 Load
        http.webviewPost(url, "");
    }
	
	@Override
	public void onDestroy() {
		webview_world = null;
		http = null;
		url = null;
        super.onDestroy();
        System.gc();
	}
}
