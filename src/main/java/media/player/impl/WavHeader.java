package media.player.impl;

/**
 * Parses and modifies a WAV header.
 */

public class WavHeader extends AudioHeader {

  /**
   * Simple header template.
   */
  private final static byte[] HEADER_TEMPLATE = new byte[] {
      0x52, 0x49, 0x46, 0x46, -1, -1, -1, 0x7F, 0x57, 0x41, 0x56, 0x45,
      0x66, 0x6D, 0x74, 0x20, 16, 0, 0, 0, 0x01, 0x00, 0x02, 0x00,
      0x44, -84, 0, 0, 16, -79, 2, 0, 0x04, 0x00, 16, 0,
      0x64, 0x61, 0x74, 0x61, -59, -1, -1, 0x7F
  };

  /**
   * Constructor.
   */
  public WavHeader(final int sampleRate, final boolean sixteenBit, final boolean stereo) {
    super(sampleRate, sixteenBit, stereo);
    // This must run first, because the setters write into header and this call replaces it.
    resetHeader();
    // setSampleRate and setStereo recompute the byte rate from fields already in header, so bits
    // per sample is set before them.
    setBitsPerSample(sixteenBit ? 16 : 8);
    setSampleRate(sampleRate);
    setStereo(stereo);
    // This is bytes per sample frame: 16-bit stereo gives 2 * 2 = 4, and 8-bit mono gives 1.
    int blockAlign = sixteenBit ? 2 : 1;
    blockAlign *= stereo ? 2 : 1;
    setBlockAlign(blockAlign);
  }

  private void resetHeader() {
    // Each instance works on its own copy, so the setters never change the shared template.
    header = new byte[HEADER_TEMPLATE.length];
    System.arraycopy(HEADER_TEMPLATE, 0, header, 0, HEADER_TEMPLATE.length);
  }

  /**
   * Returns the bits per sample field.
   * @return bits per sample, i.e. 8 or 16.
   */
  public int getBitsPerSample() {
    return (header[35] << 8) + header[34];
  }

  /**
   * Returns the sample rate field of the WAV header.
   */
  @Override
  public int getSamplesPerFrame() {
    // Reads a little-endian 32-bit value from offsets 24 to 27. Masking each byte prevents sign
    // extension. Example: bytes 0x40, 0x1F, 0, 0 give 8000.
    int i = header[27] << 24 & 0xFF000000 |
            header[26] << 16 & 0xFF0000 |
            header[25] << 8 & 0xFF00 |
            header[24] & 0xFF;
    return i;
  }

  /**
   * Determines if the header declares 16 bits per sample.
   * @return true if 16 bits per sample.
   */
  @Override
  public boolean isStereo() {
    return getBitsPerSample() == 16;
  }

  @Override
  public boolean isSixteenBit() {
    int len = header[23];
    len <<= 8;
    len |= header[22] & 0xff;
    return len == 2;
  }

  /**
   * Sets the bits per sample field in the WAV header.
   * @param bitsPerSample i.e. 16.
   */
  public void setBitsPerSample(final int bitsPerSample) {
    // All multi-byte fields are little-endian, low byte first.
    header[34] = (byte) (bitsPerSample & 0xFF);
    header[35] = (byte) ((bitsPerSample >> 8) & 0xFF);
  }

  public void setBlockAlign(final int blockAlign) {
      header[32] = (byte)(blockAlign & 0xFF);
      header[33] = (byte)((blockAlign >> 8) & 0xFF);
  }

  private void setByteRate(final int byteRate) {
    header[28] = (byte) (byteRate & 0xFF);
    header[29] = (byte) ((byteRate >> 8) & 0xFF);
    header[30] = (byte) ((byteRate >> 16) & 0xFF);
    header[31] = (byte) ((byteRate >> 24) & 0xFF);
  }

  /**
   * Sets the sample rate in the WAV header.
   * @param sampleRate i.e. 44100.
   */
    public void setSampleRate(final int sampleRate) {
    header[24] = (byte) (sampleRate & 0xFF);
    header[25] = (byte) ((sampleRate >> 8) & 0xFF);
    header[26] = (byte) ((sampleRate >> 16) & 0xFF);
    header[27] = (byte) ((sampleRate >> 24) & 0xFF);
    updateByteRate();
  }

  /**
   * Sets the stereo field in the WAV header.
   * @param stereo true for 2 channels.
   */
  public void setStereo(final boolean stereo) {
    byte channels = (byte) (stereo ? 2 : 1);
    header[22] = (byte) (channels & 0xFF);
    header[23] = (byte) ((channels >> 8) & 0xFF);
    updateByteRate();
  }

  private void updateByteRate() {
    int rate = getSamplesPerFrame();
    if (isSixteenBit())
      rate *= 2;
    rate *= (getBitsPerSample() >> 3) & 0xff;
    setByteRate(rate);
  }
}
