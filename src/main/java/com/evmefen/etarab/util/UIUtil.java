/*
 * Helpers that put text or a string resource on a TextView, or a value on a ProgressBar. A view is
 * passed in directly or found by ID under a root view. Each one checks for null and for the view
 * type first, so bad input is logged and ignored instead of throwing, apart from setText with a
 * CharSequence, which skips bad input without logging.
 */
package com.evmefen.etarab.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UIUtil {


    public static void setTextToView(View rootView, int viewID, int resourceId) {
        // instanceof is false for null, so an ID that findViewById cannot find also ends up in the
        // log; resource IDs of zero or less are rejected.
        if ((rootView == null) || (!(rootView.findViewById(viewID) instanceof TextView)) || (resourceId <= 0)) {
            Logger.e(UIUtil.class, String.format("Can't set  text with id %d to  view %d", resourceId, viewID));
        } else {
            ((TextView) rootView.findViewById(viewID)).setText(resourceId);
        }
    }

    public static void setText(View view, int resourceId) {
        if ((view == null) || (!(view instanceof TextView)) || (resourceId <= 0)) {
            Logger.e(UIUtil.class, "Can't set  text with id " + resourceId);
        } else {
            ((TextView) view).setText(resourceId);
        }
    }

    /**
     * Unlike the resource overload, a null or non-text view is ignored without logging.
     */
    public static void setText(View view, CharSequence text) {
        if ((view != null) && (view instanceof TextView)) {
            ((TextView) view).setText(text);
        }
    }

    public static void setTextToView(View rootView, int viewID, CharSequence text) {
        if ((rootView == null) || (!(rootView.findViewById(viewID) instanceof TextView))) {
            Logger.e(UIUtil.class, String.format("Can't set  text %s to view %d", text, viewID));
        } else {
            ((TextView) rootView.findViewById(viewID)).setText(text);
        }
    }

    public static void setProgress(View view, String progress) {
        // Only digit strings get through: "42" sets 42, while "-5" or "4.2" is logged and the bar
        // stays as it was.
        if ((view == null) || (!(view instanceof ProgressBar)) || progress == null || !TextUtils.isDigitsOnly(progress)) {
            Logger.e(UIUtil.class, "Can't update progress ");
        } else {
            ((ProgressBar) view).setProgress(Integer.parseInt(progress));
        }
    }
}
