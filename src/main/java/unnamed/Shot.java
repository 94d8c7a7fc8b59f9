/*
 * Models an item that, once fired, falls one pixel per checkHit call. When it crosses the span
 * given to checkHit it is collected and returns its type. State 0 means inactive.
 */
package unnamed;

public final class Shot {

    public int state;
    private int x;
    private int y;
    private int speed;
    private Frame sprite;

    public Shot() {
        state = 0;
        speed = 1;
        sprite = null;
    }

    public final void release() {
        sprite = null;
    }

    public final void paint() {
        if (state != 0) {
            sprite.draw(x, y);
        }
    }

    public final void fire(int type, int px, int py) {
        state = type;
        sprite = ArkanoidGame.bonusImages[type];
        x = px + 2;
        y = py;
    }

    public final int checkHit(int px, int py, int width) {
        if (state != 0) {
            y += speed;
            // A hit needs horizontal overlap with the item straddling row py: bottom below it, top
            // above it.
            if (x + sprite.width > px && x < px + width && y + sprite.height > py && y < py) {
                int type = state;
                state = 0;
                return type;
            }
            if (y + sprite.height > GameCanvas.screenHeight) {
                state = 0;
            }
        }
        return 0;
    }
}
