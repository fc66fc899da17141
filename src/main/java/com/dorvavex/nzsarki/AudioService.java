package com.dorvavex.nzsarki;

/**
 * Where the playlist manager hands on its playlists for a player. No player is in this code, so it
 * keeps the playlist it was last handed, and no more.
 */
final class AudioService {

    /**
     * Both calls overwrite it. Being volatile, it shows readers on other threads the last playlist
     * handed.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
