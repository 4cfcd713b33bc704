package org.priverel.elems;

/**
 * The playlist list (mhlp) of the playlist data set.
 */
public class PlaylistHeader extends ElementList {

    public static final String TOKEN = "mhlp";

    public PlaylistHeader() {
        super(TOKEN, Playlist.TOKEN);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PlaylistHeader[");
        logToken(buffer);
        logInt(buffer, "playlists", getElementCount());
        buffer.append(']');
        return buffer.toString();
    }
}
