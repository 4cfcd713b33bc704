// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the daap.songeqpreset chunk (aseq).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.StringChunk;

public class SongEqPreset extends StringChunk {
	public SongEqPreset() {
		this(null);
	}

	public SongEqPreset(String value) {
		super("aseq", "daap.songeqpreset", value);
	}
}
