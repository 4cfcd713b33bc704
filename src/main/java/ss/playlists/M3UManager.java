/*
 * Mirrors playlists as M3U files under one directory. It maps each playlist to a file path,
 * nesting child playlists in subdirectories named after their parent chain. It writes playlists
 * with M3UExport, checks each write by reading it back with M3UImport, and scans the directory
 * tree back into playlists. The constructor publishes the single instance that other classes call
 * through. The stored M3U path also serves as the playlist's persistent ID.
 */
package ss.playlists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

public class M3UManager {
	public static M3UManager instance =null;
	File m3uMirrorDirectory = null;
	
	/**
	 * Keyed by M3U file path; filled by _add, then searched by findByName and listed by inspect.
	 */
	HashMap<String,Playlist> m3uMap = new HashMap<>();
	
	/**
	 * When true, directory imports rename each .m3u8 file to .m3u before reading it.
	 */
	public boolean convertM3u8ToM3u = false;
	
	public M3UManager() {
		// The assert is checked only when assertions are enabled; otherwise a second construction
		// replaces instance without complaint.
		assert instance == null; 
		instance = this;
		
		// A null or empty saved directory leaves mirroring off.
		String p = Globals.getInstance().getPlaylistDir();
		if ( p != null && p.length() > 0)
		{
			setM3uDirectory(new File(p));
		}
	}
	
	public boolean setM3uDirectory(File f)
	{
		// f is stored and persisted even when null, but only a new non-null directory counts as a
		// change and triggers a playlist refresh.
		boolean changed = false;
		if (f != null && (!f.equals(m3uMirrorDirectory)))
		{
			changed = true;
			println("setting m3u mirror:" + f);			
		}
		
		m3uMirrorDirectory = f;
		Globals.getInstance().setPlaylistDir(f);
		if (changed)
			PlaylistManager.instance.refreshM3Us(0, false);
		
		return changed;
	}
	
	public boolean isM3U(Playlist p)
	{
		// Returns false when mirroring is off, because getM3UFile gives null for a null base.
		File f = getM3UFile(p,m3uMirrorDirectory);
		if (f != null && f.exists())
		{
			return true;
		}		
		return false;
	}
	
	public boolean isM3U(File f)
	{
		if (f != null && f.exists() && (!f.isDirectory()))
		{
			final String n = f.getName().toLowerCase();
			// Case-insensitive; the second test has no dot, so any name ending in "m3u8" matches.
			if (n.endsWith(".m3u") || n.endsWith("m3u8"))return true;
		}
		return false;		
	}
	
	int maxM3UFileNameLength = 250; 
	
