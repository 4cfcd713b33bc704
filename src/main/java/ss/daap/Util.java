/*
 * Static helpers for a DAAP server. They read and write big-endian integers in byte arrays and
 * decode UTF-8 strings from them. They also map between four-character tags, dotted names and
 * numeric type codes through the shared objects table. Every lookup scans that table linearly and
 * stops at the first matching row. inspectDAAP buffers a message body, hands the bytes to
 * Inspect.inspectTag, and then returns a fresh stream over the same bytes so the caller can still
 * read them.
 */
package ss.daap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import ss.server.ContentCode;
import ss.util.log.Log;
import ss.util.shop.FileShop;

/**
 * Stateless apart from the shared logger and the constant objects table, so every method is
 * static.
 */
public class Util {
	/**
	 * Shared logger; every lookup or decoding problem below is reported through it rather than
	 * thrown.
	 */
	static Log log = Log.getLog("DaapServer");

	/**
	 * Each row is {numeric type code, four-character tag, dotted name}. Lookups read column 0 as
	 * the type, column 1 as the tag and column 2 as the name. Row order matters because every
	 * lookup returns the first match.
	 */
	public static final String[][] objects = { { "5", "miid", "dmap.itemid" },
			{ "9", "minm", "dmap.itemname" },
			{ "1", "mikd", "dmap.itemkind" },
			{ "7", "mper", "dmap.persistentid" },
			{ "12", "mcon", "dmap.container" },
			{ "5", "mcti", "dmap.containeritemid" },
			{ "5", "mpco", "dmap.parentcontainerid" },
			{ "5", "mstt", "dmap.status" },
			{ "9", "msts", "dmap.statusstring" },
			{ "5", "mimc", "dmap.itemcount" },
			{ "5", "mctc", "dmap.containercount" },
			{ "5", "mrco", "dmap.returnedcount" },
			{ "5", "mtco", "dmap.specifiedtotalcount" },
			{ "12", "mlcl", "dmap.listing" },
			{ "12", "mlit", "dmap.listingitem" },
			{ "12", "mbcl", "dmap.bag" },
			{ "12", "mdcl", "dmap.dictionary" },
			{ "12", "msrv", "dmap.serverinforesponse" },
			{ "1", "msau", "dmap.authenticationmethod" },
			{ "1", "mslr", "dmap.loginrequired" },
			{ "11", "mpro", "dmap.protocolversion" },
			{ "1", "msal", "dmap.supportsautologout" },
			{ "1", "msup", "dmap.supportsupdate" },
			{ "1", "mspi", "dmap.supportspersistentids" },
			{ "1", "msex", "dmap.supportsextensions" },
			{ "1", "msbr", "dmap.supportsbrowse" },
			{ "1", "msqy", "dmap.supportsquery" },
			{ "1", "msix", "dmap.supportsindex" },
			{ "1", "msrs", "dmap.supportsresolve" },
			{ "5", "mstm", "dmap.timeoutinterval" },
			{ "5", "msdc", "dmap.databasescount" },
			{ "12", "mlog", "dmap.loginresponse" },
			{ "5", "mlid", "dmap.sessionid" },
			{ "12", "mupd", "dmap.updateresponse" },
			{ "5", "musr", "dmap.serverrevision" },
			{ "1", "muty", "dmap.updatetype" },
			{ "12", "mudl", "dmap.deletedidlisting" },
			{ "12", "mccr", "dmap.contentcodesresponse" },
			{ "5", "mcnm", "dmap.contentcodesnumber" },
			{ "9", "mcna", "dmap.contentcodesname" },
			{ "3", "mcty", "dmap.contentcodestype" },
			{ "11", "apro", "daap.protocolversion" },
			{ "12", "avdb", "daap.serverdatabases" },
			{ "12", "abro", "daap.databasebrowse" },
			{ "12", "abal", "daap.browsealbumlisting" },
			{ "12", "abar", "daap.browseartistlisting" },
			{ "12", "abcp", "daap.browsecomposerlisting" },
			{ "12", "abgn", "daap.browsegenrelisting" },
			{ "12", "adbs", "daap.databasesongs" },
			{ "9", "asal", "daap.songalbum" },
			{ "9", "agrp", "daap.songgrouping" },
			{ "9", "asar", "daap.songartist" },
			{ "3", "asbt", "daap.songbeatsperminute" },
			{ "3", "asbr", "daap.songbitrate" },
			{ "9", "ascm", "daap.songcomment" },
			{ "1", "asco", "daap.songcompilation" },
			{ "9", "ascp", "daap.songcomposer" },
			{ "10", "asda", "daap.songdateadded" },
			{ "10", "asdm", "daap.songdatemodified" },
			{ "3", "asdc", "daap.songdisccount" },
			{ "3", "asdn", "daap.songdiscnumber" },
			{ "1", "asdb", "daap.songdisabled" },
			{ "9", "aseq", "daap.songeqpreset" },
			{ "9", "asfm", "daap.songformat" },
			{ "9", "asgn", "daap.songgenre" },
			{ "9", "asdt", "daap.songdescription" },
			{ "2", "asrv", "daap.songrelativevolume" },
			{ "5", "assr", "daap.songsamplerate" },
			{ "5", "assz", "daap.songsize" },
			{ "5", "asst", "daap.songstarttime" },
			{ "5", "assp", "daap.songstoptime" },
			{ "5", "astm", "daap.songtime" },
			{ "3", "astc", "daap.songtrackcount" },
			{ "3", "astn", "daap.songtracknumber" },
			{ "1", "asur", "daap.songuserrating" },
			{ "3", "asyr", "daap.songyear" },
			{ "1", "asdk", "daap.songdatakind" },
			{ "9", "asul", "daap.songdataurl" },
			{ "12", "aply", "daap.databaseplaylists" },
			{ "1", "abpl", "daap.baseplaylist" },
			{ "12", "apso", "daap.playlistsongs" },
			{ "12", "arsv", "daap.resolve" },
			{ "12", "arif", "daap.resolveinfo" },
			{ "5", "aeNV", "com.apple.itunes.norm-volume" },
			{ "1", "aeSP", "com.apple.itunes.smart-playlist" },
			{ "5", "ascd", "daap.songcodectype" },
			{ "5", "ascs", "daap.songcodecsubtype" },
			{ "1", "msas", "dmap.authenticationschemes" },
			{ "12", "Supq", "sync.upload-request" },
			{ "12", "Supr", "sync.upload-reply" },
			{ "12", "Supd", "sync.upload-data-reply" },
			{ "1", "Shcd", "sync.has-complete-disc" },
			{ "1", "Supl", "sync.supportsupload" },
			{ "9", "Sver", "sync.serverinfo" },
			{ "9", "Sfil", "sync.filepath" },
			{ "5", "Splc", "sync.playcount" },
			{ "1", "Sper", "sync.perfect" },
			{ "9", "SMet", "sync.meta" },
			{ "7", "Scrc", "sync.crc" },
			{ "1", "f\ufffdch", "dmap.haschildcontainers" },
			{ "10", "mstc", "dmap.utctime" },
			{ "6", "msto", "dmap.utcoffset" },
			{ "3", "ated", "daap.supportsextradata" },
			{ "1", "aePP", "com.apple.itunes.is-podcast-playlist" },
			{ "5", "aeSI", "com.apple.itunes.itms-songid" },
			{ "5", "aeAI", "com.apple.itunes.itms-artistid" },
			{ "5", "aePI", "com.apple.itunes.itms-playlistid" },
			{ "5", "aeCI", "com.apple.itunes.itms-composerid" },
			{ "5", "aeGI", "com.apple.itunes.itms-genreid" },
			{ "5", "aeSF", "com.apple.itunes.itms-storefrontid" },
			{ "1", "apsm", "daap.playlistshufflemode" },
			{ "1", "aprm", "daap.playlistrepeatmode" },
			{ "1", "aePC", "com.apple.itunes.is-podcast" },
			{ "9", "asct", "daap.songcategory" },
			{ "9", "ascn", "daap.songcontentdescription" },
			{ "9", "aslc", "daap.songlongcontentdescription" },
			{ "9", "asky", "daap.songkeywords" },
			{ "1", "ascr", "daap.songcontentrating" },
			{ "1", "aeHV", "com.apple.itunes.has-video" },
			{ "1", "aeMK", "com.apple.itunes.mediakind" },
			{ "9", "aeSN", "com.apple.itunes.series-name" },
			{ "9", "aeNN", "com.apple.itunes.network-name" },
			{ "9", "aeEN", "com.apple.itunes.episode-num-str" },
			{ "5", "aeES", "com.apple.itunes.episode-sort" },
			{ "5", "aeSU", "com.apple.itunes.season-num" },
			{ "5", "aeGH", "com.apple.itunes.gapless-heur" },
			{ "9", "asaa", "daap.songalbumartist" },
			{ "5", "aeGD", "com.apple.itunes.gapless-enc-dr" },
			{ "7", "aeGU", "com.apple.itunes.gapless-dur" },
			{ "7", "aeGR", "com.apple.itunes.gapless-resy" },
			{ "5", "aeGE", "com.apple.itunes.gapless-enc-del" },
			{ "1", "asgp", "daap.songgapless" },
			{ "1", "aePS", "com.apple.itunes.special-playlist" },
			{ "3", "ased", "daap.songextradata" },
			{ "10", "asdr", "daap.songdatereleased" },
			{ "10", "asdp", "daap.songdatepurchased" },
			{ "1", "ashp", "daap.songhasbeenplayed" },
			{ "9", "assn", "daap.sortname" },
			{ "9", "assa", "daap.sortartist" },
			{ "9", "assl", "daap.sortalbumartist" },
			{ "9", "assu", "daap.sortalbum" },
			{ "9", "assc", "daap.sortcomposer" },
			{ "9", "asss", "daap.sortseriesname" },
			{ "1", "asbk", "daap.bookmarkable" },
			{ "5", "asbo", "daap.songbookmark" },
			{ "9", "aspu", "daap.songpodcasturl" },
			{ "9", "aeCR", "com.apple.itunes.content-rating" },
			{ "7", "asai", "daap.songalbumid" },
			{ "5", "aeSV", "com.apple.itunes.music-sharing-version" },
			{ "1", "\0\0\0\0", "com.apple.itunes.req-fplay" },
			{ "7", "Ssiz", "sync.songsize" },
			{ "1", "SMET", "sync.update" }
	};

