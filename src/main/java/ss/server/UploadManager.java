/*
 * Decides whether the local library accepts an uploaded track, picks its destination and temp
 * file, and later checks and registers the received file. A caller runs localWantsUpload first. An
 * empty result means the track is accepted and the UploadHolder's destFile and tempFile are set;
 * takeNewUpload(UploadHolder) is then called once the data is at destFile. The singleton keeps a
 * count of accepted uploads and a counter for temp file names that all requests share. It also
 * holds a playlist upload check and small helpers for copying streams and reading query-string
 * parameters.
 */
package ss.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ss.crc.CRCTrackManager;
import ss.filters.TrackFilterManager;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.itunes.ITunesActionQueue;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.ITunesSource;
import ss.sources.LocalDirectorySource;
import ss.sources.Source;
import ss.supersync.Directories;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.log.Log;

/** Maintain a list of all the currently active upload requests
 */
public class UploadManager implements NetworkConstants
{
	
	ArrayList<?> uploadRequests = new ArrayList<Object>();
	public static final UploadManager instance = new UploadManager();

	static Log log = Log.getLog("UploadManager");
	boolean debug = true;
	UploadManager()
	{
	}
	/**
	 * Starts at the start time and is incremented before each use, so temp names are unique within
	 * a run: a value of 1000 gives "1001.mp3".
	 */
	long ulIndex = System.currentTimeMillis();
	
	protected UploadFilter getUploadFilter()
	{
		return Globals.getGlobals().uploadFilter;
	}
	/**
	 * Returns "" when the upload filter allows the track, otherwise the first reason found. The
	 * format, podcast, TV show, movie and purchased rules share one message that names the format,
	 * so a blocked MP3 podcast reads "Upload filter blocks mp3". The AIF rule matches by
	 * substring, so both aif and aiff count.
	 */
	public static String isFiltered(UploadFilter uf, Track st)
	{
		String songformat = st.getFormat();
		boolean blockType = false;
		boolean isMov = songformat.equalsIgnoreCase("mov");	// allow special checks for things that are videos
		boolean isMP4 = songformat.equalsIgnoreCase("mp4");
		boolean isAVI = songformat.equalsIgnoreCase("avi");

		if (uf.filterAAC() && songformat.equalsIgnoreCase("aac"))
			blockType = true;
		if (uf.filterMP3() && songformat.equalsIgnoreCase("mp3"))
			blockType = true;
		if (uf.filterM4A() && songformat.equalsIgnoreCase("m4a"))
			blockType = true;
		if (uf.filterM4B() && songformat.equalsIgnoreCase("m4b"))
			blockType = true;
		if (uf.filterWAV() && songformat.equalsIgnoreCase("wav"))
			blockType = true;
		if (uf.filterAVI() && songformat.equalsIgnoreCase("avi"))
			blockType = true;
		if (uf.filterM4R() && songformat.equalsIgnoreCase("m4r"))
			blockType = true;
		if (uf.filterM4P() && songformat.equalsIgnoreCase("m4p"))
			blockType = true;
		if (uf.filterM4V() && songformat.equalsIgnoreCase("m4v"))
			blockType = true;
		if (uf.filterMPG() && songformat.equalsIgnoreCase("mpg"))
			blockType = true;
		if (uf.filterOGG() && songformat.equalsIgnoreCase("ogg"))
			blockType = true;
		if (uf.filterAA() && songformat.equalsIgnoreCase("aa"))
			blockType = true;
		if (uf.filterPodcasts() && st.isPodcast())
			blockType = true;
		if (uf.filterTVShows() && st.isTVShow())
			blockType = true;
		if (uf.filterMovies() && st.isMovie())
			blockType = true;
		if (uf.filterPurchased() && st.getFlag(TrackFlag.kPurchased))
			blockType = true;
		if (uf.filterAIF() && (songformat.indexOf("aif") != -1))
			blockType = true;
		if (uf.filterMP4() && isMP4)
			blockType = true;
		
		if (blockType)
			return "Upload filter blocks " + songformat;
		
		// The tag completeness and duplicate checks are skipped for mov, mp4 and avi files.
		boolean isMovieFile = isMov || isMP4 || isAVI;
		if (uf.filterMOV() && isMov)
			return "Upload filter blocks movies";
		
		if (uf.filterIncompleteTags() && !isMovieFile)
		{
			if (!st.hasAlbum())
				return "Upload filter blocks blank album";
			if (!st.hasArtist())
				return "Upload filter blocks blank artist";
			
			if (st.getGenre().equals(""))
				return "Upload filter blocks blank genre";
			if (st.getTrackNumber() <= 0)
				return "Upload filter blocks missing track number";
		}
		if (uf.filterPossibleDups() && !isMovieFile)
		{
			Track dp = TrackManager.instance.findPossibleTrack(0, st);
			if (dp != null)
				return "Upload filter blocks possible duplicate [" + dp.toString() + "]";
		}
		
		return "";
	}
	