	public File getM3UFile(Playlist p,File baseDir)
	{
	  if (baseDir == null)
		  return null;
		
	  // A stored path wins over the directory argument, so once a playlist has been saved, later
	  // lookups ignore baseDir; the stored path must not be null here.
	  if (p.getM3uFilePath().length() > 0)
	  {
		  return new File(p.getM3uFilePath());
	  }
	  
	  File dir;
		
	  if (p.hasParent())
	  {
		  String out = "";
		  Playlist parent = p.parent();
		  // Builds the parent chain top-down: for a playlist under "Music" under "Genres", out
		  // becomes "Genres" + separator + "Music".
		  while (parent != null)
		  {
			  if (out.length() > 0)
				  out = parent.getName() + File.separator + out;
			  else
				  out = parent.getName();
				  parent = parent.parent();
		  }
	      // Make a sub directory 
		  dir = new File(baseDir,Source.validName(out,true,maxM3UFileNameLength));
		  
		  // Creates the subdirectory as a side effect, even on lookups from isM3U or deleteM3U.
		  dir.mkdirs();
	  } else
	  {
		 dir = baseDir; 
	  }
	  
	  File f;
	  
	  
	  // Folders map to an extensionless directory; other playlists map to a ".m3u" file.
	  if (p.isFolder())
	  {
	 	 f = new File( dir,Source.validName(p.getName(),true,maxM3UFileNameLength));
	  }
	  else
	  {
		  f = new File(dir,Source.validName(p.getName(),false,maxM3UFileNameLength) + ".m3u");
		  if (f.exists()) return f;
	  }
	  return f;
	}
	
	
	public String checkM3U(Playlist playlist,File directory)
	{
		// Re-reads the file and compares track counts; a mismatch sets the playlist error and
		// returns a message that also counts the tracks whose files are missing, while "" means
		// the counts match or the playlist is a folder.
		if ( ! playlist.isFolder())
		{
			final File  f = getM3UFile(playlist, directory);
			M3UImport i = new M3UImport(playlist.source, f);
			
			try {
				final Playlist p = i.importM3U();
				final int count = p.length();
				if (count != playlist.length())
				{
					int notFound = 0;
					for (Track t : playlist.getTracks())
					{
						final File e = t.getFileExists();
						if (e == null)
						{
							notFound++;
						}
							
					}
					String r = "M3U Check expected " + playlist.length() + " Missing: " + notFound + " and generated M3U=" + count;
							playlist.println("Error checking playlist:" + r + " for " + p);
							playlist.setError(r);
							return r;
					
				} else
				{
					return "";
				}
				
			} catch (Throwable ioe)
			{
				playlist.setError("Error importing M3U:" + f.getAbsolutePath() );
				ioe.printStackTrace();
				return ioe.getMessage();
			} 
		}
		return "";
	}

	public boolean deleteM3U(Playlist p,File directory) throws IOException
	{
		File dest = getM3UFile(p,directory);

		// Returns true when there is no file to delete.
		if (dest.exists())
		{
			println("Delete m3u Playlist: " + dest.getAbsolutePath());
			return  dest.delete();
		}
		return true;
		
	}
	
	private void println(Object o)
	{
		PlaylistManager.instance.println(o);
	}
	
	
	/**
	 * Save a playlist to a file in the same playlist directory path, warn if already existing file name and
	 * remove it. Return file written to. 
	 * @param p Playlist to save
	 * @param directory 
	 * @throws IOException
	 */
	public File saveAsM3U(Playlist p,File directory) throws IOException
	{
		// Folders get a directory and return null; other playlists replace the file, write it,
		// verify it and return it, and either kind records its path as the persistent ID.
		println( "Writing m3u:" + p);
		File dest = getM3UFile(p,directory);
		if (p.isFolder()) {
			if (!dest.exists())
			{
				boolean ok = dest.mkdirs();
				if (!ok)
				{
					throw new IOException("Unable to make playlist folder at:" + dest.getAbsolutePath());
				}
			}
			setM3uPersistentID(p,dest.getAbsolutePath());
			return null;
		}
		else
		{
			
			if (dest.exists())
			{
				println("Replacing m3u Playlist: " + dest.getAbsolutePath());
				dest.delete();
			}

			M3UExport m = new M3UExport(dest,p);
			m.save();
			// A failed check is only logged; the written file stays in place and is still
			// returned.
			final String err = checkM3U(p, directory);
			if (err.length() != 0){
				System.err.println("saveAsM3u:" + err );
			}
			
					
			setM3uPersistentID(p,dest.getAbsolutePath());
			
			return dest;
		}
	}
	


	/**
	 * Save as .m3u with given folder path prefix -- set persistent ID to file path.
	 * @param pl
	 * @throws IOException
	 */
	public void exportM3UList(Collection<Playlist> pl,File directory) throws IOException
	{
		// Only top-level non-folder playlists are exported; nested ones and folders are skipped.
		assert directory.isDirectory();
		for (Playlist p : pl) 
		{
			if (!p.isFolder() && ! p.hasParent())
			{
				saveAsM3U(p ,directory) ;
			}
		}
	}
	
	public String m3uPID(Playlist  p) {
		String path = p.getM3uFilePath();
		
		// A null path becomes "".
		if (path == null || path.length() == 0)
			path = "";

		return path;
	}

