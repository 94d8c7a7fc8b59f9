/*
 * Models one moving object whose type picks ball, bullet or bomb graphics. Its position is held
 * both as whole pixels (centerX, posY) and as sixteenth-pixel values (fixedX, fixedY), and every
 * update advances it through integrate. Callers move it with one of three update methods:
 * updateBounce for bouncing off the side walls, the top limit and a paddle, updateCollide for
 * falling onto a horizontal line, and updateVertical for rising to minY. The state number 0 to 5
 * picks a size and whether a still image or a fire animation is drawn, and setState recomputes
 * halfSize, the radius every hit test uses. setActive, start and setPosition switch it between
 * moving freely and resting on the paddle.
 */
package unnamed;

public final class Ball {
    /**
     * While false, updateBounce keeps the object resting on the paddle at paddleX plus offset;
     * updateCollide and updateVertical move it regardless of this flag.
     */
    public boolean active;
    /**
     * Animation drawn in states 3 to 5; it points at one of the three fire animations below.
     */
    private Animation activeFrames;
    private Animation fireFrames;
    private Animation fireBigFrames;
    private Animation fireSmallFrames;

    public boolean idle;
    public boolean hasStarted;

    private Frame currentImage;
    private Frame bigImage;
    private Frame normalImage;
    private Frame smallImage;
    /**
     * Horizontal distance from paddleX to the centre while resting on the paddle; 2 at
     * construction, replaced when a catch stops the object.
     */
    private int offset;
    /**
     * Radius in pixels used by every wall, paddle and line test; setState and start make it half
     * the graphic's width plus one.
     */
    public int halfSize;

    public boolean visible;

    /**
     * Multiplier applied to both velocities each tick; updateBounce raises it by one after more
     * than speed*256 ticks, e.g. from 2 to 3 on the 513th tick.
     */
    public int speed;
    /**
     * 0 to 2 are small, normal and big still images, 3 to 5 the fire animations of the same three
     * sizes.
     */
    public int state;
    public int type = 0;

    /**
     * Velocities are in sixteenths of a pixel per tick before scaling by speed; a negative
     * velocityY moves up.
     */
    public int velocityX;
    public int velocityY;

    public int frameCounter;
    public int centerX;
    public int fixedX;
    /**
     * Width kept free at both side edges; updateBounce reflects the object there.
     */
    public int margin;

    public int posY;
    public int fixedY;
    /**
     * Top limit: updateBounce reflects upward motion above it, and updateVertical deactivates the
     * object at or above it.
     */
    public int minY;


    public Ball(final int type) {
        state = 1;
        halfSize = 3;
        // The start height uses the provisional halfSize of 3, so it lies 21 pixels above the
        // bottom edge, e.g. 299 on a 320-pixel screen; halfSize is recomputed from the image
        // below.
        this.posY = GameCanvas.screenHeight - 5 - 10 - (halfSize << 1);
        this.centerX = GameCanvas.screenWidth >> 1;
        // Seed the fixed-point copies so the first integrate continues from these pixels, e.g.
        // posY 299 gives fixedY 4784.
        this.fixedY = posY << 4;
        this.fixedX = centerX << 4;
        this.velocityX = 2;
        this.velocityY = -15;
        this.speed = 2;
        this.frameCounter = 0;
        this.active = false;
        this.idle = false;
        this.hasStarted = false;
        this.visible = false;
        this.offset = 2;
        this.type = type;

        // 0: ball, 1: bullet, 2: bomb
        switch (type) {
            case 0:
                this.smallImage = ArkanoidGame.ballSmallImage;
                this.normalImage = ArkanoidGame.ballImage;
                this.bigImage = ArkanoidGame.ballBigImage;
                this.currentImage = this.normalImage;
                this.fireSmallFrames = new Animation();
                this.fireFrames = new Animation();
                this.fireBigFrames = new Animation();
                // Only the frames array references are taken, so these arrays are the same objects
                // as those of ArkanoidGame's shared animations.
                this.fireSmallFrames.frames = ArkanoidGame.ballFireSmall.frames;
                this.fireFrames.frames = ArkanoidGame.ballFire.frames;
                this.fireBigFrames.frames = ArkanoidGame.ballFireBig.frames;
                this.activeFrames = this.fireFrames;
                break;
            // Bullets and bombs get only currentImage; their size and fire fields stay null, so
            // state changes apply only to type 0.
            case 1:
                this.currentImage = ArkanoidGame.bulletImage;
                break;
            case 2:
                this.currentImage = ArkanoidGame.bombImage;
                break;
            default:
                break;
        }

        // Unlike setState, this radius has no extra pixel; a type other than 0 to 2 leaves
        // currentImage null and throws here.
        this.halfSize = (this.currentImage.width >> 1);
    }

    /**
     * Grows one size within the current band, 0 to 1 to 2 or 3 to 4 to 5; at 2 or 5 it does
     * nothing, so it never crosses from still images into fire.
     */
    public final void nextState() {
        if (this.state != 2 && this.state != 5) {
            this.state++;
            setState(this.state);
        }
    }

