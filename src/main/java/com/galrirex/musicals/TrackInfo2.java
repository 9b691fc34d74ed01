package com.galrirex.musicals;

import java.io.File;

/**
 * A track fetched by Downloader: the file it was fetched into.
 */
final class TrackInfo2
{
    final File file;

    TrackInfo2(File file) {
        this.file = file;
    }
}
