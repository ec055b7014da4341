package fifty.shades.views;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import fifty.shades.R;
import fifty.shades.list.OnOverscrolledListener;
import fifty.shades.list.OverscrollDirection;
import fifty.shades.list.OverscrollUtils;
import fifty.shades.list.SwipeListViewListener;

/**
 * ListView whose rows slide their front view left with the finger to show the back view's Edit and
 * Delete. A drag to the right, or up or down, is reported to the overscroll listener at most once
 * per touch gesture. A row's front view is tagged true while the row is open.
 */
public class SwipeListView extends ListView {

    private Point start;
    private boolean overScrolled;
    private View swipingFront;
    private float swipeStartTranslation;
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private OnOverscrolledListener overscrolledListener;
    private SwipeListViewListener swipeListViewListener;

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.swipeListViewListener = listener;
    }

    public void setOnOverscrolledListener(OnOverscrolledListener listener) {
        this.overscrolledListener = listener;
    }

    /**
     * Rows hold clickable views, so most gestures are seen here first. Once a row slides, the rest
     * of its gesture comes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        handleTouchEvent(event);
        return swipingFront != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (overscrolledListener != null) overscrolledListener.onTouchEvent(event);
        boolean swiping = swipingFront != null;
        handleTouchEvent(event);
        return swiping || swipingFront != null || super.onTouchEvent(event);
    }

    private void handleTouchEvent(MotionEvent event) {
        Point touch = new Point((int) event.getX(), (int) event.getY());
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                start = touch;
                overScrolled = false;
                swipingFront = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture whose DOWN this view never saw is not followed.
                if (start == null) break;
                if (swipingFront == null) startSwipe(touch);
                if (swipingFront != null) {
                    float translation = swipeStartTranslation + touch.x - start.x;
                    swipingFront.setTranslationX(Math.max(-getBackWidth(swipingFront), Math.min(0, translation)));
                } else if (!overScrolled && overscrolledListener != null) {
                    reportOverscroll(touch);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Let go past half the back's width, the row stays open.
                if (swipingFront != null)
                    slide(swipingFront, swipingFront.getTranslationX() < -getBackWidth(swipingFront) / 2f);
                swipingFront = null;
                break;
        }
    }

    /**
     * A drag more sideways than vertical slides the front of the row it started on: to the left,
     * or either way when the row is open.
     */
    private void startSwipe(Point touch) {
        int distance = touch.x - start.x;
        if (Math.abs(distance) <= touchSlop || Math.abs(distance) <= Math.abs(touch.y - start.y)) return;
        View row = getChildAt(pointToPosition(start.x, start.y) - getFirstVisiblePosition());
        View front = row == null ? null : row.findViewById(R.id.front);
        if (front != null && (distance < 0 || Boolean.TRUE.equals(front.getTag()))) {
            front.animate().cancel();
            swipingFront = front;
            swipeStartTranslation = front.getTranslationX();
        }
    }

    private void reportOverscroll(Point touch) {
        int position = pointToPosition(start.x, start.y);
        if (position != INVALID_POSITION
                && OverscrollUtils.getHorizontalOverscrollDirection(start, touch) == OverscrollDirection.RIGHT)
            overScrolled = overscrolledListener.onOverscrolled(OverscrollDirection.RIGHT, position);
        OverscrollDirection direction = OverscrollUtils.getVerticalOverscrollDirection(start, touch);
        if (direction != OverscrollDirection.NONE && !overScrolled)
            overScrolled = overscrolledListener.onOverscrolled(direction, position);
    }

    private int getBackWidth(View front) {
        return ((View) front.getParent()).findViewById(R.id.back).getWidth();
    }

    private void slide(View front, boolean open) {
        front.setTag(open);
        front.animate().translationX(open ? -getBackWidth(front) : 0);
    }

    public void closeOpenedItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View front = getChildAt(i).findViewById(R.id.front);
            if (Boolean.TRUE.equals(front.getTag())) slide(front, false);
        }
    }

    /**
     * The row slides away, then the listener's onDismiss removes it.
     */
    public void dismiss(final int position) {
        getChildAt(position - getFirstVisiblePosition()).animate().translationX(-getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                swipeListViewListener.onDismiss(new int[]{position});
            }
        });
    }

    /**
     * Readies a reused row for its position: back in place, its Edit and Delete told of it.
     */
    public void recycle(View row, final int position) {
        row.animate().cancel();
        row.setTranslationX(0);
        OnClickListener backViewListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeListViewListener.onClickBackView(position, view);
            }
        };
        row.findViewById(R.id.edit).setOnClickListener(backViewListener);
        row.findViewById(R.id.delete).setOnClickListener(backViewListener);
    }

    /**
     * @return true when the first row shows whole, or there is none
     */
    public boolean isAtTop() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    /**
     * @return true when the last row shows whole, or there is none
     */
    public boolean isAtBottom() {
        return getChildCount() == 0 || (getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }
}
