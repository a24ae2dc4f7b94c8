/*
 * Lets the user replace their profile picture by drawing one and uploading it. On start it reads
 * the caller's extras and shows the current picture in a web view. The New button then builds the
 * drawing views: a full-size layerCanvas, a ZoomCanvas, and a red rectangle overlay that picks
 * which half-width, half-height window of the canvas is magnified. Strokes made in the zoom view
 * are drawn again at half scale onto the full canvas. All drawing views share one Paint plus the
 * eraseState, sX and sY fields. Saving compresses the full bitmap to PNG on a ProgressThread, and
 * a main-thread Handler shows the result and finishes.
 */
package com.dalrenex.CartoonSpread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.simple.JSONValue;

/*
 * 프로필 그림을 새로 그리고 서버에 업로드한다.
 */

public class drawProfile extends GraphicsActivity implements View.OnClickListener,View.OnTouchListener{
	
	private LinearLayout layer;
	private layerCanvas	canvas;
	private LinearLayout layerRect;
	private LinearLayout layerZoom;
	/**
	 * Screen dpi taken in onCreate; btnNew uses it to pick pen_width and zoom_pen_width.
	 */
	private int		density;
	private int		h,w;
	/**
	 * Stroke width on the full canvas; layerCanvas.onDraw triples it while erasing.
	 */
	private float	pen_width;
	private ImageView imgClear;
	private ZoomCanvas canvasZoom;
	private rectView rectview;
	
	private Button btnSave,btnClear,btnEraser,btnPencil,btnZoom,btnNew,btnCancel;
	/**
	 * The one Paint used by layerCanvas, ZoomCanvas and the Clear action. Each changes its colour,
	 * style or width, so each sets the width it needs right before drawing.
	 */
	private Paint mPaint;
	private Rect 	dst, src;	
	private Bitmap zoomInBitmap;
	private ImageView img_zoom;
	
	private DatabaseHelper dbHelper;
	
	private SQLiteDatabase db;
	
	private int 	layerNumState = 0;
	private int 	toon_num;
	/**
	 * Top-left corner of the zoom window in full-canvas pixels. onTouch keeps sX in 0..w/2 and sY
	 * in 0..h/2.
	 */
	private int		sY=0,sX=0;
	private String c_email;
	private boolean	zoomState = false;
	/**
	 * True after the eraser button, false after the pencil. The zoom view doubles its stroke width
	 * while this is true.
	 */
	private boolean	eraseState = false;
	/**
	 * An int, so the halving in ZoomCanvas.touch_up truncates: 5 gives 2.
	 */
	private int zoom_pen_width = 5;
	
	//ProgressFile Upload
	private ProgressThread progressThread;
    private ProgressBar progressBar;
    private WebView webProfile;
    private String upload_server;
    private String pic_url;
    private String pic_thumbnail;
    private int ad_flag = 2;
    private int login_flag = 0;
    private spreadHTTP spreadHttp = new spreadHTTP();
    /**
     * Upload endpoint; onCreate swaps in the staging host when the isTest extra is true.
     */
    private String img_upload_url = "http://www.drawsite.example/csweb/user/profileImageUpload/";
    private Context thisContext;
    private Map<String, Object> json;
    private boolean isTest;
    private RequestQueue queue;
    /**
     * Set once a new drawing is started; from then on the back key asks before leaving.
     */
    private boolean cancel_flag = false;
    
