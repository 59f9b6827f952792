// Stand-in for SwipeRevealLayout (not served): a row of two children, the secondary (first child,
// laid under) and the main view (second child, on top). Swiping the main view to the left opens
// the row and shows the secondary view's right-hand part; swiping it back closes the row.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    interface OnStateChanged {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final int touchSlop;
    private boolean opened;
    private float downX;
    private boolean dragging;
    OnStateChanged onStateChanged;

    /**
     * This stub reads nothing from attrs and only ever slides the main view left by the first
     * child's width. The library's dragEdge and mode attributes let a row open from other edges
     * and in other ways.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        setOpened(true, animation);
    }

    public void close(boolean animation) {
        setOpened(false, animation);
    }

    private void setOpened(boolean open, boolean animation) {
        View main = getMainView();
        if (main == null) {
            return;
        }
        float target = open ? -getChildAt(0).getWidth() : 0;
        if (animation) {
            main.animate().translationX(target).setDuration(200).start();
        } else {
            main.setTranslationX(target);
        }
        if (opened != open) {
            opened = open;
            if (onStateChanged != null) {
                onStateChanged.onStateChanged(this, open);
            }
        }
    }

    private View getMainView() {
        return getChildCount() < 2 ? null : getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View main = getMainView();
        if (main != null) {
            main.setTranslationX(opened ? -getChildAt(0).getWidth() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(ev.getX() - downX) > touchSlop;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = getMainView();
        if (main == null) {
            return false;
        }
        float width = getChildAt(0).getWidth();
        float base = opened ? -width : 0;
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                main.setTranslationX(Math.max(-width, Math.min(0, base + dx)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setOpened(base + dx < -width / 2, true);
                return true;
        }
        return false;
    }
}
