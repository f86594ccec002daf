/*
 * Callback for a download: progress counts along the way, then a success flag and the file.
 */
package main.java.com.selvavia._new_ui._server_api;

import java.io.File;

public interface OnResponseDownload {

    void onResponse(boolean successful, File file);

    void onProgress(long downloadedSoFar, long totalLength);

}
