/*
 * Builds plain-text diagnostic reports about the running sync application: its libraries, track
 * and playlist state, server connections, filters, threads, system properties and recent errors.
 * Every report is built up in the shared `text` field through the private append helpers, which
 * add `newLine` after each entry. `doCommand` is the main entry point: it clears `text`, runs the
 * section for the chosen command and returns the result. The public `inspect…` methods can also be
 * called directly; they do not clear first, so their output adds to whatever `text` already holds,
 * and `toString` returns that buffer.
 */
package ss.supersync;

import java.io.File;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.LogRecord;

import ss.crc.CRCTrackManager;
import ss.daap.server.SyncDaap;
import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.license.LicenseManager;
import ss.net.BonjourListener;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.queues.CopyQueue;
import ss.queues.TrackQueue;
import ss.queues.TrackQueueEntry;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.server.SuperSyncServer;
import ss.server.credentials.AccessKind;
import ss.server.struct.ServerInfo;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;
import ss.util.MemInfo;
import ss.util.NVP;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.thread.ThreadInspector;

public class SuperSyncDebugInfo
{
	/**
	 * Report buffer shared by every inspect method; it grows by string concatenation until `clear`
	 * or `setText` resets it.
	 */
	String text = "";
	/**
	 * Separator added by `appendLine` and `newline` and passed to several `inspect` calls. Some
	 * calls below pass a literal "\n" instead, so changing this field does not change their inner
	 * line breaks.
	 */
	public String newLine = "\n";
	/**
	 * Only its `toString` is used, and only by the GUI command; while it is null that command
	 * returns an empty report.
	 */
	public Object gui = null;
	
	public void clear()
	{
		text = "";
	}
	/**
	 * One constant for each report `doCommand` can produce; every constant has its own case in the
	 * switch.
	 */
	public enum cmd {Libraries, TrackManager, Playlists, Tracks,
					Server, Globals, Properties, Threads,
					Filters, Bonjour, Errors, GUI};
					
	/**
	 * Clears the buffer first, so each call returns only the chosen report. The default branch is
	 * reached only by a constant that has no case above.
	 */
	public String doCommand(cmd command)
	{
		clear();
		switch(command)
		{
		case Libraries:
			this.inspectLibraries();
			break;
		case TrackManager:
			{
			// Track manager dump first, then the local and remote sources, flags, filters, CRC
			// status and art caches; a null source or art cache is skipped rather than printed.
			appendLine(TrackManager.instance.inspect(this.newLine));
			
			Source local = Source.getLocal();
			Source remote = Source.getRemote();
			if ( local != null )
			{
				appendLine("Local: " + local.toString());
			}
			if ( remote != null )
			{
				appendLine("Remote: " + remote.toString());
			}
			
			appendLine(TrackManager.instance.inspectFlags("\n"));
			
			appendLine("\nFilters: " + TrackFilterManager.getInstance().inspect("\n"));
			
			appendLine("\nCRCTrackManager: " + CRCTrackManager.instance.getStatus());
			
			
			if ( local != null && local.artCache != null)
			{
				appendLine("\nLocal : " +  local.artCache.toString());
			}
			if ( remote != null && remote.artCache != null)
			{
				appendLine("\nRemote : " +  remote.artCache.toString());
			}
			
			
			
			// In beta builds, also lists every `TrackElement` constant, one per line with a
			// leading space.
			if ( Version.isBeta )
			{
				appendLine("Meta Data Tracked:");
				for(TrackElement e: TrackElement.values())
				{
					appendLine(" " + e.toString());
				}
			}
			break;
			}
		case Playlists:
			inspectPlayLists();
			break;
		case Tracks:
			inspectTracks();
			break;
		case Server:
			inspectConnections();
			break;
		case Globals:
			// Replaces the buffer instead of appending, so the globals dump is the whole report.
			setText(Globals.getGlobals().inspect(this.newLine));
			break;
		case Properties:
			inspectProperties();
			break;
		case Threads:
			inspectThreads();
			break;
		case Filters:
			inspectFilters();
			break;
		case Bonjour:
			inspectBonjour();
			break;
		case Errors :
			inspectErrors();
			break;
		case GUI:
			if ( gui != null )
			{
				appendLine(gui.toString());
			}
			break;
		default:
			setText("Not implemented");
			break;
		}
		return text;
	}
	
	
	
