package com.galrirex.musicals;

final class Audioplayer_1584454982_8c520c6372$18
  implements Runnable
{
  final Audioplayer_1584454982_8c520c6372 this$0;
  final AudioItem val$item;

  Audioplayer_1584454982_8c520c6372$18(Audioplayer_1584454982_8c520c6372 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null-metadata callback: only title and path are filled and every other
    // field is blank.
    this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1584454982_8c520c6372.endTrackInfoRequest(this.this$0);
    Audioplayer_1584454982_8c520c6372.removeTrackInfoDialog(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    Audioplayer_1584454982_8c520c6372.updateTrackInfoText(this.this$0);
    // Set before showDialog, so the flag is already true when dialog 2 appears.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
