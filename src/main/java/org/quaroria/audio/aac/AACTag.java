package org.quaroria.audio.aac;

import org.quaroria.audio.Tag;

/**
 * Tag of an MPEG-4 audio file: the common fields, the disc ("n/count") and the compilation flag.
 */
public class AACTag extends Tag {

	private String disc;

	private boolean compilation;

	public void setDiscCountString(String disc) {
		this.disc = disc;
	}

	public void setCompilation(boolean compilation) {
		this.compilation = compilation;
	}
}
