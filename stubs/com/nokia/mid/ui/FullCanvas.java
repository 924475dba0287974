/*
 * Stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: a Canvas that fills the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
