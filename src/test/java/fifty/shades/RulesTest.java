/*
 * Checks rules of the app's helpers and views on the Robolectric host from HostTest: overscroll
 * thresholds and reporting, relative time labels, upload file names, row colours, text fitting in
 * ShadyTextView, and ShadyRelations' refresh and friend rules. The last test signs in and writes
 * to the backend through HostTest's helpers, then waits for that write.
 */
package fifty.shades;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import fifty.shades.adapters.ShadyFriendsAdapter;
import fifty.shades.adapters.ShadyListAdapter;
import fifty.shades.application.ShadyApplication;
import fifty.shades.list.OnOverscrolledListener;
import fifty.shades.list.OverscrollDirection;
import fifty.shades.utils.RefreshCallback;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.utils.ShadyUser;
import fifty.shades.views.ShadyTextView;
import fifty.shades.views.SwipeListView;

import static fifty.shades.list.OverscrollDirection.DOWN;
import static fifty.shades.list.OverscrollDirection.LEFT;
import static fifty.shades.list.OverscrollDirection.NONE;
import static fifty.shades.list.OverscrollDirection.RIGHT;
import static fifty.shades.list.OverscrollDirection.UP;
import static fifty.shades.list.OverscrollUtils.getHorizontalOverscrollDirection;
import static fifty.shades.list.OverscrollUtils.getVerticalOverscrollDirection;
import static fifty.shades.utils.FileHelper.getFileName;
import static fifty.shades.utils.TimeUtils.getTimeAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends HostTest {

    @Test
    public void overscrollIsReportedPastTheAmountOncePerGestureAndNeverWithoutItsStart() {
        // From (100,100), a 49 px move in each of the four directions is reported and a 48 px one
        // is not; with no start point nothing is reported, even 400 px away.
        Point start = new Point(100, 100);
        assertEquals(NONE, getVerticalOverscrollDirection(start, new Point(100, 148)));
        assertEquals(DOWN, getVerticalOverscrollDirection(start, new Point(100, 149)));
        assertEquals(UP, getVerticalOverscrollDirection(start, new Point(100, 51)));
        assertEquals(NONE, getHorizontalOverscrollDirection(start, new Point(52, 100)));
        assertEquals(RIGHT, getHorizontalOverscrollDirection(start, new Point(149, 100)));
        assertEquals(LEFT, getHorizontalOverscrollDirection(start, new Point(51, 100)));
        assertEquals(NONE, getVerticalOverscrollDirection(null, new Point(100, 500)));

        List<OverscrollDirection> reports = new ArrayList<>();
        SwipeListView list = new SwipeListView(ShadyApplication.getInstance());
        list.setOnOverscrolledListener(new OnOverscrolledListener() {
            public boolean onOverscrolled(OverscrollDirection direction, int whichItem) {
                return reports.add(direction);
            }

            public void onTouchEvent(MotionEvent event) {
            }
        });
        // A lone move with no gesture start must report nothing, though it lies 300 px below where
        // the next drag begins.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 400, 0));
        // The two drags must give exactly one DOWN and one UP, so each gesture reports once
        // however far past the threshold it goes.
        drag(list, 100, 100, 0, 300);
        drag(list, 100, 300, 0, -300);
        assertEquals(Arrays.asList(DOWN, UP), reports);
    }

    @Test
    public void timeAgoIsNowUnderAMinuteThenMinutesHoursAndDays() {
        // now is read before each call, so every date is really a little older than written; dates
        // on a boundary still land in the higher unit, and the 1000 ms left below a boundary
        // absorbs the test's run time.
        long now = System.currentTimeMillis(), minute = 60000;
        assertEquals("now", getTimeAgo(null));
        // 59 s gives now and 60 s gives 1m; 59 min 59 s gives 59m and 60 min gives 1h, so each
        // label is a whole count rounded down.
        assertEquals("now", getTimeAgo(new Date(now - minute + 1000)));
        assertEquals("1m", getTimeAgo(new Date(now - minute)));
        assertEquals("59m", getTimeAgo(new Date(now - 60 * minute + 1000)));
        assertEquals("1h", getTimeAgo(new Date(now - 60 * minute)));
        assertEquals("23h", getTimeAgo(new Date(now - 24 * 60 * minute + 1000)));
        assertEquals("1d", getTimeAgo(new Date(now - 24 * 60 * minute)));
    }

    @Test
    public void fileNamesKeepWhatParseTakesAndAnImageEndsInJpg() {
        Context context = ShadyApplication.getInstance();
        assertEquals("IMG_20240101_120000.jpg",
                getFileName(context, Uri.fromFile(new File("/sdcard/Pictures/Shady/IMG_20240101_120000.jpg")), "image"));
        // The name decodes to "my photo (1).png"; the space and both brackets each become an
        // underscore, giving my_photo__1_, and the image type swaps .png for .jpg.
        assertEquals("my_photo__1_.jpg", getFileName(context, Uri.parse("content://media/my%20photo%20(1).png"), "image"));
        assertEquals("clip.mp4", getFileName(context, Uri.parse("file:///sdcard/clip.mp4"), "video"));
    }

    @Test
    public void rowColoursReachAnyPositionAndStayDarkGreys() {
        List<ShadyUser> users = new ArrayList<>();
        for (int i = 0; i < 5; i++) users.add(new ShadyUser("U" + i, null));
        ShadyFriendsAdapter adapter = new ShadyFriendsAdapter(users);
        // Asking for position 4, the last of five users, must not throw.
        adapter.getView(4, null, new ListView(ShadyApplication.getInstance()));

        // Repeated 100 times so that, if the colour varies between calls, many results are
        // checked; only the red channel is tested, and it must stay below 64 for a near-black
        // input.
        for (int i = 0; i < 100; i++) {
            assertTrue(Color.red(adapter.generateContrastingColor(Color.rgb(9, 9, 9))) < 64);
            assertTrue(Color.red(new ShadyListAdapter().generateContrastingColor(Color.rgb(9, 9, 9))) < 64);
        }
    }

    @Test
    public void aShrunkTextGrowsBackForAShorterOne() {
        ShadyTextView view = new ShadyTextView(ShadyApplication.getInstance());
        float full = layOut(view, "HI");
        assertTrue(layOut(view, "A NAME FAR TOO LONG FOR A TITLE THAT IS ONLY A HUNDRED PIXELS WIDE, SO ITS TEXT MUST SHRINK A LOT") < full);
        // A delta of 0 demands that "HI" get back its first size exactly rather than keep the
        // shrunk one.
        assertEquals(full, layOut(view, "HI"), 0);
    }

    private static float layOut(ShadyTextView view, String text) {
        view.setTextAndResize(text);
        // Sets the force-layout flag so the next measure runs onMeasure even though its specs
        // match the last ones; otherwise the old result could be reused for the new text.
        view.requestLayout();
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 100, view.getMeasuredHeight());
        return view.getTextSize();
    }

    @Test
    public void refreshNeedsASignedInUserAndAFriendIsAddedOnceAndToldOnce() throws Exception {
        int[] refreshes = {0};
        RefreshCallback callback = () -> refreshes[0]++;
        ShadyRelations.getInstance().addRefreshCallback(callback);
        ShadyRelations.getInstance().addRefreshCallback(callback);
        // With no one signed in, no callback may run, even after every task posted to the main
        // looper has run.
        ShadyRelations.getInstance().refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, refreshes[0]);

        String me = newUser(), friend = newUser();
        signIn(me);
        // Two adds of one friend, with the callback registered twice, must store one friend and
        // cause one refresh.
        ShadyRelations.getInstance().add(new ShadyUser(friend, user(friend)));
        ShadyRelations.getInstance().add(new ShadyUser(friend, user(friend)));
        assertEquals(1, refreshes[0]);
        assertEquals(1, ShadyRelations.getInstance().getFriendCount());
        // The saved relation is polled for on the backend until exactly one Relations row has the
        // signed-in user as self.
        waitFor(() -> new ParseQuery<>("Relations").whereEqualTo("self", ParseUser.getCurrentUser()).count() == 1);
    }
}
