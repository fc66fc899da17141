/*
 * Declares the cache operations open to a bound caller: starting a download, deleting a cached
 * file, setting an entry's status, progress and ready flag, and looking up an entry, its tracking,
 * cached state and file path by key.
 */
package com.dorvavex.nzsarki;

import android.app.PendingIntent;

/**
 * The audio cache's operations, for callers bound to AudioCacheService.
 */
public interface AudioCacheApi {
    boolean startDownload(String url, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCachedFile(String fromURI);

    void setStatus(String key, CacheItem.Status status);

    void updateProgress(String key, int progress);

    void setReady(String key, boolean ready);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean download(String key);
}
