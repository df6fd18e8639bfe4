/*
 * Unlike Nokia's FullCanvas, this stub defines no soft-key constants such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, whose UI API no registry here serves: a Canvas that turns on
 * full-screen mode, the one thing the game asks of it.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
