/*
 * Picks where in a track's file the checksum region starts, using a format-specific reader for
 * MP3, Ogg or other known kinds, and decides which tracks are skipped. It hooks into CRCManager by
 * overriding filterAddTrack and calcCRC, and publishes its instance in a static field.
 */
package ss.crc;

import org.quaroria.RAFile;
import org.quaroria.audio.mp3.util.Mp3InfoReader;
import org.quaroria.audio.mp4.util.Mp4InfoReader;
import org.quaroria.audio.ogg.OggFileReader;

import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

public class CRCTrackManager extends CRCManager {

    public static CRCTrackManager instance;

    /**
     * The assert runs only when assertions are enabled; otherwise a later instance silently
     * replaces the shared one.
     */
    public CRCTrackManager() {
        assert instance == null;
        instance = this;
    }

    public String crcSavedDataFileName() {
        return "checksums.dat";
    }
    
    public boolean needsCRC(Track t) {
    	if(filterAddTrack(t)) return false;
    	return true;
    }

    /**
     * True means skip: disposed, corrupt or not-found tracks, tracks with no URL file, checksums
     * disabled globally, or a source without checksum support.
     */
    @Override
    protected boolean filterAddTrack(Track e) {
		if (e.isDisposed()) {
			return true;
		}
        if (e.getFlag(TrackFlag.kCorruptFile)) {
            return true;
        }

        if (e.getFlag(TrackFlag.kNotFound)) {
            return true;
        }
        if (!Globals.getInstance().crcEnabled)
            return true;

        if (!e.hasURLFile())
            return true;

        Source src = Source.getSource(e);
        if (src!=null && !src.supportsCRC())
            return true;
        return false;
    }


    @Override
    public String toString() {
        return "CRC: "+getStatus();
    }

    /**
     * Any known kind that is neither MP3 nor Ogg is handled as MP4; only an unrecognised format
     * uses the generic start offset.
     */
    @Override
    protected long calcCRC(Track e, RAFile raf) throws Exception {

        MediaKind format = MediaKind.get(e.getFormat());
        if (format != null) {
            if (format.isMP3()) {
                return calcMP3(e, raf);
            } else if (format.isOGG()) {
                return calcOgg(e, raf);
            } else {
                return calcMP4(e, raf);
            }
        } else {
            println("Unknown media type for crc entry: "+e);
        }
        return calcGenericData(e, raf);
    }

    public long calcMP3(Track e, RAFile raf) throws Exception {
        Mp3InfoReader reader = new Mp3InfoReader();
        long out = calc(e, raf, reader.findDataStart(raf));
        raf.close();
        return out;
    }

    /**
     * A zero offset or any thrown error falls back to the generic start offset rather than hashing
     * from byte 0.
     */
    public long calcMP4(Track e, RAFile raf) throws Exception {
        long getOffset = 0;
        try {
            Mp4InfoReader reader = new Mp4InfoReader();
            getOffset = reader.findDataStart(raf);
            if (getOffset == 0)
                throw new Exception("Mp4InfoReader returned 0");
            return calc(e, raf, getOffset);
        } catch (Throwable ex) {
            return calcGenericData(e, raf);
        }

    }

    /**
     * Unlike the MP4 path, a failed or zero header search leaves the offset at 0, so hashing
     * starts at the file's first byte.
     */
    public long calcOgg(Track e, RAFile raf) throws Exception {
        long getOffset = 0;
        try {
            OggFileReader oggreader = new OggFileReader();
            getOffset = oggreader.findDataStart(raf);
            if (getOffset == 0)
                throw new Exception("Ogg reader returned 0");

        } catch (Throwable t) {
            println("Did not find ogg header for "+e.getFile());
        }
        return calc(e, raf, getOffset);
    }

    /**
     * Null and zero both give an empty string; other values give uppercase hex, e.g. 255 becomes
     * "FF".
     */
    public static String format(Long crc) {
        if (crc == null)
            return "";
        if (crc == 0)
            return "";

        String hex = Long.toHexString(crc).toUpperCase();
        return hex;
    }

}
