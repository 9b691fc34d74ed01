package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584454435_5a2b85cbc9 extends Audioplayer
{
    String downloadErrorMessage;
    String trackAlbum;
    String trackArtist;
    String trackComment;
    String trackGenre;
    String trackPath;
    String trackTitle;
}
