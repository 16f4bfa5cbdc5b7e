// Replaces the ThinDownloadManager library, which no registry here serves: a small working
// download manager written from this app's calls.
package com.thin.downloadmanager;

/** Told of a download by its request, on the main thread. */
public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
