/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server, using the
 * example's start, command, settle and broadcasts helpers. Each test sends commands through
 * onStartCommand and runs the started worker services through settle. It then checks the
 * AudioCache broadcasts by the last segment of their action, together with the store's state for
 * each URI. The tests cover a first download and a repeat from the cache, failed downloads,
 * listener and broadcast agreement, delete, and the ordering and persistence of save and load.
 */
package com.telsafen.harrdyshandu;

import static com.telsafen.harrdyshandu.AudioCacheServiceExample.broadcasts;
import static com.telsafen.harrdyshandu.AudioCacheServiceExample.command;
import static com.telsafen.harrdyshandu.AudioCacheServiceExample.settle;
import static com.telsafen.harrdyshandu.AudioCacheServiceExample.start;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String EXTRA = "com.telsafen.harrdyshandu.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private String accept;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Serves its own path as the body: audio, but text/html for *.html and 404 for /missing*.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Records the Accept header of the latest request so a test can check what the
            // download sent.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = path.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path starting with /missing gets 404, which the downloader treats as an error
            // because the status is 400 or above.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // Reads the real port from the bound socket, since port 0 at create lets the system pick a
        // free one; base ends with a slash so tests can append file names.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A fresh service is started for each test after the server is up, so its receivers are
        // registered before any command arrives.
        service = start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void send(String action, String fromUri) throws Exception
    {
        service.onStartCommand(command(action, fromUri), 0, 0);
        // settle runs every worker started by the command and delivers their broadcasts, so
        // assertions after send see the final state.
        settle();
    }

    /**
     * Unlike send, this does not settle, which lets a test inspect or run the started workers
     * itself.
     */
    private void sendFile(String action, String filename)
    {
        Intent intent = command(action, null);
        intent.putExtra(EXTRA + "FILENAME", filename);
        service.onStartCommand(intent, 0, 0);
    }

    private static List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts())
            actions.add(name(intent));
        return actions;
    }

    private static String name(Intent broadcast)
    {
        // Keeps the text after the last dot; for example, an action ending in
        // broadcast.STATUS_CHANGE gives STATUS_CHANGE.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private static Intent last()
    {
        List<Intent> sent = broadcasts();
        // Throws on an empty list, so it is only called after a command has produced at least one
        // broadcast.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void startRegistersReceiversAndBindingGivesTheService()
    {
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
        // Binding must return the very service instance, which is how a client reaches the
        // AudioCacheStore methods.
        assertSame(service, ((ServiceBinder<?>)service.onBind(new Intent())).getService());
    }

    @Test
    public void downloadFetchesIntoTheCacheAndThenAnswersFromIt() throws Exception
    {
        String uri = base + "song.mp3";
        send("DOWNLOAD", uri);
        // For a fresh URI the three STATUS_CHANGE values are QUEUED, DOWNLOADING and DOWNLOADED,
        // as the listener test checks, interleaved with the DOWNLOADING and DOWNLOADED answers.
        assertEquals(asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), actions());
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        // The server echoes the request path as the body, so the content /song.mp3 shows the file
        // came from this URI.
        assertEquals("/song.mp3", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals("audio/*", accept);
        assertEquals("song.mp3", service.getItemTitle(uri));
        assertTrue(service.isCached(uri));

        send("DOWNLOAD", uri);
        // A cached item whose file is present is answered from the cache without a fetch, and its
        // state becomes READY.
        assertEquals("ALREADY_IN_CACHE", name(last()));
        assertEquals(CacheItem.CacheState.READY, service.getItemState(uri));

        // a cached entry whose file is gone is fetched again
        assertTrue(file.delete());
        send("DOWNLOAD", uri);
        assertEquals("DOWNLOADED", name(last()));
        assertTrue(file.exists());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception
    {
        // An empty URI is refused up front with false.
        assertFalse(service.download("", false, false));
        for (String uri : asList(base + "missing.mp3", base + "page.html"))
        {
            send("DOWNLOAD", uri);
            assertEquals(CacheItem.CacheState.ERROR, service.getItemState(uri));
            assertEquals("ERROR", name(last()));
            assertTrue(last().getStringExtra(EXTRA + "FILE").contains(uri));
            // Neither failure may leave a file at the item's path.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void stateChangesAreBroadcastAndReachTheBoundListener() throws Exception
    {
        List<String> heard = new ArrayList<>();
        AudioCacheStore store = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        store.setListener((fromUri, state) -> heard.add(state.name()));
        send("DOWNLOAD", base + "song.mp3");
        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts())
        {
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                sent.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        // Each state the listener hears is also broadcast as a STATUS_CHANGE with a STATUS extra,
        // in the same order.
        assertEquals(heard, sent);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception
    {
        String uri = base + "song.mp3";
        send("DOWNLOAD", uri);
        String path = service.getItemPath(uri);
        send("DELETE", uri);
        assertEquals("DELETED", name(last()));
        assertEquals(path, last().getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Delete removes the file and clears the cached flag, but keeps the entry and its READY
        // state.
        assertTrue(service.hasItem(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItemState(uri));
    }

    @Test
    public void deleteRefusesUncachedItemsAndReportsFilesItCannotDelete() throws Exception
    {
        String uri = base + "song.mp3";
        // Before any download the item is not cached, so deleteItem returns false.
        assertFalse(service.deleteItem(uri));
        send("DOWNLOAD", uri);
        // a directory that holds a file can't be deleted
        File file = new File(service.getItemPath(uri));
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        send("DELETE", uri);
        assertEquals("ERROR", name(last()));
        // The failure message carries the path, and the item stays cached because its file was not
        // removed.
        assertEquals("Unable to delete file " + file.getPath(), last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void loadReplacesTheCacheWithTheSavedOne() throws Exception
    {
        String uri = base + "song.mp3";
        send("DOWNLOAD", uri);
        send("SAVE_CACHE", null);
        assertEquals("SAVED", name(last()));
        // Without a FILENAME extra, the service uses this default file name.
        assertEquals("com.telsafen.harrdyshandu_cache.dat", last().getStringExtra(EXTRA + "FILENAME"));
        String path = service.getItemPath(uri);
        // later.mp3 is added after the save so the test can show that the load replaces the map
        // rather than merging into it.
        send("DOWNLOAD", base + "later.mp3");

        send("LOAD_CACHE", null);
        assertEquals("LOADED", name(last()));
        assertFalse(service.hasItem(base + "later.mp3"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItemPath(uri));
        assertEquals("song.mp3", service.getItemTitle(uri));
        // the loaded map tells its changes too
        send("DOWNLOAD", uri);
        List<Intent> sent = broadcasts();
        // The second-to-last broadcast is the READY status change sent just before
        // ALREADY_IN_CACHE, so the listener is attached to the loaded map.
        assertEquals("READY", sent.get(sent.size() - 2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadCancelsForAMissingFileAndFailsForAnUnreadableOne() throws Exception
    {
        // none.dat does not exist, so the loader answers CANCELLED.
        sendFile("LOAD_CACHE", "none.dat");
        settle();
        assertEquals("CANCELLED", name(last()));
        // a directory in the file's place can't be read
        assertTrue(app.getFileStreamPath("bad.dat").mkdir());
        sendFile("LOAD_CACHE", "bad.dat");
        settle();
        // Opening a directory for reading throws an IOException, which the loader turns into
        // ERROR.
        assertEquals("ERROR", name(last()));
    }

    @Test
    public void loadWaitsForTheRunningSave() throws Exception
    {
        String uri = base + "song.mp3";
        send("DOWNLOAD", uri);
        sendFile("SAVE_CACHE", "next.dat");
        sendFile("LOAD_CACHE", "next.dat");
        Intent save = shadowOf(app).getNextStartedService();
        // Only the saver has been started; the load is held back while the save runs, so exactly
        // one service is queued.
        assertNull(shadowOf(app).peekNextStartedService());
        // Running the saver by hand lets settle then start and run the waiting loader.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        settle();
        List<String> actions = actions();
        // The save's answer comes before the load's, and the loaded map still holds the downloaded
        // item.
        assertEquals(asList("SAVED", "LOADED"), actions.subList(actions.size() - 2, actions.size()));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void destroySavesToTheLoadedFile() throws Exception
    {
        // Saving and then loading kept.dat makes it the file the service remembers.
        sendFile("SAVE_CACHE", "kept.dat");
        settle();
        sendFile("LOAD_CACHE", "kept.dat");
        settle();
        String uri = base + "song.mp3";
        send("DOWNLOAD", uri);
        // onDestroy is expected to start a save of the current map to kept.dat, which settle then
        // carries out.
        service.onDestroy();
        settle();

        service = start();
        sendFile("LOAD_CACHE", "kept.dat");
        settle();
        // A new service that loads kept.dat must see the item that was downloaded before destroy.
        assertTrue(service.isCached(uri));
    }
}
