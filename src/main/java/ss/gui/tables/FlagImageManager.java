/*
 * Turns a track's state into a compact flags string and into 10-pixel flag icons for table cells.
 * The constructor fills flagList once, in display order, and publishes itself through the static
 * instance. trackFlags writes the track format, a colon, then the ch of each FlagImage whose test
 * passes, and that string is the key for everything else. createFlagsArray maps the string back to
 * FlagImage entries led by a file-type image, buildImage or drawFlags lays them out left to right,
 * and flagText turns the string into readable text. Arrays and combined images are cached by flags
 * string in static maps shared by all instances.
 */
package ss.gui.tables;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.util.shop.PaintShop;

public class FlagImageManager {
	
	/**
	 * Built by the constructor from flagImages; its order sets the order of characters in
	 * trackFlags and of images in every layout.
	 */
	FlagImage[] flagList;
	/**
	 * Horizontal gap in pixels placed between flag images when they are laid side by side.
	 */
	final static int hmargin = 1;
	
	private ArrayList<FlagImage> flagImages = new ArrayList<FlagImage>();

	protected void add(FlagImage fi) {
		flagImages.add(fi);
	}
	
	/** Singleton */
	public static FlagImageManager instance = null;

	/** Create the list of images */
	public FlagImageManager() {
		// Entries are tested and drawn in the order they are added here, so reordering these calls
		// changes the flags strings and therefore the cache keys.
		for (int x=0; x<5; x++) {
			add(new FlagImage(x));
		}
		add(new FlagImage("Not Found", "flags10/notondisk.png", TrackFlag.kNotFound));
		add(new FlagImage("Missing Tags", "flags10/missing.gif", TrackFlag.kMissingTags));
		// Computed flags take a TrackTest instead of a TrackFlag; this one and the next split the
		// copy-in-progress flag by whether the track is local or remote.
		add(new FlagImage("To Put","flags10/putqueue.png", new TrackTest() {
			public boolean test(Track t) {
				if ( t.getFlag(TrackFlag.kCopyInProgress) && t.isLocal()) return true;
				return false; 
			}}));
		add(new FlagImage("To Get", "flags10/getqueue.png", new TrackTest() {
			public boolean test(Track t) {
				if (t.getFlag(TrackFlag.kCopyInProgress) && t.isRemote()) return true;
				return false; 
			}}));
		add(new FlagImage("File Duplicate", "flags10/filedup.png", TrackFlag.kFileDuplicate));
		add(new FlagImage("Marked", "flags10/marked.png", TrackFlag.kMarked));
		add(new FlagImage("Possible Duplicate (in same library)",  "flags10/posdupsame.png", TrackFlag.kPossibleDuplicateSameSource));
		add(new FlagImage("Possible Duplicate (in other library)", "flags10/posdupdif.png", TrackFlag.kPossibleDuplicateDifferentSource));
		add(new FlagImage(TrackFlag.kFormatDuplicate.name(), "flags10/formatduplicate.png", TrackFlag.kFormatDuplicate));
		add(new FlagImage("No Track Number", "flags10/notrack.png", new TrackTest() {
			public boolean test(Track t) {
				return t.noTrackNum(); }}));
		add(new FlagImage("Compilation", "flags10/compilation.png", new TrackTest() {
			public boolean test(Track t) {
				return t.isCompilation(); }}));
		
		add(new FlagImage("Incomplete Album", "flags10/incomplete.png", new TrackTest() {
			public boolean test(Track t) {
				return t.isIncomplete(); }}));
		add(new FlagImage("Corrupt File", "flags10/notondisk.png", TrackFlag.kCorruptFile));
		add(new FlagImage("Outside Library", "flags10/outsidelib.png", TrackFlag.kOutsideLibrary));
		add(new FlagImage("Not in iTunes", "flags10/notinitunes.png", TrackFlag.kNotInITunes));
		add(new FlagImage("Meta Mismatch", "flags10/mismatch.gif", TrackFlag.kMetaDataMismatch));
		add(new FlagImage("Unable to Sync", "flags10/unabletosync.png", TrackFlag.kUnableToSync));
		add(new FlagImage("File Path Not Safe", "flags10/badfilepath.png", TrackFlag.kIncompatibleFilePath));
		add(new FlagImage("Copy Skipped", "flags10/copyskipped.png", TrackFlag.kCopySkipped));
		add(new FlagImage("Copy Error", "flags10/puterr.png", TrackFlag.kCopyError));
		add(new FlagImage("Has Artwork", "flags10/hasart.png", TrackFlag.kHasArtwork));
		add(new FlagImage("Purchased", "flags10/purchased.png", TrackFlag.kPurchased));
		add(new FlagImage("Cloud", "flags10/cloud.png", TrackFlag.kOnCloud));
		add(new FlagImage("Unchecked", "flags10/disabled.png", TrackFlag.kUnchecked));
		add(new FlagImage("Newly uploaded", "flags10/newitems.png", TrackFlag.kNewUpload));
		// Copying into a fixed array and clearing the working list leaves flagList as the only
		// record; instance is set last so getFlagText only sees a fully built manager.
		flagList = new FlagImage[flagImages.size()];
		flagImages.toArray(flagList);
		flagImages.clear();
		instance = this;
	}

