/*
 * Holds an immutable description of one track to download: its identifiers, display names, target
 * file name, source URL and an optional CRC. It also defines where a book's files live.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class AudioTrack {

    private final String uniqueId;
    private final String bookId;
    private final String bookName;
    private final String title;
    private final String fileName;
    private final String url;
    /**
     * Null means no CRC is known; TrackRepository then stores no crc key for the track.
     */
    private final Long crc;

    public AudioTrack(String uniqueId, String bookId, String bookName, String title, String fileName, String url, Long crc) {
        this.uniqueId = uniqueId;
        this.bookId = bookId;
        this.bookName = bookName;
        this.title = title;
        this.fileName = fileName;
        this.url = url;
        this.crc = crc;
    }

    /** The book's folder under the app's files folder; StoragePaths keeps its tracks there. */
    public static String getStorageDir(Context context, String bookId) {
        // For book "b1" this gives <filesDir>/books/b1; HoldBook counts the entries there and
        // StoragePaths builds track paths inside it.
        return new File(new File(context.getFilesDir(), "books"), bookId).getPath();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public Long getCrc() {
        return crc;
    }
}
