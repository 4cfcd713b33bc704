/*
 * Serves sync.cgi requests for a sync client. The request's vers argument must be exactly 9, and
 * then the cmd argument is matched against a fixed set of names to pick one handler. The handlers
 * look up tracks and playlists through TrackManager and PlaylistManager, always with index 0, and
 * write binary, serialized, JSON, HTML or raw file bytes to the shared out stream. Each handler
 * returns an empty string when it has written its reply, or otherwise a message string. Poster
 * images are made by a nested SWTAsync task that runs through SWTAsync.block and scales artwork to
 * the track's video size.
 */
package ss.servlet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.json.JSONException;
import org.mortbay.html.Page;

import ss.crc.ArtworkCache;
import ss.gui.SWTAsync;
import ss.gui.progress.ProgressStub;
import ss.platform.IProgress;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.NetworkConstants;
import ss.server.credentials.AccessKind;
import ss.server.credentials.SuperSyncServerSecurityHandler;
import ss.server.struct.ServerInfo;
import ss.sources.Source;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.DebugActions;
import ss.supersync.Directories;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;
import ss.util.ContentType;
import ss.util.shop.FileShop;

/**
 * newInstance returns a new SyncCGI, so the out field it holds is separate from the instance that
 * created it.
 */
public class SyncCGI extends ServletBase implements NetworkConstants, SuperSyncConstants {

    private static final long serialVersionUID = 1L;
    /**
     * Assigned at the start of process and read by every handler, so a handler only has a stream
     * once process has run.
     */
    OutputStream out;
 
    @Override
    public ServletBase newInstance() {
		return new SyncCGI();
    }
    
    
    @Override
    public String getServletInfo() {
        return "SuperSync servlet";
    }
    
    /**
     * vers=9 is built in so that the link passes the exact version check in process, and mode and
     * the IDs are appended as given.
     */
    public static String getTrackInfoURL(Track t, String mode){
    	return "/sync.cgi?cmd=GetTrackInfo&vers=9&mode=" + mode + "&id=" + t.getUID() + "&pid=" + t.getPersistentID();
    }
    
    /**
     * Adds an m3u flag from M3UManager, while the GetPlaylistInfo handler itself reads only id and
     * mode.
     */
    public static String getPlaylistInfoURL(Playlist p, String mode){
    	boolean isM3u = M3UManager.instance.isM3U(p);
    	return "/sync.cgi?cmd=GetPlaylistInfo&vers=9&mode=" + mode + "&id=" + p.getID() + "&pid=" + p.getPersistentID() + "&m3u=" + isM3u;
    }
    
    @Override
    protected String process() throws Exception {
		// Sets a default that handlers such as getTrackInfo and getPlaylistInfo later override for
		// their own replies.
		response.setContentType(ContentType.defaultype);
		out = response.getOutputStream();
	
		// The default of -1 marks a missing argument, kept apart from a wrong one.
		int vers = getArgumentInt("vers", -1);
		if (vers == -1) {
		    return "Parameter error: version required";
		}
	
		// Only 9 is accepted: vers=8 gets the old-version message and vers=10 gets the upgrade
		// message.
		if (vers < 9) {
		    return "Unable to connect to an old SuperSync";
		} else if (vers > 9) {
		    return "Version mismatch. Please upgrade your SuperSync application to the latest version!";
		}
	
		String cmd = getArgument("cmd");
		if (cmd.equals("")) {
		    return "cmd required";
		}
	
		// The checks run in order and the first match wins; names are case-sensitive except
		// GetTrackInfo and GetPlaylistInfo, which use equalsIgnoreCase.
		if (cmd.equals("GetArtworkCache")) {
		    return writeArtworkCache();
		}
	
		if (cmd.equals("GetArtwork")) {
		    return getArtworkFiles();
		}
	
		if (cmd.equals("GetPlaylists")) {
		    return returnPlaylists();
		}
	
		if (cmd.equals("GetTracks")) {
		    return returnTracks();
		}
	
		if (cmd.equals("GetTrackArt")) {
		    return getArtworkFile(false);
		}
	
		if (cmd.equals("ServerInfo")) {
		    return returnServerInfo();
		}
	
		if (cmd.equals("GetMoviePoster")) {
		    return getArtworkFile(true);
		}
	
		if (cmd.equals("GetTrack")) {
		    return getTrack();
		}
	
		if (cmd.equals(kDeletePlaylist)) {
		    return deletePlaylist();
		}
	
		// rescanStart writes progress to out by itself and returns nothing, so an empty reply
		// string is returned for it.
		if (cmd.equals("RescanStart")) {
		    rescanStart();
		    return "";
		}
	
		if (cmd.equals("Command")) {
		    return debugCommand(getArgument("action"));
		}
	
		if (cmd.equals("RescanCancel")) {
		    return rescanCancel();
		}
	
		if (cmd.equals("GetTrackPID")) {
		    return getTrackPID();
		}
	
		if (cmd.equals("Wait")) {
		    return doWaitCmd();
		}
	
		if (cmd.equalsIgnoreCase("GetTrackInfo")){
			return getTrackInfo();
		}
		
		if (cmd.equalsIgnoreCase("GetPlaylistInfo")){
			return getPlaylistInfo();
		}
		
		return "Unknown supersync cgi command";
    }
    
