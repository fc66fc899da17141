package com.dorvavex.nzsarki;

/**
 * Handles a track lookup for one item of its owning screen and forwards results to
 * Audio457486.showTrackInfo.
 */
final class Audio457486TrackListener implements TrackListener {

	final Audio457486 owner;
	final AudioItem item;

	Audio457486TrackListener(Audio457486 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result) {
		
		Audio457486.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onStatus(String html, int status) {
		
		// Only STATUS_BAD_FIGURES and STATUS_NOT_7_HTML keep the returned HTML on the owner; every
		// other status is ignored.
		if (status == MediaResult.STATUS_BAD_FIGURES || status == MediaResult.STATUS_NOT_7_HTML) {
			owner.lastBad7Html = html;
			
		}
	}
}
