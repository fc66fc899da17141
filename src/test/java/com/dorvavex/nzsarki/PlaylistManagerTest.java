/*
 * Drives the playlist manager service by starting intents through Host, which runs every started
 * service and idles the loopers until quiet, then checks the local broadcasts that come back, each
 * reduced to its action's last word plus its STATUS extra. setUp puts a one-item playlist with id
 * "mine" in the manager's static current-playlist slot, and the tests save, load, expand and
 * cancel around it. Saved playlists go to the app's private files, so a test can write or read
 * those bytes directly. The event list is shared by all the helpers, and handle clears it so each
 * assertion sees only one intent's broadcasts.
 */
package com.dorvavex.nzsarki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String PREFIX = "com.dorvavex.nzsarki.Audio457486.PlaylistManager.";
    static final String EXTRA = "com.dorvavex.nzsarki.PlaylistManager.extra.";

    /**
     * Host's constructor resets the LocalBroadcastManager singleton, so it must be built before
     * the receiver in the next field is registered; field initializers run in this order.
     */
    private final Host host = new Host();
    /**
     * ERROR is recorded too, so a failure shows up as an event rather than as silence.
     */
    private final List<Intent> events = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @Before
    public void setUp() {
        Playlist playlist = new Playlist("mine", "My playlist");
        playlist.title = "Evening";
        playlist.items.add(new AudioItem("http://localhost/song.mp3", "Song", "A song", "file"));
        Audio457486_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * For example, a NOT_LOADED broadcast with STATUS "NOT_FOUND" comes back as
     * "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without the extra keeps just its action
     * word.
     */
    private List<String> handle(Intent intent) {
        events.clear();
        host.start(intent);
        host.run();
        return Host.names(events, EXTRA + "STATUS");
    }

    private Intent intent(String action, String filename) {
        // An explicit component is needed because Host.start finds the service class through
        // getComponent.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio457486_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expand(String filename) {
        // The four ids name parallel resource arrays; with the save flag set, the expanded
        // playlist is also saved under the filename.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio457486_track_urls)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio457486_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio457486_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio457486_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String[] titles(Playlist playlist) {
        return playlist.items.stream().map(item -> item.title).toArray(String[]::new);
    }

    @Test
    public void aSavedPlaylistLoadsBack() {
        Playlist saved = Audio457486_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", "mine")));
        // With the current playlist cleared, the load below can only succeed by reading the file.
        Audio457486_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio457486_PlaylistManager.createLoadIntent(host.app, "mine")));
        Playlist loaded = Audio457486_PlaylistManager.getCurrentPlaylist();
        assertEquals("mine", loaded.id);
        assertEquals("Evening", loaded.title);
        AudioItem item = loaded.items.get(0);
        assertEquals(Arrays.asList("http://localhost/song.mp3", "Song", "A song", "file"), Arrays.asList(item.url, item.title, item.description, item.type));
        // A load also hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
        // An empty filename makes the save fail with status ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(intent("SAVE", "")));
    }

    @Test
    public void anAbsentStaleOrForeignFileDoesNotLoad() throws IOException {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent("LOAD", "absent")));

        handle(intent("SAVE", "old"));
        // The file is now at least 20 ms old, past the 10 ms limit, so the load reports STALE.
        Host.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        byte[] playlist = Files.readAllBytes(host.app.getFileStreamPath("old").toPath());
        // Two bad files: plain text, and a real saved playlist with its last three bytes cut off.
        for (byte[] foreign : new byte[][] {"not a playlist".getBytes(), Arrays.copyOf(playlist, playlist.length - 3)}) {
            try (OutputStream out = host.app.openFileOutput("foreign", Context.MODE_PRIVATE)) {
                out.write(foreign);
            }
            // Cleared so the null check proves the failed load set nothing.
            Audio457486_PlaylistManager.setCurrentPlaylist(null);
            // A read that fails leaves the status at LOADING.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), handle(intent("LOAD", "foreign")));
            assertNull(Audio457486_PlaylistManager.getCurrentPlaylist());
        }
    }

    @Test
    public void expandingMakesTheArraysTracksAndSavesThem() {
        String[] arrayTitles = host.app.getResources().getStringArray(R.array.audio457486_track_titles);

        // The expanded items follow the arrays' order, and the saved event comes after the
        // expanded one.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand("expanded")));
        assertArrayEquals(arrayTitles, titles(Audio457486_PlaylistManager.getCurrentPlaylist()));
        // Expanding replaces the items but keeps the current playlist's title.
        assertEquals("Evening", Audio457486_PlaylistManager.getCurrentPlaylist().title);

        Audio457486_PlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist expanding fails, yet the file saved above still loads.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(expand("expanded")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", "expanded")));
        assertArrayEquals(arrayTitles, titles(Audio457486_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void aCancelStopsLoadingAndExpanding() {
        // Built apart from Host, so Host.run never drives these calls; await below only idles the
        // main looper until two events arrive, and only the first two are checked.
        Audio457486_PlaylistManager service = Robolectric.buildService(Audio457486_PlaylistManager.class).create().get();
        // The cancel comes first, so the work after it is sure to see it.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onStartCommand(intent("LOAD", "absent"), 0, 2);
        service.onStartCommand(expand("expanded"), 0, 3);
        Host.await(() -> events.size() >= 2);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), Host.names(events, EXTRA + "STATUS").subList(0, 2));
    }

    @Test
    public void aCancelSetMidReadStopsThePlaylistFile() throws IOException {
        handle(intent("SAVE", "mine"));
        // The wrapper context's stream sets the state to CANCELLED on every array read, so the
        // read runs into the cancel partway through.
        final Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile();
        Context cancelling = new ContextWrapper(host.app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                        return super.read(buffer, offset, length);
                    }
                };
            }
        };

        playlistFile.read(cancelling, "mine");
        assertTrue(playlistFile.isCancelled());
    }

    @Test
    public void theStatusIsAnsweredFromAnyContext() throws IOException {
        try (OutputStream out = host.app.openFileOutput("foreign", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        handle(intent("LOAD", "foreign"));
        // A different Context object still sees the status, so the status is not tied to the
        // context that set it.
        ContextWrapper other = new ContextWrapper(host.app);
        assertEquals(PlaylistStatus.LOADING, Audio457486_PlaylistManager.getStatus(other));
        assertTrue(Audio457486_PlaylistManager.isLoadingOrExpanding(other));
        assertFalse(Audio457486_PlaylistManager.isExpanding(other));
        assertFalse(Audio457486_PlaylistManager.isSavingOrExpanding(other));

        // Expanding with an empty filename still leaves the status at EXPANDED.
        handle(expand(""));
        assertEquals(PlaylistStatus.EXPANDED, Audio457486_PlaylistManager.getStatus(other));
        assertFalse(Audio457486_PlaylistManager.isLoadingOrExpanding(other));
    }
}
