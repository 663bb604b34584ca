/*
 * Draws a circular progress ring with a translucent dark full circle underneath and a progress arc
 * on top, and the arc is orange while paused and blue otherwise. Each setter stores its value and
 * invalidates, so onDraw repaints from the current fields.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图标上的圆形下载进度：灰色底圈，进度弧下载中为蓝色，暂停时为橙色。
 */
public class Arcs extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mProgress;
	private boolean mPause;

	public Arcs(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/** 0 - 100 */
	public void setProgress(int percent) {
		mProgress = percent;
		invalidate();
	}

	public void setPause(boolean paused) {
		mPause = paused;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and the oval is inset by it, so a 100x80 view
		// gets stroke 8 and oval 8,8 to 92,72.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		mPaint.setStrokeWidth(stroke);
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		mPaint.setColor(0x88000000);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(mPause ? 0xFFFF9800 : 0xFF2196F3);
		// The arc starts at -90 degrees, twelve o'clock, and sweeps 3.6 degrees per percent, so 25
		// sweeps 90 degrees clockwise.
		canvas.drawArc(mOval, -90, mProgress * 3.6f, false, mPaint);
	}
}
