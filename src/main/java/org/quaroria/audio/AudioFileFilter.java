package org.quaroria.audio;

import java.io.File;
import java.io.FileFilter;

import org.quaroria.audio.generic.Utils;

/**
 * File filter accepting readable, non-hidden directories and audio files.
 */
public class AudioFileFilter implements FileFilter {

	/**
	 * Check to see if the file is a directory or has a supported audio extension
	 * 
	 * @param f
	 *          file to be accepted or not.
	 * @return true if the file is accepted
	 */
	public boolean accept(File f) {

		// Hidden or unreadable entries are rejected before the directory check, so such
		// directories are never accepted.
		if (f.isHidden() || !f.canRead()) return false;
		// Any other readable directory passes whatever its name.
		if (f.isDirectory()) return true;

		String ext = Utils.getExtension(f);
		if ((ext.equals("mp3") || ext.equals("flac") || ext.equals("ogg") || ext.equals("mpc") || ext.equals("mp+")
				|| ext.equals("ape") || ext.equals("wav") || ext.equals("wma")))
			return true;
		else
			return false;
	}
}
