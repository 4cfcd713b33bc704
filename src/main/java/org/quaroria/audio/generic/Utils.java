package org.quaroria.audio.generic;

import java.io.File;

public class Utils {

	/** the lower case extension of the file name, "" if it has none */
	public static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		if (i < 0) return "";
		return name.substring(i + 1).toLowerCase();
	}
}
