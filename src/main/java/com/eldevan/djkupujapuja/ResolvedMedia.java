package com.eldevan.djkupujapuja;

/**
 * Where a track's audio is to be played from: a file path or a URL.
 */
public final class ResolvedMedia {
	public final String uri;

	public ResolvedMedia(String uri) {
		this.uri = uri;
	}
}
