/*
 * Base activity for the app's screens: it marks each window FLAG_SECURE, publishes the subclass's
 * tag in the static foregroundTag while resumed, and clears it on pause. On back press it plays
 * the configured animation pair unless transitionsEnabled is off. Subclasses must set tag after
 * super.onCreate, which resets it to empty.
 */
package fifty.shades.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import fifty.shades.R;

public class ShadyActivity extends FragmentActivity
{
    public static String foregroundTag;

    protected String tag;

    private int anim_in = R.anim.slide_in_bottom, anim_out = R.anim.shrink;
    protected boolean transitionsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tag = "";

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        foregroundTag = tag;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        foregroundTag = "";
    }

    public void setTransitionAnimations(int anim_in, int anim_out)
    {
        this.anim_in = anim_in;
        this.anim_out = anim_out;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        animateFinish();
    }

    public void animateFinish()
    {
        if(transitionsEnabled)
            overridePendingTransition(anim_in, anim_out);
    }
}
