package com.galrirex.musicals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. It is stored as a JSON file in the app's files dir (the
 * README shows the format).
 */
public class Playlist
{
    /** Marks a file as a playlist; its value is the format's version. */
    static final String FORMAT_KEY = "musicalsPlaylist";
    static final int FORMAT_VERSION = 1;

    public String id;
    public String title;
    public String description;
    public String artworkUrl;
    public String author;
    public List<AudioItem> tracks = new ArrayList<>();
    /** Plain data that only the build variants name; nothing reads it. */
    public String album, albumArtist, artist, assetsDirectory, attributes, audioTrackDirectory,
            baseUrl, cacheDir, category, copyright, extras, fileName, genre, label, link, metadata,
            nameDictionary, options, resourceDirectory, sourceUrl, subtitle, tags,
            templateContentItem, templateImageUrl, templatePlaylistDescription,
            templatePlaylistTitle, trackType, videoDirectory;
    public String[] descriptions, files, titles, trackTypes;
    public int playOrder, repeatMode, trackIndex, version;
    public long trackPosition;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (open, then read) or writes one. A CANCELLED state set from another
     * thread stops the step under way, which then throws InterruptedIOException.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject document;
        private boolean invalid;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True once open() has found a file that is not a playlist. */
        public boolean isInvalid() {
            return invalid;
        }

        /** Opens the file and reads its header; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            begin();
            document = null;
            invalid = false;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    checkCancelled();
                    content.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
                if (json.optInt(FORMAT_KEY) == FORMAT_VERSION) {
                    timestamp = json.getLong("timestamp");
                    document = json;
                } else {
                    invalid = true;
                }
            } catch (JSONException e) {
                invalid = true;
            }
            end(LoaderState.PENDING);
        }

        /** Returns the playlist of the file opened last. */
        public Playlist read(Context context) throws IOException {
            if (document == null) {
                throw new IOException("No playlist file is open");
            }
            begin();
            Playlist read = new Playlist(document.optString("id", null), document.optString("title", null));
            read.description = document.optString("description", null);
            read.artworkUrl = document.optString("artworkUrl", null);
            read.author = document.optString("author", null);
            JSONArray tracks = document.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                checkCancelled();
                JSONObject track = tracks.optJSONObject(i);
                if (track != null) {
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
            }
            end(LoaderState.DONE);
            return read;
        }

        /** Writes the playlist, stamped with the current time; the old file stays if this fails. */
        public void write(Context context, String filename) throws IOException {
            begin();
            try {
                JSONObject json = new JSONObject();
                json.put(FORMAT_KEY, FORMAT_VERSION);
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("author", playlist.author);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    checkCancelled();
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                File file = context.getFileStreamPath(filename);
                File partial = new File(file.getPath() + ".partial");
                try (FileOutputStream out = new FileOutputStream(partial)) {
                    out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                checkCancelled();
                if (!partial.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            end(LoaderState.DONE);
        }

        private void begin() throws InterruptedIOException {
            checkCancelled();
            state = LoaderState.RUNNING;
        }

        private void end(LoaderState next) throws InterruptedIOException {
            checkCancelled();
            state = next;
        }

        private void checkCancelled() throws InterruptedIOException {
            if (state == LoaderState.CANCELLED) {
                throw new InterruptedIOException("Playlist file access cancelled");
            }
        }
    }

    /**
     * Makes a new playlist from a playlist's header and tracks with more tracks added: the
     * playlist's fields are set on it, then addTracks and build.
     */
    public static class PlaylistExpander extends Playlist
    {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per position of the four arrays after the tracks held; the list handed
         * in is not changed. Stops where it is cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            List<AudioItem> expanded = new ArrayList<>(tracks);
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                expanded.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            tracks = expanded;
            return this;
        }

        /** The new playlist, or null where the expander was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.tracks = new ArrayList<>(tracks);
            state = ExpanderState.DONE;
            return playlist;
        }
    }
}
