/*
 * Holds the shared names the app passes between its parts: Parse class names, keys for Parse
 * fields, preference entries and fragment arguments, tags for message content types, and two UI
 * numbers. Callers import the constants statically, so changing a key here changes what every
 * reader and writer of that entry uses.
 */
package fifty.shades.application;

/**
 * A class for constants (intent actions, key strings, etc.) used in the Shady app
 */
public class ShadyConstants {

    /* Shady Parse Objects */
    public static String ACTION_UPDATE_RELATIONS = "fifty.shades.UPDATE_RELATIONS";
    /**
     * Names of the two Parse classes that hold messages and relations.
     */
    public static final String CLASS_MESSAGES = "Messages", CLASS_RELATIONS = "Relations";

    public static final int ERROR_DURATION = 2000;
    public static final int OVERSCROLL_AMOUNT = 48;

    public static final String KEY_ACTION = "action";
    public static final String KEY_BLOCKED = "blocked";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_FILE = "file";
    public static final String KEY_FILE_TYPE = "fileType";
    public static final String KEY_IS_SHADY = "shady";
    /**
     * Written by LoginFragment.goToMain from the state of the sign-in checkbox.
     */
    public static final String KEY_KEEP_USER_SIGNED_IN = "keep_user_signed_in";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_MAIN_TUTORIAL_SHOWN = "mainTutorial";
    public static final String KEY_MESSAGE_TUTORIAL_SHOWN = "messageTutorial";
    public static final String KEY_OTHER = "other";
    public static final String KEY_OTHER_NAME = "other_name";
    /**
     * Preference entry holding the salted PBKDF2 result from savePasscode: the Base64 salt, a
     * colon, then the Base64 hash.
     */
    public static final String KEY_PASSCODE = "passcode";
    /**
     * Field on the Parse user that FindFriendsFragment saves as typed and matches against
     * digit-only contact numbers.
     */
    public static final String KEY_PHONE = "phone";
    public static final String KEY_PIN_ON_ENTRY = "pin_on_entry";
    public static final String KEY_RECIPIENT = "recipient";
    public static final String KEY_RECIPIENT_NAME = "recipient_name";
    public static final String KEY_SELF = "self";
    public static final String KEY_SELF_NAME = "self_name";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_SENDER_NAME = "sender_name";
    public static final String KEY_TEXT = "text";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_UPDATED_AT = "updatedAt";
    public static final String KEY_USERNAME = "username";

    public static final String TYPE_DISPLAY_NAMES = "display_name_";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_LOCATION = "location";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_VIDEO = "video";
}
