/*
 * Parses a full box whose remaining payload is a null-terminated string key. Its size is the
 * header plus the key and one terminator byte.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class IsmaKmsBox extends FullBox {
  private String key = null;

  public IsmaKmsBox() throws BoxException {
    super.init(null, "iKMS", null);
  }

  @Override
  public long getDataSize() {
    long size = super.getDataSize();
    if (this.key != null) {
      // The extra byte counts the terminator that parse strips.
      size += this.key.length() + 1;
    }
    return size; }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException { long readLength = super.parse(in, offset, listAtSize);
    // left is the unread byte count inside the box. The last byte is dropped, so 5 bytes "abcd"
    // plus a terminator give the key "abcd". The result is always listAtSize.
    int left = (int)(listAtSize - readLength);
    if (left > 0) {
      byte[] data = new byte[left];
      in.readFully(data);
      this.key = new String(data, 0, left - 1);
    }
    readLength = listAtSize;
    return readLength;
  }

  @Override
  public String toString()
  {
    return "IsmaKmsAtom " + super.toString();
  }
}
