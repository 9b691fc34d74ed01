/*
 * A Runnable that shows the track-info dialog with no metadata. It closes the fetching dialog,
 * resets playback state and prepares the dialog. It then sets the item's path and cover URL,
 * leaving title, artist, album and genre blank. Last, it refreshes the view, marks the activity
 * ready and shows the dialog.
 */
package com.galrirex.musicals;

final class ShowTrackDialogTask implements Runnable
{
	final Audioplayer_1584455194_9d08671f63 outer;
	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1584455194_9d08671f63 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584455194_9d08671f63.clearPlaybackState(this.outer);
		Audioplayer_1584455194_9d08671f63.prepareDialog(this.outer);
		this.outer.trackPath = this.item.path;
		this.outer.title = "";
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.coverUrl = this.item.coverUrl;
		Audioplayer_1584455194_9d08671f63.refreshTrackView(this.outer);
		this.outer.ready = true;
		this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
