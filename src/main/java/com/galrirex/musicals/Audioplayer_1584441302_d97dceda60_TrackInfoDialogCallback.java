/*
 * Takes a track's metadata, closes dialog 3, fills the activity's info fields from the item and
 * the metadata, rebuilds the info text and shows dialog 2.
 */
package com.galrirex.musicals;

final class Audioplayer_1584441302_d97dceda60_TrackInfoDialogCallback
	implements MetadataCallback
{

	final Audioplayer_1584441302_d97dceda60 activity;
	final AudioItem item;
	
Audioplayer_1584441302_d97dceda60_TrackInfoDialogCallback(Audioplayer_1584441302_d97dceda60 audioplayer, AudioItem audioitem)
{
	activity = audioplayer;
	item = audioitem;
}

@Override
public final void onMetadata(TrackInfo trackinfo)
{
	activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
	Audioplayer_1584441302_d97dceda60.endTrackInfoRequest(activity);
	activity.infoTitle = item.title;
	// With no metadata, the fields are blanked so that values from an earlier track are not shown.
	if (trackinfo != null)
	{
		activity.infoArtist = trackinfo.artist;
		activity.infoAlbum = trackinfo.album;
		activity.infoGenre = trackinfo.genre;
	} else
	{
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
	}
	// The comment field is blanked for every track; no metadata value feeds it.
	activity.infoComment = "";
	activity.infoLocation = item.path;
	Audioplayer_1584441302_d97dceda60.updateTrackInfoText(activity);
	activity.infoDialogRequested = true;
	// Dropping the earlier dialog 2 right before showDialog makes it built again from the text
	// just set.
	Audioplayer_1584441302_d97dceda60.removeTrackInfoDialog(activity);
	activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
}
}
