/*
 * Tests the FileDownloader service against a local HTTP server. The server answers a plain file, a
 * redirect to that file, an HTML page, and a 3 MB response held by a latch after its first 1 MB.
 * Requests carry their parameters as extras, and each test compares the recorded broadcast action
 * names. cancelDuring creates the service directly so it can deliver a cancel while a transfer is
 * held at the latch.
 */
package com.dorvavex.nzsarki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String PREFIX = "com.dorvavex.nzsarki.FileDownloader.broadcast.";
    static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes();

    private final Host host = new Host();
    private final List<Intent> events = host.record(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "CANCELLED", PREFIX + "ERROR");
    /**
     * Counts requests for /song.mp3, so a test can show the file was not fetched.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private volatile CountDownLatch gate;
    /**
     * The Accept header of the latest /song.mp3 request, checked against the ACCEPT_HEADER extra.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        server.createContext("/song.mp3", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            Host.respond(exchange, 200, "audio/mpeg", SONG);
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/song.mp3");
            // A length of -1 sends the 302 with no body; the downloader must follow Location to
            // /song.mp3.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/page", exchange -> Host.respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // 3 MB: the first 1 MB, then the rest once the test opens the gate.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 3 << 20 is 3,145,728 bytes: 1 << 20 (1,048,576) is written first, then 2 << 20
            // (2,097,152) once the gate opens or after 10 seconds.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String path, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", Host.url(server, path));
        intent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", toPath);
        return intent;
    }

    private List<String> download(Intent request) {
        events.clear();
        host.start(request);
        host.run();
        return actions();
    }

    private List<String> actions() {
        return Host.names(events, null);
    }

    private Intent last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void downloadsIntoAFileWithProgressAndTheRequestsExtras() throws Exception {
        File file = new File(host.app.getFilesDir(), "song.mp3");
        Intent request = request("/moved", file.getPath());
        request.putExtra("com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME", "cache");
        request.putExtra("com.dorvavex.nzsarki.extra.ACCEPT_HEADER", "audio/*");

        // The redirect is followed, and PROGRESS reports all SONG.length bytes. The final
        // broadcast echoes the cache filename and gives the absolute destination path.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(request));
        assertEquals("cache", last().getStringExtra("com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME"));
        assertEquals(file.getAbsolutePath(), last().getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH"));
        assertEquals(SONG.length, events.get(1).getLongExtra("com.dorvavex.nzsarki.extra.PROGRESS_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
    }

    @Test
    public void aFolderDestinationTakesTheFileNameFromTheUrl() throws Exception {
        File folder = host.app.getFilesDir();

        // For a folder destination the file name comes from the URL's last segment, song.mp3;
        // DOWNLOADED is the third event.
        assertEquals("DOWNLOADED", download(request("/song.mp3", folder.getPath())).get(2));
        File file = new File(folder, "song.mp3");
        assertEquals(file.getAbsolutePath(), last().getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anExistingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        File file = new File(host.app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), "kept".getBytes());
        Intent request = request("/song.mp3", file.getPath());
        // An existing file with OVERWRITE false gives only DOWNLOADED. The server sees no request
        // and the file keeps its content.
        request.putExtra("com.dorvavex.nzsarki.extra.OVERWRITE", false);

        assertEquals(Arrays.asList("DOWNLOADED"), download(request));
        assertEquals(0, hits.get());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void anUnacceptableTypeOrAMissingPageIsAnError() {
        File file = new File(host.app.getFilesDir(), "page.mp3");
        Intent html = request("/page", file.getPath());
        // The page is served as text/html, which this request lists as unacceptable.
        html.putStringArrayListExtra("com.dorvavex.nzsarki.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));

        // Both the rejected type and the unmatched path, which the server answers with 404, give
        // DOWNLOADING then ERROR with a message and leave no file behind.
        for (Intent request : new Intent[] {html, request("/missing.mp3", file.getPath())}) {
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download(request));
            assertNotNull(last().getStringExtra("com.dorvavex.nzsarki.extra.ERROR_MESSAGE"));
            assertFalse(file.exists());
        }
    }

    @Test
    public void aRequestWithoutUriIsInvalid() {
        Intent request = request("/song.mp3", host.app.getFilesDir().getPath());
        // Without FROM_URI, only ERROR is sent, carrying the invalid-parameters string.
        request.removeExtra("com.dorvavex.nzsarki.extra.FROM_URI");

        assertEquals(Arrays.asList("ERROR"), download(request));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), last().getStringExtra("com.dorvavex.nzsarki.extra.ERROR_MESSAGE"));
    }

    /** Sends the cancel while the download waits at 1 MB, then lets it go on; gives whether it was cancelled. */
    private boolean cancelDuring(String fromUri, long timestamp) {
        events.clear();
        gate = new CountDownLatch(1);
        File file = new File(host.app.getFilesDir(), "slow.mp3");
        Intent request = request("/slow.mp3", file.getPath());
        // The download's timestamp, 2000, is what the cancel's TIMESTAMP is compared with in the
        // four cases below.
        request.putExtra("com.dorvavex.nzsarki.extra.TIMESTAMP", 2000L);
        FileDownloader service = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Calling onStartCommand directly with start ids 1 and 2 delivers the download and the
        // cancel to the same service instance.
        service.onStartCommand(request, 0, 1);
        // Waiting for DOWNLOADING means the cancel arrives while the server holds the transfer at
        // 1 MB.
        Host.await(() -> actions().contains("DOWNLOADING"));

        Intent cancel = new Intent("com.dorvavex.nzsarki.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        if (fromUri != null) {
            cancel.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromUri);
            cancel.putExtra("com.dorvavex.nzsarki.extra.TIMESTAMP", timestamp);
        }
        service.onStartCommand(cancel, 0, 2);
        gate.countDown();
        // A cancelled run is awaited until at least two CANCELLED broadcasts have arrived.
        Host.await(() -> actions().contains("DOWNLOADED") || actions().lastIndexOf("CANCELLED") > actions().indexOf("CANCELLED"));

        boolean cancelled = actions().contains("CANCELLED");
        // Exactly one of CANCELLED or DOWNLOADED happens, and the file exists only after
        // DOWNLOADED.
        assertEquals(!cancelled, actions().contains("DOWNLOADED"));
        assertEquals(!cancelled, file.exists());
        return cancelled;
    }

    @Test
    public void aCancelStopsTheDownloadOfItsUriOrOfAny() {
        // The same URI with timestamp 3000, which is later than the download's 2000, cancels, and
        // a cancel without a URI stops any download. Another URI does not cancel, and neither does
        // the same URI with timestamp 1000.
        assertTrue(cancelDuring(Host.url(server, "/slow.mp3"), 3000L));
        assertTrue(cancelDuring(null, 0L));
        assertFalse(cancelDuring(Host.url(server, "/other.mp3"), 3000L));
        assertFalse(cancelDuring(Host.url(server, "/slow.mp3"), 1000L));
    }
}
