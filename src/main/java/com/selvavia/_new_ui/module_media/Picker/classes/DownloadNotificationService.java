/*
 * Downloads one Prayer's file from its FILE_URL to its LOCAL_URL on a background thread, inside a
 * started and bindable Android service. A download starts either from onStartCommand, with the
 * prayer in EXTRA_STREAM and the list position in EXTRA_SUBJECT as startDownloader sends them, or
 * from a bound client calling startDownload(position, prayer) through LocalBinder. The worker
 * thread writes progress into the size fields, and DownloadNotificationManager and the progress
 * getters read them. On each start, progress and finish event the service refreshes the
 * notification and then tells an optional DownloaderInterface the position.
 */
package main.java.com.selvavia._new_ui.module_media.Picker.classes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class DownloadNotificationService extends Service {

  /**
   * List position handed back to listeners; -1 when the start intent had no EXTRA_SUBJECT.
   */
  private int mPosition;
  private Prayer mPrayer;
  private final IBinder mBinder = new LocalBinder();

  /**
   * Expected total bytes, taken from Prayer.SIZE, and bytes received so far; both are reset by the
   * worker at the start of each download.
   */
  private long lSize = 0, lSizeDownloaded = 0;
  /**
   * volatile because the worker thread writes these while other threads read them; bDownloading
   * also blocks a second download from starting.
   */
  private volatile boolean bDownloading = false, bFailed = false;
  private DownloadNotificationManager mDownloadNotificationManager;

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      mDownloadNotificationManager = new DownloadNotificationManager(this);
    }
    catch (RemoteException e) {
      // Creation fails outright, since later methods use the manager without a null check.
      throw new IllegalStateException("Could not create a DownloadNotificationManager", e);
    }
  }

  @Override
  public void onRebind(Intent intent) {

  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning false means onRebind is not called when clients bind again.
    return false;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Only intents carrying EXTRA_STREAM start a download, and only while none is running. The
    // null intent from a sticky restart is ignored.
    if (intent != null && intent.hasExtra(Intent.EXTRA_STREAM) && !bDownloading) {
      mPrayer = (Prayer) intent.getSerializableExtra(Intent.EXTRA_STREAM);
      mPosition = intent.getIntExtra(Intent.EXTRA_SUBJECT, -1);
      startDownload();
    }

    // Asks the system to recreate the service if it is killed; the interrupted download is not
    // resumed.
    return START_STICKY;
  }

  /**
   * Expects mPrayer to be set already by one of the two entry points.
   */
  public void startDownload() {
    if (bDownloading) {
      return;
    }
    mDownloadNotificationManager.startNotification();

    bDownloading = true;
    // Runs on the caller's thread before the worker starts, so listeners see onStart before any
    // onProgress.
    onStart();

    final Thread lThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
            lSize = mPrayer.SIZE;
            lSizeDownloaded = 0;

          // encode the file name part of the url
          String lFileURL = mPrayer.FILE_URL;
          int lIndex = lFileURL.lastIndexOf('/');
          // A false return from saveHttpsUrl marks failure; the listener's total size is ignored
          // because the expected size comes from the prayer.
          bFailed = !Http.saveHttpsUrl(lFileURL.substring(0, (lIndex + 1)) + Uri.encode(mPrayer.FILE_URL.substring(lIndex + 1)), mPrayer.LOCAL_URL, new Http.ProgressListener() {
            @Override
            public void onProgress(long inTotalSize, long inDownloadSoFar) {
              // Runs on the download thread, so onProgress and the listener's callbacks arrive off
              // the main thread.
              lSizeDownloaded = inDownloadSoFar;
              DownloadNotificationService.this.onProgress();
            }
          });

        } catch (Exception e) {
          bFailed = true;
          Log.d("startDownload", e.toString());
        } finally {
          // Runs on success and on failure alike, so onFinish is always reported. A failed
          // download leaves no partial file, so the prayer is not taken as downloaded, and the
          // progress shows "failed".
          if (bFailed) new File(mPrayer.LOCAL_URL).delete();
          // Cleared before onFinish so the final notification and getProgressStr show "done" or
          // "failed" rather than a percentage.
          bDownloading = false;
          onFinish();
        }
      }
    });
    lThread.start();
  }

  /**
   * Download interface
   *
   */
  public interface DownloaderInterface {

    /**
     * onStart arrives on the thread that began the download; onProgress and onFinish arrive on the
     * download thread, so implementations that touch views need to post to the main thread.
     */
    void onStart(int inPosition);
    void onProgress(int inPosition);
    void onFinish(int inPosition);

  }

  /**
   * Each hook refreshes the notification first and then informs the listener; exceptions from
   * either step are swallowed, so a failing listener cannot end the download thread.
   */
  void onStart() {
    try {
      mDownloadNotificationManager.updateNotification();
    } catch (Exception e) {}
    try {
      if (mDownloaderInterface != null) {
        mDownloaderInterface.onStart(mPosition);
      }
    } catch (Exception e) {}
  }

  void onProgress() {
    try {
      mDownloadNotificationManager.updateNotification();
    } catch (Exception e) {}
    try {
      if (mDownloaderInterface != null) {
        mDownloaderInterface.onProgress(mPosition);
      }
    } catch (Exception e) {}
  }

  void onFinish() {
    try {
      mDownloadNotificationManager.updateNotification();
    } catch (Exception e) {}
    try {
      if (mDownloaderInterface != null) {
        mDownloaderInterface.onFinish(mPosition);
      }
    } catch (Exception e) {}
  }


  private void stopService() {
    try {
      stopService(new Intent(this, DownloadNotificationService.class));
    } catch (Exception e) {}
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // stopSelf ends the started state when the app's task is removed; onDestroy, which removes the
    // notification, runs once no client stays bound.
    stopSelf();
  }

  @Override
  public void onDestroy() {
    mDownloadNotificationManager.stopNotification();
  }

  /**
   * Holds a single listener that each call replaces; passing null stops the callbacks.
   */
  private DownloaderInterface mDownloaderInterface;
  public void setDownloaderInterface(DownloaderInterface jDownloaderInterface) {
    mDownloaderInterface = jDownloaderInterface;
  }

  /**
   * Entry point for bound clients; it is ignored while a download runs, so the running download's
   * position and prayer are not overwritten.
   */
  public void startDownload(int position, Prayer prayer) {
    if (bDownloading) {
      return;
    }
    mPosition = position;
    mPrayer = prayer;
    startDownload();
  }

  public boolean isDownloading() {
    return bDownloading;
  }

  /**
   * Read while building the notification, which each start path does only after mPrayer is
   * assigned.
   */
  public String name() {
    return mPrayer.NAME;
  }

  public String path() {
    return mPrayer.FILE_URL;
  }

  public int position() {
    return mPosition;
  }

  public String getProgressStr() {
    if (lSize > 0) {
      // For example, 2,500,000 of 10,000,000 bytes gives "25%". A finished download gives "done",
      // a failed one "failed", and an unknown size gives "?".
      return isDownloading() ? (int) ((float) lSizeDownloaded / lSize * 100.0F) + "%" : bFailed ? "failed" : "done";
    }
    return "?";
  }

  public int getProgressInt() {
    // For example, 2,500,000 of 10,000,000 bytes gives 25; float division is truncated by the
    // cast.
    return  (lSize > 0) ? (int) ((float) lSizeDownloaded / lSize * 100.0F) : 0;
  }

  /**
   * Lets clients in the same process reach the service object directly from onBind.
   */
  public class LocalBinder extends Binder {
    public DownloadNotificationService getService() {
      return DownloadNotificationService.this;
    }
  }

  /**
   * Uses the application context so the start does not depend on the caller's lifetime; the Prayer
   * travels in the intent because it is Serializable.
   */
  public static void startDownloader(Context inContext, int position, Prayer prayer) {

    try {
      final Intent myIntent = new Intent(inContext.getApplicationContext(), DownloadNotificationService.class);
      myIntent.putExtra(Intent.EXTRA_STREAM, prayer);
      myIntent.putExtra(Intent.EXTRA_SUBJECT, position);
      inContext.getApplicationContext().startService(myIntent);
    } catch (Exception e) {
      Log.e("startMusicPlayer", e.toString());
    }

  }



}
