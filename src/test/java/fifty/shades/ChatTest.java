/*
 * Runs the chat screen end to end under Robolectric against a live Parse server. Each test signs
 * users in and opens a friend's chat by dragging their row right. It sends through the input's
 * editor action, then checks the Messages and Relations rows the server saved. Several tests sign
 * out and reopen as the friend to see what arrived. The private helpers at the bottom share the
 * steps: chat opens the screen, send and choose act on the input, and waitUntilSent, sentTo and
 * relationOf query the server.
 */
package fifty.shades;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import fifty.shades.application.ShadyApplication;
import fifty.shades.fragments.LocationFragment;
import fifty.shades.fragments.MediaFragment;
import fifty.shades.fragments.MessageFragment;
import fifty.shades.fragments.TutorialFragment;
import fifty.shades.views.SwipeListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends HostTest {

    @Test
    public void swipingAFriendRightOpensTheirChatWithItsTutorialAndLeftGoesBack() throws Exception {
        String me = newUser(), friend = newUser();
        ActivityController<? extends Activity> main = chat(me, friend);

        // The chat's title is the friend's username. Because chat marks the main tutorial as seen,
        // the TutorialFragment found here is the chat's own.
        assertEquals(friend, ((TextView) chatOf(main).getView().findViewById(R.id.title)).getText().toString());
        assertNotNull(fragment(main.get(), TutorialFragment.class));

        // A leftward drag of 200 px across the message list leaves the chat.
        drag(chatOf(main).getListView(), 250, 100, -200, 0);
        waitFor(() -> chatOf(main) == null);
    }

    @Test
    public void textReachesTheFriendSecretUntilTappedUnlessTheSecretButtonIsOffWithTheTimeOnItsSide() throws Exception {
        String me = newUser(), friend = newUser();
        ActivityController<? extends Activity> mine = chat(me, friend);
        // hello goes out with the secret button in its first state; tapping R.id.shady turns it
        // off, so plain is sent openly.
        send(chatOf(mine), "hello");
        chatOf(mine).getView().findViewById(R.id.shady).performClick();
        send(chatOf(mine), "plain");
        // Both saves and the friend's timestamp must land before signing out, or the friend's chat
        // could load without them.
        waitUntilSent(friend, 2);
        signOut(mine);

        // No friends are passed, yet a row appears, because sending created the friend's own
        // Relations row pointing back at the sender.
        ActivityController<? extends Activity> theirs = chat(friend);
        ListView list = chatOf(theirs).getListView();
        waitFor(() -> list.getChildCount() == 2);
        TextView hello = textOf(list, 0), plain = textOf(list, 1);
        assertEquals("hello", hello.getText().toString());
        // A secret message is drawn at alpha 0 until tapped, while the plain one shows fully.
        assertEquals(0f, hello.getAlpha(), 0);
        assertEquals("plain", plain.getText().toString());
        assertEquals(1f, plain.getAlpha(), 0);
        hello.performClick();
        // Tapping reveals the secret text and it then hides again, so the two waits must pass in
        // this order.
        waitFor(() -> hello.getAlpha() == 1f);
        waitFor(() -> hello.getAlpha() == 0f);

        send(chatOf(theirs), "back");
        waitFor(() -> list.getChildCount() == 3);
        // Long-pressing row 0, the secret hello, takes it out of the list and leaves plain and
        // back.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        waitFor(() -> list.getChildCount() == 2);
        // Row 1 is now the friend's own reply, so its time sits in container_self and reads now
        // while it is under a minute old.
        TextView time = list.getChildAt(1).findViewById(R.id.container_self).findViewById(R.id.time);
        assertEquals("now", time.getText().toString());
    }

    @Test
    public void anAttachedPhotoReachesTheFriendWhoSeesItWhileHoldingIt() throws Exception {
        String me = newUser(), friend = newUser();
        ActivityController<? extends Activity> mine = chat(me, friend);
        choose(chatOf(mine), "Attach photo");
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The bytes are registered for the content uri before the gallery result arrives, so the
        // app can read the photo when it handles that result.
        shadowOf(mine.get().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        Intent gallery = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
        // Answering the intent the app started for a result plays the part of picking the photo.
        shadowOf(mine.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        // A pending attachment shows the indicator, and an empty text still sends it.
        assertEquals(View.VISIBLE, chatOf(mine).getView().findViewById(R.id.attach_indicator).getVisibility());
        send(chatOf(mine), "");
        waitUntilSent(friend, 1);
        assertEquals("image", sentTo(friend).getFirst().getString("fileType"));
        signOut(mine);

        ActivityController<? extends Activity> theirs = chat(friend);
        ListView list = chatOf(theirs).getListView();
        waitFor(() -> list.getChildCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The progress view going GONE means the image has loaded in the MediaFragment.
        waitFor(() -> fragment(theirs.get(), MediaFragment.class) != null
                && fragment(theirs.get(), MediaFragment.class).getView().findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        // Lifting the finger closes the media view, since it shows only while held, and the seen
        // message is then gone from the list.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> fragment(theirs.get(), MediaFragment.class) == null);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aTakenPhotoIsSentFromTheCamerasFile() throws Exception {
        // Mounted external storage and Phone registered for MediaStore's authority give the camera
        // intent a place to write its output.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);
        String me = newUser(), friend = newUser();
        ActivityController<? extends Activity> mine = chat(me, friend);
        choose(chatOf(mine), "Take photo");
        Intent cancelled = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
        // A cancelled camera result must leave no attachment, so the next message goes without a
        // file.
        shadowOf(mine.get()).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        send(chatOf(mine), "hi");
        waitUntilSent(friend, 1);
        assertNull(sentTo(friend).getFirst().getParseFile("file"));

        choose(chatOf(mine), "Take photo");
        Intent camera = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a PNG to the path the app named in EXTRA_OUTPUT, before the OK result arrives,
        // gives the app a photo to read.
        Files.write(new File(output.getPath()).toPath(), png());
        shadowOf(mine.get()).receiveResult(camera, Activity.RESULT_OK, null);
        send(chatOf(mine), "");

        waitUntilSent(friend, 2);
        // Sorting newest first makes this the photo rather than hi.
        ParseObject message = sentTo(friend).addDescendingOrder("createdAt").getFirst();
        assertEquals("image", message.getString("fileType"));
        // endsWith rather than equals allows for anything placed before the saved file's name.
        assertTrue(message.getParseFile("file").getName().endsWith(output.getLastPathSegment()));
    }

    @Test
    public void aMessageTheServerRefusesLeavesTheListAndSaysSo() throws Exception {
        ActivityController<? extends Activity> mine = chat(newUser(), newUser());
        // Ends the session on the server through its REST logout, so the app's next save fails
        // while it still holds the user.
        HttpURLConnection logout = (HttpURLConnection) new URL(mine.get().getString(R.string.parse_server_url) + "logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", mine.get().getString(R.string.parse_application_id));
        logout.setRequestProperty("X-Parse-Client-Key", mine.get().getString(R.string.parse_client_key));
        logout.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        assertEquals(200, logout.getResponseCode());

        send(chatOf(mine), "hi");
        // A refused send raises the generic error toast, and the message is taken back out of the
        // list.
        waitFor(() -> mine.get().getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, chatOf(mine).getListView().getCount());
    }

    @Test
    public void aSharedLocationReachesTheFriendWhoSeesItOnTheMap() throws Exception {
        String me = newUser(), friend = newUser();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        ShadyApplication app = ShadyApplication.getInstance();
        // The simulated fix becomes the location the app reads when the location is shared.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ActivityController<? extends Activity> mine = chat(me, friend);
        choose(chatOf(mine), "Share location");
        send(chatOf(mine), "");
        waitUntilSent(friend, 1);
        signOut(mine);

        ActivityController<? extends Activity> theirs = chat(friend);
        ListView list = chatOf(theirs).getListView();
        waitFor(() -> list.getChildCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        waitFor(() -> fragment(theirs.get(), LocationFragment.class) != null);
        View map = fragment(theirs.get(), LocationFragment.class).getView();
        // The position appears with five decimals, so 48.8584 reads as 48.85840 and 2.2945 as
        // 2.29450.
        waitFor(() -> ((TextView) map.findViewById(R.id.map)).getText().toString().startsWith(me + "\nis located here\n48.85840, 2.29450"));

        // The close button removes the LocationFragment.
        map.findViewById(R.id.close).performClick();
        waitFor(() -> fragment(theirs.get(), LocationFragment.class) == null);
    }

    @Test
    public void backspaceOnAnEmptyInputDropsThePendingAttachment() throws Exception {
        ActivityController<? extends Activity> mine = chat(newUser(), newUser());
        View indicator = chatOf(mine).getView().findViewById(R.id.attach_indicator);
        EditText input = chatOf(mine).getView().findViewById(android.R.id.input);
        // Sharing a location makes an attachment pending, which shows the indicator.
        choose(chatOf(mine), "Share location");
        input.setText("a");
        // The cursor is placed after the a, so DEL deletes it.
        input.setSelection(1);

        // MessageEditText tells its listener before the key changes the text, so on this press the
        // text is still a and the attachment stays.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // This time the input is already empty when DEL comes, so the pending attachment is
        // dropped.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void aFriendsMessageMarksTheirRowUnreadUntilTheirChatIsLeft() throws Exception {
        String me = newUser(), friend = newUser();
        // Signed in as the friend, with me as their friend, so hi goes to me.
        ActivityController<? extends Activity> theirs = chat(friend, me);
        send(chatOf(theirs), "hi");
        waitUntilSent(me, 1);
        signOut(theirs);

        // The list is opened without chat so that the row can be checked before the chat is
        // entered.
        signIn(me);
        ActivityController<? extends Activity> main = launch();
        SwipeListView list = friendsList(main.get());
        waitFor(() -> list.getChildCount() == 1);
        // The friend's row for me has a timestamp, and me has never read it: read_at defaults to
        // 0, so any timestamp counts as unread.
        assertEquals(R.drawable.chat_unread, chatIcon(list));
        drag(list, 20, list.getChildAt(0).getHeight() / 2, 200, 0);
        waitFor(() -> chatOf(main) != null);
        // Leaving the chat marks it read, and the icon returns to the plain chat drawable.
        main.get().onBackPressed();
        waitFor(() -> chatOf(main) == null && chatIcon(list) == R.drawable.chat);
    }

    /** Signs in with the friends, opens the main screen and the chat on its first row. */
    private static ActivityController<? extends Activity> chat(String me, String... friends) throws Exception {
        signInWithFriends(me, friends);
        // Marks the main tutorial as seen so it does not cover the list; commit writes the
        // preference before launch, where apply might not.
        ShadyApplication.getInstance().getSharedPreferences().edit().putBoolean("mainTutorial", true).commit();
        ActivityController<? extends Activity> main = launch();
        SwipeListView list = friendsList(main.get());
        waitFor(() -> list.getChildCount() == 1);
        // A 200 px drag right from x=20 does not slide a closed row, so SwipeListView reports a
        // rightward overscroll with the row's position, and that opens the chat.
        drag(list, 20, list.getChildAt(0).getHeight() / 2, 200, 0);
        waitFor(() -> chatOf(main) != null);
        return main;
    }

    private static MessageFragment chatOf(ActivityController<? extends Activity> main) {
        return fragment(main.get(), MessageFragment.class);
    }

    private static void send(MessageFragment chat, String text) throws Exception {
        EditText input = chat.getView().findViewById(android.R.id.input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The input empties once the app has taken the message, which ends the wait.
        waitFor(() -> input.getText().length() == 0);
    }

    /** Swipes up on the input and picks the item of the menu that shows. */
    private static void choose(MessageFragment chat, String item) {
        // A drag 150 px up from (50, 20) on the input brings up the attach menu.
        drag(chat.getView().findViewById(android.R.id.input), 50, 20, 0, -150);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem choice = menu.getMenu().getItem(i);
            // The click listener is called directly because nothing taps the shadow menu; a title
            // that matches no item clicks nothing.
            if (choice.getTitle().equals(item)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(choice);
        }
    }

    /** Waits until that many messages to the friend are saved, the last of them marked on the friend's row. */
    private static void waitUntilSent(String friend, int count) throws Exception {
        waitFor(() -> {
            List<ParseObject> messages = sentTo(friend).addDescendingOrder("createdAt").find();
            List<ParseObject> rows = relationOf(friend).whereExists("timestamp").find();
            // The friend's row pointing to the current user must be stamped no earlier than the
            // newest message's createdAt, so an equal time also passes.
            return messages.size() == count && rows.size() == 1
                    && !rows.get(0).getDate("timestamp").before(messages.get(0).getCreatedAt());
        });
    }

    private static ParseQuery<ParseObject> sentTo(String friend) throws Exception {
        // Messages are matched by their recipient pointer to the friend's user.
        return new ParseQuery<>("Messages").whereEqualTo("recipient", user(friend));
    }

    /** The user's own row for the current user. */
    private static ParseQuery<ParseObject> relationOf(String name) throws Exception {
        return new ParseQuery<>("Relations").whereEqualTo("self", user(name)).whereEqualTo("other_name", currentName());
    }

    private static String currentName() {
        return ParseUser.getCurrentUser().getUsername();
    }

    private static TextView textOf(ListView list, int position) {
        // Messages from the other side are drawn in container_other.
        return list.getChildAt(position).findViewById(R.id.container_other).findViewById(R.id.text);
    }

    private static int chatIcon(SwipeListView list) {
        ImageView icon = list.getChildAt(0).findViewById(R.id.chat);
        // Tells which drawable resource the icon was made from, through its Robolectric shadow.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A new 800x600 RGB image encoded as PNG gives the tests a photo to send.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }
}
