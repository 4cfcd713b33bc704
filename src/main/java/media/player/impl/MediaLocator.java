/*
 * Opens a MediaService for a location string. open strips surrounding quotes. resolveUrl then
 * either records the string as the new base or makes a relative string absolute against the stored
 * base directory and protocol. The text before "://" then picks the route: none, file, rtsp, icy,
 * vctp or anything else. Each route maps the lowercase extension to a handler class, and
 * instantiate creates that class and opens it. A null class or a null service ends in
 * MalformedURLException. setLocation is the only method that assigns location, protocol, baseDir
 * and baseUrl.
 */
package media.player.impl;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class MediaLocator implements Resolver {
    private String location = null;
    private String protocol = null;
    private boolean baseDirAbsolute = false;
    private String baseDir = null;
    private String baseUrl = null;

    /**
     * Joins a relative path2 onto the base directory path1. Leading "./" segments of path2 are
     * dropped, and each leading "../" trims the last component from path1. An absolute path2 is
     * returned unchanged. Example: path1 "/a/b/" and path2 "../c.mp4" give remnant "/a/b" and
     * component "b". path1 becomes "/a/", path2 becomes "c.mp4", and the result is "/a/c.mp4".
     */
    private  String resolveRelative (String path1,
                                     String path2) {
        if (!isAbsolutePath (path2)) {
            // Trimming goes on only while path1 is longer than one character and path2 is longer
            // than three.
            outer: while ((path1.length () > 1) && (path2.length () > 3)) {
                while (path2.startsWith ("./") || path2.startsWith (".\\")) {
                    path2 = path2.substring (2);
                }
                if (path2.length () >= 3) {
                    if (path2.startsWith ("../") || path2.startsWith ("..\\")) {
                        String remnant = path1;
                        if (remnant.endsWith ("/") || remnant.endsWith ("\\")) {
                            remnant = remnant.substring (0, remnant.length () - 1);
                        }
                        String component = "";
                        do {
                            int n = remnant.lastIndexOf ('/');
                            // A '/' is preferred as separator; a '\\' counts only when the remnant
                            // contains no '/' at all.
                            if ((n == -1) && (remnant.lastIndexOf ('\\') != -1)) {
                                n = remnant.lastIndexOf ('\\');
                            }
                            if (n != -1) {
                                component = remnant.substring (n + 1);
                                // A "." component carries no directory, so it is cut off and the
                                // next component is tried.
                                if (component.equals (".")) {
                                    remnant = remnant.substring (0, n);
                                } else if (!component.equals ("..")) {
                                    path1 = remnant.substring (0, n + 1);
                                    path2 = path2.substring (3);
                                    continue outer;
                                } else {
                                    break outer;
                                }
                            } else {
                                // No separator is left, so the whole remnant is the component.
                                // Example: path1 "dir" and path2 "../x.mp4" give an empty path1
                                // and the result "x.mp4".
                                if (remnant.equals ("..") || remnant.equals (".")) {
                                    break outer;
                                }
                                path1 = "";
                                path2 = path2.substring (3);
                                break outer;
                            }
                        } while (remnant.length () > 0);
                        continue outer;
                    }
                }
                break;
            }
            // A separator is added only when path1 is nonempty and does not already end with one.
            if ((path1.length () > 0) && !(path1.endsWith ("/") || path1.endsWith ("\\"))) {
                path1 = path1 + "/";
            }
            path2 = path1 + path2;
        }
        return path2;
    }

    private static final Class aviHandlerClass () {
        return null;
    }

    /**
     * Creates the handler with its no-argument constructor and opens it on the path string.
     * MalformedURLException and IOException pass through unchanged. Any other failure, such as a
     * reflective creation error or a failed cast, becomes a bare IOException. A null class returns
     * null, and the caller then throws its own exception.
     */
    private MediaService instantiate (Class handlerClass, final String path) throws IOException, MalformedURLException {
        MediaService svc = null;
        if (handlerClass != null) {
            try {
                svc = (MediaService)handlerClass.newInstance ();
                svc.open (path);
            } catch (MalformedURLException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IOException ();
            }
        }
        return svc;
    }

    /**
     * Works like the String overload but opens the service with a URL.
     */
    private MediaService instantiate (Class handlerClass, final URL url) throws IOException, MalformedURLException {
        MediaService svc = null;
        if (handlerClass != null) {
            try {
                svc = (MediaService)handlerClass.newInstance ();
                svc.open (url);
            } catch (MalformedURLException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IOException ();
            }
        }
        return svc;
    }

    private MediaService openFile (final String path) throws IOException, MalformedURLException {
        Class handlerClass = null;
        MediaService service = null;
	String extension = MediaLocator.getExtension (path);
        if (extension.equals (".mp4") || extension.equals (".m4a") || extension.equals (".aac") ||
            extension.equals (".mov") || extension.equals (".3gp") || extension.equals (".3g2")) {
            URL url = new URL (path);
            if (url.getHost ().length () > 0) {
                throw new MalformedURLException ("Host not supported in mp4 file URL: " + path);
            }
            // '+' is encoded as %2B first because URLDecoder turns a bare '+' into a space, and a
            // plus in a file name must stay literal.
            String file = URLDecoder.decode (url.getFile ().replace ("+", "%2B"), "UTF-8");
            if (file.length () > 3) {
                // turn "/C:/..." into a Windows drive path
                String other = file.substring (1);
                File f1 = new File (file);
                File f2 = new File (other);
                // The leading slash is dropped only when neither form counts as absolute on this
                // platform and the text has the form "/X:/".
                if (!(f1.isAbsolute () || f2.isAbsolute ())) {
                    if (file.charAt (0) == '/') {
                        if (file.charAt (2) == ':' && file.charAt (3) == '/') {
                            file = other;
                        }
                    }
                }
            }
            Class k = MediaLocator.mp4HandlerClass ();
	    if ((service = instantiate (k, file)) != null) {
		return service;
	    }
        }
        else if ((extension.equals (".tri") || extension.equals (".trif") || extension.equals (".m4x"))) {
            handlerClass = MediaLocator.triHandlerClass ();
        } else if ((extension.equals (".mvr") || path.endsWith (".mv4"))) {
            handlerClass = MediaLocator.mvrHandlerClass ();
        } else if (extension.equals (".avi")) {
            handlerClass = MediaLocator.aviHandlerClass ();
        } else if (extension.equals (".sdp")) {
            handlerClass = MediaLocator.sdpHandlerClass ();
        } else if (extension.equals (".pls")) {
            handlerClass = MediaLocator.plsHandlerClass ();
        }
	if ((service = instantiate (handlerClass, new URL (path))) != null) {
	    return service;
	}

        throw new MalformedURLException ("Unrecognized extension of file URL: " + path);
    }

    private MediaService icy (final String path) throws IOException, MalformedURLException {
        MediaService svc = null;
        if ((svc = instantiate (MediaLocator.plsHandlerClass (), path)) != null) {
            return svc;
        }
        throw new MalformedURLException ("Failed to get icy service: " + path);
    }

    /**
     * Used when the location has no scheme, and opens the service with the plain path. Known
     * extensions choose their handler, and an extension matching none of them goes to the default
     * handler.
     */
    private MediaService openDefault (final String path) throws IOException, MalformedURLException {
        Class handlerClass = null;
        String extension = MediaLocator.getExtension (path);
        if (!(extension.equals (".mp4") || extension.equals (".m4a") ||
        extension.equals (".mov") || extension.equals (".3gp") || extension.equals (".3g2"))) {
            if (extension.equals (".tri") || extension.equals (".trif") || extension.equals (".m4x")) {
                handlerClass = MediaLocator.triHandlerClass ();
            } else if ((extension.equals (".mvr") || extension.equals (".mv4"))) {
                handlerClass = MediaLocator.mvrHandlerClass ();
            } else if (extension.equals (".avi")) {
                handlerClass = MediaLocator.aviHandlerClass ();
            } else if (extension.equals (".sdp")) {
                handlerClass = MediaLocator.sdpHandlerClass ();
            } else if (extension.equals (".pls")) {
                handlerClass = MediaLocator.plsHandlerClass ();
            } else if (extension.equals ("xxxmp3")) {
                handlerClass = MediaLocator.mp4HandlerClass ();
            } else {
                handlerClass = MediaLocator.defaultHandlerClass ();
            }
        } else {
            handlerClass = MediaLocator.mp4HandlerClass ();
        }
        MediaService svc = null;
	if ((svc = instantiate (handlerClass, path)) != null) {
	    return svc;
	}
        throw new MalformedURLException ("Unrecognized extension of file: " + path);
    }

    private MediaService openRtsp (final String path) throws IOException, MalformedURLException {
        MediaService svc = null;
        if ((svc = instantiate (MediaLocator.sdpHandlerClass (), path)) != null) {
            return svc;
        }
        throw new MalformedURLException ("Failed to get rtsp service: " + path);
    }

    /**
     * Used for any scheme without its own route. The extension picks the handler, and any unknown
     * extension gets the default handler. The service is opened with new URL (target), so a scheme
     * that java.net.URL does not know fails there with MalformedURLException.
     */
    private MediaService openUrl (final String target) throws IOException, MalformedURLException {
        Class handlerClass = null;
        MediaService service = null;
	String extension = MediaLocator.getExtension (target);
        if ((extension.equals (".tri") || extension.equals (".trif") || extension.equals (".m4x"))) {
            handlerClass = MediaLocator.triHandlerClass ();
        } else if ((extension.equals (".mvr") || extension.equals (".mv4"))) {
            handlerClass = MediaLocator.mvrHandlerClass ();
        } else if (extension.equals (".avi")) {
            handlerClass = MediaLocator.aviHandlerClass ();
        } else if (extension.equals (".sdp")) {
            handlerClass = MediaLocator.sdpHandlerClass ();
        } else if (extension.equals (".pls")) {
            handlerClass = MediaLocator.plsHandlerClass ();
        } else {
            handlerClass = MediaLocator.defaultHandlerClass ();
        }
	if ((service = instantiate (handlerClass, new URL (target))) != null) {
	    return service;
	}
        throw new MalformedURLException ("Unrecognized extension for URL: " + target);
    }

    private MediaService vctp (final String path) throws IOException, MalformedURLException {
        MediaService svc = null;
        if ((svc = instantiate (MediaLocator.vctpHandlerClass (), path)) != null) {
            return svc;
        }
        throw new MalformedURLException ("Failed to get vctp service: " + path);
    }

    /**
     * Returns everything from the last '.' onward, lowercased and with the dot, or "" when there
     * is no dot. "Movie.MP4" gives ".mp4". A dot in a directory name also counts, so "/a.b/file"
     * gives ".b/file", which matches no known extension.
     */
    public static String getExtension (String filename) {
        String extension;
        int last;
        if ((last = filename.lastIndexOf ('.')) == -1) {
            extension = "";
        } else {
            extension = filename.toLowerCase ().substring (last);
        }
        return extension;
    }

    private static final Class plsHandlerClass () {
        return null;
    }

    private static final Class triHandlerClass () {
        return null;
    }

    private static final Class mp4HandlerClass () {
        Class handlerClass = null;
	try {
	    handlerClass = media.player.impl.Mp4FileService.class;
	}
	catch (Exception e) {
	    handlerClass = null;
	}
        return handlerClass;
    }

    private static final Class mvrHandlerClass () {
        return null;
    }

    private String schemeOf (final String target) {
        String scheme;
        int n = target.indexOf ("://");
        if (n == -1) {
            scheme = null;
        } else {
            scheme = target.substring (0, n);
        }
        return scheme;
    }

    private static final Class sdpHandlerClass () {
        return null;
    }

    private static final Class defaultHandlerClass () {
        Class handlerClass = null;
	try {
	    handlerClass = media.player.impl.UrlMediaService.class;
	}
	catch (Exception e) {
	    handlerClass = null;
	}
	return handlerClass;
    }

    private static final Class vctpHandlerClass () {
        return null;
    }

    /**
     * Decides by text alone, not by platform as java.io.File does. A leading '/' or '\\' counts as
     * absolute, and so does a letter followed by ':', as in "c:\\a" or "C:x".
     */
    private boolean isAbsolutePath (String target) {
	if ((target.startsWith ("/")) || target.startsWith ("\\")) {
	    return true;
	}
	else if ((target.length () > 1) &&
		(target.charAt (1) == ':'))  {
	    char c = target.charAt (0);
	    return Character.isLetter (c);
	}
	return false;
    }

    private String resolveUrl (String url, int action) {
        switch (action) {
        case 0:
            setLocation (url);
            break;

        case 1:
        case 2:
            // With a scheme present, only the part after "://" is resolved, and only when it is
            // relative and longer than one character.
            if (schemeOf (url) != null) {
                int n = url.indexOf ("://");
                n += 3;
                if ((baseDir != null) && (n < (url.length () - 1)) &&
		    (!isAbsolutePath (url.substring (n)))) {
		    url = url.substring (0, n)+
			resolveRelative (baseDir, url.substring (n));
                }
            } else {
		// An absolute path without a scheme only gains the stored protocol, if there is one.
		if (isAbsolutePath (url)) {
		    if (protocol != null) {
			url = protocol + "://" + url;
		    }
                } else {
                    if (baseDir != null) {
                        url = resolveRelative (baseDir, url);
                    }
		    if (protocol != null) {
			url = protocol + "://" + url;
		    }
                }
            }
            if (action == 1) {
                setLocation (url);
            }
            break;
        }
        return url;
    }

    public MediaService open (String url, int action) throws IOException, MalformedURLException {
        // Quotes are removed only when both ends are quoted and something lies between them, so
        // "\"\"" stays as it is.
        if (url.startsWith ("\"") && url.endsWith ("\"") && (url.length () > 2)) {
            url = url.substring (1, url.length () - 1);
        }
        url = resolveUrl (url, action);
        String scheme = schemeOf (url);
        if (scheme == null) {
            return openDefault (url);
        }
        if (scheme.equals ("file")) {
            return openFile (url);
        }
        if (scheme.equals ("rtsp")) {
            return openRtsp (url);
        }
        if (scheme.equals ("icy")) {
            return icy (url);
        }
        if (scheme.equals ("vctp")) {
            return vctp (url);
        }

        return openUrl (url);
    }

    private void setLocation (String location) {
        if ((this.location = location) != null) {
            protocol = schemeOf (location);
            baseDirAbsolute = false;
            this.baseDir = null;
            int start = 0;
            int end = -1;
            if (protocol != null) {
                int delim = location.indexOf ("://");
                start = delim + 3;
            }
	    end = location.lastIndexOf ('/');
	    if (end == -1) {
		end = location.lastIndexOf ('\\');
	    }
            if (end != -1) {
	        this.baseDir = location.substring (start, end + 1);
                this.baseUrl = location.substring (0, end + 1);
		baseDirAbsolute = isAbsolutePath (baseDir);
            }
        }
    }

}
