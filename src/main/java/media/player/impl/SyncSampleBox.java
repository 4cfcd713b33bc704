/*
 * Keeps an "stss" table as one Boolean per sample. parse expands the listed sync sample numbers,
 * and setSync changes or appends flags, while syncSampleCount tracks how many flags are true.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

public class SyncSampleBox extends FullBox {
	private Vector samples = null;
	private int syncSampleCount = 0;

	public SyncSampleBox() throws BoxException {
		samples = new Vector();
		super.init(null, "stss", null);
	}

	public boolean isSync(int i) {
		if (i >= samples.size())
			return false;
		return ((Boolean)samples.elementAt(i)).booleanValue();
	}

	@Override
	public long getDataSize() {
		// With no sync samples recorded, sample 0 is first marked sync. When every stored sample
		// is sync, the method returns -8 instead of a table size.
		if (syncSampleCount == 0)
			setSync(0, true);
		if (syncSampleCount == samples.size())
			return -8L;
		else
			return super.getDataSize() + 4L + 4 * syncSampleCount;
	}

	@Override
	public long parse(DataInput datainput, long l, long l1)
			throws IOException, BoxException {
		long l2 = super.parse(datainput, l, l1);
		int entry ;
		int off ;
		syncSampleCount = datainput.readInt();
		off = 0;
		// entries are 1-based sample numbers; samples in between are not sync samples
		for (int i = 0; i < syncSampleCount; i++) {
			entry = datainput.readInt() - 1;
			for (int j = off; j < entry; j++)
				samples.addElement(Boolean.FALSE);
			samples.addElement(Boolean.TRUE);
			off = entry + 1;
		}

		return l2 + 4L + (long)(4 * syncSampleCount);
	}

	public void setSync(int i, boolean flag) {
		// i may equal the current size, which appends; a replaced TRUE is uncounted before the new
		// flag is counted.
		if (i == samples.size())
			samples.addElement(flag ? Boolean.TRUE : Boolean.FALSE);
		else {
			if (((Boolean)samples.elementAt(i)).booleanValue())
				syncSampleCount--;
			samples.setElementAt(flag ? Boolean.TRUE : Boolean.FALSE, i);
		}
		if (flag)
			syncSampleCount++;
	}

	@Override
	public String toString() {
		return (new StringBuilder("SyncSample ")).append(super.toString())
				.append(" SyncSample count: ").append(syncSampleCount)
				.toString();
	}
}
