/*
 * Builds a wrap-content popup whose content is an inflated layout and which closes when that
 * content is tapped. The constructor configures the window before attaching the content and then
 * installs the click listener. getPopupContentView hands the inflated view to callers so they can
 * fill it in.
 */
package com.dralavia.videodownloaderforinstagram.myview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class ClickDismissPopup extends PopupWindow {
	private View contentView;
	private boolean dismissOnClick = true;

	public ClickDismissPopup(Context context, View anchorView, int layoutId) {
		super(context);
		contentView = View.inflate(context, layoutId, null);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background is what lets PopupWindow dismiss on outside touches on older
		// platform versions.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setFocusable(true);
		setOutsideTouchable(true);

		setContentView(contentView);

		update();

		setupClickListener();
	}

	public void setupClickListener() {
		contentView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dismissOnClick) {
					dismiss();
				}
			}
		});
	}

	public View getPopupContentView() {
		return contentView;
	}
}
