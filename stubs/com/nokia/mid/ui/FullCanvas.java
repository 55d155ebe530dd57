/*
 * Stand-in for FullCanvas of the Nokia UI API (com.nokia.mid.ui), which no package registry
 * serves. It is only a plain Canvas that goes full screen, so that GameCanvas compiles.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
