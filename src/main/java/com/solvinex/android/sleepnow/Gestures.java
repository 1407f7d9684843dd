/*
 * Turns touches on one view into callbacks. onTouch handles move events itself, then passes every
 * event to a GestureDetector, which calls onDown and onFling. Moves near the left edge become
 * clamped vertical step counts, every move reports a touch distance, and fast horizontal flings
 * report their direction. onDown records the view size and the start point that later move and
 * fling calculations depend on.
 */
package com.solvinex.android.sleepnow;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listener for gestures (horizontal fling, vertical move at the left edge) and touching.
 *
 */
public class Gestures extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	private GestureDetector mGestureDetector;
	private OnGestureEvent mOnGestureEventCallback;
	private OnTouchEvent mOnTouchEventCallback;
	
	private View mViewTouch;
	private int mTouchX;
	private int mTouchY;
	private int mWidth;
	private int mHeight;
	
	public interface OnGestureEvent {
		void onHorizontalFling(boolean hasRightDirection);
		void onVerticalMove(int diff);
	}
	public interface OnTouchEvent {
		void onTouch(int toucheRatio);
	}

	Gestures(Context context, View viewTouch) {
		if (Log._DEBUG) {
			Log.d(this.getClass(), "constructor");
		}
        // detect dragging and fling gestures
        mGestureDetector = new GestureDetector(context, this);
        mViewTouch = viewTouch;
        mViewTouch.setOnTouchListener(this);
	}
	
	public void setOnGestureEventListener(OnGestureEvent onGestureEventCallback) {
		mOnGestureEventCallback = onGestureEventCallback;
	}
	
	public void setOnTouchEventListener(OnTouchEvent onTouchEventCallback) {
		mOnTouchEventCallback = onTouchEventCallback;
	}
	
	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
		mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        boolean res = false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Log._DEBUG) {
                Log.d(this.getClass(), "onTouch move");
            }
            
			// Only moves in the leftmost tenth of the view's width count as vertical drags.
			if ((event.getX() / mWidth) < 0.1) {
				int diff = (int) event.getY();
				// Upward movement gives positive steps: on a view 1000 pixels tall, moving 40
				// pixels up gives 40*50/1000 = 2, and the result is then clamped to the range -20
				// to 20.
				int steps = Math.round((mTouchY - diff) * 50 / mHeight);
				steps = Math.min(20, Math.max(-20, steps));
				if (mOnGestureEventCallback != null) {
					mOnGestureEventCallback.onVerticalMove(steps);
				}
				// Storing the new Y before the distance below is computed makes that distance's
				// vertical part zero for left-edge moves.
				mTouchY = diff;
            }
			int diff = Math.abs((int) event.getX() - mTouchX) + Math.abs((int) event.getY() - mTouchY);
            mTouchX = (int) event.getX();
            mTouchY = (int) event.getY();
			if (mOnTouchEventCallback != null) {
				// Reports half the Manhattan distance since the previous event; for example, 6
				// right and 4 down gives 5. onDown reports 100 instead.
				mOnTouchEventCallback.onTouch(diff/2);
			}
            res = true;
		}

        boolean retGesture = mGestureDetector.onTouchEvent(event);
        return retGesture || res;
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		// Width and height are read on each down, so move and fling thresholds follow the view's
		// current size.
		mWidth = mViewTouch.getWidth();
		mHeight = mViewTouch.getHeight();
		
	    mTouchX = (int) event.getX();
        mTouchY = (int) event.getY();
		if (mOnTouchEventCallback != null) {
			mOnTouchEventCallback.onTouch(100);
		}
        return true;
	}
	
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean res = false;
        // check if Fling was on vertical axis (Same direction like Drag > skip this)
        // or if it was on horizontal axis (if Y axis diff is very low).
        if (Math.abs(velocityY) <= mWidth) {
            // A fling counts as horizontal when vertical velocity is at most the width and
            // horizontal velocity exceeds 1.5 times it; for a width of 480, that means |vy| at
            // most 480 and |vx| above 720.
            if (Math.abs(velocityX) > 1.5 * mWidth) {
            	if (mOnGestureEventCallback != null) {
            		mOnGestureEventCallback.onHorizontalFling(velocityX > 0);
            	}
                res = true;
            }
        }
        return res;
    }
}
