/*
 * Draws one map cell centred in its tile, in two passes. The base pass (highlighted false) paints
 * the theme's first tile image, the cell image and, by kind, the plain tile again or small-coin
 * frames. The overlay pass (highlighted true) adds portal frames or the image with big-coin
 * frames. The static frame counter picks the animation frame for every cell, and the static
 * enabled flag switches the overlay pass off for all cells.
 */
package unnamed;

public final class Effect {

    public Rect bounds = new Rect(0, 0, 0, 0);
    public static long startTime = 0L;
    public int kind;
    public Frame image;
    public int index;
    public static int frame = 0;
    public static boolean enabled = true;


    public final void release() {
        bounds = null;
        image = null;
    }

    public final void render(int tileX, int tileY, boolean highlighted) {
        if (highlighted && !enabled) {
            return;
        }
        // Centre of the tile is the top-left corner plus half the tile size; for example, tileX 32
        // with tileWidth 16 gives 40.
        int centerX = tileX + (PacmanGame.tileWidth >> 1);
        int centerY = tileY + (PacmanGame.tileHeight >> 1);
        if (!highlighted) {
            Draw.drawSpriteCentered(TileMap.tileImages[0][PacmanGame.mapTheme], centerX, centerY);
            Draw.drawSpriteCentered(image, centerX, centerY);
        }
        if (kind == 1) {
            if (highlighted) {
                // The shared frame counter is taken modulo the sequence length, so it can grow
                // without bound.
                Draw.drawSpriteCentered(TileMap.portalItems.frames[frame % TileMap.portalItems.frames.length], centerX, centerY);
            }
        } else if (kind == 2) {
            if (!highlighted) {
                // Repaints the plain tile over the cell image just drawn, hiding it.
                Draw.drawSpriteCentered(TileMap.tileImages[0][PacmanGame.mapTheme], centerX, centerY);
            }
        } else if (kind == 3) {
            if (!highlighted) {
                Draw.drawSpriteCentered(TileMap.littleMoneyItems.frames[frame % TileMap.littleMoneyItems.frames.length], centerX, centerY);
            }
        } else if (kind == 4 && highlighted) {
            Draw.drawSpriteCentered(image, centerX, centerY);
            Draw.drawSpriteCentered(TileMap.bigMoneyItems.frames[frame % TileMap.bigMoneyItems.frames.length], centerX, centerY);
        }
    }

}
