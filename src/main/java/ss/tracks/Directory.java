/*
 * Snapshots one folder for one source. Each file that TrackManager finds for that source becomes a
 * Track in the fixed tracks array. The remaining files are only counted, either as supported media
 * not yet in the manager or as other files.
 */
package ss.tracks;

import java.io.File;
import java.util.ArrayList;

public class Directory {
    final public Track[] tracks;
    final public File dir;
    public int tracksNotInManager = 0;
    public int filesNotTracks;
    public int getTrackCount() { return tracks.length; }   
    public boolean needRefresh = false;
    public Directory(int sourceID,File d) {
        ArrayList<Track> l = new ArrayList<Track>();
        dir = d;
        for (File f:dir.listFiles()) {
            Track t = TrackManager.instance.findByFile(sourceID,f);
            if (t != null) {
                l.add(t);
            }
            else {
                // Each listed file lands in exactly one bucket, so tracks.length plus
                // tracksNotInManager plus filesNotTracks equals the number of entries listFiles
                // returned.
                MediaKind k = MediaKind.get(f);
                if (k.supported()) {
                    tracksNotInManager++;
                }
                else {
                    filesNotTracks++;
                }
            }
        }
        tracks = new Track[l.size()];
        l.toArray(tracks);
    }
    public static void main(String args[]) {

    }
}
