/*
 * Shows a list of audio tracks with transport controls and drives a bound AudioService by sending
 * it action intents, keeping the screen in step through local broadcasts. onCreate either builds
 * the playlist at once from resource arrays or asks Audio474431_PlaylistManager to load or expand
 * it; that result comes back as a broadcast, replaces the playlist field and is handed to the
 * player service. onStart binds the player and cache services and registers four receivers, and
 * onStop saves, unbinds and unregisters them in turn. The playlist, audioService and
 * audioCacheService fields are shared by the UI callbacks, the receivers and a background
 * CacheSyncTask that brings cache records in line with files and playback. Setting a ringtone,
 * notification or alarm sound runs through a write-settings step and then a storage-permission
 * step. pendingRequestCode and pendingTrackIndex carry the choice across those asynchronous
 * callbacks.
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

import com.calletor.kenangan1001.AudioService.PlaybackState;
import com.calletor.kenangan1001.Playlist.AdvanceReason;
import com.calletor.kenangan1001.Playlist.PlaylistExpander;
import com.calletor.kenangan1001.Playlist.RepeatMode;
import com.calletor.kenangan1001.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * refreshPlaylistAdapter passes this activity to the PlaylistAdapter constructor three times, so
 * taps on rows, row context-menu requests and the control buttons are all reported back to methods
 * of this class.
 */
public class Audio474431 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{

	private static boolean							featureEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker		parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lowercasing "Audio" and appending "_event" gives "audio_event".
	 */
	private static String								analyticsEventName() { return "Audio".toLowerCase() + "_event"; };

	private LocalBroadcastManager							broadcastManager;
	private AudioService									audioService;

	/**
	 * Each receiver field is created and registered in onStart only while it is null, and onStop
	 * unregisters it and sets it back to null, so a non-null field means the receiver is currently
	 * registered.
	 */
	private AudioServiceReceiver						audioReceiver;
	private SetRingtoneReceiver							ringtoneReceiver;
	private PlaylistManagerReceiver					playlistReceiver;
	private AudioCacheServiceReceiver				cacheReceiver;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry; shareVisible instead decides whether the
	 * toolbar share action is kept or removed in onCreateOptionsMenu.
	 */
	private boolean											ringtoneAllowed = true;
	private boolean											notificationAllowed = true;
	private boolean											alarmAllowed = true;
	private boolean											shareAllowed = true;
	private boolean											shareVisible = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppNames.getDefaultId, and share text
	 * falls back to listening_to formatted with AppNames.getName for this value.
	 */
	int										defaultAccent = -1;

