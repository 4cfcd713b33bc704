/*
 * Three auto-sync modes, each with a display name made by turning underscores into spaces.
 */
package ss.automate;

public enum AutoSyncMode {
	Off,
	Tracks,
	Tracks_And_Playlists;
	
	public String getDisplayName()
	{
		return name().replace('_', ' ');
	}
	
	public static String[] getDisplayNames()
	{
		String[] out  = { Off.getDisplayName(),
				Tracks.getDisplayName(),
				Tracks_And_Playlists.getDisplayName() };
		return out;
	}
	
	/**
	 * Parses the exact constant name, so the display name "Tracks And Playlists" is not accepted.
	 * Null, empty or unknown input yields Off.
	 */
	public static AutoSyncMode fromString(String string) {
		if (string != null && string.length() > 0) {
			try {
				return AutoSyncMode.valueOf(string);
			}
			catch (Throwable th) {
				th.printStackTrace();
			}
		}
		return Off;
	}
}
