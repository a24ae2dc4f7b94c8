/*
 * Sends requests to a server over HTTP in two ways: directly through an Apache HttpClient,
 * returning the response body as a string, or by handing a URL to a supplied WebView so it shows
 * the page. The postFile overloads build a multipart form of text fields and PNG image parts,
 * execute it on a fresh client, read the whole body and then shut the client down. webviewPost and
 * webviewGet set up the WebView and start the load in a Runnable posted to the view, so the
 * webview field must be set through the one-argument constructor before either is called.
 * getHttpGet performs a plain GET and returns null instead of throwing.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class spreadHTTP {
	private WebView webview;
	private Activity act;
	private String mimeType = "text/html";
	private String encoding = "UTF-8";
	private int REGISTRATION_TIMEOUT = 10*1000;
	private String TAG = "spreadHTTP";
	private String noData = "\uc8c4\uc1a1\ud569\ub2c8\ub2e4.\n\ub124\ud2b8\uc6cc\ud06c \uc7a5\uc560\uac00 \uc788\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.";

	/**
	 * This instance has a null webview, so webviewPost and webviewGet need the other constructor.
	 */
	public spreadHTTP(){}
	public spreadHTTP(WebView webviewTmp){
		webview = webviewTmp;
	}

	/**
	 * Uploads one image and the email as a two-part multipart POST and returns the server's reply
	 * text. A new client is created and shut down on each call, so no connection is reused between
	 * calls.
	 */
	public String postFile(String url, String _email, byte[] bb, String filename)
			throws ClientProtocolException, IOException {
		// Sets up the http part
		HttpClient httpclient = new DefaultHttpClient();
		
		httpclient.getParams().setParameter( "http.protocol.version", HttpVersion.HTTP_1_1 );
		httpclient.getParams().setParameter( encoding, encoding );
		
		HttpPost httppost = new HttpPost(url);
		
		// Add your data
		MultipartEntity mpEntity = new MultipartEntity();

		// c_email
		ContentBody cbEmail = new StringBody(_email, Charset.forName( "UTF-8" ) );
		mpEntity.addPart("c_email", cbEmail); 
		
		//bb
		ContentBody cbBb = new ByteArrayBody(bb, "image/png", String.valueOf(System.currentTimeMillis())+"_"+_email+".png");
		mpEntity.addPart("img", cbBb);
		
		// --------------------
		// Set up all the body
		// --------------------
		httppost.setEntity(mpEntity);
	    
	    HttpResponse response = httpclient.execute(httppost);
	    HttpEntity resEntity = response.getEntity();
	    
	    // The body is read fully into a string here, before the connection manager is shut down
	    // below.
	    String str = EntityUtils.toString(resEntity);
	    
	    resEntity.consumeContent();
	
	    // If execute or reading throws, the exception reaches the caller before this line runs.
	    httpclient.getConnectionManager().shutdown();

		return str;
	}
	
	/**
	 * Uploads four PNG images with email, device, title, comment and category fields and returns
	 * the server's reply text. bb must hold at least four arrays because the loop reads indexes 0
	 * to 3 unconditionally; extra arrays are ignored and fewer cause
	 * ArrayIndexOutOfBoundsException.
	 */
	public String postFile(String url, String _email, String _device, String _title, String _comment, int _cate, byte[][] bb, String filename, int login_flag)
			throws ClientProtocolException, IOException {
		// Sets up the http part
		HttpClient httpclient = new DefaultHttpClient();
		
		httpclient.getParams().setParameter( "http.protocol.version", HttpVersion.HTTP_1_1 );
		httpclient.getParams().setParameter( encoding, encoding );
		
		HttpPost httppost = new HttpPost(url);
		
		// Add your data
		MultipartEntity mpEntity = new MultipartEntity();

		Log.i("postFile", "email: " + _email);
		Log.i("postFile", "device: " + _device);
		Log.i("postFile", "title: " + _title);
		Log.i("postFile", "comment: " + _comment);
		Log.i("postFile", "cate: " + String.valueOf(_cate));
		
		// c_email, device, title, comment, category
		ContentBody cbEmail = new StringBody(_email, Charset.forName( "UTF-8" ) );
		ContentBody cbDevice = new StringBody(_device, Charset.forName( "UTF-8" ) );
		ContentBody cbTitle = new StringBody(_title, Charset.forName( "UTF-8" ) );
		ContentBody cbComment = new StringBody(_comment, Charset.forName( "UTF-8" ) );
		// The category is sent as its decimal text and, unlike the other fields, is built without
		// an explicit charset.
		ContentBody cbCategory = new StringBody(String.valueOf(_cate));
		mpEntity.addPart("c_email", cbEmail);
		mpEntity.addPart("device", cbDevice);
		mpEntity.addPart("title", cbTitle);
		mpEntity.addPart("comment", cbComment);
		mpEntity.addPart("category", cbCategory);
		
		//bb
		
		// 로그인 했을때 이미지 파일명은 접속자의 이메일 주소, 아니면 device 값
		if (login_flag == 0) _email = _device;
		
		for (int i=0; i<4; i++) {
			// For device "d1", not logged in, and i = 2 this gives a name like 12345_d1_3.png in
			// part userfile3; the time is read on each pass, so the four names may carry different
			// timestamps.
			ContentBody cbBb = new ByteArrayBody(bb[i], "image/png", String.valueOf(System.currentTimeMillis())+"_"+_email+"_"+String.valueOf(i+1)+".png");
			mpEntity.addPart("userfile"+String.valueOf(i+1), cbBb);
			Log.i("postFile", "bb" + String.valueOf(i) + ": " + cbBb.getFilename());
			Log.i("postFile", "bb" + String.valueOf(i) + ": " + cbBb.getContentLength());
			Log.i("postFile", "bb" + String.valueOf(i) + ": " + cbBb.getMediaType());
			Log.i("postFile", "bb" + String.valueOf(i) + ": " + cbBb.getMimeType());
			Log.i("postFile", "bb" + String.valueOf(i) + ": " + cbBb.getCharset());
		}

		// --------------------
		// Set up all the body
		// --------------------
		httppost.setEntity(mpEntity);
	    
	    HttpResponse response = httpclient.execute(httppost);
	    HttpEntity resEntity = response.getEntity();
	    
	    String str = EntityUtils.toString(resEntity);
	    
	    resEntity.consumeContent();
	
	    httpclient.getConnectionManager().shutdown();
	    
		return str;
	}	
	
    // Method to make HTTP request through WebView	
	public void webviewPost(String url, String data){
	    final byte[] postData = data.getBytes();
	    final String furl = url;
	    
	    // WebView의 쓰레드(UI 쓰레드)에서 실행한다.
	    Runnable t = new Runnable() {
	    	@Override
	    	public void run() {
	    		try {
				    webview.getSettings().setJavaScriptEnabled(true);

				    webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // mw

				    webview.getSettings().setSupportMultipleWindows(true); // mw

				    webview.getSettings().setSupportZoom(false);

				    webview.getSettings().setBuiltInZoomControls(false);

				    webview.getSettings().setBlockNetworkImage(false);

				    webview.getSettings().setLoadsImagesAutomatically(true);

				    webview.getSettings().setUseWideViewPort(false);

				    webview.getSettings().setCacheMode (WebSettings.LOAD_NO_CACHE);
				    webview.clearCache(true); // webview에서 cache를 쓰지 않도록 한다

				    webview.postUrl(furl, postData);
	        	} catch (Exception e) {
	                Log.d("::Exception::", e.toString());
	        	}
	    	}
	    };
	    // View.post queues the Runnable on the UI thread, where the WebView settings and load
	    // calls must run.
	    webview.post(t);
	 }
	
	// WebView GET
	public void webviewGet(String url){
	    final String furl = url;
	    
	    // WebView의 쓰레드(UI 쓰레드)에서 실행한다.
	    Runnable t = new Runnable() {
	    	@Override
	    	public void run() {
	    		try {
				    webview.getSettings().setJavaScriptEnabled(true);
				    webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // mw
				    webview.getSettings().setSupportMultipleWindows(true); // mw
				    webview.getSettings().setSupportZoom(false);
				    webview.getSettings().setBuiltInZoomControls(false);
				    webview.getSettings().setBlockNetworkImage(false);
				    webview.getSettings().setLoadsImagesAutomatically(true);
				    webview.getSettings().setUseWideViewPort(false);
				    webview.getSettings().setCacheMode (WebSettings.LOAD_NO_CACHE);
				    webview.clearCache(true);
				    webview.setWebViewClient(new spreadWebViewClient());
				    webview.loadUrl(furl);
	        	} catch (Exception e) {
	                Log.d("::Exception::", e.toString());
	        	}
	    	}
	    };
	    webview.post(t);
	 }
	
	// WebView Client
	public class spreadWebViewClient extends WebViewClient {
	  @Override
	   public boolean shouldOverrideUrlLoading(WebView view, String url) {	
		  view.loadUrl(url);
			return true;
	   }
	  
	 }
	
	// String 데이터 Get방식으로 가져오기
	public String getHttpGet(String url){
		
		String result = null;
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		
		DefaultHttpClient client = new DefaultHttpClient(conMgr, params);

		try{
		HttpResponse response = client.execute(new HttpGet(url));
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode == 200) {
			HttpEntity entity = response.getEntity();
			if(entity != null) result = EntityUtils.toString(entity, "UTF-8");
		} else {
			throw new IOException("Unexpected Http status code " + statusCode);
		}
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}
		// Reached after both success and a caught exception, so the one-off client's connections
		// are always released here.
		conMgr.shutdown();
		return result;
	}
	
}
