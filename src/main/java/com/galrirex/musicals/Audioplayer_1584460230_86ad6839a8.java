package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584460230_86ad6839a8 extends Audioplayer
{
    String infoYear;
    boolean showTrackInfo;
    String trackInfoError;
}
