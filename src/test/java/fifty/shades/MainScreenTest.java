/*
 * Checks the main screen against the running backend: the first-run tutorial, the friend list and
 * its empty hint, adding friends by name or from the phone's contacts, renaming and deleting by
 * swiping a row, the menu, the passcode lock and opening a chat from an intent. Each test makes
 * fresh users with newUser and signs in before launch, so the app opens straight on the main
 * screen. It then acts through drags, clicks and editor actions and checks fragments, views,
 * toasts and the server's Relations and Messages records. Two private helpers pull the add view
 * down and swipe a row open; rename builds on the swipe.
 */
package fifty.shades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import fifty.shades.activities.FindFriendsActivity;
import fifty.shades.activities.LoginActivity;
import fifty.shades.activities.MainActivity;
import fifty.shades.application.ShadyApplication;
import fifty.shades.fragments.AddUserFragment;
import fifty.shades.fragments.MenuFragment;
import fifty.shades.fragments.MessageFragment;
import fifty.shades.fragments.PINFragment;
import fifty.shades.fragments.TutorialFragment;
import fifty.shades.views.SwipeListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends HostTest {

    @Test
    public void theMainTutorialShowsItsThreePagesOnFirstEntryOnly() throws Exception {
        signIn(newUser());
        ActivityController<? extends Activity> main = launch();
        // The tutorial fragment appears on its own after launch, so the test waits for it before
        // reading its page.
        waitFor(() -> fragment(main.get(), TutorialFragment.class) != null);
        View page = fragment(main.get(), TutorialFragment.class).getView();
        TextView text = page.findViewById(R.id.text), next = page.findViewById(R.id.next);

        assertEquals(main.get().getString(R.string.tutorial1), text.getText().toString());
        next.performClick();
        assertEquals(main.get().getString(R.string.tutorial2), text.getText().toString());
        page.findViewById(R.id.back).performClick();
        assertEquals(main.get().getString(R.string.tutorial1), text.getText().toString());
        // After the rotation the old views belong to the destroyed activity, so the page is looked
        // up again; it must still be on the first page that back returned to.
        rotate(main);
        page = fragment(main.get(), TutorialFragment.class).getView();
        text = page.findViewById(R.id.text);
        next = page.findViewById(R.id.next);
        assertEquals(main.get().getString(R.string.tutorial1), text.getText().toString());
        // Two presses go from page one to page three, where the button reads Done and a third
        // press closes the tutorial.
        next.performClick();
        next.performClick();
        assertEquals(main.get().getString(R.string.tutorial3), text.getText().toString());
        assertEquals("Done", next.getText().toString());
        next.performClick();
        waitFor(() -> fragment(main.get(), TutorialFragment.class) == null);

        // A second launch must reach the filled list without bringing the tutorial back.
        main.pause().stop().destroy();
        Activity again = launch().get();
        friendsList(again);
        assertNull(fragment(again, TutorialFragment.class));
    }

    @Test
    public void theListShowsFriendsByDisplayNameAndTheHintWhenThereAreNone() throws Exception {
        String me = newUser(), friend = newUser();
        signIn(me);
        ActivityController<? extends Activity> main = launch();
        View hint = main.get().findViewById(R.id.hint);
        // With no friends the hint must fade fully in.
        waitFor(() -> hint.getAlpha() == 1f);
        main.pause().stop().destroy();

        // signInWithFriends clears the friend list held in memory, so the next launch loads it
        // from the server. The saved display name must replace the user name in the row, and the
        // hint must fade out.
        signInWithFriends(me, friend);
        ShadyApplication.getInstance().getSharedPreferences().edit().putString("display_name_" + friend, "BOBBY").commit();
        Activity again = launch().get();
        SwipeListView list = friendsList(again);
        waitFor(() -> list.getChildCount() == 1);

        assertEquals("BOBBY", rowText(list, 0));
        waitFor(() -> again.findViewById(R.id.hint).getAlpha() == 0f);
    }

    @Test
    public void aFriendIsAddedByNameFromThePulledDownList() throws Exception {
        String me = newUser(), friend = newUser();
        signIn(me);
        Activity main = launch().get();
        SwipeListView list = friendsList(main);

        EditText input = pullDownTheAddView(main, list);
        // The name is entered lower-cased, yet the row must show the stored upper-case name, and
        // exactly one Relations record must link the two users.
        input.setText(friend.toLowerCase());
        input.onEditorAction(EditorInfo.IME_ACTION_GO);

        waitFor(() -> list.getChildCount() == 1);
        assertEquals(friend, rowText(list, 0));
        assertEquals(1, new ParseQuery<>("Relations").whereEqualTo("self", ParseUser.getCurrentUser())
                .whereEqualTo("other", user(friend)).count());
    }

    @Test
    public void addingAnUnknownNameShowsAToastAndOnesOwnNameDoesNothing() throws Exception {
        String me = newUser();
        signIn(me);
        Activity main = launch().get();
        SwipeListView list = friendsList(main);
        EditText input = pullDownTheAddView(main, list);

        // Adding one's own name: after a second of looper time there must be no toast, and the add
        // view must still be open.
        input.setText(me);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(fragment(main, AddUserFragment.class));

        // A random name nobody registered must bring the nonexistent-user toast and leave the list
        // empty.
        input.setText(uniqueName());
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.user_nonexistent), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void findFriendsSavesThePhoneAndListsContactsWhoAreUsers() throws Exception {
        // The phone number is up to nine digits taken from the nano clock. It is saved on the
        // friend's record while the friend is the current user.
        String me = newUser(), friend = newUser(), phone = String.valueOf(System.nanoTime() % 1000000000L);
        ParseUser.logIn(friend, PASSCODE);
        ParseUser.getCurrentUser().put("phone", phone);
        ParseUser.getCurrentUser().save();
        signIn(me);
        // The contact's number holds the same digits written with brackets and a space, such as
        // 123456789 as (123) 456789, so the match must look past the punctuation.
        Phone.contact = new Object[]{"Bob Friend", "(" + phone.substring(0, 3) + ") " + phone.substring(3)};
        // Registers Phone under the contacts authority, so every contacts query returns that
        // single row.
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        ActivityController<? extends Activity> main = launch();
        pullDownTheAddView(main.get(), friendsList(main.get()));

        main.get().findViewById(R.id.find_friends).performClick();
        Activity find = follow(main).get();
        assertTrue(find instanceof FindFriendsActivity);
        ((EditText) find.findViewById(R.id.phone_number)).setText("5550123");
        // Confirming the typed number must hide the confirmation screen and list the one contact
        // who is a user.
        find.findViewById(R.id.confirm).performClick();
        assertEquals(View.GONE, find.findViewById(R.id.confirmation_screen).getVisibility());
        ListView contacts = find.findViewById(android.R.id.list);
        waitFor(() -> contacts.getChildCount() == 1);
        assertEquals("Bob Friend", ((TextView) contacts.getChildAt(0).findViewById(R.id.display_name)).getText().toString());

        // Tapping the contact must add one Relations record, save the typed number on the user's
        // own record and remove the contact from the list.
        contacts.getChildAt(0).performClick();
        waitFor(() -> new ParseQuery<>("Relations").whereEqualTo("self", ParseUser.getCurrentUser()).count() == 1);
        assertEquals("5550123", user(me).getString("phone"));
        assertEquals(0, contacts.getCount());
    }

    @Test
    public void aSwipedRowRenamesItsFriendUpperCasedAndKeepsTheNameWhenLeftEmpty() throws Exception {
        String me = newUser(), friend = newUser();
        signInWithFriends(me, friend);
        SwipeListView list = friendsList(launch().get());
        waitFor(() -> list.getChildCount() == 1);

        // An empty name must leave the row showing the user name; a new name must show
        // upper-cased.
        rename(list, "");
        assertEquals(friend, rowText(list, 0));
        rename(list, "Bobby");
        waitFor(() -> rowText(list, 0).equals("BOBBY"));
    }

    @Test
    public void aSwipedRowDeletesItsFriendAndTheirMessages() throws Exception {
        String me = newUser(), friend = newUser();
        ParseUser.logIn(friend, PASSCODE);
        // The message is made while signed in as the friend and sent to the test user, with the
        // ACL the app builds for that recipient.
        ParseObject message = new ParseObject("Messages");
        message.put("sender", ParseUser.getCurrentUser());
        message.put("recipient", user(me));
        message.setACL(ShadyApplication.getInstance().getPrivacyACL(user(me)));
        message.save();
        signInWithFriends(me, friend);
        SwipeListView list = friendsList(launch().get());
        waitFor(() -> list.getChildCount() == 1);

        // Deleting must empty the list and remove both the Relations record and the messages
        // addressed to the test user.
        swipeOpen(list).findViewById(R.id.delete).performClick();

        waitFor(() -> list.getCount() == 0);
        waitFor(() -> new ParseQuery<>("Relations").whereEqualTo("self", ParseUser.getCurrentUser()).count() == 0
                && new ParseQuery<>("Messages").whereEqualTo("recipient", ParseUser.getCurrentUser()).count() == 0);
    }

    @Test
    public void theMenuSavesPinOnEntryAndSignsOutOnConfirm() throws Exception {
        signIn(newUser());
        ActivityController<? extends Activity> main = launch();
        SwipeListView list = friendsList(main.get());
        // An upward drag of 150 px from y 300 on the list opens the menu.
        drag(list, 100, 300, 0, -150);
        waitFor(() -> fragment(main.get(), MenuFragment.class) != null);
        View menu = fragment(main.get(), MenuFragment.class).getView();

        menu.findViewById(R.id.checkbox_security).performClick();
        assertTrue(ShadyApplication.getInstance().getSharedPreferences().getBoolean("pin_on_entry", false));

        // The first press asks for confirmation, and the label reverts within 1.1 s. Only two
        // presses in a row sign out and return to the login screen.
        TextView signOut = menu.findViewById(R.id.logout);
        signOut.performClick();
        assertEquals(main.get().getString(R.string.confirm), signOut.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(main.get().getString(R.string.sign_out), signOut.getText().toString());
        signOut.performClick();
        signOut.performClick();

        assertNull(ParseUser.getCurrentUser());
        assertTrue(follow(main).get() instanceof LoginActivity);
    }

    @Test
    public void pinOnEntryLocksTheMainScreenUntilThePasscode() throws Exception {
        signIn(newUser());
        // signIn saved the test passcode, which the lock must accept.
        ShadyApplication.getInstance().getSharedPreferences().edit().putBoolean("pin_on_entry", true).commit();
        Activity main = launch().get();
        waitFor(() -> fragment(main, PINFragment.class) != null);
        EditText passcode = fragment(main, PINFragment.class).getView().findViewById(R.id.passcode);

        // A wrong passcode must clear the field, set the retry hint and keep the lock up.
        passcode.setText("0000");
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", passcode.getText().toString());
        assertEquals(main.getString(R.string.try_again), passcode.getHint().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(fragment(main, PINFragment.class));

        passcode.setText(PASSCODE);
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> fragment(main, PINFragment.class) == null);
    }

    @Test
    public void anIntentWithAUsernameOpensTheirChat() throws Exception {
        String me = newUser(), friend = newUser();
        signInWithFriends(me, friend);
        // The extra names the friend whose chat should open, and the message fragment's tag must
        // be that name.
        Intent tap = new Intent(ShadyApplication.getInstance(), MainActivity.class).putExtra("username", friend);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        waitFor(() -> fragment(main.get(), MessageFragment.class) != null);
        assertEquals(friend, fragment(main.get(), MessageFragment.class).getTag());

        // Back closes the chat; a new intent to the running activity must open it again.
        main.get().onBackPressed();
        waitFor(() -> fragment(main.get(), MessageFragment.class) == null);
        main.newIntent(tap);
        waitFor(() -> fragment(main.get(), MessageFragment.class) != null);
    }

    private static EditText pullDownTheAddView(Activity main, SwipeListView list) throws Exception {
        // Drags 150 px down from near the top of the list, which opens the add-user view, and
        // returns its text field.
        drag(list, 100, 50, 0, 150);
        waitFor(() -> fragment(main, AddUserFragment.class) != null);
        return fragment(main, AddUserFragment.class).getView().findViewById(android.R.id.input);
    }

    /** Swipes the first row left until it stays open; its view. */
    private static View swipeOpen(SwipeListView list) throws Exception {
        View row = list.getChildAt(0);
        // The finger starts at x 300, halfway down the first row, and moves 250 px left in four
        // steps. The front view's tag turning TRUE is taken as the row staying open.
        drag(list, 300, row.getHeight() / 2, -250, 0);
        waitFor(() -> Boolean.TRUE.equals(row.findViewById(R.id.front).getTag()));
        return row;
    }

    private static void rename(SwipeListView list, String name) throws Exception {
        swipeOpen(list).findViewById(R.id.edit).performClick();
        // The rename dialog is the latest one shown, and pressing OK must close it at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.display_name)).setText(name);
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
