package ss.playlists;

import java.util.Comparator;

public class PlaylistComparator implements Comparator<Playlist> {
    
    /**
     * Compare two playlists, allowing folders to be sorted at the top, and pad
     * distinguished playlists to the bottom.
     */
    @Override
    public int compare(Playlist t1, Playlist t2) {
        // Folders sort before every non-folder whatever their names, so only same-kind pairs reach
        // the path comparison.
        if (t1.isFolder != t2.isFolder) {
            // always top for all folders
            return t1.isFolder ? -1 : 1;
        } else {
            String n1 = t1.getParentPath() + t1.getName();
            String n2 = t2.getParentPath() + t2.getName();

            int i = n1.compareToIgnoreCase(n2);
            if (i != 0) {
                return i;
            }

            // On a case-insensitive path tie, distinguished or smart playlists go after plain
            // ones; otherwise the result is 0.
            boolean sd1 = t1.isDistinguished() || t1.isSmart();
            boolean sd2 = t2.isDistinguished() || t2.isSmart();

            if (sd1 != sd2) {
                return sd1 ? 1 : -1;
            }
        }
        return 0;
    }

}
