/*
 * Reads the whole box body as raw bytes. parse reports exactly the number of bytes stored, and
 * getDataSize adds them to the header size.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class UuidBox extends Box {
  private byte[] payload = null;

  public UuidBox() throws BoxException {
    super.init(null, "uuid", "AssemblyToolInfo".getBytes());
  }

  @Override
  public long getDataSize() {
    // payload is set only by parse, so this and toString need a parse first.
    return super.getDataSize() + this.payload.length; }

  @Override
  public long parse(DataInput in, long offset, long listAtSize) throws IOException, BoxException { if (listAtSize > 2147483647L) {
      throw new BoxException();
    }
    this.payload = new byte[(int)listAtSize];
    in.readFully(this.payload);
    return this.payload.length;
  }

  @Override
  public String toString() {
    return "User Data Data length: " + this.payload.length;
  }
}