	@Override
	protected boolean isParentReachable()
	{
		// Returns whatever the shared checker reports for this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio474431_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Pending permission request code and track index.
	private int												pendingRequestCode = -1;
	/**
	 * Both hold -1 while no sound request is in flight; codes 1, 2 and 3 mean ringtone,
	 * notification and alarm, matching the context-menu group ids and the cases in
	 * onRequestPermissionsResult.
	 */
	private int												pendingTrackIndex = -1;
	
	/**
	 * Maps a RingtoneManager type to its display string for the error toasts in
	 * setRingtoneFromItem; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from API 23 (M), so older devices short-circuit to
		// true before it is called.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a manager reporting
		// PHONE_TYPE_NONE makes this false, which hides the ringtone entry and blocks
		// TYPE_RINGTONE in setRingtoneFromItem.
		return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); };

	// Set while the activity is retaining its instance for a configuration change.
	private boolean									retainingConfig;
	
	// Toolbar color.
	private int											toolbarColor;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType each time the activity becomes
	 * visible.
	 */
	private PlayerType									podcastMode = PlayerType.STREAM;
	
	// Playlist manager.
	private boolean										playlistExpandable;
	
	// Cache service.
	private AudioCacheService					audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding								playerHandle;
	/**
	 * Holds bindService's return value, so a bind that could not start leaves it false and onStop
	 * will not try to unbind.
	 */
	private boolean										cacheBound;
	
	// Background task for doing cache sync.
	private CacheSyncTask							cacheSyncTask;

	// Progress icon in toolbar.
	private boolean										refreshSpinning;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh action only
	 * while this is set, and it survives recreation through the saved state.
	 */
	private boolean										needRefreshAction;
	/**
	 * Null until the menu is built, and null again when the refresh action was removed;
	 * startRefreshAnimation checks it to decide whether to spin now or later.
	 */
	private MenuItem									refreshMenuItem;

	// The active playlist.
	private Playlist									playlist;

	// Track info stuff.
	AudioItem							pendingTrackItem;
	/**
	 * The fetch started by onPrepareDialog for dialog 3; it is cleared when results are shown,
	 * when the fetch fails, or when the progress dialog is cancelled.
	 */
	TrackInfoTask						trackInfoTask;
	private View										trackInfoView;
	/**
	 * True while dialog 2 is on screen; both of that dialog's dismiss paths clear it, and it is
	 * saved so a recreated activity knows the dialog was open.
	 */
	boolean										showingTrackInfo;
	/**
	 * Compared with an item's uri by hasNewTrackInfo and carried across recreation in the saved
	 * state; volatile makes writes from other threads visible to the UI thread.
	 */
	volatile String										lastInfoHtml;
	
	String												trackInfoTitle;
	String												trackInfoAlbum;
	String												trackInfoArtist;
	String												trackInfoYear;
	String												trackInfoShoutcast;
	String												trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's text, read from the live view in onSaveInstanceState and
	 * reapplied in onPrepareDialog after layout.
	 */
	int													trackInfoScrollY;
	
	// Some members for dealing with the MediaPlayer control widgets.
	private int											activeColor = 0xdfffffff;
	/**
	 * Both colors are reassigned by applyThemeColors; indicators use activeColor when their mode
	 * is on and inactiveColor when it is off.
	 */
	private int											inactiveColor = 0xdfffffff;
	/**
	 * These view fields are looked up lazily with findViewById while null; onStop nulls
	 * trackTitleView and seekBar so the next refresh looks them up again.
	 */
	private SeekBar										seekBar;
	private TextView									currentTimeView;
	private TextView									totalTimeView;
	private TextView									trackTitleView;
	private String										statusText;
	private ImageButton									playButton;
	private ImageButton									pauseButton;
	/**
	 * serviceBinding is set before bindService is called so onStart and playTrackAt don't bind
	 * twice; serviceBound is set once the connection callback arrives, and onStop unbinds if
	 * either flag is set.
	 */
	private boolean										serviceBound = false;
	private boolean										serviceBinding = false;
	
	// This is the Recycler view and its Layout Manager.
	protected RecyclerView							recyclerView;
	protected LinearLayoutManager						layoutManager;
	
	// Handle blinking the 'Paused' label for indicating the player is paused.
	private boolean										blinkOn = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler								handler = new Handler();
	/**
	 * Each run flips the current-time label between visible and invisible; stopBlinking stops the
	 * controller and forces the label visible so it can't stay hidden.
	 */
	private BlinkController								blinker = new BlinkController(new Runnable() {
																public void run() {
																	if (currentTimeView != null) {
																		currentTimeView.setVisibility((blinkOn) ?
																			View.VISIBLE : View.INVISIBLE);
																		blinkOn = !blinkOn;
																}}});

	// For auto playing of initial track.
	private int											autoPlayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start, -1 when none is given or
	 * already handled.
	 */
	private int											autoPlayTrack = -1;
	/**
	 * Set on a fresh launch that didn't come from a notification; the first point where both the
	 * playlist and the service exist then plays track 0 and clears it.
	 */
	private boolean										autoPlayPending;

	// Used by the runnable that updates the player's progress bar and position.
	private Runnable									progressUpdater =
																new Runnable() {
																	// Moves the seek bar and time label to the service's
																	// position and reposts itself after 1000 ms only
																	// while the service reports playing, so the loop
																	// ends by itself on pause or stop; a position of -1
																	// shows "0:00".
																	public void run() {
																		if (audioService != null) {
																			if (seekBar != null) {
																				int position = audioService.getPosition();
																				if (position != -1) {
																					seekBar.setProgress(position);
																					setCurrentTimeText(TimeFormatter.format(position));
																				} else {
																					seekBar.setProgress(position);
																					setCurrentTimeText("0:00");
																				}
																				if (audioService.isPlaying()) {
																					seekBar.postDelayed(progressUpdater, 1000);
																				}
																			}
																		}
																	}
																};

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, then wraps it in
	 * the listening_to string; e.g. title "Song", album "A", artist "", year "1999" gives "Song
	 * (A, 1999)". A remote item gets a space and its uri appended, and an item with no title uses
	 * its uri alone.
	 */
	private String buildNowPlayingText(AudioItem item) {

		// Create initial text for recorded show.
		String nowPlayingText = "";
		if (item != null) {
			String showTitle = item.title;
			if ((showTitle != null) && (showTitle.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				// The item's year is what appears as the last part inside the parentheses.
				String shoutcast =  item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));
				if (hasAlbum || hasArtist || hasShoutcast) {
					showTitle += " (";
					if (hasAlbum) {
						showTitle += album;
						if (hasArtist) {
							showTitle += ", ";
							showTitle += artist;
						}
						if (hasShoutcast) {
							showTitle += ", ";
							showTitle += shoutcast;
						}
					} else if (hasArtist) {
						showTitle += artist;
						if (hasShoutcast) {
							showTitle += ", ";
							showTitle += shoutcast;
						}
					} else if (hasShoutcast) {
						showTitle += shoutcast;
					}
					showTitle += ")";
				}
				nowPlayingText = showTitle;
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String audioUri = item.uri;
				if ((audioUri != null) && (audioUri.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}

		// Return the text with 'Listening to' prefix.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Records the request before checking, because the rationale dialog and the permission result
	 * arrive later and read the pending fields. When permission is already granted the sound is
	 * set at once and the pending values are cleared.
	 */
	private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// Show an explanation to the user asynchronously; after the user
			// sees the explanation, the permission is requested again.
			showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					// The positive button re-requests with the pending code stored above, so
					// onRequestPermissionsResult can tell which sound type to set; any other
					// button abandons the request.
					public void onClick(DialogInterface dialog,
						int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio474431.this,
								new String[]
								{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
		} else
		{
			// No explanation needed, we can request the
			// permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
		}
	}
	
	/**
	 * WRITE_SETTINGS can't be granted through a runtime permission dialog, so after an explanation
	 * the user is sent to the system screen for this package with request code 50;
	 * onActivityResult picks up the pending request from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Uses this app's own package id so the settings screen opens on this
						// app's entry.
						intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; cancelling
	 * with back goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonClickListener)
			.setNegativeButton(android.R.string.cancel, buttonClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True only with a bound service and a playlist for which isSamePlaylist reports the service's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False when the cache service isn't bound or the name is null or empty; otherwise it checks
	 * for the file at the path the cache service gives for that name. It is called from
	 * CacheSyncTask on a background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(audioCacheService.getCachedPath(fileName)).exists());
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing this
	 * activity's playlist. If the service is playing a different playlist, the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentPlaylist =
			(isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the view once while the field is null, then reuses it.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText keeps the last title shown; it is saved across recreation and compared with the
	 * no_track string in several places to decide whether to replace or clear the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it inactive, SHUFFLE tints the current icon
	 * active, and any other value gets the default icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The activity's playlist and the service's playlist are updated separately because they can
	 * be different objects. The mode name is saved under PLAYLIST_MODE, which getSavedShuffleMode
	 * and the menu read back, and a toast is shown only for a non-empty message (menu selections
	 * pass null).
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			// Reshuffle if needed
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Selecting SHUFFLE always reshuffles, even when shuffle was already on.
				playlist.shuffle();
			}
			
		}
		Playlist servicePlaylist = ((audioService != null)
			? audioService.getPlaylist()
			: null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when hasSameOrder reports that it
				// doesn't share order with the activity's list, which was just shuffled above.
				if ((this.playlist == null) ||
					(!servicePlaylist.hasSameOrder(this.playlist)))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences shPrefs = getPrefs();
		if (shPrefs != null)
		{
			SharedPreferences.Editor editor = shPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the value is readable at once by
				// getSavedShuffleMode.
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, ALL_TRACKS the repeat icon in the active color; any other value gets the repeat icon
	 * with the inactive tint and returns early.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = ((ImageView)findViewById(R.id.indicator_repeat));
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				color = inactiveColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				color = activeColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				color = activeColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service receives the mode through its setter while the activity's playlist field is set
	 * directly; the name saved under REPEAT_MODE is what onClick uses to pick the next mode in the
	 * cycle.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences shPrefs = getPrefs();
		if (shPrefs != null)
		{
			SharedPreferences.Editor editor = shPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the saved preferences, not the live playlists, so the indicators show what the user
	 * last chose.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}
	
	private Toast											toast = null;
	/**
	 * One Toast is created lazily and reused, its text replaced before each show; null or empty
	 * messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no accent was given: the primary color of the toolbar_theme attribute is used, and
	 * activeColor keeps its old value when that attribute is missing. inactiveColor is the theme's
	 * secondary color for activeColor, or equal to activeColor without the theme. Controls get the
	 * active tint; the shuffle and repeat indicators get the inactive tint until
	 * updateModeIndicators tints them again.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
				activeColor = accentColor;
			}
		} else
		{
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}
		ImageView image = ((ImageView)findViewById(R.id.play));
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = ((ImageView)findViewById(R.id.pause));
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = ((TextView)findViewById(R.id.track_title));
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = ((TextView)findViewById(R.id.time_current));
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		image = ((ImageView)findViewById(R.id.prev));
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = ((ImageView)findViewById(R.id.next));
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = ((ImageView)findViewById(R.id.indicator_shuffle));
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = ((ImageView)findViewById(R.id.indicator_repeat));
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = ((TextView)findViewById(R.id.time_total));
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	// Menu support methods.

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is either forced to show as an always-visible icon or removed, and the
		// refresh item is kept only when needRefreshAction is set. The superclass overload is
		// called last with the already inflated menu.
		boolean result = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// refreshSpinning being true here means startRefreshAnimation ran before the menu
			// existed; now that refreshMenuItem is known, the animation can start.
			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, checking the radio entries that match the saved shuffle
		// and repeat modes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode shuffleMode = getSavedShuffleMode();
				MenuItem modeItem = subMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getSavedRepeatMode();
				// Starts at the "off" entry, so OFF and any unlisted mode both check
				// repeat_mode_off.
				int index = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				default:
				case OFF:
					break;
				case ONE_TRACK:
					index = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					index = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = subMenu.findItem(index);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle entries are handled and then still passed to super by leaving result false;
		// repeat entries act only when a playlist exists, and otherwise fall through to super as
		// well.
		boolean result = true;
		int itemId = item.getItemId();
		switch (itemId) {
			default:
				result = false;
				break;
			case R.id.goto_current_track:
				handleGotoCurrentTrack();
				break;
			case R.id.stop:
				handleStop();
				break;
			case R.id.refresh:
				handleRefresh();
				break;
			case R.id.share:
				handleShare();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
		}
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return true;
		}
	}

	// Lifecycle methods.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio474431_activity_title);
		// The controls come from a ViewStub; an inflated id of -1 is View.NO_ID, so the inflated
		// root keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			android.view.View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = ((ImageButton)findViewById(R.id.prev));
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = ((ImageButton)findViewById(R.id.next));
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = ((ImageButton)findViewById(R.id.indicator_shuffle));
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = ((ImageButton)findViewById(R.id.indicator_repeat));
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// No null check: the layout must contain the recycler, and later code such as playTrackAt
		// and the receivers also uses recyclerView unchecked.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultAccent == -1)
		{
			defaultAccent = AppNames.getDefaultId(this);
		}
		
		// See if we were in the middle of getting track info or were
		// showing track info or were in the middle of refreshing the
		// playlist.
		boolean trackInfoPending = false;
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
			// A saved pending item means a track-info fetch was interrupted, so it counts as
			// pending even when the dialog wasn't showing.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The intent's track is honoured only on a fresh start, so recreating the activity
			// (for example after rotation) does not start playback again.
			autoPlayTrack = ((savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && (fromNotification == false));
		// Make sure we have a playlist.
		if (!Audio474431_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio474431_track_types,
								R.array.Audio474431_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylistIfStale((!showingTrackInfo && !trackInfoPending) ?  86400000L/*24 hours*/ : 0L);
			}
			else {
				// A non-expandable playlist is built right here from the resource arrays, takes
				// the saved shuffle and repeat modes, and fills the adapter immediately.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.playlistKey = "Audio474431/playlist_904866_781143_474431";
				PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio474431_track_files,
										R.array.Audio474431_track_titles,
										R.array.Audio474431_track_descriptions,
										R.array.Audio474431_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already busy, so its result will arrive through
			// PlaylistManagerReceiver; only a fresh start recomputes the expandable flags, because
			// a recreated activity has them from its saved state.
			if (savedInstanceState == null) {
				needRefreshAction =
					playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio474431_track_types,
									R.array.Audio474431_track_files);
			}
			if (Audio474431_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			autoPlayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the accent from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a real accent.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used in requestWriteSettingsPermission. If writing settings is now
		// allowed and a request is pending, it continues to the storage-permission step; otherwise
		// the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 set the sound for the pending track only when the first result is a grant;
		// an empty results array counts as a denial. The pending fields are cleared afterwards
		// whatever the code, including codes handed to super.
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastInfoHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag stays set until the next onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		// Binding is guarded so repeated starts don't bind twice; the player is bound with the
		// START action and player type 0. refreshPlayerState runs last, but the service is usually
		// not connected yet, so this shows the idle state until onServiceConnected refreshes
		// again.
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// The player broadcasts this screen listens for: state, now-playing text, position,
			// track change and error.
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			// The cache service supplies its own filter through screenBroadcasts.
			broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
		}
		refreshPlayerState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio474431_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				 loadPlaylistIfStale(86400000L/*24 hours*/);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio474431_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(android.content.DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					public void onCancel(android.content.DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
		}
		case 3:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
			{
				public void onCancel(android.content.DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						// Removing the dialog means the next showDialog(3) builds a new one and
						// onPrepareDialog starts a new fetch.
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog)
	{
		// For dialog 2, every field except the title has a heading, divider and value that are
		// shown together or hidden together, depending on whether the text is non-empty; an empty
		// title shows track_has_no_title instead.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView valueText;
				String value;
				android.view.View heading;
				android.view.View line;
				valueText = ((TextView)trackInfoView.findViewById(R.id.title_text));
				if (valueText != null)
				{
					value = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					valueText.setText(value);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				valueText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueText = ((TextView)trackInfoView.findViewById(R.id.album_text));
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueText = ((TextView)trackInfoView.findViewById(R.id.year_text));
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueText = ((TextView)trackInfoView.findViewById(R.id.description_text));
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the text has been laid out.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Preparing the spinner is what starts the fetch. Live streams fetch stream info only when
		// hasNewTrackInfo reports a uri different from lastInfoHtml, and otherwise show empty
		// metadata at once. Other items use an asset or remote info task, and a missing item posts
		// an error runnable.
		case 3:
			final AudioItem fItem = pendingTrackItem;
			if (fItem != null)
			{
				if (fItem.type.isLiveStream())
				{
					if (hasNewTrackInfo(fItem.uri))
					{
						pendingTrackItem = fItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio474431_StreamInfoCallback(this, fItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]
							{ fItem.uri });
					} else
					{
						showTrackInfoFor(fItem, TrackMetadata.empty());
					}
				} else
				{
					pendingTrackItem = fItem;
					TrackInfoCallback callback = new Audio474431_TrackInfoCallback(this, fItem);
					boolean isLocal = fItem.isAsset();
					if (isLocal)
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String fileUri = fItem.uri;
							// Asset paths are relative to the playlist folder; e.g. folder "audio"
							// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
							// leaves the uri unchanged.
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset info task won't find the file if we don't
							// prefix it with its asset folder path.
							String assetPath = ((folder != null) && !"".equals(folder))
								? folder + "/" + fileUri
								: fileUri;
							assetTask.execute(new AssetFileDescriptor[]
								{ getAssets().openFd(assetPath) });
						} catch (IOException e)
						{
							// If the asset can't be opened, the request is cleared and a fallback
							// runnable is posted instead of leaving the spinner waiting.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio474431_TrackInfoFallback(this, fItem));
							}
						}
					} else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]
							{ fItem.uri });
					}
				}
			} else
			{
				if (handler != null)
				{
					handler.post(new Audio474431_TrackInfoError(this));
				}
			}
			break;
		}
	}
	
	/**
	 * A null uri gives false; otherwise true whenever the uri differs from lastInfoHtml.
	 */
	private boolean hasNewTrackInfo(String sourceUrl)
	{
		return ((sourceUrl != null) && (!sourceUrl.equals(lastInfoHtml)));
	}
	
	/**
	 * Clears the request fields at once, then posts to the UI handler, which removes the spinner,
	 * fills the info fields, resets the scroll to the top and shows dialog 2.
	 */
	void showTrackInfoFor(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}	
	
	/** Forgets the running track-info request and its item. */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The info dialog is made anew for the new track. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Only real metadata (an object other than the shared TrackMetadata.empty() instance) adds the
	 * song title below the item title after two line breaks, plus a block of online status,
	 * current and unique listeners, peak and max listeners, and bitrate, one per line. Artist,
	 * album and year are always blank here, so onPrepareDialog hides those rows.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {

			// Add counts to the track metadata.
			String newLine = System.getProperty("line.separator");
			trackInfoTitle =
				((metadata.getSongTitle().length() > 0)
					? (item.title + newLine + newLine + metadata.getSongTitle())
					: item.title);
			trackInfoShoutcast =
				(getString(((metadata.online != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
				+ newLine
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
					metadata.uniqueListeners)
				+ newLine
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ newLine
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ newLine
				+ getString(R.string.metadata_bitrate, metadata.bitrate));
		} else {

			// Show minimal info.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * With the menu item present the spinner starts now and the flag is cleared; without it the
	 * flag stays set so onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean needsStart = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else
		{
			needsStart = true;
		}
		refreshSpinning = needsStart;
	}

	/**
	 * Collapses the action view when there is one and clears the deferred-start flag either way.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The first call creates the adapter, later calls swap in the new playlist, and the list
	 * scrolls back to the row saved under listIndex. When the service is bound, an intent track or
	 * a pending first-track play starts only if the service is stopped, or paused on a different
	 * playlist; e.g. AutoPlayTrack 3 with the service stopped plays index 3.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio474431));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistLoaded =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistLoaded)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;				
			} else if (autoPlayPending) {
				boolean playlistLoaded =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistLoaded)) {
					playTrackAt(0);
				}
			} else {
				// With no auto-play requested, nothing more to do; if the service isn't bound yet,
				// onServiceConnected handles the auto-play instead.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's playback state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up fresh each call, and nothing happens without one. While the
	 * service plays this playlist, the bar, times and title follow the service and the progress
	 * loop is started if playing; otherwise everything is reset to the idle state with the
	 * no_track title.
	 */
	private void refreshPlayerState() {
		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when nothing sensible is shown
				// yet: no view, no status text, or the no_track placeholder.
				if ((trackTitleView == null) || (statusText == null) ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				String positionText;
				if (position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
				int duration = audioService.getDuration();
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while the service still plays this playlist; the
			// label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position; -1 is handed to super. Group 6 records the item and
		// shows the spinner dialog, whose onPrepareDialog starts the fetch.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent shareIntent = null;
		boolean cacheChanged = false;
		menuGroups:
		switch (groupId)
		{
		// Groups 1 to 3 first need permission to write system settings and then storage
		// permission; each returns true as soon as the request chain has started.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(1, itemId);
					return true;
				}
				requestWriteSettingsPermission(1, itemId);
				return true;
			}
			break;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(2, itemId);
					return true;
				}
				requestWriteSettingsPermission(2, itemId);
				return true;
			}
			break;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(3, itemId);
					return true;
				}
				requestWriteSettingsPermission(3, itemId);
				return true;
			}
			break;
		// Shares the built now-playing text as plain text, with a toast when there is no playlist
		// or the item can't be found.
		case 4:
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						String text = buildNowPlayingText(selectedItem);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to,
								AppNames.getName(this, defaultAccent));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Groups 11 to 19 are cache and playback actions on one track; a plain break leaves only
		// this inner switch and reaches the lines after it, while break menuGroups leaves both
		// switches.
		default:
			switch (groupId)
			{
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Builds a PLAY intent for this track and playlist, wrapped in a
						// PendingIntent, that the cache service is given to fire after the
						// download; a second PendingIntent lets it reload the saved playlist file
						// first. The bound cache service is called directly, or else a DOWNLOAD
						// intent is started.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
							Audio474431_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
						}
						Intent loadIntent = Audio474431_PlaylistManager.createLoadIntent(this,
							"Audio474431_playlist.json");
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
								break;
							}
							Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break menuGroups;
			// Queues a download without auto-play, either through the bound service or through a
			// DOWNLOAD intent.
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(selectedItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break menuGroups;
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break menuGroups;
			case 14:
			case 15:
				playTrackAt(itemId);
				break;
			case 16:
				// Pause and stop apply only when the service plays this playlist and this row is
				// its current track; startPosition is reset and auto-play turned off before the
				// action is sent.
				if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break menuGroups;
			case 17:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break menuGroups;
			case 18:
				// Restarting the current track also seeks the player to 0; for any other track
				// only the stored cache progress is reset. The list is redrawn when something
				// changed.
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						cacheChanged = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						cacheChanged = true;
					}
					if (cacheChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break menuGroups;
			case 19:
				// Deletes through the bound cache service, or starts a DELETE intent when it isn't
				// bound.
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(selectedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break menuGroups;
			default:
				return super.onContextItemSelected(item);
			}
			// Reached only by a plain break out of the inner switch, as in group 11 after a
			// download starts or groups 14 and 15.
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return true;
	}

	/**
	 * Play hands the activity's playlist to the service and starts its current track (0 without a
	 * playlist). Prev and next go to the service only when it plays this playlist; otherwise they
	 * just move the local selection and redraw the list.
	 */
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				startService(i);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			return;
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			return;
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (viewId == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (viewId == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getSavedRepeatMode();
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, based on the saved mode.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			return;
		}
	}

	private void handleGotoCurrentTrack() {
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	}

	/**
	 * Puts a playlist built from the expander, with the saved shuffle and repeat modes, into the
	 * manager's static slot, then asks the manager service to expand it from the resource arrays
	 * and save the result. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calletor.kenangan1001.Audio474431.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio474431_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.playlistKey = "Audio474431/playlist_904866_781143_474431";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio474431_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio474431_track_files);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio474431_track_titles);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio474431_track_descriptions);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio474431_track_types);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474431_playlist.json");
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager reads the playlist from its static slot, so it must be set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calletor.kenangan1001.Audio474431.PlaylistManager.action.SAVE", null,
			this, Audio474431_PlaylistManager.class);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474431_playlist.json");
		Audio474431_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads
	 * PlaylistManagerReceiver to expand the playlist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.calletor.kenangan1001.Audio474431.PlaylistManager.action.LOAD", null,
			this, Audio474431_PlaylistManager.class);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474431_playlist.json");
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Prefers the service's current track title (unless it is the no_track placeholder), adding
	 * the uri for remote items; without a track it uses the activity playlist's current item, and
	 * with no text at all it falls back to the default name.
	 */
	private void handleShare()
	{
		String text = "";
		if ((audioService != null) && audioService.hasTrack())
		{
			String title = audioService.getTrackTitle();
			if ((title != null) && (title.length() > 0) &&
				!title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isRemote())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.uri;
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			text = buildNowPlayingText(playlist.getCurrentItem());
		}

		// Default text to the app name. 
		if (text.length() == 0)
		{
			text =
				getString(R.string.listening_to,
					AppNames.getName(this, defaultAccent));
		}
		
		// Share the expected text.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}
	
	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the activity's
	 * getPreferences file that holds listIndex.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.calletor.kenangan1001.AudioActivity",
			Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored name is turned back into the enum with OFF as the default; valueOf throws
	 * IllegalArgumentException on a name that isn't a RepeatMode constant.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		SharedPreferences shPrefs = getPrefs();
		RepeatMode repeatMode = ((shPrefs != null)
			? RepeatMode.valueOf(shPrefs.getString("REPEAT_MODE",
				RepeatMode.OFF.name()))
			: null);
		if (repeatMode == null)
		{
			repeatMode = ((playlist != null)
				? playlist.repeatMode
				: ((audioService != null)
					? audioService.getRepeatMode()
					: RepeatMode.OFF));
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences shPrefs = getPrefs();
		ShuffleMode shuffleMode = ((shPrefs != null)
			? ShuffleMode.valueOf(shPrefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name()))
			: null);
		if (shuffleMode == null)
		{
			shuffleMode = ((playlist != null)
				? playlist.shuffleMode
				: ((audioService != null)
					? audioService.getShuffleMode()
					: ShuffleMode.SEQUENTIAL));
		}
		return shuffleMode;
	}

	private void handleStop() {
		if (audioService != null) {
			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);
		}
	}

	/**
	 * The scroll position is saved first, because the expanded playlist replaces the adapter's
	 * list and refreshPlaylistAdapter scrolls back to the saved row.
	 */
	private void handleRefresh()
	{
		savePlaylistState();
		expandPlaylist();
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item isn't a live stream, and the device has telephony for ringtones. The item, folder and
	 * type then go to SetRingtoneService, which reports back by broadcast.
	 */
	private void setRingtoneFromItem(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				
				// If device doesn't have telephony can't set ringtone.
				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start the service that will download the file (if needed)
				// and set as the ringtone.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The activity playlist's index moves before the service is involved, so the selection changes
	 * even if the service isn't bound. The service gets the playlist and a PLAY intent for the
	 * index; an unbound service is bound with the same intent and refreshed by its connection
	 * callback, otherwise the controls refresh now.
	 */
	private void playTrackAt(int trackIndex) {
		// Tell the service to start playing the track at the specified index.
		AudioItem selectedItem = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
			((PlaylistAdapter)recyclerView.getAdapter());
		if (adapter != null)
		{
			selectedItem =
				((AudioItem)adapter.getItem(trackIndex));
		}
		if ((selectedItem == null) || (audioService == null))
		{
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
			this, audioService.getClass());
		intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			refreshPlayerState();
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncPlaylistToService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// If the service already holds a different playlist that isSamePlaylist doesn't
				// match with the new one, the service is left alone. Otherwise the current index
				// is kept if the service's item at that index is its current item, or found again
				// by item and then by uri; e.g. the service playing X at index 4 while the new
				// list has X at 6 selects 6.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so the list draws the
				// right playing or paused marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connect, the controls refresh and blinking starts if this playlist is paused. When the
	 * service already has a non-empty copy of the same playlist, the activity adopts the service's
	 * object; when it has none or an empty one, it receives the activity's playlist. Pending
	 * auto-play then runs under the same stopped-or-paused-elsewhere rule as
	 * refreshPlaylistAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerState();
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				(audioService.getPlaybackState() ==
					PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this the activity and the service share one Playlist object, so
						// index and state changes made by either are seen by both.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A track starts only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared cache file is selected, this screen's own cache file is merged into
	 * it, and a sync pass is started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio474431_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playerHandle = null;
		}
	};

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist. State changes
	 * update the buttons, title, seek bar and blinking; a stop clears a shown title to blank and
	 * leaves the no_track text alone. Every state change redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
				int playerType = intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(state)) {
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = ((SeekBar)findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while stopped, any text other than
				// no_track is blanked so a finished track doesn't keep showing its title.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getPlaybackState() ==
						PlaybackState.Stopped) &&
					(statusText != null) &&
					!statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every cache broadcast redraws the list so download and play markers stay current.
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

	/** Brings the cache records of this screen's tracks in line with the files and the player. */
	private void startCacheSync()
	{
		// A previous pass is cancelled so only the newest pass keeps working; the new task gets
		// this activity to read the playlist and the services from.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			} else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}		
	}
	
	/**
	 * Loaded and expanded playlists replace the activity's playlist, take the saved modes, are
	 * synced to the service and drawn; a failed load turns into an expand. Of the error statuses,
	 * only ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Refresh the recycler adapter and update the audio service's playlist.
				boolean isPlayingCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio474431_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is saved straight back; the expanded case needs no
					// call here because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() ==
							PlaybackState.Paused)) {
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			} else if ("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist and update the adapter.
				expandPlaylist();
			} else if ("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Refresh the recycler adapter and update the audio service's playlist.
				boolean isPlayingCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio474431_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calletor.kenangan1001.Audio474431.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Forces the time label visible, since the blinker may stop in its hidden phase; nothing
	 * happens while the label hasn't been looked up yet.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs off the UI thread and reads the playlist and services through its activity field. For
	 * each track with a cache record it makes the downloaded flag match whether caching is on and
	 * the file exists. It also queues auto-downloads, marks stale playing or streaming records as
	 * stopped, and sets the current track's play status.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio474431 activity;
		
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			final Playlist mPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean playlistCacheHasChanged = false;
			if ((mPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isPlayingCurrentPlaylist =
						mPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem selectedItem = (isPlayingCurrentPlaylist
						? audioService.getCurrentItem() : AudioItem.empty());
					for (int i = 0, count = mPlaylist.size();
						(i < count) && !isCancelled(); ++i)
					{
						AudioItem item = mPlaylist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						boolean selected = item.matches(selectedItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// e.g. a record flagged downloaded whose file is gone, or found while
							// caching is disabled, is marked not downloaded.
							if (cacheItem.downloaded)
							{
								if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemDownloaded(uri,
										false);
									playlistCacheHasChanged = true;
								}
							}
							else if (cacheItem.state ==
								CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(uri,
										true);
								} else
								{
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
								playlistCacheHasChanged = true;
							}
							CacheItem.CacheState state =
								cacheItem.state;

							if (autoDownload &&
								(state ==
									CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() &&
									!item.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (((state ==
								CacheItem.CacheState.PLAYING) ||
								(state ==
									CacheItem.CacheState.STREAMING)) &&
								(!isPlayingCurrentPlaylist || !selected))
							{
								activity.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.STOPPED);
								playlistCacheHasChanged = true;
							}
						}
						if (isPlayingCurrentPlaylist && selected)
						{
							CacheItem.CacheState playState;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									playState = CacheItem.CacheState.STREAMING;
								} else
								{
									playState = CacheItem.CacheState.PLAYING;
								}
							} else
							{
								if (!audioService.isPaused())
								{
									// Neither playing nor paused (for example stopped or
									// preparing): the selected track's status is left unchanged.
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, playState);
							playlistCacheHasChanged = true;
						}
					}
				} else {
					// Without a player service only the downloaded flags are reconciled; play
					// statuses are left as they are.
					for (int i = 0, count = mPlaylist.size(); (i < count) && !isCancelled(); ++i) {
						AudioItem item = mPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(uri,
									false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(uri,
										true);
								} else
								{
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
							}
							playlistCacheHasChanged = true;
						}
					}
				}
			} else if (mPlaylist != null) {
				AudioCacheService checkCacheService = activity.audioCacheService;
			}

			return playlistCacheHasChanged;
		}

		@Override
		protected void onPostExecute(Boolean playlistCacheHasChanged)
		{
			// Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list
			// alone.
			if (!isCancelled() && playlistCacheHasChanged.booleanValue() &&
				(activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
		int accentColor)
	{
		// -1 means no toolbar color was found, so the controls' background is left unchanged; the
		// accent is applied either way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			android.widget.LinearLayout controlsLayout =
				(android.widget.LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate uses.
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy()
	{
		// A still-running track-info fetch is cancelled and the references are dropped, so late
		// callbacks find no pending item.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
}
