/*
 * Reads a UTF-8 M3U file into a new Playlist for one source id. Each non-'#' line is resolved to a
 * File and then to a Track through TrackManager; when TrackManager has no such track, one is
 * created from the source and registered. Resolved files and found tracks build up in instance
 * lists that callers read after importM3U, and those lists are never cleared, so each instance
 * imports once. Entries that cannot be resolved raise the playlist's missing count and errors.
 * M3UManager.instance must exist, because it records the file path as the persistent ID.
 */
package ss.playlists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import ss.sources.LocalDirectorySource;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.util.shop.URLShop;

public class M3UImport {
	final int src;
	final HashMap<File,Playlist> list = new HashMap<>();
	final ArrayList<Track> tracks = new ArrayList<>();
	final ArrayList<File> files = new ArrayList<>();
	
	final File f;
	
	public M3UImport(int src, File f) {
		this.src = src;
		this.f = f;
	}
	
	protected Playlist importM3U() throws IOException {
		String info = null;
		
		File parent = f.getCanonicalFile().getParentFile();
			
		final Playlist p =  new Playlist(src);
		// The playlist name is the file name without its last extension; a name with no '.' makes
		// substring(0,-1) throw.
		p.setName(f.getName().substring(0,f.getName().lastIndexOf(".")));
		p.setM3uFilePath(f.getPath());
        	
		BufferedReader br = new BufferedReader(
			      new InputStreamReader(new FileInputStream(f), "UTF-8"));
		
        String line;
        int lineNumber = 0;
		try {
			while (null != (line = br.readLine())) 
			{
				lineNumber++;
				// Comment and directive lines carry no path; only non-'#' lines produce tracks.
				if (line.startsWith("#"))
				{
					info = line.trim();
					if (info.toUpperCase().contains("#EXTM3U"))
					{
					}
					
					if (info.toUpperCase().startsWith("#EXTINF:"))
					{
					}
				} else
				{
					File file = null;
					String uri = line.trim();
					// http and https lines leave file null and are therefore reported as not
					// found.
					if (uri.startsWith("file:") || uri.startsWith("http:") || uri.startsWith("https:"))
					{
						if (uri.startsWith("file:"))
						{
							URL u = new URL(uri);
							String uf = u.getFile();
							try {
								// A literal '+' is escaped first so the decoder keeps it:
								// "a+b%20c.mp3" becomes "a+b c.mp3" rather than "a b c.mp3".
								uf = URLDecoder.decode(uf.replace("+", "%2B"), "UTF-8");
							} catch (IllegalArgumentException notEncoded) {
								// a bare '%': the path as written
							}
							file = new File(uf);
						}
					} else if (uri.startsWith(".."))
					{
						// Matches the "../" form that M3UExport writes by resolving against the
						// M3U file's directory.
						file = new File(parent,uri).getCanonicalFile();
					}
					else
					{
						// The path is tried as given first and only falls back to the M3U file's
						// directory when nothing exists there.
						file = new File(uri);
						if (!file.exists())
							file = new File(parent, uri);
					}
					
					Track t = null;
					if (file != null)
					{
						t = TrackManager.instance.findByFile(src, file);
						if (t == null)
						{
							// The cast requires the source registered under src to be a
							// LocalDirectorySource; any other type throws ClassCastException.
							LocalDirectorySource lds = (LocalDirectorySource) Source.getSource(src);
							if (lds != null)
								t = lds.fileToTrack(file);
							if (t != null)
							{
								// A possible duplicate only produces diagnostic output; the new
								// track is added either way.
								Track dup = TrackManager.instance.findPossibleTrack(t.sourceID, t);
								if (dup != null)
								{
									String f1 = URLShop.urlEncode(dup.getFilePath());
									String f2 = URLShop.urlEncode(t.getFilePath());
									System.err.println(f1);
									System.err.println(f2);
									System.err.println(f1.equals(f2));
								}
								TrackManager.instance.addTrack(t);								
							}
						}
						
						// Every resolved file is recorded, whether or not a track was found for
						// it.
						files.add(file);
					}
					
		        	if (t != null)
		        		tracks.add(t);
		        	else
					{
		        		System.err.println("Unable to find track '" + uri + "' from playlist " + p + " " + f.getAbsolutePath() + " exists="+(file != null && file.exists()) + "line="+lineNumber);
		        		p.addError("Not found " + file) ;
		        		p.missing++;
					}
					info = null;
				}
			}
		} finally
		{
			br.close();
		}
		M3UManager.instance.setM3uPersistentID( p,f.getAbsolutePath());
		p.setTracks(tracks);
		return p;
	}
}
