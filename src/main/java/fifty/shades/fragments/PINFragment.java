/*
 * Inflates the PIN layout, then listens for the Done action on its passcode field. A passcode that
 * ShadyApplication's checkPasscode accepts removes this fragment from its activity. Any other
 * entry clears the field and shows the try-again hint, so the lock stays until the right code is
 * given.
 */
package fifty.shades.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fifty.shades.R;
import fifty.shades.application.ShadyApplication;
import fifty.shades.views.ShadyPasscodeField;

/**
 * Lock screen that MainActivity lays over everything on entry when PIN on entry is set. Only the
 * passcode saved at sign-in takes it away.
 */
public class PINFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pin, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The listener needs the inflated passcode field; without a view there is nothing to
        // attach it to.
        if(getView() != null) {

            final ShadyPasscodeField passcodeField = (ShadyPasscodeField)getView().findViewById(R.id.passcode);
            passcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Returning false for other actions lets the field handle them itself, and no
                    // check is made.
                    if(actionId != EditorInfo.IME_ACTION_DONE) {

                        return false;
                    }
                    if(ShadyApplication.getInstance().checkPasscode(passcodeField.getText().toString())) {

                        // Taking this fragment out of the activity's fragment manager is what
                        // uncovers the screen beneath it.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(PINFragment.this).commit();
                    } else {

                        // Clearing the field means each attempt starts empty, and the hint shows
                        // in place of the wrong digits.
                        passcodeField.setText("");
                        passcodeField.setHint(R.string.try_again);
                    }
                    return true;
                }
            });
        }
    }
}
