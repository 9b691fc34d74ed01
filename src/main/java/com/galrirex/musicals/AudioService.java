package com.galrirex.musicals;

/**
 * Keeps the playlist that playback uses, as PlaylistManager hands it on. No playback engine is
 * part of this app: nothing here plays.
 */
public final class AudioService
{
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        if (loaded != null) {
            playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            playlist = expanded;
        }
    }
}
