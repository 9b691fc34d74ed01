/*
 * Forwards a downloaded result for one item to onTrackFetched, and stores the message of refused
 * or failed status updates in lastErrorMessage.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454982_8c520c6372_TrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Audioplayer_1584454982_8c520c6372 outer;
  final AudioItem item;

  Audioplayer_1584454982_8c520c6372_TrackInfoDownloadListener(Audioplayer_1584454982_8c520c6372 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    Audioplayer_1584454982_8c520c6372.onTrackFetched(this.outer, this.item, trackInfo);
  }

  @Override
  public final void onStatus(String message, int status)
  {
    // Other codes are ignored. Each matching update replaces the previously stored message.
    if ((status == Downloader.STATUS_REFUSED) || (status == Downloader.STATUS_FAILED))
      this.outer.lastErrorMessage = message;
  }
}
