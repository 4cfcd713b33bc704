package media.player.impl;

import java.util.Hashtable;
import java.util.Vector;

public class UserDataBox extends Container {
  private HintInfoBox nameBox = null;

  private HintStatsBox meanBox = null;

  private InitialObjectDescriptorBox dataBox = null;
  private Vector childBoxes = null;

  private Vector uuidBoxes = null;

  private Hashtable otherBoxes = null;

  public UserDataBox() throws BoxException {
    this.childBoxes = new Vector();
    this.uuidBoxes = new Vector();
    this.otherBoxes = new Hashtable();

    super.init(null, "udta", null);
  }

  @Override
  public void register(IsoBox box) throws BoxException {
    // Branches are tested in order, so a box matching several classes lands in the first one.
    if ((box instanceof CopyrightBox)) {
      this.childBoxes.addElement(box);
    } else if ((box instanceof UuidBox)) {
      this.uuidBoxes.addElement(box);
    } else if ((box instanceof HintInfoBox)) {
      // A second HintInfoBox, HintStatsBox or InitialObjectDescriptorBox throws BoxException, and
      // the first stays registered.
      if (this.nameBox == null)
        this.nameBox = ((HintInfoBox)box);
      else
        throw new BoxException();
    }
    else if ((box instanceof HintStatsBox)) {
      if (this.meanBox == null)
        this.meanBox = ((HintStatsBox)box);
      else
        throw new BoxException();
    }
    else if ((box instanceof InitialObjectDescriptorBox)) {
      if (this.dataBox == null)
        this.dataBox = ((InitialObjectDescriptorBox)box);
      else
        throw new BoxException();
    }
    else
      this.otherBoxes.put(box.getType(), box);
  }

  @Override
  public String toString()
  {
    return " UserData : " + super.toString();
  }
}
