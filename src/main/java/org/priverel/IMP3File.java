package org.priverel;

/**
 * The facts of an audio file that an iTunesDB track holds.
 */
public interface IMP3File {

    public float getDuration();

    public int getFilesize();

    public int getTrackNumber();

    public int getBitrate();

    public String getArtist();

    public String getAlbum();

    public String getComment();

    public String getGenre();

    public String getTitle();
}
