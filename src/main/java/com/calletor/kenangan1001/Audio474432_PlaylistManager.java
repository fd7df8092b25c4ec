/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share the prefix from
 * getActionPrefix. Progress is a status value that setStatus writes both to a field and to private
 * shared preferences, so static helpers such as isLoading can read it from any component. The last
 * loaded or expanded playlist sits in a static field that later expand and save requests work on,
 * so these need an earlier load or setCurrentPlaylist. A cancel intent is handled on the calling
 * thread in onStartCommand, which flags the active loader and expander, and the handler checks
 * those flags after each long step.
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

public class Audio474432_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and kept across service restarts within the process. It is set by a
   * successful load or expand, or by setCurrentPlaylist, and read by EXPAND and SAVE; it stays
   * null until one of those sets it.
   */
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing in this class resets it.
   */
  private volatile boolean cancelled;
  
  private volatile Playlist.PlaylistExpander expander;
  
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
   * name, so it must be set before those broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio474432_PlaylistManager() {
    super("Audio474432_PlaylistManager");
  }
  
  /**
   * Receivers learn why the request failed from the STATUS extra; the file name and playlist id
   * are only added when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio474432_PlaylistManager.class);
    intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0;
    // an intent without this extra gets the one-day default instead.
    intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  public static String getActionPrefix() {
    return "com.calletor.kenangan1001.Audio474432.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns a playlist only for a finished, uncancelled, unfailed read that is fresh enough, and
   * sets the status for every other outcome. Example: with maxAgeMillis 86400000 and a stored
   * timestamp 90000000 ms before now, age exceeds the limit, so the status is STALE and null is
   * returned; a timestamp in the future gives a negative age and is also stale.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // Taken before the read so the time spent reading is not counted into the age.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long age = now - this.loader.timestamp;
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } 
          Playlist playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        } 
        // Failed reads set ERROR_LOADING. Cancelled reads return null without touching status,
        // leaving it LOADING for onHandleIntent to report.
        if (!this.loader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }  
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.calletor.kenangan1001.Audio474432.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  /**
   * Null or empty inputs end in ERROR_SAVING and an error broadcast without writing; the loader
   * field is replaced so onDestroy and a cancel see the writer.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return; 
    try {
      this.loader.write(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
      return;
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }  
    // Reached only after an IOException, since a successful write returns above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.calletor.kenangan1001.Audio474432.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        // commit writes synchronously, so the status is stored before the next step runs; this
        // blocks the worker thread, not the main thread.
        editor.commit();
      } 
    } 
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running loader is marked cancelled unless the status is SAVING, so a save in progress is
    // left alone.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting()))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED; 
    if (this.expander != null && (this.expander.isExpanding() || this.expander.isBuilding()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Checked before the null test, so a cancelled run reports CANCELLED_LOADING even if a
        // playlist came back; a cancel from earlier in this instance's life also lands here.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // The shared playlist is replaced only on success; a failed load keeps the previous one.
          currentPlaylist = playlist;
          broadcast.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        } 
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status here is the one loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      } 
      if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Local copy so a concurrent setCurrentPlaylist does not change the playlist midway
        // through this run.
        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = current.id;
        // Each resource id defaults to 0 when its extra is missing.
        int filesResId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding;
        // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
        if (!"".equals(fileName) && intent.getBooleanExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
          saveAfterExpanding = true;
        } else {
          saveAfterExpanding = false;
        } 
        Playlist playlist = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
        } else if (current != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              // The expander only gets id and name in its constructor, so the remaining metadata
              // is copied from the current playlist here.
              playlistExpander.description = current.description;
              playlistExpander.createdAt = current.createdAt;
              playlistExpander.author = current.author;
              playlistExpander.updatedAt = current.updatedAt;
              playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // Cancellation is checked before the result, so a cancelled expand never publishes or
        // saves a playlist.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(current);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Later SAVE requests then write the expanded playlist, not the one that was loaded.
            currentPlaylist = playlist;
            broadcast.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          } 
          // Saving runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, fileName); 
          return;
        } 
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } 
      if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
        // A null current playlist ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, fileName);
        return;
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread when the intent arrives, so a cancel can reach work already running
    // on the worker thread instead of waiting in the queue. The cancel intent is still passed to
    // super and queued, but no branch in onHandleIntent matches it.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
