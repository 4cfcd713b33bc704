package ss.artwork;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Searches the web for images of an album: subclasses read the result pages and
 * hand each image address to takeArtworkURL, which downloads it.
 * The search host is the setting imageSearchHost (a system property); without it
 * nothing is searched.
 */
public abstract class AlbumArtworkMiner extends DataMiner {

	public static String searchHost = System.getProperty("imageSearchHost", "");

	protected final String artist;
	protected final String album;

	protected volatile boolean quit = false;
	protected boolean done = false;

	// state of the page being parsed
	protected boolean record = false;
	protected String href = "";
	protected String next = "";

	protected final ArrayList<File> imageList = new ArrayList<File>();
	private ResultListener listener;

	public AlbumArtworkMiner(String artist, String album) {
		this.artist = artist;
		this.album = album;
		setBase(artist, album);
	}

	/** sets the address of the first result page */
	public abstract void setBase(String artist, String album);

	public void setListener(ResultListener l) {
		listener = l;
	}

	public void quit() {
		quit = true;
		done = true;
	}

	@Override
	public void run(int start, int stop) {
		if (searchHost.length() == 0) {
			println("No image search host set (imageSearchHost)");
			return;
		}
		super.run(start, stop);
	}

	/**
	 * Download the image at url and report it to the listener.
	 */
	public void takeArtworkURL(String url) {
		if (quit)
			return;
		try {
			url = URLDecoder.decode(url, "UTF-8");
			String name = url.substring(url.lastIndexOf('/') + 1);
			int q = name.indexOf('?');
			if (q != -1)
				name = name.substring(0, q);
			name = imageList.size() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
			dataDir.mkdirs();
			downloadImage(name, url);
			File f = new File(dataDir, name);
			synchronized (imageList) {
				imageList.add(f);
			}
			if (listener != null && !quit)
				listener.takeImage(f);
		} catch (Exception e) {
			println("Unable to get image " + url + ": " + e);
		}
	}

	/** @return a copy of the images found so far */
	public ArrayList<File> getResultsAsync() {
		synchronized (imageList) {
			return new ArrayList<File>(imageList);
		}
	}
}
