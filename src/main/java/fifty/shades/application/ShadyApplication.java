package fifty.shades.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParsePush;
import com.parse.ParseUser;

import fifty.shades.R;
import fifty.shades.activities.MainActivity;
import fifty.shades.utils.ShadyRelations;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static fifty.shades.application.ShadyConstants.KEY_PASSCODE;

/**
 * Main instance class for the Shady application
 * Persists through resumes and pauses of the app
 */
public class ShadyApplication extends Application {

    private static ShadyApplication instance;
    private Point screenSize;
    private MainActivity mainActivity;
    private SharedPreferences sharedPreferences;
    private Typeface typefaceBold, typefaceThin;
    private int itemHeight;

    private LocationManager locationManager;
    public double currentLat;
    public double currentLon;

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;

        // Initialize Shady Parse object.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        itemHeight = (int)(screenSize.y * 0.16);

        typefaceBold = Typeface.createFromAsset(getAssets(), "bebasneue_bold.otf");
        typefaceThin = Typeface.createFromAsset(getAssets(), "bebasneue_regular.otf");

        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        catch(Exception exception) {

            exception.printStackTrace();
        }
    }

    public void onTerminate() {

        super.onTerminate();
        locationManager.removeUpdates(locationListener);
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            currentLat = location.getLatitude();
            currentLon = location.getLongitude();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    /**
     * @return Instance of the ShadyApplication
     */
    public static ShadyApplication getInstance() {

        return instance;
    }

    public int getUiElementHeight() {

        return itemHeight;
    }

    /**
     * @return Screen size of the device
     */
    public Point getScreenSize() {

        return screenSize;
    }

    /**
     * @return App's custom typeface
     */
    public Typeface getAppFont() {

        return typefaceBold;
    }

    public Typeface getThinAppFont() {

        return typefaceThin;
    }

    /**
     * Set the instance of the main activity
     * @param mainActivity the main activity
     */
    public void setMainActivity(MainActivity mainActivity) {

        this.mainActivity = mainActivity;
    }

    /**
     * @return the MainActivity last set with setMainActivity
     */
    public MainActivity getMainActivity() {

        return mainActivity;
    }

    /**
     * @return true if the user is currently logged in
     */
    public boolean isLoggedIn() {

        return ParseUser.getCurrentUser() != null;
    }

    /**
     * @return sharedPreferences object connected to this app
     */
    public SharedPreferences getSharedPreferences() {

        return sharedPreferences;
    }

    /**
     * Keeps the passcode for the PIN lock as a salted hash, never as the passcode itself
     * @param passcode the passcode the user signed in with
     */
    public void savePasscode(String passcode) {

        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        sharedPreferences.edit().putString(KEY_PASSCODE, hashPasscode(passcode, salt)).apply();
    }

    /**
     * @param passcode the passcode typed on the PIN lock
     * @return true when it is the one saved at sign-in
     */
    public boolean checkPasscode(String passcode) {

        String saved = sharedPreferences.getString(KEY_PASSCODE, null);
        return saved != null && saved.equals(hashPasscode(passcode, Base64.decode(saved.split(":")[0], Base64.NO_WRAP)));
    }

    private static String hashPasscode(String passcode, byte[] salt) {

        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch(GeneralSecurityException e) {

            throw new IllegalStateException(e);
        }
    }

    /**
     * Correctly handles privacy ACL for Parse Objects
     * @param user the user the ACL is being set for
     * @return the resulting ParseACL with readWrite set for the user
     */
    public ParseACL getPrivacyACL(ParseUser user) {

        ParseACL ACL = new ParseACL();
        ACL.setReadAccess(user, true);
        ACL.setReadAccess(ParseUser.getCurrentUser(), true);
        ACL.setWriteAccess(user, true);
        ACL.setWriteAccess(ParseUser.getCurrentUser(), true);
        ACL.setPublicReadAccess(false);
        ACL.setPublicWriteAccess(false);

        return ACL;
    }

    /**
     * Signs the current user out, deleting all references
     */
    public void signOut() {

        ShadyRelations.getInstance().clear();
        sharedPreferences.edit().clear().apply();
        ParsePush.unsubscribeInBackground(ParseUser.getCurrentUser().getUsername());
        ParseUser.logOut();
    }
}
