package media.player.impl;

/**
 * A text attribute of an element.
 *
 */

public final class TextCell extends AbstractNode implements TextSource {

  private String text = null;
  private boolean binary = false;

  /**
   * Constructs ...
   *
   *
   * @param owner
   * @param keyOrdinal
   * @param state
   */
  public TextCell(BaseElement owner, int keyOrdinal, int state, int ui, String name) {
    super(owner, keyOrdinal, state, ui, name);
  }

  public TextCell(BaseElement owner, int keyOrdinal, int state, int ui, String name, String text) {
    super(owner, keyOrdinal, state, ui, name);
    this.text = text;
  }

  @Override
  public void applyValue(Sample sample) {
    // A null sample and an unknown sample type both leave empty text.
    binary = false;
    if (sample == null) {
      this.text = "";
    }
    else {
      if (sample instanceof TextValue) {
        TextValue tv = (TextValue)sample;
        text = tv.getValue();
      }
      else if (sample instanceof BytesValue) {
        // Bytes are stored one per char in the range 0 to 255.
        binary = true;
        BytesValue bv = (BytesValue)sample;
        byte[] b = bv.getValue();
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++)
          c[i] = (char)(0xff & (int)(b[i]));

        text = new String(c);
      }
      else
        text = "";
    }
  }

  public byte[] getBytes() {
    // Only the low 8 bits of each char are kept, so byte-sourced text round-trips but chars above
    // 255 do not. Text still null from the first constructor makes this throw.
    byte[] b = new byte[text.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)(0xff & text.charAt(i));

    return b;
  }

/**
 * Gets the text attribute of the TextCell object
 *
 * @return   The text value
 */
  public String getText() {
    return text;
  }

/**
 * Sets the text attribute of the TextCell object
 *
 * @param text  The new Text value
 */
  public void setText(String text) {
    this.text = text;
  }

  /**
 * Copies the given Attribute.
 *
 * @param src The Attribute to copy.
 */

@Override
public void copyFrom(Attribute src) {
  // Only text is copied, and binary keeps its current value.
  text = ((TextSource)src).getText();
}


}
