package unnamed;

/**
 * A cell of the maze grid.
 */
public final class GridPos {
   public int col;
   public int row;

   public GridPos(int col, int row) {
      set(col, row);
   }

   /**
    * Mutable, so one instance can be reused for every cell visited.
    */
   public final void set(int col, int row) {
      this.col = col;
      this.row = row;
   }
}
