/*
 * Answers whether a network connection is up and gives the folder where downloads wait before
 * being filed into a book. The download path is built from AppContextHolder's static context, so
 * it works only after the Application's onCreate has run.
 */
package com.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import unnamed.AppContextHolder;

public class MainActivity extends Activity {

    public static boolean isNetworkAvailable(Context context, boolean unused) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as when a test sets the active
        // network info to null.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** Makes the folder where downloads wait until their CRC is checked. */
    public static void prepareStorage() {
        new File(getDownloadPath()).mkdirs();
    }

    public static String getDownloadPath() {
        return new File(AppContextHolder.applicationContext.getFilesDir(), "downloads").getPath();
    }
}
