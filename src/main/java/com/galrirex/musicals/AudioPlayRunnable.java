/*
 * Runnable that prepares the owner to play an item without metadata: it closes the fetching dialog
 * and resets position state. It fills title and source from the item, blanks the other track
 * fields, marks the track ready and shows the track-info dialog.
 */
package com.galrirex.musicals;

final class AudioPlayRunnable implements Runnable {
		final Audioplayer_1584452946_494f5bbffe owner;
		final AudioItem item;
		AudioPlayRunnable(Audioplayer_1584452946_494f5bbffe owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
	    @Override
	    public final void run() {
	    	owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
	    	owner.resetTrackPositionVariables();
	    	owner.initializePlayer();
	    	owner.trackTitle = item.title;
	    	owner.trackArtist = "";
	    	owner.trackAlbum = "";
	    	owner.trackYear = "";
	    	owner.trackComment = "";
	    	owner.trackSource = item.path;
	    	owner.updateTrackInfo();
	    	owner.trackReady = true;
	    	owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	    }
	}
