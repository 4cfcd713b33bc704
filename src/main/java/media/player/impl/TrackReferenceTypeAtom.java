package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/** One reference type of a track reference box ("mpod", "sync", "dpnd", ...): the referenced track ids. */
public class TrackReferenceTypeAtom extends Box {
	private int[] trackIds = new int[0];

	public int getCount() {
		return trackIds.length;
	}

	public int getTrackId(int index) {
		return trackIds[index];
	}

	@Override
	public long getDataSize() {
		return 4L * trackIds.length;
	}

	@Override
	public long parse(DataInput in, long offset, long size) throws IOException, BoxException {
		trackIds = new int[(int) (size / 4)];
		for (int i = 0; i < trackIds.length; i++)
			trackIds[i] = in.readInt();
		return 4L * trackIds.length;
	}
}
