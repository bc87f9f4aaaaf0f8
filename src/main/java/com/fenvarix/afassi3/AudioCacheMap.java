package com.fenvarix.afassi3;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by key (a track's URI). The downloaded files lie in getDirectory().
 * Entries are read and changed from the main thread and from background tasks, hence the
 * concurrent map. A setter creates the entry it changes.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    public AudioCacheApi.StatusListener statusListener;
    /**
     * Set by AudioCacheService. This map deletes no file itself, so it never calls it.
     */
    public DeleteListener deleteListener;

    private final ConcurrentHashMap<String, CacheItem> items;

    /**
     * capacity is the map's initial size, not a limit.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem added = new CacheItem();
            item = items.putIfAbsent(key, added);
            if (item == null) {
                item = added;
            }
        }
        return item;
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (key != null) {
            edit(key).status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setPinned(String key, boolean pinned) {
        if (key != null) {
            edit(key).pinned = pinned;
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null) {
            edit(key).progress = progress;
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setSavedPosition(String key, int ms) {
        if (key != null) {
            edit(key).position = ms;
        }
    }

    /**
     * The entry's file path, "" when there is none.
     */
    public String getPath(String key) {
        String path = getItem(key).filename;
        return path != null ? path : "";
    }

    public void setPath(String key, String path) {
        if (key != null) {
            edit(key).filename = path;
        }
    }

    /**
     * The file a running download writes, "" when the key is not downloading.
     */
    public String getTempPath(String key) {
        return isDownloading(key) ? getPath(key) : "";
    }

    /**
     * A new path in getDirectory() for a download of key, keeping the extension of the URI's
     * file name. Example: "http://host/a/b.mp3" gives ".../audio_cache/1c2d3e_kx9f0a1.mp3".
     */
    public String createTempPath(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        String fileName = Integer.toHexString(key.hashCode()) + "_"
                + Long.toString(System.currentTimeMillis(), 36) + extension;
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public boolean isDownloading(String key) {
        CacheItem.CacheStatus status = getStatus(key);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /**
     * Adds copies of the other map's entries; on the same key the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        if (other != null) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), copy(entry.getValue()));
            }
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem to = new CacheItem();
        to.pinned = from.pinned;
        to.status = from.status;
        to.filename = from.filename;
        to.progress = from.progress;
        to.position = from.position;
        return to;
    }

    /**
     * Reads a map written by save from the app's file of that name. A missing file throws
     * FileNotFoundException, an unreadable one IOException.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONObject json = new JSONObject(data.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.pinned = entry.getBoolean("pinned");
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.filename = entry.isNull("filename") ? null : entry.getString("filename");
                item.progress = entry.getInt("progress");
                item.position = entry.getInt("position");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + name, e);
        }
        return map;
    }

    /**
     * Writes the entries as JSON to the app's file of that name, replacing it.
     */
    void save(Context context, String name) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("pinned", item.pinned)
                        .put("status", item.status.name())
                        .put("filename", item.filename)
                        .put("progress", item.progress)
                        .put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache " + name, e);
        }
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
