/*
 * Shows a grey "Loading..." placeholder when the surface is created, then downloads an image from
 * the given URL string on a worker thread, stretches it to the view's size and draws it.
 * surfaceCreated draws the placeholder and starts the worker only while thread_flag is still true.
 * surfaceDestroyed nulls the thread field, and run checks that field before drawing. close_obj
 * either clears thread_flag when no worker exists, or interrupts the worker and waits for it to
 * terminate. If the download or drawing fails, run redraws the placeholder instead.
 */
package com.dalrenex.CartoonSpread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URL;

public class imgSurface extends SurfaceView implements SurfaceHolder.Callback,Runnable{

	private Context context;
	private SurfaceHolder holder;
	private Canvas canvas = null;
	public boolean status = false;
	private Thread thread;
	private Bitmap bitmap;
	private URL img_url = null;
	private String url = null;
	private boolean thread_flag = true; 

	
	public imgSurface(Context c, String path) {
        super(c);
        context = c;
        url = path;
        holder = getHolder();
        holder.addCallback(imgSurface.this);
        holder.setFixedSize(getWidth(),getHeight());
  }

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format, int width, int height) {}
	
	public void thread_stop(){
		if(thread != null) thread.interrupt();
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//이미지 받을때 휴먼대기 이미지출력 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		//backgound
		paint.setColor(Color.rgb(240, 240, 240));
		canvas = holder.lockCanvas();
		canvas.drawRect(new Rect(0, 0, getWidth(),getHeight()), paint);
		paint.setColor(Color.rgb(100, 100, 100));
		// Text size is one eighteenth of the width, so a 720 px wide view gets 40 px text. The
		// baseline sits at 4/7 of the height, slightly below centre; a 1050 px high view puts it
		// at y=600.
		paint.setTextSize(getWidth()/18);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Loading...",getWidth()/2,getHeight()*4/7, paint);
		holder.unlockCanvasAndPost(canvas);
		
		// thread_flag is cleared only by close_obj when no worker exists, so a surface recreated
		// after closing shows the placeholder but starts no download.
		if(thread_flag){
			thread = new Thread(this);
			thread.start();
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread =null;
		status = false;		
	}
	
	/**
	 * Always returns true. When a worker exists, this blocks the caller and polls its state every
	 * 100 ms until it reaches TERMINATED.
	 */
	public boolean close_obj(){
		boolean rtn = true;
		if(thread ==null){
			thread_flag = false;
		}else{
			Thread.State thread_st = thread.getState();
			thread.getState();
			//쓰레드의 상태가 살아 있을 경우 : RUNNABLE, BLOCKED, WAITING, TIMED_WAITING
			if (thread_st != Thread.State.TERMINATED) { 				
				thread.interrupt();
				while(true){
					thread_st = thread.getState();
					thread.getState();
					if (thread_st == Thread.State.TERMINATED) break;
					try { Thread.sleep(100);} catch (Exception e) {}
				}
			}

		}
		
		return rtn;
		
	}	
	
	@Override
	public void run() {	
		
		status = true;
		// The canvas is locked after the download, so the surface is not held during it. It is
		// posted after the image is drawn, or after the placeholder is redrawn in the catch block.
		
		try {			
			img_url = new URL(url);
			bitmap = BitmapFactory.decodeStream(img_url.openStream());
			// Scaling to the view's current width and height stretches the image without keeping
			// its aspect ratio; the final true enables filtering.
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, getWidth() , getHeight(), true);

			//쓰레드중지됬을때는 이미지 그리기 금지.
			if(thread ==null) return;	
				
			canvas = holder.lockCanvas();
			canvas.drawBitmap(resized, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);			
			// Clearing the field after a successful draw means a later close_obj takes its first
			// branch and only clears thread_flag.
			thread.interrupt(); //로딩 완료되면 쓰레드를 끝내자 
			thread = null;
			
		} catch (Exception e) {
			//이미지 받을때 휴먼대기 이미지출력 
			canvas = holder.lockCanvas();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			//backgound
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(new Rect(0, 0, getWidth(),getHeight()), paint);
			paint.setColor(Color.rgb(100, 100, 100));
			paint.setTextSize(getWidth()/18);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("Loading...",getWidth()/2,getHeight()*4/7, paint);
			holder.unlockCanvasAndPost(canvas);
		}	
	}
}