	private void inspectErrors()
	{
		appendLine("Recent warnings and errors: ");
		// Each stored log record is formatted by `DebugLog` on its own line, under a fixed
		// heading.
		for(LogRecord record: DebugLog.getErrors())
		{
			appendLine(DebugLog.toString(record));
		}		
	}
	private void inspectLibraries()
	{
		// Null entries in the source list are skipped; each other source prints its name followed
		// by one name=value line per library info pair.
		for(Source src: Source.sources())
		{
			if ( src == null )
			{
				continue;
			}
			appendLine(src.toString());
			ArrayList<NVP> info = src.getLibraryInfo();
			for(NVP nvp: info)
			{
				appendLine(nvp.getName() + "=" + nvp.getValue());
			}
		}
	}
	/**
	 * Takes any object; string concatenation turns a null argument into the text "null" instead of
	 * throwing.
	 */
	private void appendLine(Object inspect)
	{
		text += inspect;
		text += this.newLine;
	}
	private void setText(String inspect)
	{
		text = inspect;
	}
	private void newline()
	{
		text += this.newLine;
	}
	@Override
	public String toString()
	{
		return text;
	}
	private void append(String string)
	{
		text += string;
	}
	
	public void inspectArtists()
	{
		inspectHash("Artists", TrackManager.instance.getArtistTable());
	}
	/**
	 * Writes the heading, then the table as formatted by `NuUtils`, using the current `newLine`.
	 */
	private void inspectHash(String string,
			Hashtable<?,?> hash)
	{
		appendLine(string);
		appendLine( NuUtils.inspectHashtable(hash, this.newLine));
	}
	public void inspectFilters()
	{
		appendLine("TrackFilterManager:\n" + TrackFilterManager.getInstance().inspect("\n"));
		// For each filter group, prints whether it is visible, then each of its filters indented
		// by two spaces.
		for(FilterGroup g: FilterGroup.values())
		{
			boolean v = TrackFilterManager.instance.isVisible(g);
			appendLine(g + ":" + v);
			for(TrackFilter f: TrackFilterManager.instance.getAllFilters(g))
			{
				appendLine("  " + f.inspect());
			}
		}
	}
	public void inspectBonjour()
	{
		// A null listener is reported as "No listener enabled."; the DAAP site list is printed in
		// both cases.
		BonjourListener daap = SuperSync.instance.getDAAPServiceListener();
		if ( daap != null )
		{
			appendLine(daap.inspect());
		}
		else
		{
			appendLine("No listener enabled.");
		}
		
		appendLine("Daap Site Manager:");
		for(DaapSite site: SiteManager.instance.getSitesList())
		{
			appendLine(site.inspect());
		}
	}
	
	/**
	 * Prints the queue's length and then at most `max` entries. For example, with 25 entries and
	 * max 10, ten entries are printed followed by the "... list trucated" line. Copy queues also
	 * list their finished entries, capped the same way but without that note.
	 */
	private void inspectTQE(TrackQueue queue, String name, int max)
	{
		TrackQueueEntry[] tqe = queue.getTrackQueueContents();
		int len = tqe.length;
		
		appendLine(queue.getName() + " length=" + len);
		
		boolean trunc = false;
		
		if ( len > max )
		{
			len = max;
			trunc = true;
		}
		for(int x=0; x<len; x++)
		{
			appendLine(tqe[x].toString());
		}
		if ( trunc )
		{
			appendLine("... list trucated");
		}
		
		if ( queue instanceof CopyQueue )
		{
			CopyQueue cq = (CopyQueue) queue;
			tqe = cq.getFinishedArray();
			len = tqe.length;
			appendLine(" - Finished queue length=" + len);
			
			if ( len > max )
			{
				len = max;
			}
			
			for(int x=0; x<len; x++)
			{
				appendLine(tqe[x].toString());
			}
		}
		
	}
	
	
	/**
	 * Dumps up to 10 entries from each of the download and upload queues of the running instance.
	 */
	public void inspectQueues()
	{
		int max = 10;

		inspectTQE(SuperSync.instance.downloadQueue, "Download Queue", max);
		inspectTQE(SuperSync.instance.uploadQueue, "Upload Queue", max);
	}
	public void inspectPlayLists()
	{
		// Passes the headless flag through to the manager's own dump.
		appendLine(PlaylistManager.instance.inspect("\n",Platform.isHeadless()));
		int t = 0;
		for(Playlist p: PlaylistManager.instance.getLocalPlaylists())
		{
			appendLine(p.inspect("\n", true));
			// The counter is incremented and then compared, so the loop breaks after the eleventh
			// playlist has been appended.
			if ( ++t > 10 )
			{
				break;
			}
		}
	}
	
