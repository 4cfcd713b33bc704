/*
 * Describes a media library folder by its Kind and a set of media kinds. At construction it
 * canonicalizes the folder path and builds a bracketed type label in typ. Instances are ordered
 * and compared by Kind, then by path. writeSelf and readSelf share one binary layout: the path
 * alone, or in extended mode a block framed by vers holding the kinds, main flag, nickname,
 * extras, kind name and reserved fields. readSelf must read these fields in exactly the order
 * writeSelf writes them.
 */
package ss.sources;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import ss.platform.Platform;
import ss.tracks.MediaKind;
import ss.util.log.DebugLog;

/**
 * A media folder on a filesystem, holding files of a given kind.
 */
public class MediaDirectory implements Comparable<MediaDirectory> {

	public final File dir;
	final HashSet<MediaKind> kinds = new HashSet<MediaKind>();
	/**
	 * The constructor calls sort(), which always overwrites this default.
	 */
	String typ = "Main Library";
	public final String path;
	private String nickName="";
	private String extras="";

	boolean readOnly = false;
	public final Kind kind;

	/**
	 * Extended records carry this value at both the start and the end; readSelf throws if either
	 * copy differs.
	 */
	static final int vers = 100;
	
	public static enum Kind {
		Main, Music, Video, Flac, AudioBooks, TVShows;
		
		public String displayName() {
			switch (this) {
			case AudioBooks:
				return "Audio Books";
			case TVShows:
				return "TV Shows";
			default:
				return name();
			}
		}
	}
	
	public MediaDirectory(Kind k, File d) {
		this(k, d.getAbsolutePath(), (String[]) null, null);
	}
	
	public MediaDirectory(Kind k, String dir) {
		this(k, dir, (String[]) null, null);
	}
	
	public MediaDirectory(String dir, Kind k) {
		this(k, dir, (String[]) null, null);
	}

	public MediaDirectory(Kind k, String dir, String[] extensions) {
		this(k, dir, extensions, null);
	}

	public MediaDirectory(Kind k, String dir, Collection<MediaKind> kinds) {
		this(k, dir, null, kinds);
	}
	
	/**
	 * With neither extensions nor kinds given, the media kinds come from Kind: Music gets audio
	 * kinds, Video gets video kinds, Flac gets only ".flac", and Main, AudioBooks and TVShows get
	 * an empty set. Extensions that MediaKind.get cannot resolve are skipped.
	 */
	private MediaDirectory(Kind kind, String dir, String extensions[], Collection<MediaKind> kinds1) {
		this.kind = kind;
		
		if (extensions==null && kinds1==null) {
			switch (kind) {
			case Music: {
				this.kinds.addAll(MediaKind.getAudioKinds());
				break;
			}
			case Video: {
				this.kinds.addAll(MediaKind.getVideoKinds());
				break;
			}
			case Flac:
				this.kinds.add(MediaKind.get(".flac"));
			}
		} else {
			if (extensions!=null) {
				for (String e : extensions) {
					MediaKind k = MediaKind.get(e);
					// should identify a type, except on Linux
					if (!Platform.isLinux())
						assert(k!=null);
					if (k!=null)
						this.kinds.add(k);
				}
			} else {
				kinds.addAll(kinds1);
			}
			assert(kinds.size()>0);
		}
		
		// This call runs while nickName is still empty, so typ is either the format list or
		// "{Main}".
		sort();
		// One trailing separator is trimmed unless the path is a bare root: "/music/" becomes
		// "/music", while "/" and "C:/" are kept.
		if (dir.endsWith("/") && dir.length()>1 && !dir.endsWith(":/"))
			dir = dir.substring(0, dir.length()-1);
		if (dir.endsWith("\\") && dir.length()>1 && !dir.endsWith(":\\"))
			dir = dir.substring(0, dir.length()-1);
		
		File d;
		String p;
		// Canonical resolution lets two spellings of the same folder compare equal. On IOException
		// the path falls back to the absolute, unresolved form.
		try {
			d = new File(dir).getCanonicalFile();
			p = d.getCanonicalPath();
		} catch (IOException e) {
			d = new File(dir);
			p = d.getAbsolutePath();
		}		
		this.path = p;
		this.dir = d;	
	}
	
	public ArrayList<MediaKind> getSortedKinds() {
		ArrayList<MediaKind> sortedKinds = new ArrayList<MediaKind>();
		sortedKinds.addAll(kinds);
		Collections.sort(sortedKinds);
		return sortedKinds;
	}
	
	/**
	 * Overloads rather than overrides Object.equals; returns true when compareTo gives 0, that is,
	 * same Kind and same canonical path.
	 */
	public boolean equals(MediaDirectory that) {
		if (this.compareTo(that)==0)
			return true;
		return false;
	}
	
