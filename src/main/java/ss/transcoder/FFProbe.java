package ss.transcoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import ss.supersync.Globals;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;

/**
 * Runs ffprobe on a media file and reads its answer: the [FORMAT] and [STREAM]
 * sections of key=value lines, whose TAG: lines are the file's tags.
 */
public class FFProbe extends Transcoder {
	public static String FFProbePath = null;

	/** the tag names seen in all files probed */
	static final TreeSet<String> tagTypes = new TreeSet<String>();

	private String raw = "";
	private final HashMap<String, String> format = new HashMap<String, String>();
	private final ArrayList<HashMap<String, String>> streams = new ArrayList<HashMap<String, String>>();
	/** tags by lower case name, from the format and the streams */
	private final HashMap<String, String> tags = new HashMap<String, String>();

	public FFProbe(File inputFile) throws Exception {
		super(inputFile, TranscodeTask.Probe);
		try {
			transcode();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int r;
			while ((r = is.read(buf)) != -1)
				out.write(buf, 0, r);
			// with -v error ffprobe writes little to stderr: read it after the answer
			consumeError();
			int exit = p.waitFor();
			raw = out.toString("UTF-8");
			println("Probe " + inputFile + " exit=" + exit);
			if (exit != 0)
				throw new IOException("ffprobe failed (" + exit + ") for " + inputFile);
		} finally {
			close();
		}
		parse();
	}

