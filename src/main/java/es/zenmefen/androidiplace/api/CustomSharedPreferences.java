/*
 * Records when the app last checked its version, in the default shared preferences, and says
 * whether a full day has passed since. Call saveLastUpdateVersionChecker after a check so
 * needUpdateLastVersionChecker reports false for the next 24 hours.
 */
package es.zenmefen.androidiplace.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.zenmefen.androidiplace.controller.IplaceApplication;

/**
 * Simple API to read/write from/to shared preferences
 */
public class CustomSharedPreferences {

    private static final String TAG = "CustomSharedPreferences";

    private static final String TIME_VERSION_CHECKER = "timeVersionChecker";

    /**
     * Read once, when the class loads, from the application singleton, so that instance must exist
     * before any method here is first called.
     */
    private static IplaceApplication context = IplaceApplication.getInstance();
    public static Long getLastUpdateVersionChecker(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, it returns 0.
        return prefs.getLong(TIME_VERSION_CHECKER,0);
    }
    public static void saveLastUpdateVersionChecker(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(TIME_VERSION_CHECKER, System.currentTimeMillis());
        editor.apply();
    }
    public static boolean needUpdateLastVersionChecker(){
        // The window is 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening. With
        // no stored time the stored value is 0, so the check is true on first run.
        return getLastUpdateVersionChecker() + (24*60*60*1000) < System.currentTimeMillis();
    }
}
