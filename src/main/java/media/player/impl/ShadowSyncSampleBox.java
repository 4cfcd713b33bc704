/*
 * Parses a full box holding a count and then that many pairs of 32-bit sample numbers. Each pair
 * is stored in a Hashtable mapping the shadowed sample to its sync sample, with both numbers made
 * zero-based.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;

public class ShadowSyncSampleBox extends FullBox {
  private Hashtable syncSamples = null;
  
  public ShadowSyncSampleBox() throws BoxException {
    this.syncSamples = new Hashtable();
    super.init(null, "stsh", null);
  }

  @Override
  public long getDataSize() {
    // Four count bytes plus 8 per stored pair. After duplicate keys this is smaller than what
    // parse consumed.
    return super.getDataSize() + 4 + 8 * this.syncSamples.size(); }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException { long readLength = super.parse(in, offset, listAtSize);

    int number = in.readInt();
    readLength += 4L;

    for (int i = 0; i < number; i++) {
      // A file pair (5, 3) is stored as 4 -> 2. A repeated shadowed number replaces the earlier
      // entry.
      Integer shadowedSampleNumberObj = new Integer(in.readInt() - 1);

      Integer syncSampleNumberObj = new Integer(in.readInt() - 1);

      this.syncSamples.put(shadowedSampleNumberObj, syncSampleNumberObj);
    }

    // readLength already includes the 4 count bytes; 8 bytes are added per pair read, whether or
    // not it was a duplicate.
    return readLength + 8 * number;
  }

  @Override
  public String toString() {
    return "ShadowSyncSample " + super.toString() + " ShadowSyncSample count: " + this.syncSamples.size();
  }
}
