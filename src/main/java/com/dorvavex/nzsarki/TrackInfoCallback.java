package com.dorvavex.nzsarki;

/**
 * Receives the tags read from a track, or null when they could not be read.
 */
interface TrackInfoCallback {
    /**
     * metadata may be null, so check it before reading its fields.
     */
    void onTrackInfo(TrackMetadata metadata);
}
