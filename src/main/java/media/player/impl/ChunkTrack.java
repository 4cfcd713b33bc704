package media.player.impl;

import java.io.IOException;

/**
 * The player of a scene or object descriptor stream: hands each access unit
 * of its streams to the chunk queue of its object descriptor.
 */
public class ChunkTrack extends AbstractPlayer {
	private final ChunkQueue queue;

	public ChunkTrack(ObjectDescriptor od, PlayerContext context, Timeline timeline, ChunkQueue queue)
			throws IOException {
		super(od, context, timeline);
		this.queue = queue;
		run(queue);
	}

	public StreamHandler createTrack(int esType, RingBufferStream rb, Timeline timeline, EsDescriptor esd, StreamHandlerOutput main)
			throws IOException {
		PacketWorker worker = new PacketWorker(rb, timeline, null) {
			public void process(AudioFrame packet) {
				queue.handle(packet, this);
			}

			// the queue hands the units on at the player's tick
			public boolean shouldDeliver() {
				return false;
			}
		};
		worker.start(null);
		return worker;
	}
}
