/*
 * Reads the two announce switches from the app's private preferences file named by
 * Util.PACKAGE_NAME; a key that was never stored reads as true, so both announcements stay on
 * until a false is written.
 */
package com.torlarix.callernametalker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The announce preferences, read from the app's preferences file. Both announcements are on
 * until a key says otherwise.
 */
public class CallAnnPrefs {

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Util.PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getIsAnnouncePhone(Context context) {
        return getPrefs(context).getBoolean("isAnnouncePhone", true);
    }

    public static boolean getIsAnnounceUnknown(Context context) {
        return getPrefs(context).getBoolean("isAnnounceUnknown", true);
    }
}
