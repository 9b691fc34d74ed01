package com.galrirex.musicals;

/**
 * Fills the same fields as the metadata callback but without track details. Artist, album, genre
 * and extra are always empty, leaving only the item's title and description.
 */
final class Audioplayer_1584455903_92a4f1d92a$18 implements Runnable {
	final Audioplayer_1584455903_92a4f1d92a this$0;
	final AudioItem val$a;
	
	Audioplayer_1584455903_92a4f1d92a$18(Audioplayer_1584455903_92a4f1d92a activity,
			AudioItem audioitem) {
		this$0 = activity;
		val$a = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584455903_92a4f1d92a.endTrackInfoRequest(this$0);
		Audioplayer_1584455903_92a4f1d92a.removeTrackInfoDialog(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoExtra = "";
		this$0.infoDescription = val$a.description;
		Audioplayer_1584455903_92a4f1d92a.updateTrackInfoText(this$0);
		this$0.trackInfoRequested = true;
		this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
