/*
 * Parses a sound media header full box. Its 4-byte body is read and discarded, and its size is the
 * header plus 4.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class SoundMediaHeaderBox extends FullBox {
  public SoundMediaHeaderBox() throws BoxException {
    super.init(null, "smhd", null);
  }

  @Override
  public long getDataSize() {
    return super.getDataSize() + 4L; }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException { long readLength = super.parse(in, offset, listAtSize);
    // Throws before reading when fewer than 4 bytes remain in the box.
    if (listAtSize - readLength < 4L) {
      throw new IOException();
    }
    in.readInt();
    readLength += 4L;
    return readLength;
  }

  @Override
  public String toString() {
    return "SoundMediaHeader " + super.toString();
  }
}
