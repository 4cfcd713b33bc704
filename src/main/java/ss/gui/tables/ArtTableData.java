/*
 * Wraps one image file as a row of the artwork table, loading it on the GUI thread and deciding in
 * the constructor whether it is usable. An image needs both sides between 96 and 1024 pixels and
 * at least 3000 bytes. A usable image gets a 170x190 thumbnail with a caption; any other has its
 * image disposed and set to null, which isFiltered then reports. The column compareTo orders rows
 * by pixel area or file size, largest first.
 */
package ss.gui.tables;

import java.io.File;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import ss.gui.SWTAsync;
import ss.util.NuUtils;
import ss.util.shop.PaintShop;

public class ArtTableData implements SuperTableData<File> {

  public final File imageFile;
  public Image image;
  public Image scaledImage;
  public String areaStr;
  int area;
  public final int width;
  public final int height;
  public long bytes;

  int sortIndex = -1;
  int listIndex;

  public static final int displaySize = 170;
  public static final int minSize = 96;
  public static final int maxSize = 1024;

  public ArtTableData(File f) {
    imageFile = f;
    bytes = f.length();
    SWTAsync.assertGUI();
    image = PaintShop.getImage(f);
    width = image.getBounds().width;
    height = image.getBounds().height;

    // For example, 800x600 at 50,000 bytes passes, while 64x64, 2000x1000, or a 500x500 file of
    // 2,000 bytes fails.
    boolean ok = width >= minSize && height >= minSize && height <= maxSize && width <= maxSize;
    if (bytes < 3000)
      ok = false;

    if (ok) {
      areaStr = width + "x" + height;
      area = width * height;
      int textHeight = 20;
      // The extra 20 rows below the 170x170 square hold the caption, giving a 170x190 thumbnail.
      scaledImage = new Image(Display.getCurrent(), displaySize, displaySize + textHeight);
      GC gc = new GC(scaledImage);
      // The whole source is stretched to the square, so the aspect ratio is not kept: an 800x400
      // image is drawn at 170x170.
      gc.drawImage(image, 0, 0, width, height, 0, 0, displaySize, displaySize);

      if (textHeight > 0) {
        // caption with dimensions and file size, centered below the thumbnail
        String caption = areaStr + " " + NuUtils.byteCountToKb(bytes);
        Point ext = gc.textExtent(caption);
        int width = ext.x;
        // Centers the caption: a caption 100 pixels wide starts at x = 35, two pixels below the
        // picture.
        int x = (displaySize - width) / 2;
        int y = displaySize + 2;
        gc.drawText(caption, x, y);
      }

      gc.dispose();
    } else {
      areaStr = "??";
      area = 0;
      // Leaving image null is what marks the row as filtered.
      image.dispose();
      image = null;
    }
  }

  public String getImageInfo() {
    return (areaStr + " " + NuUtils.byteCountToKb(bytes));
  }

  @Override
  public void finalize() {
    if (image != null) {
      image.dispose();
      image = null;
    }
    if (scaledImage != null) {
      scaledImage.dispose();
      scaledImage = null;
    }
  }

  @Override
  public String getTextValue(SuperTable table, int col) {
    switch (col) {
    case ArtworkTable.kArtCol:
      return "\n" + imageFile.getAbsolutePath();

    case ArtworkTable.kHeightWidthCol:
      return areaStr;

    case ArtworkTable.kFileSizeCol:
      return NuUtils.byteCountToKb(bytes);
    }
    return null;
  }

  @Override
  public int compareTo(SuperTable table, SuperTableData that, int col) {
    ArtTableData atd = (ArtTableData) that;

    switch (col) {
    case ArtworkTable.kHeightWidthCol:
      // The reversed subtraction puts larger values first: an area of 400 against 100 gives 300,
      // so the larger image sorts ahead.
      return atd.area - area;
    case ArtworkTable.kFileSizeCol:
      return (int) (atd.bytes - bytes);
    }

    return 0;
  }

  @Override
  public boolean isFiltered() {
    if (image == null)
      return true;
    return false;
  }

  @Override
  public void setFiltered(boolean filtered) {
  }

  @Override
  public int compareTo(SuperTableData t) {
    return 0;
  }

  @Override
  public File getObject() {
    return imageFile;
  }

  @Override
  public void setSortIndex(int index) {
    sortIndex = index;
  }

  @Override
  public int getSortIndex() {

    return sortIndex;
  }

  @Override
  public void setListIndex(int index) {
    listIndex = index;
  }

  @Override
  public int getListIndex() {
    return listIndex;
  }
}