	/** whether we will accept this upload request or reject it
	 */
	int tracksUploadCount = 0;
	boolean warnedDemo = false;

	/**
	 * Returns "" to accept, or a reason to refuse. Most refusals go through the holder's skip
	 * helpers, which log and set its status. The global-filter and bad-destination refusals return
	 * a message without changing the holder.
	 */
	public String localWantsUpload(UploadHolder up)
	{
		Track track = up.track;
		LocalDirectorySource s = (LocalDirectorySource) Source.getLocal();	// where we want the file located
		
		if(s == null)
			return up.skipTrack("no local library open");
		
		if (s.isUploadAllowed().length() > 0)
			return up.skipTrack(s.isUploadAllowed());
		
		if (!SuperSync.instance.getGlobals().uploadTracks)
			return up.uploadDisabled();

		if(!s.hasDiskSpace())
			return up.diskFull();
		// tracksUploadCount rises only when a temp file is assigned, so in demo mode 26 uploads
		// are accepted before refusals start. The synchronized flag lets exactly one thread show
		// the dialog, and every later refusal still returns demoReached.
		if (Globals.demo && tracksUploadCount > 25)
		{	// just do it once
			boolean warn = false;
			synchronized (this)
			{
				if (!warnedDemo)
				{
					warn = true;
					warnedDemo = true;
				}
			}
			if (warn)
			{
				String msg = "An upload was rejected because you have reached the\n" +
						"maximum number of uploads for the SuperSync demo.";
				MessageBoxFactory.showDemoOK(
						GUI.shell,
						"Upload failed",
						msg);
			}
			return up.demoReached();
		}
		
		String songformat = track.getFormat();

		if (TrackFilterManager.getInstance().isGloballyFiltered(track)) 
		{
			return "Track is globally filtered and cannot be accepted";
		}
		
		if(MediaKind.validMediaType(songformat) == false)
			return up.skipTrack("invalid track format " + songformat);
		
		String ufErr = isFiltered(getUploadFilter(), up.track);
		if (ufErr.length() > 0)
			return up.skipTrack(ufErr);

		// DUPLICATES
		Track t = TrackManager.instance.findPossibleTrack(0, track);

		// FORMAT SUPPORT
		MediaKind type = MediaKind.get(songformat);	// does the remote server think it can copy this?

		// DUPLICATE CHECKS AND GENRE MISMATCH
		if(t != null)
		{
			// A possible duplicate with the same genre and the same size counts as already present
			// and is reported as success with its UID. The same genre with a different size is
			// refused. A different genre is refused only when the genre mismatch filter is on;
			// otherwise checking goes on.
			boolean gm = t.getGenre().equalsIgnoreCase(track.getGenre());
			String msg = "Upload Request Track Duplicate:" + t.toString() + " [+" + t.getSize() 
			+ " bytes] " +
			track.toString() + " [" + track.getSize() + " bytes]"; 
			log.println(msg);
			if (SuperSyncConstants.supersync_dev_only)
			{
				System.err.println(TrackManager.instance.compareTracks(t, track, "\n"));
			}
			if (gm)	// genre alone isn't enough
			{
				if (t.getSize() == track.getSize())
					return up.trackExists(t, "Track already exists");
				else
					return up.skipTrack("similar track already in library - [" + t.inspect(",") + 
							" size=" + t.getSize() + " ] vs. upload: " + track.toString() + " [" + track.getSize() + " bytes]");
			}
			else if (getUploadFilter().filterGenreMismatch())
				return up.skipTrack("track already in library with different genre (" + t.getGenre() + ")");
		}
		// A CRC of zero means none was supplied, so the checksum lookup is skipped. With avoid
		// duplicates off, a match is only logged.
		if (track.getCRCValue() != 0)
		{
			ArrayList<Track> posDups = TrackManager.instance.findByCRC(0, track.getCRCValue(), track.getExtension());
			if (posDups.size() > 0)
			{
				Track crcDup = posDups.get(0);
				String action = SuperSync.instance.getGlobals().getAvoidDuplicates() ? "Skipping " : "Warning, ";
				log.println( action + "Upload Request Track with same checksum:" + crcDup.toString() + " [+" + crcDup.getSize() 
						+ " bytes] " +
						track.toString() + " [" + track.getSize() + " bytes]");
				if (SuperSync.instance.getGlobals().getAvoidDuplicates())
					return up.skipTrack("track already in library with same file checksum [" + crcDup.toString() + "] with avoid duplicates enabled");
			}
		}

		
		// Any exception from getDestFile becomes a "Bad destination" refusal.
		try
		{
			up.destFile = getDestFile(s, up);
		}
		catch (Exception e)
		{
			return "Bad destination: " + e.getMessage();
		}
		track.setFile(up.destFile);	// we don't care what the finder needs, use the localfile
		track.setRequired();
		
		// A file already at the destination is never overwritten. It is matched to a library track
		// by URL or registered as it is, and neither branch assigns tempFile.
		if(up.destFile.exists()){
			// no dups below here, so check for exact URL matches on nonhandled case
			Track dup = TrackManager.instance.findByURL(track.getSource(), track.getURL());
			if (dup != null)
			{
				TrackFlag sim = TrackManager.instance.findSimilarity(track, dup);
				if (sim != null)
				{
					// Only a kSynchronized similarity counts as the same track and is reported as
					// success.
					if (sim == TrackFlag.kSynchronized)
						return up.trackExists(dup, "File already in library.");
					else
						return up.skipTrack("Destination file name in use by another similar track: " + dup.toString());
				}
				else
					return up.skipTrack("Destination file name in use by another track: " + dup.toString());
			}
			
			// Both outcomes carry a kPostSuccess status, so the client treats the track as
			// delivered.
			String err = TrackManager.instance.takeNewUpload(track);
			if (err.length() > 0)
				return up.trackExists(track, "Added track was on disk but not in library (" + err + ")");
			else
				return up.skipTrack("Track already copied, unknown id", NetworkError.kPostSuccess);
		}
		else
		{
			// Accepted: the data goes to a file in the shared temp directory, named from ulIndex
			// with the track's format as its extension.
			tracksUploadCount++;
			String fname = "" + (ulIndex += 1);
			up.tempFile = new File(
					Directories.instance.getTempDir(), 
						fname + "." + songformat);
		}

		return ""; // nothing wrong
	}
		
