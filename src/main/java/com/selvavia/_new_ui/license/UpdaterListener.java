/*
 * Callbacks for one UpdaterHelper download: start, progress, then finish or error.
 */
package main.java.com.selvavia._new_ui.license;

public interface UpdaterListener {
    public void onStart();

    public void onProgress(long bytes_so_far, long bytes_total);

    public void onFinish();

    public void onError(String errors);
}
