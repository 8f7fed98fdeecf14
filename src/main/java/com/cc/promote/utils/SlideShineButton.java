/*
 * Draws a translucent white band that sweeps slanted across the button over its normal content. A
 * Timer thread advances offset every frameInterval ms and posts to refreshHandler, which
 * invalidates on the view's thread, and onDraw turns offset into the band's position. Attaching or
 * resume starts the loop, detaching or pause stops it, and the animate flag gates both starting
 * and drawing.
 */
package com.cc.promote.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
  * <p>Title: SlideShineButton.java</p>
  * <p>Description: 带滑动闪光动画的button</p>
  *
 */
public class SlideShineButton extends AppCompatButton {
	
	private Timer shineTimer = null;
	private int offset = 0;
	private int frameInterval = 30;
	private int cycleLength = 30;
	/**
	 * Starts at 150, but onDraw overwrites it with a quarter of the width, so 150 only shapes the
	 * first frame.
	 */
	private int shineWidth = 150;
	private boolean running = true;
	private boolean attached = false;
	private boolean animate = true;

	/**
	 * Bound to the looper of the thread that builds the view, so invalidate runs there and not on
	 * the timer thread.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};
	
	private Matrix rotateMatrix = new Matrix();
	private Paint paint;

	public void setShowAnimate(boolean isPromoOrHot){
		// Does not start or stop the timer; startShine checks it before scheduling and onDraw
		// checks it before drawing.
		animate=isPromoOrHot;
	}
	

	public SlideShineButton(Context context) {
		this(context, null);
	}

	public SlideShineButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShineButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		rotateMatrix.setRotate(40);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(animate){
		int bitmapWidth = this.shineWidth;
		// Example with width 300 on the first frame: total is 600 and dx is 20; offset 10 gives cx
		// 9, so the gradient runs from 255 back to 180.
		int cx = (this.offset - 1) % this.cycleLength;

		// 整数除法后再转为float
		int total = this.getWidth() + bitmapWidth * 2;

		float dx = total / this.cycleLength;
		int ww = this.getWidth() / 4;
		shineWidth=ww;
		float startx = cx * dx + ww;
		LinearGradient lg = new LinearGradient(startx, 0, cx * dx, 0,
				new int[] { Color.argb(0, 250, 250, 250), Color.argb(128, 250, 250, 250),
						Color.argb(0, 250, 250, 250) }, new float[] { 0, 0.5f, 1 },
				Shader.TileMode.CLAMP);
		lg.setLocalMatrix(rotateMatrix);
		paint.setShader(lg);
		
		// drawPaint fills the whole canvas with the shader; CLAMP spreads the transparent end
		// colours past the gradient, so only the band shows.
		canvas.drawPaint(paint);
	}
		
	}

	@Override
	protected void onAttachedToWindow() {
		startShine();
		this.attached = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopShine();
		this.attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void pause() {
		stopShine();
	}

	public void resume() {
		if (this.attached) {
			startShine();
		}
	}

	private void startShine() {
		if(animate){
		this.running = false;
		if (shineTimer != null) {
			shineTimer.cancel();
			shineTimer = null;
		}

		// The new timer is assigned before the task is built, because the task captures shineTimer
		// when it is constructed and loops only while the two match.
		shineTimer = new Timer();
		this.running = true;
		TimerTask task = new ShineTimerTask();
		// Scheduled once after 300 ms; the task then loops by itself rather than being repeated by
		// the Timer.
		shineTimer.schedule(task, 300);
		}
	}

	private void stopShine() {
		this.running = false;
		if (shineTimer != null) {
			shineTimer.cancel();
			shineTimer = null;
		}
	}

	class ShineTimerTask extends TimerTask {
		/**
		 * The timer this task was scheduled on; once startShine or stopShine replaces it, the loop
		 * ends, so a restart leaves one task running.
		 */
		private final Timer timer = shineTimer;

		@Override
		public void run() {
			// Timer.cancel() does not stop a task that is already running, so the flag and the
			// timer check are what end the loop.
			while (running && timer == shineTimer) {
				try {
					offset++;
					Thread.sleep(frameInterval);

					// 每轮结束后停顿一下再开始下一轮
					if (offset > 0 && offset % cycleLength == 0) {
						Thread.sleep(240);
						offset = cycleLength;
					}

					refreshHandler.sendEmptyMessage(0);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
