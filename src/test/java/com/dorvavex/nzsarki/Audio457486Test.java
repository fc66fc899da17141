/*
 * Drives the Audio457486 screen in Robolectric against a local HTTP server. setUp writes a
 * three-track playlist before launching the screen, so the screen lists these tracks: a stream
 * answered at /7.html, a stream on a stopped server, and a file. Clicking a track shows dialog 3
 * during the lookup and dialog 2 with the results. A long click opens a menu that downloads or
 * deletes the track through AudioCacheService.
 */
package com.dorvavex.nzsarki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio457486Test {

    /**
     * The bytes served at /song.mp3, compared with the cached file after a download.
     */
    static final byte[] SONG = "the song's bytes".getBytes();

    private final Host host = new Host();
    private HttpServer server;
    /**
     * The test thread sets this and the server thread reads it. While it is null the handler
     * waits, so a track can be clicked before the page is chosen.
     */
    private volatile String page;
    /**
     * Counts the /7.html requests that were answered; the cancel test waits for it to reach 1.
     */
    private final AtomicInteger served = new AtomicInteger();
    private Audio457486 screen;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        server.createContext("/7.html", exchange -> {
            while (page == null) {
                Host.sleep(10);
            }
            served.incrementAndGet();
            Host.respond(exchange, 200, "text/html", page.getBytes());
        });
        server.createContext("/song.mp3", exchange -> Host.respond(exchange, 200, "audio/mpeg", SONG));
        // Stopped right away, so the second track's lookup finds no server answering, which the
        // toast test relies on.
        HttpServer dead = Host.server();
        dead.stop(0);
        Playlist playlist = new Playlist("test", "Test");
        // The stream's URL is the server root; clicking the track makes a request that the /7.html
        // context answers, as the served count shows.
        playlist.items.add(new AudioItem(Host.url(server, "/"), "Radio", "A stream", "shoutcast"));
        playlist.items.add(new AudioItem(Host.url(dead, "/"), "Silent radio", "No server", "shoutcast"));
        playlist.items.add(new AudioItem(Host.url(server, "/song.mp3"), "Song", "A song", "file"));
        // The file is written before launch so the screen lists these three tracks and not the
        // ones from the resource arrays.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio457486.PLAYLIST_FILENAME, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        screen = host.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private View track(int position) {
        return screen.<RecyclerView>findViewById(R.id.playlist).getChildAt(position);
    }

    /** Chooses a track and waits for dialog 2; gives the text of each of its rows, null when hidden. */
    private String[] info(int position) {
        track(position).performClick();
        // The lookup runs off the main thread, so the test polls until dialog 2 exists.
        Host.await(() -> shadowOf(screen).getDialogById(2) != null);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        // Element 0 is the dialog's title; elements 1 to 6 follow the ids below in order.
        String[] rows = {String.valueOf(shadowOf((AlertDialog) dialog).getTitle()), null, null, null, null, null, null};
        int[] ids = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
        for (int i = 0; i < ids.length; i++) {
            TextView row = dialog.findViewById(ids[i]);
            // A hidden row becomes null, so the expected arrays check visibility as well as text.
            rows[i + 1] = (row.getVisibility() == View.VISIBLE) ? row.getText().toString() : null;
        }
        // The progress dialog 3 must already be gone once the results show.
        assertNull(shadowOf(screen).getDialogById(3));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(screen).getDialogById(2) == null);
        // Closing with the positive button must also clear showingTrackInfo, or the next call of
        // info would break.
        assertFalse(screen.showingTrackInfo);
        return rows;
    }

    @Test
    public void theFirstLaunchListsAndSavesTheArraysTracksAndTheNextLoadsThem() throws Exception {
        // With the file gone, the launch lists the resource arrays and saves them. The second
        // launch then finds the file and reports FRESH.
        host.app.deleteFile(Audio457486.PLAYLIST_FILENAME);
        screen = host.launch();
        String[] titles = host.app.getResources().getStringArray(R.array.audio457486_track_titles);

        assertEquals(Arrays.asList(titles), Host.listed(screen));
        assertTrue(host.app.getFileStreamPath(Audio457486.PLAYLIST_FILENAME).exists());

        screen = host.launch();
        assertEquals(PlaylistStatus.FRESH, Audio457486_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList(titles), Host.listed(screen));
    }

    @Test
    public void aStreamShowsItsSongAndFiguresOrOnlyTheTrackForABadPage() {
        assertEquals(Arrays.asList("Radio", "Silent radio", "Song"), Host.listed(screen));
        // The seventh field keeps its commas: the title "Singer - Song, part 2" appears whole as
        // both the dialog title and the title row.
        page = "<html><body>12,1,30,100,25,128,Singer - Song, part 2</body></html>";
        assertArrayEquals(new String[] {"Singer - Song, part 2", "Singer - Song, part 2", null, null, null,
                "Listeners: 12 (peak 30, max 100, unique 25), 128 kbps", "A stream"}, info(0));

        // A page without seven fields shows only the track's own title and description. The screen
        // keeps the bad page followed by a newline.
        page = "<html><body>Server is down</body></html>";
        assertArrayEquals(new String[] {"Radio", "Radio", null, null, null, null, "A stream"}, info(0));
        assertEquals(page + "\n", screen.lastBad7Html);
    }

    @Test
    public void cancellingTheFetchAbandonsTheLookup() {
        // The fetch dialog is cancelled while the server still waits for page. Once the page is
        // set and served, the sleep and the looper idle give any late result a chance to arrive,
        // and dialog 2 must still never appear.
        track(0).performClick();
        shadowOf(screen).getDialogById(3).cancel();
        page = "<html><body>12,1,30,100,25,128,Song</body></html>";
        Host.await(() -> served.get() == 1);
        Host.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void aStreamWhoseServerDoesNotAnswerGivesAToast() {
        track(1).performClick();
        Host.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aFileShowsItsTagsOrHidesTheirRows() {
        // With no tags, the artist, album and year rows are hidden. Tags keyed to the same URL
        // then turn the title into "Singer - Song".
        assertArrayEquals(new String[] {"Song", "Song", null, null, null, null, "A song"}, info(2));

        DataSource source = DataSource.toDataSource(Host.url(server, "/song.mp3"), new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertArrayEquals(new String[] {"Singer - Song", "Song", "Artist: Singer", "Album: Album", "Year: 1999", null, "A song"}, info(2));
    }

    /**
     * A long click opens the track's menu, where item 0 downloads and item 1 deletes; host.run
     * then lets the queued work finish.
     */
    private void menu(int position, int item) {
        track(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.run();
    }

    @Test
    public void aTracksMenuDownloadsAndDeletesIt() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = Host.url(server, "/song.mp3");

        menu(2, 0);
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.isCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(file.getPath())));

        menu(2, 1);
        assertFalse(cache.isCached(url));
        assertFalse(file.exists());
    }
}
