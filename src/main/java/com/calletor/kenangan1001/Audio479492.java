/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and per-track cache state. onCreate builds the
 * playlist from resource arrays, or, when Playlist.isExpandable says the tracks need expanding,
 * asks Audio479492_PlaylistManager to load or expand it; the result then arrives as a local
 * broadcast. onStart binds both services and registers local broadcast receivers, and onStop
 * undoes all of it, so broadcasts sent while stopped are lost and onRestart recovers from the
 * manager's saved status. Playlist, audioService and audioCacheService are shared by the click
 * handlers, the receivers, the service connections and CacheSyncTask. Shuffle and repeat modes are
 * kept in SharedPreferences, and the track info dialog's fields go through the saved-instance
 * Bundle so the dialog survives a configuration change.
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
 * Audio Activity
 * <p/>
 * Plays the activity's playlist in the background through AudioService.<p/>
 */
public class Audio479492 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {


    //------------------------------------------------------------------------------------------------
    ///// Constants
    //------------------------------------------------------------------------------------------------

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog. DIALOG_TRACK_INFO (2) is the dialog that shows
     * the gathered details, and DIALOG_PROGRESS (3) is the spinner shown while a background task
     * gathers them. onCreateDialog and onPrepareDialog both switch on these values.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission request types
    private static final int REQUEST_MANAGE_SETTINGS_RINGTONE = 1;
    /**
     * These three values act as both the pending permission type and the request code passed to
     * requestPermissions. onRequestPermissionsResult therefore maps code 1, 2 or 3 straight back
     * to ringtone, notification sound or alarm sound, and requestStorageAndSetRingtone maps them
     * to the RingtoneManager TYPE_ constants.
     */
    private static final int REQUEST_MANAGE_SETTINGS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_MANAGE_SETTINGS_ALARM_SOUND = 3;

    // request code for the system's write settings screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    //------------------------------------------------------------------------------------------------
    ///// Members
    //------------------------------------------------------------------------------------------------

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shows the playlist through a PlaylistAdapter. Many handlers call notifyDataSetChanged on its
     * adapter to redraw per-row play and cache indicators. Several of them use it without a null
     * check, so onCreate must find R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaybackState can read the first fully visible row and
     * refreshPlaylistView can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The trackInfo fields hold what the track info dialog shows. onSaveInstanceState writes each
     * of them to the Bundle and onCreate reads them back, so after a rotation onPrepareDialog can
     * refill a recreated dialog with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read by
     * onPrepareDialog to pick a task, and cleared when the task reports, fails or is cancelled. It
     * is saved under "GettingTrackInfo" so that a restart during a fetch sets autoFetch in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info task, if any. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption and then drop the reference.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value is not fetched again,
     * and its dialog opens with empty metadata. It is saved and restored under "LastBad7Html";
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * 0xffffffff is -1 as a Java int, so the -1 test in onCreate always replaces this value with
     * AppNames.getDefaultId on creation. The result is later passed to AppNames.getName for the
     * fallback share text.
     */
    int themeAccentColor = 0xffffffff;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    private View trackInfoView;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker libraryHelper = new AndromoActivity.ParentChecker();
    private static boolean restoreEnabled = true;

    /**
     * The refresh action item, captured in onCreateOptionsMenu. It is null before the menu exists
     * or when the refresh item was removed; startRefreshIndicator then only records the request in
     * progressWhenReady.
     */
    private
    MenuItem refreshMenuItem;
    /**
     * A refresh spinner request that came before the menu item existed. onCreateOptionsMenu starts
     * the spinner and startRefreshIndicator clears the flag. It is kept in the Bundle so a
     * rotation during an expand shows the spinner again.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set whenever the playlist is
     * expandable and is kept across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expanding by Audio479492_PlaylistManager. In that case
     * the playlist arrives by broadcast instead of being built in onCreate, onStop saves it
     * through the manager, and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it to null, so the null check in onStart stops a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only on a fresh start that did not come from a notification. refreshPlaylistView or
     * onServiceConnected, whichever first has both a playlist and a service, then starts track 0
     * and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the "AutoPlayTrack" launch extra, with -1 meaning none. It takes precedence
     * over autoPlayOnStart and is reset to -1 once it has been considered.
     */
    private int autoPlayTrack = -1;

    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance so
     * both share one object, and the playlist manager receiver replaces it with a loaded or
     * expanded list.
     */
    private Playlist playlist;
    /**
     * A set-as-sound request waiting for the write-settings screen or the storage permission
     * dialog. pendingPermissionType holds one of the REQUEST_MANAGE_SETTINGS values and
     * pendingRequestCode holds the playlist index; -1 in either means nothing is pending, and both
     * are reset after every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;

    /**
     * Toolbar swatch color, applied to the controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheBinding cacheHelper;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, saved in the Bundle. Comparing it with the no_track
     * string decides whether service broadcasts or refreshPlaybackUi may replace the title.
     */
    private String statusText;

