package unnamed;

/**
 * A pixel position or a step direction.
 */
public final class Point {
   public int x;
   public int y;

   public Point() {
   }

   public Point(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Mutable, so one instance can be reused rather than allocating.
    */
   public final void set(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
