/*
 * Moves a fruit sprite through a tile maze in random directions, speed pixels per update, and
 * draws it animated. update drives it: when the sprite has left the cell of its last choice, has
 * been stopped, or has no heading, it rounds its position to a cell and picks a random open
 * neighbour from PacmanGame.maze. moveAround then takes the step with collision sliding, and
 * selectSprite stores that step as heading and picks a frame. position and bounds must change
 * together through setPosition, because collisions are tested on bounds.
 */
package unnamed;

import java.util.Random;

public final class Chaser
{
   public Rect bounds;
   public Point position;
   public Point projectedPos;
   public Point savedPosition;
   public Point delta;
   public Point heading;
   public Point nextStep;
   public Frame sprite;
   /**
    * Cell of the last direction choice; it is (-1,-1) until the first choice, which turns off the
    * distance and portal tests in update.
    */
   public GridPos currentCell;
   /**
    * Set to 0 when every try in moveAround was blocked, which forces a new choice on the next
    * update.
    */
   public int moving;
   public int frameCounter;
   public int animFrame;
   /**
    * 1..7 picks the fruit animation; 0 hides the sprite in draw.
    */
   public int kind;
   public int speed;
   public Random random;
   
   /**
    * Starts with no heading, so the first update always chooses a direction.
    */
   public Chaser() {
      this.random = new Random();
      this.frameCounter = 0;
      this.nextStep = new Point();
      this.projectedPos = new Point();
      this.savedPosition = new Point();
      this.delta = new Point();
      this.bounds = new Rect(0, 0, 0, 0);
      this.position = new Point(PacmanGame.tileWidth * 10, PacmanGame.tileHeight * 10);
      this.heading = new Point(0, 0);
      this.sprite = null;
      this.currentCell = new GridPos(-1, -1);
      this.moving = 0;
      this.kind = 0;
      this.speed = 1;
      this.animFrame = 0;
   }
   
   public final void dispose() {
      this.bounds = null;
      this.position = null;
      this.heading = null;
      this.sprite = null;
      this.currentCell = null;
   }
   
   /**
    * position is the top-left of a tile-sized box, so adding half a tile centres the sprite; e.g.
    * 8-pixel tiles, origin (0,0) and position (16,24) give a centre of (20,28).
    */
   public final void draw(final int screenX, final int screenY) {
      if (this.kind != 0) {
         final int x = screenX + PacmanGame.tileWidth / 2;
         final int y = screenY + PacmanGame.tileHeight / 2;
         Draw.drawSpriteCentered(this.sprite, x + this.position.x, y + this.position.y);
      }
   }
   
   /**
    * The stored heading is the fallback moveAround uses when the next update's step is blocked.
    */
   private void selectSprite(final Point point) {
      this.heading.set(point.x, point.y);
      Animation animation = null;
      if (this.kind == 1) {
         animation = PacmanGame.cherryFrames;
      } else if (this.kind == 2) {
         animation = PacmanGame.vineFrames;
      } else if (this.kind == 3) {
         animation = PacmanGame.orangeFrames;
      } else if (this.kind == 4) {
         animation = PacmanGame.plumFrames;
      } else if (this.kind == 5) {
         animation = PacmanGame.appleFrames;
      } else if (this.kind == 6) {
         animation = PacmanGame.pearFrames;
      } else if (this.kind == 7) {
         animation = PacmanGame.strawberryFrames;
      }
      // Advances one animation frame every two updates. kind must be 1..7 here or animation
      // stays null.
      this.sprite = animation.frames[this.frameCounter / 2 % animation.frames.length];
   }
   
   /**
    * On a hit it tries a one-pixel nudge across the motion, e.g. at (40,20) moving (1,0) it tests
    * (41,19) then (41,21), so the sprite slides round corners.
    */
   private void moveAround(final Point projected, final Point point, final Point saved) {
      this.moving = 1;
      projected.x = this.position.x + this.speed * point.x;
      projected.y = this.position.y + this.speed * point.y;
      saved.set(this.position.x, this.position.y);
      this.setPosition(projected.x, projected.y);
      if (PacmanGame.maze.collidesWith(this.bounds, true)) {
         if (point.x != 0) {
            for (int i = -1; i < 2; ++i) {
               if (i != 0) {
                  this.setPosition(projected.x, projected.y + i);
                  if (!PacmanGame.maze.collidesWith(this.bounds, true)) {
                     return;
                  }
               }
            }
         } else {
            for (int i = -1; i < 2; ++i) {
               if (i != 0) {
                  this.setPosition(projected.x + i, projected.y);
                  if (!PacmanGame.maze.collidesWith(this.bounds, true)) {
                     return;
                  }
               }
            }
         }
         // All nudges failed: stand still, then retry once along the old heading; that retry
         // passes heading itself, so it never recurses further.
         this.moving = 0;
         this.setPosition(saved.x, saved.y);
         if (point.x != this.heading.x || point.y != this.heading.y) {
            this.moveAround(projected, this.heading, saved);
         }
      }
   }
   