	private void parse() {
		HashMap<String, String> section = null;
		for (String line : raw.split("\r?\n")) {
			line = line.trim();
			if (line.equals("[FORMAT]")) {
				section = format;
			} else if (line.equals("[STREAM]")) {
				section = new HashMap<String, String>();
				streams.add(section);
			} else if (line.startsWith("[/")) {
				section = null;
			} else if (section != null) {
				int eq = line.indexOf('=');
				if (eq <= 0)
					continue;
				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);
				if (key.startsWith("TAG:")) {
					String tag = key.substring(4).toLowerCase();
					synchronized (tagTypes) {
						tagTypes.add(tag);
					}
					// format tags come first and win over stream tags
					if (section == format || !tags.containsKey(tag))
						tags.put(tag, value);
				} else {
					section.put(key, value);
				}
			}
		}
	}

	@Override
	public String getCommandLine() throws Exception {
		return "ffprobe -v error -show_format -show_streams INPUT";
	}

	@Override
	protected String getEncoderPath() throws IOException {
		String path = FFProbePath;
		if ((path == null || path.length() == 0) && Globals.getInstance() != null)
			path = Globals.getInstance().getFFProbePath();
		if (path == null || path.length() == 0)
			path = findOnPath("ffprobe");
		if (path == null)
			throw new IOException("ffprobe not found");
		return path;
	}

	/** the file named name in a folder of the PATH, like which */
	static String findOnPath(String name) {
		String path = System.getenv("PATH");
		if (path == null)
			return null;
		for (String dir : path.split(File.pathSeparator)) {
			File f = new File(dir, name);
			if (f.isFile() && f.canExecute())
				return f.getAbsolutePath();
		}
		return null;
	}

	public static boolean hasProbe() {
		String path = FFProbePath;
		if (path == null || path.length() == 0)
			path = findOnPath("ffprobe");
		return path != null && new File(path).isFile();
	}

	/** @return the output of ffprobe */
	public String getRaw() {
		return raw;
	}

	public String getTag(String name) {
		return tags.get(name.toLowerCase());
	}

	private boolean contains(String type, String codec) {
		for (HashMap<String, String> s : streams) {
			if (!type.equals(s.get("codec_type")))
				continue;
			for (String k : new String[] { "codec_name", "codec_long_name", "profile" }) {
				String v = s.get(k);
				if (v != null && v.toLowerCase().contains(codec.toLowerCase()))
					return true;
			}
		}
		return false;
	}

	/** @return true if an audio stream's codec or profile names codec */
	public boolean containsAudio(String codec) {
		return contains("audio", codec);
	}

	/** @return true if a video stream's codec or profile names codec */
	public boolean containsVideo(String codec) {
		return contains("video", codec);
	}

	private HashMap<String, String> firstStream(String type) {
		for (HashMap<String, String> s : streams) {
			// attached pictures (cover art) are not video
			if (type.equals(s.get("codec_type")) && !"1".equals(s.get("DISPOSITION:attached_pic")))
				return s;
		}
		return null;
	}

	private static Integer toInt(String s) {
		if (s == null)
			return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** the number before a "/" of "3/12" */
	private static Integer numberOf(String s) {
		if (s == null)
			return null;
		int slash = s.indexOf('/');
		return toInt(slash == -1 ? s : s.substring(0, slash));
	}

	/** the number after a "/" of "3/12" */
	private static Integer countOf(String s) {
		if (s == null || s.indexOf('/') == -1)
			return null;
		return toInt(s.substring(s.indexOf('/') + 1));
	}

	private String firstTag(String... names) {
		for (String n : names) {
			String v = getTag(n);
			if (v != null && v.length() > 0)
				return v;
		}
		return null;
	}

	private static void set(Track t, TrackElement e, Object value) {
		if (value != null)
			t.setMeta(e, value);
	}

	/**
	 * Sets the track's meta data of TrackElementManager.probeTags from the probe.
	 */
	public void setTrackMeta(Track t) {
		set(t, TrackElement.kTitle, firstTag("title"));
		set(t, TrackElement.kArtist, firstTag("artist"));
		set(t, TrackElement.kAlbum, firstTag("album"));
		set(t, TrackElement.kAlbumArtist, firstTag("album_artist", "albumartist", "album artist"));
		set(t, TrackElement.kGenre, firstTag("genre"));
		set(t, TrackElement.kComposer, firstTag("composer"));
		set(t, TrackElement.kGrouping, firstTag("grouping", "content_group"));
		set(t, TrackElement.kComments, firstTag("comment", "description"));
		set(t, TrackElement.kBPM, toInt(firstTag("tbpm", "bpm", "tmpo")));

		String track = firstTag("track", "tracknumber");
		set(t, TrackElement.kTrackNumber, numberOf(track));
		Integer trackCount = countOf(track);
		if (trackCount == null)
			trackCount = toInt(firstTag("tracktotal", "totaltracks"));
		set(t, TrackElement.kTrackCount, trackCount);

		String disc = firstTag("disc", "discnumber");
		set(t, TrackElement.kDiscNumber, numberOf(disc));
		Integer discCount = countOf(disc);
		if (discCount == null)
			discCount = toInt(firstTag("disctotal", "totaldiscs"));
		set(t, TrackElement.kDiscCount, discCount);

		String date = firstTag("date", "year", "tyer");
		if (date != null && date.length() >= 4)
			set(t, TrackElement.kYear, toInt(date.substring(0, 4)));

		String duration = format.get("duration");
		if (duration != null) {
			try {
				set(t, TrackElement.kTime, Math.round(Double.parseDouble(duration) * 1000));
			} catch (NumberFormatException e) {
			}
		}

		HashMap<String, String> audio = firstStream("audio");
		String bitRate = audio != null && toInt(audio.get("bit_rate")) != null ? audio.get("bit_rate") : format.get("bit_rate");
		Integer bps = toInt(bitRate);
		if (bps != null)
			set(t, TrackElement.kBitrate, bps / 1000);

		HashMap<String, String> video = firstStream("video");
		if (video != null) {
			set(t, TrackElement.kVideoWidth, toInt(video.get("width")));
			set(t, TrackElement.kVideoHeight, toInt(video.get("height")));
		}
		int art = 0;
		for (HashMap<String, String> s : streams)
			if ("1".equals(s.get("DISPOSITION:attached_pic")))
				art++;
		set(t, TrackElement.kArtworkCount, art);
	}

	/**
	 * Sets the meta data of track t from the probe of the file f.
	 */
	public static void updateTrack(Track t, File f) throws Exception {
		new FFProbe(f).setTrackMeta(t);
	}

	/**
	 * A track of source srcID for the file f, its meta data read by ffprobe.
	 */
	public static Track createTrack(int srcID, File f) throws Exception {
		Track t = new Track(srcID);
		t.setFile(f);
		t.setKind(MediaKind.get(f));
		t.setSize(f.length());
		long lm = f.lastModified();
		if (lm != 0)
			t.setFileDateModified(lm);
		try {
			FFProbe probe = new FFProbe(f);
			probe.setTrackMeta(t);
		} catch (Throwable th) {
			t.setParseError(th.getMessage());
		}
		t.setRequired();
		return t;
	}

	/**
	 * Prints and returns the tag names seen in the files probed.
	 */
	public static String getTagTypes() {
		String out;
		synchronized (tagTypes) {
			out = tagTypes.toString();
		}
		System.out.println("Tags probed: " + out);
		return out;
	}
}
