/*
 * Shows the find-friends layout on the secured base activity, with slide-in-top and
 * slide-out-bottom as its back-press exit animations.
 */
package fifty.shades.activities;

import android.os.Bundle;

import fifty.shades.R;

public class FindFriendsActivity extends ShadyActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTransitionAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);

        setContentView(R.layout.activity_find_friends);
    }
}
