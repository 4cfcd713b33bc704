/*
 * A playlist-capable library built on local directories, with Music and Video directories in place
 * of a Main one. It registers with the shared PlaylistManager so that any playlist change marks
 * the library for saving. After a rescan, and after playlists are loaded from a saved file, it
 * refreshes M3U playlists. Its saved header adds a fixed block framed by two marker values, which
 * readHeader checks in the same order. It can send mp3 transcodes of .flac files into a mirrored
 * tree under transcodeAudioDir.
 */
package ss.sources;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ss.gui.progress.ProgressStub;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.sources.rescan.IRescanner;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.SuperSync;
import ss.tracks.Track;

public class HeadlessSource extends LocalDirectorySource implements PlaylistListener {
	/**
	 * Registers this object as a playlist listener, so playlistsChanged is called from then on. It
	 * also turns off the portable index and swaps the Main directory kind for Music and Video,
	 * which matches the rewrite done in setMediaDirectories.
	 */
	public HeadlessSource(int src) {
		super(src);
		PlaylistManager.instance.addPlaylistListener(this);
		this.keepPortableIndex = false;
		allowedDirectoryKinds.remove(MediaDirectory.Kind.Main);
		allowedDirectoryKinds.add(MediaDirectory.Kind.Music);
		allowedDirectoryKinds.add(MediaDirectory.Kind.Video);
	}
	public boolean supportsPlaylists() {
		return true;
	}
	public SourceKind getKind() {
		return SourceKind.kHeadless;
	}
	/**
	 * Written into the header and compared on read; a saved file with any other value is refused
	 * with an IOException.
	 */
	static final int headlessVersion = 1;

	protected  void writePlaylists(ObjectOutputStream fos) throws Exception {
		super.writePlaylists(fos);
	}

	protected void checkDiskSpace() {
	}
	public String getShortDesc() {
		String out = sourceName(getSourceID())+" ";
		out += sourceKind()+" Library";
		return out;
	}

	/**
	 * Marks the library for saving on any playlist event, whatever the list contains.
	 */
	public void playlistsChanged(List<PlaylistEvent> c) {
		setNeedSave(true);
	}

	public String canUpdateLocalMeta() {
		return "Meta updates not supported.";
	}
	public String canUpdateRemoteMeta() {
		return "Meta updates not supported.";
	}
	public void syncUpdate(PlaylistSimilarity sim) {
	}

	/**
	 * Forces PREVIEW to false in the caller's own options object, so found tracks are added at
	 * once. The stub progress takes its verbosity from the same options.
	 */
	public IRescanner createRescanTask(RescanOptions o) {
		o.set(RescanOptions.OPT.PREVIEW, false);
		LocalRescanner scanner = new LocalRescanner(this, o);
		scanner.setAddImmediately(true);
		ProgressStub progress = new ProgressStub();
		progress.verbose = o.get(RescanOptions.OPT.VERBOSE);
		scanner.setProgress(progress);
		return scanner;
	}

	@Override
	public IRescanner startRescan(RescanOptions o) {
		// Kept in the inherited rescanThread field, and returned while it may still be running.
		rescanThread = createRescanTask(o);
		rescanThread.start();
		return rescanThread;
	}

