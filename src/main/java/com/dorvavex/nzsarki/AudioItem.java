package com.dorvavex.nzsarki;

/**
 * One track of a playlist: where it plays from, what it is called and whether it is a Shoutcast
 * stream or a plain audio file.
 */
public class AudioItem {

    static final String TYPE_SHOUTCAST = "shoutcast";

    final String url;
    final String title;
    final String description;
    /**
     * TYPE_SHOUTCAST sends a lookup to the stream's 7.html page. Any other type reads the file's
     * tags.
     */
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
