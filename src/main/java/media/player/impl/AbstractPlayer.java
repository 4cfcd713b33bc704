package media.player.impl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The base implementation for all media player implementations.
 */
public abstract class AbstractPlayer {

	/** The source. */
	private ObjectDescriptor source = null;
	private DecoderConfig context = null;
	private Timeline timeline = null;
	private Hashtable tracks = null;
	private boolean finished = false;

	/**
	 * Default constructor.
	 */
	public AbstractPlayer() {
		// tracks always exists, so dispose works even if run was never called.
		tracks = new Hashtable();
	}

	/**
	 * Instantiates a new abstract player.
	 *
	 * @param src the source
	 * @param config the context
	 * @param timeline the timeline
	 */
	public AbstractPlayer(ObjectDescriptor src, DecoderConfig config, Timeline timeline) {
		tracks = new Hashtable();
		source = src;
		context = config;
		this.timeline = timeline;
	}

	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	public DecoderConfig getContext() {
		return context;
	}

	/**
	 * Sets source, context and timeline and runs.
	 * 
	 * @param src the source
	 * @param config the context
	 * @param timeline the timeline
	 * @param main the callback
	 *
	 */
	public void init(ObjectDescriptor src, DecoderConfig config, Timeline timeline,
	    StreamHandlerOutput main) throws IOException {
		source = src;
		context = config;
		this.timeline = timeline;
		run(main);
	}

	/**
	 * Member object factory.
	 *
	 * @param esType
	 * @param rb
	 * @param timeline
	 * @param esd
	 * @param main
	 *
	 * @return StreamHandler
	 */
	public abstract StreamHandler createTrack(int esType, RingBufferStream rb,
	    Timeline timeline, EsDescriptor esd, StreamHandlerOutput main)
	    throws IOException;

	/**
	 * Creates a channel and a track for every stream of the source.
	 * @param main the callback
	 */
	public final synchronized void run(StreamHandlerOutput main) throws IOException {
		// Once dispose has run, run does nothing. Both methods are synchronized, so dispose waits
		// for a run in progress.
		if (!finished) {
			int odId = source.getObjectDescriptorId();
			// Channels of a LinearSequence are registered with client id -1, while the buffer
			// below still gets the real descriptor id.
			if (source instanceof LinearSequence) {
				odId = -1;
			}
			StreamHandler track = null;
			for (int i = 0; i < source.getEsDescriptorCount(); i++) {
				EsDescriptor esd = source.getEsDescriptor(i);
				boolean fixed = context
				    .matchesDescriptor(esd);
				// fixed is true if the context matches or the SL config is predefined. The OCR
				// check runs last, so an OCR channel is always unfixed.
				if (esd.getSlConfig().predefined != 0) {
					fixed = true;
				}
				int ocrId = 0;
				boolean ocr = esd.hasOcr();
				if (ocr) {
					ocrId = esd.getOcrEsId();
					fixed = false;
				}
				// The channel is added before setMainChannel, so the main slot can be found right
				// away.
				timeline.addChannel(esd.getEsId(), odId, fixed, ocr,
				    ocrId);
				// Streams of type 3 set the main channel. If there are several, the last one wins.
				if (esd.getStreamType() == 3) {
					timeline.setMainChannel(esd.getEsId());
				}
				RingBufferStream rb = context.createBuffer(esd,
				    source.getObjectDescriptorId(), timeline);
				track = createTrack(esd.getStreamType(), rb,
				    timeline, esd, main);
				// A null track is not stored, so dispose never stops it.
				if (track != null) {
					tracks.put(new Integer(esd.getEsId()),
					    track);
				}
			}
		}
	}

	/**
	 * Dispose.
	 */
	public synchronized void dispose() {
		// The flag is set first so that no later run adds tracks while they are being stopped.
		finished = true;
		Enumeration e = tracks.elements();
		while (e.hasMoreElements()) {
			StreamHandler track = (StreamHandler) e.nextElement();
			track.stop();
		}
		tracks.clear();
	}
}
