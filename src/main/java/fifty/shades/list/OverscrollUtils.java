package fifty.shades.list;

import android.graphics.Point;

import fifty.shades.application.ShadyApplication;

import static fifty.shades.application.ShadyConstants.OVERSCROLL_AMOUNT;

/**
 * Tells which way a touch gesture has moved past OVERSCROLL_AMOUNT (in dp) from where it started.
 */
public class OverscrollUtils {

    /**
     * @param start where the gesture started, or null when its start was not seen
     * @return UP or DOWN, else NONE
     */
    public static OverscrollDirection getVerticalOverscrollDirection(Point start, Point touch) {

        return start == null ? OverscrollDirection.NONE
                : getDirection(touch.y - start.y, OverscrollDirection.UP, OverscrollDirection.DOWN);
    }

    /**
     * @param start where the gesture started, or null when its start was not seen
     * @return LEFT or RIGHT, else NONE
     */
    public static OverscrollDirection getHorizontalOverscrollDirection(Point start, Point touch) {

        return start == null ? OverscrollDirection.NONE
                : getDirection(touch.x - start.x, OverscrollDirection.LEFT, OverscrollDirection.RIGHT);
    }

    private static OverscrollDirection getDirection(int distance, OverscrollDirection back, OverscrollDirection forward) {

        float amount = OVERSCROLL_AMOUNT * ShadyApplication.getInstance().getResources().getDisplayMetrics().density;
        if(distance < -amount) {

            return back;
        }
        return distance > amount ? forward : OverscrollDirection.NONE;
    }
}
