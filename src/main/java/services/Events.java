package services;

import org.json.JSONObject;

/**
 * Events posted on EventBus's default bus.
 */
public class Events {

    /**
     * Asks DownloadsFragment to download the track. The fragment adds local_url and ts to file.
     */
    public static class DownloadEvent {
        public JSONObject file;

        public DownloadEvent(JSONObject file) {
            this.file = file;
        }
    }

    /**
     * Posted when a downloaded track has been stored in DBManager.
     */
    public static class NewTrackEvent {
        public JSONObject track;

        public NewTrackEvent(JSONObject track) {
            this.track = track;
        }
    }
}
