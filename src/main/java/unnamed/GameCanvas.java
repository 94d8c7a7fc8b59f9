/*
 * Hosts the game on a MIDP Canvas, publishing the screen graphics through static fields and
 * forwarding painting, keys and pointer events to GameLib.scene when one is set. Visibility
 * changes toggle GameLib.paused.
 */
package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
   public static int screenHeight;
   public static int screenWidth;
   public static Graphics screenGraphics;
   
   /**
    * The current scene paints itself; paint calls it after setting both graphics
    * targets to the canvas graphics.
    */
   private static void drawFrame() {
      if (GameLib.scene != null) {
         GameLib.scene.paint();
      }
   }
   
   /**
    * When the canvas is hidden during play, the left soft key and any key are marked as held.
    */
   public final void hideNotify() {
      GameLib.paused = true;
      if (GameLib.scene != null && GameLib.scene.isPlaying()) {
         Input.leftSoftHeld = true;
         Input.anyKeyHeld = true;
      }
   }
   
   public final void keyPressed(final int keyCode) {
      Input.handleKey(keyCode, true, this);
   }
   
   public final void keyReleased(final int keyCode) {
      // Releases are passed on only while the scene is in play; presses are always passed on.
      if (GameLib.scene != null && GameLib.scene.isPlaying()) {
         Input.handleKey(keyCode, false, this);
      }
   }
   
   public final void paint(final Graphics graphics) {
      GameCanvas.screenGraphics = graphics;
      SpriteSheet.graphics = graphics;
      drawFrame();
   }
   
   /**
    * A drag clears the key state before each pointer update, while a release only clears it.
    */
   public final void pointerDragged(final int x, final int y) {
      Input.resetKeys();
      if (GameLib.scene != null) {
         GameLib.scene.onPointer(x, y);
      }
   }
   
   public final void pointerPressed(final int x, final int y) {
      if (GameLib.scene != null) {
         GameLib.scene.onPointer(x, y);
      }
   }
   
   public final void pointerReleased(final int x, final int y) {
      Input.resetKeys();
   }
   
   /**
    * serviceRepaints blocks until the queued paint has run, so the frame is drawn when this
    * returns.
    */
   public final void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }
   
   public final void showNotify() {
      GameLib.paused = false;
   }
}
