/*
 * Parses a full box holding a four-character scheme type and a 32-bit version. A null-terminated
 * URI follows only when flag bit 0 is set. The constructor presets type and version, and parse
 * overwrites them.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class SchemeTypeBox extends FullBox {
  private String schemeType = null;
  private int schemeVersion = 0;
  private String schemeUri = null;

  public SchemeTypeBox()
    throws BoxException
  {
    super.init(null, "schm", null);
    this.schemeType = "iAEC";
    this.schemeVersion = 1;
  }

  private boolean hasUri() {
    int flag = super.getFlags();
    // Only bit 0 decides: flags 0x3 give true, 0x2 give false.
    if ((flag & 0x1) == 1) {
      return true;
    }
    return false;
  }

  @Override
  public long getDataSize() {
    long size = super.getDataSize();
    size += 8L;
    if (hasUri()) {
      // schemeUri is assigned only by parse, so with bit 0 set this reads the value parse stored.
      size += this.schemeUri.length() + 1;
    }
    return size;
  }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException { long readLength = super.parse(in, offset, listAtSize);
    this.schemeType = FileSource.toFourCc(in.readInt());
    this.schemeVersion = in.readInt();
    readLength += 8L;
    if (hasUri()) {
      // The URI fills the rest of the box, with its last byte dropped as the terminator. Either
      // way the method returns listAtSize.
      int i = (int)(listAtSize - readLength);
      byte[] data = new byte[i];
      in.readFully(data);
      this.schemeUri = new String(data, 0, i - 1);
    }
    readLength = listAtSize;
    return readLength;
  }

  @Override
  public String toString()
  {
    return "SchemeTypeAtom " + super.toString();
  }
}
