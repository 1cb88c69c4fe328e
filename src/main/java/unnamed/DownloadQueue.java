/*
 * Every public method holds the static LOCK while it reads the id list from preferences, changes
 * it and writes it back, so concurrent calls in the process do not lose each other's changes. The
 * list is one string joined by newlines. add also writes the full track to TrackRepository, and
 * getPending turns the ids back into tracks through it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tracks waiting for download, oldest first, kept as their unique ids in the app's
 * SharedPreferences so that the queue outlives a restart. The tracks themselves live in
 * TrackRepository.
 */
public class DownloadQueue {

    /**
     * Static because getInstance makes a new instance on every call; a per-instance lock would not
     * exclude the other instances.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences preferences;

    private DownloadQueue(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("download_queue", Context.MODE_PRIVATE);
    }

    public static DownloadQueue getInstance(Context context) {
        return new DownloadQueue(context);
    }

    public void add(AudioTrack track) throws JSONException {
        synchronized (LOCK) {
            // The record is saved even when the id is already queued, so adding again refreshes
            // the track's details while the track keeps its place in line.
            TrackRepository.getInstance(context).save(track);
            List<String> ids = ids();
            if (!ids.contains(track.getUniqueId())) {
                ids.add(track.getUniqueId());
                store(ids);
            }
        }
    }

    public void remove(String uniqueId) {
        synchronized (LOCK) {
            List<String> ids = ids();
            ids.remove(uniqueId);
            store(ids);
        }
    }

    public void removeBook(String bookId) {
        synchronized (LOCK) {
            List<String> ids = ids();
            // getPending takes LOCK again, which does not block because Java monitors are
            // reentrant. A track whose record is gone comes back with an empty book id, so it
            // matches no real book and stays queued.
            for (AudioTrack track : getPending()) {
                if (track.getBookId().equals(bookId)) {
                    ids.remove(track.getUniqueId());
                }
            }
            store(ids);
        }
    }

    public boolean contains(String uniqueId) {
        synchronized (LOCK) {
            return ids().contains(uniqueId);
        }
    }

    public List<AudioTrack> getPending() {
        synchronized (LOCK) {
            List<AudioTrack> tracks = new ArrayList<>();
            try {
                for (String id : ids()) {
                    tracks.add(TrackRepository.getInstance(context).getTrack(id));
                }
            } catch (JSONException e) {
                // Wrapped in an unchecked exception so callers need not handle it; a corrupt
                // stored record makes getPending throw.
                throw new IllegalStateException(e);
            }
            return tracks;
        }
    }

    private List<String> ids() {
        String stored = preferences.getString("ids", "");
        // Copied into an ArrayList because Arrays.asList is fixed-size and add or remove on it
        // would throw UnsupportedOperationException. An id must not contain a newline, or it
        // splits into two ids on reading.
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(TextUtils.split(stored, "\n")));
    }

    private void store(List<String> ids) {
        // commit writes synchronously, so the next ids() call sees the change.
        preferences.edit().putString("ids", TextUtils.join("\n", ids)).commit();
    }
}
