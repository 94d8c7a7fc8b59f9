/*
 * One sprite: either its own image, or a region of SpriteSheet's shared sheet.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Frame {
   public int offsetX;
   public int offsetY;
   public int width;
   public int height;
   public Image image;

   public final void draw(int x, int y) {
      SpriteSheet.drawFrame(x, y, this);
   }
}
