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

/**
 * An {@link IntentService} subclass for loading or saving a playlist in a
 * background thread. To run an expansion, first we have to load a playlist,
 * then run an intent with the expand action. When this intent finishes,
 * the playlist is expanded, and saved afterwards when the save flag is set.
 */
public class Audio475015_PlaylistManager extends IntentService
{

    // The current playlist.
    private static Playlist currentPlaylist = null;

    // The current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Manager sends broadcast messages to communicate its status updates.
    private LocalBroadcastManager broadcastManager;

    // Was the manager asked to cancel an in-progress load or expansion?
    private volatile boolean cancelled = false;

    // The loader for a playlist.
    private volatile Playlist.PlaylistLoader loader;

    // The expander for a playlist.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Constructor.
     */
    public Audio475015_PlaylistManager()
    {
        // Call parent.
        super("Audio475015_PlaylistManager");
    }

    /**
     * Create a load playlist intent.
     *
     * @param context The context.
     * @param fileName The name of the playlist's file. If not defined (null)
     *                 or zero-length, then an error is broadcast.
     */
    static Intent createLoadIntent(final Context context,
                                   final String fileName)
    {
        // Create a new intent.
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.LOAD", null, context,
                Audio475015_PlaylistManager.class);

        // Add the name of the file holding the playlist data.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", fileName);

