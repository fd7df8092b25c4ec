/*
 * Keeps a map from audio URIs to cache entries and drives the downloading and deleting of those
 * files, plus the saving and loading of the map to named files, by starting helper services and
 * reacting to their local broadcasts. Requests arrive through onStartCommand actions or through
 * direct calls on the bound instance, and outcomes are rebroadcast as AudioCache actions that
 * screens listen for. A static registry of maps by file name connects the maps to that work:
 * startSaver registers a map under its name before starting the saver, and the LOADED handlers
 * look maps up by name. The fields currentFilename, savingFilename, loadingFilename and
 * queuedFilename, along with pendingDownloads and activeDownloadCount, are the shared state that
 * the receivers check to decide whether an event belongs here and when to persist and leave the
 * foreground.
 */
package com.calletor.kenangan1001;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.calletor.kenangan1001.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * One id serves both startForeground in download() and the notify calls in the PROGRESS
     * handler, so each progress update replaces the foreground notification in place rather than
     * adding a second one.
     */
    private final static int NOTIFICATION = R.id.audio_download_notification;
    /**
     * Static, so it is shared by every instance and can be read by the static findCache. It is
     * created lazily by registerCache and stays null until the first registration with a non-empty
     * name, which is why findCache checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;
    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;   // broadcast receiver to receive downloader events
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download was started by download() or reported by a DOWNLOADING broadcast. Each
     * removal sets the field back to null once the set drains, so an empty set is always
     * represented as null and readers go through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock time of the latest status change, load or merge. hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Stamped only when the saver confirms SAVED for savingFilename. It records when the
     * saver was started, not when the confirmation arrived.
     */
    private long lastSaveTime;
    /**
     * When the running save was started.
     */
    private long saveStartTime;
    private String currentFilename = ""; // current cache name, if there is one
    private String savingFilename;  // current file being persisted, if any
    private String loadingFilename; // current file being loaded, if any
    /**
     * Consumed after a save ends: each saver result for savingFilename passes a non-empty value to
     * startLoader and then clears it. startLoader also clears it when it starts that same name.
     */
    private String queuedFilename = ""; // file queued for loading
    /**
     * Incremented on each download that is started. It is decremented on
     * DOWNLOADED, CANCELLED or ERROR for active downloads and clamped at 0. Reaching 0 persists
     * the cache and drops the foreground notification.
     */
    private int activeDownloadCount;
    private CacheBinding.StatusCallback externalListener;
    /**
     * Given to every map that becomes current, so deletes done inside a map report back here. A
     * success becomes a DELETED broadcast; a failure becomes an ERROR carrying a localized message
     * built from the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public void onDeleteResult (String key, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                String errorMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMsg);
            }
        }
    };
    /** current cached files */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Attached to the current map in onCreate and switchCache. Stamping lastUpdateTime before
     * anything else is what makes hasPendingChanges true, so any change reported here makes the
     * next persistCurrentCache write the file.
     */
    private CacheBinding.StatusCallback statusListener = new CacheBinding.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheState status)
        {
            // broadcast status change for an audio key
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its constant name, which CacheState.valueOf turns back into the
            // enum on the receiving side.
            intent.putExtra("com.calletor.kenangan1001.extra.STATUS", status.name());
            intent.putExtra("com.calletor.kenangan1001.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // forward status change to the external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Stores m under fileName, or removes that name when m is null. Null or empty names are
     * ignored. Because ConcurrentHashMap rejects null keys and values, these guards keep put and
     * remove from throwing. Example: registerCache("a", null) before any registration creates the
     * empty map, and the remove then finds nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap m)
    {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheMapsByName == null) {
            cacheMapsByName = new ConcurrentHashMap<>();
            if (cacheMapsByName == null) {
                return;
            }
        }
        if (m != null) {
            cacheMapsByName.put(fileName, m);
        } else {
            cacheMapsByName.remove(fileName);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns a new binder wrapping this instance, so clients call the public
        // methods of the service directly on the main thread.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
        return binder;
    }

    /**
     * Creates the low-importance channel that Android 8 and later require before any notification
     * is posted on it. It then makes sure a current map with the status listener exists and
     * registers four local receivers. The null checks keep a receiver from being registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id passed to the builder in
        // getDownloadNotificationBuilder, or notifications on Android 8 and later have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // create the audio cache if it is empty or we don't have one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // create receiver if it doesn't already exist
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calletor.kenangan1001.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calletor.kenangan1001.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calletor.kenangan1001.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calletor.kenangan1001.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calletor.kenangan1001.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calletor.kenangan1001.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calletor.kenangan1001.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calletor.kenangan1001.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calletor.kenangan1001.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calletor.kenangan1001.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calletor.kenangan1001.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no late broadcast reaches the map while it is torn
     * down. Only then is the map persisted if changed, detached and dropped. Because
     * savingFilename is cleared here before persistCurrentCache runs, startSaver's already-saving
     * check cannot block this final save, and its result arrives with no receiver registered.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistCurrentCache();
        if (cache != null) {
            // The map can stay reachable through the static registry after this service is gone.
            // Clearing its listeners keeps it from calling back into the destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * name is supplied. SAVE_CACHE with ONLY_IF_CHANGED writes only when hasPendingChanges is
     * true. SET_ITEM is accepted and ignored. START_NOT_STICKY means the system does not recreate
     * the service after killing it for memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.calletor.kenangan1001.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.calletor.kenangan1001.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while currentFilename is "list1" saves "list1".
            // If both are empty, the name stays empty and startSaver drops the request.
            if ((name == null || name.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                name = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.calletor.kenangan1001.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(name);
            }
        } else if (action.equals("com.calletor.kenangan1001.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                name = currentFilename;
            }
            // startLoader ignores a name that is already loading, so repeating LOAD_CACHE does not
            // start a second loader.
            startLoader(name);
        } else if (action.equals("com.calletor.kenangan1001.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calletor.kenangan1001.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT");
            // The PendingIntent is passed through untouched; it is sent later, when the downloaded
            // file is confirmed, if AUTOPLAY was true.
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.calletor.kenangan1001.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
            deleteFromCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /** notification builder */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        // Built once and reused. download() resets the text and the PROGRESS handler sets text and
        // progress before each build, so values set by one call stay on the builder for the next.
        // setOngoing keeps the user from swiping the notification away while downloads run.
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * The key goes out as FROM_URI and the local file as TO_PATH, the same extras names the
     * downloader uses, so listeners read both with one set of keys.
     */
    final void broadcastDownloaded(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", key);
        intent.putExtra("com.calletor.kenangan1001.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. It is used when a failure has no
     * message, or belongs to a load or save instead of a single key.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calletor.kenangan1001.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", key);
        intent.putExtra("com.calletor.kenangan1001.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds a message and the key, so ERROR
     * listeners must accept both shapes.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calletor.kenangan1001.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** switch to cached entries for the given file name */
    private void switchCache(String fileName, boolean switchCacheContents)
    {
        // Makes the map registered under fileName current. When switchCacheContents is true, the
        // entries of the previous map are merged into the one becoming current.
        AudioCacheMap m = findCache(fileName);
        // With no registered map, a new one is made current and registered at once, so entries
        // arriving before the load completes land in the map the loader will fill.
        if (m == null) {
            // cache doesn't exist start fresh and attempt load
            AudioCacheMap old = cache;
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            if (switchCacheContents && old != null) {
                // copy entries from old cache into new one
                cache.mergeFrom(old);
            }
            registerCache(fileName, cache);
            // When the load finishes, the LOADED handler calls switchCache(fileName, true) again,
            // and that second call finds the map registered just above.
            startLoader(fileName);
        } else {
            // set listeners and make new one the current cache
            m.deleteListener = deleteListener;
            m.statusListener = statusListener;
            // The m != cache test avoids merging a map into itself. That happens when LOADED
            // arrives for a name whose registered map is already current.
            if (switchCacheContents && cache != null && m != cache) {
                // copy entries from old cache into new one
                m.mergeFrom(cache);
            }
            cache = m;
        }
        // Set last, after the map is chosen. download() and cancelDownload stamp outgoing intents
        // with this name, and FileDownloaderReceiver compares incoming names with it to compute
        // isCurrent.
        currentFilename = fileName;
    }

    /**
     * The broadcasts after which a screen redraws its rows and syncs its tracks with the cache:
     * status changes, downloads and deletions.
     */
    public static IntentFilter screenBroadcasts()
    {
        // Built from suffixes so every action shares the prefix used by the broadcast methods.
        // LOADED, SAVED and CANCELLED are left out, so screens do not redraw on those.
        IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR" }) {
            filter.addAction("com.calletor.kenangan1001.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    public static AudioCacheMap findCache (String fileName)
    {
        // Returns null for a null or empty name, before any registration, or when the name was
        // never registered or has been removed.
        AudioCacheMap m = null;
        if (fileName != null && fileName.length() > 0 && cacheMapsByName != null) {
            m = cacheMapsByName.get(fileName);
        }
        return m;
    }

    /** returns true if there are cache modifications that are
     * not written to storage
     */
    private boolean hasPendingChanges()
    {
        // Before any confirmed save, lastSaveTime is 0, so any change counts as pending. Example:
        // a change at 1000 and a save started at 900 whose SAVED then arrives gives 900 < 1000, so
        // the state stays pending and the next persist writes again.
        return lastUpdateTime > lastSaveTime;
    }

    /** write current cache to persistent storage */
    private void persistCurrentCache()
    {
        // write current file on disk if it has pending changes for the current cache
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            // startSaver adds further guards, so nothing is written while currentFilename is empty
            // or while a save of the same name is still running.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Registers the map before starting the saver, so the map can be looked up by name through
     * findCache. On Android 8 and later, starting through ContextCompat.startForegroundService
     * obliges the saver to call startForeground shortly after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap m)
    {
        // write file on disk if it is not already being saved
        if (fileName != null && fileName.length() > 0 && m != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, m);
            intent.putExtra("com.calletor.kenangan1001.extra.FILENAME", fileName);
            // Set before the service starts, so a second request for the same name is dropped
            // until SAVED, CANCELLED or ERROR clears it. saveStartTime is the value the SAVED
            // handler copies into lastSaveTime.
            savingFilename = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Writes "notfound_" plus the name into the private "AudioCacheService" preferences, which
     * mergeAndDeleteCache reads to avoid loading that file again. It is static and takes a Context
     * so the receivers can call it with the outer instance. apply writes in the background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    final void startLoader(String fileName)
    {
        // Skips a name that is already loading. loadingFilename is cleared by the loader receiver
        // on LOADED for the current name, and on CANCELLED, FILE_NOT_FOUND or ERROR for the
        // loading name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calletor.kenangan1001.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calletor.kenangan1001.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calletor.kenangan1001.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String fromUri)
    {
        // Created lazily because every removal sets the set back to null once it is empty.
        // ArraySet keeps one copy per URI, so download() and a later DOWNLOADING broadcast for the
        // same URI add it once.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * delete uri from cache
     * returns true if the uri was cached, false otherwise
     */
    public final boolean deleteFromCache(String uri)
    {
        // Returns true whenever the URI is in the cache and caching is enabled, even when no path
        // is recorded or the file is already gone. Only an existing file goes through
        // FileDeleteTask, and its outcome arrives later through the callback. A missing file
        // resets the entry at once, without a DELETED broadcast.
        if (cache != null && uri != null && uri.length() > 0 && CachePreferences.isCacheEnabled() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    final String fromUri = uri;
                    // The entry is set back to not downloaded and READY only after a successful
                    // delete, so a failed delete leaves it pointing at the file that is still
                    // there.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public void onResult(boolean deleted)
                        {
                            if (deleted) {
                                cache.setDownloaded(fromUri, false);
                                cache.setState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                String errorMsg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUri, errorMsg);
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // Example: an entry whose file was removed outside the app becomes not
                    // downloaded and READY here, and the method still returns true.
                    cache.setDownloaded(uri, false);
                    cache.setState(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        // Checked first, so a repeated request for a URI already in flight returns true without
        // starting another downloader or counting it twice.
        if (isPendingDownload(uri)) {
            return true;
        }
        // queue for download
        if (cache != null && uri != null && uri.length() > 0) {
            // if not overwriting, check if file already downloaded
            if (!overwrite && cache.isCached(uri)) {
                 // check if file exists on disk
                String path = cache.getPath(uri);
                // If the recorded file no longer exists, execution falls through and downloads
                // again into a newly made path.
                File f = new File(path);
                if (f.exists()) {
                    // Setting READY goes through the status listener, so screens also get a
                    // STATUS_CHANGE alongside ALREADY_IN_CACHE.
                    cache.setState(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", uri);
                    intent.putExtra("com.calletor.kenangan1001.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // do not queue if cache is not enabled
            if (CachePreferences.isCacheEnabled()) {
                // queue for download
                cache.setState(uri, CacheState.QUEUED);
                // make sure dir exists
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // choose unique path on disk for downloaded file
                String path = cache.makePath(uri);
                cache.setPath(uri, path);
                // start service to download the file to the given path
                String acceptableType = "audio/*";
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", uri);
                intent.putExtra("com.calletor.kenangan1001.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.calletor.kenangan1001.extra.ACCEPT_HEADER", acceptableType);
                intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from downloader broadcasts and
                // compares it with currentFilename. A completion whose name no longer matches is
                // handed to AudioCacheUpdater.
                intent.putExtra("com.calletor.kenangan1001.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.calletor.kenangan1001.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.calletor.kenangan1001.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calletor.kenangan1001.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The foreground notification and the counter are set only for a download that
                // is started, so each is undone by its DOWNLOADED, CANCELLED or ERROR.
                Notification notification = getDownloadNotificationBuilder().setContentText("").build();
                ++activeDownloadCount;
                // Calling startForeground again with the same id for each download replaces the
                // one notification instead of adding more.
                startForeground(NOTIFICATION, notification);
                startService(intent);
                // Added only after the downloader is started, so isPendingDownload reports true
                // only for downloads that were actually started.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean queueDownload(String uri)
    {
        // Same as download with no overwrite, no autoplay and no PendingIntent. It returns false
        // when caching is disabled or the URI is empty.
        return download(uri, false, false, null);
    }

    final boolean isPendingDownload (String fromUri)
    {
        // Null-tolerant on both the set and the URI, so receivers can call it before any download
        // or with a missing extra.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    public final void cancelDownload(String uri)
    {
        // Only sends the CANCEL request. The entry's state, the pending set and the counter change
        // later, when the downloader broadcasts CANCELLED. Entries in any state other than QUEUED
        // or DOWNLOADING are left alone.
        if (cache != null && uri != null && uri.length() > 0) {
            // if uri is queued or downloading, cancel it
            CacheState state = cache.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                // send cancellation intent to the downloader
                Intent intent = new Intent("com.calletor.kenangan1001.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", uri);
                intent.putExtra("com.calletor.kenangan1001.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calletor.kenangan1001.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(String uri)
    {
        // Falls back to CacheItem.empty() once onDestroy has set cache to null, so callers still
        // get an item. The accessors below follow the same null rule.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri)
    {
        boolean hasItem = false;
        if (cache != null) {
            hasItem = cache.hasItem(uri);
        }
        return hasItem;
    }

    public final boolean isItemCached(String uri)
    {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(uri);
        }
        return isCached;
    }

    public final void setItemStatus(String uri, CacheState newState)
    {
        if (cache != null) {
            cache.setState(uri, newState);
        }
    }

    public final void setItemDownloaded(String key, boolean isDownloaded)
    {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    public final void setItemProgress(String key, int progressPercent)
    {
        if (cache != null) {
            cache.setProgress(key, progressPercent);
        }
    }

    public final String getCachedPath(String key)
    {
        // Returns "" when there is no map; otherwise it returns whatever the map reports for the
        // key.
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    public final void selectFile(String fileName)
    {
        // fileName must not be null. Selecting the current name does nothing. With a current name,
        // that map is registered and saved, then the new name is switched to without merging. With
        // no current name, the entries gathered so far are merged into the new file's map. With no
        // map at all, it switches without saving.
        if (fileName.length() > 0) {
            if (cache != null) {
                 if (fileName.equals(currentFilename)) {
                     // nothing to switch
                     return;
                 }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // register current cache and save it
                    registerCache(currentFilename, cache);
                    // The save and the switch both start without waiting for each other. Example:
                    // going from "A" to "B" starts A's saver and B's loader at once, and the
                    // earlier registration keeps A's map reachable by name during its save.
                    saveCache(currentFilename);
                } else {
                    // no current cache name; just copy its content
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    public final void mergeAndDeleteCache(String oldFileName)
    {
        // fileName must not be null. The load is requested with MERGE_AND_DELETE, and the loader
        // receiver finishes the job. It is skipped for the current name and for names already
        // marked not found.
        if (oldFileName.length() > 0) {
            // for empty names file cannot be found, so just check valid names
            boolean alreadyNotFound = false;
            if (oldFileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    alreadyNotFound = sp.getBoolean("notfound_" + oldFileName, false);
                }
            }
            // Example: if mergeAndDeleteCache("old") ran earlier and the loader reported
            // FILE_NOT_FOUND, "notfound_old" is true and no loader starts.
            if (!alreadyNotFound && !oldFileName.equals(currentFilename)) {
                // load old file so it can be merged into the current cache and deleted
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.calletor.kenangan1001.extra.FILENAME", oldFileName);
                intent.putExtra("com.calletor.kenangan1001.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /** updater receiver */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // the updater recorded a downloaded file
            if ("com.calletor.kenangan1001.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calletor.kenangan1001.extra.KEY");
                 if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.calletor.kenangan1001.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // if this file is supposed to be autoplayed, send the autoplay intent
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT");
                        // CanceledException means the PendingIntent can no longer be sent; it is
                        // ignored, so the download result still proceeds.
                        if (pendingIntent != null) {
                            try {
                                 pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        // Clamped at 0 because a URI can be counted down without having been
                        // counted up. An example is a URI added to the pending set by a
                        // DOWNLOADING broadcast instead of by download(), so the decrement alone
                        // can go below zero. Reaching 0 persists first, then removes the
                        // notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // A URI not pending here was already released when FileDownloaderReceiver
                        // handled its DOWNLOADED, or was never counted, so only the broadcast is
                        // repeated.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calletor.kenangan1001.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calletor.kenangan1001.extra.KEY");
                 if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        persistCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.calletor.kenangan1001.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calletor.kenangan1001.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        persistCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** loader receiver */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.calletor.kenangan1001.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // The loaded map of the old file receives the current entries and becomes the
                    // current map, registered under currentFilename; registerCache ignores an
                    // empty currentFilename. The old file is then deleted in the background with
                    // the result ignored, marked not found, and removed from the registry.
                    if (fileName.length() > 0 && !fileName.equals(currentFilename)) {
                        AudioCacheMap m = findCache(fileName);
                        if (m != null) {
                            // merge the current cache into the loaded one and make it current
                            m.deleteListener = deleteListener;
                            m.statusListener = statusListener;
                            if (m != cache && cache != null) {
                                m.mergeFrom(cache);
                            }
                            cache = m;
                            registerCache(currentFilename, cache);
                            // now put old persistent file to rest
                            java.io.File f = getFileStreamPath(fileName);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // delete file if it exists
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                    @Override
                                    public void onResult(boolean deleted)
                                    {
                                    }
                                }).execute(path);
                            }
                            // remember that the old file is gone
                            markNotFound(AudioCacheService.this, fileName);
                            if (cacheMapsByName != null) {
                                cacheMapsByName.remove(fileName);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping the time makes the merged map count as unsaved, so the next
                        // persist writes the combined entries under the current name.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFilename)) {
                    // requested load for the filename
                    // now that it is loaded, make it the current one
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFilename)) {   // done with old filename
                        queuedFilename = "";
                    }
                    // After a load, hasPendingChanges is true, so the next persistCurrentCache
                    // rewrites the file even when nothing else changed.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFilename = "";
                }
            } else if ("com.calletor.kenangan1001.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                if (null != fileName && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.calletor.kenangan1001.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calletor.kenangan1001.extra.MERGE_AND_DELETE", false);
                // Marking the file not found makes later mergeAndDeleteCache calls skip it. A
                // plain load of a missing file instead gives an ERROR with an empty FILE and frees
                // loadingFilename.
                if (mergeAndDelete) {
                    // file not found so mark it as not to be found again
                    markNotFound(AudioCacheService.this, fileName);
                } else if (null != fileName && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.calletor.kenangan1001.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calletor.kenangan1001.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped and no not-found flag is set, so a later
                // mergeAndDeleteCache for that name tries again.
                if (mergeAndDelete) {
                } else if (null != fileName && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * receiver for FileDownloader events
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFilename));
            if ("com.calletor.kenangan1001.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // FileDownloader is downloading for the given filename
                String fromUri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isCurrent || cache.hasItem(fromUri)) {
                    String path = intent.getStringExtra("com.calletor.kenangan1001.extra.TO_PATH");
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    // A DOWNLOADING report adds the URI to the pending set even when download()
                    // did not start it here. A later completion then releases it, and the counter
                    // clamp covers the missing increment.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.calletor.kenangan1001.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.calletor.kenangan1001.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                 // For an owning event, the entry is marked downloaded with state DOWNLOADED, any
                 // autoplay intent is sent, the URI leaves the pending set, and DOWNLOADED is
                 // broadcast.
                 boolean isOwner = (isCurrent || cache.hasItem(fromUri));
                 if (isOwner) {
                    String path = intent.getStringExtra("com.calletor.kenangan1001.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);
                    // check if this was set to autoplay
                    boolean autoplay = intent.getBooleanExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // if this file is supposed to be autoplayed, send the autoplay intent
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                 pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counter is lowered only for the current file or for a URI still pending.
                    // The pending removal below happens for any owning event.
                    boolean isActive = isCurrent;
                    if (!isActive && isPendingDownload(fromUri)) {
                        isActive = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (isActive) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A completion tagged with another file name goes to AudioCacheUpdater even when
                // the current map also owned the URI. Example: a download starts while "A" is
                // current and the user switches to "B". The event carries "A", so B's map is
                // updated if it holds the URI, and the updater records the file for A.
                if (!isCurrent) {
                    // queue update if update intent explicitly specified valid parameters
                    String toPath = intent.getStringExtra("com.calletor.kenangan1001.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.calletor.kenangan1001.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, into the updater request before the key, path and
                            // file name are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.calletor.kenangan1001.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.calletor.kenangan1001.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.calletor.kenangan1001.extra.PATH", toPath);
                        // Started as a foreground service, so on Android 8 and later the updater
                        // must call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.calletor.kenangan1001.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // Only the notification changes; the entry's progress is not written here. The
                // file's base name is taken after the last '/' or, failing that, the last '\\'.
                // Example: "/data/files/cache/abc.mp3" shows as "abc.mp3", and a path with neither
                // separator shows whole.
                boolean isReceiver = (isCurrent || cache.hasItem(fromUri));
                if (isReceiver) {
                    long bytesDownloaded = intent.getLongExtra("com.calletor.kenangan1001.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.calletor.kenangan1001.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.calletor.kenangan1001.extra.TO_PATH");
                    String basename = "";
                    if (path != null) {
                        int k = path.lastIndexOf('/');
                        if (k < 0) {
                            k = path.lastIndexOf('\\');
                        }
                        if (k >= 0) {
                            basename = path.substring(k + 1);
                        } else {
                            basename = path;
                        }
                    }
                    // setProgress takes int values, so the long byte counts are narrowed with an
                    // int cast. Missing extras default to 0.
                    NotificationCompat.Builder builder = getDownloadNotificationBuilder().setContentText(basename)
                            .setProgress((int)totalBytes, (int)bytesDownloaded, false);
                    Notification notification = builder.build();
                    notificationManager.notify(NOTIFICATION, notification);
                }
            } else if ("com.calletor.kenangan1001.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // The state becomes CANCELLED for any owning event. The pending entry and counter
                // are released only for the current file or a pending URI, with the same clamp at
                // 0 as DOWNLOADED.
                boolean isSender = (isCurrent || cache.hasItem(fromUri));
                if (isSender) {
                    cache.setState(fromUri, CacheState.CANCELLED);
                    boolean isActive = isCurrent;
                    if (!isActive && isPendingDownload(fromUri)) {
                        isActive = true;
                    }
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calletor.kenangan1001.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calletor.kenangan1001.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                boolean isSender = (isCurrent || cache.hasItem(fromUri));
                if (isSender) {
                    // The state becomes ERROR for any owning event, and an error is broadcast with
                    // the downloader's message, or without one when none is supplied. The pending
                    // entry and counter are then released as for CANCELLED.
                    cache.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                     } else {
                         // broadcast error without a message
                         broadcastError();
                     }
                    boolean isActive = isCurrent;
                    if (!isActive && isPendingDownload(fromUri)) {
                        isActive = true;
                    }
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            persistCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** saver receiver */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFilename)) {
                    return;
                }
                // Stamped with the save's start time, so status changes made while the saver was
                // running still count as pending.
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.calletor.kenangan1001.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.calletor.kenangan1001.extra.FILENAME", fileName);
                // Listeners receive AudioCache SAVED with the file name. screenBroadcasts does not
                // include this action.
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";
                // see if there is a new queued filename
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.calletor.kenangan1001.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // could not save current cache
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // see if there is a new queued filename
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.calletor.kenangan1001.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calletor.kenangan1001.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // could not save current cache
                    broadcastError();
                    savingFilename = "";
                    // see if there is a new queued filename
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    
}
