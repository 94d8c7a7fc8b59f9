/*
 * Holds one level as a grid of cells with a one-cell border, loads its layout from a character
 * resource, picks a wall image for each wall cell from its neighbours, and caches the whole map in
 * a single offscreen image. The calls must run in order: loadAssets fills the shared wall frames,
 * then the constructor, loadLevel, rebuildImage, and draw on each frame. draw re-renders the cells
 * only when rebuildImage has set the static dirty flag, or when a forced redraw finds
 * Effect.enabled set. The map image, tile frames, item animations and ghost start points are
 * static, so every map shares them, and release and releaseStatics clear them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of map cells with a one-cell border around the level, rendered into a
 * cached offscreen image.
 */
public final class TileMap {
	/**
	 * Grid size in cells and cell size in pixels.
	 */
	public int rows, columns, cellWidth, cellHeight;
	/**
	 * The map cells, row by row, including a one-cell border around the level,
	 * so there are (rows + 2) * (columns + 2) of them.
	 */
	public Effect[] cells;
	/**
	 * Wall images, indexed by neighbour pattern and then by theme. They are
	 * static so that they are shared by every map.
	 */
	public static Frame[][] tileImages;
	/**
	 * Set by rebuildImage so that the next unforced draw() renders every cell into mapImage again;
	 * draw() clears it before rendering.
	 */
	public static boolean dirty = false;
	/**
	 * Offscreen image holding the rendered map.
	 */
	public static Image mapImage;
	/**
	 * Pixel position of the 'p' cell from loadLevel, measured from the top-left of the map with
	 * the border included; null until a 'p' is read.
	 */
	public Point playerStart;
	/**
	 * Pixel start points set by loadLevel: 'r' sets red and orange, 'g' sets green and yellow.
	 * They are static, so loading a second map replaces them for every map.
	 */
	public static Point redStart, greenStart, orangeStart,
			yellowStart;
	/**
	 * Built by loadAssets from ';'-separated lists in the animation config; releaseStatics empties
	 * their frames but keeps the objects.
	 */
	public static Animation littleMoneyItems, bigMoneyItems, portalItems;
	/**
	 * Number of '.' and 'o' characters read by the last loadLevel, counted even in the modes where
	 * those cells get no item.
	 */
	public int pelletCount;

	/**
	 * Allocates one fresh Effect for every cell, border included; cell indices and images stay at
	 * Effect's defaults until loadLevel and rebuildImage run.
	 */
	public TileMap(int columns, int rows, int width, int height) {
		this.columns = columns;
		this.rows = rows;
		this.cellWidth = width;
		this.cellHeight = height;
		// Example: 28 columns and 31 rows give 30 * 33 = 990 cells, with cell (column, row) at row
		// * (columns + 2) + column.
		final int newLength = (this.rows + 2) * (this.columns + 2);
		cells = new Effect[newLength];
		for (int i = 0; i < newLength; i++) {
			cells[i] = new Effect();
		}
		pelletCount = 0;
	}

