/*
 * Holds one popup sprite picked by type from PacmanGame.cipherFrames and placed relative to a
 * tile's base point; tick ages it and marks it expired by setting type to -1, after which draw
 * skips it.
 */
package unnamed;

// Short-lived sprite popup that expires after a few seconds
public final class Bubble {
    public int type;
    public Frame image;
    public Point position;
    public int age;
    public Rect bounds = new Rect(0, 0, 0, 0);
    
    public Bubble(final int type, final Point pos) {
        this.type = type;
        this.image = PacmanGame.cipherFrames[type];
        this.age = 0;
        this.position = new Point(0, 0);
        setPosition(pos.x, pos.y);
    }

    /**
     * After clear, draw returns early because image is null, before position is read.
     */
    public final void clear() {
        this.bounds = null;
        this.image = null;
        this.position = null;
    }

    public final void draw(final int baseX, final int baseY) {
        // Centre of the tile at the base point; position is added on top of it.
        final int centerX = baseX + (PacmanGame.tileWidth / 2);
        final int centerY = baseY + (PacmanGame.tileHeight / 2);
        if (type == -1 || image == null) {
            return;
        }
        Draw.drawSpriteCentered(
        image, centerX + position.x, centerY + position.y);
    }

    public final void tick() {
        age++;
        // Example: baseSpeed 50 gives a limit of 5*(1000/50) = 100, so it expires on tick 101; the
        // division truncates.
        if (this.age > 5 * (1000 / GameCanvas2.baseSpeed)) {
            type = -1;
        }
    }

    private void setPosition(final int x, final int y) {
        position.set(x, y);
        bounds.set(position.x, position.y, 
        position.x + PacmanGame.tileWidth, 
        position.y + PacmanGame.tileHeight);
    }
}
