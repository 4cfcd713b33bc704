/*
 * Repairs the file locations of tracks read from an iTunes XML library whose paths do not exist on
 * this machine. It finds a library root beside the XML file, asking the user through a directory
 * dialog on the UI thread when needed, and scans it with TrackProcessor. Tracks are then matched
 * in order by relative path under the root, by file name (with size breaking ties), by parent
 * folder name, and by any unclaimed file of equal size. Tracks still without an existing file are
 * flagged kNotFound, and scanned files that no track claimed are converted into new tracks for
 * TrackManager.
 */
package ss.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.progress.ProgressDialog;
import ss.itunes.ITunesUtil;
import ss.itunes.ITunesXMLReader;
import ss.sources.rescan.TrackProcessor;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

public class FixXMLTracks
{
    /**
     * Groups scanned files by bare name so that tracks can be matched by file name alone. Names
     * starting with "._" are left out, and each list starts with capacity 1.
     */
    private static HashMap<String, ArrayList<File>> createNameMap(HashSet<File> files)
    {
        HashMap<String, ArrayList<File>> nameMap = new HashMap<String, ArrayList<File>>();
        for (File f : files)
        {
            String key = f.getName();
            if (key.startsWith("._"))
                continue;

            ArrayList<File> list = nameMap.get(key);
            if (list == null)
            {
                list = new ArrayList<File>(1);
                nameMap.put(key, list);
            }
            list.add(f);
        }
        return nameMap;
    }

