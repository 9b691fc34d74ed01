/*
 * Shows dialog 2 for a track with no tag info: closes dialog 3, ends the request, drops the old
 * dialog 2, then blanks the tag fields and keeps the item's title and path before asking for
 * dialog 2.
 */
package com.galrirex.musicals;

final class Audioplayer_1584441302_d97dceda60_BlankTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audioplayer_1584441302_d97dceda60 activity;

	Audioplayer_1584441302_d97dceda60_BlankTrackInfoTask(Audioplayer_1584441302_d97dceda60 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584441302_d97dceda60.endTrackInfoRequest(activity);
		// Removing it first makes showDialog build a new dialog 2.
		Audioplayer_1584441302_d97dceda60.removeTrackInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoLocation = item.path;
		Audioplayer_1584441302_d97dceda60.updateTrackInfoText(activity);
		activity.infoDialogRequested = true;
		activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
