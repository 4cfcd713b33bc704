package ss.playlists;

/** The work playlists SuperSync keeps in its "SuperSync Work" folder in iTunes */
public enum SSPlaylist {
	kScratchPlaylist("Scratch"),
	kDownloadPlaylist("iCloud Not Downloaded");

	public final String playlistName;

	private SSPlaylist(String name) {
		playlistName = name;
	}

	public String toString() {
		return playlistName;
	}
}
