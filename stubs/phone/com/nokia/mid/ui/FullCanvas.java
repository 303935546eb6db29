/*
 * Commands are still accepted here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API FullCanvas, which no registry here serves: a MIDP 2.0 Canvas that
 * takes the whole screen, so the soft keys (-6, -7) reach keyPressed instead of a command bar.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
