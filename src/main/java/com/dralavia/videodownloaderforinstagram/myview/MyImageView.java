/*
 * An ImageView whose onDraw catches any Exception or Error thrown while drawing. It reports the
 * failure through GaTracker as a screen event tagged with the string set by setPosition, then
 * prints the stack trace instead of letting the failure propagate.
 */
package com.dralavia.videodownloaderforinstagram.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dralavia.videodownloaderforinstagram.download.GaTracker;

public class MyImageView extends ImageView {

	private String position;
	private Context ctx;

	public MyImageView(Context context) {
		super(context);

	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			GaTracker.sendScreen(ctx, "MyImageView exception = " + position);
			e.printStackTrace();
		} catch (Error e) {
			GaTracker.sendScreen(ctx, "MyImageView error = " + position);
			e.printStackTrace();
		}

	}

	/**
	 * Only labels the failure report, and position stays null until this is called.
	 */
	public void setPosition(String pos) {
		this.position = pos;
	}
}