	/**
	 * After the parent header comes: marker int, version int, four false booleans, a zero int, a
	 * zero long, and the marker again. readHeader must read exactly this sequence in this order.
	 */
	protected void writeHeader(ObjectOutputStream fos) throws Exception {
		super.writeHeader(fos);
		fos.writeInt(2112);
		fos.writeInt(headlessVersion);
		fos.writeBoolean(false);
		fos.writeBoolean(false);
		fos.writeBoolean(false);
		fos.writeBoolean(false);
		fos.writeInt(0);
		fos.writeLong(0);		
		fos.writeInt(2112);
	}
	protected int readHeader(ObjectInputStream fis) throws Exception {

		// The parent's result is returned unchanged; the suffix 1 or 2 in the error tells the
		// leading marker from the trailing one, and the trailing one catches a field-count
		// mismatch.
		int result = super.readHeader(fis);
		int magic = fis.readInt();
		if (magic!=2112) throw new IOException("Does not appear to be a valid "+SuperSync.getAppName()+" document 1.");

		int vers = fis.readInt();
		if (vers!=headlessVersion) {
			throw new IOException("Version mismatch on supersync source.");
		}

		// unused header fields
		fis.readBoolean();
		fis.readBoolean();
		fis.readBoolean();
		fis.readBoolean();
		fis.readInt();
		fis.readLong();

		magic = fis.readInt();
		if (magic!=2112) throw new IOException("Does not appear to be a valid "+SuperSync.getAppName()+" document 2.");

		return result;
	}

	public void rescanFinished() {
		// The M3U refresh runs after the parent has finished; any Throwable is reported, not
		// thrown, so a failed import does not escape rescanFinished.
		super.rescanFinished();
		try {
			PlaylistManager.instance.refreshM3Us(0, false);
		} catch (Throwable x) {
			report(x, "Error importing M3Us");
		}
	}
	/** Transcode handling */
	public String transcodeAudioDir = "";
	/**
	 * Unlike rescanFinished, a failure in the M3U refresh here goes to the caller.
	 */
	protected void loadPlaylists(ObjectInputStream fis) throws Exception, InterruptedException {
		PlaylistManager.instance.readPlaylists(getSourceID(), fis, progressTask);
		PlaylistManager.instance.refreshM3Us(0, false);
	}


	/**
	 * Acts only for an "mp3" extension, a non-empty transcodeAudioDir and a .flac source that lies
	 * under its media directory. Example: flac.path "/music", file "/music/A/b.flac", extension
	 * ".mp3", dir "/out" gives "/music/A/b.mp3", then "/A/b.mp3", then "/out/A/b.mp3", and
	 * "/out/A" is created. If mkdirs fails, the parent's destination is kept.
	 */
	public File getTranscodeFileDest(Track t, String extension) {
		File f = super.getTranscodeFileDest(t, extension);
		if (extension.contains("mp3") && transcodeAudioDir.length()>0) {

			File orig = t.getFileExists();
			String n = orig.getAbsolutePath();
			if (n.endsWith(".flac")) {
				MediaDirectory flac = this.getDirectoryPath(t);
				if (flac!=null && n.startsWith(flac.path)) {
					boolean ok = true;
					// Cuts from the last "." inclusive, so the extension is expected to carry its
					// own dot.
					n = n.substring(0, n.lastIndexOf("."))+extension;
					n = n.substring(flac.path.length(), n.length());
					n = transcodeAudioDir + n;
					String dir = n.substring(0, n.lastIndexOf(File.separator));
					System.err.println("Checking dir: " + dir);
					File d = new File(dir);
					if (!d.exists()) {
						ok = d.mkdirs();
						System.err.println("Made dir: " + d.getAbsolutePath() + " ok=" + ok);
					}
					if (ok)	f = new File(n);
				}
			}
		}

		System.err.println("getTranscodeFileDest:" + f.getAbsolutePath() + " exist=" + f.exists());
		return f;
	}

	@Override
	public boolean isHeadless() {
		return true;
	}
	
	@Override
	public boolean setMediaDirectories(Collection<MediaDirectory> dirs) throws Exception {
	   ArrayList<MediaDirectory> l = new ArrayList<MediaDirectory>();
	   for (MediaDirectory m : dirs) {
	       if (m.kind.equals(MediaDirectory.Kind.Main)) {
	           // rewrite main as music.
	           m = new MediaDirectory(MediaDirectory.Kind.Music, m.getDirectoryPath());
	       }
	       l.add(m);
	   }
		return super.setMediaDirectories(l);
	}
}
