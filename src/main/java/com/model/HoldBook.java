/*
 * Stores, per book id, how many entries the book's folder holds, in the "download_state"
 * preferences.
 */
package com.model;

import android.content.Context;

import java.io.File;

import unnamed.AudioTrack;

public class HoldBook {

    /** Records the number of the book's track files now in its folder. */
    public static void updateDownloadState(Context context, String bookId) {
        // listFiles gives null when the folder is missing, and that case is stored as 0.
        File[] files = new File(AudioTrack.getStorageDir(context, bookId)).listFiles();
        context.getSharedPreferences("download_state", Context.MODE_PRIVATE).edit()
                .putInt(bookId, files == null ? 0 : files.length).commit();
    }
}
