package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584441302_d97dceda60 extends Audioplayer
{
    String downloadError;
    boolean infoDialogRequested;
    String infoLocation;
}
