/*
 * Robolectric tests of the audio cache. A local HttpServer serves a fixed byte pattern as audio,
 * an HTML page under an .mp3 name, and a slow stream that pauses after its first 4096 bytes. Each
 * test saves a playlist of those URLs and opens the Audio529522 screen on it. Downloads, cancels
 * and deletes are started from the screen's track context menu or by intents to AudioCacheService.
 * The tests then check the files written, the service's CacheItem status, the cache map saved to
 * audio_cache.dat, and the cache broadcasts recorded in setUp.
 */
package com.fenvarix.afassi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X is the prefix of extra keys, and CACHE is the prefix of AudioCacheService action and
     * broadcast names.
     */
    private static final String X = "com.fenvarix.afassi3.extra.";
    private static final String CACHE = "com.fenvarix.afassi3.AudioCache.";
    /**
     * setUp fills this with the values 0 to 250 repeating, so the content is not all zeros, and a
     * chunk written at the wrong offset changes the bytes the comparison sees.
     */
    private static final byte[] AUDIO = new byte[20000];
    private TestSupport host;
    private HttpServer server;
    private String base;
    /**
     * The slow handler opens firstHalfSent after writing 4096 bytes, then waits on sendSecondHalf
     * before writing the rest.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    private final CountDownLatch sendSecondHalf = new CountDownLatch(1);
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        // These statics outlive a single test, so the current playlist and both cache names are
        // reset to null before each run.
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio529522_cache.dat", null);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i % 251);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1000 ms duration and no preparation delay, so playback
        // works without real audio data.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context answers every path that has no longer match, so /a.mp3, /b.mp3 and
        // /c.mp3 all return AUDIO as audio/mpeg.
        server.createContext("/", exchange -> answer(exchange, "audio/mpeg", AUDIO));
        // An HTML page under an audio name lets a test check that the download rejects it by
        // content type.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The handler announces the full length but sends only 4096 bytes, then blocks for up
            // to 10 s, so a download can be cancelled while it is still running.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 4096);
                out.flush();
                firstHalfSent.countDown();
                sendSecondHalf.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 4096, AUDIO.length - 4096);
            } catch (InterruptedException | IOException e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new TestSupport();
        listen();
    }

    @After
    public void tearDown() {
        // Opening the latch releases any slow handler still waiting, so server.stop(0) does not
        // leave it blocked.
        sendSecondHalf.countDown();
        server.stop(0);
    }

    /**
     * Sends the exact body length and closes the stream, which completes the exchange for the
     * client.
     */
    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Replaces broadcasts with a fresh recording of the six cache broadcasts; it is called again
     * after host is recreated.
     */
    private void listen() {
        broadcasts = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
    }

    /** That extra of the last broadcast of the action, "" when none. */
    private String last(String action, String extra) {
        // Later matches overwrite earlier ones, so the last broadcast wins. The result stays ""
        // only when no broadcast of that action was seen.
        String value = "";
        for (Intent intent : broadcasts) {
            if ((CACHE + "broadcast." + action).equals(intent.getAction())) {
                value = intent.getStringExtra(X + extra);
            }
        }
        return value;
    }

    /** Opens the screen on a saved playlist of remote tracks. */
    private ActivityController<Audio529522> openScreen(String... uris) throws IOException {
        // Each track is remote and has an empty description; the URIs are passed twice, so they
        // serve as titles too.
        String[] descriptions = new String[uris.length];
        String[] types = new String[uris.length];
        Arrays.fill(descriptions, "");
        Arrays.fill(types, "REMOTE_FILE");
        Playlist playlist = new Playlist.PlaylistBuilder(Audio529522.class.getName(), "Sounds")
                .addTracks(uris, uris, descriptions, types).build();
        // The assert below confirms the screen took this saved file as its current playlist.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio529522_playlist.json");
        ActivityController<Audio529522> controller = host.openScreen();
        assertEquals(uris[0], Audio529522_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
        return controller;
    }

    /** Picks the track's context-menu entry of that group, as the user does. */
    private static void click(Audio529522 screen, int group, int track) {
        // Builds the menu the screen shows for that track, then keeps the last item in the wanted
        // group; the assert fails if there is none or if the screen does not handle it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, track);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : item;
        }
        assertTrue(item != null && screen.onContextItemSelected(item));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void request(String action, String extra, String value) {
        // This is an explicit intent to AudioCacheService that carries a single string extra.
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(X + extra, value);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void downloadFromMenuAndByIntentThenAlreadyInCache() throws IOException {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        Audio529522 screen = openScreen(a, b).get();
        // The asserts that follow show what this pick does: a's exact bytes in a file directly
        // under the cache directory, the item pinned and DOWNLOADED, and the map saved as
        // audio_cache.dat.
        click(screen, 12, 0);
        host.settle();
        String path = cache().getCachePath(a);
        assertEquals(cache().getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().getCacheItem(a).pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(a).status);
        assertEquals(a, last("DOWNLOADED", "FROM_URI"));
        assertEquals("audio_cache.dat", last("SAVED", "FILENAME"));
        // Reloading from disk shows that the saved map keeps both the cached flag and the same
        // path.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(a));
        assertEquals(path, saved.getPath(a));

        request("DOWNLOAD", "FROM_URI", b);
        assertEquals(b, last("DOWNLOADED", "FROM_URI"));
        assertTrue(new File(cache().getCachePath(b)).exists());
        // Clearing first lets the second request for b be checked on its own: ALREADY_IN_CACHE and
        // no DOWNLOADED.
        broadcasts.clear();
        request("DOWNLOAD", "FROM_URI", b);
        assertEquals(b, last("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals("", last("DOWNLOADED", "FROM_URI"));
        String c = base + "/c.mp3";
        // c is not in the playlist, so a download by intent also works for any URI, and the map is
        // saved again.
        request("DOWNLOAD", "FROM_URI", c);
        assertEquals("audio_cache.dat", last("SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(c));
        // When the downloads are done, the service has left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws IOException {
        String a = base + "/a.mp3";
        Audio529522 screen = openScreen(a).get();
        // The asserts show this entry ends with a's cached file playing locally, not streamed.
        click(screen, 11, 0);
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(a, player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String slow = base + "/slow.mp3";
        Audio529522 screen = openScreen(slow).get();
        click(screen, 12, 0);
        // The test takes the queued FileDownloader intent and runs onHandleIntent on its own
        // thread, so the download can block mid-stream while the main thread cancels it.
        final Intent download = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // The test waits until the first 4096 bytes were sent, so the item is truly DOWNLOADING
        // before it is checked.
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        host.settle();
        // The path is taken before the cancel, so the test can later check that the partial file
        // is gone.
        String path = cache().getCachePath(slow);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getCacheItem(slow).status);

        // After this pick the rest of the stream is released and the worker is joined, so the
        // downloader runs to its end; it must still end CANCELLED with no file.
        click(screen, 13, 0);
        host.settle();
        sendSecondHalf.countDown();
        worker.join(10000);
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getCacheItem(slow).status);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteFromMenuAndByIntent() throws IOException {
        String a = base + "/a.mp3";
        Audio529522 screen = openScreen(a).get();
        click(screen, 12, 0);
        host.settle();
        String path = cache().getCachePath(a);
        // The asserts show this entry removes the file, broadcasts DELETED and drops a from the
        // cache.
        click(screen, 19, 0);
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(a, last("DELETED", "FROM_URI"));
        assertFalse(cache().isCached(a));

        request("DOWNLOAD", "FROM_URI", a);
        path = cache().getCachePath(a);
        assertTrue(new File(path).exists());
        broadcasts.clear();
        request("DELETE", "FROM_URI", a);
        assertFalse(new File(path).exists());
        assertEquals(a, last("DELETED", "FROM_URI"));
        assertFalse(cache().isCached(a));
    }

    @Test
    public void htmlAnswerAndUnreachableServerGiveErrors() throws IOException {
        // The socket is bound to a free loopback port and then closed, which leaves a port with
        // nothing listening for the unreachable URL.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String page = base + "/page.mp3";
        String unreachable = "http://127.0.0.1:" + closedPort + "/c.mp3";
        Audio529522 screen = openScreen(page, unreachable).get();
        // Drops the broadcasts sent while opening, so last() sees only this download's error.
        broadcasts.clear();
        click(screen, 12, 0);
        host.settle();
        // The HTML content type must fail the download with a message naming text/html, an ERROR
        // status and no file left.
        assertTrue(last("ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, last("ERROR", "FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(page).status);
        assertFalse(new File(cache().getCachePath(page)).exists());

        broadcasts.clear();
        // For the unreachable server, only a non-empty message is required, since its text depends
        // on the network stack.
        click(screen, 12, 1);
        host.settle();
        assertFalse(last("ERROR", "ERROR_MESSAGE").isEmpty());
        assertEquals(unreachable, last("ERROR", "FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(unreachable).status);
    }

    @Test
    public void savedCacheLoadsBackAndAMissingFileIsAnError() throws IOException {
        String a = base + "/a.mp3";
        ActivityController<Audio529522> controller = openScreen(a);
        // x and y are never downloaded; their entries are set straight on the service, so only
        // their stored fields are tested for persistence.
        String x = "http://127.0.0.1/x.mp3";
        String y = "http://127.0.0.1/y.mp3";
        AudioCacheService service = cache();
        service.setPinned(x, true);
        service.setProgressWithStatus(x, 100, CacheItem.CacheStatus.DOWNLOADED);
        service.setSavedPosition(y, 1234);
        // An empty FILENAME still saves to audio_cache.dat, as the SAVED broadcast shows.
        request("SAVE_CACHE", "FILENAME", "");
        assertEquals("audio_cache.dat", last("SAVED", "FILENAME"));

        // The app starts again.
        controller.pause().stop().destroy();
        // The service is destroyed too and the cache entry reset, so the reopened screen must read
        // everything back from the file.
        service.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new TestSupport();
        listen();
        openScreen(a);
        assertEquals("audio_cache.dat", last("LOADED", "FILENAME"));
        CacheItem item = cache().getCacheItem(x);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(100, item.progress);
        assertEquals(1234, cache().getCacheItem(y).position);

        broadcasts.clear();
        // Loading a file that does not exist yields exactly one broadcast, and it is ERROR.
        request("LOAD_CACHE", "FILENAME", "missing.dat");
        assertEquals(1, broadcasts.size());
        assertEquals(CACHE + "broadcast.ERROR", broadcasts.get(0).getAction());
    }

    @Test
    public void openingTheScreenMergesTheOldCacheOnceAndKeepsDownloads() throws IOException {
        String a = base + "/a.mp3";
        // a's file sits in external storage, outside the cache directory; it is recorded as pinned
        // and DOWNLOADED in the current map, while the old map holds only a position for o.
        File file = new File(Environment.getExternalStorageDirectory(), "a.mp3");
        Files.write(file.toPath(), AUDIO);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setPinned(a, true);
        current.setPath(a, file.getPath());
        current.setStatus(a, CacheItem.CacheStatus.DOWNLOADED);
        current.save(host.app, "audio_cache.dat");
        String o = "http://127.0.0.1/old.mp3";
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setSavedPosition(o, 500);
        old.save(host.app, "Audio529522_cache.dat");

        ActivityController<Audio529522> controller = openScreen(a);
        // Opening merges the old map into the current one and deletes the old file, and a's entry
        // survives the merge.
        assertFalse(host.app.getFileStreamPath("Audio529522_cache.dat").exists());
        assertEquals(500, cache().getCacheItem(o).position);
        assertTrue(cache().isCached(a));
        request("SAVE_CACHE", "FILENAME", "");
        AudioCacheMap merged = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertEquals(500, merged.getItem(o).position);
        assertTrue(merged.isCached(a));

        // Merged once only.
        old.save(host.app, "Audio529522_cache.dat");
        // The old file is written again and the screen reopened: the file stays and no LOADED
        // broadcast comes, so a second opening neither merges nor loads again.
        controller.pause().stop().destroy();
        broadcasts.clear();
        host.openScreen();
        assertTrue(host.app.getFileStreamPath("Audio529522_cache.dat").exists());
        assertEquals("", last("LOADED", "FILENAME"));
    }
}
