package org.quaroria.audio;

/**
 * The common tag fields of an audio file.
 */
public class Tag {

	protected String album;

	protected String artist;

	protected String genre;

	protected String title;

	protected String track;

	protected String year;

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