    /**
     * Looks the playlist up by its numeric id alone, and the p argument shows up only in the
     * not-found message.
     */
    private String getPlaylistInfo() throws IOException{
    	int id = getArgumentInt("id", -1);
		String pid = getArgument("p");
		String mode = getArgument("mode");
		if (mode == null){
			mode = "html";
		}
		
		Playlist p = PlaylistManager.instance.findByID(0, id);
		if (p == null){
		    return "getPlaylistInfo not found (id=" + id + "/" + pid + ")";
		}
		
	    response.setContentType("text/html");
	    Page page = new Page("Playlist Info");
	    // & is escaped first so that the &lt; and &gt; added next are not escaped again; for
	    // example "a<b & c" becomes "a&lt;b &amp; c", and newlines become <BR>.
	    String i = p.inspect("\n", true).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<BR>");
		page.add(i);
	    out.write(page.toString().getBytes());
		
		return "";
    }
    
    private String getTrackInfo() throws IOException, JSONException{
		int id = getArgumentInt("id", -1);
		String pid = getArgument("p");
		
		Track t;
		// A non-empty persistent ID takes priority, and the numeric id is used only when p is
		// missing or empty.
		if (pid != null && pid.length() > 0){
	    	t = TrackManager.instance.findByPersistentID(0, pid);
		}else{
			t = TrackManager.instance.findByID(0, id);
		}
		if (t == null) {
		    return "getTrack not found (id=" + id + "/" + pid + ")";
		}
		
	    response.setContentType("application/json");
	    
	    out.write(t.toJSON().toString().getBytes());
	    
		return "";
    }
    
    /**
     * Checks that a local source exists, that it allows rescans and that no scan is running, then
     * starts a scan and streams its progress until the scan ends.
     */
    private void rescanStart() throws Exception {
		Source local = Source.getLocal();
		if (local == null){
		    throw new Exception("Unable to complete rescan, no local source");
		}
	
		if (!local.canRescan()) {
		    throw new Exception("Unable to complete rescan, scan disabled");
		}
	
		IRescanner scanner = local.getRescanTask();
		if (scanner != null && !scanner.isDone()) {
		    throw new Exception("Scan already in progress. Try again later.");
		}
	
		RescanOptions options = new RescanOptions();
		// Each option is turned on by a request parameter named after the enum constant, and only
		// the exact value "1" counts, so "true" or "yes" leave the option off.
		for (RescanOptions.OPT opt : RescanOptions.OPT.values()) {
		    String value = request.getParameter(opt.name());
		    if ("1".equals(value)) {
				options.set(opt, true);
		    }
		}
	
		if (!options.hasActions()) {
		    throw new Exception("Scan already in progress. Try again later.");
		}
	
		scanner = local.startRescan(options);
		IProgress progress = scanner.getProgressDialog();
		// The assert runs only when assertions are enabled, and if the progress object is anything
		// else the cast below throws ClassCastException.
		assert progress instanceof ProgressStub;
		
		((ProgressStub)progress).setOutputStream(out);
		// Polls once a second and flushes so that progress text written by the ProgressStub
		// reaches the client during the scan; it stops early when the application is quitting.
		while (!scanner.isDone()) {
		    Thread.sleep(1000);
		    out.flush();
		    if (SuperSync.instance.isQuitting()){
		    	break;
		    }
		 }
	
		out.close();
    }
    
