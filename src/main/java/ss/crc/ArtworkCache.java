/*
 * Keeps, for one track source, an in-memory map from each track to its array of artwork cache
 * entries, and hands image files to an ArtworkImageCache stored in the same directory. load reads
 * the index file through readSelf, which resolves each stored path to a Track of this source.
 * getEntries, update and clear(Track) read and change the map, and changes set needSave.
 * processTrack extracts a track's artwork, builds one entry per image and replaces the track's
 * set; quickCheckArtCache runs it for local tracks whose cached count disagrees with the track.
 * periodic saves and empties the map after three idle minutes, and readFiles and writeFiles move
 * artwork files over a versioned stream.
 */
package ss.crc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.CRC32;

import org.apache.commons.httpclient.NameValuePair;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import ss.artwork.ArtworkITC;
import ss.artwork.ArtworkImageCache;
import ss.gui.SWTAsync;
import ss.gui.controls.MessageBoxFactory;
import ss.net.Connection;
import ss.net.ConnectionFactory;
import ss.platform.IProgress;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Album;
import ss.tracks.Artist;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.util.Base64;
import ss.util.EventTimer;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class ArtworkCache implements SuperSyncConstants {
	/**
	 * Format version written first in both the index file and the artwork file stream; readSelf
	 * and readFiles reject any other value.
	 */
	@SuppressWarnings("unused")
	public static final int kArtFileVersion = 4;
	
	/**
	 * Set by update and clear(Track) when the map changes; periodic saves only while it is set,
	 * and load resets it.
	 */
	boolean needSave=false;
	static final transient int kChunk = 100*1024;
	
	@Override
	public void finalize() {
		
	}
	
	volatile boolean quit = false;		
	/**
	 * Set by clear once the map is emptied; while it is set, periodic skips its idle check, and
	 * load resets it at the end.
	 */
	volatile boolean needLoad = false;
	/**
	 * Header value taken from the index file by readSelf.
	 */
	long lastRescan=0;
	/**
	 * Time of the last load or getEntries call; periodic measures idle time from it.
	 */
	long lastAccess = 0;

	/**
	 * Every track passed to getEntries must carry this source id; readSelf also uses it to resolve
	 * stored paths to tracks.
	 */
	final int src;
	/**
	 * Tracks without artwork have no key here; getEntries turns a missing key into the shared
	 * empty array.
	 */
	HashMap<Track,ArtworkCacheEntry[]> hash = new HashMap<Track, ArtworkCacheEntry[]>();	

	File indexFile;
	File refIndex;
		
	/**
	 * The index lives at dir/artwork_entries, beside the image cache in the same directory.
	 */
	public ArtworkCache(int src,File dir) {
		this.src = src;		
		indexFile = new File(dir,"artwork_entries");		
		images = new ArtworkImageCache(dir);
		
	}

	/**
	 * Leaves indexFile and images null, so only the map methods such as getEntries, update and
	 * clear(Track) fit an instance built this way.
	 */
	public ArtworkCache(int src) {
		this.src = src;
		indexFile = null;
	}
	
	/**
	 * Empties the map and counters and sets needLoad, so periodic stops its idle check until load
	 * runs again.
	 */
	public synchronized void clear() {
		hash.clear();
		clearStats();
		needLoad = true;		
	}
	
	public int count() {return hash.size();}
		
	
	/**
	 * The image cache loads first, then readSelf parses the index if the file exists. Any failure
	 * is logged and the map is emptied rather than left half-filled. needSave ends false because
	 * memory now matches disk.
	 */
	public void load() {
		needLoad = false;
		int skip = 0;
		int items = 0;
		clear();		
		FileInputStream fis = null;
		EventTimer evt = new EventTimer();
		lastAccess = System.currentTimeMillis();
		try {
			images.load();
			if(indexFile.exists()) {
				clear();
				fis = new FileInputStream(indexFile);
				DataInputStream ois = new DataInputStream(fis);
				items = readSelf(ois);				
			}			
		} catch(Throwable t) {
			t.printStackTrace();
			DebugLog.report(t,"Error opening " + indexFile.getAbsolutePath() + " read " + hash.size() + " of " + items);
			clear();
			
		}
		// The stream is closed here, after both the success and the failure path.
		if(fis!=null) {try {fis.close();} catch (IOException e) {}}										
		DebugLog.println(evt.reportString("loaded crc cache " + count() + " entries. skipped " + skip));					
		needSave = false;
		needLoad = false;
	}
		
	
	/**
	 * Layout: int version, boolean useID, rescan time, four ignored longs, the marker "data", an
	 * item count, then per item a path (UTF), an entry count and that many entries, ending with
	 * "eof". Items whose path matches no track of this source, or that have no entries, are still
	 * read in full so the stream stays aligned, but they are not stored.
	 */
	public int readSelf(DataInputStream ois) throws Exception {
			int vers = ois.readInt();
			if(vers != kArtFileVersion) {
				throw new Exception("Incompatible file version:" + vers + " not current value of " + kArtFileVersion);
			}
			// With useID set, the key is an int that is read and discarded, so the track stays
			// null and such items never reach the map.
			boolean useID = ois.readBoolean();
			lastRescan = ois.readLong();
			ois.readLong();
			ois.readLong();
			ois.readLong();
			ois.readLong();
			String data = ois.readUTF();
			if(!"data".equals(data)) {
				throw new Exception("marker not found");
			}
			int items = ois.readInt();
			hash.clear();
			for(int x=0;x<items;x++) {
				Track track = null;
				if(useID) {
					assert false;
					ois.readInt();						
				} else {
					String u = ois.readUTF();
					File key = new File(u);
					track = TrackManager.instance.findByFile(src,key);					
				}					
				int entryCount = ois.readInt();
				// Bounds a corrupt count before allocating; for example, a count of 11 aborts the
				// whole read, and load then clears the map.
				if(entryCount < 0 || entryCount > 10) {
					throw new Exception("Invalid data in art cache file.");
				}
				ArtworkCacheEntry value[] = new ArtworkCacheEntry[entryCount];
				for(int i=0;i<value.length;i++)  {
					value[i] = new ArtworkCacheEntry();
					value[i].readSelf(ois);
				}
				if(track != null && value.length>0) {					
					// The track records how many cached images it has.
					track.setArtworkCacheCount(value.length);
					hash.put(track,value);
				}
			}									
			String eof = ois.readUTF();
			if(!eof.equals("eof")) {
				throw new Exception("EOF marker not found");
			}
			// artcount is the item count from the file, including items that were dropped.
			artcount = items;
			return items;		
	}
	
	public void writeSelf(DataOutputStream oos,boolean useInt) throws IOException {
			throw new IOException("feature disabled");
	}
	
	/**
	 * Saves the image cache first, then recreates indexFile from scratch and fills it through
	 * writeSelf; needSave is reset only if writeSelf returns.
	 */
	public void save() throws IOException {		
		images.save();
		EventTimer evt = new EventTimer();		
		if(indexFile.exists()) indexFile.delete();		
		FileOutputStream fos = new FileOutputStream(indexFile);
		DataOutputStream oos = new DataOutputStream(fos);
		writeSelf(oos,false);
		fos.close();
		needSave = false;
		DebugLog.println(evt.reportString("saved artwork cache of " + count() + " entries."));		
	}
		
	/**
	 * Shared zero-length result, so getEntries never returns null.
	 */
	static final ArtworkCacheEntry nullSet[] = new ArtworkCacheEntry[0];
	
	/**
	 * Throws IllegalStateException for a track of another source and refreshes lastAccess, so
	 * periodic postpones unloading.
	 */
	public final synchronized ArtworkCacheEntry[] getEntries(Track t) {
		if(t.getSource()!=src) 
			throw new IllegalStateException();
		lastAccess = System.currentTimeMillis();
		ArtworkCacheEntry result[] = hash.get(t);
		if(result==null) result = nullSet;
		return result;
	}
	
	public ArtworkCacheEntry getFirstEntry(Track t) {
		ArtworkCacheEntry r[] = getEntries(t);
		if(r.length>0) return r[0];
		return null;
	}
		
	/**
	 * Meant to be called repeatedly. Once 180000 ms (three minutes) pass with no load or
	 * getEntries, it saves pending changes and empties the map. clear then sets needLoad, so later
	 * calls do nothing until load runs.
	 */
	public void periodic() {
		if(!needLoad) {
			long delta = System.currentTimeMillis()-lastAccess;
			if(delta > 180000) {
				if(needSave) {
					try {
						save();
					} catch (IOException ioe) {
						DebugLog.report(ioe);
					}
				}
				clear();
			}
		}			
	}
	
	int todoCount=0;
	
	public void scan(IProgress d) {
			
	}
	
	/**
	 * While this is true, uploadOne returns at once.
	 */
	static boolean artUploadsOffline = true;
	/**
	 * Two-step exchange: a "query" post carries the entry's metadata and an empty image field.
	 * Only when that reply contains OK is the same form posted again as "upload", with the Base64
	 * image bytes in slot 8. A status of 300 or above on the query is only logged.
	 */
	public void uploadOne(ArtworkCacheEntry entry,Track track) throws IOException {
		if(artUploadsOffline) return;
		Connection con = ConnectionFactory.newConnection("artwork-server.example", 80);						
		NameValuePair[] data = new NameValuePair[9];
		data[0] = new NameValuePair("cmd","query");
		data[1] = new NameValuePair("width",entry.getWidth() + "");
		data[2] = new NameValuePair("height", entry.getHeight() + "");
		data[3] = new NameValuePair("crc",entry.getCrc() + "");
		data[4] = new NameValuePair("artist",((Artist) track.artistItem).name);
		data[5] = new NameValuePair("album",((Album) track.albumItem).name);
		data[6] = new NameValuePair("mime",entry.getKind() + "");
		data[7] = new NameValuePair("length",entry.getSize() + "");
		data[8] = new NameValuePair("image","");
		con.doPost("/putart.php", data);
		// read the reply
		InputStream stream = con.getInputStream();
		String reply = FileShop.getContent(stream);
		if(con.getStatusCode()>=300) {
			DebugLog.println("Upload one Received Error: " + con.getReasonLine() + " " + reply);
		} else {			
			if(reply.contains("OK")) {
				data[0] = new NameValuePair("cmd","upload");
				data[8] = new NameValuePair("image",Base64.encode(images.readFile(entry)).toString());
				con.doPost("/putart.php", data);		
				reply = FileShop.getContent(con.getInputStream());
				if(!reply.contains("OK")) {
					System.err.println("Upload:" + reply + " entry=" + entry);
				}
			}
		}
		
	}
		
	/**
	 * Compares element by element with ArtworkCacheEntry.equals, which looks at CRCs only; both
	 * arrays must be non-null.
	 */
	public static boolean equals(ArtworkCacheEntry a[],ArtworkCacheEntry b[]) {
		if(a.length != b.length)
			return false;
		for(int x=0;x<a.length;x++) {
			if(!a[x].equals(b[x]))
				return false;
		}
		return true;
	}
	
	/**
	 * Goes through getEntries, so the source check and the lastAccess refresh apply. The stored
	 * set is replaced only when length or CRC order differs, which also marks needSave. The return
	 * value tells whether anything changed.
	 */
	public boolean update(Track t,ArtworkCacheEntry entries[]) {
		ArtworkCacheEntry prev[] = getEntries(t);
		if(!equals(prev,entries)) {
			if(entries==null)
				hash.remove(t);
			else
				hash.put(t,entries);
			needSave = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Marks needSave only when the track actually had entries.
	 */
	public synchronized void clear(Track t) {		
		if(hash.remove(t)!=null)
			needSave = true;					
	}
	
	/**
	 * CRC32 over the whole buffer, with 0 mapped to 1 so the result is never zero; for example, an
	 * empty buffer has CRC 0 and returns 1.
	 */
	public synchronized long calc(byte buf[]) {
		CRC32 crc32 = new CRC32();
		crc32.update(buf);
		long crc = crc32.getValue();
		if(crc==0L) crc=1L;
		return crc;
	}		
	
	public static long calc(File f) throws Exception {
		return calc(f,null,null);
	}

	public static long calc(File f,byte buf[],ArtworkCache parent) throws Exception {
		return 0L;			
	}
	
	/**
	 * Loads the file as an SWT Image only to read its bounds, then disposes it. Any failure sets
	 * both dimensions to 0, which processTrack treats as an unreadable image.
	 */
	public static void determineImageSize(File f,ArtworkCacheEntry e) {		
			// need to determine image size
			Image img = null;
			try {
				img = new Image(Display.getCurrent(),f.getCanonicalPath());
				e.setHeight(img.getBounds().height);
				e.setWidth(img.getBounds().width);
				img.dispose();
			} catch (Throwable t) {
				e.setHeight(0);
				e.setWidth(0);
				System.err.println("Unable to read image file for " + e.toString() + " " + t.getMessage() + " file=" + f.getAbsolutePath());
			} 									
	}
	
	public String toString() {
		return "Art Cache: entries=" + hash.size();
	}
	
	/**
	 * Takes the dimensions from the caller and stamps the image file's own modification time.
	 */
	public static ArtworkCacheEntry createCacheEntry(File artworkImageFile,int w,int h) throws Exception {
		ArtworkCacheEntry e = new ArtworkCacheEntry();			
		e.setCrc(calc(artworkImageFile));
		e.setModified(artworkImageFile.lastModified());		
		e.setSize(artworkImageFile.length());
		e.setHeight(h);
		e.setWidth(w);
		return e;
	}

	/**
	 * Stamps the track's modification time instead of the image's. The kind is the first character
	 * after the last dot, so cover.jpg gives 'j'. The image is measured by handing
	 * determineImageSize to SWTAsync.block.
	 */
	public ArtworkCacheEntry createCacheEntry(long trackModDate,final File artworkImageFile) throws Exception {
		final ArtworkCacheEntry e = new ArtworkCacheEntry();
		e.setCrc(calc(artworkImageFile));
		e.setModified(trackModDate);	
		e.setSize(artworkImageFile.length());
		int wh = artworkImageFile.getName().lastIndexOf(".");
		e.setKind(artworkImageFile.getName().charAt(wh+1));
		SWTAsync.block(new SWTAsync("art_lookup") {
			public void task() {
				determineImageSize(artworkImageFile,e);										
			}			
		});
		return e;
	}

	
	/**
	 * For embedded images: the CRC comes from the image bytes and the dimensions from the image;
	 * size and kind are not set.
	 */
	private synchronized ArtworkCacheEntry createCacheEntry(long trackModDate,ArtworkITC image) throws Exception {
		ArtworkCacheEntry e = new ArtworkCacheEntry();
		e.setCrc(calc(image.getImageBytes()));
		e.setModified(trackModDate);
		e.setHeight(image.getHeight());
		e.setWidth(image.getWidth());
		return e;
	}
	
	
	/**
	 * Progress counters, reset by clearStats and raised by readSelf and processTrack.
	 */
	public int artcount=0;
	public int errors=0;
	public int cleared=0;
	public int processed=0;
	public int updates=0;
	ArtworkImageCache images;

	public void clearStats() {
		artcount=0;
		errors=0;
		cleared=0;
		processed=0;
		updates=0;
	}
	/**
	 * Extracts the track's artwork to files and builds an entry for each. Readable images go to
	 * the image cache, and new ones are passed to uploadOne. Each file is deleted once handled.
	 * The track's set is then replaced by the entries sorted by CRC, or removed when none were
	 * built. Returns false only when getArtwork throws.
	 */
	public boolean processTrack(Track track,IProgress d) throws InterruptedException {
		processed++;
		boolean noChangeExpected = false;
		File trackFile = track.getFileExists();
		long modified=0;
		// A missing track file leaves modified at 0.
		if(trackFile!=null)
			modified = trackFile.lastModified();
		d.worked(1);
		ArtworkCacheEntry[] cacheEntries = getEntries(track);
		if(cacheEntries.length>0) {
			// No change is expected when the first cached entry has the track file's time and the
			// cached count matches the track's artwork count.
			long m = cacheEntries[0].getModified();								
			if(m == modified && cacheEntries.length == track.getArtworkCount()) {
				noChangeExpected = true;
			}
		}
		ArtworkCacheEntry cachedEntry = null;
		ArrayList<ArtworkCacheEntry> list = new ArrayList<ArtworkCacheEntry>(track.getArtworkCount());
		File f[]=null;
		try {
			f = track.getArtwork();									
		} catch(Exception e) {
			errors++;
			d.println("Error " + e.toString() + " getting artwork: " + track); 
			return false;
		}
		
		int length = f.length;
		track.getArtworkCount();
		if(f.length>0 || cachedEntry!=null) {										 					 					
			for(int i=0;i<f.length;i++) {

				try {
					ArtworkCacheEntry entry = createCacheEntry(modified,f[i]);
					if(cachedEntry!=null && cachedEntry.getCrc() == entry.getCrc()) {
						// existing entry
						continue;
					}
					if(!noChangeExpected && cachedEntry!=null) {
						System.err.println("noChangeExpected failed");
					}
					list.add(entry);
					artcount++;
					// Width 0 means determineImageSize failed. Such an entry is still kept and
					// counted as an error, but it is not given to the image cache.
					if(entry.getWidth()==0) {
						d.setTaskAsync("Error getting track art " + track, "");
						DebugLog.println("Error reading track art file:" + track.mediumTitle() + " file: " +  f[i].getAbsolutePath());
						errors++;
					} else {						
						boolean newFile = images.addEntry(entry, f[i],track);
						if(newFile) 
							uploadOne(entry,track);
					}
					if(d.needUpdate()) {
						String sub = "Found " + artcount + " images... (" + entry.getWidth() + " x " + entry.getHeight() + ") " + track.getTitle();								  										
						d.setTaskAsync(null, sub);
					}
					
				} catch (InterruptedException ie) {
					throw ie;
				} catch(Exception e) {
					if(d.canceled()) {
						break;
					}
					e.printStackTrace();				
					errors++;
				} 
				// Removes the extracted file, including after a counted error.
				f[i].delete();
			} // end for each 											 											
			list.size();
			track.getArtworkCount();
			// Sorting by CRC gives a fixed order, so update's element-wise comparison does not
			// treat a reordering as a change.
			Collections.sort(list);
			ArtworkCacheEntry entries[] = new ArtworkCacheEntry[list.size()];
			list.toArray(entries);
			// When every image failed to produce an entry, the track is cleared as if it had no
			// artwork.
			if(entries.length>0) {
				if(update(track,entries)) {
					updates++;
				};
				ArtworkCacheEntry test[] = getEntries(track);
				if(test.length!=entries.length) {
					System.err.println("Unexpected test result: ");
				}
				return true;
			} else {
				cleared++;
				clear(track);
				return true;
			}							
		} else {
			cleared++;
			clear(track);
			return true;
		}										 					
	}
	
	/**
	 * Reads the writeFiles format: version, a count from 0 to 255, then per file an extension, a
	 * byte length and that many bytes. Each file is created under tmp, or the working directory
	 * when tmp is null. Its name is the current millisecond time, an underscore, the index and the
	 * extension.
	 */
	public static File[] readFiles(File tmp,DataInputStream ois) throws Exception {
			int vers = ois.readInt();
			if(vers != kArtFileVersion) 
				throw new Exception("Unable to read artwork--supersync version mismatch.");
			int count = ois.readInt();
			if(count>255 || count < 0) throw new Exception("Unable to read artwork, bad count data");				
			File base = (tmp == null ? new File(".") : tmp).getCanonicalFile();
			File f[] = new File[count];
			for(int x=0;x<count;x++) {
				String ext = ois.readUTF();
				if(ext.length()==0) throw new Exception("Error reading image type");
				long len = ois.readLong();				
				f[x] = new File(tmp,System.currentTimeMillis() + "_" + x + "." + ext);				
				// The canonical parent must equal the base directory, so an extension containing
				// path separators cannot place the file outside it.
				if(!base.equals(f[x].getCanonicalFile().getParentFile())) throw new Exception("Error reading image type");
				FileOutputStream fos = new FileOutputStream(f[x]);
				FileShop.copy(ois,fos,len,false,true);
			}
			String txt = ois.readUTF();
			if(!"eof".equals(txt)) throw new Exception("Unable to read artwork: expected EOF");
			return f;																				
	}
	
	/**
	 * The extension is the text after the last dot of each name; a name without a dot aborts the
	 * write partway through the stream.
	 */
	public static void writeFiles(File f[],DataOutputStream oos) throws Exception {
		oos.writeInt(kArtFileVersion);
		oos.writeInt(f.length);										
		for(int x=0;x<f.length;x++) {
			String ext = f[x].getName();
			int ch = ext.lastIndexOf('.');
			if(ch==-1) throw new Exception("Bad image extension " + ext);
			ext = ext.substring(ch+1);										
			oos.writeUTF(ext);
			long len = f[x].length();
			oos.writeLong(len);
			FileShop.copy(new FileInputStream(f[x]),oos,len,true,false);
		}
		oos.writeUTF("eof");
		oos.flush();
	}
	
	public int getCount() {
		return hash.size();
	}
	
	public int getCount(Track t) {
		ArtworkCacheEntry e[] = getEntries(t);
		if(e==null)
			return 0;
		else
			return e.length;
	}
	
	
	/**
	 * Prints each key, its entry array and the track found by looking the key up as a URL of this
	 * source.
	 */
	public void inspect() {		
		Iterator<Track> cenum = hash.keySet().iterator();
		while(cenum.hasNext()) {
			Comparable<?> key = cenum.next();
			Object value = hash.get(key);
			Track t = TrackManager.instance.findByURL(src,key);
			System.out.println(key + "=" + value + " t=" + t);				
		}
	}
	
	
	/**
	 * Works in two passes. The first reprocesses local tracks whose cached entry count differs
	 * from getArtworkCount, then saves. The second finds the local tracks still mismatched, shows
	 * an error box and returns them. For example, a local track with 2 artworks and 1 cached entry
	 * is processed, and is returned if it still has 1 afterwards.
	 */
	public ArrayList<Track> quickCheckArtCache(Track t[],IProgress d) throws Exception {
		ArrayList<Track> list = new ArrayList<Track>();		
		for(int x=0;x<t.length;x++) {
			ArtworkCacheEntry e[] = getEntries(t[x]);
			if(e==null && t[x].getArtworkCount()==0)
				continue;
			int n=0;
			if(e!=null)
				n = e.length;			
			if(n!=t[x].getArtworkCount()) {
				if(t[x].isLocal())
					list.add(t[x]);
			}
		}						
		if(list.size() > 0) {
			d.setTaskAsync("Updating " + list.size() + " artwork tracks.", "");
			todoCount = list.size();
			processed = 0;
			for(int x=0;x<list.size();x++) {
				Track track = list.get(x);
				processTrack(track,d);							
			}
			save();
		}
		
		list.clear();
		for(int x=0;x<t.length;x++) {
			ArtworkCacheEntry e[] = getEntries(t[x]);
			if(e==null && t[x].getArtworkCount()==0)
				continue;
			int n=0;
			int c = t[x].getArtworkCount();
			if(e!=null)
				n = e.length;			
			if(n!=c) {
				if(t[x].isLocal()) {
					list.add(t[x]);					
					System.err.println(n + "!=" + c + " t=" + t[x]);
				}
			}
		}												
				
				
		if(list.size() > 0) {			
			MessageBoxFactory.showError(null, list.size() + " track art file(s) were not accessible.");
		}
		
		
		return list;
	}
	
	/**
	 * Joins the entries' toString output with commas inside braces, giving {} for a track without
	 * entries.
	 */
	public String inspectEntries(Track track) {
		String out = "{";
		ArtworkCacheEntry e[] =  getEntries(track);
		for(int x=0;x<e.length;x++) {
			if(x>0) out+=",";
			out+=e[x].toString();
		}
		out+="}";
		return out;
	}
	
}