   /**
    * selectSprite must follow moveAround, because it overwrites the heading that moveAround falls
    * back to.
    */
   public final void update() {
      ++this.frameCounter;
      if (this.animFrame == 10) {
         this.animFrame = 0;
      } else {
         ++this.animFrame;
      }
      this.nextStep.set(this.heading.x, this.heading.y);
      boolean shouldChooseNewDirection = false;
      this.delta.set(this.currentCell.col * PacmanGame.tileWidth, this.currentCell.row * PacmanGame.tileHeight);
      this.delta.x -= this.position.x;
      this.delta.y -= this.position.y;
      // Being a tile less one pixel from the decision cell means a new cell was entered; with
      // 8-pixel tiles a 7-pixel gap triggers a choice.
      if (this.currentCell.col != -1 && this.currentCell.row != -1 && (Math.abs(this.delta.x) >= PacmanGame.tileWidth - 1 || Math.abs(this.delta.y) >= PacmanGame.tileHeight - 1)) {
         shouldChooseNewDirection = true;
      }
      if (shouldChooseNewDirection || this.moving == 0 || (this.nextStep.x == 0 && this.nextStep.y == 0)) {
         // Rounds to the nearest cell, e.g. with 8-pixel tiles x = 21 gives (21+4)/8 = 3.
         final GridPos targetCell = new GridPos((this.position.x + PacmanGame.tileWidth / 2) / PacmanGame.tileWidth, (this.position.y + PacmanGame.tileHeight / 2) / PacmanGame.tileHeight);
         // If the cell it rounded into is a portal (kind 1), it goes back against its heading to
         // the partner portal of the pair and snaps there. This loops forever if no partner lies
         // behind it.
         if (this.currentCell.col != -1 && this.currentCell.row != -1 && (targetCell.col != this.currentCell.col || targetCell.row != this.currentCell.row) && PacmanGame.maze.cellAt(targetCell).kind == 1) {
            do {
               targetCell.set(targetCell.col - this.heading.x, targetCell.row - this.heading.y);
            } while (PacmanGame.maze.cellAt(targetCell).kind != 1);
            this.setPosition(targetCell.col * PacmanGame.tileWidth, targetCell.row * PacmanGame.tileHeight);
         }
         // A neighbour is open when its index is 1, but kind 2 closes it whatever the index.
         final Effect effectLeft = PacmanGame.maze.cellAt(targetCell.col - 1, targetCell.row + 0);
         final Effect effectRight = PacmanGame.maze.cellAt(targetCell.col + 1, targetCell.row + 0);
         final Effect effectAbove = PacmanGame.maze.cellAt(targetCell.col + 0, targetCell.row - 1);
         final Effect effectBelow = PacmanGame.maze.cellAt(targetCell.col + 0, targetCell.row + 1);
         boolean canGoLeft = effectLeft.index == 1;
         boolean canGoRight = effectRight.index == 1;
         boolean canGoUp = effectAbove.index == 1;
         boolean canGoDown = effectBelow.index == 1;
         // A neighbour that is this same object is the way back.
         final Effect currentEffect = PacmanGame.maze.cellOrBorderAt(this.currentCell);
         if (effectLeft.kind == 2) canGoLeft = false;
         if (effectRight.kind == 2) canGoRight = false;
         if (effectAbove.kind == 2) canGoUp = false;
         if (effectBelow.kind == 2) canGoDown = false;
         // For example, a corridor cell with two open neighbours counts 2, so the way back is
         // refused there.
         int pathCount = 0;
         if (canGoLeft) pathCount++;
         if (canGoRight) pathCount++;
         if (canGoUp) pathCount++;
         if (canGoDown) pathCount++;
         // If no direction is accepted, nextStep stays (0,0) and the zero heading forces another
         // choice on the next update.
         this.nextStep.set(0, 0);
         boolean needLeft = true;
         boolean needRight = true;
         boolean needUp = true;
         boolean needDown = true;
         // try random directions until one is taken or all four were tried;
         // going back to the previous cell is allowed only at a dead end
         while (this.nextStep.x == 0 && this.nextStep.y == 0 && (needLeft || needRight || needUp || needDown)) {
            switch (Math.abs(this.random.nextInt()) % 4) {
               case 0:
                  if (canGoLeft && (effectLeft != currentEffect || pathCount < 2)) {
                     this.nextStep.set(-1, 0);
                  }
                  needLeft = false;
                  break;
               case 1:
                  if (canGoRight && (effectRight != currentEffect || pathCount < 2)) {
                     this.nextStep.set(1, 0);
                  }
                  needRight = false;
                  break;
               case 2:
                  if (canGoUp && (effectAbove != currentEffect || pathCount < 2)) {
                     this.nextStep.set(0, -1);
                  }
                  needUp = false;
                  break;
               case 3:
                  if (canGoDown && (effectBelow != currentEffect || pathCount < 2)) {
                     this.nextStep.set(0, 1);
                  }
                  needDown = false;
                  break;
            }
         }
         // The distance test of later updates counts from this cell.
         this.currentCell = targetCell;
      }
      this.moveAround(this.projectedPos, this.nextStep, this.savedPosition);
      this.selectSprite(this.nextStep);
   }
   
   /**
    * bounds spans one tile from the new top-left, so the maze collision test covers the whole
    * tile.
    */
   public final void setPosition(final int x, final int y) {
      this.position.set(x, y);
      this.bounds.set(this.position.x, this.position.y, this.position.x + PacmanGame.tileWidth, this.position.y + PacmanGame.tileHeight);
   }
}