    /**
     * Created once by showToast and reused, so each new message is set on the same Toast instead
     * of creating another one.
     */
    private Toast toast = null;

    /**
     * Control tints, recomputed by applyThemeColors from the toolbar theme or an override.
     * primaryColor tints play, pause, prev, next, the times and active indicators; secondaryColor
     * tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
     * bindService is called. Together they stop onStart from binding twice and make onStop unbind
     * even when the connection has not been established yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set from bindService's return value and again on connect. onStop unbinds only when it is
     * true.
     */
    private boolean cacheBound;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers; null means not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * Feature switches, all true here. They decide which context menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareActionEnabled pins the share item to the toolbar with an icon; when false, the item is
     * removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled by the blinker runnable on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The track info callbacks use it to move results there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    //------------------------------------------------------------------------------------------------
    ///// Methods
    //------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string is used as the toolbar title in onCreate.
        return getString(com.calletor.kenangan1001.R.string.Audio479492_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return libraryHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(com.calletor.kenangan1001.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain recycler, the music_controls stub, seekbar and the
        // other ids looked up by this activity.
        setContentView(com.calletor.kenangan1001.R.layout.audio_main);
    }

    private static String getAnalyticsEvent() {
        // "Audio".toLowerCase() + "_event" yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a fetch is running, so after a restart getParcelable returns null and
        // autoFetch depends on showingTrackInfo alone.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.calletor.kenangan1001.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so that a rotation during a playlist expand restores both
        // the refresh item and its spinner.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are managed by the playlist manager, so only they need
        // recovery here. EXPANDED means an expansion result was missed and is requested again;
        // SAVED reloads the saved file. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // the result broadcast may have been missed while in the background,
            // so use the saved status to recover
            PlaylistStatus status = Audio479492_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the load's
                // MAX_AGE_MILLISECS extra.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The full menu is inflated and then pruned: share and refresh are removed when their
        // switches are off.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // Capturing the item lets start and stopRefreshIndicator expand and collapse it later. A
        // spinner requested before the menu existed (progressWhenReady) is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // select the menu option for shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // update repeat menu with the correct selection
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // repeat_mode_off is the default; ONE_TRACK selects repeat_mode_single and
                // ALL_TRACKS selects repeat_mode_all.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave retval false are offered to the base class's onOptionsItemSelected at
        // the end.
        boolean retval;

        switch (item.getItemId()) {
            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            // The list position and playback state are saved first, then an expand is requested
            // and the spinner starts.
            case R.id.refresh: {

                // request a playlist expand; this ignores the "playlist expandable" flag
                savePlaybackState();
                requestPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            }
            // Repeat items act only when a playlist exists; without one retval stays false and the
            // base class gets the item.
            case R.id.repeat_mode_all:
                retval = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_off:
                retval = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                retval = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            // Share text is built from the service when it has a track: "listening to <title>"
            // unless the title is empty or is the no_track text, then the uri of a remote item
            // appended after a space. Without a service track, the playlist's current item is used
            // through buildNowPlayingText. If both give nothing, the app name from AppNames is
            // used.
            case R.id.share: {

                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, themeAccentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                retval = true;
                break;
            }
            // The mode is applied and saved, and retval false still lets the base class see the
            // item afterwards.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            // Stopping goes through the service's stop action sent with startService instead of a
            // direct method call.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio479492.this, audioService.getClass()));
                }
                retval = true;
                break;
            }
            default:
                retval = false;
                break;
        }
        if (!retval) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist index given as the second argument of menu.add; -1 is
        // handed to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // the group selects the action, the item id is the playlist index
        int group = item.getGroupId();
        // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; the remaining groups handled
        // below come from other menus.
        switch (group) {
            // Groups 1 to 3 share one flow. When settings can be written (always so below API 23),
            // the storage permission is checked next; otherwise the write-settings screen is
            // requested first. Both paths record the type and index in the pending fields. When
            // the switch is off the case breaks and the method still returns true.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // Check storage permission
                        requestStorageAndSetRingtone(REQUEST_MANAGE_SETTINGS_RINGTONE, index);
                        return true;
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_MANAGE_SETTINGS_RINGTONE, index);
                        return true;
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Check storage permission
                        requestStorageAndSetRingtone(REQUEST_MANAGE_SETTINGS_NOTIFICATION_SOUND, index);
                        return true;
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_MANAGE_SETTINGS_NOTIFICATION_SOUND, index);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Check storage permission
                        requestStorageAndSetRingtone(REQUEST_MANAGE_SETTINGS_ALARM_SOUND, index);
                        return true;
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_MANAGE_SETTINGS_ALARM_SOUND, index);
                        return true;
                    }
                }
                break;
            case 4:
                // Shares the chosen item's text. A missing playlist or item gives an error toast,
                // and the case then falls to the final return true.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            String text = buildNowPlayingText(playItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, themeAccentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Track info: showing DIALOG_PROGRESS makes onPrepareDialog start the fetch for
            // pendingItem, so pendingItem must be set before showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            // Queues a download for cacheable, non-live items. It uses the bound cache service
            // when available, or else starts AudioCacheService with a DOWNLOAD intent whose
            // AUTOPLAY extra is false.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null || !item1.isCacheable() || item1.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item1.uri);
                    } else {
                        Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
                break;
            // Cancelling a download needs the bound cache service; without it the case breaks.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                    return true;
                }
                break;
            // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // given to the cache service to fire once the download ends. A second PendingIntent
            // wraps a playlist load intent so the service can reload this playlist when it needs
            // to.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null || !item1.isCacheable() || item1.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own code from RequestCodes.next(). With flags 0,
                    // getService returns an existing PendingIntent when the request code and
                    // intent match, so distinct codes keep separate downloads from sharing one.
                    int requestCode = RequestCodes.next();

                    Playlist currentPlaylist = playlist;
                    int currentTrack = index;
                    String title = item1.title;

                    Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX", Audio479492_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                    }

                    // lets the service reload the playlist if it needs to
                    Intent loadIntent = Audio479492_PlaylistManager.createLoadIntent(this, "Audio479492_playlist.json");
                    int promptNotificationId = RequestCodes.next();
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, promptNotificationId, loadIntent, 0));

                    PendingIntent onDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With a bound cache service the download is started directly with the
                    // autoplay PendingIntent; otherwise the same request is sent as a DOWNLOAD
                    // intent with AUTOPLAY true.
                    if (onDownloadIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true, onDownloadIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", onDownloadIntent);
                            startService(cacheIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }
                break;
            // Deletes the item's cached file, directly through the bound service or with a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item1.uri);
                        } else {
                            Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Resets a track's progress. If it is the service's current track on this playlist,
            // the service seeks to 0 with auto-play off; in both that case and when only the cache
            // service is bound, the stored progress for the uri becomes 0 and the rows are
            // redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean playState = false;

                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        playState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        playState = true;
                    }

                    if (playState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the selected index is the service's current track of
            // this same playlist; both reset startPosition and turn off auto-play before sending
            // the action.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio479492.this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, Audio479492.this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break without acting end here and still report the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.calletor.kenangan1001.R.string.Audio479492_activity_title);

        // The controls are inflated from a ViewStub. -1 equals View.NO_ID, so the inflated root
        // keeps whatever id the music_controls layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(com.calletor.kenangan1001.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.calletor.kenangan1001.R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id; a missing
        // button is simply skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // A fixed-size recycler and a vertical LinearLayoutManager; later code relies on
        // recyclerView being non-null.
        recyclerView = (RecyclerView) findViewById(com.calletor.kenangan1001.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Always true on creation, as themeAccentColor starts at 0xffffffff, which is -1.
        if (themeAccentColor == -1) {
            themeAccentColor = AppNames.getDefaultId(this);
        }

        // set when track info was showing or being fetched before the restart
        boolean autoFetch = false;
        // Restores the track info and refresh state. autoFetch becomes true when the dialog was
        // showing or a fetch was pending; for an expandable playlist this loads with max age 0
        // instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoFetch = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoFetch = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown at once, before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotification = false;

        Intent initIntent = getIntent();
        if (initIntent != null) {
            autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
            isNotification = initIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a launcher start gives true, a rotation (non-null Bundle) gives false, and
        // a tap on the playback notification gives false.
        autoPlayOnStart = savedInstanceState == null && !isNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is built here.
        if (!Audio479492_PlaylistManager.isLoadingOrExpanding(this)) {

            // an expandable playlist is loaded by the playlist manager and gets a refresh button
            playlistExpandable = Playlist.isExpandable(this, com.calletor.kenangan1001.R.array.Audio479492_track_types, com.calletor.kenangan1001.R.array.Audio479492_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(autoFetch ? 0L : 86400000L);
            } else {

                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio479492/playlist_904866_781143_479492";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        com.calletor.kenangan1001.R.array.Audio479492_track_files,
                        com.calletor.kenangan1001.R.array.Audio479492_track_titles,
                        com.calletor.kenangan1001.R.array.Audio479492_track_descriptions,
                        com.calletor.kenangan1001.R.array.Audio479492_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Installs the adapter. The service is usually not bound yet, so any auto-play
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after a
            // rotation they came from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.calletor.kenangan1001.R.array.Audio479492_track_types, com.calletor.kenangan1001.R.array.Audio479492_track_files);
                needRefreshAction = playlistExpandable;
            }

            // restart refresh indicator if needed
            if (Audio479492_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // set audio device control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad placed into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.calletor.kenangan1001.R.id.contentAdLayout));

        // The display rotation is captured once here.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(Audio479492.this);
                // trackInfoView is created once per dialog instance and read by onPrepareDialog
                // and onSaveInstanceState. The OK button and cancel both clear showingTrackInfo.
                trackInfoView = inflater.inflate(com.calletor.kenangan1001.R.layout.audio_track_info, null);
                retval = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_PROGRESS: {
                // Indeterminate spinner. Cancelling it stops a running task, forgets the item and
                // removes the dialog so the next use builds a new one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                retval = progress;
                break;
            }
            default:

                retval = super.onCreateDialog(id);
        }

        return retval;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, shoutcast and description) follows one rule:
        // non-empty text shows its heading, divider line and text; empty or null hides all three.
        if (id == DIALOG_TRACK_INFO) {

            // Fills the dialog only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.title_text);
            if (titleView != null) {
                // An empty or null title falls back to the track_has_no_title string.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.artist_heading);
            View artistLine = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.album_heading);
            View albumLine = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.year_heading);
            View yearLine = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.shoutcast_heading);
            View shoutcastLine = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descHeading = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.description_heading);
            View descLine = (View) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.description_line);
            TextView descView = (TextView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descView != null) {
                    descView.setText(trackInfoDescription);
                    descView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; before that
                    // the scroll view cannot reach trackInfoScrollY.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(com.calletor.kenangan1001.R.id.scrollview);
                    if (sv != null) {
                        // restore the scroll position once the text is laid out
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descView != null) {
                    descView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {

            // Preparing the progress dialog starts the fetch. Without an item, a failure runnable
            // is posted instead.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(Audio479492.this));
                }
                return;
            }

            // Live streams use StreamInfoTask on the uri. If the uri equals lastBadHtml, nothing
            // is fetched and the dialog opens at once with empty metadata.
            if (item.type.isLiveStream()) {

                // a stream whose HTML was already found bad is not fetched again
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoCallback listener = new StreamInfoCallback(Audio479492.this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    onTrackInfoLoaded(item, TrackMetadata.empty());
                }
                return;
            }

            pendingItem = item;
            // Assets and remote files report to the same AssetInfoListener.
            AssetInfoListener pcl = new AssetInfoListener(Audio479492.this, item);

            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(pcl);
                infoTask = task;
                try {
                    String uriString = item.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                    // empty folder gives the uri alone. AssetManager.openFd throws IOException
                    // when the asset is missing or stored compressed.
                    String fileName = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the request is forgotten and the dialog is shown for the item
                    // without metadata.
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new ShowTrackInfoRunnable(Audio479492.this, item));
                    }
                }
            } else {
                // Items that are not assets are read from their uri by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(pcl);
                infoTask = task;
                task.execute(new String[]{item.uri});
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Returning from the system write-settings screen. canWrite is checked again rather than
        // the result code. If it is now allowed and a request is pending, the storage check
        // continues; otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRequestCode != -1) {
                    requestStorageAndSetRingtone(pendingPermissionType, pendingRequestCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the permission type, and only the first grant result matters because
        // one permission is requested. The playlist index comes from pendingRequestCode. Both
        // pending fields are reset after any result, including codes handed to the base class.
        switch (requestCode) {
            case REQUEST_MANAGE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_MANAGE_SETTINGS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_MANAGE_SETTINGS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound here and unbound in onStop. Its receiver listens to
        // AudioCacheService.screenBroadcasts().
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to the audio service unless a binding already exists or is pending
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The binding intent uses the START action with PLAYER_TYPE 0.
            Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and removed in onStop, so broadcasts sent while
        // stopped are missed; onRestart compensates for the playlist manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date. If the service is not bound yet this shows the no-track
        // state, and onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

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

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio479492_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the sync, which checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or still pending binding is unbound. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next use look them up again. With seekBar null, a
        // pending progress tick exits without rescheduling.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred request.
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {

        // Stops any info fetch so its callback does not show a dialog after destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // without a playlist, with startPosition 0.
        if (id == com.calletor.kenangan1001.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // send an intent to start a new play operation
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio479492.this, audioService.getClass());
                playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.calletor.kenangan1001.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio479492.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.calletor.kenangan1001.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio479492.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.calletor.kenangan1001.R.id.prev) {
            // When the service plays this playlist, previous goes to the service; otherwise only
            // the local cursor moves and the rows redraw. Next works the same way.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio479492.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.calletor.kenangan1001.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio479492.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.calletor.kenangan1001.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == com.calletor.kenangan1001.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast each time.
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
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {

        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // The menu is built only for a valid index of an existing playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        // set the header using the track's title if available
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is added only when the item exists; the header falls back to a
            // generic title otherwise.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // the group selects the action and the item id carries the track index
        boolean hasPhone = hasPhoneService();
        if (ringtoneMenuEnabled && hasPhone) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again when the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.calletor.kenangan1001.R.id.contentAdLayout));
    }

    // ---------------------------------------------------------------------
    // Extended Methods
    // ---------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        // -1 means no swatch color; the controls background changes only for a real color, and the
        // contrast color then tints the controls.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // tint the controls to match the toolbar
        applyThemeColors(contrastColor);
    }

    /**
     * Fills the track info fields from the item and the stream metadata, if any,
     * and shows the track info dialog.
     *
     * @param item     the item whose info was requested
     * @param metadata the metadata retrieved for this item
     */
    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        // Only the references are dropped; the task itself is not cancelled here.
        infoTask = null;
        pendingItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {

        // Cleared on the calling thread before the UI work is posted to the handler.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The spinner is removed rather than dismissed, so the next fetch builds a new
                    // one.
                    removeDialog(DIALOG_PROGRESS);

                    String total;
                    // Metadata is compared by identity with TrackMetadata.empty(); null or that
                    // instance shows only the item title and no stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        total = "";
                        trackInfoTitle = item.title;
                    } else {
                        String CRLF = System.getProperty("line.separator");
                        // With a song title, the item title, two line separators and the song
                        // title are joined; for example "Radio" and "Song" give "Radio", a blank
                        // line, then "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + metadata.getSongTitle() : item.title;

                        // The stream section lists online or offline (online == 0 means offline),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        total = getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + CRLF + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + CRLF + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + CRLF + getString(R.string.metadata_max_listeners, metadata.maxListeners) + CRLF + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = total;

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog calls onPrepareDialog, which fills the dialog from the fields set
                    // above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // ---------------------------------------------------------------------
    // Private Methods
    // ---------------------------------------------------------------------

    private void refreshPlaybackUi() {

        // The seek bar is looked up again on each call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(com.calletor.kenangan1001.R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Idle state when there is no service or it plays another playlist: disabled seek bar,
        // play button, 0:00 times, the no_track title and no blinking; the rows are redrawn to
        // clear their indicators.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlinkingTitle();

            // clear any indicators in the playlist
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // enable the seeker if there is an active track
        seekBar.setEnabled(true);

        // The seek bar range is the track duration in the same unit as getPosition.
        if (audioService.hasTrack()) {

            // update seeker to match track
            seekBar.setMax(audioService.getDuration());

            // use the title if either no status title is set or it instructs the user to select a track
            if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            String current;
            int position = audioService.getPosition();
            // A position of -1 shows 0 and "0:00", as does a duration of -1.
            if (position != -1) {
                seekBar.setProgress(position);
                current = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                current = "0:00";
            }
            setCurrentTimeText(current);
            String total;
            int duration = audioService.getDuration();
            if (duration != -1) {
                total = TimeFormatter.format(duration);
            } else {
                total = "0:00";
            }
            setTotalTimeText(total);

            if (audioService.isPlaying()) {
                // Starts the one-second progress ticker while the service is playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {

            seekBar.setProgress(0);
        }

        // A new listener is set on each refresh. User drags seek the service only when it plays
        // this playlist, but the time text always follows the drag.
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The button pair follows the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.calletor.kenangan1001.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Runs every second while playing: it moves the seek bar and time text, and stops rescheduling
     * once playback pauses or stops. It exits when the service or seek bar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {

        // the pause button is shown only while this activity's playlist is playing
        boolean play = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetBlinkingTitle() {

        // Stops the blinker and makes the time visible again, in case it stopped while hidden.
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, com.calletor.kenangan1001.R.layout.audio_list_row_audio479492)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final int index;
        // getPreferences is this activity's own file, where savePlaybackState keeps "listIndex".
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // start a requested track unless the service is already paused on this playlist
        if (playlist == null || audioService == null) {
            return;
        }

        // For example, autoPlayTrack 3 with a stopped service plays track 3; a service paused on
        // this same playlist keeps its pause. The index is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached only through the two auto-play branches, so the flag is cleared once a decision
        // was made.
        autoPlayOnStart = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (no such row) turned into 0, along
            // with the playback state name and current index; commit writes synchronously.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void playTrackAt(int index) {

        if (playlist != null) {
            // The local cursor moves even if nothing can be played.
            playlist.setCurrentIndex(index);
        }

        // get the item to play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so refreshPlaylistView must have installed one.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item == null || audioService == null) {
            return;
        }

        // initialize the audio service
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // send an intent to start a new play operation
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio479492.this, audioService.getClass());
        playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Forgetting the title view makes refreshPlaybackUi take the title from the service.
        trackTitleView = null;

        // an unbound service updates the UI once it connects
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; the
            // later null checks cover a cleared reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // refresh the UI to match the service state and status
            refreshPlaybackUi();

            // stop the blinking time display when the service is paused on this playlist
            boolean play = isPlayingCurrentPlaylist();
            if (audioService != null && play && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // give an empty service our playlist, or take over the service's copy if it has the same content
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. A service holding the same playlist has its
                // instance adopted, so the activity, the adapter and the service share one object
                // and one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean same = playlist.isSamePlaylist(servicePlaylist);
                    if (same) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // post track start if requested
                // A track starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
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

            // The indicators follow the saved modes, not the service's playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // selectFile and mergeAndDeleteCache are called in this order with the shared and
            // per-screen file names, before the first cache sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio479492_cache.dat");
                startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private boolean isPlayingCurrentPlaylist() {
        // Null-safe: false without a service or playlist; otherwise the playlists are compared by
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewHtml(String html) {

        // For example, lastBadHtml null with a non-null uri gives true; a null uri always gives
        // false.
        return html != null && !html.equals(lastBadHtml);
    }

    private void startRefreshIndicator() {
        // Expands the refresh action view as the spinner, or defers until onCreateOptionsMenu when
        // the item does not exist yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // wait until menu item is available
            progressWhenReady = true;
            return;
        }
        progressWhenReady = false;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void requestPlaylistExpand() {

        // The manager gets an empty expander playlist with this screen's key and saved modes
        // through its static slot before the service starts. The intent carries the four resource
        // array ids, the file name and a request to save after expanding. The result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.calletor.kenangan1001.Audio479492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479492_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio479492/playlist_904866_781143_479492";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio479492_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", com.calletor.kenangan1001.R.array.Audio479492_track_files);
        expandIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", com.calletor.kenangan1001.R.array.Audio479492_track_titles);
        expandIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.calletor.kenangan1001.R.array.Audio479492_track_descriptions);
        expandIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.calletor.kenangan1001.R.array.Audio479492_track_types);
        expandIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio479492_playlist.json");
        expandIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }

    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes; it is separate from the getPreferences
        // file used for the list position.
        SharedPreferences retval = getSharedPreferences("com.calletor.kenangan1001.AudioActivity", MODE_PRIVATE);
        return retval;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Missing keys give OFF. valueOf throws IllegalArgumentException for an unknown stored
            // name and never returns null, so the fallback to the playlist or service mode runs
            // only when prefs is null.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(modeString);
        }
        if (retval == null) {
            retval = playlist != null ? playlist.repeatMode
                    : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return retval;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same rules apply here with SEQUENTIAL as the default.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (retval == null) {
            retval = playlist != null ? playlist.shuffleMode
                    : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return retval;
    }

    private void startPlaylistLoad(long age) {
        // Asks the manager to load the playlist file, with age as the maximum age in milliseconds;
        // callers pass 0 or 86400000.
        Intent loadIntent = new Intent("com.calletor.kenangan1001.Audio479492.PlaylistManager.action.LOAD",
                null,
                this,
                Audio479492_PlaylistManager.class);
        loadIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio479492_playlist.json");
        loadIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track
     * when the service already holds a playlist with the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to the playlist field first, so playlist and
        // newPlaylist are the same object here.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // When the service's list does not match and is not the same playlist, the service
            // keeps its own list. When it is the same playlist, its current index is carried over:
            // kept if it still points at the service's current item, otherwise searched in the new
            // list by item and then by uri.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // For example, if the service plays item X at index 2 and X sits at index
                        // 4 in the new list, indexOf gives 4 and the new list's cursor moves
                        // there.
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // copy the current state so the UI can be restored
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // This runs whenever the service has no list at all or the new list matches. startPosition is
        // reset to 0 after every hand-over, as at each other setPlaylist call in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.calletor.kenangan1001.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // The text is remembered even when the title view is missing, so it is saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.calletor.kenangan1001.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Syncs on a background thread. startCacheSync sets activity and playlist before execute;
     * doInBackground reads the activity's service fields from that thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio479492 activity;
        Playlist playlist;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... parms) {
            AudioService audioService = activity.audioService;
            boolean needsUpdate = false;

            // Without a playlist or bound cache service there is nothing to sync, and false means
            // no redraw.
            if (playlist == null || activity.audioCacheService == null) {
                return needsUpdate;
            }
            // Both preferences are read once per run.
            boolean keepCached = CachePreferences.isCacheEnabled();
            boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

            // without the audio service only the downloaded state can be synced
            if (audioService == null) {
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (!activity.audioCacheService.hasItem(uri)) {
                        continue;
                    }
                    CacheItem state = activity.audioCacheService.getCacheItem(uri);
                    // A record marked downloaded whose file is gone, or any downloaded record
                    // while caching is disabled, is marked not downloaded. For example, keepCached
                    // false clears the downloaded flag of every record.
                    if (state.downloaded) {
                        boolean fileExists = keepCached && activity.audioCacheService != null && state.fileName != null && state.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(state.fileName)).exists();
                        if (!fileExists) {
                            activity.audioCacheService.setItemDownloaded(uri, false);
                            needsUpdate = true;
                        }
                    } else if (state.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = keepCached && activity.audioCacheService != null && state.fileName != null && state.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(state.fileName)).exists();
                        if (fileExists) {
                            activity.audioCacheService.setItemDownloaded(uri, true);
                        } else {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        needsUpdate = true;
                    }
                }
            } else {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                // the item the service is playing, if it plays this playlist
                AudioItem currentItem = playlistsEqual ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean playingItem = item.matches(currentItem);
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem state = activity.audioCacheService.getCacheItem(uri);
                        if (state.downloaded) {
                            boolean fileExists;
                            if (!keepCached || activity.audioCacheService == null || state.fileName == null || !(state.fileName.length() > 0) || !new File(activity.audioCacheService.getCachedPath(state.fileName)).exists()) {
                                fileExists = false;
                            } else {
                                fileExists = true;
                            }
                            if (!fileExists) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                needsUpdate = true;
                            }
                        } else if (state.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists;
                            if (!keepCached || activity.audioCacheService == null || state.fileName == null || !(state.fileName.length() > 0) || !new File(activity.audioCacheService.getCachedPath(state.fileName)).exists()) {
                                fileExists = false;
                            } else {
                                fileExists = true;
                            }
                            if (fileExists) {
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            needsUpdate = true;
                        }
                        // PLAYING or STREAMING records for tracks the service is not playing here
                        // become STOPPED.
                        if (state.state == CacheItem.CacheState.PLAYING || state.state == CacheItem.CacheState.STREAMING) {
                            if (!playlistsEqual || !playingItem) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        } else if (queueDownloads && state.state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    // The playing track's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged otherwise.
                    if (playlistsEqual && playingItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            needsUpdate = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            needsUpdate = true;
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread and redraws the rows only when some record changed.
            Boolean needsUpdate = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(com.calletor.kenangan1001.R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }
        int color;
        // SHUFFLE takes primaryColor and keeps the current icon; SEQUENTIAL sets the shuffle icon
        // with secondaryColor.
        switch (mode) {
            case SHUFFLE:
                color = primaryColor;
                break;
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(com.calletor.kenangan1001.R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(com.calletor.kenangan1001.R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // The local list is reshuffled when shuffle is turned on. The service's list is reshuffled
        // only when there is no local list or hasSameOrder reports false. The mode is then saved
        // under "PLAYLIST_MODE" and the toast is shown.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(com.calletor.kenangan1001.R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }
        int color;
        // OFF sets the repeat icon with secondaryColor; ONE_TRACK sets the repeat-one icon and
        // ALL_TRACKS the repeat icon, both tinted with primaryColor.
        switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(com.calletor.kenangan1001.R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(com.calletor.kenangan1001.R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(com.calletor.kenangan1001.R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(Audio479492.this, com.calletor.kenangan1001.R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(com.calletor.kenangan1001.R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // The mode goes to the service and the local list, then the indicator, and is saved under
        // "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void savePlaylist() {

        // The manager reads the playlist from its static slot, so setLoadedPlaylist must come
        // before the SAVE intent starts it.
        Intent saveIntent = new Intent("com.calletor.kenangan1001.Audio479492.PlaylistManager.action.SAVE", null, this, Audio479492_PlaylistManager.class);
        saveIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio479492_playlist.json");
        Audio479492_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager TYPE_ values to names; any other value throws
        // IllegalArgumentException. Callers pass only those three.
        int stringId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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


    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers switch on which to tell OK from cancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setAsSound(int index, int ringtoneType /* RingtoneManager.TYPE_* */) {

        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone when the type is ringtone. The first failure shows a toast and stops.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem playItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (playItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // live streams cannot be used as a sound
        if (playItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the type; its outcome is
        // broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", playItem);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means no phone.
        boolean retval = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retval;
    }

    /**
     * For example, title "Song" with album "A", artist "B" and year "Y" gives "Song (A, B, Y)";
     * only year gives "Song (Y)"; no metadata gives "Song". A remote item appends its uri after a
     * space. An empty title uses the uri, and the result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String metadataName = title + " (";
                    if (hasAlbum) {
                        metadataName += album;
                        if (hasArtist) {
                            metadataName += ", " + artist;
                        }
                        if (hasYear) {
                            metadataName += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadataName += artist;
                        if (hasYear) {
                            metadataName += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            metadataName += year;
                        }
                    }
                    metadataName += ")";
                    name = metadataName;
                } else {
                    name = title;
                }
                if (item.isRemote()) {
                    name += (name.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    private void applyThemeColors(int overrideColor) {

        // -1 derives primaryColor from the toolbar theme when one is set, and otherwise keeps the
        // current value; any other value overrides it. secondaryColor equals primaryColor unless a
        // toolbar theme lets ThemeUtils derive it.
        if (overrideColor == -1) {

            // derive the color from the toolbar theme
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            // use the overriding color
            primaryColor = overrideColor;
        }
        secondaryColor = primaryColor;

        // blend the toolbar theme color into the secondary color
        int theme = ThemeUtils.getAttrResourceId(Audio479492.this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context baseColor = ThemeUtils.createThemedContext(Audio479492.this, theme);
            secondaryColor = ThemeUtils.getSecondaryColor(baseColor, primaryColor);
        }

        // Main controls and times get primaryColor; the shuffle and repeat indicators get
        // secondaryColor.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before API 23 there is no per-app write-settings grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    private void requestWriteSettingsAndSetRingtone(final int permissionType, final int ringtoneIndex) {
        // The request is stored first. OK opens the system write-settings screen for this package,
        // with the result going to onActivityResult under request code 50; cancel or dismiss
        // forgets the request.
        pendingPermissionType = permissionType;
        pendingRequestCode = ringtoneIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither result is shown to the user
            if (!"com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void requestStorageAndSetRingtone(final int permissionType, final int ringtoneIndex) {
        pendingPermissionType = permissionType;
        pendingRequestCode = ringtoneIndex;

        // Check storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio479492.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            switch (permissionType) {
                case REQUEST_MANAGE_SETTINGS_ALARM_SOUND:
                    setAsSound(ringtoneIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_MANAGE_SETTINGS_RINGTONE:
                    setAsSound(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_MANAGE_SETTINGS_NOTIFICATION_SOUND:
                    setAsSound(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast redraws the rows.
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
     * Created and registered in onStart, unregistered and cleared in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // The previous sync is cancelled, and the new task takes the playlist reference current at
        // this moment.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, which also covers a
            // missing service or playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must be a PlaybackState name: Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for unknown names.
                String state = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

                switch ((AudioService.PlaybackState.valueOf(state))) {
                    // Preparing takes the title from the service, shows pause, stops blinking and
                    // resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, time and buttons, and clears the title unless
                    // it shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.calletor.kenangan1001.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingTitle();

                        // clear statusText only if it is not showing the "no track" message
                        if (statusText != null && !statusText.equals(getString(com.calletor.kenangan1001.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the progress ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingTitle();
                        break;
                    // Paused shows play and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn for every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String displayText = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. With a stopped service, other text is blanked unless
                // the no_track message is showing.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {

                    // a stopped service clears the title unless it shows the "no track" message
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                displayText = "";
                            }
                        }
                    }
                }

                setTrackTitle(displayText);
            } else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes are picked up through the state broadcasts
            } else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {

                // for now set the error into the display text
                String errorMessage = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    ///// Inner Classes
    //------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED: whether to hand the list over is decided with the old playlist before it is
            // replaced. The loaded list then takes the saved modes, is synced with the service,
            // shown, saved through the manager, handed over when decided, and the controls are
            // refreshed.
            if ("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // For example, a service with no playlist, or one holding the same playlist as
                // before, gives true.
                boolean transfer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio479492_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylist();

                    if (transfer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    boolean playing = isPlayingCurrentPlaylist();
                    if (audioService != null && playing && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file leads to a full expansion.
                requestPlaylistExpand();
            } else if ("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean transfer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio479492_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (transfer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.calletor.kenangan1001.Audio479492.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                String status = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break; // do nothing
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current time between visible and invisible. A pause starts it and
     * resetBlinkingTitle stops it and restores visibility; field initializers run at construction,
     * so it exists before any lifecycle method uses it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

}
