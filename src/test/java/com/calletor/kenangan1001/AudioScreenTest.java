/*
 * Runs one set of screen tests for each audio screen listed in screens(), reaching each screen the
 * way a user would: by tapping its row on the home screen and then starting the activity that the
 * tap recorded. Before each test, Services binds the player and cache services, and the tests then
 * assert directly on those same instances. Most tests drive the screen through views, the options
 * menu or a row's context menu. They then settle the queued work with services.run(),
 * Services.idle() or play() before checking the player, the cache, toasts, dialogs or started
 * intents. The screen field is replaced whenever a test reopens or recreates the activity, and the
 * view helpers always read the current value.
 */
package com.calletor.kenangan1001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the audio screens, each screen on its own code, from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Each entry is one screen's simple class name; the runner builds one test instance per entry,
	 * and {0} puts that name into each test's display name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio474431" }, { "Audio474437" }, { "Audio474897" }, { "Audio474961" }, { "Audio474970" }, { "Audio474997" }, { "Audio475015" }, { "Audio475019" }, { "Audio475022" }, { "Audio479492" }, { "Audio491092" }, { "Audio491097" }, { "Audio491152" }, { "Audio491159" }, { "Audio491176" }, { "Audio491191" } });
	}

	/**
	 * The simple class name of the screen under test. P + name gives the full class name that the
	 * home list and the notification intent use, and name alone prefixes the screen's resource
	 * array, asset folder, preferences and saved playlist file.
	 */
	private final String name;
	private Services services;
	/**
	 * These are taken from services.running by full class name, so assertions see the very service
	 * objects the screen talks to.
	 */
	private AudioService player;
	private AudioCacheService cache;
	private Activity screen;
	/**
	 * This holds the controller of the activity that start() built last, so a test can pause, stop
	 * or recreate that screen.
	 */
	private ActivityController<? extends Activity> controller;

	public AudioScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void openFromHome() throws Exception {
		services = new Services();
		services.bindAll();
		player = (AudioService) services.running.get(AudioService.class.getName());
		cache = (AudioCacheService) services.running.get(AudioCacheService.class.getName());
		// The address this returns is not used here; only the call's effect on TestServer matters
		// before the screen opens.
		TestServer.url("remote.wav");
		screen = open();
	}

	/** Taps the screen's entry on the home screen and starts what it asks for. */
	private Activity open() throws Exception {
		// A new home screen is built on every call, so reopening a screen later goes through the
		// same path as the first open.
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The home list's children follow the order of this array, which HomeActivityTest checks.
		// The index of the screen's full class name is therefore the child to click.
		String[] entries = home.getResources().getStringArray(R.array.activity_000_classes);
		((ViewGroup) home.findViewById(R.id.home_list)).getChildAt(Arrays.asList(entries).indexOf(P + name)).performClick();
		// The click only records an intent on the application's shadow; start() turns that intent
		// into a running activity.
		return start(shadowOf(services.app).getNextStartedActivity());
	}

	private Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component name, so the same method also serves an
		// intent saved in the player's notification; setup() takes the activity through create,
		// start, resume and visible.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup();
		// This lets the work queued while the screen started finish before the test looks at it.
		services.run();
		return controller.get();
	}

	private static final String P = "com.calletor.kenangan1001.";

	/**
	 * Robolectric does not lay out views by itself, so the list is measured and laid out in a 320
	 * by 1000 pixel area first. A row outside that area has no holder, and then .itemView throws.
	 */
	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 320, 1000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowStatus(int position) {
		return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
	}

	/**
	 * Each action runs the queued work afterwards, so its effects are settled before the
	 * assertions that follow.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		services.run();
	}

	/** The row's menu, as a long press builds it. */
	private ContextMenuBuilder rowMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu calls the row's context menu listeners, so the screen fills the
		// builder for that row just as it would on a long press.
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * This picks the first item whose group id matches and hands it to onContextItemSelected, as a
	 * real selection would. It returns false when the menu holds no item in that group, which
	 * tests use to check that an action is absent.
	 */
	private boolean choose(ContextMenuBuilder menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				services.run();
				return true;
			}
		}
		return false;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String title(int position) {
		// For example, the screen Audio474431 reads the array Audio474431_track_titles; tests
		// compare entry position with the row at the same position.
		return screen.getResources().getStringArray(screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()))[position];
	}

	/**
	 * This advances the main looper's clock by ms and runs every message due within that time; the
	 * shadowed player's position moves with that clock.
	 */
	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * It polls at most 200 times at 10 ms, about two seconds in all, and idles Services between
	 * tries. The final assertion makes a timeout fail the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			Services.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void aTappedRowPlaysIsMarkedAndShowsItsTitleAndTimes() {
		row(1).performClick();
		services.run();
		assertTrue(player.isPlaying());
		assertEquals(title(1), player.getCurrentItem().title);
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertEquals(title(1), text(R.id.track_title));
		// A track is about two seconds long, so the total reads 0:02; after 1100 ms the current
		// time has passed one second and reads 0:01.
		assertEquals("0:02", text(R.id.time_total));
		play(1100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseAndResumeGoOnWhereTheTrackWas() {
		// No row is tapped here, so this pauses the track the screen started when it opened, which
		// the check below shows is row 0.
		play(500);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		int position = player.getPosition();
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(title(0), player.getCurrentItem().title);
		// The resumed position must not fall below the paused one; the 100 ms allowance covers any
		// time the resume itself adds.
		assertTrue(player.getPosition() >= position && player.getPosition() < position + 100);
	}

	@Test
	public void stopFromTheMenuStopsThePlayer() {
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void theRowMenuPausesPlaysAndStopsTheCurrentTrackAndPlaysAnother() {
		// Group 16 is missing from row 1, which is not playing, but present on row 0, the current
		// track, where it pauses. Group 15 then plays, 17 stops, and 14 on row 1 starts that row's
		// track.
		assertFalse(choose(rowMenu(1), 16));
		assertTrue(choose(rowMenu(0), 16));
		assertTrue(player.isPaused());
		assertTrue(choose(rowMenu(0), 15));
		assertTrue(player.isPlaying());
		assertTrue(choose(rowMenu(0), 17));
		assertTrue(player.isStopped());
		assertTrue(choose(rowMenu(1), 14));
		assertTrue(player.isPlaying());
		assertEquals(title(1), player.getCurrentItem().title);
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		click(R.id.next);
		assertEquals(title(1), player.getCurrentItem().title);
		// Two presses back from row 1 still end on row 0, so previous does not move past the first
		// track here.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(title(0), player.getCurrentItem().title);
	}

	@Test
	public void theSeekBarSeeks() {
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser set to true, as a drag to 1500 ms would.
		// Both the player position and the 0:01 label follow that call.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		Services.idle();
		assertEquals(1500, player.getPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSetRememberedAndFollowed() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		play(2100); // the track ends and plays again
		assertEquals(title(0), player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		// The modes are changed through the options menu before reopening, so the checks below
		// show they are kept for a new screen.
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);

		screen = open();
		// Invalidating makes the new screen build its options menu again, so the checked items
		// reflect the stored modes.
		screen.invalidateOptionsMenu();
		Services.idle();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
		// With repeat-all on and shuffle off, playing the last row to its end must wrap back to
		// row 0.
		int last = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
		row(last).performClick();
		services.run();
		play(2100); // after the last track the list starts again
		assertEquals(title(0), player.getCurrentItem().title);
	}

	@Test
	public void shareFromTheRowMenuAndTheToolbar() {
		// Group 4 on row 1 starts an ACTION_SEND intent whose text is listening_to filled with
		// that row's title. The toolbar share below uses the current track, row 0.
		assertTrue(choose(rowMenu(1), 4));
		Intent shared = shadowOf(services.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, title(1)), shared.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.share);
		shared = shadowOf(services.app).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upGoesBackToTheHomeScreen() {
		menu(android.R.id.home);
		Intent home = shadowOf(services.app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void goToCurrentTrackAnswers() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNotificationReopensTheScreenAndPlayingGoesOn() throws Exception {
		// The service's foreground notification carries a saved intent that names this screen.
		// Starting from that intent after the screen was stopped shows the track that kept
		// playing.
		Notification notification = shadowOf(player).getLastForegroundNotification();
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + name, reopen.getComponent().getClassName());
		controller.pause().stop(); // the screen is left
		play(500);
		assertTrue(player.isPlaying());
		screen = start(reopen);
		assertEquals(title(0), text(R.id.track_title));
		assertTrue(player.isPlaying());
	}

	@Test
	public void aRemoteTrackDownloadsPlaysFromItsFileResetsAndIsDeleted() throws Exception {
		// The test takes row 2 as the remote track. Group 12 downloads it, after which the row
		// status reads cache_downloaded and the cache maps the URI to an existing file.
		int remote = 2;
		String uri = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(remote).uri;
		assertTrue(choose(rowMenu(remote), 12));
		assertEquals(screen.getString(R.string.cache_downloaded), rowStatus(remote));
		String path = cache.getCachedPath(uri);
		assertTrue(new File(path).exists());

		// With the server stopped, playback can only work from the cached file, as the data-source
		// check below confirms.
		TestServer.stop();
		row(remote).performClick();
		services.run();
		// This reads the service's private MediaPlayer field to compare its data source with the
		// cached path.
		MediaPlayer mp = ReflectionHelpers.getField(player, "player");
		assertEquals(DataSource.toDataSource(path), shadowOf(mp).getDataSource());
		assertTrue(player.isPlaying());
		// Seeking to 1000 ms of a track about 2000 ms long and then pausing stores 50 as the
		// item's progress.
		player.seekTo(1000);
		click(R.id.pause);
		assertEquals(50, cache.getCacheItem(uri).progress);

		// Group 18 resets the progress to 0. Group 19 removes the cached file, and the test waits
		// until the cache no longer lists the URI.
		assertTrue(choose(rowMenu(remote), 18));
		assertEquals(0, cache.getCacheItem(uri).progress);
		assertTrue(choose(rowMenu(remote), 19));
		waitFor(() -> !cache.isItemCached(uri));
		assertFalse(new File(path).exists());
		assertFalse(rowStatus(remote).contains(screen.getString(R.string.cache_downloaded)));
	}

	@Test
	public void nextWithNoPlaylistShowsItsToast() throws Exception {
		// While the playlist manager is busy the screen builds no list of its own.
		services.app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		// The screen is opened again after the preference is written, so the new screen sees that
		// status.
		screen = open();
		click(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	private AudioItem item(int position) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private int rows() {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	/** The row of the first track of this type. */
	private int rowOf(AudioItem.Type type) {
		for (int i = 0; i < rows(); i++)
			if (item(i).type == type)
				return i;
		// Throwing makes a screen without that track type fail the test, instead of passing on a
		// wrong row.
		throw new AssertionError("no " + type + " track");
	}

	/** Asks for the row's info and waits for the info dialog; the progress dialog is gone by then. */
	private Dialog trackInfo(int position) throws Exception {
		assertTrue(choose(rowMenu(position), 6));
		// Dialog 2 appears only once loading ends, so the helper polls for it.
		waitFor(() -> shadowOf(screen).getDialogById(2) != null);
		// Robolectric's removeDialog forgets the dialog without closing it: the screen removed dialog 3.
		assertNull(shadowOf(screen).getDialogById(3));
		return shadowOf(screen).getDialogById(2);
	}

	/**
	 * A hidden field reads as empty, so a test can expect "" for a field the dialog left out.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		// The transform ignores the descriptor and keeps only the offset. The descriptor the
		// screen opens for the same asset therefore maps to the metadata added below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd(name + "/" + item(0).uri);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signals");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Dialog info = trackInfo(0);
		assertEquals(item(0).title, text(info, R.id.title_text));
		assertEquals("The Tones", text(info, R.id.artist_text));
		assertEquals("Signals", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(item(0).description, text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetSurvivesTurningTheScreenWhileItLoads() throws Exception {
		// An executor that drops every task keeps the info load from finishing, so the screen is
		// recreated while it is still loading.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		assertTrue(choose(rowMenu(0), 6));
		controller.recreate();
		screen = controller.get();
		// The platform shows a dialog that was open again when it restores the screen; Robolectric does not.
		screen.showDialog(3);
		services.run();
		// The test passes once the restored screen dismisses dialog 3 on its own.
		waitFor(() -> shadowOf(screen).getDialogById(3) == null);
	}

	@Test
	public void trackInfoShowsTheRemoteTracksTags() throws Exception {
		int remote = rowOf(AudioItem.Type.REMOTE);
		// Metadata for a remote track is keyed by its URI string, not by a descriptor.
		ShadowMediaMetadataRetriever.addMetadata(item(remote).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Tones");
		assertEquals("Far Tones", text(trackInfo(remote), R.id.artist_text));
	}

	@Test
	public void trackInfoShowsTheLiveStreamsListeners() throws Exception {
		int stream = rowOf(AudioItem.Type.STREAM);
		Dialog info = trackInfo(stream);
		String newLine = System.getProperty("line.separator");
		// The title field joins the track title and the stream's current song with two line
		// separators.
		assertEquals(item(stream).title + newLine + newLine + "Evening Song", text(info, R.id.title_text));
		String stats = text(info, R.id.shoutcast_text);
		// The statistics text has to include both the listener counts, 3 and 5, and the bitrate of
		// 128.
		assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
		assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoOfTheStreamWithTheServerDownStillCloses() throws Exception {
		// With the server stopped, the dialog still appears: the title has no song line, and the
		// statistics field is hidden or empty.
		TestServer.stop();
		int stream = rowOf(AudioItem.Type.STREAM);
		Dialog info = trackInfo(stream);
		assertEquals(item(stream).title, text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
	}

	@Test
	public void anAssetBecomesTheRingtoneThenTheAlarmAfterThePermissionSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) services.app.getSystemService(Context.APP_OPS_SERVICE);
		// The write-settings op is set to errored and storage permission is denied, so group 1 on
		// row 0 has to pass through both permission steps.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), services.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(services.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(choose(rowMenu(0), 1));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
		((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Services.idle();
		// The positive button starts the system write-settings screen for a result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), services.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Allowing the op and returning RESULT_OK moves on to the runtime request for storage.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The test delivers the grant by hand with request code 1.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		services.run();
		// Once done, a default ringtone is set and the asset is copied under its own name into the
		// public ringtones folder.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(services.app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), item(0).uri).exists());

		// Both permissions are now held, so group 3 on row 1 sets the alarm straight away.
		assertTrue(choose(rowMenu(1), 3));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(services.app, RingtoneManager.TYPE_ALARM));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), item(1).uri).exists());
	}

	@Test
	public void aLiveStreamIsNotMadeARingtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// On a stream row, the same group 1 ends in the unable_to_set_live_stream toast that names
		// the ringtone.
		assertTrue(choose(rowMenu(rowOf(AudioItem.Type.STREAM)), 1));
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshAddsTheFeedsEpisodesWhichAreSavedAndLoadedOnRestart() throws Exception {
		// Refresh appends the feed's episodes, ending with Second episode, and writes
		// name_playlist.json.
		menu(R.id.refresh);
		assertEquals("Second episode", item(rows() - 1).title);
		assertTrue(services.app.getFileStreamPath(name + "_playlist.json").exists());
		// Stopping the server first shows that the reopened list comes from the saved file rather
		// than from the feed.
		TestServer.stop();
		screen = open(); // within a day: loaded from the file
		assertEquals("Second episode", item(rows() - 1).title);
	}

	@Test
	public void refreshWithTheServerDownKeepsTheAssetTracks() throws Exception {
		TestServer.stop();
		// With the feed unreachable, the asset rows stay at the top and the stream stays last.
		menu(R.id.refresh);
		assertEquals(AudioItem.Type.ASSET, item(0).type);
		assertEquals(AudioItem.Type.ASSET, item(1).type);
		assertEquals(AudioItem.Type.STREAM, item(rows() - 1).type);
	}
}