	/**
	 * Returns "" when the playlist is accepted, otherwise a message for the remote side. Settings,
	 * smart playlists, parent links and name clashes are all checked before anything changes. A
	 * playlist with the same name is allowed only when it is the one being replaced.
	 */
	public String XXXX_takePlaylist(
			Playlist newPlaylist,
			Playlist replacePlaylist) 
	{
		String name = newPlaylist.getName();
		log.println("takePlaylist: " + name);
		if(name == null || name.length() == 0)
		{
			return "Bad playlist name";	
		}
		
		LocalDirectorySource local = (LocalDirectorySource) Source.getLocal();
		if(local == null)
			return "No local library open on the remote server";

		if (local.isUploadAllowed().length() > 0)
			return local.isUploadAllowed();

		if (!SuperSync.instance.getGlobals().getUploadPlaylists())
			return "Playlist uploads disabled on remote server. Change this setting in the Remote's Upload preferences.";
		if (replacePlaylist != null && !SuperSync.instance.getGlobals().isUploadModifyPlaylists())
		{
			return "Playlist modification disabled on remote server. Change this setting in the Remote's Upload preferences.";
		}
		
		if (newPlaylist.isSmart())
		{
			return "Smart playlist synching not supported in iTunes.";
		}
		
		if (!newPlaylist.checkParent())
			return "Parent information not correct.";

		TrackManager tm = TrackManager.instance;
		ArrayList<?> existingTracks = new ArrayList<Object>();
		Playlist dup = PlaylistManager.instance.findByName(0, newPlaylist);
		if (dup != null && !dup.equals(replacePlaylist))
		{	// nothing else can take the place of same name
			return "Playlist with that name already exists. Refresh the library from your remote menu.";
		}

		// ITunesSource is tested first. The iTunes action queue must be idle before syncPlaylist
		// runs; it is polled once a second for up to ten tries, and an interrupt or a quit ends
		// the wait early.
		if (local instanceof ITunesSource)
		{
			final ITunesActionQueue itunesQueue = ITunesActionQueue.instance;
			
			if (itunesQueue.isPaused())
				return "Remote iTunes updater is paused";
			
			String busyMsg = "";
			for (int x = 0; x < 10; x++)
			{
				busyMsg = itunesQueue.idleString();
				if (busyMsg.length() == 0)
					break;	// good, not busy
				if (Globals.quitting)
					return "Remote SuperSync quitting";
				try { Thread.sleep(1000); }
				catch (InterruptedException ie) { break; }
			}
			if (busyMsg.length() > 0)
				return "Remote iTunes updater is busy. Try again later. " + busyMsg;
			try{
				local.syncPlaylist(newPlaylist, replacePlaylist);
			}
			catch (Exception e)
			{
				return	e.getMessage();
			}
			return "";
		}
		else if (local instanceof LocalDirectorySource)
		{
			// Exception messages are returned as they are, with a fallback that names the
			// exception when the message is empty. setNeedSave is reached only on success.
			try {
				PlaylistManager.instance.takeUploadedPlaylist(newPlaylist);
			} catch (Exception e) {
				String m = e.getMessage();
				if (m == null || m.length() == 0)
					m = "Unable to accept playlist " + e;
				e.printStackTrace();
				return m;
			}
			local.setNeedSave(true);
		}

		return "";
	}

