/*
 * Keeps a playlist's id, name, four descriptive strings and its tracks, and moves them in and out
 * of a binary stream or builds them from parallel arrays. PlaylistFile.write emits a marker, the
 * current time, six strings, a track count and four strings per track, and read consumes exactly
 * that order. Each helper keeps a volatile state that another thread may set to CANCELLED, and
 * neither overwrites that state afterwards. The copy constructor takes the playlist out of a
 * PlaylistFile once it has one.
 */
package com.dorvavex.nzsarki;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile stores one in the app's private files and reads it back;
 * PlaylistExpander makes one from parallel string arrays.
 */
public class Playlist {

    final String id;
    final String name;
    String title;
    String author;
    String description;
    String artworkUrl;
    /**
     * The copy constructor copies the references of another playlist's AudioItems into this new
     * list. Later adds or removes on either list leave the other list alone, but the item objects
     * are shared.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Needs a PlaylistFile whose playlist is set, either by the one-argument constructor or by a
     * read that reached DONE. A failed or cancelled read leaves the no-argument PlaylistFile's
     * playlist null, and this constructor then throws.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        this(playlistFile.playlist.id, playlistFile.playlist.name);
        title = playlistFile.playlist.title;
        author = playlistFile.playlist.author;
        description = playlistFile.playlist.description;
        artworkUrl = playlistFile.playlist.artworkUrl;
        items.addAll(playlistFile.playlist.items);
    }

    /**
     * The stream: a marker, the time it was written, the playlist's strings, then the track count
     * and each track's URL, title, description and type.
     */
    static class PlaylistFile {

        enum PlaylistFileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * The first int of every stream; read rejects any stream whose first int differs.
         */
        private static final int MARKER = 0x504c5331;

        /** Written by the reading or writing thread and by the playlist manager's main thread. */
        volatile PlaylistFileState state;
        /**
         * Only read sets this, from the stored value; write stores the current time without
         * touching the field.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(MARKER);
            out.writeLong(System.currentTimeMillis());
            // This order (id, name, title, author, description, artworkUrl) must match the readUTF
            // calls in read, or fields come back swapped.
            for (String value : new String[] {playlist.id, playlist.name, playlist.title, playlist.author, playlist.description, playlist.artworkUrl}) {
                writeString(out, value);
            }
            // The count goes ahead of the tracks so the reader knows how many groups of four
            // strings follow.
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.url);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.type);
            }
        }

        /**
         * Throws FileNotFoundException when the file is absent; leaves FAILED when the data is not
         * a playlist, and stops at once when the state is set to CANCELLED.
         */
        void read(Context context, String filename) throws IOException {
            // A cancel made before reading starts is kept and not replaced by READING.
            setUnlessCancelled(PlaylistFileState.READING);
            // An absent file throws FileNotFoundException from openFileInput. That exception is
            // not in the catch list, so it reaches the caller, and try-with-resources closes the
            // stream on every other path.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A wrong marker sets FAILED and returns without touching playlist.
                if (in.readInt() != MARKER) {
                    setUnlessCancelled(PlaylistFileState.FAILED);
                    return;
                }
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first readUTF gives the id and
                // the second gives the name, matching write.
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.title = in.readUTF();
                read.author = in.readUTF();
                read.description = in.readUTF();
                read.artworkUrl = in.readUTF();
                int count = in.readInt();
                // A count larger than the stored tracks runs into EOFException and ends as FAILED.
                // A negative count reads no tracks at all.
                for (int i = 0; i < count; i++) {
                    // The cancel is checked before each track. Returning here keeps the CANCELLED
                    // state and leaves playlist unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    read.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The playlist is assigned only after every track has been read, so a partial read
                // never replaces it.
                playlist = read;
                setUnlessCancelled(PlaylistFileState.DONE);
            } catch (EOFException | UTFDataFormatException e) {
                setUnlessCancelled(PlaylistFileState.FAILED);
            }
        }

        private void setUnlessCancelled(PlaylistFileState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF cannot take null, so a null is stored as an empty string and reads back as
            // one.
            out.writeUTF(value != null ? value : "");
        }
    }

    /**
     * Makes a playlist of AudioItems from four parallel arrays; cancel() stops it between tracks.
     */
    static class PlaylistExpander {

        enum PlaylistExpanderState { STARTED, EXPANDING, DONE, CANCELLED }

        volatile PlaylistExpanderState state = PlaylistExpanderState.STARTED;
        String title;
        String author;
        String description;
        String artworkUrl;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * The arrays must be at least as long as urls, or indexing throws
         * ArrayIndexOutOfBoundsException. The method returns this so that build can be chained.
         */
        PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistExpanderState.EXPANDING;
            // Three URLs give three items, unless a cancel arrives between two of them.
            for (int i = 0; i < urls.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                playlist.items.add(new AudioItem(urls[i], titles[i], descriptions[i], types[i]));
            }
            // A cancel that arrives during the loop is not overwritten by DONE.
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return this;
        }

        /** Gives null once cancelled. */
        Playlist build() {
            // A cancelled expander gives null even if every track was already added.
            if (isCancelled()) {
                return null;
            }
            // The fields are copied at build time, so values set after expand still take effect.
            // Each call returns the same Playlist object.
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            return playlist;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