    /**
     * Does nothing when no scan is running, and returns an empty reply either way.
     */
    private String rescanCancel() throws Exception {
		Source local = Source.getLocal();
		if (local == null){
		    throw new Exception("Unable to complete rescan, no local source");
		}
	
		IRescanner scanner = local.getRescanTask();
		if (scanner != null && !scanner.isDone()) {
		    scanner.userCanceled();
		}
	
		return "";
    }
	
    private String getTrack() throws IOException {
		int id = getArgumentInt("id", -1);
		String pid = getArgument("p");
		
		Track t;
		if (pid != null && pid.length() > 0){
		    t = TrackManager.instance.findByPersistentID(0, pid);
		}else{
		    t = TrackManager.instance.findByID(0, id);
		}
		
		if (t == null) {
		    return "getTrack not found (id=" + id + "/" + pid + ")";
		}
	
		// A null file is reported as one of two messages, depending on whether the track is marked
		// as on the cloud.
		File f = t.getFileExists();
		if (f == null) {
			if (t.onCloud()){
			    return "track not on disk (its on the Apple cloud)";
			}
		    return "Track not on disk";
		}
	
		// A positive length from returnFile updates the size stored on the track, while zero or
		// less leaves it alone.
		long len = returnFile(f);
		if (len > 0) {
		    t.setSize(len);
		}
	
		return "";
    }
    
    /**
     * Holds the request for 30 seconds before replying with server info, and an interrupt only
     * ends the wait early.
     */
    private String doWaitCmd() throws Exception {
		try {
		    Thread.sleep(30 * 1000);
		} catch (InterruptedException ex) {
		}
		return returnServerInfo();
    }
    
    private String returnServerInfo() throws IOException {
		// The access kind comes from this request through the security handler and decides what
		// ServerInfo.init fills in.
		AccessKind kind = SuperSyncServerSecurityHandler.instance.getAccessKind(request);
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.init(kind);
		serverInfo.writeSelf(new DataOutputStream(out));
		return "";
    }
	
    /**
     * Throws when there is no local source, no cache, or a cache with no entries, and the
     * exception passes out through writeArtworkCache to process.
     */
    private ArtworkCache loadCache() throws Exception {
		ArtworkCache cache = null;
		Source src = Source.getLocal();
		if (src==null){
			throw new Exception("Local source not open");
		}
		cache = src.getArtworkCache(null);
	
		if (cache == null) {
		    throw new Exception("Remote iTunes artwork cache not found. Remote source needs to scan artwork.");
		}
	
		if (cache.getCount() == 0) {
		    throw new Exception("Remote iTunes artwork cache is empty. Remote source needs to scan artwork.");
		}
	
		return cache;
    }
    
    private String writeArtworkCache() throws Exception {
		ArtworkCache cache = null;
	
		cache = loadCache();
	
		DataOutputStream oos = new DataOutputStream(out);
		cache.writeSelf(oos, true);
		
		return "";
    }
    
    /**
     * Writes every artwork file of the track, and any Throwable is turned into its message as the
     * reply.
     */
    private String getArtworkFiles() {
		try {
		    int id = getArgumentInt("id", -1);
		    
		    Track t = TrackManager.instance.findByID(0, id);
		    
		    if (t == null) {
				return "getArtworkFiles track not found:";
		    }
		    
		    File[] art = t.getArtwork();
		    
		    DataOutputStream oos = new DataOutputStream(out);
		    ArtworkCache.writeFiles(art, oos);
	
		} catch (Throwable th) {
		    th.printStackTrace();
		    return th.getMessage();
		}
	
		return "";
    }
    
