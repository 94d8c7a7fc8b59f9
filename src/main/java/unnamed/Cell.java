package unnamed;

import javax.microedition.lcdui.Graphics;

// One brick of the board: its kind, the hits it has left, its capsule and its effects.
public final class Cell {
   /**
    * Above 0 solid, 0 empty. Kind 3 goes through -101 (disappearing) and -102 (appearing) and back
    * to 3; a broken brick stays at -104 while its detonation plays.
    */
   public int kind;
   public int hits;
   /**
    * The capsule type (1..12) a broken brick lets fall, 0 for none.
    */
   public int variant;
   private GameBoard board;
   private int x;
   private int y;
   private int timer;
   private int flash;
   private int effectFrames;
   private Animation effect = new Animation();

   public Cell(GameBoard board, int x, int y, int col, int row) {
      this.board = board;
      this.x = x;
      this.y = y;
   }

   public final void set(int kind, int hits) {
      this.kind = kind;
      this.hits = hits;
   }

   /**
    * Runs while SpriteSheet.graphics is the board's front buffer, so the brick is drawn there.
    */
   public final void init() {
      variant = 0;
      timer = 0;
      flash = 0;
      effectFrames = 0;
      if (kind > 0) {
         frame().draw(x, y);
      }
   }

   /**
    * The frame for the hits left: kinds 1, 2 and 9 show their damage.
    */
   private Frame frame() {
      // Each array is indexed by hits taken, so hits must stay within the kind's range.
      switch (kind) {
         case 1:
            // Kind 1 starts at 2 hits: 2 gives index 0, 1 gives index 1.
            return board.brick1Frames[2 - hits];
         case 2:
            // Kind 2 starts at 3 hits: 3, 2, 1 give 0, 1, 2.
            return board.brick2Frames[3 - hits];
         case 9:
            // Kind 9 at 5 hits shows the plain sprite; 4 down to 1 give brick9Frames[0..3].
            return hits == 5 ? board.sprites[9] : board.brick9Frames[4 - hits];
      }
      return board.sprites[kind];
   }

   /**
    * Called per frame while painting: the hit flash, the running effect and kind 3's cycle.
    */
   public final void update() {
      if (flash > 0) {
         flash--;
         board.sprites[0].draw(x, y);
      }
      if (effectFrames > 0) {
         effectFrames--;
         effect.draw(x, y);
      } else if (kind == -104) {
         kind = 0;
      }
      if (kind == 3 || kind == -101 || kind == -102) {
         timer++;
         // The timer is not reset at -101, so the brick shows for 75 updates, stays gone until
         // 100, then reappears once effect 1 ends.
         if (kind == 3 && timer > 75) {
            clear();
            kind = -101;
            play(0);
         } else if (kind == -101 && timer > 100) {
            kind = -102;
            play(1);
         } else if (kind == -102 && effectFrames == 0) {
            kind = 3;
            hits = 1;
            timer = 0;
            redraw();
         }
      }
   }

   /**
    * A ball passes where its hit breaks the brick (see ArkanoidGame.placeBall), so the damage
    * follows its state the same way: states 0, 1 and 3 take one hit off, 2 up to three, 4 and 5
    * all; kind 5 takes damage only from state 5.
    */
   public final void onHit(Ball ball) {
      // A hit below state 5 plays effect 2 and leaves kind and hits untouched.
      if (kind == 5 && ball.state < 5) {
         play(2);
         return;
      }
      // The damage is capped at the hits left. A state 2 ball on a 2-hit brick takes 2; on a 5-hit
      // kind 9 it takes 3, leaving 2.
      int damage = ball.state == 2 ? 3 : ball.state > 3 ? hits : 1;
      if (damage > hits) {
         damage = hits;
      }
      hits -= damage;
      // Kinds 3 and 5 stay out of the round's count, so the round ends without them.
      if (kind != 3 && kind != 5) {
         board.hitsLeft -= damage;
      }
      // Points equal the damage dealt, so kinds 3 and 5 still score.
      board.score += damage;
      if (hits > 0) {
         flash = 2;
         redraw();
         return;
      }
      clear();
      kind = -104;
      play(3);
      // A capsule falls only when none is in flight; otherwise this brick's capsule is lost.
      if (variant > 0 && board.game.bonus.state == 0) {
         board.game.bonus.fire(variant, x, y);
      }
   }

   private void play(int index) {
      effect.frames = board.effects[index].frames;
      effect.restart();
      // Counting down one per update plays the effect exactly once.
      effectFrames = effect.frames.length;
   }

   /**
    * Copies the background back over the brick in the front buffer.
    */
   private void clear() {
      Graphics g = board.frontGraphics;
      g.setClip(x, y, board.cellWidth, board.cellHeight);
      g.drawImage(board.backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      // Resets the clip so later drawing is not confined to this cell.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   private void redraw() {
      clear();
      // Frame.draw paints on SpriteSheet.graphics, so it points at the front buffer for this one
      // draw and is restored after.
      Graphics previous = SpriteSheet.graphics;
      SpriteSheet.graphics = board.frontGraphics;
      frame().draw(x, y);
      SpriteSheet.graphics = previous;
   }

   public final void release() {
      board = null;
      effect = null;
   }
}
