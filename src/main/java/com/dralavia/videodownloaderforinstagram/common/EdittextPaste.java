package com.dralavia.videodownloaderforinstagram.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dralavia.videodownloaderforinstagram.event.ClipboardEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The link field of the download tab: a paste into it posts ClipboardEvent, so the pasted link is
 * submitted at once.
 */
public class EdittextPaste extends EditText {

    public EdittextPaste(Context context) {
        super(context);
    }

    public EdittextPaste(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdittextPaste(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            EventBus.getDefault().post(new ClipboardEvent());
            return true;
        }
        return super.onTextContextMenuItem(id);
    }
}
