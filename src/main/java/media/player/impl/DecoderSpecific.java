package media.player.impl;

/** The decoder specific info of an AVC stream: its parameter sets, each behind a start code. */
public class DecoderSpecific extends BaseDescriptor {

	public DecoderSpecific(SpsInfo sps, PpsInfo pps) {
		super(0x05);
		byte[] s = sps.getData(), p = pps.getData();
		payload = new byte[8 + s.length + p.length];
		payload[3] = 1;
		System.arraycopy(s, 0, payload, 4, s.length);
		payload[4 + s.length + 3] = 1;
		System.arraycopy(p, 0, payload, 8 + s.length, p.length);
	}
}
