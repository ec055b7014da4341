package fifty.shades;

import org.junit.Test;

/**
 * Starts the app in its host, Robolectric, as a phone would: the backend up, ShadyApplication and
 * the launcher activity from the manifest. Prints what the screen then shows. Not a test: the
 * README's start command runs it.
 */
public class Start extends HostTest {

    @Test
    public void start() throws Exception {
        System.out.println("\n== The screen shows:\n" + screen(launch().get()));
    }
}
