/*
 * An Android drawing screen for a four-cut cartoon, where each cut is a layerCanvas holding an
 * offscreen bitmap and only the selected cut is visible. Zoom mode works from a minimap: onTouch
 * places a half-size box, the box's region of the selected layer is drawn at double size into
 * ZoomCanvas, and each zoomed stroke is replayed onto that layer at half scale. All views share
 * one Paint, whose colour, style and width are switched by the buttons and by the views before
 * they draw. Saving inserts a cartoon row, then one PNG row per cut under the id read back from
 * the database, and opens PublishActivity.
 */
package com.dalrenex.CartoonSpread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.ByteArrayOutputStream;

public class drawCartoon extends GraphicsActivity implements View.OnClickListener,
        View.OnTouchListener {

    private String c_email;
    private ZoomCanvas canvasZoom;
    private Paint mPaint;
    private Rect dst;
    /**
     * w and h cache rectView's size at each minimap touch; sX and sY are the zoom box's top-left
     * in layer pixels, which onTouch clamps to 0..w/2 and 0..h/2.
     */
    private int h, w, sX, sY;
    private Rect src;
    private Button btnZoom, btnPencil, btnEraser, btnClear, btnSave;
    private rectView rectview;
    private Bitmap zoomInBitmap;
    /**
     * Set by insertImages from the last cartoon row id and passed on to PublishActivity.
     */
    private int toon_num;
    private int density;
    private ImageView img_zoom, imgClear;
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    private String upload_server;
    private boolean isTest;

    /**
     * Stroke width on the full layers; onCreate derives it from screen density, and the eraser
     * triples it.
     */
    private float pen_width;
    private int zoom_pen_width = 5; // 미니맵 펜 크기

    // 레이어 그룹 관련 변수
    private RadioGroup layerGroup;
    private LinearLayout layerZoom, layerRect;

    /**
     * Index i in these arrays is one cut: radio button i selects layer i, whose view canvas[i] is
     * drawn on; layerNumState holds the selected index.
     */
    private LinearLayout[] layer = new LinearLayout[4];
    private RadioButton[] btnLayer = new RadioButton[4];
    private layerCanvas[] canvas = new layerCanvas[4];
    private int layerNumState = 0;
    private boolean zoomState = false;
    private boolean eraseState = false;

    private int ad_flag = 2;

    private int login_flag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.drawcartoon);

	AbstractMain.setupAppview("Draw Cartoon");

	DisplayMetrics m = getResources().getDisplayMetrics();
	density = m.densityDpi;

	Log.i("draw", String.valueOf(density));

	// Integer arithmetic before the float store: 240 dpi gives 960/160 = 6, while 213 dpi gives
	// 852/160 = 5, the 0.325 being dropped.
	pen_width = (density * 4) / 160;
	zoom_pen_width = (int) pen_width;

	Bundle bundle = getIntent().getExtras();
	c_email = bundle.getString("c_email");
	ad_flag = bundle.getInt("ad_flag");
	login_flag = bundle.getInt("login_flag");
	upload_server = bundle.getString("upload_server");
	isTest = bundle.getBoolean("isTest");

	dbHelper = new DatabaseHelper(this);
	db = dbHelper.getWritableDatabase();

	layerZoom = (LinearLayout) findViewById(R.id.layerZoom);
	layerRect = (LinearLayout) findViewById(R.id.layerRect);
	img_zoom = (ImageView) findViewById(R.id.img_zoom);

	layerGroup = (RadioGroup) findViewById(R.id.layerGroup);
	btnLayer[0] = (RadioButton) findViewById(R.id.btnLayer0);
	btnLayer[1] = (RadioButton) findViewById(R.id.btnLayer1);
	btnLayer[2] = (RadioButton) findViewById(R.id.btnLayer2);
	btnLayer[3] = (RadioButton) findViewById(R.id.btnLayer3);

	layer[0] = (LinearLayout) findViewById(R.id.layer1);
	layer[1] = (LinearLayout) findViewById(R.id.layer2);
	layer[2] = (LinearLayout) findViewById(R.id.layer3);
	layer[3] = (LinearLayout) findViewById(R.id.layer4);

	for (int i = 0; i < 4; i++) {
	    btnLayer[i].setOnClickListener(this);
	    // Ids 0..3 let layerGroup.check(0) select the first cut; onClick still matches buttons by
	    // reference, not by id.
	    btnLayer[i].setId(i);

	    // A layerCanvas has no bitmap or mCanvas until onSizeChanged runs after layout.
	    canvas[i] = new layerCanvas(this);
	    layer[i].addView(canvas[i]);
	}
	layerGroup.check(0);
	canvasZoom = new ZoomCanvas(this);
	layerZoom.addView(canvasZoom);

	rectview = new rectView(this);
	// Filling the parent makes rectView as large as the minimap container, so onTouch reads the
	// box bounds from rectView's size.
	rectview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT));

	layerRect.addView(rectview);
	// Touches on the minimap container go to onTouch, which moves the zoom box and fills the zoom
	// view.
	layerRect.setOnTouchListener(this);

	btnZoom = (Button) findViewById(R.id.btnZoom);
	btnPencil = (Button) findViewById(R.id.btnPencil);
	btnEraser = (Button) findViewById(R.id.btnEraser);
	btnClear = (Button) findViewById(R.id.btnClear);
	btnSave = (Button) findViewById(R.id.btnSave);

	btnZoom.setOnClickListener(this);
	btnPencil.setOnClickListener(this);
	btnEraser.setOnClickListener(this);
	btnClear.setOnClickListener(this);
	btnSave.setOnClickListener(this);
	imgClear = (ImageView) findViewById(R.id.imgClear);

	// The one Paint used by every view; its colour and STROKE style are the current tool, and
	// views change its width before each draw.
	mPaint = new Paint();
	mPaint.setAntiAlias(true);
	mPaint.setDither(true);
	mPaint.setColor(Color.BLACK);
	mPaint.setStyle(Paint.Style.STROKE);
	mPaint.setStrokeJoin(Paint.Join.ROUND);
	mPaint.setStrokeCap(Paint.Cap.ROUND);
	mPaint.setStrokeWidth(pen_width);

	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	tm.getNetworkCountryIso();

    }

    @Override
    public void onClick(View v) {
	// Layers are stacked, so hiding all four and showing the tapped one leaves only that cut
	// visible and able to take touches.
	for (int i = 0; i < 4; i++) {
	    if (v == btnLayer[i]) {
		layer[0].setVisibility(View.INVISIBLE);
		layer[1].setVisibility(View.INVISIBLE);
		layer[2].setVisibility(View.INVISIBLE);
		layer[3].setVisibility(View.INVISIBLE);
		layer[i].setVisibility(View.VISIBLE);
		layerNumState = i;

	    }
	}
	// Entering zoom mode puts the box at 0,0 and shows the minimap; layerZoom itself appears only
	// after the first lift on the minimap, in onTouch.
	if (v == btnZoom) {
	    if (zoomState == false) {

		sX = 0;
		sY = 0;
		zoomState = true;
		btnZoom.setBackgroundResource(R.drawable.draw_zoom_out);
		layerGroup.setVisibility(View.INVISIBLE);
		layerRect.setVisibility(View.VISIBLE);
		img_zoom.setVisibility(View.VISIBLE);

		btnClear.setVisibility(View.INVISIBLE);
		imgClear.setVisibility(View.VISIBLE);

	    } else {
		zoomState = false;

		btnZoom.setBackgroundResource(R.drawable.draw_zoom_in);
		layerGroup.setVisibility(View.VISIBLE);
		layerZoom.setVisibility(View.INVISIBLE);
		layerRect.setVisibility(View.INVISIBLE);
		img_zoom.setVisibility(View.INVISIBLE);

		btnClear.setVisibility(View.VISIBLE);
		imgClear.setVisibility(View.INVISIBLE);

		// A fresh ZoomCanvas gets a new blank bitmap when laid out, so the next zoom session does
		// not show the old zoomed strokes.
		layerZoom.removeView(canvasZoom);
		canvasZoom = new ZoomCanvas(this);
		layerZoom.addView(canvasZoom);

	    }
	}

	// Pencil draws black; the eraser below paints white over the bitmap rather than clearing
	// pixels, and eraseState makes both canvases widen the stroke.
	if (v == btnPencil) {
	    colorChanged(Color.BLACK);
	    btnPencil.setBackgroundResource(R.drawable.draw_button_selected);
	    btnEraser.setBackgroundResource(R.drawable.eraser_button);
	    eraseState = false;
	}
	if (v == btnEraser) {
	    colorChanged(Color.WHITE);
	    btnEraser
		    .setBackgroundResource(R.drawable.eraser_button_selected);
	    btnPencil.setBackgroundResource(R.drawable.draw_button);
	    eraseState = true;
	}

	if (v == btnClear) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The prompt shows the cut number from 1, e.g. layerNumState 2 gives "Clear CUT3?".
	    builder.setMessage("Clear CUT" + String.valueOf(layerNumState + 1)
		    + "?")
		    .setCancelable(false)
		    .setPositiveButton(getString(R.string.yes),
			    new DialogInterface.OnClickListener() {
				public void onClick(
					@SuppressWarnings("unused") final DialogInterface dialog,
					@SuppressWarnings("unused") final int id) {
				    // mPaint is shared, so it is restored to STROKE and to the pencil's or the
				    // eraser's colour afterwards.
				    final int color = mPaint.getColor();
				    mPaint.setColor(Color.WHITE);
				    mPaint.setStyle(Style.FILL);
				    // Fills the whole bitmap of the selected cut with white, wiping every
				    // committed stroke on it.
				    canvas[layerNumState].mCanvas
					    .drawRect(
						    new Rect(
							    0,
							    0,
							    canvas[layerNumState]
								    .getWidth(),
							    canvas[layerNumState]
								    .getHeight()),
						    mPaint);
				    mPaint.setStyle(Style.STROKE);
				    mPaint.setColor(color);
				    // Hiding and re-showing the layer makes it redraw, so the wiped bitmap appears
				    // at once.
				    layer[layerNumState]
					    .setVisibility(View.INVISIBLE);
				    layer[layerNumState]
					    .setVisibility(View.VISIBLE);
				}
			    })
		    .setNegativeButton(getString(R.string.cancel),
			    new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
					@SuppressWarnings("unused") final int id) {
				    dialog.cancel();
				}
			    });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	if (v == btnSave) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.savecartoon))
		    .setCancelable(false)
		    .setPositiveButton(getString(R.string.yes),
			    new DialogInterface.OnClickListener() {
				public void onClick(
					@SuppressWarnings("unused") final DialogInterface dialog,
					@SuppressWarnings("unused") final int id) {
				    // Shows the progress dialog from onCreateDialog, then saves on the UI thread.
				    showDialog(0);
				    save();
				}
			    })
		    .setNegativeButton(getString(R.string.cancel),
			    new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
					@SuppressWarnings("unused") final int id) {
				    dialog.cancel();
				}
			    });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	v.invalidate();

    }

    private void save() {
	try {
	    // The cartoon row must be inserted before insertImages, which reads the last row id of
	    // cartoon00 to link the four images.
	    db = dbHelper.getWritableDatabase();
	    dbHelper.insertCartoon(db, String.valueOf(System.currentTimeMillis()), "", 0,
		    "", "");
	    insertImages();
	    Intent intent_publish = new Intent(this, PublishActivity.class);

	    intent_publish.putExtra("upload_server", upload_server);
	    intent_publish.putExtra("ad_flag", ad_flag);
	    intent_publish.putExtra("login_flag", login_flag);
	    intent_publish.putExtra("toon_num", toon_num);
	    intent_publish.putExtra("isTest", isTest);

	    // Request code 87 is not checked; onActivityResult reacts only to result code 555. Any
	    // exception in save is printed and the screen stays open.
	    startActivityForResult(intent_publish, 87);
	    db.close();
	    dbHelper.close();

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private void insertImages() {
	toon_num = dbHelper.selectLastRowId(db, "cartoon00");
	for (int i = 0; i < 4; i++) {
	    // Each cut becomes one storedimages row with toon_num, cut_num 0..3 and PNG bytes in img.
	    ContentValues values = new ContentValues();
	    values.put("toon_num", toon_num);
	    values.put("cut_num", i);

	    ByteArrayOutputStream imageData = new ByteArrayOutputStream();

	    try {
		// If either side is over 640, a copy scaled to exactly 640 by 640 is stored, and the aspect
		// ratio is not kept. The layer keeps its own bitmap, which its canvas draws into.
		Bitmap img = canvas[i].mBitmap;
		if (canvas[i].mBitmap.getHeight() > 640
			|| canvas[i].mBitmap.getWidth() > 640)

		{
		    img = Bitmap.createScaledBitmap(
			    canvas[i].mBitmap, 640, 640, true);
		}

		// PNG is lossless, so the quality value of 100 has no effect on the bytes.
		img.compress(Bitmap.CompressFormat.PNG, 100,
			imageData);

		values.put("img", imageData.toByteArray());

		imageData.close();

	    } catch (Exception e) {
	    }

	    // If compressing threw, the exception is swallowed and the row is still inserted, only
	    // without an img value.
	    db.insert("storedimages", "", values);

	}
    }

    // 그리기설정
    private void colorChanged(final int color) {
	mPaint.setColor(color);
    }

    // 레이어 그리기 클래스 ( 터치 및 그리기 기능)
    public class layerCanvas extends View {

	/**
	 * mBitmap keeps the committed strokes; mPath is the stroke in progress, drawn over the bitmap
	 * in onDraw until touch_up commits it.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath = new Path();
	private Paint mBitmapPaint;

	public layerCanvas(final Context c) {
	    super(c);
	    mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
		final int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    // A size change creates a new white bitmap, so anything drawn before is lost.
	    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    mCanvas = new Canvas(mBitmap);

	    // Using the shared Paint here leaves it black and STROKE afterwards, whatever tool was
	    // chosen.
	    mPaint.setColor(Color.WHITE);
	    mPaint.setStyle(Style.FILL);
	    mCanvas.drawRect(new Rect(0, 0, w, h), mPaint);
	    mPaint.setStyle(Style.STROKE);
	    mPaint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
	    canvas.drawColor(Color.WHITE);
	    canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	    // Width is set on each redraw, and touch_up commits with whatever width was last set:
	    // pen_width 6 gives 6 for the pencil and 18 for the eraser.
	    if (eraseState == false) {
		mPaint.setStrokeWidth(pen_width);
	    } else {
		mPaint.setStrokeWidth(pen_width * 3);
	    }
	    canvas.drawPath(mPath, mPaint);

	}

	private float mX, mY;
	/**
	 * Moves under 4 px on both axes are ignored, so jitter does not add curve segments.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private void touch_start(final float x, final float y) {
	    mPath.reset();
	    mPath.moveTo(x, y);
	    mX = x;
	    mY = y;

	}

	private void touch_move(final float x, final float y) {
	    final float dx = Math.abs(x - mX);
	    final float dy = Math.abs(y - mY);
	    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
		// The last point is the control point and the midpoint is the end, which smooths the line:
		// from 10,0 to 20,4 adds a curve ending at 15,2.
		mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

		mX = x;
		mY = y;
	    }
	}

	private void touch_up() {

	    // Ends the stroke at the last accepted point, so a final move under the tolerance is not
	    // drawn.
	    mPath.lineTo(mX, mY);

	    // commit the path to our offscreen
	    mCanvas.drawPath(mPath, mPaint);

	    // kill this so we don't double draw

	    mPath.reset();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
	    final float x = event.getX();
	    final float y = event.getY();

	    // Returning true keeps MOVE and UP events coming to this view after DOWN.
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
	    default:
		break;
	    }
	    return true;
	}
    }

    // 확대 기능을 담당하는 그리기 클래스
    public class ZoomCanvas extends View {

	/**
	 * Shows the zoom region at double size; its bitmap gets the scaled copy from onTouch and the
	 * zoomed strokes, and is not cleared to white, so onDraw paints white first.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath = new Path();
	private Paint mBitmapPaint;

	public ZoomCanvas(final Context c) {
	    super(c);

	    mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
		final int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    mCanvas = new Canvas(mBitmap);

	}

	@Override
	protected void onDraw(final Canvas canvas) {
	    canvas.drawColor(Color.WHITE);
	    canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	    // Zoom strokes use zoom_pen_width, doubled for the eraser.
	    if (eraseState == false) {
		mPaint.setStrokeWidth(zoom_pen_width);
	    } else {
		mPaint.setStrokeWidth(zoom_pen_width * 2);
	    }
	    canvas.drawPath(mPath, mPaint);

	}

	private float mX, mY;
	private static final float TOUCH_TOLERANCE = 4;

	private void touch_start(final float x, final float y) {
	    mPath.reset();
	    mPath.moveTo(x, y);
	    mX = x;
	    mY = y;
	    // The zoom view shows a w/2 by h/2 region stretched to w by h, so halving a point and
	    // adding the box offset maps it back: sX 100 and x 300 give 250 on the layer.
	    canvas[layerNumState].mPath.reset();
	    canvas[layerNumState].mPath.moveTo(sX + x / 2, sY + y / 2);

	}

	private void touch_move(final float x, final float y) {
	    final float dx = Math.abs(x - mX);
	    final float dy = Math.abs(y - mY);
	    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
		mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
		// Same curve as in the zoom view, mapped back: each control coordinate is halved and
		// offset, and the midpoint (x+mX)/2 halved becomes (x+mX)/4.
		canvas[layerNumState].mPath.quadTo(sX + mX / 2, sY + mY / 2, sX
			+ (x + mX) / 4, sY + (y + mY) / 4);

		mX = x;
		mY = y;
	    }
	}

	/**
	 * The stroke is committed twice: at zoom width into the zoom bitmap, then at half that width
	 * into the selected layer, so both look equally thick.
	 */
	private void touch_up() {
	    if (eraseState == false) {
		mPaint.setStrokeWidth(zoom_pen_width);
	    } else {
		mPaint.setStrokeWidth(zoom_pen_width * 2);
	    }

	    mPath.lineTo(mX, mY);

	    // commit the path to our offscreen
	    mCanvas.drawPath(mPath, mPaint);

	    // kill this so we don't double draw

	    mPath.reset();

	    // Integer division: a zoom_pen_width of 5 gives a pencil width of 2 on the layer; the
	    // eraser uses the full zoom_pen_width there.
	    if (eraseState == false) {
		mPaint.setStrokeWidth(zoom_pen_width / 2);
	    } else {
		mPaint.setStrokeWidth(zoom_pen_width);
	    }
	    canvas[layerNumState].mPath.lineTo(sX + mX / 2, sY + mY / 2);
	    // commit the path to our offscreen
	    canvas[layerNumState].mCanvas.drawPath(
		    canvas[layerNumState].mPath, mPaint);

	    canvas[layerNumState].mPath.reset();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
	    final float x = event.getX();
	    final float y = event.getY();

	    // With no default branch, other actions such as cancel are ignored, and true is still
	    // returned.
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

    // 미니맵 구현
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

	// DOWN and MOVE place a half-size box centred on the finger, clamped to the view: with w 480,
	// x 100 gives sX 0, x 300 gives 180, and x 400 gives 240.
	final int x = (int) event.getX();
	final int y = (int) event.getY();
	final int actionCode = event.getAction();
	w = rectview.getWidth();
	h = rectview.getHeight();
	if (actionCode == MotionEvent.ACTION_DOWN) {

	    if (x < w / 4) {
		sX = 0;
	    } else if (x > w * 3 / 4) {
		sX = w / 2;
	    } else {
		sX = x - w / 4;
	    }
	    if (y < h / 4) {
		sY = 0;
	    } else if (y > h * 3 / 4) {
		sY = h / 2;
	    } else {
		sY = y - h / 4;
	    }
	}
	if (actionCode == MotionEvent.ACTION_MOVE) {

	    if (x < w / 4) {
		sX = 0;
	    } else if (x > w * 3 / 4) {
		sX = w / 2;
	    } else {
		sX = x - w / 4;
	    }
	    if (y < h / 4) {
		sY = 0;
	    } else if (y > h * 3 / 4) {
		sY = h / 2;
	    } else {
		sY = y - h / 4;
	    }

	}

	if (actionCode == MotionEvent.ACTION_UP) {

	    // Bitmap.createBitmap needs the w/2 by h/2 region at sX,sY to lie inside the layer bitmap;
	    // the clamping keeps it inside when that bitmap is at least as large as rectView.
	    zoomInBitmap = Bitmap.createBitmap(canvas[layerNumState].mBitmap,

	    sX, sY, w / 2, h / 2);
	    src = new Rect(0, 0, w / 2, h / 2);
	    dst = new Rect(0, 0, w, h);
	    // Stretching src onto dst doubles the region into the zoom bitmap, drawing over whatever
	    // it held.
	    canvasZoom.mCanvas.drawBitmap(zoomInBitmap, src, dst, null);

	    layerZoom.setVisibility(View.VISIBLE);

	}
	v.invalidate();
	return true;
    }

    // 확대 영역 표시
    private class rectView extends View {
	public rectView(final Context context) {

	    super(context);

	}

	@Override
	protected void onDraw(final Canvas canvas) {

	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    paint.setStyle(Style.FILL);
	    paint.setColor(Color.argb(80, 255, 100, 100));
	    // Marks the zoom box in translucent red at the same half size that onTouch crops.
	    canvas.drawRect(new Rect(sX, sY, sX + getWidth() / 2, sY
		    + getHeight() / 2), paint);
	    paint.setColor(Color.RED);
	    // The text baseline is at sY, so the numbers sit just above the box's top edge.
	    canvas.drawText(String.valueOf(sX) + " " + String.valueOf(sY) + " "
		    + String.valueOf(w) + " " + String.valueOf(h), sX, sY,
		    paint);

	}
    }

    @Override
    protected Dialog onCreateDialog(@SuppressWarnings("unused") final int id) {
	// Every dialog id gets the same indeterminate, cancellable progress dialog; save shows it with
	// id 0.
	final ProgressDialog dialog = new ProgressDialog(this);
	dialog.setMessage("Loading...");
	dialog.setIndeterminate(true);
	dialog.setCancelable(true);
	return dialog;
    }

    @Override
    protected void onActivityResult(@SuppressWarnings("unused") final int requestCode,
	    final int resultCode,
	    @SuppressWarnings("unused") final Intent intent) {

	// Result 555 is passed up to this screen's caller and this screen closes too.
	if (resultCode == 555) {
	    setResult(555);
	    finish();
	}
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent e) {
        final int keyCode = e.getKeyCode();

        /**
         * 뒤로가기 버튼 입력시 그리기 종료 여부를 확인함
         */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Asks only on key down, but true is returned for both down and up, so the default
            // back handling never runs.
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.stopdrawing))
    			.setCancelable(false)
    			.setPositiveButton(getString(R.string.yes),
    				new DialogInterface.OnClickListener() {
    				    public void onClick(
    				    final DialogInterface dialog,
    					@SuppressWarnings("unused") final int id) {
    					drawCartoon.this.finish();
    				    }
    				})
    			.setNegativeButton(getString(R.string.cancel),
    				new DialogInterface.OnClickListener() {
    				    public void onClick(
    					    final DialogInterface dialog,
    					    @SuppressWarnings("unused") final int id) {
    					dialog.cancel();
    				    }
    				});
    		final AlertDialog alert = builder.create();
    		alert.show();
    	    }
            return true;
        } else {
    	    return super.dispatchKeyEvent(e);
        }
    }

    @Override
    public void onDestroy() {
	// The database is closed, then fields are nulled so views, bitmaps and the paint are no longer
	// held.
	db.close();
	dbHelper.close();

	upload_server = null;
	layer = null;
	canvas = null;
	layerRect = null;
	layerZoom = null;
	density = 0;
	h = 0;
	w = 0;
	pen_width = 0;

	layerGroup = null;
	btnLayer = null;
	imgClear = null;
	canvasZoom = null;
	rectview = null;
	btnSave = null;
	btnClear = null;
	btnEraser = null;
	btnPencil = null;
	btnZoom = null;
	mPaint = null;
	dst = null;
	src = null;
	zoomInBitmap = null;
	img_zoom = null;
	db = null;
	dbHelper = null;
	layerNumState = 0;
	toon_num = 0;

	sY = 0;
	sX = 0;
	c_email = null;
	mPaint = null;
	super.onDestroy();
	System.gc();

    }

}