    /**
     * Drops every graphic reference and empties the shared frame arrays; draw must not be called
     * afterwards while visible.
     */
    public final void release() {
        currentImage = null;
        bigImage = null;
        smallImage = null;
        normalImage = null;

        if (fireFrames != null && fireFrames.frames != null) {
            for (int i = 0; i < fireFrames.frames.length; i++) {
                fireFrames.frames[i] = null;
            }
        }
        if (fireSmallFrames != null && fireSmallFrames.frames != null) {
            for (int i = 0; i < fireSmallFrames.frames.length; i++) {
                fireSmallFrames.frames[i] = null;
            }
        }
        if (fireBigFrames != null && fireBigFrames.frames != null) {
            for (int i = 0; i < fireBigFrames.frames.length; i++) {
                fireBigFrames.frames[i] = null;
            }
        }
        if (activeFrames != null && activeFrames.frames != null) {
            for (int i = 0; i < activeFrames.frames.length; i++) {
                activeFrames.frames[i] = null;
            }
        }

        activeFrames = null;
        fireBigFrames = null;
        fireSmallFrames = null;
        fireFrames = null;
    }

    public final void draw() {
        if (visible) {
            // States 0-2 use a still image, 3-5 an animation
            if (state < 3) {
                // Coordinates are centre-based, so the top-left corner is the centre minus
                // halfSize on both axes.
                currentImage.draw(centerX - halfSize, posY - halfSize);
                return;
            }
            activeFrames.draw(centerX - halfSize, posY - halfSize);
        }
    }

