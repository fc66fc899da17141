/*
 * Loads a saved audio cache file on the IntentService's worker thread and reports the result by
 * local broadcast. onHandleIntent reads the file through AudioCacheMap.load, hands the map to
 * AudioCacheService.registerMap unless the service was destroyed meanwhile, and sends one of four
 * actions. All of the request's extras go back with it, so a receiver can match the answer to its
 * request.
 */
package com.dorvavex.nzsarki;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads the app's private audio cache file FILENAME into a map and registers it with
 * AudioCacheService under that name.
 * Intent action: com.dorvavex.nzsarki.AudioCacheLoader.broadcast.[LOADED/FILE_NOT_FOUND/CANCELLED/ERROR]
 * Intent extras: the request's, among them
 *      com.dorvavex.nzsarki.extra.FILENAME (the cache file)
 *      com.dorvavex.nzsarki.extra.MERGE_AND_DELETE (when the request had it)
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread while onHandleIntent may still be reading, so it is
     * volatile. A load that ends after that is reported CANCELLED and its map is not registered.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
        String action;

        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                action = "com.dorvavex.nzsarki.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                action = "com.dorvavex.nzsarki.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.dorvavex.nzsarki.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.dorvavex.nzsarki.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