	public void inspectConnections()
	{
		SuperSyncServer server = SuperSyncServer.instance;
		if ( server != null )
		{
			appendLine("Server: " + server.getServerName());
			appendLine(server.getStatus1());
			appendLine(server.getStatus2());
			// Directory lookups are wrapped so that a failure is printed in place of the html path
			// and the rest of the server report still runs.
			try
			{
				appendLine("html: " + Directories.getInstance().html.getAbsolutePath());
				appendLine("tmp: " + FileShop.debugIsWritable(Directories.getInstance().getTempDir()));
			}
			catch(Throwable th)
			{
				appendLine("html: " + th);
			}
			appendLine("ServerInfo:");
			// A fresh `ServerInfo` initialised with `AccessKind.none` is inspected, not a live
			// connection's.
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.init(AccessKind.none);
			appendLine(serverInfo.inspect(this.newLine));
		}
		else
		{
			appendLine("No server...");
		}
		appendLine("UPnP: ");
		appendLine(UPnPManager.inspect("\n"));
		if ( SyncDaap.instance != null )
		{
			appendLine(SyncDaap.instance.inspect("\n"));
		}
	}
	public void inspectThreads()
	{
		appendLine("Threads:\n" + ThreadInspector.inspectThreads());
		appendLine("Memory:\n" + MemInfo.instance().getMemory());
		
	}
	
	public void inspectAlbums()
	{
		inspectHash("Albums", TrackManager.instance.getAlbumTable());
	}
	
	public void inspectGenres()
	{
		inspectHash("Genres", TrackManager.instance.getGenreTable());
	}
	
	public void inspectTracks()
	{
		// Index of the track source that is counted and listed below; the beta statistics also
		// read source 0.
		int src = 0;
		if ( Version.isBeta )
		{
			int noPID = 0;
			int rnoPID = 0;
			int count = 0;
			int tot = 0;
			// figure out how many have meta data
			for(Track t: TrackManager.instance.getTracks(0))
			{
				if ( t.hasMeta(TrackElement.kFileDateModified) )
				{
					count++;
				}
				if ( !t.hasPersistentID() )
				{
					noPID++;
					if ( t.isRemote() )
					{
						rnoPID++;
					}
				}
				tot++;
			}
			
			appendLine("No PID " + noPID + " and " + rnoPID);
			appendLine("Dates " + count + " of " + tot + " tracks.");
		}
		
		
		
		int max = 1500;
		int c = 0;
		
		int count = TrackManager.instance.getSourceCount(src);
		
		if ( count > max )
		{
			appendLine("Displaying " + max + " of " + count + " tracks.");
		}
		else
		{
			appendLine("Displaying all (" + count + ") tracks.");
		}
		for(Track t: TrackManager.instance.getTracks(src))
		{
			// `c` is compared before it is incremented, so breaking at 1500 lets indices 0 through
			// 1500 through, which is 1501 tracks.
			if ( c++ > max )
			{
				break;
			}
			appendLine(t.inspectFull(", "));
		}
		
		
	}
	public void inspectClasses()
	{
		// Lists the context class loader and, when it is a `URLClassLoader`, prints it again under
		// the cast; used only by dev-only builds.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		appendLine("cl=" + cl);
		if ( cl instanceof URLClassLoader)
		{
			URLClassLoader u = (URLClassLoader)cl;
			appendLine("u=" + u);
		}
	}
	public void inspectProperties()
	{
		if ( SuperSyncConstants.supersync_dev_only )
		{
			inspectClasses();
		}

		Properties p = System.getProperties();
		
		// `propertyNames` includes default properties, and each value is read back through
		// `System.getProperty`.
		Enumeration<?> e = p.propertyNames();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			appendLine(key + "=" + System.getProperty(key));
		}
		{
			
			// test of file
			
			
			try
			{
				// Resolves a relative path without creating a file, which shows the directory that
				// relative paths resolve against.
				final File TEST_FILE=new File("test");
				appendLine("new File(\"test\")=" + TEST_FILE.getCanonicalPath());
			}
			catch(Throwable t)
			{
				appendLine("TEST_FILE exception=" + t.getMessage());
			}
			
			// test the temp directory
			
			try
			{
				File tempDir = Directories.getInstance().getTempDir();
				// The current time in the name keeps repeated runs from reusing an earlier test
				// file.
				File temp = new File(tempDir, "test_" +
						System.currentTimeMillis() + ".txt");
				
				appendLine("temp=" + tempDir.getAbsolutePath() +
						" exists=" + tempDir.exists() +
						" canWrite:" + FileShop.isWriteableDirectoryLocation(tempDir));
				
				// The file's own path is its content, so "wrote" and "read" can be compared to
				// check that a full round trip through the temp directory worked.
				byte[] data = temp.getAbsolutePath().getBytes();
				
				FileShop.writeFile( temp, data, true);
				
				appendLine("temp_test=" + temp.getAbsolutePath() +
						" exists=" + temp.exists() + "wrote=" + data.length + 
						" read=" + temp.length());
				
				// The test file is deleted after its size has been read; any failure is printed to
				// the console and noted in the report.
				temp.delete();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				appendLine("getTempDir exception=" + t.getMessage());
			}
			
			
			
		
		}
		
