/*
 * Stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: drawPixels of ARGB4444 pixels (format 4444, alpha in the top nibble),
 * drawn through the MIDP Graphics it wraps, blended over what is already on screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

   private final Graphics graphics;

   DirectGraphics(Graphics g) {
      this.graphics = g;
   }

   /**
    * Each 4-bit channel n becomes n * 0x11 in 8 bits. Without transparency every pixel is opaque.
    * The manipulation (flips and rotations) is not used by the game and is ignored.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
      int[] argb = new int[width * height];

      for (int row = 0; row < height; row++) {
         for (int col = 0; col < width; col++) {
            int p = pixels[offset + row * scanlength + col];
            int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
            argb[row * width + col] = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
         }
      }

      // An image with alpha is composited by the host; drawRGB would overwrite the pixels instead.
      this.graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
   }
}
