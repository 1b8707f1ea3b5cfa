// Stand-in for the Nokia UI API's FullCanvas, which no registry serves:
// a MIDP canvas that covers the whole screen. Not packed into the game's JAR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
