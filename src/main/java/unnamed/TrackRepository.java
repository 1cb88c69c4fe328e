/*
 * Converts AudioTrack objects to and from JSON strings stored under their unique id, and lets a
 * CRC be set later on an existing record. The unique id is the preference key and is not repeated
 * inside the record.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored tracks, one JSON record per unique id in the app's SharedPreferences. */
public class TrackRepository {

    private final SharedPreferences preferences;

    private TrackRepository(Context context) {
        preferences = context.getSharedPreferences("tracks", Context.MODE_PRIVATE);
    }

    public static TrackRepository getInstance(Context context) {
        return new TrackRepository(context);
    }

    public void save(AudioTrack track) throws JSONException {
        JSONObject record = new JSONObject()
                .put("bookId", track.getBookId())
                .put("bookName", track.getBookName())
                .put("title", track.getTitle())
                .put("fileName", track.getFileName())
                .put("url", track.getUrl());
        if (track.getCrc() != null) {
            // The CRC is stored as a string; getTrack parses it back with Long.valueOf.
            record.put("crc", String.valueOf(track.getCrc()));
        }
        // This overwrites any earlier record for the same id, including a crc written by saveCrc
        // when this track's crc is null.
        preferences.edit().putString(track.getUniqueId(), record.toString()).commit();
    }

    public AudioTrack getTrack(String uniqueId) throws JSONException {
        // An unknown id reads as "{}", giving a track whose text fields are all empty and whose
        // crc is null. A null field passed to save also reads back as empty, since org.json drops
        // a key that is put with a null value.
        JSONObject record = new JSONObject(preferences.getString(uniqueId, "{}"));
        Long crc = record.has("crc") ? Long.valueOf(record.getString("crc")) : null;
        return new AudioTrack(uniqueId, record.optString("bookId"), record.optString("bookName"),
                record.optString("title"), record.optString("fileName"), record.optString("url"), crc);
    }

    public void saveCrc(String uniqueId, String crc) throws JSONException {
        JSONObject record = new JSONObject(preferences.getString(uniqueId, "{}"));
        // Other fields are kept; for an unknown id the record holds only the crc. The string must
        // be a decimal long, or a later getTrack throws NumberFormatException.
        preferences.edit().putString(uniqueId, record.put("crc", crc).toString()).commit();
    }
}
