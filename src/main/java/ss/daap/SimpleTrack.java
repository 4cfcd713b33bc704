/*
 * Holds one track's attributes as public fields and orders tracks by comparing the comma-joined
 * text that inspect builds from them.
 */
package ss.daap;

/**
 * A simple description of a track that can be listed, compared
 * and served as a file.
 */
public class SimpleTrack implements Comparable {


    // required attributes
    public int trackID;
    public String title;
    public String songformat;
    public String album;
    public String artist;
    public String genre;

    public int songdisccount;
    public int br;
    public int songdiscnumber;
    public long songsize;
    
    public int songtime;
    
    public int songtrackcount;
    public int songtracknumber;

    public String filepath;

    // optional ones

    /**  whether it's part of a Collection */
    public boolean compilation = false;
    public byte rating = 0;
    public int playcount = 0;

    public byte[] metaData;
    public long crc = 0;

    public boolean perfect = false;
    // number of cover art instances
    private byte artCount=0;


    /**
     * Joins the fields with commas in a fixed order, starting with title; null strings appear as
     * "null".
     */
    public String inspect() {
        String out =
            title + "," + trackID + "," + songformat + "," +
            album + "," + artist + "," + genre + "," +
            songdisccount;
        out += "," + songdisccount + "," + br + "," + songdiscnumber + "," + songsize + "," + songtime + "," +
        songtrackcount + "," + songtracknumber;
        return out;

    }

    /**
     * Orders tracks by the text order of their inspect strings, so title decides first and numbers
     * compare digit by digit. With equal titles, trackID 10 sorts before 9 because "1" precedes
     * "9". An argument that is not a SimpleTrack causes a ClassCastException.
     */
    public int compareTo(Object t) {
        SimpleTrack that = (SimpleTrack) t;
        String i1 = inspect();
        String i2 = that.inspect();
        return i1.compareTo(i2);
    }


    public String toString() {
        return title;
    }


    /**
     * Returns the text after the last dot in filepath, so "a.b.m4a" gives "m4a" and a path with no
     * dot gives "". filepath must not be null.
     */
    public String extension() {
        int ch = filepath.lastIndexOf(".");
        if (ch == -1) return "";
        else
            return filepath.substring(ch+1);
    }


    /**
     * Each of these four flags is always false in this class.
     */
    public boolean isPodcast() {
        return false;
    }
    public boolean isTVShow() {
        return false;
    }
    public boolean isMovie() {
        return false;
    }
    public boolean isPurchased() {
        return false;
    }
    
    public int getArtCount() {
    	return artCount;
    }
    
    // values outside 0..254 are ignored
    public void setArtCount(int i) { 
    	if (i>=0 && i<255) 
    		artCount = (byte)i;
    }
}
