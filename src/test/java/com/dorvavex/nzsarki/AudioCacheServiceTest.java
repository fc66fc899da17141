/*
 * Exercises AudioCacheService through start intents and through a bound binder, and checks the
 * broadcasts it sends. events records the six broadcast actions from construction onwards.
 * Host.names turns them into short names, adding the STATUS extra where it is present, so each
 * test compares plain lists. Each test first selects its own cache file with useFile, and
 * Network.allowed is reset afterwards because it is static.
 */
package com.dorvavex.nzsarki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix shared by the service's action and broadcast names.
     */
    static final String CACHE = "com.dorvavex.nzsarki.AudioCache.";
    static final String EXTRA = "com.dorvavex.nzsarki.extra.";
    static final byte[] SONG = "the song's bytes".getBytes();

    private final Host host = new Host();
    private final List<Intent> events = host.record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
    private HttpServer server;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        server.createContext("/song.mp3", exchange -> Host.respond(exchange, 200, "audio/mpeg", SONG));
        url = Host.url(server, "/song.mp3");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Network.allowed is static, so a test that turns it off would otherwise leave it off for
        // the following tests.
        Network.allowed = true;
    }

    private List<String> send(String action, String fromUri, boolean overwrite) {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "OVERWRITE", overwrite);
        return handle(intent);
    }

    private List<String> handle(Intent intent) {
        // Clearing first makes each call return only the events of its own request.
        events.clear();
        host.start(intent);
        host.run();
        return Host.names(events, EXTRA + "STATUS");
    }

    private void useFile(String filename) {
        // host.run lets the selected file finish loading before any request is sent.
        service.setCurrentFile(filename, true);
        host.run();
    }

    @Test
    public void aDownloadIsCachedAndSaved() throws Exception {
        useFile("download.cache");

        // A new URL goes through QUEUED, DOWNLOADING and DOWNLOADED, then the map is saved to
        // download.cache.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"),
                send("DOWNLOAD", url, false));
        String path = service.getFilePath(url);
        assertTrue(path.startsWith(service.currentMap.getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));
        assertTrue(host.app.getFileStreamPath("download.cache").exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same URL reports READY and ALREADY_IN_CACHE without downloading
        // again.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE", "SAVED"), send("DOWNLOAD", url, false));

        // With the network off, the request is still started once but sends no broadcast and
        // leaves foreground stopped.
        Network.allowed = false;
        int started = host.started().size();
        assertEquals(Arrays.asList(), send("DOWNLOAD", Host.url(server, "/other.mp3"), false));
        assertEquals(started + 1, host.started().size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anOverwritingDownloadGetsAFreshPathAndDeletesTheOldFile() throws Exception {
        useFile("overwrite.cache");
        send("DOWNLOAD", url, false);
        String oldPath = service.getFilePath(url);

        // Overwriting deletes the old file and downloads to a new path, so the old path no longer
        // exists.
        assertTrue(send("DOWNLOAD", url, true).contains("DELETED"));
        assertNotEquals(oldPath, service.getFilePath(url));
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(service.getFilePath(url))));
    }

    @Test
    public void deleteRemovesACachedFile() {
        useFile("delete.cache");
        send("DOWNLOAD", url, false);
        String path = service.getFilePath(url);

        // A cached URL reports READY, then DELETED; an untracked URL sends nothing.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), send("DELETE", url, false));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(Arrays.asList(), send("DELETE", Host.url(server, "/other.mp3"), false));
    }

    @Test
    public void aSavedCacheLoadsBackAfterARestart() {
        useFile("saved.cache");
        send("DOWNLOAD", url, false);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.start(save);
        // The short sleep lets the save start before the status changes.
        Host.sleep(2);
        // changed while that save is in flight
        service.currentMap.setStatus(url, CacheItem.Status.READY);
        host.run();
        // Because the change came while the first save was in flight, an ONLY_IF_CHANGED save
        // still writes and reports SAVED.
        assertEquals(Arrays.asList("SAVED"), handle(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true)));

        host.stop(AudioCacheService.class);
        host.run();
        // With null registered for the file, the restarted service must read saved.cache from
        // storage, which the LOADED broadcast confirms.
        AudioCacheService.registerMap("saved.cache", null);
        service = host.service(AudioCacheService.class);
        events.clear();
        useFile("saved.cache");

        assertTrue(Host.names(events, null).contains("LOADED"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        useFile("first.cache");
        events.clear();
        // The download is queued against first.cache, and the current file switches before it
        // runs. The result lands in first.cache on storage and not in the new current map.
        host.start(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        service.setCurrentFile("second.cache", true);
        host.run();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), Host.names(events, EXTRA + "STATUS"));
        assertFalse(service.isCached(url));
        assertTrue(AudioCacheMap.load(host.app, "first.cache").isCached(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundCallerUsesTheService() throws Exception {
        useFile("bound.cache");
        // onBind gives a LocalServiceBinder whose getService is the AudioCacheApi under test.
        AudioCacheApi api = ((LocalServiceBinder<AudioCacheApi>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();

        assertTrue(api.download(url));
        host.run();
        assertTrue(api.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(api.getFilePath(url))));
    }

    @Test
    public void aRegisteredMapTakesTheEntriesItLacks() {
        useFile("merge.cache");
        send("DOWNLOAD", url, false);
        // A map registered for a file is merged when that file becomes current. The current map
        // keeps the URL downloaded into merge.cache and gains the registered entry.
        AudioCacheMap registered = new AudioCacheMap(null);
        registered.setPath("http://localhost/other.mp3", "/other.mp3");
        AudioCacheService.registerMap("registered.cache", registered);

        service.setCurrentFile("registered.cache", true);
        assertTrue(service.isCached(url));
        assertTrue(service.isTracked("http://localhost/other.mp3"));
    }

    @Test
    public void theSaverAndLoaderAnswer() throws Exception {
        String saver = "com.dorvavex.nzsarki.AudioCacheSaver.broadcast.";
        String loader = "com.dorvavex.nzsarki.AudioCacheLoader.broadcast.";
        List<Intent> answers = host.record(saver + "SAVED", saver + "ERROR", loader + "LOADED", loader + "FILE_NOT_FOUND", loader + "ERROR");
        try (OutputStream out = host.app.openFileOutput("foreign.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }

        // Saving a file with nothing registered, loading an absent file and loading a file that is
        // not a cache each send one answer.
        host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered.cache"));
        for (String filename : new String[] {"absent.cache", "foreign.cache"}) {
            host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        host.run();

        List<String> names = Host.names(answers, EXTRA + "FILENAME");
        // The services answer in no fixed order, so the names are sorted before comparing.
        Collections.sort(names);
        assertEquals(Arrays.asList("ERROR foreign.cache", "ERROR unregistered.cache", "FILE_NOT_FOUND absent.cache"), names);
        for (Intent answer : answers) {
            // Only the loader's answers carry MERGE_AND_DELETE back as true.
            assertEquals(answer.getAction().startsWith(loader), answer.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        }
    }
}
