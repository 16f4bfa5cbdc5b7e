// Replaces the ThinDownloadManager library, which no registry here serves: a small working
// download manager written from this app's calls.
package com.thin.downloadmanager;

import android.content.Context;
import android.net.Uri;

/**
 * One download: where from, where to, and whom to tell. ThinDownloadManager.add gives it its id.
 */
public class DownloadRequest {
    public enum Priority { HIGH }

    final Uri uri;
    Uri destinationUri;
    int id;
    DownloadStatusListener downloadListener;
    // Read when each report is made, so a listener set after add still hears the next one.
    volatile DownloadStatusListenerV1 statusListener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadContext(Context context) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener downloadListener) {
        this.downloadListener = downloadListener;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }
}
