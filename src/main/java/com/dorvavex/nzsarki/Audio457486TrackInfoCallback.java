/*
 * Handles the metadata result for one audio item: dismisses dialog 3 and fills the owner's
 * track-info fields from the item and the metadata. It then captures a preview and shows dialog 2.
 */
package com.dorvavex.nzsarki;

final class Audio457486TrackInfoCallback implements TrackInfoCallback {

	final Audio457486 owner;
	final AudioItem item;

	Audio457486TrackInfoCallback (Audio457486 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {

		owner.removeDialog(3);

		owner.setCurrentView();
		owner.trackInfoTitle = item.title;

		// When metadata is null, artist, album and year are set to empty strings rather than left
		// stale or null.
		if (metadata != null) {

			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {

			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.fillTextViews();

		owner.showingTrackInfo = true;
		owner.capturePreview();
		owner.showDialog(2);
	}
}
