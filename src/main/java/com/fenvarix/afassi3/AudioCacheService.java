/*
 * Keeps a capacity-bounded map of audio cache entries keyed by URL, with status, path, pin and
 * progress, and hands the real work to separate downloader, saver, loader and updater services.
 * Their local broadcasts update the map, the pending-download set and an ongoing download
 * notification. Requests arrive as start commands or as direct calls from bound clients, and
 * results go out again as local broadcasts. The current map and its name, a static registry of
 * maps by name, and the savingFilename and loadingFilename guards are shared by all these paths.
 * onCreate must run first, because it obtains the broadcast manager and registers the receivers
 * that the rest relies on.
 */
package com.fenvarix.afassi3;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed to every AudioCacheMap this service builds and returned by getCacheCapacity.
     */
    private static final int CACHE_CAPACITY = 1024;
    /**
     * lastChangeTime is set on every status change and after a load or merge, and lastSaveTime
     * only when the saver reports SAVED. isDirty compares the two.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Name under which the current map is saved and loaded, and the default for SAVE_CACHE and
     * LOAD_CACHE requests that carry no filename. It is also sent with each download so that the
     * downloader's broadcasts can be matched back to this cache.
     */
    String currentCacheName = "";
    /**
     * Name of the save in progress, or "" when none is running. startSaver refuses a second save
     * under the same name, and the saver receiver acts only on broadcasts whose name matches.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or "" when none is running. startLoading and the loader
     * receiver use it the same way savingFilename is used for saves.
     */
    private String loadingFilename;
    /**
     * Name to load once the running save finishes, is cancelled or fails. It is cleared as soon as
     * loading for that name starts.
     */
    private String queuedFilename = "";
    /**
     * URLs handed to FileDownloader that have not finished yet. The set is created lazily and set
     * back to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener that receives each status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private AudioCacheApi.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once and reused, so progress updates replace the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static registry of maps by cache name, shared by every instance and by static callers. It is
     * created on the first registerCache call.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate. Every broadcast sent and every receiver registered by this service goes
     * through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Count of downloads this service has placed in the foreground. It rises by one per started
     * download and falls as downloads finish, are cancelled or fail; reaching zero saves a dirty
     * cache and leaves the foreground state.
     */
    private int activeDownloads;

    /**
     * Reports deletions made by the map itself: success sends a DELETED broadcast, and failure
     * sends an ERROR whose message is unable_to_delete_file formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the object is constructed, so a map exists before onCreate. onCreate replaces
     * it only when it is null or is the EMPTY_CACHE instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);

    /**
     * Each change marks the cache as changed, which keeps isDirty true until the next successful
     * save. It then broadcasts STATUS_CHANGE with the status name and the file, and finally
     * forwards the change to the outside listener, if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final LocalBroadcastManager localManager = AudioCacheService.this.localBroadcastManager;
            Intent intent = new Intent();
            intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvarix.afassi3.extra.STATUS", status.name());
            intent.putExtra("com.fenvarix.afassi3.extra.FILE", fileName);
            localManager.sendBroadcast(intent);

            AudioCacheApi.StatusListener stListener = AudioCacheService.this.listener;
            if (stListener != null) {
                stListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Bound clients get a ServiceBinder built around this service, through which they call the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true tells Android to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id "audio_cache" must match
        // the one passed to the builder in getNotificationBuilder. The channel is low importance,
        // has no lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is rebuilt only when it is null or the shared EMPTY_CACHE instance, so entries
        // already held by this instance survive.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
        }
        // Without this listener, map status changes would neither be broadcast nor mark the cache
        // dirty.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null) {
            // Covers all five FileDownloader outcomes handled by FileDownloaderReceiver. The
            // DEFAULT category is added because every broadcast in this code carries it.
            IntentFilter downloaderFilter = new IntentFilter("com.fenvarix.afassi3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenvarix.afassi3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenvarix.afassi3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fenvarix.afassi3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenvarix.afassi3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fenvarix.afassi3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvarix.afassi3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvarix.afassi3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resets the guard so that no save is considered to be running when the service
                // starts.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader outcomes, including FILE_NOT_FOUND, which only the loader sends.
            IntentFilter loaderFilter = new IntentFilter("com.fenvarix.afassi3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvarix.afassi3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenvarix.afassi3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvarix.afassi3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads that belong to a cache other
            // than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.fenvarix.afassi3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenvarix.afassi3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenvarix.afassi3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no broadcast changes the map while it is being saved
     * and detached. Resetting savingFilename before saveCurrentCache lets the final save start
     * even if an earlier save under the same name never reported back.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // Listeners are cleared because the map may stay in the static registry after this service
        // is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.fenvarix.afassi3.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.fenvarix.afassi3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty filename falls back to currentCacheName. If both are empty,
            // startSaver receives the empty value and does nothing.
            String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED set, the save starts only when isDirty is true. Otherwise it
            // saves unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvarix.afassi3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                startSaving(filename);
            }
        } else if (action.equals("com.fenvarix.afassi3.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as SAVE_CACHE, so an empty request reloads the current cache.
            String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            startLoading(filename);
        } else if (action.equals("com.fenvarix.afassi3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.fenvarix.afassi3.AudioCache.action.DOWNLOAD")) {
            // The pending intent is passed on to the downloader and sent back when the download
            // completes with autoplay set.
            String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvarix.afassi3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvarix.afassi3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvarix.afassi3.extra.AUTOPLAY_INTENT");
            downloadAudio(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fenvarix.afassi3.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
            deleteCachedAudio(fromUrl);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * This accessor and those below delegate to cacheMap and return "", false or an empty item
     * when the map is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final boolean isDownloading(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloading(url);
        }
        return false;
    }

    public final boolean isCached(String fileName) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        }
        return false;
    }

    /**
     * True when the map has an entry for the URL, whatever its state.
     */
    public final boolean contains(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    /**
     * A null set means nothing is pending, so this returns false without a lookup.
     */
    final boolean isPending(String fileName) {
        return pendingDownloads != null
                && fileName != null
                && pendingDownloads.contains(fileName);
    }

    public final String getCachePath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileName);
        }
        return "";
    }

    public final String getTempPath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fileName);
        }
        return "";
    }

    /**
     * Reads the flag "notfound_" plus the name from the private "AudioCacheService" preferences
     * written by markNotFound. An empty name returns false without reading.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean result = false;
        int len = fileName.length();

        if (len > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                String notFoundKey = "notfound_" + fileName;
                result = prefs.getBoolean(notFoundKey, false);
            }
        }
        return result;
    }

    /**
     * Ignores null or empty names. apply writes the flag asynchronously, while the in-memory
     * preferences show it at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + fileName;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Saves under currentCacheName only if a change happened since the last successful save.
     * startSaver ignores an empty name.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Unlike saveCurrentCache, this saves whatever the dirty state, under the given name.
     */
    final void startSaving(String newFilename) {
        startSaver(newFilename, cacheMap);
    }

    /**
     * Reads the field once into a local, so the null check and the call use the same map.
     */
    public final void setProgress(String url, int newProgress) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) {
            cache.setProgress(url, newProgress);
        }
    }

    public final void setProgressWithStatus(String url, int newProgress, CacheItem.CacheStatus newStatus) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) {
            cache.setProgress(url, newProgress, newStatus);
        }
    }

    public final void setStatus(String url, CacheItem.CacheStatus newStatus) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) {
            cache.setStatus(url, newStatus);
        }
    }

    public final void setSavedPosition(String url, int ms) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) {
            cache.setSavedPosition(url, ms);
        }
    }

    /**
     * Sent instead of starting a download when the file for the URL already exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.fenvarix.afassi3.extra.TO_PATH", toPath);
        localManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URL is already pending, when its cached file still exists, or once a
     * new download has been started. It returns false for a missing map, an empty URL, or when
     * DownloadPolicy disallows downloading. Example: a cached URL whose file was deleted from disk
     * falls through, is set to QUEUED, gets a new temp path and is downloaded again.
     */
    public final boolean downloadAudio(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        // Checked before everything else, so a repeated request for a URL already handed to
        // FileDownloader succeeds without starting a second download.
        if (isPending(fromUrl)) {
            return true;
        }

        if (cacheMap == null || fromUrl == null || fromUrl.length() == 0) {
            return false;
        }

        // Without overwrite, a cached entry whose file still exists is set to READY and reported
        // as ALREADY_IN_CACHE. If the file is missing, a new download starts.
        if (!overwrite && cacheMap.isCached(fromUrl)) {
            String localPath = cacheMap.getPath(fromUrl);
            File f = new File(localPath);
            if (f.exists()) {
                cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUrl, localPath);
                return true;
            }
        }

        // This check comes after the cache check, so files already cached are still reported when
        // downloading is not allowed.
        if (!DownloadPolicy.isAllowed()) {
            return false;
        }

        // The entry is set to QUEUED, the cache directory is created, and a fresh temp path is
        // stored on the entry. TO_PATH is read back from the map, so the downloader writes exactly
        // where the map expects the file.
        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String tempPath = cacheMap.createTempPath(fromUrl);
        cacheMap.setPath(fromUrl, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.fenvarix.afassi3.extra.TO_PATH", cacheMap.getPath(fromUrl));
        intent.putExtra("com.fenvarix.afassi3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.fenvarix.afassi3.extra.AUTOPLAY", autoplay);
        // Lets the receiver decide later whether the download belongs to the current cache or must
        // be routed to AudioCacheUpdater for another one.
        intent.putExtra("com.fenvarix.afassi3.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.fenvarix.afassi3.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            intent.putExtra("com.fenvarix.afassi3.extra.AUTOPLAY_INTENT", playIntent);
        }
        // The overwrite argument only decides whether the cache check above runs. The downloader
        // itself receives false.
        intent.putExtra("com.fenvarix.afassi3.extra.OVERWRITE", false);

        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.fenvarix.afassi3.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        // The notification starts with empty text. PROGRESS broadcasts later fill in the file name
        // and the progress bar.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        startService(intent);
        // The URL is marked pending only after the downloader service has been started. The
        // DOWNLOADING broadcast adds it again, which the set absorbs.
        addPendingDownload(fromUrl);
        return true;
    }

    /**
     * Plain download: the cache is checked first, there is no autoplay, and no play intent.
     */
    public final boolean download(String fileName) {
        return downloadAudio(fileName, false, false, null);
    }

    /**
     * Returns false when there is no map, the name is empty, DownloadPolicy disallows it, or the
     * name is not cached. Otherwise it returns true before the background deletion finishes. If
     * the file exists, the entry is unpinned, set to READY and reported as DELETED only after the
     * delete succeeds. If the file is already gone, the entry is unpinned and set to READY without
     * a broadcast. An empty path changes nothing.
     */
    public final boolean deleteCachedAudio(final String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() == 0 || !DownloadPolicy.isAllowed()
                || !cacheMap.isCached(fileName)) {
            return false;
        }

        final String path = cacheMap.getPath(fileName);

        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            cacheMap.setPinned(fileName, false);
                            cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fileName, path);
                        } else {
                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(new String[]{path});
            } else {
                cacheMap.setPinned(fileName, false);
                cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Example: a change at t=1000 after a save at t=900 makes this true, and a SAVED broadcast
     * handled at t=1200 makes it false again.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once with the "audio_cache" channel. It is ongoing and alerts only once, so repeated
     * progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more download and posts the notification under
     * audio_download_notification. PROGRESS updates use the same id, so they replace this
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Relays a finished download with the same FROM_URI and TO_PATH extras used by the other
     * download broadcasts.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.fenvarix.afassi3.extra.TO_PATH", toPath);
        localManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cache file has been loaded as the current cache, or merged into it.
     */
    final void broadcastLoaded(String fileName) {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.FILENAME", fileName);
        localManager.sendBroadcast(intent);
    }

    /**
     * Puts the file name in FROM_URI and the path in TO_PATH, the same extras layout as
     * DOWNLOADED.
     */
    final void broadcastDeleted(String fileName, String path) {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", fileName);
        intent.putExtra("com.fenvarix.afassi3.extra.TO_PATH", path);
        localManager.sendBroadcast(intent);
    }

    public final void setPinned(String url, boolean pin) {
        AudioCacheMap cache = cacheMap;
        if (cache != null) {
            cache.setPinned(url, pin);
        }
    }

    /**
     * Generic error with an empty FILE and no message, used when there is nothing more specific to
     * report.
     */
    final void broadcastError() {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.FILE", "");
        localManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message and the file it concerns.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvarix.afassi3.extra.FILE", fileName);
        localManager.sendBroadcast(intent);
    }

    /**
     * Used when a save or load is cancelled. It carries the cache name in FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        final LocalBroadcastManager localManager = localBroadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.afassi3.extra.FILENAME", fileName);
        localManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. Adding a URL that is already present leaves one entry.
     */
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * If no map is registered under the name, a fresh one is registered, made current, and a load
     * is started to fill it. Otherwise the registered map gets this service's listeners and, when
     * asked, receives the current map's entries before it replaces the current map. Either way the
     * name becomes currentCacheName.
     */
    final void switchCache(String newCacheName, boolean mergeAudioCache) {

        AudioCacheMap newCache = getCache(newCacheName);
        if (newCache == null) {
            // No cache registered under this name yet: start with an empty one and load it from storage.
            cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
            cacheMap.statusListener = statusListener;

            registerCache(newCacheName, cacheMap);
            startLoading(newCacheName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Merging is skipped when both are the same object, or when there is no current map to
            // take entries from.
            if (mergeAudioCache && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentCacheName = newCacheName;
    }

    /**
     * The map registered under the name stops reporting to this service, as onDestroy does for
     * the current one. It stays registered.
     */
    public final void closeCache(String name) {
        AudioCacheMap cache = getCache(name);
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
    }

    /**
     * Ignores empty names and a name that is already loading. Setting loadingFilename before
     * starting the service drops duplicate requests made in the meantime. Example: LOAD_CACHE
     * twice for "a" starts AudioCacheLoader once.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenvarix.afassi3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The saver receives only the name, so the map is registered under that name before the saver
     * starts. Setting savingFilename blocks a second save of the same name. Started through
     * startForegroundService, the saver must enter the foreground promptly on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, cache);

                intent.putExtra("com.fenvarix.afassi3.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Empty or null names are ignored, and a null cache removes the entry for the name. The
     * registry is static, so a map registered here outlives the service instance.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(name, cache);
                } else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && caches != null) {
            return caches.get(name);
        }
        return null;
    }

    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * Receives the FileDownloader service's broadcasts and updates the cache
     * state and the download notification accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A download counts as this cache's either through the filename sent with the request or,
         * failing that, through the current map still showing the URL as downloading.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String lastCacheFilename = intent.getStringExtra("com.fenvarix.afassi3.extra.AUDIO_CACHE_FILENAME");
            // isPrimaryCache is true only when the download was requested while the current cache
            // had the same name as it has now.
            boolean isPrimaryCache = (lastCacheFilename != null && lastCacheFilename.equals(currentCacheName));
            // Sets DOWNLOADING, marks the URL pending and relays the event as the service's own
            // DOWNLOADING broadcast, so clients listen to one source.
            if ("com.fenvarix.afassi3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPrimaryCache || cacheMap.isDownloading(fromUrl)) {
                        String toPath = intent.getStringExtra("com.fenvarix.afassi3.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUrl);
                        final LocalBroadcastManager localManager = localBroadcastManager;
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.fenvarix.afassi3.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.fenvarix.afassi3.extra.TO_PATH", toPath);
                        localManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A separate if starts the chain for the remaining actions. A DOWNLOADING action
            // matches none of them.
            if ("com.fenvarix.afassi3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPrimaryCache || cacheMap.isDownloading(fromUrl)) {
                        String toPath = intent.getStringExtra("com.fenvarix.afassi3.extra.TO_PATH");
                        // The entry is pinned and marked DOWNLOADED before the autoplay intent is
                        // sent.
                        cacheMap.setPinned(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fenvarix.afassi3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.fenvarix.afassi3.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled play intent only means there is no autoplay. The
                                    // download result stands.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL leaves the pending set, because removing it
                        // first would make isPending false.
                        boolean fromLatestRequest = (isPrimaryCache || isPending(fromUrl));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // Only downloads this service counted bring the counter down. At zero, a
                        // dirty cache is saved and stopForeground(true) removes the notification.
                        if (fromLatestRequest) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file go to AudioCacheUpdater with the original
                    // extras plus the cache name, KEY and PATH. This happens whether or not the
                    // block above also handled the download.
                    if (!isPrimaryCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String toPath = intent.getStringExtra("com.fenvarix.afassi3.extra.TO_PATH");
                        if (lastCacheFilename != null && !lastCacheFilename.isEmpty()) {
                            if (fromUrl != null && !fromUrl.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.fenvarix.afassi3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.fenvarix.afassi3.extra.AUDIO_CACHE_FILENAME", lastCacheFilename);
                                    updaterIntent.putExtra("com.fenvarix.afassi3.extra.KEY", fromUrl);
                                    updaterIntent.putExtra("com.fenvarix.afassi3.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenvarix.afassi3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification text is the part of TO_PATH after the last '/', or after the
                // last '\\' when there is no '/'. Example: "dl\\song.mp3" gives "song.mp3". Byte
                // counts are cast to int, and a missing TOTAL_BYTES gives 0, 0, which shows no
                // progress bar.
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPrimaryCache || cacheMap.isDownloading(fromUrl)) {
                        long progressBytes = intent.getLongExtra("com.fenvarix.afassi3.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.fenvarix.afassi3.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.fenvarix.afassi3.extra.TO_PATH");
                        String shortpath = "";
                        if (toPath != null) {
                            // file name part of the path
                            shortpath = toPath;
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                shortpath = toPath.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortpath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.fenvarix.afassi3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets CANCELLED and, for downloads this service counted, does the same pending
                // and counter bookkeeping as DOWNLOADED. No broadcast is relayed.
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPrimaryCache || cacheMap.isDownloading(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
                        if (isPrimaryCache || isPending(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.fenvarix.afassi3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Sets ERROR and relays the downloader's message with the URL as FILE when
                    // there is one, or the generic error otherwise. The bookkeeping then matches
                    // CANCELLED.
                    if (isPrimaryCache || cacheMap.isDownloading(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                        String message = intent
                                .getStringExtra("com.fenvarix.afassi3.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            final LocalBroadcastManager localManager = localBroadcastManager;
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fenvarix.afassi3.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.fenvarix.afassi3.extra.FILE", fromUrl);
                            localManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isPrimaryCache || isPending(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater runs, which this service starts for downloads
     * belonging to another cache file. The URL arrives as KEY and the path as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED sends the autoplay intent if requested and broadcasts DOWNLOADED in both
            // branches. Only a URL still pending here updates the pending set and the counter.
            if ("com.fenvarix.afassi3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.fenvarix.afassi3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fenvarix.afassi3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.fenvarix.afassi3.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Checked before removal, for the same reason as in FileDownloaderReceiver.
                    boolean fromLatestRequest = isPending(fromUrl);
                    if (fromLatestRequest) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.fenvarix.afassi3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    boolean fromLatestRequest = isPending(fromUrl);
                    if (fromLatestRequest) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvarix.afassi3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fenvarix.afassi3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    boolean fromLatestRequest = isPending(fromUrl);
                    if (fromLatestRequest) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFilename, so results of other or older
     * saves are ignored. Every outcome clears the guard and starts a load that was waiting for the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvarix.afassi3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save the cache stays dirty and is saved again later.
                    lastSaveTime = System.currentTimeMillis();
                    final LocalBroadcastManager localManager = localBroadcastManager;
                    Intent storedIntent = new Intent();
                    storedIntent.setAction("com.fenvarix.afassi3.AudioCache.broadcast.SAVED");
                    storedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    storedIntent.putExtra("com.fenvarix.afassi3.extra.FILENAME", filename);
                    localManager.sendBroadcast(storedIntent);
                    savingFilename = "";

                    // The waiting load is started only now that the save has ended.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.fenvarix.afassi3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.fenvarix.afassi3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either merges another cache file into the current map and deletes that file, or, for
     * the current name, adopts the loaded map through switchCache. Cancellations and errors
     * concern only the load named in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvarix.afassi3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete loads are not tracked in loadingFilename, so they neither
                    // need nor clear that guard.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenvarix.afassi3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean deletedCache = false;
                        // Only for a name other than the current one, and only when a map is
                        // registered under it. The current map's entries are merged into it, it
                        // becomes the current map, and it is registered under currentCacheName.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    registerCache(currentCacheName, cacheMap);
                                }
                                // The file is looked up in the app's private files directory and
                                // deleted in the background. The name is flagged so that
                                // wasNotFound reports it, and its registry entry is removed.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            // result is ignored
                                        }
                                    }).execute(new String[]{path});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                deletedCache = true;
                            }
                        }
                        // Bumping lastChangeTime makes the merged map dirty, so it is saved under
                        // the current name later.
                        if (deletedCache) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheName)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The loaded state counts as unsaved until a later save succeeds.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenvarix.afassi3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress is reported as cancelled.
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenvarix.afassi3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For merge-and-delete requests, the missing file is only flagged for wasNotFound.
                // For the load in progress, a generic error is sent and the guard is cleared.
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvarix.afassi3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fenvarix.afassi3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge-and-delete loads are dropped. Errors in the tracked load are
                // reported as a generic error.
                String filename = intent.getStringExtra("com.fenvarix.afassi3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvarix.afassi3.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
