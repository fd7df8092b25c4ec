/*
 * A music screen that lists a playlist's tracks in a RecyclerView above a player bar, plays them
 * through a bound AudioService, and tracks downloads through a bound AudioCacheService. The
 * playlist is built straight from resource arrays or, when Playlist.isExpandable says so, loaded
 * or expanded by Audio474970_PlaylistManager, which replies through PlaylistManagerReceiver.
 * onStart binds both services and registers the local broadcast receivers, and onStop releases
 * them, so callbacks arrive only between those two calls. Whenever the service holds a playlist
 * with the same tracks, the `playlist` field and the service are brought onto one playlist, and a
 * CacheSyncTask reconciles every row's cache record with the files and with the player. Row
 * context menus lead to ringtone setting (behind write-settings and storage permission steps),
 * sharing, caching and a track-info dialog.
 */
package com.calletor.kenangan1001;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player-bar buttons and its own item and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes `this` three times
 * when it creates the adapter.
 */
@SuppressWarnings({ "PointlessBooleanExpression", "ConstantConditions" })
public class Audio474970 extends AndromoActivity 
	implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Reachability is decided by the static ParentChecker shared by every instance of this screen,
	// using the key "material".
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	
	// Background pass over every playlist item that brings each cache record in line with the disk
	// and the player. A downloaded flag whose file is gone is cleared; a DOWNLOADED state gets its
	// flag set if the file exists or is reset to NONE if not. With the player bound, stale PLAYING
	// or STREAMING records are stopped and the player's current item gets the player's own state.
	// The Boolean result reports whether any record was changed, so onPostExecute can decide
	// whether the rows must rebind.
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be set before execute, as startCacheSync does; the background thread reads the
		 * activity's fields through it.
		 */
		Audio474970 activity;
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			// The playlist and player are read into locals once, so the whole pass works on the
			// same two objects; the cache service is read through activity at each use.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			// With no playlist or no bound cache service nothing is checked and the task reports
			// false, so the list is not refreshed.
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// When caching is disabled, fileExists below is false for every item, so each
				// downloaded flag met in this pass is cleared.
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// The player's current item only counts when the player holds a playlist with
					// the same tracks as this screen; otherwise the empty item from
					// AudioItem.empty() is used as currentItem.
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = playlist.size();
					// isCancelled is tested before each item, so a cancel from startCacheSync or
					// onStop ends the pass between items rather than in the middle of one.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								// A downloaded record keeps its flag only when caching is on, the
								// record names a non-empty file and that file exists under
								// getCachedPath; failing any of these it is marked not downloaded.
								if (cacheItem.downloaded)
								{
									boolean fileExists;
									fileExists = (keepFiles && (activity.audioCacheService != null) && 
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) ? true : false;

									if (!fileExists)
									{
										activity.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The flag is false but the state says DOWNLOADED: an existing
									// file sets the flag, a missing one resets the state to NONE,
									// and either outcome counts as a change.
									boolean fileExists;
									fileExists = (keepFiles && (activity.audioCacheService != null) && 
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) ? true : false;

									if (fileExists)
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// With auto-download on, a QUEUED record whose item is cacheable
								// and not a live stream is handed to queueDownload; a PLAYING or
								// STREAMING record that is not the current item of the player's
								// matching playlist becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!playingThisPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item mirrors the player: STREAMING or PLAYING while it
							// plays, PAUSED while it is paused. For example, a player that is
							// neither playing nor paused skips the item with continue and leaves
							// `changed` as it was.
							if (playingThisPlaylist && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										// Nothing to do.
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								
								service.setItemStatus(key, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Audio service is not running, so only sync the cached state of each item.
					int trackCount = playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;

							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.downloaded)
								{
									boolean fileExists;
									fileExists = (keepFiles && (activity.audioCacheService != null) && 
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) ? true : false;

									// An existing file means the record is already correct, so
									// continue skips the item and only a cleared flag counts as a
									// change.
									if (!fileExists)
									{
										activity.audioCacheService.setItemDownloaded(key, false);
									}
									else
									{
										// Nothing to do.
										continue;
									}
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists;
									fileExists = (keepFiles && (activity.audioCacheService != null) && 
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) ? true : false;

									if (fileExists)
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return changed;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// Rows are rebound only when the task was not cancelled, reported a change and the
			// list view exists; notifyDataSetChanged rebinds every row from the updated records.
			if (!isCancelled() && (result == true) && (activity.listView != null))
			{
		        RecyclerView.Adapter adapter = activity.listView.getAdapter();
		        if (adapter != null)
		        {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}
		
		@Override
		protected void onCancelled() 
		{
		}
	}
	
	private static boolean m_bDefaultEnabled = true;
	// Static, so one checker serves every instance of this screen.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	// -1 means not yet resolved; onCreate replaces it with AppNames.getDefaultId, and the share
	// fallbacks pass it to AppNames.getName.
	int accentColor = -1;
	// These two hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the list
	// position while a permission step is in flight; -1 means nothing is pending, and the dialog,
	// permission and activity-result paths reset both when they finish.
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private CacheBinding trackInfoDialogData;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	// Start values only; applyThemeColors overwrites both from the toolbar theme or the toolbar
	// swatch.
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private String statusText;
	// serviceBinding is set when bindService has been called and serviceBound when the connection
	// arrives; onStart skips binding while either is set, and onStop unbinds when either is set.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleVisible = false;
	// Remembers a request to show refresh progress made before the refresh menu item existed;
	// onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	private boolean progressWhenReady;
	// Whether the options menu keeps the refresh item; it is set for expandable playlists and also
	// saved with the instance state.
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	// True only on a fresh launch that did not come from a notification; whichever of refreshList
	// or the player connection first finds both a playlist and a service consumes it.
	private boolean autoPlayPending;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	// Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	// cleared again in onPause.
	private boolean retainingInstance;
	// Created with the thread's looper at construction, so runnables posted to it by showTrackInfo
	// and onPrepareDialog run on the UI thread.
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track was
	// requested.
	private int autoPlayTrack = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, 
			IBinder service)
		{
			// The binder is cast to ServiceBinder and its serviceRef dereferenced; the checks that
			// follow, and updatePlayerUi, allow audioService to be null here.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			
			// A player paused on this playlist resumes the blinking time display when the screen
			// reconnects.
			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
	        // If the service already holds a non-empty playlist with the same tracks, the screen
	        // adopts the service's object so both share one current index and order; otherwise the
	        // screen's playlist is handed to the service without auto-play.
	        if ((playlist != null) && (audioService != null))
	        {
	        	Playlist audioServicePlaylist = audioService.getPlaylist();
	        	if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
	        	{
	        		// If the playlists contain the same songs, sync the playlist we are using
	        		// to the one that the service is playing.
	        		if (playlist.isSamePlaylist(audioServicePlaylist))
	        		{
		        		playlist = audioServicePlaylist;
		                audioService.startPosition = 0;
		                audioService.setAutoPlay(false);
		                PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
		                if (adapter != null)
		                {
		                	adapter.setPlaylist(audioServicePlaylist);
		                }
	        		}
	        	}
	        	else
	        	{
	        		// If audio service does not yet have a playlist, or it has an empty playlist,
	        		// reload it.
	        		audioService.setPlaylist(playlist);
	        		audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
	        	}
	        	
	        	// Auto-play the requested track, or the first track if auto-play is pending, only
	        	// when the service is stopped, or paused on a different playlist.
	        	boolean canAutoPlay = audioService.isStopped() ||
	        		(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
	            // Both auto-play flags are cleared whether or not playback starts, so a launch
	            // auto-plays at most once. For example, AutoPlayTrack 2 with the player stopped
	            // plays track 2, while the same launch with the player already playing leaves it
	            // alone and still clears the request.
	            if (autoPlayTrack >= 0)
	            {
	            	if (canAutoPlay)
	            	{
	            		playTrack(autoPlayTrack);
	            	}
	                autoPlayTrack = -1;
	                autoPlayPending = false;
	            }
	            else if (autoPlayPending)
	            {
	            	if (canAutoPlay)
	            	{
	            		playTrack(0);
	            	}
	            	autoPlayPending = false;
	            }
	        }
	        
            // The indicators are redrawn from the stored preferences, not from the service, since
            // getPlaylistMode and getRepeatMode read the preference file first.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, 
			IBinder service)
		{
			// The shared data file is selected before this screen's own cache file is merged, and
			// the sync starts only after both calls, so it runs against the file selected here.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			
			// Get the cache file data.
			audioCacheService.selectFile("audio_cache.dat");		
			audioCacheService.mergeAndDeleteCache("Audio474970_cache.dat");
				startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag and the dialog data are cleared; audioCacheService keeps its
			// reference.
			cacheServiceBound = false;
			trackInfoDialogData = null;
		}
	};
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
	        // serviceRunning is computed before the field is replaced, so it compares the
	        // service's playlist with the old one; a service with no playlist also counts. The
	        // stored repeat and shuffle modes are copied onto the loaded playlist so the user's
	        // choices survive a reload, and the result is saved back through the manager.
	        if ("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	        	boolean serviceRunning = (audioService != null) && ((audioService.getPlaylist() == null) || 
	        			audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	        	Playlist loadedPlaylist = Audio474970_PlaylistManager.loadedPlaylist();
	        	if (loadedPlaylist != null)
	        	{
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncPlaylistWithService(playlist);
	        		
		        	// Build list display.
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
		        	updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					if (serviceRunning)
	        		{
						audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
	        		}
					
					updatePlayerUi();
					if ((audioService != null) && isPlayingThisPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
	        	}
	        }
	        else if ("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	        	// No usable saved playlist, so the tracks are expanded from the resource arrays
	        	// instead.
	        	expandPlaylist();
	        }
	        else if ("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
	        	// Handled like PLAYLIST_LOADED, except that nothing is saved here, since
	        	// expandPlaylist already asked the manager to save after expanding, and the
	        	// refresh progress is hidden whether or not a playlist came back.
	        	boolean serviceRunning = (audioService != null) && ((audioService.getPlaylist() == null) || 
	        			audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	        	Playlist loadedPlaylist = Audio474970_PlaylistManager.loadedPlaylist();
	        	if (loadedPlaylist != null)
	        	{
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncPlaylistWithService(playlist);
	        		
		        	// Build list display.
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
		        	updateRepeatIndicator(getRepeatMode());
					
					if (serviceRunning)
	        		{
						audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
	        		}
	        	}
	        	
	        	hideRefreshProgress();
	        }
	        else if ("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
	        else if ("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	// The status name is parsed with valueOf, which throws for a name that is not a
	        	// PlaylistStatus; only ERROR_EXPANDING ends the refresh progress, the loading and
	        	// saving errors change nothing on screen.
	        	String statusString = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
	        	if (statusString != null)
	        	{
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		        	switch (status)
		    		{
					case ERROR_LOADING:
					case ERROR_SAVING:
					break;
		        	case ERROR_EXPANDING:
		            	hideRefreshProgress();
		            	break;
		        	default:
		        		break;
		        	}
	        	}
	        }
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
	        if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action))
	        {
	        }
	        else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action))
	        {
	        }
		}
	}

	// Every cache broadcast rebinds the rows so they show the latest cache state, and every action
	// except the status changes starts a fresh sync.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = listView.getAdapter();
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
		// Cancelling the previous task first keeps at most one sync started here running; a
		// cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result never
		// touches the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// isPlayingThisPlaylist compares the player's playlist with this screen's, so playback
			// started from another screen does not move these controls.
			if (!isPlayingThisPlaylist())
			{
				// Ignore broadcast from some other playlist.
				return;
			}
	        if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action))
	        {
	        	String stateString = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
	        	intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
	        	
	        	// A missing STATE extra or one that names no PlaybackState makes valueOf throw, so
	        	// the service must always send a valid state name.
	        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	        	switch (state)
	        	{
	        		// Stopped resets the seek bar and time to zero and clears the title, unless
	        		// the title already shows the no-track text, so the last track's name does not
	        		// linger.
	        		case Stopped:
	        			if (seekBar == null)
	        			{
	        				seekBar = (SeekBar)findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null)
	        			{
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTime("0:00");
	        			updatePlayPauseButtons(false);
	        			stopBlinking();
	        			if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
	        			{
	        				setTrackTitle("");
	        			}
	        			break;
	        		case Playing:
	        			updatePlayerUi();
	        			updatePlayPauseButtons(true);
	        			stopBlinking();
	        			break;
	        		case Paused:
	        			updatePlayPauseButtons(false);
	        			if (blinker != null)
	        			{
	        				blinker.start();
	        			}
	        			break;
	        		// Preparing shows the new track's title and the pause button before playback
	        		// starts, and zeroes the position display.
	        		case Preparing:
	            		if (audioService != null)
	            		{
            				// Set the player title bar.
            				setTrackTitle(audioService.getTrackTitle());
	            		}
	            		updatePlayPauseButtons(true);
	        			stopBlinking();
	        			if (seekBar != null)
	        			{
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTime("0:00");
	        			break;
	        		default:
	        			break;
	        	}
	        	
	            // Each state change rebinds all rows so the row of the current track reflects the
	            // new state.
	            RecyclerView.Adapter adapter = listView.getAdapter();
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
	        }
	        else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action))
	        {
				// The seek bar is null after onStop until updatePlayerUi finds it again, so
				// positions that arrive meanwhile are dropped; the position is in the same units
				// as the max set from getDuration.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
	        }
	        else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	        	String nowPlaying = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
	        	// An empty text shows the no-track string. A non-empty text while the player is
	        	// stopped and the title already shows something other than no-track becomes an
	        	// empty title, matching the Stopped branch above.
	        	if ((nowPlaying == null) || (nowPlaying.length() == 0))
	        	{
	        		nowPlaying = getString(R.string.no_track);
	        	}
	        	else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
	        			(statusText != null) && !statusText.equals(getString(R.string.no_track)))
	        	{
	        		nowPlaying = "";
	        	}
	        	setTrackTitle(nowPlaying);
	        }
	        else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action))
	        {
	        }
	        else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action))
	        {
	        	// A missing message leaves the current title in place.
	        	String errorString = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
	        	if (errorString != null)
	        	{
	        		setTrackTitle(errorString);
	        	}
	        }
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Builds "title (artist, album, year)" with only the parts that are present, adds the URI for
	// remote items and, with no title, falls back to the URI alone. For example, title "A", no
	// artist, album "B", year "1999" gives "A (B, 1999)". A null item puts an empty string into
	// the listening_to format.
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		if (item != null)
   		{
   			String title = item.title;
   			if ((title != null) && (title.length() > 0))
   			{
   				String artist = item.artist;
   				String album = item.album;
   				String year = item.year;
   				boolean hasArtist = (artist != null) && (artist.length() > 0);
   				boolean hasAlbum = (album != null) && (album.length() > 0);
   				boolean hasYear = (year != null) && (year.length() > 0);
   				
   				if (hasArtist || hasAlbum || hasYear)
   				{
   					title = title + " (";
   					if (hasArtist==true)
   					{
   						title = title + artist;
   						if (hasAlbum==true)
   						{
   							title = title + ", " + album;  							
   						}
   						if (hasYear==true)
   						{
   							title = title + ", " + year;
   						}
   					}
   					else
   					{
   						if (hasAlbum==true)
   						{
   							title = title + album;
   	  						if (hasYear==true)
   	  						{
   	  							title = title + ", " + year;
   	  						}
   						}
   						else if (hasYear==true)
   						{
   							title = title + year;
   						}
   					}
   					title = title + ")";
   				}
   				
   				nowPlaying = title;
   				
   				if (item.isRemote())
   				{
   					if (nowPlaying.length() > 0)
   					{
   						nowPlaying = nowPlaying + " ";
   					}
   					nowPlaying = nowPlaying + item.uri;
   				}
   			}
   			else
   			{
   				String uri = item.uri;
   				if ((uri != null) && (uri.length() > 0))
   				{
   					nowPlaying = item.uri;
   				}
   			}
   		}
		
		return getString(R.string.listening_to, nowPlaying);
	}
	
	// Yields "audio_event".
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio474970_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	// Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	// to the row saved by savePlaylistState under "listIndex". When both a playlist and a service
	// exist it runs the same auto-play rule as the player connection, so whichever of the two
	// arrives second performs the auto-play.
	private void refreshList()
	{
		if (listView == null)
		{
			return;
		}

		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474970));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Position 0 is used when no index has been stored yet.
		int index = 0;
		SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);		
		if (mPrefs != null)
		{
			index = mPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
				
		// Auto-play starts only when the player is stopped or paused on a different playlist. An
		// AutoPlayTrack request is cleared whether or not it ran, and the pending flag is cleared
		// below; with neither request set the method returns at once.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
	            {
					playTrack(autoPlayTrack);
	            }
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
            	{
            		playTrack(0);
            	}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}
	
	// Hands a newly loaded playlist to the service while keeping the service's place. When the
	// service's playlist differs in state from the screen's but holds the same tracks, the new
	// playlist's current index is set to the service's current item, found first through the
	// service playlist's own index and otherwise by searching the new playlist for the item and
	// then for its URI. If the service's playlist holds different tracks, the method returns
	// without handing anything over.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.validate();
				// This compares with the `playlist` field, which both callers set to newPlaylist
				// just before calling.
				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// For example, the service playlist's index 3 is kept when its item 3 is the
					// service's current item; if the item there differs, the new playlist is
					// searched, and an index of -1 fails isValidIndex and leaves the new
					// playlist's current index as it was.
					int index = audioServicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index),  
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Sync the playing state with the audio service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	// Applies a repeat mode to the service, the screen's playlist and the indicator, and stores it
	// under REPEAT_MODE in the file read by getRepeatMode. commit writes synchronously, so a
	// getRepeatMode call right after sees the new value. Menu items pass a null message, so only
	// the indicator button shows a toast.
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
			
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
			
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	// One named preference file for the repeat and shuffle modes, separate from the getPreferences
	// file that savePlaylistState uses for the list position.
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
	}

	// Shuffle mode goes to both the screen's playlist and the service's, each reshuffled when the
	// mode is SHUFFLE. The service's copy is reshuffled only when there is no local playlist or
	// hasSameOrder reports an order different from the local one. The mode is then stored under
	// PLAYLIST_MODE and optionally announced with a toast.
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE)
        	{
        		playlist.shuffle();
        	}
		}
			
		// The service's playlist can be the same object as `playlist`, as after onServiceConnected
		// adopts the service's copy.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE)
        	{
        		boolean playlistChanged = (playlist == null) || !audioServicePlaylist.hasSameOrder(playlist);
        		if (playlistChanged)
        		{
        			audioServicePlaylist.shuffle();
        		}
        	}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	// One Toast is created lazily and reused with setText, so a quick series of mode changes
	// replaces the message instead of queuing several toasts.
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Reads PLAYLIST_MODE with SEQUENTIAL as the default, so an empty preference file gives
	// SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw; the playlist and
	// service fallbacks are used only if getPrefs returns null.
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? 
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	// Same rule as getPlaylistMode for REPEAT_MODE, with OFF as the default when nothing has been
	// stored.
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? 
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
				Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio474970_activity_title);
		
		// The player bar is inflated from its stub before the buttons are looked up, since the
		// findViewById calls below can only find views that already exist.
		ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlStub != null)
    	{
    		musicControlStub.setLayoutResource(R.layout.music_controls);
    		musicControlStub.setInflatedId(-1);
    		View musicControls = musicControlStub.inflate();
    		if (musicControls == null)
    		{
    			musicControlStub.setVisibility(View.GONE);
    		}
    	}
		if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		pauseButton.setOnClickListener(this);
    	}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
				
		// listView is looked up without a null check, and several methods later call
		// listView.getAdapter() directly, so the layout must contain R.id.recycler.
		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);
		
		// accentColor starts at -1, so this resolves it once per instance.
		if (accentColor == -1)
		{
			accentColor = AppNames.getDefaultId(this);
		}

		boolean inTrackInfo = false;
		// The keys match onSaveInstanceState. A restored GettingTrackInfo item means a track-info
		// request was in flight, which forces a fresh playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				inTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A launch from a notification, or any recreation with saved state, must not restart
		// playback.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a fresh launch from the launcher sets the flag, while a rotation or a
		// reopen from the notification leaves it false.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		

		// When the manager is not already busy, an expandable playlist is loaded through it and a
		// plain one is built here at once. When it is busy, no second request is sent: the refresh
		// state is restored and the result arrives through the receiver registered in onStart.
		if (!Audio474970_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio474970_track_types, R.array.Audio474970_track_files);
			if (playlistExpandable)
			{
				// Start loading (or reloading) the compressed playlist; a track info
				// request in progress forces a reload.
				needRefreshAction = true;
				// A saved playlist younger than 86,400,000 ms (24 hours) is accepted; a max age of
				// 0 is used while track info is showing or was being fetched.
				loadPlaylist(!showingTrackInfo && !inTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Playlist is not compressed, so use the default loader.
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.playlistKey = "Audio474970/playlist_904866_781143_474970";
			    Playlist.PlaylistExpander tracks = expander.withResources(this, 
			    	R.array.Audio474970_track_files, R.array.Audio474970_track_titles,  
			    	R.array.Audio474970_track_descriptions, R.array.Audio474970_track_types);
			    tracks.source = Playlist.PlaylistSource.AUTOMATIC;
			    tracks.shuffleMode = getPlaylistMode();
			    tracks.repeatMode = getRepeatMode();
			    tracks.ownerClassName = Audio474970.this.getClass().getName();
			    // Built synchronously, so refreshList can show the rows at once and auto-play if
			    // audioService is already set.
			    playlist = tracks.build();
				refreshList();
			}
		}
		else
		{		
			// Only a fresh start recomputes these; after recreation the saved values from the
			// bundle are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio474970_track_types, R.array.Audio474970_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio474970_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		// Volume control applies to music audio service.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		// The display rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	// Asks the playlist manager service to expand the playlist from the resource arrays named in
	// the extras and to save the result to Audio474970_playlist.json. The reply arrives as
	// PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress shown here.
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calletor.kenangan1001.Audio474970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio474970_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio474970/playlist_904866_781143_474970";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = Audio474970.this.getClass().getName();

		// The playlist built from the expander's key, modes and owner goes to the manager through
		// its static setter, while the resource ids travel as intent extras.
		Audio474970_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474970_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474970_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474970_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474970_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474970_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
	}

	// The playlist is handed over through the manager's static setter rather than as an extra, so
	// it must be set before startService sends the SAVE action.
	private void savePlaylist()
	{
		Intent intent = new Intent("com.calletor.kenangan1001.Audio474970.PlaylistManager.action.SAVE", null, this, Audio474970_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474970_playlist.json");
		Audio474970_PlaylistManager.setLoadedPlaylist(playlist);
 		startService(intent);
	}
	
	// maxAge is passed through to the manager, which gets it as MAX_AGE_MILLISECS.
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.calletor.kenangan1001.Audio474970.PlaylistManager.action.LOAD", null, this, Audio474970_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474970_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
 		startService(intent);
	}
	
	// Stores the first fully visible row under "listIndex", where refreshList reads it, together
	// with the playback state and current index. findFirstCompletelyVisibleItemPosition returns -1
	// when no row is fully visible, for example on an empty list, and that is stored as 0.
	private void savePlaylistState()
	{
		if (layoutManager == null)
		{
			return;
		}
		
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == -1)
		{
			pos = 0;
		}
		SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
		if (mPrefs != null)
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", pos);
				if (playlist != null)
				{
					ed.putString("playerState", playlist.playbackState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}			
	}

	@Override
	protected void onResume()
	{ 
		super.onResume();
	}
	
	// The list position is saved each time the screen leaves the foreground, so a later
	// refreshList can scroll back to it.
	@Override  
	protected void onPause()  
	{ 
    	super.onPause();   
    	
    	savePlaylistState();
    	
    	retainingInstance = false;
	} 

	// Only expandable playlists are refreshed on restart; any status other than EXPANDED or SAVED
	// leaves the list as it is.
	@Override  
	protected void onRestart()
	{ 
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// A playlist last expanded is expanded again, and a saved one is reloaded if it is
			// younger than 24 hours.
			PlaylistStatus status = Audio474970_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				// Reexpand the playlist. This time the media player
				// will not try to start the current track.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist.
				loadPlaylist(86400000L);
			}
		}
	} 
	
	// The track-info task is cancelled and the service reference dropped; the service bindings and
	// receivers were already released in onStop.
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			// Ignore invalid positions.
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
		
    // The track-info scroll offset is written only while the dialog is showing and its view
    // exists; otherwise the key is absent and onCreate reads the default 0.
    @Override  
    public void onSaveInstanceState(Bundle outState)  
    {  
    	super.onSaveInstanceState(outState);
    	
    	if (gettingTrackInfo != null)
		{
    		outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && (trackInfoView != null))
    	{
    		View scrollview = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollview != null)
        	{
    			trackInfoScrollY = scrollview.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)  
    {  
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    // Binds the cache and player services and registers every receiver, each only if not already
    // done, mirroring onStop. cacheServiceBound holds bindService's result, so a failed bind stays
    // false and is tried again on the next onStart.
    @Override
	protected void onStart() 
    {
		super.onStart();
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
		}
		
       	playerType = PodcastPreferences.getPlayerType(this);
			
    	// Binding with the START action creates the player service if needed; serviceBinding keeps
    	// a second onStart from binding again while the first connection is still pending.
    	if (!serviceBound && !serviceBinding)
		{
    		serviceBinding = true;
    		Intent intent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
    	
    	if (audioServiceReceiver == null)
        {
    		IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
    		filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
    		filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
    		filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    		{
    			broadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
        }

    	if (setRingtoneReceiver == null)
        {
    		IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);

    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null)
    		{
    			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    		}
        }

    	if (playlistManagerReceiver == null)
        {
    		IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.calletor.kenangan1001.Audio474970.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)
    		{
    			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
        }
    	
    	// Draws the player bar from whatever service reference is held until the new connection
    	// arrives and calls it again.
    	updatePlayerUi();
    }
    
    // Releases what onStart set up: the cache receiver and binding, the sync task, the player
    // binding and the three broadcast receivers. An expandable playlist is saved first unless the
    // manager is already saving or expanding, and the cached views are dropped so they are looked
    // up again after the restart.
    @Override
	protected void onStop() 
    {
    	super.onStop();
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
    	
    	if (playlistExpandable &&
    		!Audio474970_PlaylistManager.isSavingOrExpanding(this))
    	{
    		savePlaylist();
    	}
    	
    	// The sync task is cancelled before the player is unbound so it stops reading service
    	// state between items.
    	if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
    	
    	if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;			
		}
    	
    	if (audioServiceReceiver != null)
        {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
        }

    	if (setRingtoneReceiver != null)
        {
    		broadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
        }
    	
    	if (playlistManagerReceiver != null)
        {
    		broadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
        }
    	
    	// Cleared so setTrackTitle and updatePlayerUi look these views up again, and so position
    	// broadcasts that arrive later are ignored.
    	trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshProgress();
	}
    
	// The share item is shown in the action bar when sharing is enabled and removed otherwise; the
	// refresh item is kept only when needRefreshAction is set, and a progress request made before
	// the menu existed is replayed here.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
		if (shareMenuEnabled)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
	   		if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null)
				{
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

    	// refreshMenuItem is kept so showRefreshProgress and hideRefreshProgress can expand or
    	// collapse its action view later.
    	if (needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady)
    		{
    			showRefreshProgress();
    		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
		return super.onCreateOptionsMenu(inflater, menu, false);
	} 

	// Repeat items need a playlist; the shuffle items change the mode but leave used false, so the
	// event is also passed to super.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean used = false;
		
		switch (item.getItemId()) 
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used = true;
				}				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used = true;
				}
				break;
			// Shuffle items call setShuffleMode with a null message, so no toast appears from the
			// menu.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			// The share text prefers the service's track title, unless it is the no-track text,
			// and appends the URI of a remote item; without a track in the service it uses the
			// playlist's current item; an empty result falls back to the app name.
			case R.id.share:
			{
				String nowPlaying = "";
				
				if ((audioService != null) && audioService.hasTrack())
				{
					// Music is playing. Get the track title.
					String trackName = audioService.getTrackTitle();
					if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackName);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// getNowPlayingText wraps the text in the listening_to format, the same format
					// used above for the service's title.
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppNames.getName(this, accentColor));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				used = true;
			    break;
			}
			// The scroll position is saved before the re-expansion, so the rebuilt list can scroll
			// back to the same row.
			case R.id.refresh:
				savePlaylistState();
				
				expandPlaylist();
					
				getEventName();
				getActivityTitleForAnalytics();
				used = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
					startService(intent);
				}
				used = true;
				break;
			default:
				break;
		}

		return used == true ? true : super.onOptionsItemSelected(item);
	}

	// With the refresh item present its action view is expanded now; otherwise progressWhenReady
	// makes onCreateOptionsMenu show it once the item exists.
	private void showRefreshProgress()
	{
		// Start when ready if the refresh item hasn't been created yet
		// (e.g., when this is called from onCreate()).
		boolean startWhenReady = true;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		
		progressWhenReady = startWhenReady;
	}
	
	// Clears the pending request too, so a later onCreateOptionsMenu does not show progress again.
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	// Checks the submenu items that match the stored modes each time the menu opens.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null)
			{
				int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null)
			{
				int id;
				
				Playlist.RepeatMode mode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the Off item.
				switch (mode)
				{
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	// Handles the player-bar buttons; prev and next go to the service only when it plays this
	// playlist, otherwise they move the screen's own current index.
	@Override
	public void onClick(View v) 
	{
		if (v == null)
		{
			return;
		}
		
		switch (v.getId())
		{
		case R.id.play:
    		// By explicitly clicking play, force playback of the current track,
    		// whether stopped or paused.
    		if (audioService != null)
    		{
    			// The screen's playlist is handed over first so the play action's index refers to
    			// it; with no playlist, index 0 is sent.
    			audioService.setPlaylist(playlist);
    			audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
    		}
    		break;
    	case R.id.pause:
    		if (audioService != null)
    		{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
    		}
    		break;
    	case R.id.stop:
    		if (audioService != null)
    		{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
    		}
    		break;
    	// With the player on another playlist, the local current index moves and the rows rebind
    	// to show it, without starting playback.
    	case R.id.prev:
    		if (isPlayingThisPlaylist())
    		{
    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
    		}
    		else if (playlist != null)
    		{
    			playlist.previous();
    			RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                	adapter.notifyDataSetChanged();
                }
    		}
    		else
    		{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		break;
    	case R.id.next:
    		if (isPlayingThisPlaylist())
    		{
        		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
    		}
    		else if (playlist != null)
    		{
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                	adapter.notifyDataSetChanged();
                }
    		}
    		else
    		{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		break;
		// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
		// to OFF, each step announced with a toast.
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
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
			break;
    	default:
    		break;
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	// statusText is updated even when the view is missing, because it is saved with the instance
	// state and compared with the no-track text elsewhere.
	private void setTrackTitle(String track)
	{
		statusText = track;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(track);
		}
	}
	
	// Only runs once currentTimeView has been found; the view is left visible so it does not
	// freeze mid-blink in its hidden phase.
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Only the three RingtoneManager types used by this screen have names; any other type throws
	// IllegalArgumentException.
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			break;
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	// Sets the playlist's current index first so the play intent and the list agree. The item is
	// read from the adapter, and without an item or a service nothing is sent to the player.
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
        	audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			
			// A play without a binding binds with the same intent, so onServiceConnected later
			// refreshes the player bar; otherwise it is refreshed at once.
			if (!serviceBound)
			{
	    		serviceBinding = true;
	    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
        }
	}
	
	// Looks up the seek bar on every call and draws the player bar from the service. The bar is
	// live only when the service plays this playlist; otherwise every control is reset to the
	// no-track state and the rows rebind.
	private void updatePlayerUi() 
	{
		if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null)
		{
			// A live bar gets the track's duration as its max and the current position as its
			// progress; a service without a track shows position 0.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Service is running and playing this playlist.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// Update the track title.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						// The service's title is used only when the title is empty or shows the
						// no-track text, so a title set by a broadcast is not overwritten.
						setTrackTitle(audioService.getTrackTitle());
					}
	                                        
	                // Update the current playback position
					int position = audioService.getPosition();
					// A position of -1 is shown as "0:00" with the bar at 0.
					String currentTime=null;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime="0:00";
					}
					setCurrentTime(currentTime);
					
					int id = audioService.getDuration();
					String totalTime = null;
					if (id != -1)
					{
						totalTime = TimeFormatter.format(id);
					}
					else
					{
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					
					// While playing, the progress runnable is scheduled 1000 ms ahead; it then
					// reposts itself each second.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() 
				{
					@Override
			        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			        {
			            // Only user drags act; the time label follows the drag even when the
			            // service plays another screen's playlist and the seek itself is skipped.
			            if (fromUser && (audioService != null)) 
			            {
			            	// Set the playback position, unless service is not playing this playlist
			            	// (eg. another module is playing).
			            	if (isPlayingThisPlaylist())
			            	{
			            		audioService.seekTo(progress);
			            	}
			            	// Set the time indicator to the selected position.
			            	setCurrentTime(TimeFormatter.format(progress));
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
				// audioService is known to be non-null inside this branch.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
	            RecyclerView.Adapter adapter = listView.getAdapter();
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}
	}
	
    // True only when a service is held and this screen's playlist holds the same tracks as the
    // service's playlist.
    private boolean isPlayingThisPlaylist()
    {
    	boolean playing = false;
    	
    	if (audioService != null)
    	{
        	playing = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    	}
    	
    	return playing;
    }

    // Updates the seek bar and time once a second while the service plays; it stops reposting when
    // playback stops, and once onStop clears seekBar it does nothing at all.
    private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Update the progressbar
					int newProgress = audioService.getPosition();
					if(newProgress != -1)
					{
						seekBar.setProgress(newProgress);
						setCurrentTime(TimeFormatter.format(newProgress));
					}
					else
					{
						// Media player is probably not initialized
						seekBar.setProgress(newProgress);
						setCurrentTime("0:00");
					}
						
					// The repost happens only while playing, so a pause or stop ends the chain.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// True when the string is non-null and differs from lastBadHtml; onPrepareDialog passes a live
	// stream's URI, and a URI equal to lastBadHtml skips the stream-info fetch.
	private boolean hasNewHtml(String currentHtml)
	{
		boolean hasNew = false; 

		if (currentHtml != null)
		{
			if (!currentHtml.equals(lastBadHtml))
			{
				hasNew = true;
			}
		}
		
		return hasNew;
	}
    
    // True while the track-info dialog is open; its OK button and cancel listener clear it, and
    // the flag is saved with the instance state.
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    // The item whose info is being fetched; it is non-null only between the start of a request and
    // its result or cancellation.
    AudioItem gettingTrackInfo;
    // The running info task; the progress dialog's cancel listener cancels it, and onDestroy
    // cancels it too.
    TrackInfoTask metadataTask;

    // Declared volatile, so a write from any thread is visible to the others.
    volatile String lastBadHtml;
    
	/** Forgets the running track-info request and its item. */
	void cancelTrackInfoRequest()
	{
		metadataTask = null;
		gettingTrackInfo = null;
	}

	/** New track info opens scrolled to the top. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** The info dialog is made anew for the new track. */
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	// Receives fetched metadata and shows the track-info dialog. The dialog work is posted to the
	// handler so it runs on the UI thread; it removes the progress dialog, fills the trackInfo
	// fields and opens the info dialog.
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Cancel the progress dialog.
		metadataTask = null;
		gettingTrackInfo = null;
		
        if (handler != null)
        {
        	handler.post(new Runnable() 
		    {
				@Override
				public void run() 
				{
					removeDialog(3);
					
					// The empty metadata is recognised by identity with TrackMetadata.empty(),
					// which the live-stream branch of onPrepareDialog passes when it skips the
					// fetch.
					if ((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle += crlf + crlf + metadata.getSongTitle();
						}
						// Five lines joined by the platform line separator: the online or offline
						// status, current and unique listeners, peak, maximum and bitrate; a
						// non-zero `online` selects the online text.
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : 
							R.string.metadata_status_offline)
							+ crlf + 
							getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), 
								Integer.valueOf(metadata.uniqueListeners)) 
							+ crlf +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
							+ crlf + 
							getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
							+ crlf + 
							getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					hasNewHtml(item.uri);
				}
		    });
        }
	}

	// Checks run in order: external storage mounted, a playlist present, a valid position, not a
	// live stream, and telephony when a ringtone is requested; each failure shows a toast and
	// stops. The job then goes to SetRingtoneService, which reports back through
	// SetRingtoneReceiver.
	private void setRingtone(int position, int type)
	{
		String extStorage = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorage))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// An out-of-range position gives a null item and the could-not-get-item toast below.
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
						getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
			{
				// Devices without telephony may still set notification and alarm sounds; only the
				// ringtone type is refused.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The playlist folder travels with the item, since the service needs it to locate the
			// audio.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", type);
	        startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	
	// Settings.System.canWrite exists only from Android M, so earlier versions count as allowed.
	private boolean canWriteSettings()
	{
		boolean correctPermissions = true;
		
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
		{
			correctPermissions = android.provider.Settings.System.canWrite(this);
		}
		
		return correctPermissions;
	}

	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Stores the pending request, then asks for confirmation; OK opens the system write-settings
	// screen for this package, and onActivityResult, matching request code 50, resumes the
	// request. Any other button or a cancel clears the pending values.
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
	{
	    pendingRequestCode = requestCode;
	    pendingRequestType = ringtoneType;
	    
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					default:
					case DialogInterface.BUTTON_NEGATIVE:
		        		pendingRequestCode = -1;
		        		pendingRequestType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package URI takes the user straight to this app's entry on the
						// write-settings screen.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
					    startActivityForResult(intent, 50);
						break;
					}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
		    		pendingRequestCode = -1;
		    		pendingRequestType = -1;
				}
			});
	}
	
	// The second parameter carries the list position, which the final switch passes on to
	// setRingtone as its position. Storage permission is checked first; when it is missing, the
	// request code (1, 2 or 3) doubles as the permission request code, so
	// onRequestPermissionsResult can tell which sound type to set.
	private void setRingtoneWithPermission(final int requestCode, final int ringtoneType)
	{
	    pendingRequestCode = requestCode;
	    pendingRequestType = ringtoneType;
	    
		// For example, a notification request for row 5 arrives as (2, 5); with permission already
		// granted it becomes setRingtone(5, TYPE_NOTIFICATION).
		if (ContextCompat.checkSelfPermission(this, 
	       android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
	          PackageManager.PERMISSION_GRANTED) 
		{
			// When the system wants a rationale, the request is asked for only after the user
			// accepts the confirmation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								default:
								case DialogInterface.BUTTON_NEGATIVE:
					        		pendingRequestCode = -1;
					        		pendingRequestType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio474970.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
					    		pendingRequestCode = -1;
					    		pendingRequestType = -1;
							}
						});
				return;
			} 

			// The pending values stay set here because onRequestPermissionsResult reads the
			// position from pendingRequestType.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode)
    	{
		default:
			break;
    	case 1:
    		setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
    		break;
    	case 2:
    		setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
    		break;
    	case 3:
    		setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
    		break;
    	}

        pendingRequestCode = -1;
    	pendingRequestType = -1;
	}
	
	// Request codes 1 to 3 map to ringtone, notification and alarm; on a grant the stored position
	// goes to setRingtone, and other codes go to super. A denial does nothing more.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) 
	    {
	    	default:
	    	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	    break;
	    	case 1:
	    	{
	    	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	    	    {
	            	setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
	    	    } 
	    	    break;
	    	}
	    	case 2:
	    	{
	    	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	    	    {
	            	setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
	    	    } 
	    	    break;
	    	}
	    	case 3:
	    	{
	    	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	    	    {
	            	setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
	    	    } 
	    	    break;
	    	}
	    }
		
        // Cleared after every result, granted or not, so a later result cannot reuse an old
        // position.
        pendingRequestCode = -1;
    	pendingRequestType = -1;
	}

	// Request code 50 comes back from the write-settings screen; a pending request resumes only if
	// writing is now allowed, otherwise the pending values are dropped.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		default:
			break;
		case 50:
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestType != -1))
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
        		pendingRequestCode = -1;
        		pendingRequestType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Item ids are list positions and group ids select the action, as onCreateItemContextMenu
	// builds them; an id of -1 is passed to super.
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    int position = item.getItemId();
	    if (position == -1)
	    {
	    	return super.onContextItemSelected(item);
	    }
	    
	    int groupId = item.getGroupId();
	    // Group 6 only records the item and opens the progress dialog; onPrepareDialog starts the
	    // actual fetch.
	    if (groupId == 6)
	    {
	    	// Show the track info.
	    	if (playlist != null)
	    	{
	    		AudioItem audioItem = playlist.getItem(position);
	    		if (audioItem != null)
	    		{
	    			audioItem.type.isLiveStream();
	    			gettingTrackInfo = audioItem;
	    			showDialog(3);
	    		}
	    	}
	    	return true;
	    }
	    
	    boolean logClick = false;
	    
	    switch (groupId)
	    {
	    // Groups 1 to 3 go straight to setRingtoneWithPermission when settings may be written;
	    // otherwise the write-settings permission is requested first.
	    case 1:
	    	if (ringtoneEnabled)
	    	{
	    		if (canWriteSettings())
	    		{
	    			setRingtoneWithPermission(1, position);
	    			return true;
	    		}
	    		requestWriteSettingsPermission(1, position);
	    		return true;
	    	}
	    	break;
	    case 2:
	    	if (notificationEnabled)
	    	{
	    		if (canWriteSettings())
	    		{
	    			setRingtoneWithPermission(2, position);
	    			return true;
	    		}
	    		requestWriteSettingsPermission(2, position);
	    		return true;
	    	}
	    	break;
	    case 3:
	    	if (alarmEnabled)
	    	{
	    		if (canWriteSettings())
	    		{
	    			setRingtoneWithPermission(3, position);
	    			return true;
	    		}
	    		requestWriteSettingsPermission(3, position);
	    		return true;
	    	}
	    	break;
	    // The share text for a row comes from getNowPlayingText, with the app name as the
	    // fallback.
	    case 4:
	    	if (shareEnabled)
	    	{
	    		Intent shareIntent = null;
		    	if (playlist != null)
		    	{
		    		AudioItem item2 = playlist.getItem(position);
		   			if (item2 != null)
		   			{
		   				String nowPlaying = getNowPlayingText(item2);
		   				if (nowPlaying.length() == 0)
		   				{
		   					nowPlaying = getString(R.string.listening_to, AppNames.getName(this, accentColor));
		   				}
		   				shareIntent = new Intent(Intent.ACTION_SEND);
		   				shareIntent.setType("text/plain");
		   				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
		   			}
		   			else
	        		{
		   				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        		}
		    	}
		    	else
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
	    // Downloads the track and plays it when the download completes. A PendingIntent to the
	    // player's PLAY action carries the index, playlist id, manager prefix, title and a nested
	    // PendingIntent that reloads the saved playlist, so the player can restore the playlist if
	    // this screen is gone by then.
	    case 11:
	    {
	    	// Cache the track and play it when the download has completed.
    		if (this.playlist == null)
    		{
    			break;
    		}
    		AudioItem audioItem = this.playlist.getItem(position);
    		if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream())
    		{
    			break;
    		}
    		
    		// Each PendingIntent gets its own RequestCodes.next() code, because PendingIntents
    		// that differ only in extras count as the same, and with flags 0 an existing match
    		// would be returned with its old extras.
    		int requestCode = RequestCodes.next();
    		Playlist currentPlaylist = this.playlist;
    		String title = audioItem.title;
        	Intent playerIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
        	playerIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", position);
        	playerIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
        	if (currentPlaylist != null)
			{
        		playerIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
			}
        	playerIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX", Audio474970_PlaylistManager.getActionPrefix());
			if ((title != null) && !title.isEmpty())
        	{
				playerIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
        	}
			Intent loadPlaylist = Audio474970_PlaylistManager.createLoadIntent(this, "Audio474970_playlist.json");
			playerIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", 
					PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

        	// Create the PendingIntent that will play the track after download.
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
            // Without a PendingIntent there is nothing to play after the download, so the request
            // stops with a toast.
            if (autoPlayIntent == null)
            {
	        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	        	return true;
            }
	        
	        // A bound cache service is called directly; otherwise an explicit DOWNLOAD intent with
	        // the same URI and auto-play data starts it.
	        if (audioCacheService != null)
	        {
	        	audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
	        }
	        else
	        {
				Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
	    		intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
	    		intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", autoPlayIntent);
	    		startService(intent);
	        }
	        logClick = true;
	    	break;
	    }
	    // Queues the download without playing; a bound service queues it directly, otherwise a
	    // DOWNLOAD intent with AUTOPLAY false starts the service.
	    case 12:
	    {
	    	// Cache the track without playing it.
    		if (this.playlist == null)
    		{
    			break;
    		}
    		AudioItem audioItem2 = this.playlist.getItem(position);
    		if ((audioItem2 == null) || !audioItem2.isCacheable() || audioItem2.type.isLiveStream())
    		{
    			break;
    		}
			
        	// Returning here skips the analytics calls, which are made only when logClick is set.
        	if (audioCacheService != null)
			{
				audioCacheService.queueDownload(audioItem2.uri);
				return true;
			}
			
			Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, 
					getApplicationContext(), AudioCacheService.class);
    		intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem2.uri);
    		intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
    		startService(intent);

			return true;
	    }
	    // Cancelling needs a bound cache service; without one the request is dropped.
	    case 13:
	    {
    		if ((this.playlist == null) || (this.audioCacheService == null))
    		{
    			break;
    		}
    		AudioItem audioItem3 = this.playlist.getItem(position);
    		if (audioItem3 == null)
    		{
    			break;
    		}
			this.audioCacheService.cancelDownload(audioItem3.uri);
			return true;
	    }
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(position);
			logClick = true;
	    	break;
	    // Pause and stop act only when the row is the current item of the playlist the service is
	    // playing.
	    case 16:
	    	// Pause the currently playing track.
    		if ((audioService != null) && (playlist != null) &&
    			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    		{
    			// The start position is reset and auto-play turned off before the service receives
    			// the action.
    			audioService.startPosition = 0;
	    		audioService.setAutoPlay(false);
    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
    		}
    		break;
	    case 17:
	    	// Stop the currently playing track.
    		if ((audioService != null) && (playlist != null) &&
    			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    		{
    			audioService.startPosition = 0;
	    		audioService.setAutoPlay(false);
        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
    		}
    		break;
	    // The current row is rewound in the player and its stored progress reset; any other row
	    // only has its stored progress reset, which needs the cache service; the rows then rebind.
	    case 18:
	    	// Rewind the track to its beginning.
    		if ((audioService != null) && (playlist != null))
    		{
    			boolean updated = false;
    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    			{
    				audioService.startPosition = 0;
		    		audioService.setAutoPlay(false);
		    		audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					updated = true;
	    		}
    			else if (audioCacheService != null)
    			{
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					updated = true;
    			}
    			if (updated)
    			{
	    			RecyclerView.Adapter adapter = listView.getAdapter();
		            if (adapter != null)
		            {
		            	adapter.notifyDataSetChanged();
		            	return true;
		            }
    			}
    		}
	    	break;
	    // Deletes the cached copy directly through a bound cache service, otherwise through a
	    // DELETE intent to it.
	    case 19:
	    	// Delete the cached copy of the audio item.
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null)
				{
			    	if (audioCacheService != null)
			        {
						audioCacheService.deleteFromCache(item2.uri);
			        	return true;
			        }
			    	Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, 
			    			getApplicationContext(), AudioCacheService.class);
			    	intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item2.uri);
    				startService(intent);
			        return true;
				}
			}
	    	break;
	    default:
	    	return super.onContextItemSelected(item);
	    }
    	
    	// Only the download-and-play and play groups log the click.
    	if (logClick)
    	{
	    	getEventName();
	    	getActivityTitleForAnalytics();
    	}
    	
    	return true;
	}
	
	// Each entry's item id is the row position and its group id the action, as
	// onContextItemSelected decodes them. Track info is offered only when the row has an item, and
	// the ringtone entry only when the device has telephony.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
	            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
    		{
		    	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		}
	    	if (notificationEnabled)
    		{
		    	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		}
	    	if (alarmEnabled)
    		{
		    	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
	    	if (shareEnabled)
    		{
		    	menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
		}	
	}
		
	// Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
	// fetched; both are filled or started in onPrepareDialog.
	@Override
    protected Dialog onCreateDialog(int id) 
    {
    	switch (id)
    	{
    	default:
    		break;
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
		        setView(trackInfoView).
		        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		        {
		        	@Override
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	showingTrackInfo = false;
		            }
		        }).
			    setOnCancelListener(new DialogInterface.OnCancelListener() 
			    {
			    	@Override
                    public void onCancel(DialogInterface dialog) 
                    {
                    	showingTrackInfo = false;
                    }
			    }).create();
    	case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next showDialog(3) builds a new one and starts a new fetch; with no task running
			// the cancel changes nothing.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface arg0) 
				{
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
    	}
	    
	    return super.onCreateDialog(id);
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id)
    	{
    	default:
    		break;
    	case 2:
    		// Nothing is filled unless showingTrackInfo is set and the view exists.
    		if (!showingTrackInfo || (trackInfoView ==  null))
    		{
    			break;
    		}
    		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    		if (titleView != null)
    		{
    			titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? 
					trackInfoTitle : getString(R.string.track_has_no_title));
    		}
    		
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
    		// Each optional section's heading, divider and text are shown only when its text is
    		// non-empty and hidden otherwise; artist, album, year, shoutcast and description
    		// follow the same rule.
    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
    		else
    		{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
    		}
    		
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
    		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
    		else
    		{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
    		}
    		
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
    		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
    		else
    		{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
    		}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
    		else
    		{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
    		}
    		
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
		    		// The scroll offset is applied in a posted runnable, after the scroll view has
		    		// laid out the new text, so a restored dialog reopens at the same place.
		    		final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null)
					{
						scrollview.post(new Runnable() 
	                    { 
							@Override
	                        public void run() 
	                        { 
	                        	scrollview.scrollTo(0, trackInfoScrollY); 
	                        } 
	                    }); 
					}
				}
			}
    		else
    		{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
    		}
    		break;
    	// Preparing the progress dialog starts the fetch. No item posts the error handler; a live
    	// stream fetches stream info unless its URI equals lastBadHtml; an asset reads its file
    	// descriptor; any other item is fetched remotely.
    	case 3:
    	{
    		final AudioItem item = gettingTrackInfo;
    		if (item == null)
    		{
    			if (handler != null)
		        {
		        	handler.post(new Audio474970_TrackInfoError(this));
		        }
    			break;
    		}
    		if (item.type.isLiveStream())
    		{
    			// A live stream whose URI equals lastBadHtml skips the fetch and shows the dialog
    			// at once with empty metadata.
    			if (hasNewHtml(item.uri))
    			{
    				this.gettingTrackInfo = item;
	    			
	    			StreamInfoTask task = new StreamInfoTask(new Audio474970_StreamInfoCallback(this, item));
					metadataTask = task;
					task.execute(new String[] { item.uri });
					break;
    			}
    			
    			showTrackInfo(item, TrackMetadata.empty());
    			break;
    		}
    		
			this.gettingTrackInfo = item;
			TrackInfoCallback provider = new Audio474970_TrackInfoCallback(this, item);
			
			if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(provider);
				metadataTask = task;
				try 
				{
					String path = item.uri;
					// Assets inside a playlist folder are opened by a folder-relative path; for
					// example, folder "music" and URI "a.mp3" give "music/a.mp3".
					if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
					{
						path = playlist.folder + "/" + path;
					}
					task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				} 
				catch (IOException e) 
				{
					// A failed asset open clears the request state and posts the fallback handler,
					// which gets the item so it can still be shown.
					e.printStackTrace();
					metadataTask = null;
	    			gettingTrackInfo = null;

					if (handler != null)
			        {
				        handler.post(new Audio474970_TrackInfoFallback(this, item));
				    }
	        	}
				break;
			}
			
			RemoteInfoTask task = new RemoteInfoTask(provider);
			metadataTask = task;
			task.execute(new String[] { item.uri });
    		break;
    	}
    	}
    }

	// A colorPrimary of -1 leaves the bar background as it was; the accent goes to
	// applyThemeColors, where -1 means deriving from the theme.
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) 
	{
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary; 
			  
	    	LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorAccent);
	}
	
	// Derives primary and secondary colors and tints the player bar with them: primary for the
	// play, pause, prev and next icons and the texts, secondary for the shuffle and repeat
	// indicators.
	private void applyThemeColors(int color)
	{
		// -1 takes the primary color from the toolbar theme; if that attribute resolves to 0,
		// primaryColor keeps its previous value.
		if (color == -1)
		{
			int resource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resource != 0)
			{
				color = primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resource));
			}
		}
		else
		{
			primaryColor = color;
		}
		// Secondary falls back to primary when the theme attribute is missing.
		secondaryColor = primaryColor;

		int resource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resource != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resource), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(primaryColor);
		}
	}

	// Exactly one of play and pause is visible: pause only when playback is on and the service
	// plays this playlist, play otherwise.
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playPause = (isPlaying && isPlayingThisPlaylist()) ? true : false;
		if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (playButton != null)
		{
			if (playPause == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
		if (pauseButton != null)
		{
			if (playPause == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	// primary color, and ALL_TRACKS the plain icon in the primary color.
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			// The setColorFilter after the switch runs last, so ALL_TRACKS ends up tinted with
			// primaryColor.
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE keeps the current image and
	// only tints it with the primary color.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Blinks the current time view while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() 
	{
		@Override
		public void run() 
		{
			// Each tick toggles the current-time view between visible and invisible and flips
			// titleVisible for the next tick; stopBlinking leaves the view visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

    // OK and Cancel share one click listener, so that listener tells them apart through `which`;
    // dismissing the dialog goes to the cancel listener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, 
	    DialogInterface.OnCancelListener cancelListener)
    {
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
			clickListener).setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).create().show();
    }
}
