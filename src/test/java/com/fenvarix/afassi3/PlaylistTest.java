/*
 * Checks the playlist path under Robolectric: the screen opening through TestSupport,
 * Audio529522_PlaylistManager turning LOAD, EXPAND, SAVE and CANCEL intents into local broadcasts
 * and a stored PlaylistStatus, the screen's prev, next and refresh controls, and Playlist's index
 * movement by repeat mode. Each test first clears the static current playlist and builds a new
 * TestSupport, which replaces the local broadcast manager, then records the manager's five
 * broadcast actions, so assertions read broadcasts in the order they were sent. Each
 * onHandleIntent call is followed by settle() so that anything it posted or started has run before
 * the list is read.
 */
package com.fenvarix.afassi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are this prefix plus "broadcast.X" or "action.X"; TestSupport.names keeps only the
     * part after the last dot, so a PLAYLIST_SAVED broadcast reads as "PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.fenvarix.afassi3.Audio529522.PlaylistManager.";
    private TestSupport host;
    /**
     * Filled by the receiver that record registers; tests clear it before a later step so that
     * indexes and string comparisons cover only that step's broadcasts.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is held in a static field, so it is cleared before each test to
        // start with no playlist in memory.
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        host = new TestSupport();
        // Registering before any screen opens means the broadcasts sent during the screen's first
        // load are kept too.
        broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private List<String> actions() {
        return TestSupport.names(broadcasts);
    }

    /**
     * Reads titles from the recycler's adapter, not from laid-out rows, so no measure or layout
     * pass is needed and every item is seen.
     */
    private static List<String> titles(Audio529522 screen) {
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void freshInstallExpandsAndSavesThenNextStartLoadsTheFile() {
        // With no saved file the first LOAD fails, so the expected order is NOT_LOADED, then
        // EXPANDED with the three bundled tones, then SAVED to Audio529522_playlist.json.
        ActivityController<Audio529522> controller = host.openScreen();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", actions().toString());
        assertEquals("[Low tone, Middle tone, High tone]", titles(controller.get()).toString());
        assertEquals(PlaylistStatus.SAVED, Audio529522_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio529522_playlist.json").exists());
        // Destroying the screen and settling runs anything it left pending before the second
        // start.
        controller.pause().stop().destroy();
        host.settle();

        broadcasts.clear();
        // Clearing the static playlist makes the second start read the file written by the first
        // instead of reusing the object in memory.
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        Audio529522 screen = host.openScreen().get();
        // A first broadcast of PLAYLIST_LOADED and no expansion show the saved file was used.
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertFalse(actions().contains("PLAYLIST_EXPANDED"));
        assertEquals("[Low tone, Middle tone, High tone]", titles(screen).toString());
    }

    @Test
    public void refreshExpandsAgainWithSpinner() {
        Audio529522 screen = host.openScreen().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Cleared after opening so only the refresh's own broadcasts are compared.
        broadcasts.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while its work waits in host.asyncWork,
        // and collapses only once settle() has run it.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", actions().toString());
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void prevAndNextMoveTheRowWhenThePlayerIsOnAnotherPlaylist() {
        Audio529522 screen = host.openScreen().get();
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        // host.service returns the same SoundboardService instance whose binder TestSupport's
        // constructor gave to the screen, so the screen sees this other playlist.
        host.service(SoundboardService.class).setPlaylist(other);
        Playlist playlist = Audio529522_PlaylistManager.getCurrentPlaylist();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, playlist.getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, playlist.getCurrentIndex());
        // asyncWork is emptied only by settle(), so any task queued by the clicks would still be
        // listed here; an empty list and no started service show the clicks touched neither.
        assertTrue(host.asyncWork.isEmpty() && shadowOf(host.app).getNextStartedService() == null);
    }

    /**
     * The extra is put even when fileName is null, as the CANCEL request below does.
     */
    private Intent request(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio529522_PlaylistManager.class);
        intent.putExtra(Audio529522_PlaylistManager.extraFileName, fileName);
        return intent;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio529522_PlaylistManager.extraStatus);
    }

    /**
     * One manager instance is walked through eight requests, each adding one broadcast, so
     * broadcasts.get(n) is step n: 0 missing file, 1 expand, 2 save, 3 load, 4 stale load, 5 empty
     * name, 6 bad JSON, 7 cancelled load.
     */
    @Test
    public void managerIntents() throws Exception {
        // Built directly rather than through TestSupport, so onHandleIntent runs on the test
        // thread, one request at a time.
        Audio529522_PlaylistManager manager = Robolectric.buildService(Audio529522_PlaylistManager.class).create().get();
        manager.onHandleIntent(request("LOAD", "list.json"));
        host.settle();
        assertEquals("NOT_FOUND", status(broadcasts.get(0)));
        assertEquals("[PLAYLIST_NOT_LOADED]", actions().toString());

        manager.onHandleIntent(request("EXPAND", "list.json"));
        host.settle();
        assertEquals("ERROR_EXPANDING", status(broadcasts.get(1)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio529522_PlaylistManager.readStatus(host.app));

        Playlist saved = new Playlist.PlaylistBuilder("id", "Title").addTracks(new String[]{"a.wav", "http://127.0.0.1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"ASSET", "REMOTE_FILE"}).build();
        // An hour old (3,600,000 ms), so the later LOAD with a maximum age of 60,000 ms finds it
        // STALE; the exact value also shows the timestamp round-trips through the file.
        saved.timestamp = System.currentTimeMillis() - 3600000L;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 1 and ALL_TRACKS are set before saving so the load below can show both are
        // restored.
        saved.setCurrentIndex(1);
        Audio529522_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(request("SAVE", "list.json"));
        host.settle();
        assertEquals("PLAYLIST_SAVED", actions().get(2));
        assertEquals(PlaylistStatus.SAVED, Audio529522_PlaylistManager.readStatus(host.app));

        // Cleared so the next LOAD must build the playlist from list.json.
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(request("LOAD", "list.json"));
        host.settle();
        assertEquals("PLAYLIST_LOADED", actions().get(3));
        // After a successful load the stored status reads FRESH, no longer SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio529522_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio529522_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertTrue(loaded.isSamePlaylist(saved));

        Intent stale = request("LOAD", "list.json");
        stale.putExtra(Audio529522_PlaylistManager.extraMaxAgeMillisecs, 60000L);
        manager.onHandleIntent(stale);
        host.settle();
        assertEquals("STALE", status(broadcasts.get(4)));

        // An empty file name gives an ERROR broadcast with ERROR_LOADING, unlike the missing file
        // at step 0, which gave PLAYLIST_NOT_LOADED with NOT_FOUND.
        manager.onHandleIntent(request("LOAD", ""));
        host.settle();
        assertEquals("ERROR", actions().get(5));
        assertEquals("ERROR_LOADING", status(broadcasts.get(5)));

        // Unparseable text is written under the app's private files, where the LOAD for bad.json
        // reads it.
        FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(request("LOAD", "bad.json"));
        host.settle();
        assertEquals("ERROR_LOADING", status(broadcasts.get(6)));

        // CANCEL is delivered through onStartCommand with start id 1 rather than handled like the
        // others; the LOAD that follows then ends as CANCELLED_LOADING, and that status is stored
        // as well.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(request("LOAD", "list.json"));
        host.settle();
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(7)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio529522_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void playlistMovesAndWrapsByRepeatMode() {
        // The four arrays give each item's key, title, description and type, one entry per track;
        // the repeat mode is left at its default.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "Title").addTracks(new String[]{"a", "b"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"ASSET", "LIVE_STREAM"}).build();
        // Asking past the end gives null rather than an exception.
        assertNull(playlist.getItem(2));
        assertFalse(playlist.isSamePlaylist(null));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(1);
        // At the last index with the default repeat mode a track end does not advance, and the
        // index stays at 1.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS a track end at the last index wraps to 0, and previous() from 0 wraps
        // back to 1, the last of two items.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        // An item's key is the string from the first array passed to addTracks.
        assertEquals("b", playlist.getItemKey(1));
    }
}
