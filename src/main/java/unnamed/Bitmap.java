/*
 * Holds an LCDUI Image and hands out a Painter bound to that image's Graphics for off-screen
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Bitmap {
  public Image image;

  public final void setImage(Object img) {
    this.image = (Image) img;
  }

  public final Painter getCanvas() {
    Painter p = new Painter();
    p.setGraphics(image.getGraphics());
    return p;
  }
}
