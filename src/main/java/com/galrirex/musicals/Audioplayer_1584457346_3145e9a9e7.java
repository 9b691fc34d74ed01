package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584457346_3145e9a9e7 extends Audioplayer
{
    String downloadErrorMessage;
    String infoUrl;
    String infoYear;
    boolean trackInfoShown;
}
