/*
 * Holds an ordered list of audio items with a current position, repeat and shuffle modes, and
 * metadata copied in by the builder. Instances come only from PlaylistExpander.build(), which
 * fills them from resource arrays or from remote .pls and .m3u lists, and from
 * PlaylistLoader.load(), which reads the JSON that save() writes. previous() and advance() move
 * currentIndex with wrap-around, and getItem() returns null for any index outside the list.
 * STRING_METADATA and the two string metadata helpers must keep the same order, or save and load
 * will pair fields wrongly.
 */
package net.mivorio.dev260045.app406724;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of {@link AudioItem}s plus a current index. Built by {@link PlaylistExpander},
 * saved and read back by {@link PlaylistLoader}.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Owner activity class name: the identity of the playlist. */
    public String id;
    public String title;
    /** Asset folder; folder + "/" + uri opens an asset. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current item; getCurrentItem() then returns null.
     */
    public int currentIndex = -1;

    // Metadata, the same fields as on PlaylistExpander
    public String author, description, imageUrl, link, genre, album, artist, year, source, sourceUrl,
            fallbackUrl, baseUrl, kind, format, ext, mime, cacheDir, mediaDir, copyright, trackType,
            options, attributes, settings, flags, metadata, tags;
    public int version, trackNumber, maxMetadataLength, networkTimeoutMs, currentPosition;
    public long lastModified, loadTime, serverTime, expandTimestamp, trackTime, minFileSize;
    public boolean downloadArtwork;
    public String[] files, fileUrls, titles, descriptions, trackTypes;
    public RepeatMode repeat;
    public ShuffleMode shuffle;

    /** Names of the String metadata fields, in the order of getStringMetadata(). */
    private static final String[] STRING_METADATA = {
            "author", "description", "imageUrl", "link", "genre", "album", "artist", "year", "source",
            "sourceUrl", "fallbackUrl", "baseUrl", "kind", "format", "ext", "mime", "cacheDir", "mediaDir",
            "copyright", "trackType", "options", "attributes", "settings", "flags", "metadata", "tags"
    };

    /**
     * Shared by every playlist for shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * Filled only by the builder and the loader; callers read it through getItem() and size().
     */
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * Private, so playlists are created only by the nested expander and loader.
     */
    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indexes, including -1, give null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null when no current item is set or the index has gone out of range.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: a value outside the list makes getCurrentItem() return null until previous()
     * or advance() brings the index back into range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Compares with AudioItem.isSameAs and returns the first match, or -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null for an index outside the list.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** One back, wrapping to the last item. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From 0 or from -1 the step leaves the range and lands on the last item: with 5 items, 0
        // becomes 4.
        int index = currentIndex - 1;
        currentIndex = isValidIndex(index) ? index : items.size() - 1;
    }

    /** One on, wrapping to the first item; with SHUFFLE and two or more items, a random other one. */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count >= 2) {
            if (isValidIndex(currentIndex)) {
                // Picks among the count-1 other positions and shifts any pick at or past the
                // current one up by one; with 4 items and current 1, draws 0, 1 and 2 map to 0, 2
                // and 3, so the current item is never repeated.
                int index = random.nextInt(count - 1);
                currentIndex = index >= currentIndex ? index + 1 : index;
            } else {
                // There is no valid current item yet, so any position may be drawn.
                currentIndex = random.nextInt(count);
            }
        } else {
            // Past the end, or from an index outside the list, this wraps to 0; -1 therefore
            // starts at the first item.
            int index = currentIndex + 1;
            currentIndex = isValidIndex(index) ? index : 0;
        }
    }

    /** Same playlist: the same owner id. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares only the owner ids, not the items or the modes.
        return other != null && id.equals(other.id);
    }

    /** Same instance. */
    public boolean matches(Object other) {
        // Identity only, so two loads of the same file never match, unlike with isSamePlaylist().
        return this == other;
    }

    /** True when a track type is "playlist", so the list must be expanded in the background. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        // Reads only the types array; a single playlist entry is enough to need background
        // expansion.
        for (String type : ctx.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void prepare() {
    }

    /**
     * The order must match STRING_METADATA and setStringMetadata, since save and load pair values
     * by index.
     */
    private String[] getStringMetadata() {
        return new String[] {
                author, description, imageUrl, link, genre, album, artist, year, source,
                sourceUrl, fallbackUrl, baseUrl, kind, format, ext, mime, cacheDir, mediaDir,
                copyright, trackType, options, attributes, settings, flags, metadata, tags
        };
    }

    /**
     * Expects at least 26 values, in STRING_METADATA order.
     */
    private void setStringMetadata(String[] v) {
        author = v[0]; description = v[1]; imageUrl = v[2]; link = v[3]; genre = v[4]; album = v[5];
        artist = v[6]; year = v[7]; source = v[8]; sourceUrl = v[9]; fallbackUrl = v[10]; baseUrl = v[11];
        kind = v[12]; format = v[13]; ext = v[14]; mime = v[15]; cacheDir = v[16]; mediaDir = v[17];
        copyright = v[18]; trackType = v[19]; options = v[20]; attributes = v[21]; settings = v[22];
        flags = v[23]; metadata = v[24]; tags = v[25];
    }

    /**
     * Builds a Playlist: from resource arrays (activities) or by expanding the entries of type
     * "playlist" (managers, on a worker thread).
     */
    public static class PlaylistExpander {
        private static final int DEFAULT_TIMEOUT_MS = 15000;
        /**
         * Case-insensitive FileN= and TitleN= lines; group 2 is the number and group 3 is the
         * value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /**
         * A URL ending in one of these once its query is removed becomes a FILE entry; anything
         * else becomes a STREAM.
         */
        private static final String[] FILE_EXTENSIONS = { ".mp3", ".m4a", ".aac", ".ogg", ".wav", ".flac" };

        /** "RadioN/radio_playlist_406724_260045_N": the folder and default title. */
        public String path;
        public String id;
        public String title;
        public String folder;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;

        // Metadata, as on Playlist
        public String author, description, imageUrl, link, genre, album, artist, year, source, sourceUrl,
                fallbackUrl, baseUrl, kind, format, ext, mime, cacheDir, mediaDir, copyright, trackType,
                options, attributes, settings, flags, metadata, tags;
        public int version, trackNumber, maxMetadataLength, networkTimeoutMs, currentPosition;
        public long lastModified, loadTime, serverTime, expandTimestamp, trackTime, minFileSize;
        public boolean downloadArtwork;
        public String[] files, fileUrls, titles, descriptions, trackTypes;
        public RepeatMode repeat;
        public ShuffleMode shuffle;

        /**
         * Collected by withResources and expand, then copied into the playlist by build.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the state queries may run on threads other than the one
         * running expand().
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        /** Builder for an activity. */
        public PlaylistExpander(Context context) {
        }

        /** Expander for a manager; the app's playlists use their storage path as title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            // The folder defaults to the title, which for the app's playlists is their storage
            // path.
            this.folder = title;
        }

        /**
         * Appends to any items already collected and returns this for chaining.
         */
        public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = ctx.getResources().getStringArray(filesRes);
            String[] titles = ctx.getResources().getStringArray(titlesRes);
            String[] descriptions = ctx.getResources().getStringArray(descriptionsRes);
            String[] types = ctx.getResources().getStringArray(typesRes);
            // Driven by the files array; titles, descriptions or types arrays that are shorter
            // give empty strings for the missing positions.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
            return this;
        }

        /**
         * Builds the items; each "playlist" entry is replaced by the entries of the .pls or .m3u
         * list it names. Runs on a worker thread; cancel() stops it between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks the expander as no longer pending before any network work starts.
            started = true;
            // Cancellation is seen only between entries, so a list that is being read is finished
            // first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // A list that cannot be read adds nothing, so that entry simply drops out.
                    items.addAll(readList(files[i], at(titles, i), at(descriptions, i)));
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // Set even after a cancel, so isRunning() turns false once the loop exits.
            finished = true;
            return this;
        }

        /** Null when cancelled, or when expand ran and left no item. */
        public Playlist build() {
            // An expander filled only by withResources is never finished, so it builds a playlist
            // even with no items.
            if (cancelled || (finished && items.isEmpty())) {
                return null;
            }
            Playlist p = new Playlist();
            // Copies the item list, so later additions to the expander do not reach the playlist.
            p.items.addAll(items);
            p.id = id;
            // Falls back to path for both title and folder when they were not set.
            p.title = title != null ? title : path;
            p.folder = folder != null ? folder : path;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.currentIndex = currentIndex;
            p.author = author; p.description = description; p.imageUrl = imageUrl; p.link = link;
            p.genre = genre; p.album = album; p.artist = artist; p.year = year; p.source = source;
            p.sourceUrl = sourceUrl; p.fallbackUrl = fallbackUrl; p.baseUrl = baseUrl; p.kind = kind;
            p.format = format; p.ext = ext; p.mime = mime; p.cacheDir = cacheDir; p.mediaDir = mediaDir;
            p.copyright = copyright; p.trackType = trackType; p.options = options;
            p.attributes = attributes; p.settings = settings; p.flags = flags; p.metadata = metadata;
            p.tags = tags;
            p.version = version; p.trackNumber = trackNumber; p.maxMetadataLength = maxMetadataLength;
            p.networkTimeoutMs = networkTimeoutMs; p.currentPosition = currentPosition;
            p.lastModified = lastModified; p.loadTime = loadTime; p.serverTime = serverTime;
            p.expandTimestamp = expandTimestamp; p.trackTime = trackTime; p.minFileSize = minFileSize;
            p.downloadArtwork = downloadArtwork;
            p.files = files; p.fileUrls = fileUrls; p.titles = titles; p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            p.repeat = repeat;
            p.shuffle = shuffle;
            return p;
        }

        /**
         * Only sets the flag; expand() stops at its next entry, and build() returns null from then
         * on.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        /**
         * True from the start of expand() until its loop exits, including after a cancel.
         */
        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * A null array or one too short gives an empty string, never null.
         */
        private static String at(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : "";
        }

        /** The entries of the list at url; none when it cannot be fetched or parsed. */
        private List<AudioItem> readList(String url, String title, String description) {
            // Stays empty when fetching or parsing fails, so the caller adds nothing for this
            // entry.
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // A non-positive networkTimeoutMs means the 15 s default, used for both connect
                // and read.
                int timeout = networkTimeoutMs > 0 ? networkTimeoutMs : DEFAULT_TIMEOUT_MS;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed here, so the parsers can match on how lines start.
                        lines.add(line.trim());
                    }
                }
                // PLS is tried first and M3U only when it yields nothing, so a file with both
                // kinds of lines is read as PLS.
                parsePls(lines, title, description, entries);
                if (entries.isEmpty()) {
                    parseM3u(lines, title, description, entries);
                }
                if (entries.isEmpty()) {
                    Log.w(TAG, "No entries in playlist " + url);
                }
            } catch (IOException | RuntimeException e) {
                // Runtime errors, such as an entry number too large for an int, are logged like
                // I/O errors, and the entries gathered so far are returned.
                Log.w(TAG, "Cannot read playlist " + url, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return entries;
        }

        /** .pls: FileN= and TitleN= lines, in the order of N. */
        private static void parsePls(List<String> lines, String title, String description, List<AudioItem> entries) {
            // TreeMaps order the entries by number, so File2 comes before File10 whatever the line
            // order.
            Map<Integer, String> fileByNumber = new TreeMap<>();
            Map<Integer, String> titleByNumber = new TreeMap<>();
            for (String line : lines) {
                Matcher m = PLS_LINE.matcher(line);
                if (m.matches()) {
                    // A later line with the same key and number overwrites the earlier value.
                    Integer number = Integer.valueOf(m.group(2));
                    if (m.group(1).equalsIgnoreCase("file")) {
                        // Values are trimmed, and an empty FileN= still produces an entry.
                        fileByNumber.put(number, m.group(3).trim());
                    } else {
                        titleByNumber.put(number, m.group(3).trim());
                    }
                }
            }
            for (Map.Entry<Integer, String> file : fileByNumber.entrySet()) {
                // A file without a matching TitleN falls back to the title of the list entry.
                entries.add(entry(file.getValue(), titleByNumber.get(file.getKey()), title, description));
            }
        }

        /** .m3u: URL lines, each titled by the #EXTINF:duration,title line before it. */
        private static void parseM3u(List<String> lines, String title, String description, List<AudioItem> entries) {
            String listTitle = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The title is the text after the first comma; a line with no comma leaves the
                    // next URL untitled.
                    listTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.startsWith("http://") || line.startsWith("https://")) {
                    // Only absolute http and https lines become entries; comments and relative
                    // paths are skipped.
                    entries.add(entry(line, listTitle, title, description));
                    // Reset so that an #EXTINF title applies to one URL only.
                    listTitle = null;
                }
            }
        }

        private static AudioItem entry(String url, String listTitle, String title, String description) {
            String name = url.toLowerCase(Locale.ROOT).replaceFirst("[?#].*$", "");
            AudioItem.TrackType type = AudioItem.TrackType.STREAM;
            // No break: the loop checks every extension, and any match yields FILE.
            for (String extension : FILE_EXTENSIONS) {
                if (name.endsWith(extension)) {
                    type = AudioItem.TrackType.FILE;
                }
            }
            // An empty or missing list title falls back to the title of the list entry.
            return new AudioItem(url, (listTitle != null && !listTitle.isEmpty()) ? listTitle : title,
                    description, type);
        }
    }

    /**
     * Reads and writes a saved playlist (a JSON file in app-private storage).
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Drives moveTo's compare-and-set on the volatile state field.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /** Managers write CANCELLED from the main thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** savedAt of the file read by load. */
        public long timestamp;

        /**
         * Set by the writing constructor, or by load() once a file has parsed.
         */
        private Playlist playlist;

        /** For reading. */
        public PlaylistLoader() {
        }

        /** For writing p. */
        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Throws FileNotFoundException when the file is absent; a malformed file sets failed. */
        public void load(Context ctx, String fileName) throws IOException {
            // Entering RUNNING is skipped once the loader is CANCELLED, as is every move made
            // through moveTo.
            moveTo(LoaderState.RUNNING);
            // A missing file makes openFileInput throw FileNotFoundException, which the
            // IOException branch below handles.
            try (InputStream in = ctx.openFileInput(fileName)) {
                JSONObject json = new JSONObject(readText(in));
                Playlist p = new Playlist();
                // id, items and savedAt are required; if any is absent a JSONException is thrown
                // and the load ends in FAILED.
                p.id = json.getString("id");
                // Optional fields that are absent or JSON null come back as null.
                p.title = string(json, "title");
                p.folder = string(json, "folder");
                // Read in STRING_METADATA order, so setStringMetadata gets each value at the index
                // it expects.
                String[] values = new String[STRING_METADATA.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = string(json, STRING_METADATA[i]);
                }
                p.setStringMetadata(values);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.fromString(string(o, "type")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                timestamp = json.getLong("savedAt");
                playlist = p;
                // A file with no items counts as a failure, although playlist and timestamp are
                // already set.
                moveTo(p.size() > 0 ? LoaderState.FINISHED : LoaderState.FAILED);
            } catch (JSONException e) {
                // Malformed JSON is logged and swallowed; callers see it only through hasFailed().
                Log.w(TAG, "Malformed playlist file " + fileName, e);
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                // I/O errors, unlike JSON errors, are rethrown after the state is set.
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Null for a reading loader until load() has parsed a file.
         */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, with savedAt = now. */
        public void save(Context ctx, String fileName) throws IOException {
            // A cancelled loader still writes the file; only its state stays CANCELLED.
            moveTo(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject();
                // Wall-clock time of the save; load() reads it back into timestamp.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                String[] values = playlist.getStringMetadata();
                for (int i = 0; i < values.length; i++) {
                    // org.json drops keys whose value is null, and load() reads an absent key back
                    // as null, so null fields survive the round trip.
                    json.put(STRING_METADATA[i], values[i]);
                }
                JSONArray array = new JSONArray();
                // Only uri, title, description, type, album, artist and year are stored for each
                // item; the modes, the current index and the numeric metadata are not saved.
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type != null ? item.type.name() : null);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name in the app's private
                // storage.
                try (OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reached only after the stream has closed without error.
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // JSON errors are wrapped, so callers handle a single IOException type.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Changes the state unless it was cancelled meanwhile. */
        private void moveTo(LoaderState next) {
            LoaderState current;
            do {
                // Reread on each retry, and compareAndSet fails only if state changed since this
                // read; a concurrent cancel makes the loop return without overwriting CANCELLED.
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, next));
        }

        private static String string(JSONObject o, String name) {
            // isNull is true both for a missing key and for JSON null; any other value is returned
            // as a string.
            return o.isNull(name) ? null : o.optString(name);
        }

        private static String readText(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, count);
                }
            }
            return text.toString();
        }
    }
}
