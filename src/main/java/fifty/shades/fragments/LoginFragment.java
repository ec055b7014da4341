/*
 * Handles sign-in and registration on one screen. login first tries to register the uppercased
 * username with the passcode as password; if Parse reports the name taken, it logs in with the
 * same pair instead. Either success stores a salted hash of the passcode through savePasscode,
 * saves the keep-signed-in checkbox and replaces this activity with MainActivity. Whenever the
 * username field gains or loses focus, a lookup relabels the button REGISTER or SIGN IN.
 */
package fifty.shades.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import fifty.shades.R;
import fifty.shades.activities.MainActivity;
import fifty.shades.application.ShadyApplication;
import fifty.shades.views.ShadyButton;
import fifty.shades.views.ShadyEditText;
import fifty.shades.views.ShadyPasscodeField;

import java.util.List;

import static fifty.shades.application.ShadyConstants.KEY_KEEP_USER_SIGNED_IN;
import static fifty.shades.application.ShadyConstants.KEY_USERNAME;

public class LoginFragment extends Fragment {

    private ShadyEditText usernameText;
    private ShadyPasscodeField passcodeText;
    private ShadyButton loginButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if(getView() != null) {

            usernameText = (ShadyEditText)getView().findViewById(R.id.username);
            passcodeText = (ShadyPasscodeField)getView().findViewById(R.id.passcode);

            // When focus on this EditText changes, check if this person exists as a user
            usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    verifyUserExists();
                }
            });

            passcodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if(actionId == EditorInfo.IME_ACTION_DONE) {

                        // Done on the passcode field behaves like tapping the sign-in button.
                        loginButton.performClick();
                    }
                    return false;
                }
            });

            // Assigned after the passcode listener that uses it, which works because that listener
            // only runs on later input.
            loginButton = (ShadyButton)getView().findViewById(R.id.sign_in_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    login();
                }
            });
        }
    }

    public void login() {

        // Uppercased so names that differ only in case map to one account; verifyUserExists does
        // the same.
        final String username = usernameText.getText().toString().toUpperCase();
        // Processing starts before the input is checked, so even the empty-field case below
        // reaches showError from this state.
        loginButton.setProcessing(true);

        final String passcode = passcodeText.getText().toString();
        if(!username.isEmpty() && !passcode.isEmpty()) {

            // Registration is tried first; an existing name is detected by its error code rather
            // than by a separate lookup.
            ParseUser user = new ParseUser();
            user.setUsername(username);
            user.setPassword(passcode);
            user.signUpInBackground(new SignUpCallback() {
                public void done(ParseException e) {

                    if(e == null) {

                        // Only the salted hash is kept locally, for the PIN lock check.
                        ShadyApplication.getInstance().savePasscode(passcode);
                        goToMain();
                    } else if(e.getCode() == ParseException.USERNAME_TAKEN) {

                        // The name exists, so log in with the same passcode; a wrong passcode ends
                        // in the try-again error.
                        ParseUser.logInInBackground(username, passcode, new LogInCallback() {
                            public void done(ParseUser user, ParseException e) {

                                if(e == null) {

                                    ShadyApplication.getInstance().savePasscode(passcode);
                                    goToMain();
                                } else {

                                    loginButton.showError(getActivity().getString(R.string.try_again));
                                }
                            }
                        });
                    } else {

                        // Any other sign-up error, such as a network failure, shows the generic
                        // message.
                        loginButton.showError(getActivity().getString(R.string.generic_error));
                    }
                }
            });
        } else {

            // An empty username or passcode never reaches Parse.
            loginButton.showError(getActivity().getString(R.string.invalid));
        }
    }

    private void verifyUserExists() {

        final String username = usernameText.getText().toString().toUpperCase();
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo(KEY_USERNAME, username);
        userQuery.findInBackground(new FindCallback<ParseUser>() {

            @Override
            public void done(List<ParseUser> results, ParseException e) {

                // Ignores failed lookups and results that arrive after the button is off screen.
                if(e == null && loginButton.isShown()) {

                    String before = loginButton.getText();
                    if(username.isEmpty()) {

                        // If there is no username, just stay with default text
                        loginButton.setText(getString(R.string.sign_in_or_register));
                    } else {

                        // If the list is empty, this is a new user - register. If not - sign in.
                        loginButton.setText(results.isEmpty() ? "REGISTER" : "SIGN IN");
                    }

                    // If the text has changed, animate the button so user sees.
                    if(!before.equals(loginButton.getText())) {

                        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                        // Half-second fade-in.
                        fadeIn.setDuration(500);
                        loginButton.startAnimation(fadeIn);
                    }
                }
            }
        });
    }

    private void goToMain() {

        // The checkbox is looked up in the activity's view, not this fragment's.
        ShadyApplication.getInstance().getSharedPreferences().edit()
                .putBoolean(KEY_KEEP_USER_SIGNED_IN, ((CheckBox)getActivity().findViewById(R.id.signed_in_checkbox))
                        .isChecked()).apply();
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        // Finishing the login activity keeps Back from returning to this screen.
        getActivity().finish();
    }
}
