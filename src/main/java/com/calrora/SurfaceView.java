/*
 * Draws each bitmap passed to SetBitmap onto the surface, clearing it to transparent and then
 * rotating and scaling about the view centre. That centre comes from surfaceCreated or setSize,
 * setRotate steps the angle by quarter turns, and setScaleXY sets the scale factors. Drawing runs
 * on the caller's thread through lockCanvas and unlockCanvasAndPost; here that is the capture
 * thread.
 */
package com.calrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

public class SurfaceView extends android.view.SurfaceView implements
		SurfaceHolder.Callback {
	private static final String TAG = "surfaceview";
	private SurfaceHolder m_holder = null;
	private Canvas m_canvas = null;
	private Paint m_paint = null;
	private float mScaleX = 1, mScaleY = 1;
	private RotateEnum rotateEnum = RotateEnum.ZERO;
	private int mDegree = 0;
	private int mWidth, mHeight;
	private Rect rect=null;

	static {
		System.loadLibrary("openal");
		System.loadLibrary("socket");
	}
	
	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_holder = this.getHolder();
		m_holder.addCallback(this);
		m_paint = new Paint();
		m_paint.setColor(Color.BLUE);
		m_paint.setAntiAlias(true);
		this.m_holder.setFormat(PixelFormat.TRANSPARENT);
		// rect serves as both the locked dirty area and the bitmap's destination, and it is set
		// only here.
		rect=new Rect(0,0, getWidth(),getHeight());
		Log.e(TAG,"width "+getWidth()+" height "+getHeight());
	}

	public void SetBitmap(Bitmap bmp) {
		if (bmp != null) {
			m_canvas = m_holder.lockCanvas(rect);// 锁定
			if (m_canvas != null) {
				// Clears the previous content before drawing, which keeps the background
				// transparent.
				m_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// The pivot is mWidth/2, mHeight/2. For a 640 by 480 view that is (320, 240);
				// before surfaceCreated or setSize it is (0, 0).
				m_canvas.rotate(mDegree, mWidth / 2, mHeight / 2);
				m_canvas.scale(mScaleX, mScaleY, mWidth / 2, mHeight / 2);
				m_canvas.drawBitmap(bmp, null, rect, m_paint);
				
				if (m_holder != null) {
					m_holder.unlockCanvasAndPost(m_canvas); // 解锁
				}
			}
		}
	}

	public void setSize(int mWidth, int mHeight) {
		this.mWidth = mWidth;
		this.mHeight = mHeight;
	}

	public void setScaleXY(float sX, float sY) {
		this.mScaleX = sX;
		this.mScaleY = sY;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mWidth = getWidth();
		mHeight = getHeight();
		Log.e(TAG,"width "+getWidth()+" height "+getHeight());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void Stop() {
	}

	private enum RotateEnum {
		ZERO, NINETY, ONE_EIGHTY, TWO_SEVENTY
	}

	/**
	 * Each call moves the angle 0, 90, 180, -90, then back to 0; -90 turns the same as 270. The
	 * new angle takes effect from the next SetBitmap.
	 */
	public void setRotate() {
		switch (rotateEnum) {
		case ZERO:
			mDegree = 90;
			rotateEnum = RotateEnum.NINETY;
			break;
		case NINETY:
			mDegree = 180;
			rotateEnum = RotateEnum.ONE_EIGHTY;
			break;
		case ONE_EIGHTY:
			mDegree = -90;
			rotateEnum = RotateEnum.TWO_SEVENTY;
			break;
		case TWO_SEVENTY:
			mDegree = 0;
			rotateEnum = RotateEnum.ZERO;
			break;
		default:
			break;
		}
	}
}
