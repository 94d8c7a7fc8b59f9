package unnamed;

// The paddle and what it deals with: the falling capsule and its effect, bullets, the monsters' bomb.
public final class GameState {
   public int hudHeight;
   /**
    * The paddle and the bottom label under it.
    */
   public int footerHeight;
   public GameBoard board;
   /**
    * Centre of the paddle.
    */
   public int paddleX;
   /**
    * Top of the paddle.
    */
   public int paddleY;
   public int paddleWidth;
   /**
    * Catch: a ball that lands stays on the paddle until launched.
    */
   public boolean sticky;
   public int ballsLeft;
   /**
    * The paddle's power, by the capsule type that gave it: 5 catch, 7 bullets, 0 none.
    */
   public int mode;
   /**
    * The monsters' bomb.
    */
   public Ball bomb;
   /**
    * The falling capsule.
    */
   public Shot bonus;
   private ArkanoidGame game;
   private Ball[] balls;
   /**
    * The two bullets are reused; fire only sends a pair when both are inactive.
    */
   private Ball[] bullets = new Ball[2];
   private Frame[] paddleFrames = new Frame[3];
   private int size;

   public GameState(ArkanoidGame game) {
      this.game = game;
      for (int i = 0; i < 3; i++) {
         paddleFrames[i] = SpriteSheet.getFrame("pad" + i + ".png");
      }
      for (int i = 0; i < 2; i++) {
         bullets[i] = new Ball(1);
         bullets[i].velocityX = 0;
         // Bullets rise 40 per step; the bomb below falls 8.
         bullets[i].velocityY = -40;
      }
      bomb = new Ball(2);
      bomb.velocityX = 0;
      bomb.velocityY = 8;
      bonus = new Shot();
      // The HUD is the 12-pixel band the lives and score are drawn in.
      hudHeight = 12;
      // The middle paddle frame plus one text line. paddleY puts the paddle's top that far above
      // the screen bottom.
      footerHeight = paddleFrames[1].height + BitmapFont.getLineHeight();
      paddleY = GameCanvas.screenHeight - footerHeight;
   }

   /**
    * Leaves the paddle's power; a launch leaves catch this way.
    */
   public final void switchMode() {
      mode = 0;
      sticky = false;
   }

   public final void init(Ball[] balls, GameBoard board) {
      this.balls = balls;
      this.board = board;
      // Bullets stop at the top of the board.
      bullets[0].minY = board.topMargin;
      bullets[1].minY = board.topMargin;
   }

   public final void movePaddle(boolean right) {
      // Moves 4 pixels a call. resize with the current size clamps the result to the board.
      paddleX += right ? 4 : -4;
      resize(size);
   }

   /**
    * Sets the paddle size (0..2) and keeps the paddle inside the board.
    */
   private void resize(int size) {
      this.size = size;
      paddleWidth = paddleFrames[size].width;
      int half = paddleWidth >> 1;
      // Keeps the whole paddle inside the board. With leftMargin 8, boardWidth 160 and width 32,
      // the centre stays in 24..152.
      paddleX = Math.max(board.leftMargin + half, Math.min(board.leftMargin + board.boardWidth - half, paddleX));
   }

   /**
    * A new round or life: a plain paddle in the middle with ball 0 on it.
    */
   public final void resetPaddle() {
      // A new life starts centred at the middle size 1, with power, bomb, bullets and capsule all
      // cleared.
      paddleX = board.leftMargin + (board.boardWidth >> 1);
      resize(1);
      switchMode();
      ballsLeft = 1;
      bomb.setActive(false);
      bullets[0].setActive(false);
      bullets[1].setActive(false);
      bonus.state = 0;
      // Ball 0 is placed just above the paddle's top.
      balls[0].start(paddleX + balls[0].halfSize, paddleY - 1);
   }

