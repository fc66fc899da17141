package com.dorvavex.nzsarki;

/**
 * Opens the info dialog with only the item's title and description, all other fields blank.
 */
final class Audio457486ShowTrackInfoTask implements Runnable {

	final Audio457486 owner;
	final AudioItem item;

	Audio457486ShowTrackInfoTask (Audio457486 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.setCurrentView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTextViews();
		// The preview is captured once the fields are filled, as in the metadata callback.
		owner.capturePreview();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
