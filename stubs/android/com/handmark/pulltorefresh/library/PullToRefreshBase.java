// Small replacement for the Android-PullToRefresh list widget: a label row over the refreshable
// view; dragging down from the top of the view and letting go calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The release label shows while the pull is far enough and until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_DOWN_TO_REFRESH
	}

	public interface OnRefreshListener<V extends View> {

		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView label;
	private final T refreshableView;
	/** How far, in pixels, a pull must go to refresh. */
	private final float pullDistance;
	private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	/** The y where the touch went down, or -1 when the view was not at its top then. */
	private float pullStart = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setVisibility(GONE);
		addView(label, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pullDistance = 60 * getResources().getDisplayMetrics().density;
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * True when the refreshable view shows its top, so a downward drag is a pull.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void setReleaseLabel(CharSequence text) {
		label.setText(text);
	}

	public void onRefreshComplete() {
		refreshing = false;
		// Only hides the label; the library also scrolls its header back out of sight.
		label.setVisibility(GONE);
	}

	/**
	 * Watches the touches on their way to the refreshable view, which still gets them all.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mode != Mode.DISABLED && !refreshing) {
			boolean pulled = pullStart >= 0 && event.getY() - pullStart > pullDistance;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pullStart = isReadyForPull() ? event.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					label.setVisibility(pulled ? VISIBLE : GONE);
					break;
				case MotionEvent.ACTION_UP:
					if (pulled && onRefreshListener != null) {
						refreshing = true;
						label.setVisibility(VISIBLE);
						onRefreshListener.onRefresh(this);
					} else {
						label.setVisibility(GONE);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					label.setVisibility(GONE);
					break;
			}
		}
		// The library takes a pull away from the list and drags its header down with the finger;
		// here nothing moves.
		return super.dispatchTouchEvent(event);
	}
}
