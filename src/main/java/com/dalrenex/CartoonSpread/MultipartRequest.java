/*
 * Volley POST request whose multipart form is built once in the constructor and whose reply is
 * returned as a string. One constructor sends a single PNG with the user's email. The other sends
 * email, device, title, comment and category text parts plus four PNG images. getBodyContentType
 * and getBody both read the same MultipartEntity, so the boundary in the header matches the
 * serialized body. The decoded reply is handed to the listener.
 */
package com.dalrenex.CartoonSpread;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartRequest extends Request<String> {
  private final Response.Listener<String> mListener;
  private static final String FILE_PART_NAME = "file";
  private static final String CONTENT_PART_NAME = "img";
  private static final String STRING_PART_NAME = "c_email";

  /**
   * Filled only in the constructors; each getBody call serializes it again.
   */
  private MultipartEntity entity = new MultipartEntity();

  private byte[] mContentPart;
  private String mStringPart;

  public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, byte[] bb, String _email)
  {
    super(Method.POST, url, errorListener);

    mListener = listener;
    mContentPart = bb;
    mStringPart = _email;

    buildMultipartEntity();
  }

  /**
   * bb must hold at least four images; only the first four are sent, as userfile1 to userfile4.
   */
  public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, byte[][] bb, String _email, String _device, String _title, String _comment, int _cate, int login_flag){
    super(Method.POST, url, errorListener);
    mListener = listener;

    try {
    	    ContentBody cbEmail = new StringBody(_email, Charset.forName( "UTF-8" ));
    		ContentBody cbDevice = new StringBody(_device, Charset.forName( "UTF-8" ));
    		ContentBody cbTitle = new StringBody(_title, Charset.forName( "UTF-8" ));
    		ContentBody cbComment = new StringBody(_comment, Charset.forName( "UTF-8" ));
    		// Category is built without a charset, unlike the other text parts.
    		ContentBody cbCategory = new StringBody(String.valueOf(_cate));
    		
        entity.addPart("c_email", cbEmail);
        entity.addPart("device", cbDevice);
        entity.addPart("title", cbTitle);
        entity.addPart("comment", cbComment);
        entity.addPart("category", cbCategory);

        // When login_flag is 0, the device hash replaces the email in the image file names only;
        // the c_email part was already added with the original value.
        if(login_flag==0) _email=_device;
        	
        for(int i=0;i<4;i++){
        	// File names take the form millis_name_index.png; for example, time 1000, name "abc"
        	// and i=0 give "1000_abc_1.png".
        	ContentBody cbBb = new ByteArrayBody(bb[i], "image/png", System.currentTimeMillis()+"_"+_email+"_"+String.valueOf(i+1)+".png");
            entity.addPart("userfile"+String.valueOf(i+1), cbBb);
        }

    } catch(UnsupportedEncodingException e){
      VolleyLog.e("UnsupportedEncodingException");
    }
    
  }

  private void buildMultipartEntity(){
    try {
       entity.addPart(STRING_PART_NAME, new StringBody(mStringPart, Charset.forName( "UTF-8" )));
    } catch(UnsupportedEncodingException e){
      VolleyLog.e("UnsupportedEncodingException");
    }
    	
    // The single image goes under the img part, named millis_email.png.
    ContentBody cbBb = new ByteArrayBody(mContentPart, "image/png", System.currentTimeMillis()+"_"+mStringPart+".png");
    entity.addPart(CONTENT_PART_NAME, cbBb);
  }

  @Override
  public String getBodyContentType()  {
    return entity.getContentType().getValue();
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      // If writing fails, the error is logged and whatever was written so far is returned.
      entity.writeTo(bos);
    } catch(IOException e){
      VolleyLog.e("IOException writing to ByteArrayOutputStream");
    }
    return bos.toByteArray();
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response){
    String parsed;
    try {
      // Decodes with the charset named in the response headers, falling back to the platform
      // default if that charset is unsupported, and keeps the server's cache headers.
      parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    } catch(UnsupportedEncodingException e){
      parsed = new String(response.data);
    }
    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(String response){
    // Volley calls this on the main thread, so the listener can update views directly.
    mListener.onResponse(response);
  }
}