        // A maximum age of zero disables the staleness check.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // Return the computed intent.
        return intent;
    }

    /**
     * Returns the prefix for all actions of this manager.
     */
    public static String getActionPrefix()
    {
        // Every action the manager accepts (LOAD, EXPAND, SAVE, CANCEL) and every broadcast it
        // sends starts with this prefix, so a receiver can filter on it. The extra keys use a
        // different prefix without the Audio475015 segment, and the shared preferences file uses
        // this string without its trailing dot. Neither is covered by this prefix. Changing it
        // means changing every literal in this class that embeds it.
        return "com.calletor.kenangan1001.Audio475015.PlaylistManager.";
    }

    /**
     * Is a playlist manager busy loading or expanding a playlist?
     *
     * @param context The current context.
     *
     * @return True if busy loading or expanding, false if not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        // Get the playlist manager's status.
        final PlaylistStatus playlistStatus = readStatus(context);

        // Return whether it's busy loading or expanding.
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Is a playlist manager busy expanding a playlist?
     *
     * @param context The current context.
     *
     * @return True if busy expanding, false if not.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Return whether the playlist manager is expanding a playlist.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a playlist manager busy saving or expanding a playlist?
     *
     * @param context The current context.
     *
     * @return True if busy saving or expanding, false if not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        // Get the playlist manager's status.
        final PlaylistStatus playlistStatus = readStatus(context);

        // Return whether it's busy saving or expanding.
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Return the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        // The playlist lives in a static field, so it outlives any single service instance and is
        // shared with every caller in the process. It is null until a load succeeds or
        // setCurrentPlaylist is called. A load that ends cancelled, stale, not found or with a
        // read error leaves the previous playlist in place, and so does a failed expansion. The
        // worker thread replaces it after a successful load or expansion, so two reads may return
        // different playlists. The EXPAND and SAVE branches read it once into a local and work
        // only on that copy.
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Set the current playlist. It may be null.
        currentPlaylist = playlist;
    }

    /**
     * Read the manager's current status using the manager's shared
     * preferences as persistent storage.
     *
     * @param context The current context.
     *
     * @return A PlaylistStatus enumerated value (e.g. SAVING, ERROR_SAVING,
     *         etc.).
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // Assume there was an error getting the status.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Get the shared preferences for the manager.
        final SharedPreferences preferences =
                context.getSharedPreferences("com.calletor.kenangan1001.Audio475015.PlaylistManager",
                        Context.MODE_PRIVATE);

        // Exists?
        if ((preferences != null) && (preferences.contains("STATUS")))
        {
            // Get the status of the manager. It is always stored as
            // a String, regardless of its enumerated type.
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        // Return the computed status.
        return playlistStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate()
    {
        // Call parent.
        super.onCreate();

        // Save the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        // Cancel any in-progress playlist loading when not saving to
        // disk?
        if (status != PlaylistStatus.SAVING)
        {
            // Loading?
            if (loader != null)
            {
                // Still busy?
                if (loader.isLoading() || loader.isSaving())
                {
                    // Cancel the loading process.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any in-progress playlist expansion.
        if (expander != null)
        {
            // Still busy?
            if (expander.isPending() || expander.isRunning())
            {
                // Cancel the expansion process.
                expander.cancel();
            }
        }

        // Call parent.
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        // Someone asking to cancel?
        if ((intent != null) &&
            ("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // Set the cancel flag to true.
            cancelled = true;

            // Still loading a playlist?
            if (loader != null)
            {
                // Cancel the loading process.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Still expanding a playlist?
            if (expander != null)
            {
                // Cancel the expansion process.
                expander.cancel();
            }

            // Stop ourself.
            stopSelf();
        }

        // Call parent.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Valid intent?
        if (intent != null)
        {
            // Get the this intent's action.
            final String action = intent.getAction();

            // Someone asking to load a playlist?
            if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.LOAD".equals(action))
            {
                // The manager is now busy loading a playlist.
                setStatus(PlaylistStatus.LOADING);

                // Get the playlist filename from the incoming intent.
                final String filename =
                        intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");

                // Get the maximum age of the stored playlist (or 24 hours
                // if not specified).
                final long maxAgeMilliSecs =
                        intent.getLongExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (1000 * 60 * 60 * 24));

                // Valid filename?
                if ((filename == null) || ("".equals(filename)))
                {
                    // Mark the playlist as not loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send out broadcast notification.
                    broadcastError(filename, null);
                }

                // Valid filename?
                else
                {
                    // Load the playlist synchronously.
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliSecs);

                    // Was the loading or expanding status cancelled?
                    if ((cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())))
                    {
                        // Indicate that loading was aborted.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send out broadcast notification.
                        broadcastError(filename, null);

                        // We're done with this thread.
                        return;
                    }

                    // Loaded?
                    if (playlist != null)
                    {
                        // Inform other portions of this app that the
                        // playlist was loaded successfully. Is it valid?
                        if (playlist != null)
                        {
                            // Create our intent to send out the status
                            // of the playlist.
                            final Intent broadcastIntent = new Intent();

                            // Set its action.
                            broadcastIntent.setAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            // Set the default category.
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // Save this new playlist as the current playlist.
                            currentPlaylist = playlist;

                            // Send the file name that was loaded.
                            broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                                    filename);

                            // Send the playlist's ID that was loaded.
                            broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            // Send out the notification.
                            broadcastManager.sendBroadcast(
                                    broadcastIntent);
                        }
                    }

                    // Not loaded?
                    else
                    {
                        // Create our intent to send out the status of the
                        // playlist.
                        final Intent broadcastIntent = new Intent();

                        // Set its action.
                        broadcastIntent.setAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        // Set the default category.
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Send the current status of the playlist.
                        broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS",
                                status.name());

                        // Send the file name that could not be loaded.
                        broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                                filename);

                        // Send out the notification.
                        broadcastManager.sendBroadcast(
                                broadcastIntent);
                    }
                }
            }

            // Someone asking to expand a playlist?
            else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.EXPAND".equals(action))
            {
                // The manager is now busy expanding a playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // The file name to save the expanded playlist to.
                String fileName = null;

                // Save the playlist after expanding it?
                boolean saveFlag = false;

                // Assume that we won't need the current playlist ID.
                String playlistId = null;

                // Get the current playlist.
                final Playlist currentPlaylist =
                        Audio475015_PlaylistManager.currentPlaylist;

                // Config.
                final Resources resources;
                // These are declared outside the branches because expandedPlaylist is read after
                // the if/else chain. files, titles, descriptions and trackTypes are only assigned
                // and used on the path where the expander exists. They stay unassigned when the
                // request was cancelled or resources were unavailable.
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // Every path through the non-null playlist branch assigns this, null on missing
                // resources or a missing expander; cancellation returns. That satisfies definite
                // assignment; the no-playlist branch returns before it is read. A null value leads
                // to ERROR_EXPANDING unless the expander reports itself cancelled first, in which
                // case CANCELLED_EXPANDING is set. On success it replaces the current playlist
                // before PLAYLIST_EXPANDED is sent. It is saved afterwards only when the save flag
                // is set, so the final stored status after a saved expansion is SAVED or
                // ERROR_SAVING, not EXPANDED. The save flag is true for a null file name too, and
                // savePlaylist then rejects that name with ERROR_SAVING.
                Playlist expandedPlaylist;

                // Any playlist?
                if (currentPlaylist != null)
                {
                    // Save its ID.
                    playlistId = currentPlaylist.id;

                    // Get the resource ID of the array holding names of
                    // media files for use when expanding an existing playlist.
                    final int filesResId =
                            intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", 0);

                    // Get the resource ID of the array holding media file
                    // track names for use when expanding an existing
                    // playlist.
                    final int titlesResId =
                            intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", 0);

                    // Get the resource ID of the array holding media file
                    // descriptions for use when expanding an existing
                    // playlist.
                    final int descriptionsResId =
                            intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    // Get the resource ID of the array holding media file
                    // track types for use when expanding an existing
                    // playlist.
                    final int trackTypesResId =
                            intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Get the filename to be used to hold the file data.
                    fileName = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");

                    // See if we may save and overwrite the existing playlist
                    // if it exists.
                    saveFlag =
                            ((!"".equals(fileName)) &&
                             (intent.getBooleanExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                     false)));

                    // Everything started out fine?
                    if (!cancelled)
                    {
                        // Get the interface to this application's predefined
                        // resources.
                        resources = getResources();

                        // Valid resources?
                        if (resources != null)
                        {
                            // Create an instance of the expander.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);

                            // Valid instance?
                            if (expander != null)
                            {
                                // Extract the expanded list of files,
                                // titles, descriptions and track types
                                // from the resources.
                                files = resources.getStringArray(filesResId);
                                // Each array is read from the service's own resources, using the
                                // ID given by its own extra; an extra that was not supplied yields
                                // ID 0. The intent carries only IDs, never the strings. The four
                                // arrays go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                titles = resources.getStringArray(titlesResId);
                                descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId);

                                // Copy the playlist's settings to the
                                // expander.
                                expander.description = currentPlaylist.description;
                                // The expander is created from the ID and name alone, so description,
                                // author, artwork and genre are copied over one by one
                                // here. A playlist setting not copied in this block is not handed
                                // to the expander.
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.genre = currentPlaylist.genre;

                                // Create the expanded playlist.
                                expandedPlaylist =
                                        expander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }

                            // Invalid instance?
                            else
                            {
                                // Expansion failed. We're done.
                                expandedPlaylist = null;
                            }
                        }

                        // Invalid resources?
                        else
                        {
                            // Expansion failed. We're done.
                            expandedPlaylist = null;
                        }
                    }

                    // We should not proceed further if cancelled.
                    else
                    {
                        // Indicate that expansion was aborted.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send out broadcast notification.
                        broadcastError(null, currentPlaylist.id);

                        // We're done with this thread.
                        return;
                    }
                }

                // No playlist?
                else
                {
                    // Indicate we have an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send out broadcast notification.
                    broadcastError(null, null);

                    // We're done with this thread.
                    return;
                }

                // Was the expansion status cancelled?
                if ((expander != null) && (expander.isCancelled()))
                {
                    // Indicate that expansion was aborted.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Send out broadcast notification.
                    broadcastError(null, playlistId);

                    // We're done with this thread.
                    return;
                }

                // Successful expansion?
                if (expandedPlaylist != null)
                {
                    // Indicate success.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    // Inform other portions of this app that the playlist
                    // was expanded successfully.
                    // Is it valid?
                    if (expandedPlaylist != null)
                    {
                        // Create our intent to send out the status of the
                        // playlist.
                        final Intent broadcastIntent = new Intent();

                        // Set its action.
                        broadcastIntent.setAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        // Set the default category.
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save this newly-expanded playlist as the current
                        // playlist.
                        Audio475015_PlaylistManager.currentPlaylist = expandedPlaylist;

                        // Send the playlist's ID that was expanded.
                        broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        // Send out the notification.
                        broadcastManager.sendBroadcast(
                                broadcastIntent);
                    }

                    // Save the expanded playlist?
                    if (saveFlag)
                    {
                        // Do it.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }

                // Failed expansion?
                else
                {
                    // Indicate we have an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send out broadcast notification.
                    broadcastError(null, playlistId);
                }
            }

            // Someone asking to save a playlist?
            else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.SAVE".equals(action))
            {
                // The manager is now busy saving a playlist.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist.
                final Playlist currentPlaylist =
                        Audio475015_PlaylistManager.currentPlaylist;

                // Get the filename from the intent.
                final String filename =
                        intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");

                // Save this playlist synchronously.
                savePlaylist(currentPlaylist, filename);
            }

            // Someone asking to cancel the loading or expansion of a
            // playlist?
            else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing is done here because onStartCommand(Intent, int,
                // int) already handles the cancel Intent, allowing the
                // worker thread to exit with its task incomplete.
            }
        }
    }

    /**
     * Load the playlist from the specified file name and return it. Return
     * null if loading was cancelled, failed, or the stored copy is stale.
     *
     * @param name The name of the playlist's file.
     * @param maxAgeMilliSecs The maximum age in milliseconds of the stored
     *                        copy. If positive and the copy's time is in the
     *                        future or older than this, it is stale.
     * @return The playlist loaded from the specified file name, or null.
     */
    private Playlist loadPlaylist(final String name,
                                  final long maxAgeMilliSecs)
    {
        // Create a new loader.
        Playlist.PlaylistLoader localLoader;

        // Create a new playlist object instance.
        Playlist playlist = null;

        // Assign to our instance.
        loader = localLoader = new Playlist.PlaylistLoader();

        // Valid loader?
        if (localLoader != null)
        {
            // Load a playlist from disk.
            try
            {
                // Get the current time.
                final long currentMilliSecs = System.currentTimeMillis();

                // Load data from disk synchronously.
                loader.load(this, name);

                // Were we cancelled or notice a cancellation request?
                if ((loader.isCancelled()) || (loader.hasFailed()))
                {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // We're done with this method.
                    return playlist;
                }

                // How stale is the local copy?
                final long ageMillis = currentMilliSecs - loader.timestamp;

                // Is it stale? Note that if the stored copy's time is in the
                // future, then it is treated as stale.
                if ((maxAgeMilliSecs > 0) &&
                    ((ageMillis < 0) ||
                     (ageMillis > maxAgeMilliSecs)))
                {
                    // Store the status.
                    setStatus(PlaylistStatus.STALE);

                    // Return no playlist since it was stale.
                    return null;
                }

                // Build the playlist.
                playlist = loader.toPlaylist(this);

                // Store the status.
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);
            }

            // File not found?
            catch (final FileNotFoundException e)
            {
                // Store the status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            // Internal read error?
            catch (final IOException e)
            {
                // Print the stack trace.
                e.printStackTrace();

                // Store the status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return the built playlist.
        return playlist;
    }

    /**
     * Save the playlist in a file.
     *
     * @param playlist The playlist to be saved.
     * @param fileName The name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName)
    {
        // Save the current playlist? Ignore as well if the filename is invalid.
        if ((playlist == null) ||
            (fileName == null) ||
            ("".equals(fileName)))
        {
            // Indicate we have an error.
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send out broadcast notification.
            broadcastError(fileName, null);
        }

        // Valid arguments?
        else
        {
            // The manager is now busy saving a playlist.
            setStatus(PlaylistStatus.SAVING);

            // Create a new playlist loader.
            loader = new Playlist.PlaylistLoader(playlist);

            // Valid loader instance?
            if (loader != null)
            {
                // SAVING is set just above and stays in place until save returns. onDestroy only
                // cancels the loader when the status is not SAVING, and the loader field now holds
                // this saving loader, so destroying the service mid-write does not mark it
                // cancelled. SAVED is set and PLAYLIST_SAVED sent only after save returns without
                // throwing. An IOException instead sets ERROR_SAVING and sends the error broadcast
                // with the file name.
                try
                {
                    // Write data to disk synchronously.
                    loader.save(this, fileName);

                    // Mark the playlist as saved.
                    setStatus(PlaylistStatus.SAVED);

                    // Create our intent to send out the status of the
                    // playlist.
                    final Intent broadcastIntent = new Intent();

                    // Set its action.
                    broadcastIntent.setAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_SAVED");

                    // Set the default category.
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Send the file name that was written.
                    broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                            fileName);

                    // Send out the notification.
                    broadcastManager.sendBroadcast(
                            broadcastIntent);
                }

                // Internal write error?
                catch (final IOException e)
                {
                    // Print the stack trace.
                    e.printStackTrace();

                    // Indicate we have an error.
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    // Send out broadcast notification.
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Save a playlist's status of its last valid operation.
     *
     * @param status The current status of the playlist.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // Keep a local copy.
        this.status = status;

        // Get the shared preferences for the manager.
        final SharedPreferences preferences =
                getSharedPreferences("com.calletor.kenangan1001.Audio475015.PlaylistManager",
                        Context.MODE_PRIVATE);

        // Exists?
        if (preferences != null)
        {
            // Get the editor for writing to the preferences.
            final SharedPreferences.Editor editor = preferences.edit();

            // Valid?
            if (editor != null)
            {
                // Write the last playlist status, whatever it is.
                editor.putString("STATUS", status.name());

                // Commit it.
                editor.commit();
            }
        }
    }

    /**
     * Inform other portions of this app that the playlist failed to load,
     * save, and expand properly because there was an error.
     *
     * @param filename The file name for saving or loading a playlist.
     * @param playlistId The playlist's ID.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        // Create our intent to send out the status of the playlist
        // manager.
        final Intent broadcastIntent = new Intent();

        // Set its action.
        broadcastIntent.setAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.ERROR");

        // Set the default category.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the current status of the playlist.
        broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS",
                status.name());

        // Send the file name that failed to load or save.
        if (filename != null)
        {
            // Send the non-blank file name.
            broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                    filename);
        }

        // Send the ID of the playlist that failed to expand.
        if (playlistId != null)
        {
            // The ID is added only when one is given. Load and save failures pass none. Cancelled
            // or failed expansions pass the current playlist's ID. An expansion requested with no
            // current playlist passes neither file name nor ID, so that broadcast carries only the
            // status.
            broadcastIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        // Send out the notification.
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
