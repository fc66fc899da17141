/*
 * Saves the audio cache map that AudioCacheService has registered under a file name, as an
 * IntentService that runs in the foreground while it works. Requests are handled one at a time on
 * the worker thread: the map is fetched by file name, written with AudioCacheMap.save, and the
 * result broadcast locally with that file name. A name with no registered map is reported as
 * ERROR, and the file is left untouched.
 */
package com.dorvavex.nzsarki;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Writes the audio cache map that AudioCacheService holds for FILENAME into the app's private
 * file FILENAME.
 * Intent action: com.dorvavex.nzsarki.AudioCacheSaver.broadcast.[SAVED/CANCELLED/ERROR]
 * Intent extras:
 *      com.dorvavex.nzsarki.extra.FILENAME (the cache file)
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and updater show while they work: both are started with
     * startForegroundService, on the channel that AudioCacheService makes.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start request before the base class queues the intent, so the service is
        // in the foreground before onHandleIntent runs, as a service started with
        // startForegroundService must call startForeground soon after starting.
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
        // This is the live map, so other threads may change entries during the write; save takes a
        // snapshot first.
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        boolean saved = false;

        if (map != null) {
            try {
                map.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();

        // Cancellation wins over success: a file fully written just before onDestroy is still
        // reported CANCELLED.
        if (cancelled) {
            broadcastIntent.setAction("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.CANCELLED");
        } else if (saved) {
            broadcastIntent.setAction("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.SAVED");
        } else {
            broadcastIntent.setAction("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, unlike the loader and updater, which copy every extra of
        // the request.
        broadcastIntent.putExtra("com.dorvavex.nzsarki.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
