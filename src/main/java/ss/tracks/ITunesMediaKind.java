/*
 * Names the iTunes media kinds with display names. It converts from display text and from numeric
 * iTunes kind codes, and maps kinds to TrackFlag values. Each constant also keeps counters per
 * source; since enum constants are single shared objects, count acts as global state indexed by
 * source 0 or 1. incrementCount and decrementCount update the counters, and clear resets them.
 */
package ss.tracks;

import java.util.HashMap;

public enum ITunesMediaKind {
    Music("Music"),
    MusicVideo("Music Video"),
    Movie("Movie"),
    TVShow("TV Show"),
    Podcast("Podcast"),
    ITunesU("iTunes U"),
    AudioBook("Audio Book"),
    VoiceMemo("Voice Memo"),
    ITunesExtras("iTunes Extras"),
    URL("URL Track"),
    ;
    final String name;
    /**
     * Only indexes 0 and 1 exist, one per source; any other src throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] count = new int[2];
    public int getCount(int src) { assert(count[src] >= 0); return count[src]; }
    public int getTotal() { return count[0]+count[1]; }
    public void incrementCount(int src) {
        count[src]++;
    }
    /**
     * Going below zero is caught only when assertions are enabled.
     */
    public void decrementCount(int src) {
        assert (count[src]>0);
        count[src]--;
    }
    ITunesMediaKind(String n) {
        name = n;
    }
    public String getName() { return name; }
    public String toString() { return name; }
    static HashMap<String,ITunesMediaKind> nameMap = new HashMap<String,ITunesMediaKind>();
    static {
        for (ITunesMediaKind kind : values()) {
            nameMap.put(kind.getName(), kind);
        }
    }
    /**
     * Works like ICloudStatus.fromString: constants pass through, other values must match a
     * display name such as "TV Show" exactly, and unknown text gives null.
     */
    public static ITunesMediaKind fromString(Object v) {
        if (v == null) { return null; }
        if (v instanceof ITunesMediaKind) {
            return (ITunesMediaKind)v;
        }
        return nameMap.get(v.toString());
    }
    /**
     * Only codes 2, 3, 4, 5, 10, 17, 31 and 205 yield a kind. Every other code gives null,
     * including 19 and 26, which break out to the final return. ITunesExtras and URL are never
     * returned.
     */
    public static ITunesMediaKind getFromITunesID(int distinguishedKind) {
        switch (distinguishedKind) {
        case 1:
            return null;
        case 2:
            return Movie;
        case 3:
            return TVShow;
        case 4:
            return Music;
        case 5:
            return AudioBook;
        case 6:
            return null;
        case 7:
            return null;
        case 8:
            return null;
        case 9:
            return null;
        case 10:
            return Podcast;
        case 11:
            return null;
        case 12:
            return null;
        case 13:
            return null;
        case 14:
            return null;
        case 15:
            return null;
        case 16:
            return null;
        case 17:
            return VoiceMemo;
        case 18:
            return null;
        case 19:
            break;
        case 20:
            return null;
        case 21:
            return null;
        case 22:
            return null;
        case 23:
            return null;
        case 24:
            return null;
        case 25:
            return null;
        case 26:
            break;
        case 31:
            return ITunesU;
        case 32:
            return null;
        case 33:
            return null;
        case 34:
            return null;
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
            return null;
        case 205:
            return MusicVideo;
        default:
            return null;
        }
        return null;
    }
    /**
     * k must not be null, because switching on a null enum throws NullPointerException; Music and
     * ITunesExtras map to no flag, and so does URL through the default.
     */
    public static TrackFlag getTrackFlag(ITunesMediaKind k) {
        switch (k) {
        case Music:
            return null;
        case MusicVideo:
            return TrackFlag.kMusicVideo;
        case Movie:
            return TrackFlag.kMovie;
        case TVShow:
            return TrackFlag.kTVShow;
        case Podcast:
            return TrackFlag.kPodcast;
        case ITunesU:
            return TrackFlag.kITunesU;
        case AudioBook:
            return TrackFlag.kAudioBook;
        case VoiceMemo:
            return TrackFlag.kVoiceMemo;
        case ITunesExtras:
            return null;
        default:
            return null;
        }
    }
    public void clear(int src) {
        count[src] = 0;
    }
}
