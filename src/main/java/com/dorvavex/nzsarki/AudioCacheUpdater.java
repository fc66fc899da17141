/*
 * Marks one track as downloaded in a cache file and saves that file. It uses the map registered
 * with AudioCacheService when there is one, so an open map and its file stay in step. Otherwise it
 * loads the file, or starts an empty map when no file exists yet. The path, ready flag and status
 * are all set before the save, and the result is broadcast with every extra of the request.
 */
package com.dorvavex.nzsarki;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Records a finished download in a cache file that is not current: marks KEY downloaded at PATH
 * in the map of AUDIO_CACHE_FILENAME (its registered map, else the file) and saves it.
 * Intent action: com.dorvavex.nzsarki.AudioCacheUpdater.action.SET_DOWNLOADED
 * Broadcast action: com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.[SAVED/CANCELLED/ERROR]
 * Intent extras: the request's, among them
 *      com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME (the cache file)
 *      com.dorvavex.nzsarki.extra.KEY (the track URL)
 *      com.dorvavex.nzsarki.extra.PATH (the downloaded file)
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification and id, because this service also has to enter the
        // foreground for each start request.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other action is ignored without a broadcast, so a caller waiting for an answer gets
        // none.
        if (!"com.dorvavex.nzsarki.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dorvavex.nzsarki.extra.KEY");
        String action = "com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.ERROR";

        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first finished download creates
                    // the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first so an earlier file at a different path is deleted. The status
            // change comes last so any listener is told only after the path and ready flag are
            // set.
            map.setPath(key, intent.getStringExtra("com.dorvavex.nzsarki.extra.PATH"));
            map.setReady(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            action = "com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cancellation overrides both SAVED and ERROR, even when the save has finished.
        if (cancelled) {
            action = "com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.CANCELLED";
        }

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
