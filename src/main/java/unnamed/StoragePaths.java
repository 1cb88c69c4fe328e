/*
 * Builds and creates paths inside a book's folder from AudioTrack.getStorageDir, using
 * AppContextHolder's static context, which must already be set.
 */
package unnamed;

import java.io.File;

public class StoragePaths {

    public static void prepareBookDir(String bookId) {
        new File(AudioTrack.getStorageDir(AppContextHolder.applicationContext, bookId)).mkdirs();
    }

    public static String getTrackPath(String bookId, String fileName) {
        // For ("b1", "t1.mp3") this gives <filesDir>/books/b1/t1.mp3.
        return new File(AudioTrack.getStorageDir(AppContextHolder.applicationContext, bookId), fileName).getPath();
    }
}
