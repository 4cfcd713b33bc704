/*
 * Picks a producer class and a player class from an object type, creates both by reflection and
 * initialises the player. Failures inside the reflective steps are caught, so the caller receives
 * null instead of an exception.
 */
package media.player.impl;

import java.io.IOException;

/**
 * Creates decoders for a given object type.
 */
public class DecoderFactory {

	private static boolean verbose = false;
	private static boolean once = false;

	/**
	 * Creates a decoder for the given object type.
	 * 
	 * @return the decoder, or null if none is available
	 */
	public static AbstractPlayer createDecoder(final int objectType,
			ObjectDescriptor od, DecoderConfig decoderSpecificInfo,
			Timeline timeline, HandlerRegistry handlerRegistry,
			BaseDescriptor base) throws IOException {

		// The static flag makes initialize run only on the first call.
		if (!once) {
			once = true;
			initialize();
		}

		StreamHandlerOutput producer = null;
		AbstractPlayer pb = null;
		Class producerClass = null;

		try {

			// Only types 0x20 and 0xC2 select a producer class; other types leave it null, and the
			// method returns null.
			switch (objectType) {
			case 0x20:
			case 0xC2:
				producerClass = DoubleBufferedPlayer.class;
				break;
			}

		} catch (Exception use) {
		}

		if (producerClass != null) {
			try {
				producer = (StreamHandlerOutput) producerClass.newInstance(); // a producer
			} catch (Exception ecc) {
			}
		}

		if (producer != null) {

			Class classToTry = null;

			try {
				switch (objectType) {
				case 0x20:

					// For type 0x20, a missing base or an initial object descriptor with profile 1
					// throws, and the catch below leaves classToTry null.
					if (base != null) {
						int pro = ((InitialObjectDescriptor) base)
								.getProfile();

						if (pro == 1)
							throw new Exception("no class");
					} else
						throw new Exception("no class");

					break;

				case 0x6C:
					throw new Exception("no class");
				case 0x6D:
					throw new Exception("no class");
				}
			} catch (Throwable ca) {
			}

			if (classToTry != null) {
				try {

					pb = (AbstractPlayer) classToTry.newInstance();
					// The producer is registered under the descriptor id before init, so the catch
					// can remove it again if instantiation or init fails.
					handlerRegistry.put(od.getObjectDescriptorId(), producer);
					pb.init(od, decoderSpecificInfo, timeline, producer);

				} catch (Throwable tct) {
					handlerRegistry.remove(od.getObjectDescriptorId());
					pb = null;
				}
			}
		}
		return pb;
	}

	public static void initialize(){
		
	}
}
