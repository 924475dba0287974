import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One map layer: a grid of tile ids, rows then columns, drawn from the tile images at the camera
 * offset. Tile id n draws tiles[n-1], and 0 leaves the cell empty.
 */
public class MapView {
   Image[] tiles;
   byte[][] zoneRows;
   int tileWidth;
   int tileHeight;
   int screenWidth;
   int screenHeight;
   /**
    * The layer's size in pixels.
    */
   int width;
   int height;
   /**
    * The camera offset added to every tile position, zero or negative on a map larger than the
    * screen.
    */
   int offsetX;
   int offsetY;

   MapView(Image[] tiles, byte[][] grid, int tileWidth, int tileHeight, int screenWidth, int screenHeight) {
      this.tiles = tiles;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.setTiles(grid);
   }

   void setTiles(byte[][] grid) {
      this.zoneRows = grid;
      this.width = grid[0].length * this.tileWidth;
      this.height = grid.length * this.tileHeight;
   }

   /**
    * Only the cells that cross the screen are drawn.
    */
   void draw(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      int firstCol = Math.max(0, -this.offsetX / this.tileWidth);
      int firstRow = Math.max(0, -this.offsetY / this.tileHeight);
      int lastCol = Math.min(this.zoneRows[0].length - 1, (this.screenWidth - this.offsetX) / this.tileWidth);
      int lastRow = Math.min(this.zoneRows.length - 1, (this.screenHeight - this.offsetY) / this.tileHeight);

      for (int row = firstRow; row <= lastRow; row++) {
         for (int col = firstCol; col <= lastCol; col++) {
            int id = this.zoneRows[row][col];
            if (id != 0) {
               g.drawImage(this.tiles[id - 1], col * this.tileWidth + this.offsetX, row * this.tileHeight + this.offsetY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }
}
