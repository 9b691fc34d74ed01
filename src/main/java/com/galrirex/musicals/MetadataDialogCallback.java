/*
 * Handles the metadata result for one audio item. It closes the fetching dialog and resets the
 * activity's playback state, then copies the item's path and cover URL into the activity. Title,
 * artist and album come from the track info, or are blank when none arrived. Finally it refreshes
 * the view, marks the activity ready and shows the track-info dialog.
 */
package com.galrirex.musicals;

final class MetadataDialogCallback implements MetadataCallback
{
	final Audioplayer_1584455194_9d08671f63 outer;
	final AudioItem item;

	MetadataDialogCallback(Audioplayer_1584455194_9d08671f63 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584455194_9d08671f63.clearPlaybackState(this.outer);
		this.outer.trackPath = this.item.path;

		if (trackInfo != null)
		{
			this.outer.title = trackInfo.title;
			this.outer.artist = trackInfo.artist;
			this.outer.album = trackInfo.album;
		}

		else
		{
			this.outer.title = "";
			this.outer.artist = "";
			this.outer.album = "";
		}

		// Genre is cleared in both cases, since only title, artist and album are taken from the
		// track info.
		this.outer.genre = "";
		this.outer.coverUrl = this.item.coverUrl;
		Audioplayer_1584455194_9d08671f63.refreshTrackView(this.outer);
		this.outer.ready = true;
		Audioplayer_1584455194_9d08671f63.prepareDialog(this.outer);
		this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