    private String getArtworkFile(boolean usePosterOnError) {
    	
		int id = getArgumentInt("id", -1);
		// index defaults to 0; an index at or past the number of artwork files writes nothing and
		// still returns an empty string.
		int index = getArgumentInt("index", 0);
		Track t = TrackManager.instance.findByID(0, id);
	
		if (t == null) {
		    return "getArtwork track not found";
		}
	
		try {
		    File[] art = t.getArtwork();
	
		    // With no artwork, poster requests fall back to html/images/poster.png resolved
		    // against the working directory, and a missing file is only logged.
		    if (art.length == 0 && usePosterOnError) {
				art = new File[1];
				art[0] = new File("html", "images/poster.png");
				if (!art[0].exists()) {
				    System.err.println("Poster not found! " + art[0].getAbsolutePath());
				}
		    }
		    
		    if (art.length > 0 && index < art.length) {
				File f = art[index];
				if (usePosterOnError){
					f = convertToPoster(t, f);
				}
				
				String ext = MediaKind.getExtension(f);
				long len = f.length();
				
				// Bytes are streamed only when the file has an extension MediaKind knows, exists
				// and is non-empty, and the length is cast to int for the content-length header.
				if (ext != null && f.exists() && len > 0){
					response.setContentType(ContentType.guessContentType(f.getName()));
					response.setContentLength((int) len);
		    
					FileInputStream fis = new FileInputStream(f);
					FileShop.copy(fis, out, len, true, false);
				}
		    }
		} catch (Throwable th) {
		    th.printStackTrace();
		    return th.getMessage();
		}
	
		return "";
    }
    
    /**
     * Always takes the first artwork file, using the same fallback poster as getArtworkFile, and
     * passes it through convertToPoster.
     */
    public static File getPoster(int id) throws Exception{
    	Track t = TrackManager.instance.findByID(0, id);
		if (t == null) {
		    throw new Exception("getPoster track not found");
		}
    	
		File[] art = t.getArtwork();
		
		if (art.length == 0) {
		    art = new File[1];
		    art[0] = new File("html", "images/poster.png");
		    if (!art[0].exists()) {
				System.err.println("Poster not found! " + art[0].getAbsolutePath());
		    }
		}
		
		File f = art[0];
		f = convertToPoster(t, f);
		return f;
    }
    
    /**
     * Converts only tracks that have both video dimensions positive, and when the converter leaves
     * outFile null the original file is returned.
     */
    public static File convertToPoster(Track t, File f) throws Exception{
		if (t.getVideoWidth() > 0 && t.getVideoHeight() > 0) {
			PosterConverter pc = new PosterConverter(t,  f);
			SWTAsync.block(pc);
			if (pc.outFile != null){
				return pc.outFile;
			}
		}
		
		return f;
    }
    
    
    /**
     * Serializes all playlists of index 0 with Java object serialization onto out.
     */
    private String returnPlaylists(){
		try {
		    ObjectOutputStream oos = new ObjectOutputStream(out);
		    PlaylistManager.instance.writePlaylists(0, oos);
	
		} catch (Throwable th) {
		    th.printStackTrace();
		    return th.getMessage();
		}
	
		return "";
    }
    
    /**
     * Replies with the same serialized playlist stream that returnPlaylists writes.
     */
    private String deletePlaylist(){
		try {
		    ObjectOutputStream oos = new ObjectOutputStream(out);
		    PlaylistManager.instance.writePlaylists(0, oos);
	
		} catch (Throwable th) {
		    th.printStackTrace();
		    return th.getMessage();
		}
	
		return "";
    }
    
    /**
     * Runs a named DebugActions task only in beta builds; an unknown action gives an empty reply,
     * and the local out hides the stream field.
     */
    private String debugCommand(String action) {
    	
		String out = "";
		if (Version.isBeta) {
			DebugActions r = DebugActions.getInstance();
			DebugActions.Action a = r.getAction(action);
		    if (a != null) {
				try {
				    return a.task();
				} catch (Throwable th) {
				    return th.toString();
				}
		    }
		} else {
		    return "Not enabled for full version.";
		}
	
		return out;
    }
    
