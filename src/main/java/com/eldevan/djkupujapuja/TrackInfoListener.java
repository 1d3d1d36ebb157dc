/*
 * Gets a track's tags, called on the UI thread.
 */
package com.eldevan.djkupujapuja;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
