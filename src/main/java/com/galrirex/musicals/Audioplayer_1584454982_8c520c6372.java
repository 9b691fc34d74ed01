package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584454982_8c520c6372 extends Audioplayer
{
    String infoYear;
    String lastErrorMessage;
    boolean showingTrackInfo;
}
