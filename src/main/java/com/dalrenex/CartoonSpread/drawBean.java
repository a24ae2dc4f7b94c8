/*
 * Tutorial drawing screen: it places a scaled template image on an offscreen bitmap and lets the
 * user trace over it with a finger. onCreate sizes the pen from the screen density, works out the
 * image's size and offset from the screen dimensions, and adds a layerCanvas view. The inner view
 * shares the activity's mPaint, resized and sX. Each finished stroke is baked into the view's
 * bitmap, while the stroke in progress is drawn from a Path on every frame. A banner ad loads only
 * on tall screens.
 */
package com.dalrenex.CartoonSpread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class drawBean extends GraphicsActivity {
	private layerCanvas canvas;
    private Paint mPaint;
    private Bitmap bean, resized;
    private LinearLayout layerBean;
    /**
     * Densities other than high, medium and low keep the default width of 6.
     */
    private int pen_width = 6, density, sX; 
    private String device, Iso, locale;
    private RelativeLayout layout_ad;
    private TelephonyManager tm;
    private int ad_flag = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawbean);
        
        Bundle bundle = getIntent().getExtras();
		ad_flag = bundle.getInt("ad_flag");
        //Pen width by screen density
		density = getResources().getDisplayMetrics().densityDpi;
		if (density == DisplayMetrics.DENSITY_HIGH){ pen_width = 6; }
		else if (density == DisplayMetrics.DENSITY_MEDIUM){ pen_width = 4; }
		else if (density == DisplayMetrics.DENSITY_LOW){ pen_width = 2; }
		
		layerBean = (LinearLayout)findViewById(R.id.layerBean);
		// Horizontal offset of the template image, scaled from a 320-pixel-wide reference: a width
		// of 480 gives 480*67/320 = 100.
		sX = getResources().getDisplayMetrics().widthPixels*67/320; 
		bean = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_bean);
		// Screens exactly 480 wide use a 533-pixel height reference instead of 480. For example,
		// 480x800 gives a width of 480*186/320 = 279 and a height of 800*257/533 = 385.
		if(getResources().getDisplayMetrics().widthPixels == 480){
			resized = Bitmap.createScaledBitmap(bean, getResources().getDisplayMetrics().widthPixels*186/320, getResources().getDisplayMetrics().heightPixels*257/533, true); 
		}else{
			resized = Bitmap.createScaledBitmap(bean, getResources().getDisplayMetrics().widthPixels*186/320, getResources().getDisplayMetrics().heightPixels*257/480, true);
		}
        
        // The view is added before mPaint is created. This works because onSizeChanged, which uses
        // mPaint, runs at layout time after onCreate returns.
        canvas = new layerCanvas(this);
        layerBean.addView(canvas);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(pen_width);
        //-----------Get device ID/"ISO" country ID------//
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        device = tm.getDeviceId();
        Iso = tm.getNetworkCountryIso();
        // A country code shorter than two characters is replaced by "00", so Iso always has at
        // least two characters.
        if(Iso.length()<2){Iso = "00";}
        locale = String.valueOf(getResources().getConfiguration().locale);
        
        layout_ad = (RelativeLayout)findViewById(R.id.layout_ad);
        // Screens shorter than 800 pixels neither request an ad nor hide the ad layout.
        if(getResources().getDisplayMetrics().heightPixels >= 800){
	        if (Build.VERSION.SDK_INT > 7) {
			    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			    Date birthday = new GregorianCalendar(1999, Calendar.FEBRUARY, 1).getTime();
			    adRequestBuilder.setBirthday(birthday);
			    AdRequest adRequest = adRequestBuilder.build();
			    AdView adView = (AdView) findViewById(R.id.adView);
			    adView.loadAd(adRequest);
			} else {
			    layout_ad.setVisibility(View.INVISIBLE);
			}
        }
	}
	/**
	 * Only forces a redraw of the clicked view.
	 */
	public void onClick(View v) {
        v.invalidate();
    }
    //============================Use back key================
    public boolean dispatchKeyEvent(KeyEvent e) {
		boolean result = true;
		if(e.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(e.getAction() == KeyEvent.ACTION_DOWN){
				finish();
			}
		}else{
			result = super.dispatchKeyEvent(e);
		}
		return result;
	}
	public void onDestroy() {
		layerBean = null;
		canvas = null;
		resized = null;
		pen_width = 0;
		density = 0;
		sX = 0;
		bean = null;
		mPaint = null;
		super.onDestroy();
		System.gc();
	}
	//============================Custom view to draw bean================
    public class layerCanvas extends View {
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        /**
         * Moves smaller than this many pixels on both axes are ignored, which smooths jittery
         * input.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private float mX, mY;
        
        public layerCanvas(Context c) {
            super(c);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new bitmap is made on every size change, so strokes drawn before a resize are lost
            // and only the template is redrawn.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            // The template is drawn at x = sX and a fixed y of 20.
            mCanvas.drawBitmap(resized, sX, 1*20, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.BLACK);
       }
        @Override
        protected void onDraw(Canvas canvas) {
            // White is painted first, then the committed bitmap, then the live path on top, so the
            // stroke in progress always shows above earlier work.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            mPaint.setStrokeWidth(pen_width);
            canvas.drawPath(mPath, mPaint);
        }
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The curve ends at the midpoint between the last point and the new one, with the
                // last point as the control point. From (10,10), a move to (12,13) is skipped,
                // while a move to (16,10) adds a curve ending at (13,10).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        /**
         * Commits the stroke into the bitmap, then clears the path so onDraw stops drawing it
         * separately.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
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
            // Returning true for every action keeps the move and up events coming after a down.
            return true;
        }
    }
}
