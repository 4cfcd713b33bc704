/*
 * Reads an audio file's header and tag with jaudiotagger and copies the values onto a Track.
 * createTrack fills in the file facts first. It then builds a ToTrack, whose constructor reads the
 * file and gets or creates its tag, and calls updateTags. updateTags asks findMeta for every
 * TrackElement. findMeta maps the element to a FieldKey through the static elementField map, reads
 * the first matching field, and parses it per element for ID3 frame bodies or MP4 fields.
 * getArtwork reuses the same constructor to write embedded images into a directory.
 */
package org.jaudiotagger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.aiff.AiffAudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractTagFrame;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.jaudiotagger.tag.id3.framebody.FrameBodyCOMM;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTPOS;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTRCK;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4DiscNoField;
import org.jaudiotagger.tag.mp4.field.Mp4TagTextField;
import org.jaudiotagger.tag.mp4.field.Mp4TrackField;
import org.json.JSONException;

import ss.crc.CRCTrackManager;
import ss.platform.Platform;
import ss.tracks.Genre;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.util.shop.FileShop;

public class ToTrack {

	/**
	 * Set once in the constructor and shared by findMeta, getTag, inspect and getArtwork; tag is
	 * the file's existing tag or a new default one.
	 */
	final AudioFile audiofile;
	final Tag 		tag;
	final File		file;
	final Track		track;

	boolean	debug	= false;
	
	/**
	 * AudioFileIO.read throws for unreadable or unsupported files; createTrack catches
	 * CannotReadException and records it as the track's parse error. A created default tag is only
	 * held in memory and is not written back to the file here.
	 */
	public ToTrack(File f, Track t) throws Exception {
		file = f;
		track = t;
		audiofile = AudioFileIO.read(f);
		tag = audiofile.getTagOrCreateAndSetDefault();
		
	}

	//	Mapping not complete
	static HashMap<FieldKey, TrackElement>	fieldElement = new HashMap<FieldKey, TrackElement>();
	/**
	 * Reverse of fieldElement, used by findMeta to turn an element into the FieldKey to look up.
	 */
	static HashMap<TrackElement, FieldKey>	elementField = new HashMap<TrackElement, FieldKey>();

