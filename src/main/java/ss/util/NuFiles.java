package ss.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File system helpers.
 */
public class NuFiles {

	/** the entries of the directory sorted by name; empty when it cannot be read */
	public static ArrayList<File> list(File dir) {
		ArrayList<File> out = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			out.addAll(Arrays.asList(files));
		}
		return out;
	}

	public static boolean isDirectory(File f) {
		return f != null && f.isDirectory();
	}

	/** true when the directory does not exist yet or holds nothing */
	public static boolean isEmptyDir(File f) {
		if (!f.exists())
			return true;
		String[] names = f.list();
		return names != null && names.length == 0;
	}
}
