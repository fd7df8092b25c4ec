/*
 * Tests AudioCacheService under Robolectric. Before each test a fresh service selects
 * audio_cache.dat and every cache broadcast is recorded in arrival order. The tests drive the
 * service through onStartCommand or direct calls, and Services runs the download services it
 * starts against files served by TestServer. They check entry states, files on disk, the download
 * notification, broadcast counts and the cache file's survival across a restart.
 */
package com.calletor.kenangan1001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calletor.kenangan1001.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.calletor.kenangan1001.";
	private final Services services = new Services();
	private final Application app = services.app;
	/**
	 * Kept so the restart test can destroy the first service.
	 */
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void start() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED" })
			filter.addAction(P + "AudioCache.broadcast." + action);
		// An intent's categories must all appear in the filter, so broadcasts carrying the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = startCacheService();
		cache = controller.get();
	}

	/** As a screen does once bound: select the shared cache file. */
	private ServiceController<AudioCacheService> startCacheService() {
		// Created but not started; selecting the file as a screen would, then running Services,
		// lets the load that selection begins finish before the test starts.
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
		service.get().selectFile("audio_cache.dat");
		services.run();
		return service;
	}

	private static void idle() {
		Services.idle();
	}

	/** Waits for work done off the main thread (FileDeleteTask). */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times, 10 ms apart (about 2 s), and then asserts, so a timeout fails
		// the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent command(String action, String uri) {
		// An explicit intent for the cache service: action name under the prefix, target URI in
		// FROM_URI.
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		return intent;
	}

	private int count(String action) {
		int n = 0;
		for (Intent b : broadcasts)
			if (b.getAction().equals(P + "AudioCache.broadcast." + action))
				n++;
		return n;
	}

	private String downloadRemote() throws Exception {
		String uri = TestServer.url("remote.wav");
		// Start id 1; services.run then performs the download the command asked for.
		cache.onStartCommand(command("DOWNLOAD", uri), 0, 1);
		services.run();
		return uri;
	}

	@Test
	public void aDownloadLandsInTheCacheFolderWithProgressInTheNotification() throws Exception {
		String uri = TestServer.url("remote.wav");
		assertTrue(cache.queueDownload(uri));
		// The query string makes a second, separate entry, which is still pending when the first
		// finishes.
		assertTrue(cache.queueDownload(uri + "?copy"));
		assertEquals(CacheState.QUEUED, cache.getCacheItem(uri).state);
		// Runs only the first download request, so the first URI completes while the second stays
		// queued.
		services.run(shadowOf(app).getNextStartedService());
		idle();

		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		File file = new File(cache.getCachedPath(uri));
		assertEquals(new File(AudioCacheMap.EMPTY.getDirectory(), "remote.wav"), file);
		// The length of the file TestServer serves as remote.wav.
		assertEquals(8044, file.length());
		// The other download still runs: the notification shows the finished file's progress.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		// Progress equals its maximum because the notification still shows, with the finished
		// file's figures, while the other download is pending.
		assertEquals(8044, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(8044, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("remote.wav", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aDownloadWithAutoplaySendsTheAutoplayIntent() throws Exception {
		Intent play = new Intent("play").setClassName(app, P + "AudioService");
		Intent download = command("DOWNLOAD", TestServer.url("remote.wav"));
		download.putExtra(P + "extra.AUTOPLAY", true);
		download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		cache.onStartCommand(download, 0, 1);
		services.run();
		// Exactly one intent reached Services after the download: the autoplay PendingIntent's.
		assertEquals(1, services.others.size());
		assertEquals("play", services.others.get(0).getAction());
	}

	@Test
	public void aSecondDownloadOfTheSameUriIsAlreadyInCacheAndLeavesNoDownloadGoing() throws Exception {
		String uri = downloadRemote();
		// Start id 2: a second command for a URI already downloaded.
		cache.onStartCommand(command("DOWNLOAD", uri), 0, 2);
		services.run();
		assertEquals(1, count("ALREADY_IN_CACHE"));
		// The earlier download's broadcast is the only DOWNLOADED one; the repeat adds none.
		assertEquals(1, count("DOWNLOADED"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
		String uri = TestServer.url("slow.wav");
		cache.queueDownload(uri);
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		// onHandleIntent runs on its own thread so the test can cancel while the download is under
		// way.
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
		worker.start();
		waitFor(() -> cache.getCacheItem(uri).state == CacheState.DOWNLOADING);

		cache.cancelDownload(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		// The cancel request is delivered to the running downloader by hand; it is destroyed only
		// when it stopped itself.
		downloader.get().onStartCommand(cancel, 0, 2);
		if (shadowOf(downloader.get()).isStoppedBySelf())
			downloader.destroy();
		// TestServer is released and the worker is given up to 10 s to end before the state is
		// checked.
		TestServer.release();
		worker.join(10000);
		idle();

		assertEquals(CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(cache.isItemCached(uri));
		assertFalse(new File(cache.getCachedPath(uri)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws Exception {
		String uri = downloadRemote();
		File file = new File(cache.getCachedPath(uri));
		cache.onStartCommand(command("DELETE", uri), 0, 2);
		// Deletion finishes off the main thread, so the test waits for the DELETED broadcast.
		waitFor(() -> count("DELETED") == 1);
		assertFalse(file.exists());
		assertFalse(cache.isItemCached(uri));
	}

	@Test
	public void theCacheIsSavedAndLoadedBackAfterARestart() throws Exception {
		String uri = downloadRemote();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		controller.destroy();
		// Dropping the registered cache copies what the end of the process does to static state,
		// so the new service must load from the file.
		AudioCacheService.registerCache("audio_cache.dat", null); // the process ends
		AudioCacheService restarted = startCacheService().get();
		// The restarted service reports LOADED exactly once.
		assertEquals(1, count("LOADED"));
		assertTrue(restarted.isItemCached(uri));
		assertEquals(CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
	}

	@Test
	public void anOldScreenCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://localhost/old.wav", "/x/old.wav");
		old.setDownloaded("http://localhost/old.wav", true);
		// A per-screen cache file with one downloaded entry.
		AudioCacheSaver.save(app, "Audio474431_cache.dat", old);

		cache.mergeAndDeleteCache("Audio474431_cache.dat");
		services.run();
		// The merge deletes the old file off the main thread, so the test waits until it is gone.
		waitFor(() -> !app.getFileStreamPath("Audio474431_cache.dat").exists());
		assertTrue(cache.isItemCached("http://localhost/old.wav"));
		// The entry's file name is the last segment of its stored path.
		assertEquals("old.wav", cache.getCacheItem("http://localhost/old.wav").fileName);
		// A preference named after the merged file is set once that file has been handled.
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio474431_cache.dat", false));
	}

	@Test
	public void aServerThatIsDownOrAnHtmlPageEndsInError() throws Exception {
		// Port 1 refuses the connection, and index.html is a page rather than audio; both must end
		// in ERROR with no file left and no DOWNLOADED broadcast.
		String down = "http://localhost:1/remote.wav";
		String page = TestServer.url("index.html");
		cache.queueDownload(down);
		cache.queueDownload(page);
		services.run();
		assertEquals(CacheState.ERROR, cache.getCacheItem(down).state);
		assertEquals(CacheState.ERROR, cache.getCacheItem(page).state);
		assertFalse(new File(cache.getCachedPath(page)).exists());
		assertEquals(0, count("DOWNLOADED"));
	}
}
