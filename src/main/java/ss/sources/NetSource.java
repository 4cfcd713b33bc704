/*
 * Represents a remote music library reached over HTTP through a DaapSite. It loads the library's
 * tracks, playlists and artwork, and sends uploads, trash requests, metadata changes and playlist
 * changes back to the server. Loading runs load, which calls doConnectBlock; that runs
 * _doConnectBlock on a sub-thread, which calls connect to fetch ServerInfo and check the serial
 * key and lock files, then reads the library and starts the UpdateRunner monitor through
 * periodicTask. The serverInfo set by connect and replaced by each monitor poll drives capability
 * checks such as isReadOnly, canTrashTracks and isUploadAllowed. Site details persist through
 * writeSourceInfo and readSourceHeader, which must keep the same field order.
 */
package ss.sources;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.NameValuePair;

import ss.artwork.ArtworkTodoItem;
import ss.crc.ArtworkCache;
import ss.gui.SWTAsync;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressTaskThread;
import ss.license.LicenseException;
import ss.logs.TransferLog;
import ss.net.AConnection;
import ss.net.Client;
import ss.net.Connection;
import ss.platform.IProgress;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.queues.TrackQueueEntry;
import ss.server.DaapSite;
import ss.server.NetworkConstants;
import ss.server.SiteManager;
import ss.server.credentials.AccessKind;
import ss.server.struct.ServerInfo;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.NetworkRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.tracks.TrackUtil;
import ss.util.EventTimer;
import ss.util.NVP;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.FileShop;

public class NetSource extends Source implements NetworkConstants {

	public boolean connectedToDemo() {
		return isSuperSyncDemo;
	}

	/**
	 * Returns null when there is no site or its address is empty, so callers treat an address-less
	 * site as no site at all. For a demo site whose credentials differ from the demo values it
	 * only prints to stderr and still returns the site.
	 */
	public DaapSite getSite() {
		if (site == null) {
			return null;
		}

		if (site.isDemoSite()) {
			if (!site.getDecryptedPass().equals("demo")
					|| !site.getUserName().equals("demo")) {
				System.err.println("site error!");
			}
		}

		if (site.getAddress().equals("")) {
			return null;
		}
		return site;
	}

	/**
	 * The source starts as needing a save so the new site details get written out; a null host is
	 * caught only by the assert, and only when assertions are enabled.
	 */
	public NetSource(DaapSite host, int src) {
		super(src);
		assert host != null;
		this.site = host;
		setNeedSave(true);
	}

	/**
	 * Starts with an empty DaapSite whose fields are filled later, for example by
	 * readSourceHeader.
	 */
	public NetSource(int src) {
		this(new DaapSite(), src);
	}

	private NetSource() {
		this(null, 1);
	}

	/**
	 * The same DaapSite object is kept for the whole life of the source; connect and
	 * readSourceHeader change its fields in place.
	 */
	final DaapSite site;

	@Override
	public SourceKind getKind() {
		return SourceKind.kKindNetworkSuperSync;
	}

	/**
	 * Does nothing while stayConnected is true, which is its initial value; only close clears it,
	 * so in practice the monitor is told to quit with logout only during close.
	 */
	void disconnect() {
		if (stayConnected) {
			return;
		}

		if (connected()) {
			if (updateRunner != null) {
				updateRunner.quit(true);
			}
		}
	}

	@Override
	public IRescanner createRescanTask(RescanOptions options) {
		IRescanner rescanner = new NetworkRescanner(this, options);
		return rescanner;
	}

	/**
	 * Example: a plain remote source whose site is named Den gives "Remote Networked Library
	 * 'Den'"; with no site or an empty name only the label is returned.
	 */
	@Override
	public String getShortDesc() {
		String out = "Remote Networked Library";
		if (isSuperSyncSource) {
			out = "Networked SuperSync";
		}
		DaapSite ds = getSite();
		if (ds != null) {
			if (ds.getName().length() > 0) {
				ds.check();
				out = out + " '" + ds.getName() + "'";
			}
		}
		return out;
	}

