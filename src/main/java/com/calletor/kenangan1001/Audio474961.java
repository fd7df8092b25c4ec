/*
 * Runs an audio playlist screen. It builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView with a player bar, and controls a bound AudioService by starting it
 * with play, pause, stop, previous and next action intents. A second bound service,
 * AudioCacheService, handles downloads, and a background CacheSyncTask brings its records in line
 * with the files on disk and the player's current track. Loading, expanding and saving the
 * playlist go by intent through Audio474961_PlaylistManager, and the results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and hands it to the player.
 * Bindings and receivers are set up in onStart and released in onStop, so service broadcasts reach
 * the screen only while it is started.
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
import android.content.res.Resources;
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

public class Audio474961 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean trackingEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills or starts
     * them, and removeDialog drops the cached instance so the next showDialog builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for the per-track context menu. onCreateItemContextMenu adds each entry with one
     * of these as its group and the track index as its item id, and onContextItemSelected switches
     * on the group. NONE_SPECIFIED is passed as the order argument.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_ACTION = 6;
    private static final int NONE_SPECIFIED = 0;

    /**
     * Request codes for a sound action that waits on a permission. The three sound codes map to
     * RingtoneManager types in startSaveWithPermission and onRequestPermissionsResult;
     * WRITE_SETTINGS_REQUEST is used only for the system settings screen's result in
     * onActivityResult.
     */
    private static final int RINGTONE_AUDIO_REQUEST = 1;
    private static final int NOTIFICATION_AUDIO_REQUEST = 2;
    private static final int ALARM_AUDIO_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate then fills it from AppNames.getDefaultId, and the share
     * actions pass it to AppNames.getName for the fallback text.
     */
    int defaultColor = -1;

    //
    // Analytics
    //

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio474961_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the type name, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Intents
    //

    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this remembers which sound action and which track wait
     * on a permission answer, because that answer arrives later in onRequestPermissionsResult or
     * onActivityResult. -1 in either field means nothing is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Stores the pending action first, so every later callback can find it. Without storage
     * permission it either shows a rationale dialog whose OK button asks for the permission, or
     * asks directly; the work then resumes in onRequestPermissionsResult. With permission already
     * granted it calls setAsSound at once and clears the pending state. For example, code 2 with
     * track 5 sets track 5 as the notification sound.
     */
    private void startSaveWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission under the stored code. Cancel and any other button
                // drop the pending action, so a later result cannot act on a stale track.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio474961.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch fires the cancel listener
                // and not the click listener, so it clears the same state separately.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is due, so the system dialog is requested directly; its answer
                // arrives in onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // A request code other than the three sound codes does nothing here, but the pending
            // state is still cleared below.
            switch (requestCode) {
                case RINGTONE_AUDIO_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_AUDIO_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_AUDIO_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    //
    // Housekeeping
    //

    private void loadPlaylist(final long expiration) {
        // Asks the playlist manager service to load the saved JSON playlist, passing expiration as
        // the maximum age in milliseconds: onCreate passes 0 while a track-info dialog is showing
        // or being fetched, and a day otherwise. The outcome returns as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.LOAD",
                null, this, Audio474961_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474961_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    //
    // Track Info
    //

    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * applies it with a posted scrollTo, so a recreated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track-info dialog. showTrackInfo sets them, onPrepareDialog shows a
     * section only when its text is non-empty, and they survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a request is in flight; it is saved under
     * "GettingTrackInfo" so a recreated activity still knows which item the progress dialog
     * belongs to.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Read by isNewFailedUrl before a live-stream query. Marked volatile so a write from any
     * thread is seen by the next read; it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It decides whether
     * onRestart reloads or expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshPlaylistView to run with both a playlist and a service plays
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared on every onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the track-info dialog should be visible. Its OK button and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * True for a non-null url that differs from lastFailedUrl. onPrepareDialog uses it to skip a
     * live-stream query for the url that last failed and to show empty metadata instead; while
     * lastFailedUrl is null, every non-null url counts as new.
     */
    private boolean isNewFailedUrl(final String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog() {
        // removeDialog drops the cached dialog, so the next showDialog runs onCreateDialog again
        // and inflates a fresh trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called when an info task delivers its result. It clears the pending request at once, then
     * posts the dialog work to the handler so it runs on the thread that created the handler,
     * whatever thread the call comes from. The posted code closes the progress dialog, builds the
     * title and, for real metadata, a stream status block, blanks artist, album and year, and
     * shows the info dialog from the top.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shout = "";
                    // The platform line separator is used, so two of them put an empty line
                    // between the item title and the song title, e.g. "Show", blank line, "Song".
                    final String sep = System.getProperty("line.separator");
                    // A null value, or the same object that TrackMetadata.empty() returns
                    // (compared by reference), counts as no metadata; the title is then just the
                    // item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        //
                        // Title
                        //
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                                (item.title + sep + sep + metadata.getSongTitle()) :
                                item.title);

                        //
                        // Shoutcast stream info
                        //
                        shout = (
                                getString(metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                                ) + sep +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate)
                        );
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Without metadata the status block stays empty, so onPrepareDialog hides that
                    // section.
                    trackInfoShoutcast = shout;

                    // Artist, album and year are always blanked on this path, so those three
                    // dialog sections stay hidden for info shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new track's description opens at the top rather than at a scroll offset
                    // kept from an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    //
    // Shuffle/Repeat
    //

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the current drawable with the accent colour; SEQUENTIAL and any
        // other mode also reset the drawable and use the plain icon colour.
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be one
     * object or two separate lists. The mode is then shown on the icon and stored under
     * PLAYLIST_MODE, which getSavedShuffleMode reads back; a null or empty toastText shows
     * nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (service != null) {
            serviceList = service.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is shuffled only when there is no activity list or hasSameOrder
            // says the two lists differ.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the stored mode is in place before the toast and before
        // any later getSavedShuffleMode call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in colour: the accent for ALL_TRACKS and the icon colour for OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode and the activity list gets
     * it by field. The icon and the REPEAT_MODE preference follow, and a null or empty toastText,
     * as the options menu passes, shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String toastText) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id; cancelListener
     * covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only while playback is on and the service
     * holds this screen's playlist, so another playlist playing in the service still shows play
     * here. The buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playThis = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // System settings
    //

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // Stores the pending action, then explains the need in a dialog. OK opens the system
        // screen for changing system settings, and the answer returns to onActivityResult under
        // WRITE_SETTINGS_REQUEST, which continues with startSaveWithPermission.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri
                                        .parse("package:com.calletor.kenangan1001"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before VERSION_CODES.M the write-settings permission is granted at install, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Ringtones are only offered when the device has a phone radio
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //
    // Playlist
    //

    protected RecyclerView recyclerView;
    /**
     * Used to read and restore the first visible row, which is stored as listIndex in the
     * activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item. It is null before the menu is built or when the refresh action is
     * removed; startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts it once refreshItem is found, and the flag survives recreation.
     */
    private boolean progressPending;

    /**
     * Whether the menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * The list this screen shows. Loaded or expanded lists from the playlist manager replace it,
     * and on binding the service's copy replaces it when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheBinding cacheHandle;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Binding is asynchronous,
     * so nearly every player action checks it for null.
     */
    private AudioService service;
    private AudioCacheService cacheService;
    /**
     * onStart first sets this to the result of bindService, so it is true while a bind is pending
     * as well as after connection; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind call already
     * made, so onStart and playTrackAt do not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * onStart creates each receiver and registers it with the local broadcast manager, and onStop
     * unregisters and nulls it; the null check in onStart keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync is tracked: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to the player service. On connect it takes the service from the binder's
     * serviceRef, refreshes the player bar, reconciles the two playlists, runs any pending
     * autoplay and shows the saved modes on the icons.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className,
                                               final IBinder serviceBinder) {
                    final ServiceBinder binder = (ServiceBinder) serviceBinder;
                    service = (AudioService) binder.serviceRef.get();
                    serviceBound = true;

                    refreshPlaybackUi();

                    // A paused player on this playlist makes the current time blink, the same cue
                    // that the Paused broadcast gives.
                    if (service != null && isPlayingThisPlaylist() &&
                            service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }

                    // An empty service gets this screen's playlist without autoplay. A service
                    // already holding the same playlist has its list adopted, so both sides share
                    // one object and its current track. A different playlist in the service is
                    // left alone.
                    if (playlist != null && service != null) {
                        Playlist serviceList = service.getPlaylist();
                        if (serviceList == null || serviceList.size() == 0) {
                            service.setPlaylist(playlist);
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                        }
                        else {
                            if (playlist.isSamePlaylist(serviceList)) {
                                // Use the service's copy of the playlist
                                playlist = serviceList;
                                service.startPosition = 0;
                                service.setAutoPlay(false);

                                // The adapter switches to the service's list as well, so the rows
                                // come from the object the service advances.
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        }

                        // An explicit track from the launching intent wins over the default
                        // first-track start. Both flags are cleared, so autoplay happens only once
                        // per launch.
                        // A track starts only when the service is stopped, or paused on another playlist.
                        boolean canAutoPlay = service.isStopped() ||
                            (service.isPaused() && !playlist.isSamePlaylist(service.getPlaylist()));
                        // Example: a launch intent with AutoPlayTrack 3 and a stopped service
                        // plays index 3. The same intent while this playlist is paused in the
                        // service plays nothing, but both flags are still cleared.
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay)
                                playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending) {
                            if (canAutoPlay)
                                playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }

                    // The icons show the saved modes from preferences, which are what the icon
                    // taps toggle from.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                }

                @Override
                public void onServiceDisconnected(final ComponentName className) {
                    // Only the bound flag is cleared here; the service field is nulled in
                    // onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * Receivers and controls use it to ignore events and commands for a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null && playlist != null &&
                playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * Checks for the file on disk at the cache service's path for the stored name. No cache
     * service, or a null or empty name, counts as not cached. The sync task calls it from its
     * background thread.
     */
    private boolean hasCachedFile(final String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * The playlist object travels through the manager's static current-playlist slot; only the
     * file name goes in the intent. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.SAVE",
                null, this, Audio474961_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                "Audio474961_playlist.json");
        Audio474961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads REPEAT_MODE from the named preference file, with OFF as the default. valueOf never
     * yields null, so the fallback to the playlist, then the service, then OFF runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (service != null) {
                mode = service.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for shuffle under PLAYLIST_MODE with SEQUENTIAL as the default; setShuffleMode
     * writes mode.name(), so the text it stores matches a constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (service != null) {
                mode = service.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @SuppressWarnings("ResourceType")
    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named file, opened private.
        // List position and playback state go to the activity's own getPreferences file instead.
        final String prefsKey = "com.calletor.kenangan1001.AudioActivity";
        // MODE_PRIVATE limits the file to this app. The name carries no screen id, so any screen
        // that uses the same name shares these modes.
        return getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when none is, together with the
     * playlist's playback state and current index. Nothing is written when layoutManager is null;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is wholly on screen,
            // such as for an empty list or a single row taller than the view.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Builds a playlist that holds the key, the saved modes and the owner class, parks it in the
     * manager's static slot, and asks the manager to fill it from the four resource arrays and
     * save it afterwards. The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio474961_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // onCreate's resource path uses the same key and owner class, so both ways of building
        // give the same identity fields.
        expander.playlistKey = "Audio474961/playlist_904866_781143_474961";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio474961_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio474961_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio474961_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio474961_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio474961_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                "Audio474961_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    //
    // Playback
    //

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved listIndex and runs any pending autoplay. The autoplay rules match
        // onServiceConnected, so whichever of the playlist and the service arrives last starts the
        // track.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio474961));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to 0 when nothing was saved.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && service != null) {
            // Example: a stopped service and autoPlayPending with no explicit track plays track 0
            // once; a service paused on another playlist also starts, but a paused or playing
            // service on this playlist is left as it is.
            if (autoPlayTrack >= 0) {
                final boolean isCurrent = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean isCurrent = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist to the index, hands the playlist to the service and starts it with the
     * play action and TRACK_INDEX. Nothing reaches the service when the adapter has no item at
     * that index or no service is bound yet. Without a live connection it binds with the same
     * intent and onServiceConnected refreshes the bar; otherwise the bar refreshes now.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);

            final String playAction = service.getPlayAction();
            final Intent intent = new Intent(playAction, null,
                    this, service.getClass());
            intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi replace the title with the
            // new track's title rather than keep the old status text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistView runs with both the playlist and the service uses
     * it once.
     */
    int autoPlayTrack = -1;

    //
    // Options menu
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Switches for the share toolbar action and the per-track context-menu entries. All are fixed
     * at true here, and each entry point checks its flag again before acting.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    
    /**
     * Inflates the shared menu, then removes what this screen does not use: the share action
     * unless it is enabled, and the refresh item unless the playlist needs refreshing.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Show the share item in the toolbar
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Otherwise, remove the share item from the menu.
            menu.removeItem(R.id.share);
        }

        // Picking up refreshItem here lets an animation that was asked for before the menu
        // existed, and recorded in progressPending, start now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * The shuffle items leave handled false, so after setting the mode the item still goes to the
     * superclass. The repeat items count as handled only when a playlist exists. Any non-empty
     * toastText is shown long and marks the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        String toastText = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Prefers the service's current title, skipping the no-track text, and adds the URI
            // for remote items. With no service track it describes the playlist's current item,
            // and with no text at all it falls back to the app name. Example: title "Song" with a
            // remote URI gives the listening_to text for "Song", then a space and the URI.
            case R.id.share: {
                boolean hasTrack = false;
                if (service != null && service.hasTrack()) {
                    hasTrack = true;
                }

                String nowPlayingText = "";
                if (hasTrack) {
                    String title = service.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppNames.getName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            // No scrolling happens here; this item only shows the no-current-track toast.
            case R.id.goto_current_track:
                toastText = getString(R.string.no_current_track);
                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (toastText != null &&
                toastText.length() > 0) {
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            handled = true;
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Ticks the radio item that matches the saved mode each time the menu opens, so a change made
     * with the player-bar icons shows here too. Any shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Initialize the shuffle submenu current item radio buttons
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedItem = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = submenu.findItem(selectedItem);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Initialize the repeat submenu current item radio buttons
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedItem = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;

                    // default falls through to OFF, so any mode not listed leaves the off item
                    // ticked.
                    default:
                    case OFF:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(selectedItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Update player view
    //

    private ImageButton playButton;
    /**
     * The player-bar views are found lazily by their setters and cached; onStop nulls the title
     * view and the seek bar so they are looked up again after a restart.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Last text put in the title, kept even without a view and saved across recreation. Comparing
     * it with the no_track string tells whether a real title is showing.
     */
    private String statusText;

    /**
     * One Toast is reused by showToast, so quick mode changes replace its text rather than queue
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start at a fixed default; applyThemeColors replaces them in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Each run of the runnable flips the current-time view between visible and invisible. The
     * blink starts while this playlist is paused, and stopTitleBlink stops it and leaves the view
     * visible.
     */
    private final BlinkController blinkHelper =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (titleBlinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    private boolean titleBlinkVisible = false;

    /**
     * Does nothing until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null) {
            if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from the info callbacks
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every
     * second only while the service is playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the text before touching the view, so statusText is correct even when the layout has
     * no title view.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrentText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotalText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this playlist, it enables
     * the seek bar, sets its maximum to the duration, fills the times, sets the title unless a
     * real one is showing, starts the progress loop while playing and installs the seek listener.
     * Otherwise the bar is reset: disabled, zero times, the no-track title, blinking stopped and
     * the list redrawn.
     */
    private void refreshPlaybackUi() {
        // Initialize player UI
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean disableControls = true;
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                disableControls = false;

                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when no real title is showing, so text set by the
                    // now-playing or error broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(service.getTrackTitle());
                    }
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }

                    int len = service.getDuration();
                    if (len != -1) {
                        setTimeTotalText(TimeFormatter.format(len));
                    }
                    else {
                        setTimeTotalText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service. For any
                // user drag with a service bound, the time text follows the thumb, even when
                // another playlist is loaded.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
            if (disableControls) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrentText("0:00");
                setTimeTotalText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopTitleBlink();

                // The rows are redrawn so they reflect that this playlist is no longer the one in
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view. With no item yet it only sets progressPending, so
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        progressPending = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view and clears progressPending, so a menu built later does not start
     * the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * On connect, the cache service selects the shared audio_cache.dat file and gets this screen's
     * own Audio474961_cache.dat passed to mergeAndDeleteCache, then a sync starts so the rows
     * reflect the combined records.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className,
                                               final IBinder serviceBinder) {
                    final ServiceBinder binder = (ServiceBinder) serviceBinder;
                    cacheService =
                            (AudioCacheService) binder.serviceRef.get();
                    cacheBound = true;

                    // Connect to cache database and merge into default cache
                    final String filename = "audio_cache.dat";
                    cacheService.selectFile(filename);
                    cacheService.mergeAndDeleteCache("Audio474961_cache.dat");
                startCacheSync();
                }

                @Override
                public void onServiceDisconnected(final ComponentName className) {
                    // Clearing the bound flag keeps onStop from unbinding a connection that is
                    // already gone.
                    cacheBound = false;
                    cacheHandle = null;
                }
            };

    /**
     * A null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent: the given swatch colour, or for -1 the primary colour of the toolbar
     * theme. The icon colour is then the toolbar theme's secondary colour derived from that
     * accent, or the accent itself when there is no toolbar theme. Play, pause, prev, next and the
     * time texts take the accent; shuffle and repeat take the icon colour.
     */
    private void applyThemeColors(int swatchColor) {
        // Fall back to the toolbar theme's contrast color
        if (swatchColor == -1) {
            // With -1 and no toolbar theme, accentColor keeps its earlier value, which is the
            // field default on the first call from onCreate.
            int toolbarTheme =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context theme =
                        ThemeUtils.createThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getPrimaryColor(theme);
                accentColor = swatchColor;
            }
        }
        else {
            accentColor = swatchColor;
        }
        // Set icon color based on accent color
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context theme =
                    ThemeUtils.createThemedContext(this, toolbarTheme);
            iconColor = ThemeUtils.getSecondaryColor(theme, accentColor);
        }

        // Set player buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set player colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle, repeat
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Puts any of artist, album and year after the title in parentheses, comma-separated in that
     * order, then appends the URI for remote items; without a title the URI alone is used. The
     * text is always wrapped in the listening_to string. Example: title "T", artist "A", no album
     * and year "Y" give "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem nowItem) {
        String titleText = "";
        if (nowItem != null) {
            String nowTitle = nowItem.title;
            if (nowTitle != null && nowTitle.length() > 0) {
                String nowArtist = nowItem.artist;
                String nowAlbum = nowItem.album;
                String nowYear = nowItem.year;
                boolean hasArtist = (nowArtist != null && nowArtist.length() > 0);
                boolean hasAlbum = (nowAlbum != null && nowAlbum.length() > 0);
                boolean hasYear = (nowYear != null && nowYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowTitle += " (";
                    if (hasArtist) {
                        nowTitle += nowArtist;
                        if (hasAlbum) {
                            nowTitle += ", " + nowAlbum;
                        }
                        if (hasYear) {
                            nowTitle += ", " + nowYear;
                        }
                    } else {
                        if (hasAlbum) {
                            nowTitle += nowAlbum;
                            if (hasYear) {
                                nowTitle += ", " + nowYear;
                            }
                        } else if (hasYear) {
                            nowTitle += nowYear;
                        }
                    }
                    nowTitle += ")";
                }
                if (nowItem.isRemote()) {
                    if (nowTitle.length() > 0) {
                        nowTitle += " ";
                    }
                    nowTitle += nowItem.uri;
                }
                titleText = nowTitle;
            }
            else {
                String nowUrl = nowItem.uri;
                if (nowUrl != null && nowUrl.length() > 0) {
                    titleText = nowItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    //
    // Context menu
    //

    @Override
    public void onItemClick(int item) {
        // Negative positions are ignored; any other tap plays that row.
        if (item < 0) return;

        playTrackAt(item);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu,
                                          final int item) {
        // Each entry's item id is the track index and its group is the action, which
        // onContextItemSelected relies on. The track-info entry appears only when the item exists,
        // and the ringtone entry also needs a phone radio. An invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(item)) {
            final AudioItem playlistItem = playlist.getItem(item);
            if (playlistItem != null) {
                contextMenu.setHeaderTitle(playlistItem.title);
                contextMenu.add(MENU_ACTION, item, NONE_SPECIFIED,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                contextMenu.add(MENU_RINGTONE, item, NONE_SPECIFIED,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(MENU_NOTIFICATION, item, NONE_SPECIFIED,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(MENU_ALARM, item, NONE_SPECIFIED,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(MENU_SHARE, item, NONE_SPECIFIED,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refuses with a long toast when external storage is not mounted, when the index gives no
     * item, when there is no playlist, or when the item is a live stream. Otherwise it sends the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService. A ringtone
     * also needs a phone radio.
     */
    private void setAsSound(final int trackIndex,
                            final int soundType) {
        final String state = Environment.getExternalStorageState();
        if ((Environment.MEDIA_MOUNTED.equals(state))) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones can only be set on a device with a phone radio
                        if (hasPhoneRadio() ||
                                soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String soundName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        soundType);
        }
        return soundName;
    }


    /**
     * The item id is the track index and the group id is the action, as set in
     * onCreateItemContextMenu. Sound actions check system write access first, then storage
     * permission. Handled groups return true; unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int item = menuItem.getItemId();
        if (item != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Each sound action first checks system-settings write access, which changing a
                // default sound needs, and then storage permission inside startSaveWithPermission.
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(RINGTONE_AUDIO_REQUEST, item);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_AUDIO_REQUEST, item);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(NOTIFICATION_AUDIO_REQUEST, item);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_AUDIO_REQUEST, item);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(ALARM_AUDIO_REQUEST, item);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_AUDIO_REQUEST, item);
                        }
                    }
                    break;

                case MENU_ACTION: {
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(item);
                        if (playlistItem != null) {
                            // Only stores the item and shows the progress dialog; onPrepareDialog
                            // for that dialog starts the actual fetch.
                            pendingItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        int errorResId;
                        String nowPlayingText;
                        if (this.playlist != null) {
                            AudioItem playlistItem = this.playlist.getItem(item);
                            if (playlistItem != null) {
                                nowPlayingText = buildNowPlayingText(playlistItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppNames.getName(this, defaultColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Download the track and play it when done
                case 11:
                    // Download, then play: builds a play intent for this track and playlist, wraps
                    // it and a playlist-load intent as PendingIntents, and gives the play
                    // PendingIntent to the cache service, directly when it is bound or through a
                    // DOWNLOAD intent with AUTOPLAY set.
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(item);
                        if (playlistItem != null && playlistItem.isCacheable() &&
                                !playlistItem.type.isLiveStream()) {
                            // Fresh request codes keep the play and load PendingIntents apart,
                            // since PendingIntents that differ only in extras would otherwise
                            // match one existing intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = this.playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", item);
                            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio474961_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio474961_PlaylistManager.createLoadIntent(this,
                                    "Audio474961_playlist.json");
                            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download the track
                case 12:
                    // Queues the download without autoplay, through the bound cache service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(item);
                        if (playlistItem != null && playlistItem.isCacheable() &&
                                !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(playlistItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancel a download
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && cacheService != null) {
                        AudioItem playlistItem = this.playlist.getItem(item);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                case 15:
                    // Both codes play the track the same way a row tap does.
                    playTrackAt(item);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Pause, like stop below, acts only when the chosen row is the current track
                    // of this playlist in the service, so a menu on another row cannot interrupt
                    // other playback.
                    if (service != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(service.getPlaylist()) &&
                            this.playlist.isCurrentIndex(item)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                    break;

                // Stop
                case 17:
                    if (service != null && this.playlist != null &&
                            this.playlist.isSamePlaylist(service.getPlaylist()) &&
                            this.playlist.isCurrentIndex(item)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                    break;

                // Rewind to the start
                case 18:
                    // Rewind sets the stored progress of the track to 0. For the current track of
                    // this playlist it also seeks the player to 0. The rows are redrawn only when
                    // something changed.
                    if (service != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(service.getPlaylist()) &&
                                this.playlist.isCurrentIndex(item)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.getUri(item), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(item), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the downloaded file
                case 19:
                    // Deletes the cached file through the bound cache service, or with a DELETE
                    // intent when it is not bound.
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(item);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(playlistItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass and its answer is returned; every
                    // handled group returns true below.
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    //
    // Activity
    //

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A real swatch colours the player bar background. Either way the accentColor parameter,
        // which hides the field of the same name and may be -1, goes through applyThemeColors,
        // which sets the field.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The music-controls stub inside this layout is inflated in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // The result code is not used; access is checked again directly. If it is granted and an
        // action is pending, the flow continues to the storage check; otherwise the pending action
        // is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startSaveWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player bar. play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. prev and next go to the service when it holds this playlist,
     * and otherwise only move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    final Intent playIntent = new Intent(service.getPlayAction(), null,
                            this, service.getClass());
                    final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (service != null) {
                    Intent pauseIntent = new Intent(service.getPauseAction(), null,
                            this, service.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(service.getPreviousAction(), null,
                            this, service.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getNextAction(), null,
                            this, service.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, so any mode other
            // than SEQUENTIAL turns shuffle off.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                String toastText = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toastText);
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Sets up the player bar and the list, restores the track-info and menu state, and reads the
     * autoplay request from the intent. It then either starts a playlist load or builds the
     * playlist straight from resources. If the playlist manager is already loading or expanding,
     * it only restores the refresh flags and leaves the result to the receiver that onStart
     * registers.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474961_activity_title);

        // Inflate the music control bar
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup player buttons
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Shuffle, repeat
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its size does not change with the adapter
        // contents, so item changes need no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNames.getDefaultId(this);
        }

        // A restored progress item counts as a showing dialog, so the load below uses a zero max
        // age just as it does for a showing info dialog.
        boolean trackInfoWasShowing = false;
        if (savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasShowing;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoWasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 plays automatically only on a fresh start that did not come from the
        // notification; a recreated activity or a notification tap leaves playback as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Start loading the playlist if we need to; we'll let it start the
        // player when it's ready
        if (!Audio474961_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved JSON and reported by broadcast.
            // Otherwise the playlist is built at once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio474961_track_types,
                    R.array.Audio474961_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Example: a normal launch accepts a saved playlist up to 86400000 ms, one day,
                // old; with a track-info dialog showing or being fetched it passes 0.
                long maxAge = (!showingTrackInfo && !trackInfoWasShowing) ?
                        86400000L :
                        0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio474961/playlist_904866_781143_474961";
                expander = expander.withResources(this,
                        R.array.Audio474961_track_files,
                        R.array.Audio474961_track_titles,
                        R.array.Audio474961_track_descriptions,
                        R.array.Audio474961_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the saved flags already hold these values, so they are worked out
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio474961_track_types,
                        R.array.Audio474961_track_files);
                needRefresh = playlistExpandable;
            }

            // If we're already expanding, start the progress display
            if (Audio474961_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // A first pass with -1 uses the toolbar theme's colour until onToolbarSwatchReady supplies
        // a swatch.
        applyThemeColors(-1);
    }
    
    /**
     * Builds the info dialog around a newly inflated trackInfoView, which onPrepareDialog and
     * onSaveInstanceState read, and an indeterminate progress dialog whose cancel stops the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel acts only while a task is running: it cancels the task with interruption
                // and removes the dialog, so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it shows each of artist, album, year, stream status and description,
     * with its heading and rule, only when the text is non-empty. For the progress dialog it
     * starts the fetch that fits the item: a stream query for live streams, an asset read for
     * bundled files, or a remote read otherwise. A missing item posts an error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing title shows the track_has_no_title text, so the title row is never
                    // blank.
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    if (textView != null) {
                        textView.setText(titleText);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // an immediate scroll would measure against the old content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem getInfoItem = pendingItem;
                if (getInfoItem != null) {
                    // Get information about the current track
                    if (getInfoItem.type.isLiveStream()) {
                        // A stream whose URL last failed skips the query and shows the dialog with
                        // empty metadata.
                        if (isNewFailedUrl(getInfoItem.uri)) {
                            pendingItem = getInfoItem;
                            StreamInfoTask task =
                                    new StreamInfoTask(new Audio474961_StreamInfoCallback(this, getInfoItem));
                            pendingTask = task;
                            String url = getInfoItem.uri;
                            task.execute(url);
                        } else {
                            showTrackInfo(getInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = getInfoItem;
                        TrackInfoCallback infoCallback = new Audio474961_TrackInfoCallback(this, getInfoItem);
                        if (getInfoItem.isAsset()) {
                            final AssetInfoTask assetTask =
                                    new AssetInfoTask(infoCallback);
                            pendingTask = assetTask;

                            try {
                                String url = getInfoItem.uri;
                                // Asset paths are relative to the playlist folder when there is
                                // one, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    url = playlist.folder + "/" + url;
                                }

                                final AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened clears the pending request and
                                // posts Audio474961_TrackInfoFallback for the item on the handler.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio474961_TrackInfoFallback(this, getInfoItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task =
                                    new RemoteInfoTask(infoCallback);
                            pendingTask = task;

                            String url = getInfoItem.uri;
                            task.execute(url);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio474961_TrackInfoError(this));
                }
                break;
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private int rotation = -1;

    /**
     * Cancels any running info task so its callback does not act on the destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        service = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state on every pause, so a later onCreate scrolls
        // back to the same row.
        savePlaybackState();

        retainingConfig = false;
    }
    
    /**
     * For expandable playlists, returning from the stopped state repeats the manager step that
     * last finished: an EXPANDED status expands again and a SAVED status reloads with a one-day
     * max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio474961_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending info item, the last failed URL, the dialog texts and scroll, the refresh
     * flags and the title text; onCreate restores them under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle didSave) {
        super.onSaveInstanceState(didSave);

        if (pendingItem != null) {
            didSave.putParcelable("GettingTrackInfo", pendingItem);
        }
        didSave.putString("LastBad7Html", lastFailedUrl);

        didSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                didSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        didSave.putString("TrackInfoTitle", trackInfoTitle);
        didSave.putString("TrackInfoAlbum", trackInfoAlbum);
        didSave.putString("TrackInfoArtist", trackInfoArtist);
        didSave.putString("TrackInfoYear", trackInfoYear);
        didSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        didSave.putString("TrackInfoDescription", trackInfoDescription);

        didSave.putBoolean("StartProgressWhenActionReady", progressPending);
        didSave.putBoolean("NeedRefreshAction", needRefresh);
        didSave.putBoolean("PlaylistIsExpandable", playlistExpandable);

        didSave.putString("StatusText", statusText);
    }

    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Binds the cache service, and the player service with a START intent unless it is already
     * bound or pending. It then registers the cache, player, ringtone and playlist receivers and
     * refreshes the player bar from the current service state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        playbackType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if ((!serviceBound) && !bindRequested) {
            // Bind to player service
            bindRequested = true;
            final Intent intent = new Intent("com.calletor.kenangan1001.audio.action.START", null,
                    this, AudioService.class); 
            intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Releases what onStart took: the cache receiver and binding, the sync task, the player
     * binding and the three receivers. It also saves an expandable playlist unless the manager is
     * already saving or expanding, drops the cached views and stops the refresh animation.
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

        if (playlistExpandable &&
                !Audio474961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinds even when only a bind was requested, because bindService registers the
            // connection when it is called.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Uses the stored track index, since the permission result carries only the request code. A
     * denial, or an empty result as when the request is interrupted, does nothing, and the pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_AUDIO_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_AUDIO_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_AUDIO_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the player's local broadcasts, but only while the service holds this playlist.
     * STATE_CHANGED updates the buttons, title, blink and seek bar and redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts for Playlists other than this one
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to be one of the PlaybackState names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Preparing:
                        if (service != null) {
                            setTrackTitleText(service.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop a real title is blanked, while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra(
                            "com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrentText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
                // A non-empty text is still replaced with an empty one when the player is stopped
                // and a real title is showing; an empty or missing text shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (service != null &&
                            service.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the list on any cache broadcast and, unless the action ends with STATUS_CHANGE,
     * starts a new sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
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
        // The task captures the current playlist and services when it starts; with no playlist or
        // cache service yet, the sync does nothing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.service = service;
        cacheSyncTask.cacheService = cacheService;
        cacheSyncTask.execute();
    }

    //
    // Bring the cache states in line with the playlist and player
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Used for hasCachedFile on the background thread and for the recycler view in
         * onPostExecute.
         */
        Audio474961 activity;
        // Taken on the main thread when the task starts, so later changes there do not reach it.
        Playlist playlist;
        AudioService service;
        AudioCacheService cacheService;

        /**
         * Makes one pass over the tracks, in two versions. With a player service it fixes the
         * download flags, queues QUEUED items again when auto download is on, marks PLAYING or
         * STREAMING records STOPPED unless they belong to the current track of this playlist, and
         * sets the current track to STREAMING, PLAYING or PAUSED. Without one it only fixes the
         * download flags. It returns whether anything changed and stops early when cancelled.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            boolean needUpdate = false;

            if (playlist != null && cacheService != null) {
                final boolean keepCache = CachePreferences.isCacheEnabled();
                final boolean downloadQueue = CachePreferences.isAutoDownloadEnabled();
                if (service != null) {
                    final boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(service.getPlaylist());
                    final AudioItem currentItem = (isPlayingThisPlaylist ?
                            service.getCurrentItem() :
                            AudioItem.empty());

                    final int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem listItem = playlist.getItem(index);
                        if (listItem == null) continue;

                        final String url = listItem.uri;
                        final boolean isCurrent = listItem.matches(currentItem);
                        if (cacheService.hasItem(url)) {
                            final CacheItem item =
                                    cacheService.getCacheItem(url);
                            if (item.downloaded) {
                                // Remove the cached file if it isn't found
                                // or if the "keep downloaded items" option
                                // isn't enabled
                                if (!(keepCache && activity.hasCachedFile(item.fileName))) {
                                    cacheService.setItemDownloaded(url, false);
                                    needUpdate = true;
                                }
                            }
                            else if (item.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && activity.hasCachedFile(item.fileName)) {
                                    cacheService.setItemDownloaded(url, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            final CacheItem.CacheState state = item.state;
                            if (downloadQueue &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (listItem.isCacheable() &&
                                        !listItem.type.isLiveStream()) {
                                    cacheService.queueDownload(listItem.uri);
                                }
                            } else if (
                                    (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING
                                    ) &&
                                    (!isPlayingThisPlaylist || !isCurrent)
                                    ) {
                                cacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // Set current item's status
                        if (isPlayingThisPlaylist && isCurrent) {
                            // Example: while this playlist streams its current track, that track's
                            // record becomes STREAMING, and any other record still marked PLAYING
                            // becomes STOPPED.
                            CacheItem.CacheState updateState;
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    updateState = CacheItem.CacheState.STREAMING;
                                } else {
                                    updateState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (service.isPaused()) {
                                updateState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // A current track that is neither playing nor paused keeps its
                                // record unchanged.
                                continue;
                            }
                            cacheService.setItemStatus(url,
                                    updateState);
                            needUpdate = true;
                        }
                    }
                } else {
                    final int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem listItem = playlist.getItem(index);
                        if (listItem == null) continue;

                        final String url = listItem.uri;
                        if (cacheService.hasItem(url)) {
                            final CacheItem item =
                                    cacheService.getCacheItem(url);
                            if (item.downloaded) {
                                if (keepCache && activity.hasCachedFile(item.fileName)) {
                                    // The file is there, so we should keep it.
                                    continue;
                                }
                                cacheService.setItemDownloaded(url, false);
                            }
                            else {
                                if (item.state !=
                                        CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCache && activity.hasCachedFile(item.fileName)) {
                                    cacheService.setItemDownloaded(url, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected void onCancelled() { }

        /**
         * The list is redrawn on the main thread only for a pass that finished without
         * cancellation and changed records.
         */
        @Override
        protected void onPostExecute(final Object result) {
            final Boolean update = (Boolean)result;
            if (!isCancelled() && update &&
                    activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces this screen's list,
     * gets the saved modes, is adopted by the service and shown. A load that found nothing falls
     * back to expanding, and an expand error stops the refresh animation. After a load the list is
     * saved back; an expanded list is not saved here because its intent already asked for
     * SAVE_AFTER_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before the list is replaced, so it compares the service's
                // list with the old one.
                boolean autoPlay = (service != null &&
                        (service.getPlaylist() == null ||
                                service.getPlaylist().isSamePlaylist(playlist)));

                // Restore repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist loadedList = Audio474961_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Save state of current track in new playlist
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    if (autoPlay) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // Blink the time while this playlist is paused
                    if (service != null && isPlayingThisPlaylist() &&
                            service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (service != null &&
                        (service.getPlaylist() == null ||
                                service.getPlaylist().isSamePlaylist(playlist)));

                // Restore repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist expandedList = Audio474961_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Save state of current track in new playlist
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (autoPlay) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra(
                        "com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    // Only an expand error needs a response here, to stop the refresh animation;
                    // load and save errors are ignored.
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newList to the service. When the service holds a list that does not match the
     * activity's list but describes the same playlist, the current index is carried over, found
     * from the service's current item or, failing that, its URI. A service list for a different
     * playlist makes it return without changes. Otherwise the service's playback state is copied
     * onto newList before the handoff.
     */
    private void adoptPlaylist(final Playlist newList) {
        if (service != null && newList != null) {
            Playlist oldList = service.getPlaylist();
            if (oldList != null) {
                // Carry the current track over from the service's playlist
                Playlist.validate();
                if (!oldList.matches(playlist)) {
                    if (oldList.isSamePlaylist(newList)) {
                        int currentIndex = oldList.getCurrentIndex();
                        // The old index is kept only while it still points at the item the service
                        // is playing. Example: the old list says 4 but the service plays X, which
                        // sits at index 6 in newList, so newList moves to 6; had index 4 still
                        // held X, 4 would be used.
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(
                                        oldList.getItem(currentIndex),
                                        service.getCurrentItem())) {
                            AudioItem oldItem = service.getCurrentItem();
                            if (oldItem != null) {
                                currentIndex = newList.indexOf(oldItem);
                                if (currentIndex == -1) {
                                    currentIndex = newList.indexOfUri(oldItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index that is not valid in newList, including -1, leaves newList's
                        // own current index.
                        if (newList.isValidIndex(currentIndex)) {
                            newList.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }

                newList.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newList);
            service.startPosition = 0;
        }
    }
}
