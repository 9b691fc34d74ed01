package com.galrirex.musicals;

final class ItemDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1584456193_964679396a activity;

    ItemDownloadListener(Audioplayer_1584456193_964679396a a, AudioItem i) {
        this.activity = a;
        this.item = i;
    }

    @Override
    public final void onDownloaded(TrackInfo2 t) {
        this.activity.applyDownloadedTrackInfo(this.item, t);
    }

    @Override
    public final void onStatus(String f, int r) {
        // Only codes -3 and -1 record the failed file; all other codes are ignored.
        if (Downloader.STATUS_REFUSED == r || Downloader.STATUS_FAILED == r) {
            this.activity.failedTrackFile = f;
        }
    }
}
