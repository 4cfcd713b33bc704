/*
 * Holds the mutable decoding state of one channel, bound to a single decoder. The constructor
 * replaces every null array default and the frame with fixed-size objects, so none of them is null
 * after construction unless reassigned.
 */
package media.player.impl;

public class ChannelState {
  private final AacCoreDecoder context;

  public int tag = 0;
  public int bitrate = 0;
  public int mode = 0;
  public int[] bandWidths = null;
  public int[] targetTags = null;
  public int[] sfLength = null;
  public int[] sfDefault = null;
  public int[][][] gains = null;
  public float[][][] xrFloat = null;
  public int offset = 0;
  public int remaining = 0;
  public int counter = 0;
  public FrameState frame = null;
  public int[] partLength = null;
  public int[] partIndex = null;

  public int[][][] prevXr = null;
  public int[][][] gainSigns = null;
  public int bandIndex = 0;

  public ChannelState(final AacCoreDecoder decoder) {
    context = decoder;
    bandWidths = new int[8];
    targetTags = new int[8];
    sfLength = new int[8];
    sfDefault = new int[8];
    // The gains, xrFloat, prevXr and gainSigns buffers share the 16 by 8 by 52 shape, and
    // partLength and partIndex hold 16 entries, matching their first dimension.
    gains = new int[16][8][52];
    xrFloat = new float[16][8][52];
    frame = new FrameState(decoder);
    partLength = new int[16];
    partIndex = new int[16];
    prevXr = new int[16][8][52];
    gainSigns = new int[16][8][52];
  }
}
