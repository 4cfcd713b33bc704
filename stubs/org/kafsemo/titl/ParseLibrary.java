// Stand-in for org.kafsemo.titl's ParseLibrary (iTunes .itl reader, not served by any registry): parse says it cannot read .itl files.
package org.kafsemo.titl;

import java.io.File;

public class ParseLibrary {
	public void parse(File f) throws Exception {
		throw new Exception("Cannot read iTunes .itl files: " + f);
	}

	/** Called with each track record the library holds. */
	public void takeTrack(Htim htim) {
	}
}
