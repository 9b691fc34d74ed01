/*
 * Copies a metadata result for one item onto the screen and opens the track info dialog. The title
 * and path come from the item. Artist, album and year come from the result, and the comment is
 * always blank.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454982_8c520c6372_TrackInfoDialogCallback
  implements MetadataCallback
{
  final Audioplayer_1584454982_8c520c6372 outer;
  final AudioItem item;

  Audioplayer_1584454982_8c520c6372_TrackInfoDialogCallback(Audioplayer_1584454982_8c520c6372 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1584454982_8c520c6372.endTrackInfoRequest(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null result still shows the dialog. The three tag fields become empty strings instead of
    // keeping an earlier track's values.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1584454982_8c520c6372.updateTrackInfoText(this.outer);
    this.outer.showingTrackInfo = true;
    // removeTrackInfoDialog runs only after the text is updated and showingTrackInfo is true, and
    // right before showDialog.
    Audioplayer_1584454982_8c520c6372.removeTrackInfoDialog(this.outer);
    this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
