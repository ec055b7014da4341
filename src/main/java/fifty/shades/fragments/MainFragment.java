/*
 * Shows the signed-in user's friend list from the ShadyRelations singleton in a swipeable list and
 * turns swipes and overscrolls into actions. Swiping a row open reveals edit and delete buttons.
 * Edit opens a dialog that stores an uppercase display name in shared preferences. Delete removes
 * the friend locally and deletes that friend's messages to the current user from Parse.
 * Overscrolling right on a row opens a MessageFragment for that friend, while overscrolling past
 * the top or bottom adds an add-user or menu fragment and slides the list aside, which reset moves
 * back. onResume registers the fragment as a refresh callback, and onRefresh creates or updates
 * the adapter and the empty-list hint.
 */
package fifty.shades.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import fifty.shades.R;
import fifty.shades.activities.ShadyActivity;
import fifty.shades.adapters.ShadyListAdapter;
import fifty.shades.application.ShadyApplication;
import fifty.shades.list.OnOverscrolledListener;
import fifty.shades.list.OverscrollDirection;
import fifty.shades.list.SwipeListViewListener;
import fifty.shades.utils.RefreshCallback;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.utils.ShadyUser;
import fifty.shades.views.SwipeListView;

import java.util.List;

import static fifty.shades.application.ShadyConstants.CLASS_MESSAGES;
import static fifty.shades.application.ShadyConstants.KEY_RECIPIENT;
import static fifty.shades.application.ShadyConstants.KEY_SENDER;
import static fifty.shades.application.ShadyConstants.KEY_USERNAME;
import static fifty.shades.application.ShadyConstants.TYPE_DISPLAY_NAMES;

public class MainFragment extends ListFragment implements RefreshCallback {

    /**
     * Sentinel for setHintVisiblity, kept apart from View.VISIBLE, INVISIBLE and GONE (0, 4, 8).
     * It makes the hint's alpha follow the friend count: shown at zero friends, hidden otherwise.
     */
    private final int VISIBLITY_AUTO = 1996;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The hint starts fully transparent; later code only animates its alpha, never its
            // visibility, so it always keeps its place in the layout.
            getView().findViewById(R.id.hint).setAlpha(0.0f);

            final SwipeListView listView = (SwipeListView) getListView();
            // Only back-view clicks, dismissal and the swipe mode do anything here; every other
            // callback is empty.
            listView.setSwipeListViewListener(new SwipeListViewListener() {
                @Override
                public void onOpened(int position, boolean toRight) {

                }

                @Override
                public void onClosed(int position, boolean fromRight) {

                }

                @Override
                public void onListChanged() {

                }

                @Override
                public void onMove(int position, float x) {

                }

                @Override
                public void onStartOpen(int position, int action, boolean right) {

                }

                @Override
                public void onStartClose(int position, boolean right) {

                }

                @Override
                public void onClickFrontView(int position) {

                }

                @Override
                public void onClickBackView(int position, View view) {
                    // The id of the tapped back-view button chooses the action; any other id is
                    // ignored.
                    switch (view.getId()) {
                        case R.id.edit:
                            // The row position is used directly as an index into ShadyRelations'
                            // friends, which assumes the adapter lists them in the same order.
                            showEditDialog(ShadyRelations.getInstance().getFriend(position));
                            // Closes the swiped row so it is not left open behind the dialog.
                            listView.closeOpenedItems();
                            break;
                        case R.id.delete:
                            // Removing the friend from the list and deleting the messages happen
                            // in onDismiss, not here.
                            listView.dismiss(position);
                            break;
                    }
                }

                @Override
                public void onDismiss(int[] reverseSortedPositions) {
                    // Only the first dismissed position is used. The friend is fetched before the
                    // remove call below shifts the indices; read afterwards, the same index would
                    // give the next friend.
                    ShadyUser mUser = ShadyRelations.getInstance().getFriend(reverseSortedPositions[0]);

                    // Matches every message this friend sent to the signed-in user, so the
                    // conversation goes along with the friend.
                    ParseQuery<ParseObject> query = new ParseQuery<>(CLASS_MESSAGES);
                    query.whereEqualTo(KEY_RECIPIENT, ParseUser.getCurrentUser());
                    query.whereEqualTo(KEY_SENDER, mUser.parseUser);
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> parseObjects, ParseException e) {
                            // A failed or null query result is dropped silently; the friend is
                            // still removed locally below.
                            if (e != null || parseObjects == null) {
                                return;
                            }
                            for (ParseObject object : parseObjects) {
                                // Each message is deleted in its own background call, and failures
                                // are not reported.
                                object.deleteInBackground();
                            }
                        }
                    });

