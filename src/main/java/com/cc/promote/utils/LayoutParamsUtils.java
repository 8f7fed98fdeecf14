/*
 * Builds FrameLayout parameters from sizes given in dp, converting each through DisplayUtils while
 * passing negative layout constants through unchanged.
 */
package com.cc.promote.utils;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 
  * <p>Title: LayoutParamsUtils.java</p>
  *
 */
public class LayoutParamsUtils {

    private static int dpToPx(Context context, float dp){
        return DisplayUtils.dpToPx(context, dp);
    }
    // 负值（如MATCH_PARENT、WRAP_CONTENT）原样返回，其余按dp换算
    private static int sizeToPx(Context context, float size){
        if (size < 0){
            return (int)size;
        }else{
            return dpToPx(context, size);
        }
    }

    public static FrameLayout.LayoutParams createLayoutParams(Context context, int width, float height){
        // Each side is converted separately, e.g. (MATCH_PARENT, 48f) keeps width -1 and converts
        // only the 48 dp height.
        return new FrameLayout.LayoutParams(sizeToPx(context, width), sizeToPx(context, height));
    }
	
}
