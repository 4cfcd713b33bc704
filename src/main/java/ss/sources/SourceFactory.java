/*
 * Builds, opens and registers media sources with the shared SourceManager. Creators that open a
 * source construct it, load it (often inside a ProgressTaskThread shown in a dialog), call
 * sourceOpened on success, and close it on failure. File-based sources are typed by peekKind,
 * which reads the index file through a throwaway LocalDirectorySource, and are then built by the
 * kind switch in createSource. iPod and iPhone detection runs finder threads or a command-line
 * transport polled from a progress task. The static iPhoneOK flag carries the import result from
 * task threads back to the calling method.
 */
package ss.sources;

import java.io.File;
import java.util.Collection;

import ss.filters.TrackFilterManager;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.trees.FilterTree;
import ss.itunes.ITunesUtil;
import ss.platform.Platform;
import ss.server.DaapSite;
import ss.supersync.EventManager;
import ss.supersync.SuperSyncConstants;
import ss.transport.CmdLineTransport;
import ss.util.log.DebugLog;

public class SourceFactory implements SuperSyncConstants
{
	/**
	 * Shared SourceManager singleton that the opening and closing paths report to.
	 */
	static SourceManager sm = SourceManager.instance;

	/**
	 * Finds a file's source kind without keeping a source open: a temporary LocalDirectorySource
	 * reads the index file, and any error is printed and yields kKindUnknown. The temporary source
	 * is closed through SourceManager in both cases, so callers can then build the real source
	 * from the kind.
	 */
	public static SourceKind peekKind(File file, int sid)
	{
		LocalDirectorySource src = null;
		src = new LocalDirectorySource(sid);
		src.setIndexFile(file);

		SourceKind kind = SourceKind.kKindUnknown;
		try
		{
			kind = src.peekKind();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		SourceManager.instance.closeSource(src);
		return kind;
	}

	/**
	 * Maps a kind to a new, unopened and unregistered source; kITunesLibrary gives an XMLSource
	 * for sid 1 and an ITunesSource for any other sid. kKindIPhone, kKindUnknown and kCloud give
	 * null, which callers turn into an "Unsupported source kind" error; kCloud also trips the
	 * assertion when assertions are enabled.
	 */
	public static Source createSource(int sid, SourceKind kind, File file) throws Exception
	{
		Source src = null;
		switch (kind)
		{
		case kKindIPod:
			src = new IPodSource();
			break;
		case kKindDiskLibrary:
			src = new LocalDirectorySource(sid);
			break;
		case kITunesLibrary:
			if (sid == 1)
			{
				src = new XMLSource(sid);
			}
			else
			{
				src = new ITunesSource();
			}
			break;
		case kKindNetworkSuperSync:
		case kKindNetworkOther:
			src = new NetSource(sid);
			break;
		case kKindXML:
			src = new XMLSource(sid);
			break;
		case kHeadless:
			src = new HeadlessSource(sid);
			break;
		case kCloud:
			assert (false);
		}

		// The index file is attached only when both the file and the built source are non-null.
		if (file != null && null != src)
		{
			src.setIndexFile(file);
		}
		return src;
	}

	/**
	 * Same as createIPodSource(File) with a null directory.
	 */
	public static IPodSource createIPodSource() throws Exception
	{
		File ipodDir = null;
		return createIPodSource(ipodDir);
	}

	/**
	 * Imports the iPod library inside a progress task and registers the source only when the
	 * import reported success; otherwise it is closed and null is returned. The result travels
	 * through iPhoneOK and is read after doProgressTask returns.
	 */
	public static IPodSource createIPodSource(File ipodDir) throws Exception
	{
		final IPodSource ipod = new IPodSource(ipodDir);
		sm.notifySourceOpening(ipod);

		// Reset so a true left over from an earlier device import cannot count as success here.
		iPhoneOK = false;

		ipod.doProgressTask(GUI.shell, new ProgressTaskThread("Reading iPod device...")
		{
			@Override
			public void run()
			{
				setName("Import iPhone");

				try
				{
					setTask("Reading iPod Library...", "");
					iPhoneOK = ipod.importMusicDirectoryFiles();

					ipod.println("Connected to iPod... " + ipod.getCount() + " tracks");
				}
				catch (Exception e)
				{
					DebugLog.report(e, "Error reading iPhone");
					iPhoneOK = false;
				}

				// Runs after the import returns or throws an Exception, so the progress display is
				// cleared either way.
				ipod.clearProgressTask();
			}
		});

		if (!iPhoneOK)
		{
			sm.closeSource(ipod);
			return null;
		}

		sm.sourceOpened(ipod);

		return ipod;
	}

	/**
	 * Same flow as createIPodSource for an iOS device, but doProgressTaskIgnoreErrors is used and
	 * no track count is printed; a failed import still means close and return null.
	 */
	public static IPhoneSource createIPhoneSource()
	{
		final IPhoneSource iphone = new IPhoneSource();
		sm.notifySourceOpening(iphone);

		iPhoneOK = false;

		// Do Progress Task
		{
			iphone.doProgressTaskIgnoreErrors(GUI.shell, new ProgressTaskThread("Reading iOS device...")
			{
				@Override
				public void run()
				{
					setName("Import iPhone");

					try
					{
						setTask("Reading iPhone Library...", "");
						iPhoneOK = iphone.importMusicDirectoryFiles();
					}
					catch (Exception e)
					{
						DebugLog.report(e, "Error reading iPhone");
						iPhoneOK = false;
					}

					iphone.clearProgressTask();
				}
			});
		}
		if (!iPhoneOK)
		{
			sm.closeSource(iphone);
			return null;
		}

		sm.sourceOpened(iphone);

		return iphone;
	}

	/**
	 * Result of the latest device import, written from progress task threads and read by the
	 * creating method afterwards; all device creators share it.
	 */
	private static boolean iPhoneOK = false;

	/**
	 * On Windows defers to the command-line transport path. Elsewhere two finders race: FindIPod
	 * polls for a mounted iPod file system (started only on Mac) and FindIPhone tries a
	 * mobile-device connection. The found device is loaded and registered inside the task; the
	 * caller gets task.out, which is null when nothing was opened.
	 */
	public static IPodSource createPhoneOrPodSource() throws Exception
	{
		if (Platform.isWindows())
		{
			return createPhoneOrPodSourceWindows();
		}

		final IPhoneSource iphone = new IPhoneSource();
		final FindIPod iPodFinder = new FindIPod();
		final FindIPhone iPhoneFinder = new FindIPhone(iphone);

		final boolean mac = Platform.isMac();

		class CreatePodSourceTask extends ProgressTaskThread
		{
			CreatePodSourceTask()
			{
				super("Looking for iPod or iPhone...");
			}

			IPodSource out = null;

			@Override
			public void run()
			{
				out = null;

				try
				{
					setTask("Plug in your iPod or iPhone", "Starting to look...");

					if (mac)
					{
						/*
						 * try doing a quick search for the ipod, in case the file system is already mounted.
						 */
						iPodFinder.lookForIPodFileSystem();
					}

					if (!iPodFinder.found)
					{
						iPhoneFinder.task = this;
						if (mac)
						{
							iPodFinder.start();
						}
						iPhoneFinder.start();

						// The loop ends only when a finder sets found or FindIPhone stores an
						// error, which is rethrown; an interruption during sleep also leaves
						// through the catch, where InterruptedException skips the error dialog.
						while (!iPodFinder.found && !iPhoneFinder.found)
						{
							Thread.sleep(250);
							needUpdate();

							if (iPhoneFinder.err != null)
							{
								throw iPhoneFinder.err;
							}
						}
					}

					// iPhone is checked first, so it wins if both were found; the iPod seeker is
					// then told to stop polling.
					if (iPhoneFinder.found)
					{
						iPodFinder.quit();// close the ipod seeker
						out = iphone;
						setTask("Found iPhone/iPod mobile device", "Connecting...");
					}
					else
					{
						// Reached when only the iPod file system turned up; the half-started
						// iPhone connection is closed before a read-only IPodSource is opened.
						setTask("Found an iPod file system", "Establishing read-only connection...");
						iphone.close(); // close the aborted iPod finding iPhone
						if (iPodFinder.found)
						{
							out = new IPodSource(iPodFinder.directory);
						}
					}

					if (out != null)
					{
						sm.notifySourceOpening(out);

						setTask(null, "Loading...");
						out.loadTracks();

						sm.sourceOpened(out);
					}
				}
				catch (Throwable e)
				{
					// On any failure both finders are told to quit, the iPhone source and any
					// other opened source are closed, and the user sees an error unless the
					// failure was an interruption.
					e.printStackTrace();
					try
					{
						if (out != null)
						{
							out.clearProgressTask();
						}
					}
					catch (Throwable th)
					{
						th.printStackTrace();
					}
					this.setError(e);
					iPodFinder.quit();
					iPhoneFinder.quit();

					if (iphone != null)
					{
						sm.closeSource(iphone);
					}
					// Skips out when it is the iPhone source, which was closed just above.
					if (out != null && out != iphone)
					{
						sm.closeSource(out);
					}
					out = null;
					iPhoneOK = false;
					if (!(e instanceof InterruptedException))
					{
						cantConnectIDevice(this, e);
					}
				}
			}
		}

		CreatePodSourceTask task = new CreatePodSourceTask();
		ProgressDialog.doProgressTask(GUI.shell, task);
		return task.out;
	}

	/**
	 * Drives CmdLineTransport: startFind, then connect, then polls every 500 ms until the user
	 * cancels, drive() returns a non-empty path, or status() becomes "connected"; "disconnected"
	 * aborts with an error. A connected status opens an IPhoneSource, otherwise the first drive
	 * path opens a read-only IPodSource. The caller gets task.out, or null.
	 */
	public static IPodSource createPhoneOrPodSourceWindows() throws Exception
	{
		boolean mac = Platform.isMac();
		class CreatePodSourceTask extends ProgressTaskThread
		{
			CreatePodSourceTask()
			{
				super("Looking for iPod or iPhone...");
			}

			IPodSource out = null;

			@Override
			public void run()
			{
				CmdLineTransport cmd = null;
				out = null;
				try
				{
					cmd = CmdLineTransport.getInstance();
					if (null == cmd)
					{
						throw new Exception("Unable to get mobile access");
					}
					setTask("Initializing iOS connector...", "Please make sure iTunes is installed.");
					cmd.startFind();
					setTask("Looking for iPod, iPhone, or iPad...", "Please plug in an Apple iOS Mobile Device");
					cmd.connect();
					String dir;
					String status;

					dir = "";
					status = "";
					// On cancel both dir and status stay empty, so no source is built and null is
					// returned.
					while (!canceled)
					{
						Thread.sleep(500);
						dir = cmd.drive();
						if (dir.length() > 0)
						{
							break;
						}
						status = cmd.status();
						if ("connected".equals(status))
						{
							break;
						}
						if ("disconnected".equals(status))
						{
							throw new Exception("Unable to connect to iPod.");
						}
					}
					if (status.equalsIgnoreCase("connected"))
					{
						// a mobile device is connected: open it as an iPhone
						setTask("Found iPhone/iPod mobile device", "Connecting...");

						IPhoneSource p = new IPhoneSource();
						out = p;
						p.connect(this);
					}
					else
					{
						if (dir.length() > 0)
						{
							cmd.quit(this);
							// drive() may list several paths separated by ';'; only the first is
							// used, e.g. "a;b" opens a.
							String d[] = dir.split(";");
							if (d.length > 0)
							{
								setTask("Found an iPod file system", "Establishing read-only connection...");
								out = new IPodSource(d[0]);
							}
						}
					}
					if (out != null)
					{
						try
						{
							setTask(null, "Loading...");
							out.loadTracks();
							sm.sourceOpened(out);
						}
						catch (Throwable th)
						{
							setError(th, "Error loading tracks from device");
							cmd.quit(this);
							sm.closeSource(out);
							DebugLog.report(th);
							th.printStackTrace();
							out = null;
							MessageBoxFactory.showError(null, "Error loading iPod/iPhone", "Error reading mobile device: \n" + th.getMessage());
						}
						if (out != null)
						{
							out.clearProgressTask();
						}
					}
				}
				catch (Throwable e)
				{
					this.setError(e, "Error connecting to iPod/iPhone");
					if (cmd != null)
					{
						cmd.quit(this);
					}
					out = null;
					iPhoneOK = false;
					if (!(e instanceof InterruptedException))
					{
						cantConnectIDevice(this, e);
					}
				}

			}
		}

		CreatePodSourceTask task = new CreatePodSourceTask();
		ProgressDialog.doProgressTask(GUI.shell, task);
		return task.out;
	}

	/**
	 * Reports the error and shows one message box; on Windows the text adds a hint chosen by
	 * whether the exception message contains "dll", plus the raw message in brackets. A null
	 * exception or message becomes an empty string. clearAsync runs on the task before the box is
	 * shown.
	 */
	static void cantConnectIDevice(ProgressTaskThread s, Throwable e)
	{
		DebugLog.report(e, "Unable to access iPod/iPhone");
		String msg = "Unable to connect to an Apple Mobile Device.";
		if (Platform.isWindows())
		{
			msg += "\n";
			String m = null;
			if (e != null)
			{
				m = e.getMessage();
			}
			if (m == null)
			{
				m = "";
			}
			if (m.contains("dll"))
			{
				msg += "Unable to connect to the iTunes iPod DLL. Please install (or reinstall) iTunes, or try extracting the iOS contents from another computer running supersync.";
			}
			else
			{
				msg += "  If the iPod device was formmated as a Mac device, please try connecting via SuperSync on a Mac.";
			}
			msg += "\nError:[" + m + "]";
		}
		s.clearAsync();
		MessageBoxFactory.showError(GUI.shell, msg);
	}

	/**
	 * Registers a HeadlessSource, with the given media directories when non-null. Success means
	 * sourceOpened returned normally; a throw closes the source and the method returns null.
	 */
	public static HeadlessSource createHeadlessSource(int sid, Collection<MediaDirectory> dirs) throws Exception
	{
		HeadlessSource src = new HeadlessSource(sid);
		if (dirs != null)
		{
			src.setMediaDirectories(dirs);
		}
		boolean ok = true;
		try
		{
			sm.sourceOpened(src);

			if (!ok)
			{
				ok = src.importMusicDirectoryFiles();
			}
		}
		catch (Throwable th)
		{
			ok = false;
			sm.closeSource(src);
			th.printStackTrace();
		}
		finally
		{
			if (!ok)
			{
				src = null;
			}
		}
		return src;
	}

	/**
	 * Same with no media directories.
	 */
	public static HeadlessSource createHeadlessSource(int sid) throws Exception
	{
		return createHeadlessSource(sid, null);
	}

	/**
	 * Stops playback, then first tries the portable index file; it counts only if it loads and
	 * holds at least one track, in which case the source is registered and returned at once.
	 * Otherwise the source is registered anyway and rebuilt by scanning the music directory. Any
	 * failure closes the source and returns null.
	 */
	public static LocalDirectorySource createLocalDirectorySource(int sid, File baseDir)
	{
		LocalDirectorySource src = new LocalDirectorySource(sid);
		assert (baseDir != null);
		src.setMainMusicDirectory(baseDir.getAbsolutePath());

		EventManager.instance.actionStopMusic();

		boolean ok = false;
		try
		{
			ok = src.loadPortableIndexFile();
			// An empty index is treated like a missing one: a file that loads with 0 tracks still
			// leads to a full directory import.
			if (src.getCount() == 0)
			{
				ok = false;
			}
			if (ok)
			{
				sm.sourceOpened(src);
				return src;
			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			ok = false;
		}

		try
		{
			sm.sourceOpened(src);

			if (!ok)
			{
				ok = src.importMusicDirectoryFiles();
				TrackFilterManager.instance.needRefresh();
			}

			// A successful scan of a remote source selects the remote filter; every other case
			// resets the filter radios to default.
			if (ok && src.isRemote())
			{
				FilterTree.instance.simulateClick(TrackFilterManager.kFilterRemote);
			}
			else
			{
				FilterTree.instance.resetRadiosToDefault();
			}
		}
		catch (Throwable th)
		{
			ok = false;
			sm.closeSource(src);
			th.printStackTrace();
		}
		finally
		{
			if (!ok)
			{
				src = null;
			}
		}
		return src;
	}

	/**
	 * Non-throwing variant: typing and construction errors are reported to DebugLog and yield
	 * null. Unlike loadSource it neither loads nor registers the source.
	 */
	public static Source createSource(int sid, File file)
	{
		Source src = null;

		try
		{
			SourceKind kind = peekKind(file, sid);
			if (kind == SourceKind.kKindUnknown)
			{
				peekKind(file, sid); // for debug
				throw new Exception("Invalid source file " + file);
			}

			src = createSource(sid, kind, file);
			if (null != src)
			{
				// success
			}
			else
			{
				throw new Exception("Unsupported source kind in factory " + kind);
			}
		}
		catch (Throwable e)
		{
			DebugLog.report(e, "error creating " + Source.sourceName(sid) + " source");
		}
		return src;
	}

	public static Source createRemoteXMLSource()
	{
		ITunesSource src = null;
		try
		{
			src = (ITunesSource) createSource(1, SourceKind.kITunesLibrary, null);
		}
		catch (Throwable e)
		{
		}
		return src;
	}

	/**
	 * Connects inside a progress task and registers the source on success; on failure the error is
	 * recorded on the task and the source closed. The same src is returned whether or not the
	 * connection succeeded.
	 */
	public static NetSource connectWithProgress(final NetSource src) throws Exception
	{
		ProgressTaskThread task = new ProgressTaskThread("Connecting to " + src.getShortDesc() + "...")
		{
			boolean wasCanceled = false;

			@Override
			public void userCanceled()
			{
				super.userCanceled();
				wasCanceled = true;
				if (src != null)
				{
					src.abortRequest(0);
				}
			}

			@Override
			public void run()
			{
				boolean success = false;
				sm.notifySourceOpening(src);
				long start = System.currentTimeMillis();
				try
				{
					src.doConnectBlock();
					sm.sourceOpened(src);
					success = true;
				}
				catch (Throwable e)
				{
					this.setError(e);
					close();
					sm.closeSource(src);
				}
				finally
				{
					// Clears the progress display on success and on failure.
					src.clearProgressTask();
				}
			}
		};
		src.doProgressTask(null, task);

		return src;

	}

	/**
	 * Builds a NetSource for the site with sid 1 and connects it; a site without a password only
	 * gets a stderr note, and the connection is still attempted.
	 */
	public static NetSource createNetSource(DaapSite host) throws Exception
	{
		if (!host.hasPassword())
		{
			System.err.println("Connecting to " + host + " without user/pass.");
		}

		NetSource src = new NetSource(host, 1);
		connectWithProgress(src);

		return src;
	}

	/**
	 * Throwing counterpart of createSource(sid, file): after typing and building the source it
	 * loads and registers it. If setIndexFile or load throws, finally closes the source and the
	 * exception propagates to the caller.
	 */
	public static Source loadSource(int sid, File file) throws Exception
	{
		SourceKind kind = peekKind(file, sid);
		if (kind == SourceKind.kKindUnknown)
		{
			peekKind(file, sid); // for debug
			throw new Exception("Invalid source file " + file);
		}

		Source src = createSource(sid, kind, file);
		if (null == src)
		{
			throw new Exception("Unsupported source kind in factory " + kind);
		}
		boolean ok = false;
		try
		{
			src.setIndexFile(file);
			src.load();
			ok = true;
			SourceManager.instance.sourceOpened(src);
		}
		finally
		{
			if (!ok)
			{
				src.close();
			}
		}

		return src;
	}

	/**
	 * Background thread that makes a blocking iPhone connect, reporting progress to task, which
	 * must be set before start. Success sets found; an Exception is stored in err for the polling
	 * loop to rethrow.
	 */
	static final class FindIPhone extends Thread
	{
		public FindIPhone(IPhoneSource s)
		{
			super("FindIPhone");
			iPhone = s;
		}

		final IPhoneSource iPhone;
		ProgressTaskThread task;
		volatile boolean found = false;
		volatile Exception err = null;
		/**
		 * When set before the connect finishes, the connected device is closed right after.
		 */
		volatile boolean closeIt = false;

		/**
		 * Only clears found; the pending connect is not interrupted.
		 */
		public void quit()
		{
			found = false;
		}

		@Override
		public void run()
		{
			try
			{
				iPhone.connect(task);
				found = true;
				if (closeIt)
				{
					iPhone.close();
				}
			}
			catch (Exception e)
			{
				err = e;
			}
		}
	}

	/**
	 * Polls once a second for a mounted iPod directory until one is found or quit or an
	 * interruption sets cancel. lookForIPodFileSystem can also be called directly for a one-off
	 * check, as the Mac path does before starting the thread.
	 */
	static final class FindIPod extends Thread
	{
		public FindIPod()
		{
			super("FindIPod");
		}

		volatile boolean found = false;
		volatile boolean cancel = false;
		volatile File directory = null;

		public File lookForIPodFileSystem()
		{
			directory = ITunesUtil.findIPodDirectory();
			if (directory != null)
			{
				found = true;
			}
			return directory;
		}

		public void quit()
		{
			cancel = true;
		}

		@Override
		public void run()
		{
			while (!cancel && !found)
			{
				lookForIPodFileSystem();

				try
				{
					sleep(1000);
				}
				catch (InterruptedException ie)
				{
					cancel = true;
				}
			}
		}
	}

}
