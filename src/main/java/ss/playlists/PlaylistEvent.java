/*
 * Wraps a playlist together with an int bit mask of event flags. Each query method tests one fixed
 * bit of that mask through getFlag. flagString turns the set bits into readable names using the
 * parallel arrays in PlaylistListener.
 */
package ss.playlists;

public class PlaylistEvent {
    final public Playlist   playlist;
    final public int        flags;

    /**
     * Container For Playlist events.
     */
    public PlaylistEvent(Playlist p, int f) {
        playlist = p;
        flags = f;
    }

    @SuppressWarnings("unused")
	private PlaylistEvent() {
        playlist = null;
        flags = 0;
    }

    /**
     * True when any bit of i is set in flags, so a mask with several bits matches if just one of
     * them is set.
     */
    public boolean getFlag(int i) {
        return (flags & i) != 0 ? true : false;
    }

    public boolean parentChanged() {
        return getFlag(1);
    }

    public boolean added() {
        return getFlag(256);
    }

    public boolean removed() {
        return getFlag(4096);
    }

    public boolean contentChanged() {
        return getFlag(4);
    }

    public boolean isLocal() {
        return playlist.isLocal();
}
    

    public String flagString() {
        return flagString(flags);
    }

    /**
     * Makes a comma separated list of active event flags.
     * @param flag Flag Value
     * @return comma separated flag names.
     */
    public static String flagString(int flag) {
        String out = "";
        // Reads eventFlags and eventFlagNames by the same index, so both arrays must share length
        // and order. For example, flags 257 gives both names, joined by ", ", if 1 and 256 are
        // listed. Returns an empty string when no listed bit is set.
        for (int x = 0; x < PlaylistListener.eventFlags.length; x++) {
            if ((flag & PlaylistListener.eventFlags[x]) != 0) {
                if (out.length() > 0) {
                    out += ", ";
                }
                out += PlaylistListener.eventFlagNames[x];
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "PLEvent: " + playlist.toString() + " {" + flagString(flags) + "} uid=" + playlist.uid;
    }

}
