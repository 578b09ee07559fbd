package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * the Nokia view of a Graphics. The game only asks for it, so it holds the Graphics and no more.
 */
public class DirectGraphics {

    final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
