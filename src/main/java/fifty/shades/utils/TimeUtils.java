package fifty.shades.utils;

import java.util.Date;

public class TimeUtils {

    /**
     * @param date the time of a message; null for one not saved yet
     * @return how long ago it was: "now" under a minute, then minutes ("5m"), hours ("3h") or days ("2d")
     */
    public static String getTimeAgo(Date date) {

        long minutes = date == null ? 0 : (System.currentTimeMillis() - date.getTime()) / 60000;
        if(minutes < 1) {

            return "now";
        }
        if(minutes < 60) {

            return minutes + "m";
        }
        if(minutes < 60 * 24) {

            return minutes / 60 + "h";
        }
        return minutes / (60 * 24) + "d";
    }
}
