/*
 * Runs playlist loading, expansion and saving on a background worker thread, and reports each
 * result to the app through LocalBroadcastManager intents. The current step's status is also
 * written to private SharedPreferences, so other components can query it through the static
 * readStatus helpers without binding to the service. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE; LOAD goes through loadPlaylist, EXPAND builds a new playlist from string-array resources
 * on top of the static current playlist, and SAVE goes through savePlaylist. A CANCEL intent is
 * handled in onStartCommand on the main thread, which sets a flag and cancels whatever loader or
 * expander the worker thread is using.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491152_PlaylistManager extends IntentService
{
	// Playlist management.
	private static final String PREFIX = "com.calletor.kenangan1001.Audio491152.PlaylistManager.";
	/**
	 * Preferences file that holds only the STATUS_KEY entry; setStatus writes it and readStatus
	 * reads it.
	 */
	private static final String PREFS_NAME = "com.calletor.kenangan1001.Audio491152.PlaylistManager";
	private static final String BROADCAST_PREFIX = "com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast."; 
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_PREFIX = "com.calletor.kenangan1001.Audio491152.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL"; 
	private static final String EXTRA_PREFIX = "com.calletor.kenangan1001.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the value last passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are shared with onStartCommand and onDestroy on the main thread, so
	 * a cancel can reach an operation that is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty. EXPAND and SAVE read it, so a successful LOAD or a setCurrentPlaylist call must come
	 * first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once CANCEL arrives this stays true for the rest of this instance's life; a new instance
	 * starts with false.
	 */
	private volatile boolean cancelled;
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	
	
	// Builds an intent that loads the given playlist file regardless of its age.
	static Intent newLoadIntent(Context ctx, String fileName)
	{
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audio491152_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// loadPlaylist treats any max age of zero or less as no age limit.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	
	
	// Returns either a fully-initialised playlist (ready for use), or null if the playlist is out of date or doesn't exist.
	private Playlist loadPlaylist(String fileName, long MAX_AGE_MILLISECS)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load. Example: currentTime 5,000,000 and
				// loader.timestamp 3,200,000 give an age of 1,800,000 ms, which is under the
				// one-day default of 86,400,000, so the status becomes FRESH.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the load is cancelled, the result stays null and the status is left as the
				// caller set it. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTime - loader.timestamp;
					// && binds tighter than ||, so this means maxAge <= 0, or 0 <= age <= maxAge.
					// A negative age (a timestamp later than now) counts as STALE unless the limit
					// is off.
					if ((MAX_AGE_MILLISECS <= 0) || (age >= 0) && (age <= MAX_AGE_MILLISECS))
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}					
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	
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
		
		return result;
	}

	
	
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(statusName);			
		}
		
		return result;
	}
	
	
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	
	/**
	 * These checks read the persisted status, so they show the last setStatus from any instance,
	 * including one destroyed part-way through an operation.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	


	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	public Audio491152_PlaylistManager()
	{
		super("Audio491152_PlaylistManager");
	}
	
	
	
	// Store status as preference key/value pairs, including fatal errors.
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}		
		}
	}
	
		
	
	// Broadcasts an error, always including the current status.
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first, as every caller here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
    

	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled while the status is SAVING, so a write in
		// progress can finish. A load is cancelled by switching the loader's state.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is one day (1000 * 60 * 60 * 24 = 86,400,000
				// ms). newLoadIntent passes 0 to turn the limit off.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if ((fileName != null) && !"".equals(fileName))
				{
					Playlist p = loadPlaylist(fileName, MAX_AGE_MILLISECS);
					// Checks all three cancel sources. A cancel during the load replaces the
					// status left by loadPlaylist with CANCELLED_LOADING and is reported as an
					// error broadcast.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (p != null)
						{	
							if (p != null)
							{
								Intent i = new Intent(); 
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = p;
								i.putExtra(EXTRA_FILENAME, fileName);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcaster.sendBroadcast(i);
							}	
						}
						else
						{
							// No playlist: report the current status.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers know why no playlist came back.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Resources res = null;
				int[] titlesResIds = null;
				int[] descriptionsResIds = null;
				int[] filesResIds = null;
				int[] trackTypesResIds = null;
				String fileName = "";
				String currentPlaylistId = "";
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, which is why the expanded result is later
				// assigned through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					currentPlaylistId = currentPlaylist.id;
					filesResIds = new int[1];
					// Each resource id is wrapped in a one-element array. A missing extra gives id
					// 0, for which getStringArray throws Resources.NotFoundException.
					filesResIds[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResIds = new int[1];
					titlesResIds[0] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResIds = new int[1];
					descriptionsResIds[0] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResIds = new int[1];
					trackTypesResIds[0] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist p = null;
				// Saving after expansion is ignored when the filename is the empty default. A null
				// filename is not equal to "", so the extra still decides, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfter = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{						
					if (currentPlaylist != null)
					{
						res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResIds[0]);
								String[] titles = res.getStringArray(titlesResIds[0]);
								String[] descriptions = res.getStringArray(descriptionsResIds[0]);
								String[] trackTypes = res.getStringArray(trackTypesResIds[0]);
								
								// Copy the description, author, artwork and repeat mode to the
								// expanded playlist.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.repeatMode = currentPlaylist.repeatMode;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation takes priority: if the expander reports it was cancelled, any built
				// playlist is dropped and an error is broadcast.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (p != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion; the static field
					// is replaced with the expanded p just below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (p != null)
					{
						Intent i = new Intent(); 
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio491152_PlaylistManager.currentPlaylist = p;
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(i);
					}
		
					if (saveAfter)
					{
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
						savePlaylist(p, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded, p is null and savePlaylist reports ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	

	private void savePlaylist(Playlist p, String fileName)
	{
		if ((p != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onStartCommand and onDestroy now act on this save loader
			// rather than on an earlier load loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent(); 
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}	
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	
	
	// Called by the system every time a client explicitly starts the service by calling startService(Intent).
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
		// interrupt an intent that is still being handled. The CANCEL intent is still passed to
		// super, queued, and then ignored by onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// After the stop request, onDestroy also cancels any loader or expander still running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
