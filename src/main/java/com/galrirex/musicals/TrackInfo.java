package com.galrirex.musicals;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * The tags of a track, read from its file.
 */
final class TrackInfo
{
    String title;
    String artist;
    String album;
    String genre;
    String year;
    String comment;

    /** The file's ID3 tags (version 2 before version 1), or null where it holds none readable. */
    static TrackInfo read(File file) {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        if (tag == null) {
            return null;
        }
        info.title = tag.getTitle();
        info.artist = tag.getArtist();
        info.album = tag.getAlbum();
        info.genre = tag.getGenreDescription();
        info.year = tag.getYear();
        info.comment = tag.getComment();
        return info;
    }
}