	/**
	 * Pairs with a null side are dropped, so keys mapped to null below end up in neither map and
	 * findMeta treats their elements as unmapped.
	 */
	static void add(FieldKey f, TrackElement e) {
		if (f == null || e == null) return;
		fieldElement.put(f, e);
		elementField.put(e, f);
	}
	public FieldKey toFieldKey(TrackElement e) { return null; }
	static {

		// Only the sixteen pairs with a non-null element are stored; the rest list FieldKeys that
		// have no Track counterpart yet.
		add(FieldKey.ACOUSTID_FINGERPRINT, null);
		add(FieldKey.ACOUSTID_ID, null);
		add(FieldKey.ALBUM, TrackElement.kAlbum);
		add(FieldKey.ALBUM_ARTIST, TrackElement.kAlbumArtist);
		add(FieldKey.ALBUM_ARTIST_SORT, null);
		add(FieldKey.ALBUM_SORT, null);
		add(FieldKey.AMAZON_ID, null);
		add(FieldKey.ARRANGER, null);
		add(FieldKey.ARTIST, TrackElement.kArtist);
		add(FieldKey.ARTIST_SORT, null);
		add(FieldKey.ARTISTS, null);
		add(FieldKey.BARCODE, null);
		add(FieldKey.BPM, TrackElement.kBPM);
		add(FieldKey.CATALOG_NO, null);
		add(FieldKey.COMMENT, TrackElement.kComments);
		add(FieldKey.COMPOSER, TrackElement.kComposer);
		add(FieldKey.COMPOSER_SORT, null);
		add(FieldKey.CONDUCTOR, null);
		add(FieldKey.COUNTRY, null);
		add(FieldKey.COVER_ART, null);
		add(FieldKey.CUSTOM1, null);
		add(FieldKey.CUSTOM2, null);
		add(FieldKey.CUSTOM3, null);
		add(FieldKey.CUSTOM4, null);
		add(FieldKey.CUSTOM5, null);
		add(FieldKey.DISC_NO, TrackElement.kDiscNumber);
		add(FieldKey.DISC_SUBTITLE, null);
		add(FieldKey.DISC_TOTAL, TrackElement.kDiscCount);
		add(FieldKey.DJMIXER, null);
		add(FieldKey.ENCODER, null);
		add(FieldKey.ENGINEER, null);
		add(FieldKey.FBPM, null);
		add(FieldKey.GENRE, TrackElement.kGenre);
		add(FieldKey.GROUPING, TrackElement.kGrouping);
		add(FieldKey.ISRC, null);
		add(FieldKey.IS_COMPILATION, TrackElement.kCompilation);
		add(FieldKey.KEY, null);
		add(FieldKey.LANGUAGE, null);
		add(FieldKey.LYRICIST, null);
		add(FieldKey.LYRICS, null);
		add(FieldKey.MEDIA, null);
		add(FieldKey.MIXER, null);
		add(FieldKey.MOOD, null);
		add(FieldKey.MUSICBRAINZ_ARTISTID, null);
		add(FieldKey.MUSICBRAINZ_DISC_ID, null);
		add(FieldKey.MUSICBRAINZ_ORIGINAL_RELEASE_ID, null);
		add(FieldKey.MUSICBRAINZ_RELEASEARTISTID, null);
		add(FieldKey.MUSICBRAINZ_RELEASEID, null);
		add(FieldKey.MUSICBRAINZ_RELEASE_COUNTRY, null);
		add(FieldKey.MUSICBRAINZ_RELEASE_GROUP_ID, null);
		add(FieldKey.MUSICBRAINZ_RELEASE_STATUS, null);
		add(FieldKey.MUSICBRAINZ_RELEASE_TYPE, null);
		add(FieldKey.MUSICBRAINZ_TRACK_ID, null);
		add(FieldKey.MUSICBRAINZ_WORK_ID, null);
		add(FieldKey.MUSICIP_ID, null);
		add(FieldKey.OCCASION, null);
		add(FieldKey.ORIGINAL_ALBUM, null);
		add(FieldKey.ORIGINAL_ARTIST, null);
		add(FieldKey.ORIGINAL_LYRICIST, null);
		add(FieldKey.ORIGINAL_YEAR, null);
		add(FieldKey.QUALITY, null);
		add(FieldKey.PRODUCER, null);
		add(FieldKey.RATING, TrackElement.kRating);
		add(FieldKey.RECORD_LABEL, null);
		add(FieldKey.REMIXER, null);
		add(FieldKey.SCRIPT, null);
		add(FieldKey.SUBTITLE, null);
		add(FieldKey.TAGS, null);
		add(FieldKey.TEMPO, null);
		add(FieldKey.TITLE, TrackElement.kTitle);
		add(FieldKey.TITLE_SORT, null);
		add(FieldKey.TRACK, TrackElement.kTrackNumber);
		add(FieldKey.TRACK_TOTAL, TrackElement.kTrackCount);
		add(FieldKey.URL_DISCOGS_ARTIST_SITE, null);
		add(FieldKey.URL_DISCOGS_RELEASE_SITE, null);
		add(FieldKey.URL_LYRICS_SITE, null);
		add(FieldKey.URL_OFFICIAL_ARTIST_SITE, null);
		add(FieldKey.URL_OFFICIAL_RELEASE_SITE, null);
		add(FieldKey.URL_WIKIPEDIA_ARTIST_SITE, null);
		add(FieldKey.URL_WIKIPEDIA_RELEASE_SITE, null);
		add(FieldKey.YEAR, TrackElement.kYear);

	}
	
	/**
	 * Returns 0 for null or unparseable input, so "abc" and "0" both give 0, while "3.5" gives
	 * 3.5f.
	 */
	static float	toFloat(String o) {
		if (o != null) {
			try {
				float f = Float.valueOf(o);
				return f;
			}
			catch (Throwable t) {
			}

		}
		return 0;
	}
	
	private void processToTrackMetadata() throws JSONException {
		
	}
	
