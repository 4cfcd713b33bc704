/*
 * Decodes AAC frames into 16-bit PCM samples that the base decoder class hands out. A static
 * initializer prepares the core decoder class once. Each instance creates a core decoder from that
 * class and configures it from the descriptor's AudioSpecificConfig and its SL config extension.
 * If that fails, it falls back to a fixed configuration. The constructor sets the output format
 * and timing before calling start. From then on, decodePacket decodes one frame at a time into the
 * pcm buffer.
 */
package media.player.impl;

import java.io.IOException;

final public class AacDecoder extends AbstractPcmDecoder {
	public AacDecoderCore decoder = null;

	public AudioSpecificConfig audioTrack = null;

	// Sample rates by frequency index; unused indices map to 0
	private static final int[] sampleRates = { 96000, 88200, 64000, 48000,
			44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 0, 0, 0, 0 };

	private static Class decoderClass = null;
	private static boolean decoderLoaded = false;


	public AacDecoder(RingBufferStream reader, BaseDescriptor descriptor,
			Timeline timeline, Controllable controllable) throws IOException {

		super(reader, descriptor, timeline, controllable);
		// Holds 8192 shorts, the same limit that decodePacket passes to decode.
		pcm = new short[4 * 2048];

		// Assume 44.1 khz sample rate unless set otherwise
		int sampleRate = 44100;
		boolean stereo = false;

			// Any failure in this block goes to the fallback below. That includes a descriptor of
			// the wrong type, an index outside sampleRates, or a null decoderClass.
			try {

				// Cast descriptor to config
				audioTrack = (AudioSpecificConfig) descriptor;
				SlConfigDescriptor config = (SlConfigDescriptor) audioTrack
						.getExtension();
				int objectType = audioTrack.getObjectType();

				// Create decoder
				decoder = (AacDecoderCore) decoderClass.newInstance();
				decoder.init();

				// Sort out channels and sample rate
				decoder.configure(objectType - 1, audioTrack.getChannelConfig(),
						config.getDataLength(), config.getPayloadLength());
				// Indices 12 to 15 map to 0, and anything above 15 throws into the catch.
				sampleRate = sampleRates[config.getPayloadLength()];
				stereo = audioTrack.getChannelConfig() > 1;
			} catch (Throwable t1) {

				// Failed to parse config or invalid channel config
				// Assume default of mono, 44.1 kHz

				try {
					// Errors here are swallowed, so the format keeps the defaults of 44100 and
					// mono.
					decoder = (AacDecoderCore) decoderClass.newInstance();
					decoder.init();
					decoder.configure(0, 1, -1, 4);
				} catch (Throwable t2) {
				}

			}

		// Set the output info
		setFormat(new AudioHeader(sampleRate, true, stereo));
		// For 44100 this gives 1024000 / 44100, about 23.22.
		setSamplesPerMs(1024000f / sampleRate);
		start(fillSamples() + " " + hashCode());
	}

	@Override
	public int decodePacket(AudioFrame frame) {
		// Resetting readPos makes the base class read the new frame from its start.
		readPos = 0;
		available = decoder.decode(frame.data, 0, frame.data.length, pcm, 0,
				8192);
		return available;
	}

	public String fillSamples() {
		return simpleName(this);
	}

	@Override
	public int getSampleCount() {
		return (getFormat().isSixteenBit()) ? 2048 : 1024;
	}

	static {
		loadDecoderClass();
	}

	/**
	 * The decoderLoaded flag makes this run once. If initTables throws, decoderClass stays null,
	 * and every constructor then reaches its catch path.
	 */
	public static void loadDecoderClass() {
		if (decoderLoaded)
			return;
		decoderLoaded = true;
		if (decoderClass == null) {
				try {
					AacCoreDecoder.initTables();
					decoderClass = AacCoreDecoder.class;
				} catch (Exception e) {
				}
		}
	}
}
