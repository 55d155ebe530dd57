/*
 * Thin wrapper over a MIDP Graphics: setGraphics must supply one before any drawing, and each draw
 * method forwards its arguments unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {
    public Graphics graphics;

    Painter() {
    }

    /**
     * Casts at once, so a non-Graphics argument throws ClassCastException here rather than at draw
     * time.
     */
    public final void setGraphics(Object graphics) {
        this.graphics = (Graphics) graphics;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void drawImage(ImageHolder bitmap, int x, int y, int anchor) {
        this.graphics.drawImage(bitmap.image, x, y, anchor);
    }
}
