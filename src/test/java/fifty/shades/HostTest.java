package fifty.shades;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import fifty.shades.activities.MainActivity;
import fifty.shades.application.ShadyApplication;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.utils.ShadyUser;
import fifty.shades.views.ShadyButton;
import fifty.shades.views.SwipeListView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone and its user do it: the backend up, the activities that the app
 * starts created, the main looper run, fingers on the screen, users on the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    static final String PASSCODE = "1234";

    static {
        try {
            if (new ProcessBuilder("bash", "server/start.sh").inheritIO().start().waitFor() != 0)
                throw new IllegalStateException("the backend did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Animations advance with the clock, frame by frame, as on a phone. */
    @Before
    public void pauseChoreographer() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resetStatics() throws Exception {
        forgetFriends();
        ParseTestReset.reset();
    }

    /** Drops the friend list kept in memory, as a new run of the app starts without it. */
    static void forgetFriends() throws Exception {
        Field instance = ShadyRelations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Recreates the activity, as a rotation does, once the frame due has run; the frames run meanwhile. */
    static void rotate(ActivityController<? extends Activity> activity) {
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        activity.recreate();
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the launcher activity, and what it starts in turn. */
    static ActivityController<? extends Activity> launch() throws Exception {
        return follow(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The activity that the controller's activity started, if any, created and resumed; else the controller, once drawn. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) throws Exception {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from.get()).getNextStartedActivity();
        if (intent == null) {
            waitFor(() -> from.get().getWindow().getDecorView().isLaidOut());
            return from;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return follow(Robolectric.buildActivity(type, intent).setup());
    }

    /** The texts and hints of the views shown, in layout order. */
    static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        collect(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void collect(View view, StringBuilder screen) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            screen.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), screen);
    }

    /** A finger that goes down at (x, y), moves by (dx, dy) and lifts. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long time = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static String uniqueName() {
        return "U" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /** A new user on the server, with the test passcode; nobody is signed in after. */
    static String newUser() throws ParseException {
        String name = uniqueName();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(PASSCODE);
        user.signUp();
        ParseUser.logOut();
        return name;
    }

    /** Signs in on this phone, as the login screen does. */
    static void signIn(String name) throws ParseException {
        ParseUser.logIn(name, PASSCODE);
        ShadyApplication.getInstance().savePasscode(PASSCODE);
    }

    /** Signs in with the others as friends on the server, as adding them by name makes them. */
    static void signInWithFriends(String me, String... friends) throws Exception {
        signIn(me);
        for (String friend : friends) ShadyRelations.getInstance().add(new ShadyUser(friend, user(friend)));
        waitFor(() -> new ParseQuery<>("Relations").whereEqualTo("self", ParseUser.getCurrentUser()).count() >= friends.length);
        forgetFriends();
    }

    /** Leaves the main screen and signs out, as the menu does. */
    static void signOut(ActivityController<? extends Activity> main) {
        main.pause().stop().destroy();
        ShadyApplication.getInstance().signOut();
    }

    static ParseUser user(String name) throws ParseException {
        return ParseUser.getQuery().whereEqualTo("username", name).getFirst();
    }

    /** The fragment of that type that the activity shows, or null. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments)
            if (type.isInstance(fragment) && fragment.isResumed()) return type.cast(fragment);
        return null;
    }

    /** The main screen's list, once it is filled. */
    static SwipeListView friendsList(Activity main) throws Exception {
        SwipeListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static String rowText(SwipeListView list, int position) {
        return ((ShadyButton) list.getChildAt(position).findViewById(R.id.front)).getText();
    }

    /** The phone's contacts, one person, and its media store, which leaves a scanned file where it is. */
    public static class Phone extends ContentProvider {

        static Object[] contact;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER});
            cursor.addRow(contact);
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
