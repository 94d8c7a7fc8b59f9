/*
 * Runs a brick-breaking game as a single Screen driven by an integer state machine: -1 shows a
 * splash while load() builds resources, 0 is the main menu, 1 the high-score table, 2 help, 254
 * active play, and 253, 256, 260 and 261 are message screens between rounds or after a lost life.
 * Each frame update() advances the current state and paint() draws it, while onPointer() and the
 * shared Input flags carry player input. During play, handleInput() moves the paddle and launches
 * balls, then advanceLevel() steps every ball with a swept collision test against the brick grid,
 * checks the roaming shooters and detects cleared rounds. load() must run before update() or
 * paint(), since it creates the menus, ball pool, paddle, board and shooters that the other
 * methods dereference. Progress, the sound choice and high scores are persisted through
 * HighScoreMenu options.
 */
package unnamed;

import gamelib.GameLib;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArkanoidGame extends Screen {

    public static int        typeOne           = 1;

    public static int        frameCount        = 0;

    public static int        typeTwo           = 2;

    public static int        typeThree         = 3;

    public static int        typeFour          = 4;

    public static int        typeFive          = 5;

    public static int        typeSix           = 6;

    public static int        typeSeven         = 7;

    public static int        typeEight         = 8;

    public static Animation  ballFire;

    public static Animation  ballFireBig;

    public static Animation  ballFireSmall;

    /**
     * Three shooter animations, filled by load() from the configuration keys monst0 to monst2; an
     * entry whose string fails to parse is left null.
     */
    public static Animation[] monsterSprites   = new Animation[3];

    /**
     * Read by load() to size balls, so the array length and every ball loop bound stay equal as
     * long as it is not changed after load().
     */
    private int ballPoolSize                   = 32;

    /**
     * Ball pool. compactBalls() keeps visible entries ahead of invisible ones, so the first
     * invisible entry marks the start of the free slots.
     */
    public Ball[] balls;

    /**
     * Brick grid of the current round, held statically so placeBall() can reach it; it also
     * carries the score and the cached count of remaining hits.
     */
    public static GameBoard  levelMap;
    /**
     * Scratch intersection point written by checkBrickHit(); only the per-probe arrays keep
     * results between calls.
     */
    private int              hitX;
    private int              hitY;

    /**
     * For each of the five probes, the squared distance from the probe's start point to its
     * recorded brick crossing, used to pick the earliest hit of the frame.
     */
    private int[]            hitDistSq;

    public static Frame      ballBigImage;

    public static Frame      bombImage;

    /**
     * Bonus frames bon1.png to bon12.png at indices 1 to 12; load() leaves index 0 null.
     */
    public static Frame[] bonusImages          = new Frame[13];

    public static Frame      bulletImage;

    private Frame            lifeIcon;

    public static Frame      ballImage;

    public static Frame      ballSmallImage;
    /**
     * Splash shown in state -1 and handed to both menus as their background; load() clears this
     * field when it finishes.
     */
    private Image        splashImage;
    /**
     * True while a round is paused in the menu; it turns the first menu entry into Continue and
     * makes that entry return straight to play.
     */
    public static boolean    gameInProgress            = false;
    public static boolean    soundEnabled;
    /**
     * Time the current timed screen began; states 256 and 261 move on once more than 1500 ms have
     * passed since it.
     */
    private static long stateTimestamp;
    private int              currentLevel              = 1;
    private int              lives                     = 5;
    /**
     * Column and row of the brick each probe recorded, passed to placeBall() so the right cell
     * receives the hit.
     */
    private int[]            hitCol;
    private int[]            hitRow;
    private int[]            hitPointX;
    private int[]            hitPointY;
    private static HighScoreMenu mainMenu;
    /**
     * End points of the five probe segments, at the ball's position after this frame's move.
     */
    private int[]            corner2X;

    private int[]            corner2Y;

    /**
     * Start points of the five probe segments, at the ball's position before the move; distances
     * in hitDistSq are measured from these.
     */
    private int[]            corner1X;

    private int[]            corner1Y;
    /**
     * Per probe, true until checkBrickHit() records a crossing in the current frame; updateBalls()
     * resets all five before each ball.
     */
    private boolean[]        noHit;
    /**
     * Paddle and power-up state; its centre, y, width and sticky flag feed the ball bounce and the
     * touch zones.
     */
    private GameState            paddle;
    public static Random     random                    = new Random();

    public static String pauseText;

    public static String scoreText;

    /**
     * Furthest round reached, together with the lives and score held on reaching it; saved under
     * the arcanoid option keys and restored by the menu's Continue entry.
     */
    private int              bestLevel                 = 1;
    private int              bestLives                 = 5;
    private int              bestScore                 = 0;
    private static HighScoreMenu highScoreMenu;
    /**
     * Per probe, true when the crossing was on a brick's left or right edge, in which case
     * placeBall() reverses the horizontal velocity; false for top or bottom edges, which reverse
     * the vertical velocity.
     */
    private boolean[]        hitHorizontal;
    /**
     * Current screen: -1 splash, 0 menu, 1 high scores, 2 help, 253 wait for a key before play,
     * 254 play, 256 pause after a lost life, 260 win message, 261 timed round banner.
     */
    public static int state                     = -1;
    /**
     * Number of shooters created by load() and looped over in updateShooters(), paint() and
     * resetLevel().
     */
    public int shooterCount               = 3;
    public Monster[] shooters;


    /**
     * True only in state 254, the active-play screen; every menu, splash and message state returns
     * false.
     */
    public final boolean isPlaying() {
        if (state == 254) {
            return true;
        }
        return false;
    }

    /**
     * The six-entry layout adds Continue, which resumes the best saved round. It only appears when
     * no game is paused. update relies on this exact ordering.
     */
    private void buildMenu() {

        if (bestLevel > 1 && !gameInProgress) {
            String[] names = new String[6];
            names[0] = Config.getString("continue");
            names[1] = Config.getString("start");
            names[2] = Config.getString("highscores");
            names[3] = Config.getString("help");

            // The label shows the current sound setting; update() rewrites this same entry in
            // place when the player toggles it, so no rebuild is needed then.
            names[4] = Config.getString(soundEnabled ? "soundon" : "soundoff");
            
            names[5] = Config.getString("exit");
            mainMenu.setNames(names);
        } else {
            String[] names = new String[5];

            // In the five-entry layout the first item resumes the paused round when one exists and
            // starts a new game otherwise; update() branches on gameInProgress the same way.
            names[0] = gameInProgress ? Config.getString("continue") : Config.getString("start");

            names[1] = Config.getString("highscores");

            names[2] = Config.getString("help");

            names[3] = Config.getString(soundEnabled ? "soundon" : "soundoff");

            names[4] = Config.getString("exit");
            mainMenu.setNames(names);
        }
    }

    /**
     * Routes a touch by state: the menu and help states hand the coordinates to the matching menu,
     * message states only set anyKeyHeld (states 256 and 261 clear it on their next update, so
     * taps there have no lasting effect), and play maps the touch onto key flags.
     */
    public final void onPointer(int x, int y) {
        if (state == 0) {
            mainMenu.onPointerPressed(x, y);
        } else if (state == 1) {
            highScoreMenu.onPointerPressed(x, y);
        } else if (state == 2) {
            mainMenu.onPointerPressed(x, y);
        } else if (state == 3) {
            Input.anyKeyHeld = true;
        } else if (state == 253) {
            Input.anyKeyHeld = true;
        } else if (state == 256) {
            Input.anyKeyHeld = true;
        } else if (state == 260) {
            Input.anyKeyHeld = true;
        } else if (state == 261) {
            Input.anyKeyHeld = true;
        } else if (state == 254) {
            // Paddle centre and half width in screen pixels, giving the left and right paddle
            // edges that split the steering zone.
            int middleX = paddle.paddleX;
            int halfWidth = paddle.paddleWidth >> 1;

            // Touch zones: the bottom text line toggles pause, the lower quarter of the screen
            // steers (left of the paddle or right of it), and anything above launches. Left of the
            // paddle sets leftHeld and right sets rightHeld, matching how handleInput reads those
            // flags.
            if (y > GameCanvas.screenHeight - BitmapFont.getLineHeight() + 1
                    && x < BitmapFont.getWidth(pauseText)) {
                Input.rightSoftHeld = true;
            } else if (y > GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2)) {
                if (x < middleX - halfWidth + 1) {
                    Input.leftHeld = true;
                } else if (x > middleX + halfWidth - 1) {
                    Input.rightHeld = true;
                }
            } else {
                Input.upHeld = true;
            }
        }
    }

    /**
     * Builds an animation from the configuration string under the given key, split on semicolons;
     * any exception while reading or parsing yields null instead of propagating, so callers must
     * allow null.
     */
    public static Animation loadSprite(String path) {
        Animation sprite;
        try {
            sprite = new Animation(Config.split(Config.getString(path), ';'));
        } catch (Exception e) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Allocates the five-slot scratch arrays for the probes in updateBalls(); everything else is
     * created later by load().
     */
    public ArkanoidGame() {

        corner1X = new int[5];
        corner1Y = new int[5];
        corner2X = new int[5];
        corner2Y = new int[5];
        hitPointX = new int[5];
        hitPointY = new int[5];
        hitCol = new int[5];
        hitRow = new int[5];
        hitDistSq = new int[5];
        noHit = new boolean[5];
        hitHorizontal = new boolean[5];
    }

    /**
     * Moves each active, launched ball by velocity times speed in fixed-point coordinates with
     * four fractional bits, so shifting right by 4 gives pixels. Five probe segments from the old
     * to the new position are swept against the bricks the move can reach; if any probe crosses a
     * brick face the earliest crossing wins and placeBall() sets the ball there and bounces it,
     * otherwise Ball.updateBounce() is given the paddle. Balls not launched stay on the paddle,
     * and the pool is compacted at the end.
     */
    private void updateBalls() {
        for (int i = 0; i < ballPoolSize; i++) {
            if (balls[i].active) {
                if (balls[i].hasStarted) {
                    int oldX = balls[i].fixedX;
                    int oldY = balls[i].fixedY;
                    int newX = balls[i].fixedX + balls[i].velocityX * balls[i].speed;
                    int newY = balls[i].fixedY + balls[i].velocityY * balls[i].speed;
                    // The ball's half size in fixed-point units: a half size of 3 pixels gives 48.
                    int radius = balls[i].halfSize << 4;
                    // (perpX, perpY) is the velocity turned a quarter turn and scaled by halfSize,
                    // so adding and subtracting it gives points on either side of the centre,
                    // across the direction of travel.
                    int perpX = -balls[i].halfSize * balls[i].velocityY;
                    int perpY = balls[i].halfSize * balls[i].velocityX;
                    // edge offsets of the leading horizontal and vertical probe lines
                    int offsetX = 0;
                    int offsetY = 0;
                    // Probes 0 and 1 sweep the two side points of the ball; probe 2 sweeps the
                    // leading point, the centre pushed forward by halfSize times each velocity
                    // component.
                    corner1X[0] = oldX + perpX;
                    corner1Y[0] = oldY + perpY;
                    corner1X[1] = oldX - perpX;
                    corner1Y[1] = oldY - perpY;
                    corner1X[2] = oldX + perpY;
                    corner1Y[2] = oldY - perpX;
                    corner2X[0] = newX + perpX;
                    corner2Y[0] = newY + perpY;
                    corner2X[1] = newX - perpX;
                    corner2Y[1] = newY - perpY;
                    corner2X[2] = newX + perpY;
                    corner2Y[2] = newY - perpX;
                    // Probes 3 and 4 are completed per direction below: probe 3 follows the ball's
                    // leftmost or rightmost point and probe 4 its top or bottom point, whichever
                    // faces the motion.
                    corner1X[3] = 0;
                    corner2X[3] = 0;
                    corner1Y[3] = oldY;
                    corner2Y[3] = newY;
                    corner1X[4] = oldX;
                    corner2X[4] = newX;
                    corner1Y[4] = 0;
                    corner2Y[4] = 0;
                    // 1..9 keypad-like direction from the signs of the velocity
                    int direction = (balls[i].velocityY < 0 ? 1 : (balls[i].velocityY == 0 ? 4 : 7))
                            + (balls[i].velocityX < 0 ? 0 : (balls[i].velocityX == 0 ? 1 : 2));

                    // Every probe starts at "no hit" (noHit true). checkBrickHit clears the
                    // flag when it records a crossing.
                    hitPointX[0] = 0;
                    hitPointY[0] = 0;
                    hitCol[0] = 0;
                    hitRow[0] = 0;
                    hitHorizontal[0] = false;
                    noHit[0] = true;
                    hitPointX[1] = 0;
                    hitPointY[1] = 0;
                    hitCol[1] = 0;
                    hitRow[1] = 0;
                    hitHorizontal[1] = false;
                    noHit[1] = true;
                    hitPointX[2] = 0;
                    hitPointY[2] = 0;
                    hitCol[2] = 0;
                    hitRow[2] = 0;
                    hitHorizontal[2] = false;
                    noHit[2] = true;
                    hitPointX[3] = 0;
                    hitPointY[3] = 0;
                    hitCol[3] = 0;
                    hitRow[3] = 0;
                    hitHorizontal[3] = false;
                    noHit[3] = true;
                    hitPointX[4] = 0;
                    hitPointY[4] = 0;
                    hitCol[4] = 0;
                    hitRow[4] = 0;
                    hitHorizontal[4] = false;
                    noHit[4] = true;

                    // Example: velocityY -2 and velocityX 3 give 1 + 2 = 3, up and right.
                    // Directions 1, 2 and 4 test brick right edges (side 1) and bottom edges (side
                    // 0); 3 tests left and bottom; 6, 8 and 9 test left and top; 7 tests right and
                    // top. Direction 5, a ball with no velocity, matches no case, so no probe
                    // records a hit and the ball goes to updateBounce().
                    switch (direction) {
                        case 2:
                        case 4:
                        case 1: {
                            offsetX = -radius;
                            offsetY = -radius;
                            corner1X[3] = oldX - radius;
                            corner2X[3] = newX - radius;
                            corner1Y[4] = oldY - radius;
                            corner2Y[4] = newY - radius;
                            // Scan range in grid cells, widened by one cell past both ends of the
                            // move. In oldX + radius >> 4 the shift binds after the addition, so
                            // the fixed-point sum is turned into pixels before the column lookup.
                            int startCol = levelMap.xToColumn(oldX + radius >> 4) + 1;
                            int startRow = levelMap.yToRow(oldY + radius >> 4) + 1;
                            int endCol = levelMap.xToColumn(newX - radius >> 4) - 1;
                            int endRow = levelMap.yToRow(newY - radius >> 4) - 1;
                            // Cells outside rows 0 to 20 or columns 0 to 10 are skipped, as are
                            // cells whose kind is 0 or less. Every probe is tested against both
                            // faces the ball can meet; checkBrickHit() keeps only the closest
                            // crossing per probe, so scan order matters only on equal distances,
                            // where the later test wins.
                            for (int row = startRow; row >= endRow; row--) {
                                if (row >= 0 && row <= 20) {
                                    for (int col = startCol; col >= endCol; col--) {
                                        if (col >= 0 && col <= 10 && levelMap.cells[row][col].kind > 0) {
                                            for (int j = 0; j < 5; j++) {
                                                checkBrickHit(col, row, 1, j);
                                                checkBrickHit(col, row, 0, j);
                                            }
                                        }
                                    }
                                }
                            }
                        } break;
                        case 3: {
                            offsetX = radius;
                            offsetY = -radius;
                            corner1X[3] = oldX + radius;
                            corner2X[3] = newX + radius;
                            corner1Y[4] = oldY - radius;
                            corner2Y[4] = newY - radius;
                            // Moving right, the column range starts one cell left of the old
                            // position and ends one cell right of the new one, and columns are
                            // walked upward.
                            int startCol = levelMap.xToColumn(oldX - radius >> 4) - 1;
                            int startRow = levelMap.yToRow(oldY + radius >> 4) + 1;
                            int endCol = levelMap.xToColumn(newX + radius >> 4) + 1;
                            int endRow = levelMap.yToRow(newY - radius >> 4) - 1;
                            for (int row = startRow; row >= endRow; row--) {
                                if (row >= 0 && row <= 20) {
                                    for (int col = startCol; col <= endCol; col++) {
                                        if (col >= 0 && col <= 10 && levelMap.cells[row][col].kind > 0) {
                                            for (int j = 0; j < 5; j++) {
                                                checkBrickHit(col, row, 3, j);
                                                checkBrickHit(col, row, 0, j);
                                            }
                                        }
                                    }
                                }
                            }
                        } break;
                        // Straight down, straight right and down-right share the lower-right
                        // handling, testing brick left edges (side 3) and top edges (side 2) with
                        // rows and columns both walked upward.
                        case 8:
                        case 6:
                        case 9: {
                            offsetX = radius;
                            offsetY = radius;
                            corner1X[3] = oldX + radius;
                            corner2X[3] = newX + radius;
                            corner1Y[4] = oldY + radius;
                            corner2Y[4] = newY + radius;
                            int startCol = levelMap.xToColumn(oldX - radius >> 4) - 1;
                            int startRow = levelMap.yToRow(oldY - radius >> 4) - 1;
                            int endCol = levelMap.xToColumn(newX + radius >> 4) + 1;
                            int endRow = levelMap.yToRow(newY + radius >> 4) + 1;
                            for (int row = startRow; row <= endRow; row++) {
                                if (row >= 0 && row <= 20) {
                                    for (int col = startCol; col <= endCol; col++) {
                                        if (col >= 0 && col <= 10 && levelMap.cells[row][col].kind > 0) {
                                            for (int j = 0; j < 5; j++) {
                                                checkBrickHit(col, row, 3, j);
                                                checkBrickHit(col, row, 2, j);
                                            }
                                        }
                                    }
                                }
                            }
                        } break;
                        // Down and to the left: right edges (side 1) and top edges (side 2), with
                        // columns walked downward and rows upward.
                        case 7: {
                            offsetX = -radius;
                            offsetY = radius;
                            corner1X[3] = oldX - radius;
                            corner2X[3] = newX - radius;
                            corner1Y[4] = oldY + radius;
                            corner2Y[4] = newY + radius;
                            int startCol = levelMap.xToColumn(oldX + radius >> 4) + 1;
                            int startRow = levelMap.yToRow(oldY - radius >> 4) - 1;
                            int endCol = levelMap.xToColumn(newX - radius >> 4) - 1;
                            int endRow = levelMap.yToRow(newY + radius >> 4) + 1;
                            for (int row = startRow; row <= endRow; row++) {
                                if (row >= 0 && row <= 20) {
                                    for (int col = startCol; col >= endCol; col--) {
                                        if (col >= 0 && col <= 10 && levelMap.cells[row][col].kind > 0) {
                                            for (int j = 0; j < 5; j++) {
                                                checkBrickHit(col, row, 1, j);
                                                checkBrickHit(col, row, 2, j);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // At least one probe crossed a brick face this frame.
                    if (!noHit[0] || !noHit[1] || !noHit[2] || !noHit[3] || !noHit[4]) {
                        int minPoint = 1000000;
                        int minIdx = 0;
                        // Picks the probe with the smallest recorded distance; the loop runs from
                        // 4 down with <=, so on a tie the lowest index wins. Example: distances
                        // 50, none, 30, 30, none choose probe 2.
                        for (int j = 4; j >= 0; j--) {
                            if (!noHit[j] && hitDistSq[j] <= minPoint) {
                                minPoint = hitDistSq[j];
                                minIdx = j;
                            }
                        }
                        // Each case removes the offset its probe was built with, turning the
                        // crossing point into the ball centre at contact: probe 2 started at old +
                        // (perpY, -perpX), so the centre is the hit point minus that; probes 3 and
                        // 4 remove offsetX or offsetY.
                        switch (minIdx) {
                            default:
                            case 0:
                                placeBall(balls[i], hitPointX[0] - perpX, hitPointY[0] - perpY,
                                        hitCol[0], hitRow[0], hitHorizontal[0]);
                                break;
                            case 1:
                                placeBall(balls[i], hitPointX[1] + perpX, hitPointY[1] + perpY,
                                        hitCol[1], hitRow[1], hitHorizontal[1]);
                                break;
                            case 2:
                                placeBall(balls[i], hitPointX[2] - perpY, hitPointY[2] + perpX,
                                        hitCol[2], hitRow[2], hitHorizontal[2]);
                                break;
                            case 3:
                                placeBall(balls[i], hitPointX[3] - offsetX, hitPointY[3],
                                        hitCol[3], hitRow[3], hitHorizontal[3]);
                                break;
                            case 4:
                                placeBall(balls[i], hitPointX[4], hitPointY[4] - offsetY,
                                        hitCol[4], hitRow[4], hitHorizontal[4]);
                                break;
                        }
                    } else if (balls[i]
                            .updateBounce(paddle.paddleX, paddle.paddleY, paddle.paddleX - (paddle.paddleWidth >> 1),
                                    paddle.paddleX + (paddle.paddleWidth >> 1), paddle.sticky)) {
                        // updateBounce() received the paddle's centre, y, left and right edges and
                        // sticky flag; a true result means this ball was lost.
                        loseLife();
                    }
                }
            } else if (paddle.sticky) {
                // A ball not active while the paddle is sticky is still updated against the
                // paddle; its result is not checked here.
                balls[i].updateBounce(paddle.paddleX, paddle.paddleY, paddle.paddleX - (paddle.paddleWidth >> 1),
                        paddle.paddleX + (paddle.paddleWidth >> 1), paddle.sticky);
            } else {
                // Otherwise the waiting ball is pinned just above the paddle, shifted right by its
                // half size, until a launch marks it active.
                balls[i].setPosition(paddle.paddleX + balls[i].halfSize, paddle.paddleY - 1);
            }
        }
        // Runs after every ball has moved, so reordering the array never skips or repeats a ball
        // within this loop.
        compactBalls();
    }

    /**
     * Every shooter that is not active is respawned, then active ones move and are tested against
     * each launched ball by squared centre distance. A shooter in state 0 that touches a ball in
     * state 2 or below takes it as its target and switches to state 3; any other contact ends the
     * shooter, reverses the ball and adds one point.
     */
    private void updateShooters() {
        for (int i = 0; i < shooterCount; i++) {
            if (!shooters[i].active) {
                shooters[i].spawn();
            }
            if (shooters[i].active) {
                shooters[i].move();
                for (int j = 0; j < ballPoolSize; j++) {
                    if (balls[j].hasStarted) {
                        int deltaX = balls[j].centerX - shooters[i].posX;
                        int deltaY = balls[j].posY - shooters[i].posY;
                        if (deltaX * deltaX + deltaY * deltaY <= (balls[j].halfSize + shooters[i].halfSize)
                                * (balls[j].halfSize + shooters[i].size)) {
                            if (shooters[i].state == 0 && balls[j].state <= 2) {
                                // Capturing the only ball in play costs a life: at zero lives the
                                // round is lost through loseLife(); otherwise a replacement ball
                                // is started on the paddle from a free slot. Other captures just
                                // reduce ballsLeft.
                                if (paddle.ballsLeft == 1) {
                                    if (lives > 0) {
                                        lives--;
                                        if (lives == 0) {
                                            // ballsLeft is set to 1 so loseLife() drops it to 0
                                            // and takes the life-lost path, which decrements lives
                                            // again and opens state 256.
                                            paddle.ballsLeft = 1;
                                            loseLife();
                                            return;
                                        }
                                        int k;
                                        // This finds the first invisible slot. If k equals
                                        // ballPoolSize, no spare exists and the capture does not
                                        // happen.
                                        for (k = 0; k < ballPoolSize && balls[k].visible; k++) {
                                        }
                                        if (k != ballPoolSize) {
                                            balls[k].active = false;
                                            balls[k].visible = false;
                                            balls[k].hasStarted = true;
                                            balls[k].halfSize = balls[j].halfSize;
                                            // The spare takes the captured ball's size and starts
                                            // on the paddle in the same spot waiting balls use.
                                            balls[k].start(paddle.paddleX + balls[j].halfSize, paddle.paddleY - 1);
                                        }
                                        if (k != ballPoolSize) {
                                            balls[j].hasStarted = false;
                                            shooters[i].target = balls[j];
                                            shooters[i].state = 3;
                                        }
                                    } else {
                                        // No lives remain to spend, so the ball is lost through
                                        // loseLife(); continue moves on to the next ball.
                                        paddle.ballsLeft = 1;
                                        loseLife();
                                        continue;
                                    }
                                } else {
                                    balls[j].hasStarted = false;
                                    shooters[i].target = balls[j];
                                    shooters[i].state = 3;
                                    paddle.ballsLeft--;
                                }
                                continue;
                            }
                            // Contact in any other case: the shooter finishes, the ball reverses
                            // both velocity components and the score rises by one.
                            shooters[i].finish();
                            balls[j].velocityX *= -1;
                            balls[j].velocityY *= -1;
                            levelMap.score++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called once per game frame. A positive levelMap.hitsLeft means bricks remain, so the frame is
     * played normally. Otherwise the board is recounted. If nothing breakable is left, the game
     * moves on to the next round, and round 50 ends the game.
     */
    private void advanceLevel() {
        if (levelMap.hitsLeft > 0) {
            // Order within a play frame: paddle.adjustLives() may change the lives count, then
            // balls move and collide, the paddle ticks, and shooters update last.
            lives = paddle.adjustLives(lives, ballPoolSize);
            updateBalls();
            paddle.tick();
            updateShooters();
            return;
        }
        int totalHits = 0;
        for (int y = 0; y < GameBoard.rows; y++) {
            Cell[] cells = levelMap.cells[y];
            for (int x = 0; x < GameBoard.columns; x++) {
                Cell cell;
                // Kinds 3, 5, -101 and -102 are left out of the count, so cells of those kinds
                // never keep a round from ending.
                if ((cell = cells[x]).kind != 3 && cell.kind != -101 && cell.kind != -102 && cell.kind != 5) {
                    totalHits += cell.hits;
                }
            }
        }
        // Hits still remain, so the count is cached in hitsLeft and play continues on the next
        // frame.
        if (totalHits > 0) {
            levelMap.hitsLeft = totalHits;
            return;
        }
        // Round cleared: every ball is deactivated before the board changes.
        for (int i = 0; i < ballPoolSize; i++) {
            if (balls[i] != null) {
                balls[i].setActive(false);
            }
        }
        if (currentLevel == 50) {
            gameOver();
        } else {
            currentLevel++;
            // Progress is saved only when this round is further than any saved before; the lives
            // and score at that moment are saved with it.
            if (bestLevel < currentLevel) {
                bestLevel = currentLevel;
                bestLives = lives;
                bestScore = levelMap.score;
                HighScoreMenu.writeOption("arcanoidlevel", bestLevel);
                HighScoreMenu.writeOption("arcanoidlife", bestLives);
                HighScoreMenu.writeOption("arcanoidscore", bestScore);
            }
            // Reaching round 8 shows the win message (state 260) first, which leads to the round
            // banner on a key press; every other round goes straight to the banner.
            if (currentLevel == 8) {
                state = 260;
            } else {
                state = 261;
            }
            Input.anyKeyHeld = false;
            resetLevel();
            // A failing round load is caught and ignored, leaving the state change above in place.
            try {
                levelMap.loadRound(currentLevel);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the shared Input flags once per play frame and refreshes stateTimestamp. Right wins
     * over left when both are held. Up or fire marks every pool ball active, which launches
     * waiting balls, returns the paddle from mode 5 through switchMode() and calls fire(). A
     * completed cheat entry jumps to the round given by its last two digits, with five lives.
     */
    private void handleInput() {
        stateTimestamp = System.currentTimeMillis();
        if (Input.rightHeld) {
            paddle.movePaddle(true);
        } else if (Input.leftHeld) {
            paddle.movePaddle(false);
        }
        if (Input.upHeld || Input.fireHeld) {
            Input.anyKeyHeld = false;
            for (int i = 0; i < ballPoolSize; i++) {
                balls[i].active = true;
            }
            if (paddle.mode == 5) {
                paddle.switchMode();
            }
            paddle.fire();
        }
        if (Input.cheatActive) {
            // Example: a cheat sequence ending in 1 and 2 selects round 12.
            currentLevel = Input.cheatCode[Input.cheatCode.length - 2] * 10
                    + Input.cheatCode[Input.cheatCode.length - 1];
            Input.cheatActive = false;
            if (currentLevel == 8) {
                state = 260;
            } else {
                state = 261;
            }
            lives = 5;
            Input.anyKeyHeld = false;
            resetLevel();
            try {
                levelMap.loadRound(currentLevel);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Intersects probe ptIdx with one face of the brick at (col, row). Even sides are horizontal
     * lines, 0 at the row's end y and 2 at its start y; odd sides are vertical lines, 1 at the
     * column's end x and 3 at its start x. A crossing strictly inside the face is recorded unless
     * a closer one is already held. Returns true whenever the segment crosses inside the face,
     * changed record or not; updateBalls() ignores the result.
     */
    private boolean checkBrickHit(int col, int row, int side, int ptIdx) {
        if (side % 2 == 0) {
            hitY = side == 0 ? levelMap.rowEndY(row) : levelMap.rowToY(row);
            // A negative product means the segment's ends lie strictly on opposite sides of the
            // line, so touching it at an end does not count; it also guarantees the divisor below
            // is not zero.
            if ((corner2Y[ptIdx] - hitY) * (corner1Y[ptIdx] - hitY) < 0) {
                // The line through both ends solved for x at hitY, x1 + (x2 - x1)(y - y1) / (y2 -
                // y1), expanded so a single integer division is left. Example: from (0,0) to
                // (10,20) with hitY 10 gives 100 / 20 = 5. The division truncates toward zero.
                hitX = ((corner2X[ptIdx] - corner1X[ptIdx]) * hitY
                        + corner1X[ptIdx] * corner2Y[ptIdx] - corner1Y[ptIdx] * corner2X[ptIdx])
                        / (corner2Y[ptIdx] - corner1Y[ptIdx]);
                // The crossing must fall strictly between the column's start and end x, so a hit
                // exactly on a brick corner is not taken from this face.
                if ((levelMap.columnToX(col) - hitX) * (levelMap.columnEndX(col) - hitX) < 0) {
                    int distSq = 0;
                    int distX = hitX - corner1X[ptIdx];
                    int distY = hitY - corner1Y[ptIdx];
                    distSq = distX * distX + distY * distY;
                    // noHit is false once a hit has been recorded for this probe. From then on,
                    // only a crossing at an equal or shorter distance from the start point
                    // replaces it.
                    if (!noHit[ptIdx] && distSq > hitDistSq[ptIdx]) {
                        return true;
                    }
                    hitPointX[ptIdx] = hitX;
                    hitPointY[ptIdx] = hitY;
                    noHit[ptIdx] = false;
                    hitCol[ptIdx] = col;
                    hitRow[ptIdx] = row;
                    // Top or bottom face: placeBall() will reverse the vertical velocity.
                    hitHorizontal[ptIdx] = false;
                    hitDistSq[ptIdx] = distSq;
                    return true;
                }
            }
        } else {
            hitX = side == 1 ? levelMap.columnEndX(col) : levelMap.columnToX(col);
            if ((corner1X[ptIdx] - hitX) * (corner2X[ptIdx] - hitX) < 0) {
                // The same solve with the axes swapped: y where the segment meets the vertical
                // line x = hitX.
                hitY = ((corner2Y[ptIdx] - corner1Y[ptIdx]) * hitX
                        + corner1Y[ptIdx] * corner2X[ptIdx] - corner1X[ptIdx] * corner2Y[ptIdx])
                        / (corner2X[ptIdx] - corner1X[ptIdx]);
                if ((levelMap.rowToY(row) - hitY) * (levelMap.rowEndY(row) - hitY) < 0) {
                    int dist = 0;
                    int distX = hitX - corner1X[ptIdx];
                    int distY = hitY - corner1Y[ptIdx];
                    dist = distX * distX + distY * distY;
                    if (!noHit[ptIdx] && dist > hitDistSq[ptIdx]) {
                        return true;
                    }
                    hitPointX[ptIdx] = hitX;
                    hitPointY[ptIdx] = hitY;
                    noHit[ptIdx] = false;
                    hitCol[ptIdx] = col;
                    hitRow[ptIdx] = row;
                    // Left or right face: placeBall() will reverse the horizontal velocity.
                    hitHorizontal[ptIdx] = true;
                    hitDistSq[ptIdx] = dist;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases every resource and nulls the statics, so the next load() rebuilds them from
     * scratch. The loops start at index 1, so entry 0 of balls, shooters and bonusImages is not
     * released here. monsterSprites starts at index 0.
     */
    public final void release() {
        if (levelMap != null) {
            levelMap.release();
        }
        levelMap = null;
        if (paddle != null) {
            paddle.release();
        }
        paddle = null;
        if (balls != null) {
            for (int i = 1; i < balls.length; i++) {
                if (balls[i] != null) {
                    balls[i].release();
                }
                balls[i] = null;
            }
        }
        balls = null;
        if (shooters != null) {
            for (int i = 1; i < shooters.length; i++) {
                shooters[i].release();
                shooters[i] = null;
            }
        }
        shooters = null;
        lifeIcon = null;
        bombImage = null;
        bulletImage = null;
        ballBigImage = null;
        ballImage = null;
        ballSmallImage = null;
        if (bonusImages != null) {
            for (int i = 1; i < 13; i++) {
                bonusImages[i] = null;
            }
        }
        ballFireBig = null;
        ballFire = null;
        ballFireSmall = null;
        if (monsterSprites != null) {
            for (int i = 0; i <= 2; i++) {
                monsterSprites[i] = null;
            }
        }
        splashImage = null;
        if (highScoreMenu != null) {
            // Each menu is disposed before its static reference is dropped, and a missing menu is
            // skipped.
            highScoreMenu.dispose();
        }
        highScoreMenu = null;
        if (mainMenu != null) {
            mainMenu.dispose();
        }
        mainMenu = null;
        System.gc();
    }

    /**
     * Draws the current state. Message states tile a background and print a centred message;
     * states 0 and 2 draw the main menu, which also shows the help text; 1 the score table; -1 the
     * splash; 254 the board, paddle, shooters, balls and the heads-up text.
     */
    public final void paint() {
        switch (state) {
            case 253:
            case 256:
            case 260:
            case 261: {
                // The background tile cycles with the round: round 1 uses tile2.png, round 3
                // tile4.png, round 4 tile1.png. It is repeated in steps of the tile size until the
                // screen is covered.
                int tileNumber = currentLevel % 4 + 1;
                Frame bgFrame = SpriteSheet.getFrame(new StringBuffer().append("tile").append(tileNumber).append(".png").toString());
                for (int y = 0; y < GameCanvas.screenHeight; y += bgFrame.height) {
                    for (int x = 0; x < GameCanvas.screenWidth; x += bgFrame.width) {
                        bgFrame.draw(x, y);
                    }
                }
                // After the last life the message screen shows the game-over text and the final
                // score instead of a round number.
                if (lives <= 0) {
                    drawText(Config.getString("str_over"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    drawText(new StringBuffer().append(Config.getString("Score")).append(" ")
                            .append(levelMap.score).toString(),
                            GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.TOP);
                } else if (state == 260) {
                    drawText(Config.getString("WinMessage"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // Rounds past 7 add a line of text above the round number.
                    if (currentLevel > 7) {
                        drawText(Config.getString("KeepPlaying"), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 15, Graphics.HCENTER | Graphics.TOP);
                    }
                    drawText(new StringBuffer().append(Config.getString("Level")).append(" ").append(currentLevel).toString(),
                            GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                }
            } break;
            case 0:
            case 2:
                mainMenu.paint();
                break;
            case 1:
                highScoreMenu.paint();
                break;
            case -1:
                // Splash: the screen is filled with a solid colour, then the splash image is drawn
                // centred at the top if it loaded.
                GameCanvas.screenGraphics.setColor(7475474);
                GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (splashImage != null) {
                    SpriteSheet.graphics.drawImage(this.splashImage, GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 254:
                // The board's front image is drawn first, then the cells tick and the paddle is
                // drawn; the back image is drawn again with the clip narrowed to the strip right
                // of the board, leftMargin wide, and the clip is then restored to the full screen.
                SpriteSheet.graphics.drawImage(levelMap.frontImage, 0, 0, 0);
                levelMap.tickCells();
                paddle.drawPaddle();
                GameCanvas.screenGraphics.setClip(levelMap.leftMargin + levelMap.boardWidth, 0, levelMap.leftMargin, GameCanvas.screenHeight);
                SpriteSheet.graphics.drawImage(levelMap.backImage, 0, 0, 0);
                GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Counts shooters holding a captured ball and remembers the index of the last one.
                int remainingShooters = 0;
                int shooterIdx = 0;
                for (int j = 0; j < shooterCount; j++) {
                    shooters[j].draw();
                    if (shooters[j].target != null) {
                        remainingShooters++;
                        shooterIdx = j;
                    }
                }
                // ballsOutside counts the visible balls after each is drawn.
                int ballsOutside = 0;
                for (int b = 0; b < ballPoolSize; b++) {
                    balls[b].draw();
                    if (balls[b].visible) {
                        ballsOutside++;
                    }
                }
                // When the visible ball count equals the number of captures, the first ball that
                // is both launched and active is restarted on the paddle, marked inactive and
                // visible, with the half size of the last capturing shooter's target.
                if (ballsOutside == remainingShooters) {
                    for (int b = 0; b < ballPoolSize; b++) {
                        if (balls[b].hasStarted && balls[b].active) {
                            balls[b].active = false;
                            balls[b].visible = true;
                            balls[b].hasStarted = true;
                            balls[b].halfSize = shooters[shooterIdx].target.halfSize;
                            balls[b].start(paddle.paddleX + shooters[shooterIdx].target.halfSize, paddle.paddleY - 1);
                            break;
                        }
                    }
                }
                // Heads-up text: the life icon at the top left with the lives count after an x,
                // the score right-aligned to 2 × leftMargin + boardWidth, and the pause label at
                // the bottom left, the area onPointer() treats as the pause button.
                lifeIcon.draw(1, levelMap.topMargin + 12 - lifeIcon.height);
                drawText("x", lifeIcon.width + 2, levelMap.topMargin, 0);
                drawText(new StringBuffer().append("").append(lives).toString(), lifeIcon.width + 4 + BitmapFont.getWidth("x"), levelMap.topMargin, 0);
                int scoreX = (levelMap.leftMargin << 1) + levelMap.boardWidth - BitmapFont.getWidth(new StringBuffer().append(scoreText).append(" ").append(levelMap.score).toString());
                drawText(new StringBuffer().append(scoreText).append(" ").append(levelMap.score).toString(), scoreX, levelMap.topMargin + 2, 0);
                drawText(pauseText, 1, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    private static void drawText(String text, int x, int y, int anchor) {
        BitmapFont.drawString(GameCanvas.screenGraphics, text, x, y, anchor);
    }

    /**
     * Returns a value from min to max inclusive. Example: randomRange(2, 5) takes the absolute
     * random draw modulo 4 and adds 2, giving 2 to 5.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Shows the splash (state -1, repainted at once), then builds everything play needs and ends
     * in the main menu (state 0). Order matters: the sprite sheet is loaded before any getFrame()
     * call, Config.load("/ark/anim") before the loadSprite() calls that read it, and the pool,
     * paddle, board and shooters exist before paddle.init() and resetLevel() use them. Translated
     * texts are read after Config.load("/translate").
     */
    public final void load() throws IOException {
        long startTime = System.currentTimeMillis();
        System.gc();
        state = -1;
        splashImage = loadImage("/ark/splash");
        GameLib.canvas.repaintNow();

        // The sound preference is stored as 0 or 1, with 0 passed as the default.
        soundEnabled = HighScoreMenu.readOption("arcanoidsound", 0) != 0;

        SpriteSheet.load("/ark/all");
        lifeIcon = SpriteSheet.getFrame("lifeIcon.png");
        mainMenu = new HighScoreMenu();
        mainMenu.backBuffer = splashImage;
        // Saved progress is read before buildMenu() so the menu layout reflects it.
        bestLevel = HighScoreMenu.readOption("arcanoidlevel", bestLevel);
        bestLives = HighScoreMenu.readOption("arcanoidlife", bestLives);
        bestScore = HighScoreMenu.readOption("arcanoidscore", bestScore);
        buildMenu();
        highScoreMenu = new HighScoreMenu();
        highScoreMenu.backBuffer = splashImage;
        highScoreMenu.loadScores(1, "arcanoid");
        highScoreMenu.state = 2;
        highScoreMenu.visibleRows = 8;
        // Row height divides the menu's maximum height, less twice the padding and the inner
        // padding, among the eight visible rows. Example: 200 - 2 × 10 - 4 = 176 gives 22 per row.
        HighScoreMenu.rowHeight = (HighScoreMenu.maxHeight - (highScoreMenu.padding << 1) - highScoreMenu.innerPadding)
                / highScoreMenu.visibleRows;
        ballSmallImage = SpriteSheet.getFrame("ballSmall.png");
        ballImage = SpriteSheet.getFrame("ball1.png");
        ballBigImage = SpriteSheet.getFrame("ballBig.png");
        bulletImage = SpriteSheet.getFrame("bullet.png");
        bombImage = SpriteSheet.getFrame("bomba-monstr_2.png");
        Config.load("/ark/anim");
        ballFireSmall = loadSprite("ballFireSmall");
        ballFire = loadSprite("ballFire");
        ballFireBig = loadSprite("ballFireBig");
        for (int i = 0; i <= 2; i++) {
            monsterSprites[i] = loadSprite(new StringBuffer().append("monst").append(i).toString());
        }
        // Index 0 has no bonus frame.
        bonusImages[0] = null;
        for (int i = 1; i < 13; i++) {
            bonusImages[i] = SpriteSheet.getFrame(new StringBuffer().append("bon").append(i).append(".png").toString());
        }
        currentLevel = 1;
        // The ball pool has 32 slots. Every ball loop in this class iterates over
        // that count.
        balls = new Ball[ballPoolSize];
        shooters = new Monster[shooterCount];
        paddle = new GameState(this);

        for (int i = 0; i < ballPoolSize; i++) {
            balls[i] = new Ball(0);
        }
        levelMap = new GameBoard(this, paddle);
        for (int i = 0; i < shooterCount; i++) {
            shooters[i] = new Monster(levelMap, paddle);
        }
        levelMap.score = 0;
        // The board's margins are copied into every ball once the board exists.
        paddle.init(balls, levelMap);
        for (int i = 0; i < ballPoolSize; i++) {
            balls[i].margin = levelMap.leftMargin;
            balls[i].minY = levelMap.topMargin;
        }
        resetLevel();

        mainMenu.loadText("/ark/help.txt");
        Config.load("/translate");
        scoreText = Config.getString("Score");
        pauseText = Config.getString("pause");
        long elapsed;
        // Keeps the splash up for at least 1500 ms in total: a load taking 400 ms sleeps 1100 ms
        // more. An interrupted sleep just ends early.
        if ((elapsed = System.currentTimeMillis() - startTime) < 1500L) {
            try {
                Thread.sleep(1500L - elapsed);
            } catch (InterruptedException e) {
            }
        }
        // The menus hold their own reference to the splash as background, so clearing this field
        // only ends its use by the state -1 painting.
        splashImage = null;
        System.gc();
        state = 0;
    }

    /**
     * Tries name.png first and falls back to name.jpg; returns null if neither loads.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append(name).append(".png").toString());
        } catch (Exception e) {
            try {
                img = Image.createImage(new StringBuffer().append(name).append(".jpg").toString());
            } catch (Exception ex) {
            }
        }
        return img;
    }

    /**
     * Removes one ball in play. Losing the last ball costs a life and shows state 256. After 1500
     * ms, update resumes play or ends the game once lives reach 0.
     */
    public final void loseLife() {
        paddle.ballsLeft--;
        if (paddle.ballsLeft <= 0) {
            lives--;
            // resetLevel() ends the shooters, parks every ball and clears input before the pause
            // screen.
            resetLevel();
            state = 256;
            stateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Advances one frame of the current state. Menu entries are matched by position, so each case
     * checks which layout buildMenu() produced: six entries (saved progress, no paused game) are
     * Continue, Start, High scores, Help, Sound, Exit; five entries are Start or Continue, High
     * scores, Help, Sound, Exit.
     */
    public final void update() {
        switch (state) {
            case 0: {
                // Only Help reads done; one left set in the list (exit, the left soft key) would
                // close the next Help at once.
                mainMenu.done = false;
                mainMenu.update();
                if (mainMenu.activated) {
                    switch (mainMenu.selectedIndex) {
                        // First entry: resume the paused round if there is one; otherwise start at
                        // the saved progress in the six-entry layout, or at round 1 with five
                        // lives in the five-entry one, and show the round banner (state 261).
                        case 0:
                            if (gameInProgress) {
                                state = 254;
                                // Direction and soft-key flags are cleared so keys pressed in the
                                // menu do not act on the resumed round.
                                Input.rightHeld = false;
                                Input.leftHeld = false;
                                Input.downHeld = false;
                                Input.rightSoftHeld = false;
                                gameInProgress = false;
                                buildMenu();
                            } else {
                                gameInProgress = false;
                                buildMenu();
                                for (int i = 0; i < ballPoolSize; i++) {
                                    if (balls[i] != null) {
                                        balls[i].setActive(false);
                                    }
                                }
                                // Only the six-entry layout reaches here with bestLevel above 1,
                                // since the five-entry layout without a paused game requires
                                // bestLevel of 1 or less.
                                if (bestLevel > 1) {
                                    lives = bestLives;
                                    currentLevel = bestLevel;
                                    levelMap.score = bestScore;
                                } else {
                                    lives = 5;
                                    currentLevel = 1;
                                    levelMap.score = 0;
                                }
                                resetLevel();
                                try {
                                    levelMap.loadRound(currentLevel);
                                } catch (Exception e) {
                                }
                                state = 261;
                                stateTimestamp = System.currentTimeMillis();
                                Input.anyKeyHeld = false;
                            }
                            break;
                        case 1:
                            // Second entry: a fresh game from round 1 in the six-entry layout, the
                            // high-score table in the five-entry one.
                            if (bestLevel > 1 && !gameInProgress) {
                                gameInProgress = false;
                                buildMenu();
                                for (int i = 0; i < ballPoolSize; i++) {
                                    if (balls[i] != null) {
                                        balls[i].setActive(false);
                                    }
                                }
                                lives = 5;
                                currentLevel = 1;
                                levelMap.score = 0;
                                resetLevel();
                                try {
                                    levelMap.loadRound(currentLevel);
                                } catch (Exception e) {
                                }
                                state = 261;
                                stateTimestamp = System.currentTimeMillis();
                                Input.anyKeyHeld = false;
                            } else {
                                state = 1;
                            }
                            break;
                        case 2:
                            // Third entry: high scores or help, depending on layout; help runs
                            // inside mainMenu with its state set to 3.
                            if (bestLevel > 1 && !gameInProgress) {
                                state = 1;
                            } else {
                                state = 2;
                                mainMenu.state = 3;
                            }
                            break;
                        case 3:
                            // Fourth entry: help in the six-entry layout, the sound toggle in the
                            // five-entry one; the toggle is saved as 1 or 0.
                            if (bestLevel > 1 && !gameInProgress) {
                                state = 2;
                                mainMenu.state = 3;
                            } else {
                                soundEnabled = !soundEnabled;
                                mainMenu.names[mainMenu.selectedIndex] = Config.getString(soundEnabled ? "soundon" : "soundoff");
                                HighScoreMenu.writeOption("arcanoidsound", soundEnabled ? 1 : 0);
                            }
                            break;
                        case 4:
                            // Fifth entry: while paused it is Exit of the five-entry layout and
                            // abandons the round, rebuilding the menu; with saved progress it is
                            // the sound toggle; otherwise it is Exit and calls GameLib.reset().
                            if (gameInProgress) {
                                mainMenu.done = true;
                                gameInProgress = false;
                                buildMenu();
                                state = 0;
                            } else if (bestLevel > 1) {
                                soundEnabled = !soundEnabled;
                                mainMenu.names[mainMenu.selectedIndex] = Config.getString(soundEnabled ? "soundon" : "soundoff");
                                HighScoreMenu.writeOption("arcanoidsound", soundEnabled ? 1 : 0);
                            } else {
                                GameLib.reset();
                            }
                            break;
                        case 5:
                            // Sixth entry, present only in the six-entry layout: Exit.
                            GameLib.reset();
                            break;
                    }
                }

            } break;
            case 1:
                // done is cleared before each update so only a close request from this frame
                // returns to the menu, with the cursor on entry 1.
                highScoreMenu.done = false;
                highScoreMenu.update();
                if (highScoreMenu.done) {
                    state = 0;
                    mainMenu.done = false;
                    mainMenu.state = 1;
                    mainMenu.selectedIndex = 1;
                }
                break;
            case 2:
                // Help runs inside mainMenu; when it closes, the menu returns with the cursor on
                // entry 2 and the text scrolled back to the top.
                mainMenu.update();
                if (mainMenu.done) {
                    mainMenu.done = false;
                    state = 0;
                    mainMenu.state = 1;
                    mainMenu.selectedIndex = 2;
                    mainMenu.scrollOffset = 0;
                }
                break;
            case 253:
            case 260:
                // Waits for any key or tap; the win message (260) leads to the round banner with a
                // fresh timer, while 253 starts play.
                if (Input.anyKeyHeld) {
                    Input.rightSoftHeld = false;
                    Input.downHeld = false;
                    Input.leftHeld = false;
                    Input.rightHeld = false;
                    if (state == 260) {
                        state = 261;
                        stateTimestamp = System.currentTimeMillis();
                        Input.anyKeyHeld = false;
                    } else {
                        state = 254;
                    }
                }
                break;
            case 254:
                // The right soft key, or a tap on the pause label, pauses: the menu opens with
                // gameInProgress set so its first entry resumes.
                if (Input.rightSoftHeld) {
                    Input.rightSoftHeld = false;
                    Input.downHeld = false;
                    Input.fireHeld = false;
                    state = 0;
                    gameInProgress = true;
                    buildMenu();
                    break;
                }
                handleInput();
                advanceLevel();
                break;
            case 256:
            case 261:
                // Input is cleared every frame, so presses made during a timed screen are dropped.
                Input.anyKeyHeld = false;
                Input.rightSoftHeld = false;
                Input.downHeld = false;
                Input.leftHeld = false;
                Input.rightHeld = false;
                // After 1500 ms a life-lost pause (256) returns to play, or to the high-score
                // table through gameOver() when no lives remain; the round banner (261) moves to
                // the wait-for-key screen 253. Example: a banner entered at time t stays until the
                // first update after t + 1500 ms.
                if (System.currentTimeMillis() - stateTimestamp > 1500L) {
                    if (state == 256) {
                        state = 254;
                        if (lives <= 0) {
                            gameInProgress = false;
                            buildMenu();
                            gameOver();
                            break;
                        }
                    } else {
                        state = 253;
                    }
                    stateTimestamp = System.currentTimeMillis();
                }
                break;
        }
    }

    /**
     * Prepares a fresh serve: ends active shooters, sets every pool ball to speed 2, frame counter
     * 0, inactive and state 0, resets the paddle and clears all input flags. It needs the
     * shooters, balls and paddle built by load().
     */
    private void resetLevel() {
        for (int i = 0; i < shooterCount; i++) {
            if (shooters[i].active) {
                shooters[i].finish();
            }
        }
        for (int i = 0; i < ballPoolSize; i++) {
            balls[i].speed = 2;
            balls[i].frameCounter = 0;
            balls[i].setActive(false);
            balls[i].setState(0);
        }
        paddle.resetPaddle();
        Input.anyKeyHeld = false;
        Input.fireHeld = false;
        Input.leftSoftHeld = false;
        Input.downHeld = false;
        Input.rightSoftHeld = false;
        Input.upHeld = false;
        Input.rightHeld = false;
        Input.leftHeld = false;
    }

    /**
     * Moves visible balls ahead of invisible ones while keeping their order: each invisible slot
     * is swapped with the next visible ball after it, and the pass stops when none remains.
     * Example: V I I V V becomes V V I I V, then V V V I I.
     */
    public final void compactBalls() {
        for (int i = 0; i < ballPoolSize - 1; i++) {
            if (!balls[i].visible) {
                int j;
                for (j = i + 1; j < ballPoolSize && !balls[j].visible; j++) {
                }
                if (j >= ballPoolSize) {
                    break;
                }
                Ball temp = balls[i];
                balls[i] = balls[j];
                balls[j] = temp;
            }
        }
    }

    /**
     * Offers the final score to the arcanoid table, resets score, round and lives, and shows the
     * table (state 1).
     */
    private void gameOver() {
        highScoreMenu.checkHighScore("arcanoid", 1, levelMap.score);
        levelMap.score = 0;
        currentLevel = 1;
        lives = 5;
        state = 1;
    }

    /**
     * Applies a brick hit to a ball at the contact centre (x, y) in fixed-point units. The bounce
     * decision is made before onHit() changes the cell: states 0 and 3 always bounce, state 1
     * bounces only off cells with more than one hit left, state 2 only off cells with more than
     * three, and any state below 5 bounces off kind 5; otherwise the ball keeps its course.
     */
    private static void placeBall(Ball ball, int x, int y, int col, int row, boolean horizontal) {
        int action = 0;
        if (ball.state == 0 || ball.state == 3 || ball.state == 1 && levelMap.cells[row][col].hits > 1
                || ball.state == 2 && levelMap.cells[row][col].hits > 3
                || ball.state < 5 && levelMap.cells[row][col].kind == 5) {
            action = 1;
        }
        levelMap.cells[row][col].onHit(ball);
        ball.fixedX = x;
        ball.fixedY = y;
        // The pixel position is the fixed-point value shifted right by four: 165 gives 10.
        ball.centerX = x >> 4;
        ball.posY = y >> 4;
        if (action != 0) {
            // If the cell still has a positive kind after onHit(), the ball is pushed back one
            // pixel against each velocity component and the fixed-point position is rebuilt from
            // pixels, dropping the fraction: 165 moving right becomes pixel 9, fixed 144.
            if (levelMap.cells[row][col].kind > 0) {
                if (ball.velocityY > 0) {
                    ball.posY--;
                } else {
                    ball.posY++;
                }
                if (ball.velocityX > 0) {
                    ball.centerX--;
                } else {
                    ball.centerX++;
                }
                ball.fixedY = ball.posY << 4;
                ball.fixedX = ball.centerX << 4;
            }
            // A left or right face reverses horizontal motion; a top or bottom face reverses
            // vertical motion.
            if (horizontal) {
                ball.velocityX *= -1;
            } else {
                ball.velocityY *= -1;
            }
        }
    }

}