	public void setM3uPersistentID(Playlist p,String absoluteFilePath) {
		// The path must be set first, because m3uPID reads it back to form the persistent ID; id
		// is then reset from uid.
		p.setM3uFilePath(absoluteFilePath);
		final String pid = m3uPID(p);
		p.setPersistentID(pid);
		p.setId(p.uid);
	}

	void _remove(Playlist p) {
		// Deletes the stored file only while mirroring is on and the playlist is local.
		if (m3uMirrorDirectory != null && p.isLocal())
		{
			 String path = p.getM3uFilePath();
			 println("deletePlaylist:" + path);
			 if (path != null && path.length() > 0)
			 {
				File f = new File(path);
				if (f.exists())
				{
					boolean ok = f.delete();
					assert ok;
					println("deletePlaylist:" + p + " ok=" + ok);
				}
			 }
		}
	}

	void _add(Playlist p)
	{
		// Playlists that share a path, including unsaved ones with "", overwrite each other's
		// entry.
		if (p.isLocal() && m3uMap != null)
			m3uMap.put(p.getM3uFilePath(), p);
	}

	public void _save(Playlist p) throws IOException {
		// Does nothing while mirroring is off.
		if (m3uMirrorDirectory != null)
			saveAsM3U(p, m3uMirrorDirectory);
	}

	public File getM3uMirrorDirectory() {
		return m3uMirrorDirectory;
	}

	public String getM3uMirrorPath()
	{
		if (m3uMirrorDirectory == null)
			return "";
		
		return m3uMirrorDirectory.getAbsolutePath();
	}

	/**
	 * @param p
	 * @return True if changed / added.
	 */
	public boolean setM3uMirrorPath(String p) {
		// An empty string switches mirroring off without a refresh, and the call returns false.
		return  setM3uDirectory( p.equals("") ? null : new File(p)) ;
	}
	
	void importM3UDir(int src, ArrayList<Playlist> list,Playlist parentFolder)
	{
		importM3UDir(src,m3uMirrorDirectory, list,parentFolder);
	}
	  
	void importM3UDir(int src, File dir, ArrayList<Playlist> list,Playlist parentFolder)
	{
		// Walks the tree depth-first: each subdirectory becomes a folder playlist and is the
		// parent for its contents, and the files found are imported as playlists.
		if (dir == null || !dir.isDirectory()) return;
		

		for (File f : dir.listFiles())
		{
			if (f.isDirectory())
			{
				final Playlist folder = new Playlist(src);
				folder.setFolder(true);
				folder.setParent(parentFolder);
				folder.setName(f.getName());
				setM3uPersistentID(folder, f.getAbsolutePath());
				assert(list.contains(folder) == false);
				{
					final boolean debug = folder.isDebug();
				}
				list.add(folder);
				importM3UDir(src,f, list,folder);
			}
			else
			{
				// Case-sensitive here, unlike isM3U(File); .m3u8 files are imported only after a
				// successful rename.
				boolean m3u = f.getName().toString().endsWith("m3u");
				final boolean m3u8 = f.getName().toString().endsWith("m3u8");
				
				if (m3u8 && convertM3u8ToM3u)
				{
					// Drops the last character, so "mix.m3u8" becomes "mix.m3u"; the rename is
					// skipped if that name already exists.
					final File newFile = new File(dir,f.getName().substring(0, f.getName().length()-1));
					if (!newFile.exists())
					{
						if (f.renameTo(newFile))
						{
						println("Renamed " + f + " to " + newFile);
						f = newFile;
						m3u = true;
						}
					}
				}
				
		        if (m3u)
		        {
		        	final M3UImport i = new M3UImport(src, f);
		        	Playlist p;
					try {
						p = i.importM3U();
						final boolean debug = p.isDebug();
						p.setParent(parentFolder);
						assert(list.contains(p) == false);
						
			        	list.add(p);
					} catch (IOException ioe) {
						// Only IOException is caught and logged; other exceptions from the import
						// propagate out of the walk.
						DebugLog.report(ioe,("Error importing M3U:" + f.getAbsolutePath()));
					}
		        }
			}
		}
	}
	  
	
	public File findByName(String m3uName)
	{
		if (m3uName == null || m3uName.length() == 0)
			return null;
		// Compares only the bare file name, so when names repeat across subdirectories the result
		// depends on HashMap iteration order.
		for (Map.Entry<String, Playlist> s : m3uMap.entrySet())
		{
			File f = new File(s.getKey());
			if (f.getName().equals(m3uName))
				return f;
		}
		return null;
	}

