/*
 * onInterceptTouchEvent starts a drag only on ACTION_DOWN inside a row's grab handle, and only
 * when a DropListener is set. onTouchEvent then follows the row under the finger and ends the drag
 * on up or cancel. mSrcPos also serves as the dragging flag, and showDropPlace reads both
 * positions to size every visible row.
 */
package com.AlreZa.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.AlreZa.R;

/**
 * A list whose rows the user drags by their grab handle (R.id.reorder_icon) and drops on another
 * row. While dragging, the dragged row is coloured and the row under the finger is expanded to
 * show where the drop lands; on the drop, DropListener.drop gets the two adapter positions.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	/**
	 * INVALID_POSITION means no drag is under way; while it holds, onTouchEvent passes every event
	 * to ListView.
	 */
	private int mSrcPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;
	private final int mNormalHeight;
	private final int mExpandedHeight;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNormalHeight = getResources().getDimensionPixelSize(R.dimen.normal_height);
		mExpandedHeight = getResources().getDimensionPixelSize(R.dimen.expanded_height);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int pos = pointToPosition(x, (int) ev.getY());
			if (pos != INVALID_POSITION) {
				// pointToPosition gives an adapter position, and subtracting the first visible
				// position turns it into a child index: position 7 with position 5 first on screen
				// is child 2.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grab = row.findViewById(R.id.reorder_icon);
				// The handle's left and right are relative to its row, so adding row.getLeft()
				// puts them in list coordinates before they are compared with x.
				if (grab != null && x >= row.getLeft() + grab.getLeft() && x < row.getLeft() + grab.getRight()) {
					mSrcPos = mDragPos = pos;
					row.setBackgroundResource(R.color.dragndrop_background);
					// Returning true takes the gesture from the list, so the moves and the up that
					// follow go to onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSrcPos == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			// A move over no row keeps the last valid drop position.
			if (pos != INVALID_POSITION) {
				mDragPos = pos;
				showDropPlace();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mSrcPos;
			// mSrcPos is cleared before showDropPlace so that it puts every row back to normal
			// height and removes the drag colour.
			mSrcPos = INVALID_POSITION;
			showDropPlace();
			if (ev.getAction() == MotionEvent.ACTION_UP)
				mDropListener.drop(from, mDragPos);
			break;
		}
		return true;
	}

	/**
	 * Expands the row under the finger while dragging, and puts every row back when not.
	 */
	private void showDropPlace() {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			boolean dragging = mSrcPos != INVALID_POSITION;
			int position = getFirstVisiblePosition() + i;
			ViewGroup.LayoutParams params = row.getLayoutParams();
			// The dragged row is never expanded. With mSrcPos 1 and mDragPos 3, only the row at
			// position 3 gets mExpandedHeight; with both at 1, none does.
			params.height = dragging && position == mDragPos && position != mSrcPos ? mExpandedHeight : mNormalHeight;
			row.setLayoutParams(params);
			if (!dragging)
				row.setBackgroundResource(0);
		}
	}
}