   /**
    * Called every frame UP or FIRE is held: with bullets, a new pair leaves once both are gone.
    */
   public final void fire() {
      // Holding the key does not stream bullets: a new pair waits until both earlier bullets are
      // inactive.
      if (mode == 7 && !bullets[0].active && !bullets[1].active) {
         for (int i = 0; i < 2; i++) {
            // Bullets leave 2 pixels inside each paddle end. For a 32-wide paddle that is 14
            // pixels either side of the centre.
            int side = (paddleWidth >> 1) - 2;
            bullets[i].setPosition(paddleX + (i == 0 ? -side : side), paddleY - bullets[i].halfSize);
            bullets[i].setActive(true);
         }
      }
   }

   /**
    * Moves the capsule and applies the one caught; an extra life is the only way lives rise.
    */
   public final int adjustLives(int lives, int poolSize) {
      // Tests the capsule against the paddle's top edge from its left end; the value matched below
      // is the type of the capsule caught.
      switch (bonus.checkHit(paddleX - (paddleWidth >> 1), paddleY, paddleWidth)) {
         case 1:
         case 10:
            for (int i = 0; i < poolSize; i++) {
               balls[i].nextState();
            }
            break;
         case 2:
         case 11:
            for (int i = 0; i < poolSize; i++) {
               balls[i].previousState();
            }
            break;
         case 3:
            for (int i = 0; i < poolSize; i++) {
               balls[i].selectFrames();
            }
            break;
         case 4:
         case 12:
            // Types 4 and 12 widen and 6 narrows, always within sizes 0..2.
            resize(Math.min(2, size + 1));
            break;
         case 6:
            resize(Math.max(0, size - 1));
            break;
         case 5:
            mode = 5;
            sticky = true;
            break;
         case 7:
            mode = 7;
            // Bullets and catch rule each other out.
            sticky = false;
            break;
         case 8:
            // Two spare balls of the pool leave from ball 0, one to each side.
            for (int i = 0, n = 0; i < poolSize && n < 2; i++) {
               // Only invisible balls count as spare. With fewer than two spares, fewer leave, and
               // ballsLeft rises once per ball sent.
               if (!balls[i].visible) {
                  balls[i].setPosition(balls[0].centerX, balls[0].posY);
                  balls[i].velocityX = balls[0].velocityX + (n == 0 ? 4 : -4);
                  balls[i].velocityY = balls[0].velocityY;
                  balls[i].speed = balls[0].speed;
                  balls[i].setActive(true);
                  ballsLeft++;
                  n++;
               }
            }
            break;
         case 9:
            // The caller must store the returned count; lives are not kept here.
            return lives + 1;
      }
      return lives;
   }

   /**
    * Every play frame: bullets rise and break bricks, the bomb falls onto the paddle line.
    */
   public final void tick() {
      for (int i = 0; i < 2; i++) {
         Ball bullet = bullets[i];
         if (bullet.active) {
            bullet.updateVertical();
            int row = board.yToRow(bullet.posY);
            // updateVertical can deactivate the bullet at minY, so active is checked again. Rows
            // past the grid are skipped.
            if (bullet.active && row < GameBoard.rows) {
               Cell cell = board.cells[row][board.xToColumn(bullet.centerX)];
               if (cell.kind > 0) {
                  // The bullet hits as state 0, taking one hit off, and is spent on the first
                  // solid brick.
                  cell.onHit(bullet);
                  bullet.setActive(false);
               }
            }
         }
      }
      if (bomb.active && bomb.updateCollide(paddleY, paddleX - (paddleWidth >> 1), paddleX + (paddleWidth >> 1))) {
         // The bomb costs the life, whatever balls are in play.
         ballsLeft = 1;
         game.loseLife();
      }
   }

   public final void drawPaddle() {
      paddleFrames[size].draw(paddleX - (paddleWidth >> 1), paddleY);
      bonus.paint();
      bullets[0].draw();
      bullets[1].draw();
      bomb.draw();
   }

   /**
    * Drops every reference. The object is unusable afterwards.
    */
   public final void release() {
      bomb.release();
      bullets[0].release();
      bullets[1].release();
      bonus.release();
      bomb = null;
      bullets = null;
      bonus = null;
      balls = null;
      board = null;
      game = null;
      paddleFrames = null;
   }
}
