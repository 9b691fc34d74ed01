package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584454016_9eda7c19cc extends Audioplayer
{
    String editAlbum;
    String editArtist;
    String editComment;
    String editDescription;
    String editGenre;
    String editTitle;
    boolean editing;
    String statusMessage;
}
