/*
 * Reads the status bar's event-content title and text appearances once, in the constructor, and
 * keeps their colour and size for the getters. A style the platform lacks leaves that pair at its
 * plain default.
 */
package com.evmefen.etarab.services;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Finds the colour and size (in sp) of the system notification's title and text, from the
 * platform's status bar text appearances, so custom notification views match the system ones.
 * Plain values are kept where the platform has no such style.
 */
public class PreFroyoNotificationStyleDiscover {

    // obtainStyledAttributes needs the attributes in ascending id order: textSize comes first.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    private int titleColor = Color.BLACK;
    private float titleSize = 14;
    private int textColor = Color.BLACK;
    private float textSize = 12;

    public PreFroyoNotificationStyleDiscover(Context context) {
        // getDimension answers in pixels, so the sp default is scaled up for the call and the
        // result is scaled back. At a scaledDensity of 1.5, the 14 sp default goes in as 21 px and
        // comes out as 14 again.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        TypedArray title = obtain(context, "TextAppearance.StatusBar.EventContent.Title");
        if (title != null) {
            // Index 1 is textColor and index 0 is textSize, their places in ATTRS.
            titleColor = title.getColor(1, titleColor);
            titleSize = title.getDimension(0, titleSize * scale) / scale;
            title.recycle();
        }
        TypedArray text = obtain(context, "TextAppearance.StatusBar.EventContent");
        if (text != null) {
            textColor = text.getColor(1, textColor);
            textSize = text.getDimension(0, textSize * scale) / scale;
            text.recycle();
        }
    }

    private static TypedArray obtain(Context context, String style) {
        int id = context.getResources().getIdentifier(style, "style", "android");
        // getIdentifier returns 0 for a style name it does not know, which is the no-style case.
        return id == 0 ? null : context.obtainStyledAttributes(id, ATTRS);
    }

    public int getTitleColor() {
        return titleColor;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }
}