		appendLine("platform=" + Platform.inspect());
		
		
		appendLine("unicodeTest1=" + UnicodeTests.RunTest());
		appendLine("unicodeTest2=" + UnicodeTests.SimpleTest());
		
		
		try {
			File ff = new File( Globals.getGlobals().getFFMEGPath());
			appendLine("ffmpeg=" + ff.getAbsolutePath() + " exists=" + 
					ff.exists());
		} catch (Throwable e3) {
			appendLine("ffmpeg=" + e3);
		}
		
		
		try
		{
			LicenseManager lm = LicenseManager.getInstance();
			if ( lm != null)
			{
				// Each license feature is printed only when the manager returns a non-null value
				// for it.
				String expiration = lm.getFeature("Expiration");
				String name = lm.getFeature("Name");
				String regCode = lm.getFeature("REG");
	
				if(expiration != null)
				{
					appendLine("Expiration=" +  expiration);
				}
	
				if( name != null )
				{
					appendLine("name=" + name);
				}
	
				if ( regCode != null )
				{
					appendLine("reg=" + regCode);
				}
			}
		}
		catch(Throwable th)
		{
			appendLine(th.toString());
		}
		
	
		
		String ad = System.getenv("APPDATA");
		appendLine("APPDATA=" + ad);
		
		appendLine(Directories.instance.inspect("\n"));
		
		if ( Platform.isMac() )
		{
			appendLine("WORKINGDIR_DEBUG=" + CommandLine.debugAppDir);
		}
		
		
		
		if ( Platform.isMac() )
		{
			try
			{
				// Location of the running code. Decoding turns escapes such as %20 back into
				// characters, and "eq" shows whether the raw path contained any.
				String path = this.getClass().getProtectionDomain().
		                getCodeSource().getLocation().getPath();
				
				String decodedPath = URLDecoder.decode(path, "UTF-8");
			
			
				appendLine("Path to jar: " + path + " eq=" + decodedPath.equals(path));
				
				File jar = new File(decodedPath);
				
				appendLine("Parent of Jar: " +  jar.getParentFile().getAbsolutePath() + " exists: " +
						jar.exists());
				
				// If the decoded path does not exist, the canonical form is tried before the
				// parent directory is taken.
				if ( !jar.exists() )
				{
					jar = jar.getCanonicalFile();
				}
				File parent = jar.getParentFile();
				
				appendLine("Parent =" + parent.getAbsolutePath());
	
				String[] names = {"html"};
				for( String dirName: names)
				{
					appendLine(dirName + "=" + Directories.instance.findApplicationDirectory(dirName).getAbsolutePath());
				}
				appendLine("ffmpeg=" + Globals.getGlobals().getFFMEGPath());
				appendLine("ffprobe=" + Globals.getGlobals().getFFProbePath());
			}
			catch(Throwable th)
			{
				appendLine(th.toString());
			}
		}
		if ( Platform.isMac() || Platform.isLinux() )
		{
			// Shell output for the locale and environment is gathered only on macOS and Linux.
			appendLine(runShell("locale"));
			appendLine(runShell("printenv"));
			appendLine(runShell("set"));
		}
		
		
	}
	
	

	
	/**
	 * Runs the command as a one-element argument array. It returns the command name followed by
	 * its output, or the command name followed by "=" and the error, so a failure never stops the
	 * report.
	 */
	private Object runShell(String c)
	{
		try
		{
			String[] cmd = {c};
			return c + ":\n" + 
				PlatformUtils.execCommand(cmd);
		}
		catch(Throwable th)
		{
			return c + "=" + th;
		}
	}
	
	
	
}