	/**
	 * Gates disconnect; isSuperSyncSource is set in connect when the server reports a
	 * sync_version, isSuperSyncDemo when the serial is one of two demo serials, and accessKind
	 * stays null when the server sends none or an unknown name.
	 */
	boolean stayConnected = true;
	boolean isSuperSyncSource = false;
	boolean isSuperSyncDemo = false;
	AccessKind accessKind = null;

	public String getHostPort() {
		return getHostAndPort();
	}

	@Override
	public File getTrackFile(Track t) {
		return null;
	}

	@Override
	public boolean fastInputStream(Track t) {
		return false;
	}

	public void abortRequest(int typ) {
		userCanceledLoad = true;
	}

	/**
	 * Besides the base class handling, this sets the cancel flag that connect checks before
	 * fetching server info and again after the lock check.
	 */
	@Override
	public void userCanceledLoad() {
		super.userCanceledLoad();
		abortAll();
	}

	public void abortAll() {
		for (int x = 0; x < 4; x++) {
			abortRequest(x);
		}
		this.userCanceledLoad = true;
	}

	/**
	 * Starts empty and is replaced in connect and then on every monitor poll, so capability
	 * queries always read the latest server reply.
	 */
	ServerInfo serverInfo = new ServerInfo();

	/**
	 * An empty string means no reason is known; later steps in connect overwrite earlier ones, so
	 * the localhost message wins over an upload message.
	 */
	public String whyRemoteDoesntSupportUpload = "";

	protected void connect() throws Exception, LicenseException {

		if (Log.moreClient()) {
			println("Connecting to host: " + getHostAndPort());
		}
		if (userCanceledLoad) {
			return;
		}

		// Any failure here propagates and aborts the whole connect.
		serverInfo = Client.getServerInfo(getSite(), true);

		String fs = serverInfo.getString("separator");
		// Example: separator "/" gives '/', while an empty or two-character value falls back to
		// the local File.separatorChar.
		fileSeparator = (fs.length() == 1) ? fs.charAt(0) : File.separatorChar;

		String auth = serverInfo.getString("accessKind");
		// An unknown access name is logged and leaves accessKind as it was instead of failing the
		// connect.
		if (auth.length() > 0) {
			try {
				accessKind = AccessKind.valueOf(auth);
			} catch (Throwable th) {
				DebugLog.report(th, "Error with accessKind " + auth);
			}
		}

		String sname = serverInfo.getServerName();
		// A server-reported name overrides both the stored site name and the source name.
		if (sname != null) {
			getSite().setName(sname);
			this.setName(sname);
		}
		localHost = "localhost".equals(getSite().getAddress());

		syncVersion = serverInfo.getString("sync_version");
		isSuperSyncSource = (syncVersion.length() > 0);

		// Servers reporting an integer version at or below this threshold are refused before any
		// license check.
		if (serverInfo.getIntVersion() <= 20100401) {
			// remote server is too old!
			throw new Exception(
					"Unable to connect to old version of SuperSync "
							+ syncVersion
							+ "\nRecommend the upgrade to the latest version on all machines.");
		}

		setSourceKind(SourceKind.kKindNetworkSuperSync);

		if (!serverInfo.supportsUpload()) {
			whyRemoteDoesntSupportUpload = "uploads disabled";
		}

		String ser = serverInfo.getSerial();

		if (Log.moreClient()) {
			println("connect: " + serverInfo.inspect(","));
		}

		// No serial means the remote cannot take uploads; otherwise the key check result decides
		// whether the connect proceeds.
		if (ser.equals("")) {
			whyRemoteDoesntSupportUpload = "upload not supported";
		} else {
			// remote is a supersync!
			int r = SuperSync.checkKey(ser);

			// a localhost-only key is accepted when connecting to localhost
			if (r == 2) {
				if (localHost) {
					r = 0;
				}
			}

			// Any nonzero result left after the localhost adjustment throws, using r as an index
			// into kConnectErrors, so every result checkKey can return must be a valid index.
			if (r != 0) {
				throw new LicenseException(SuperSyncConstants.kConnectErrors[r]);
			}

			if (NetSource.supersync_dev_only) {

			}
			// Either of these serials marks the connection as a demo, which connectedToDemo
			// reports.
			if (ser.equals("PB1") || ser.equals("DEMO1")) {
				isSuperSyncDemo = true;
			}
		}

		if (localHost) {
			whyRemoteDoesntSupportUpload = "Connected to localhost for testing";
		}

		// The lock check runs last, and a cancel that arrives during it is honoured by the return
		// that follows.
		checkLockFiles();
		if (userCanceledLoad) {
			return;
		}

	}

