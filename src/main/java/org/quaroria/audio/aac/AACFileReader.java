/*
 * Reads AAC audio files into AudioFile objects. read checks the file, then parses a node tree in
 * header-only mode through readNodes. It copies the non-null tag fields, plus channel count,
 * bitrate, encoding type and duration, into an AACTag and an EncodingInfo, and turns any failure
 * into CannotReadException. The RAFile-based hooks return null, and read(File) does not call them.
 */
package org.quaroria.audio.aac;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.quaroria.RAFile;
import org.quaroria.audio.AudioFile;
import org.quaroria.audio.EncodingInfo;
import org.quaroria.audio.Tag;
import org.quaroria.audio.exceptions.CannotReadException;
import org.quaroria.audio.generic.AudioFileReader;

public class AACFileReader extends AudioFileReader {

	public AACTreeNode readNodes(File f, boolean justHeader) throws Exception {
		// mode 5 reads only the header, mode 0 reads everything
		if (justHeader) return readNodes(f, 5);
		else return readNodes(f, 0);
	}

	/**
	 * Rejects unreadable files and files of 150 bytes or less before opening anything; closing the
	 * buffered stream in finally also closes fis.
	 */
	public AACTreeNode readNodes(File f, int modus) throws Exception {
		if (!f.canRead()) throw new CannotReadException("Can't read file \"" + f.getAbsolutePath() + "\"");
		if (f.length() <= 150) throw new CannotReadException("Less than 150 byte \"" + f.getAbsolutePath() + "\"");
		FileInputStream fis = null;
		BufferedInputStream in = null;
		try {
			fis = new FileInputStream(f);
			in = new BufferedInputStream(fis);
			// Parses the whole stream with Integer.MAX_VALUE as the size bound and no parent node.
			return AACTreeNode.read(in, Integer.MAX_VALUE, modus, null);
		} finally {
			if (in != null) in.close();
		}
	}

	@Override
	public AudioFile read(File f) throws CannotReadException {
		if (!f.canRead()) throw new CannotReadException("Can't read file \"" + f.getAbsolutePath() + "\"");
		if (f.length() <= 150) throw new CannotReadException("Less than 150 byte \"" + f.getAbsolutePath() + "\"");
		AACTag tag = new AACTag();
		EncodingInfo info = new EncodingInfo();
		try {
			AACTreeNode aac = readNodes(f, 5);

			if (aac.getAlbum() != null) tag.setAlbum(aac.getAlbum());
			if (aac.getArtist() != null) tag.setArtist(aac.getArtist());
			if (aac.getGenre() != null) tag.setGenre(aac.getGenre());
			if (aac.getTitle() != null) tag.setTitle(aac.getTitle());
			if (aac.getTrack() != null) tag.setTrack(aac.getTrack());
			if (aac.getYear() != null) tag.setYear(aac.getYear());
			if (aac.getDisc() != null) tag.setDiscCountString(aac.getDisc());
			tag.setCompilation(aac.isPartOfCompilation());
			info.setChannelNumber(aac.getChannelCount());
			int br = aac.getAverageBitRate();
			// Values above 1000 are divided by 1000 and rounded, e.g. 128400 becomes 128; values
			// of 1000 or less pass through unchanged.
			if (br > 1000) br = (int) Math.round((double) br / (double) 1000);
			info.setBitrate(br);
			if (aac.context.lossless) {
				info.setEncodingType("Apple Lossless Audio File");
			} else {
				info.setEncodingType("AAC Audio File");
			}
			// The int cast drops any fractional part of the duration.
			int duration = (int) aac.getDuration();
			if (duration == 0) {
				info.getPreciseLength();
			}
			info.getPreciseLength();
			info.setLength(duration);
			return new AudioFile(f, info, tag);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CannotReadException("\"" + f + "\" :" + e);
		}
	}

	@Override
	protected EncodingInfo getEncodingInfo(RAFile raf) throws CannotReadException, IOException {
		return null;
	}

	@Override
	protected Tag getTag(RAFile raf) throws IOException {
		return null;
	}
}
