package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no package serves: a Canvas that takes the whole
 * screen.
 */
public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
