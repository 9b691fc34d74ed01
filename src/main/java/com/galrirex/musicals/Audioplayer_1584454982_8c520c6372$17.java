package com.galrirex.musicals;

final class Audioplayer_1584454982_8c520c6372$17
  implements MetadataCallback
{
  final Audioplayer_1584454982_8c520c6372 this$0;
  final AudioItem val$item;

  Audioplayer_1584454982_8c520c6372$17(Audioplayer_1584454982_8c520c6372 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1584454982_8c520c6372.endTrackInfoRequest(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // Without metadata, the fields are blanked so none keeps the previous track's values.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // The comment is cleared in both branches.
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    Audioplayer_1584454982_8c520c6372.updateTrackInfoText(this.this$0);
    // Set before showDialog, so the flag is already true when dialog 2 appears.
    this.this$0.showingTrackInfo = true;
    Audioplayer_1584454982_8c520c6372.removeTrackInfoDialog(this.this$0);
    this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