	/**
	 * Combines two bytes big-endian; masking with 0xFF stops negative bytes from sign-extending,
	 * so {0x01, 0x02} gives 258.
	 */
	public static int readShort(byte data[], int offset) {
		return (int) ((data[offset + 0] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
	}

	/**
	 * Reads four bytes from offset as a big-endian int, for example 00 00 01 00 gives 256 and FF
	 * FF FF FF gives -1.
	 */
	public static int readInt(byte data[], int offset) {
		int t = (data[offset] & 0xFF) << 24;
		t |= (data[offset + 1] & 0xFF) << 16;
		t |= (data[offset + 2] & 0xFF) << 8;
		t |= (data[offset + 3] & 0xFF);

		return (int) ((data[offset + 0] & 0xFF) << 24
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8
				| (data[offset + 3] & 0xFF));
	}

	/**
	 * Same as readInt at offset 0; the array needs at least four bytes.
	 */
	public static int readInt(byte data[]) {
		return (int) ((data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16
				| (data[2] & 0xFF) << 8 | (data[3] & 0xFF));
	}

	/**
	 * Each byte is cast to long before shifting, because an int shifted by 56 would wrap its shift
	 * distance and corrupt the result.
	 */
	public static long readLong(byte data[]) {
		return (long) (data[0] & 0xFF) << 56 | (long) (data[1] & 0xFF) << 48
				| (long) (data[2] & 0xFF) << 40 | (long) (data[3] & 0xFF) << 32
				| (long) (data[4] & 0xFF) << 24 | (long) (data[5] & 0xFF) << 16
				| (long) (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
	}

	/**
	 * Offset form of readLong; it reads data[offset] through data[offset + 7] with the most
	 * significant byte first.
	 */
	public static long readLong(byte data[], int offset) {
		return (long) (data[0 + offset] & 0xFF) << 56
				| (long) (data[1 + offset] & 0xFF) << 48
				| (long) (data[2 + offset] & 0xFF) << 40
				| (long) (data[3 + offset] & 0xFF) << 32
				| (long) (data[4 + offset] & 0xFF) << 24
				| (long) (data[5 + offset] & 0xFF) << 16
				| (long) (data[6 + offset] & 0xFF) << 8 | (data[7 + offset] & 0xFF);
	}

	/**
	 * Writes value big-endian into data[offset..offset+3] so that readInt(data, offset) reads it
	 * back.
	 */
	public static void writeInt(byte[] data, int value, int offset) {
		int temp = value;
		for (int i = offset; i < offset + 4; i++) {
			// The loop fills from offset+3 down to offset with successive low bytes; for 258 it
			// writes 2 at offset+3, then 1 at offset+2, then zeros.
			data[offset + 3 - (i - offset)] = (byte) (temp % 256);
			temp = temp / 256;
		}
	}

	/**
	 * Decodes len bytes starting at offset as UTF-8.
	 */
	public static String readString(byte data[], int offset, int len) {
		String result = "";
		try {
			result = new String(data, offset, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the decode fails, the error is logged and the empty-string initial value is
			// returned instead of throwing.
			log.error(e);
		}
		return result;
	}

	/**
	 * Packs a four-character tag into an int by reading its bytes big-endian, so "miid" becomes
	 * 0x6D696964. The bytes come from the platform default charset.
	 */
	public static final int tagToInt(String name) {
		byte[] bytes = name.getBytes(); 
		// A wrong length is only logged. With fewer than four bytes, the following readInt indexes
		// past the array and throws; extra bytes are ignored.
		if (bytes.length != 4)
			log.error("bad tag at tagToInt.");
		int value = readInt(bytes);
		return value;
	}

	/**
	 * Reverse lookup from dotted name to tag, such as "dmap.itemid" to "miid".
	 */
	public static String getIdForName(String name) {
		String id = null;
		// The id == null condition ends the scan at the first matching row.
		for (int i = 0; i < objects.length && id == null; i++) {
			String nameb = objects[i][2];
			String tag = objects[i][1];
			if (name.equals(nameb))
				id = tag;
		}
		// A name that is not in the table gives null after a logged warning, so callers must
		// handle null.
		if (id == null)
			log.error("WARNING: id not matched for: " + name);
		return id;
	}

	/**
	 * Returns the dotted name of the first row whose tag equals id.
	 */
	public static String getNameForID(String id) {
		for (int i = 0; i < objects.length; i++) {
			String nameb = objects[i][2];
			String tag = objects[i][1];
			if (tag.equals(id))
				return nameb;
		}
		// Unknown ids are logged only when they are not four characters long, since a well-formed
		// but unlisted tag is expected to occur.
		if (id.length() != 4)
			log.error("ERROR: getNameForID not matched for: " + id + ":"
					+ id.length());
		// Unknown ids come back bracketed, for example "[abcd]", so callers always receive a
		// printable string.
		return "[" + id + "]";
	}

	/**
	 * Wraps the whole matching row in a new ContentCode, so the caller gets type, tag and name
	 * together.
	 */
	static public ContentCode getContentTypeByID(String id) {
		for (int i = 0; i < objects.length; i++) {
			String tag = objects[i][1];
			if (tag.equals(id))
				return new ContentCode(objects[i]);
		}
		// A null result means the tag has no row in the table.
		return null;
	}

	/**
	 * Parses column 0 of the first matching row; for "mstt" it returns 5.
	 */
	public static int getTypeForID(String id) {
		for (int i = 0; i < objects.length; i++) {
			String tag = objects[i][1];
			String type = objects[i][0];
			if (tag.equals(id))
				return Integer.parseInt(type);
		}
		// The value -1 marks an unknown tag, which checkTag relies on.
		return -1;
	}

	/**
	 * Looks up the type of id and logs a warning when the tag is not in the table; the byte array
	 * v is not examined.
	 */
	public static int checkTag(String id, byte[] v) {
		String err = null;
		int typ = getTypeForID(id);
		switch (typ) {
		case -1:
			err = "unknown type";
			break;
		default:
			break;
		}
		if (err != null) {
			log.error("WARNING: checkTag err " + err + " for: " + id);
		}
		return -1;

	}

	/**
	 * Reads len bytes of input fully into memory, which consumes that part of the stream, then
	 * passes them to Inspect.inspectTag with the header.
	 */
	public static ByteArrayInputStream inspectDAAP(InputStream input,
			String header, long len) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		FileShop.copy(input, buffer, len);

		// Inspection runs on its own copy of the bytes before the caller reads them.
		Inspect.inspectTag(header, buffer.toByteArray());

		// Because toByteArray returns a fresh copy, the returned stream starts at position zero
		// and is independent of the array given to inspectTag.
		ByteArrayInputStream copy = new ByteArrayInputStream(
				buffer.toByteArray()); 
		return copy;
	}

}
