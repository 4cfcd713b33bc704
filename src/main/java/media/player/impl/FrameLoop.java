package media.player.impl;

import java.io.IOException;
import java.util.Vector;

/**
 * Runs a presentation from its initial object descriptor: creates the
 * players of its elementary streams and starts their timelines.
 */
public class FrameLoop {
	private final Vector players = new Vector();
	private final HandlerRegistry registry = new HandlerRegistry();
	private final Timeline timeline;
	private final ChunkQueue scheduler;

	public FrameLoop(LinearSequence iod, DecoderConfig config, Timeline timeline, ChunkQueue scheduler)
			throws IOException {
		this.timeline = timeline;
		this.scheduler = scheduler;
		int count = iod.getEsDescriptorCount();
		for (int i = 0; i < count; i++) {
			DecoderConfigDescriptor dcd = iod.getEsDescriptor(i).getDecoderConfig();
			if (dcd != null && dcd.getStreamType() == 5) {
				// the player takes every stream of the descriptor at once
				AbstractPlayer player = Support.createDecoder(dcd.getObjectTypeIndication(), iod, config,
						timeline, registry, dcd.getDecoderSpecificInfo());
				if (player != null) {
					players.addElement(player);
					break;
				}
			}
		}
		if (players.isEmpty())
			throw new IOException("no playable stream");
		for (int i = 0; i < count; i++)
			timeline.startChannelAt(iod.getEsDescriptor(i).getEsId(), config.getStartTime());
	}

	public void stop() {
		for (int i = 0; i < players.size(); i++)
			((AbstractPlayer) players.elementAt(i)).dispose();
		players.removeAllElements();
	}
}
