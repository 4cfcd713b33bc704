/*
 * Collects the children of a "trak" container: one TrackHeaderBox, MediaBox, EditBox and
 * TrackReferenceBox each, with a duplicate raising BoxException, while UserDataBox children are
 * appended to a list. hasSampleEntryFlag follows media, media information, sample table and sample
 * description down to the first sample entry, returning false as soon as any link is missing.
 */
package media.player.impl;

import java.util.Vector;

public class TrackBox extends Container {
	private TrackHeaderBox trackHeader = null;
	private int timeScale = 0;
	private Vector children2 = null;
	public MediaBox media = null;
	public EditBox edit = null;
	/**
	 * Despite its name, this holds the registered TrackReferenceBox, which getSampleTable returns.
	 */
	public TrackReferenceBox sampleTable = null;
	private Vector referenceBoxes = null;

	public TrackBox() throws BoxException {
		children2 = new Vector();
		referenceBoxes = new Vector();
		init(null, "trak", null);
	}

	public EditBox getEdit() {
		return edit;
	}

	public MediaBox getMedia() {
		return media;
	}

	public TrackHeaderBox getTrackHeader() {
		return trackHeader;
	}

	public TrackReferenceBox getSampleTable() {
		return sampleTable;
	}

	public boolean hasSampleEntryFlag() {
		MediaInformationBox mediainformationbox;
		SampleTableBox sampletablebox;
		SampleDescriptionBox sampledescriptionbox;
		AvcSampleEntryInfo avcsampleentryinfo;

		if ((media == null)
				|| (mediainformationbox = media.getMediaInfo()) == null)
			return false;
		if ((sampletablebox = mediainformationbox.getSampleTable()) == null)
			return false;
		if ((sampledescriptionbox = sampletablebox.getSampleDescription()) == null)
			return false;
		if ((avcsampleentryinfo = sampledescriptionbox.getSampleEntry(0)) == null)
			return false;
		else
			return avcsampleentryinfo.hasDecoderConfig();
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		if (box instanceof TrackHeaderBox) {
			if (trackHeader != null) {
				throw new BoxException();
			}
			trackHeader = (TrackHeaderBox) box;
		} else if (box instanceof MediaBox) {
			if (media != null)
				throw new BoxException();
			media = (MediaBox) box;
		} else if (box instanceof EditBox) {
			if (edit != null)
				throw new BoxException();
			edit = (EditBox) box;
		} else if (box instanceof TrackReferenceBox) {
			if (sampleTable != null)
				throw new BoxException();
			sampleTable = (TrackReferenceBox) box;
		} else if (box instanceof UserDataBox) {
			referenceBoxes.addElement(box);
		}
	}

	@Override
	public void init(IsoBox box, String s, byte abyte0[])
			throws BoxException {
		super.init(box, s, abyte0);
		// The constructor passes a null parent, so the timescale lookup runs only when a parent is
		// supplied. In that case getParent must yield a MovieBox with a movie header, or the cast
		// or the lookup fails.
		if (box != null) {
			MovieBox movieboxInfo = (MovieBox) getParent();
			MovieHeaderBox movieheaderInfo = movieboxInfo.getMovieHeader();
			timeScale = movieheaderInfo.getTimescale();
		}
	}
}
