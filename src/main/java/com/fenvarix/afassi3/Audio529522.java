/*
 * Runs a soundboard screen that lists a playlist of audio tracks and drives their playback through
 * a bound player service, with a second bound service that tracks downloaded copies. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it, so
 * bindings and receivers exist only between those two callbacks. The playlist is either built in
 * place from four parallel string-array resources or, when it is expandable, loaded and expanded
 * by a separate playlist manager service whose broadcasts replace the playlist and push it to the
 * player. Context-menu choices go through permission prompts to a ringtone-setting service,
 * through the cache service for downloads, or to intent actions on the player. Track details are
 * fetched by background tasks and shown through managed dialogs 2 and 3.
 */
package com.fenvarix.afassi3;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the transport buttons and as both callbacks of the track list
 * adapter; refreshPlaylistAdapter passes this activity to the adapter for all three roles.
 * Context-menu items are encoded with the action as group id and the track index as item id, and
 * onContextItemSelected decodes that pair.
 */
public class Audio529522 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setStatusText; it is saved in instance state and written back into the
     * title view in onCreate after recreation.
     */
    private String statusText;
    /**
     * Set only by playerConnection and cleared in onDestroy; nearly every handler null-checks it
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both cache fields are set together on connection and cleared in onStop. When
     * audioCacheService is null, the cache menu actions fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is live: startCacheSync cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private Audio529522.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * written to and read from instance state, so the dialog text survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is under way. It is parcelled
     * in onSaveInstanceState and, when restored in onCreate, makes the playlist load with a zero
     * maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoFetchTask trackInfoTask;
    /**
     * Compared with a live-stream URI by isNewHtml; a URI equal to this value skips the remote
     * metadata fetch and shows the dialog with empty stream info. It is carried across recreation
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between asking the playlist manager to load or expand the playlist and building it
     * in place from resources; it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after each use in playerConnection and refreshPlaylistAdapter, which
     * are the two places that read it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
     * recreated for a configuration change, and reset in onPause. onUserLeaveHint and onDestroy
     * stop playback only while it is false, so a rotation does not stop the music.
     */
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh progress can be requested before the options menu exists; startProgressWhenReady
     * records that request, and onCreateOptionsMenu expands the item once it has been found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; onPrepareDialog
     * fills dialog 2 only while it is true, and onSaveInstanceState captures the scroll offset
     * only then.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheObserver cacheObserver;
    private SeekBar seekBar;
    /**
     * currentTimeView and trackTitleView are looked up lazily by setCurrentTimeText and
     * setStatusText, and trackTitleView is dropped in onStop and playTrack so the next use looks
     * it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 is the unset marker; onCreate replaces it with the theme's default color.
     */
    int themeColor = -1;
    /**
     * pendingRequestCode and pendingItemId carry the chosen action (1 ringtone, 2 notification, 3
     * alarm) and the track index across the settings screen, the rationale dialog and the
     * permission result. -1 means nothing is pending, and every exit of that flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so quick repeated repeat-mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int lastPositionX = 0xDFFFFFFF, lastPositionY = 0xDFFFFFFF;
    private boolean serviceBound = false, serviceStarted = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate and compared in onPause to tell a rotation
     * apart from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by whichever of playerConnection or refreshPlaylistAdapter sees it first with both a
     * playlist and the service available.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, reconciles this screen's playlist with the one the service already holds, then
     * starts any requested autoplay. Nothing happens unless a playlist has already been built or
     * loaded.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be the service's own local ServiceBinder object,
            // which holds a reference to the service instance.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the service's instance is
                    // adopted and handed to the adapter, so the list reflects the service's
                    // current index and state. A different non-empty service playlist is left
                    // alone and the service keeps playing it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.clientType = 1;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist,
                    // with the same client type and autoplay setting that every hand-off in this
                    // class uses.
                    audioService.setPlaylist(playlist);
                    audioService.clientType = 1;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launch intent wins over autoPlayFirst, and the
                // early return makes sure only one track is started. Example: launched with
                // AutoPlayTrack 2, playTrack(2) runs and both autoplay fields are reset.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared audio_cache.dat, folds in this screen's
     * own cache file if one exists, then reconciles cached entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio529522.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            Audio529522.this.cacheServiceBound = true;
            AudioCacheService service = Audio529522.this.audioCacheService;
            // Three cases: with no cache map loaded, the service switches to the shared name with
            // false; with a map under no name, it switches with true; with a map under another
            // name, that cache is saved and closed before switching. A map already under the
            // shared name is left as is.
            if ("audio_cache.dat".length() > 0) {
                if (service.cacheMap != null) {
                    if (!"audio_cache.dat".equals(service.currentCacheName)) {
                        if (service.currentCacheName == null || service.currentCacheName.length() <= 0) {
                            service.switchCache("audio_cache.dat", true);
                        } else {
                            service.startSaving(service.currentCacheName);
                            service.closeCache(service.currentCacheName);
                            service.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.switchCache("audio_cache.dat", false);
                }
            }
            // If this screen's own cache file has not been reported missing and is not the active
            // cache, AudioCacheLoader is started to merge it into the active cache and then delete
            // it.
            if ("Audio529522_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(service, "Audio529522_cache.dat")
                    && !"Audio529522_cache.dat".equals(service.currentCacheName)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.fenvarix.afassi3.extra.FILENAME", "Audio529522_cache.dat");
                intent.putExtra("com.fenvarix.afassi3.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // The sync runs after the cache switch, so it reads statuses from the cache just
            // selected.
            Audio529522.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Binding is gone, so cache-dependent state is dropped; onStart binds again while
            // cacheServiceBound is false.
            Audio529522.this.cacheServiceBound = false;
            Audio529522.this.cacheObserver = null;
        }
    };

    /**
     * Each run flips currentTimeView once; repeated runs make the elapsed time blink.
     */
    private RunnableWrapper blinkTask = new RunnableWrapper(new Runnable() {
        @Override
        public final void run() {
            if (Audio529522.this.currentTimeView != null) {
                int visibility;
                // Flips between visible and invisible. Invisible keeps its layout space, so nearby
                // views do not shift while it blinks.
                if (Audio529522.this.timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio529522.this.currentTimeView.setVisibility(visibility);
                // The flag is toggled after it is applied, so runs alternate: with timeVisible
                // false the first run hides the view and sets the flag true, and the next run
                // shows it again.
                Audio529522.this.timeVisible = !Audio529522.this.timeVisible;
            }
        }
    });

    /**
     * Polls the player position once a second. It reposts itself on the seek bar only while the
     * service reports playing, so polling stops by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio529522.this.audioService != null) {
                if (Audio529522.this.seekBar != null) {
                    int progress = Audio529522.this.audioService.getPosition();
                    // -1 from getPosition means there is no position; the text then reads 0:00
                    // instead of a formatted time.
                    if (progress != -1) {
                        Audio529522.this.seekBar.setProgress(progress);
                        Audio529522.this.setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        Audio529522.this.seekBar.setProgress(progress);
                        Audio529522.this.setCurrentTimeText("0:00");
                    }
                    if (Audio529522.this.audioService.isPlaying()) {
                        Audio529522.this.seekBar.postDelayed(Audio529522.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The stored preference comes first. loadRepeatMode returns null only when no preferences
     * object is available, so the playlist, then the service, then OFF are used only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the playlist, persists it, and shows message as a
     * toast. Callers from the options menu pass null, which skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // This file name is shared with the loader above, so both must stay the same.
        SharedPreferences prefs = this.getSharedPreferences("com.fenvarix.afassi3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum constant name is stored; loadRepeatMode reads it back with valueOf, so
                // renaming a RepeatMode constant makes an old stored value throw on read.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built here and applied to playlists delivered
     * by the playlist manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the REPEAT_MODE string, defaulting to the name of OFF when absent.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getSharedPreferences("com.fenvarix.afassi3.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored string that names no RepeatMode
        // constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Sets up data and views for display.
     * @param item the item being viewed
     * @param shoutcastInfo Shoutcast metadata, or {@code null} if none is available
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clearing the task and the pending item first marks the fetch as finished, so
        // onSaveInstanceState stops parcelling the item and the progress dialog's cancel listener
        // no longer acts.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // Posting to the main-thread handler runs the dialog work on the main thread whichever
            // thread the fetch listener calls from, and after the caller has returned.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the details dialog is shown, so both
                    // are never up together.
                    Audio529522.this.removeDialog(3);
                    String br = System.getProperty("line.separator");
                    // The comparison with empty() is by reference, so only the exact object
                    // empty() returns counts as having no stream data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // The stream title is appended after a blank line. Example: item title
                        // Song and stream title Live News give Song, an empty line, then Live
                        // News; an empty stream title leaves just Song.
                        Audio529522.this.trackInfoTitle = (shoutcastInfo.getStreamTitle().length() > 0)
                                ? (item.title + br + br + shoutcastInfo.getStreamTitle())
                                : item.title;
                        // Five lines: a non-zero status picks the online text, followed by current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each formatted through string resources.
                        Audio529522.this.trackInfoShoutcast =
                                Audio529522.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                        Audio529522.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + br +
                                        Audio529522.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + br +
                                        Audio529522.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + br +
                                        Audio529522.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        Audio529522.this.trackInfoTitle = item.title;
                        Audio529522.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections; only title, stream info and description can
                    // appear.
                    Audio529522.this.trackInfoArtist = "";
                    Audio529522.this.trackInfoAlbum = "";
                    Audio529522.this.trackInfoYear = "";
                    Audio529522.this.trackInfoDescription = item.description;
                    Audio529522.this.trackInfoScrollY = 0;
                    Audio529522.this.showingTrackInfo = true;
                    Audio529522.this.showDialog(2);
                    Audio529522.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only while the cache service is bound and the file path is non-empty and exists on
     * disk.
     */
    private boolean cachedFileExists(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * The view is found on first use and kept; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles cache entries for every playlist item with what is on disk and, when the player
     * service is bound, with live playback state. doInBackground returns whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529522 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Read-only media counts as mounted here because the checks below only test
                // whether cached files exist.
                String state = Environment.getExternalStorageState();
                boolean mounted = "mounted".equals(state) || "mounted_ro".equals(state);
                // The download policy is checked once per run and applies to every queued item in
                // the loop.
                boolean download = DownloadPolicy.canDownload();
                if (this.activity.audioService != null) {
                    // Playback state is applied only when the service holds this same playlist;
                    // otherwise the current track is the empty item and no row is treated as
                    // current.
                    boolean forCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = (forCurrentPlaylist)
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The cancellation check in the loop condition ends the walk early when
                    // startCacheSync or onStop cancels the task.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings of the same address that normalize alike match.
                            boolean isCurrentTrack = (currentTrack != null && item.uri != null && currentTrack.uri != null)
                                    && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            if (this.activity.audioCacheService.contains(mediaUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(mediaUrl);
                                // A pinned entry loses its pin when storage is unmounted or its
                                // file is gone. An unpinned DOWNLOADED entry is pinned when its
                                // file exists, and otherwise reset to NONE. Each of these marks
                                // the run as changed.
                                if (cacheItem.pinned) {
                                    if (!(mounted && this.activity.cachedFileExists(cacheItem.filename))) {
                                        this.activity.audioCacheService.setPinned(mediaUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && this.activity.cachedFileExists(cacheItem.filename)) {
                                        this.activity.audioCacheService.setPinned(mediaUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // QUEUED items start downloading only when the policy allows and
                                // the item is cacheable and not a live stream. PLAYING or
                                // STREAMING markers on any track that is not the service's current
                                // one are reset to STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (download && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!forCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is neither,
                            // continue leaves the entry unchanged.
                            if (forCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus playbackStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(mediaUrl, playbackStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the pin reconciliation above runs: no
                    // playback statuses are written and queued items are not downloaded.
                    for (int i = 0, count = this.activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            if (this.activity.audioCacheService.contains(mediaUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(mediaUrl);
                                // An entry is counted as changed only when a pin is removed,
                                // added, or reset to NONE; a pinned entry whose file is present is
                                // skipped by continue.
                                if (cacheItem.pinned) {
                                    if (mounted && this.activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(mediaUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && this.activity.cachedFileExists(cacheItem.filename)) {
                                        this.activity.audioCacheService.setPinned(mediaUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task never touches the list, even if entries changed before
            // cancellation.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * An AsyncTask instance can execute only once, so each sync gets a new task; the previous one
     * is cancelled first so two syncs never walk the playlist together.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // activity must be set before execute, because doInBackground reads it straight away.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Pushes this playlist to the service and starts it through the play action, passing the
     * playlist's current index (0 without a playlist) and the player type. Callers check
     * audioService first, since it is dereferenced at once.
     */
    private void startPlayer(int playerType) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.clientType = 1;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // The service starts at the playlist's current index, which prev and next move while the
        // service holds another playlist.
        intent.putExtra("com.fenvarix.afassi3.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.fenvarix.afassi3.extra.PLAYER_TYPE", playerType);
        this.startService(intent);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio529522");
    }

    /**
     * True when the service holds this screen's playlist, whether or not it is playing; the
     * receivers, transport buttons and context menu use it to decide whether the service or the
     * local playlist is acted on.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Last step before setting a sound: with the storage permission already granted, the action
     * runs at once; when the system asks for a rationale, a dialog shows first and its OK sends
     * the system request; otherwise the request goes out directly. The permission result comes
     * back to onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // When the permission is already held the action runs at once and the pending values are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale is wanted after an earlier denial, so the user is told why before the
            // system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                // Every outcome other than positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio529522.this.pendingRequestCode = -1;
                                        Audio529522.this.pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
                                        ActivityCompat.requestPermissions(
                                                Audio529522.this,
                                                permissions,
                                                Audio529522.this.pendingRequestCode
                                        );
                                        break;
                                    default:
                                        Audio529522.this.pendingRequestCode = -1;
                                        Audio529522.this.pendingItemId = -1;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                Audio529522.this.pendingRequestCode = -1;
                                Audio529522.this.pendingItemId = -1;
                            }
                        }
                );
            } else {
                // The system prompt's outcome is delivered to onRequestPermissionsResult under
                // requestCode, which matches pendingRequestCode here.
                String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the RingtoneManager types that getSoundTypeName and
            // SetRingtoneService accept.
            switch (requestCode) {
                case 1:
                    this.setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }

    }

    /**
     * Codes 1, 2 and 3 continue the set-as-sound flow with the stored track index. An empty
     * grantResults array, as when the prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after every result, granted or not, including codes
        // handled by the superclass.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * First step on systems that gate changing system settings: a dialog explains the need, and OK
     * opens this app's system settings screen with request code 50. onActivityResult then checks
     * again and continues to requestStoragePermission with the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio529522.this.pendingRequestCode = -1;
                                    Audio529522.this.pendingItemId = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The package URI makes the settings screen open directly at
                                    // this app's entry rather than the full app list.
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.fenvarix.afassi3"));
                                    // 50 is the code onActivityResult watches for to resume the
                                    // flow.
                                    Audio529522.this.startActivityForResult(intent, 50);
                                    break;
                                default:
                                    Audio529522.this.pendingRequestCode = -1;
                                    Audio529522.this.pendingItemId = -1;
                            }

                        }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Audio529522.this.pendingRequestCode = -1;
                        Audio529522.this.pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * The same click listener is attached to both buttons and tells them apart by the which
     * argument; dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Dispatches the transport controls by view id. Play, pause and stop need the bound service
     * and do nothing without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Player type 1 is the same value sent with every play request in this class.
                case R.id.play:
                    if (this.audioService != null) {
                        this.startPlayer(1);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // With the service holding this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    {
                        Playlist.ShuffleMode mode = this.getShuffleMode();
                        String message;
                        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                            mode = Playlist.ShuffleMode.SHUFFLE;
                            message = this.getString(R.string.audio_shuffle_is_on);
                        } else {
                            mode = Playlist.ShuffleMode.SEQUENTIAL;
                            message = this.getString(R.string.audio_shuffle_is_off);
                        }
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
                // with a toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
                        default:
                    }
            }

        }
    }

    /**
     * Kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Negative positions, such as the RecyclerView value for no position, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio529522");
        }
    }

    /**
     * Builds the per-track menu: group id is the action, item id is the track index, and
     * onContextItemSelected reverses the pair. Example: Use as ringtone on track 5 is added as
     * group 1, item id 5.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Pause and stop act only on the service's current track of this playlist, as their
            // handlers test.
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            if (this.isPlayingPlaylist() && this.playlist.isCurrentIndex(trackIndex)) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Start again appears whenever the service is bound, not only for the current track,
            // because it also resets a saved position.
            if (this.audioService != null) {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_start_again);
            }

            // The ringtone entry needs both the flag and a device reported as a phone by isPhone;
            // setItemAsSound repeats the phone check.
            if (this.ringtoneMenuEnabled && this.isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            menu.add(6, trackIndex, 0, R.string.track_info_dialog_title);

            // Download entries only for cacheable non-live tracks. Exactly one variant appears:
            // cancel while downloading, delete once cached, otherwise download-and-play plus
            // download.
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                boolean cached = this.audioCacheService != null && this.audioCacheService.isCached(track.uri);
                boolean downloading = this.audioCacheService != null && this.audioCacheService.isDownloading(track.uri);
                if (downloading) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * itemId -1 and unknown groups go to the superclass; every recognised group returns true even
     * when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first make sure system settings can be written, then ask for
                // storage permission; either step may finish asynchronously through
                // pendingRequestCode and pendingItemId.
                case 1:     // Use as ringtone
                    if (this.ringtoneMenuEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettingsPermission(1, itemId);
                        } else {
                            this.requestStoragePermission(1, itemId);
                        }
                    }
                    break;
                case 2:     // Use as notification sound
                    if (this.notificationMenuEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettingsPermission(2, itemId);
                        } else {
                            this.requestStoragePermission(2, itemId);
                        }
                    }
                    break;
                case 3:     // Use as alarm sound
                    if (this.alarmMenuEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettingsPermission(3, itemId);
                        } else {
                            this.requestStoragePermission(3, itemId);
                        }
                    }
                    break;
                case 4:     // Share
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                // Text comes from buildListeningText; when that is empty, a
                                // listening-to line naming the app is used instead.
                                String message = this.buildListeningText(track);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, ThemeUtils.getAppLabel(this, this.themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:     // Track information
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // dialog 3 reads it to choose and start the fetch.
                            this.pendingTrackInfoItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play: builds a play intent for this playlist and track and wraps it
                // in a PendingIntent that the cache service is given to fire once the download
                // completes.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // from matching each other and replacing each other's extras.
                            int requestCode = RequestCodeGenerator.next();
                            intent = new Intent(
                                    "com.fenvarix.afassi3.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            intent.putExtra("com.fenvarix.afassi3.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.fenvarix.afassi3.extra.PLAYER_TYPE", 1);
                            if (this.playlist != null) {
                                intent.putExtra("com.fenvarix.afassi3.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            intent.putExtra(
                                    "com.fenvarix.afassi3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio529522_PlaylistManager.getActionPrefix()
                            );
                            if (track.title != null && !track.title.isEmpty()) {
                                intent.putExtra("com.fenvarix.afassi3.extra.TITLE", track.title);
                            }
                            // The play intent also carries a pending load intent for the saved
                            // playlist file, along with the playlist id, the manager's action
                            // prefix and the title, so the play request holds what identifies and
                            // reloads this playlist.
                            Intent loadIntent = Audio529522_PlaylistManager.createLoadIntent(this, "Audio529522_playlist.json");
                            intent.putExtra(
                                    "com.fenvarix.afassi3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodeGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );
                            PendingIntent playPI = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0
                            );
                            // When no PendingIntent could be created, an error toast is shown and
                            // the download is not started.
                            if (playPI != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay extras starts the service instead.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadAudio(track.uri, false, true, playPI);
                                } else {
                                    intent = new Intent(
                                            "com.fenvarix.afassi3.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.fenvarix.afassi3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvarix.afassi3.extra.AUTOPLAY_INTENT", playPI);
                                    this.startService(intent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio529522");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri);
                            } else {
                                intent = new Intent(
                                        "com.fenvarix.afassi3.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenvarix.afassi3.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel download: acts only while the cache reports the track QUEUED or
                // DOWNLOADING, and sends FileDownloader a cancel with the current time and the
                // active cache file name.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            AudioCacheService service = this.audioCacheService;
                            String uri = track.uri;
                            // The cache map and a non-empty URI are both required; otherwise there
                            // is no status to look up.
                            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.fenvarix.afassi3.FileDownloader.action.CANCEL",
                                            null,
                                            service.getApplicationContext(),
                                            FileDownloader.class
                                    );
                                    cancelIntent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.fenvarix.afassi3.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.fenvarix.afassi3.extra.AUDIO_CACHE_FILENAME", service.currentCacheName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track and log the same analytics event as
                // a list tap.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio529522");
                    break;
                case 16:
                    // Pause and stop re-check that the item is the service's current track of this
                    // playlist, since the menu can be stale by the time an entry is picked.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.clientType = 1;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.clientType = 1;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Start again: for the service's current track, the live position and the saved
                // position are both cleared; for any other track only its saved position is reset,
                // which needs the cache service. The list is redrawn only when something was
                // reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean notifyAll = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.clientType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.clearPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSavedPosition(this.playlist.getItemKey(itemId), 0);
                            }
                            notifyAll = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSavedPosition(this.playlist.getItemKey(itemId), 0);
                            notifyAll = true;
                        }

                        // recyclerView is dereferenced without a check here, relying on onCreate
                        // having found it.
                        if (notifyAll) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete download: a bound cache service deletes directly; otherwise a DELETE
                // intent with the track URI starts the service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedAudio(track.uri);
                            } else {
                                intent = new Intent(
                                        "com.fenvarix.afassi3.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text from a track: the title with album, artist and year in brackets, then the
     * link, all wrapped in the listening_to string. Example: title Song, album A, year 1999, no
     * artist gives Song (A, 1999). Without a title, only the URI is used.
     */
    private String buildListeningText(AudioItem track) {
        String message = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String detailStr = track.title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only present parts are joined with commas, in album, artist, year order, so a
                // lone artist gives Song (Artist).
                if (hasAlbum || hasArtist || hasYear) {
                    detailStr = detailStr + " (";
                    if (hasAlbum) {
                        detailStr = detailStr + album;
                        if (hasArtist) {
                            detailStr = detailStr + ", " + artist;
                        }

                        if (hasYear) {
                            detailStr = detailStr + ", " + year;
                        }
                    } else if (hasArtist) {
                        detailStr = detailStr + artist;
                        if (hasYear) {
                            detailStr = detailStr + ", " + year;
                        }
                    } else if (hasYear) {
                        detailStr = detailStr + year;
                    }

                    detailStr = detailStr + ")";
                }

                // Only tracks that report a link get their URI appended, after a space.
                if (track.hasLink()) {
                    if (detailStr.length() > 0) {
                        detailStr = detailStr + " ";
                    }

                    detailStr = detailStr + track.uri;
                }

                message = detailStr;
            } else if (track.uri != null && track.uri.length() > 0) {
                // Without a title the URI alone is used. Either way the text is wrapped in the
                // listening_to string; with neither, the empty text is returned for the caller's
                // fallback.
                message = track.uri;
            }
        }

        // Empty text is returned unwrapped so callers can tell nothing was found and use their own
        // fallback.
        return message.length() > 0 ? this.getString(R.string.listening_to, message) : message;
    }

    /**
     * Removes the share and refresh items when they are not wanted and keeps refreshMenuItem in
     * step with the menu that was just inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always shown as an action, which keeps the share action on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If refresh progress was requested before the menu existed, it is started now that the
        // item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu with a flag set to true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ticks the repeat submenu entry that matches the current mode every time the menu opens; any
     * mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                }

                item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scrolls the list to the index stored under listIndex in this activity's private preferences,
     * or to the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, as with an empty list or no
     * row fully shown, is stored as 0.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex;
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }

    }

    /**
     * Managed dialogs: Activity creates each id once and reuses it until removeDialog, calling
     * onPrepareDialog before every show. Id 2 is the details dialog and id 3 the indeterminate
     * progress shown while details are fetched.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                {
                    // The inflated view is kept in a field so onPrepareDialog and
                    // onSaveInstanceState can reach its child views later.
                    this.trackInfoView = LayoutInflater
                            .from(this)
                            .inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    dialog = builder
                            .setView(
                                    this.trackInfoView
                            )
                            .setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dlg, int which) {
                                            // OK and cancel both clear the flag, so saved state
                                            // stops reporting the dialog as showing and
                                            // onPrepareDialog stops filling it.
                                            Audio529522.this.showingTrackInfo = false;
                                        }
                                    }
                            )
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dlg) {
                                            Audio529522.this.showingTrackInfo = false;
                                        }
                                    }
                            )
                            .create();
                }
                break;
            // Cancelling the progress dialog stops a running fetch and discards the dialog; with
            // no task running, cancelling only hides it.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (Audio529522.this.trackInfoTask != null) {
                            Audio529522.this.trackInfoTask.cancel(true);
                            Audio529522.this.trackInfoTask = null;
                            Audio529522.this.pendingTrackInfoItem = null;
                            Audio529522.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch that eventually
     * leads to showTrackInfo and dialog 2.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                // Each section shows its heading, divider and text when the text is non-empty, and
                // hides all three otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View infoLabel;
                    TextView infoText;
                    // An empty or null title shows the no-title text instead of a blank line.
                    if ((textView = this.trackInfoView.findViewById(R.id.title_text)) != null) {
                        textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                                ? this.trackInfoTitle
                                : this.getString(R.string.track_has_no_title));
                    }

                    infoLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = this.trackInfoView.findViewById(R.id.artist_line);
                    infoText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(this.trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoLabel = this.trackInfoView.findViewById(R.id.album_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.album_line);
                    infoText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(this.trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoLabel = this.trackInfoView.findViewById(R.id.year_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.year_line);
                    infoText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(this.trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(this.trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoLabel = this.trackInfoView.findViewById(R.id.description_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.description_line);
                    infoText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(this.trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view so it runs after layout;
                            // scrolling before the new text is measured would have no effect.
                            // Example: a restored offset of 240 puts the view back where it was
                            // before rotation.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio529522.this.trackInfoScrollY);
                                    }
                                });
                            }

                            // Returning here ends the case once the description section is shown;
                            // the path that hides that section returns just below.
                            return;
                        }
                    } else {
                        if (infoLabel != null) {
                            infoLabel.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;
            // Chooses the fetch by item kind: a live stream with a URI other than lastBadHtml uses
            // RemoteMetadataTask; any other live stream shows the dialog at once with empty stream
            // info; an asset uses AssetInfoTask; everything else uses MetadataLoadTask. Every
            // task's listener ends in showTrackInfo.
            case 3:
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            TrackInfoFetchTask.Listener listener = new TrackInfoFetchTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                    Audio529522.this.showTrackInfo(item, shoutcastInfo);
                                }
                            };
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // The empty shoutcast object makes showTrackInfo show only title and
                        // description, with no stream section.
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    this.pendingTrackInfoItem = item;
                    TrackInfoFetchTask.Listener listener = new TrackInfoFetchTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {
                            Audio529522.this.showTrackInfo(item, shoutcastInfo);
                        }
                    };
                    // Assets are read through a file descriptor from the app's asset folder,
                    // resolved with the playlist's folder.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(item.getAssetPath(this.playlist.folder))});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio529522.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    MetadataLoadTask task = new MetadataLoadTask(listener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // No pending item means there is nothing to fetch, so the progress dialog is
                // discarded; the removal is posted so it runs after the current showDialog call
                // has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio529522.this.removeDialog(3);
                        }
                    });
                }
        }
    }

    /**
     * True for any non-null value other than lastBadHtml; only live-stream details use it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * "phone" is the telephony service name. A missing manager also counts as a phone, so only a
     * device explicitly reporting no phone type is excluded.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        // Any telephony type, or no manager at all, counts as true here, which enables the
        // ringtone option.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Always true below Android M; from M on it reflects Settings.System.canWrite. Example: on API
     * 22 it is true without any prompt.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this) ? false : true;
    }

    /**
     * Resumes the set-as-sound flow after the system settings screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the permission is queried again, and the flow continues
        // only if both pending values survived, otherwise they are cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only fully writable storage counts here; read-only media, which CacheSyncTask accepts, is
     * rejected.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: writable storage, a playlist, a valid index, not a live stream, and for
     * ringtones a phone; the first failure shows its toast and nothing is sent. Passing all of
     * them starts SetRingtoneService with the item, its folder and the sound type.
     */
    private void setItemAsSound(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = (this.playlist.isValidIndex(itemId))
                    ? this.playlist.getItem(itemId)
                    : null;
            if (item != null) {
                // The type passed here is one of the three RingtoneManager types, so
                // getSoundTypeName never throws on this path.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!this.isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone is refused when the check above is false. Notification
                    // and alarm sounds are still allowed.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvarix.afassi3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvarix.afassi3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvarix.afassi3.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                // Only these three types are valid. Any other value throws, so callers must pass
                // one of these.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio529522_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the list, restores saved state, reads the launch intent, then obtains the playlist
     * either through the playlist manager or by building it from resources. Saved state is
     * restored before the playlist step because showingTrackInfo and pendingTrackInfoItem decide
     * the maximum cache age used when loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio529522_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeUtils.getDefaultColor(this);
        }

        boolean savedTrackInfo = false;
        // The keys must match those written in onSaveInstanceState; the scroll offset defaults to
        // 0 when absent.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                savedTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0
            );
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only the AutoPlayTrack extra is kept; -1 means the launch asked for no track.
        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // If the manager is already loading or expanding, for example across a recreation, no new
        // request is sent; only the refresh flags are settled, and the progress is shown when an
        // expansion is running.
        if (!Audio529522_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a cached playlist up to 24 hours old is accepted. While track info is
                // being shown or restored, 0 is passed instead.
                this.loadPlaylist((!this.showingTrackInfo && !savedTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                // Builds the playlist in place from four parallel resource arrays and hands it
                // straight to the adapter.
                AudioItem.AudioItemBuilder trackBuilder;

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio529522/playlist_0";
                builder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
                Resources res = this.getResources();
                String[] trackFiles = res.getStringArray(R.array.Audio529522_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio529522_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio529522_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio529522_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
                fillItems: {
                    // Items are created only when all four arrays exist and have equal length.
                    // Example: three files with two titles gives no items at all, though the
                    // builder is still marked finished with a timestamp.
                    if (trackFiles != null
                            && trackTitles != null
                            && trackDescriptions != null
                            && trackTypes != null
                            && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length
                    ) {
                        builder.items = new ArrayList<>(trackFiles.length);

                        for (int i = 0, count = trackFiles.length; i < count; ++i) {
                            // A cancelled builder leaves the labelled block early, skipping the
                            // timestamp and the FINISHED state.
                            if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break fillItems;
                            }
                            String filename = trackFiles[i];
                            // valueOf throws IllegalArgumentException for a type string that names
                            // no AudioItemType constant, so the types array must hold exact
                            // constant names.
                            AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                            trackBuilder = new AudioItem.AudioItemBuilder();
                            trackBuilder.file = filename;
                            trackBuilder.title = trackTitles[i];
                            trackBuilder.description = trackDescriptions[i];
                            trackBuilder.type = type;
                            AudioItem item = trackBuilder.build();
                            builder.items.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuilderState.FINISHED;
                }

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // Key and id match the shell playlist built in expandPlaylist, so locally built
                // and expanded playlists carry the same identity fields.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the expandable flag; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio529522_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into contentAdLayout, and onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
        // Records the rotation at creation; onPause compares against it.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio529522.parentChecker.isReachable(this, "material");
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean startLater = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears any deferred request, so a menu created later does not start the progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the three receivers. Each registration is
     * guarded by a null field that onStop clears, so every start-stop pair registers each receiver
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read fresh each start so a preference change made elsewhere applies on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted stops a second bind while the first is still pending; both flags are
        // reset in onStop.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent(
                    "com.fenvarix.afassi3.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class
            );
            // The player is bound with the soundboard service's START action and player type 1.
            intent.putExtra("com.fenvarix.afassi3.extra.PLAYER_TYPE", 1);
            // Binding also creates the service if it is not running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding is independent of the player binding; its connection switches caches
        // and starts the sync.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.afassi3.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvarix.afassi3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvarix.afassi3.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvarix.afassi3.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvarix.afassi3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.afassi3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvarix.afassi3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * After returning from the background, an expandable playlist is refreshed by the manager's
     * stored status: EXPANDED triggers a new expansion, SAVED a reload that accepts a file up to
     * one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio529522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stops playback when the screen pauses without a rotation change. Example: created at
     * rotation 0 and paused at rotation 0, the stop action is sent; paused at rotation 1, playback
     * continues through recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause so restoreScrollPosition can return to it.
        this.saveScrollPosition();
        // Reset so that a later leave or destroy is not mistaken for a configuration change.
        this.configurationRetained = false;
    }

    /**
     * Writes every field onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is under way, which lets onCreate tell
        // that a fetch was interrupted.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while it is showing;
        // otherwise the key is absent and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs only when the activity is being recreated for a configuration change, which tells
     * onDestroy not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the user leaves on their own, for example with the home button; playback stops
     * then unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configurationRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

    }

    /**
     * Saves an unsaved expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters all three receivers and drops view references. Clearing the bound flags and
     * fields lets the next onStart bind and register again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A SAVED status from the manager means the file is current, so no save is requested.
        if (this.playlistExpandable && Audio529522_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceStarted is cleared with the bound flag so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped so lookups after a restart find the current views.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * running details fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.configurationRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no color was found, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Handles toolbar actions; anything not handled here falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String msg;
                String title;

                msg = "";

                // Share from the toolbar prefers the service's now-playing text, ignoring the
                // no-track placeholder, and appends the current item's link. With no track in the
                // service it uses the playlist's current item, and with nothing at all a
                // listening-to line naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }

                // Same fallback as the context-menu share.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeUtils.getAppLabel(this, themeColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle entries are left unhandled here and reach the superclass.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            // Saves the scroll position before expanding, since refreshPlaylistAdapter restores it
            // once the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio529522");
                break;
            default:
                handled = false;
        }

        // Unhandled items go to the superclass; handled ones return true without calling it.
        return (handled) || super.onOptionsItemSelected(item);
    }

    /**
     * Selects a track locally, then plays it through the service when both the track and the
     * service are available. Without the service only the local index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The local index is set even when playback cannot start, so the list selection
            // follows the tap.
            this.playlist.setCurrentIndex(position);
        }

        // The track is read through the adapter, so the adapter must be a TrackListAdapter for
        // this cast.
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.clientType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvarix.afassi3.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropped so the next status update looks the title view up again.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and
            // playerConnection finishes the setup when it connects.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's
     * current track selected when the playlists differ.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing until both the service and a new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                boolean same;
                // Unless this screen already shares the service's instance, the two playlists are
                // compared field by field to decide whether the service is playing exactly this
                // screen's playlist.
                if (current != servicePlaylist) {
                    same = current != null
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.position, current.position)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.key, current.key);
                } else {
                    same = true;
                }
                // When they differ, the new playlist is handed over only if it counts as the same
                // playlist as the service's; otherwise the service keeps its own and the method
                // returns.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current track is located in the new playlist, first by item
                    // equality, then by case-insensitive URI. Example: a current URI that differs
                    // only in letter case from item 3 of the new list makes 3 the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, when the track is not found, fails isValidIndex and leaves
                    // the new playlist's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playlist state is copied over so the replacement continues in the
                // same state.
                newPlaylist.state = this.audioService.getPlaylistState();
            }
            // Reached after realignment or when the playlists were equal; the service always ends
            // up holding the new playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.clientType = 1;
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent is sent;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvarix.afassi3.Audio529522.PlaylistManager.action.SAVE",
                null,
                this,
                Audio529522_PlaylistManager.class
        );
        intent.putExtra("com.fenvarix.afassi3.PlaylistManager.extra.FILENAME", "Audio529522_playlist.json");
        Audio529522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age is passed through to the manager; PlaylistManagerReceiver handles the loaded
     * and not-loaded broadcasts registered for in onStart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.fenvarix.afassi3.Audio529522.PlaylistManager.action.LOAD",
                null,
                this,
                Audio529522_PlaylistManager.class
        );
        intent.putExtra("com.fenvarix.afassi3.PlaylistManager.extra.FILENAME", "Audio529522_playlist.json");
        intent.putExtra("com.fenvarix.afassi3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restarts
     * the cache sync, restores the scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new TrackListAdapter(
                                this,
                                this,
                                this,    // Context menu
                                this.playlist
                        )
                );
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.startCacheSync();
            this.restoreScrollPosition();
            // Autoplay needs both a playlist and the service; otherwise the request stays pending
            // for playerConnection.
            if (this.playlist != null && this.audioService != null) {
                boolean forCurrentPlaylist;
                if (this.autoPlayTrackIndex >= 0) {
                    forCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist. A pause on this same playlist is
                    // left as it is.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !forCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                } else {
                    // Without an index and without autoPlayFirst there is nothing to start, and
                    // autoPlayFirst keeps its false value.
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    forCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !forCurrentPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }
        }

    }


    /**
     * Asks the manager to expand the playlist from the four track resource arrays and save the
     * result, after handing it a shell playlist with this screen's key, id and modes. The refresh
     * progress shows until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.fenvarix.afassi3.Audio529522.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio529522_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio529522/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio529522_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids rather than array contents are sent; the manager reads the arrays itself.
        expandIntent.putExtra(
                "com.fenvarix.afassi3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529522_track_files
        );
        expandIntent.putExtra(
                "com.fenvarix.afassi3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529522_track_titles
        );
        expandIntent.putExtra(
                "com.fenvarix.afassi3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529522_track_descriptions
        );
        expandIntent.putExtra(
                "com.fenvarix.afassi3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529522_track_types
        );
        expandIntent.putExtra(
                "com.fenvarix.afassi3.PlaylistManager.extra.FILENAME",
                "Audio529522_playlist.json"
        );
        // The manager is asked to save after expanding, so the next launch can load the file
        // instead of expanding again.
        expandIntent.putExtra(
                "com.fenvarix.afassi3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvarix.afassi3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvarix.afassi3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this screen's
     * playlist, keeps the current repeat and shuffle modes, is synced with the service and shown.
     * A failed load falls back to expanding, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoPlay = false;
            String action = intent.getAction();
            if ("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is flagged for hand-off when it holds no playlist or holds this same
                // one; this is decided before the playlist is replaced, against the old one.
                if (Audio529522.this.audioService != null
                        && (Audio529522.this.audioService.getPlaylist() == null
                        || Audio529522.this.audioService.getPlaylist().isSamePlaylist(Audio529522.this.playlist))
                ) {
                    autoPlay = true;
                }

                // The modes are read before the replacement, so the new playlist inherits the
                // modes in use now rather than the ones stored in the file.
                Playlist.RepeatMode repeatMode = Audio529522.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio529522.this.getShuffleMode();
                Playlist newPlaylist = Audio529522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio529522.this.playlist = newPlaylist;
                    Audio529522.this.playlist.repeatMode = repeatMode;
                    Audio529522.this.playlist.shuffleMode = shuffleMode;
                    Audio529522.this.syncPlaylistWithService(Audio529522.this.playlist);
                    Audio529522.this.refreshPlaylistAdapter();
                    // A loaded playlist is saved again right after it is applied; the expanded
                    // branch skips this because the expansion was already asked to save.
                    Audio529522.this.savePlaylist();
                    // The hand-off repeats what syncPlaylistWithService may already have done,
                    // pushing this playlist regardless of its comparison.
                    if (autoPlay) {
                        Audio529522.this.audioService.setPlaylist(Audio529522.this.playlist);
                        Audio529522.this.audioService.clientType = 1;
                    }
                }
            } else if ("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file falls back to a fresh expansion.
                Audio529522.this.expandPlaylist();
            } else if ("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio529522.this.audioService != null
                        && (Audio529522.this.audioService.getPlaylist() == null
                        || Audio529522.this.audioService.getPlaylist().isSamePlaylist(Audio529522.this.playlist))
                ) {
                    autoPlay = true;
                }

                Playlist.RepeatMode repeatMode = Audio529522.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio529522.this.getShuffleMode();
                Playlist newPlaylist = Audio529522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio529522.this.playlist = newPlaylist;
                    Audio529522.this.playlist.repeatMode = repeatMode;
                    Audio529522.this.playlist.shuffleMode = shuffleMode;
                    Audio529522.this.syncPlaylistWithService(Audio529522.this.playlist);
                    Audio529522.this.refreshPlaylistAdapter();
                    if (autoPlay) {
                        Audio529522.this.audioService.setPlaylist(Audio529522.this.playlist);
                        Audio529522.this.audioService.clientType = 1;
                    }
                }

                // The progress hides whether or not the manager supplied a playlist.
                Audio529522.this.hideRefreshAction();
            } else if (!"com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only the ERROR_EXPANDING status acts; valueOf throws for a status string that
                // names no PlaylistStatus constant.
                if ("com.fenvarix.afassi3.Audio529522.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.fenvarix.afassi3.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                Audio529522.this.hideRefreshAction();
                                break;
                            default:
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to this screen, but only while the service holds this screen's
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio529522.this.isPlayingPlaylist()) {
                return;
            }
            // A state change redraws every row so play and pause markers follow the service.
            if ("com.fenvarix.afassi3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fenvarix.afassi3.extra.STATE");
                intent.getIntExtra("com.fenvarix.afassi3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio529522.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvarix.afassi3.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek bar and time text follow the service's reported position; without a seek
                // bar nothing is updated.
                if (Audio529522.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvarix.afassi3.extra.SEEK_POSITION", 0);
                    Audio529522.this.seekBar.setProgress(position);
                    Audio529522.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (!"com.fenvarix.afassi3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Among the remaining actions only ERROR acts, showing its message in the title
                // view when one is supplied.
                if (!"com.fenvarix.afassi3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.fenvarix.afassi3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.fenvarix.afassi3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio529522.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }
}
