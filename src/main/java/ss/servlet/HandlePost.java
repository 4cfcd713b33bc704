/*
 * Answers the binary POST protocol used by a remote client to change this library: tracks,
 * playlists, trash, metadata and lock checks. process() sets the shared fields out, dis, source
 * and isrc, checks the protocol version, reads a command string and hands off to one handler. Each
 * handler reads its own fields from dis in the exact order the client wrote them, so changing a
 * read breaks every later field. A handler either writes a MapStruct or serialized object to out
 * and returns "", or returns a message that ServletBase.process turns into an exception.
 */
package ss.servlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.ServletException;

import ss.itunes.ITunesActionQueue;
import ss.logs.TransferLog;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.NetworkConstants;
import ss.server.NetworkError;
import ss.server.UploadHolder;
import ss.server.UploadManager;
import ss.server.struct.MapStruct;
import ss.sources.ITunesSource;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.util.ContentType;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class HandlePost extends ServletBase implements NetworkConstants,SuperSyncConstants {
	/**
	 * ServletBase.process calls this for each request, so the stream fields below belong to one
	 * request only.
	 */
	public ServletBase newInstance() {
		return new HandlePost();
	}
	public String getServletInfo() { return "HandlePost"; }
    
	/**
	 * Set at the start of process() and used by every handler; they are only valid on the instance
	 * built for the current request.
	 */
	OutputStream out;
	DataInputStream dis;
	Source source;
	ITunesSource isrc;

	protected String process() throws Exception {
		response.setContentType(ContentType.defaultype);
		out = response.getOutputStream();
		dis = new DataInputStream(request.getInputStream());

		// Only protocol version 9 is accepted; 8 gives the old-client error and 10 the
		// newer-client error, and ServletBase rethrows both unchanged.
		int vers = dis.readInt(); 
		if (vers < 9) throw new ServletException("Unable to connect to an old SuperSync");
		if (vers > 9) throw new ServletException("Unable to connect to a newer SuperSync");

		// Read so that the command string that follows starts at the right offset in the stream.
		long
			free4 = dis.readLong();
		
		source = Source.getLocal();
		isrc = Source.getITunesSource();
		String cmd = dis.readUTF();
		// The empty-command check comes before the source check, so an empty command is reported
		// even when no local source is open.
		if (cmd.equals("")) return "cmd required";
		if (source == null) throw new ServletException("source not open");
		if (cmd.equals("PutInTrash")) return doPutTracksInTrash();
		if (cmd.equals("EmptyTrash")) return doEmptyTrash();
		if (cmd.equals("TakeTrackMeta")) return doUpdateMetaData();
		if (cmd.equals("TakeTrack")) return doTakeTrack();
		if (cmd.equals("CheckLocks")) return doCheckLocks();
		if (cmd.equals("ReplaceTrack")) return doReplaceTrack();
		if (cmd.equals("DeletePlaylist")) return doDeletePlaylist();
		if (cmd.equals("TakePlaylist")) return doTakePlaylist();
		if (cmd.equals("GetInfo")) return doGetInfo();
		if (cmd.equals("PostArtwork")) return handleUploadArtwork();
		return "Unknown supersync post command";
	}
	/**
	 * Wire format: long that must be 0, int version, kind ("track", "probe" or "playlist"), int
	 * id, persistent id. A non-empty persistent id is used for the lookup and the numeric id is
	 * used only when it is empty. "probe" re-reads the tags from the track's file before replying,
	 * and the reply is the object written through an ObjectOutputStream rather than a MapStruct.
	 */
	private String doGetInfo() throws Exception {
		long free = dis.readLong();
		if (free != 0) return "Unexpected free data in doGetInfo";
		int vers = dis.readInt();
		assert (vers == 1);
		String what = dis.readUTF();
		int id = dis.readInt();
		String pid = dis.readUTF();
		if ("track".equals(what) || "probe".equals(what)) {
			Track t = null;
			if (pid.length() > 0) t = TrackManager.instance.findByPersistentID(0,pid);
			else t = TrackManager.instance.findByID(0, id);
			if (t == null) throw new IOException("Track not found");
			if ("probe".equals(what)) {
				File f = t.getFileExists();
				if (f != null) {
					Source src = Source.getSource(t);
					if (src != null) src.determineTrackTagsInFile(f,t);
				}
			}
			// Closing the object stream also closes the response stream, so nothing else can be
			// written after it.
			ObjectOutputStream oos = new ObjectOutputStream(out);			
			t.writeSelf(oos);
			oos.close();
		} else if ("playlist".equals(what)) {
			Playlist t = null;
			if (pid.length() > 0) t = PlaylistManager.instance.find(0, pid);
			else t = PlaylistManager.instance.findByID(0, id);
			if (t == null) throw new IOException("Playlist not found");
			ObjectOutputStream oos = new ObjectOutputStream(out);			
			t.writeSelf(oos);
			oos.close();
		} else {
			throw new IOException("Unknown get info request");
		}
		return "";
	}

	/**
	 * Wire format: long 0, replace flag, int id and persistent id of the playlist to replace, then
	 * a length-prefixed playlist payload. The reply is always a MapStruct, so the method returns
	 * "" even when the take fails.
	 */
	private String doTakePlaylist() throws IOException {
		long free = dis.readLong();
		if (free != 0) return "Unexpected free data in doTakePlaylist";
		boolean replacePlaylist = dis.readBoolean();
		int rid = dis.readInt();
		String rpid = dis.readUTF();
		byte[] b = readBytes();
		Playlist newPlaylist = new Playlist(0);
		newPlaylist.fromByteArray(b);
		// Clears the id decoded from the sender's bytes; the id sent back below is read after
		// takePlaylist.
		newPlaylist.setId(0);

		Track[] t = newPlaylist.getTrackArray();
		TransferLog.instance.logTransfer(newPlaylist,"receive playlist");
				
		// The resolved track array is shorter than the playlist length when some entries do not
		// match a track here, for example 10 entries of which 9 resolve.
		if (t.length != newPlaylist.length()) 
		return "Unable to determine tracks for playlist.";
		Playlist replace = null;
		if (replacePlaylist) {
			// The playlist to replace must match both persistent id and numeric id.
			replace = PlaylistManager.instance.find(0,rpid,rid);
			if (replace == null) return "Replacement playlist not found";
		}
		String err = PlaylistManager.instance.takePlaylist(newPlaylist, replace);
		MapStruct m;
		// An empty error string means success: status kUndefined, with the new id, persistent id
		// and any warnings attached. Otherwise the reply has status kPostError and the error text.
		if (err.length() == 0) {
			m = new MapStruct(NetworkError.kUndefined,""); 
			m.set("id",newPlaylist.getID());
			m.set("pid",newPlaylist.getPersistentID());
			m.set("warning",newPlaylist.getErrors());
		} else {
			m = new MapStruct(NetworkError.kPostError,err);
		}
		writeResult(m);
		return "";
	}

	/**
	 * Reads a long byte count and then copies exactly that many bytes from the request into f.
	 */
	public File readFile(File f) throws Exception {
		long fileLen = dis.readLong();
		FileOutputStream fos = new FileOutputStream(f);
		FileShop.copy(dis, fos, fileLen,false,true);
		fos.close();
		return f;
	}
	/**
	 * Wire format: persistent id, int id, length-prefixed track bytes, int 1, three ints, a
	 * length-prefixed file, long 0 terminator, then the crc. The old track is looked up by
	 * persistent id first and falls back to the numeric id.
	 */
	private String doReplaceTrack() throws Exception {
		if (Source.getLocal() == null) return "Source not open";
		String why = Source.getLocal().canReplaceFile();
		if (why.length() > 0) return why;
				
		String replacePID = dis.readUTF();		
		int id = dis.readInt();
		Track oldTrack = TrackManager.instance.findByPersistentID(0, replacePID);
		if (oldTrack == null) oldTrack = TrackManager.instance.findByID(0,id);
		if (oldTrack == null) return "Replace track not found.";
		Track newTrack = Track.fromByteArray(readBytes(),0,true); 
		
		int one = dis.readInt();
		if (one != 1) throw new Exception("SuperSync version mismatch");
		int infoCount = dis.readInt();
		int a = dis.readInt();
		int b = dis.readInt();
		// The name takes the form replace_<millis><new track extension>, so the temp file keeps
		// the new track's extension.
		File f = new File(Globals.getTempDir(),"replace_" + System.currentTimeMillis() + newTrack.getExtension()); 		
		readFile(f);
		long zero = dis.readLong();
		long crc = dis.readLong();
		// The terminator must be 0, and the crc sent after the file must equal
		// newTrack.getCRCValue(), or the replacement is rejected before replaceTrack runs.
		if (zero != 0) throw new Exception("File transfer failed - termination value not 0");
		if (crc != newTrack.getCRCValue()) throw new Exception("File transfer failed - crc mismatch");
		Source.getLocal().replaceTrack(oldTrack,newTrack,f);
 		return "";
	}
	/**
	 * When an ITunes source is open, the deletion is queued on ITunesActionQueue; otherwise the
	 * playlist manager removes the playlist at once.
	 */
	private String doDeletePlaylist() throws Exception {
		String pid = dis.readUTF();
		Playlist p = PlaylistManager.instance.find(0,pid);
		if (p == null) return "Playlist not found";
		if (!Globals.getGlobals().deletePlaylists) return "Delete playlists not allowed by server settings.";
		if (Source.getITunesSource() != null) ITunesActionQueue.instance.deletePlaylist(p,null);
		else PlaylistManager.instance.deletePlaylist(p);
		return "";
	}	
	/**
	 * Looks for the client's uid in the lock file of every local media directory. A match means
	 * client and server share the same directory, and the returned message makes the request fail.
	 * Only one lock file name is accepted.
	 */
	private String doCheckLocks() throws Exception {
		String uid = dis.readUTF();
		String fileName = dis.readUTF();
		boolean recursive = dis.readBoolean();
		Source lds = Source.getLocalDirectorySource();
		if (lds == null) return "No local source open";
		if (!".supersync.lock".equals(fileName)) return "bad or unsupported lock file name.";
		for (MediaDirectory m : lds.getMediaDirectories()) {
			File f = new File(m.getDir(),".supersync.lock");
			// The lock file bytes are decoded with the platform default charset before being
			// compared with uid.
			if (f.exists() && uid.equals(new String(FileShop.readFile(f)))) {
				return "Server using the same local directory: " + m.getDirectoryPath() + ".\nIt is unsupported to connect to a server that is already in your local library.\nSee NAS Access in documentation for more details.";
			}
		}
		return "";
	}
	
	/**
	 * Wire format: int 0, hasFile flag, destination path with '|' separators, length-prefixed
	 * track bytes, then a long length and the file bytes when hasFile is set. The file is read
	 * only if localWantsUpload accepts the upload. Any Throwable is caught and sent back as
	 * kPostError, so the client always gets a MapStruct.
	 */
	private String doTakeTrack() throws Exception {
		File tmp = null; boolean uploaded = false;
		String why = "doTakeTrack err";
		try {
			int free = dis.readInt();
			if (free != 0) return "Unexpected free int";
			boolean hasFile = dis.readBoolean();
			String path = dis.readUTF();
			byte[] b = readBytes();
			Track tr = Track.fromByteArray(b,0,true);
			tr.clearSourceUnclonable();
			// The ITunes id carried from the sender is cleared to -1.
			tr.setITunesID(-1);
			UploadHolder up = new UploadHolder(tr);
			// For example "Artist|Album|01.mp3" becomes "Artist/Album/01.mp3" on a system that
			// uses '/' as separator.
			up.setFilePath(path.replace('|',File.separatorChar));
			why = UploadManager.instance.localWantsUpload(up);			
			if (hasFile && why.length() == 0) {
				File newFile = up.destFile;
				if (newFile == null) throw new Exception("destFile null");
				if (! hasFile) TransferLog.instance.logTransfer(tr,"request upload: " + why + " dest:" + up.getFilePath());
				File parent = newFile.getParentFile();
				// mkdirs returns false when the directory already exists, so existence is checked
				// on the next line instead of trusting ok.
				boolean ok = parent.mkdirs();
				if (!parent.exists()) throw new Exception("Unable to create destination directory for new upload:" + newFile.getParent());
				// Data lands in a .sstmp file beside the destination and is moved into place only
				// after the second acceptance check passes.
				tmp = new File(newFile.getAbsoluteFile() + ".sstmp");
				long len = dis.readLong();
	
				FileOutputStream fos = new FileOutputStream(tmp);
				FileShop.copy(dis, fos, len, false,true);
				// Acceptance is asked again after the transfer, because the state it depends on
				// may have changed while the bytes arrived.
				why = UploadManager.instance.localWantsUpload(up);
				if (why.length() == 0) {	
					ok = tmp.renameTo(newFile);
					if (!ok) throw new Exception("rename of temp file failed:" + tmp.getAbsolutePath() + " -> " + newFile.getAbsolutePath());
					Track t = UploadManager.instance.takeNewUpload(up);
					if (t != null) uploaded = true;
					else why = up.whyNot;
				}
			}
			// up.status and why go back in every case; dest, pid and relpath are added only when a
			// destination file was chosen.
			MapStruct m = new MapStruct(up.status,why);
			m.set("id", up.getNewTrackID());
			if (up.destFile != null) {
			    m.set("dest", up.destFile.getCanonicalPath());
			    if (tr != null && tr.hasPersistentID()) m.set("pid",tr.getPersistentID());
			    m.set("relpath",up.track.getFilePath());
			}
			writeResult(m);
		} catch (Throwable th) {
			String err="Unexpected error taking track:" + th.toString();
			DebugLog.report(th,err);
			MapStruct m = new MapStruct(NetworkError.kPostError,err);
			writeResult(m);
		} finally {
			// Runs on every path; after a successful rename the .sstmp path no longer exists.
			if (tmp != null) tmp.delete();
		}
		return "";
	}	
	/**
	 * Closing the data stream also closes the response stream, so only one result can be written
	 * per request.
	 */
	private void writeResult(MapStruct map) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		map.writeSelf(dos);
		dos.flush();
		dos.close();
	}
	/**
	 * Reads int id and persistent id; the track found by id must also carry that persistent id,
	 * otherwise an IOException is thrown.
	 */
	private Track readTrack() throws Exception {
		int id = dis.readInt();
		String pid = dis.readUTF();
		Track t = TrackManager.instance.findByID(0, id);
		if (t != null && pid.equals(t.getPersistentID())) return t;
		throw new IOException("Track not found " + id + "/" + pid);
	}
	/**
	 * Wire format: int count (1), track id and persistent id, int length and metadata bytes, long
	 * file length. When that length is above 0, the file bytes and a long 0 terminator follow. The
	 * temp file is deleted whether updateMetaData succeeds or throws.
	 */
	private String doUpdateMetaData() throws Exception {
		if (Source.getLocal() == null) return "No local source open.";
		String err = Source.getLocal().canUpdateMetaData();
		if (err.length() > 0) return err;
		if (!Globals.getInstance().metaRemoteEnabled) 
			return "meta remote not enabled in server preferences";
 		int count = dis.readInt();
 		assert (count == 1);
 		Track t = readTrack();
 		int blen = dis.readInt();
 		byte[] b = new byte[blen];
 		dis.readFully(b);
 		
 		TrackUpdateRecord tur = new TrackUpdateRecord(t,b);
 		File file = null;
 		long len = dis.readLong();
 		if (len > 0) {
 			file = new File(Globals.getTempDir(),"_update" + System.currentTimeMillis() + t.getExtension()); 		
 			FileShop.copy(dis, new FileOutputStream(file), len,false,true);
 			tur.replaceFile = file;
 			long zero = dis.readLong();
 			if (zero != 0) throw new Exception("Termination block not found");
 		}
 		try {
 			Source.getLocal().updateMetaData(tur);
 		} finally {
 			if (file != null) file.delete();
 		}
 		// needFile is read after updateMetaData, and the reply asks the client for the file with
 		// kRetryLater and the message sendFile.
 		if (tur.needFile) {
 			MapStruct m = new MapStruct(NetworkError.kRetryLater,"sendFile");
 			writeResult(m);
 			return "";
 		}
 		dis.close();
 		return "";
	}
	
	/**
	 * Reads count id/pid pairs; if any one is not found, readTrack throws, and none of the tracks
	 * are put in the trash.
	 */
	private String doPutTracksInTrash() throws Exception {
		if (!Globals.getInstance().uploadTrash) return "Remote trash disabled";
		ArrayList<Track> list = new ArrayList<Track>();
		int count = dis.readInt();
		for (int x=0;x<count;++x) list.add(readTrack());
		dis.close();
		TrackManager.instance.putInTrash(list);
		return "";
	}	
	/**
	 * Both uploadTrash and remoteEmptyTrash must be enabled; the caller's address, principal and
	 * user are passed along as the reason.
	 */
	private String doEmptyTrash() throws Exception {
		if (!Globals.getInstance().uploadTrash) return "Remote trash disabled";
		if (!Globals.getInstance().remoteEmptyTrash) return "Remote empty trash disabled";
		String info = "addr:" + request.getRemoteAddr() + " principal:" + request.getUserPrincipal()  + " user:" + request.getRemoteUser();
		TrackManager.instance.emptyTrash(null,"EmptyTrash request from " + info);
		return "";
	}
	
	private String doRemoteRescan() throws Exception {
		if (! Globals.getInstance().remoteRescan) return "Remote rescan disabled";
		Source s = Source.getLocal(); 
		if (s instanceof LocalDirectorySource) {
			if (s.rescanInProgress()) return "Rescanning in progress";
			s.headlessRescan();
			return "";
		}
		return "No local library to rescan";
	}

	/**
	 * Reads an int length prefix and then exactly that many bytes; readFully throws EOFException
	 * if the stream ends early.
	 */
	private byte[] readBytes() throws IOException {
		int bytes = dis.readInt();
		byte[] b = new byte[bytes];
		dis.readFully(b);
		return b;
	}
	/**
	 * Width and height are rejected when zero or above MAX_ART_HW, and the mime code must be "p"
	 * or "j". Any failure is caught, and its message is returned as the handler's error.
	 */
	private String handleUploadArtwork() throws Exception {
		try {
			Track t = readTrack();
			String task = dis.readUTF();
			long crc = dis.readLong();
			int w = dis.readInt();
			int h = dis.readInt();
			String mime = dis.readUTF();
			if (w == 0 ) throw new Exception("bad width"); 
			if (h == 0 ) throw new Exception("bad height");
			if (w > MAX_ART_HW ) throw new Exception("bad width"); 
			if (h > MAX_ART_HW ) throw new Exception("bad height");
			if (! ("p".equals(mime) || "j".equals(mime))) throw new Exception("bad mime");
			byte[] image = readBytes();
			System.err.println("setTrackImage =" + task + ", crc=" + crc + ", mime=" + mime + ", image=" + image.length);
			return "";
		} catch (Throwable th) {
			th.printStackTrace();
			return th.getMessage();
		}
	}
}
