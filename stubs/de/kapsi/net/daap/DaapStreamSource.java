// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): hands the server the file stream of a song.
package de.kapsi.net.daap;

import java.io.IOException;

public interface DaapStreamSource {
	/** @return a FileInputStream of the song's file, or null if there is none */
	Object getSource(Song song) throws IOException;
}
