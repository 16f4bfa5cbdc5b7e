// Replaces the ThinDownloadManager library, which no registry here serves: a small working
// download manager written from this app's calls.
package com.thin.downloadmanager;

/** Told of a download by its id, on the main thread. */
public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
