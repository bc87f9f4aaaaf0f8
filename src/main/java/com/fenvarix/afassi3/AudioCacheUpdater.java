package com.fenvarix.afassi3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache other than the service's current
 * one: KEY becomes pinned and DOWNLOADED with the file PATH in the cache AUDIO_CACHE_FILENAME,
 * which is then saved. Answers SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.fenvarix.afassi3.extra.";

    /**
     * Set when the service is stopped, so an update not yet saved is given up.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.fenvarix.afassi3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            // The registered map if there is one, else the cache's file; a cache never saved
            // starts empty.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cache.setPinned(key, true);
                cache.setPath(key, path);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.fenvarix.afassi3.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
