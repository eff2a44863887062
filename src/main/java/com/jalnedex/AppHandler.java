/*
 * Static helpers keep int and long values by name in one private preferences file and return 0 for
 * a name never stored. They also finish the activity last passed to the constructor.
 */
package com.jalnedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the game's activity and keeps the named local flags ("privacy", "adr", "perm_time") in the
 * app's SharedPreferences, so that they last across launches.
 */
public class AppHandler {
    private static final String SP_NAME = "jalnedexUserSharedP";
    /**
     * Static, so each new AppHandler replaces it, and exitGame acts on the latest one.
     */
    private static Activity mActivity = null;

    public AppHandler(Activity activity) {
        mActivity = activity;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static int getLocalModuleFlag(Context context, String name) {
        return getPreferences(context).getInt(name, 0);
    }

    public static void setLocalModuleFlag(Context context, String name, int value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // straight after sees the new value.
        getPreferences(context).edit().putInt(name, value).apply();
    }

    public static long getLocalModuleFlagLong(Context context, String name) {
        return getPreferences(context).getLong(name, 0);
    }

    public static void setLocalModuleFlagLong(Context context, String name, long value) {
        getPreferences(context).edit().putLong(name, value).apply();
    }

    public static void exitGame() {
        // Before any AppHandler is built, this does nothing.
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
