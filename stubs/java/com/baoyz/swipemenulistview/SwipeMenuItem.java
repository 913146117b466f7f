// Stand-in for com.baoyz.swipemenulistview, which no registry serves: one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {
    final Context context;
    int backgroundColorRes;
    int width;
    String title;
    int titleSize;
    int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** A colour resource for the button's background. */
    public void setBackground(int colorRes) { backgroundColorRes = colorRes; }

    /** The button's width in pixels. */
    public void setWidth(int width) { this.width = width; }

    public void setTitle(String title) { this.title = title; }

    /** The title's size in sp. */
    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }

    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
}