	/**
	 * Writes a lock file into each local media directory, all holding the same uid (the current
	 * time in milliseconds as text), then asks the server to check for that file name and uid. The
	 * step is skipped when there is no local directory source or the server lacks lock support.
	 * The finally block deletes the files whether checkLocks succeeds or throws, and deleteOnExit
	 * covers an exit before that point.
	 */
	private void checkLockFiles() throws Exception {

		String uid = "" + System.currentTimeMillis();
		LocalDirectorySource lds = Source.getLocalDirectorySource();
		if (lds == null) {
			return;
		}

		if (!serverInfo.supportsLocks()) {
			return;
		}
		ArrayList<File> locks = new ArrayList<File>();
		for (MediaDirectory m : lds.getMediaDirectories()) {
			File f = new File(m.getDir(), ".supersync.lock");
			f.deleteOnExit(); // make sure we cleanup locks
			locks.add(f);
			FileShop.writeFile(f, uid, true);
		}

		try {
			Client.checkLocks(getSite(), ".supersync.lock", uid);
		} finally {
			for (File f : locks) {
				f.delete(); // delete our own lock files
			}
		}
	}

	private String getHostAndPort() {
		if (site == null) {
			return "";
		}

		return site.hostAndPort();
	}

	boolean localHost = false;

	/**
	 * Reads the server's demo flag, defaulting to false; this is separate from isSuperSyncDemo,
	 * which comes from the serial.
	 */
	private boolean isDemo() {
		return serverInfo.getBool("demo", false);
	}

