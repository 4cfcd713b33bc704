package org.quaroria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access file of an audio file.
 */
public class RAFile extends RandomAccessFile {

	public RAFile(File f, String mode) throws FileNotFoundException {
		super(f, mode);
	}

	/** closes raf quietly; raf may be null */
	public static void close(RAFile raf) {
		if (raf == null) return;
		try {
			raf.close();
		} catch (IOException e) {
		}
	}
}
