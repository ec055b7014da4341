package fifty.shades.list;

import android.view.MotionEvent;

/**
 * Told by the app's lists and scroll views when a touch gesture has moved past the overscroll
 * amount, and of the touch events they see.
 */
public interface OnOverscrolledListener {

    /**
     * @param whichItem the position of the list row under the gesture, or -1
     * @return true when handled: nothing more is reported for this gesture
     */
    boolean onOverscrolled(OverscrollDirection direction, int whichItem);

    void onTouchEvent(MotionEvent event);
}
