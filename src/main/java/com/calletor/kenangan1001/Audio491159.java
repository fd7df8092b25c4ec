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

public class Audio491159 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ItemContextMenuListener{

    /**
     * Primary color from the toolbar swatch; onToolbarSwatchReady stores it and paints the music
     * controls container with it.
     */
    private int toolbarColor;

    private static boolean enabled = true;

    /**
     * Content view of the track-info dialog, inflated once when that dialog is first created and
     * then refilled by onPrepareDialog each time it is shown; onSaveInstanceState reads its scroll
     * position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is read from the live view on save,
     * restored in onCreate, applied by a posted scrollTo once the description is set, and reset to
     * 0 whenever new info arrives so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog. A null or empty value hides that section's
     * heading, divider line and text; setTrackInfo fills them and they survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it. It is saved across recreation, and in onCreate it makes the playlist load
     * request use a maximum cache age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
     * to start the fetch; it is cleared once the result is shown, the fetch is cancelled or the
     * asset cannot be opened, and a non-null value after recreation counts as an info dialog in
     * progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch (asset, remote or stream task). Cancelling the progress dialog and
     * onDestroy both cancel it and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasDifferentHtml: a live stream whose URI equals it skips the stream-info
     * fetch and shows empty metadata at once. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list that the playlist manager must load or expand,
     * rather than one built directly here; it decides whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    private boolean retainedForConfigChange;
    /**
     * Set when startRefreshIndicator runs before the refresh menu item exists, so that
     * onCreateOptionsMenu starts the spinner once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item whose action view serves as the progress spinner; null while the menu has
     * not been built or when it has no refresh item.
     */
    private MenuItem refreshMenuItem;


    /**
     * -1 until onCreate fills it from AppNames.getDefaultId; it is passed to AppNames.getName to
     * build the fallback share text when a track yields no text.
     */
    int defaultAccentColor = -1;

    /**
     * Ids for the managed dialogs created in onCreateDialog: the filled track-info dialog and the
     * spinner shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * A sound request held across the permission dialogs and the system settings screen: the sound
     * type (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in both means nothing is
     * pending, and every accept, refuse or cancel path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once, by
     * whichever of updateList or the player connection first has both a playlist and a service,
     * and then may start track 0.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayFirstTrack and is cleared on first use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The list this screen shows. It may be replaced by the service's own list when that is the
     * same playlist, or by the manager's list after a load or expansion.
     */
    private Playlist playlist;
    private CacheBinding cacheHelper;
    /**
     * Player obtained from the binder in playerConnection. It stays null until the bind connects
     * and is set back to null in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection; while it is null the code sends download and delete
     * requests as start-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache sync; startCacheSync cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text on screen
     * instead of queueing a new toast for each change.
     */
    private Toast toast = null;

    /**
     * Views found lazily with findViewById and kept. onStop clears trackTitleView and seekBar so
     * the next refresh looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Tint for active controls and text; applyThemeColors replaces this starting value with the
     * accent or toolbar-theme color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColors derives it from the
     * toolbar theme and the active color.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text put in the track title view, kept even when the view is missing so it can be saved
     * and restored; it is compared with the no_track string to decide whether the title should be
     * replaced.
     */
    private String statusText;

