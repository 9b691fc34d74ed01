package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584455903_92a4f1d92a extends Audioplayer
{
    String infoDescription;
    String infoExtra;
    String trackInfoError;
    boolean trackInfoRequested;
}
