/*
 * Converts blocks of short samples to another rate by picking the nearest earlier input sample,
 * either mono or as interleaved pairs, and carries the fractional output count between calls.
 */
package media.player.impl;

public class Resampler {
  private final int inRate;

  private final int outRate;

  private final boolean interpolate;

  private final double ratio;

  private double fraction;

  public Resampler(final int inRate) {
    this(inRate, 8000, false);
  }

  public Resampler(final int inRate, final int outRate, final boolean interpolate) {
    this.fraction = 0.0;
    this.inRate = inRate;
    this.outRate = outRate;
    this.interpolate = interpolate;
    this.ratio = (double)outRate / (double)inRate;
  }

  public int resample(final short[] input, final short[] output, final int len) {

    // With ratio 0.5 and len 101, x is 50.5, so 50 samples are written and 0.5 is carried; the
    // next 101-sample call yields 51.
    final double x = len * this.ratio + this.fraction;
    final int outLength = (int)Math.floor(x);
    this.fraction = x - outLength;

    if (interpolate) { // stereo
      for (int i = 0; i < outLength; ++i) {
        int idx = (int)Math.floor(2.0 * i / ratio);
        if (idx >= len * 2)
          idx = len * 2 - 1;
        // Clearing the low bit aligns idx to the first short of a pair; here len counts pairs.
        idx = idx & ~1;

        output[2 * i] = input[idx];
        output[2 * i + 1] = input[idx + 1];
       }
    }
    else {
      for (int i = 0; i < outLength; ++i) {
        int idx = (int)Math.floor((double)i / ratio);
        if (idx >= len)
          idx = len - 1;

        output[i] = input[idx];
      }
    }

    return outLength;
  }
}
