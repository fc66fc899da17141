package com.dorvavex.nzsarki;

/**
 * Told when a cache entry's status changes.
 */
public interface StatusListener {
    /**
     * Called for each change of one entry, named by its key.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