                    // Runs right after the query starts, without waiting for it or the deletes, so
                    // the row disappears at once.
                    ShadyRelations.getInstance().remove(reverseSortedPositions[0]);
                    ((ShadyListAdapter) getListAdapter()).notifyDataSetChanged();

                    listView.closeOpenedItems();

                }

                @Override
                public int onChangeSwipeMode(int position) {
                    // The same mode, 1, is returned for every row.
                    return 1;
                }

                @Override
                public void onChoiceChanged(int position, boolean selected) {

                }

                @Override
                public void onChoiceStarted() {

                }

                @Override
                public void onChoiceEnded() {

                }

                @Override
                public void onFirstListItem() {

                }

                @Override
                public void onLastListItem() {

                }
            });
            listView.setOnOverscrolledListener(new OnOverscrolledListener() {
                @Override
                public boolean onOverscrolled(OverscrollDirection direction, int whichItem) {
                    // Returning true marks the overscroll as handled. UP is taken only when the
                    // list is already at its bottom and DOWN only at its top, so ordinary
                    // scrolling is left alone.
                    switch (direction) {
                        case UP:
                            if (((SwipeListView) getListView()).isAtBottom()) {
                                showMenu();
                                return true;
                            }
                            return false;
                        case RIGHT:
                            // whichItem is used as a friend index, in the same way as positions in
                            // the swipe callbacks.
                            openMessageWith(
                                    (ShadyActivity) getActivity(),
                                    ShadyRelations
                                            .getInstance()
                                            .getFriend(whichItem)
                                            .username);
                            return true;
                        case DOWN:
                            if (((SwipeListView) getListView()).isAtTop()) {
                                showAddUserView();
                                return true;
                            }
                            return false;
                    }

                    return false;
                }

                @Override
                public void onTouchEvent(MotionEvent event) {
                }
            });
        }

    }

    /**
     * Passes username to a new MessageFragment in its arguments under KEY_USERNAME. Any
     * MessageFragment already in the manager is removed first.
     */
    public void openMessageWith(ShadyActivity activity, String username) {
        MessageFragment messageFragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(KEY_USERNAME, username);
        messageFragment.setArguments(args);

        try {
            // Each old MessageFragment is removed in its own commit. Any exception while scanning
            // is printed, and the new fragment is still added.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessageFragment) {
                    activity.getSupportFragmentManager().beginTransaction().remove(f).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The four animations are enter, exit, pop enter and pop exit. The fragment is tagged with
        // the username, and this list is hidden rather than removed, so going back pops the
        // transaction and shows the list again.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_left_no_alpha,
                        R.anim.shrink,
                        R.anim.expand,
                        R.anim.slide_out_left_no_alpha)
                .add(R.id.container, messageFragment, username)
                .hide(this)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Registers for refresh callbacks and reloads only when a user is signed in. onDestroy always
     * unregisters, as the user may have signed out since.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ParseUser.getCurrentUser() != null) {
            ShadyRelations.getInstance().
                    addRefreshCallback(this);
            // The fragment is registered before refresh is called, so it is already listed as a
            // callback while the refresh runs.
            ShadyRelations.getInstance().refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ShadyRelations.getInstance().
                removeRefreshCallback(this);
    }

    /**
     * Builds a dialog whose custom title and body use the app font, with a text field hinting the
     * friend's current nickname. OK saves the text under TYPE_DISPLAY_NAMES plus the username and
     * reloads the friend's name; Cancel only closes the dialog.
     */
    public void showEditDialog(final ShadyUser user) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(getActivity());

        //customize appearance
        Typeface mTypeface = ShadyApplication.getInstance().getAppFont();
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        TextView mTitleView = (TextView) mInflater.inflate(R.layout.dialog_title, null);
        mTitleView.setText("Edit Display Name");
        mTitleView.setTypeface(mTypeface);
        mAlertDialog.setCustomTitle(mTitleView);
        View mDialogView = mInflater.inflate(R.layout.dialog_body, null);
        final EditText mInput = (EditText) mDialogView.findViewById(R.id.display_name);
        mInput.setHint(user.nickname);
        mInput.setTypeface(mTypeface);
        mAlertDialog.setView(mDialogView);

        //get handle on dialog
        final Dialog mDialog = mAlertDialog.create();
        //prevent accidentally cancelling dialog

        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

        //get handles
        Button mCancel = (Button) mDialogView.findViewById(R.id.dialog_cancel_button);
        Button mAllow = (Button) mDialogView.findViewById(R.id.dialog_ok_button);

        mCancel.setTypeface(mTypeface);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mAllow.setTypeface(mTypeface);
        mAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // Input is uppercased, so typing abc stores ABC. Empty input saves nothing and
                // leaves the old name in place.
                String mDisplay = mInput.getText().toString().toUpperCase();
                if (!mDisplay.isEmpty()) {
                    // commit writes synchronously, so the new value is already saved when
                    // loadDisplayName runs on this user.
                    ShadyApplication.getInstance().getSharedPreferences().edit().putString
                            (TYPE_DISPLAY_NAMES + user.username, mDisplay).commit();
                    user.loadDisplayName();
                }
                // Runs even when nothing was saved; it then only redraws the list and re-evaluates
                // the hint.
                onRefresh();
            }
        });
    }

    private void showAddUserView() {
        // ADJUST_PAN makes the window pan instead of resizing when the keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        AddUserFragment mAddUserFragment = new AddUserFragment();
        // Only the pop-exit animation is set, so the fragment appears at once and slides out to
        // the top when back pops it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(0, 0, 0, R.anim.slide_out_top)
                .add(R.id.container, mAddUserFragment)
                .addToBackStack(null)
                .commit();

        // The list slides down by one UI element height and dims to 0.3 alpha; reset undoes both.
        getListView().animate().translationY(ShadyApplication
                .getInstance()
                .getUiElementHeight())
                .alpha(0.3f);
        getListView().smoothScrollToPosition(0);
        // GONE maps to alpha 0, hiding the hint while the add-user view is shown.
        setHintVisiblity(View.GONE);
    }

    /**
     * Mirrors showAddUserView for the menu. The list slides up instead of down, and the menu
     * slides out to the bottom when popped.
     */
    private void showMenu() {
        MenuFragment mMenu = new MenuFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(0, 0, 0, R.anim.slide_out_bottom)
                .add(R.id.container, mMenu)
                .addToBackStack(null)
                .commit();

        getListView().animate()
                .translationY(-ShadyApplication.getInstance().getUiElementHeight())
                .alpha(0.3f);
        // getCount is one past the last index, for example 5 for five rows, so this scrolls toward
        // the end of the list.
        getListView().smoothScrollToPosition(getListAdapter().getCount());
    }

    public void setHintVisiblity(int visiblity) {
        // Only VISIBLE gives full opacity; GONE and INVISIBLE both give 0. VISIBLITY_AUTO with
        // three friends animates to 0, and with none it animates to 1.
        float alpha = visiblity == View.VISIBLE ? 1.0f : 0.0f;

        // Without a view nothing is animated.
        if (getView() != null) {
            if (visiblity == VISIBLITY_AUTO)
                getView().findViewById(R.id.hint).animate().alpha(ShadyRelations.getInstance()
                        .getFriendCount()
                        == 0 ? 1.0f
                        : 0.0f);
            else
                getView().findViewById(R.id.hint).animate().alpha(alpha);

        }

    }

    /**
     * Puts the list back in its resting place after showMenu or showAddUserView shifted it, and
     * re-evaluates the hint from the friend count.
     */
    public void reset() {
        if (getListView() != null) {
            getListView().animate().translationY(0).alpha(1.0f);
            setHintVisiblity(VISIBLITY_AUTO);
        }
    }

    @Override
    public void onRefresh() {
        // The adapter is created only on the first refresh; later refreshes just tell the existing
        // adapter to redraw.
        if (getListAdapter() == null) {
            ShadyListAdapter mAdapter = new ShadyListAdapter();
            setListAdapter(mAdapter);
        } else {
            ((ShadyListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        if (getView() != null) {
            // The loading spinner is hidden after the first refresh and stays hidden.
            getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
        }
        setHintVisiblity(VISIBLITY_AUTO);

    }
}
