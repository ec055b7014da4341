/*
 * A ListView that watches each touch gesture from its down point and reports horizontal or
 * vertical overscroll to a registered listener. The listener also receives every raw touch event
 * before the list handles it. On each move it is asked again until it returns true. After that it
 * stays silent until the next down event starts a new gesture.
 */
package fifty.shades.views;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import fifty.shades.list.OnOverscrolledListener;
import fifty.shades.list.OverscrollDirection;
import fifty.shades.list.OverscrollUtils;

public class MessageListView extends ListView{

    /**
     * Down point of the current gesture, set on ACTION_DOWN and compared with every later move.
     */
    private Point start;
    /**
     * True once the listener has accepted an overscroll in this gesture; cleared on each down.
     */
    private boolean overScrolled;
    private OnOverscrolledListener listener;

    public MessageListView(Context context){
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The listener sees the event before the list scrolls, whatever handleTouchEvent decides.
        if (listener != null) listener.onTouchEvent(event);
        Point touch = new Point((int) event.getX(), (int) event.getY());
        handleTouchEvent(event.getAction(), touch);
        return super.onTouchEvent(event);
    }

    private void handleTouchEvent(int action, Point touch){
        if(action == MotionEvent.ACTION_DOWN){
            start = touch;
            overScrolled = false;
        } else if (action == MotionEvent.ACTION_MOVE){
            // Horizontal is checked first, and if the listener accepts it, overScrolled blocks the
            // vertical report in the same move.
            OverscrollDirection direction = OverscrollUtils.getHorizontalOverscrollDirection(start, touch);
            if(direction != OverscrollDirection.NONE && !overScrolled && listener != null)
                overScrolled = listener.onOverscrolled(direction, -1);
            direction = OverscrollUtils.getVerticalOverscrollDirection(start, touch);
            if(direction != OverscrollDirection.NONE && !overScrolled && listener != null)
                overScrolled = listener.onOverscrolled(direction, -1);
        }
    }

    public void setOverscrollListener(OnOverscrolledListener listener){
        this.listener = listener;
    }
}
