/*
 * Runs file downloads as an IntentService: each request intent names a source URI and a
 * destination path, requests are queued and handled one at a time on the worker thread, and each
 * stage is reported as a local broadcast (downloading, progress, downloaded, error, cancelled)
 * that carries the request's extras. Cancel intents are handled in onStartCommand on the main
 * thread, which sets the volatile cancelled flags on the service and on the current
 * ProgressListener. The worker sees the listener's flag through the return value of onProgress.
 * The transfer goes through DownloadHelper.download while a Wi-Fi lock is held.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set in onCreate; every broadcast helper sends through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * The request being handled, read on the main thread by onStartCommand to match cancel
	 * intents, hence volatile.
	 */
	private volatile String fromUri;
	/**
	 * Zero when the request gave no timestamp, which lets any cancel pass the time check.
	 */
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent reads it after the download to
	 * choose the cancelled broadcast over the downloaded one.
	 */
	private volatile boolean cancelled;

	/**
	 * Listener of the download in progress, replaced for each request in downloadFile; volatile so
	 * a cancel on the main thread reaches the newest one.
	 */
	volatile ProgressListener progressListener;
	/**
	 * Turns DownloadHelper callbacks into progress broadcasts for one request and carries its own
	 * cancel flag.
	 */
	private final class ProgressListener implements DownloadHelper.ProgressCallback {
		private String fromUri;
		/**
		 * A copy of the request intent, whose extras are echoed in every progress broadcast.
		 */
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getProgressStep() {
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// If we're cancelled, we don't want to broadcast progress updates.
			if (!cancelled)
				broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked first so a download stopped by a cancel reports cancelled and not
			// downloaded; a null file means an error broadcast was already sent.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (destFile != null)
				broadcastDownloaded(fromUri, destFile.getAbsolutePath(), intent);
		} else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel requests here, before they reach the work queue.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String canceledFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long canceledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// We should only cancel the request if either timestamp is zero or the supplied one is not earlier than the request we have.
				boolean cancelTimestampValid = canceledTimestamp == 0 || timestamp == 0 || canceledTimestamp >= timestamp;
				// We should only cancel the request if the supplied URI is null (meaning abort all) or matches our current one.
				if (canceledFromUri == null || canceledFromUri.length() > 0 && canceledFromUri.equals(fromUri) && cancelTimestampValid) {
					cancelled = true;
					// If we also have a progress listener running, tell it that we've been cancelled too.
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					// The cancel intent is still handed to super below and queued after this.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Always cancel the attached progress listener when this service is destroyed.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Returns the destination file, or null after broadcasting an I/O error. A directory path gets
	 * a file name guessed from the URI, usually its last path segment. The
	 * IllegalArgumentException thrown when no name can be guessed is not caught here.
	 */
	private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toUri == null)
			return null;

		File outputFile = new File(toUri);
		if (outputFile.isDirectory()) {
			String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFilename != null)
				outputFile = new File(outputFile, guessedFilename);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		// An existing file is returned untouched and then reported as downloaded, with no
		// transfer.
		if (!overwrite && outputFile.exists())
			return outputFile;

		final WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so a single release frees the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					// A failed acquire is only logged; the download goes on without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			try
			{
				String filePath = outputFile.getAbsolutePath();
				broadcastDownloading(fromUri, filePath, originalIntent);
				// Assigned before the transfer starts so a cancel arriving during it reaches this
				// listener.
				progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
				DownloadHelper.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e)
			{
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
				return null;
			}

			return outputFile;
		} finally
		{
			// Runs on every exit, including the error return and exceptions thrown by the
			// download.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	/**
	 * Each broadcast helper copies the request's extras first and then writes its own keys, so the
	 * values set here replace any of the same name in the request.
	 */
	private void broadcastDownloading(String fromUri, String toUri, Intent originalIntent) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(BROADCAST_DOWNLOADING);
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			progressIntent.putExtras(originalIntent.getExtras());
		progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
		progressIntent.putExtra(EXTRA_TO_PATH, toUri);
		broadcastManager.sendBroadcast(progressIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(BROADCAST_PROGRESS);
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			progressIntent.putExtras(originalIntent.getExtras());
		progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
		progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(progressIntent);
	}

	private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			downloadedIntent.putExtras(originalIntent.getExtras());
		downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
		downloadedIntent.putExtra(EXTRA_TO_PATH, toUri);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			errorIntent.putExtras(originalIntent.getExtras());
		errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			cancelledIntent.putExtras(originalIntent.getExtras());
		cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Action, extra keys and broadcast actions shared by callers of this service and receivers of
	 * its broadcasts.
	 */
	public static final String ACTION_CANCEL                          = "com.calletor.kenangan1001.FileDownloader.action.CANCEL";
	protected static final String EXTRA_FROM_URI                      = "com.calletor.kenangan1001.extra.FROM_URI";
	protected static final String EXTRA_TO_PATH                       = "com.calletor.kenangan1001.extra.TO_PATH";
	protected static final String EXTRA_TIMESTAMP                     = "com.calletor.kenangan1001.extra.TIMESTAMP";
	protected static final String EXTRA_ACCEPT_HEADER                 = "com.calletor.kenangan1001.extra.ACCEPT_HEADER";
	protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES       = "com.calletor.kenangan1001.extra.UNACCEPTABLE_MIME_TYPES";
	protected static final String EXTRA_OVERWRITE                     = "com.calletor.kenangan1001.extra.OVERWRITE";
	protected static final String EXTRA_PROGRESS_BYTES                = "com.calletor.kenangan1001.extra.PROGRESS_BYTES";
	protected static final String EXTRA_TOTAL_BYTES                   = "com.calletor.kenangan1001.extra.TOTAL_BYTES";
	protected static final String EXTRA_ERROR_MESSAGE                 = "com.calletor.kenangan1001.extra.ERROR_MESSAGE";
	protected static final String BROADCAST_DOWNLOADING               = "com.calletor.kenangan1001.FileDownloader.broadcast.DOWNLOADING";
	protected static final String BROADCAST_PROGRESS                  = "com.calletor.kenangan1001.FileDownloader.broadcast.PROGRESS";
	protected static final String BROADCAST_DOWNLOADED                = "com.calletor.kenangan1001.FileDownloader.broadcast.DOWNLOADED";
	protected static final String BROADCAST_CANCELLED                 = "com.calletor.kenangan1001.FileDownloader.broadcast.CANCELLED";
	protected static final String BROADCAST_ERROR                     = "com.calletor.kenangan1001.FileDownloader.broadcast.ERROR";
}
