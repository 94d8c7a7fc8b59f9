package unnamed;

/**
 * A looping sequence of sprite frames. Instances made with no names share their frames array
 * with another animation; each keeps its own position in it.
 */
public final class Animation {
   /**
    * Cell.play assigns this from another animation's array, so the frames are shared and no copy
    * is made.
    */
   public Frame[] frames;
   /**
    * Holds the animation on its current frame.
    */
   public boolean finished;
   private int index;

   public Animation() {
   }

   /**
    * Resolves the frames at once, since SpriteSheet.load clears the name table later.
    */
   public Animation(String[] names) {
      frames = new Frame[names.length];
      for (int i = 0; i < names.length; i++) {
         frames[i] = SpriteSheet.getFrame(names[i]);
      }
   }

   /**
    * Draws the current frame with its top-left corner at (x, y), then steps to the next one.
    */
   public final void draw(int x, int y) {
      // The frames array can be swapped after index has moved on, so it is brought back into range
      // first.
      if (index >= frames.length) {
         index = 0;
      }
      frames[index].draw(x, y);
      if (!finished) {
         // Wraps after the last frame: with 4 frames, 3 goes back to 0.
         index = (index + 1) % frames.length;
      }
   }

   public final void restart() {
      index = 0;
      finished = false;
   }
}