    /**
     * serviceBound turns true when the player connection arrives. bindRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches that decide which context-menu entries are added and acted on, and whether the
     * options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility state for the next blink tick: true shows the current-time text, false hides it,
     * and each tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Handler created with the looper of the thread that builds the activity; the info-fetch
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Handles the transport buttons and the two mode indicators. Play, pause and stop are sent as
     * start-service intents with the service's own action strings; previous and next go to the
     * service only when it holds this screen's playlist, and otherwise just move the selection in
     * the local list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent serviceIntent;
                    // The service receives this screen's list before the play intent, and
                    // TRACK_INDEX is the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                    serviceIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds another list, or none, the step only moves the local
                // selection and redraws the rows so the highlight follows; nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the mode saved in preferences, not on the playlist field,
                // so it stays correct before a list exists; setShuffleMode saves the new mode
                // back.
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // Start the audio service to play the selected track
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Each entry's group id names the action (1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 6 track info) and its item id is the track
     * index, which onContextItemSelected reads back. Nothing is added for an invalid index, the
     * info entry needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491159_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Answers through the static checker shared by all instances of this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio491159.parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsThenSetSound. If writing is now allowed and a request is still pending,
     * it moves on to the storage-permission step with the held type and index; if not, the pending
     * request is dropped. Other codes go straight to super, which is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids produced by onCreateItemContextMenu are track indices. -1 is not a track index
        // and goes straight to super.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 act on the cache
        // or the player for the track at the index. The sound groups reuse the request codes 1 to
        // 3 as the sound type, so the same number flows through the permission request and back
        // into onRequestPermissionsResult.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // A sound can be set only once settings may be written; without that, the user
                    // is sent to the system screen first and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsThenSetSound(REQUEST_CODE_WRITE_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsThenSetSound(REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_PERMISSION_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsThenSetSound(REQUEST_CODE_WRITE_PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    // Shares a plain-text line built by buildNowPlayingText for the chosen track;
                    // a missing item or list shows an error toast and nothing is sent.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                final String appName = AppNames.getName(this, defaultAccentColor);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Show Track Info
                if (playlist != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(Audio491159.DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and then plays it. A PLAY intent for
            // AudioService carries the index, playlist id, manager prefs name, the title when
            // present and a PendingIntent that reloads the saved playlist file, and is itself
            // wrapped in a PendingIntent that the cache service fires after the download.
            case 11: {
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // With flags 0, getService hands back an earlier PendingIntent with its
                        // old extras when request code, action and component match, so each of the
                        // two intents takes its own code from RequestCodes.next().
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio491159_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio491159_PlaylistManager.createLoadIntent(this, "Audio491159_playlist.json");
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request,
                        // with AUTOPLAY and the PendingIntent, goes to AudioCacheService as a
                        // DOWNLOAD start intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Queues a download with no playback afterwards; live streams and items that are not
            // cacheable are skipped.
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13: {
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the index is its
            // current track, so these entries cannot touch another track's playback.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Rewind: on the current track the player seeks to 0 and the cached progress is
            // zeroed; on any other track only the stored progress in the cache is zeroed. Rows are
            // redrawn only when one of these happened.
            case 18: {
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached copy of the track, directly or through a DELETE start intent when
            // the cache service is not bound.
            case 19: {
                // Delete the cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its switch is off or its
        // checks fail; only the default case lets super decide.
        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls are inflated and wired, the list view is made,
     * saved state is restored, autoplay is decided from the intent, the playlist is requested or
     * built, and theme colors are applied last so they reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio491159_activity_title);
        boolean showingInfo = false;

        // The music controls live in a ViewStub; setting the inflated id to NO_ID keeps the stub's
        // own id off the inflated layout, and the stub is hidden if inflation gives no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean fromNotification = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppNames.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was still running when the activity was destroyed counts as a
            // showing dialog, which later makes the playlist load use a cache age of 0.
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text goes back on screen at once, before the player connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track only happens on a fresh start that did not come from the
        // notification; a recreated activity or a notification tap keeps whatever the player is
        // doing.
        autoPlayFirstTrack = (savedInstanceState == null && !fromNotification);
        // True while the manager is already loading or expanding; then no new request is sent, and
        // the expandable flags are worked out again only on a fresh start, with the spinner shown
        // if an expansion is running.
        final boolean managerReady = Audio491159_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerReady) {
            // An expandable list is loaded through the manager with a maximum cache age of one
            // day, 1000*60*60*24 = 86,400,000 ms, or 0 when the info dialog was up; the list
            // arrives later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491159_track_types,
                    R.array.Audio491159_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long cacheAge = 1000 * 60 * 60 * 24; // One day in milliseconds
                if (showingTrackInfo || showingInfo) {
                    cacheAge = 0;
                }
                requestPlaylistLoad(cacheAge);
            }
            else {
                // A plain list is built at once from the four resource arrays, with the saved
                // shuffle and repeat modes, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio491159/playlist_904866_781143_491159";
                expander = expander.withResources(this, R.array.Audio491159_track_files, R.array.Audio491159_track_titles,
                        R.array.Audio491159_track_descriptions, R.array.Audio491159_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio491159_track_types, R.array.Audio491159_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio491159_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the real accent.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; it is reused until removeDialog forces a rebuild. OK and
     * cancel on the info dialog clear showingTrackInfo. Cancelling the spinner cancels the fetch,
     * drops the pending item and removes the dialog so the next request starts with a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case Audio491159.DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

        case Audio491159.DIALOG_TRACK_INFO_PROGRESS:
            final ProgressDialog progressBar = new ProgressDialog(this);
            progressBar.setMessage(getString(R.string.getting_track_info));
            progressBar.setIndeterminate(true);
            progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return progressBar;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Keeps the share item always visible with its icon when sharing is on, and removes it
     * otherwise. The refresh item is kept and stored only when needRefreshAction is set; if the
     * spinner was asked for before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        final boolean showNowPlaying = false;
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
           }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, showNowPlaying);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * The fetch is cancelled and the references dropped so no result is delivered after
     * destruction; the player reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Share and refresh count as handled here; the shuffle items and
     * the repeat items without a list are passed on to super after their effect, and the method
     * returns super's result for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.share: {
            String nowPlayingText = "";
            // With a loaded track the text comes from the service: listening_to formatted with its
            // title, unless the title is empty or equals no_track, plus the URI of a remote item.
            // For title "Song A" and a remote item this gives listening_to("Song A"), a space,
            // then the item's URI.
            if (audioService != null && audioService.hasTrack()) {
                String md5 = audioService.getTrackTitle();
                if (md5 != null && md5.length() > 0 && !md5.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, md5);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(audioItem);
            }

            if (nowPlayingText.length() == 0) {
                final String appName = AppNames.getName(this, defaultAccentColor);
                nowPlayingText = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

            startActivity(intent);
            handled = true;
            break;
        }
            // The scroll position and playback state are saved before the expansion replaces the
            // list.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // Only shows a toast; this item does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            default:
                handled = false;
                break;
        }
        // Items not handled here go to super, and its answer becomes the result.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Fills a managed dialog just before each showing. The info dialog's five sections share one
     * pattern: text present shows heading, line and text, empty hides all three. The spinner
     * dialog starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case Audio491159.DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling straight away would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream is fetched as stream info unless its URI equals lastBadHtml,
                    // in which case empty metadata is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (hasDifferentHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio491159_StreamInfoCallback(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoCallback responseHandler = new Audio491159_TrackInfoCallback(this, audioItem);

                        // An asset is opened from the APK's assets, under the playlist's folder
                        // when that is set: folder "music" and URI "a.mp3" give "music/a.mp3". If
                        // it cannot be opened, the request is dropped and a fallback is posted to
                        // the handler.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(responseHandler);
                            trackInfoTask = assetInfoTask;

                            try {
                                // Open the media file from the assets folder
                                String filename = audioItem.uri;
                                String subdir = (playlist != null) ? playlist.folder : null;

                                if (subdir != null && !"".equals(subdir)) {
                                    filename = subdir + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio491159_TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Any other track is fetched from its URI by a RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(responseHandler);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio491159_TrackInfoError(this));
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes, so the menu
     * reflects preferences even before a list exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF is the starting choice, so any mode other than the two handled cases checks
                // the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the sound types 1 to 3, so a grant for one of them sets the held
     * track as that kind of sound. The pending fields are cleared afterwards on every path,
     * including a refusal and codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so go ahead and set the ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user comes back to an expandable list, ads are refreshed and the list is brought up
     * to date: an expanded list is expanded again, a saved one is reloaded if older than one day
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio491159_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                final long ONE_DAY = 1000 * 60 * 60 * 24;
                requestPlaylistLoad(ONE_DAY);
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

    /**
     * Records that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the info dialog is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
     * Binds both services and registers the four receivers, each guarded so a repeat call without
     * onStop does not bind or register twice. Cache broadcasts use the filter from
     * AudioCacheService.screenBroadcasts(); the player is bound with its START action and player
     * type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService returns, because the connection arrives later
        // and serviceBound is still false until then.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Get current play time from player and display
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: receivers unregistered, services unbound and the sync task cancelled. The
     * list is saved unless the manager is already saving or expanding. The title view and seek bar
     * are dropped so the next start finds fresh views, and the spinner is stopped.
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
        if (playlistExpandable) {
            if (!Audio491159_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens while only a request is pending, which ends a bind that has not
        // connected yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * -1 means no primary color came with the swatch; the accent is passed on as is, and
     * applyThemeColors treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a share line: the title, then album, artist and year in brackets, skipping empty
     * ones and joining the rest with ", ", then a space and the URI for remote items. Title
     * "Song", album "Al", no artist, year "1999" gives "Song (Al, 1999)". With no title the URI
     * alone is used, and the result is formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request, then checks the storage permission. Without it, a rationale dialog comes
     * first when the system asks for one, and the request code is the sound type so
     * onRequestPermissionsResult can map the answer back. With it, the sound is set at once and
     * the pending fields are cleared.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;

        // Check for the WRITE_EXTERNAL_STORAGE permission, which is needed to set any kind of sound
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than soundType, which holds
                                        // the same value unless a newer request replaced it before
                                        // the user pressed OK.
                                        ActivityCompat.requestPermissions(Audio491159.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else {
            switch (soundType) {
                case REQUEST_CODE_WRITE_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_PERMISSION_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved list file; maxCacheAge in milliseconds is passed on, and
     * the answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxCacheAge) {
        Intent serviceIntent = new Intent("com.calletor.kenangan1001.Audio491159.PlaylistManager.action.LOAD", null, this, Audio491159_PlaylistManager.class);
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491159_playlist.json");
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(serviceIntent);
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the fetch state at once, then posts the UI work: close the spinner, copy the metadata
     * into the fields, reset the scroll, mark the dialog as showing and open it, so
     * onPrepareDialog fills it from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio491159.DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio491159.DIALOG_TRACK_INFO);
                    hasDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * The title gets two line separators and the song title when the metadata has one. The stream
     * block lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are set to "" so those sections are hidden; without metadata the
     * stream section is hidden too.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        trackInfoTitle = item.title;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String LINE_SEP = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle += LINE_SEP + LINE_SEP + trackMetadata.getSongTitle();
            }

            trackInfoShoutcast = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
            trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
            trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
            trackInfoShoutcast += LINE_SEP + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener continueListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio491159.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, continueListener)
                .setNegativeButton(android.R.string.cancel, continueListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * A true argument counts only when the service holds this playlist; then the pause button is
     * shown and play hidden, otherwise play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean showPlayButton) {
        if (showPlayButton) {
            showPlayButton = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL gives false, so a live stream with no URI never starts a stream-info fetch.
     */
    private boolean hasDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On OK, opens the system screen where this package may be allowed to change system settings,
     * with request code 50; onActivityResult continues from there. Cancel, neutral or dismissal
     * drop the request.
     */
    private void requestWriteSettingsThenSetSound(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are skipped; the single Toast has its text replaced and is shown
     * again.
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
     * SEQUENTIAL sets the shuffle icon in the inactive tint, SHUFFLE keeps the current icon in the
     * active tint, and any other value gets the icon in the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the SRC_IN
     * tint after the switch is inactive for OFF and active for the two repeating modes.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list, shuffling on SHUFFLE. The
     * service's list is shuffled only when its order differs from the screen's, so when both are
     * the same object it is not shuffled a second time. The mode is saved with commit, which
     * writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the screen's list, the indicator and preferences all get the new mode, so a
     * list loaded later reads the same mode back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * -1 means no accent was given, so the active color comes from the toolbar theme's primary
     * color when that theme attribute is set. The inactive color starts as the active one and,
     * with a toolbar theme, becomes that theme's secondary color; the play, pause, previous, next
     * and time views get the active tint, the two indicators the inactive one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1) {
            activeColor = accentColor;
        }
        else {
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
     * with no phone radio. Otherwise SetRingtoneService is started with the item, the list's
     * folder and the RingtoneManager type, and it reports back through the SetRingtoneReceiver
     * broadcasts.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeDisplay) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    /**
     * Selects the track in the list, then plays the adapter's item at that position. Both the item
     * and the service are required; the play intent carries only the index, since the list was
     * handed over just before.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // Let the playlist know which item has been selected
            playlist.setCurrentIndex(position);
        }

        // Send the selected track to the player and start playback
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Set the playlist for the player, select the track and begin playback
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent;
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the view makes the next refresh look it up again and treat the title as
            // unset, so the new track's title is written.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and the controls
            // are drawn when the connection arrives; otherwise they are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeDisplay) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringRes);
    }

    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null){
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Starts a fresh expansion: an expander built with the key and saved modes is put into the
     * manager's static slot, and the manager gets the four resource array ids and the file to save
     * to after expanding. The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.calletor.kenangan1001.Audio491159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491159_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio491159/playlist_904866_781143_491159";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio491159_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491159_track_files);
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491159_track_titles);
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491159_track_descriptions);
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491159_track_types);
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491159_playlist.json");
        serviceIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, passing this as context and as both listeners, and later
     * only swaps the list in. The scroll position comes from the activity's own preferences under
     * "listIndex", written by savePlaybackState.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio491159));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Check whether we should start playing something
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Hands a new list to the service. If the service's list differs from the screen's old list,
     * it must be the same playlist as the new one, or the service is left alone; in that case the
     * new list is moved to the service's current track, found by item, then by URI. Example: the
     * service plays index 3 and that item sits at 5 in the new list, so the new list's index
     * becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show the same state after the
                // swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Named preferences file holding the saved shuffle and repeat modes; the scroll position and
     * playback state go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf never returns null and throws on an unknown
     * name, so the fallback chain below is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as the repeat mode, with SEQUENTIAL as the default name under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (an empty list, or a row
     * taller than the screen), and with a list also its playback state and current index.
     */
    private void savePlaybackState() {
        // Save the list scroll position and the playlist state
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Despite the name, true whenever the service holds the same playlist as this screen, whatever
     * its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            boolean isCurrentList = playlist.isSamePlaylist(serviceList);
            if (isCurrentList) {
                playingCurrentPlaylist = true;
            }
        }

