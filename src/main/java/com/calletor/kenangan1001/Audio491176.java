/*
 * Shows a list of audio tracks with a footer of playback controls, and drives a bound AudioService
 * for playback and a bound AudioCacheService for cached downloads. The playlist is either built
 * straight from resource arrays or requested from the playlist manager service, which loads a
 * saved copy or expands a new one and answers with local broadcasts; the receivers then replace
 * the playlist, hand it to the player service and refresh the list adapter. Services are bound and
 * receivers registered in onStart and released in onStop, and the player connection reconciles
 * this screen's playlist with the service's before any auto-play. Shuffle and repeat modes persist
 * in shared preferences, while a per-row context menu offers ringtone, share, track info and cache
 * actions.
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

public class Audio491176 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	private static boolean flagEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the string "material".
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * Given to every PlaylistExpander this class builds, both for direct builds and for expansion
	 * through the playlist manager.
	 */
	protected static final String PLAYLIST_KEY = "Audio491176/playlist_904866_781143_491176";
	/**
	 * Sent as the FILENAME extra with every load, save and expand request to the playlist manager,
	 * so all three act on the same stored file.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio491176_playlist.json";

	/**
	 * Read only on a fresh creation (no saved state); holds the index of the track to play once
	 * the player service is connected, or -1 when absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Holds only the repeat and shuffle modes; list position, player state and current track go to
	 * getPreferences(0) instead.
	 */
	private static final String PREFS_NAME = "com.calletor.kenangan1001.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Groups 1 to 3 also serve as permission request codes, so onRequestPermissionsResult maps a
	 * grant straight back to the ringtone type chosen from the menu.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog;
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * waiting ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 0x32;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the largest age of a saved playlist that
	 * loadPlaylist asks the manager to accept.
	 */
	private static final long MILLIS_IN_DAY = 86400000L;

	/**
	 * -1 until onCreate replaces it with AppNames.getDefaultId(this); the stored value is later
	 * passed back to AppNames.getName for the share text.
	 */
	int accentColor = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
	 * restarts and compared with the no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * As set by checkPermissionAndSetRingtone and requestWriteSettingsPermission, pendingIndex
	 * holds the menu group and pendingType the track index of a ringtone action waiting on a
	 * permission; both are -1 when nothing waits.
	 */
	private int pendingIndex = -1;
	private int pendingType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when the player binding connects and cleared in onDestroy; most controls return early or
	 * fall back to local playlist moves while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * Set from the bindService result in onStart and again on connect, cleared on disconnect and
	 * in onStop, so onStart binds only once per start.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync run is kept; startCacheSync cancels the previous run before starting a new
	 * one.
	 */
	private Audio491176.CacheSyncTask refreshTask;
	/**
	 * One Toast is reused so a new message replaces the shown text instead of queuing another
	 * popup.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both start as white with alpha 0xDF (223 of 255); applyThemeColors replaces them from the
	 * toolbar theme or the swatch colour.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * playerBinding marks a bindService call that is still pending, so onStart and playTrack do
	 * not bind twice; onStop clears both flags together.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row context menu
	 * and the share action in the toolbar.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick after being applied, so successive ticks alternate the time view
	 * between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to auto-play, or -1; consumed and reset by onServiceConnected or refreshAdapter,
	 * whichever sees both playlist and service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Player connection: stores the service, refreshes the controls, merges the two playlists and
	 * runs any pending auto-play, then redraws the shuffle and repeat indicators from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder holds the service through serviceRef; the null checks that follow allow
			// for it yielding no service.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			playerBound = true;
			// Controls are refreshed before the playlists are reconciled, so the seek bar and
			// title reflect the service's state as it was on connect.
			updatePlaybackControls();
			/*
			 * The service may already be paused on this playlist,
			 * so start blinking the position display right away.
			 */
			if (audioService != null)
				if (isPlayingThisPlaylist())
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						/*
						 * If the audio service has no playlist, then copy our current playlist
						 * to the service
						 */
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						/*
						 * If our current playlist and the audio service playlist are the same,
						 * use the audio service playlist
						 */
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
					// An explicit track wins over auto-play of the first track. Both flags are
					// cleared so a later reconnect does not start playback again.
					// A track starts only when the service is stopped, or paused on another playlist.
					boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if (autoPlayOnStart) {
						if (canAutoPlay)
							playTrack(0);
						autoPlayOnStart = false;
					}
				}
			}
			// The indicators are read from preferences rather than from either playlist, so they
			// show the last mode the user picked.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			playerBound = false;
		}
	};
	/**
	 * Cache connection: stores the cache service and starts a sync of the cache records once it is
	 * available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			// On every connect the calls run in this order: select the cache file, pass the
			// per-screen cache file to mergeAndDeleteCache, then start the sync.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio491176_cache.dat");
				// The sync task does nothing while cacheService is null, so it is started here
				// once the service is known.
				startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheRefreshTask = null;
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean autoPlayOnStart;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retaining;
	private Playlist playlist;
	private CacheBinding cacheRefreshTask;
	/**
	 * Each tick applies titleBlinkVisible to the elapsed-time view and then flips it, so a paused
	 * track shows a blinking position.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop without explicit removal.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int seekPos = audioService.getPosition();
			// A position of -1 means the service has none; the time text then falls back to 0:00.
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};
	/**
	 * Redraws the list on any cache broadcast and resyncs the cache records for every action
	 * except status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recycler.getAdapter();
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
		if (refreshTask != null) {
			// cancel(true) makes the old run stop at its next isCancelled check in the loop, and
			// its onPostExecute skips the redraw.
			refreshTask.cancel(true);
		}
		refreshTask = new CacheSyncTask();
		// The task reads the playlist, services and helpers through this field, so it must be set
		// before execute.
		refreshTask.activity = this;
		refreshTask.execute();
	}
	/**
	 * Turns player broadcasts into updates of the title, seek bar, time text, play/pause buttons
	 * and blinking, for this screen's playlist only.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			/*
			 * Ignore broadcasts about a playlist other than ours
			 */
			if (!isPlayingThisPlaylist())
				return;
			String text = "";
			if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the name of a PlaybackState constant; valueOf throws
				// when it is missing or unknown.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.calletor.kenangan1001.extra.STATE"));
				intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				switch (playbackState) {
					// A new track is starting: the title comes from the service, the pause button
					// shows and the position resets to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Paused keeps the position but makes it blink so the state is visible without
					// the play icon alone.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the no_track text, so that
						// message is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				// Row icons depend on the playback state, so every state change redraws the list.
				RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			} else
			if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else
			if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track; a non-empty text while the service is
				// stopped becomes "" unless the title already shows no_track, matching the Stopped
				// branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else
			if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
				// Errors replace the title only when the broadcast carries a message.
				text = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	/**
	 * Registered in onStart for the two ringtone service results; both branches leave the screen
	 * unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
	 * failed load starts an expansion, and errors end the refresh spinner only for expansion
	 * failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isRunning is true when a service exists and either has no playlist or holds the
				// same playlist as the old local one; it decides below whether the service is
				// handed the new playlist.
				boolean isRunning = audioService != null;
				if (audioService != null && audioService.getPlaylist() != null)
					isRunning = audioService.getPlaylist().isSamePlaylist(playlist);
				// The modes are read from preferences before the swap, so the loaded playlist
				// takes the user's current modes instead of the stored ones.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio491176_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may keep the service's current track selected; the
					// explicit handover below follows only when isRunning was true.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back at once, so the stored copy carries the
					// current modes.
					savePlaylist();
					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Controls and blinking are refreshed because the playlist identity behind
					// isPlayingThisPlaylist may have changed.
					updatePlaybackControls();
					if (audioService != null)
						if (isPlayingThisPlaylist())
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								startBlinking();
				}
			} else
			if ("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/*
				 * Load failed, so expand from scratch
				 */
				expandPlaylist();
			} else
			if ("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as for a loaded playlist, without a save here, since the expand
				// request itself asks the manager to save after expanding.
				boolean isRunning = audioService != null;
				if (audioService != null && audioService.getPlaylist() != null)
					isRunning = audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio491176_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is stopped even when no expanded playlist came back.
				stopRefreshProgress();
			} else
			if ("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	/**
	 * Background pass over this screen's tracks that brings each cache record in line with the
	 * cached files and the player state, returning whether any record changed so onPostExecute
	 * redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio491176 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Fields are read once at the start; later changes on the main thread are seen only by
			// the next run.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean anyUpdated = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// When caching is off, every record marked downloaded is cleared, because the file
				// checks below also require cacheEnabled.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean musicPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist plays, the empty item stands in, so matches compares
					// each track against it instead of a real item.
					AudioItem playingItem = musicPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String uriString = item.uri;
						boolean isPlaying = item.matches(playingItem);
						if (activity.cacheService.hasItem(uriString)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
							// A record flagged downloaded whose file is gone, or whose cache is
							// disabled, loses the flag; a record in DOWNLOADED state without the
							// flag gains it if the file exists, or drops to NONE.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(uriString, false);
									anyUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(uriString, true);
								} else {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
								}
								anyUpdated = true;
							}
							// Read from the cacheItem fetched at the top of this block.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued tracks are handed to the downloader only when auto-download
							// is allowed and the track is cacheable and not a live stream.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!musicPlaying || !isPlaying)) {
								activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
								anyUpdated = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing, PAUSED while
						// paused; in any other state the loop continues without changing it or
						// counting an update.
						if (musicPlaying && isPlaying) {
							CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused())
									continue;
								state = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(uriString, state);
							anyUpdated = true;
						}
					}
				} else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String uriString = item.uri;
						if (activity.cacheService.hasItem(uriString)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
							if (cacheItem.downloaded) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.cacheService.setItemDownloaded(uriString, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(uriString, true);
								} else {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
								}
							}
							anyUpdated = true;
						}
					}
				}
			}
			// Autoboxed to Boolean for onPostExecute.
			return anyUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyUpdated = (Boolean)result;
			// A cancelled run or one with no changes leaves the list alone.
			if (!isCancelled() && anyUpdated && activity.recycler != null) {
				RecyclerView.Adapter playlistAdapter = activity.recycler.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Builds the listening_to text from title plus bracketed album, artist and year, e.g. "Song",
	 * "", "Band", "1999" gives "Song (Band, 1999)"; remote items also get " " and their uri
	 * appended.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			} else {
				// With no title, the uri alone is used, whether or not isRemote is true.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * With the storage permission already granted the ringtone is set at once; otherwise the
	 * permission is requested with requestType as request code, after a rationale dialog when the
	 * platform asks for one, and onRequestPermissionsResult finishes the action.
	 */
	private void checkPermissionAndSetRingtone(final int requestType, final int index) {
		pendingIndex = requestType;
		pendingType = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio491176.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingIndex);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									// Negative or any other button drops the waiting action, as
									// does cancelling the dialog below.
									pendingIndex = -1;
									pendingType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingIndex = -1;
							pendingType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			/*
			 * Permission is already granted.
			 * Do the action corresponding to requestType (the original menu item clicked)
			 */
			switch (requestType) {
				case MENU_GROUP_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The action ran directly, so nothing is left waiting.
			pendingIndex = -1;
			pendingType = -1;
		}
	}
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead; maxAgeMillis 0 versus MILLIS_IN_DAY is chosen by the
	 * callers.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calletor.kenangan1001.Audio491176.PlaylistManager.action.LOAD", null, Audio491176.this, Audio491176_PlaylistManager.class);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value; back
	 * or touching outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/*
	 * Shows the stream status reported for a live stream in the track info dialog.
	 */
	/** Forgets the running track-info request and its item. */
	void cancelTrackInfoRequest() {
		pendingTask = null;
		pendingItem = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The info dialog is made anew for the new track. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Called when stream status arrives; the work is posted to handler, created with the activity,
	 * so dialogs and fields change on the thread that owns the views.
	 */
	void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String content;
					// Compared by reference with TrackMetadata.empty(), so only a real result
					// fills the status section.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineBreak = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, two line
						// breaks, then the song title; otherwise the item title alone.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// metadata.online non-zero picks the online text; then current and unique
						// listeners, peak, maximum and bitrate follow, one per line.
						content = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						content = "";
					}
					trackInfoShoutcast = content;
					// Stream info has no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Item whose info is being fetched; saved as "GettingTrackInfo" so a restart can restore it,
	 * and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Vertical scroll of the track info view, saved only while the dialog shows and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True from showStreamInfo until OK or cancel on the info dialog; a restored true also makes
	 * onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the info dialog; onPrepareDialog hides a section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * SEQUENTIAL shows the shuffle icon in tintColor, SHUFFLE keeps the current icon in iconColor,
	 * and any other value shows the icon in tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			int colorId;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = tintColor;
					break;
				case SHUFFLE:
					colorId = iconColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The local playlist is reshuffled first. The service playlist is reshuffled only when
	 * hasSameOrder reports that it differs from ours, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by constant name so getShuffleMode can read it back with valueOf; commit
				// writes synchronously.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}
	/**
	 * Preferences decide, defaulting to SEQUENTIAL; the playlist, service and constant fallbacks
	 * apply only when no preferences object is returned, and an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in iconColor,
	 * ALL_TRACKS the repeat icon in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			int colorId;
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = tintColor;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = iconColor;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getAttrColor(Audio491176.this, R.attr.colorPrimary));
					colorId = iconColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service is told first, then the local playlist, the indicator and preferences, so the
	 * next getRepeatMode returns this mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}
	/**
	 * Same lookup as getShuffleMode, with OFF as default and fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}
	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this screen's own
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Restored from and saved to instance state under "LastBad7Html"; isNewHtml is true for any
	 * non-null uri other than this value, and false for a null uri.
	 */
	volatile String lastBadHtml;
	private boolean isNewHtml(String uri) {
		return uri != null ? !uri.equals(lastBadHtml) : false;
	}
	/**
	 * True only with a cache service and a non-empty file name whose cached path exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}
	/*
	 * Copies our playlist to the audio service, keeping the service's current
	 * track selected when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// The comparison state is reset before the matches and isSamePlaylist calls below.
				Playlist.validate();
				// When the service's tracks differ from ours, the new playlist is handed over only
				// if isSamePlaylist still matches. Otherwise the service keeps its own playlist and
				// nothing is copied.
				if (!oldPlaylist.matches((Object)playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's current index is kept if it still points at the service's
					// current item; otherwise the item is searched in the new playlist, first as
					// an item, then by uri. E.g. index 3 holding another track, current item found
					// at 5, so 5 is selected.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own selection.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied so the new playlist reports the same
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Remembers the action and opens a confirm dialog; OK opens the system write-settings screen
	 * for this package, whose result onActivityResult turns back into
	 * checkPermissionAndSetRingtone.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingIndex = requestType;
		pendingType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingIndex = -1;
							pendingType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingIndex = -1;
					pendingType = -1;
				}
			});
	}
	/**
	 * Empty or null messages show nothing; the single toast is created lazily and reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * color -1 means the icon colour comes from the toolbar theme's primary colour, keeping the
	 * previous value when no theme is set; tintColor is then the theme's secondary colour for that
	 * icon colour, or the icon colour itself.
	 */
	private void applyThemeColors(int color) {
		int themeResId;
		if (color == -1) {
			themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themed = ThemeUtils.createThemedContext(this, themeResId);
				iconColor = ThemeUtils.getPrimaryColor(themed);
			}
		} else {
			iconColor = color;
		}
		tintColor = iconColor;
		themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), iconColor);
		// Play, pause, previous, next and the time and title texts take iconColor; the shuffle and
		// repeat indicators take tintColor.
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null)
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null)
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null)
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null)
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null)
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null)
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
	}
	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
	 * telephony for the phone ringtone type; only then the item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								Audio491176.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).
								show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio491176.this, SetRingtoneService.class);
						intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio491176.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio491176.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio491176.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).
					show();
		}
	}
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)com.calletor.kenangan1001.Audio491176.this.findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	/**
	 * Selects the track locally, hands the whole playlist to the service and starts its play
	 * action with the index; if the player is not bound yet, the same intent also binds it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		// The item is taken from the adapter, so nothing plays while the list has no adapter or
		// the index yields no item.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next setTrackTitle looks the title view up again.
				titleView = null;
				if (!playerBound) {
					playerBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else
					updatePlaybackControls();
			}
		}
	}
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)com.calletor.kenangan1001.Audio491176.this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	/**
	 * Always returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}
	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int res = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}
	/**
	 * statusText is updated even when the view is missing, so a later refresh or restart still
	 * knows the last title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)com.calletor.kenangan1001.Audio491176.this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	/**
	 * Puts a playlist built without track resources into the manager as last playlist, then asks
	 * it to expand from the four resource arrays and save the result; the spinner starts here and
	 * stops on PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calletor.kenangan1001.Audio491176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491176_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio491176_PlaylistManager.setLastPlaylist(expandedPlaylist);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491176_track_files);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491176_track_titles);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491176_track_descriptions);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491176_track_types);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap the playlist. The scroll position saved by savePlaylistState is then restored.
	 */
	private void refreshAdapter() {
		if (recycler == null)
			return;
		PlaylistAdapter adapter;
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491176));
		} else {
			adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist != null) {
			if (audioService != null) {
				// Same auto-play rule as on connect: an explicit track first, else track 0 on
				// start, and only when the service is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isRunning)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				} else if (autoPlayOnStart) {
					boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isRunning)
						playTrack(0);
				} else {
					// Neither auto-play is pending, so autoPlayOnStart, already false, is left as
					// is.
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), plus
	 * the playlist's state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}
	/**
	 * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on a device without a
	 * phone radio, does not.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}
	/**
	 * With the refresh item known its action view expands now; otherwise refreshSpinning records
	 * that onCreateOptionsMenu should start it once the menu exists.
	 */
	private void startRefreshProgress() {
		boolean startProgressWhenActionReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		refreshSpinning = startProgressWhenActionReady;
	}
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}
	/**
	 * The seek bar is looked up again on each call; it is enabled only while the service plays
	 * this screen's playlist, otherwise every control resets to zero and no_track.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when no title view is known
					// yet or the title is empty or no_track, so error texts stay visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());
					String text = "0:00";
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						text = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-a-second position loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser is false for the progress set by the loop and broadcasts, so
						// only touches seek the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * The intent carries only the file name, so the playlist to save is handed over through
	 * setLastPlaylist first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calletor.kenangan1001.Audio491176.PlaylistManager.action.SAVE", null, Audio491176.this, Audio491176_PlaylistManager.class);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio491176_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	private void startBlinking() {
		if (blinkController != null)
			blinkController.start();
	}
	/**
	 * Runs only once the time view is known, and leaves it visible, since stopping mid-blink could
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		int index = position;
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio491176_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here; when granted, the waiting action resumes
		// through the storage check, otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				/*
				 * Permission has been granted.
				 * Do the action corresponding to the original menu item clicked
				 */
				if (pendingIndex != -1 && pendingType != -1) {
					checkPermissionAndSetRingtone(pendingIndex, pendingType);
				}
			} else {
				pendingIndex = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Without a playlist track 0 is requested.
			intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ?
					playlist.getCurrentIndex() : 0);
			intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else
		if (viewId == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else
		if (viewId == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else
		if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else
		if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else
		if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else
		if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// NO_POSITION is -1, so such items go straight to the superclass.
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						checkPermissionAndSetRingtone(MENU_GROUP_RINGTONE, index);
					else
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						checkPermissionAndSetRingtone(MENU_GROUP_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						checkPermissionAndSetRingtone(MENU_GROUP_ALARM, index);
					else
						requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					String text = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							text = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns the filled listening_to string; an empty
							// result falls back to the app name from AppNames.
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AppNames.getName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Download the track, then play it
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// play intent and the load intent do not replace each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						// The play intent names the track index, playlist id, manager action
						// prefix, optional title and a pending load intent; it goes with the
						// download request to the cache service.
						Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
								Audio491176_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
						Intent loadIntent = Audio491176_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a pending play intent no download is started.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the request goes as
						// a DOWNLOAD intent with auto-play on.
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Queues a download without playback, directly when bound or through a DOWNLOAD intent
			// with auto-play off.
			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(trackItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case 13:
				// Cancel the download
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// On the current track the service seeks to 0 and the saved progress resets; for
			// another track only the saved progress resets, which needs the cache service.
			case 18:
				// Rewind the track to the start
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(index), 0);
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes through the bound cache service, or through a DELETE intent when it is not
			// bound.
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(trackItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio491176_activity_title);
		ViewStub footerViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (footerViewStub != null) {
			footerViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			footerViewStub.setInflatedId(View.NO_ID);
			View footerView = footerViewStub.inflate();
			if (footerView == null)
				footerViewStub.setVisibility(View.GONE);
		}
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
		ImageButton otherButton = (ImageButton)findViewById(R.id.prev);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		otherButton = (ImageButton)findViewById(R.id.next);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		otherButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		otherButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// Only the first creation of this instance replaces the -1 default.
		if (accentColor == -1)
			accentColor = AppNames.getDefaultId(this);
		boolean showingTrackInfo = false;
		boolean beforeRotation = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means an info fetch was running before the restart.
			beforeRotation = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// An explicit track is taken only on a fresh start, so a restart does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track happens on a fresh start not opened from a notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is busy, its pending broadcast delivers the playlist; otherwise the
		// playlist is loaded through the manager when expandable, or built directly from the track
		// arrays.
		if (!Audio491176_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio491176_track_types,
					R.array.Audio491176_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 is passed when track info was showing or being fetched before the
				// restart, and MILLIS_IN_DAY otherwise.
				long maxAge = 0;
				/*
				 * Accept a cached playlist up to a day old unless track info
				 * was being shown or fetched before the restart
				 */
				if (!showingTrackInfo && !beforeRotation) {
					maxAge = MILLIS_IN_DAY;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = PLAYLIST_KEY;
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio491176_track_files,
						R.array.Audio491176_track_titles,
						R.array.Audio491176_track_descriptions,
						R.array.Audio491176_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Without saved state the flags are recomputed here; with saved state they were
				// restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio491176_track_types,
						R.array.Audio491176_track_files);
			}
			if (Audio491176_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(Audio491176.this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
    }
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and forgets its
						// item, so a late result is not awaited.
						if (Audio491176.this.pendingTask != null) {
							Audio491176.this.pendingTask.cancel(true);
							Audio491176.this.pendingTask = null;
							Audio491176.this.pendingItem = null;
							Audio491176.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio491176.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
                handled = true;
                break;
            case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
                break;
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			case R.id.share:
				// With a current service track the share text is listening_to with its title, plus
				// the uri for remote items; otherwise the playlist's current item is described,
				// and an empty text falls back to the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					text = audioService.getTrackTitle();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, text);
					else
						text = "";
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to,
							AppNames.getName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
        }
        if (handled)
			return true;
        if (super.onOptionsItemSelected(item))
			return true;
        return false;
    }
    @Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written each time the screen loses focus.
		savePlaylistState();
		retaining = false;
    }
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String text = "";
		TextView textView = null;
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);
					textView.setText(text);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it applies after the description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else
		if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get a StreamInfoTask when isNewHtml allows one, otherwise the
				// dialog shows with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio491176_StreamInfoCallback(this, item));
						pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					} else {
						showStreamInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback trackInfoCallback = new Audio491176_TrackInfoCallback(this, item);
					String uri = item.uri;
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						pendingTask = assetInfoTask;
						try {
							String assetName = uri;
							String folderName = (playlist != null) ? playlist.folder : null;
							// Asset names get the playlist folder as prefix, e.g. folder "audio"
							// and uri "a.mp3" open "audio/a.mp3".
							if (folderName != null && !"".equals(folderName))
								assetName = folderName + "/" + uri;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
						} catch (IOException ioException) {
							// When the asset cannot be opened the fetch is dropped and the
							// fallback is posted to the handler instead.
							ioException.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio491176_TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
						pendingTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {uri});
					}
				}
			} else {
				// With no item to fetch, the error runnable is posted to the handler.
				if (handler != null) {
					handler.post(new Audio491176_TrackInfoError(this));
				}
			}
		}
	}
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingIndex = -1;
		pendingType = -1;
	}
	@Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio491176_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(MILLIS_IN_DAY);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
    protected void onResume() {
		super.onResume();
    }
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item of a running fetch is saved so onCreate can tell a fetch was in progress.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the info dialog shows.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS, refreshSpinning);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (!cacheBound) {
			// cacheBound takes the bindService result, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
		}
		playerType = PodcastPreferences.getPlayerType(this);
		if (!playerBound) {
			if (!playerBinding) {
				playerBinding = true;
				// The player is bound with its START action and player type 0; binding creates the
				// service if needed.
				Intent intent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calletor.kenangan1001.Audio491176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackControls();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playlistExpandable && !Audio491176_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Unbinds a completed or pending bind; playerBinding is cleared together with playerBound.
		if (playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View fields are cleared so later updates look the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	@Override
	protected void onToolbarSwatchReady(int themeColor, int textColor) {
		LinearLayout musicControlsBox;
		if (themeColor != -1) {
			toolbarColor = themeColor;
			musicControlsBox = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsBox != null)
				musicControlsBox.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
