/*
 * Holds a playlist's metadata, its tracks, the current index and the repeat, shuffle and play
 * state, and moves that index with bounds and repeat rules. PlaylistBuilder makes a new Playlist
 * from parallel arrays and can be cancelled between tracks by another thread. PlaylistLoader keeps
 * a playlist as JSON in an app-private file: load parses the file into the loader, new
 * Playlist(loader, context) then copies it out, and save writes the playlist the loader was given.
 * Builder and loader publish their progress through volatile state fields.
 */
package com.fenvarix.afassi3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the player's repeat, shuffle and play state.
 */
public class Playlist {
    public String id;
    public String key;
    public String name;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String options;
    /** Asset folder of the bundled sounds; empty when they lie at the assets' root. */
    public String folder;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public List<AudioItem> items = new ArrayList<>();
    /** The current index, -1 when there is none. */
    public int position = -1;
    public long timestamp;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlayState state = PlayState.STOPPED;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { MANUAL }

    /** The player's state, as AudioService reports it. */
    public enum PlayState { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Used by build and fromJson; fields keep their declared defaults until set.
     */
    Playlist() {
    }

    public Playlist(PlaylistLoader loader, Context context) {
        // Copies from the playlist the loader last loaded or was given, so load must have finished
        // first.
        copy(loader.playlist, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.key = from.key;
        to.name = from.name;
        to.title = from.title;
        to.description = from.description;
        to.artwork = from.artwork;
        to.category = from.category;
        to.options = from.options;
        to.folder = from.folder;
        to.source = from.source;
        // A new list, so adding or removing tracks on one playlist leaves the other's list as it
        // is; the AudioItem objects themselves are shared.
        to.items = new ArrayList<>(from.items);
        to.position = from.position;
        to.timestamp = from.timestamp;
        to.repeatMode = from.repeatMode;
        to.shuffleMode = from.shuffleMode;
        to.state = from.state;
    }

    public static void prepare() {
    }

    /** Whether the screen builds its playlist through Audio529522_PlaylistManager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null items list counts as empty, so every index check below stays false instead of
        // throwing.
        return items == null ? 0 : items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index outside 0..size-1, such as the -1 that means no current
        // track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        // Stores the index unchecked; an out-of-range value makes getCurrentItem return null.
        position = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == position;
    }

    /** Moves to the previous track; false at the start unless the playlist repeats. */
    public boolean previous() {
        // An empty list never moves, whatever the repeat mode.
        if (size() == 0) {
            return false;
        }
        // Example with three tracks: position 0 under ALL_TRACKS wraps to 2; under OFF or
        // ONE_TRACK it returns false and stays at 0. Position -1 wraps to the last track only
        // under ALL_TRACKS.
        if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the next track; false at the end unless the playlist repeats. */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Example with three tracks: position -1 goes to 0, since -1 < 2; position 2 wraps to 0
        // under ALL_TRACKS and otherwise returns false and stays at 2. The reason and shuffleMode
        // don't change the step.
        if (position < size() - 1) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        return true;
    }

    /** The key under which the audio cache keeps the track. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // The track's uri is the key; an invalid index gives null.
        return item == null ? null : item.uri;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public static class PlaylistBuilder {
        public enum BuilderState { PENDING, RUNNING, STARTED, CANCELLED, FINISHED }

        public volatile BuilderState state = BuilderState.PENDING;
        public String id;
        public String key;
        public String name;
        public String title;
        public String description;
        public String artwork;
        public String category;
        public String options;
        /**
         * Defaults to the assets' root, while a Playlist's own folder starts as null.
         */
        public String folder = "";
        public PlaylistSource source = PlaylistSource.MANUAL;
        public List<AudioItem> items;
        public long timestamp;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of the four parallel arrays, which must all have the same
         * length; a cancel stops it before the build is marked finished.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before anything else, so cancel() only takes effect when called after this line;
            // a null or mismatched array leaves the state STARTED and items untouched.
            state = BuilderState.STARTED;
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                return this;
            }
            // Replaces any earlier items; after a cancel the tracks added so far remain, and build
            // would copy them.
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.AudioItemBuilder trackBuilder = new AudioItem.AudioItemBuilder();
                trackBuilder.file = files[i];
                trackBuilder.title = titles[i];
                trackBuilder.description = descriptions[i];
                // An unknown type name throws IllegalArgumentException out of this method, leaving
                // the state STARTED.
                trackBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                items.add(trackBuilder.build());
            }
            timestamp = System.currentTimeMillis();
            // Reached only when every track was added without a cancel.
            state = BuilderState.FINISHED;
            return this;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.key = key;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.options = options;
            playlist.folder = folder;
            playlist.source = source;
            // Copies the builder's list so later changes to it don't reach the playlist; a null
            // list gives an empty one. position stays -1 and state STOPPED.
            playlist.items = items == null ? new ArrayList<AudioItem>() : new ArrayList<>(items);
            playlist.timestamp = timestamp;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, CANCEL_REQUESTED, CANCELLED, FINISHED }

        /**
         * Volatile so a cancel set on another thread is seen by the thread running load.
         */
        public volatile State state = State.PENDING;
        /** The loaded playlist's timestamp. */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            // True both while a cancel is pending and once load has honoured it.
            return state == State.CANCEL_REQUESTED || state == State.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            byte[] data;
            try (FileInputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per 8 KB chunk; returning here leaves the previously held
                    // playlist and timestampMillis unchanged.
                    if (isCancelled()) {
                        state = State.CANCELLED;
                        return;
                    }
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            try {
                // Bad JSON, a missing required key or an unknown enum name all become an
                // IOException; the state is set to FINISHED first so it doesn't stay RUNNING.
                playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FINISHED;
                throw new IOException("Unreadable playlist " + name, e);
            }
            timestampMillis = playlist.timestamp;
            // A cancel requested while parsing still ends as CANCELLED, though the parsed playlist
            // has already replaced the old one.
            state = isCancelled() ? State.CANCELLED : State.FINISHED;
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name; the finally marks the save
            // FINISHED on success and on failure alike.
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + name, e);
            } finally {
                state = State.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // Enums are stored by name; org.json drops a key whose value is null, and fromJson's
            // optString fallback reads it back as null.
            json.put("id", p.id).put("key", p.key).put("name", p.name).put("title", p.title)
                    .put("description", p.description).put("artwork", p.artwork)
                    .put("category", p.category).put("options", p.options).put("folder", p.folder)
                    .put("source", p.source.name()).put("position", p.position)
                    .put("timestamp", p.timestamp).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("state", p.state.name());
            JSONArray items = new JSONArray();
            // Each track keeps seven fields, in list order, so the saved position still indexes
            // the same track after loading.
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("description", item.description).put("uri", item.uri)
                        .put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.key = json.optString("key", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            p.options = json.optString("options", null);
            p.folder = json.optString("folder", null);
            // These keys are required: a missing one throws JSONException and an unknown name
            // IllegalArgumentException, which load turns into IOException.
            p.source = PlaylistSource.valueOf(json.getString("source"));
            // Not checked against the number of items; isValidIndex guards every later use.
            p.position = json.getInt("position");
            p.timestamp = json.getLong("timestamp");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.state = PlayState.valueOf(json.getString("state"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = o.optString("title", null);
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                item.description = o.optString("description", null);
                item.uri = o.optString("uri", null);
                item.type = AudioItem.AudioItemType.valueOf(o.getString("type"));
                p.items.add(item);
            }
            return p;
        }
    }
}
