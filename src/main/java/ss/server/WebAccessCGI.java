/*
 * Serves web requests whose path begins with "/web." by reading the query arguments, picking an
 * output mode from flag arguments, and acting on the first recognised action key. Some actions
 * return an existing file directly, such as a track's media file or artwork. The rest gather
 * library items, render them as XML, AJAX fragments, M3U or HTML, and write the result to a
 * temporary file that the caller serves. One static instance, a synchronized counter for temp file
 * names and a startup library stamp are shared across requests.
 */
package ss.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

import ss.filters.SearchFilter;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.server.credentials.UserList;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.supersync.Directories;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.Album;
import ss.tracks.Artist;
import ss.tracks.Genre;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackItem;
import ss.tracks.TrackManager;
import ss.tracks.TrackSource;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.URLShop;

/**
 * Instances register themselves in the static webCGI field, so the most recently constructed one
 * is the one reported by the static accessors.
 */
public class WebAccessCGI extends TrackSource implements NetworkConstants {

  // only 1 is allowed!

  public static final int maxDemoTracks = 15;

  /**
   * Returns the size of the shared instance's demoTracks set, or -1 when no instance has been
   * constructed yet.
   */
  public static int getDemoTracksServed() {
    if (webCGI != null) return webCGI.demoTracks.size();
    return -1;
  }

  /**
   * Overwritten by every constructor call, so it always refers to the latest instance.
   */
  static WebAccessCGI webCGI = null;
  private HashSet<Integer> demoTracks = new HashSet<Integer>();

  public WebAccessCGI() {
    webCGI = this;
  }

  /**
   * Creates the instance on first use, relying on the constructor's side effect of assigning
   * webCGI rather than on the value of the new expression.
   */
  public static WebAccessCGI getWebAccessCGIInstance() {
    if (webCGI == null) {
      new WebAccessCGI();
    }
    return webCGI;
  }

  /**
   * Checks run in order and the first match rejects the track: M4B files, kinds that report
   * isAudible, transcoding globally disabled, then video when kAllowTranscodeVideo is off. Any
   * track passing all four can be transcoded.
   */
  public boolean canTranscode(Track t) {
    if (t.isM4B()) return false;
    if (t.getKind().isAudible()) return false;
    if (!Globals.getGlobals().enableTranscode) return false;
    t.isAudio();
    if (t.hasVideo() && (!SuperSyncConstants.kAllowTranscodeVideo)) return false;
    return true;
  }

  /**
   * Only MP3 tracks are exempt; every other track reports true, with or without video, and
   * isIPhone does not affect the result.
   */
  public boolean needTranscode(Track t, boolean isIPhone) {
    if (t.isMP3()) return false;
    // We should be testing if this video can transcode and fail
    // now.... Not sure we can figure out in a reliable fashion!
    if (t.hasVideo()) {
      return true;
    }
    return true;
  }

  /**
   * MP3 is accepted for every client. For isIPhone clients only M4A or M4B is also accepted. Other
   * clients accept video-compatible tracks, reject cloud-only or not-found tracks, and leave the
   * rest to canTranscode. Example: a local FLAC track with transcoding enabled is compatible on a
   * desktop client but not when isIPhone is true.
   */
  @Override
  public boolean trackCompatible(Track t, boolean isIPhone) {
    if (t == null) return false;
    if (t.isMP3()) return true;
    if (isIPhone) {
      if (!(t.isM4A() || t.isM4B())) return false;
    } else {
      if (isVideoCompatible(t)) return true;
      if (t.onCloud() || t.getFlag(TrackFlag.kNotFound)) {
        return false;
      }
      if (!canTranscode(t)) {
        return false;
      }
    }
    return true;
  }

  public static String encode(String value) {
    return (encode(value, false));
  }

  public static String encode(String value, boolean canonical) {
    return (NuUtils.xmlEncode(value, canonical));
  }

  /**
   * Returns null when the key is absent, so callers can tell a missing argument from an empty one.
   */
  public static String getArgument(Map<String, String> args, String key) {
    Object arg = args.get(key);
    if (arg != null) return arg.toString();
    return null;
  }