	/**
	 * All conditions must hold: remote trash is supported, the source is writable and not a demo,
	 * and the server allows emptying its trash.
	 */
	public boolean remoteSupportsEmptyTrash() {
		if (serverInfo == null) {
			return false;
		}

		if (!serverInfo.supportsRemoteTrash()) {
			return false;
		}

		if (isReadOnly() || isDemo()) {
			return false;
		}

		if (!serverInfo.supportsRemoteEmptyTrash()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean canTrashTracks() {
		if (serverInfo == null) {
			return false;
		}
		if (isDemo()) {
			return false;
		}
		if (!serverInfo.supportsRemoteTrash()) {
			return false;
		}
		return super.canTrashTracks();
	}

	/**
	 * Read-only if the server says so or the access kind lacks write; otherwise the base class
	 * decides.
	 */
	@Override
	public boolean isReadOnly() {
		if (serverInfo != null) {
			if (serverInfo.readOnly()) {
				return true;
			}
		}
		if (accessKind != null) {
			if (!accessKind.hasWrite()) {
				return true;
			}
		}
		return super.isReadOnly();
	}

	public boolean remoteSupportsMetaUpdates() {
		boolean m = serverInfo.supportsMetaUpdates();
		boolean ro = isReadOnly();
		if (m && !ro) {
			return true;
		}
		return false;
	}

	public boolean remoteSupportsDeletePlaylists() {
		if (serverInfo.supportsDeletePlaylist() && !isReadOnly()
				&& !isDemo()) {

			return true;
		}
		return false;
	}

	/**
	 * Background monitor that polls the server every five seconds and closes the source on
	 * failure. On exit it clears the outer updateRunner field so periodicTask can start a new one.
	 */
	class UpdateRunner extends Thread {

		UpdateRunner(NetSource source) {
			super("Connection Monitor:" + source.getHostPort());
			src = source;

		}

		/**
		 * The flags are volatile and read by the loop, which sees them only after the current poll
		 * or its five-second sleep ends.
		 */
		public void quit(boolean logout) {
			println("quitting update runner... " + logout);
			this.quit = true;
			why = "quit";
			this.doLogout = logout;
		}

		volatile boolean doLogout = false;
		volatile boolean quit = false;
		final NetSource src;
		String why = "";
		/**
		 * The counters only feed the log message written when a poll fails.
		 */
		int consecBad = 0, consecGood = 0;

		@Override
		public void run() {

			consecBad = consecGood = 0;
			NetSource.this.getSite();
			try {
				while (!quit && isOpen() && (updateRunner != null)) {
					try {
						doConnectionUpdate();
						consecBad = 0;
						consecGood++;
						Thread.sleep(5000);
					} catch (Throwable e) {

						consecBad++;
						// A failure whose message contains "404" is treated as a server restart:
						// the source is closed without logout, the user is offered a reconnect,
						// and the loop ends.
						if (e.getMessage() != null && e.getMessage().indexOf("404") != -1) {
							// server restarted.
							why = "server restarted";
							doLogout = false;
							quit = true;
							SourceManager.instance.closeSource(src);
							MessageBoxFactory
									.askReconnect(
											"The server was restarted. Some settings have been lost.",
											getName() + " at "
													+ NetSource.this.getSite().hostAndPort());
							break;
						}
						// Any other failure while the source is still open closes the source with
						// logout and shows an error on that first failure.
						if ((!quit) && (isOpen())) {
							log.report(
									e,
									"netsource monitor exception: bad="
											+ consecBad + " good=" + consecGood);

							boolean b = true;

							b = false;
							if (!b) {
								why = "user quit";
								doLogout = true;
								quit = true;
								SourceManager.instance.closeSource(src);
								MessageBoxFactory
										.showError(
												null,
												"Remote source closed unexpectedly. \nThe server may have gone offline, went to sleep, or the network is down. \nYou can try to reconnect.");
							}
							consecGood = 0;
						}
					}
				}

			} finally {
				// Builds an exit reason only when no step set one, from the quit flag and the
				// closing state.
				if (why.length() == 0) {
					if (quit)
						why += " quit true";
					if (isClosing())
						why += " closing true";
				}
				println("supersync update runner exit: " + why);
				src.updateRunner = null;
			}
			return;
		}
	}

	/**
	 * Each call replaces serverInfo with a fresh reply; an exception here is what the monitor
	 * counts as a failed poll.
	 */
	protected void doConnectionUpdate() throws Exception {
		this.serverInfo=Client.doConnectionUpdate(getSite());
	}

	private UpdateRunner updateRunner = null;

	public void updateStatus(String name, int status) {
		println("status: " + name + " " + status);

	}

	Throwable loadException = null;

	/**
	 * Prompts for a password through SiteManager when the site has none, then runs the connect on
	 * its own thread under progressTask. A throwable caught in that thread is stored in
	 * loadException and rethrown here if it is set when runSubThread returns.
	 */
	public void doConnectBlock() throws Throwable {

		getSite();
		if (!site.hasPassword()) {
			SiteManager.instance.setPassword(site);
		}
		getSite();

		Thread connectThread = new Thread("daap connect") {
			public void run() {
				try {
					_doConnectBlock();
				} catch (Throwable e) {
					e.printStackTrace();
					loadException = e;
				}
			}
		};

		progressTask.runSubThread(connectThread);

		if (loadException != null) {
			throw loadException; // set by thread
		}
	}

	private void _doConnectBlock() throws Exception {
		setTask("Connecting to " + getShortDesc(), "supersync://"
				+ getSite().hostAndPort());

		// make sure the localhost server is running.
		if ("localhost".equals(getSite().getAddress())) {
			// For a local address this polls once a second, without a time limit, until the local
			// server exists and reports running.
			while ((SuperSync.instance.getSuperSyncServer() == null)
					|| (!SuperSync.instance.getSuperSyncServer().isRunning())) {
				setTask(null, "Waiting for localhost server...");
				Thread.sleep(1000);
			}
		}

		connect();

		if (whyRemoteDoesntSupportUpload.length() > 0) {
			setTask(null, whyRemoteDoesntSupportUpload);
			println(whyRemoteDoesntSupportUpload);
		}

		EventTimer evt = new EventTimer();
		// The library is read only after connect succeeds; periodicTask then starts the connection
		// monitor.
		readLibrary();
		SiteManager.instance.visitingSite(getSite(), true);

		setTask("Preparing display", "");
		periodicTask();

	}

	IProgress getProgressDialog() {
		if (progressTask == null) {
			return null;
		}
		return progressTask.getProgressDialog();
	}

	/**
	 * IOExceptions pass through unchanged; any other throwable, license errors included, is logged
	 * and rewrapped as an IOException that keeps only its message.
	 */
	@Override
	public void load() throws IOException, InterruptedException {
		try {
			super.load();
			doConnectBlock();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable e) {
			DebugLog.report(e, "error connecting");

			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void close() {
		// Clearing stayConnected first is what lets disconnect stop the monitor with logout.
		stayConnected = false;
		disconnect();
		super.close();
	}

	public File getDirectory(int select) {
		return null;
	}

	/**
	 * Demo sites are never saved; any other site can be.
	 */
	@Override
	public boolean canSave() {
		if (site != null) {
			if (site.isDemoSite()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The field order must match readSourceHeader exactly: address, name, encrypted password,
	 * port, version, one boolean, three longs, two ints, user name and one more string. The fixed
	 * false, zero and empty values fill slots that readSourceHeader reads and ignores.
	 */
	@Override
	protected void writeSourceInfo(ObjectOutputStream fos) throws IOException {
		DaapSite ds = getSite();
		fos.writeUTF(ds.getAddress());
		fos.writeUTF(ds.getName());
		fos.writeUTF(ds.getEncryptedPass());
		fos.writeInt(ds.getPort());
		fos.writeInt(ds.getVersion());
		fos.writeBoolean(false);
		fos.writeLong(0);
		fos.writeLong(0);
		fos.writeLong(0);
		fos.writeInt(0);
		fos.writeInt(0);
		fos.writeUTF(ds.getUserName());
		fos.writeUTF("");
	}

	/**
	 * Only address, name, password, user and port are restored; the other fields are read just to
	 * move the stream forward. Need-save is cleared because the site now matches what is stored.
	 */
	@Override
	protected void readSourceHeader(ObjectInputStream fis) throws IOException {

		String addr = fis.readUTF();
		String name = fis.readUTF();
		String pw = fis.readUTF();
		int port = fis.readInt();
		int version = fis.readInt();
		boolean remote = fis.readBoolean();
		long songs = fis.readLong();
		long plays = fis.readLong();
		long tracksize = fis.readLong();
		int lastday = fis.readInt();
		int daayear = fis.readInt();
		String user = fis.readUTF();
		String protocol = fis.readUTF();
		site.setAddress(addr);
		site.setName(name);
		site.setEncryptedPass(pw);
		site.setUserName(user);
		site.setPort(port);
		this.setNeedSave(false);
	}

	@Override
	public void statusUpdate(String msg) throws InterruptedException {

		this.setTask(null, msg);
	}

	/**
	 * The track is requested by its iTunes and persistent IDs, and its size is set from the
	 * reply's content length before the stream is handed back; a non-200 status throws inside
	 * getConnection.
	 */
	@Override
	public InputStream getInputStream(Track t) throws Exception {
		Connection cnx = getConnection(NetSource.syncCommandURL("GetTrack&id="
				+ t.getITunesID() + "&p=" + t.getPersistentID()));
		long l = cnx.getContentLength();
		t.setSize(l);
		return cnx.getInputStream();
	}

	@Override
	public void commandDone() {

	}

	@Override
	public void commandError(Exception err) {

	}

	/**
	 * Example: "GetTracks" gives "sync.cgi?cmd=GetTracks&vers=9"; any extra parameters must
	 * already be part of cmd.
	 */
	public static String syncCommandURL(String cmd) {
		String url = "sync.cgi?cmd=" + cmd + "&vers="
				+ 9;
		return url;
	}

	/**
	 * Example: id 42 with posterOnErr true gives
	 * "sync.cgi?cmd=GetTrackArt&vers=9&id=42&posteronerror=true".
	 */
	public static String _getArtworkFileURL(int id, boolean posterOnErr) {
		String url = "sync.cgi?cmd=GetTrackArt&vers=9&id=" + id;
		if (posterOnErr) {
			url += "&posteronerror=true";
		}
		return url;
	}

	public boolean connected() {
		return true;
	}

	/**
	 * Returns an empty string when uploads are allowed, otherwise the first reason found: server
	 * support, then remoteness, then the base class.
	 */
	@Override
	public String isUploadAllowed() {
		if (this.serverInfo == null) {
			return "Not initialized";
		}
		if (!this.serverInfo.supportsUpload()) {
			return "Source does not support track uploads";
		}
		if (!this.isRemote()) {
			return "Source is not remote";
		}

		return super.isUploadAllowed();
	}

	/**
	 * Extra checks apply only to local playlists that the base class already accepts; missing
	 * playlist-upload support replaces any upload reason. Example: "Source is not remote" plus no
	 * playlist support yields "Uploading of playlists not enabled".
	 */
	@Override
	public String canSyncPlaylist(Playlist p) {
		String out = super.canSyncPlaylist(p);
		if (out.equals("") && p.isLocal()) {
			if (this.isUploadAllowed().length() > 0) {
				out += isUploadAllowed();
			}
			if (!serverInfo.supportsUploadPlaylists()) {
				out = "Uploading of playlists not enabled";
			}
		}
		return out;
	}

	/**
	 * An empty reply records the transfer. A reply containing "try again" in any case asks the
	 * user, and yes posts again; no, or a dialog error, returns without recording success or
	 * failure. Any other non-empty reply throws, and the outer catch records the failure and
	 * rethrows.
	 */
	public void syncPlaylistBlock(Playlist newPlaylist, Playlist replacePlaylist)
			throws Exception {

		try {
			int replaceID = 0;
			if (replacePlaylist != null) {
				replaceID = replacePlaylist.getID();
			}

			do {
				String whynot = Client.postPlaylist(getSite(), newPlaylist,
						replacePlaylist);
				TransferLog.instance.logTransfer(newPlaylist,
						"Upload Playlist: [" + whynot + "]");
				if (replacePlaylist != null) {
					TransferLog.instance.logTransfer(replacePlaylist,
							"Replacing Playlist");
				}
				if ("".equals(whynot)) {
					break;
				} else if ((whynot != null) && (whynot.length() > 0)) {
					// might try again...
					println("upload playlist " + newPlaylist.getName()
							+ " failed: " + whynot);
					if (whynot.toLowerCase().indexOf("try again") != -1) {
						try {
							boolean r = MessageBoxFactory
									.askYesNo(
											null,
											"Retry to upload playlist?",
											whynot
													+ "\n\n"
													+ "SuperSync needs to finish updating iTunes before playlists can be synchronized.\n\n"
													+ "Would you like to retry?",
											true);
							if (r) {
								continue; // try it again...
							} else {
								return;
							}
						} catch (Throwable t) {
							t.printStackTrace();
							return;
						}
					} else {
						throw new Exception(whynot);
					}
				}
			} while (true);
			// tell playlist manager that we did this:
			PlaylistManager.instance.playlistTransferred(newPlaylist,
					replacePlaylist);
		} catch (Exception e) {
			PlaylistManager.instance.playlistNotTransferred(newPlaylist, e);
			throw e;
		}
	}

	@Override
	public void syncPlaylist(Playlist newPlaylist, Playlist oldPlaylist)
			throws Exception {
		syncPlaylistBlock(newPlaylist, oldPlaylist);
	}

	@Override
	public boolean isNetSource() {
		return true;
	}

	public void putTracksInRemoteTrash(Track[] t) throws Exception {
		SWTAsync.assertNot();
		Client.doRemotePutTracksInTrash(getSite(), t);
	}

	/**
	 * Refuses read-only sources, then moves the tracks to the remote trash, asks the server to
	 * empty its trash (that call takes no track list) and refreshes tracks. Progress text is
	 * skipped when task is null, and the same list is returned.
	 */
	@Override
	public ArrayList<Track> deleteTrashTracks(ArrayList<Track> list,
			ProgressTaskThread task) throws Exception {
		if (isReadOnly()) {
			throw new Exception("Source is read only");
		}

		if (task != null) {
			task.setTask(null, "Putting remote tracks in trash");
		}

		putTracksInRemoteTrash(TrackUtil.toTrackArray(list));

		if (task != null) {
			task.setTask(null, "Emptying remote trash...");
		}

		Client.doRemoteEmptyTrash(getSite());

		if (task != null) {
			task.setTask(null, "Finishing...");
		}
		refreshTracks(task);
		return list;
	}

	public void doRemoteMetaInfoUpdate(TrackUpdateRecord tur) throws Exception {
		SWTAsync.assertNot();
		Client.doRemoteMetaInfoUpdate(getSite(), tur, false);
	}

	/**
	 * The server does the replacement from the two track records; newFile is not sent, and
	 * newTrack is returned as given.
	 */
	@Override
	public Track replaceTrack(Track existingTrack, Track newTrack, File newFile)
			throws Exception {

		Client.doReplaceTrack(getSite(), existingTrack, newTrack);

		return newTrack;
	}

	@Override
	public void periodicTask() {
		super.periodicTask();

		// This is the only place a monitor is started, so a monitor that exited is restarted on
		// the next periodic task while the source is open.
		if ((updateRunner == null) && (isOpen())) {
			println("Restart update runner...");
			updateRunner = new UpdateRunner(this);
			updateRunner.start();
		}

	}

	String syncVersion = "";
	
	/**
	 * Sends a GET asking for gzip and a closed connection after the reply; any status other than
	 * 200 throws an IOException with the reason line, and the caller then owns the returned
	 * connection.
	 */
	Connection getConnection(String url) throws IOException {
		Connection cnx = newConnection();
		
		NameValuePair enc=new NameValuePair("Accept-Encoding","gzip");//http
		NameValuePair con=new NameValuePair("Connection","close");//http
		
		NameValuePair []headers={enc,con};

		cnx.doGet(url,headers);
		
		if(cnx.getStatusCode()!=200){//http
			throw new IOException("Error: "+cnx.getReasonLine());
		}
		
		return cnx;
	}
	/**
	 * execute a cgi command and return the net stream to the caller
	 */
	InputStream doCGI(String url) throws IOException {
		// The caller must close the returned stream.
		Connection cnx = getConnection(url);
		InputStream is = cnx.getInputStream();
		return is;
	}

	Connection newConnection() {
		AConnection cnx=new AConnection(getSite());
		
		return cnx;
	}

	/**
	 * Synchronized so concurrent callers load the cache once; it is then kept for the life of the
	 * source. The stream is closed even if readSelf fails, and in that case artCache stays null so
	 * the next call retries.
	 */
	@Override
	public synchronized ArtworkCache getArtworkCache(IProgress progress)
			throws Exception {
		if (this.artCache == null) {

			ArtworkCache cache = new ArtworkCache(getSourceID());

			InputStream is = doCGI(NetSource.syncCommandURL("GetArtworkCache"));
			try {
				DataInputStream dis = new DataInputStream(is);
				cache.readSelf(dis);
			} finally {
				is.close();
			}
			artCache = cache;
			println("Read remote cache: " + artCache.artcount + " n=" + artCache);

		}
		return artCache;
	}

	/**
	 * For remote sources the server's art files are written into the temp directory; a non-200
	 * status throws, and the connection is closed only after a successful read.
	 */
	@Override
	public File[] getArtwork(Track t) throws Exception {
		if (isRemote()) {
			File tmp = Globals.getTempDir();
			String url = NetSource.syncCommandURL("GetArtwork") + "&id="
					+ t.getITunesID() + "&p=" + t.getPersistentID();

			Connection cnx = newConnection();
			cnx.doGet(url,null);

			if(cnx.getStatusCode()!=200){
				throw new Exception("Error getting art from remote: "+cnx.getReasonLine());
			}
			
			DataInputStream ois = new DataInputStream(cnx.getInputStream());
			File f[] = ArtworkCache.readFiles(tmp, ois);
			cnx.close();
			return f;
		} else {
			return super.getArtwork(t);
		}

	}

	@Override
	public Collection<Playlist> readPlaylists() throws Exception {
		
		String url = NetSource.syncCommandURL("GetPlaylists");

		Connection cnx = newConnection();
		cnx.doGet(url,null);
		if(cnx.getStatusCode()!=200){
			throw new Exception("Error "+cnx.getReasonLine());
		}
		
		ObjectInputStream ois = new ObjectInputStream(cnx.getInputStream());
		// The reply body is a Java object stream that PlaylistManager decodes, reporting progress
		// to progressTask.
		return PlaylistManager.instance.readPlaylists(1, ois,
				progressTask);
	}

	@Override
	public ArrayList<Track> readTracks() throws Exception {
		String url = NetSource.syncCommandURL("GetTracks");

		AConnection cnx = new AConnection(getSite());
		cnx.doGet(url,null);
		if(cnx.getStatusCode()!=200){
			throw new Exception("Error "+cnx.getReasonLine());
		}
		ObjectInputStream ois = new ObjectInputStream(cnx.getInputStream());
		// Opens its own AConnection rather than using newConnection, and hands the object stream
		// to TrackManager with progress reporting.
		return TrackManager.instance.readTracks(
				1, ois, progressTask);

	}

	@Override
	public Track postTrack(TrackQueueEntry tqe) throws Exception {
		return Client.postTrack(getSite(), tqe);
	}

	public void uploadArtwork(ArtworkTodoItem todo) throws Exception {
		ArrayList<File> deleteFiles = new ArrayList<File>();
		Client.uploadArtwork(getSite(), todo);
	}

	@Override
	public File getMusicDir() {
		return null;
	}

	/**
	 * Example: user bob with no access kind shows "bob/" as the login row. The empty-trash row is
	 * added only when trashing is enabled.
	 */
	@Override
	public ArrayList<NVP> getLibraryInfo() {
		ArrayList<NVP> l = super.getLibraryInfo();
		l.add(new NVP("URL", getSite().getURL()));
		String u = "";
		String level = "";
		if (this.site != null) {
			u = this.site.getUserName();
		}
		if (this.accessKind != null) {
			level = accessKind.displayName();
		}
		l.add(new NVP("Login Name/Level", u + "/" + level));
		if (this.isUploadAllowed().length() == 0) {
			l.add(new NVP("Uploads", "Enabled"));
		} else {
			l.add(new NVP("Uploads", "Disabled: " + this.isUploadAllowed()));
		}
		l.add(new NVP("Remote Trash", this.canTrashTracks() ? "Enabled"
				: "Disabled"));
		if (this.canTrashTracks()) {
			l.add(new NVP("Remote Empty Trash",
					this.canTrashTracks() ? "Enabled" : "Disabled"));
		}
		return l;
	}

	@Override
	public boolean setRequired(Track t) {
		return super.setRequired(t);
	}

	/**
	 * Checks demo mode, then read-only, then server support; the local playlist is deleted only
	 * after the remote delete call returns without error.
	 */
	public void deletePlaylist(Playlist p) throws Exception {
		if (isDemo()) {
			throw new Exception(
					"Remote playlist delete not supported in the demo");
		}

		if (isReadOnly()) {
			throw new Exception("Cannot delete playlist from read only library");
		}

		if (!serverInfo.supportsDeletePlaylist()) {
			throw new Exception(
					"Remote playlist delete not enabled on remote server");
		} else {
			Client.doDeletePlaylist(getSite(), p);
		}
		PlaylistManager.instance.deletePlaylist(p);
	}

	public boolean supportsRemoteRescan() {
		return serverInfo.supportsRemoteRescan();
	}

	public boolean supportsRemoteAdmin() {
		return serverInfo.supportsRemoteAdmin();
	}

	/**
	 * Headless if the server says so, or if it reports either of two specific server names.
	 */
	@Override
	public boolean isHeadless() {
		boolean b = serverInfo.isHeadless();
		if (!b) {
			String sname = serverInfo.getServerName();
			if ("VortexBox".equals(sname)) {
				b = true;
			}
			if ("S1Digital".equals(sname)) {
				b = true;
			}
		}
		return b;
	}

	@Override
	public boolean hasKnownFilePaths() {
		return false;
	}

	/**
	 * Fetches the server's current record for the track and copies its tags into t; the method
	 * returns false in every case.
	 */
	@Override
	public boolean checkTrackModified(Track t) throws Exception {
		boolean v = false;
		// on remote ...
		Track updated = Client.getTrackInfo(site,
				t.getITunesID(), t.getPersistentID(), true);
		TrackManager.instance.updateTags(updated, t);

		return v;
	}

}
