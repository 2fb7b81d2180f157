/*
 * Touch handling is split between onInterceptTouchEvent, which watches gestures headed for the
 * child, and onTouchEvent, which moves the content. Both share lastX, lastY and isBeingDragged,
 * and either can start a drag through startDragIfMoved. A drag scrolls by the finger's movement,
 * and lifting the finger hands the tracked velocity to an OverScroller. computeScroll then steps
 * that fling frame by frame through scrollTo, whose clamping bounds drags, flings and relayouts
 * alike.
 */
package com.galmelia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scrolls its single child both ways: a drag moves the content, a fling keeps it moving. The
 * child is measured without limits in either direction, and every scroll, including those made by
 * scrollTo, is reported with both axes in one call to the ScrollViewListener.
 */
public class TwoDObservableScrollView extends FrameLayout {

	private ScrollViewListener scrollViewListener = null;
	/**
	 * Holds the running fling; computeScroll reads a new position from it on each frame.
	 */
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	/**
	 * Obtained on the first onTouchEvent of a gesture and recycled in endDrag.
	 */
	private VelocityTracker velocityTracker;
	private boolean isBeingDragged = false;
	/**
	 * The last touch point already turned into scrolling, so each move scrolls only by the new
	 * difference.
	 */
	private float lastX;
	private float lastY;

	public TwoDObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// UNSPECIFIED lets the child take whatever size it wants, even larger than this view; the
		// parent specs are ignored.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The content may have shrunk; bring the offsets back inside it.
		scrollTo(getScrollX(), getScrollY());
	}

	/**
	 * Keeps both offsets between 0 and the amount by which the child overhangs this view.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			x = clamp(x, getMaxScrollX());
			y = clamp(y, getMaxScrollY());
		}
		super.scrollTo(x, y);
	}

	private int getMaxScrollX() {
		View child = getChildAt(0);
		int rightMargin = ((MarginLayoutParams) child.getLayoutParams()).rightMargin;
		// For example, a child whose right edge is at 900 in a 600-wide view with no margin or
		// padding gives 300; a narrower child gives 0.
		return Math.max(0, child.getRight() + rightMargin + getPaddingRight() - getWidth());
	}

	private int getMaxScrollY() {
		View child = getChildAt(0);
		int bottomMargin = ((MarginLayoutParams) child.getLayoutParams()).bottomMargin;
		return Math.max(0, child.getBottom() + bottomMargin + getPaddingBottom() - getHeight());
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}

	/**
	 * Takes the gesture from the children once the finger has moved past the touch slop, so taps
	 * still reach them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				// A finger landing during a fling starts a drag at once, so it catches the content
				// where the aborted fling left it.
				isBeingDragged = !scroller.isFinished();
				scroller.abortAnimation();
				break;
			case MotionEvent.ACTION_MOVE:
				startDragIfMoved(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isBeingDragged = false;
				break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the children.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.abortAnimation();
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (isBeingDragged || startDragIfMoved(ev)) {
					// Previous minus current: a finger moving 10 px left gives scrollBy(10, 0),
					// which reaches the clamping scrollTo.
					scrollBy(Math.round(lastX - ev.getX()), Math.round(lastY - ev.getY()));
					lastX = ev.getX();
					lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isBeingDragged) {
					// The units value of 1000 gives pixels per second, capped at maxFlingVelocity.
					// Both values are negated because the offset grows opposite to the finger's
					// motion.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					fling(-(int) velocityTracker.getXVelocity(), -(int) velocityTracker.getYVelocity());
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		// Always true, so this view keeps receiving the gesture even when no child took the down
		// event.
		return true;
	}

	private boolean startDragIfMoved(MotionEvent ev) {
		// Either axis past the slop is enough. The point is reset here so that the first scroll
		// does not jump by the slop distance.
		if (!isBeingDragged && (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)) {
			isBeingDragged = true;
			lastX = ev.getX();
			lastY = ev.getY();
			if (getParent() != null) {
				// Stops an enclosing scrolling parent from taking over this gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return isBeingDragged;
	}

	private void endDrag() {
		isBeingDragged = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void fling(int velocityX, int velocityY) {
		// The fling goes ahead when at least one axis reaches the minimum velocity.
		if (getChildCount() == 0
				|| (Math.abs(velocityX) < minFlingVelocity && Math.abs(velocityY) < minFlingVelocity)) {
			return;
		}
		scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
		// The redraw this schedules leads to computeScroll, which drives the fling.
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		// This returns false once the fling has ended, which stops the chain of redraws.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}
}