	/**
	 * Returns a header value, a parsed tag value, or null when nothing is found. A null result
	 * makes updateTags leave that element of the Track untouched.
	 */
	public Object findMeta(TrackElement e) throws JSONException {

		// Sample rate, bitrate and size come from the audio header or the file itself and never
		// touch the tag.
		switch (e) {
		case kSampleRate:
			return audiofile.getAudioHeader().getSampleRate();
		case kBitrate:
			return audiofile.getAudioHeader().getBitRateAsNumber();
		case kSize:
			return file.length();
		}
		
		
		Mp4Tag mp4 = null;
		if (tag instanceof Mp4Tag) {
			mp4 = (Mp4Tag) tag;
		}
		
		// Null for elements without a mapping, such as kTime or kArtworkCount; data and body then
		// stay null.
		FieldKey	k = elementField.get(e);
		
		TagField data = null;

		AbstractTagFrameBody body = null;
		
		if (k != null) {
			data = tag.getFirstField(k);
			body = getBody(data);
			List l = tag.getFields(k);
			int ii = l.size();
		}
		
		
		// ID3 frames give their body's display value; MP4 text fields give their raw content;
		// anything else leaves expected null.
		String expected = null;
		if (body != null) {
			expected = body.getUserFriendlyValue();			
		}
		else if (data instanceof Mp4TagTextField) {
			expected =((Mp4TagTextField) data).getContent();
		}
		
		// For MP4 tags, track number, artist and album replace expected with the first field's
		// toString; the other listed cases fall through to break and keep expected as it is.
		switch (e) {
		case kTrackNumber:
		case kArtist:
		case kAlbum:
			if (mp4 != null && k != null) {
				List l = mp4.getFields(k);
				if (l.size() > 0) expected = l.get(0).toString();
			}
		case kComments:
		case kArtworkCount:
		case kGenre:
		case kYear:
		case kTime:
		case kDiscNumber:
			break;
		}



		if (debug) System.err.println(e+" tag=");
		switch (e) {
		// Takes the text of the first comment frame with an empty description. Fields that are not
		// ID3 frames are logged and skipped, and empty text yields null.
		case kComments:
			List<TagField>	list = tag.getFields(k);

			// use the first comment frame that has no description
			String comment = "";
			for (TagField tf: list) {
				if (! (tf instanceof AbstractTagFrame)) {
					System.err.println("comment:"+tf+" clz="+tf.getClass());
					continue;
				}
				AbstractTagFrame atf = (AbstractTagFrame) tf;
				AbstractTagFrameBody afb = atf.getBody();
				FrameBodyCOMM c = (FrameBodyCOMM) afb;
				String desc = c.getDescription();
				String text = c.getText();
				if (desc.length() == 0) {
					comment = text;
					break;
				}
				
			}
			expected = comment.length() > 0 ? comment : null;
			return expected;
			

		case kArtworkCount:
			return tag.getArtworkList().size();
		// Keeps only a leading four-digit year: "2004-05-12" gives "2004", while "04" gives null.
		// Text like "May 2004" is logged and falls to the final body fallback.
		case kYear:
			String s = expected;
			if (s == null) return null;
			s = s.trim();
			if (s.length() < 4) return null;
			
			boolean t=true;
			for (int i=0; i < 4; i++) {
				if (! Character.isDigit(s.charAt(i))) {
					t = false;
				}
			}			
			if (t) {
				return s.substring(0,4);
			}
			System.err.println("ffprobe: Need to Format date:"+getTag("date"));
			break;
		// ID3 TRCK frames and MP4 track fields carry the number directly; other field types fall
		// through to the final body fallback.
		case kTrackNumber:
			
			if (body instanceof FrameBodyTRCK) {
				return ((FrameBodyTRCK) body).getTrackNo();
			}
			if (data instanceof Mp4TrackField) {
				return ((Mp4TrackField) data).getTrackNo();
			}
			assert (body == null);
			break;
			
		// Disc number and disc count below both read the same TPOS frame or MP4 disc field, taking
		// its number or its total.
		case kDiscNumber:
		
			if (body instanceof FrameBodyTPOS) {
				return ((FrameBodyTPOS) body).getDiscNo();
			}
			if (data instanceof Mp4DiscNoField) {
				return ((Mp4DiscNoField) data).getDiscNo();
			}
			assert (body == null);
			break;
		case kDiscCount:
			if (body instanceof FrameBodyTPOS) {
				return ((FrameBodyTPOS) body).getDiscTotal();
			}
			if (data instanceof Mp4DiscNoField) {
				return ((Mp4DiscNoField) data).getDiscTotal();
			}
			assert (body == null);
			break;

		case kTrackCount:
			if (body instanceof FrameBodyTRCK) {
				return ((FrameBodyTRCK) body).getTrackTotal();
			}
			if (data instanceof Mp4TrackField) {
				return ((Mp4TrackField) data).getTrackTotal();
			}
			assert (body == null);
			break;
		case kTitle:
			return expected;
		// Genres written as "(17)" are parsed to id 17 and resolved by Genre.getGenre; a parse
		// failure passes -1. When the lookup gives null, the tag's first raw genre value is used
		// instead.
		case kGenre:
			String genre = "";
			if (expected != null) {
				genre = expected;
			}
			// numeric ID3 genre such as "(17)"
			if (genre.startsWith("(")) {
				int gid = -1;
				try {
					String			gs = genre.substring(1,genre.indexOf(")"));
					gid = Integer.parseInt(gs);								
				}	
				catch (NumberFormatException nfe) {
					
				}
				genre = Genre.getGenre(gid);
				if (genre == null) {
					genre = tag.getFirst(k).toString();
				}
			}
			return genre;
		// Returns milliseconds. MP3 uses the precise length, so 215.4567 s becomes 215457. AIFF
		// rounds a float product. Other formats have only whole seconds, so 215 becomes 215000.
		case kTime:
			// length in milliseconds
			if (audiofile.getAudioHeader() instanceof MP3AudioHeader) {
				final MP3AudioHeader a = (MP3AudioHeader) audiofile.getAudioHeader();
					double d = a.getPreciseTrackLength();
					return (int) Math.round(d*1000);
			}
			if (audiofile.getAudioHeader() instanceof AiffAudioHeader) {
				final AiffAudioHeader a = (AiffAudioHeader) audiofile.getAudioHeader();
					return Math.round(a.getPreciseTrackLength()*1000f);
			}
			int seconds = audiofile.getAudioHeader().getTrackLength();

			return seconds * 1000;
		// Uses expected when set. Otherwise, for mapped elements, it reads the first field again:
		// ID3 frames give their body's display value and other fields their toString. More than
		// one field is logged.
		default:
			if (expected != null) {
				return expected;
			}
			if (k == null) break;

			data = tag.getFirstField(k);
			if (data != null) {
				List<TagField> l = tag.getFields(k);
				if (l.size() > 1) {
					System.err.println("More than one meta data: "+l.size()+" for "+e);
				}

				if (data instanceof AbstractTagFrame) {
					AbstractTagFrame atf = (AbstractTagFrame) data;
					AbstractTagFrameBody afb = atf.getBody();
					return afb.getUserFriendlyValue();
				}
				String out = data.toString();
				if (data != null && out.contains("Text=")) {
					System.err.println(k.getClass().toString());
				}
				return out;
			}
			
			break;
		}
		// Reached by breaks above; returns the frame body's display value when the field was an
		// ID3 frame.
		if (body != null) return body.getUserFriendlyValue();
		return null;
	}
	
	
	