	/**
	 * Both caches are static and keyed by the full flags string, so identical strings from
	 * different tracks share one image or array; nothing here removes entries.
	 */
	static HashMap<String,Image> flagImageCache = new HashMap<String, Image>();
	static HashMap<String,FlagImage[]> flagArrayCache = new HashMap<String, FlagImage[]>();

	/** Combine the given flag images side by side into a single image. */
	public Image buildImage(FlagImage[] array) {
		int count = 0;
		int width = 0;
		int height = 0;
		int depth = 0;
		int alpha = 0;
		// An empty array yields no image, and a single entry returns that entry's own image rather
		// than a new one, so disposing the result would dispose the shared flag image.
		if (array.length == 0) return null;
		if (array.length == 1) return array[0].image;
		// measure the image size
		for (FlagImage f : array) {
			if (f != null && f.image != null) {
				Image img = f.image;
				count++;
				// Margins go only between images: two 10-pixel flags measure 10 + 1 + 10 = 21
				// pixels wide, and the height is that of the tallest image.
				if (width > 0) width+=hmargin;
				Rectangle bounds = img.getBounds();
				width += bounds.width;
				if (bounds.height > height) {
					height = bounds.height;
				}
				ImageData d = img.getImageData();
				if (d.depth > depth) depth = d.depth;
				// The alpha used for drawing is that of the last non-null image measured.
				alpha = d.alpha;
			}
		}
		// An array with nothing drawable, such as all nulls, gives no image.
		if (width == 0) return null;
		count = 0;
		
		Image out = new Image(Display.getCurrent(), width, height);
		GC gc = new GC(out);
		gc.setAlpha(alpha);
		int w = 0;
		for (int x=0; x<array.length;x++) {
			if (array[x] != null && array[x].image != null) {
				gc.drawImage(array[x].image, w, 0);
				w += array[x].image.getBounds().width;
				w += hmargin;
				count++;
			}
		}
		gc.dispose();
		return out;
	}

	/**
	 * Per-instance cache of file-type images keyed by extension, filled lazily on first lookup.
	 */
	private HashMap<String,FlagImage> extensionHash = new HashMap<String,FlagImage>();
	
	public FlagImage getExtensionFlagImage(String ext) {
		FlagImage fi = extensionHash.get(ext);
		if (fi == null) {
			fi = new FlagImage(MediaKind.get(ext));
			extensionHash.put(ext,fi);
		}
		return fi;
	}
	
