package com.fenvarix.afassi3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled sound from the assets, a track the
 * audio cache holds from its file, anything else streamed from its URI. The player's state and
 * current track are kept in the playlist and reported by local broadcast.
 */
public class AudioService extends Service {
    private static final String EXTRA_TRACK_INDEX = "com.fenvarix.afassi3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fenvarix.afassi3.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvarix.afassi3.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvarix.afassi3.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The service that sent a playlist load intent and waits for that playlist. Only read and
     * written on the main thread.
     */
    private static AudioService waitingService;

    private final String actionPrefix;
    public int clientType;
    private Playlist playlist;
    private MediaPlayer player;
    private Playlist.PlayState state = Playlist.PlayState.STOPPED;
    private boolean autoPlay;
    private boolean streaming;
    private int playerType;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    public AudioService() {
        this("com.fenvarix.afassi3.audio.action.");
    }

    /**
     * @param actionPrefix the prefix of this service's intent actions, ending with a dot
     */
    protected AudioService(String actionPrefix) {
        this.actionPrefix = actionPrefix;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for a playlist this service does not hold waits until the playlist
            // manager has loaded it (see onPlaylistLoaded).
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                waitingService = this;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // No load comes: the request stays waiting, as without a load intent.
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == Playlist.PlayState.PLAYING) {
                player.pause();
                setState(Playlist.PlayState.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (waitingService == this) {
            waitingService = null;
        }
        release();
        setState(Playlist.PlayState.STOPPED);
        super.onDestroy();
    }

    /**
     * Called by the playlist manager on its worker thread with each playlist it loads.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with each playlist it expands.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Plays the waiting service's track once the playlist it asked for arrives. The service plays a
     * copy: the screen holds the manager's playlist too and moves its index by its own player.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    waitingService = null;
                    service.setPlaylist(new Playlist(new Playlist.PlaylistLoader(playlist), service));
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Plays the track at index (the current one, or the first, when index is -1); the paused
     * current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == Playlist.PlayState.PAUSED && playlist.isCurrentIndex(index)) {
            player.start();
            setState(Playlist.PlayState.PLAYING);
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        send(newBroadcast("TRACK_CHANGED"));
        send(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(Playlist.PlayState.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(item);
                return true;
            }
        });
        try {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                player.setDataSource(cache.getPath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(Playlist.PlayState.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * Repeats the track under ONE_TRACK; goes on to the next one when the playlist repeats all
     * tracks or auto-play is on (to the end only, without repeat); stops otherwise.
     */
    private void onTrackEnded() {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if ((playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || autoPlay)
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        release();
        setState(Playlist.PlayState.STOPPED);
        stopSelf();
    }

    private void fail(AudioItem item) {
        release();
        setState(Playlist.PlayState.STOPPED);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra("com.fenvarix.afassi3.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title));
        send(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(Playlist.PlayState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.fenvarix.afassi3.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent("com.fenvarix.afassi3.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist as it is; the player goes on with its track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The play position in milliseconds, -1 when none is known.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves the current track back to its start.
     */
    public void clearPosition() {
        if (isPlaying() || isPaused()) {
            player.seekTo(0);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("com.fenvarix.afassi3.extra.SEEK_POSITION", 0);
            send(intent);
        }
    }

    public boolean isPlaying() {
        return state == Playlist.PlayState.PLAYING;
    }

    public boolean isPaused() {
        return state == Playlist.PlayState.PAUSED;
    }

    public boolean isStopped() {
        return state == Playlist.PlayState.STOPPED;
    }

    /**
     * True when the current track comes from its URI rather than from the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    public Playlist.PlayState getPlaylistState() {
        return state;
    }

    public String getPlayAction() {
        return actionPrefix + "PLAY";
    }

    public String getPauseAction() {
        return actionPrefix + "PAUSE";
    }

    public String getStopAction() {
        return actionPrefix + "STOP";
    }

    public String getPrevAction() {
        return actionPrefix + "PREV";
    }

    public String getNextAction() {
        return actionPrefix + "NEXT";
    }
}
