package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584456977_9e78225ae2 extends Audioplayer
{
    String errorMessage;
    boolean infoUpdated;
}
