package com.galrirex.musicals;

/**
 * Fills the activity's info fields for one audio item once its details arrive, then shows dialog
 * 2.
 */
final class Audioplayer_1584455903_92a4f1d92a$17 implements MetadataCallback {
	final Audioplayer_1584455903_92a4f1d92a this$0;
	final AudioItem val$a;
	
    Audioplayer_1584455903_92a4f1d92a$17(Audioplayer_1584455903_92a4f1d92a activity,
					     AudioItem audioitem) {
	this$0 = activity;
	val$a = audioitem;
    }
    
    @Override
    public final void onMetadata(TrackInfo trackinfo) {
	this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
	Audioplayer_1584455903_92a4f1d92a.endTrackInfoRequest(this$0);
	this$0.infoTitle = val$a.title;
	if (trackinfo != null) {
	    this$0.infoArtist = trackinfo.artist;
	    this$0.infoAlbum = trackinfo.album;
	    this$0.infoGenre = trackinfo.genre;
	} else {
	    this$0.infoArtist = "";
	    this$0.infoAlbum = "";
	    this$0.infoGenre = "";
	}
	this$0.infoExtra = "";
	this$0.infoDescription = val$a.description;
	Audioplayer_1584455903_92a4f1d92a.updateTrackInfoText(this$0);
	this$0.trackInfoRequested = true;
	Audioplayer_1584455903_92a4f1d92a.removeTrackInfoDialog(this$0);
	this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
