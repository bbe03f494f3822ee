/*
 * Sets a custom typeface on an EditText as it is built. The two shorter constructors pass a null
 * attribute set and a default style of 0 to the full one.
 */
package com.evmefen.etarab.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evmefen.etarab.util.arabic.ArabicTypeFace;

public class EditTextExt extends EditText {

	public EditTextExt(Context context) {
		this(context, null);
	}

	public EditTextExt(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EditTextExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The typeface is applied only when ArabicTypeFace has one; otherwise the platform default
		// stays.
		if (ArabicTypeFace.getTypeface() != null) {
			setTypeface(ArabicTypeFace.getTypeface());
		}

	}

}
