/*
 * Lets the user add a contact by exact username. The input card flips down into view when the
 * activity is created. onPause flips it back up, resets the main fragment and hides the keyboard.
 * On the Go key it queries Parse for that username and closes itself with a back press before it
 * looks at the result. It then either adds the first match to ShadyRelations or shows a not-found
 * toast. Touching the background also closes it, typing or tapping search hides the button row,
 * and the find friends button opens FindFriendsActivity.
 */
package fifty.shades.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import fifty.shades.R;
import fifty.shades.activities.FindFriendsActivity;
import fifty.shades.application.ShadyApplication;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.utils.ShadyUser;
import fifty.shades.views.ShadyEditText;

import java.util.List;

import static fifty.shades.application.ShadyConstants.KEY_USERNAME;

/**
 * Fragment responsible for allowing the user to enter a username they are looking to add,
 * otherwise it displays a toast saying that their search has come up fruitless
 */
public class AddUserFragment extends Fragment {

    /**
     * The animated card; it also holds the row of buttons that typing hides.
     */
    private View containerView;
    private ShadyEditText addUserView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_add_user, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if(getView() != null) {

            // Close out of fragment if background is touched
            getView().findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Only the down event closes the fragment, so one tap triggers one back press;
                    // returning true still consumes the move and up events.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {

                        getActivity().onBackPressed();
                    }

                    return true;
                }
            });

            addUserView = (ShadyEditText)getView().findViewById(android.R.id.input);
            containerView = getView().findViewById(R.id.container);
            // Labels the keyboard key for the Go action, which is the only action the editor
            // listener below acts on.
            addUserView.setImeActionLabel("Add", EditorInfo.IME_ACTION_GO);
            addUserView.requestFocus();

            // Starts the card shifted up by one item height and turned edge-on, then animates both
            // to zero so it flips down into place. The item height is 16% of the screen, e.g. 307
            // px on a 1920 px tall screen.
            containerView.setTranslationY(-ShadyApplication.getInstance().getUiElementHeight());
            containerView.setRotationX(90);
            containerView.animate().rotationX(0).translationY(0);

            addUserView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if(actionId == EditorInfo.IME_ACTION_GO) {

                        final String username = addUserView.getText().toString();

                        // If user is trying to add themselves, just return true
                        if(username.equals(ParseUser.getCurrentUser().getUsername())) {

                            // The comparison is exact and case-sensitive; the action is consumed
                            // without sending a query.
                            return true;
                        }

                        // Matches the username field exactly, so the case must agree with the
                        // stored name.
                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        query.whereEqualTo(KEY_USERNAME, username);
                        query.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> list, ParseException e) {

                                // Close this fragment, then add the user if found.
                                // If their existence couldn't be found, display a toast.
                                getActivity().onBackPressed();
                                // A failed query and an empty result both end in the toast;
                                // otherwise only the first match is used.
                                if(e != null || list.isEmpty()) {

                                    Toast.makeText(getActivity(), getString(R.string.user_nonexistent),
                                            Toast.LENGTH_SHORT).show();
                                } else {

                                    // The typed text, not the name read from the found user,
                                    // becomes the ShadyUser's name.
                                    ShadyUser newUser = new ShadyUser(username, list.get(0));
                                    ShadyRelations.getInstance().add(newUser);
                                }
                            }
                        });
                    }

                    // Returned for every action, including Go after the query is sent, so the
                    // event is reported as not handled.
                    return false;
                }
            });

            // If a character was typed, make the buttons invisible
            addUserView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // GONE removes the row from the layout; nothing here shows it again, so it
                    // stays hidden once any text changes.
                    containerView.findViewById(R.id.buttons_container).setVisibility(View.GONE);
                }

                public void afterTextChanged(Editable s) {}
            });

            // If the find friends button is clicked, open FindFriends Activity
            containerView.findViewById(R.id.find_friends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(getActivity(), FindFriendsActivity.class));
                }
            });

            // If the search button is clicked, hide the buttons
            containerView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    containerView.findViewById(R.id.buttons_container).setVisibility(View.GONE);
                }
            });

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which onPause
            // does.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Reverses the entry animation: shifts the card up by one item height and turns it edge-on
        // again.
        containerView.animate().translationY(-ShadyApplication.getInstance().getUiElementHeight()).rotationX(90);
        // Depends on setMainActivity having been called on the application earlier.
        ShadyApplication.getInstance().getMainActivity().resetMainFragment();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addUserView.getWindowToken(), 0);
    }

}
