package fifty.shades.utils;

import com.parse.ParseUser;

import fifty.shades.application.ShadyApplication;

import static fifty.shades.application.ShadyConstants.TYPE_DISPLAY_NAMES;

/**
 * A user as the current user sees them: their username, the display name given to them on this
 * device, and their Parse user.
 */
public class ShadyUser {

    public String username;
    public String realName;
    public String nickname;
    public ParseUser parseUser;

    public ShadyUser(String username, ParseUser parseUser) {

        this.username = username;
        this.parseUser = parseUser;
        loadDisplayName();
    }

    public void loadDisplayName() {

        nickname = getDisplayName(username);
    }

    /**
     * @return the display name saved for the username, else the username itself
     */
    public static String getDisplayName(String username) {

        return ShadyApplication.getInstance().getSharedPreferences().getString(TYPE_DISPLAY_NAMES + username, username);
    }

    /**
     * @return the username, which keys settings kept per friend
     */
    @Override
    public String toString() {

        return username;
    }
}
