/*
 * Loads and plays one track at a time through play(index), which saves the old track's progress,
 * releases its player, picks the new track's source and prepares it asynchronously; onPrepared
 * then seeks and starts it. Commands come as start intents dispatched on their action, or as
 * direct calls from a bound screen. Each state change goes through setState, which copies it into
 * the playlist, broadcasts it and raises or drops the foreground notification. A static instance
 * lets playlist managers hand a loaded list to the running service while it waits for that list's
 * id. Saved progress lives, in percent, in the cache registered under CACHE_FILE.
 */
package com.calletor.kenangan1001;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: assets from the app, downloaded tracks from their
 * cached files, the rest from their addresses. Screens bind it and send it play, pause, stop,
 * next and previous; it reports its state by local broadcasts and shows a notification with the
 * controls while a track is loaded. It goes on playing when the screen is left.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from play() until onPrepared; the name of each state is sent as the STATE
	 * extra.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String P = "com.calletor.kenangan1001.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String CHANNEL = "audio_player";
	/** The cache every screen selects. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy only if no newer service replaced it; the static
	 * callbacks reach the service through it and do nothing when it is null.
	 */
	private static AudioService instance;

	/** Where the next track starts (ms). */
	public int startPosition;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * True only when the track plays from its network address, not from an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * Kept from the last start intent that carries PLAYER_TYPE, and echoed in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;
	/** Play a list that a playlist manager loads for us (the autoplay of a finished download). */
	private boolean autoPlay;
	/**
	 * Set by handlePlay while waiting for a list the player doesn't hold; onPlaylistLoaded and
	 * onPlaylistExpanded clear it when they end the wait.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;

	/** A playlist manager loaded this list (on its thread): the player takes it when it waits for it. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// Posted to the main thread, where start commands also run, so the checks and play() never
		// race with them.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A list is taken only during a wait for its id; a list for another id, or one
				// arriving after the wait ended, is ignored.
				if (service != null && service.autoPlay && playlist != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.autoPlay = false;
					service.pendingPlaylistId = null;
					service.playlist = playlist;
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/** A playlist manager expanded this list anew: a wait for its saved copy ends, the screen hands over the new one. */
	public static void onPlaylistExpanded(Playlist playlist) {
		// Runs on the caller's thread and only ends the wait, so a later onPlaylistLoaded for this
		// id is ignored.
		AudioService service = instance;
		if (service != null && playlist != null && playlist.id.equals(service.pendingPlaylistId)) {
			service.autoPlay = false;
			service.pendingPlaylistId = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist from Android O on; this one must exist before setState posts the
		// notification on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		if (intent == null || intent.getAction() == null)
			return START_NOT_STICKY;
		// Without the extra the previous value stays.
		playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
		switch (intent.getAction()) {
		case ACTION_PLAY:
			handlePlay(intent);
			break;
		case ACTION_PAUSE:
			pause();
			break;
		case ACTION_STOP:
			stop();
			break;
		case ACTION_NEXT:
			// Example: three tracks, current 2, sequential: a manual advance steps to 3, which is
			// invalid, so it wraps to 0 and track 0 plays.
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
			break;
		case ACTION_PREVIOUS:
			if (playlist != null) {
				// On the first track without ALL_TRACKS, previous() stays at 0, so the first track
				// starts again.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
			break;
		default:
			break;
		}
		return START_NOT_STICKY;
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
		// Lists compare by id: another id means another list, even if the tracks are the same.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The track is in a list the player doesn't hold: its manager loads it, then it plays.
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			// The current track goes on playing until the awaited list arrives.
			return;
		}
		if (playlist == null)
			return;
		// Resume instead of reload: paused and asked for no track or for the current one, the
		// existing player continues from its position.
		if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			// An absent or invalid index falls back to the current track, or to track 0 when there
			// is none (max(-1, 0) = 0).
			play(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
		}
	}

	private void play(int index) {
		// An advance past the last track without repeating sets the index to -1, which ends here.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// Must come before releasePlayer: saveProgress reads the old player's position and
		// duration.
		saveProgress(false);
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Sent before preparing, so screens can show the new track at once.
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		try {
			String path = cachedPath(currentItem);
			streaming = false;
			if (currentItem.isAsset()) {
				// Asset paths are relative to the list's folder, the part of its id before the
				// first slash: id "Music/playlist_a" and uri "a.mp3" give "Music/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(
						playlist.folder.isEmpty() ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (path != null) {
				player.setDataSource(path);
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			// Returns at once; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private static AudioCacheMap cache() {
		return AudioCacheService.findCache(CACHE_FILE);
	}

	/** The downloaded file of the track, or null. */
	private static String cachedPath(AudioItem item) {
		AudioCacheMap cache = cache();
		// Cache entries are keyed by the track's address; a cached entry whose file is gone counts
		// as not cached, so the track streams instead.
		if (cache == null || !cache.isCached(item.uri))
			return null;
		String path = cache.getPath(item.uri);
		return new File(path).exists() ? path : null;
	}

	/** Keeps how far a downloaded track was heard, so that it resumes there. */
	private void saveProgress(boolean ended) {
		// Duration is -1 with no playing or paused track, so nothing is saved then. Example: 90000
		// of 180000 ms saves 50; an ended track saves 0. The long arithmetic keeps 100 × position
		// from overflowing int.
		int duration = getDuration();
		if (currentItem != null && duration > 0 && cachedPath(currentItem) != null)
			cache().setProgress(currentItem.uri, ended ? 0 : (int) (100L * getPosition() / duration));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Used once, then reset, so later tracks start from saved progress or zero.
		int start = startPosition;
		startPosition = 0;
		// Example: saved progress 50 with a 240000 ms duration starts at 120000 ms.
		if (start <= 0 && cachedPath(currentItem) != null)
			start = (int) ((long) cache().getItem(currentItem.uri).progress * mp.getDuration() / 100);
		if (start > 0)
			mp.seekTo(start);
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		saveProgress(true);
		// Repeating one track keeps the index, so the same track replays; with no repeat the last
		// track sets -1 and play() stops.
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// True marks the error handled, so MediaPlayer does not go on to call onCompletion.
		return true;
	}

	private void fail() {
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	private void pause() {
		// Ignored while preparing or stopped; progress is saved after pausing, at the paused
		// position.
		if (state == PlaybackState.Playing) {
			player.pause();
			saveProgress(false);
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		saveProgress(false);
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private Intent broadcast(String name) {
		// The default category is added, so a receiver's filter must list it to match.
		return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Screens reading the playlist see the player's state.
		if (playlist != null)
			playlist.playbackState = newState;
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", playerType));
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(P + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
		// Stopped drops the notification; every other state, Preparing too, posts or replaces it
		// under the same id.
		if (newState == PlaybackState.Stopped)
			stopForeground(true);
		else
			startForeground(R.id.audio_player_notification, buildNotification());
	}

	/** The notification: the track, its state, and a tap that reopens the screen of the list. */
	private Notification buildNotification() {
		// Only Paused shows the paused icon and text; Preparing counts as playing.
		boolean playing = state != PlaybackState.Paused;
		// The list's name is its screen's class name; the extra tells the screen it was opened
		// from the notification.
		Intent screen = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getTrackTitle())
				.setContentText(getString(playing ? R.string.status_playing : R.string.status_paused))
				.setContentIntent(PendingIntent.getActivity(this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Replaces the list without touching the player; a loaded track goes on playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The loaded track (also when stopped: the last one), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: playing or paused. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The loaded track comes from the network. */
	public boolean isStreaming() {
		// False once stopped, even while the flag is still set.
		return hasTrack() && streaming;
	}

	/** The now-playing text: the track's title, or its address; "" with no track. */
	public String getTrackTitle() {
		if (currentItem == null || state == PlaybackState.Stopped)
			return "";
		return currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
	}

	public int getPosition() {
		// -1 while preparing or stopped, when the player has no track to report.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * Ignored with no track; the broadcast lets screens move their position display.
	 */
	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
