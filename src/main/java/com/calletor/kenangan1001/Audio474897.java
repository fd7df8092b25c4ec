/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback and a bound AudioCacheService for per-track download records. onCreate either builds
 * the playlist at once from resource arrays or asks Audio474897_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver adopts the result when the manager broadcasts back. onStart
 * binds both services and registers the local receivers, and onStop undoes each of these steps.
 * When the player connection comes up, the activity's playlist and the service's playlist are made
 * to agree and any pending auto-play runs once. The fields playlist, audioService and cacheService
 * are shared by the connections, the receivers, the menus and the CacheUpdateTask background
 * thread. Context-menu entries open a track-info dialog, set a ringtone through SetRingtoneService
 * after a permission flow, share a track, or act on the cache.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * PlaylistAdapter, which refreshAdapter constructs with this activity in all three listener roles.
 */
public class Audio474897 extends	AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker
		= new AndromoActivity.ParentChecker();
	private static boolean enableTitleBlink = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppNames.getDefaultId, and the share
	 * actions pass it to AppNames.getName for the fallback text when no track text could be built.
	 */
	int defaultColor = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the view was not found. Comparing
	 * it with the no_track string decides whether a service title may overwrite the view, and it
	 * is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * True only on a fresh create that did not come from a notification; it is cleared once
	 * onServiceConnected or refreshAdapter has dealt with it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. When both are
	 * pending it wins over autoPlayOnStart and is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private int displayRotation = -1;
	/**
	 * Ringtone flow in progress: the request code (1 ringtone, 2 notification, 3 alarm) stays here
	 * while a permission dialog or the system settings screen is open; -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist index of the chosen item, as stored by
	 * setSoundWithPermission and requestWriteSettingsPermission; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the enabled controls and indicators; applyThemeColors replaces it, and
	 * inactiveColor below, once the theme or toolbar swatch is known.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
    /**
     * True from a bindService call until onStop. onStart binds only when neither this nor
     * serviceBound is set, so a second start before the connection arrives does not bind twice.
     */
    private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleVisible = false;
	/**
	 * Each run flips currentTimeView (the elapsed-time text, not the title) between visible and
	 * invisible. The blinker is started when playback of this playlist is paused, and
	 * resetTitleBlink stops it and forces the view visible again.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu, and only when needRefreshAction
	 * is set; null means the animation cannot be shown yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh animation was asked for before the menu existed, so that
	 * onCreateOptionsMenu can start it; it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist can
	 * be expanded.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
    private boolean serviceBound = false;
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheUpdateTask cacheTask;
	private CacheBinding cache;
    /**
     * Receives the player service binding. Every UI refresh, auto-play and playlist handoff that
     * needs the service runs from here, because audioService is null until this callback arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			// The reference comes from serviceRef.get(), so audioService may still be null here;
			// the checks below guard each use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so the seek bar and buttons show the
			// service's state as it was at bind time.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// Reconciliation: a service with no tracks receives this screen's playlist. A service
			// already holding the same playlist hands back its own instance, so the activity, the
			// adapter and the service share one object with one current index and state. A service
			// playing another playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending auto-play runs once here and is then cleared, so a later rebind does not
				// restart it. A track index from the launching intent wins over playing from the
				// top.
				// A track starts only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: the intent carried AutoPlayTrack=3 and the service is stopped, so track
				// 3 starts; both flags are cleared whether or not canAutoPlay held.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
			// The indicators come from the saved preferences, not from the service, so they show
			// the user's last choice even if the service holds another playlist.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Binds the cache service that keeps per-track download records; cacheService stays null while
     * it is unbound, and the code that uses it checks for null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the record file, then merges this screen's own cache file into it, before
			// the first sync runs, so the sync reads the merged records.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio474897_cache.dat");
				startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
			cache = null;
        }
    };
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo and the info fallbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and the elapsed time once, then schedules itself again 1000 ms later
	 * through the seek bar, but only while the service reports playing; a pause or stop ends the
	 * chain until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, so the time text shows
					// 0:00 instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll view to keep the reading position.
	 */
	private View trackInfoView;

	/**
	 * Brings each cache record of this playlist in line with the files on disk and with the
	 * player's state on a background thread. It reads the activity's fields directly and returns
	 * whether any record changed. startCacheSync cancels the previous task before starting a new
	 * one, and the loop checks isCancelled before each item.
	 */
	final class CacheUpdateTask extends AsyncTask<Object,String,Boolean> {
		Audio474897 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// When isCacheEnabled is off, remove and reset keep their default of true, so
				// every record marked downloaded is unmarked and every DOWNLOADED state goes back
				// to NONE without looking at disk.
				boolean autoClear = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					// Play-state updates further down apply only to the service's current item,
					// and only when the service holds this same playlist.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String cacheKey = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.hasItem(cacheKey)) {
								CacheItem cacheItem =
									activity.cacheService.getCacheItem(cacheKey);
								// Example: a record marked downloaded with fileName "a.mp3" whose
								// cached path has no file gets setItemDownloaded(false); with the
								// file present the record is left as it is and nothing counts as
								// changed.
								if (cacheItem.downloaded) {
									boolean remove = true;
									if (autoClear) {
										boolean cacheFileExists;
										if (activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File f = new File(
												activity.cacheService.getCachedPath(cacheItem.fileName));
											cacheFileExists = f.exists();
										} else {
											cacheFileExists = false;
										}
										remove = !cacheFileExists;
									}
									if (remove) {
										// remove bad local data
										activity.cacheService.setItemDownloaded(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean reset = true;
									if (autoClear) {
										boolean cacheFileExists;
										if (activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File f = new File(
												activity.cacheService.getCachedPath(cacheItem.fileName));
											cacheFileExists = f.exists();
										} else {
											cacheFileExists = false;
										}
										reset = !cacheFileExists;
									}
									if (reset) {
										// reset downloaded item
										activity.cacheService.setItemStatus(
											cacheKey,
											CacheItem.CacheState.NONE);
									} else {
										// cache is complete
										activity.cacheService.setItemDownloaded(cacheKey, true);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED records are queued for download again only when
								// auto-download is on and the item is cacheable and not a live
								// stream. Records showing PLAYING or STREAMING for anything other
								// than the service's current item are set to STOPPED.
								if (autoDownload &&
									state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(cacheKey,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(
											cacheKey,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(
											cacheKey,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(
										cacheKey,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run; play-state records are left
					// alone because there is no service state to compare them with.
					int count = playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String cacheKey = item.uri;
							if (activity.cacheService.hasItem(cacheKey)) {
								CacheItem cacheItem =
									activity.cacheService.getCacheItem(cacheKey);
								if (cacheItem.downloaded) {
									boolean remove = true;
									if (autoClear) {
										boolean cacheFileExists;
										if (activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File f = new File(
												activity.cacheService.getCachedPath(cacheItem.fileName));
											cacheFileExists = f.exists();
										} else {
											cacheFileExists = false;
										}
										remove = !cacheFileExists;
									}
									if (remove) {
										// remove bad local data
										activity.cacheService.setItemDownloaded(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean reset = true;
									if (autoClear) {
										boolean cacheFileExists;
										if (activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File f = new File(
												activity.cacheService.getCachedPath(cacheItem.fileName));
											cacheFileExists = f.exists();
										} else {
											cacheFileExists = false;
										}
										reset = !cacheFileExists;
									}
									if (reset) {
										// reset downloaded item
										activity.cacheService.setItemStatus(
											cacheKey,
											CacheItem.CacheState.NONE);
									} else {
										// cache is complete
										activity.cacheService.setItemDownloaded(cacheKey, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// onPostExecute receives this value; true makes the list redraw.
			return changed;
		}
		@Override
		protected final void onPostExecute(Boolean keepLooping) {
			// A task that was cancelled after finishing its work still skips the redraw, so only
			// the newest sync refreshes the list.
			if (!isCancelled() && keepLooping && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", album "Live", artist "Band" gives
	 * "Song (Live, Band)"; a remote item appends " " and its URI; an item with no title uses its
	 * URI alone. The result is always passed through the listening_to format string, even when it
	 * is empty.
	 */
	private String buildListeningToText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean foundAlbum, foundArtist, foundYear;
				String album = item.album;
				foundAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				foundArtist = (artist != null && artist.length() > 0);
				String year = item.year;
				foundYear = (year != null && year.length() > 0);
				// Parts are joined with ", " in the order album, artist, year, and only the parts
				// that are present are used, so the parentheses appear only if at least one part
				// is present.
				if (foundAlbum || foundArtist || foundYear) {
					title += " (";
					if (foundAlbum) {
						title += album;
						if (foundArtist) {
							title += "," + " " + artist;
						}
						if (foundYear) {
							title += "," + " " + year;
						}
					} else if (foundArtist) {
						title += artist;
						if (foundYear) {
							title += "," + " " + year;
						}
					} else if (foundYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						listeningTo = title + " ";
					}
					listeningTo += item.uri;
				} else {
					listeningTo = title;
				}
			} else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony available for the ringtone type. The first check that fails shows a toast and
	 * nothing is started. On success SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// The other failure toasts name the sound type through getRingtoneTypeLabel, which throws
		// for any type other than ringtone, notification or alarm.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						final Toast toast = Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						final Toast toast = Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// The work is handed to a service; this method only builds and sends the
					// intent.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
						"com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM",
						item);
					intent.putExtra(
						"com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra(
						"com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
				} else {
					final Toast toast = Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			final Toast toast = Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return the stored request resumes if permission is now
	 * granted; otherwise the pending state is cleared so a later result cannot act on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// continue setting ringtone
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request first because the permission dialog answers later. Codes 1, 2 and 3
	 * serve as context-menu group ids, permission request codes and sound types (ringtone,
	 * notification, alarm), so onRequestPermissionsResult can map a result back to a type.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		int permissionCheck =
			ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission nothing is set now; the work resumes in
		// onRequestPermissionsResult once the user answers the system dialog.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message =
					getString(
						R.string.file_save_permission_request);
				// The explanation dialog requests the permission only after OK, using the stored
				// code; any other button or a cancel clears the pending request.
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
										Audio474897.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										permissionRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									permissionRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				// a dialog will be shown by the system
				ActivityCompat.requestPermissions(
					this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					requestCode);
			}
		} else {
			// With permission already granted the sound is set at once and the pending state is
			// cleared below; any code other than 1, 2 or 3 does nothing.
			switch (requestCode) {
				case 1: {
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks Audio474897_PlaylistManager to load the saved playlist JSON, passing maxAge in
	 * milliseconds. PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and falls back
	 * to expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.calletor.kenangan1001.Audio474897.PlaylistManager.action.LOAD",
			null,
			this,
			Audio474897_PlaylistManager.class);
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
			"Audio474897_playlist.json");
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/** Forgets the running track-info request and its item. */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		gettingTrackItem = null;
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
	 * Called when a track-info request finishes. The pending request is cleared at once, and the
	 * UI work is posted to the main-thread handler: the progress dialog 3 is removed, the fields
	 * read by onPrepareDialog are filled, and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						String summary = "";
						// Stream metadata is used only when it is not the shared empty instance;
						// otherwise the dialog shows just the item's title and description.
						if (metadata != null && metadata != TrackMetadata.empty()) {
							String eol = System.getProperty("line.separator");
							// Example: item title "Radio" and song title "Tune" give "Radio", two
							// line separators, then "Tune"; an empty song title leaves just
							// "Radio".
							trackInfoTitle =
								metadata.getSongTitle().length() > 0
									? (item.title + eol + eol + metadata.getSongTitle())
									: item.title;
							summary =
								getString(
									metadata.online == 0
										? R.string.metadata_status_offline
										: R.string.metadata_status_online)
									+ eol
									+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
									+ eol
									+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
									+ eol
									+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
									+ eol
									+ getString(
										R.string.metadata_bitrate,
										metadata.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = summary;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isDifferentFromLastHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Only SHUFFLE keeps the current drawable and switches to the active tint; SEQUENTIAL and any
	 * other value reset the shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, and persists the mode under "PLAYLIST_MODE", which getSavedShuffleMode reads
	 * back. A toast appears only when a message is given, which onClick does and the options menu
	 * does not.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// check that playlist does not get shuffled twice
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so a getSavedShuffleMode call right after this already sees
		// the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					mode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * Maps the repeat mode to the icon and tint: OFF uses the plain icon and the inactive tint,
	 * ONE_TRACK the repeat-one icon and the active tint, ALL_TRACKS the plain icon and the active
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to the service and the playlist, then to the indicator, and is saved under
	 * "REPEAT_MODE" for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by which; a back press or
	 * outside tap goes to the cancel listener, so every way out is handled.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when play is requested and the
	 * service holds this playlist, so playback of another screen's list shows play here.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean playing = play && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * True for any non-null URI other than lastBadHtml; while lastBadHtml is null every non-null
	 * URI counts as different. onPrepareDialog uses it to decide whether a live stream's info is
	 * fetched.
	 */
	private boolean isDifferentFromLastHtml(String data) {
		return data != null && !data.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then offers the system screen that manages write-settings access
	 * for this package. Its result returns to onActivityResult under code 50, and declining clears
	 * the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
							startActivityForResult(
								intent,
								50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * Installs newPlaylist in the service while keeping the service's current track. If the
	 * service holds an unrelated playlist, the method returns and leaves the service alone. If the
	 * service is on this playlist, the current item is found in the new list and its index is set
	 * there. Either way the new list takes the service's playback state before it is installed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// When the service playlist already matches the activity's playlist, the index
				// search is skipped and only the playback state is carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service reports as current; otherwise the item is searched for in the
					// new list.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is on track 4, but the reloaded list has one track
					// fewer, so index 4 no longer names that item. The item is then searched for
					// by identity and, failing that, by URI; if both miss, the index stays -1 and
					// the new list keeps its own.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Any service playlist (or none) ends here with newPlaylist installed and the start
			// position reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick successive shuffle or repeat messages
	 * update the text shown instead of stacking new toasts.
	 */
	private void showToast(String statusMsg) {
		if (statusMsg != null && statusMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusMsg);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int themeColor) {
		// -1 means no color was given: the active color comes from the toolbar theme, and stays
		// unchanged if the theme attribute is missing.
		if (themeColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
			}
		} else {
			activeColor = themeColor;
		}
		// Inactive starts equal to active and takes the theme's secondary color only if the
		// toolbar theme resolves.
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView) findViewById(R.id.track_title);
		if (txtView != null) {
			txtView.setTextColor(activeColor);
		}
		txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(activeColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		txtView = (TextView) findViewById(R.id.time_total);
		if (txtView != null) {
			txtView.setTextColor(activeColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: the loaded or expanded list is adopted, the saved
	 * modes are applied, the list is handed to the service when allowed, and the UI is refreshed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean setServicePlaylist = true;
			if ("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The list goes to the service only if the service exists and either has no
				// playlist or already holds this one; a service on another playlist keeps playing
				// it.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					setServicePlaylist = false;
				}
				// Saved modes are read before the loaded list replaces playlist, so the user's
				// choice wins over whatever the file held.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loaded = Audio474897_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylist();
					// setServicePlaylist is true only when audioService was non-null above, so
					// this call cannot see a null service.
					if (setServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// Restarts the blinking if the adopted list is the one the service holds in a
					// paused state.
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				return;
			}
			// Nothing saved could be loaded, so the playlist is built again from the resource
			// arrays.
			if ("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same adoption as PLAYLIST_LOADED, but without a save here, since expandPlaylist
			// already asks the manager to save after expanding; the refresh animation stops even
			// when no list came back.
			if ("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					setServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expanded = Audio474897_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (setServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR is acted on. STATUS must hold a PlaylistStatus name, because valueOf
			// throws for any other string, and ERROR_EXPANDING also stops the refresh animation.
			if (!"com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Reacts to the player's broadcasts, but only while the service holds this screen's playlist;
	 * otherwise events about another playlist would overwrite this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrentPlaylistPlaying compares playlists only, so events still arrive while this
			// list is paused or stopped.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
					"com.calletor.kenangan1001.extra.STATE");
				intent.getIntExtra(
					"com.calletor.kenangan1001.extra.PLAYER_TYPE",
					0);
				// The STATE extra must be a PlaybackState name, since valueOf throws on a missing
				// or unknown value.
				AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing: the new title is shown and the seek bar and time are reset before
					// any position arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					}
					// Paused keeps the position on screen and blinks the elapsed time as the
					// paused cue.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before it is reset.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// A stop clears the title unless it already shows no_track, which stays so
						// the idle text remains.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek events move the bar and the time text directly, without asking the service.
				if (seekBar != null) {
					int position = intent.getIntExtra(
						"com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(
						TimeFormatter.format(position));
				}
			} else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
					"com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped any other text is
				// blanked, except when the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra(
					"com.calletor.kenangan1001.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	/**
	 * Registered in onStart with AudioCacheService.screenBroadcasts(). Every cache event redraws
	 * the list, and any event other than a status change starts a new sync.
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
		// A running sync is cancelled and a new task is built, because an AsyncTask can be
		// executed only once; the cancelled task also skips its redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheUpdateTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Moves the playlist cursor to trackIndex, hands the whole playlist to the service, and sends
	 * a play intent with that index. The intent both starts the service and, when it is not yet
	 * bound, binds it. Nothing more happens when the adapter has no item at that position or the
	 * service is not bound, though the cursor has already moved.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter is read without a null check on recyclerView, so this needs onCreate to have
		// found R.id.recycler.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(
				"com.calletor.kenangan1001.extra.TRACK_INDEX",
				trackIndex);
			startService(intent);
			// Dropping the cached view makes setTrackTitle look it up again on its next call.
			trackTitleView = null; // reset
			// When not bound, binding with the play intent lets onServiceConnected refresh the UI
			// once the service is ready.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				// update UI
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio474897_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even if the view is missing, so the comparisons against no_track stay
	 * in step with what should be shown.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save the
	 * result to the same JSON file that loadPlaylist reads. The manager first receives an empty
	 * playlist carrying this screen's key, the saved modes and the owner class.
	 * PlaylistManagerReceiver handles PLAYLIST_EXPANDED, and the refresh animation runs until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.calletor.kenangan1001.Audio474897.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio474897_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.playlistKey = "Audio474897/playlist_904866_781143_474897";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getSavedShuffleMode();
		pe.repeatMode = getSavedRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio474897_PlaylistManager.setCurrentPlaylist(pe.build());
		// Resource array ids are passed rather than their contents; the titles, descriptions and
		// types arrays line up with the files array.
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio474897_track_files);
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio474897_track_titles);
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio474897_track_descriptions);
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio474897_track_types);
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
			"Audio474897_playlist.json");
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Content of the track-info dialog; showTrackInfo or the restored state fill these, and
	 * onPrepareDialog for id 2 reads them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Creates the adapter on first use and rebinds it to the current playlist afterwards, then
	 * scrolls to the row saved under "listIndex". When the service is bound, any pending auto-play
	 * runs under the same rule as in onServiceConnected; otherwise the flags stay set for that
	 * callback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio474897);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences(0) is the activity's own private file, separate from getPrefs, and holds
		// the list position written by savePlaybackPosition.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Example: a fresh start with the service paused on another screen's list starts track 0
		// here; the same list paused is left alone and autoPlayOnStart is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) { // always replace currently playing item with this one
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameQueue)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameQueue)) {
					playTrackAt(0);
				}
			} else {
				// No pending auto-play, so there is nothing to clear.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE in a preferences file of fixed name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.calletor.kenangan1001.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored repeat mode, OFF when none is stored; the stored string must be a
	 * RepeatMode name or valueOf throws.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		// The fallbacks to the playlist, the service and then OFF apply only when getPrefs
		// returned null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns the stored shuffle mode, SEQUENTIAL when none is stored; the stored string must be a
	 * ShuffleMode name or valueOf throws.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True whenever the service holds this same playlist, whatever its state: paused and stopped
	 * count too. Callers rely on it to tell this screen's playback apart from another screen's.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; // assuming telephony if unknown
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the animation when it builds the menu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag stops a remembered request from starting the animation later.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The full state shows
	 * only when the service holds this playlist; otherwise every control resets to idle with
	 * no_track as the title. It is called after binding, on playlist changes and on start.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on each call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only if none is shown yet or it
					// reads no_track, so an error or status text set by the receiver is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String stringTime = "0:00";
					// Example: position 65000 ms is shown as TimeFormatter.format(65000); -1
					// leaves the bar at 0 and the time at 0:00.
					int millisecs = audioService.getPosition();
					if (millisecs != -1) {
						seekBar.setProgress(millisecs);
						stringTime = TimeFormatter.format(millisecs);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(stringTime);
					stringTime = "0:00";
					millisecs = audioService.getDuration();
					if (millisecs != -1) {
						stringTime = TimeFormatter.format(millisecs);
					}
					setTotalTime(stringTime);
					// Starts the once-a-second progressUpdater chain only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service holds this playlist;
				// progress set from code does not loop back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// ignored
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// ignored
					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No service, or a service on another playlist: the seek bar is disabled so a drag
				// cannot move someone else's track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current index, in the activity's own preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Hands the playlist to the manager before sending SAVE, naming the JSON file that
	 * loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.calletor.kenangan1001.Audio474897.PlaylistManager.action.SAVE",
			null,
			this,
			Audio474897_PlaylistManager.class);
		intent.putExtra(
			"com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
			"Audio474897_playlist.json");
		Audio474897_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and forces the elapsed time visible, so it is never left hidden in its
	 * invisible half.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; any shuffle mode
	 * other than SEQUENTIAL checks the on entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem =
					shuffleMenu.findItem(
						getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatMenuId;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatMenuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatMenuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The item whose info is being fetched: the context menu sets it before showDialog(3), a
	 * finished or cancelled request clears it, and it survives recreation in the saved state.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info task; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Builds a track's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), and its item id is the playlist position, which
	 * onContextItemSelected reads back through getItemId.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
					6,
					position,
					0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
					1,
					position,
					0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
					3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The stream URI compared in isDifferentFromLastHtml; volatile because background work may
	 * read it.
	 */
	volatile String lastBadHtml;
	/**
	 * Saves the info dialog's content and the fetch in progress, so onCreate can restore them. The
	 * keys here must match the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog, so the restored dialog opens at the
		// same point in a long description.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields each time it is shown. For dialog 3 it starts the
	 * info fetch, so each showDialog(3) triggers one request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView txtView;
				View dividerView;
				TextView valueView;
				View childView;
				int visibility;
				// An empty title falls back to track_has_no_title, so the dialog never shows a
				// blank heading.
				txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (txtView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					txtView.setText(title);
				}
				// Each of artist, album, year, stream summary and description has a heading, a
				// divider and a value; all three are hidden when the value is empty and shown with
				// the value otherwise.
				visibility = View.GONE;
				childView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setVisibility(visibility);
					}
				} else {
					visibility = View.VISIBLE;
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(visibility);
					}
				}
				visibility = View.GONE;
				childView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setVisibility(visibility);
					}
				} else {
					visibility = View.VISIBLE;
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(visibility);
					}
				}
				visibility = View.GONE;
				childView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setVisibility(visibility);
					}
				} else {
					visibility = View.VISIBLE;
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(visibility);
					}
				}
				visibility = View.GONE;
				childView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setVisibility(visibility);
					}
				} else {
					visibility = View.VISIBLE;
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(visibility);
					}
				}
				visibility = View.GONE;
				childView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setVisibility(visibility);
					}
				} else {
					visibility = View.VISIBLE;
					if (childView != null) {
						childView.setVisibility(visibility);
					}
					if (dividerView != null) {
						dividerView.setVisibility(visibility);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(visibility);
						// The saved scroll offset is restored only when a description is present,
						// since that is the part that scrolls.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {// must be posted to work
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams use the stream-info task, assets are read from the APK, and any other
			// item is fetched remotely; each path stores its task so the progress dialog can
			// cancel it.
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A stream URI equal to lastBadHtml is not fetched again; the dialog opens at
					// once with empty metadata.
					if (isDifferentFromLastHtml(trackItem.uri)) {
						gettingTrackItem = trackItem;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, trackItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}
				gettingTrackItem = trackItem;
				final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String assetFilename = trackItem.uri;
						// Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3"; an
						// empty or missing folder opens "a.mp3".
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetFilename = folder + "/" + assetFilename;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallbackRunnable(this, trackItem));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] {trackItem.uri});
				return;
			}
			// No item is pending, for example after recreation dropped it, so an error runnable is
			// posted instead.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Creates the two managed dialogs once: 2 shows the track info and 3 is the progress dialog
	 * shown while fetching. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// OK or cancel only clears showingTrackInfo; the view stays cached for the next
			// showing.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
			}
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(
					getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(
					new android.content.DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface arg0) {
							// Cancel stops the running task and removes the dialog, so the next
							// showDialog(3) builds a new one and onPrepareDialog starts a new
							// fetch.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * A primary color of -1 leaves the control bar's background unchanged; themePrimaryColor goes
	 * to applyThemeColors, where -1 also means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(
		int primaryColor,
		int themePrimaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout container = (LinearLayout) findViewById(
				R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themePrimaryColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the controls are inflated and wired, the list and its layout manager exist,
	 * saved state is restored, and the intent is read before any playlist work, because
	 * refreshAdapter needs the recycler and the auto-play flags.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio474897_activity_title);
		// The control bar is a ViewStub replaced by music_controls; NO_ID keeps the inflated
		// view's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = AppNames.getDefaultId(this);
		}
		boolean showingTrackInfo = false;
		// A saved gettingTrackItem counts as showing info, which also makes the playlist load
		// below ignore its age.
		if (state != null) {
			this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			gettingTrackItem = state.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				showingTrackInfo = true; // refresh dialog contents if showing
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		// autoPlayTrack defaults to -1 when the intent lacks the extra.
		Intent intent = getIntent();
		boolean isDeliberate = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack",
				-1);
			isDeliberate = intent.getBooleanExtra(
				"fromNotification",
				false);
		}
		// Example: after a rotation state is non-null, so nothing auto-plays; a launch from the
		// notification is excluded too, so the current track is not restarted.
		autoPlayOnStart = state == null && !isDeliberate;
		// If the manager is already loading or expanding, no new request is sent; the flags are
		// only restored, and the receiver will deliver the result.
		if (!Audio474897_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio474897_track_types, R.array.Audio474897_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when the info dialog is showing or being fetched, and otherwise
				// 86400000 ms, which is 24 hours.
				loadPlaylist(
					this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				// A list that cannot be expanded is built synchronously from the resource arrays
				// and bound at once, with no manager round trip.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.playlistKey = "Audio474897/playlist_904866_781143_474897";
				Playlist.PlaylistExpander expander = pe.withResources(
						this,
						R.array.Audio474897_track_files,
						R.array.Audio474897_track_titles,
						R.array.Audio474897_track_descriptions,
						R.array.Audio474897_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// After recreation these flags come from the saved state; only a fresh start works
			// them out again.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio474897_track_types,
					R.array.Audio474897_track_files);
			}
			if (Audio474897_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme-derived colors apply until onToolbarSwatchReady supplies the real ones.
		applyThemeColors(-1);
	}

	/**
	 * Keeps the share item in the toolbar when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a remembered animation request starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null; // mark item disposed
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

		/**
		 * Negative positions are ignored; any other position plays that track.
		 */
		@Override
		public final void onItemClick(int position) {
			if (position < 0) {
				return;
			}
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}

		/**
		 * Cancels a running info fetch and drops the service reference; the runnables and
		 * receivers check audioService for null.
		 */
		@Override
		protected void onDestroy() {
			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
			}
			gettingTrackItem = null;
			audioService = null;
			super.onDestroy();
		}

		@Override
		public Object onRetainCustomNonConfigurationInstance() {
			retainingConfig = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

		@Override
		protected void onUserLeaveHint() {
		}

		/**
		 * The list position and playback state are saved every time the activity leaves the
		 * foreground.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			savePlaybackPosition();
			retainingConfig = false;
		}

	/**
	 * Returns true for the items handled here and passes the others to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh: {
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Share text prefers the service's current title and, for a remote item, its URI;
			// otherwise it is built from the playlist's current item, and empty text falls back to
			// the app name.
			case R.id.share: {
				String listeningTo = "";
				// The title is used only when it is set and is not the no_track text, so idle text
				// is never shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						listeningTo =
							getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) { // maybe we are in between tracks
					listeningTo = buildListeningToText(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo =
						getString(R.string.listening_to, AppNames.getName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * For expandable lists, the manager's last status decides what to do: EXPANDED expands again,
	 * SAVED loads the file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Any other status leaves the current playlist in place.
			PlaylistStatus status = Audio474897_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the cache and player services and registers the four receivers. Each is done only if
	 * not done yet, because onStop undoes each one and nulls its field.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// bindService's result becomes cacheBound, so a failed bind is tried again on the next
		// start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
		}
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds with auto-create; the connection callback fills audioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.calletor.kenangan1001.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
			filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calletor.kenangan1001.Audio474897.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the idle state until the player connection arrives and refreshes the controls
		// again.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: receivers are unregistered, both services unbound, and the cache task
	 * cancelled. Expandable playlists are saved unless the manager is already saving.
	 */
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
		if (playlistExpandable && !Audio474897_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// An unbind is needed while a bind is still pending too, because bindService was already
		// called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Views cached by the setters are dropped so the next start finds them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Codes 1, 2 and 3 come from setSoundWithPermission, and pendingRingtoneType holds the item
	 * index. A denied or empty result does nothing, and the pending state is cleared for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
														String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// clear the pending request
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * The item id is the playlist position set in onCreateItemContextMenu, and the group id
	 * selects the action. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Records the item and shows the progress dialog; onPrepareDialog for id 3 starts the
			// fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Write-settings access is checked first and storage permission second; each step that
			// asks the user resumes the chain from its result callback.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (!shareEnabled) {
					break;
				}
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String listeningTo = buildListeningToText(audioItem);
						// buildListeningToText always wraps the text in the listening_to string,
						// so this fallback applies only if that string itself is empty.
						if (listeningTo.length() == 0) {
							listeningTo =
								getString(R.string.listening_to,
									AppNames.getName(this, defaultColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						final Toast toast = Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					final Toast toast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
				break;
			}
			// Downloads, then plays through a PendingIntent. Each PendingIntent gets its own code
			// from RequestCodes.next so the two stay distinct. Without a bound cache service
			// the download request goes out as an intent.
			case 11: {
				// Only cacheable items that are not live streams can be downloaded; other items
				// fall through to the final return.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
							"com.calletor.kenangan1001.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra(
							"com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
							Audio474897_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
						}
						// The load intent is wrapped in a second PendingIntent under its own
						// request code, so the play intent can bring the playlist back if needed.
						Intent loadIntent = Audio474897_PlaylistManager.buildLoadIntent(
							this,
							"Audio474897_playlist.json");
						playIntent.putExtra(
							"com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0));
						PendingIntent pendingIntent = PendingIntent.getService(
							this,
							requestCode,
							playIntent,
							0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(
									audioItem.uri,
									false,
									true,
									pendingIntent);
							} else {
								Intent intent = new Intent(
									"com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.calletor.kenangan1001.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra(
									"com.calletor.kenangan1001.extra.AUTOPLAY",
									true);
								intent.putExtra(
									"com.calletor.kenangan1001.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast toast = Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
				}
				break;
			}
			// Queues a background download. Without a bound service it sends a DOWNLOAD intent
			// with autoplay off.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent intent = new Intent(
							"com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.calletor.kenangan1001.extra.FROM_URI",
							audioItem.uri);
						intent.putExtra(
							"com.calletor.kenangan1001.extra.AUTOPLAY",
							false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Both groups simply play the track at this position.
			case 14:
			case 15: {
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only on the current track of this same playlist in the service.
			case 16: {
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			// Resets the saved progress to 0. For the service's current track it also seeks to 0,
			// and the list is redrawn when anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) { // this is the current track
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly through the bound service or with a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent(
							"com.calletor.kenangan1001.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.calletor.kenangan1001.extra.FROM_URI",
							audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups that break out of the switch, including when they did nothing, still
		// report true.
		return true;
	}

    /**
     * Handles the transport and indicator buttons.
     */
    @Override
    public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and plays its current index (0 without a
			// playlist), which takes the service over from any other playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
						"com.calletor.kenangan1001.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
						"com.calletor.kenangan1001.extra.PLAYER_TYPE",
						0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist; otherwise
				// just the local cursor moves and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final Toast toast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final Toast toast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
				// playlist's field.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				String statusMsg;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						statusMsg = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						statusMsg = getString(R.string.repeat_is_off);
						break;
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						statusMsg = getString(R.string.repeating_current_song);
						break;
					default:
						return;
				}
				setRepeatMode(repeatMode, statusMsg);
			}
		}
    }

}
