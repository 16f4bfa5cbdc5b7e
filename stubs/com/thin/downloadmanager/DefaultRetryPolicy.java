// Replaces the ThinDownloadManager library, which no registry here serves: a small working
// download manager written from this app's calls.
package com.thin.downloadmanager;

/**
 * The retry policy that the app hands on. This replacement makes one try per download.
 */
public class DefaultRetryPolicy {
}