	/**
	 * Uses the client's path when parent paths are allowed and the path has no "..". Separators
	 * are converted for the platform, so a/b becomes a\b on Windows, and Source.validName cleans
	 * the name. If that leaves nothing, or the path was empty or had "..", Source.copyPath builds
	 * a path from the track. With the setting off, a path without ".." is passed on unconverted.
	 */
	public File getDestFile(Source src, UploadHolder up) throws Exception
	{
		String path = up.getFilePath();
		if (SuperSync.instance.getGlobals().getUploadParentPath()
				&& path.length() > 0
				&& path.indexOf("..") == -1)
		{
			if (Platform.isMac())
				path = path.replace('\\', '/');
			else
				path = path.replace('/', '\\');
			path = Source.validName(path, true);
			if (path.length() > 0)
			{
				File newFile = src.getDestFile(up.track, path);
				return newFile;
			}
		}
		if (path.length() == 0 || path.indexOf("..") != -1)
		{
			path = Source.copyPath(up.track, Source.getLocal());
		}
		assert(path.length() > 0);
		
		if (path.length() == 0)
		{
			return null;
		}
		File newFile = src.getDestFile(up.track, path);
		return newFile;
	}
	
	/**
	 * Clears the rating and play count unless the matching upload settings keep them. It then
	 * points the track at newFile and returns TrackManager's result, where "" means success.
	 */
	public String takeNewUpload(File newFile, Track t)
	{
		if (!SuperSync.instance.getGlobals().getUploadRatings())
			t.setRating(0);
		if (!SuperSync.instance.getGlobals().getUploadPlaycount())
			t.setPlayCount(0);
		t.setFile(newFile);
		return TrackManager.instance.takeNewUpload(t);
	}
	/**
	 * Call this after the data is at destFile. The file's CRC is recomputed and must match the one
	 * sent. A mismatch sets kRetryLater; a missing CRC or a registration error sets kPostError. On
	 * every failure the file is deleted and null is returned, and on success the track's UID
	 * becomes the holder's new track ID.
	 */
	public Track takeNewUpload(UploadHolder up) throws Exception
	{
		Track t = up.track;
		File newFile = up.destFile;
		
		if (t.hasCRC())
		{
			long cur = t.getCRCValue();
			long crc = CRCTrackManager.instance.calcCRC(t);
			if (cur != crc)
			{
				String msg = 
					"Uploaded CRC does not match. Expected " + t.crcString() + " got " + CRCTrackManager.format(crc);
				msg += ".  File: " + newFile.getAbsolutePath() + " len=" + newFile.length() 
						+ " expectedLen = " + t.getSize();
				newFile.delete();	// can't pass this along okay
				up.setUploadStatus(NetworkError.kRetryLater, msg);
			}
			else
			{	// TRACK OKAY
				String err = takeNewUpload(newFile, t);
				if (err.length() == 0)
				{
					up.setUploadStatus(NetworkError.kPostSuccess, "");
					up.setNewTrackID(t.getUID());
					return t;
				}
				up.setError(err);
			}
		}
		else
			up.setError("CRC info not found for upload");
		newFile.delete();	// can't pass this along okay
		return null;
	}

