/*
 * Tests the track information dialog reached through context menu group 6: a ProgressDialog shows
 * while TrackInfoFetchTask waits in TestSupport's queued AsyncTask work, then managed dialog 2
 * shows the track's fields and hides those with no value. For live streams the task asks a local
 * HttpServer for its Shoutcast 7.html page, and the server counts requests so a cancelled fetch
 * can be shown to have made none. The tests cover a bundled sound, a reachable and an unreachable
 * stream, cancelling the progress dialog, and recreating the activity while the dialog is open.
 */
package com.fenvarix.afassi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform line separator, so expected texts are built
     * with it.
     */
    private static final String BR = System.getProperty("line.separator");
    private TestSupport host;
    private HttpServer server;
    /**
     * Atomic because the server's handler runs on its own thread while the test reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        host = new TestSupport();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A Shoutcast server that answers 7.html only to a browser. Returns a stream URI on it. */
    private String startServer() throws IOException {
        // Port 0 lets the system pick a free port; the returned URI uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Any other agent, or any path but /7.html, gets the "Not found" body.
            boolean browser = agent != null && agent.startsWith("Mozilla/");
            byte[] body = ("/7.html".equals(exchange.getRequestURI().getPath()) && browser)
                    ? "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>".getBytes("UTF-8")
                    : "Not found".getBytes("UTF-8");
            // The status is chosen by body length: "Not found" is exactly 9 bytes and gets 404,
            // while the longer status page gets 200.
            exchange.sendResponseHeaders(body.length > 9 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Appends a live stream to the current playlist and returns its index, size() - 1.
     */
    private static int addStream(String uri) {
        AudioItem item = new AudioItem();
        item.title = "Radio";
        item.description = "Live radio";
        item.uri = uri;
        item.type = AudioItem.AudioItemType.LIVE_STREAM;
        Playlist playlist = Audio529522_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    /** Picks "Track information" in the track's context menu. */
    private static void showInfo(Audio529522 screen, int index) {
        // The item id is the track index; group 6 is the track information entry.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * GONE, not just empty text, is required for each view.
     */
    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void bundledSoundShowsProgressThenTitleAndDescriptionOnly() {
        Audio529522 screen = host.openScreen().get();
        showInfo(screen, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Settling runs the queued fetch, which replaces the progress dialog with the info dialog;
        // no managed dialog with id 3 is ever made.
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(progress, info);
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Middle tone", text(info, R.id.title_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
        assertHidden(info, R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text);
    }

    @Test
    public void liveStreamShowsShoutcastStatusUnlessServerIsUnreachable() throws IOException {
        Audio529522 screen = host.openScreen().get();
        int index = addStream(startServer());
        showInfo(screen, index);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The stream title, a blank line, then the status line's song field; in
        // "12,1,30,100,9,128,Artist - Song, live" the text after the sixth comma is kept whole,
        // its own comma included.
        assertEquals("Radio" + BR + BR + "Artist - Song, live", text(info, R.id.title_text));
        // The rest of the same line maps as 12 listeners, 30 peak, 100 max, 9 unique and 128 kbps,
        // with the 1 shown as online.
        assertEquals("Server is online" + BR + "Listeners: 12 (9 unique)" + BR + "Peak listeners: 30" + BR
                + "Max listeners: 100" + BR + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Live radio", text(info, R.id.description_text));

        info.dismiss();
        // Android prepares a managed dialog each time it is shown; Robolectric only when it makes
        // one: drop it so that the next showDialog(2) prepares it again.
        screen.removeDialog(2);
        // With the server stopped the stream is unreachable: the dialog still opens, but only
        // title and description remain and every Shoutcast view is hidden.
        server.stop(0);
        server = null;
        showInfo(screen, index);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Live radio", text(info, R.id.description_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void cancellingProgressStopsTheFetchAndOpensNoDialog() throws IOException {
        Audio529522 screen = host.openScreen().get();
        showInfo(screen, addStream(startServer()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Kept to check after cancelling, since the screen's field may change.
        TrackInfoFetchTask task = screen.trackInfoTask;

        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        // Queued work runs only in settle(), so a cancel before settling means the fetch never
        // reached the server.
        assertEquals(0, requests.get());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        // The screen no longer marks the info dialog as showing, and no dialog replaced the
        // progress one.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void dialogTextsSurviveRecreation() throws IOException {
        ActivityController<Audio529522> controller = host.openScreen();
        showInfo(controller.get(), addStream(startServer()));
        host.settle();
        Dialog before = ShadowDialog.getLatestDialog();

        // Recreated while the info dialog is open; the new screen must still report it as showing.
        controller.recreate();
        host.settle();
        Audio529522 screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        // Android's restoreManagedDialogs shows it again; Robolectric keeps no managed dialogs.
        screen.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        // Each text in the new dialog must equal the old one's, so the fetched Shoutcast status is
        // restored rather than left blank.
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(text(before, id), text(after, id));
        }
        assertEquals("Live radio", text(after, R.id.description_text));
        assertHidden(after, R.id.artist_heading, R.id.album_heading, R.id.year_heading);
    }
}
