/*
 * Models an ordered list of AudioItem tracks with a current position and shuffle and repeat modes.
 * There are three ways to obtain one: Builder from parallel resource arrays, PlaylistExpander from
 * the same arrays with remote .m3u entries fetched and inlined, and PlaylistFile from saved JSON,
 * which the Playlist(PlaylistFile, Context) constructor turns into a live list. moveToNext and
 * moveToPrevious walk the play order, which is either the stored shuffle permutation or plain
 * index order. PlaylistFile and PlaylistExpander keep volatile state so a worker can load or
 * expand while the main thread cancels, and a cancelled run yields no list.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list, with its current track and play modes. The activity and AudioService
 * may share one instance. Index -1 means no current track.
 */
public class Playlist {

    /**
     * SHUFFLE plays in shuffleOrder when that covers every track; SEQUENTIAL plays in index order.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Read by moveToNext and moveToPrevious: ONE_TRACK holds the track only on an automatic
     * advance, and only ALL_TRACKS wraps at either end.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a next or previous asked for by the user, AUTOMATIC the move at a track's end.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    /**
     * The id is the list's name, so lists built from the same data are the same list.
     */
    String id;
    String name;
    /**
     * Asset folder of the list's asset tracks.
     */
    String folder;
    String ownerClassName;
    String filterA;
    String filterB;
    String filterC;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, so [2, 0, 1] plays the third track first; it may be null and
     * is ignored while its size differs from items.
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Null for built or loaded lists that had none; expanded lists get AUTOMATIC.
     */
    UpdateMode updateMode;
    Builder.ExpandState expandState;
    /**
     * Neither saved to JSON nor copied by the file constructor, so every list starts as Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * setCurrentIndex and load store any int unchecked; getItem and getCurrentItem return null for
     * values outside the list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over the file's fields by reference, so items and shuffleOrder are the same list
     * objects as in the file's playlist. The file must hold a list, since a null source throws
     * NullPointerException on the first read.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        folder = source.folder;
        ownerClassName = source.ownerClassName;
        filterA = source.filterA;
        filterB = source.filterB;
        filterC = source.filterC;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        updateMode = source.updateMode;
        expandState = source.expandState;
        currentIndex = source.currentIndex;
    }

    /**
     * True when the app's track data holds a remote playlist, whose tracks are only known once it
     * is fetched, so the list has to be expanded at run time.
     */
    static boolean isExpandable(Context context) {
        // Parses each configured track type and stops at the first PLAYLIST.
        for (String type : context.getResources().getStringArray(R.array.Audio363011_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists need no preparation before they are compared; kept as the mark where a comparison
     * starts.
     */
    static void beginUpdate() {
    }

    /**
     * Compares by id only, so two lists with the same id match even if their tracks differ; a null
     * id matches only another null id.
     */
    boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Draws a new random order of all tracks.
     */
    void shuffle() {
        // Starts from 0..n-1, so the result is a full permutation that playOrder accepts until
        // items changes size.
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Track indexes in play order: the shuffle order while shuffling, when it covers every track,
     * otherwise the list order.
     */
    private List<Integer> playOrder() {
        // The size check guards against a stale order after tracks were added or removed; an order
        // of equal size is still used as it is.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        return listOrder();
    }

    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order; with no current track, to the first. At a track's
     * end ONE_TRACK stays on it. After the last track only ALL_TRACKS wraps to the first. Returns
     * false when there is nothing to move to.
     */
    boolean moveToNext(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Checked before the play order so ONE_TRACK repeats even on the last track; a manual
        // advance skips this and moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track or it is not in the order, so position
        // becomes 0 and play starts at the first entry.
        int position = order.indexOf(currentIndex) + 1;
        // With order [0, 1, 2] and current 2, position is 3: ALL_TRACKS wraps to 0, while other
        // modes return false and leave currentIndex unchanged.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; with no current track, to the first. Before the
     * first track only ALL_TRACKS wraps to the last.
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        // -2 means indexOf found nothing (-1 - 1), which starts at the first entry; -1 means the
        // current track is first in the order.
        if (position == -2) {
            position = 0;
        } else if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example: with order [0, 1, 2] and current 0, position is -1, which under ALL_TRACKS
            // wraps to 2.
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The four arrays are parallel and must be at least as long as files, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> result = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(trackTypes[i])));
        }
        return result;
    }

    /**
     * Builds a list straight from track data.
     */
    static final class Builder {

        enum ExpandState {
            EXPANDED
        }

        /**
         * "folder/name": the part before the last slash is the asset folder of the tracks.
         */
        String name;
        ExpandState expandState;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> items = new ArrayList<>();

        /**
         * The owner is the building context's class unless ownerClassName is set.
         */
        Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /**
         * Replaces any tracks set before; build copies the list again, so one builder can make
         * several independent lists.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items = createItems(files, titles, descriptions, trackTypes);
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.name = name;
            // Example: "music/main" has its last slash at 5, giving folder "music"; a name with no
            // slash, or whose only slash is at 0 such as "/main", gets no folder.
            int slash = name != null ? name.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? name.substring(0, slash) : null;
            playlist.expandState = expandState;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            // A shuffling list gets its first random order here, so shuffleOrder always matches
            // the copied items.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A list saved as JSON in a file of the app's files folder. The state is volatile because the
     * playlist manager cancels from the main thread while its worker reads or writes.
     */
    static final class PlaylistFile {

        enum FileState {
            READING, READ, WRITING, WRITTEN, CANCELLED, FAILED
        }

        /**
         * Null until load starts, which moves it from READING to READ, or to FAILED on bad
         * content; the main thread may set CANCELLED at any time, and load checks for that once
         * parsing ends.
         */
        volatile FileState state;
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True when a load was cancelled before a list was read. A file that is missing or
         * unreadable throws instead, so the manager reports it as not loaded.
         */
        boolean isEmpty() {
            // A file whose load is still running, failed or never started does not pass this test,
            // since its state is not CANCELLED.
            return playlist == null && state == FileState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            File file = context.getFileStreamPath(filename);
            // A missing file, like a read error below, throws with state left at READING; only bad
            // JSON or an unknown enum name sets FAILED.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                Playlist result = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A cancel during reading or parsing discards the parsed list and leaves playlist
                // null, so isEmpty reports true.
                if (state == FileState.CANCELLED) {
                    return;
                }
                playlist = result;
                state = FileState.READ;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // UTF-8 here matches the UTF-8 decoding in load, so titles with non-ASCII
                // characters survive a round trip.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("owner", playlist.ownerClassName)
                    .put("filterA", playlist.filterA).put("filterB", playlist.filterB).put("filterC", playlist.filterC)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
            // Optional values are written only when set and read back only when present, so null
            // stays null across a save and load.
            if (playlist.updateMode != null) {
                json.put("updateMode", playlist.updateMode.name());
            }
            if (playlist.expandState != null) {
                json.put("expandState", playlist.expandState.name());
            }
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id, shuffleMode, repeatMode, currentIndex, items and each item's type are required;
            // a missing key throws JSONException, which load turns into FAILED.
            playlist.id = json.getString("id");
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("owner", null);
            playlist.filterA = json.optString("filterA", null);
            playlist.filterB = json.optString("filterB", null);
            playlist.filterC = json.optString("filterC", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (json.has("updateMode")) {
                playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            }
            if (json.has("expandState")) {
                playlist.expandState = Builder.ExpandState.valueOf(json.getString("expandState"));
            }
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            // The saved order is taken as it is; playOrder ignores it if its size no longer
            // matches the items.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            return playlist;
        }
    }

    /**
     * Builds a list from track data, putting in place of each remote .m3u playlist the tracks it
     * lists. Runs on the playlist manager's worker; cancel() may come from the main thread.
     */
    static final class PlaylistExpander {

        enum ExpandState {
            PENDING, RUNNING, DONE
        }

        /**
         * PENDING until expand starts, RUNNING during it, and DONE on every exit, including cancel
         * and fetch failure.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String folder;
        String filterA;
        String filterB;
        String filterC;
        /**
         * Volatile so a cancel() from the main thread is seen by the worker between tracks.
         */
        private volatile boolean cancelled;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Stores the arrays by reference; they must be set before expand, which reads them through
         * createItems.
         */
        PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Returns null when cancelled or when a remote playlist can't be fetched.
         */
        Playlist expand() {
            state = ExpandState.RUNNING;
            try {
                Playlist playlist = new Playlist();
                for (AudioItem item : createItems(files, titles, descriptions, trackTypes)) {
                    // Checked before each track, so a cancel takes effect once the current remote
                    // fetch finishes, not during it.
                    if (cancelled) {
                        break;
                    }
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        // A PLAYLIST entry is replaced by all tracks of its .m3u in file order,
                        // each carrying the entry's description.
                        playlist.items.addAll(fetchTracks(item.uri, item.description));
                    } else {
                        playlist.items.add(item);
                    }
                }
                // A cancel that arrived during the last track still discards the partial list.
                if (cancelled) {
                    return null;
                }
                // Shuffle and repeat modes, ownerClassName and currentIndex keep their defaults,
                // so an expanded list starts sequential, without repeat and with no current track.
                playlist.id = id;
                playlist.name = name;
                playlist.folder = folder;
                playlist.filterA = filterA;
                playlist.filterB = filterB;
                playlist.filterC = filterC;
                playlist.updateMode = UpdateMode.AUTOMATIC;
                playlist.expandState = Builder.ExpandState.EXPANDED;
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                state = ExpandState.DONE;
            }
        }

        /**
         * One track a line of the .m3u; lines starting with # are skipped and relative entries
         * are resolved against the playlist's address. Each track is titled by its file name.
         */
        private static List<AudioItem> fetchTracks(String address, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Only 200 is accepted; any other status ends the expansion through this
                // IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                List<AudioItem> result = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    // Trimming first means lines of only spaces, and comment lines with leading
                    // spaces, are skipped too.
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // A relative entry such as "a.mp3" in a list at .../dir/list.m3u resolves to
                    // .../dir/a.mp3; an absolute entry is kept as it is.
                    String uri = new URL(base, line).toString();
                    // When the uri has no last path segment, the title falls back to the full uri.
                    String title = Uri.parse(uri).getLastPathSegment();
                    result.add(new AudioItem(uri, title != null ? title : uri, description, AudioItem.Type.URL));
                }
                return result;
            } finally {
                connection.disconnect();
            }
        }
    }
}