	/**
	 * This also clears the static map image and the static ghost start points, which are
	 * shared by all maps, not just this one.
	 */
	public final void release() {
		// After this, draw() has no image to render into until rebuildImage creates a new one.
		mapImage = null;
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null) {
					cells[i].release();
				}
				cells[i] = null;
			}
			cells = null;
		}
		playerStart = null;
		redStart = null;
		greenStart = null;
		orangeStart = null;
		yellowStart = null;
	}

	/**
	 * Renders cell (column, row) into the offscreen image at (cellWidth * column, cellHeight *
	 * row), then copies the whole image to the screen with its top-left corner at x, y. With 8x8
	 * cells, column 3 of row 2 lands at (24, 16).
	 */
	public final void draw(final int x, final int y, final int theme,
			final boolean forceRedraw) {
		// A forced redraw renders only while Effect.enabled is set, then clears that flag, so
		// repeated forced calls cost nothing until some other code sets it again. The forced path
		// leaves dirty untouched.
		if (forceRedraw == true) {
			if (Effect.enabled == true) {
				// SpriteSheet.graphics is pointed at the offscreen image for the loop and restored
				// afterwards, so drawing after this call goes back to its previous target.
				final Graphics previousGraphics = SpriteSheet.graphics;
				SpriteSheet.graphics = mapImage.getGraphics();
				for (int row = 0; row < (rows + 2); row++) {
					for (int column = 0; column < (columns + 2); column++) {
						// forceRedraw is passed through to each cell, so the two paths ask
						// Effect.render for different behaviour.
						cells[(row * (columns + 2)) + column].render(0
								+ (cellWidth * column), 0 + (cellHeight * row),
								forceRedraw);
					}
				}

				SpriteSheet.graphics = previousGraphics;
				Effect.enabled = false;
			}
		} else {
			// Without a forced redraw, the cells are rendered only after rebuildImage (or other
			// code) has set dirty. The flag is cleared first, so each rebuild triggers one render.
			if (dirty == true) {
				dirty = false;
				final Graphics previousGraphics = SpriteSheet.graphics;
				SpriteSheet.graphics = mapImage.getGraphics();
				for (int row = 0; row < (rows + 2); row++) {
					for (int column = 0; column < (columns + 2); column++) {
						cells[(row * (columns + 2)) + column].render(0
								+ (cellWidth * column), 0 + (cellHeight * row),
								forceRedraw);
					}
				}
				SpriteSheet.graphics = previousGraphics;
			}
		}
		// The cached image is copied to the screen on every call, whether or not any cell was
		// rendered again.
		GameCanvas.screenGraphics.drawImage(mapImage, x, y, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Drops the wall frames and the frame arrays of the three item animations. loadAssets must run
	 * again before rebuildImage looks up tileImages.
	 */
	public static void releaseStatics() {
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				for (int j = 0; j < tileImages[i].length; j++) {
					tileImages[i][j] = null;
				}
			}
			tileImages = null;
		}
		// Only the frames are cleared, so each Animation object remains reachable with a null
		// frames array.
		if (littleMoneyItems != null) {
			if (littleMoneyItems.frames != null) {
				for (int i = 0; i < littleMoneyItems.frames.length; i++) {
					littleMoneyItems.frames[i] = null;
				}
				littleMoneyItems.frames = null;
			}
		}
		if (bigMoneyItems != null) {
			if (bigMoneyItems.frames != null) {
				for (int i = 0; i < bigMoneyItems.frames.length; i++) {
					bigMoneyItems.frames[i] = null;
				}
				bigMoneyItems.frames = null;
			}
		}
		if (portalItems != null) {
			if (portalItems.frames != null) {
				for (int i = 0; i < portalItems.frames.length; i++) {
					portalItems.frames[i] = null;
				}
				portalItems.frames = null;
			}
		}
	}

	/**
	 * Full height with the border rows, e.g. 31 rows of 8 pixels give 33 * 8 = 264.
	 */
	public final int getPixelHeight() {
		return cellHeight * (rows + 2);
	}

	/**
	 * Full width with the border columns, minus 14 pixels; e.g. 28 columns of 8 pixels give 30 * 8
	 * - 14 = 226.
	 */
	public final int getPixelWidth() {
		return (cellWidth * (columns + 2)) - 14;
	}

	/**
	 * @return pointer to a cell
	 */
	public final Effect cellAt(final GridPos position) {
		return cellAt(position.col, position.row);
	}

	/**
	 * Column and row count the border too, so the valid range is 0..columns+1 and 0..rows+1;
	 * anything outside returns null and callers must check for it.
	 */
	public final Effect cellAt(final int column, final int row) {
		if ((column >= 0) && (column < (columns + 2)) && (row >= 0)
				&& (row < (rows + 2))) {
			return cells[((columns + 2) * row) + column];
		} else {
			return null;
		}
	}

	/**
	 * @return pointer to a cell, border cells included, or null outside the
	 *         map
	 */
	public final Effect cellOrBorderAt(final GridPos position) {
		return cellOrBorderAt(position.col, position.row);
	}

	/**
	 * Accepts the same index range as cellAt; rebuildImage uses the null result to treat positions
	 * off the grid as walls.
	 */
	private Effect cellOrBorderAt(final int column, final int row) {
		if ((column >= 0) && (column <= (columns + 1)) && (row >= 0)
				&& (row <= (rows + 1))) {
			return cells[((columns + 2) * row) + column];
		} else {
			return null;
		}
	}

	/**
	 * Fills 42 wall-pattern slots for themes 0 to 3 from files named "1set_" to "4set_", then
	 * builds the item animations. Any exception is swallowed, so a failed load leaves the
	 * remaining entries null.
	 */
	public static void loadAssets() {
		try {
			// Five theme columns are allocated but only four are filled; rebuildImage reduces the
			// theme modulo 4, so it reads only the filled columns.
			tileImages = new Frame[42][5];
			for (int i = 0; i < 4; i++) {
				String theme = (i + 1) + "set_";
				tileImages[0][i] = SpriteSheet.getFrame(theme + "wall00.png");
				tileImages[1][i] = SpriteSheet.getFrame(theme + "wall01.png");
				tileImages[2][i] = SpriteSheet.getFrame(theme + "wall02.png");
				tileImages[3][i] = SpriteSheet.getFrame(theme + "wall03.png");
				tileImages[4][i] = SpriteSheet.getFrame(theme + "wall04.png");
				tileImages[5][i] = SpriteSheet.getFrame(theme + "wall05.png");
				tileImages[6][i] = SpriteSheet.getFrame(theme + "wall06.png");
				tileImages[7][i] = SpriteSheet.getFrame(theme + "wall07.png");
				tileImages[8][i] = SpriteSheet.getFrame(theme + "wall08.png");
				tileImages[9][i] = SpriteSheet.getFrame(theme + "wall09.png");
				tileImages[10][i] = SpriteSheet.getFrame(theme + "wall10.png");
				tileImages[11][i] = SpriteSheet.getFrame(theme + "wall11.png");
				tileImages[12][i] = SpriteSheet.getFrame(theme + "wall12.png");
				tileImages[13][i] = SpriteSheet.getFrame(theme + "wall13.png");
				tileImages[14][i] = SpriteSheet.getFrame(theme + "wall14.png");
				tileImages[15][i] = SpriteSheet.getFrame(theme + "wall15.png");
				tileImages[16][i] = SpriteSheet.getFrame(theme + "wall16.png");
				tileImages[17][i] = SpriteSheet.getFrame(theme + "wall17.png");
				tileImages[18][i] = SpriteSheet.getFrame(theme + "wall18.png");
				tileImages[19][i] = SpriteSheet.getFrame(theme + "wall19.png");
				tileImages[20][i] = SpriteSheet.getFrame(theme + "wall20.png");
				tileImages[21][i] = SpriteSheet.getFrame(theme + "wall21.png");
				tileImages[22][i] = SpriteSheet.getFrame(theme + "wall22.png");
				tileImages[23][i] = SpriteSheet.getFrame(theme + "wall23.png");
				tileImages[24][i] = SpriteSheet.getFrame(theme + "wall24.png");
				tileImages[25][i] = SpriteSheet.getFrame(theme + "wall25.png");
				tileImages[26][i] = SpriteSheet.getFrame(theme + "wall26.png");
				tileImages[27][i] = SpriteSheet.getFrame(theme + "wall27.png");
				tileImages[28][i] = SpriteSheet.getFrame(theme + "wall28.png");
				tileImages[29][i] = SpriteSheet.getFrame(theme + "wall29.png");
				tileImages[30][i] = SpriteSheet.getFrame(theme + "wall30.png");
				tileImages[31][i] = SpriteSheet.getFrame(theme + "wall31.png");
				tileImages[32][i] = SpriteSheet.getFrame(theme + "wall32.png");
				tileImages[33][i] = SpriteSheet.getFrame(theme + "wall33.png");
				tileImages[34][i] = SpriteSheet.getFrame(theme + "wall34.png");
				tileImages[35][i] = SpriteSheet.getFrame(theme + "wall35.png");
				tileImages[36][i] = SpriteSheet.getFrame(theme + "wall36.png");
				tileImages[37][i] = SpriteSheet.getFrame(theme + "wall37.png");
				tileImages[38][i] = SpriteSheet.getFrame(theme + "wall38.png");
				tileImages[39][i] = SpriteSheet.getFrame(theme + "wall39.png");
				tileImages[40][i] = SpriteSheet.getFrame(theme + "wall40.png");
				tileImages[41][i] = SpriteSheet.getFrame(theme + "wall41.png");
			}

			// The config must be loaded before getString is called; each entry is split on ';'
			// into the list passed to Animation.
			Config.load("/pac/pacman_anim");
			String[] temp =
					Config.split(Config.getString("little-money"), ';');
			littleMoneyItems = new Animation(temp);
			temp = Config.split(Config.getString("big-money"), ';');
			bigMoneyItems = new Animation(temp);
			temp = Config.split(Config.getString("portal"), ';');
			portalItems = new Animation(temp);
		} catch (final Exception e) {
		}
	}

	/**
	 * Reads the level layout from the resource at path, one character per
	 * cell, filling the rows left to right inside the border. Every cell starts
	 * as a wall (index 2) with no item (kind 0); unknown characters are
	 * skipped.
	 */
	public final void loadLevel(final String path) {
		// Resets the count and every cell, border included, to an empty wall. Any cells the file
		// leaves unread therefore stay walls.
		pelletCount = 0;
		for (int row = 0; row < (rows + 2); row++) {
			for (int column = 0; column < (this.columns + 2); column++) {
				cells[(row * (this.columns + 2)) + column].index = 2;
				cells[(row * (this.columns + 2)) + column].kind = 0;
			}
		}

		// Reading starts at the first cell inside the border.
		int column = 1;
		int row = 1;
		int tile;
		// If the resource is missing, getResourceAsStream yields null; the first read then throws
		// inside the try, and the level stays all walls.
		final DataInputStream ins =
				new DataInputStream(getClass().getResourceAsStream(path));
		try {
			// Reads one byte at a time. Characters other than the listed ones, such as line
			// breaks, do not advance the column, so the file's line layout does not matter and
			// only the count of cell characters decides where a row ends.
			while ((tile = ins.read()) != -1) {
				if (tile == '0') {
					cells[(row * (this.columns + 2)) + column].index = 1;
					column++;
				} else if (tile == '1') {
					cells[(row * (this.columns + 2)) + column].index = 2;
					column++;
				} else if (tile == 'p') // player's starting position
				{
					// Start positions are in pixels from the top-left of the map,
					// border included. 'p' at column 2, row 1 with 8x8 cells gives (16,8).
					playerStart = new Point(column * cellWidth, row
							* cellHeight);
					cells[(row * (this.columns + 2)) + column].index = 1;
					column++;
				} else if (tile == 'r') {
					// Every start point is stored in pixels, cell position times cell size; e.g.
					// 'r' at column 14, row 12 with 8x8 cells gives (112, 96).
					redStart = new Point(column * cellWidth, row
							* cellHeight);
					cells[(row * (this.columns + 2)) + column].index = 1;

					// The orange start begins equal to the red one, so both ghosts start there.
					orangeStart = new Point(column * cellWidth, row
							* cellHeight);
					orangeStart.set(redStart.x, redStart.y);
					column++;
				} else if (tile == 'g') {
					// As with 'r', green and yellow get separate Point objects holding the same
					// position.
					greenStart = new Point(column * cellWidth, row
							* cellHeight);
					cells[(row * (this.columns + 2)) + column].index = 1;

					yellowStart = new Point(column * cellWidth, row
							* cellHeight);
					yellowStart.set(greenStart.x, greenStart.y);
					column++;
				} else if (tile == '*') {
					// Open cell with item kind 1.
					cells[(row * (this.columns + 2)) + column].index = 1;
					cells[(row * (this.columns + 2)) + column].kind = 1;
					column++;
				} else if (tile == '#') // blocks movement when gates are checked
				{
					cells[(row * (this.columns + 2)) + column].index = 1;
					cells[(row * (this.columns + 2)) + column].kind = 2;
					column++;
				} else if (tile == '.') // money item
				{
					cells[(row * (this.columns + 2)) + column].index = 1;
					cells[(row * (this.columns + 2)) + column].kind = 3;
					// In the tiger, googly and wars modes the cell stays open but carries no item,
					// while pelletCount below still counts it.
					if ((PacmanGame.gameMode == PacmanGame.MODE_TIGER)
							|| (PacmanGame.gameMode == PacmanGame.MODE_GOOGLY)
							|| (PacmanGame.gameMode == PacmanGame.MODE_WARS)) {
						cells[(row * (this.columns + 2)) + column].kind = 0;
					}
					column++;
					pelletCount++;
				} else if (tile == 'o') // big money item
				{
					cells[(row * (this.columns + 2)) + column].index = 1;
					cells[(row * (this.columns + 2)) + column].kind = 4;
					if ((PacmanGame.gameMode == PacmanGame.MODE_TIGER)
							|| (PacmanGame.gameMode == PacmanGame.MODE_GOOGLY)
							|| (PacmanGame.gameMode == PacmanGame.MODE_WARS)) {
						cells[(row * (this.columns + 2)) + column].kind = 0;
					}
					column++;
					pelletCount++;
				}

				// Wraps after the last inner column, e.g. with 28 columns, writing column 28 moves
				// column to 29, which resets to column 1 of the next row.
				if (column > this.columns) {
					column = 1;
					row++;
				}
				// Reached end of level
				if (row > this.rows) {
					// Data after the last inner row is ignored.
					break;
				}
			}
			ins.close();
		} catch (final Exception e) {
			// A read failure ends loading and keeps whatever cells and start points were set so
			// far.
			return;
		}

		return;
	}

	/**
	 * Sets each cell's bounds, picks a wall image for each cell from the
	 * pattern of its neighbours, and allocates a fresh offscreen map image
	 * that draw() renders into.
	 */
	public final void rebuildImage() {
		// The map is read with index 1 as an open cell and 2 as a wall, as set by loadLevel.
		int row, col, r, c;
		final int[][] neighbor = new int[3][3];

		for (row = 0; row < (rows + 2); row++) {
			for (col = 0; col < (columns + 2); col++) {
				final Effect d = cellAt(col, row);

				// Bounds run from the cell's top-left to the next cell's top-left, e.g. column 3,
				// row 2 with 8x8 cells gives (24, 16) to (32, 24). collidesWith tests against
				// these bounds, so it needs this method to have run.
				d.bounds.set(col * cellWidth, row * cellHeight, (col
						* cellWidth + cellWidth), (row * cellHeight + cellHeight));

				// 1 = open cell, 2 = wall; cells outside the map count as wall
				neighbor[0][0] = 2;
				neighbor[0][1] = 2;
				neighbor[0][2] = 2;
				neighbor[1][0] = 2;
				neighbor[1][1] = 2;
				neighbor[1][2] = 2;
				neighbor[2][0] = 2;
				neighbor[2][1] = 2;
				neighbor[2][2] = 2;

				// The first array index is the horizontal offset and the second the vertical one:
				// neighbor[0][1] is left, neighbor[2][1] right, neighbor[1][0] above and
				// neighbor[1][2] below.
				for (r = -1; r < 2; r++) {
					for (c = -1; c < 2; c++) {
						// Positions off the grid keep the value 2 set above, so the outer border
						// is shaped as if more walls lay beyond it.
						if (cellOrBorderAt(col + c, row + r) != null) {
							neighbor[1 + c][1 + r] =
									cellOrBorderAt(col + c, row + r).index;
						}
					}
				}

				// This writes back to the shared PacmanGame.mapTheme, so a theme of 5 becomes 1
				// for all later users too.
				PacmanGame.mapTheme %= 4;

				// Every open cell uses pattern slot 0, whatever its neighbours.
				if (d.index == 1) {
					d.image = tileImages[0][PacmanGame.mapTheme];
				} else if (d.index == 2) {
					// The patterns are tested in order and the first match wins. Several later
					// patterns overlap earlier, looser ones, so reordering them changes which
					// image a wall gets. Unlisted neighbours in a pattern may be either value.
					if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[25][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[1][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[1][2] == 2)) {
						// Example: a wall with walls above and below and open cells left and right
						// fails the previous test, which needs an open cell above, and matches
						// here as slot 2.
						d.image = tileImages[2][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[3][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[4][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[5][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[6][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 1)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 1)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[7][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[8][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 1)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[9][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[10][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 1)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[11][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[12][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[13][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[14][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[15][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[16][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[1][2] == 1)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[17][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[18][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[19][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[20][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[21][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[22][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[23][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[24][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[26][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[27][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[28][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[29][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[30][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[31][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[32][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[33][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[34][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 1)) {
						d.image = tileImages[35][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[36][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 1)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[37][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 1)
							&& (neighbor[1][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 2)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[38][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[2][0] == 1)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 2)) {
						d.image = tileImages[39][PacmanGame.mapTheme];
					} else if ((neighbor[1][0] == 2)
							&& (neighbor[2][0] == 2)
							&& (neighbor[0][1] == 1)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 2)
							&& (neighbor[1][2] == 2)
							&& (neighbor[2][2] == 1)) {
						d.image = tileImages[40][PacmanGame.mapTheme];
					} else if ((neighbor[0][0] == 2)
							&& (neighbor[1][0] == 2)
							&& (neighbor[0][1] == 2)
							&& (neighbor[1][1] == 2)
							&& (neighbor[2][1] == 1)
							&& (neighbor[0][2] == 1)
							&& (neighbor[1][2] == 2)) {
						d.image = tileImages[41][PacmanGame.mapTheme];
					} else {
						// Walls that match no pattern use slot 25, the same image as a wall
						// surrounded on all sides.
						d.image = tileImages[25][PacmanGame.mapTheme];
					}
				}
			}
		}
		mapImage = null;
		// A new image sized to the full grid, border included, replaces the old one. The dirty
		// flag makes the next unforced draw() render every cell into it.
		mapImage = Image.createImage(((columns + 2) * cellWidth),
				((rows + 2) * cellHeight));
		dirty = true;
	}

	/**
	 * Check for collisions
	 * <p>
	 * Tests the cells under the given bounds: walls always collide, and cells
	 * of kind 2 collide as well when checkGates is set.
	 */
	public final boolean collidesWith(final Rect someBounds,
			final boolean checkGates) {
		int r, c;
		int iStartCol;
		int iStartRow;
		int iEndCol;
		int iEndRow;
		// Converts the pixel box to a range of candidate cells by integer division. The range can
		// include cells the box only touches: right = 24 with 8-pixel cells gives column 3, but
		// intersects rejects that cell because 24 > 24 is false.
		iStartCol = (someBounds.left / cellWidth);
		iStartRow = (someBounds.top / cellHeight);
		iEndCol = (someBounds.right / cellWidth);
		iEndRow = (someBounds.bottom / cellHeight);
		// Clamping keeps the range inside the grid, border included, so cellAt never returns null
		// in the loop.
		if (iStartCol < 0) iStartCol = 0;
		if (iStartRow < 0) iStartRow = 0;
		if (iEndCol > (columns + 1)) iEndCol = (columns + 1);
		if (iEndRow > (rows + 1)) iEndRow = (rows + 1);
		// Example: box (20, 10, 27, 17) with 8x8 cells checks columns 2 to 3 and rows 1 to 2, four
		// cells in all.
		for (r = iStartRow; r <= (iEndRow); r++) {
			for (c = iStartCol; c <= (iEndCol); c++) {
				// A wall collides whenever it overlaps, whatever kind the cell has.
				if (cellAt(c, r).index == 2) {
					if (intersects(this.cellAt(c, r).bounds, someBounds) == true) {
						return true;
					}
				} else {
					// Gate cells (kind 2) are open, so they collide only when the caller asks for
					// gates to be checked.
					if (checkGates) {
						if (cellAt(c, r).kind == 2) {
							if (intersects(this.cellAt(c, r).bounds,
									someBounds) == true) {
								return true;
							}
						}
					}
				}
			}
		}
		return false; // (no collision found)
	}

	private static boolean intersects(final Rect as, final Rect bs) {
		// All four comparisons are strict, so boxes that only share an edge do not overlap; a
		// cell's right and bottom bounds therefore behave as exclusive.
		if (bs.left < as.right) {
			if (bs.top < as.bottom) {
				if (bs.right > as.left) {
					if (bs.bottom > as.top) {
						// They overlap
						return true;
					}
				}
			}
		}
		return false;
	}
}