    /**
     * Swaps a still state for the fire animation of the same size (0 to 3, 1 to 4, 2 to 5); states
     * 3 to 5 are left unchanged.
     */
    public final void selectFrames() {
        switch (this.state) {
            case 0:
                setState(3);
                return;
            case 1:
                setState(4);
                return;
            case 2:
                setState(5);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the moving and shown flags together, so false also hides the object; each update
     * method retires it this way.
     */
    public final void setActive(final boolean active) {
        this.active = active;
        visible = active;
        hasStarted = active;
        idle = !active;
    }

    /**
     * Advances one tick and returns true only when the object has passed the bottom edge, which
     * also deactivates it. While inactive it discards the movement just made and is placed on the
     * paddle instead. paddleLeft and paddleRight bound the paddle's hit span and paddleTop is its
     * upper edge; offset is measured from paddleX.
     */
    public final boolean updateBounce(final int paddleX, final int paddleTop, final int paddleLeft, final int paddleRight, final boolean stopOnHit) {
        // The paddle test needs the centre from before this tick, to require that the object came
        // from at or above paddleTop rather than merely overlapping it.
        final int prevY = this.posY;
        integrate();
        if (active) {
            if (this.posY >= GameCanvas.screenHeight) {
                setActive(false);
                return true;
            }
            // Reflect only when moving toward the wall; without the velocity check, an object
            // still overlapping the wall after a bounce would flip back and forth each tick.
            if (((this.centerX - halfSize) <= this.margin && velocityX < 0) || ((this.centerX + halfSize) >= (GameCanvas.screenWidth - this.margin) && velocityX > 0)) {
                velocityX *= -1;
            }
            // Same rule at the top limit; the bottom edge is handled above as a loss, not a
            // bounce.
            if ((this.posY - halfSize) < this.minY && velocityY < 0) {
                velocityY *= -1;
            }
            if ((this.centerX + halfSize) >= paddleLeft && (this.centerX - halfSize) <= paddleRight) {
                if ((this.posY + halfSize) >= paddleTop && prevY <= paddleTop) {
                    // Snap onto the paddle surface and resync fixedY so the next tick starts from
                    // there.
                    this.posY = paddleTop - halfSize;
                    this.fixedY = posY << 4;
                    int halfWidth;
                    halfWidth = (paddleRight - paddleLeft) >> 1;
                    // Sideways speed is half the distance from the paddle's middle, so hits near
                    // an edge leave flatter. Example: a paddle from 40 to 80 gives halfWidth 20,
                    // and a centre of 70 gives (70-40-20)>>1 = 5.
                    velocityX = (centerX - paddleLeft - halfWidth) >> 1;
                    // A zero result is replaced by a unit speed so the object isn't sent straight
                    // up; larger results are clamped to plus or minus 15.
                    if (velocityX == 0) {
                        velocityX = ((centerX - paddleLeft) < halfWidth) ? 1 : -1;
                    } else if (velocityX > 15) {
                        velocityX = 15;
                    } else if (velocityX < -15) {
                        velocityX = -15;
                    }
                    // Larger sideways speed pairs with a smaller upward speed: in the example,
                    // velocityX 5 gives velocityY -15, and a centre of 80 gives velocityX 10 and
                    // velocityY -13.
                    velocityY = -getScale(velocityX);
                    // In catch mode the object stops and records its offset from paddleX, so later
                    // calls carry it along with the paddle.
                    if (stopOnHit) {
                        this.active = false;
                        this.offset = this.centerX - paddleX;
                    }
                }
            }
            frameCounter++;
            if (this.frameCounter > (this.speed << 8)) {
                this.speed++;
                this.frameCounter = 0;
            }
            return false;
        }
        // A resting object tracks the paddle: offset from paddleX sideways, just touching
        // paddleTop vertically.
        setPosition(paddleX + this.offset, paddleTop - halfSize);
        return false;
    }

    /**
     * Advances one tick and returns true, deactivating the object, when it crosses lineY from at
     * or above it within left to right. Reaching the bottom edge also deactivates it but returns
     * false, so callers can tell a hit from a miss. The active flag is not consulted.
     */
    public final boolean updateCollide(final int lineY, final int left, final int right) {
        final int prevY;
        prevY = this.posY;
        integrate();
        if ((this.centerX + halfSize) >= left && (this.centerX - halfSize) <= right && (this.posY + halfSize) >= lineY && prevY <= lineY) {
            setActive(false);
            return true;
        }
        if (this.posY >= (GameCanvas.screenHeight - halfSize)) {
            setActive(false);
        }
        return false;
    }

    /**
     * Advances one tick and deactivates the object once its centre is at or above minY; it tests
     * nothing else.
     */
    public final void updateVertical() {
        integrate();
        if (posY <= minY) {
            setActive(false);
        }
    }

    /**
     * Stores the state and points currentImage (0 to 2) or activeFrames (3 to 5) at the graphic of
     * that size, then sets halfSize from it. Values outside 0 to 5 keep the previous graphic.
     * Entering a fire state restarts its animation.
     */
    public final void setState(final int state) {
        this.state = state;
        switch (state) {
            case 0:
                currentImage = smallImage;
                break;
            case 1:
                currentImage = normalImage;
                break;
            case 2:
                currentImage = bigImage;
                break;
            case 3:
                activeFrames = fireSmallFrames;
                break;
            case 4:
                activeFrames = fireFrames;
                break;
            case 5:
                activeFrames = fireBigFrames;
                break;
            default:
                break;
        }
        if (state < 3) {
            // Half the width plus one pixel, e.g. a 7-pixel image gives 3 + 1 = 4.
            halfSize = (currentImage.width >> 1) + 1;
            return;
        }
        // Fire animations are sized by their first frame.
        halfSize = (activeFrames.frames[0].width >> 1) + 1;
        activeFrames.restart();
    }

    /**
     * Sets pixel and fixed-point positions together; writing centerX or posY alone would be undone
     * by the next integrate, which rebuilds them from fixedX and fixedY.
     */
    public final void setPosition(final int centerX, final int posY) {
        this.centerX = centerX;
        this.posY = posY;
        this.fixedX = centerX << 4;
        this.fixedY = posY << 4;
    }

    // Position is kept in 1/16 pixel units
    private void integrate() {
        // Example: velocityY -15 at speed 2 moves fixedY by -30, about 1.9 pixels up; the shift
        // rounds toward negative infinity.
        fixedX += this.velocityX * this.speed;
        fixedY += this.velocityY * this.speed;
        centerX = fixedX >> 4;
        posY = fixedY >> 4;
    }

    /**
     * Mirror of nextState: shrinks within the band and stops at 0 or 3.
     */
    public final void previousState() {
        if (state != 0 && state != 3) {
            state--;
            setState(state);
        }
    }

    /**
     * Puts the object at (x, y), visible but resting, with speed and velocity reset; active stays
     * false, so updateBounce holds it on the paddle until a caller activates it. offset and state
     * are kept.
     */
    public final void start(final int x, final int y) {
        setPosition(x, y);
        if (state < 3) {
            // Recomputed with the plus-one rule so an object whose radius still comes from the
            // constructor matches setState's sizing.
            halfSize = (currentImage.width >> 1) + 1;
        } else {
            halfSize = (activeFrames.frames[0].width >> 1) + 1;
        }
        speed = 2;
        velocityX = 1;
        velocityY = -15;
        visible = true;
        hasStarted = true;
        active = false;
    }

    /**
     * Maps the absolute sideways speed to the upward speed after a paddle hit: 0 to 3 give 16,
     * falling to 5 at 15 and 2 at 16; anything larger gives 1.
     */
    private static int getScale(int diff) {
        switch (Math.abs(diff)) {
            case 0x0:
            case 0x1:
            case 0x2:
            case 0x3:
                return 16;
            case 0x4:
            case 0x5:
            case 0x6:
                return 15;
            case 0x7:
            case 0x8:
                return 14;
            case 0x9:
            case 0xA:
                return 13;
            case 0xB:
                return 12;
            case 0xC:
                return 11;
            case 0xD:
                return 10;
            case 0xE:
                return 8;
            case 0xF:
                return 5;
            case 0x10:
                return 2;
        }
        return 1;
    }
}
