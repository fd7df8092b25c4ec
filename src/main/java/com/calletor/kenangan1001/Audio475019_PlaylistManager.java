/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onStartCommand handles
 * CANCEL at once on the main thread by setting flags and cancelling the live loader or expander,
 * which the worker checks after each step. Loading reads a file through Playlist.PlaylistLoader
 * and may reject it as too old. Expanding builds a new playlist from the static currentPlaylist
 * plus four string-array resources. Saving writes a playlist back to a file. Each call to
 * setStatus also writes the status to private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475019_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.calletor.kenangan1001.Audio475019.PlaylistManager.";
	
	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		
	// Broadcasts
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras
	public static final String EXTRA_PREFIX = "com.calletor.kenangan1001.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Carries status.name(), the name of a PlaylistStatus constant, which receivers can map back
	 * with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// SharedPreferences
	private static final String PREFERENCES_NAME = "com.calletor.kenangan1001.Audio475019.PlaylistManager";	
	/**
	 * Key under which setStatus stores the status name and from which readStatus reads it.
	 */
	public static final String PREFERENCES_STATUS = "STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Static, so it outlives service instances. LOAD and EXPAND replace it only on success, while
	 * EXPAND and SAVE read it, so a failed load keeps the previous playlist available.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander hold the operation in progress so that CANCEL and onDestroy can reach it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * The name given to the worker thread.
	 */
	public Audio475019_PlaylistManager() { super("Audio475019_PlaylistManager"); }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must be set before any intent is handled, because every outcome is reported through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While saving, the loader is left alone so that destroying the service does not mark a
		// save in progress as cancelled. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null)
        {
	        final String action = intent.getAction();
	        // Handled here rather than in onHandleIntent because the worker runs intents one at a
	        // time. A CANCEL queued behind a long load would otherwise arrive only after that load
	        // had finished.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	        	
	            if (loader != null)
	           		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null)
	            	expander.cancel();
	            
	        	stopSelf();
	        }
        }
        
        // Queues the intent for onHandleIntent, CANCEL included. CANCEL matches no branch there,
        // so the worker does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// When the extra is absent, the default is one day, 86400000 = 24*60*60*1000 ms.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				// A missing or empty filename fails before any loader is created, so the cancel
				// check below never sees this request.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				// Checked after loading returns, because a cancel sent during the load only flags
				// the loader. An expander left from an earlier request counts as well.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				
				
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);	
					return;
				}
				
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only here, after a fresh and successful load.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
    			// EXPAND needs a playlist from an earlier successful LOAD or from
    			// setCurrentPlaylist.
    			Playlist loadedPlaylist = currentPlaylist;
    			if (loadedPlaylist == null)
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			
    			Playlist playlist = null;
    			boolean saveAfterExpanding = false;
    			
    			String playlistId = loadedPlaylist.id;
    			    			
				// All four must be passed as real array resource IDs. With the default 0,
				// getStringArray throws Resources.NotFoundException.
				final int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename also passes this test, because "".equals(null) is false. The
				// flag can then be true, and savePlaylist answers with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}				
				else if (loadedPlaylist != null)
				{					
					Resources res = getResources();				
					if (res != null)
					{					
						// The expander receives the loaded playlist's id and name, then its other
						// metadata, so the built playlist is a new object that keeps the same id.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, 
															 	 loadedPlaylist.name);
						if (expander != null)
						{
							final String[] fileNames = res.getStringArray(playlistFilesId);
							final String[] titles = res.getStringArray(playlistTitlesId);
							final String[] descriptions = res.getStringArray(playlistDescriptionsId);
							final String[] trackTypes = res.getStringArray(playlistTrackTypesId);
							
							expander.description = loadedPlaylist.description;
							expander.author = loadedPlaylist.author;
							expander.genre = loadedPlaylist.genre;
							expander.artwork = loadedPlaylist.artwork;
							
							playlist = expander.addTracks(fileNames, 
									  titles, 
									  descriptions, 
									  trackTypes).build();
						}
					}					
				}
				
				// Catches a CANCEL that arrived while tracks were being added or the playlist was
				// being built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion, and it is
					// called before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);	
					}
					
					// Runs after the EXPANDED broadcast, so receivers see that broadcast first and
					// then either SAVED or ERROR.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Writes whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}	

    // Loads the playlist with the specified filename.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null when the file is missing (NOT_FOUND), fails (ERROR_LOADING) or is too old
		// (STALE). On a cancel it also returns null and leaves the status at LOADING.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from the moment the request started.
				long startMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without an exception and leaves the status
				// unchanged. A failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// The playlist couldn't be loaded.
					return playlist;
				}
				
				// The playlist was loaded.
				long ageMillisecs = startMillisecs - loader.timestamp;				
				// For example, with maxAge 86400000 and a file stamped two days before the start,
				// age is 172800000, which is more than maxAge, so the result is STALE. A negative
				// age means a timestamp in the future, which is also treated as stale. A maxAge of
				// 0 or less skips the check.
				if (maxAgeMillisecs > 0 && 
					(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{
					// The loaded playlist is too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only about fresh loads, never about stale or failed ones.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Reached only after an exception, so the value here is still null.
		return playlist;
	}

	// Saves the specified playlist with the specified filename.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any earlier loader so that CANCEL can reach this save. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
					return;
				} 				
				catch (IOException e) 
				{
					e.printStackTrace();
				}				
			}
		}

		// Reached both for rejected input and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	// Broadcasts an error with the current status.
	private void broadcastError(String filename, String playlistId)
	{		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
				
		// Reads the status at send time, so callers must call setStatus before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so a readStatus right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFERENCES_STATUS, status.name());
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the last status
	 * written, which persists even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREFERENCES_STATUS))			
			_status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return _status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
        return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * A status left at LOADING or EXPANDING keeps this true until the next setStatus, even if the
	 * work stopped without reaching a final status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
	}

    // Build an intent to load the playlist with the specified filename
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent aimed at this service. A maximum age of 0 means a playlist loaded
		// through it is never rejected as stale.
		Intent intent = new Intent(Audio475019_PlaylistManager.ACTION_LOAD, null, context, Audio475019_PlaylistManager.class);
		intent.putExtra(Audio475019_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio475019_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