    public static void transformPaths(XMLSource src, ITunesXMLReader i) throws Exception
    {
        // Runs only when the source has requested a path transform.
        if (src.needPathTransform)
        {
            src.setTask("Adjusting file paths", "");

            // If the XML's music library path exists locally as a directory, the stored paths
            // already work and the method returns without changing anything.
            String path = i.getMusicLibraryPath();
            if (path == null || path.length() <= 0)
            {
            }
            else
            {
                File m = new File(path);
                if (m.exists() && m.isDirectory())
                    return;
            }

            // Without a "Music Folder" value, no matching is done.
            path = (String) i.getLibInfo("Music Folder");
            if (path == null || path.length() <= 0)
            {
            }
            else
            {
                File xmlDir = new File(src.getITunesXMLPath()).getCanonicalFile().getParentFile();
                println("XML Path:" + src.getITunesXMLPath());
                println("Main Music Library:" + path);

                // Extract the main folder name
                // Detect path

                int ch1 = path.lastIndexOf("\\");
                // The separator is whichever of '\\' or '/' appears later in the folder path. For
                // example, "C:\\Music\\Lib" gives '\\'. If neither character is present, both
                // indexes are -1 and '/' is chosen.
                int ch2 = path.lastIndexOf("/");

                boolean xmlMac = false, xmlWin = false;
                char sepChar;
                if (ch1 > ch2)
                {
                    sepChar = '\\';
                    xmlWin = true;
                }
                else
                {
                    sepChar = '/';
                    xmlMac = true;
                }

                // The trailing separator is dropped so that the last segment is the folder name;
                // "a/b/Lib/" gives "Lib" before unescaping.
                if (path.endsWith("" + sepChar))
                    path = path.substring(0, path.length() - 1);

                String dirName = ITunesUtil.unescapeURL(path.substring(path.lastIndexOf(sepChar) + 1, path.length()));

                File root = new File(xmlDir, dirName + "XX");
                println(root);

                boolean macToPC = File.separatorChar != sepChar;
                // A missing candidate root makes the code ask the user for the library folder.
                if (!root.exists() || !root.isDirectory())
                {
                    src.setTask("Determining Main Music Directory", "");
                    ProgressDialog d = (ProgressDialog) src.progressTask.getProgressDialog();
                    Shell s = d.getShell();
                    // Asks the user for the main music directory on the UI thread
                    class GetDir extends SWTAsync
                    {
                        /**
                         * Stays null when the dialog is cancelled.
                         */
                        public String dir = null;

                        public GetDir()
                        {
                            super("getDir");
                        }

                        @Override
                        public void task()
                        {
                            DirectoryDialog directoryDialog = new DirectoryDialog(s);
                            directoryDialog.setFilterPath(xmlDir.getAbsolutePath());
                            directoryDialog.setMessage("Please select the main music library click OK.\n"
                                    + "It should be called '"
                                    + dirName
                                    + "'. If it can't be found click cancel and we'll use the "
                                    + "whole directory the XML File is in.");
                            dir = directoryDialog.open();
                        }
                    }
                    GetDir g = new GetDir();
                    SWTAsync.block(g);
                    // A cancelled dialog falls back to the XML file's directory.
                    root = g.dir != null ? new File(g.dir) : xmlDir;
                }
                // A chosen path that is not an existing directory also falls back to xmlDir.
                if (!root.exists() || !root.isDirectory())
                    root = xmlDir;
                src.setTask("Scanning Main Library", "");
                // Both the XML directory and the root are scanned, so files beside the XML file
                // can match even when the root is elsewhere.
                TrackProcessor scanner = new TrackProcessor(src.progressTask);
                scanner.process(xmlDir);
                scanner.process(root);

                src.setMainMusicDirectory(root.getAbsolutePath());

                HashSet<File> files = scanner.getFiles();

                HashMap<String, ArrayList<File>> nameMap = createNameMap(scanner.getFiles());

                // Tracks whose file could not be located
                ArrayList<Track> notFoundList = new ArrayList<Track>(10);

                File theFile;
                src.setTask("Checking Path", "");
                // First pass: resolve each track by its path relative to the old library folder,
                // and otherwise by its file name.
                for (Track t : i.getTracks())
                {
                    String loc = t.getLocation();
                    theFile = null;
                    String l = ITunesUtil.unescapeURL(loc);
                    src.setTask(null, t.toString());

                    String up = ITunesUtil.unescapeURL(path);
                    if (l.startsWith(up))
                    {
                        // The library prefix is stripped and the remainder is resolved under the
                        // root. For example, with up ".../Music" and l ".../Music/A/B.mp3", np is
                        // "/A/B.mp3", which resolves to root/A/B.mp3.
                        String np = l.substring(up.length());
                        File f = new File(root, np);
                        if (f.exists())
                        {
                            theFile = f;
                        }
                        else
                            println("Starts with path:" + np + " theFile=" + theFile);
                    }
                    if (theFile == null)
                    {
                        String fn = l.substring(l.lastIndexOf(sepChar) + 1);
                        ArrayList<File> list = nameMap.get(fn);
                        if (list != null)
                        {
                            // A single file with the name is taken whatever its size. When there
                            // are several, the last one whose length equals the track size wins.
                            if (list.size() == 1)
                            {
                                theFile = list.get(0);
                            }
                            else
                            {
                                for (File f : list)
                                {
                                    long siz = f.length();
                                    println(" -- " + f.getAbsolutePath() + " siz=" + siz + " t.size"
                                            + t.getSize());
                                    if (t.getSize() == siz)
                                    {
                                        theFile = f;
                                    }
                                }
                            }
                        }
                        else
                            println("No list for file:" + fn + " at " + loc);
                    }

                    if (theFile != null)
                    {
                        _updateFilePath(t, theFile);
                        // Claimed files are removed from the set, so later passes ignore them and
                        // they are not added as new tracks at the end.
                        boolean b = files.remove(theFile.getAbsoluteFile());
                        if (!b)
                            println("Could not remove " + theFile + " from files");
                    }
                    else
                        notFoundList.add(t);
                }

                HashSet<File> fixed = new HashSet<File>();

                println("NotFoundList: " + notFoundList.size() + " files remain:" + files.size());

                // Second pass, only for tracks the first pass could not place.
                for (Track t : notFoundList)
                {
                    String loc = t.getLocation();
                    String l = ITunesUtil.unescapeURL(loc);

                    if (t.debugTrack())
                    {
                        println("Debug:" + t);
                    }
                    // Option A
                    // Look for a file in a directory that is the same size
                    int lastPath = l.lastIndexOf(sepChar);
                    // This takes the track's parent folder name; for ".../Artist/Album/Song.mp3",
                    // d becomes "Album".
                    if (lastPath != -1)
                    {
                        // Try and find a folder with the same name in files
                        // then look for specific tracks with same name and file size
                        String d = l.substring(0, lastPath);
                        lastPath = d.lastIndexOf(sepChar);
                        d = d.substring(lastPath + 1);
                        for (File dir : scanner.getDirs())
                        {
                            if (d.equals(dir.getName()))
                            {
                                // We have a similar directory
                                for (File f : dir.listFiles())
                                    _checkMatch(t, f);
                            }
                        }
                    }
                    // Option B
                    // Find a file somewhere else that's the same size
                    for (File f : files)
                    {
                        // The search over unclaimed files runs again for each not-found track; the
                        // fixed set stops a file from being assigned twice.
                        if (fixed.contains(f))
                            continue;

                        long siz = f.length();
                        ArrayList<Track> list = new ArrayList<Track>();

                        if (siz <= 0)
                            continue;

                        for (Track atrack : notFoundList)
                        {
                            if (siz == atrack.getSize())
                            {
                                if (_checkMatch(atrack, f))
                                    list.add(atrack);
                            }
                        }

                        // A file is assigned only when exactly one not-found track matches it;
                        // several candidates are logged and left unassigned.
                        if (list.size() == 0) // Didn't find any matches
                        {
                            continue;
                        }
                        else if (list.size() == 1)
                        {   // Only found one file, okay
                            _updateFilePath(list.get(0), f);
                            fixed.add(f);
                        }
                        else
                        // Several candidates, just log them
                        for (Track atrack : list)
                            println(atrack + " ? " + f);
                    }
                }

                // Final pass: every track whose file still does not exist is flagged kNotFound. If
                // its location converts to a non-empty path, that path is set under the root
                // anyway.
                int notFound = 0;
                for (Track t : i.getTracks())
                {
                    File f = t.getFileExists();
                    if (f == null)
                    {
                        t.setFlag(TrackFlag.kNotFound, true);

                        String loc = t.getLocation();
                        String relPath = ITunesXMLReader.locationToAbsoluteFilePath(loc);

                        if (relPath.length() > 0)
                        {
                            f = new File(root, relPath);
                            t.setFile(f);
                        }

                        Object fp = t.getMetaObject(TrackElement.kFilePath);

                        boolean nf = t.getFlag(TrackFlag.kNotFound);
                        println("Not found: " + nf + " " + fp + " " + loc);
                        notFound += 1;
                    }
                }
                // Files left after the fixed ones are removed are unclaimed. Each one that
                // fileToTrack can convert is added as a new track, and a null result is skipped.
                files.removeAll(fixed); // remove fixed ones from the list
                println("Found:" + files.size() + " notFound:" + notFound);

                if (files.size() > 0)
                {
                    for (File f : files)
                    {
                        Track t = src.fileToTrack(f);
                        if (t != null)
                        {
                            src.setTask("Adding tracks", t.toString());
                            TrackManager.instance.addTrack(t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Files whose names start with a dot never match. Otherwise a match needs an exact byte length
     * equal to the track size, and mismatches are logged.
     */
    private static boolean _checkMatch(Track t, File f)
    {
        if (f.getName().startsWith("."))
            return false;
        if (f.length() == t.getSize())
            return true;
        println(t.getTitle() + " " + t.getLocation() + " " + f.getAbsolutePath());
        return false;
    }

    /**
     * Logs to stderr in development builds and to DebugLog otherwise.
     */
    private static void println(Object o)
    {
        if (SuperSyncConstants.supersync_dev_only)
            System.err.println(o);
        else
            DebugLog.println(o);
    }

    /**
     * Clearing the location means the track is afterwards identified by the kFilePath metadata
     * rather than the XML URL.
     */
    private static void _updateFilePath(Track t, File f)
    {
        t.setLocation(null); // delete the old one
        t.setMeta(TrackElement.kFilePath, f);
    }

}
