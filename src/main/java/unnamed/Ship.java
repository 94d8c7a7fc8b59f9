/*
 * Models a player ship with a heading, a position, an integer velocity and a life count; the
 * heading is a direction from 1 to 4 within one of four mode strings, 16 in all. Turning by
 * nextFrame or prevFrame steps the heading and calls advance, which adds thrust from accelTable
 * and the scaled sineTable components, capped by a squared-speed limit. move applies pending spin
 * and velocity, then bounces off or wraps around the play area above the panel. draw picks the
 * sprite named after the heading and, when wrapping, adds a second copy at the opposite edge.
 * reset sets the lives, sprite size, maxStep and mode the other methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Ship
{

    public Ship()
    {
    }

    public final void advance()
    {
        int velocity[] = {
            0, 0
        };
        // step counts calls since the last turn; once past maxStep it is held there and this call
        // adds no thrust.
        if(++step > maxStep)
            step = maxStep;
        else
        {
            // Example: after a turn to direction 4 with mode "", step is 1 and accelTable[1] is 1.
            // computeDx gives 0 and computeDy gives -1000, so the change is (0, -1), one pixel per
            // move upward.
            velocity[0] = (accelTable[step] * computeDx(direction, mode)) / 1000;
            velocity[1] = (accelTable[step] * computeDy(direction, mode)) / 1000;
        }
        int speedSquared;
        // The change is applied only if the new squared speed is below 67, which keeps each axis
        // within 8. For example, (8, 0) gives 64 and is kept, while (8, 2) gives 68 and the whole
        // change is dropped.
        if((speedSquared = (velX + velocity[0]) * (velX + velocity[0]) + (velY + velocity[1]) * (velY + velocity[1])) < 67)
        {
            velX += velocity[0];
            velY += velocity[1];
        }
    }

    /**
     * Returns the heading's x part times 1000, signed by mode, indexing sineTable at j - 1 or 3 +
     * j. Modes are compared by reference, so only the literal strings match, and anything else,
     * null included, gives 0. With computeDy, direction 4 gives (0, -1000) for "", (-1000, 0) for
     * "_up", (0, 1000) for "_lv" and (1000, 0) for "_dn".
     */
    public static int computeDx(int j, String s)
    {
        int dx;
        if(s == "")
            dx = sineTable[j - 1];
        else
        if(s == "_lv")
            dx = -sineTable[j - 1];
        else
        if(s == "_up")
            dx = -sineTable[3 + j];
        else
        if(s == "_dn")
            dx = sineTable[3 + j];
        else
            dx = 0;
        return dx;
    }

    public final void loseLife()
    {
        // Each hit with lives left costs one life and picks a spin from -19 to 19.
        if(lives > 0)
        {
            lives--;
            spin = AsteroidsGame.random.nextInt() % 20;
        } else
        {
            lives = 0;
        }
    }

    /**
     * Returns an offset read from config keys "dx<n>k" and "dy<n>k", with signs flipped per mode;
     * a missing key gives 0. n is the direction for "" and "_lv", and 4 - direction for "_up" and
     * "_dn". Direction 4 in those two modes uses fixed (-4, 0) and (4, 0) instead of the n = 0
     * keys. Other modes return {0, 0}, and a value that is not a decimal integer makes parseInt
     * throw.
     */
    public final int[] getDeltas()
    {
        String s;
        int dx[] = new int[2];
        if(mode == "")
        {
            dx[0] = (s = Config.getString((new StringBuffer()).append("dx").append(direction).append("k").toString())) == null ? 0 : Integer.parseInt(s, 10);
            dx[1] = (s = Config.getString((new StringBuffer()).append("dy").append(direction).append("k").toString())) == null ? 0 : Integer.parseInt(s, 10);
        } else
        if(mode == "_up")
            if(direction == 4)
            {
                dx[0] = -4;
                dx[1] = 0;
            } else
            {
                dx[0] = (s = Config.getString((new StringBuffer()).append("dx").append(4 - direction).append("k").toString())) == null ? 0 : -Integer.parseInt(s, 10);
                dx[1] = (s = Config.getString((new StringBuffer()).append("dy").append(4 - direction).append("k").toString())) == null ? 0 : Integer.parseInt(s, 10);
            }
        else
        if(mode == "_lv")
        {
            dx[0] = (s = Config.getString((new StringBuffer()).append("dx").append(direction).append("k").toString())) == null ? 0 : -Integer.parseInt(s, 10);
            dx[1] = (s = Config.getString((new StringBuffer()).append("dy").append(direction).append("k").toString())) == null ? 0 : -Integer.parseInt(s, 10);
        } else
        if(mode == "_dn")
            if(direction == 4)
            {
                dx[0] = 4;
                dx[1] = 0;
            } else
            {
                dx[0] = (s = Config.getString((new StringBuffer()).append("dx").append(4 - direction).append("k").toString())) == null ? 0 : Integer.parseInt(s, 10);
                dx[1] = (s = Config.getString((new StringBuffer()).append("dy").append(4 - direction).append("k").toString())) == null ? 0 : -Integer.parseInt(s, 10);
            }
        return dx;
    }

    /**
     * Uses the same table slots as computeDx with the modes rotated, so each mode covers one
     * quarter of the turn; unknown modes give 0.
     */
    public static int computeDy(int i, String s)
    {
        int dy;
        if(s == "_dn")
            dy = sineTable[i - 1];
        else
        if(s == "_up")
            dy = -sineTable[i - 1];
        else
        if(s == "_lv")
            dy = sineTable[3 + i];
        else
        if(s == "")
            dy = -sineTable[3 + i];
        else
            dy = 0;
        return dy;
    }

    /**
     * Turns one heading counterclockwise on screen, for example up to left. direction wraps from 4
     * to 1 while mode advances "", "_up", "_lv", "_dn", then back to "". Resetting step makes the
     * advance call thrust with accelTable[1]. A mode that is not one of these literals is left
     * unchanged.
     */
    public final void nextFrame()
    {
        direction++;
        step = 0;
        if(direction == 5)
        {
            if(mode == "")
                mode = "_up";
            else
            if(mode == "_dn")
                mode = "";
            else
            if(mode == "_lv")
                mode = "_dn";
            else
            if(mode == "_up")
                mode = "_lv";
            direction = 1;
        }
        advance();
    }

    /**
     * Same cycle as nextFrame run the other way: direction wraps from 1 to 4 and mode steps
     * backwards.
     */
    public final void prevFrame()
    {
        direction--;
        step = 0;
        if(direction == 0)
        {
            if(mode == "")
                mode = "_dn";
            else
            if(mode == "_dn")
                mode = "_lv";
            else
            if(mode == "_lv")
                mode = "_up";
            else
            if(mode == "_up")
                mode = "";
            direction = 4;
        }
        advance();
    }

    public final void resetMode()
    {
        // With mode null, computeDx, computeDy and getDeltas give zero and the turn methods leave
        // mode as it is until reset sets it to "".
        mode = null;
    }

    public final void draw()
    {
        // The ship is drawn only while lives are left.
        if(lives > 0)
        {
            Frame frame;
            // Sprite names join direction and mode, e.g. "spaceship4" for the reset heading or
            // "spaceship2_up".
            if((frame = SpriteSheet.getFrame((new StringBuffer()).append("spaceship").append(direction).append(mode).toString())) != null)
            {
                // 1000 marks that no wrapped copy is needed; u and v are the top-left corner,
                // hence the half-size offsets.
                int screenX = 1000;
                int screenY = 1000;
                int u = posX - (width >> 1);
                int v = posY - (height >> 1);
                SpriteSheet.drawFrame(u, v, frame);
                // In wrap mode a sprite crossing an edge is drawn again, shifted by the screen
                // width or by the play height (screen height minus panelY). For example, with
                // width 176, u = -5 puts the copy at x 171. When a sprite crosses two edges, the
                // one copy goes to the diagonal corner.
                if(!AsteroidsGame.boundsEnabled)
                {
                    if(u < 0)
                    {
                        screenX = u + GameCanvas.screenWidth;
                        screenY = v;
                    } else
                    if(u + width > GameCanvas.screenWidth)
                    {
                        screenX = u - GameCanvas.screenWidth;
                        screenY = v;
                    }
                    if(v < 0)
                    {
                        if(screenX == 1000)
                            screenX = u;
                        screenY = (v + GameCanvas.screenHeight) - AsteroidsGame.panelY;
                    } else
                    if(v + height > GameCanvas.screenHeight - AsteroidsGame.panelY)
                    {
                        if(screenX == 1000)
                            screenX = u;
                        screenY = (v - GameCanvas.screenHeight) + AsteroidsGame.panelY;
                    }
                    if(screenX != 1000 && screenY != 1000)
                        SpriteSheet.drawFrame(screenX, screenY, frame);
                }
            } else
            {
                // A missing frame shows its name with " - not found" 15 pixels below the ship's
                // centre.
                BitmapFont.drawString(GameCanvas.screenGraphics, (new StringBuffer()).append("spaceship").append(direction).append(mode).append(" - not found").toString(), posX, posY + 15, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    public final void reset()
    {
        // A missing or non-numeric "Lives" value makes parseInt throw.
        lives = Integer.parseInt(Config.getString("Lives"));
        direction = 4;
        step = 0;
        posX = GameCanvas.screenWidth >> 1;
        posY = GameCanvas.screenHeight >> 1;
        mode = "";
        maxStep = accelTable.length - 1;
        // The size of the "spaceship4" frame is used for every heading, and a missing frame throws
        // here.
        Frame frame = SpriteSheet.getFrame((new StringBuffer()).append("spaceship").append(direction).append(mode).toString());
        width = frame.width;
        height = frame.height;
        spin = 0;
        int rotations;
        // Turns a random odd count from 1 to 15: an even remainder gets 1 added, so 6 becomes 7
        // and ends at "_lv" direction 3. Odd counts never land on a direction-4 heading.
        if(((rotations = Math.abs(AsteroidsGame.random.nextInt()) % 16) & 1) == 0)
            rotations++;
        for(int n = 0; n < rotations; n++)
            nextFrame();

        // Each turn above called advance and added thrust, so velocity is zeroed afterwards to
        // start at rest.
        velX = 0;
        velY = 0;
    }

    public final boolean move()
    {
        // Spin from loseLife turns the ship one heading per call until it reaches 0, and each turn
        // also goes through advance.
        if(spin > 0)
        {
            nextFrame();
            spin--;
        } else
        if(spin < 0)
        {
            prevFrame();
            spin++;
        }
        posX += velX;
        posY += velY;
        // With bounds on, crossing an edge reverses that velocity component and clamps the
        // position to the edge.
        if(AsteroidsGame.boundsEnabled)
        {
            if(posX > GameCanvas.screenWidth)
            {
                velX = -velX;
                posX = GameCanvas.screenWidth;
            }
            if(posX < 0)
            {
                velX = -velX;
                posX = 0;
            }
            // A bottom bounce sets posY to the top of the panel.
            if(posY >= GameCanvas.screenHeight - AsteroidsGame.panelY)
            {
                velY = -velY;
                posY = GameCanvas.screenHeight - AsteroidsGame.panelY;
            }
            if(posY < 0)
            {
                velY = -velY;
                posY = 0;
            }
        } else
        {
            // Otherwise the centre wraps once it is more than a quarter sprite plus one pixel past
            // an edge. For example, with width 176 and sprite width 20, posX 183 becomes 6.
            if(posX > (GameCanvas.screenWidth + (width >> 2)) + 1)
                posX -= GameCanvas.screenWidth + 1;
            if(posX < -(width >> 2) - 1)
                posX += GameCanvas.screenWidth + 1;
            if(posY >= ((GameCanvas.screenHeight + (height >> 2)) + 1) - AsteroidsGame.panelY)
                posY -= (GameCanvas.screenHeight + 1) - AsteroidsGame.panelY;
            if(posY < -(height >> 2) - 1)
                posY += (GameCanvas.screenHeight + 1) - AsteroidsGame.panelY;
        }
        // Reports whether the ship still has velocity after this move.
        if(velX == 0 && velY == 0)
            return false;
        return true;
    }

    /**
     * Components scaled by 1000, which advance divides back out.
     */
    private static final int sineTable[] = {
        923, 707, 382, 0, 382, 707, 923, 1000
    };
    /**
     * Thrust per step; reset sets maxStep to 21, the last index.
     */
    private static final int accelTable[] = {
        0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 
        4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 
        7, 7
    };
    /**
     * Direction from 1 to 4; together with mode it picks one of 16 headings.
     */
    public int direction;
    /**
     * One of the literals "", "_up", "_lv", "_dn", compared by reference throughout.
     */
    public String mode;
    public int step;
    public int maxStep;
    public int posX;
    public int posY;
    public int lives;
    public int width;
    public int height;
    public int velX;
    public int velY;
    /**
     * Pending turn steps: positive values turn by nextFrame, negative by prevFrame.
     */
    public int spin;
}
