package com.dorvavex.nzsarki;

/**
 * What a Shoutcast server's 7.html page tells: listeners,status,peak,max,unique,bitrate,song title.
 */
final class MediaResult {

    /** The page has fewer than the seven fields. */
    static final int STATUS_NOT_7_HTML = -1;
    /** The page has the seven fields, but its figures are not numbers. */
    static final int STATUS_BAD_FIGURES = -3;

    /**
     * Fields follow the page's comma order; the song title is the rest of the line, so it may
     * itself hold commas.
     */
    final int listeners;
    final int status;
    final int peak;
    final int max;
    final int unique;
    final int bitrate;
    final String songTitle;

    MediaResult(int listeners, int status, int peak, int max, int unique, int bitrate, String songTitle) {
        this.listeners = listeners;
        this.status = status;
        this.peak = peak;
        this.max = max;
        this.unique = unique;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }
}
