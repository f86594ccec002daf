/*
 * Runs one lullaby download at a time as a started and bindable service, and reports progress to a
 * foreground notification and an optional listener. A download begins from an intent built by
 * startDownloader, or from a bound caller through startDownload(position, lullaby). Both routes
 * reach startDownload(), which launches a worker thread that saves the file through
 * Http.saveHttpsUrl. The worker writes lSize, lSizeDownloaded and bFailed, and the notification
 * manager reads them back through getProgressStr and getProgressInt. onStart runs on the caller's
 * thread, while onProgress and onFinish run on the worker thread.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes;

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

	private DownloadNotificationManager	mDownloadNotificationManager;
	private int							mPosition;
	private Lullaby						mLullaby;
	private DownloaderInterface			mDownloaderInterface;
	/**
	 * lSize comes from the catalogue's SIZE, not from the server. lSizeDownloaded is the byte
	 * count last reported by the progress listener.
	 */
	private long						lSize				= 0, lSizeDownloaded = 0;
	/**
	 * These are volatile because the worker thread writes them while the main thread and binders
	 * read them.
	 */
	private volatile boolean			bDownloading		= false, bFailed = false;
	private final IBinder				mBinder				= new LocalBinder();

	public interface DownloaderInterface {
		void onStart (int position);

		void onProgress (int position);

		void onFinish (int position);
	}

	public class LocalBinder extends Binder {
		public DownloadNotificationService getService () {
			return DownloadNotificationService.this;
		}
	}

	@Override
	public void onCreate () {
		super.onCreate();
		try {
			mDownloadNotificationManager = new DownloadNotificationManager(this);
		} catch (RemoteException e) {
			throw new IllegalStateException("Could not create a DownloadNotificationManager", e);
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Only intents carrying a Lullaby under EXTRA_STREAM start a download. A null intent, as
		// on a sticky restart, only keeps the service alive. Position is -1 when EXTRA_SUBJECT is
		// absent. A request while a download runs is ignored.
		if (intent != null && intent.hasExtra(Intent.EXTRA_STREAM) && !bDownloading) {
			mLullaby = (Lullaby) intent.getSerializableExtra(Intent.EXTRA_STREAM);
			mPosition = intent.getIntExtra(Intent.EXTRA_SUBJECT, -1);
			startDownload();
		}
		return START_STICKY;
	}

	public void startDownload () {
		if (bDownloading)
			return;
		// The service goes foreground once, on the first download. Later downloads only refresh
		// the same notification.
		mDownloadNotificationManager.startNotification();

		bDownloading = true;
		onStart();
		new Thread(new Runnable() {
			@Override
			public void run () {
				try {
					lSize = mLullaby.SIZE;
					lSizeDownloaded = 0;
					int pos = mLullaby.FILE_URL.lastIndexOf('/');
					// Only the last path segment is percent-encoded. For example, ".../songs/Good
					// Night.mp3" becomes ".../songs/Good%20Night.mp3", and the host and folders
					// stay as given.
					String file_url = mLullaby.FILE_URL.substring(0, pos + 1) + Uri.encode(mLullaby.FILE_URL.substring(pos + 1));
					// A false result from saveHttpsUrl marks the download as failed. The
					// listener's fileSize argument is ignored, so percentages are based on the
					// catalogue size.
					bFailed = !Http.saveHttpsUrl(file_url, mLullaby.LOCAL_URL, new Http.ProgressListener() {
						@Override
						public void onProgress (long fileSize, long downloadedSize) {
							lSizeDownloaded = downloadedSize;
							DownloadNotificationService.this.onProgress();
						}
					});
				} catch ( Exception e ) {
					bFailed = true;
					Log.d("startDownload", e.toString());
				} finally {
					// Because this is in finally, onFinish fires after a failure too, with
					// bDownloading already false. A failed download leaves no partial file, so
					// listeners that look for the file do not take it as downloaded, and the
					// progress shows "failed".
					if (bFailed)
						new File(mLullaby.LOCAL_URL).delete();
					bDownloading = false;
					onFinish();
				}
			}
		}).start();
	}

	/**
	 * Each notifier updates the notification before calling the listener. It swallows errors from
	 * both so that a bad listener cannot break the worker thread.
	 */
	void onStart () {
		try {
			mDownloadNotificationManager.updateNotification();
		} catch ( Exception e ) {}
		try {
			if (mDownloaderInterface != null)
				mDownloaderInterface.onStart(mPosition);
		} catch ( Exception e ) {}
	}

	void onProgress () {
		try {
			mDownloadNotificationManager.updateNotification();
		} catch ( Exception e ) {}
		try {
			if (mDownloaderInterface != null)
				mDownloaderInterface.onProgress(mPosition);
		} catch ( Exception e ) {}
	}

	void onFinish () {
		try {
			mDownloadNotificationManager.updateNotification();
		} catch ( Exception e ) {}
		try {
			if (mDownloaderInterface != null)
				mDownloaderInterface.onFinish(mPosition);
		} catch ( Exception e ) {}
	}

	private void stopService () {
		try {
			stopService(new Intent(this, DownloadNotificationService.class));
		} catch ( Exception e ) {}
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Swiping the app away stops the service, and onDestroy then takes down the notification.
		stopSelf();
	}

	@Override
	public void onDestroy () {
		mDownloadNotificationManager.stopNotification();
	}

	@Override
	public IBinder onBind (Intent intent) {
		return mBinder;
	}

	@Override
	public void onRebind (Intent intent) {}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning false means onRebind is not called on later binds.
		return false;
	}

	public void setDownloaderInterface (DownloaderInterface downloaderInterface) {
		mDownloaderInterface = downloaderInterface;
	}

	/**
	 * Uses the application context so the request does not depend on the caller's lifetime.
	 * Failures are logged, not thrown.
	 */
	public static void startDownloader (Context context, int position, Lullaby lullaby) {
		try {
			Intent downloadIntent = new Intent(context.getApplicationContext(), DownloadNotificationService.class);
			downloadIntent.putExtra(Intent.EXTRA_STREAM, lullaby);
			downloadIntent.putExtra(Intent.EXTRA_SUBJECT, position);
			context.getApplicationContext().startService(downloadIntent);
		} catch ( Exception e ) {
			Log.e("startMusicPlayer", e.toString());
		}
	}

	/**
	 * The path for bound callers. It is ignored while a download runs, so position and lullaby are
	 * only replaced between downloads.
	 */
	public void startDownload (int position, Lullaby lullaby) {
		if (bDownloading)
			return;
		mPosition = position;
		mLullaby = lullaby;
		startDownload();
	}

	public boolean isDownloading () {
		return bDownloading;
	}

	/**
	 * Needs a lullaby to have been set by an earlier download request.
	 */
	public String name () {
		return mLullaby.NAME;
	}

	public String path () {
		return mLullaby.FILE_URL;
	}

	public int position () {
		return mPosition;
	}

	/**
	 * Example: 3 MB of a 12 MB file gives "25%". The result is "?" when the size is 0 or below,
	 * and "done" (or "failed") once no download is running.
	 */
	public String getProgressStr () {
		if (lSize > 0)
			return isDownloading() ? String.valueOf((int) (((float) lSizeDownloaded / (float) lSize) * 100)) + "%" : bFailed ? "failed" : "done";
		return "?";

	}

	/**
	 * For example, 9 MB of 12 MB gives 75, and an unknown size of 0 gives 0. Unlike
	 * getProgressStr, this ignores bDownloading, so it keeps the last value after a download ends.
	 */
	public int getProgressInt () {
		if (lSize > 0)
			return (int) (((float) lSizeDownloaded / (float) lSize) * 100);
		return 0;
	}
}
