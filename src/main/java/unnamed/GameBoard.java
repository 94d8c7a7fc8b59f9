/*
 * Builds and holds an 11 by 21 brick grid: the constructor loads brick, wall and effect frames,
 * fits cell size and margins to the screen, lays out the Cell objects and allocates two
 * screen-sized offscreen images. loadRound paints the tiled background and side walls into the
 * back image and copies it into the front image. It then fills each cell from a round text file
 * while SpriteSheet.graphics points at the front image. tickCells updates non-empty cells each
 * frame, the coordinate helpers convert between pixels, grid indices and sixteenth-pixel
 * positions, and release drops everything.
 */
package unnamed;

import gamelib.GameLib;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{
   public int cellWidth;
   public int boardWidth;
   public int leftMargin;
   public int cellHeight;
   public int boardHeight;
   public int topMargin;
   public int score;
   /**
    * Sum of hits over every loaded cell whose kind is not 3 or 5; those two kinds are left out of
    * the total.
    */
   public int hitsLeft;
   public static int columns;
   public static int rows;
   public static int spacingY;
   public static int spacingX;
   public Cell[][] cells;
   private int currentRound;
   public GameState game;
   public Image frontImage;
   public Graphics frontGraphics;
   public Image backImage;
   public Graphics backGraphics;
   /**
    * A character's position in this string selects the cell setup in loadRound; any other
    * character leaves the cell empty.
    */
   private static String symbols;
   public Frame[] sprites;
   public Animation[] effects;
   private Frame[] topTiles;
   private Frame[] topTilesMr;
   private Frame pressedSprite;
   public Frame[] brick1Frames;
   public Frame[] brick2Frames;
   public Frame[] brick9Frames;
   static {
      GameBoard.columns = 11;
      GameBoard.rows = 21;
      GameBoard.spacingX = 0;
      GameBoard.spacingY = 0;
      GameBoard.symbols = "abcdefghij";
   }
   
   /**
    * The board is linked into state first; state.hudHeight may be lowered later here, and
    * arkanoid.balls[0] must already exist because its size is read.
    */
   public GameBoard(final ArkanoidGame arkanoid, final GameState state) throws IOException {
      this.hitsLeft = 0;
      this.score = 0;
      this.cellWidth = 15;
      this.cellHeight = 9;
      this.leftMargin = 6;
      this.topMargin = 7;
      this.currentRound = 0;
      this.topTiles = new Frame[4];
      this.topTilesMr = new Frame[4];
      this.sprites = new Frame[10];
      this.brick1Frames = new Frame[2];
      this.brick2Frames = new Frame[3];
      this.brick9Frames = new Frame[4];
      this.effects = new Animation[4];
      System.gc();
      (this.game = state).board = this;
      this.sprites[0] = SpriteSheet.getFrame("b_flash.png");
      this.sprites[3] = SpriteSheet.getFrame("b3_0.png");
      for (int i = 4; i < 8; ++i) {
         this.sprites[i] = SpriteSheet.getFrame("b" + i + ".png");
      }
      this.sprites[8] = SpriteSheet.getFrame("b8_0.png");
      this.sprites[9] = SpriteSheet.getFrame("b9_0.png");
      for (int i = 0; i < 2; ++i) {
         this.brick1Frames[i] = SpriteSheet.getFrame("b1" + "_" + i + ".png");
      }
      for (int i = 0; i < 3; ++i) {
         this.brick2Frames[i] = SpriteSheet.getFrame("b2" + "_" + i + ".png");
      }
      for (int i = 0; i < 4; ++i) {
         this.brick9Frames[i] = SpriteSheet.getFrame("b9" + "_p" + i + ".png");
      }
      // Cells start one pixel wider than the flash frame and shrink a pixel at a time until the
      // board plus both margins fits with 2 pixels of slack; e.g. a 20-pixel frame on a 176-pixel
      // screen starts at 21 (231+12 > 178) and ends at 15 with boardWidth 165.
      this.cellWidth = this.sprites[0].width + 1;
      this.boardWidth = (this.cellWidth + GameBoard.spacingX) * GameBoard.columns;
      while (this.boardWidth + (this.leftMargin << 1) > GameCanvas.screenWidth + 2) {
         --this.cellWidth;
         this.boardWidth -= GameBoard.columns;
      }
      // Centres the board, e.g. (176-165)>>1 = 5.
      this.leftMargin = GameCanvas.screenWidth - this.boardWidth >> 1;
      this.cellHeight = this.sprites[0].height + 1;
      this.boardHeight = (this.cellHeight + GameBoard.spacingY) * GameBoard.rows;
      // Height shrinks by at most one pixel per cell, unlike the width loop.
      if (this.boardHeight + this.topMargin + state.hudHeight > GameCanvas.screenHeight + 2) {
         --this.cellHeight;
         this.boardHeight -= GameBoard.rows;
      }
      // If board, HUD, footer and one ball diameter still overflow, the top margin is squeezed
      // into -2..7 and the HUD height takes what is left, capped at 12.
      if (this.boardHeight + this.topMargin + state.hudHeight + state.footerHeight + (arkanoid.balls[0].halfSize << 1) > GameCanvas.screenHeight) {
         this.topMargin = Math.max(-2, Math.min(7, GameCanvas.screenHeight - this.boardHeight - state.hudHeight - state.footerHeight - (arkanoid.balls[0].halfSize << 1)));
         state.hudHeight = Math.min(12, GameCanvas.screenHeight - this.boardHeight - this.topMargin - state.footerHeight - (arkanoid.balls[0].halfSize << 1));
      }
      // Cells are indexed [row][column], and each receives its own pixel origin and grid indices.
      this.cells = new Cell[GameBoard.rows][GameBoard.columns];
      int top = this.topMargin;
      for (int i = 0; i < GameBoard.rows; ++i) {
         int left = this.leftMargin;
         for (int j = 0; j < GameBoard.columns; ++j) {
            this.cells[i][j] = new Cell(this, left, top, j, i);
            left += this.cellWidth + GameBoard.spacingX;
         }
         top += this.cellHeight + GameBoard.spacingY;
      }
      this.boardWidth = (this.cellWidth + GameBoard.spacingX) * GameBoard.columns;
      this.boardHeight = (this.cellHeight + GameBoard.spacingY) * GameBoard.rows;
      for (int k = 0; k < 4; ++k) {
         this.topTiles[k] = SpriteSheet.getFrame("t" + (k + 1) + "_L.png");
         this.topTilesMr[k] = SpriteSheet.getFrame("t" + (k + 1) + "_L.png" + "_mr");
      }
      this.pressedSprite = SpriteSheet.getFrame("t1_L.png_dn");
      this.effects[0] = ArkanoidGame.loadSprite("b3dis");
      this.effects[1] = ArkanoidGame.loadSprite("b3app");
      this.effects[2] = ArkanoidGame.loadSprite("iskra");
      this.effects[3] = ArkanoidGame.loadSprite("detonation");
      System.gc();
      // The back image holds the static background; the front image holds that background plus
      // what the cells draw.
      this.backImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.backGraphics = this.backImage.getGraphics();
      this.frontImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.frontGraphics = this.frontImage.getGraphics();
   }
   
   /**
    * The tile set cycles every four rounds, e.g. round 5 uses tile2.png; the side walls repeat the
    * first three wall frames, with the left wall ending at leftMargin and the right wall starting
    * at the board's right edge.
    */
   private void drawBackground() {
      SpriteSheet.graphics = this.backGraphics;
      final int t = this.currentRound % 4 + 1;
      final Frame tile = SpriteSheet.getFrame("tile" + t + ".png");
      for (int y = 0; y < GameCanvas.screenHeight; y += tile.height) {
         for (int x = 0; x < GameCanvas.screenWidth; x += tile.width) {
            tile.draw(x, y);
         }
      }
      int y = 0;
      final int leftWallX = this.leftMargin - this.topTiles[3].width;
      final int rightWallX = this.leftMargin + this.boardWidth;
      // i runs to total inclusive, so a partly visible last wall tile still covers the bottom.
      for (int total = GameCanvas.screenHeight / this.topTiles[0].height, i = 0; i <= total; ++i) {
         this.topTiles[i % 3].draw(leftWallX, y);
         this.topTiles[i % 3].draw(rightWallX, y);
         y += this.topTiles[0].height;
      }
   }
   
   /**
    * Each cell releases its own resources before it is dropped; a second call finds cells null and
    * skips them.
    */
   public final void release() {
      if (this.cells != null) {
         for (int i = 0; i < this.cells.length; ++i) {
            for (int j = 0; j < this.cells[i].length; ++j) {
               this.cells[i][j].release();
               this.cells[i][j] = null;
            }
            this.cells[i] = null;
         }
      }
      this.cells = null;
      this.backImage = null;
      this.frontImage = null;
      this.backGraphics = null;
      this.frontGraphics = null;
      if (this.topTiles != null && this.topTilesMr != null) {
         for (int i = 0; i < 4; ++i) {
            this.topTiles[i] = null;
            this.topTilesMr[i] = null;
         }
      }
      this.pressedSprite = null;
      if (this.sprites != null) {
         for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
         }
      }
      if (this.brick1Frames != null) {
         for (int i = 0; i < this.brick1Frames.length; ++i) {
            this.brick1Frames[i] = null;
         }
      }
      if (this.brick2Frames != null) {
         for (int i = 0; i < this.brick2Frames.length; ++i) {
            this.brick2Frames[i] = null;
         }
      }
      if (this.brick9Frames != null) {
         for (int i = 0; i < this.brick9Frames.length; ++i) {
            this.brick9Frames[i] = null;
         }
      }
      if (this.effects != null) {
         for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] != null && this.effects[i].frames != null) {
               for (int j = 0; j < this.effects[i].frames.length; ++j) {
                  this.effects[i].frames[j] = null;
               }
            }
            this.effects[i] = null;
         }
      }
      this.game = null;
   }
   
   /**
    * Cells of kind 0 are empty slots and are skipped.
    */
   public final void tickCells() {
      for (int i = 0; i < GameBoard.rows; ++i) {
         final Cell[] rowCells = this.cells[i];
         for (int j = 0; j < GameBoard.columns; ++j) {
            Cell grid;
            if ((grid = rowCells[j]).kind != 0) {
               grid.update();
            }
         }
      }
   }
   
   /**
    * A row's bottom edge is the next row's top, in sixteenths of a pixel like rowToY.
    */
   public final int rowEndY(final int row) {
      return this.rowToY(row + 1);
   }
   
   /**
    * Takes a plain pixel x; e.g. margin 6, cell 15 and x = 40 give (40-6)/15 = 2. Division
    * truncates toward zero, so x less than one cell left of the margin still yields 0.
    */
   public final int xToColumn(final int x) {
      return (x - this.leftMargin) / (this.cellWidth + GameBoard.spacingX);
   }
   
   public final int columnToX(final int col) {
      // The shift applies to the whole sum, giving sixteenths of a pixel; e.g. margin 6, cell 15
      // and col 2 give (6+30)<<4 = 576.
      return this.leftMargin + (this.cellWidth + GameBoard.spacingX) * col << 4;
   }
   
   public final int columnEndX(final int col) {
      return this.columnToX(col + 1);
   }
   
   public final int yToRow(final int y) {
      return (y - this.topMargin) / (this.cellHeight + GameBoard.spacingY);
   }
   
   public final int rowToY(final int row) {
      return this.topMargin + (this.cellHeight + GameBoard.spacingY) * row << 4;
   }
   
   /**
    * Order matters: the background is drawn into the back image and copied to the front, and cell
    * init runs while drawing targets the front image. Screen graphics are restored before
    * returning.
    */
   public final void loadRound(final int round) throws IOException {
      this.currentRound = round;
      this.drawBackground();
      this.hitsLeft = 0;
      SpriteSheet.graphics = this.frontGraphics;
      SpriteSheet.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      SpriteSheet.graphics.drawImage(this.backImage, 0, 0, 0);
      // Two-digit file name, e.g. round 7 reads round07.txt and round 12 reads round12.txt.
      final DataInputStream dataInputStream = new DataInputStream(GameLib.openResource("/ark/data/round" + ((round < 10) ? "0" : "") + round + ".txt"));
      for (int i = 0; i < GameBoard.rows; ++i) {
         final String line = readLine(dataInputStream);
         // Each line needs at least columns characters, one per column.
         for (int j = 0; j < GameBoard.columns; ++j) {
            // The symbol index picks the pair passed to set; indexes 0 and 8 give the same pair.
            switch (GameBoard.symbols.indexOf(line.substring(j, j + 1))) {
               case -1: {
                  this.cells[i][j].set(0, 0);
                  break;
               }
               case 0: {
                  this.cells[i][j].set(1, 2);
                  break;
               }
               case 1: {
                  this.cells[i][j].set(2, 3);
                  break;
               }
               case 2: {
                  this.cells[i][j].set(3, 1);
                  break;
               }
               case 3: {
                  this.cells[i][j].set(4, 1);
                  break;
               }
               case 4: {
                  this.cells[i][j].set(5, 1);
                  break;
               }
               case 5: {
                  this.cells[i][j].set(6, 1);
                  break;
               }
               case 6: {
                  this.cells[i][j].set(7, 1);
                  break;
               }
               case 7: {
                  this.cells[i][j].set(8, 1);
                  break;
               }
               case 8: {
                  this.cells[i][j].set(1, 2);
                  break;
               }
               case 9: {
                  this.cells[i][j].set(9, 5);
                  break;
               }
            }
            if (this.cells[i][j].kind != 3 && this.cells[i][j].kind != 5) {
               this.hitsLeft += this.cells[i][j].hits;
            }
            this.cells[i][j].init();
         }
      }
      dataInputStream.close();
      SpriteSheet.graphics = GameCanvas.screenGraphics;
      for (int i = 0; i < GameBoard.rows; ++i) {
         for (int j = 0; j < GameBoard.columns; ++j) {
            // Cells other than empty ones and kinds 3 and 5 take a random variant when the draw is
            // below 13; other draws leave variant as it was.
            if (this.cells[i][j].kind != 0 && this.cells[i][j].kind != 3 && this.cells[i][j].kind != 5) {
               final int randomRange;
               if ((randomRange = ArkanoidGame.randomRange(1, 36)) < 13) {
                  this.cells[i][j].variant = randomRange;
               }
            }
         }
      }
      Thread.yield();
   }
   
   /**
    * Reads bytes up to a carriage return and casts each byte straight to a char; an empty line
    * gives null, and the end of data makes readByte throw.
    */
   private static String readLine(final DataInputStream data) throws IOException {
      final StringBuffer stringBuffer = new StringBuffer();
      int x;
      while ((x = data.readByte()) != 13) {
         stringBuffer.append((char)x);
      }
      // skip the line feed following the carriage return
      data.readByte();
      if (stringBuffer.length() > 0) {
         return stringBuffer.toString();
      }
      return null;
   }
}
