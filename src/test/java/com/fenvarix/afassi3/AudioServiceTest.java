/*
 * Robolectric tests of playback on the Audio529522 screen through SoundboardService. setUp opens
 * the screen on its playlist of Low, Middle and High tone and records the player's broadcasts. The
 * tests drive playback as a user would, through row taps, transport buttons, option and context
 * menus, or by intents. They then check the player's state, position and now-playing text, row
 * colours, toasts and share text. ShadowMediaPlayer gives every track 1000 ms, and time moves only
 * when play() idles the main looper.
 */
package com.fenvarix.afassi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.fenvarix.afassi3.broadcast.";
    private TestSupport host;
    private ActivityController<Audio529522> controller;
    private Audio529522 screen;
    private SoundboardService player;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static and shared across tests, so it is cleared before the
        // screen is opened again.
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new TestSupport();
        broadcasts = host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
        controller = host.openScreen();
        screen = controller.get();
        player = host.service(SoundboardService.class);
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out, so a 1080x1920 layout
     * is forced first. The child index matches the track index while every row fits without
     * scrolling.
     */
    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void contextItem(int group, int track) {
        // The track index is passed as the item id and the entry as the group id.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.settle();
    }

    /** Lets the playing track run for ms milliseconds. */
    private void play(long ms) {
        // Idling the main looper moves the media player's clock, so a track reaches its end once
        // 1000 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    /**
     * Gives one string for asserts: the track's text while playing, otherwise the playlist state
     * name, such as STOPPED.
     */
    private String playing() {
        return player.isPlaying() ? player.getNowPlayingText() : player.getPlaylistState().name();
    }

    private String share() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // Returns the EXTRA_TEXT of the activity that the share item starts.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() {
        row(1).performClick();
        host.settle();
        assertEquals("Middle tone", playing());
        assertFalse(player.isStreaming());
        // The last broadcast must be STATE_CHANGED carrying PLAYING, after any track and position
        // broadcasts.
        Intent state = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "STATE_CHANGED", state.getAction());
        assertEquals("PLAYING", state.getStringExtra("com.fenvarix.afassi3.extra.STATE"));
        // Reading row(1) again lays the list out anew, so its background reflects the rebind after
        // playback began.
        assertEquals(ContextCompat.getColor(screen, R.color.track_playing), ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(1, Audio529522_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void transportButtons() {
        // With no track chosen, play starts the first one.
        click(R.id.play);
        assertEquals("Low tone", playing());
        play(300);
        click(R.id.pause);
        assertTrue(player.isPaused());
        int position = player.getPosition();
        assertTrue(position >= 300);
        // Resuming must continue from the paused position, not restart, so the position can only
        // be equal or larger.
        click(R.id.play);
        assertEquals("Low tone", playing());
        assertTrue(player.getPosition() >= position);
        click(R.id.next);
        assertEquals("Middle tone", playing());
        click(R.id.prev);
        assertEquals("Low tone", playing());
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Once stopped, the player reports position -1.
        assertEquals(-1, player.getPosition());
    }

    @Test
    public void repeatCyclesIsKeptAndRulesTheTrackEnd() {
        // Repeat cycles from off to single, then to all. After the screen is recreated, the next
        // click gives off, so the mode was kept across the restart.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        host.settle();
        controller = host.openScreen();
        screen = controller.get();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // With single repeat, High tone plays again after its 1000 ms. With all, the last track
        // wraps to Low tone. With off, the end of the last track stops the player.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        row(2).performClick();
        host.settle();
        play(1000);
        assertEquals("High tone", playing());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        play(1000);
        assertEquals("Low tone", playing());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        play(1000);
        assertEquals("STOPPED", playing());
    }

    @Test
    public void shareNamesThePlayingTrackOrTheApp() {
        // Before anything plays, the share text names the app instead of a track.
        assertEquals("Listening to Soundboard", share());
        row(0).performClick();
        host.settle();
        assertEquals("Listening to Low tone", share());
    }

    @Test
    public void stopMenuAndLeavingTheScreenStopTheSound() {
        row(0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        row(0).performClick();
        host.settle();
        // Both pausing the activity and the user leaving the screen stop the sound.
        controller.pause();
        host.settle();
        assertTrue(player.isStopped());

        controller.resume();
        row(0).performClick();
        host.settle();
        assertTrue(player.isPlaying());
        controller.userLeaving();
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void aMissingSoundGivesAnErrorOnTheScreen() {
        // Pointing track 0 at a file that does not exist must give an ERROR broadcast, an error
        // title on screen and a stopped player.
        Audio529522_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
        row(0).performClick();
        host.settle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to play Low tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(player.isStopped());
    }

    @Test
    public void contextMenuActsOnItsRow() {
        // The asserts after each pick show its effect. The second pick targets track 1 while track
        // 2 plays, and playback goes on.
        contextItem(14, 2);
        assertEquals("High tone", playing());
        play(300);
        contextItem(16, 1);
        assertTrue(player.isPlaying());
        // Index 7 is past the three tracks, yet the player keeps High tone at its position of at
        // least 300 ms rather than restarting.
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, SoundboardService.class)
                .putExtra("com.fenvarix.afassi3.extra.TRACK_INDEX", 7));
        host.settle();
        assertEquals("High tone", playing());
        assertTrue(player.getPosition() >= 300);
        contextItem(16, 2);
        assertTrue(player.isPaused());
        broadcasts.clear();
        contextItem(18, 2);
        assertEquals(0, player.getPosition());
        // The seek is also broadcast, with SEEK_POSITION 0 as its extra.
        assertEquals(0, broadcasts.get(0).getIntExtra("com.fenvarix.afassi3.extra.SEEK_POSITION", -1));
        contextItem(17, 2);
        assertTrue(player.isStopped());
    }

    /** Sends the play request of the screen's "download and play" entry, built as the screen builds it. */
    private void downloadAndPlay(int track) throws Exception {
        // Builds the play request for the plain AudioService the way the screen's entry does,
        // including a PendingIntent that loads the playlist from Audio529522_playlist.json, then
        // sends it through a PendingIntent too.
        Intent intent = new Intent("com.fenvarix.afassi3.audio.action.PLAY", null, screen, AudioService.class);
        intent.putExtra("com.fenvarix.afassi3.extra.TRACK_INDEX", track);
        intent.putExtra("com.fenvarix.afassi3.extra.PLAYER_TYPE", 1);
        intent.putExtra("com.fenvarix.afassi3.extra.PLAYLIST_ID", Audio529522.class.getName());
        intent.putExtra("com.fenvarix.afassi3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, RequestCodeGenerator.next(),
                Audio529522_PlaylistManager.createLoadIntent(screen, "Audio529522_playlist.json"), 0));
        PendingIntent.getService(screen, RequestCodeGenerator.next(), intent, 0).send();
        host.settle();
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistTheServiceDoesNotHold() throws Exception {
        downloadAndPlay(1);
        AudioService service = host.service(AudioService.class);
        assertEquals("Middle tone", service.isPlaying() ? service.getNowPlayingText() : null);
        // The service held no playlist, so it took the one named by PLAYLIST_ID through the load
        // intent.
        assertEquals(Audio529522.class.getName(), service.getPlaylist().id);

        // On another playlist and with no saved file, the load fails, the screen expands the
        // playlist again, and the service plays the expanded copy.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        assertTrue(host.app.deleteFile("Audio529522_playlist.json"));
        downloadAndPlay(2);
        assertEquals("High tone", service.isPlaying() ? service.getNowPlayingText() : null);
        // A size of 3 shows the service now holds the screen's full playlist and not the empty
        // "other" one.
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void aRemoteTrackStreamsUnlessTheCacheHoldsItsFile() throws Exception {
        AudioItem item = Audio529522_PlaylistManager.getCurrentPlaylist().getItem(0);
        // As a remote track with no cache entry, track 0 is streamed.
        item.type = AudioItem.AudioItemType.REMOTE_FILE;
        item.uri = "http://127.0.0.1/low.wav";
        row(0).performClick();
        host.settle();
        assertEquals("Low tone", playing());
        assertTrue(player.isStreaming());

        File file = new File(host.app.getCacheDir(), "low.wav");
        // The empty file is enough, because ShadowMediaPlayer takes the duration from its
        // provider, not from the file.
        assertTrue(file.createNewFile());
        // Changes made through the map that getCache returns affect the next play without a save;
        // once the URI has a pinned path, the player plays that file locally.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setPath(item.uri, file.getPath());
        cache.setPinned(item.uri, true);
        row(0).performClick();
        host.settle();
        assertEquals("Low tone", playing());
        assertFalse(player.isStreaming());
    }
}
