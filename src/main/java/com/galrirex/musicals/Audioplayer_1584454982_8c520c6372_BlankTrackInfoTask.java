/*
 * Opens the track info dialog for an item using only its title and path. Artist, album, year and
 * comment are set to empty strings.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454982_8c520c6372_BlankTrackInfoTask
  implements Runnable
{
  final Audioplayer_1584454982_8c520c6372 outer;
  final AudioItem item;

  Audioplayer_1584454982_8c520c6372_BlankTrackInfoTask(Audioplayer_1584454982_8c520c6372 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // Both the request cleanup and removeTrackInfoDialog run before the fields are filled, so the
    // later text update sees only the new values.
    Audioplayer_1584454982_8c520c6372.endTrackInfoRequest(this.outer);
    Audioplayer_1584454982_8c520c6372.removeTrackInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1584454982_8c520c6372.updateTrackInfoText(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
