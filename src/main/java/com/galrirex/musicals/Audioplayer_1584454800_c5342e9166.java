package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584454800_c5342e9166 extends Audioplayer
{
    String lastErrorText;
    boolean showTrackInfo;
    String trackAlbum;
    String trackArtist;
    String trackComment;
    String trackDescription;
    String trackTitle;
    String trackYear;
}
