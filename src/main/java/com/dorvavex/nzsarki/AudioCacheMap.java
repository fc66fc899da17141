/*
 * Holds audio cache entries keyed by track URL in a ConcurrentHashMap, so worker threads and the
 * main thread can read and change them at the same time. Mutators go through track, which creates
 * an entry on first use. Readers fall back to a new empty CacheItem, so getItem never returns null
 * and never adds an entry. save and load read and write the fields in one fixed order. setPath
 * deletes a file an entry no longer points to and reports through deleteCallback once the
 * AsyncTask finishes.
 */
package com.dorvavex.nzsarki;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track URL. The saver, loader and updater store it in the app's
 * private files through save and load: a marker, the entry count, then each entry's URL, path,
 * ready flag and status.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * One instance shared by every user and built with no delete callback, so entries written to
     * it through the mutators are seen by all holders.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * save writes this first and load checks it first, so a file in another form is rejected
     * before its entry count is trusted.
     */
    private static final int MARKER = 0x41434d31;

    /**
     * setStatus copies this into a local before the null check, so a listener cleared by another
     * thread between the check and the call is never called through null.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Takes the entries that this map lacks. */
    void mergeFrom(AudioCacheMap other) {
        // putIfAbsent keeps this map's entry on a clash: when both maps hold a URL, the other
        // map's CacheItem is dropped. Entries taken over are the same CacheItem objects, not
        // copies.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Goes through getItem, so an untracked or null key gives false without creating an entry.
     */
    boolean isCached(String key) {
        return getItem(key).ready;
    }

    void setStatus(String key, CacheItem.Status status) {
        // The entry is created if absent and changed before the listener is told, so a listener
        // that calls getItem sees the new status.
        track(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setReady(String key, boolean ready) {
        track(key).ready = ready;
    }

    void updateProgress(String key, int progress) {
        track(key).progress = progress;
    }

    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // The fallback is a new object on each call and is not stored, so changes made to it are
        // lost.
        return (item != null) ? item : CacheItem.empty();
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    /** When the entry had another file, that file is deleted and deleteCallback told. */
    void setPath(final String key, String path) {
        CacheItem item = track(key);
        final String oldPath = item.path;
        item.path = path;
        // A file is deleted only when the old path is non-empty, differs from the new one and
        // still names an existing file; setting the same path twice deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // Deletion runs in an AsyncTask, so setPath returns before the file is gone. The
            // callback gets the key and old path so the receiver knows which entry lost its file.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onFileDeleted(boolean result) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(key, oldPath, result);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** A path in the cache folder that no file holds yet, named after the URL. */
    String generatePath(String url) {
        String filename = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), filename);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "-" + filename);
        }
        return file.getAbsolutePath();
    }

    /** The app's own folder for cached audio, found without a Context. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorvavex.nzsarki/files/audio").getAbsolutePath();
    }

    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The copy fixes the entry set first, so the count written matches the entries that
            // follow even while other threads add entries.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(MARKER);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().ready);
                // Progress is not written, so a loaded entry starts at progress 0. Status is
                // stored by enum name, so renaming a Status constant makes older files fail to
                // load.
                out.writeUTF(entry.getValue().status.name());
            }
        }
    }

    /** Throws FileNotFoundException when the file is absent, IOException when it is no cache file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != MARKER) {
                throw new IOException(filename + " is not an audio cache file");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less gives an empty map. A file shorter than its count ends in
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.track(in.readUTF());
                item.path = in.readUTF();
                item.ready = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException(filename + " is not an audio cache file", e);
        }
    }

    private CacheItem track(String key) {
        // computeIfAbsent creates the entry atomically, so two threads tracking the same new URL
        // share one CacheItem.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }
}
