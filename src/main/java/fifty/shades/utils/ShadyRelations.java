package fifty.shades.utils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import fifty.shades.application.ShadyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import static fifty.shades.application.ShadyConstants.CLASS_RELATIONS;
import static fifty.shades.application.ShadyConstants.KEY_CREATED_AT;
import static fifty.shades.application.ShadyConstants.KEY_OTHER;
import static fifty.shades.application.ShadyConstants.KEY_OTHER_NAME;
import static fifty.shades.application.ShadyConstants.KEY_SELF;
import static fifty.shades.application.ShadyConstants.KEY_SELF_NAME;
import static fifty.shades.application.ShadyConstants.KEY_TIMESTAMP;

/**
 * The current user's friends, shared by all screens. Each is a Relations row whose self is the
 * current user; its timestamp is when the conversation last changed.
 */
public class ShadyRelations {

    /* When the current user last read a friend's messages, in the shared preferences */
    private static final String TYPE_READ_AT = "read_at_";

    private static ShadyRelations instance;

    private List<ShadyUser> friends = new ArrayList<>();
    private List<ParseObject> relations = new ArrayList<>();
    private Set<RefreshCallback> refreshCallbacks = new LinkedHashSet<>();
    private boolean loaded;
    private Executor relationUpdates = Executors.newSingleThreadExecutor();

    /**
     * @return the instance; the first call while a user is signed in loads their friends first
     */
    public static synchronized ShadyRelations getInstance() {

        if(instance == null) {

            instance = new ShadyRelations();
        }
        if(!instance.loaded && ParseUser.getCurrentUser() != null) {

            instance.loaded = true;
            try {
                instance.load(instance.getQuery().find());
            } catch(ParseException exception) {

                exception.printStackTrace();
            }
        }
        return instance;
    }

    private ParseQuery<ParseObject> getQuery() {

        ParseQuery<ParseObject> query = new ParseQuery<>(CLASS_RELATIONS);
        query.whereEqualTo(KEY_SELF, ParseUser.getCurrentUser());
        query.addAscendingOrder(KEY_CREATED_AT);
        return query;
    }

    private void load(List<ParseObject> rows) {

        friends.clear();
        relations.clear();
        for(ParseObject row : rows) {

            friends.add(new ShadyUser(row.getString(KEY_OTHER_NAME), row.getParseUser(KEY_OTHER)));
            relations.add(row);
        }
    }

    /**
     * Reloads the friends in the background, then tells every callback on the UI thread. Does
     * nothing when nobody is signed in.
     */
    public void refresh() {

        if(ParseUser.getCurrentUser() == null) {

            return;
        }
        getQuery().findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> rows, ParseException e) {

                if(e == null) {

                    load(rows);
                }
                notifyRefreshCallbacks();
            }
        });
    }

    private void notifyRefreshCallbacks() {

        for(RefreshCallback callback : refreshCallbacks) {

            callback.onRefresh();
        }
    }

    public void addRefreshCallback(RefreshCallback callback) {

        refreshCallbacks.add(callback);
    }

    public void removeRefreshCallback(RefreshCallback callback) {

        refreshCallbacks.remove(callback);
    }

    public int getFriendCount() {

        return friends.size();
    }

    public ShadyUser getFriend(int position) {

        return friends.get(position);
    }

    /**
     * @return the friend with that username, or null
     */
    public ShadyUser getFriend(String username) {

        for(ShadyUser friend : friends) {

            if(friend.username.equals(username)) {

                return friend;
            }
        }
        return null;
    }

    /**
     * Makes the user a friend, on the server too, unless they are one already.
     */
    public void add(ShadyUser user) {

        if(getFriend(user.username) != null) {

            return;
        }
        ParseObject relation = newRelation(ParseUser.getCurrentUser(), user, true);
        relation.saveInBackground();
        friends.add(user);
        relations.add(relation);
        notifyRefreshCallbacks();
    }

    public void remove(int position) {

        friends.remove(position);
        relations.remove(position).deleteInBackground();
    }

    public void clear() {

        friends.clear();
        relations.clear();
        loaded = false;
    }

    /**
     * After the current user sent to the user: their conversation changed, and it is read.
     */
    public void updateOwnRelation(ShadyUser user) {

        updateRelation(user, true);
        recordRead(user.username);
    }

    /**
     * After the current user sent to the user: the conversation changed for the user too, so the
     * current user shows in their list, unread.
     */
    public void updateOtherRelation(ShadyUser user) {

        updateRelation(user, false);
    }

    /**
     * Sets the timestamp to now on the row between the current user and the user, creating it if
     * missing: own, the current user's row; else the user's. Runs in the background, one update
     * after another, so that two never both create the row.
     */
    private void updateRelation(final ShadyUser user, final boolean own) {

        final Date now = new Date();
        final ParseUser me = ParseUser.getCurrentUser();
        relationUpdates.execute(new Runnable() {
            @Override
            public void run() {

                ParseQuery<ParseObject> query = new ParseQuery<>(CLASS_RELATIONS);
                query.whereEqualTo(KEY_SELF, own ? me : user.parseUser);
                query.whereEqualTo(KEY_OTHER, own ? user.parseUser : me);
                try {
                    List<ParseObject> rows = query.find();
                    ParseObject relation = rows.isEmpty() ? newRelation(me, user, own) : rows.get(0);
                    relation.put(KEY_TIMESTAMP, now);
                    relation.save();
                } catch(ParseException exception) {

                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * @return a new row between me, the current user, and the user (own: self is me),
     * readable and writable by both
     */
    private ParseObject newRelation(ParseUser me, ShadyUser user, boolean own) {

        ParseObject relation = new ParseObject(CLASS_RELATIONS);
        relation.put(KEY_SELF, own ? me : user.parseUser);
        relation.put(KEY_SELF_NAME, own ? me.getUsername() : user.username);
        relation.put(KEY_OTHER, own ? user.parseUser : me);
        relation.put(KEY_OTHER_NAME, own ? user.username : me.getUsername());
        relation.setACL(ShadyApplication.getInstance().getPrivacyACL(user.parseUser));
        return relation;
    }

    /**
     * @return true when the conversation with that friend changed after they were last read
     */
    public boolean isUnread(String username) {

        long readAt = ShadyApplication.getInstance().getSharedPreferences().getLong(TYPE_READ_AT + username, 0);
        for(ParseObject relation : relations) {

            Date timestamp = relation.getDate(KEY_TIMESTAMP);
            if(username.equals(relation.getString(KEY_OTHER_NAME)) && timestamp != null) {

                return timestamp.getTime() > readAt;
            }
        }
        return false;
    }

    /**
     * Records that the conversation with that friend was read now, and tells the callbacks.
     */
    public void markRead(String username) {

        recordRead(username);
        notifyRefreshCallbacks();
    }

    private void recordRead(String username) {

        ShadyApplication.getInstance().getSharedPreferences().edit()
                .putLong(TYPE_READ_AT + username, System.currentTimeMillis()).apply();
    }
}
