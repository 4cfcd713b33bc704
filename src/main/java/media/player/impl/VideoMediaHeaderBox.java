/*
 * Parses a video media header full box. Its 8-byte body is read as one long and discarded, and its
 * size is the header plus 8.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class VideoMediaHeaderBox extends FullBox {
  public VideoMediaHeaderBox() throws BoxException {
    super.init(null, "vmhd", null);
  }

  @Override
  public long getDataSize() {
    return super.getDataSize() + 8L; }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException { long readLength = super.parse(in, offset, listAtSize);
    // Throws before reading when fewer than 8 bytes remain in the box.
    if (listAtSize - readLength < 8L) {
      throw new IOException();
    }
    in.readLong();
    readLength += 8L;
    return readLength;
  }

  @Override
  public String toString() {
    return "VideoMediaHeader " + super.toString();
  }
}