	  private static void close(OutputStream fos)
	  {
	    try {
	      if (fos != null) fos.close();
	    } catch(IOException e) {
	    	GUI.report(e, "copy");
	    }
	  }

	 /**
	  * Reads 65535-byte blocks until at least bytes have been written, so the total can exceed
	  * bytes: with bytes=100000 and full reads it returns 131070. At least one read happens even
	  * when bytes is 0. It returns -1 if the input ends first, without closing fos. It closes fos
	  * on success and on errors, and rethrows other throwables as IOException.
	  */
	 private static long copy(InputStream fis, 
			 OutputStream fos, long bytes) throws IOException 
			 {
		 try {
			 byte[] buffer = new byte[0xFFFF];
			 long totalbytes = 0;
			 int nbytes;
			 do {
				 if ((nbytes = fis.read(buffer)) == -1)
					 return -1;	// ran out of input before the expected length
				 fos.write(buffer, 0, nbytes);
				 totalbytes += nbytes;
			 } while (totalbytes < bytes);
			 fos.close();  // need this
			 return totalbytes;
		 } catch (IOException e) {
		      close(fos);
		      throw e; 
		 }catch (Throwable ee) {
			 close(fos);
			 ee.printStackTrace();
			 throw new IOException(ee.getMessage());
		 }
	  }

	 /**
	  * Scans the part after the first '?', or the whole string if there is none. Pairs split at
	  * '&' and at the first '=' of each, and names match ignoring case. Tracing
	  * "hni=2&session-id=1" for session-id: "hni" is rejected at the '&', then the tail sets the
	  * key to session-id and the value to "1". Returns "" when the name is not found or has no
	  * '='.
	  */
	 public static String getParameter(String url, String match)
	 {	// suck the parameter out some HTTP bit like: 1+0x57259174+Windows_NT/main.daap?hni=2&revision-number=1&session-id=1
		 String content = url.substring(url.indexOf("?") + 1, url.length());
		 
		 String key = null;
		 String value = null;
		 int mark = -1;
		 for (int i=0; i<content.length(); i++)
		 {
			 char c = content.charAt(i);
			 switch (c)
			 {
			 case '=':
				 // Only the first '=' of a pair sets the key, so in "a=b=c" the value is "b=c".
				 if (key == null)	// just one for now
				 {
					 key = content.substring(mark + 1, i);
					 mark = i;
				 }
				 break;
			 case '&':
				 value = content.substring(mark + 1, i);
				 mark = i;
				 if (key != null)
				 {
					 if (key.equalsIgnoreCase(match))	// exact name match, not substring
						 return value;	// okay, got it
					 key = null;	// not this one
				 }
				 break;
			 } 
		 }
		 // wrap it up - ugh
		 if (key != null)
			 value = content.substring(mark + 1);
		 else if (mark < content.length())
		 {
			 key = content.substring(mark + 1);
			 value = "";
		 }
		 if (key.equalsIgnoreCase(match))	// exact name match, not substring
			 return value;	// okay, got it

		 return "";
	 }
	 
	 /**
	  * -1 stands for a missing or non-numeric parameter, since a missing one comes back as "",
	  * which fails to parse.
	  */
	 private int getParameterInt(String url, String param)
	 {
		 String out = getParameter(url, param);
		 if (out != null)
		 {
			 try {
			 return Integer.parseInt(out);
			} catch (NumberFormatException e) { }
		 }
		 return -1;
	 }


}
