/*
 * Keeps one current AudioCacheMap of tracked audio items and drives four helper services,
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, through intents. Their
 * results come back as local broadcasts to four inner receivers registered in onCreate. Each
 * download the service counts raises activeDownloads and is remembered by URL in pendingDownloads;
 * while the count is above zero the service runs in the foreground with a progress notification.
 * When the count falls to zero, the current map is saved if it changed and the foreground state
 * ends. Map status changes pass through statusCallback, which marks the map dirty and rebroadcasts
 * them, and every outcome reaches clients as an AudioCache local broadcast.
 */
package com.dorvavex.nzsarki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvavex.nzsarki.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through onBind and call the AudioCacheApi methods near the end
 * of the class directly; each of them acts on whichever map is current at the moment of the call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate and used to push progress updates to the same notification id that
     * startForeground shows.
     */
    private NotificationManager notificationManager = null;
    /**
     * Built lazily by getNotificationBuilder and reused, so startForeground and progress updates
     * share one builder; content text and progress set on it stay until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * All sends and receiver registrations go through LocalBroadcastManager, so these broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager broadcaster = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * URLs whose download this service started or saw begin. It is null rather than empty when
     * nothing is pending: every removal nulls it once it empties, and isPending treats null as
     * nothing pending.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Name of the cache file that currentMap belongs to. It is the default for SAVE_CACHE and
     * LOAD_CACHE, and downloader broadcasts are compared with it to tell whether a download
     * belongs to the current map.
     */
    String currentFile = "";
    /**
     * Name of the save in flight, empty when none; null until onCreate. Saver broadcasts for any
     * other name are ignored, and startSaver skips a request for this name.
     */
    private String savingFile = null;
    /**
     * Name of the load in flight, empty when none. loadFile drops a request for this same name,
     * and loader broadcasts for other names are mostly ignored.
     */
    private String loadingFile = null;
    /**
     * A file to load once the running save ends; each saver outcome takes it, clears it and calls
     * loadFile, and loadFile clears it when that same name is loaded directly.
     */
    private String queuedFile = "";
    /**
     * Together with lastUpdateTime this is the dirty check. The map counts as changed only while
     * the last status change is strictly later than the start of the last completed save.
     */
    private long lastSaveTime = 0;
    /**
     * Stamped by startSaver when a save starts and copied into lastSaveTime only on SAVED, so a
     * cancelled or failed save leaves the map dirty.
     */
    private long saveStartTime = 0;
    /**
     * Stamped by statusCallback on every status change and by the loader receiver after a load.
     * Example: a save starts at 1000, a change at 1005, then SAVED arrives; lastSaveTime becomes
     * 1000, and 1005 > 1000 keeps the map dirty.
     */
    private long lastUpdateTime = 0;
    /**
     * Counts downloads holding the foreground. Every end path lowers it, clamps it at zero, and on
     * reaching zero saves the current map if dirty and calls stopForeground(true), which also
     * removes the notification.
     */
    private int activeDownloads = 0;
    /**
     * Static registry of maps by cache file name, created on the first registerMap call; until
     * then getMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> mapsByKey = null;
    private StatusListener statusListener = null;
    /**
     * Given to every map the service adopts; it turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance so the API methods have a map before any file is set; onCreate
     * wires statusCallback onto it, and onDestroy sets it to null, which is why the API methods
     * check for null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteCallback);
    /**
     * Installed on each map the service adopts. Every status change marks the map dirty,
     * broadcasts STATUS_CHANGE with the key and the enum name of the status, and then forwards the
     * change to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final Status status) {
            // Stamped before the listener is called, so a save triggered by the listener already
            // sees the change as unsaved.
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvavex.nzsarki.extra.STATUS", status.name());
            intent.putExtra("com.dorvavex.nzsarki.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {}

    /**
     * Hands bound clients a binder wrapping this service; returning true from onUnbind makes
     * Android call onRebind for later binds instead of onBind.
     */
    public IBinder onBind(Intent intent) { return new LocalServiceBinder<>(this); }
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any callback can
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the id here must match the "audio_cache"
        // id that getNotificationBuilder passes to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Low importance, together with the settings below that hide the channel on the lock
            // screen and turn off badge, lights and vibration, keeps the download notification
            // silent.
            final int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the map only when it is null or the shared AudioCacheMap.EMPTY instance, so the
        // status callback below is never attached to that shared instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapDeleteCallback);
        }
        // Without this, status changes on the initial map would neither stamp lastUpdateTime nor
        // broadcast STATUS_CHANGE.
        currentMap.statusListener = statusCallback;

        // Each receiver is created and registered only while its field is null and is unregistered
        // in onDestroy. Each filter lists the actions its onReceive handles, and CATEGORY_DEFAULT
        // lets intents that carry that category match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvavex.nzsarki.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvavex.nzsarki.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvavex.nzsarki.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvavex.nzsarki.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.nzsarki.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Moves savingFile from null to empty once the saver receiver is active, so the
                // name comparisons in the receiver and startSaver run against a string.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast callback can act on the state being
        // torn down below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Because savingFile was reset to empty above, this final save of a dirty map is not
        // skipped even if a save of the same file was still running.
        saveCurrentFile();
        // The map may stay reachable through mapsByKey after this service is gone, so its
        // callbacks are detached to stop later changes from reaching this instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Null or empty names are ignored; a null map removes the entry, so registerMap("a", null)
     * unregisters "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (mapsByKey == null) {
            mapsByKey = new ConcurrentHashMap<>();
        }
        if (mapsByKey == null) {
            return;
        }
        if (map != null) {
            mapsByKey.put(filename, map);
        } else {
            mapsByKey.remove(filename);
        }
    }

    /**
     * Reads the flag "notfound_" plus the name from the private "AudioCacheService" preferences;
     * false when the flag is unset or the name is empty.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Set by the loader receiver for merge-and-delete files, both after a merge and when the file
     * was not found; apply() writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    private boolean hasChangedSinceSave() {
        // This is a strict comparison, so an update in the same millisecond as the save's start
        // counts as saved.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Called when the download count reaches zero and from onDestroy; it starts a save only when
     * hasChangedSinceSave is true, so an unchanged map is not rewritten.
     */
    private void saveCurrentFile() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * A request for the name already in loadingFile is dropped, so two quick requests for one file
     * start a single load; the result arrives through AudioCacheLoaderReceiver, which clears
     * loadingFile.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvavex.nzsarki.extra.FILENAME", filename);
        // Set before startService so a repeated request arriving before the loader answers is
        // already caught by the guard above.
        loadingFile = filename;
        startService(intent);
        // Clears a matching queued name so the saver receiver does not load the same file a second
        // time after the running save ends.
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Always saves currentMap, even under a name other than currentFile; startSaver then registers
     * currentMap under that name.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentMap);
    }
    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && mapsByKey != null) {
            result = mapsByKey.get(filename);
        }
        return result;
    }

    /**
     * Without a registered map, a fresh empty map is made current, registered and loaded; the
     * loader's LOADED broadcast later calls this again with the registered map. With one, it is
     * adopted and, when loadOldValues is set and it is another instance, the previous current map
     * is merged into it.
     */
    final void setCurrentFile(final String filename, boolean loadOldValues) {
        final AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapDeleteCallback);
            currentMap.statusListener = statusCallback;
            registerMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = statusCallback;
            if (loadOldValues && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFile = filename;
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers get no item name or text with this
     * error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.nzsarki.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the item key in FILE and a readable message.
     */
    final void broadcastErrorMessage(final String key, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.nzsarki.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorvavex.nzsarki.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED use the same FROM_URI and TO_PATH extras, so one client handler can
     * read both.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", key);
        intent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", key);
        intent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Tells clients the named cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.nzsarki.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.nzsarki.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * name is given, and START_NOT_STICKY tells the system not to recreate the service after it is
     * killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvavex.nzsarki.AudioCache.action.START")) {
        } else if (action.equals("com.dorvavex.nzsarki.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
            // If both the extra and currentFile are empty, the name stays empty and saveFile or
            // loadFile returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // start of the last completed save.
            if (!intent.getBooleanExtra("com.dorvavex.nzsarki.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.dorvavex.nzsarki.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.dorvavex.nzsarki.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dorvavex.nzsarki.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing autoplay intent arrives as
            // null, which startDownload accepts.
            startDownload(
                intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI"),
                intent.getBooleanExtra("com.dorvavex.nzsarki.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.dorvavex.nzsarki.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.dorvavex.nzsarki.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.dorvavex.nzsarki.AudioCache.action.DELETE")) {
            // Deletion takes the item's URL from FROM_URI, the same key used for downloads.
            String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
            deleteCachedFile(filename);
        }
        return START_NOT_STICKY;
    }

    /**
     * Reacts to FileDownloader broadcasts. Each carries the cache file name that was current when
     * the download was requested. Downloads for that file, or for URLs the current map tracks,
     * update the current map; a finished download for another file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the file that is still current.
            final boolean loadingCurrent = (filename != null && filename.equals(currentFile));

            if ("com.dorvavex.nzsarki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                // Downloads neither for the current file nor tracked by the current map are
                // ignored here.
                if (!loadingCurrent && !currentMap.isTracked(fromURI)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH");
                currentMap.setStatus(fromURI, Status.DOWNLOADING);
                // Recording the URL as pending here means its later end is counted against
                // activeDownloads by whichever receiver sees it still pending.
                addPendingDownload(fromURI);
                Intent result = new Intent();
                result.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.DOWNLOADING");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromURI);
                result.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", toPath);
                broadcaster.sendBroadcast(result);
            }

            if ("com.dorvavex.nzsarki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (loadingCurrent || currentMap.isTracked(fromURI)) {
                    String toPath = intent.getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH");
                    // The ready flag is set before the status so code reacting to the DOWNLOADED
                    // status change already sees the item as ready.
                    currentMap.setReady(fromURI, true);
                    currentMap.setStatus(fromURI, Status.DOWNLOADED);

                    // A download for another cache file gets its autoplay and DOWNLOADED broadcast
                    // once that file is updated, through AudioCacheUpdaterReceiver.
                    final boolean forOtherFile = !loadingCurrent && filename != null && filename.length() > 0;
                    final boolean autoPlay = intent.getBooleanExtra("com.dorvavex.nzsarki.extra.AUTOPLAY", false);
                    if (autoPlay && !forOtherFile) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorvavex.nzsarki.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Computed before the removal below, because isPending is false for this URL
                    // afterwards.
                    boolean startNewDownloads = (loadingCurrent || isPending(fromURI));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (!forOtherFile) {
                        broadcastDownloaded(fromURI, toPath);
                    }

                    // Only downloads this service counted release a slot. Example: two downloads
                    // give a count of 2; the first DOWNLOADED lowers it to 1 and the service stays
                    // in the foreground; the second lowers it to 0, saves the map if dirty and
                    // stops the foreground.
                    if (startNewDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }

                // Download completed for a map that is no longer the current map
                if (!loadingCurrent) {
                    // A URL that the current map tracks but was downloaded for another file goes
                    // through both blocks: the current map is marked ready above, and the other
                    // file is updated here.
                    String toPath = intent.getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH");
                    if (filename != null && filename.length() > 0) {
                        if (fromURI != null && fromURI.length() > 0) {
                            if (toPath != null && toPath.length() > 0) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // travel along with the file name, key and path, so the updater's
                                // SAVED broadcast can autoplay and announce the download.
                                // ContextCompat uses startForegroundService from Android O on.
                                Intent saveIntent = new Intent("com.dorvavex.nzsarki.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    saveIntent.putExtras(intent.getExtras());
                                }
                                saveIntent.putExtra("com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME", filename);
                                saveIntent.putExtra("com.dorvavex.nzsarki.extra.KEY", fromURI);
                                saveIntent.putExtra("com.dorvavex.nzsarki.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                            }
                        }
                    }
                }
                return;
            }
            // Updates the foreground notification, which shares this id with startForeground, with
            // the file name and a determinate bar of downloaded bytes against total bytes.
            if ("com.dorvavex.nzsarki.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (!loadingCurrent && !currentMap.isTracked(fromURI)) {
                        return;
                    }
                    long byteDownloaded = intent.getLongExtra("com.dorvavex.nzsarki.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dorvavex.nzsarki.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH");
                    if (toPath == null) {
                        toPath = "";
                    }
                    else {
                        // Keeps only the last path segment, trying '/' and then '\\';
                        // "dir/sub/a1.mp3" becomes "a1.mp3", and a path with no separator is shown
                        // whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            toPath = toPath.substring(pos + 1);
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) (totalBytes), (int) (byteDownloaded), false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Marks the item CANCELLED and, if this service counted the download, frees its
            // pending entry and foreground slot with the same zero check as DOWNLOADED.
            if ("com.dorvavex.nzsarki.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (!loadingCurrent && !currentMap.isTracked(fromURI)) {
                        return;
                    }
                    currentMap.setStatus(fromURI, Status.CANCELLED);
                    if (loadingCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Marks the item ERROR and forwards the downloader's message with the URL when there
            // is one, otherwise the generic error; the slot is then freed as for a cancel.
            if ("com.dorvavex.nzsarki.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (!loadingCurrent && !currentMap.isTracked(fromURI)) {
                        return;
                    }
                    currentMap.setStatus(fromURI, Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.dorvavex.nzsarki.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent result = new Intent();
                        result.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.ERROR");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.dorvavex.nzsarki.extra.ERROR_MESSAGE", errorMessage);
                        result.putExtra("com.dorvavex.nzsarki.extra.FILE", fromURI);
                        broadcaster.sendBroadcast(result);
                    } else {
                        broadcastError();
                    }

                    if (loadingCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Reacts to AudioCacheUpdater results for downloads that finished for another cache file. On
     * SAVED it runs the autoplay skipped by the downloader receiver and always broadcasts
     * DOWNLOADED. In every case, a URL still pending releases its slot; one already released in
     * the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvavex.nzsarki.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.dorvavex.nzsarki.extra.PATH");

                    final boolean autoPlay = intent.getBooleanExtra("com.dorvavex.nzsarki.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorvavex.nzsarki.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                        return;
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }
            // CANCELLED and ERROR send no broadcast; they only free the pending entry and
            // foreground slot for a URL still pending.
            if ("com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.nzsarki.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentFile();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.dorvavex.nzsarki.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.nzsarki.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentFile();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results for the save named in savingFile and ignores others. Every outcome clears
     * savingFile and then loads queuedFile if one is waiting, so a queued load runs only after the
     * save ends. Only SAVED clears the dirty state.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Recording the time this save started clears the dirty state used by
                    // hasChangedSinceSave; changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent result = new Intent();
                    result.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.dorvavex.nzsarki.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(result);

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        String filename2 = queuedFile;
                        queuedFile = "";
                        loadFile(filename2);
                    }
                }
                return;
            }
            // A cancelled save is reported with broadcastCancelled; lastSaveTime is left alone, so
            // the map still counts as changed.
            if ("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        String filename2 = queuedFile;
                        queuedFile = "";
                        loadFile(filename2);
                    }
                }
                return;
            }
            // A failed save sends the generic error without the file name, and the map stays
            // dirty.
            if ("com.dorvavex.nzsarki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        String filename2 = queuedFile;
                        queuedFile = "";
                        loadFile(filename2);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED either merges and deletes another cache file into
     * the current one, adopts the map for the current file, or just clears the load guard for a
     * file that is no longer current. For merge-and-delete requests, not-found only sets the
     * preference flag, and errors are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavex.nzsarki.extra.MERGE_AND_DELETE", false);
                    // When the file is the current one or no map is registered under its name, a
                    // merge-and-delete LOADED falls through and changes nothing.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                map.deleteCallback = mapDeleteCallback;
                                map.statusListener = statusCallback;
                                // The previous current map is merged into the loaded one, and the
                                // result is re-registered under currentFile, so the merged content
                                // now belongs to the current file.
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentFile, currentMap);
                                // The merged file lies in the app's private files directory,
                                // resolved by name through getFileStreamPath, and is deleted in
                                // the background; the empty callback ignores the outcome.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean result) {
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // After the merge, the flag makes isNotFound report the old file,
                                // and its registry entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && mapsByKey != null) {
                                    mapsByKey.remove(filename);
                                }
                                // Stamping the update time marks the merged map dirty, so the next
                                // save trigger writes it under currentFile.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // loadingFile is cleared only after this call, so if no map is registered
                        // under the name, the loadFile inside setCurrentFile sees the same name
                        // and does not start a second load.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                // Cancellations for other names are ignored, so loadingFile only ever clears for
                // the load it guards.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            if ("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavex.nzsarki.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete requests only record the flag; no error is broadcast and
                // loadingFile is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.dorvavex.nzsarki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvavex.nzsarki.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavex.nzsarki.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }

    /**
     * Returns true when the URL is already pending, when its cached file still exists, or when a
     * download was started. It returns false otherwise: no map, an empty URL, or a download needed
     * while Network.isAllowed() returns false.
     */
    public final boolean startDownload(final String url, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;

        if (isPending(url)) {
            return true;
        }

        // The notification starts with empty text; PROGRESS broadcasts later fill in the file name
        // and bar.
        String toPath = "";

        final Notification notification = getNotificationBuilder()
                .setContentText(toPath)
                .build();
        // The counter is raised and the foreground notification started before any check below,
        // for every call whose URL is not pending; a call that starts no download lowers it again
        // at the end.
        activeDownloads++;
        // Calling startForeground again while already in the foreground only updates the same
        // notification id.
        startForeground(R.id.audio_download_notification, notification);

        if (currentMap != null && url != null && url.length() > 0) {
            boolean newDownload = true;
            // A cached entry whose file has gone from disk falls through to a new download;
            // overWrite skips this check entirely.
            if (!overWrite && currentMap.isCached(url)) {
                toPath = currentMap.getFilePath(url);
                File f = new File(toPath);
                if (f.exists()) {
                    newDownload = false;
                    result = true;
                    // The file on disk is reused: the item is set READY and clients get
                    // ALREADY_IN_CACHE with its path.
                    currentMap.setStatus(url, Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvavex.nzsarki.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", url);
                    intent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(intent);
                }
            }
            if (newDownload && Network.isAllowed()) {
                // QUEUED is set before handing off; the downloader's DOWNLOADING broadcast later
                // moves the item on.
                currentMap.setStatus(url, Status.QUEUED);
                // The directory is created and a path generated and stored in the map, so the
                // TO_PATH sent below is read back from the map.
                String folder = currentMap.getDirectory();
                new File(folder).mkdirs();
                toPath = currentMap.generatePath(url);
                currentMap.setPath(url, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", url);
                intent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", currentMap.getFilePath(url));
                intent.putExtra("com.dorvavex.nzsarki.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dorvavex.nzsarki.extra.AUTOPLAY", autoPlay);
                // Records which file was current when the request was made, so the receivers can
                // later tell whether the result still belongs to the current map.
                intent.putExtra("com.dorvavex.nzsarki.extra.AUDIO_CACHE_FILENAME", currentFile);
                final long now = System.currentTimeMillis();
                intent.putExtra("com.dorvavex.nzsarki.extra.TIMESTAMP", now);
                if (autoPlayIntent != null) {
                    intent.putExtra("com.dorvavex.nzsarki.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.dorvavex.nzsarki.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dorvavex.nzsarki.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Added after the request goes out, so the isPending check below keeps this call's
                // slot held.
                addPendingDownload(url);
                result = true;
            }
        }
        // Example: one download running gives a count of 1; a cached URL raises it to 2, is not
        // pending, and lowers it back to 1, so the foreground stays. With nothing running, 1 drops
        // to 0, which saves the map if dirty and stops the foreground.
        if (!isPending(url)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentFile();
                stopForeground(true);
            }
        }

        return result;
    }

    /**
     * Returns true whenever the current map has a cached entry for the URL, before any deletion
     * finishes; failures arrive later as an ERROR broadcast. It returns false without a map, for
     * an empty URL, or while Network.isAllowed() returns false.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        boolean result = false;
        if (currentMap != null && fromURI != null && fromURI.length() > 0 && Network.isAllowed()) {
            boolean itemExists = currentMap.isCached(fromURI);
            if (itemExists) {
                final String path = currentMap.getFilePath(fromURI);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    // A file already gone only resets the entry to not ready and READY, with no
                    // DELETED broadcast.
                    if (!f.exists()) {
                        currentMap.setReady(fromURI, false);
                        currentMap.setStatus(fromURI, Status.READY);
                    } else {

                        // The callback reads currentMap when it runs, so it updates whichever map
                        // is current at that time.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean result) {
                                if (result) {
                                    currentMap.setReady(fromURI, false);
                                    currentMap.setStatus(fromURI, Status.READY);
                                    broadcastDeleted(fromURI, path);
                                } else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The delegating methods below do nothing, or return a neutral value, while there is no
     * current map.
     */
    public final void setStatus(final String key, Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void updateProgress(final String key, int progress) {
        if (currentMap != null) {
            currentMap.updateProgress(key, progress);
        }
    }

    public final void setReady(final String key, boolean ready) {
        if (currentMap != null) {
            currentMap.setReady(key, ready);
        }
    }
    /**
     * Without a map this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }
    public final boolean isTracked(String key) {
        return currentMap != null && currentMap.isTracked(key);
    }
    public final boolean isCached(String key) {
        return currentMap != null && currentMap.isCached(key);
    }
    /**
     * Returns an empty string when there is no current map.
     */
    public final String getFilePath(String key) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getFilePath(key);
        }
        return result;
    }
    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Skips empty names, a null map, or a name already being saved. The map is registered under
     * the name before the saver starts, because only the name travels in the intent. saveStartTime
     * is stamped before the start, so changes made during the save stay unsaved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.dorvavex.nzsarki.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The first call builds an ongoing, silent, timestampless builder on the "audio_cache" channel
     * created in onCreate; later calls return the same builder with whatever text and progress
     * were last set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title =  getString(R.string.status_downloading);
            Context appContext = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // Only alert once (e.g. when the notification was not visible before)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null key or an absent set counts as not pending.
     */
    final boolean isPending(String key) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (key != null && pendingDownloads.contains(key)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Recreates the set after it was nulled; adding a URL already in it changes nothing, so each
     * URL appears once.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }
}
