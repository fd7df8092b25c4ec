/*
 * Runs a music screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and keeps each track's download state in step through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays in onCreate or, when expandable,
 * loaded and expanded by Audio475022_PlaylistManager, whose answers come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the local receivers, and
 * onStop unbinds and unregisters them again. Player broadcasts drive the title, seek bar and
 * play/pause buttons, while shuffle and repeat modes persist in a private preferences file and are
 * pushed to both the screen's and the service's playlist. Context menu entries set a track as
 * ringtone, notification or alarm sound after the write-settings and storage permissions, share
 * it, open its info through dialogs 3 and 2, or manage its cached download.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
 * Receives clicks from the control bar through onClick and row events from PlaylistAdapter, which
 * passes the row's track index to onItemClick and onCreateItemContextMenu.
 */
public class Audio475022 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * -1 means not chosen yet; onCreate replaces it with AppNames.getDefaultId, and the share
	 * actions use it to name the app when there is no track text.
	 */
	int themeId = -1;

	/**
	 * Holds the context menu group of a sound request (1 ringtone, 2 notification, 3 alarm) while
	 * a permission dialog or the system settings screen is open; every path that finishes or
	 * abandons the request sets it and pendingTrackIndex back to -1.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track index that goes with pendingRequestType; -1 means no request is waiting. Track 0 is a
	 * valid index, so checks compare against -1 and not against zero.
	 */
	private int pendingTrackIndex = -1;
	private MenuItem refreshItem;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set only in onServiceConnected, while serviceStarting is set as soon as bindService is
	 * called; onStop unbinds when either is true, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; shareMenuEnabled covers only the toolbar share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by titleBlinker on each run to show or hide the current-time label.
	 */
	private boolean titleVisible = false;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu entry; true for expandable playlists, which are the only ones the
	 * playlist manager can rebuild.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; onServiceConnected or
	 * refreshAdapter uses it once and clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Created with the activity on the main thread, so runnables posted here from track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The list on screen; onServiceConnected may replace it with the service's own instance so
	 * that both share one object and one current index.
	 */
	private Playlist playlist;

	// Rotation observer
	private int lastRotation = -1;

	// Cache observers, threads, and tasks
	private CacheSyncTask cacheTask;
	private CacheBinding serviceTask;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no explicit track.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Builds the share text for one item: the title followed by the known parts among artist,
	 * album and year in parentheses, e.g. title "Song", artist "A", album "B" gives "Song (A, B)".
	 * Remote items add a space and their URI; an item with no title falls back to the URI alone.
	 * The result is always wrapped in R.string.listening_to, also when the item is null.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistKnown = (artist != null && artist.length() > 0);
				boolean albumKnown = (album != null && album.length() > 0);
				boolean yearKnown = (year != null && year.length() > 0);

				if (artistKnown || albumKnown || yearKnown) {
					title += " (";
					if (artistKnown) {
						title += artist;
						if (albumKnown) {
							title += ", " + album;
						}
						if (yearKnown) {
							title += ", " + year;
						}
					} else if (albumKnown) {
						title += album;
						if (yearKnown) {
							title += ", " + year;
						}
					} else if (yearKnown) {
						title += year;
					}

					title += ")";
				}

				// Here the title is never empty, so a remote item always gets a space before its
				// URI.
				nowPlayingText = item.isRemote() ? (title.length() > 0 ? title
						+ " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	// Ask for the storage permission, then set the sound
	private void setSoundWithPermission(final int type, final int trackIndex) {
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Stored before the check because the dialog callbacks and onRequestPermissionsResult
		// answer later and read the track from these fields.
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		// When a rationale is due, the user first sees an explanation; only OK leads to the system
		// permission request.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio475022.this,
											new String[] { permission },
											pendingRequestType);
									break;
								default:
									// Cancel, or any button other than OK, drops the pending
									// request.
									pendingRequestType = (pendingTrackIndex = -1);
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = (pendingTrackIndex = -1);
							}
						});
			} else {
				// The request code equals the type (1, 2 or 3), which onRequestPermissionsResult
				// maps back to the matching RingtoneManager type.
				ActivityCompat.requestPermissions(this,
						new String[] { permission }, type);
			}
		} else {
			// Types 1, 2 and 3 use the same numbering as the context menu groups; other values do
			// nothing.
			switch (type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestType = pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
	 * in milliseconds; the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent msg = new Intent("com.calletor.kenangan1001.Audio475022.PlaylistManager.action.LOAD", null, this,
				Audio475022_PlaylistManager.class);
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475022_playlist.json");
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msg);
	}

	/**
	 * The trackInfo* strings are the texts dialog 2 shows; onTrackInfoLoaded fills them, onCreate
	 * restores them and onSaveInstanceState saves them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while progress dialog 3 waits and is saved
	 * across recreation so the fetch can be resumed.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, saved across recreation and applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Read by hasNewTrackInfo; volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/** Forgets the running track-info request and its item. */
	void cancelTrackInfoRequest() {
		infoTask = null;
		trackInfoItem = null;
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
	 * Receives the result of a track-info fetch, possibly off the UI thread, clears the fetch
	 * state at once and posts the rest to uiHandler. There it closes progress dialog 3, builds the
	 * stream status lines, stores the texts in the trackInfo fields and opens dialog 2, whose
	 * onPrepareDialog puts them into the views.
	 */
	void onTrackInfoLoaded(final AudioItem item,
			final TrackMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String status = "";

					// Null, or the object from TrackMetadata.empty() by reference, means no stream
					// details: only the item title is used and the status stays empty.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");

						int currentListeners = metadata.currentListeners;
						int uniqueListeners = metadata.uniqueListeners;
						int peakListeners = metadata.peakListeners;
						int maxListeners = metadata.maxListeners;
						int bitrate = metadata.bitrate;
						boolean isOnline = metadata.online != 0;

						int onlineResourceId = R.string.metadata_status_online;
						int offlineResourceId = R.string.metadata_status_offline;

						// The status is five lines joined by the line separator: online or
						// offline, current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						status = getString(isOnline ? onlineResourceId
								: offlineResourceId)
								+ newline;
						status += getString(R.string.metadata_current_listeners,
								currentListeners, uniqueListeners)
								+ newline;
						status += getString(R.string.metadata_peak_listeners,
								peakListeners)
								+ newline;
						status += getString(R.string.metadata_max_listeners,
								maxListeners)
								+ newline;
						status += getString(R.string.metadata_bitrate, bitrate);

						String summary = metadata.getSongTitle();
						// A non-empty song title from the stream goes below the item title after a
						// blank line.
						if (summary.length() > 0) {
							trackInfoTitle = item.title + newline + newline
									+ summary;
						} else {
							trackInfoTitle = item.title;
						}
					}

					trackInfoShoutcast = status;
					// Cleared so that onPrepareDialog hides the artist, album and year rows for
					// this kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog(2) runs onPrepareDialog case 2, which reads the fields set above,
					// so they must be filled first.
					showDialog(2);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode resets the drawable and uses the inactive tint; shuffle only changes the
	 * tint. Any other value takes the sequential path through the default label.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (btnShuffle != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				btnShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(inactiveColor, Mode.SRC_IN);
				break;
			case SHUFFLE:
				btnShuffle.setColorFilter(activeColor, Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist, updates the
	 * icon, stores the mode under PLAYLIST_MODE for loadShuffleMode and shows the message when it
	 * is non-empty; the options menu passes null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when there is no screen playlist or hasSameOrder
			// reports a different order, so a list that already matches the freshly shuffled
			// screen list is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist
							.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Off uses the plain repeat drawable with the inactive tint; repeat-one and repeat-all use
	 * their drawables with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			switch (repeatMode) {
			default:
			case OFF:
				imgRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imgRepeat.setColorFilter(inactiveColor, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imgRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				imgRepeat.setColorFilter(activeColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imgRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imgRepeat.setColorFilter(ThemeUtils
						.getAttrColor(this, R.attr.colorPrimary));
				imgRepeat.setColorFilter(activeColor, Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the mode goes to the service, the screen's playlist, the
	 * icon and REPEAT_MODE in the player preferences, which loadRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both OK and Cancel, so callers must branch on the button code; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when the caller says the player is active
	 * and the service holds this screen's playlist. Buttons are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean forPlayer) {
		boolean playerActive = forPlayer && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playerActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playerActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URL passes.
	 */
	private boolean hasNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Whether the cached file at the given path is still on disk
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * One Toast is reused, so rapid changes replace its text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * First step of setting a sound: opens the system screen that lets this package change system
	 * settings, with request code 50. onActivityResult then checks the permission again and
	 * continues with the storage step through setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent startIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							startIntent.setData(Uri
									.parse("package:com.calletor.kenangan1001"));
							startActivityForResult(startIntent, 50);
							break;
						}
						default:
							pendingRequestType = (pendingTrackIndex = -1);
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = (pendingTrackIndex = -1);
					}
				});
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Before handing a fresh list to the service, the service's current track is carried over
		// so playback position in the list is not lost.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();

				// When the service list does not match the new one and is not the same playlist
				// either, the service is playing another list and is left alone.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when that slot holds the item the
					// service is playing; otherwise the item is looked up in the new list, first
					// as an item and then by URI, giving -1 when it is absent or nothing is
					// playing.
					if (servicePlaylistIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(servicePlaylistIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							servicePlaylistIndex = newPlaylist.indexOf(serviceTrack);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}

					// Only an index inside the new list is applied; -1 keeps the new list's own
					// current index.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// The new list takes over the service's playback state so the rows show the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service has no playlist, when it holds the same list, or when its
			// list equals the new one. startPosition is reset together with every playlist hand-over
			// in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looked up lazily and kept; updatePlayPauseButtons repeats the lookup while they are still
	 * null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sets the control colours: -1 takes the active colour from the toolbar theme's primary
	 * colour, any other value is used as is. The inactive colour is the theme's secondary colour,
	 * or the active colour when there is no toolbar theme. Play, pause, previous, next and the
	 * time and title texts get the active colour; shuffle and repeat get the inactive one until
	 * their update methods tint them by mode.
	 */
	private void applyTheme(int playIconColor) {
		if (playIconColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				playIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeColor = playIconColor;
			}
		} else {
			activeColor = playIconColor;
		}

		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
					activeColor);
		}

		ImageView imgPlay = (ImageView) findViewById(R.id.play);
		if (imgPlay != null) {
			imgPlay.setColorFilter(activeColor, Mode.SRC_IN);
		}

		ImageView imgPause = (ImageView) findViewById(R.id.pause);
		if (imgPause != null) {
			imgPause.setColorFilter(activeColor, Mode.SRC_IN);
		}

		TextView txtTrackTitle = (TextView) findViewById(R.id.track_title);
		if (txtTrackTitle != null) {
			txtTrackTitle.setTextColor(activeColor);
		}

		TextView txtCurrentTime = (TextView) findViewById(R.id.time_current);
		if (txtCurrentTime != null) {
			txtCurrentTime.setTextColor(activeColor);
		}

		ImageView imgPrev = (ImageView) findViewById(R.id.prev);
		if (imgPrev != null) {
			imgPrev.setColorFilter(activeColor, Mode.SRC_IN);
		}

		ImageView imgNext = (ImageView) findViewById(R.id.next);
		if (imgNext != null) {
			imgNext.setColorFilter(activeColor, Mode.SRC_IN);
		}

		ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setColorFilter(inactiveColor, Mode.SRC_IN);
		}

		ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			imgRepeat.setColorFilter(inactiveColor, Mode.SRC_IN);
		}

		TextView txtTotalTime = (TextView) findViewById(R.id.time_total);
		if (txtTotalTime != null) {
			txtTotalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Starts SetRingtoneService for one track after checks that each end in a long toast: storage
	 * mounted, a playlist, a valid index, not a live stream, and a phone for the ringtone type.
	 * The service gets the item, the playlist's asset folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist
						.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent svc = new Intent(this,
								SetRingtoneService.class);
						svc.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
						svc.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						svc.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(svc);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Negative indices are ignored; otherwise a tapped row plays that track.
	 */
	@Override
	public final void onItemClick(int item) {
		if (item < 0) {
			return;
		}

		playTrack(item);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group id is the action, so
	 * onContextItemSelected reads both back; groups 1 to 4 and 6 match the cases there. The
	 * ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int item) {
		if (playlist != null && playlist.isValidIndex(item)) {
			AudioItem audioItem = playlist.getItem(item);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6: track info
				menu.add(6, item, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, item, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, item, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, item, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, item, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * The item id carries the track index and the group id the action. Id -1 and unknown groups go
	 * to the superclass; every other case, including those that break without doing anything,
	 * reaches the final return true and consumes the event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int item = menuItem.getItemId();

		if (item == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int baseId = menuItem.getGroupId();

		switch (baseId) {
		// Stores the item and opens progress dialog 3; its onPrepareDialog starts the fetch for
		// trackInfoItem.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null) {
					audioItem.type.isLiveStream();

					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Sounds need two permissions in order: write settings first, then storage inside
		// setSoundWithPermission. The group number is also the pending request type.
		case 1: { // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, item);
				} else {
					requestWriteSettingsPermission(1, item);
				}
				return true;
			}
			break;
		}
		case 2: { // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, item);
				} else {
					requestWriteSettingsPermission(2, item);
				}
				return true;
			}
			break;
		}
		case 3: { // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, item);
				} else {
					requestWriteSettingsPermission(3, item);
				}
				return true;
			}
			break;
		}
		// Shares the track's text as plain text through ACTION_SEND; without a playlist or item
		// only an error toast is shown.
		case 4: { // share
			if (shareEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem itemToShare = playlist.getItem(item);

					if (itemToShare != null) {
						String nowPlayingText = nowPlayingText(itemToShare);

						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(
									R.string.listening_to,
									AppNames.getName(this, themeId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		// Downloads a cacheable non-live track and plays it when done. The PLAY intent for
		// AudioService carries the track index, player type 0, the playlist id, the manager's
		// action prefix, the title and a PendingIntent that reloads the saved playlist, so the
		// service can find the list after this screen is gone.
		case 11: { // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						// Separate request codes from RequestCodes.next keep the two
						// PendingIntents distinct, since intent extras take no part when the
						// system matches an existing PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist playlistCopy = playlist;
						String currentItemTitle = audioItem.title;

						// The intent to launch when the audio is downloaded
						Intent started = new Intent(
								"com.calletor.kenangan1001.audio.action.PLAY", null, this,
								AudioService.class);
						started.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", item);
						started.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

						// Identify the playlist
						if (playlistCopy != null) {
							started.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID",
									playlistCopy.id);
						}

						// Set the playlist manager prefix
						started.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
								Audio475022_PlaylistManager.getActionPrefix());

						if (currentItemTitle != null
								&& !currentItemTitle.isEmpty()) {
							started.putExtra("com.calletor.kenangan1001.extra.TITLE",
									currentItemTitle);
						}

						// Add the intent to load the playlist
						Intent loadIntent = Audio475022_PlaylistManager
								.createLoadIntent(this, "Audio475022_playlist.json");
						started.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, started, 0);

						if (pendingIntent != null) {
							// With the cache service bound, the download is requested directly;
							// otherwise the same data goes to it as a DOWNLOAD action with
							// autoplay on.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false,
										true, pendingIntent);
							} else {
								Intent intent = new Intent(
										"com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.calletor.kenangan1001.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.calletor.kenangan1001.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.calletor.kenangan1001.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(intent);
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
		}
		// Queues a download without autoplay, directly or through a DOWNLOAD action when the cache
		// service is not bound.
		case 12: { // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY",
									false);

							startService(intent);
						}

						return true;
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; there is no intent fallback here.
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Deletes the cached copy, directly or through a DELETE action when the cache service is
		// not bound.
		case 19: // delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.calletor.kenangan1001.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI",
								audioItem.uri);

						startService(intent);
					}

					return true;
				}
			}
			break;
		// Pause and stop act only when the row is the current track of the playlist the service
		// holds; start position and autoplay are reset before the action is sent.
		case 16: // pause
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(item)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				return true;
			}
			break;
		case 17: // stop
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(item)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				return true;
			}
			break;
		case 14:
		case 15: // play
			playTrack(item);

			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// For the track the service is on, seeks to 0 and clears the stored progress; for any
		// other track only the stored progress in the cache service is cleared. The list is
		// redrawn so the rows show the reset.
		case 18: // go to start
			if (audioService != null && playlist != null) {
				boolean updated = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(item)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(item), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(item), 0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio475022_activity_title);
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

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. With the permission granted, a
	 * pending request continues to the storage step; without it, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control bar taps by view id. Play hands this playlist to the service and plays its
	 * current index (0 without a playlist); pause and stop send the service's actions.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent sameIntent = new Intent(audioService.getPlayAction(), null,
						Audio475022.this, audioService.getClass());

				int currentIndex = playlist != null ? playlist.getCurrentIndex()
						: 0;
				sameIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", currentIndex);

				sameIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				startService(sameIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent sameIntent = new Intent(audioService.getPauseAction(), null,
						Audio475022.this, audioService.getClass());
				startService(sameIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Audio475022.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the selection in the screen's playlist moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						Audio475022.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio475022.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null,
						Audio475022.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio475022.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles against the stored mode, not the playlist field, so the preferences
			// are the source of truth.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles off, one track, all tracks, then off again.
			Playlist.RepeatMode repeatMode = loadRepeatMode();

			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Sets up the control bar and the list, restores dialog and title state, decides whether a
	 * fresh launch should autoplay, then either starts loading the expandable playlist through the
	 * manager or builds it at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio475022_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file
			// instead of taking one from the stub.
			stub.setInflatedId(-1);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}

		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}

		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		// Create the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppNames.getDefaultId(this);
		}

		boolean showingInfo = false;

		// Keys here match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was running when the activity was recreated.
			showingInfo |= trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the last title before the services connect.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intentArguments = getIntent();
		if (intentArguments != null) {
			autoPlayTrackIndex = intentArguments.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intentArguments.getBooleanExtra("fromNotification", false);
		}

		// Recreation and re-entry from a notification must not restart playback, so only a fresh,
		// direct launch may autoplay.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Get the playlist.
		if (!Audio475022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio475022_track_types,
					R.array.Audio475022_track_files);

			if (playlistExpandable) {
				// An expandable playlist is loaded through the playlist manager
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the largest age a saved playlist may have before the
				// load is refused.
				long maxAgeMillis = 86400000L;

				// If we're showing dialogs, load the playlist even if it's
				// stale to avoid messing up the dialog.
				if (showingTrackInfo || showingInfo) {
					maxAgeMillis = 0;
				}

				loadPlaylistIfStale(maxAgeMillis);
			} else {
				// Create the playlist from resource data
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(
						this);

				// Uses the same playlist key as expandPlaylist.
				playlistBuilder.playlistKey = "Audio475022/playlist_904866_781143_475022";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Audio475022_track_files,
						R.array.Audio475022_track_titles,
						R.array.Audio475022_track_descriptions,
						R.array.Audio475022_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();

				playlist = playlistBuilder.build();

				refreshAdapter();
			}
		} else {
			// On recreation the restored playlistExpandable and needRefreshAction are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio475022_track_types,
						R.array.Audio475022_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The playlist manager is currently loading or expanding, so
			// don't start a load here; show a refresh animation if it's expanding
			if (Audio475022_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Try to set the volume controls so the correct one is used.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyTheme take its colours from the toolbar theme.
		applyTheme(-1);
	}

	// Audio service methods

	private String nowPlayingText() {
		String text = "";

		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getTrackTitle();

			if (title != null && title.length() > 0) {
				if (!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}

				text += item.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = nowPlayingText(playlist.getCurrentItem());
		}

		return text;
	}

	/**
	 * Handles the player service binding: updates the controls, makes the service and the screen
	 * share one playlist when possible, and carries out a pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through serviceRef; the result may be null, which
			// the later checks allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			// A paused track of this playlist makes the current time blink.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// Get the playlist and synchronize the adapter with it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this playlist without autoplay; a service already holding
				// the same playlist has its instance adopted by the screen and the adapter; any
				// other list is left as it is.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An autoplay request is used once. An explicit track index from the launch intent
				// wins over the default start at track 0.
				// A track starts only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the stored modes, not the service's.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Handles the cache service binding: the shared cache file "audio_cache.dat" is selected, this
	 * screen's own cache file is merged in, and a sync brings the row states up to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio475022_cache.dat");
				startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceTask = null;
		}
	};

	/**
	 * Selects the track in the screen's playlist and, when the adapter has the item and the
	 * service exists, hands the playlist over and sends a play action with the index. Nothing is
	 * sent without a service, so taps before the first connection only move the selection.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent sameIntent = new Intent(audioService.getPlayAction(), null,
					Audio475022.this, audioService.getClass());
			sameIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
			startService(sameIntent);

			// Dropping the view reference makes setTrackTitle look the view up again.
			trackTitle = null;

			// Binding with the same intent makes onServiceConnected refresh the controls once the
			// service is up.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(sameIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the cache service's screen broadcasts; any of them redraws the
	 * rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest sync
		// can redraw the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service holds this screen's playlist; everything
	 * else is dropped at the start.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
				intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state name is not a PlaybackState value.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title, resets progress to 0:00 and stops the blink.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					showTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					showTitleBlink();
					// A stop blanks the title unless it already shows the no_track text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					showTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			// An empty text becomes the no_track string; a non-empty one is blanked when the
			// service is stopped and the title shows something other than no_track.
			if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			if (!"com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)
					&& "com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A load or expansion replaces the screen's playlist
	 * with the manager's current one, applies the stored modes, syncs the service and redraws; a
	 * missing saved list triggers an expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is swapped: the service gets the new list
				// afterwards when it has none or holds the old one.
				boolean replacing = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio475022_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Writes the loaded list back through the manager with the stored modes
					// applied.
					savePlaylist();

					if (replacing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Ask the playlist manager to refresh from the resource
				expandPlaylist();
			} else if ("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacing = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio475022_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (replacing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion is the only step that shows the refresh animation, so it ends here or
				// on an expansion error.
				stopRefreshAnimation();
			} else if ("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent
						.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(result);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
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
	 * One preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to off; valueOf throws on a stored name that is not
	 * a RepeatMode. The playlist, service and off fallbacks are used only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;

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
	 * Same as loadRepeatMode for the shuffle mode, defaulting to sequential.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs
				.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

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
	 * Stores the first fully visible row (0 when none is) under listIndex in this activity's own
	 * preferences; refreshAdapter scrolls back to it. The playback state and current index of the
	 * playlist are stored with it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist
								.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Store the current location and player state in shared preferences.
		// Shared preferences persist across launches.
		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Dialog 3 starts the info fetch for trackInfoItem; dialog 2 copies the trackInfo fields into
	 * its views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 3: {
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// Non-live tracks are read directly: assets through a file descriptor, other
				// tracks by URI. Both report through the same callback.
				if (!item.type.isLiveStream()) {
					this.trackInfoItem = item;
					TrackInfoCallback callback = new Audio475022_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try {
							String file = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets sit under the playlist's folder, e.g. folder "songs" and uri
							// "a.mp3" open "songs/a.mp3".
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio475022_TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				} else {
					// Live streams are queried only when their URL passes hasNewTrackInfo;
					// otherwise the empty metadata goes straight to onTrackInfoLoaded.
					if (hasNewTrackInfo(item.uri)) {
						this.trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio475022_StreamInfoCallback(this, item));
						infoTask = task;
						task.execute(item.uri);
					} else {
						onTrackInfoLoaded(item, TrackMetadata.empty());
					}
				}
			} else {
				// Without an item an error runnable is posted instead of fetching.
				if (uiHandler != null) {
					uiHandler.post(new Audio475022_TrackInfoError(this));
				}
			}

			break;
		}
		case 2:
			// trackInfoView exists only once onCreateDialog has built dialog 2.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			// Each of artist, album, year, stream status and description is shown only when
			// non-empty, with its heading and divider line shown or hidden together.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout, when the text has a height to
						// scroll within.
						scrollView.post(new Runnable() {
							public void run() {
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
			break;
		default:
			break;
		}
	}

	/**
	 * For expandable playlists only: an expanded status expands again, a saved status reloads the
	 * list when it is more than 24 hours old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio475022_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is stale
				loadPlaylistIfStale(86400000L);
			}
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog's texts, the fetch item and the title so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			// The scroll offset is read only while the dialog is open; otherwise it is not saved
			// and onCreate falls back to 0.
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);

				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// bindService's result is stored, so a failed bind leaves the flag false and the next
		// onStart tries again.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action with player type 0 only binds; onServiceConnected continues from there.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent(
					"com.calletor.kenangan1001.audio.action.START", null, Audio475022.this,
					AudioService.class);
			startIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters it and sets the field to
		// null so the next start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.calletor.kenangan1001.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		// Initialize the player controls
		updatePlayerControls();
	}

	/**
	 * Releases what onStart set up, saves an expandable playlist unless the manager is already
	 * saving or expanding, and cancels the cache sync.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Save the playlist if it's expandable.
		if (playlistExpandable && !Audio475022_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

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

		// Views are looked up again after the next start.
		trackTitle = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A device without a telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as
	 * no phone, which hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Entries that leave consumed false go on to the superclass. The shuffle entries apply their
	 * mode first and are then passed on as well; the repeat entries count as handled only with a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.share:
			String nowPlayingText = nowPlayingText();

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppNames.getName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent sameIntent = new Intent(audioService.getStopAction(),
						null, Audio475022.this, audioService.getClass());
				startService(sameIntent);
			}
			consumed = true;
			break;
		// Always shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		// Saves the scroll position, then rebuilds the playlist from resources through the
		// manager.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		default:
			break;
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu = item != null ? item.getSubMenu() : null;
		MenuItem submenuItem = null;

		if (submenu != null) {
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			submenuItem = submenu
					.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);

			if (submenuItem != null) {
				submenuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		submenu = item != null ? item.getSubMenu() : null;

		if (submenu != null) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			int repeatModeItemId;

			switch (repeatMode) {
			default:
			case OFF:
				repeatModeItemId = R.id.repeat_mode_off;
				break;
			case ONE_TRACK:
				repeatModeItemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				repeatModeItemId = R.id.repeat_mode_all;
				break;
			}

			submenuItem = submenu.findItem(repeatModeItemId);

			if (submenuItem != null) {
				submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission and match the ringtone, notification
	 * and alarm types. An empty grantResults, as for an interrupted request, sets nothing. The
	 * pending request is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestType = pendingTrackIndex = -1;
	}

	/**
	 * Before Android M apps did not need this permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// Brings the cache states of the playlist items up to date
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields from
		 * the worker thread.
		 */
		Audio475022 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			// The result is the Boolean from doInBackground; the list is redrawn only when some
			// cache record changed.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			// Needs both a playlist and the bound cache service; otherwise it reports no change.
			if (playlist != null && activity.cacheService != null) {
				boolean keepCachedFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With a player service, play states are also synced; without one only the files
				// are checked.
				if (audioService != null) {
					boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands in for the
					// current item so no row counts as current.
					AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);

						if (item != null) {
							final String url = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(url);
								// A downloaded entry whose file is missing, or any downloaded entry while
								// keepCachedFiles is off, is marked as not downloaded.
								if (cacheItem.downloaded) {
									// Verify that the file still exists
									if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry without the downloaded flag is confirmed when its file
									// exists and keepCachedFiles is on. Otherwise it is reset to
									// NONE. Both branches count as a change.
									if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
										// The file is still in the file system, so the cache entry is valid
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										// The file is gone, so remove the cache entry
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// With auto-download on, queued entries of cacheable non-live
								// tracks are queued again with the cache service.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
											&& (!playlistActive || !isCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem
											.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes its state from the service: streaming or
							// playing while playing, paused while paused, and unchanged otherwise.
							if (playlistActive && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem
												.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem
												.CacheState.PLAYING);
									}

									changed = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem
											.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same file checks as above without any play states.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);

						if (item != null) {
							final String url = item.uri;

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Verify that the file still exists
									if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
										// The file is still in the file system, so the cache entry is valid
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										// The file is gone, so remove the cache entry
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

	}

	/**
	 * Shows share as a toolbar action when enabled and removes it otherwise; the refresh entry
	 * stays only when needRefreshAction is set, and a refresh requested before this point starts
	 * its animation now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 3 is a progress dialog for the info fetch; dialog 2 shows the track info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;

		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch and removes the dialog so the next
							// showDialog(3) builds a fresh one and reruns onPrepareDialog.
							if (Audio475022.this.infoTask != null) {
								Audio475022.this.infoTask.cancel(true);
								Audio475022.this.infoTask = null;
								Audio475022.this.trackInfoItem = null;

								removeDialog(3);
							}
						}

					});

			return progressDialog;
		case 2:
			inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchProfileColor) {
		// -1 means no swatch colour; the profile colour is passed on as is, and -1 there makes
		// applyTheme use the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(swatchProfileColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Audio UI

	private TextView totalTime;
	private TextView currentTime;
	private TextView trackTitle;
	private SeekBar seekBar;
	/**
	 * Runs on the UI thread through seekBar.postDelayed and posts itself again every 1000 ms while
	 * the service plays, so it stops on its own after a pause or stop; a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTime(String time) {
		if (currentTime == null) {
			currentTime = (TextView) findViewById(R.id.time_current);
		}

		if (currentTime != null) {
			currentTime.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * statusText is updated even when the title view is missing, so the text survives in the
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * True whenever the service holds this screen's playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each run toggles the current-time label, giving the blink used while paused; showTitleBlink
	 * stops it and leaves the label visible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTime != null) {
				currentTime.setVisibility(titleVisible ? View.VISIBLE
						: View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private void showTitleBlink() {
		if (titleBlinker != null && currentTime != null) {
			titleBlinker.stop();
			currentTime.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar again on each call. While the service holds this playlist it shows the
	 * track's duration, position and title, schedules progressUpdater when playing and lets the
	 * user seek; otherwise every control is reset to the no-track state.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && (isPlaylistPlaying())) {
				seekBar.setEnabled(true);
				AudioService service = audioService;

				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());

					// The service title replaces the shown one only when there is none or it is
					// the no_track text.
					if (trackTitle == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(service.getTrackTitle());
					}

					int position = service.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = service.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only when the service still holds this
						// playlist.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTitleBlink();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTime == null) {
			totalTime = (TextView) findViewById(R.id.time_total);
		}

		if (totalTime != null) {
			totalTime.setText(time);
		}
	}

	/**
	 * The manager takes the list from setCurrentPlaylist, so it must be set before the SAVE action
	 * is sent.
	 */
	private void savePlaylist() {
		Intent msg = new Intent("com.calletor.kenangan1001.Audio475022.PlaylistManager.action.SAVE", null, this,
				Audio475022_PlaylistManager.class);
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475022_playlist.json");

		Audio475022_PlaylistManager.setCurrentPlaylist(playlist);

		startService(msg);
	}

	/**
	 * Without the menu item yet, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The builder carries only the key, source, modes and owner; the resource ids travel in the
	 * intent. The reply is a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent msg = new Intent("com.calletor.kenangan1001.Audio475022.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio475022_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(
				this);

		playlistBuilder.playlistKey = "Audio475022/playlist_904866_781143_475022";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		Audio475022_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio475022_track_files);
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio475022_track_titles);
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio475022_track_descriptions);
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio475022_track_types);
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475022_playlist.json");
		msg.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(msg);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later just swaps its playlist, then scrolls to the
	 * saved listIndex.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio475022));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();

			// Update the adapter
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(0);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a pending auto-play once the playlist and the service are both available
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean audioServicePlaylistMatches = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistMatches)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean audioServicePlaylistMatches = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistMatches)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

}