	/** Create a list of images from the text string.
	 * The first entry is the file type image.
	 * */
	public FlagImage[] createFlagsArray(String inStr) {
		// first chunk is always the file extension
		int colon = inStr.indexOf(":");
		String ext = inStr.substring(0,colon);
		// The flag part keeps the colon, so for "mp3:xy" ext is "mp3", f is ":xy" and the array
		// gets four slots; slots left unfilled stay null, which buildImage and drawFlags skip.
		String f = inStr.substring(colon);
		// one slot per character plus one for the extension image
		int flags = f.length() + 1;
		FlagImage[] array = new FlagImage[flags];
		int count=0;
		array[count++] = this.getExtensionFlagImage(ext);
		if (f.length() > 0) {
			// Walks flagList rather than the string, so images come out in flagList order whatever
			// the character order, and each FlagImage is added at most once.
			for (FlagImage ii : flagList) {
				String find = ii.ch;
				if (f.indexOf(find) != -1) {
					Image im = ii.image;
					if ( im != null) {
						// validate the image
						Rectangle b = im.getBounds();
						// Images that are not 10 by 10 are reported but still used.
						if (b.width != 10 || b.height != 10) {
							System.err.println("Not expected: " + b + " " + ii);
						}
						array[count++] = ii;
					} else {
						// An entry whose image did not load is logged and left out of the array.
						System.out.println("Flag image not found:" + ii.imageName);
					}
				}
			}
		}
		return array;
	}
	/** Build the combined flags image for a flags string - may be null */
	public Image createFlagsImage(String f) {
		int len = f.length();
		Image i = null;
		if (len > 0) {
			FlagImage[] array = createFlagsArray(f);
			i = buildImage(array);
			if (i == null) {
				System.out.println(f + "=null");
				createFlagsArray(f);
			}
		}
		return i;
	}
	/** Get the image for the track - may be null*/ 
	public Image flagsImage(Track track, boolean extended) {
		Image img = null;
		String f = trackFlags(track, extended);
		// trackFlags always writes the format and a colon, so this check passes for every track; a
		// newly built image is cached and registered with PaintShop under the same string.
		if (f.length() > 0) {
			// check for existing
			img = flagImageCache.get(f);
			if (img == null) {			
				img = createFlagsImage(f);
				flagImageCache.put(f, img);
				PaintShop.registerResource(f,img);
			}
		}
		return img;
	}
	/** Get the descriptive text of the track's flags */ 
	public String flagText(Track track, boolean extended) {
		String out = "";
		String f = trackFlags(track, extended);
		if (f.length() > 0) {
			int ch = f.indexOf(":");
			if (ch != -1) {
				// The format before the colon starts the text, so format mp3 with matching flag
				// texts A and B gives "mp3, A, B"; flags with empty text are left out.
				out = f.substring(0, ch);
				f = f.substring(ch + 1);
			}
			for (int x = 0; x < flagList.length; x++) {
				if (f.indexOf(flagList[x].ch) != -1) {
					if ( flagList[x].text.length() > 0) {
						if ( out.length() > 0) {
							out += ", ";
						}
						out += flagList[x].text;
					}
				}
			}
		}
		return out;
	}
	
	/** Get the cached flag images for a flags string */
	public FlagImage[] flagsImageArray(String f) {
		// Like createFlagsArray but memoized in the static flagArrayCache; an empty string gets a
		// fresh empty array that is not cached.
		FlagImage[] array = null;

		if (f.length() > 0) {
			// check for existing
			array = flagArrayCache.get(f);
			if (array == null) {			
				array = createFlagsArray(f);
				flagArrayCache.put(f, array);
			}
		} else {
			array = new FlagImage[0];
		}
		return array;
	}
	
	/** Get the flag images for the track, cached on the track data */ 
	public FlagImage[] flagsImageArray(TrackData td, boolean extended) {
		// Once an array is stored on the TrackData it is returned as is, so later changes to the
		// track's flags do not show until td.flagImages is reset to null.
		FlagImage[] array = td.flagImages;
		
		if (array != null) {
			return array;
		}
		String f = trackFlags(td.track, extended);
		if (f.length() > 0) {
			// check for existing
			array = flagArrayCache.get(f);
			if (array == null) {			
				array = createFlagsArray(f);
				flagArrayCache.put(f, array);
			}
			// flagCache records the string the stored array was built from.
			td.flagCache = f;
			td.flagImages = array;
		} else {
			array = new FlagImage[0];
		}
		return array;
	}
	
	/** draw the flags directly into the TableItem */
	public void drawFlags(FlagImage[] array, GC gc, int xx, int yy) {
		if (array != null) {
			// Uses the same left-to-right spacing as buildImage but draws straight into the
			// caller's GC without building an intermediate image.
			int xpos = xx;
			for (int x=0; x<array.length;x++) {
				if (array[x] != null && array[x].image != null) {
					gc.drawImage(array[x].image, xpos, yy);
					xpos += array[x].image.getBounds().width;
					xpos += FlagImageManager.hmargin;
				}
			}
		}
	}
	
	public String trackFlags(Track track, boolean extended) {
		StringBuffer out = new StringBuffer();
		out.append(track.getFormat() + ":");
		for (FlagImage f : flagList) {
			// Flags not marked extended are always tested; extended ones are tested only when
			// extended is true.
			if (extended == true || f.extended != true) {
				if (f.test(track) ) {
					out.append(f.ch);
				}
			}
		}
		return out.toString();
	}
	
	// --- STATIC METHODS ----
	public static String getFlagText(Track tr, boolean extended) {
		// Before any FlagImageManager has been constructed there is no instance, and the text is
		// empty.
		if (instance == null) return "";
		return instance.flagText(tr, extended);
	}
	public static Image getFileImage(MediaKind kind) {
		String image = MediaKind.getFileImagePath(kind);
		return PaintShop.getImage(image);
	}
	// ---------------------------------
	
	interface TrackTest {
		/**
		 * Returns true when the flag should be shown for the track.
		 */
		public boolean test(Track track);
	}

}
