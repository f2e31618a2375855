/*
 * Shows a bitmap through an image matrix that can be dragged with one finger and pinch-zoomed with
 * two, and draws a gray frame around the bitmap's transformed bounds. imgMatrix is the live
 * transform, and baseMatrix is a copy taken when a drag or pinch starts. Each move or scale event
 * rebuilds imgMatrix from that copy plus the gesture's offset or scale factor. touchMode keeps the
 * one-finger drag and the pinch apart. The first size change fits and centers the bitmap if one is
 * set, and later size changes shift the image by half the size difference.
 */
package com.co.aldefen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZoomableImageView extends ImageView
{
	/**
	 * Values of touchMode: no gesture, a one-finger drag that may still become a long press, and a
	 * pinch driven by the scale detector.
	 */
	protected static final int TOUCH_NONE = 0;
	protected static final int TOUCH_SINGLE = 1;
	protected static final int TOUCH_MULTI = 2;

	private ZoomableImageView imageViewPict;
	private int viewHeight;
	private int viewWidth;

	protected int touchMode = TOUCH_NONE;
	/**
	 * Copy of imgMatrix taken at ACTION_DOWN or onScaleBegin, which the drag and scale steps start
	 * from.
	 */
	protected Matrix baseMatrix = new Matrix();
	protected Matrix imgMatrix = new Matrix();

	protected android.graphics.PointF downPoint = new PointF();

	/**
	 * Bitmap last passed to setImageBitmap; setFit and onDraw read its size and do nothing while
	 * it is null.
	 */
	protected android.graphics.Bitmap bm = null;

	protected ScaleGestureDetector scaleGestureDetector = null;
	protected GestureDetector gestureDetector = null;


	private boolean isLoad = false;

	/**
	 * Translation and scale read back from imgMatrix on each onDraw.
	 */
	protected float offsetX = 0;
	protected float offsetY = 0;
	protected float scaleX = 1f;
	protected float scaleY = 1f;

	private boolean isTouch = true;

	public boolean isReSize = true;

	private boolean moveFlag = false;
	
	boolean firstFlag = false;

	/**
	 * Event from the last accepted ACTION_DOWN, passed to onLongTouchEvent if the long-press delay
	 * ends before a 30-pixel move or a lift.
	 */
	private MotionEvent tmpEvent;
	private final Runnable mLongPressRunnable = new Runnable() {
		public void run() {
			onLongTouchEvent(tmpEvent);
		}
	};
	/**
	 * Runs from the delayed runnable on the UI thread; here it only returns true, so a subclass
	 * can override it to act on long presses.
	 */
	public boolean onLongTouchEvent(MotionEvent event) {
		return true;
	}

	private final ScaleGestureDetector.SimpleOnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScale (ScaleGestureDetector detector)
		{
            Log.v("touch","onScale");

            // Starts again from the copy taken in onScaleBegin, then scales about the pinch focus
            // point so the image grows around the fingers.
            imgMatrix.set(baseMatrix);
			imgMatrix.postScale(detector.getScaleFactor(),
					detector.getScaleFactor(), detector.getFocusX(), detector
							.getFocusY());

			return super.onScale (detector);
		}

		@Override
		public boolean onScaleBegin (ScaleGestureDetector detector)
		{
            Log.v("touch","onScaleBegin");

            // Copies the current transform and enters multi-touch mode, which blocks the drag
            // branch in onTouchEvent.
            baseMatrix.set(imgMatrix);
			touchMode = TOUCH_MULTI;
			return super.onScaleBegin (detector);
		}

		@Override
		public void onScaleEnd (ScaleGestureDetector detector)
		{
            Log.v("touch","onScaleEnd");

            touchMode = TOUCH_NONE;
			super.onScaleEnd (detector);
		}
	};


	public ZoomableImageView(Context context)
	{
		super(context);
		// Field initializers run before this body, so isReSize is true here and MATRIX is chosen,
		// which setImageMatrix needs in order to take effect.
		if (isReSize)
			this.setScaleType(ScaleType.MATRIX);
		else
			this.setScaleType(ScaleType.FIT_CENTER);
		scaleGestureDetector = new ScaleGestureDetector(context,
				mOnScaleGestureListener);



	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (isReSize)
			this.setScaleType(ScaleType.MATRIX);
		else
			this.setScaleType(ScaleType.FIT_CENTER);

		scaleGestureDetector = new ScaleGestureDetector(context,
				mOnScaleGestureListener);


	}

	public ZoomableImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		bm = bitmap;
		super.setImageBitmap(bitmap);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{


		// The first sizing fits the image. Later ones keep the zoom and shift by half the change
		// in integer pixels, so widening from 400 to 600 moves the image 100 right.
		if (!firstFlag) {
			imgMatrix = new Matrix();
			setFit();
			firstFlag = true;
		} else {

			if (imgMatrix != null){
				imgMatrix.postTranslate((w - oldw)/2, (h - oldh)/2);
		        setImageMatrix(imgMatrix);

			}

		}



		super.onSizeChanged (w, h, oldw, oldh);
	}

	public void setFit() {

		if (bm != null) {
		        int nImageWidth  = bm.getWidth();
		        int nImageHeight = bm.getHeight();

		        int nViewWidth  = this.getWidth();
		        int nViewHeight = this.getHeight();

		        float scale   = 1.f ;
		        float marginX = 0.f ;
		        float marginY = 0.f ;

				// Compares aspect ratios by cross-multiplying in long so the products cannot
				// overflow int. For a 2000x1000 image in a 500x500 view, 2000*500 > 500*1000, so
				// width limits: scale 0.25, marginY (500-250)/2 = 125.
				if( ((long) nImageWidth * nViewHeight) > ((long) nViewWidth * nImageHeight) ){
					scale   = (float) nViewWidth / (float)nImageWidth;
					marginY = ((float)nViewHeight - (float)nImageHeight * scale) * 0.5f;
		        }else{
		                scale   = (float) nViewHeight / (float)nImageHeight;
		                marginX = ((float)nViewWidth  - (float)nImageWidth  * scale) * 0.5f;
		        }

		        Matrix matrix = new Matrix();

		        // Scale first and translate afterwards so the margin stays in unscaled view
		        // pixels.
		        matrix.preScale(scale, scale);
		        matrix.postTranslate(marginX, marginY);


		        imgMatrix = matrix;
		        this.setImageMatrix(imgMatrix);

		}
	}


	/**
	 * Scales about the view's center. postScale moves the center x of 200 (width 400) to 400 at
	 * scale 2, and the 400*(1-2)/2 = -200 shift brings it back.
	 */
	public void zoom(Float scale) {
		if (scale != 1f) {
			imgMatrix.postScale(scale, scale);
			Float myx = (this.getWidth() * (1 - scale)) / 2;
			Float myy = (this.getHeight() * (1 - scale)) / 2;
			imgMatrix.postTranslate(myx, myy);
	        this.setImageMatrix(imgMatrix);
	        this.invalidate();
		}

	}

    @Override
    protected void onDraw(Canvas canvas) {

    	super.onDraw(canvas);

    	if (imgMatrix != null && bm != null) {
	    	// Only the translation and scale entries are read, so the frame assumes no rotation or
	    	// skew.
	    	float[] values = new float[9];
	    	imgMatrix.getValues(values);
	    	offsetX = values[Matrix.MTRANS_X];
	    	offsetY = values[Matrix.MTRANS_Y];
	    	scaleX = values[Matrix.MSCALE_X];
	    	scaleY = values[Matrix.MSCALE_Y];


	        Paint mPaint = new Paint();
	        mPaint.setColor(Color.GRAY);
	        mPaint.setStrokeWidth(2);
	        // The four lines trace the transformed bitmap rectangle: left edge, bottom, right
	        // edge, then top.
	        canvas.drawLine(
	        		offsetX,
	        		offsetY,
	        		offsetX,
	        		offsetY + scaleY * bm.getHeight(), mPaint);


	        canvas.drawLine(
	        		offsetX,
	        		offsetY + scaleY * bm.getHeight(),
	        		offsetX + scaleX * bm.getWidth(),
	        		offsetY + scaleY * bm.getHeight(), mPaint);

	        canvas.drawLine(
	        		offsetX + scaleX * bm.getWidth(),
	        		offsetY + scaleY * bm.getHeight(),
	        		offsetX + scaleX * bm.getWidth(),
	        		offsetY, mPaint);

	        canvas.drawLine(
	        		offsetX + scaleX * bm.getWidth(),
	        		offsetY,
	        		offsetX,
	        		offsetY, mPaint);

    	}
    };

    @Override
    public void onWindowFocusChanged (boolean hasWindowFocus)
    {
    	super.onWindowFocusChanged (hasWindowFocus);
 		viewWidth = getWidth();
 		viewHeight = getHeight();
    }
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		// Masking removes the pointer index, so secondary-pointer downs and ups reach the default
		// case, which cancels the pending long press.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int count = event.getPointerCount();

		Log.v("event", "getX():" + event.getX() + " getY():" + event.getY());
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only with one pointer, no active pinch and touch enabled, and arms
				// the long-press timer with the system timeout.
				if ((this.touchMode == TOUCH_NONE)
						&& (count == 1) && isTouch) {
                    tmpEvent = event;
                    postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                    moveFlag = false;
                    downPoint.set(event.getX(), event.getY());
                    baseMatrix.set(imgMatrix);
                    this.touchMode = TOUCH_SINGLE;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
				if (this.touchMode == TOUCH_SINGLE && isTouch) {
					this.touchMode = TOUCH_NONE;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if ((this.touchMode == TOUCH_SINGLE) && isTouch) {
					// Panning begins only once the finger is more than 30 pixels from the down
					// point, which also cancels the long press. After that, moveFlag keeps panning
					// on even if the finger returns within range.
					if (getDistance(event.getX(), event.getY(), downPoint.x, downPoint.y) > 30) {
						if (!moveFlag) {
							moveFlag = true;
	                        removeCallbacks(mLongPressRunnable);
						}
					}
					if (moveFlag) {
						// Applies the whole offset since ACTION_DOWN to the copy, so each move
						// replaces the last one instead of adding to it.
						imgMatrix.set(baseMatrix);

						imgMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
					}

				}
				break;
			default:
                removeCallbacks(mLongPressRunnable);
				break;
		}
		Log.v("touch", "count:" + count + " isTouch:" + isTouch);


		Log.v("touch", "begin onTouchEvent");

		// Every event also reaches the scale detector, which may overwrite imgMatrix during a
		// pinch. The matrix is then applied whether or not it changed.
		scaleGestureDetector.onTouchEvent(event);

		this.setImageMatrix(imgMatrix);


		// Returning true claims the whole gesture, so later events of it keep arriving here.
		return true;
	}

    /**
     * Straight-line distance; a point at (3,4) is 5 from the origin.
     */
    protected double getDistance(double ax, double ay, double bx, double by) {
    	double sx = (ax - bx);
    	double sy = (ay - by);
    	return Math.sqrt(sx * sx + sy * sy);
    };

    protected void saveToFile( String pathname )
    {
    	try (FileOutputStream fout = new FileOutputStream(pathname)) {
			// Turning the drawing cache off and then on discards any old cache, so getDrawingCache
			// renders the view as it is now. The copy is written as JPEG at quality 100.
			this.setDrawingCacheEnabled (false);
			this.setDrawingCacheEnabled (true);
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap (this.getDrawingCache() );
			bitmap.compress (android.graphics.Bitmap.CompressFormat.JPEG, 100, fout);
		}
    	catch(FileNotFoundException e) {

		}
    	catch(IOException e) {

		}

    }
	public boolean isTouch() {
		return isTouch;
	}

	/**
	 * Turning touch off stops new drags, but pinch events still reach the scale detector.
	 */
	public void setTouch(boolean isTouch) {
		this.isTouch = isTouch;
	}

}
