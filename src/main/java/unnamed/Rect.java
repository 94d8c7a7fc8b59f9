package unnamed;

/**
 * A rectangle given by its edges; right and bottom are absolute coordinates.
 */
public final class Rect {
   public int left;
   public int top;
   public int right;
   public int bottom;

   /**
    * Width is right - left and height is bottom - top, since right and bottom are absolute.
    */
   public Rect(int left, int top, int right, int bottom) {
      set(left, top, right, bottom);
   }

   public final void set(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }
}
