// Small replacement for the DragSortListView list widget: a row dragged by its "drag" handle and
// let go over another row ends in the drop listener. No floating row is drawn.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Positions handed to the listener leave out the header views, so they are adapter positions.
 */
public class DragSortListView extends ListView {

	public interface DropListener {

		void drop(int from, int to);
	}

	public interface RemoveListener {

		void remove(int which);
	}

	public interface DragSortListener extends DropListener, RemoveListener {

		void drag(int from, int to);
	}

	/** The id of the handle view in each row, @id/drag of the app. */
	private final int dragHandleId;
	private DropListener dropListener;
	/** The list position of the row being dragged, or INVALID_POSITION. */
	private int dragFrom = INVALID_POSITION;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The handle is found by the resource name drag, whereas the library reads the handle id
		// from its drag_handle_id layout attribute.
		dragHandleId = getResources().getIdentifier("drag", "id", context.getPackageName());
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/**
	 * A touch that goes down on a row's handle starts a drag and is kept from the rows.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			dragFrom = getHandlePosition((int) event.getX(), (int) event.getY());
		}
		return dragFrom != INVALID_POSITION || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			int to = pointToPosition((int) event.getX(), (int) event.getY());
			if (to != INVALID_POSITION) {
				int headers = getHeaderViewsCount();
				to = Math.max(to, headers);
				if (to != dragFrom) {
					dropListener.drop(dragFrom - headers, to - headers);
				}
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragFrom = INVALID_POSITION;
		}
		// Every touch of a drag is taken, so the list never scrolls while a row is dragged; the
		// library scrolls when the floating row nears an edge.
		return true;
	}

	/**
	 * The list position of the row whose handle is at x, y, or INVALID_POSITION.
	 */
	private int getHandlePosition(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return INVALID_POSITION;
		}
		View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(dragHandleId);
		if (handle == null) {
			return INVALID_POSITION;
		}
		Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		offsetDescendantRectToMyCoords(handle, rect);
		return rect.contains(x, y) ? position : INVALID_POSITION;
	}
}