    private String getTrackPID() {
		try {
		    int id = getArgumentInt("id", -1);
		    
		    Track t = TrackManager.instance.findByID(0, id);
		    if (t == null) {
		    	
				System.err.println("getPID not found for track id: " + id);
				
				// When the id is not found, the optional s size argument logs every track of that
				// size to stderr to help with diagnosis; both paths return the same message.
				String sizeArg = getArgument("s");
				if (sizeArg != null) {
				    // A malformed size throws NumberFormatException, which the catch below turns
				    // into the reply message.
				    long size = Long.parseLong(sizeArg);
				    Collection<Track> matches = TrackManager.instance.findBySize(size);
				    for (Track tr : matches) {
				    	System.err.println("getPID Size Match: " + tr.inspect(","));
				    }
		    
					return "getPID Track not found. Try Refresh Library from the Remote Menu.";
				}
				
				return "getPID Track not found. Try Refresh Library from the Remote Menu.";
		    }
	
		    // On success the persistent ID is the whole reply, sent as text/html.
		    returnData(t.getPersistentID().getBytes(), "text/html", true);
	
		} catch (Throwable th) {
		    th.printStackTrace();
		    String m = th.getMessage();
		    // Falls back to toString because getMessage can return null.
		    if (m == null) {
		    	m = th.toString();
		    }
		    
		    return m;
		}
	
		return "";
    }
    
    private String returnTracks() {
	
		try {
		    ArrayList<TrackElement> elementsToWrite = new ArrayList<TrackElement>();
		    // Every TrackElement except kLocation is sent, so file locations are kept out of the
		    // track stream.
		    for (TrackElement e : TrackElement.values()) {
				switch (e) {
				  case kLocation:
					continue;
				}
				elementsToWrite.add(e);
		    }
		    
		    ArrayList<Track> tracks = new ArrayList<Track>();
		    // Only tracks that have a persistent ID are sent.
		    for (Track t : TrackManager.instance.getTracks(0)) {
		    	if (t.hasPersistentID()){
		    		tracks.add(t);
		    	}
		    }
		    
		    ObjectOutputStream oos = new ObjectOutputStream(out);
		    TrackManager.instance.writeTracks(tracks, elementsToWrite, oos);
	
		} catch (Throwable th) {
		    th.printStackTrace();
		    String m = th.getMessage();
		    if (m == null) {
		    	m = th.toString();
		    }
		    return m;
		}
	
		return "";
    }
    
    /**
     * Scales a track's artwork to the track's video width and height and saves the result as JPEG
     * in the temp directory. outFile stays null when any step throws, because the task catches
     * everything.
     */
    static class PosterConverter extends SWTAsync{
    	
    	File inFile;
    	File outFile;
    	Track track;
    	
    	public PosterConverter(Track t, File f) {
    		super("PosterConverter");
    		track = t;
    		inFile = f;
		}

		@Override
		public void task() {
			try{
	    		InputStream is = new FileInputStream(inFile);
		        ImageData imageData = new ImageData(is); 
		        // Display.getCurrent is null off the SWT UI thread, which is why the work runs as
		        // an SWTAsync task.
		        Image sourceImage = new Image(Display.getCurrent(), imageData);	
		        Image image = new Image(Display.getCurrent(), track.getVideoWidth(), track.getVideoHeight());
		  
		        // scale the whole artwork to the track's video size
		        Rectangle destRect = new Rectangle(0, 0, track.getVideoWidth(), track.getVideoHeight());
		    
		        Rectangle imageRect = sourceImage.getBounds();
		    
		        GC newGC = new GC(image);
		        // Maps the full source bounds onto the destination, stretching without keeping the
		        // aspect ratio; for example, 600x600 artwork for a 1280x720 video is widened.
		        newGC.drawImage(sourceImage, imageRect.x, imageRect.y, imageRect.width, imageRect.height, destRect.x, destRect.y, destRect.width, destRect.height);
		        newGC.dispose();
		
		        ImageLoader imageLoader = new ImageLoader();
		        // The image data is copied before image is disposed, since disposing frees its
		        // native resources.
		        imageLoader.data = new ImageData[]{ image.getImageData() };
		        sourceImage.dispose();
		        image.dispose();
		        
		        // The name is derived from the input file, so converting a file with the same name
		        // again writes to the same temp path.
		        File f = new File(Directories.instance.getTempDir(), "poster_" + inFile.getName());
		    	String destName = f.getAbsolutePath();

		        imageLoader.save(destName, SWT.IMAGE_JPEG);
		        outFile = f;
				
			}catch (Throwable t){
				t.printStackTrace();
			}
		}
    }
}
