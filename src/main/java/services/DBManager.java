/*
 * Keeps downloaded tracks as one JSON array, held in memory and mirrored as text in
 * SharedPreferences. shared() builds the single instance on its first call by parsing the stored
 * text. addTrack appends to that array and rewrites the whole text.
 */
package services;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store of downloaded tracks: the JSON text of tracks, kept in the app's SharedPreferences.
 */
public class DBManager {
    private static final String PREFS_NAME = "DBManager";
    private static final String KEY_TRACKS = "tracks";
    private static DBManager instance = null;

    public JSONArray tracks;

    private DBManager() throws JSONException {
        tracks = new JSONArray(preferences().getString(KEY_TRACKS, "[]"));
    }

    /**
     * This is not synchronized. The first call needs MyApplication.onCreate to have run, because
     * preferences() reads its context. Stored text that is not a JSON array makes this throw and
     * leaves instance null.
     */
    public static DBManager shared() throws JSONException {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    public void addTrack(JSONObject track) {
        tracks.put(track);
        preferences().edit().putString(KEY_TRACKS, tracks.toString()).apply();
    }

    private SharedPreferences preferences() {
        return MyApplication.getAppContext().getSharedPreferences(PREFS_NAME, 0);
    }
}
