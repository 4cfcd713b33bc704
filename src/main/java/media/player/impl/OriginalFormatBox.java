/*
 * Holds one four-character format code, read from the stream as a 32-bit integer. getDataSize adds
 * a fixed 4 bytes to the header size, and toString appends the code through describe.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class OriginalFormatBox extends Box {
  private String dataFormat = null;

  public OriginalFormatBox() throws BoxException {
    super.init(null, "frma", null);
  }

  /**
   * For a code "abcd" this yields " (data_format'abcd)".
   */
  public String describe() {
    StringBuffer sb = new StringBuffer();

    sb.append(" (data_format'");
    sb.append(this.dataFormat);
    sb.append(")");
    return sb.toString();
  }

  @Override
  public long getDataSize() {
    return super.getDataSize() + getFormatSize(); }

  /**
   * Fixed at 4, matching the single int that readFormat consumes.
   */
  public long getFormatSize() { return 4L; }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException {
    int readLength = 0;
    // The returned length is listAtSize cast to int, so callers treat the whole box as consumed
    // while only 4 bytes come from the stream.
    readLength = readFormat(in, (int)listAtSize);
    if (listAtSize < readLength) {
      throw new IOException();
    }
    return readLength;
  }

  // Reads the four-character format code; the given length is returned unchanged.
  public int readFormat(DataInput in, int readLength) throws IOException, BoxException { this.dataFormat = FileSource.toFourCc(in.readInt());
    return readLength;
  }

  @Override
  public String toString() {
    return super.toString() + describe();
  }
}
