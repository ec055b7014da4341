/*
 * Shows the sign-in screen by setting a layout that holds the LoginFragment, once the superclass's
 * setup has run.
 */
package fifty.shades.activities;

import android.os.Bundle;

import fifty.shades.R;

public class LoginActivity extends ShadyActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout holds the LoginFragment.
        setContentView(R.layout.activity_login);
    }
}
