/*
 * Shows the settings menu that MainFragment adds over the list. It holds a PIN-on-entry checkbox
 * stored in shared preferences and a sign-out button that needs a second tap. The panel flips into
 * place from below, a touch on the root goes back, and destroying the fragment asks the main
 * activity to reset its main fragment.
 */
package fifty.shades.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import fifty.shades.R;
import fifty.shades.activities.LoginActivity;
import fifty.shades.application.ShadyApplication;
import fifty.shades.views.ShadyTextView;

import static fifty.shades.application.ShadyConstants.KEY_PIN_ON_ENTRY;

public class MenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs whenever the menu is destroyed, including when back pops it, so the main screen is
        // reset however the menu closes.
        ShadyApplication.getInstance().getMainActivity().resetMainFragment();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            View mContainer = getView().findViewById(R.id.container);
            // The panel starts one UI element height lower and rotated -90 degrees about the X
            // axis, seen edge-on, then animates flat into place.
            mContainer.setTranslationY(ShadyApplication.getInstance().getUiElementHeight());
            mContainer.setRotationX(-90);
            mContainer.requestFocus();
            mContainer.animate()
                    .rotationX(0)
                    .translationY(0);

            getView().findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any ACTION_DOWN that reaches the root triggers back, which pops the menu's
                    // back-stack entry. Returning false leaves the touch unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        getActivity().onBackPressed();
                    }
                    return false;
                }
            });

            ((CheckBox) getView().findViewById(R.id.checkbox_security))
                    .setChecked(ShadyApplication.getInstance()
                            .getSharedPreferences()
                            .getBoolean(KEY_PIN_ON_ENTRY, false));
            ((CheckBox) getView().findViewById(R.id.checkbox_security))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // apply saves in the background. The setChecked above runs before this
                            // listener is attached, so loading the stored value does not write it
                            // back; only user changes are saved.
                            ShadyApplication.getInstance()
                                    .getSharedPreferences()
                                    .edit()
                                    .putBoolean(KEY_PIN_ON_ENTRY, isChecked)
                                    .apply();
                        }
                    });

            getView().findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ShadyTextView button = (ShadyTextView) v;
                    // Two-tap sign-out: the first tap changes the label to confirm, and a timer
                    // changes it back after 1000 ms; a tap while it reads confirm signs out. The
                    // label text itself holds this state, compared against
                    // getString(R.string.sign_out).
                    if (button.getText().toString().equals(getString(R.string.sign_out))) {
                        button.setText(R.string.confirm);
                        // The same fade-in animation object is replayed at 500 ms for both label
                        // changes.
                        final Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                        animation.setDuration(500);
                        button.startAnimation(animation);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                button.setText(R.string.sign_out);
                                animation.setDuration(500);
                                button.startAnimation(animation);
                            }
                        }, 1000);
                    } else {
                        // LoginActivity is started and this activity finished before signOut is
                        // called.
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                        ShadyApplication.getInstance().signOut();
                    }
                }
            });
        }
    }


}
