package com.dorvavex.nzsarki;

/**
 * The tags of an audio file.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    /**
     * A plain holder whose fields are final and set once.
     */
    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