	public String inspectM3u(File m3uFile,boolean html)
	{
		String sep = html ? "<BR>\n" : "\n";
		String out = "";
		// Builds a report instead of throwing; any failure is appended to the text as "Exception:
		// ...".
		try
		{	
			if (m3uFile == null)
				throw new Exception("null file");
			final boolean m3u = m3uFile.getName().toString().endsWith("m3u");
			final boolean m3u8 = m3uFile.getName().toString().endsWith("m3u8");
			
		    if (!m3u && ! m3u8)
		    	throw new Exception("Bad file name");
		    
			// Imports under source 0, which can register new tracks with TrackManager as a side
			// effect.
			M3UImport i = new M3UImport(0, m3uFile);
			final Playlist p = i.importM3U();
			out += "M3U Playlist: " + p + sep;
			out += "Files=" + i.files.size()  + sep;
			out += "Tracks=" + i.tracks.size()  + sep;
			out += "Errors=" + p.getErrors()+  sep;

			out += "Files:"+  sep;
			if (html)
				out += "<ul>";

			
			for (File f : i.files)
			{
				String state = "";
				if (f.exists() == false)
					state = " not found on disk";
				final Track t = TrackManager.instance.findByFile(0, f);
				
				out += f.getAbsolutePath() + state + " " + t;
				
				if (html)
					out += "<ul>";
				else
					out += sep;
			}
			if (html)
				out += "<ul>";
		} catch (Throwable ioe)
		{
			DebugLog.report(ioe);
			out += sep + "Exception: " + ioe;
		}
		return out;
	}
	
	
	/**
	 * List information about the M3U manager
	 * @return
	 */
	public String inspect(String lf,boolean html)
	{
		// Returns "" when mirroring is off.
		String out = "";
		if (m3uMirrorDirectory != null)
		{
			out += "M3U Mirroring Enabled: "  + m3uMirrorDirectory.getAbsolutePath() + " exists=" + m3uMirrorDirectory.exists() + lf;
			out += "M3U Map: " + m3uMap.size() +lf;
			if (html)
				out += "<UL>";
			int count = 1;
			for (Map.Entry<String, Playlist> s : m3uMap.entrySet())
			{
				File f = new File(s.getKey());
				final Playlist p = s.getValue();
				
				if (html)
					out += "<li><a href='#' onclick=\"ajax('cmd=inspect&what=m3u&name=" + f.getName() + "')\">" + count++ +"</a> " +  p.inspect() + "\n";
				else
					out += "name=" + f.getName() + " exists=" + f.exists()  + " " + p.inspect();
			}
			if (html)
				out += "</UL><P><HR>";
			
			// Lists only the top level of the mirror directory, not its subdirectories.
			final File[] list = m3uMirrorDirectory.listFiles();
			out += "Files In M3U Directory: " + list.length + lf;
			for (File f : list)
			{
				if (isM3U(f) )
				{
					if (html)
						out += "<li><a href='#' onclick=\"ajax('cmd=inspect&what=m3u&name=" + f.getName() + "')\">" + f.getName() + "</a>";
					else
						out += " " + f.getName() + lf;
				}
			}
		}
		return out;
	}

	public void setVortex()
	{
		// Turns on .m3u8-to-.m3u renaming for later directory imports.
		convertM3u8ToM3u = true;
	}
}
