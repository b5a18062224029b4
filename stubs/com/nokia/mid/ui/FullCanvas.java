// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a MIDP Canvas
// that puts itself in full-screen mode. The key codes the game reads (-1 to -7) already come from
// MicroEmulator's default device.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Sets MIDP full-screen mode in its constructor and adds nothing else.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