	private Object getMp4Tag(TrackElement e) {
		Mp4Tag mp4 = (Mp4Tag) tag;
		return null;
	}
	
	/**
	 * Looks up by raw field id rather than FieldKey; returns the first value as a string, or null
	 * when the id is absent.
	 */
	private String getTag(String id) {
		if (tag.hasField(id)) {
			List list = tag.getFields(id);
			return list.get(0).toString();			
		}
		return null;
	}
	/**
	 * Maps "1" and "0" to booleans. Any other non-null text trips the assertion when assertions
	 * are on and otherwise returns null.
	 */
	private Object toBoolean(String tag) {
		if (tag != null) {
			if ("1".equals(tag)) return true;
			if ("0".equals(tag)) return false;
			assert(false);
		}
		return null;
	}

	/**
	 * getTag yields strings, so the parseDouble branch is taken. Non-numeric text throws
	 * NumberFormatException, and a missing key gives 0.
	 */
	private double getFormatDouble(String key) throws JSONException {
		Object object = getTag(key);
		if (object != null) {
			return (object instanceof Number) ? ((Number)object).doubleValue() : Double.parseDouble((String) object);			
		}
		return 0;
	}
	/**
	 * Null for fields that are not AbstractTagFrame, which steers findMeta to its MP4 field
	 * branches.
	 */
	AbstractTagFrameBody getBody(TagField f) {
		AbstractTagFrameBody out = null;
		if (f instanceof AbstractTagFrame) {
			AbstractTagFrame atf = (AbstractTagFrame) f;
			out = atf.getBody();
		}
		return out;
	}
	/**
	 * One entry per tag field, as id=value clz=class, each followed by sep, including after the
	 * last.
	 */
	public String inspect(String sep) {
		String out = "";
		Iterator<TagField> it = tag.getFields();
		while(it.hasNext()) {
			TagField frame = it.next();
			out += frame.getId()+"="+frame+" clz="+frame.getClass()+sep;
		}
		return out;
	}
	/**
	 * Null results are skipped, so values already on the Track survive when the file lacks them.
	 * The lossless flag is always set from the header.
	 */
	public void updateTags() throws Exception {
		
		if (debug)
			System.err.println(inspect("\n"));
		
		for (TrackElement e: TrackElement.values()) {
			Object value = findMeta(e);
			if (value != null) {
				track.setMeta(e, value);
			}
		}
		track.setFlag(TrackFlag.kLossless, audiofile.getAudioHeader().isLossless());
	}
	
	
	/**
	 * File facts are set before parsing, so a file that cannot be read still yields a Track with
	 * file, kind and size. Any parse failure is stored as its parse error, and setRequired runs in
	 * every case.
	 */
	public static Track createTrack(int sid, File f) throws Exception {
		assert (f != null);
		if (f == null) return null;

		Track t = new Track(sid);
		t.setFile(f);
		t.setKind(MediaKind.get(f));
		t.setSize(f.length());
		long lm = f.lastModified();
		// A lastModified of 0 means the time is unavailable, so no date is stored.
		if (lm != 0) t.setFileDateModified(lm);
		
		try {
			ToTrack st = new ToTrack(f, t);
			st.updateTags();
		}
		catch (CannotReadException cre) {
			t.setParseError(cre.getMessage());
		}
		catch (Throwable th) {
			th.printStackTrace();
			t.setParseError(th.getMessage());
		}
				
		t.setRequired();

		return t;		
	}

	
	/**
	 * Same parsing as createTrack, but exceptions reach the caller instead of being stored on the
	 * Track.
	 */
	public static void debugTrack(Track t) throws Exception {
		File f = t.getFileExists();
		if (f == null) throw new Exception("File not found");
		
		ToTrack st = new ToTrack(f, t);
		st.updateTags();
	}
	

	
	/**
	 * Writes each non-empty embedded image to dir and returns the files in tag order.
	 */
	public static File[] getArtwork(Track t, File dir) throws Exception {
		File f = t.getFileExists();
		if (f == null) throw new Exception("File not found");
		
		ToTrack st = new ToTrack(f, t);

		
		List<Artwork> l = st.audiofile.getTag().getArtworkList();
		
	
		ArrayList<File>		files = new ArrayList<File>();

		for (Artwork artwork: l) {
			byte[] out = artwork.getBinaryData();
			if (out != null && out.length > 0) {
				String mime = artwork.getMimeType();
				// The extension comes from substrings of the MIME type: "image/jpeg" gives jpg,
				// and an unrecognised type keeps img.
				String ext = "img";
				if (mime.contains("png")) {
					ext = "png";
				}
				if (mime.contains("jpg") || mime.contains("jpeg")) {
					ext = "jpg";
				}
				if (mime.contains("gif")) {
					ext = "gif";
				}	
				// Names are the current milliseconds plus the count of images already written, so
				// files from one call do not clash even within the same millisecond.
				File imgF = new File(dir,System.currentTimeMillis()+"_"+files.size()+"."+ext);
				FileShop.writeFile(imgF, out, false);
				files.add(imgF);
			}
		}
		File[] out = new File[files.size()];
		files.toArray(out);
		
		return out;		
	}
	
	
	
	/**
	 * Manual check: initialises the platform and track manager, parses one local file and prints
	 * the resulting Track's metadata.
	 */
	public static void main(String[] args) {		
		try {
			Platform.initPlatform();
			
			new CRCTrackManager();
			
			File fm = new File("H:\\Media\\Large\\Cirque du Soleil - Delirium\\03 Someone.m4a");
			File avi = new File("H:\\Media\\MixedMedia\\SpongeBob SquarePants-Ep102-Penny Foolish Nautical Novice.avi");
			
			new File("/DemoLib2/Music/Peter Gabriel/So+/1-02 Sledgehammer.m4a");
			
			File	f = avi;
			Track tr = createTrack(0, f);
			System.err.println(tr.inspect(","));
			
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		
		
	}


}
