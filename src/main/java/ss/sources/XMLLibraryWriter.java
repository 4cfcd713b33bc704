package ss.sources;

import com.megginson.sax.DataWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.util.Date;

import org.xml.sax.SAXException;

import ss.itunes.ITunesUtil;
import ss.itunes.ITunesXMLReader;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.supersync.Version;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.util.shop.FileShop;

class XMLLibraryWriter {

	protected File export(final Source src) throws Exception {
		// Always throws, so callers must pass a target File or Writer to the other overloads.
		throw new Exception("Feature disabled");
	}
	
	protected File export(final Source src, File f) throws Exception {
		if (f.exists()) {
			f.delete();
		}
		// The encoding is fixed to UTF-8, and the finally block closes the stream even when
		// writing throws.
		Writer fw = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			export(src, fw);
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
		return f;
	}

	protected void export(final Source src, final Writer out) throws Exception {
		System.out.println("export " + src + " to xml...");
		long start = System.currentTimeMillis();
		final ITunesXMLWriter xml = new ITunesXMLWriter(out);
		xml.setIndentStep(2);
		xml.startDocument();

		// Attributes are embedded in the element-name string, so they appear literally inside the
		// start tag.
		xml.startElement("!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
		xml.startElement("plist version=\"1.0\"");
		xml.startElement("dict");
		xml.integer("Major Version", 1);
		xml.integer("Minor Version", 1);
		xml.string("Application Version", "0.7.0");
		xml.string("SuperSync Build", "20150701");
		xml.string("SuperSync Version", "6.1.1");
		xml.string("Music Folder", fileURL(src.getMainDirectoryPath()));
		xml.string("Library Persistent ID", "");

		xml.key("Tracks");
		xml.startElement("dict");
		Track[] tracks = src.getAllTracks();
		for (int i = 0; i < tracks.length; i++) {
			Track track = tracks[i];
			// Tracks flagged for removal get no entry in the Tracks dict.
			if (!track.getFlag(TrackFlag.kMarkForRemoval)) {
				final int id = track.getITunesID();
				assert id != -1;
				// The dict key is the track's numeric ID, the same number each playlist entry
				// writes as Track ID.
				xml.key(track.getITunesID());

				xml.startElement("dict");

				File test = track.getFile();
				File f = track.getFileExists();
				if (test != null && !test.equals(f)) {
					System.err.println("Test and file not same:" + FileShop.compareFilePaths(test, f));
				}

				String path = null;

				// An existing file gives a location built from its absolute path; otherwise the
				// stored path is used, or the track URL when that path is empty.
				if (f != null) {
					String abs = f.getAbsolutePath();
					f.getCanonicalPath();
					path = absolutePathToLocation(abs);
					String path2 = absolutePathToLocation(abs);

					// In beta builds the location is parsed back by the reader and any mismatch is
					// reported on stderr; the written output does not change.
					if (Version.isBeta) {
						if (!path.equals(path2)) {
							System.err.println(path + "!=\n" + path2);
						}
						File test1 = new File(ITunesXMLReader.locationToAbsoluteFilePath(path));
						File test2 = new File(ITunesXMLReader.locationToAbsoluteFilePath(path));
						if (!test1.exists()) {
							System.err.println("test1 not exists:" + FileShop.compareFilePaths(f, test1));
						}
						if (!test2.exists()) {
							System.err.println("test1 not exists:" + FileShop.compareFilePaths(f, test2));
						}
						
					}
				} else {
					path = track.getFilePath();
					if (path.length() == 0)
						path = track.getURL().toString();
				}

				assert path.length() > 0;

				xml.key(TrackElement.kLocation.xmlName());
				xml.dataElement("string", path);

				// Location is already written, so the loop skips it. Other elements follow in enum
				// declaration order, each only when the track has a non-null value.
				for (TrackElement e : TrackElement.values()) {
					if (e.equals(TrackElement.kLocation))
						continue;
					Object obj = track.getMetaObjectIf(e);
					if (obj != null) {
						xml.trackElement(e, obj);
					}
				}
				xml.endElement("dict");
			}
		}
		xml.endElement("dict");
		xml.key("Playlists");
		xml.startElement("array");
		for (final Playlist playlist : src.getPlaylists()) {
			tracks = playlist.getTrackArray();
			xml.startElement("dict");
			xml.string("Name", playlist.getName());
			xml.bool("Master", playlist.isMaster());
			xml.integer("Playlist ID", playlist.getID());
			xml.string("Playlist Persistent ID", playlist.getPersistentID());
			xml.bool("All Items", playlist.isAllItems());
			xml.key("Playlist Items");
			xml.startElement("array");

			for (int j = 0; j < tracks.length; j++) {
				Track track = tracks[j];
				int id = track.getITunesID();
				// An ID of -1 only triggers a warning and is still written.
				if (id == -1) {
					System.err.println("Invalid playlist id writing xml for " + playlist);
				}
				xml.startElement("dict");
				xml.integer("Track ID", id);
				xml.endElement("dict");
			}

			xml.endElement("array");
			xml.endElement("dict");
		}
		xml.endElement("array");
		xml.endElement("dict");
		xml.endElement("plist");
		xml.endDocument();
		long end = System.currentTimeMillis();
		// Elapsed milliseconds are converted to seconds, e.g. 2500 becomes 2.5.
		start = end-start;
		float time = start/1000f;
		System.out.println("Done! time: " + time + " seconds");
	}

	public static String absolutePathToLocation(String path) {
		String prefix = "file://localhost";
		if (Platform.isWindows()) {
			path = path.replace('\\', '/');
		}
		return prefix + new File(path).toURI().toASCIIString().substring("file:".length());
	}

	public static String absoluteFileToLocation(File f) {
		return absolutePathToLocation(f.getAbsolutePath());
	}

	private String fileURL(String path) throws Exception {
		URL url = new URL(new File(path).toURI().toASCIIString());
		String urlPath = url.getPath();
		String location = "file://localhost";
		if (!urlPath.startsWith("/"))
			location += "/";
		location += urlPath;
		return location;
	}

	public class ITunesXMLWriter extends DataWriter {

		public ITunesXMLWriter(final Writer writer) {
			super(writer);
		}

		public void key(final String name) throws SAXException {
			dataElement("key", name);
		}

		public void key(final int id) throws SAXException {
			dataElement("key", id + "");
		}

		public void string(final String name, final String data) throws SAXException {
			key(name);
			dataElement("string", data);
		}

		public void integer(final String name, final int i) throws SAXException {
			key(name);
			dataElement("integer", String.valueOf(i));
		}

		public void bool(final String name, final boolean bl) throws SAXException {
			key(name);
			// Plist booleans are empty elements named after the value, such as <true/>.
			emptyElement(String.valueOf(bl));
		}

		public void trackElement(final TrackElement te, Object val) throws SAXException {

			Class<?> type = te.typ;
			String name = te.xmlName();
			switch (te) {
			case kLocation:
				// Reached only when called with kLocation, which export never passes here.
				val = "file://localhost/" + val;
				break;

			default:
				break;
			}

			if (type.equals(Date.class)) {
				key(name);
				try {
					// If formatting throws, the stack trace is printed and the key is left without
					// a date element.
					String dateText = ITunesUtil.dateFormat.format(val);
					dataElement("date", dateText);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			} else if (type.equals(Integer.class)) {
				if (val instanceof Integer) {
					integer(name, (int) val);
				} else {
					// Non-Integer values are parsed from their text, e.g. "42" becomes 42; a
					// NumberFormatException propagates to the caller.
					integer(name, Integer.parseInt(val.toString()));
				}
			} else if (type.equals(String.class)) {
				try {
					string(name, val.toString());
				} catch (Throwable th) {
					th.printStackTrace();
				}
			} else if (type.equals(Boolean.class)) {
				// The cast requires the value to be a Boolean.
				bool(name, (boolean) val);
			} else if (type.equals(Long.class)) {
				// Long values bypass integer(), which only takes an int, and are written as
				// integer text.
				key(name);
				dataElement("integer", val.toString());
			} else {
				// Any other type gets an empty element named by the value's text, followed by an
				// element named after the type's class.
				String extra = String.valueOf(val);
				emptyElement(extra);
				dataElement(type.getName(), val + "");
			}
		}

	}

}
