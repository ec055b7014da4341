/*
 * Hosts the main screen: on creation it registers itself with the application, finds or makes a
 * MainFragment, and on a first creation with a logged-in user subscribes to a push channel named
 * after the username and adds the fragment under the tag "main". A username extra, at creation or
 * in a later intent, opens a message with that user through the fragment. Each resume does one of
 * three things: it sends a logged-out user to LoginActivity and finishes, overlays a PIN screen
 * when the preference asks for one, or shows the tutorial if it has not been shown yet. Back press
 * resets the fragment, and a finishing destroy may sign the user out.
 */
package fifty.shades.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.parse.ParsePush;
import com.parse.ParseUser;

import fifty.shades.R;
import fifty.shades.application.ShadyApplication;
import fifty.shades.fragments.MainFragment;
import fifty.shades.fragments.PINFragment;
import fifty.shades.fragments.TutorialFragment;
import fifty.shades.utils.Tutorial;

import static fifty.shades.application.ShadyConstants.KEY_KEEP_USER_SIGNED_IN;
import static fifty.shades.application.ShadyConstants.KEY_MAIN_TUTORIAL_SHOWN;
import static fifty.shades.application.ShadyConstants.KEY_PIN_ON_ENTRY;
import static fifty.shades.application.ShadyConstants.KEY_USERNAME;

public class MainActivity extends ShadyActivity
{
    private MainFragment mainFragment;

    /**
     * Set to true to skip the PIN overlay on the next onResume only; onResume sets it back to
     * false at its end, whichever branch runs.
     */
    public boolean skipPIN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a restore the saved fragment is back under its tag; otherwise a fresh one is made,
        // whether or not it is attached below.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("main");
        if(mainFragment == null)
            mainFragment = new MainFragment();

        if(getIntent().hasExtra(KEY_USERNAME))
        {
            mainFragment.openMessageWith(this, getIntent().getStringExtra(KEY_USERNAME));
        }

        ShadyApplication.getInstance().setMainActivity(this);

        // These must follow super.onCreate, which sets tag to empty; "main" then becomes the
        // foreground tag on resume, and disabling transitions turns animateFinish into a no-op.
        transitionsEnabled = false;
        tag = "main";

        setContentView(R.layout.activity_main);

        // Only on a first creation: after a restore the fragment manager brings back the saved
        // fragment, so adding it again would make a duplicate.
        if(savedInstanceState == null && ShadyApplication.getInstance().isLoggedIn())
        {
            ParsePush.subscribeInBackground(ParseUser.getCurrentUser().getUsername());
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment, "main").commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if(intent.hasExtra(KEY_USERNAME))
            mainFragment.openMessageWith(this, intent.getStringExtra(KEY_USERNAME));
    }

    public void resetMainFragment()
    {
        mainFragment.reset();
    }

    @Override
    public void onBackPressed()
    {
        // The base class also runs animateFinish here, which does nothing because transitions are
        // off.
        super.onBackPressed();

        resetMainFragment();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(!ShadyApplication.getInstance().isLoggedIn())
        {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));

            finish();
        }

        else if(ShadyApplication.getInstance().getSharedPreferences().getBoolean(KEY_PIN_ON_ENTRY, false) && !skipPIN)
        {
            // Added untagged on top of whatever the container holds, on every resume where the
            // preference is set.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PINFragment()).commit();
        }

        else
        {
            // Show the tutorial once, on first entry
            final SharedPreferences prefs = ShadyApplication.getInstance().getSharedPreferences();

            if(!prefs.getBoolean(KEY_MAIN_TUTORIAL_SHOWN, false))
            {
                TutorialFragment tutorialFragment = new TutorialFragment();

                Tutorial[] tutorials = new Tutorial[]{new Tutorial(R.drawable.main_tutorial_1, getString(R.string.tutorial1)),
                        new Tutorial(R.drawable.main_tutorial_2, getString(R.string.tutorial2)),
                        new Tutorial(R.drawable.main_tutorial_3, getString(R.string.tutorial3))};

                tutorialFragment.setHowTo("Welcome to Shady");
                tutorialFragment.setTutorials(tutorials);

                getSupportFragmentManager().beginTransaction().add(R.id.container, tutorialFragment).commit();
                // Stored right after the commit so the next resume skips the tutorial; apply
                // writes in the background.
                prefs.edit().putBoolean(KEY_MAIN_TUTORIAL_SHOWN, true).apply();
            }
        }

        skipPIN = false;
    }

    @Override
    public void onDestroy()
    {
        // Guarded so that an exception in the base teardown still lets the sign-out check below
        // run.
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // Defaults to true, so a user who never set the preference stays signed in. Only a finishing
        // activity signs out, not one that is recreated, as on rotation.
        if(isFinishing() && !ShadyApplication.getInstance().getSharedPreferences().getBoolean(KEY_KEEP_USER_SIGNED_IN, true))
            ShadyApplication.getInstance().signOut();
    }
}
