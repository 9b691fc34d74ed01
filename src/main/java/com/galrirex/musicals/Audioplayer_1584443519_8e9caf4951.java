package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584443519_8e9caf4951 extends Audioplayer
{
    String failedUrl;
    String infoDetails;
    String infoLocation;
    boolean trackInfoShown;
}
