/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast that carries a filename, a playlist id or a status
 * name. Each stage is recorded as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static getters without
 * binding to the service. The loaded or expanded playlist lives in a static field that callers
 * share through getCurrentPlaylist. Expanding reads its source from that field, so a load or a
 * setCurrentPlaylist call must come before it. A cancel intent is caught in onStartCommand on the
 * main thread, where it flags the running loader or expander through the volatile fields.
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

public class Audio491159_PlaylistManager extends IntentService {

	/**
	 * Set only by a cancel intent; it is checked after a load and both before and after an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus, except that loadPlaylist assigns NOT_FOUND or
	 * ERROR_LOADING directly and persists it afterwards.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are kept in volatile fields so that onStartCommand and onDestroy, on the
	 * main thread, can cancel work that runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; an expand reads it as its source and
	 * replaces it with the result.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Obtained in onCreate; every result broadcast stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio491159_PlaylistManager() 
	{
		super("Audio491159_PlaylistManager");
	}

	private static final String ACTION_LOAD = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.action.LOAD"; 
	private static final String ACTION_SAVE = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.action.SAVE"; 
	private static final String ACTION_EXPAND = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.action.EXPAND"; 
	private static final String ACTION_CANCEL = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.action.CANCEL"; 
	
	private static final String ACTION_PLAYLIST_LOADED = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	private static final String ACTION_PLAYLIST_SAVED = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	private static final String ACTION_PLAYLIST_EXPANDED = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	private static final String ACTION_ERROR =
			"com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = 
			"com.calletor.kenangan1001.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_PLAYLIST_ID = 
			"com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID"; 
	private static final String EXTRA_STATUS = 
			"com.calletor.kenangan1001.PlaylistManager.extra.STATUS"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	private static final String EXTRA_FILES_RES_ID = 
			"com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = 
			"com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	
	private static final String PREFS_NAME = 
			"com.calletor.kenangan1001.Audio491159.PlaylistManager";
	private static final String PREFS_PREFIX = PREFS_NAME + ".";
	/**
	 * Returns the prefix with its trailing dot, not the preferences file name that getStatus and
	 * setStatus use.
	 */
	public static String getPrefsName()
	{
		return PREFS_PREFIX;
	}			
	private static final String STATUS = "STATUS";
	
