package com.dorvavex.nzsarki;

/**
 * One entry of the audio cache: the file a track is stored in, whether that file is complete, the
 * entry's download status and progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty path means no file. These defaults are also what getItem returns for untracked
     * keys.
     */
    public volatile String path = "";
    public volatile boolean ready;
    public volatile Status status = Status.READY;
    public volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
