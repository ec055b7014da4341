/*
 * Lists phone contacts who are registered users. If the current user has no phone on their Parse
 * record, a confirmation screen asks for one and lets them save it or skip. Every phone row in the
 * contacts is then reduced to its digits and dots and looked up with its own background Parse
 * query. Each hit becomes a ShadyUser named after the contact and is appended to a list that the
 * adapter shares, so notifyDataSetChanged shows it. The adapter is set right after the loop, and
 * the result callbacks rely on it being there.
 */
package fifty.shades.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import fifty.shades.R;
import fifty.shades.adapters.ShadyFriendsAdapter;
import fifty.shades.utils.ShadyUser;

import java.util.ArrayList;
import java.util.List;

import static fifty.shades.application.ShadyConstants.KEY_PHONE;

/**
 * FindFriendsFragment handles uploading phone information to Parse,
 * and populating Parse query to match with listview display of
 * existing users phone instances
 */
public class FindFriendsFragment extends ListFragment {

    /**
     * Shared with the adapter and only ever appended to; a number that appears on two contact rows
     * yields two entries.
     */
    private List<ShadyUser> users = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_find_friends, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final ParseUser me = ParseUser.getCurrentUser();
        String myPhone = me.getString(KEY_PHONE);

        // A missing or empty phone field shows the prompt.
        if(myPhone != null && !myPhone.isEmpty()) {

            getView().findViewById(R.id.confirmation_screen).setVisibility(View.GONE);
        } else {

            getView().findViewById(R.id.confirmation_screen).setVisibility(View.VISIBLE);
            final EditText phoneNumberInput = (EditText)getView().findViewById(R.id.phone_number);
            getView().findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    me.put(KEY_PHONE, phoneNumberInput.getText().toString());
                    // Saved in the background; the prompt hides at once without waiting for the
                    // result.
                    me.saveInBackground();
                    getView().findViewById(R.id.confirmation_screen).setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneNumberInput.getWindowToken(), 0);
                }
            });
            getView().findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Skipping saves nothing, so the prompt appears again the next time this
                    // fragment is created.
                    getView().findViewById(R.id.confirmation_screen).setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneNumberInput.getWindowToken(), 0);
                }
            });
        }

        // Contacts column names for the display name and the phone number
        final String name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        final String phoneNumber = ContactsContract.CommonDataKinds.Phone.NUMBER;

        ContentResolver cr = getActivity().getContentResolver();
        // A null projection returns all columns; each row is one phone number, so a contact with
        // two numbers is looked up twice.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while(phones.moveToNext()) {

            final String personName = phones.getString(phones.getColumnIndex(name));
            // Keeps only digits and dots, e.g. "(555) 010-2000" becomes "5550102000" and "+1
            // 555.0100" becomes "1555.0100".
            final String personNumber = phones.getString(phones.getColumnIndex(phoneNumber)).replaceAll("[^\\d.]", "").trim();

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo(KEY_PHONE, personNumber);

            // Query for if any user has this person's phone number registered
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> results, ParseException e) {

                    // Only the first matching user is taken, and the contact's own name is kept as
                    // realName.
                    if(results != null && !results.isEmpty()) {

                        ShadyUser user = new ShadyUser(results.get(0).getUsername(), results.get(0));
                        user.realName = personName;
                        users.add(user);
                        ((ShadyFriendsAdapter) getListAdapter()).notifyDataSetChanged();
                        System.out.print(" - ADDED " + personNumber + " TO LIST - ");
                    } else {

                        System.err.print(" - DIDNT FIND " + personNumber + " - ");
                    }
                    // Errors are only printed, after the result check above.
                    if(e != null) {

                        e.printStackTrace();
                    }
                }
            });
        }
        // The callbacks capture the name and number strings already read, so the cursor can close
        // before they run.
        phones.close();

        ShadyFriendsAdapter adapter = new ShadyFriendsAdapter(users);
        setListAdapter(adapter);
        // Removes the divider lines between rows.
        getListView().setDivider(null);
    }
}
