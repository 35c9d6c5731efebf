package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A small working replacement for AndroidSwipeLayout's SwipeLayout (the library needs Google's support library,
 * which is not served): a horizontal swipe towards the drag edge slides the surface, the last child, aside and
 * uncovers the view recorded for that edge; a swipe back, or close(), covers it again.
 */
public class SwipeLayout extends FrameLayout {

	public enum ShowMode {
		LayDown, PullOut
	}

	public enum DragEdge {
		Left, Right, Top, Bottom
	}

	private DragEdge dragEdge = DragEdge.Right;
	private View bottomView;
	private float downX;
	private final int touchSlop;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The actions always lie under the surface here (LayDown), the mode the app asks for.
	 */
	public void setShowMode(ShowMode mode) {
	}

	/**
	 * Records the view that a swipe from this edge uncovers.
	 */
	public void addDrag(DragEdge edge, View child) {
		dragEdge = edge;
		bottomView = child;
	}

	private void slide(float offset) {
		getChildAt(getChildCount() - 1).setTranslationX(offset);
	}

	public void open() {
		int width = bottomView != null ? bottomView.getWidth() : 0;
		slide(dragEdge == DragEdge.Left ? width : -width);
	}

	public void close() {
		slide(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			float distance = event.getX() - downX;
			if (Math.abs(distance) > touchSlop) {
				if ((distance < 0) == (dragEdge == DragEdge.Right)) {
					open();
				} else {
					close();
				}
			}
		}
		return true;
	}
}
