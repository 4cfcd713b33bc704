package media.player.impl;

import java.io.IOException;

import javax.sound.sampled.AudioSystem;

/** Creates the players of audio streams: a decoder per stream playing through Java Sound. */
public class Support {

	/** Whether Java Sound has a mixer to play on. */
	public static boolean isAvailable() {
		try {
			return AudioSystem.getMixerInfo().length > 0;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Creates the player of the audio object: an AAC (0x40, 0x66-0x68) or MPEG
	 * audio (0x69, 0x6B) decoder feeding a JavaSoundPlayer through a PlayerHost.
	 *
	 * @return the player, or null for an object type without decoder
	 */
	public static AbstractPlayer createDecoder(final int objectType, ObjectDescriptor od,
			DecoderConfig config, Timeline timeline, HandlerRegistry registry,
			final BaseDescriptor decoderInfo) throws IOException {
		if (objectType != 0x40 && objectType != 0x66 && objectType != 0x67 && objectType != 0x68
				&& objectType != 0x69 && objectType != 0x6B)
			return null;
		PlayerHost host = new PlayerHost();
		host.attachPlayer(new JavaSoundPlayer());
		// a new output starts muted until its sound is switched on; here no scene node does it
		host.setPlayerMuted(false);
		PlayerHost.register(host);
		AbstractPlayer player = new AbstractPlayer() {
			public StreamHandler createTrack(int esType, RingBufferStream rb, Timeline tl, EsDescriptor esd,
					StreamHandlerOutput main) throws IOException {
				if (esType != 5)
					return null;
				int type = esd.getDecoderConfig().getObjectTypeIndication();
				BaseDescriptor info = esd.getDecoderConfig().getDecoderSpecificInfo();
				if (type == 0x69 || type == 0x6B)
					return new Mp3FrameDecoder(rb, info, tl, (Controllable) main);
				return new AacDecoder(rb, info, tl, (Controllable) main);
			}
		};
		registry.put(od.getObjectDescriptorId(), host);
		player.init(od, config, timeline, host);
		return player;
	}
}
