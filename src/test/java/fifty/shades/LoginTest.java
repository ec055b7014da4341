/*
 * Drives the login screen against the running backend. Each test launches from the launcher
 * activity, types a name and passcode, and checks the screen that opens, the server's user records
 * and what the phone saved. Accounts that must already exist come from newUser, which leaves
 * nobody signed in, so each launch lands on the login screen.
 */
package fifty.shades;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import fifty.shades.activities.LoginActivity;
import fifty.shades.activities.MainActivity;
import fifty.shades.application.ShadyApplication;
import fifty.shades.views.ShadyButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends HostTest {

    @Test
    public void freshStartShowsTheLoginScreen() throws Exception {
        Activity screen = launch().get();

        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen(screen).contains(screen.getString(R.string.sign_in_or_register)));
    }

    @Test
    public void registeringMakesTheAccountAndOpensTheMainScreen() throws Exception {
        String name = uniqueName();

        // The name is typed in lower case, yet the account and the current user are expected under
        // the upper-case name, so the app must store names upper-cased.
        Activity main = submit(launch(), name.toLowerCase(), PASSCODE, true).get();

        assertTrue(main instanceof MainActivity);
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", name).count());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        assertTrue(channels.contains(name));
        // The default is the plain passcode, so this passes only if a value was saved under that
        // key and it does not contain the passcode as typed.
        String saved = ShadyApplication.getInstance().getSharedPreferences().getString("passcode", PASSCODE);
        assertFalse(saved.contains(PASSCODE));
    }

    @Test
    public void anExistingNameSignsInWithItsPasscode() throws Exception {
        String name = newUser();

        Activity main = submit(launch(), name, PASSCODE, true).get();

        assertTrue(main instanceof MainActivity);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void aWrongPasscodeOrAnEmptyFieldShowsAnError() throws Exception {
        String name = newUser();
        Activity login = launch().get();
        ShadyButton button = login.findViewById(R.id.sign_in_button);

        // An empty name must turn the button into the error at once, and a second press 500 ms
        // later must still show it.
        type(login, "", PASSCODE);
        button.performClick();
        assertEquals(login.getString(R.string.invalid), button.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        button.performClick();
        assertEquals(login.getString(R.string.invalid), button.getText());

        // waitFor moves the looper's clock in 10 ms steps, so this runs the clock about 2.5 s on,
        // by when the button must read its usual text again.
        long faded = SystemClock.uptimeMillis() + 2500;
        waitFor(() -> SystemClock.uptimeMillis() > faded);
        assertEquals(login.getString(R.string.sign_in_or_register), button.getText());
        // A known name with a wrong passcode must end on the retry text with nobody signed in.
        type(login, name, "9999");
        button.performClick();
        waitFor(() -> button.getText().equals(login.getString(R.string.try_again)));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void leavingTheNameFieldTellsRegisterFromSignIn() throws Exception {
        String taken = newUser();
        Activity login = launch().get();
        ShadyButton button = login.findViewById(R.id.sign_in_button);

        // The lower-cased form of an existing name must count as taken once focus leaves the name
        // field.
        type(login, taken.toLowerCase(), "");
        login.findViewById(R.id.passcode).requestFocus();
        waitFor(() -> button.getText().equals("SIGN IN"));

        type(login, taken + "FREE", "");
        // Focus already sits on the passcode field, so it returns to the name field first;
        // otherwise the name field would not lose focus again.
        login.findViewById(R.id.username).requestFocus();
        login.findViewById(R.id.passcode).requestFocus();
        waitFor(() -> button.getText().equals("REGISTER"));
    }

    @Test
    public void keepMeSignedInDecidesWhetherLeavingTheMainScreenSignsOut() throws Exception {
        String name = newUser();

        // With the box unchecked, a rotation keeps the user signed in, but going back and
        // destroying the main screen signs out; checked, destroying leaves them signed in.
        ActivityController<? extends Activity> main = submit(launch(), name, PASSCODE, false);
        rotate(main);
        assertNotNull(ParseUser.getCurrentUser());
        main.get().onBackPressed();
        main.pause().stop().destroy();
        assertNull(ParseUser.getCurrentUser());

        submit(launch(), name, PASSCODE, true).pause().stop().destroy();
        assertNotNull(ParseUser.getCurrentUser());
    }

    private static void type(Activity login, String name, String passcode) {
        ((TextView) login.findViewById(R.id.username)).setText(name);
        ((TextView) login.findViewById(R.id.passcode)).setText(passcode);
    }

    /** Fills in the login screen and presses the button; the screen that opens. */
    private static ActivityController<? extends Activity> submit(ActivityController<? extends Activity> login,
                                                                 String name, String passcode, boolean keep) throws Exception {
        type(login.get(), name, passcode);
        ((CheckBox) login.get().findViewById(R.id.signed_in_checkbox)).setChecked(keep);
        login.get().findViewById(R.id.sign_in_button).performClick();
        // peek leaves the intent queued for follow to take; the wait covers a sign-in that
        // finishes on a later pass of the looper.
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        return follow(login);
    }
}
