/*
 * Wraps an LCDUI Image; each getCanvas call returns a new Painter that draws into it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
    public Image image;

    public final void setImage(Object source) { image = (Image) source; }

    public final Painter getCanvas() {
        Painter g = new Painter();
        g.setGraphics(image.getGraphics());
        return g;
    }
}
