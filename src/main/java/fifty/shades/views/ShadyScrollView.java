/*
 * A ScrollView that reports vertical overscroll to a listener, once per gesture after the listener
 * accepts. Touches reach handleTouchEvent both through interception and through the view's own
 * onTouchEvent, so a down landing on a child is still recorded as the start point. Only
 * onTouchEvent forwards raw events to the listener. The down point and the accepted flag are
 * shared state that each ACTION_DOWN resets.
 */
package fifty.shades.views;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import fifty.shades.list.OnOverscrolledListener;
import fifty.shades.list.OverscrollDirection;
import fifty.shades.list.OverscrollUtils;

public class ShadyScrollView extends ScrollView {

    /**
     * Down point of the current gesture; each move is measured against it.
     */
    private Point start;
    /**
     * Set when the listener returns true, muting further reports until the next down.
     */
    private boolean overScrolled;
    private OnOverscrolledListener listener;

    public ShadyScrollView(Context context) {
        super(context);
    }

    public ShadyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShadyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnOverscrolledListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only this path forwards raw events; intercepted events are not passed to the listener.
        if(listener != null) listener.onTouchEvent(event);
        Point touch = new Point((int) event.getX(), (int) event.getY());
        handleTouchEvent(event.getAction(), touch);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        // Masking strips the pointer-index bits so the comparisons with DOWN and MOVE work.
        int action = MotionEventCompat.getActionMasked(event);
        Point touch = new Point((int) event.getX(), (int) event.getY());
        // An event seen by both methods is handled twice: a down just resets again, and an
        // accepted move leaves overScrolled true so the second pass does not report it.
        handleTouchEvent(action, touch);
        return super.onInterceptTouchEvent(event);
    }

    private void handleTouchEvent(int action, Point touch){
        if (action == MotionEvent.ACTION_DOWN){
            start = touch;
            overScrolled = false;
        } else if (action == MotionEvent.ACTION_MOVE){
            // Only vertical movement is tested here, unlike the list view, which also tests
            // horizontal.
            OverscrollDirection direction = OverscrollUtils.getVerticalOverscrollDirection(start, touch);
            if(direction != OverscrollDirection.NONE && !overScrolled && listener != null){
                overScrolled = listener.onOverscrolled(direction, -1);
            }
        }
    }
}
