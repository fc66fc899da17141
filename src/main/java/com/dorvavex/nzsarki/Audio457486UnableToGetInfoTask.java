/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dorvavex.nzsarki;

import android.widget.Toast;

final class Audio457486UnableToGetInfoTask implements Runnable {

	final Audio457486 owner;

	Audio457486UnableToGetInfoTask (Audio457486 owner) {

		this.owner = owner;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
