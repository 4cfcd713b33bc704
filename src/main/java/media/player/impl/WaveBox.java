/*
 * Container that keeps the last registered ElementaryStreamDescriptorBox and exposes its data.
 * Other child boxes are ignored.
 */
package media.player.impl;

public class WaveBox extends Container {
  private ElementaryStreamDescriptorBox waveData = null;

  public WaveBox() throws BoxException { super.init(null, "wave", null); }

  public byte[] getBytes()
  {
    // Null when no descriptor box has been registered.
    if (this.waveData == null) {
      return null;
    }
    return this.waveData.getData(); }

  @Override
  public void register(IsoBox box) throws BoxException {
    if ((box instanceof ElementaryStreamDescriptorBox))
      this.waveData = ((ElementaryStreamDescriptorBox)box);
  }
}
