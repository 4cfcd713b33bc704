// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the com.apple.itunes.norm-volume chunk (aeNV).
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.IntChunk;

public class NormVolume extends IntChunk {
	public NormVolume(long value) {
		super("aeNV", "com.apple.itunes.norm-volume", value, 4);
	}
}
