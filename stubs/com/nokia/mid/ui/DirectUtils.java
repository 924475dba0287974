/*
 * Stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: the DirectGraphics view of a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new DirectGraphics(g);
   }
}
