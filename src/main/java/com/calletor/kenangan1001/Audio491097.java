/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, drives a bound
 * AudioService with action intents, and mirrors the service's state in the play and pause buttons,
 * seek bar, time labels and title line. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded, expanded and saved by Audio491097_PlaylistManager, which
 * replies with local broadcasts that PlaylistManagerReceiver turns into a new adapter and a
 * hand-off to the service. onStart binds the playback and cache services and registers the
 * receivers, and onStop unbinds and unregisters them again. A background CacheSyncTask brings the
 * cache service's records in line with the files on disk and with what is playing. Row context
 * menus set a track as a ringtone, notification or alarm sound once the write-settings and storage
 * permissions are granted, share a track, or fetch track info for a dialog whose contents are
 * carried across recreation in the saved instance state.
 */
package com.calletor.kenangan1001;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, row taps and row context menus, so
 * refreshPlaylistAdapter passes this three times to PlaylistAdapter.
 */
public class Audio491097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * One checker shared by every instance; isParentReachable asks it about this activity with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The one file name passed to the playlist manager for load, save and expand, and inside the
	 * reload intent built for a download, so all of them work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio491097_playlist.json";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
	 * side must be changed on the other, or the restored value silently falls back to null, false
	 * or 0.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * The first three keys go to the activity's own getPreferences file through savePlaybackState;
	 * the two mode keys live in the separate file that getPrefs opens, so the two groups never
	 * collide.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF =	"playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	private static final String TAG = "Audio491097";

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it on every show.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Sound-type codes for setTrackAsSound, also used as the storage permission request codes.
	 * Their values 1, 2 and 3 equal the ringtone, notification and alarm menu group ids, which is
	 * what lets requestWriteSettingsPermission store a group id that onActivityResult later hands
	 * to setTrackAsSound unchanged.
	 */
	private static final int RINGTONE_RANDOM = 1;
	private static final int NOTIFICATION_RANDOM = 2;
	private static final int ALARM_RANDOM = 3;
	/**
	 * Context menu group ids: the group id selects the action and the item id carries the row
	 * position, as read back in onContextItemSelected.
	 */
	private static final int RINGTONE_CONTEXT_MENU_ID = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_ID = 2;
	private static final int ALARM_CONTEXT_MENU_ID = 3;
	private static final int SHARE_CONTEXT_MENU_ID = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;
	private static final int PLAY_CONTEXT_MENU_ID = 14;
	private static final int DOWNLOAD_CONTEXT_MENU_ID = 11;
	private static final int QUEUE_DOWNLOAD_CONTEXT_MENU_ID = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ID = 13;
	private static final int DELETE_FROM_CACHE_CONTEXT_MENU_ID = 19;
	private static final int PLAY_RANDOM_CONTEXT_MENU_ID = 15;
	private static final int PLAY_PAUSE_CONTEXT_MENU_ID = 16;
	private static final int STOP_CONTEXT_MENU_ID = 17;
	private static final int REWIND_CONTEXT_MENU_ID = 18;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound assignment.
	 */
	private static final int REQUEST_SHOW_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Both fields are -1 when no permission flow is pending; otherwise they hold the sound type
	 * and the row to apply once the dialog, the system screen or the permission result comes back.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private	PlaylistManagerReceiver playlistReceiver;
	private	SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed once by the service connection or by refreshPlaylistAdapter and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; cleared as soon as an
	 * autoplay attempt has been made.
	 */
	private	boolean shouldAutoPlay;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheBinding cacheBinding;
	/**
	 * Set before bindService so that onStop unbinds even when onServiceConnected has not yet
	 * arrived, and so onStart does not bind a second time meanwhile.
	 */
	private boolean bindRequested = false;
	private	boolean serviceBound = false, cacheServiceBound;
	private PlayerType audioSourceType = PlayerType.STREAM;
	private boolean configChanging, playlistExpandable;
	private MenuItem refreshMenuItem;
	private String statusText;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Which visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkOn = false;
	private static boolean autoSaveEnabled = true;
	/**
	 * At most one sync runs; startCacheSync cancels the previous task before starting a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

	// Blinks the current time while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips the time label: blinkOn starts false, so the first tick hides the
			// label, the second shows it, and so on until stopTitleBlink makes it visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * -1 means not yet chosen; onCreate fills it from AppNames.getDefaultId, and it is later
	 * passed to AppNames.getName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * startProgressWhenReady remembers a refresh spinner request made before the options menu
	 * exists; needRefreshAction decides whether the refresh item is kept in the menu at all. Both
	 * survive recreation through the saved state.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Connection to the playback service; on connect it shares playlists with the service and
     * spends any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; everything else in the activity
			// reaches the player through this field.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refresh the controls right away so they show the service's state rather than the
			// reset state set in onStart.
			updatePlayerUi();
			// A service already paused on this playlist resumes the blinking time label, the same
			// cue the Paused broadcast gives.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Update playlist from the service when available
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds this playlist, the activity adopts the
					// service's object so both sides share one current index and order, and the
					// adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No playlist or empty playlist, set it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay requests are consumed once. A track index from the launching intent
				// wins over playing from the top, and both flags are cleared so a later rebind
				// does not play again.
				// A track starts only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack=3 while the service is stopped, track 3
				// plays; if the service is playing this list already nothing starts, yet the
				// request is still cleared. While the playlist is still loading, playlist is null,
				// this block is skipped and the request waits for refreshPlaylistAdapter.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (canAutoPlay)
						playTrackAt(0);
					shouldAutoPlay = false;
				}
			}
			// Indicators are drawn from the stored modes, not from the service, so they match the
			// menu check marks.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; the sync task and the context-menu cache actions use
	 * cacheService directly when it is set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Select the shared cache file first, then pass the screen-named file built from TAG
			// to mergeAndDeleteCache.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache(TAG + "_cache.dat");
				// The sync needs cacheService, so it is first started here rather than in onStart.
				startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Builds the screen: wires the control buttons, sets up the list, restores dialog and refresh
	 * state, reads the autoplay extras, and either builds the playlist at once or asks the
	 * playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio491097_activity_title);

		// If the included layout has a ViewStub, the playback controls layout is specified here
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) leaves the inflated layout's own root id in place.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control may be absent from the layout, so every lookup is null-checked and a
		// missing button is simply not wired.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Create and set a LayoutManager for the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size
        recyclerView.setHasFixedSize(true);
        // A vertical linear layout manager; savePlaybackState and refreshPlaylistAdapter use it to
        // save and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// themeColor keeps its -1 sentinel until this point, so the default is looked up only once
		// per instance.
		if (themeColor == -1) {
			themeColor = AppNames.getDefaultId(this);
		}

        boolean recyclerViewReadyForAdapter = true;
		boolean displayingTrackInfo = false;
		// Restores the track-info dialog contents, the title text and the refresh state; a
		// non-null pending item means a track-info fetch was running and will be restarted when
		// the progress dialog is prepared again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			displayingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				displayingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The restored title is shown at once so the line does not flash the default text
			// before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Intent extras are read on every creation, but only the autoplay index survives into
		// later logic; fromNotification only affects shouldAutoPlay.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: first launch from the launcher gives true; rotation (saved state present) or
		// opening from the notification gives false, so playback is never restarted by those.
		shouldAutoPlay = ((savedInstanceState == null) && (!fromNotification));

		// Three paths: an expandable list is loaded asynchronously, a fixed list is built
		// synchronously here, and if the manager is already busy the activity waits for its
		// broadcast.
		if (!Audio491097_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio491097_track_types, R.array.Audio491097_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being shown
				long maxAge = ((!showingTrackInfo) && (!displayingTrackInfo)) ? 86400000L : 0L;
				// The list is filled later by PlaylistManagerReceiver, which is why the adapter is
				// not set below on this path.
				loadPlaylist(maxAge);
				recyclerViewReadyForAdapter = false;
			} else {
				// Builds the playlist from the four parallel resource arrays with the stored
				// shuffle and repeat modes; the key and owner class name identify it for
				// isSamePlaylist checks against the service.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistKey = "Audio491097/playlist_904866_781143_491097";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Audio491097_track_files, R.array.Audio491097_track_titles, R.array.Audio491097_track_descriptions, R.array.Audio491097_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
			}
		} else {
			// A recreated activity keeps the restored flags; only a fresh start works them out
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio491097_track_types, R.array.Audio491097_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The manager is already working on the playlist; its receiver sets the adapter
			recyclerViewReadyForAdapter = false;
			// Shows the spinner only while expanding; during a plain load the spinner stays off.
			if (Audio491097_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Only the synchronous path has a playlist now; the other paths set the adapter from the
		// playlist broadcast.
		if (recyclerViewReadyForAdapter) {
			refreshPlaylistAdapter();
		}

        // allow changing the media volume with the +/- keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colors from the toolbar theme attribute until
		// onToolbarSwatchReady supplies a real color.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		// The layout that holds the list, the controls stub and the ad container.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Collapses the refresh action view and drops any deferred start, so a spinner requested
	 * before the menu existed does not appear after the work is done.
	 */
	private void stopRefreshProgress()
	{
        MenuItem r = refreshMenuItem;
		if (r != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(r);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If the menu item exists the action view is expanded now; otherwise the request is kept in
	 * startProgressWhenReady and onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshProgress()
	{
        MenuItem r = refreshMenuItem;
		if (r != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(r);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	public void	onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Redraws seek bar, times, title and buttons from the service; with no service, or when the
	 * service plays another playlist, the controls are reset to zero and "no track".
	 */
	private void updatePlayerUi()
	{
		// Looked up each time because onStop clears seekBar, and without a seek bar nothing else
		// is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Another screen's playlist may be playing; this screen then shows an idle player and
		// refreshes its rows so no row looks active.
		if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		// update the current time display and restart the updater if still playing
		if (audioService.hasTrack()) {
			// Set the seekbar max for the new track
			seekBar.setMax(audioService.getDuration());
			// The service title replaces the line only when nothing useful is shown, so an error
			// or now-playing text set by a broadcast is not overwritten.
			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTrackTitle());
			}

			// getPosition returns -1 when no position is known; that is shown as 0 and "0:00".
			int progress = audioService.getPosition();
			String time;
			if (progress != -1) {
				seekBar.setProgress(progress);
				time = TimeFormatter.format(progress);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTimeText(time);
			int d = audioService.getDuration();
			setTotalTimeText(d != -1 ? TimeFormatter.format(d) : "0:00");

			// start playback progress animation when playing
			if (audioService.isPlaying()) {
				// Starts the once-per-second poll; progressUpdater reposts itself only while the
				// service keeps playing.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
            seekBar.setProgress(0);
        }
        // A fresh listener is installed on every refresh; it seeks only when this playlist is the
        // one playing, otherwise a drag only changes the time text.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null)) {
                    // User-initiated, set to the audio service
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

		// Last, so the play and pause buttons follow the service state after the seek bar is set
		// up.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Polls the service position every 1000 ms and stops rescheduling once playback stops or
	 * pauses.
	 */
	private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int progress = audioService.getPosition();
			seekBar.setProgress(progress);
			if (progress != -1) {
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				setCurrentTimeText("0:00");
			}

			// keep updating while playing
			if (audioService.isPlaying()) {
				// Posting on the seek bar ties the poll to the view; once onStop clears seekBar
				// the next run returns without reposting.
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Pause is shown only when the service is playing and it plays this playlist; in every other
	 * case play is shown, so exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Routes button taps: transport buttons send action intents to the service, while prev and
	 * next only move the local selection when another playlist (or none) is playing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
        Intent intent;
		final int id = v.getId();

		// The service is given this playlist before the play intent, which carries the current
		// index (0 without a playlist) so playback starts at the selected row.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
			if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
			if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
			// Example: another screen plays, the user taps prev here; playlist.previous() moves
			// this list's selection and the rows are redrawn, but no audio starts.
			if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes; any mode other than SEQUENTIAL counts as on, so the
			// next tap turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

    /**
     * The track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it; the progress dialog cancels the running fetch when dismissed with back.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
        switch (id) {
			case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog supplies its own container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK or cancel means the saved state no longer
                            // asks for the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            // Indeterminate because the fetch tasks report no progress, only a final result.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the task is still running, cancel it
                        if (trackInfoTask != null) {
                            // The task is cancelled and all pending state cleared; removeDialog
                            // makes the next request build a fresh dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }

			default:
				return super.onCreateDialog(id);
        }
	}

	/**
	 * Returns "audio_event": "Audio" lowercased to "audio" plus "_event".
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * The view is looked up lazily and cached; a layout without the view makes this a no-op.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
		if (currentTimeView != null){
            currentTimeView.setText(time);
        }
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null){
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
		if (totalTimeView != null){
            totalTimeView.setText(time);
        }
	}

	/**
	 * statusText is updated even when the view is missing, because updatePlayerUi and the saved
	 * state read it.
	 */
	private void setTrackTitle(String track) {
		statusText = track;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, then the device check; each failure shows a toast and stops. On success the item,
     * the playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtoneService(final int trackIndex, final int type) {
        // Have a storage medium that can be written to?
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null) {
			// An index out of range is turned into a null item so it takes the same "could not get
			// item" path as a missing item.
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			} else {
				item = null;
			}
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't use stream as a ringtone, notification or alarm sound
		if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are only set on devices with phone support
        if (!isWifiOnly() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The folder is sent with the item, so the service can resolve asset tracks relative to
        // the playlist folder.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

	/**
	 * Runs off the UI thread and corrects cache records for every track of this playlist: download
	 * flags are checked against files on disk, queued downloads are resubmitted, and PLAYING,
	 * STREAMING and PAUSED statuses follow the service. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio491097 activity;

		@Override
		protected final Object doInBackground(final Object[] notUsed)
		{
            // Snapshots the playlist and service once, so later reassignment on the UI thread does
            // not switch lists mid-loop.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
			if ((playlist != null) && (activity.cacheService != null)) {
			    // With caching disabled fileExists stays false below, so every downloaded record
			    // is marked not downloaded.
			    boolean updateCacheEnabled = CachePreferences.isCacheEnabled();
			    boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null) {
					// A list played by another screen uses AudioItem.empty() as its current track,
					// so the status updates at the end of the loop do not touch this playlist.
					boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int c = playlist.size();
					for (int i = 0; i < c; ++i) {
						// Checked per item so that startCacheSync or onStop can stop a long loop
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String cacheKey = item.uri;
						boolean currentTrackItem = item.matches(currentTrack);

						// Records are keyed by the item's uri; tracks with no record skip the
						// cache checks but may still get the current-track status below.
						if (activity.cacheService.hasItem(cacheKey)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
							// Example: a record marked downloaded whose file was deleted is
							// flipped to not downloaded and counted as a change.
							if (cacheItem.downloaded) {
								// Verify the cached file still exists
								boolean fileExists = false;
								if (updateCacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
									if (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
									    fileExists = true;
	                                }
								}
								if (!fileExists) {
									activity.cacheService.setItemDownloaded(cacheKey, false);
									cacheChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Verify the cached file still exists
								boolean fileExists = false;
								if (updateCacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
									if (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
									    fileExists = true;
	                                }
								}
								// A record in state DOWNLOADED without the flag is either
								// confirmed (file present) or reset to NONE; cacheChanged is set
								// either way.
								if (fileExists) {
									activity.cacheService.setItemDownloaded(cacheKey, true);
								} else {
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}

							// Queue any queued downloads
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED records are resubmitted only when automatic download is on
							// and the item is cacheable and not a live stream.
							if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								// Clean up abandoned cache statuses
								if ((!playingCurrent) || (!currentTrackItem)) {
									// Runs only when this record is not the current track of a
									// list that this playlist is playing, so a status left by an
									// earlier session is reset.
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// Update the current playing track status, if applicable
						if (playingCurrent && currentTrackItem) {
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped service leaves it
							// unchanged.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
								}
								cacheChanged = true;
							} else if (audioService.isPaused()) {
								activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a bound player only file checks apply: a downloaded record with its
					// file, or a record that is neither downloaded nor in state DOWNLOADED, is
					// left alone and does not count as a change.
					int c = playlist.size();
					for (int i = 0; i < c; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String cacheKey = item.uri;
						if (!activity.cacheService.hasItem(cacheKey)) {
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
						boolean fileExists = false;
						if (updateCacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
							if (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
								fileExists = true;
							}
						}
						if (cacheItem.downloaded) {
							if (fileExists) {
								continue;
							}
							activity.cacheService.setItemDownloaded(cacheKey, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (fileExists) {
								activity.cacheService.setItemDownloaded(cacheKey, true);
							} else {
								activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
							}
						}
						cacheChanged = true;
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed into a Boolean, which onPostExecute unboxes on the UI thread.
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
            // The rows are redrawn only for a sync that changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * State of the track-info feature: the running task, the dialog's fields and scroll offset,
	 * and the item being fetched; all but the task are saved and restored across recreation.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Compared against item uris in isDifferentFromLast; volatile so a value written off the UI
	 * thread is seen here.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * Non-null while a fetch is pending; onCreate restores it so the progress dialog restarts the
	 * fetch after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch that will fill them;
	 * the progress dialog starts a new fetch on each prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled until showTrackInfo has set the fields and raised the flag.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            // Title
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the "no title" string, so the title row is never blank.
            if (titleText != null) {
                String ti;
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    ti = trackInfoTitle;
                } else {
                    ti = getString(R.string.track_has_no_title);
                }
                titleText.setText(ti);
            }
            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field has a heading, a divider line and a text; all three are shown
            // together when the value is non-empty and hidden with GONE otherwise, so an empty
            // section takes no space.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            // Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied only when a description is shown, since that is
                    // the long field that scrolls.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout, when the scroll view knows
                        // its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
			// A missing item (for example a restored dialog with no pending item) posts the error
			// runnable instead of starting a fetch.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio491097_TrackInfoError(this));
				}
				return;
			}
			if (item.type.isLiveStream()) {
				// Live stream
				if (isDifferentFromLast(item.uri)) {
					// A live stream is queried with StreamInfoTask; a uri equal to lastBadHtml
					// skips the query and opens the dialog with empty metadata.
					pendingTrackInfoItem = item;
					StreamInfoTask task = new StreamInfoTask(new Audio491097_StreamInfoCallback(this, item));
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}
				// TrackMetadata.empty() makes showTrackInfo take its plain title-only branch.
				showTrackInfo(item, TrackMetadata.empty());
				return;
			}
			pendingTrackInfoItem = item;
			// Local asset and remote files share one callback type; only the task that reads the
			// metadata differs.
			TrackInfoCallback looper = new Audio491097_TrackInfoCallback(this, item);
			if (item.isAsset()) {
                // Asset
                AssetInfoTask task = new AssetInfoTask(looper);
                trackInfoTask = task;
                try {
                    // The asset path is the playlist folder joined to the uri: folder "audio" and
                    // uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
                    String filename = item.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    String path;
                    if ((folder != null) && !"".equals(folder)) {
                        path = folder + "/" + filename;
                    } else {
                        path = filename;
                    }
                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    return;
                } catch (IOException e) {
                    // When the asset cannot be opened the fetch is dropped and the fallback
                    // runnable is posted with the item.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Audio491097_TrackInfoFallback(this, item));
                    }
                    return;
                }
            }
            // Remote file
            RemoteInfoTask task = new RemoteInfoTask(looper);
            // Anything neither live nor an asset is read as a remote file from its uri.
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
        }
	}

	/** Forgets the running track-info request and its item. */
	void cancelTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** The info dialog is made anew for the new track. */
	void prepareTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Turns a finished fetch into the info dialog: pending state is cleared at once, and the
	 * dialog work is posted to the UI-thread handler so this may be called from any thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Cleared before posting so a second result for the same request finds nothing pending.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
			public void run()
			{
				// The progress dialog is removed first so both dialogs are never shown together.
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				String detailedMetadata;
				String title;
				// Full metadata only when metadata is not the object that TrackMetadata.empty()
				// returns; otherwise only the title and description are shown.
				if ((metadata != null) && (metadata != TrackMetadata.empty())) {
					final String crlf = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune".
						title = item.title + crlf + crlf + metadata.getSongTitle();
					} else {
						title = item.title;
					}
					// A non-zero online value picks the online status text; the listener counts
					// and bitrate follow on separate lines.
					int statusId = (metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
					detailedMetadata = new StringBuilder()
							.append(getString(statusId)).append(crlf)
							.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(crlf)
							.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(crlf)
							.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(crlf)
							.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
							.toString();
				} else {
					// Default behavior - show the stream URL
					title = item.title;
					detailedMetadata = "";
				}
				// Populate the fields used by onPrepareDialog()
				Audio491097.this.trackInfoTitle = title;
				// The stream metadata goes into the shoutcast section, and artist, album and year
				// are blanked so their sections are hidden.
				Audio491097.this.trackInfoShoutcast = detailedMetadata;
				Audio491097.this.trackInfoArtist = "";
				Audio491097.this.trackInfoAlbum = "";
				Audio491097.this.trackInfoYear = "";
				Audio491097.this.trackInfoDescription = item.description;
				Audio491097.this.trackInfoScrollY = 0;
				Audio491097.this.showingTrackInfo = true;

				// showDialog leads to onPrepareDialog, which reads the fields set just above.
				showDialog(TRACK_INFO_DIALOG);

				isDifferentFromLast(item.uri);
			}
        });
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean	isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean	isParentReachable()
	{
		// The parent is reachable only when the shared checker confirms it for this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio491097_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service plays this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Checked first so a list playing from another screen never changes this screen's
			// title, buttons or seek bar.
			if (!isPlayingCurrentPlaylist()) {
				// Don't mess with it if this playlist isn't the one being played
				return;
			}
			if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                // Playback stopped, paused, started or resumed.
                final String stateName = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
				intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name, so the STATE extra must hold an
				// exact PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// While preparing, the new track's title is shown, pause is displayed, any
					// blink stops and the position resets to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						break;

					// The seek bar is looked up again because onStop may have cleared it; a real
					// title is blanked, while "no track" is kept.
					case Stopped:
						if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Pause only switches the button and starts the blink; the title and position
					// stay as they were.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so the active-track marker follows playback.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while no seek bar is attached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes "no track"; a non-empty one arriving after the
				// service stopped blanks the line instead of showing stale text.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						   (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
                setTrackTitle(nowPlaying);
			} else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title line.
				String errorText = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
		}
	}

	/**
	 * On any cache broadcast the rows are redrawn, and for all but status changes a new sync is
	 * started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// The sync sets statuses itself, so a status change doesn't start another one.
			if (!intent.getAction().endsWith("STATUS_CHANGE")) {
				startCacheSync();
			}
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;

	/** Brings the cache records of this screen's tracks in line with the files and the player. */
	private void startCacheSync() {
		// Cancelling the old task before starting a new one keeps a single sync running against
		// the shared cache records.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

    /**
     * Cancels any running track-info fetch and drops the service reference, so late callbacks see
     * no pending work.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the cache and playback services and registers the four receivers; each step is guarded
     * so a second onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart()
	{
		super.onStart();
		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind is tried again on the
			// next onStart.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			// The intent filter comes from AudioCacheService.screenBroadcasts().
			localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
		}

		audioSourceType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first is still pending; onServiceConnected
		// sets serviceBound when it completes.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The bind intent carries the START action and player type 0.
			Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// The filter lists the broadcast actions that AudioServiceReceiver compares against.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		// The filter holds the manager's five broadcast actions that PlaylistManagerReceiver
		// tests.
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

		// Draws the controls from whatever service reference is held; a fresh bind refreshes them
		// again on connect.
		updatePlayerUi();

	} // onStart()

	/**
	 * When an expandable list comes back to the foreground, the manager's stored status decides
	 * the action: EXPANDED expands again, SAVED reloads the file with a one-day limit, any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio491097_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 means no menu color was found; the controls bar keeps its background and only the theme
	 * colors are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int menuColor, final int themeColor)
	{

		if (menuColor != -1) {
			toolbarColor = menuColor;

		   	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(themeColor);
	}

	/**
	 * Chooses the primary color (from the toolbar theme when themeColor is -1, otherwise the given
	 * color) and a secondary color derived from it, then tints the controls: primary for transport
	 * buttons, title and times, secondary for the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int themeColor)
	{
		if (themeColor == -1) {
			int t = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (t != 0) {
				Context c = ThemeUtils.createThemedContext(this, t);
				primaryColor = ThemeUtils.getPrimaryColor(c);
			}
		} else {
			primaryColor = themeColor;
		}
		// Secondary starts equal to primary and is only changed when the toolbar theme attribute
		// exists.
		secondaryColor = primaryColor;
		int t = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (t != 0) {
			Context c = ThemeUtils.createThemedContext(this, t);
			secondaryColor = ThemeUtils.getSecondaryColor(c, primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
	}

    /**
     * On Android 6.0 and later the write-settings grant must be checked; older versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending sound type and row, then asks the user to open the system write-settings
     * screen; declining or cancelling clears both back to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back through onActivityResult with
                        // REQUEST_SHOW_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                        startActivityForResult(intent, REQUEST_SHOW_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener handles OK and cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Keeps or removes the share and refresh items from the shown flags; the refresh item is
	 * remembered so the spinner can be driven from other methods.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
        int menuId = R.menu.audio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A deferred spinner request from before the menu existed is honoured here, once the item
        // can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Start refresh progress once the menu item is ready
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu are handed to the base class's own overload with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean isWifiOnly()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Builds a row's context menu: each entry has the action as group id and the row position as
     * item id. Example: a long press on row 5 adds (6, 5) for track info and (2, 5) for the
     * notification sound, which onContextItemSelected reads back as action 6 or 2 on position 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isWifiOnly()) {
                menu.add(RINGTONE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the row and, when the service is known, hands it this playlist and starts the track;
     * a row missing from the adapter stops before anything is sent.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null) {
            // The selection moves even when the adapter has no such row and the method then
            // returns early.
            playlist.setCurrentIndex(index);
        }
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter rather than the playlist, so a tap on a row not yet
        // shown plays nothing.
        AudioItem item = (a != null) ? (AudioItem)a.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next title update look the view up again.
            trackTitleView = null;
            // Unbound means onServiceConnected will refresh the controls; when bound they are
            // refreshed here directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True only when a service and a playlist exist and isSamePlaylist reports the service holds
     * this screen's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Shuffle on tints the icon with the primary color; off resets the drawable and uses the
     * secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon, told apart by
     * secondary versus primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mode preferences live in a shared file under a fixed name, so every screen that uses this
     * name sees the same shuffle and repeat choice.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws on a stored name that is not
     * a RepeatMode. The playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Dispatches context actions by group id with the row position from the item id. A disabled
     * action breaks out of the switch and still returns true, so the base class does not see it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RINGTONE_CONTEXT_MENU_ID:
                // Check to see if ringtone menu item is disabled
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Without the write-settings grant the request is parked in the pending fields and
                // resumed from onActivityResult; the sound codes 1, 2 and 3 match the group ids
                // for that reason.
                if (canWriteSettings()) {
                    setTrackAsSound(1, position);
                } else {
                    requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU_ID, position);
                }
                return true;

            case NOTIFICATION_CONTEXT_MENU_ID:
                // Check to see if notification menu item is disabled
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setTrackAsSound(2, position);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU_ID, position);
                }
                return true;

            case ALARM_CONTEXT_MENU_ID:
                // Check to see if alarm menu item is disabled
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setTrackAsSound(3, position);
                } else {
                    requestWriteSettingsPermission(ALARM_CONTEXT_MENU_ID, position);
                }
                return true;

            // Shares describeTrack's text for the row; a result of length zero falls back to
            // "listening to" the app name.
            case SHARE_CONTEXT_MENU_ID: {
                // Check to see if share menu item is disabled
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        String sharedText = describeTrack(ai);
                        if (sharedText.length() == 0) {
                            sharedText = getString(R.string.listening_to, AppNames.getName(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }

            // Opening the progress dialog starts the fetch in onPrepareDialog for the stored
            // pending item.
            case TRACK_INFO_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingTrackInfoItem = ai;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Both play actions start the row at once with playTrackAt.
            case PLAY_CONTEXT_MENU_ID:
            case PLAY_RANDOM_CONTEXT_MENU_ID:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; otherwise they fall through to the final return true without sending
            // anything.
            case PLAY_PAUSE_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case STOP_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Rewinding the playing track seeks to 0 and clears its saved progress; for any other
            // row only the saved progress in the cache service is cleared.
            case REWIND_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloads the row and plays it when done: a pending intent for the PLAY action
            // carries the index, playlist id, title and a nested pending intent that reloads the
            // saved playlist, and the cache service fires it after the download.
            case DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes.next(),
                        // so the play and load intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String downloadingTitle = ai.title;
                        Intent intent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", position);
                        intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            intent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX", Audio491097_PlaylistManager.getActionPrefix());
                        if ((downloadingTitle != null) && (!downloadingTitle.isEmpty())) {
                            intent.putExtra("com.calletor.kenangan1001.extra.TITLE", downloadingTitle);
                        }
                        Intent loadIntent = Audio491097_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service when available; otherwise the download is
                        // sent as a DOWNLOAD intent with the same autoplay pending intent.
                        if (cacheService != null) {
                            cacheService.download(ai.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues without playing; with no bound cache service the DOWNLOAD intent is sent with
            // AUTOPLAY false.
            case QUEUE_DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(ai.uri);
                            return true;
                        } else {
                            Intent queueIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", ai.uri);
                            queueIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            return true;
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service or, when unbound, through a
            // DELETE intent.
            case DELETE_FROM_CACHE_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(ai.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", ai.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it the action falls through with no
            // effect.
            case CANCEL_DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch end here, so every known group reports the event as
        // handled.
        return true;
    }

    /**
     * Resumes the parked sound assignment when the storage permission was granted; the request
     * code is the sound type that setTrackAsSound used, so it maps straight to a RingtoneManager
     * type.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_RANDOM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_RANDOM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_RANDOM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared whatever the outcome, so a later request starts clean.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the options menu; items that set processed to false are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        boolean processed = true;
        switch (id) {
            case R.id.refresh:
                // The scroll position and playback state are saved before re-expanding, so
                // refreshPlaylistAdapter can return the list to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle choices are applied here and still passed on to the base class.
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            // This item always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Prefers the service's current title and, for remote items, its uri; without a
            // service track it describes this playlist's current item, and an empty result falls
            // back to "listening to" the app name.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: title "Song" from a remote item at uri U gives the "listening to"
                    // text for "Song", then a space, then U.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // describeTrack handles a null current item by describing an empty track.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            default:
                processed = false;
                break;
        }

        if (processed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an empty expander with this screen's key, source and modes, hands it to the manager
     * through setLoadedPlaylist, then asks the manager to fill it from the resource arrays and
     * save it; PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio491097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio491097/playlist_904866_781143_491097";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist goes to the manager before the intent is sent.
        Audio491097_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491097_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491097_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491097_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491097_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the EXPANDED branch of the receiver does not
        // call savePlaylist itself.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state and current index in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        // commit writes synchronously, so the values are on disk before the caller moves on.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_PREF, index);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The playlist object is handed over statically and the intent only names the file; the
     * manager saves whatever setLoadedPlaylist last received.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio491097.PlaylistManager.action.SAVE", null, this, Audio491097_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio491097_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, accepting it only if it is no older than maxAge
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio491097.PlaylistManager.action.LOAD", null, this, Audio491097_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reuses one Toast so rapid mode toggles replace the shown text instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it is not already in this playlist's
                // order, which avoids a second shuffle when both hold orders that hasSameOrder
                // treats as equal.
                if ((playlist == null) || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode turns back into the mode with valueOf.
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same scheme as setShuffleMode for the repeat mode, except that the service takes the mode
     * through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stopping the blink can leave the label hidden, so it is made visible explicitly; without a
     * time view nothing is stopped.
     */
    private void stopTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

	}

    /**
     * Negative positions are ignored, so an invalid row index never reaches playTrackAt.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies a sound once the storage permission is granted; otherwise it asks for it, with the
     * sound type as the request code and the row kept in pendingTrackIndex for
     * onRequestPermissionsResult.
     */
    private void setTrackAsSound(int soundType, final int trackIndex)
    {
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        // Example: soundType 2 for row 7 without storage permission requests it with code 2; a
        // grant later runs startSetRingtoneService(7, TYPE_NOTIFICATION).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a confirm dialog comes first and OK then
            // requests with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio491097.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            return;
        }

        // Codes other than 1, 2 and 3 do nothing but still clear the pending fields below.
        switch (soundType) {
            case RINGTONE_RANDOM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_RANDOM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_RANDOM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, a granted permission resumes the parked sound assignment
     * through setTrackAsSound, which may still ask for the storage permission; a refusal clears
     * the pending fields.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
	{
		switch (requestCode) {
            case REQUEST_SHOW_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both fields must be set, so a return from the screen with nothing pending
                    // does nothing.
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setTrackAsSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Builds the share text. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)"; a remote item then adds a space and its uri. With no title only the uri
     * is used, and the result is always wrapped in the "listening to" string.
     */
    private String describeTrack(final AudioItem item)
    {
        String trackInfo = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                trackInfo = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // Only a titled track gets the uri appended here; an untitled one already used its
                // uri as the whole text.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether a live stream's info is fetched.
     */
    private boolean isDifferentFromLast(final String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces this screen's playlist,
     * keeps the stored modes, is matched to the service and shown; a missing save triggers an
     * expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced, since afterwards the comparison would
                // use the new list; a service with no playlist counts as playing this one.
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio491097_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded file held, so the indicators
                    // and menus stay consistent.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match up the current item to the new playlist
                    updatePlaylistState(playlist);

                    // Sets or updates the adapter, scrolls to the saved row and may start the
                    // pending autoplay.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A list loaded from file is written back, which refreshes the saved copy the
                    // next load checks against maxAge.
                    savePlaylist();

                    // Only a service that was playing this list, or had none, is given the new
                    // object.
                    if (playingCurrentPlaylist) {
                        // make sure the service picks up the new playlist if we were playing it previously
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this list restarts the blinking time label, as after a
                    // fresh bind.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available
                expandPlaylist();
            } else if ("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio491097_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match up the current item to the new playlist
                    updatePlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        // make sure the service picks up the new playlist if we were playing it previously
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist object was available.
                stopRefreshProgress();
            } else if ("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calletor.kenangan1001.Audio491097.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING needs handling,
                // because the spinner runs only during expansion.
                String error = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Attaches the adapter the first time and swaps the playlist later, scrolls to the saved row,
     * then spends any pending autoplay request once both a playlist and a service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The first adapter gets this activity as click and context-menu listener and the row
        // layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491097));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the row stored by savePlaybackState, 0 when nothing was stored.
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start requested playback
        if ((playlist != null) && (audioService != null)) {
            boolean sameList;
            // Example: AutoPlayTrack=2 with a stopped service plays row 2; with the service paused
            // on another list it also plays; paused or playing on this list it does not, but the
            // index is cleared either way.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and shouldAutoPlay keeps its
                // value.
                if (!shouldAutoPlay) {
                    return;
                }
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            // Both request kinds are spent once a service and playlist were present, so a later
            // refresh cannot start playback again.
            shouldAutoPlay = false;
        }
    }

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Hands the service the new playlist and keeps its current track selected: when the service's
     * list differs from the activity's, the service's current item is looked up in the new list by
     * item and then by uri. A service list that neither matches nor is the same playlist is left
     * alone.
     */
    private void updatePlaylistState(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        // With no service playlist the new list is simply given to the service below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // Both shown callers have already set playlist to newPlaylist, so this compares the
            // service's list with the new one.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Keep the service's current track selected in the new list
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when its item is the service's current item;
                // otherwise the item is searched in the new list, falling back to -1.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not found in the new list leaves its selection unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state so the new list reports the same state as the
            // player.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The service always ends up holding the new list, with its start position reset to 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Saves what onCreate restores; the scroll offset is read live from the info dialog's scroll
     * view so a rotation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate treats its presence as "fetch was
        // running".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(Audio491097.STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Read only while the dialog is showing; otherwise the last stored offset is kept in the
        // field but not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    } // onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * configChanging is set to true here and reset to false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases in reverse what onStart set up: the cache receiver and binding, the sync task, the
     * playback binding and the three receivers; an expandable playlist is saved unless the manager
     * is already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The flag is cleared after unbinding so the next onStart binds again.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

        // Save current playlist whenever it's not being saved in our playlist manager already
        if (playlistExpandable && !Audio491097_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving now keeps the stored file current for the one-day limit used by the next
            // load.
            savePlaylist();
        }

        // Cancelling stops the sync from writing cache records after the cache binding is gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Unbinds even when only the request was made, matching bindRequested's purpose; both
            // flags are reset so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views are looked up again on the next update, and the null seek bar stops the
        // position poll.
        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh progress indicator's not running
        stopRefreshProgress();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry; repeat defaults to
                // the "off" entry unless the mode is ONE_TRACK or ALL_TRACKS.
                int checkedItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                }
                MenuItem checkedMenuItem = shuffleModeSubmenu.findItem(checkedItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedMenuItem = repeatModeSubmenu.findItem(checkedItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}  // class
