/*
 * Subclasses SlideShineButton, and each of its three constructors calls setShowAnimate(false)
 * right after the superclass constructor. Instances built in code and instances inflated from XML
 * therefore start with that setting off.
 */
package com.dralavia.videodownloaderforinstagram.myview;

import android.content.Context;
import android.util.AttributeSet;

import com.cc.promote.utils.SlideShineButton;

public class NoAnimButton extends SlideShineButton {
    public NoAnimButton(Context context) {
        super(context);
        setShowAnimate(false);
    }

    public NoAnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowAnimate(false);
    }

    public NoAnimButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowAnimate(false);
    }
}
