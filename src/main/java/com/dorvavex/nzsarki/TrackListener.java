package com.dorvavex.nzsarki;

/**
 * Receives the outcome of a Shoutcast stream lookup: the parsed 7.html page, or null after
 * onStatus has reported why the page could not be used.
 */
interface TrackListener {
    void onResult(MediaResult result);

    /**
     * html is the page that could not be used, and status is one of MediaResult's STATUS_ values.
     */
    void onStatus(String html, int status);
}