  /**
   * Missing keys yield an empty string rather than null. URL decoding turns '+' into a space and
   * %XX escapes into characters. If the charset were rejected, the raw value would be returned
   * unchanged.
   */
  String getDecodedArgument(Map<String, String> args, String key) {
    final String arg = getArgument(args, key);
    if (arg == null) return "";
    String out = arg;
    try {
      out = URLDecoder.decode(arg, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return out;
  }

  /**
   * Each mode constant is an index into extension, so the two must stay in the same order; for
   * example "xml=1" selects index 1, XML, and the ".xml" extension.
   */
  static final int HTML = 0;
  static final int XML = 1;
  static final int AJAX = 2;
  static final int M3U = 3;
  static final int JSON = 4;
  static final String extension[] = { "html", "xml", "ajax", "m3u8", "json" };

  static final String m3uLF = "\n"; // maybe should be \r\n
  static final String m3uFormat = "m3u8"; // or m3u

  static final boolean m3uEnabled = false;

  /**
   * Returns -1 for null, empty or non-numeric input because Integer.parseInt throws
   * NumberFormatException in each case.
   */
  static int parseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (java.lang.NumberFormatException e) {
    }
    return -1;
  }

  /**
   * Spaces in the tag name become underscores, so "warn body" would become the tag warn_body. The
   * value is XML-encoded, and an empty encoded value produces no element at all rather than an
   * empty tag.
   */
  String addXML(String key, String val) {
    key = key.replaceAll(" ", "_");
    val = encode(val);
    return (val.length() > 0) ? ("<" + key + ">" + val + "</" + key + ">\n") : "";
  }

  /**
   * Source of unique temp file numbers; it is read and incremented only inside nextLong while
   * holding lock.
   */
  static long tempID = 1;
  static Object lock = new Object();

  /**
   * Startup time used as a library stamp. getInfo sends it to clients, and a request that echoes a
   * different "lib" value is rejected in process so the client reloads.
   */
  static String libID = "" + System.currentTimeMillis();

  /**
   * Returns the file to serve, or null when the path does not start with "/web." or there are no
   * arguments. The if/else chain below acts only on the first key present in this order: getinfo,
   * trackinfo, artwork, search, any search_ key, list, artist, album, genre, playlist, track,
   * play. Lookup failures surface as IOException.
   */
  public File process(String request, Map<String, String> args, String hostPort, String userAgent) throws java.lang.Exception {
    println(request);

    if (!request.startsWith("/web.")) return null;

    // Let's assume any other browser is a laptop or larger...
    boolean isIPhone = false;
    // Either of these user-agent tokens marks the client as isIPhone, which narrows
    // trackCompatible to MP3, M4A and M4B.
    if (userAgent != null) {
      if (userAgent.indexOf("iPhone;") != -1) isIPhone = true;
      if (userAgent.indexOf("iPad;") != -1) isIPhone = true;
    }

    File f = null;
    String back = "#";

    Collection<?> objects = null;
    String resultKind = "track";
    boolean saveCache = false;
    boolean debug = false;

    if (args.size() == 0) {
      return null;
    }

    int mode = HTML;
    // The loop visits every flag, so the last one set to "1" wins; "xml=1&json=1" selects JSON.
    for (int x = 0; x < extension.length; x++) {
      if ("1".equals(getArgument(args, extension[x]))) mode = x;
    }
    String ext = "." + extension[mode];
    // Debug forces an .html file name and later wraps the rendered output in an encoded pre block
    // for viewing in a browser.
    if ("1".equals(getArgument(args, "debug"))) {
      debug = true;
      ext = ".html";
    }
    if ((m3uFormat.equals(ext)) && (!m3uEnabled)) return null;

    int max = Globals.getInstance().getWebMaxItems();

    String text;

    String listItems = "";
    String kind = "";
    String title = "";

    // This local libID hides the static field, which is why the comparison names
    // WebAccessCGI.libID explicitly.
    String libID = getArgument(args, "lib");
    if ((libID != null) && (!libID.equals(WebAccessCGI.libID))) {
      throw new java.io.IOException("SuperSync library has changed. Please reload.");
    }

    int id = -1;
    if ((text = getArgument(args, "getinfo")) != null) {
      f = getInfo(mode);
      return f;
    } else if ((text = getArgument(args, "trackinfo")) != null) {
      // An unparsable id becomes -1 and is looked up like any other id; a null result raises an
      // IOException naming that id.
      int trackID = parseInt(getArgument(args, "trackinfo"));
      Track t = TrackManager.instance.findByID(0, trackID);
      if (t == null) {
        throw new java.io.IOException("Track not found " + trackID);
      }
      f = getTrackInfo(mode, t);
      return f;
    } else if ((text = getArgument(args, "artwork")) != null) {
      int trackID = parseInt(getArgument(args, "artwork"));
      int width = parseInt(getArgument(args, "width"));
      int height = parseInt(getArgument(args, "height"));
      Track t = TrackManager.instance.findByID(0, trackID);
      if (t == null) {
        throw new java.io.IOException("Track not found " + trackID);
      }
      f = getArtwork(t, width, height);
      return f;
    } else if ((text = getArgument(args, "search")) != null) {
      // The search value is URL-decoded here, and the same text is matched against title, artist
      // and album together.
      text = URLDecoder.decode(text, "UTF-8");
      objects = search(text);
      saveCache = false;
      back = "index.html";
      title = "Search";
    } else if (argumentsHasKeySuffix(args, "search_")) {
      objects = search(args);
      saveCache = false;
      back = "index.html";
      title = "Search";
    } else if ((text = getArgument(args, "list")) != null) {
      back = "index.html";
      title = text;
      // A list name that matches none of these five leaves objects null, which later produces an
      // empty listing.
      if ("Artists".equalsIgnoreCase(text)) {
        resultKind = "artist";
        // A cache file is looked up only when saveCache is set. An existing one is returned as is,
        // and a non-existing one keeps f set so the rendered output is written into it further
        // down.
        if (saveCache) f = getCacheFile(resultKind, ext);
        if ((f != null) && (f.exists())) return f;
        objects = getArtists();
      } else if ("Albums".equalsIgnoreCase(text)) {
        resultKind = "album";
        if (saveCache) f = getCacheFile(resultKind, ext);
        if ((f != null) && (f.exists())) return f;
        objects = getAlbums();
      } else if ("Genres".equalsIgnoreCase(text)) {
        resultKind = "genre";
        if (saveCache) f = getCacheFile(resultKind, ext);
        if ((f != null) && (f.exists())) return f;
        objects = getGenres();
      } else if ("Videos".equalsIgnoreCase(text)) {
        resultKind = "track";
        if (saveCache) f = getCacheFile(resultKind, ext);
        if ((f != null) && (f.exists())) return f;
        objects = getVideos();
      } else if ("Playlists".equalsIgnoreCase(text)) {
        resultKind = "playlist";
        if (saveCache) f = getCacheFile(resultKind, ext);
        if ((f != null) && (f.exists())) return f;
        objects = getPlaylists(isIPhone);
      }
    } else if ((text = getArgument(args, "artist")) != null) {
      // resultKind stays "track" for these drill-downs, while back points to the list the item
      // came from.
      back = "/web.cgi?list=Artists";
      kind = "artist";
      Artist trackItem = tm.findArtistByID(parseInt(text));
      if (trackItem != null) {
        title = trackItem.name;
        objects = findTracks(trackItem);
      }
    } else if ((text = getArgument(args, "album")) != null) {
      back = "/web.cgi?list=Albums";
      kind = "album";
      Album trackItem = tm.findAlbumByID(parseInt(text));
      if (trackItem != null) {
        title = trackItem.name;
        objects = findTracks(trackItem);
      }
    } else if ((text = getArgument(args, "genre")) != null) {
      back = "/web.cgi?list=Genres";
      kind = "genre";
      Genre trackItem = tm.findGenreByID(parseInt(text));
      if (trackItem != null) {
        title = trackItem.name;
        objects = findTracks(trackItem);
      }
    } else if ((text = getArgument(args, "playlist")) != null) {
      back = "/web.cgi?list=Playlists";
      kind = "playlist";
      Playlist p = pm.findByID(0, parseInt(text));
      if (p != null) {
        title = p.getName();
        objects = getPlaylistTracks(p);
        DebugLog.println("CGI Return Playlist: id=" + text + " title=" + title + " count=" + objects.size() + " p=" + p.inspect());
      }
    } else if ((text = getArgument(args, "track")) != null) {
      int trackID = parseInt(text);
      // In demo mode, HTML track requests are refused once demoTracks holds more than 45 entries.
      if (Globals.demo && demoTracks.size() > 45 && mode == HTML)
        throw new IOException("SuperSync Demo Exceeded Demo Track Limit");
      Track t = tm.findByID(0, trackID);
      if (t != null) {
        // args is the caller's map, so persistentID and any transcode entry added here remain
        // visible to the caller after the media file is returned.
        args.put("persistentID", t.getPersistentID());
        f = t.getFileExists();
        if (f == null) throw new java.io.IOException("SuperSync unable to find file for track:" + t);
        if (mode == HTML) {
          String typ = getArgument(args, "typ");
          // An explicit typ or needTranscode starts the choice. typ defaults to mp3, and video
          // always forces mp4. No transcode entry is added when the file extension already
          // contains typ. Example: an audio .m4a with no typ gives typ "mp3", and "m4a" does not
          // contain it, so transcode=mp3 is added.
          if ((typ != null) || needTranscode(t, isIPhone)) {
            if (typ == null) {
              typ = "mp3";
            }
            if (t.hasVideo()) {
              typ = "mp4";
            }
            if (!t.getExtension().contains(typ)) {
              args.put("transcode", typ);
            }
          }
          return (f);
        }
        // do M3U playlist
        f = null;
        objects = new ArrayList<Object>(1);
        ((ArrayList<Object>) objects).add(t);
      }
    } else if ((text = getArgument(args, "play")) != null) {
      int trackID = parseInt(text);
      if (Globals.demo && demoTracks.size() > 45 && mode == HTML)
        throw new IOException("SuperSync Demo Exceeded Demo Track Limit");
      Track t = tm.findByID(0, trackID);
      if (t != null) {
        f = t.getFileExists();
        if (f != null) {
          // AJAX clients get a small list fragment embedding an audio element. Other modes get a
          // full player page built from a template.
          if (mode == AJAX) {
            String html = "";
            html += "<ul id=\"playing\" title=\"Playing ";
            html += encode(t.getTitle());
            html += "\"><li>";
            if (t.hasVideo()) {
              html += "<audio src=\"";
              html += humanReadableURL(t);
              html += "\" id=\"player\" controls preload autoplay></audio>";
            } else {
              html += "<audio src=\"";
              html += humanReadableURL(t);
              html += "\" id=\"player\" controls preload autoplay></audio>";
            }
            html += "</li></ul>";
            return toHTMLTempFile(html, ".ajax");
          }
          return (generatePlayerHTML(t));
        } else {
          throw new IOException("SuperSync unable to find file for track:" + t);
        }
      }
    }

    // A missing or unknown target still yields a well-formed, empty document in the requested
    // mode.
    if (objects == null) {
      System.out.println("Requested object(s) not found: " + request);
      NuUtils.inspectMap(args);
      objects = new ArrayList<Object>();
    }

    int start = 0;
    int count = objects.size();
    count = 0;
    if (objects != null) {
      int x = 0;
      Track t;
      for (Object o : objects) {
        if (++x <= start) continue; // ignore 1st n elements
        // The check runs before count is incremented, so with max 100 at most 101 entries are
        // emitted.
        if (count > max) break;

        t = null;
        // The item's position is the fallback id for objects that are not items, playlists, tracks
        // or strings.
        id = x;
        String name = "??";
        if (o instanceof TrackItem) {
          TrackItem ti = ((TrackItem) o);
          id = ti.uniqueID;
          name = ti.name;
        } else if (o instanceof Playlist) {
          Playlist pl = ((Playlist) o);
          id = pl.getID();
          name = pl.getName();
        } else if (o instanceof Track) {
          t = ((Track) o);
          // Incompatible tracks are skipped without counting towards max.
          if (!trackCompatible(t, isIPhone)) continue;
          id = t.getUID();
          name = t.getTitle();
        } else if (o instanceof String) {
          id = 0;
          name = o.toString();
        }

        count++;

        if (name.length() == 0) name = "";
        name = encode(name);
        if (resultKind == null) DebugLog.report("resultKind==null");
        // Non-track entries link back to this handler with resultKind as the key. Tracks link to
        // their file-name URL, made absolute with a leading slash.
        String href = "/web.cgi?" + resultKind + "=" + id;
        if (o instanceof Track) {
          t = (Track) o;
          href = humanReadableURL(t);
          href = "/" + href;
        }

        switch (mode) {
        case XML:
          // Let's do separate <xml-id>name</xml-id> tags for building and show...
          listItems += "<" + resultKind + ">\n";
          listItems += "<name>" + name + "</name>\n";
          listItems += "<id>" + id + "</id>\n";
          if (t != null) {
            listItems += addXML("artist", t.getArtist());
            listItems += addXML("album", t.getAlbum());
            listItems += addXML("num", t.longTrackNumberString(true));
            listItems += addXML("time", t.timeString());
            listItems += addXML("kind", t.getKind().toString());
            // xcode is reported only when the track both needs and can get transcoding.
            if (needTranscode(t, isIPhone)) {
              if (canTranscode(t)) {
                listItems += addXML("xcode", "true");
              }
            }
            if (isVideoCompatible(t)) {
              listItems += addXML("video", "true");
              listItems += addXML("height", "" + t.getVideoHeight());
              listItems += addXML("width", "" + t.getVideoWidth());
            }
          }
          listItems += "</" + resultKind + ">\n";
          break;
        case AJAX:
          // Links to non-track pages carry "&ajax=1", so following them returns another fragment.
          // Track links open in the same frame.
          listItems += "<li><a href=\"" + href;
          if (t == null) listItems += "&ajax=1";
          listItems += "\"";
          if (t != null) listItems += " target=\"_self\"";
          listItems += "\">" + name + "</a></li>\n";
          break;
        case M3U:
          // Each entry is an EXTINF line with duration and "artist - title", followed by an
          // absolute track URL built from the request's host and port.
          listItems += "#EXTINF:" + t.getTime() + "," + t.getArtist() + " - " + t.getTitle() + m3uLF;
          listItems += "http://" + hostPort + "/web.cgi?track=" + t.getUID() + m3uLF;
          break;

        case HTML:
        default:
          String li = "<li><a href=\"" + href + "\"";
          if (o instanceof Track) li += " target=\"_self\"";
          li += "\">" + name + "</a></li>\n";
          listItems += li;
        }
      }
    }

    String out = "";
    switch (mode) {
    case XML:
      out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
      out += "<" + resultKind + "s>\n";
      out += listItems;
      out += "</" + resultKind + "s>\n";
      out += "\n";
      break;
    case AJAX:
      out += "<ul id=\"" + encode(title.toLowerCase()) + "\" title=\"" + encode(title) + "\">\n";
      out += listItems;
      out += "</ul>\n";
      break;
    case M3U:
      out = "#EXTM3U" + m3uLF;
      out += listItems;
      out += "#EXT-X-ENDLIST" + m3uLF;
      break;
    case HTML:
    default:
      // html list
      break;
    }
    // The whole rendered output is escaped, so markup displays as text inside the pre block.
    if (debug) {
      String dout = "<html><body><pre>\n";
      dout += encode(out);
      dout += "</pre></body></html>";
      out = dout;
    }

    // A preset f, the cache file, is overwritten in place. Otherwise a new temp file is named from
    // resultKind and the extension, for example web_12_album.xml.
    if (f == null) {
      f = toHTMLTempFile(out, resultKind + ext);
    } else {
      FileOutputStream fos = new FileOutputStream(f);
      fos.write(out.getBytes("UTF-8"));
      fos.close();
      System.out.println(f.getAbsolutePath());
    }

    return (f);
  }

  /**
   * Returns the first artwork file the track has; width and height do not affect which file is
   * chosen. No artwork raises an exception.
   */
  private File getArtwork(Track t, int width, int height) throws java.lang.Exception {
    File[] files = t.getArtwork();
    if (files != null) {
      if (files.length >= 1) return files[0];
    }
    throw new java.lang.Exception("track artwork not found.");
  }

  /**
   * Builds a relative URL from the URL-encoded file name plus "?web.cgi&track=<uid>". The track's
   * file must exist, because its name is read without a null check.
   */
  private String humanReadableURL(Track t) {
    File tf = t.getFileExists();
    String humanReadable = URLShop.urlEncode(tf.getName());
    humanReadable += "?web.cgi&track=" + t.getUID();
    return humanReadable;
  }

  /**
   * The counter from nextLong keeps names unique across requests, and dotext is appended after it,
   * as in web_7_player.html.
   */
  private File toHTMLTempFile(String out, String dotext) throws java.io.IOException {
    File f = new File(Directories.instance.getTempDir(), "web_" + nextLong() + "_" + dotext);
    FileOutputStream fos = new FileOutputStream(f);
    fos.write(out.getBytes("UTF-8"));
    fos.close();
    return (f);
  }

  /**
   * Loads video.html or audio.html from the relative "html" directory and replaces the __X__
   * placeholders with track values. Any failure is printed and null is returned instead of
   * propagating.
   */
  private File generatePlayerHTML(Track t) {
    try {
      String out = FileShop.getContent(new File("html", t.hasVideo() ? "video.html" : "audio.html"));
      out = NuUtils.searchAndReplace(out, "__URL__", "/web.cgi?track=" + t.getUID());
      if (t.hasVideo()) {
        int w = t.getVideoWidth();
        int h = t.getVideoHeight();
        // DEBUG
        if ((w == 0) && (h == 0)) {
          System.err.println(t.inspect("\n"));
        }
        // Video dimensions are substituted even when both are zero; that case is also dumped to
        // stderr first.
        out = NuUtils.searchAndReplace(out, "__WIDTH__", w);
        out = NuUtils.searchAndReplace(out, "__HEIGHT__", h);
        out = NuUtils.searchAndReplace(out, "__POSTER__", "poster.jpg?id=" + t.getUID());
      }
      out = NuUtils.searchAndReplace(out, "__TITLE__", t.getTitle());
      out = NuUtils.searchAndReplace(out, "__FILENAME__", t.getTitle() + "." + t.getKind().getFormat());
      out = NuUtils.searchAndReplace(out, "__EXT__", t.getKind().getFormat());
      out = NuUtils.searchAndReplace(out, "__DL__", humanReadableURL(t));
      return toHTMLTempFile(out, "player.html");
    } catch (java.lang.Throwable th) {
      th.printStackTrace();
    }
    return (null);
  }

  /**
   * The increment happens under lock, so concurrent requests never receive the same number.
   */
  String nextLong() {
    String s;
    synchronized (lock) {
      s = "" + (tempID++);
    }
    return s;
  }

  // search through args for any key that contains "suffix"
  private boolean argumentsHasKeySuffix(Map<String, String> args, String suffix) {
    Iterator<String> i = args.keySet().iterator();
    String k;
    while (i.hasNext()) {
      k = i.next().toString();
      if (k.indexOf(suffix) != -1) return true;
    }
    return false;
  }

  /**
   * The mode argument is overwritten, so the reply is always XML. Warnings are checked in priority
   * order: default admin password, library validation, no media directory, then an empty library.
   * The first non-empty message wins and later checks are skipped.
   */
  private File getInfo(int mode) throws IOException {
    mode = XML;
    final Source localSource = Source.getLocal();
    String out = "";
    final int tracks = (localSource != null) ? localSource.getCount() : 0;
    final SuperSyncServer svr = SuperSync.instance.getSuperSyncServer();
    final String name = (svr != null) ? svr.getServerName() : "";
    if (mode == XML) {
      // XML getinfo
      out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
      out += "<getInfo>\n";
      out += addXML("Version", Platform.isHeadless() ? Version.LINUX_VERSION : SuperSync.getVersion());
      out += addXML("Name", name);
      out += addXML("Tracks", "" + tracks);
      // lets clients reload if the library has changed
      out += addXML("LibID", libID);
      out += addXML("Admin", Platform.isHeadless() ? "true" : "false");
      final LocalDirectorySource src = Source.getLocalDirectorySource();
      String warnings = "";
      if (Platform.isHeadless() && UserList.instance.usingDefaultPassword()) {
        warnings = "The default admin user name/password are not set. Please log in to the 'admin' tab with user and password set to 'admin'. ";
        warnings += "Then create new passwords for SuperSync, under Passwords.";
      }
      if ((warnings.length() == 0) && (src != null)) {
        warnings = src.quickValidate();
        if (warnings.length() == 0) {
          int dirs = 0;
          // Only directories whose has() is true count; a source with entries that all report
          // false still triggers the no-directory warning.
          for (final MediaDirectory md : src.getMediaDirectories()) {
            if (md.has()) dirs++;
          }
          if (dirs == 0) warnings = "No media directory defined. Please configure your library in the admin tab.";
        }
      }
      if ((warnings.length() == 0) && (tracks == 0)) {
        warnings = "No tracks are available in your library. ";
        // The rescan note is added only when the empty library coincides with a running rescan
        // task.
        if ((src != null) && (src.getRescanTask() != null)) {
          warnings += " A library rescan is in progress. This may take a few minutes to an hour, depending on the size of the library. Please try again later. ";
        }
        warnings += "<BR><BR>Use SuperSync on your desktop computer to add music, video and playlists to this library.";
      }
      final boolean hasWarning = warnings.length() > 0;
      if (hasWarning) {
        out += addXML("warning", "true");
        out += addXML("warn-body", warnings);
        out += addXML("warn-title", "SuperSync Notice");
      } else {
        out += addXML("warning", "false");
      }
      out += "</getInfo>\n\n";
    }
    return toHTMLTempFile(out, "getInfo.xml");
  }

  /**
   * Supports XML, which lists only the elements the track has, and JSON; every other mode raises
   * an IOException. Both formats are written to a file named with trackInfo.xml.
   */
  private File getTrackInfo(int mode, Track t) throws IOException, JSONException {
    String out = "";
    if (mode == XML) {
      // XML trackInfo
      out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
      out += "<trackInfo>\n";
      for (final TrackElement e : TrackElement.values()) {
        if (t.hasMeta(e)) {
          out += addXML(e.xmlName(), t.format(e));
        }
      }
      out += addXML("HasVideo", "" + t.hasVideo());
      out += addXML("Artwork", "" + t.hasArtwork());
      out += addXML("TrackInfo", "" + t.getTrackMediaInfo());
      out += "</trackInfo>\n\n";
    } else if (mode == JSON) {
      out = t.toJSON().toString();
    } else {
      throw new IOException("Mode not supported");
    }
    return toHTMLTempFile(out, "trackInfo.xml");
  }

  // SEARCHING /////////////////////////////////////////////////

  private Collection<Track> search(String find) {
    // The same text is set as title, artist and album filter before running the search. The
    // results are sorted with the tracks' natural ordering.
    SearchFilter searchFilter = new SearchFilter();
    searchFilter.setTitle(find);
    searchFilter.setArtist(find);
    searchFilter.setAlbum(find);

    final ArrayList<Track> list = tm.search(0, searchFilter);

    Collections.sort(list);
    return (list);
  }

  /**
   * Only non-empty decoded fields are set, so an empty search_artist does not restrict the
   * results.
   */
  private Collection<Track> search(Map<String, String> args) {
    final String title = getDecodedArgument(args, "search_title");
    final String artist = getDecodedArgument(args, "search_artist");
    final String album = getDecodedArgument(args, "search_album");
    final SearchFilter searchFilter = new SearchFilter();
    if (title.length() > 0) searchFilter.setTitle(title);
    if (artist.length() > 0) searchFilter.setArtist(artist);
    if (album.length() > 0) searchFilter.setAlbum(album);
    final ArrayList<Track> list = tm.search(0, searchFilter);
    Collections.sort(list);
    return (list);
  }

  /**
   * Builds a fixed name per kind and extension in the temp directory, for example cache_albums.xml
   * for "album" and ".xml".
   */
  private File getCacheFile(String resultKind, String ext) {
    File f = new File(Directories.instance.getTempDir(), "cache_" + resultKind + "s" + ext);
    return f;
  }

  /**
   * Convert "?A=1&B=b"
   * 
   * @return Map of argument names to values
   */
  public static Map<String, String> getArguments(String uri) {
    // Splits the text after the first '?' on '&' and puts each key and raw value in the map,
    // without URL decoding. A value keeps any further '=' characters, and later duplicate keys
    // overwrite earlier ones. A segment without '=' ends parsing, so "?a=1&flag&b=2" yields only
    // a=1.
    Map<String, String> args = new HashMap<String, String>();
    int quest = uri.indexOf('?');
    if (quest != -1) {
      String k;
      boolean done = false;
      int pos = 0;
      k = uri.substring(quest + 1);
      while (!done) {
        pos = k.indexOf('&');
        if (pos == -1) {
          pos = k.length();
          done = true;
        }
        String key = k.substring(0, pos);
        int eq = key.indexOf('=');
        if (eq != -1) {
          key = key.substring(0, eq);
          String val = k.substring(eq + 1, pos);
          args.put(key, val);
        } else {
          done = true; // fall through
        }
        if (!done) k = k.substring(pos + 1);
      }
    }
    return args;
  }

}
