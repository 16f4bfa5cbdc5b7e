// Replaces the ThinDownloadManager library, which no registry here serves: a small working
// download manager written from this app's calls.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each added request over HTTP on a thread of its own, and reports progress, completion
 * or failure on the main thread.
 */
public class ThinDownloadManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastId = 0;

    /** Starts the download and returns the id that it is given. */
    public int add(final DownloadRequest request) {
        request.id = ++lastId;
        // Each add starts its own thread, with no cap on downloads running at once, unlike the
        // library's fixed pool of dispatcher threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        }).start();
        return request.id;
    }

    private void download(final DownloadRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) {
                // The error code is the raw HTTP status, where the library reports its own ERROR_
                // constants such as its unhandled-HTTP-code error.
                reportFailure(request, status, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            long total = connection.getContentLengthLong();
            File file = new File(request.destinationUri.getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    reportProgress(request, total, done);
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.downloadListener.onDownloadComplete(request.id);
                    if (request.statusListener != null) {
                        request.statusListener.onDownloadComplete(request);
                    }
                }
            });
        } catch (IOException e) {
            // -1: no HTTP status, the connection or the file failed.
            reportFailure(request, -1, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(final DownloadRequest request, final long total, final long done) {
        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.downloadListener.onProgress(request.id, total, done, progress);
                if (request.statusListener != null) {
                    request.statusListener.onProgress(request, total, done, progress);
                }
            }
        });
    }

    private void reportFailure(final DownloadRequest request, final int errorCode, final String errorMessage) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.downloadListener.onDownloadFailed(request.id, errorCode, errorMessage);
                if (request.statusListener != null) {
                    request.statusListener.onDownloadFailed(request, errorCode, errorMessage);
                }
            }
        });
    }
}