    /**
     * The extras bundle must carry pic_url, because equals is called on it below. Every drawing
     * view is built later, in the btnNew branch of onClick.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_profile);
		AbstractMain.setupAppview("Draw Profile");
		density = getResources().getDisplayMetrics().densityDpi;		
		thisContext = this;
		queue = Volley.newRequestQueue(this);
		Bundle bundle = this.getIntent().getExtras();
		c_email = bundle.getString("c_email");
		pic_url = bundle.getString("pic_url");
		pic_thumbnail = bundle.getString("pic_thumbnail");
		ad_flag = bundle.getInt("ad_flag");
		isTest = bundle.getBoolean("isTest");
		if(isTest)
			img_upload_url = "http://staging.drawsite.example/csweb/user/profileImageUpload/";
		
		dbHelper = new DatabaseHelper(this);
		db = dbHelper.getWritableDatabase();
		
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		btnNew = (Button)findViewById(R.id.btnNew);
		
		btnCancel = (Button)findViewById(R.id.btnCancel);
		
		btnNew.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		webProfile = (WebView) findViewById(R.id.webProfile);
		webProfile.setVerticalScrollBarEnabled(false);
		webProfile.setHorizontalScrollBarEnabled(false);
		// onPageFinished makes the web view visible once the picture has loaded.
		// shouldOverrideUrlLoading keeps every link inside this same view.
		webProfile.setWebViewClient(new WebViewClient() {
			   @Override
		       public void onPageStarted(WebView view, String url, Bitmap favicon) {
			       super.onPageStarted(view, url, favicon);
		   	   }
			   
		       public void onPageFinished(WebView view, String url) {
		           super.onPageFinished(view, url);
		           view.setVisibility(View.VISIBLE);
		   	   } 
		       
		       public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            view.loadUrl(url);
		            return true;
		       }
		       
		});	
		
		// loadData percent-decodes its content, so "100%25" reaches the page as 100%. An empty
		// pic_url shows the empty-profile text instead.
		if(!pic_url.equals("")){
			webProfile.loadData("<style>body{ margin:0px;width:100%25;height:100%25; }</style><img width=\"100%25\" height=\"100%25\" src=\""+pic_url+"\"/>", "text/html", "UTF-8");
		}
		else{
			TextView txtLoading = (TextView) findViewById(R.id.txtLoading);
			txtLoading.setText(getString(R.string.empty_profile));
		}
		
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tm.getNetworkCountryIso();
	}
    
    /**
     * One listener serves every button, and each is matched by reference. Zoom, Pencil, Eraser,
     * Clear and Save are only looked up and wired in the btnNew branch, so they can only fire
     * after New.
     */
    public void onClick(View v) {
    	if(v==btnZoom){
			// Entering zoom mode resets the window to the top-left corner and shows the overlay
			// and zoom image. It also swaps the Clear button for its image.
			if(zoomState==false){
					sX = 0;
					sY = 0;
					zoomState = true;
					btnZoom.setBackgroundResource(R.drawable.draw_zoom_out);
					layerRect.setVisibility(View.VISIBLE);
					img_zoom.setVisibility(View.VISIBLE);
					btnClear.setVisibility(btnClear.INVISIBLE);
					imgClear.setVisibility(imgClear.VISIBLE);
					
			}else{
					zoomState = false;
					btnZoom.setBackgroundResource(R.drawable.draw_zoom_in);
					layerZoom.setVisibility(layerZoom.INVISIBLE);
					layerRect.setVisibility(layerRect.INVISIBLE);
					img_zoom.setVisibility(img_zoom.INVISIBLE);
					btnClear.setVisibility(btnClear.VISIBLE);
					imgClear.setVisibility(imgClear.INVISIBLE);
					layerZoom.removeView(canvasZoom);							
					canvasZoom = new ZoomCanvas(this);
					layerZoom.addView(canvasZoom);																	
			}		
		}
		if(v==btnPencil){
			colorChanged(Color.BLACK);
			btnPencil.setBackgroundResource(R.drawable.draw_button_selected);
			btnEraser.setBackgroundResource(R.drawable.eraser_button);	
			
			eraseState = false;
			}
		
		// Erasing is just drawing in white over the white fill laid down in
		// layerCanvas.onSizeChanged.
		if(v==btnEraser){
			colorChanged(Color.WHITE);
			btnEraser.setBackgroundResource(R.drawable.eraser_button_selected);
			btnPencil.setBackgroundResource(R.drawable.draw_button);
			
			eraseState = true;
			}
		
		if(v==btnClear){
            
        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Clear All ?")
                   .setCancelable(false)
            	   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int id) {
                        	// Fills the whole full-size bitmap white with the shared paint, then
                        	// puts the paint back to stroke style and black.
                        	mPaint.setColor(Color.WHITE);
            				mPaint.setStyle(Paint.Style.FILL);
            				canvas.mCanvas.drawRect(new Rect(0,0,canvas.getWidth(),canvas.getHeight()), mPaint);
            				mPaint.setStyle(Paint.Style.STROKE);			
            				mPaint.setColor(Color.BLACK);
            				
            				// Hiding and reshowing the layer makes it redraw with the cleared
            				// bitmap.
            				layer.setVisibility(layer.INVISIBLE);
            				layer.setVisibility(layer.VISIBLE);
                        }
                    })
                   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                        }
                });
            final AlertDialog alert = builder.create();
			alert.show();
			}
				
		// After confirmation, upload starts a background thread; the handler later hides the
		// progress bar.
		if(v==btnSave){

	        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage(getString(R.string.savecartoon))
	        	    .setCancelable(false)
	        	    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
		            		progressBar.setVisibility(View.VISIBLE);
		            		upload();
		            	}
		            	
		            })
		            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
		            			dialog.cancel();
		            	}
	        	});
	        	final AlertDialog alert = builder.create();	
				alert.show();	        
			}
		if(v==btnNew){
			cancel_flag = true;
					
					// Above 480 gives 16, 480 gives 12, then 320 and up 8, 240 and up 5.5,
					// 160 and up 4 and 120 and up 2.4. Below 120 keeps pen_width at 0 and
					// zoom_pen_width at 5.
					if(density>480){
						pen_width = 16;
						zoom_pen_width = 16;
					}else if(density>=480){
						pen_width = 12;
						zoom_pen_width = 12;
					}else if(density >= 320){
						pen_width = 8;
						zoom_pen_width = 8;
					}else if(density >= 240){
						pen_width = 5.5f;
						zoom_pen_width = 6;
					}else if(density >= 160){
						pen_width = 4;
						zoom_pen_width = 4;
					}else if(density >= 120){
						pen_width = 2.4f;
						zoom_pen_width = 2;
					}
					// The views are only found and added here. Each canvas's bitmap and mCanvas
					// are created in onSizeChanged once layout runs, and stay null until then.
					layerZoom = (LinearLayout)findViewById(R.id.layerZoom);
					layerRect = (LinearLayout)findViewById(R.id.layerRect);
					img_zoom = (ImageView)findViewById(R.id.img_zoom);
					
					layer = (LinearLayout)findViewById(R.id.layer);
					canvas = new layerCanvas(this);
					layer.addView(canvas);
					canvasZoom = new ZoomCanvas(this);
					layerZoom.addView(canvasZoom);
					
					rectview = new rectView(this);					
					rectview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
					layerRect.addView(rectview);
					// Touches on the overlay go to this activity's onTouch, which moves the zoom
					// window.
					layerRect.setOnTouchListener(this);			
					
					btnZoom = (Button)findViewById(R.id.btnZoom);
					btnPencil = (Button)findViewById(R.id.btnPencil);
					btnEraser = (Button)findViewById(R.id.btnEraser);
					btnClear = (Button)findViewById(R.id.btnClear);
					btnSave = (Button)findViewById(R.id.btnSave);
					
					btnZoom.setOnClickListener(this);
					btnPencil.setOnClickListener(this);
					btnEraser.setOnClickListener(this);
					btnClear.setOnClickListener(this);
					btnSave.setOnClickListener(this);
					
					imgClear = (ImageView)findViewById(R.id.imgClear);		
					
					// Round joins and caps give smooth pen strokes. The width is the density-based
					// pen_width, for example 8 at 320 dpi.
					mPaint = new Paint();
					mPaint.setAntiAlias(true);
					mPaint.setDither(true);
					mPaint.setColor(Color.BLACK);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					mPaint.setStrokeWidth(pen_width);
					// Hides the start screen (layout_1) and shows the drawing screen (layout_2).
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_2);
					layout.setVisibility(RelativeLayout.VISIBLE);
					RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.layout_1);
					layout2.setVisibility(RelativeLayout.GONE);
		}
		if(v==btnCancel){
			finish();
		}
		
		// Redraws the clicked view, for example so a changed background shows at once.
		v.invalidate();
	}
    
    /**
     * Created as a field, so it runs on the thread that built the activity. A message with what ==
     * 1 means four failed uploads. Any other value counts as success: it returns the new pic_url
     * and pic_thumbnail with result code 1 and closes the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {  
        	if(msg.what == 1){
        		Toast.makeText(thisContext, getString(R.string.poorconnection), Toast.LENGTH_SHORT).show();
        		progressBar.setVisibility(View.GONE);
        		return;
        	}
        	Toast.makeText(thisContext, "Upload Complete", Toast.LENGTH_SHORT).show();
        	progressBar.setVisibility(View.GONE);
        	Intent data = new Intent();
        	data.putExtra("pic_url", pic_url);
        	data.putExtra("pic_thumbnail",pic_thumbnail);
			setResult(1, data);
			finish();
        }
    };
    
    
    /**
     * For id 0 the dialog starts a ProgressThread, and cancelling the dialog interrupts it and
     * drops the reference. Other ids get the dialog with no thread.
     */
    protected Dialog onCreateDialog(int id) { // 반드시 안드로이드 제공 Dialog 타입을 리턴해야 함.
        Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.progress_dialog);
        dialog.setCancelable(true);

	    switch(id) {
		   	case 0:     		
		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    @Override
		    public void onCancel(DialogInterface cancelDialog){
		    	if (progressThread != null && progressThread.isAlive()){
		    		progressThread.interrupt();
		    		progressThread = null;
		    	}
		    }
		    });	    
		    progressThread = new ProgressThread(handler);
		    progressThread.start();
		    break;
	    }
        return dialog;
    }

    
    
	/**
	 * Starts a new thread on every call, each with its own retry count.
	 */
	private void upload(){		
		progressBar.setVisibility(View.VISIBLE);
		progressThread = new ProgressThread(handler);
	    progressThread.start();
	}

	/**
	 * Worker that uploads the drawing and reports to the Handler it was given. pic_url and
	 * pic_thumbnail are written to the activity's fields before the success message is sent.
	 */
	private class ProgressThread extends Thread { 
        private int retry_cnt = 0;
        private Handler mHandler;
        // Constructor with an argument that specifies Handler on main thread 
        // to which messages will be sent by this thread. 
        ProgressThread(Handler h) { 
            mHandler = h; 
            } 
        
        public void run() { 
        	// uploads the drawing as PNG; gives up after 4 failed attempts
        	while(retry_cnt!=4){
        	    	// Success sets retry_cnt to 4 to leave the loop. Any failed attempt (an
        	    	// exception, or a result other than "1") reaches the outer catch, which advances
        	    	// the count, reports the fourth failure to the handler as message 1 and waits 500 ms.
        	    	try {
        	    		Log.i("drawProfile","Thread In");
        	    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        			    // The bitmap is compressed again on every attempt, so a retry uploads the
        			    // current drawing. PNG is lossless, so the quality value 100 has no
        			    // effect.
        			    canvas.mBitmap.compress(Bitmap.CompressFormat.PNG,100,bos);
        			    byte[] bb = bos.toByteArray();
        			    	try {
        			    		
        			    		String result = spreadHttp.postFile(img_upload_url, c_email, bb, "");
        			    		Log.i("drawProfile",result);
        			    		// A non-JSON reply or a missing key throws an exception that skips
        			    		// the inner catches. The outer catch counts it as a failed
        			    		// attempt.
        			    		json = (Map)JSONValue.parse(result);
        			    		if(json.get("result").toString().equals("1")){
        			    			pic_url = json.get("pic_url").toString();
        			    			pic_thumbnail = json.get("pic_thumbnail").toString();
        			    			// obtainMessage leaves what at 0, which the handler treats as
        			    			// success.
        			    			Message msg = mHandler.obtainMessage(); 
                    	            mHandler.sendMessage(msg);
                    	            retry_cnt = 4;
        			    		}
        			    		else{
        			    			Log.i("drawProfile","Upload Fail");
        			    		}
        			    	} catch (ClientProtocolException e) {
        			    		e.printStackTrace();
        			    	} catch (IOException e) {
        			    		e.printStackTrace();
        			    	}
        			    	// Failures that the inner catches swallowed, and any result other than
        			    	// "1", are turned into an exception so the outer catch counts them.
        			    	// Trace: attempts 1 to 3 each wait 500 ms; the fourth sends message 1,
        			    	// waits, and the loop ends.
        			    	if(retry_cnt != 4) throw new IOException("Upload Fail");
        	    	}
        	    	catch(Exception e)
        	    	{
        	    		e.printStackTrace();
        	    		retry_cnt++;
        	    		if(retry_cnt == 4) mHandler.sendEmptyMessage(1);
        	    		try{Thread.sleep(500);}catch(Exception es){es.printStackTrace();}
        	    	}
        		}
        }
	}

	private void colorChanged(int color) {
		mPaint.setColor(color);			
	}
	
	/**
	 * Moves the zoom window as the overlay is touched. On DOWN and MOVE the window is centred on
	 * the touch and clamped to the view. With w = 400: x = 50 gives sX = 0, x = 350 gives sX =
	 * 200, and x = 220 gives sX = 120, a window from 120 to 320.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		int action = event.getAction();
		
		w = rectview.getWidth();
		h = rectview.getHeight();
		
		if(action==MotionEvent.ACTION_DOWN){
			if(x<w/4)
				sX = 0;
			else if(x>w*3/4)
				sX = w/2;
			else
				sX = x-w/4;
			if(y<h/4)
				sY = 0;
			else if(y>h*3/4)
				sY = h/2;
			else
				sY = y-h/4;
			}		
						
		if(action==MotionEvent.ACTION_MOVE){
			if(x<w/4)
				sX = 0;
			else if(x>w*3/4)
				sX = w/2;
			else
				sX = x-w/4;
			if(y<h/4)
				sY = 0;
			else if(y>h*3/4)
				sY = h/2;
			else
				sY = y-h/4;
			}	
		// On UP the w/2 by h/2 region at (sX, sY) is copied from the full canvas and drawn
		// stretched twice as large into the zoom bitmap. The overlay must be no larger than the
		// canvas bitmap, or createBitmap throws.
		if(action==MotionEvent.ACTION_UP){	
			
			zoomInBitmap = Bitmap.createBitmap(canvas.mBitmap,sX,sY,w/2,h/2);
			
			src = new Rect(0,0,w/2,h/2);
			dst = new Rect(0,0,w,h);
			canvasZoom.mCanvas.drawBitmap(zoomInBitmap, src, dst, null);
			layerZoom.setVisibility(View.VISIBLE);			
		}
			// Redraws the rectangle at its new place. Returning true keeps the MOVE and UP events
			// coming.
			v.invalidate();
			return true;
	}

	/**
	 * The back key is always consumed here, on both down and up, and only the down action acts.
	 * Before a drawing is started it closes at once; after that it asks first. Every other key
	 * goes to the superclass.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = true;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(cancel_flag){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.stopdrawing)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
				}
				else{
					finish();
				}
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}
	
	/**
	 * Stops the request queue and closes the database before dropping references and calling the
	 * superclass.
	 */
	public void onDestroy() {
    	queue.stop();
    	db.close();
    	dbHelper.close();

    	upload_server=null;
    	
    	layer  = null;
    	canvas = null;
    	layerRect = null;
    	layerZoom = null;
    	
    	density = 0;
    	h=0;w=0;
    	
    	pen_width = 0;
    	imgClear=null;
    	canvasZoom=null;
    	rectview = null;
    	
    	btnSave=null;btnClear=null;btnEraser=null;btnPencil=null;btnZoom=null;
    	mPaint = null;
    	dst= null; src=null;
    	zoomInBitmap = null;
    	img_zoom = null;
    	
    	db = null;
    	dbHelper = null;

    	layerNumState = 0;
    	toon_num = 0;
    	sY=0;sX=0;
    	c_email = null;
    
    	
    	mPaint=null;

    	super.onDestroy();
		System.gc();
	}

	
	
	
	/**
	 * Magnified drawing view. Its own bitmap holds the enlarged window, and each stroke is also
	 * traced into layerCanvas's path. A point (x, y) here maps to (sX + x/2, sY + y/2) on the full
	 * canvas; with sX = 120, x = 100 becomes 170.
	 */
	public class ZoomCanvas  extends View {  
		
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path   mPath = new Path();
        private Paint  mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    	private float mX, mY;
        private static final float TOUCH_TOLERANCE = 4;
    	
        
        public ZoomCanvas(Context context) {
            super(context);
           
        }

                
        /**
         * The backing bitmap matches the view size and is replaced whenever the size changes.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        /**
         * Paints white, then the committed bitmap, then the stroke in progress. The width is set
         * here because another view may have changed the shared paint. Erasing doubles it.
         */
        protected void onDraw(Canvas canvas) {        	
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            if(eraseState==false)
            	mPaint.setStrokeWidth(zoom_pen_width);
            else
            	mPaint.setStrokeWidth(zoom_pen_width*2);
            canvas.drawPath(mPath, mPaint);
        }
        
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            canvas.mPath.reset();
            // Starts the mirror path at the matching full-canvas point.
            canvas.mPath.moveTo(sX+x/2, sY+y/2);
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves under 4 px on both axes are skipped. Each curve ends at the midpoint of the
            // last two points, which smooths the stroke.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                // The full-canvas endpoint is the midpoint halved: mX = 100, x = 108 gives 104
                // here and sX + 52 there.
                canvas.mPath.quadTo(sX+mX/2, sY+mY/2, sX+(x + mX)/4 , sY+(y + mY)/4);
                mX = x;
                mY = y;
                
            }
        }
        /**
         * Commits the zoom stroke at zoom width, doubled for the eraser. It then commits the
         * mirror stroke at half that width: zoom_pen_width/2, or zoom_pen_width for the eraser.
         */
        private void touch_up() {
        	if(eraseState==false)
        		mPaint.setStrokeWidth(zoom_pen_width);
        	else
        		mPaint.setStrokeWidth(zoom_pen_width*2);
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        	
        	// mirror the stroke onto the full-size canvas at half scale
        	if(eraseState==false)
        		mPaint.setStrokeWidth(zoom_pen_width/2);
        	else
        		mPaint.setStrokeWidth(zoom_pen_width);
            canvas.mPath.lineTo(sX+mX/2, sY+mY/2);
            // commit the path to our offscreen
            canvas.mCanvas.drawPath(canvas.mPath, mPaint);
            // kill this so we don't double draw	
            
            canvas.mPath.reset();
            
            
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	touch_start(x, y);                    
                	invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                	invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            return true;
        }
    
        
	}
	/**
	 * Full-size drawing surface; its mBitmap is what ProgressThread uploads and what onTouch
	 * copies from.
	 */
	public class layerCanvas  extends View {  
		
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path   mPath = new Path();
        private Paint  mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    	private float mX, mY;
        private static final float TOUCH_TOLERANCE = 4;
    			
        
        public layerCanvas(Context context) {
            super(context);
        }

        /**
         * Fills the new bitmap white through the shared paint, so mPaint must already exist when
         * the view is first sized. The paint is then left in stroke style and black.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.FILL);
			mCanvas.drawRect(new Rect(0,0,w,h), mPaint);
			mPaint.setStyle(Paint.Style.STROKE);			
			mPaint.setColor(Color.BLACK);
        }

        /**
         * The preview uses pen_width, tripled while erasing. touch_up commits with whatever width
         * is then on the shared paint.
         */
        protected void onDraw(Canvas canvas) {        	
            canvas.drawColor(Color.WHITE);
            
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            if(eraseState == false)
            	mPaint.setStrokeWidth(pen_width);
            else
            	mPaint.setStrokeWidth(pen_width*3);
            canvas.drawPath(mPath, mPaint);
        }
    	
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        /**
         * Same 4 px threshold and midpoint smoothing as the zoom view.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
                
            }
        }
        private void touch_up() {
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
    }
    /**
     * Down starts a path, move extends it, up commits it to the bitmap. Each step redraws the
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	touch_start(x, y);                    
            	invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
            	invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        return true;
    }
    
	}
	/**
	 * Overlay that marks the zoom window with a translucent red rectangle, half the view's width
	 * and height, at (sX, sY).
	 */
	private class rectView extends View{


		public rectView(Context context) {
			super(context);
		}
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(Color.argb(80, 255, 100, 100));
	        canvas.drawRect(new Rect(sX, sY, sX + this.getWidth()/2, sY + this.getHeight()/2), paint);
	        
	        paint.setColor(Color.RED);
	        // Labels the rectangle with the current sX, sY, w and h, drawn from its top-left
	        // corner.
	        canvas.drawText(String.valueOf(sX)+" "+String.valueOf(sY)+" "+String.valueOf(w)+" "+String.valueOf(h), sX, sY, paint);
	        
	    }
		
	}
}
