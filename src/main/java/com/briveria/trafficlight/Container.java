/*
 * Holds process-wide static values, and doHC adds one to a counter kept per name.
 */
package com.briveria.trafficlight;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide state. While hc names a SharedPreferences file, each switch into a screen counts one hit
 * there under the screen's name.
 */
public class Container {
    /**
     * Must be assigned before doHC runs, since doHC uses it without a null check.
     */
    public static Context overallCtx;
    public static String hc = "";
    public static String lastActivity = "";

    public static void doHC(String name) {
        SharedPreferences sharedPref = overallCtx.getSharedPreferences(hc, Context.MODE_PRIVATE);
        // Reads the stored count, which is 0 when absent, and writes it back plus one. commit
        // writes synchronously.
        sharedPref.edit().putInt(name, sharedPref.getInt(name, 0) + 1).commit();
    }
}
