package unnamed;

// SKELETON, to be completed by the Arkanoid work: members the callers use, no behaviour yet.
public final class Cell {
   public int kind;
   public int hits;
   public int variant;

   public Cell(GameBoard board, int x, int y, int col, int row) {
   }

   public final void set(int kind, int hits) {
      this.kind = kind;
      this.hits = hits;
   }

   public final void init() {
   }

   public final void update() {
   }

   public final void onHit(Ball ball) {
   }

   public final void release() {
   }
}
