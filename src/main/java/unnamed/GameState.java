package unnamed;

// SKELETON, to be completed by the Arkanoid work: members the callers use, no behaviour yet.
public final class GameState {
   public int hudHeight;
   public int footerHeight;
   public GameBoard board;
   public int paddleX;
   public int paddleY;
   public int paddleWidth;
   public boolean sticky;
   public int ballsLeft;
   public int mode;
   public Ball ball;
   public Bonus bonus;

   public static final class Bonus {
      public boolean enabled;

      public final void reset() {
      }
   }

   public GameState(ArkanoidGame game) {
   }

   public final void switchMode() {
   }

   public final void init(Ball[] balls, GameBoard board) {
   }

   public final void movePaddle(boolean right) {
   }

   public final void resetPaddle() {
   }

   public final void fire() {
   }

   public final int adjustLives(int lives, int poolSize) {
      return lives;
   }

   public final void tick() {
   }

   public final void drawPaddle() {
   }

   public final void release() {
   }
}