	/**
	 * Reads the persisted status, so it works from any component with a context even while the
	 * service is stopped, and it gives UNKNOWN when nothing has been saved yet; valueOf throws if
	 * the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	if (prefs.contains(STATUS))
        	{
        		status = PlaylistStatus.valueOf(
        				prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * An intent built without the max-age extra gets the one-day default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio491159_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the age check
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Each branch sets a starting status first, so getStatus shows the work as in progress
		// before any file or resource access.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Defaults to one day
		        final long maxAgeMilliseconds = 
		        		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        if (filename != null && !filename.equals(""))
		        {
			        Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel flag on the service, the loader or the expander turns the result
					// into a CANCELLED_LOADING error broadcast, even when a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is assigned before its id is read, so the
								// broadcast carries the new id.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);							
							}
						}
						else
						{
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
		        			// ERROR_LOADING.
		        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(broadcastIntent);							
						}						
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
					}
		        }
		        else
		        {
		        	// A null or empty filename is reported as ERROR_LOADING; a null filename is
		        	// left out of the error broadcast.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist playlist = null;
					String currentPlaylistId = sourcePlaylist.id;
				    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSaveAfterExpanding = 
							!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null)
					{
						Resources res= getResources();
				    	if (res != null)
				    	{
				    		// The expander is stored in the field before tracks are added, so a
				    		// cancel arriving during addTracks can reach it.
				    		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
				    		if (expander != null)
							{
					    		String[] files = res.getStringArray(filesResourceId);
					    		String[] titles = res.getStringArray(titlesResourceId);
					    		String[] descriptions = res.getStringArray(descriptionsResourceId);
					    		String[] trackTypes = res.getStringArray(trackTypesResourceId);
					    		// These are copied across so the expanded playlist keeps the
					    		// source playlist's description, author, artwork and genre.
					    		expander.description = sourcePlaylist.description;  
					    		expander.author = sourcePlaylist.author;  
					    		expander.artwork = sourcePlaylist.artwork;
					    		expander.genre = sourcePlaylist.genre;
					    		playlist = 
					    				expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
				    	}
					}				

					if (cancelled)
					{
						// Already reported when the cancelled flag was seen above.
					}
					else if (expander != null && expander.isCancelled())
					{
						// Cancelled during addTracks: any built playlist is discarded and
						// currentPlaylist still holds the source.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one, and is
						// told before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);
	        			
						if (playlist != null)
						{
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = playlist;
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	        				broadcastManager.sendBroadcast(broadcastIntent);							
						}						

						if (shouldSaveAfterExpanding)
						{
							// The save runs synchronously in this same intent, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						
					}
					else
					{
						// Reached when build returned null or no resources were available.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// Nothing has been loaded or set as current, so there is no source to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename becomes ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} 
		}
	}

	// Cancellation is handled here so that an intent which is currently
	// executing can be interrupted.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// This runs before the intent is queued, so a running intent sees the flag; the
				// cancel intent is still passed to super below and later reaches onHandleIntent,
				// where no branch matches it.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// With no start id, stopSelf asks the service to stop, and onDestroy then cancels
				// any loader or expander still active.
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel a running load or expand when the service is destroyed,
	// unless a save is in progress.
	@Override
	public void onDestroy() 
	{
		// The loader is left alone while the status is SAVING so that a save is not cut short; a
		// load or other save in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!= null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The loop body runs once, since every path ends in a break. It returns null unless the status
	 * ends as FRESH. With maxAge 86400000 and a file stamped 90000000 ms before the load, the age
	 * exceeds the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			for (;;)
			{
				try 
				{
					long timeBeforeLoad = System.currentTimeMillis();
				    loader.load(this, filename);
				    if (loader.isCancelled() || loader.hasFailed()) 
				    {
				    	if (loader.hasFailed())
				    		setStatus(PlaylistStatus.ERROR_LOADING);
				    	break;
				    }
			
			    	if (maxAgeMilliseconds > 0)
			    	{
			    		// Age is measured from the time taken before the load, so time spent
			    		// reading the file is not counted.
			    		long playlistAge = timeBeforeLoad - loader.timestamp;
			    		// A negative playlistAge means the clock has been
			    		// changed; it is treated as being older than maxAge
			    		if (playlistAge < 0 || playlistAge > maxAgeMilliseconds)
			    		{
			    	    	setStatus(PlaylistStatus.STALE);
					    	break;
			    		}
			    	}
			    	
	    	    	playlist = loader.toPlaylist(this);
	    	    	setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(playlist);
	        		break;
	    		} 
				catch (FileNotFoundException e) 
				{
					// The field is set directly here, and the check after the loop persists it.
					status = PlaylistStatus.NOT_FOUND;
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					status = PlaylistStatus.ERROR_LOADING;
				}
		    	break;
			}
		}
		// After a cancelled load this re-persists LOADING, and onHandleIntent then overwrites it
		// with CANCELLED_LOADING.
		if (status != PlaylistStatus.FRESH)
		{
			setStatus(status);
		}
		return playlist;
	}
		
	/**
	 * Replaces the loader field with a saving loader, so onStartCommand and onDestroy act on the
	 * save rather than on an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || filename.equals(""))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try 
				{
					loader.save(this, filename);
					// SAVED is recorded before the broadcast, so a receiver that calls getStatus
					// sees the final state.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);							
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		}
	}
		
	/**
	 * commit writes synchronously on the calling thread, so another component's getStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
            {
            	edit.putString(STATUS, status.name());
        		edit.commit();
            }
        }			
	}
	
	/**
	 * The status extra is the current field value, so callers set the status first; a null
	 * filename or id is omitted rather than sent as a null extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);							
	}

}
