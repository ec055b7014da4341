package fifty.shades;

import android.app.Activity;

import org.junit.Test;

import fifty.shades.activities.LoginActivity;

import static org.junit.Assert.assertTrue;

public class LoginTest extends HostTest {

    @Test
    public void freshStartShowsTheLoginScreen() throws Exception {
        Activity screen = launch().get();

        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen(screen).contains(screen.getString(R.string.sign_in_or_register)));
    }
}