        return playingCurrentPlaylist;
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant is needed to write system settings, so writing
     * is assumed allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        else {
            return (true);
        }
    }

    /**
     * Defaults to true when there is no telephony manager; false only for PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        boolean cellularPhone = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            switch(telMgr.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    cellularPhone = false;
                    break;
            }
        }

        return cellularPhone;
    }

    /**
     * Expands the refresh item's action view as the spinner; if the menu does not exist yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean waitForActionReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            waitForActionReady = true;
        }

        startProgressWhenReady = waitForActionReady;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The list travels through the manager's static slot; the intent only names the file to save
     * to.
     */
    private void savePlaylist() {
        // Request a save of the playlist
        Intent completeIntent = new Intent("com.calletor.kenangan1001.Audio491159.PlaylistManager.action.SAVE", null, this, Audio491159_PlaylistManager.class);
        completeIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491159_playlist.json");
        Audio491159_PlaylistManager.setCurrentPlaylist(playlist);
        startService(completeIntent);
    }

    /**
     * Draws the controls from the player. With the service on this list the seek bar is enabled
     * and given the duration, position and time texts, the title is set if still unset or
     * no_track, and the progress ticker is scheduled one second ahead while playing. Otherwise
     * everything resets to "0:00" and no_track and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Load the track info now playing
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Update the track and progress displays
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                String timeDisplay;
                // -1 means the player has no position yet; the bar then shows 0 and the text
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeDisplay = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeDisplay = "0:00";
                }

                setCurrentTimeText(timeDisplay);

                position = audioService.getDuration();
                timeDisplay = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTotalTimeText(timeDisplay);

                if (audioService.isPlaying()) {
                    final int ONE_SECOND = 1000;
                    seekBar.postDelayed(progressUpdater, ONE_SECOND);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on each refresh. Only user drags count, and the
            // player seeks only when it holds this list; the time text follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Only allow seeking when playing the current playlist
                                final int position = progress;
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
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
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinker and makes the current-time text visible again, so it is not left hidden
     * mid-blink; skipped while the view has not been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the file on disk and,
     * when the player is bound, with what the player is doing. startCacheSync fills the three
     * fields before execute. The loop checks isCancelled on each step, and the result is a Boolean
     * telling onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio491159 activity;
        Playlist playlist;
        AudioCacheService cacheService;

        @Override
        protected Object doInBackground(Object[] args) {
            AudioService audioService = activity.audioService;
            boolean itemsChanged = false;
            if (playlist != null && cacheService != null) {
                // With CachePreferences.isCacheEnabled() false, itemFound is always false, so
                // every record flagged downloaded is marked not downloaded.
                final boolean autoCleanup = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A placeholder from AudioItem.empty() stands for the player's item when the
                    // player is on another list.
                    final AudioItem playerItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            final boolean isPlayerItem = playlistItem.matches(playerItem);

                            // Correct for any inconsistencies between playlist status and cache contents
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                boolean itemFound = false;
                                // A record flagged downloaded whose file is gone loses the flag; a
                                // record in state DOWNLOADED without the flag gets the flag if its
                                // file exists, or is reset to NONE if not, and is counted as a
                                // change in both cases.
                                if (cacheItem.downloaded) {
                                    // If the cache file is no longer available, remove the entry from the cache
                                    itemFound = autoCleanup && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!itemFound) {
                                        cacheService.setItemDownloaded(uri, false);
                                        itemsChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache item is fully cached; check whether its file is still available
                                    itemFound = autoCleanup && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (itemFound) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-live items are
                                // queued again. A PLAYING or STREAMING record on anything but the
                                // player's item is set to STOPPED.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // The item is queued and auto-download is enabled, so try downloading it again
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isPlayerItem) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The player's own item gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves its record as it is.
                            if (isSamePlaylist && isPlayerItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the file checks run; player-related states are
                    // left as they are.
                    final int count = playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;

                            // Correct for any inconsistencies between playlist status and cache contents
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                boolean itemFound = false;
                                if (cacheItem.downloaded) {
                                    // If the cache file is no longer available, remove the entry from the cache
                                    itemFound = autoCleanup && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!itemFound) {
                                        cacheService.setItemDownloaded(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemFound = autoCleanup && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (itemFound) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return itemsChanged;
        }

        /**
         * Rows are redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean itemsChanged = (Boolean)result;
            if (!isCancelled() && itemsChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED take the list from the manager's
     * static slot, apply the saved modes, sync it to the service and show it. LOADED also saves
     * the list and redraws the controls; EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion instead, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the same playlist as the screen's old list, which then lets the service take the
                // new list.
                boolean samePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio491159_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    updateShuffleButton(getSavedShuffleMode());
                    updateRepeatButton(getSavedRepeatMode());
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(Audio491159.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh the player controls now that we have a new playlist
                    refreshPlaybackUi();
                    // A paused player on this list makes the current-time text blink again after
                    // the redraw.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand the playlist now
                expandPlaylist();
            }
            else if ("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio491159_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    updateShuffleButton(getSavedShuffleMode());
                    updateRepeatButton(getSavedRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(Audio491159.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshIndicator();
            }
            else if ("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.calletor.kenangan1001.Audio491159.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on a status name that PlaylistStatus does not define.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Redraws the rows on every cache broadcast it receives.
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

    /**
     * Non-null exactly while registered with localBroadcastManager; onStart creates it and onStop
     * clears it.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // cancel(true) may interrupt the running pass; the new task takes the current list and
        // cache service, so a later list change needs another call to reach the cache.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.cacheService = cacheService;
        cacheSyncTask.execute();
    }

    /**
     * Mirrors the player's broadcasts into the controls. Every broadcast is ignored while the
     * service holds another list or none, and TRACK_CHANGED has no handling of its own.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                final int playerType = intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the new title, the pause button and a zero position; Playing
                // redraws everything, which also schedules the progress ticker; Paused shows play
                // and starts the blink; Stopped resets position and buttons and blanks the title
                // unless it already reads no_track.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the playlist UI to show the playback state of all items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position in milliseconds from the service; ignored while the seek bar has
                // not been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a stopped player blanks a title that is not no_track;
                // any other text is shown as given.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }
                else {
                    setTrackTitle(nowPlayingText);
                }
            }
            else if (!"com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                final String errorText = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time text and flips titleBlinkOn, so visibility
     * alternates on every tick while the player is paused.
     */
    private BlinkController titleBlinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        final boolean on = titleBlinkOn;
                        currentTimeView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Moves the seek bar and time text to the player's position and schedules itself one second
     * later while the player is playing, so it stops by itself after a pause or stop. A missing
     * service or seek bar also ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeDisplay;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeDisplay = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        timeDisplay = "0:00";
                    }

                    setCurrentTimeText(timeDisplay);

                    if (audioService.isPlaying()) {
                        int ONE_SECOND = 1000;
                        seekBar.postDelayed(progressUpdater, ONE_SECOND);
                    }
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder, redraws the controls and blinks if paused. A
     * non-empty service list of the same playlist replaces the screen's own; a null or empty one
     * receives the screen's list; a different non-empty list is left alone. Autoplay is then
     * decided and the mode indicators redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Fetch the playlist from the player
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                if (playerList != null && playerList.size() != 0) {
                    if (playlist.isSamePlaylist(playerList)) {
                        // Use the service's playlist
                        playlist = playerList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                } else {
                    // The service's playlist was not set; set it now
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto-play flags are consumed either here or in updateList, whichever first
                // runs with both a playlist and a service. Both apply the same stopped/paused
                // check before calling playTrack.
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrackIndex >= 0) {
                    // Play the track requested by the launching intent
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    // Otherwise start with the first track
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleButton(getSavedShuffleMode());
            updateRepeatButton(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared "audio_cache.dat" file, passes this screen's own
     * cache file name to mergeAndDeleteCache, then runs a first sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Tell the cache service which files to use
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio491159_cache.dat");
                startCacheSync();
        }

        // Only the flag and cacheHelper are cleared; cacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * True from the cache bind call until onStop unbinds; used to bind only once per start.
     */
    private boolean cacheBound;

    /**
     * Request codes for the storage-permission prompts that also serve as the sound type in the
     * pending fields and in onRequestPermissionsResult; they must stay distinct from each other
     * and from 50, the write-settings request code.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_PERMISSION_ALARM_SOUND = 3;
}