	/**
	 * Joins the formats in sorted order with ", ". An empty kind set yields "".
	 */
	public String getTypesAsString() {
		String out = "";
		assert(kinds!=null);
		for (MediaKind k : getSortedKinds()) {
			if (out.length()>0)
				out += ", ";
			out += k.getFormat();	
		}
		return out;		
	}
	
	// Builds the type label from the kinds, the main flag or the nickname.
	private void sort() {		
		String out = "";
		assert(kinds!=null);
		for (MediaKind k : getSortedKinds()) {
			if (out.length()>0)
				out += ", ";
			out += k.getFormat();	
		}
		// The nickname takes precedence over the main flag, which takes precedence over the format
		// list; a Main folder nicknamed "Home" gets "{Home}".
		if (isMainLibrary())
			out = "Main";
		if (nickName.length()>0)
			out = nickName;
		typ = "{" + out + "}";
	}

	
	public String getDirectoryPath() {
		return this.path;
	}
	public String toString() {
		String out = path;
		if (isMainLibrary())
			out+= " {Main} ";
		return out;
	}
	
	public File getDir() {
		return dir;
	}
	
	public boolean required() {
		return isMainLibrary();
	}

	public boolean has() {
		return dir.isDirectory();
	}

	public static String checkOverlap(Collection<MediaDirectory> plist, Collection<MediaDirectory> nlist) {
		String out = "";
		return out;
	}

	/**
	 * Returns true if the folder already exists, otherwise the result of mkdirs, which is false
	 * when creation fails.
	 */
	public boolean makeDirs() {
		if (!has())
			return dir.mkdirs();
		return true;
	}

	public String getExtra() {
		return this.extras;
	}
	
	public void setExtra(String s) {
		this.extras=s;
	}

	public String getType() {
		return typ;
	}

	public String inspect() {
		String out = toString() + " " + typ + " " + kind.displayName() + " " + has();
		return out;
	}
	
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * With extended false only the path is written, so the reader must pass the same flag.
	 */
	public void writeSelf(ObjectOutputStream fos, boolean extended) throws IOException {
		fos.writeUTF(getDirectoryPath());

		if (extended) {
			fos.writeInt(MediaDirectory.vers);
			// The count comes before the names so readSelf knows how many strings to read.
			fos.writeInt(kinds.size());
			for (MediaKind k : kinds) {
				fos.writeUTF(k.getFormat());	
			}
			fos.writeBoolean(isMainLibrary());
			fos.writeUTF(getNickName());
			fos.writeUTF(getExtra());
			fos.writeUTF(kind.name());
			
			// reserved fields
			fos.writeBoolean(false);
			fos.writeBoolean(false);
			fos.writeInt(0);
			fos.writeInt(0);
			fos.writeUTF("");
			fos.writeUTF("");
			
			fos.writeInt(vers);
		}
	}
	
	/**
	 * In non-extended mode the result has Kind Main and null kinds, so the constructor's defaults
	 * apply, giving an empty kind set.
	 */
	public static MediaDirectory readSelf(ObjectInputStream fis, boolean extended) throws IOException {
		String directoryPath = fis.readUTF();
		String nick = "", extras="";
		boolean main = true;
		Collection<MediaKind> kinds = null;
		Kind kind = Kind.Main;
		if (extended) {
			int v = fis.readInt();
			if (v!=vers)
				throw new IOException("File format out of date....");
			int nk = fis.readInt();
			// When the count is zero the list stays null, which lets the constructor fall back to
			// the Kind defaults.
			if (nk>0)
				kinds = new ArrayList<MediaKind>();
			for (int z=0; z<nk; z++) {
				MediaKind mk = MediaKind.get(fis.readUTF());
				if (mk!=null)
					kinds.add(mk);
			}
			main = fis.readBoolean();
			nick = fis.readUTF();
			extras = fis.readUTF();
			try {
				// valueOf throws on an unknown name; the error is logged and kind stays Main.
				kind = Kind.valueOf(fis.readUTF());
			} catch (Throwable th) {
				DebugLog.report(th);
			}
			// reserved fields
			fis.readBoolean();
			fis.readBoolean();
			fis.readInt();
			fis.readInt();
			fis.readUTF();
			fis.readUTF();
			
			v = fis.readInt();
			if (v!=vers) {
				assert(v==vers);
				throw new IOException("Bad file format!");
			}
		}
		
		MediaDirectory md = new MediaDirectory(kind, directoryPath, kinds);
		md.setNickName(nick);
		md.setExtra(extras);
		// Runs again so that a nickname read from the stream replaces the label built in the
		// constructor.
		md.sort();
		return md;
	}

	@Override
	public int compareTo(MediaDirectory that) {
		if (that==null)
			return -1;
		int c = this.kind.compareTo(that.kind);
		if (c == 0)
			c = this.path.compareTo(that.path);
		return c;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isMainLibrary() {
		if (kind==Kind.Main)
			return true;
		return false;
	}

}
