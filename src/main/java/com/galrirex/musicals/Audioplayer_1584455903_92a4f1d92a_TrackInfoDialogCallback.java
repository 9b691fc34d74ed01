/*
 * Handles the metadata result for one audio item. The fetching dialog is closed and the request is
 * ended before any field is written. Title and description then come from the item, artist, album
 * and genre come from the metadata, and infoExtra is cleared in every case.
 */
package com.galrirex.musicals;

/**
 * Fills the activity's info fields for one audio item once its details arrive, then shows dialog
 * 2.
 */
final class Audioplayer_1584455903_92a4f1d92a_TrackInfoDialogCallback implements MetadataCallback {
	final Audioplayer_1584455903_92a4f1d92a outer;
	final AudioItem item;
	
    Audioplayer_1584455903_92a4f1d92a_TrackInfoDialogCallback(Audioplayer_1584455903_92a4f1d92a activity,
					     AudioItem audioitem) {
	outer = activity;
	item = audioitem;
    }
    
    @Override
    public final void onMetadata(TrackInfo trackinfo) {
	outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
	Audioplayer_1584455903_92a4f1d92a.endTrackInfoRequest(outer);
	outer.infoTitle = item.title;
	// A null trackinfo sets these three fields to empty strings rather than leaving them null.
	if (trackinfo != null) {
	    outer.infoArtist = trackinfo.artist;
	    outer.infoAlbum = trackinfo.album;
	    outer.infoGenre = trackinfo.genre;
	} else {
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoGenre = "";
	}
	outer.infoExtra = "";
	outer.infoDescription = item.description;
	Audioplayer_1584455903_92a4f1d92a.updateTrackInfoText(outer);
	outer.trackInfoRequested = true;
	Audioplayer_1584455903_92a4f1d92a.removeTrackInfoDialog(outer);
	outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
