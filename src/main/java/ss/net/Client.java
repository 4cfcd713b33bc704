/*
 * Static helpers for a SuperSync server over HTTP, each opening a fresh AConnection to the given
 * DaapSite. Simple commands are GET requests to sync.cgi, with URLs built by syncCommandURL.
 * Data-carrying commands are POSTs to post.cgi, whose binary body is written with a
 * DataOutputStream and always starts with writePostHeader. Most replies are parsed into a
 * MapStruct. Track and playlist uploads also update the local queue entry or playlist from the
 * reply fields.
 */
package ss.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.apache.commons.httpclient.NameValuePair;

import ss.artwork.ArtworkTodoItem;
import ss.crc.CRCTrackManager;
import ss.logs.TransferLog;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.queues.TrackQueueEntry;
import ss.server.DaapSite;
import ss.server.NetworkConstants;
import ss.server.NetworkError;
import ss.server.struct.MapStruct;
import ss.server.struct.ServerInfo;
import ss.sources.Source;
import ss.sources.rescan.RescanOptions;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackUpdateRecord;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class Client implements NetworkConstants {
	static int uploadCount = 0;
	static Object lock = new Object();

	/**
	 * Sends a GET asking for gzip and a closed connection, and turns any non-200 status into an
	 * IOException carrying the reason line. The connection is not closed here, so the caller must
	 * consume the returned stream.
	 */
	public static InputStream doCGI(DaapSite site, String u) throws IOException {
		AConnection cnx = new AConnection(site);
		NameValuePair enc = new NameValuePair("Accept-Encoding", "gzip");
		NameValuePair con = new NameValuePair("Connection", "close");
		NameValuePair[] headers = { enc, con };
		cnx.doGet(u, headers);
		int i = cnx.getStatusCode();
		if (i != 200) throw new IOException("Error with cgi: " + cnx.getReasonLine());
		InputStream is = cnx.getInputStream();
		return is;
	}

	/**
	 * Same request as doCGI, but the body is parsed into a MapStruct and throwWhy is called on it
	 * before returning.
	 */
	public static MapStruct doStandardCGI(DaapSite site, String u) throws IOException {
		AConnection cnx = new AConnection(site);
		NameValuePair enc = new NameValuePair("Accept-Encoding", "gzip");
		NameValuePair con = new NameValuePair("Connection", "close");
		NameValuePair[] headers = { enc, con };
		cnx.doGet(u, headers);
		int i = cnx.getStatusCode();
		if (i != 200) throw new IOException("Error with cgi: " + cnx.getReasonLine());
		MapStruct m = new MapStruct(cnx.getInputStream());
		m.throwWhy();
		return m;
	}
	
	/**
	 * The "9" is the same protocol version that writePostHeader sends; for example "ServerInfo"
	 * gives "sync.cgi?cmd=ServerInfo&vers=9".
	 */
	public static String syncCommandURL(String cmd){
		String url = "sync.cgi?cmd=" + cmd + "&vers=" + 9;
		return url;
	}
	/**
	 * Adds the track's iTunes id as "id" and its persistent id as "p" to the plain command URL.
	 */
	public static String syncCommandURL(String cmd, Track t){
		String url = "sync.cgi?cmd=" + cmd + "&vers=" + 9 + "&id=" + t.getITunesID() + "&p="
		+ t.getPersistentID();
		return url;
	}

	/**
	 * Uses a 10-second socket timeout, and allowPasswordDialog decides whether the connection may
	 * prompt the user. A non-200 status is only logged, and the body is still parsed.
	 */
	public static ServerInfo getServerInfo(DaapSite site, boolean allowPasswordDialog) throws IOException {
		AConnection cnx = new AConnection(site);

		NameValuePair enc = new NameValuePair("Accept-Encoding", "gzip");
		NameValuePair con = new NameValuePair("Connection", "close");
		NameValuePair[] headers = { enc, con };

		cnx.client.getParams().setSoTimeout(10000);
		cnx.setUserInteraction(allowPasswordDialog);
		try {
			String u = syncCommandURL("ServerInfo");
			cnx.doGet(u, headers);
			int i = cnx.getStatusCode();
			if (i != 200) DebugLog.println("get info: " + i + " u=" + u);
		} catch (IOException ioe) {
			// A 404 in the message is rewritten into a user-facing message naming the host and
			// port; other I/O errors are rethrown unchanged.
			if (ioe.getMessage().contains("404")) throw new IOException("This server is not a SuperSync server.\n\nPlease check the host ("
					+ site.getAddress() + ") and port number (" + site.getPort() + ") and try again.");
			else throw ioe;
		}
		InputStream is = cnx.getInputStream();
		MapStruct m = new MapStruct(is);
		m.throwWhy();
		ServerInfo info = new ServerInfo(m);
		return info;
	}

	/**
	 * Sends the "Wait" command and wraps the parsed reply as ServerInfo.
	 */
	public static ServerInfo doConnectionUpdate(DaapSite site) throws IOException {
		ServerInfo info = new ServerInfo(doStandardCGI(site, syncCommandURL("Wait")));
		return info;
	}

	/**
	 * Callers pass the same cmd that they wrote into the body header. A null or empty reply
	 * becomes an empty MapStruct, and throwWhy is skipped for it.
	 */
	static MapStruct post(DaapSite site, String cmd, ByteArrayOutputStream o) throws IOException {
		AConnection cnx = new AConnection(site);
		cnx.doPost("/post.cgi?cmd=" + cmd, o.toByteArray());
		byte[] b = cnx.getData(); // the server answers an empty result chunked, without a length
		if (b == null || b.length == 0) return new MapStruct();
		MapStruct m = new MapStruct(new ByteArrayInputStream(b));
		m.throwWhy();
		return m;
	}

	/**
	 * Body prefix for every POST in this class: int protocol version 9, a long 0, then the command
	 * name as modified UTF-8.
	 */
	public static void writePostHeader(DataOutputStream dos, String cmd) throws IOException {
		dos.writeInt(9);
		dos.writeLong(0);
		dos.writeUTF(cmd);
	}

	public static MapStruct doRemotePutTracksInTrash(DaapSite site, Track[] t) throws IOException {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "PutInTrash");

		// A count followed by one id/persistent-id pair per track; an empty array sends just a
		// count of 0.
		dos.writeInt(t.length);
		for (int x = 0; x < t.length; x++) {
			dos.writeInt(t[x].getITunesID());
			dos.writeUTF(t[x].getPersistentID());
		}
		return post(site, "PutInTrash", bas);
	}

	public static MapStruct doDeletePlaylist(DaapSite site, Playlist p) throws IOException {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "DeletePlaylist");
		dos.writeUTF(p.getPersistentID());
		return post(site, "DeletePlaylist", bas);
	}

	public static MapStruct doRemoteEmptyTrash(DaapSite site) throws IOException {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "EmptyTrash");
		return post(site, "EmptyTrash", bas);
	}

	/**
	 * Body after the header: count 1, the remote track's id and persistent id, the length-prefixed
	 * update list, then either the file length, its bytes and a long 0, or only a long 0.
	 */
	public static MapStruct doRemoteMetaInfoUpdate(DaapSite site, TrackUpdateRecord t, boolean sendFile) throws Exception {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "TakeTrackMeta");
		dos.writeInt(1);
		dos.writeInt(t.remote.getITunesID());
		dos.writeUTF(t.remote.getPersistentID());
		writeBytes(dos, t.listToByteArray());

		if (sendFile) {
			File f = t.local.getFileExists();
			if (f == null) throw new Exception("Unable to update meta data for track not found:" + t);
			else if (f != null) {
				dos.writeLong(f.length());
				FileShop.copy(new FileInputStream(f), dos, -1, true, false);
				dos.writeLong(0); // force end
			} else dos.writeLong(0); // end
		} else dos.writeLong(0); // end
		MapStruct result = null;
		try {
			result = post(site, "TakeTrackMeta", bas);
		} catch (Exception e) {
			// If the server's error mentions "sendFile" and no file was sent, the call repeats
			// once with sendFile true. That repeat has sendFile set, so it cannot retry again.
			if (e.getMessage() != null && e.getMessage().contains("sendFile") && !sendFile) result = doRemoteMetaInfoUpdate(site, t, true);
			else throw e;
		}
		return result;
	}

	/**
	 * Fails before building the body if the local file is missing. The server's record is named by
	 * its persistent id and then its id, followed by the local track's serialized bytes.
	 */
	public static MapStruct doReplaceTrack(DaapSite site, Track remote, Track local) throws Exception {
		File f = local.getFileExists();
		if (f == null) throw new Exception("Track file not found on disk.");
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "ReplaceTrack");

		dos.writeUTF(remote.getPersistentID());
		dos.writeInt(remote.getITunesID());

		dos.write(local.toByteArray());

		dos.writeInt(1);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeInt(0);

		dos.writeLong(f.length());
		FileShop.copy(new FileInputStream(f), dos, -1, true, false);
		// The CRC of the local track follows the terminating long 0.
		dos.writeLong(0); // force end
		dos.writeLong(local.getCRCValue());
		return post(site, "ReplaceTrack", bas);
	}

	/**
	 * Length-prefixed block; for example 3 bytes are written as int 3 plus the 3 bytes, 7 bytes in
	 * all.
	 */
	public static void writeBytes(DataOutputStream dos, byte[] b) throws IOException {
		dos.writeInt(b.length);
		dos.write(b);
	}

	/**
	 * Sends the target track's ids, the task string and the entry's CRC, size and image type, then
	 * the whole art file as a length-prefixed block. The reply is used only for post's checks.
	 */
	public static void uploadArtwork(DaapSite site, ArtworkTodoItem todo) throws Exception {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "PostArtwork");

		dos.writeInt(todo.to.getITunesID());
		dos.writeUTF(todo.to.getPersistentID());
		dos.writeUTF(todo.task);
		dos.writeLong(todo.entry.getCrc());
		dos.writeInt(todo.entry.getWidth());
		dos.writeInt(todo.entry.getHeight());
		dos.writeUTF(todo.entry.getImageType());
		writeBytes(dos, FileShop.readFile(todo.artFile));
		post(site, "PostArtwork", bas);
	}

	/**
	 * Refuses files that are missing or shorter than 100 bytes, and computes the CRC if the track
	 * has none. The value r is only printed in the failure log line.
	 */
	public static Track postTrack(DaapSite site, TrackQueueEntry tqe) throws Exception {
		long r = System.currentTimeMillis() % 1000;
		Track track = tqe.track;
		long crc1 = track.getCRCValue();
		File file = track.getFileExists();
		if (file == null) throw new IOException("Track not found:" + track);
		long len = file.length();

		if (len == 0) throw new Exception("Invalid File: length 0: " + file.getAbsolutePath() + " exists=" + file.exists());
		else if (len < 100) throw new Exception("Invalid File: File length too small: " + file.getAbsolutePath() + " exists="
				+ file.exists() + " length=" + file.length());
		if (!track.hasCRC()) {
			crc1 = CRCTrackManager.instance.calcCRC(track);
			if (!track.hasCRC()) throw new Exception("Unable to create crc for file: " + file.getAbsolutePath() + " exists=" + file.exists()
					+ " length=" + file.length());
		}
		// Two-phase upload: the first POST uses the entity with write false. If that reply has no
		// "why", the same entity is posted again with write true on a new connection.
		PostTrackEntity pte = new PostTrackEntity(tqe, false);

		AConnection post = new AConnection(site);
		MapStruct map = post.doPost("/post.cgi?cmd=TakeTrack", pte);
		if (!map.has("why")) {
			pte.write = true;
			tqe.setMessage("Uploading track");
			post.close();
			post = new AConnection(site);
			map = post.doPost("/post.cgi?cmd=TakeTrack", pte);
		}
		String why = map.getString("why");

		String moreInfo = "";
		int newid = map.getInt("id", -1);
		NetworkError status = map.getErr("err");

		// On a CRC mismatch the CRC is recomputed twice, and all three values go into the transfer
		// log. A disk-space message overrides the status with kDiskFull.
		if (why.indexOf("CRC does not match") != -1) {
			CRCTrackManager.instance.calcCRC(track);
			long crc2 = track.getCRCValue();
			long crc3 = CRCTrackManager.instance.calcCRC(track);
			moreInfo += ":: Server returned CRC Error:" + why + " crc1=" + crc1 + " crc2=" + crc2 + " crc3=" + crc3;
		} else if (why.toLowerCase().indexOf("not enough space on the disk") != -1) status = NetworkError.kDiskFull;
		// An undefined status is an exception rather than a queue error, using the server text if
		// any.
		if (status == NetworkError.kUndefined) {
			if (why.length() > 0) throw new IOException(why);
			else throw new IOException("Unknown error postTrack..." + post.getReasonLine());
		}
		Track result = null;
		// A skip that still returns an id is treated as a successful upload, with ignoreRate set.
		if (status == NetworkError.kSkipped && newid != -1) {
			status = NetworkError.kPostSuccess;
			tqe.ignoreRate = true;
		}
		switch (status) {
		// The result is a clone of the local track with the new id, plus pid, file path and
		// relative path when the reply has them. Every other status returns null.
		case kPostSuccess: {
			if (map.getBool("ignorerate", false)) tqe.ignoreRate = true;
			result = track.clone(1);
			result.setITunesID(newid);
			if (map.has("pid")) result.setPersistentID(map.getString("pid"));
			if (map.has("dest")) {
				String dest = map.getString("dest");
				result.setMeta(TrackElement.kFilePath, dest);
			}
			if (map.has("relpath")) result.setMeta(TrackElement.kRelPath, map.getString("relpath"));
			tqe.setMessage("uploaded");
			tqe.done();
		}
		break;
		case kSkipped: {
			tqe.setSkipped(why);
		}
		break;
		case kUploadsDisabled: {
			tqe.setError("uploads disabled", why);
			// Disabled uploads and the demo limit pause the whole queue, not just this entry.
			tqe.queue.pauseQueue(why, status);
		}
		break;
		case kPostError: tqe.setError("put error", why);
			break;
		case kDiskFull: {
			tqe.setError("disk full", why);
			tqe.queue.noDiskSpace();
		}
		break;
		case kRetryLater: {
			tqe.setError("retry later", why);

		}
		break;
		case kDemoLimitReached: {
			tqe.setError("upload demo limit reached", why);
			tqe.queue.pauseQueue(why, status);
		}
		break;
		default:
			tqe.setError("unknown error: postTrack: " + status, why);
		}
		// Every outcome reaches the transfer log; non-success outcomes are also printed with the
		// full reply map.
		TransferLog.instance
				.logTransfer(track, "postTrack: status=" + status + ", id=" + newid + " tqe=" + tqe.inspect(",") + moreInfo);
		if (status != NetworkError.kPostSuccess) System.err.println("Post track done: " + tqe + " r=" + r + " map=" + map.inspect(","));
		return result;
	}


	/**
	 * Only for remote tracks that lack a persistent id. The server is asked by id, size and
	 * seconds. An empty reply returns false and leaves the track unchanged.
	 */
	public static boolean updatePID(DaapSite site, Track t) throws IOException {
		assert !t.hasPersistentID();
		assert (t.isRemote());
		String url = syncCommandURL("GetTrackPID") + "&id=" + t.getITunesID() + "&s=" + t.getSize() + "&time=" + t.getSeconds();
		AConnection cnx = new AConnection(site);
		cnx.doGet(url, null);
		if (cnx.getStatusCode() != 200) {
			String rs = cnx.getReasonLine();
			// A reason containing "Refresh" calls Source.getNetSource() before the error is
			// thrown.
			if (rs.contains("Refresh")) Source.getNetSource();
			throw new IOException("Error getting track id: " + rs + "\nTrack:" + t.mediumTitle());
		}
		String s = cnx.getText();
		cnx.close();
		if (s.length() > 0) {
			t.setPersistentID(s);
			return true;
		}
		return false;
	}

	/**
	 * Stops at the first track whose persistent id cannot be fetched and returns a message. An
	 * empty string means every track now has one.
	 */
	public static String checkTrackPIDs(DaapSite site, Track[] list) throws IOException {
		for (Track t : list) {
			if (!t.hasPersistentID()) {
				boolean b = updatePID(site, t);
				if (!b) return "Remote iTunes has not finished updating track " + t;
			}
		}
		return "";
	}

	/**
	 * Returns a non-empty string when tracks are not ready or the server reports a problem. Local
	 * ids are updated only when the error code is 0.
	 */
	public static String postPlaylist(DaapSite site, Playlist newPlaylist, Playlist replacePlaylist) throws IOException {
		String err = checkTrackPIDs(site, newPlaylist.getTrackArray());
		if (err.length() > 0) return err;

		System.err.println("postPlaylist: " + newPlaylist.inspect());
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "TakePlaylist");
		dos.writeLong(0);

		// The replace flag, id and pid are always written, as false, 0 and "" when nothing is
		// replaced, so the layout stays fixed.
		if (replacePlaylist != null) {
			dos.writeBoolean(true);
			dos.writeInt(replacePlaylist.getID());
			dos.writeUTF(replacePlaylist.getPersistentID());
		} else {
			dos.writeBoolean(false);
			dos.writeInt(0);
			dos.writeUTF("");
		}
		writeBytes(dos, newPlaylist.toByteArray());
		MapStruct m = post(site, "TakePlaylist", bas);
		if (m.getErr() == 0) {
			newPlaylist.setId(m.getInt("id"));
			newPlaylist.setPersistentID(m.getString("pid"));
			newPlaylist.setError(m.getString("warning"));
			PlaylistManager.instance.playlistTransferred(newPlaylist, replacePlaylist);
		}
		return m.getWhy();
	}

	/**
	 * Selects the kind of info by "what". It returns the connection with the reply still unread,
	 * so the caller must read it and close it.
	 */
	private static AConnection getInfo(DaapSite site, String what, int id, String pid) throws IOException {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "GetInfo");
		dos.writeLong(0);
		dos.writeInt(1); // version for track info
		dos.writeUTF(what);
		dos.writeInt(id);
		dos.writeUTF(pid);
		AConnection cnx = new AConnection(site);
		cnx.doPost("/post.cgi?cmd=GetInfo", bas.toByteArray());
		return cnx;
	}

	public static Track getTrackInfo(DaapSite site, int id, String pid, boolean reprobe) throws IOException {
		InputStream is = null;
		// Reprobe asks the server to probe the file again instead of returning stored track info.
		String cmd = reprobe ? "probe" : "track";
		AConnection cnx = getInfo(site, cmd, id, pid);
		try {
			is = cnx.getInputStream();
			Track t = new Track(1);
			t.readSelf(new ObjectInputStream(is));
			return t;
		} finally {
			cnx.close();
			if (is != null) is.close();
		}
	}

	public static Playlist getPlaylistInfo(DaapSite site, int id, String pid) throws IOException {
		InputStream is = null;
		AConnection cnx = getInfo(site, "playlist", id, pid);
		try {
			is = cnx.getInputStream();
			Playlist t = new Playlist(1);
			t.readSelf(new ObjectInputStream(is));
			return t;
		} finally {
			cnx.close();
			if (is != null) is.close();
		}
	}

	/**
	 * Each enabled option adds "&<name>=1" in enum declaration order. The raw progress stream is
	 * returned.
	 */
	public static InputStream rescanRemote(DaapSite site, RescanOptions o) throws IOException {
		
		String cmd = syncCommandURL("RescanStart");
		for (RescanOptions.OPT c : RescanOptions.OPT.values()){
			if (o.get(c)) cmd += "&" + c.name() + "=1";
		}
		return doCGI(site, cmd);
	}

	public static InputStream getRescanProgress(DaapSite site) throws IOException {
		return doCGI(site, syncCommandURL("RescanProgress"));
	}

	public static MapStruct cancelRescan(DaapSite site) throws IOException {
		return doStandardCGI(site, syncCommandURL("RescanCancel"));
	}

	/**
	 * Sends uid, lock name and lockOnly false; the reply is discarded beyond post's own checks.
	 */
	public static void checkLocks(DaapSite site, String lockName, String uid) throws IOException{

		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		writePostHeader(dos, "CheckLocks");
		dos.writeUTF(uid);
		dos.writeUTF(lockName);
		dos.writeBoolean(false); // lockOnly
		post(site, "CheckLocks", bas);
		
	}

}
