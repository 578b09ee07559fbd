package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a Canvas that covers the whole screen, soft-key rows included.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
