/*
 * Drives Arkanoid from the pack menu with keys and taps while the game runs, then calls the brick,
 * capsule and life rules directly on the board the earlier tests leave. Tests run in name order,
 * and each picks up where the last one stopped: c starts at the main menu b leaves, d continues
 * the round c cleared, and e and f play on in it. Private fields of ArkanoidGame are read and set
 * by reflection. States seen here: 0 a menu, 1 the score table, 2 help, 253 the key wait, 254
 * play, 256 after a lost life, 260 and 261 the win message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import gamelib.GameLib;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arkanoid from the pack's top menu: its menu, play, touch, game over, and the rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArkanoidTest {

    /**
     * Runs once for the whole class, so every test shares this pack and starts from whatever
     * screen the previous test left.
     */
    @BeforeClass
    public static void startPack() {
        Pack.start();
    }

    /**
     * Throws ClassCastException whenever the current scene is not Arkanoid, for example while the
     * pack menu is showing.
     */
    private static ArkanoidGame game() {
        return (ArkanoidGame) GameLib.scene;
    }

    private static GameState paddle() {
        return ArkanoidGame.levelMap.game;
    }

    /**
     * int fields come back boxed, so assertEquals(8, get(...)) compares two Integers. Any
     * reflective failure becomes an AssertionError.
     */
    private static Object get(String name) {
        try {
            Field field = ArkanoidGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setInt fits only int fields, such as lives.
     */
    private static void set(String name, int value) throws Exception {
        Field field = ArkanoidGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(game(), value);
    }

    /**
     * Null until the game has built its menu, which enter() waits out.
     */
    private static HighScoreMenu menu() {
        return (HighScoreMenu) get("mainMenu");
    }

    private static void enter() throws Exception {
        // Waits for the pack menu to take input (state 1), then presses UP at most five times to
        // reach row 0.
        Pack.waitFor("the pack menu", () -> MenuScreen.menu.state == 1, 3000);
        for (int i = 0; i < 5 && MenuScreen.menu.selectedIndex != 0; i++) {
            Pack.press(Pack.UP);
        }
        Pack.press(Pack.FIRE);
        // Ready only when the scene has switched, the static state is 0, and the menu exists in
        // its list state 1.
        Pack.waitFor("Arkanoid's menu", () -> GameLib.scene instanceof ArkanoidGame && ArkanoidGame.state == 0
                && menu() != null && menu().state == 1, 10000);
    }

    private static void select(int index) throws Exception {
        // Presses only DOWN, at most six times; the assertion fails if the row is never reached.
        for (int i = 0; i < 6 && menu().selectedIndex != index; i++) {
            Pack.press(Pack.DOWN);
        }
        assertEquals(index, menu().selectedIndex);
        Pack.press(Pack.FIRE);
    }

    /** From the round intro to play, with a key that does not launch. */
    private static void play() {
        // 253 waits for a key after the round intro; up to five DOWN presses lead to play, state
        // 254.
        Pack.waitFor("the key wait", () -> ArkanoidGame.state == 253, 4000);
        Pack.until(() -> ArkanoidGame.state != 253, 5, () -> Pack.press(Pack.DOWN));
        assertEquals(254, ArkanoidGame.state);
    }

    private static void pause() {
        // In play, RIGHT_SOFT opens the paused menu, which also reports state 0.
        Pack.until(() -> ArkanoidGame.state != 254, 5, () -> Pack.press(Pack.RIGHT_SOFT));
        assertEquals(0, ArkanoidGame.state);
    }

    @Test
    public void a_menuHelpScoresSoundAndExit() throws Exception {
        enter();
        HighScoreMenu menu = menu();
        // A first run has five rows with Start on top; once a round is saved, Continue adds a
        // sixth, as d checks.
        assertEquals("Start", menu.names[0]);
        assertEquals(5, menu.names.length);
        Pack.press(Pack.LEFT_SOFT);
        // Row 2 opens help: game state 2, the menu in its text state 3, and more than five lines.
        select(2);
        assertEquals(2, ArkanoidGame.state);
        assertEquals(3, menu.state);
        assertTrue(HighScoreMenu.lineCount > 5);
        Pack.press(Pack.LEFT_SOFT);
        assertEquals(0, ArkanoidGame.state);
        select(1);
        assertEquals(1, ArkanoidGame.state);
        Pack.press(Pack.FIRE);
        assertEquals(0, ArkanoidGame.state);
        // The sound row names the action it takes. Choosing it flips the label and stores 1 under
        // arcanoidsound; the default of -1 makes a missing option fail.
        assertEquals("Sound off", menu.names[3]);
        select(3);
        assertEquals("Sound on", menu.names[3]);
        assertEquals(1, HighScoreMenu.readOption("arcanoidsound", -1));
        // Row 4 leaves to the pack menu.
        select(4);
        Pack.waitFor("the pack menu", () -> GameLib.scene instanceof MenuScreen, 3000);
    }

    @Test
    public void b_playMovesLaunchesBreaksPausesAndResumes() throws Exception {
        enter();
        select(0);
        play();
        GameState paddle = paddle();
        int x = paddle.paddleX;
        // Each moving step shifts the paddle 4 pixels (GameState.movePaddle), clamped to the
        // board.
        Pack.hold(Pack.RIGHT, 5);
        assertTrue(paddle.paddleX > x);
        x = paddle.paddleX;
        Pack.hold(Pack.LEFT, 10);
        assertTrue(paddle.paddleX < x);
        Ball ball = game().balls[0];
        // Ball 0 waits on the paddle until UP launches it.
        assertFalse(ball.active);
        Pack.until(() -> ball.active, 5, () -> Pack.press(Pack.UP));
        assertTrue(ball.active);
        // Score rises by the damage a brick takes (Cell.onHit), so any score above 0 means a brick
        // was hit.
        Pack.waitFor("a brick to break", () -> ArkanoidGame.levelMap.score > 0, 8000);
        pause();
        assertEquals("Continue", menu().names[0]);
        // While paused, the ball's height holds over five frames. FIRE on Continue resumes at 254.
        int y = ball.posY;
        Pack.frames(5);
        assertEquals(y, ball.posY);
        Pack.press(Pack.FIRE);
        assertEquals(254, ArkanoidGame.state);
        Pack.waitFor("the ball to move on", () -> ball.posY != y, 1000);
        // exit from the paused menu, then Help stays open
        pause();
        // Exit in the paused menu returns to the main menu, whose first row reads Start here.
        select(4);
        assertEquals(0, ArkanoidGame.state);
        assertEquals("Start", menu().names[0]);
        select(2);
        Pack.frames(5);
        assertEquals(2, ArkanoidGame.state);
        Pack.press(Pack.LEFT_SOFT);
        assertEquals(0, ArkanoidGame.state);
    }

    @Test
    public void c_codeJumpsAndClearingRoundSevenShowsTheWinMessage() throws Exception {
        // Starts from the main menu b left.
        select(0);
        play();
        // These keys, pressed during play, jump to round 7 and restart the key wait, so play()
        // runs again.
        for (int key : new int[] {'7', '1', '3', '0', '7'}) {
            Pack.press(key);
        }
        assertEquals(7, get("currentLevel"));
        play();
        pause();
        // Empties every brick except kinds 3 and 5, which Cell.onHit never counts in hitsLeft, and
        // zeroes hitsLeft. Score 42 and 3 lives are the values d expects Continue to bring back.
        for (Cell[] row : ArkanoidGame.levelMap.cells) {
            for (Cell cell : row) {
                if (cell.kind != 3 && cell.kind != 5) {
                    cell.set(0, 0);
                }
            }
        }
        ArkanoidGame.levelMap.hitsLeft = 0;
        ArkanoidGame.levelMap.score = 42;
        set("lives", 3);
        Pack.press(Pack.FIRE);
        // Clearing round 7 shows the win message at 260, already on round 8 and saved under
        // arcanoidlevel.
        Pack.waitFor("the win message", () -> ArkanoidGame.state == 260, 2000);
        assertEquals(8, get("currentLevel"));
        assertEquals(8, HighScoreMenu.readOption("arcanoidlevel", 0));
        // the frame that sets 260 clears the keys after
        Pack.until(() -> ArkanoidGame.state != 260, 5, () -> Pack.press(Pack.DOWN));
        assertEquals(261, ArkanoidGame.state);
        play();
    }

    @Test
    public void d_continueResumesTheBestRoundAfterARestart() throws Exception {
        // Row 4 of the paused menu exits to the main menu. There Continue makes six rows, so
        // leaving to the pack is row 5.
        pause();
        select(4);
        select(5);
        Pack.waitFor("the pack menu", () -> GameLib.scene instanceof MenuScreen, 3000);
        enter();
        // Coming back from the pack, Continue restores round 8, 3 lives and score 42 from c.
        assertEquals("Continue", menu().names[0]);
        assertEquals(6, menu().names.length);
        select(0);
        assertEquals(8, get("currentLevel"));
        assertEquals(3, get("lives"));
        assertEquals(42, ArkanoidGame.levelMap.score);
        play();
    }

    @Test
    public void e_touchMovesLaunchesAndPauses() throws Exception {
        // The sign of the shift shows which way each side tap moved the paddle.
        assertTrue(moved(-1) < 0);
        assertTrue(moved(1) > 0);
        assertFalse(game().balls[0].active);
        // A tap at (88, 60) launches the waiting ball; a tap near the bottom-left corner pauses.
        Pack.until(() -> game().balls[0].active, 5, () -> Pack.tap(88, 60));
        assertTrue(game().balls[0].active);
        Pack.until(() -> ArkanoidGame.state != 254, 5, () -> Pack.tap(2, GameCanvas.screenHeight - 2));
        assertEquals(0, ArkanoidGame.state);
        Pack.press(Pack.FIRE);
        assertEquals(254, ArkanoidGame.state);
    }

    /** Taps beside the paddle on one side; returns how far it moved. */
    private static int moved(int side) {
        GameState p = paddle();
        int x = p.paddleX;
        // Taps at height 150, one paddle width from the centre, up to five times until the paddle
        // moves.
        Pack.until(() -> p.paddleX != x, 5, () -> Pack.tap(p.paddleX + side * p.paddleWidth, 150));
        return p.paddleX - x;
    }

    @Test
    public void f_monsterCapturesAndFreesBallsAndTheBombCostsALife() throws Exception {
        // The paused menu holds play while fields are set by hand; FIRE resumes.
        pause();
        Monster monster = game().shooters[0];
        Ball ball = game().balls[0];
        // off the paddle, where the spare ball would hit the monster at once
        ball.setPosition(88, 100);
        // A monster in state 0 is put on the ball. Capture is state 3, and taking the last ball in
        // play costs a life.
        monster.active = true;
        monster.state = 0;
        monster.posX = ball.centerX;
        monster.posY = ball.posY;
        // get returns an Object; the Integer cast unboxes it.
        int lives = (Integer) get("lives");
        Pack.press(Pack.FIRE);
        Pack.waitFor("the capture", () -> monster.state == 3, 1000);
        assertEquals(ball, monster.target);
        assertEquals("capturing the last ball costs a life", lives - 1, get("lives"));
        pause();
        // Any other visible ball counts as the spare; the last one found is kept.
        Ball other = null;
        for (Ball b : game().balls) {
            if (b.visible && b != ball) {
                other = b;
            }
        }
        assertNotNull("a spare ball waits on the paddle", other);
        // With the monster on the spare ball, it is hit: it goes inactive, drops its target, and
        // the freed ball counts again, making two balls.
        monster.posX = other.centerX;
        monster.posY = other.posY;
        Pack.press(Pack.FIRE);
        Pack.waitFor("the monster to be hit", () -> !monster.active && monster.target == null, 1000);
        assertTrue(ball.hasStarted);
        assertEquals(2, paddle().ballsLeft);
        pause();
        GameState paddle = paddle();
        // The bomb starts 12 pixels above the paddle's top, at its centre. GameState.tick forces
        // ballsLeft to 1 when it lands, so it costs a life even with two balls in play.
        paddle.bomb.setPosition(paddle.paddleX, paddle.paddleY - 12);
        paddle.bomb.setActive(true);
        Pack.press(Pack.FIRE);
        Pack.waitFor("the bomb to land", () -> ArkanoidGame.state == 256, 2000);
        assertEquals(lives - 2, get("lives"));
        // Play returns by itself within three seconds after 256.
        Pack.waitFor("play again", () -> ArkanoidGame.state == 254, 3000);
    }

    @Test
    public void g_gameOverAsksANameWhenTheScoreMakesTheTable() throws Exception {
        pause(); // each frame writes lives back
        set("lives", 1);
        ArkanoidGame.levelMap.score = 50;
        Ball ball = game().balls[0];
        ball.setPosition(100, GameCanvas.screenHeight - 4);
        ball.velocityY = 15;
        ball.setActive(true);
        Pack.press(Pack.FIRE);
        // A score that makes the table opens name entry, state 5. FIRE accepts the name and shows
        // the table, state 2, with 50 on top.
        Pack.waitFor("the name entry", () -> ArkanoidGame.state == 1, 4000);
        HighScoreMenu table = (HighScoreMenu) get("highScoreMenu");
        assertEquals(5, table.state);
        Pack.press(Pack.FIRE);
        assertEquals(2, table.state);
        assertEquals(50, table.scores[0]);
        Pack.press(Pack.FIRE);
        assertEquals(0, ArkanoidGame.state);
        // a score of nothing goes straight to the table
        select(1);
        play();
        pause();
        set("lives", 1);
        // One life, one ball and a fresh score: loseLife ends the game and goes straight to the
        // table.
        paddle().ballsLeft = 1;
        game().loseLife();
        Pack.waitFor("the table", () -> ArkanoidGame.state == 1, 4000);
        assertEquals(2, table.state);
        Pack.press(Pack.FIRE);
        assertEquals(0, ArkanoidGame.state);
    }

    /**
     * Shared by hit(): x points it at the brick in row 20, column 0.
     */
    private static Cell cell;
    /**
     * Ball 31, one of the pool of 32 that caught() passes to adjustLives.
     */
    private static Ball ball;

    /** Hits a fresh brick with a ball going up; returns the hits left, negative when reflected. */
    private static int hit(int state, int kind, int hits) throws Exception {
        // cell.set leaves variant alone, so a capsule set on this brick stays until init().
        cell.set(kind, hits);
        ball.setState(state);
        ball.velocityY = -15;
        // placeBall is private and static, so it is invoked by reflection with a null receiver.
        Method place = ArkanoidGame.class.getDeclaredMethod("placeBall", Ball.class, int.class, int.class,
                int.class, int.class, boolean.class);
        place.setAccessible(true);
        place.invoke(null, ball, 800, 2000, 0, 20, false);
        // A ball that breaks the brick and bounces gives -0, which equals 0, so 0 means broken
        // either way.
        return ball.velocityY > 0 ? -cell.hits : cell.hits;
    }

    @Test
    public void x_bricksReactByKindAndBallState() throws Exception {
        GameBoard board = ArkanoidGame.levelMap;
        cell = board.cells[20][0];
        ball = game().balls[31];
        // small and fire-small balls take one hit off and bounce; normal passes a one-hit brick
        assertEquals(-4, hit(0, 9, 5));
        assertEquals(-1, hit(3, 1, 2));
        assertEquals(0, hit(1, 4, 1));
        assertEquals(-1, hit(1, 1, 2));
        // big: up to three hits, passes what it breaks
        assertEquals(0, hit(2, 2, 3));
        assertEquals(-2, hit(2, 9, 5));
        // fire passes all but kind 5, which only the big fire ball breaks
        assertEquals(0, hit(4, 9, 5));
        assertEquals(-1, hit(4, 5, 1));
        assertEquals(5, cell.kind);
        assertEquals(0, hit(5, 5, 1));
        assertTrue("a broken brick is no longer solid", cell.kind <= 0);
        // counted kinds take their hits off the round's count; kind 9 takes five hits
        int hitsLeft = board.hitsLeft;
        int points = board.score;
        cell.set(9, 5);
        for (int i = 0; i < 4; i++) {
            hit(0, 9, cell.hits);
            assertEquals(9, cell.kind);
        }
        hit(0, 9, 1);
        assertTrue(cell.kind <= 0);
        assertEquals(hitsLeft - 5, board.hitsLeft);
        hit(0, 3, 1);
        assertEquals(hitsLeft - 5, board.hitsLeft);
        assertEquals(points + 6, board.score);
        // a brick with a variant lets its capsule fall
        cell.set(4, 1);
        cell.variant = 7;
        paddle().bonus.state = 0;
        hit(0, 4, 1);
        assertEquals(7, paddle().bonus.state);
        // kind 3 vanishes and comes back
        cell.set(3, 1);
        // init() clears the variant, the timer and the effect left by the break above. Kind 3 then
        // turns -101 on the 76th update, -102 once timer passes 100, and back to 3 when that
        // effect ends.
        cell.init();
        int kind = 3;
        String seen = "";
        for (int i = 0; i < 200; i++) {
            cell.update();
            if (cell.kind != kind) {
                seen += cell.kind + " ";
                kind = cell.kind;
            }
        }
        assertTrue(seen, seen.startsWith("-101 -102 3 "));
        cell.set(0, 0);
    }

    private static int caught(int type, int lives) {
        // The capsule is fired at the paddle and adjustLives, with the pool of 32, takes it in the
        // same call; the lives returned are passed back.
        GameState paddle = paddle();
        paddle.bonus.fire(type, paddle.paddleX - 7, paddle.paddleY - 4);
        return paddle.adjustLives(lives, 32);
    }

    @Test
    public void y_capsulesApplyTheirEffect() throws Exception {
        GameState paddle = paddle();
        Ball[] balls = game().balls;
        // resetPaddle gives size 1, no power and one ball in play.
        paddle.resetPaddle();
        // Capsules 1 and 10 raise every ball's state by one, 2 and 11 lower it, and 3 goes through
        // selectFrames, which gives state 3 here.
        caught(1, 5);
        assertEquals(1, balls[0].state);
        caught(2, 5);
        assertEquals(0, balls[0].state);
        caught(3, 5);
        assertEquals(3, balls[0].state);
        caught(10, 5);
        assertEquals(4, balls[0].state);
        int width = paddle.paddleWidth;
        // Capsule 4 takes size 1 to 2, two capsule 6 take it down to 0, narrower than at the
        // start, and 12 brings it back to 1.
        caught(4, 5);
        assertTrue(paddle.paddleWidth > width);
        caught(6, 5);
        caught(6, 5);
        assertTrue(paddle.paddleWidth < width);
        caught(12, 5);
        // Sixty left moves of 4 pixels pin the paddle at leftMargin plus half its width.
        for (int i = 0; i < 60; i++) {
            paddle.movePaddle(false);
        }
        assertEquals(ArkanoidGame.levelMap.leftMargin + paddle.paddleWidth / 2, paddle.paddleX);
        caught(5, 5);
        assertTrue(paddle.sticky);
        // Capsule 9 alone adds a life and leaves ballsLeft as it was.
        assertEquals(6, caught(9, 5));
        assertEquals(1, paddle.ballsLeft);
        // Capsule 8 sends two spare balls from ball 0, one to each side: three visible, ballsLeft
        // 3.
        caught(8, 5);
        int visible = 0;
        for (Ball b : balls) {
            visible += b.visible ? 1 : 0;
        }
        assertEquals(3, visible);
        assertEquals(3, paddle.ballsLeft);
        // bullets rise from the paddle and break the bricks above it
        caught(7, 5);
        assertFalse(paddle.sticky);
        Cell[] row = ArkanoidGame.levelMap.cells[18];
        for (Cell c : row) {
            c.set(4, 1);
        }
        paddle.fire();
        for (int i = 0; i < 30; i++) {
            paddle.tick();
        }
        assertTrue(row[0].kind <= 0);
        assertTrue(row[1].kind <= 0);
        assertEquals(4, row[3].kind);
        for (Cell c : row) {
            c.set(0, 0);
        }
    }

    @Test
    public void z_onlyTheLastBallCostsALifeAndAMonsterCancelsTheCapsule() throws Exception {
        GameState paddle = paddle();
        int lives = (Integer) get("lives");
        // With two balls in play, losing one costs no life, and the menu state 0 stays.
        paddle.ballsLeft = 2;
        game().loseLife();
        assertEquals(lives, get("lives"));
        assertEquals(0, ArkanoidGame.state);
        Monster monster = game().shooters[1];
        paddle.bonus.fire(3, 50, 50);
        for (int s = 0; s < 3; s++) { // destroyed before in each state
            monster.state = s;
            monster.finish();
        }
        // spawn() is retried until the monster turns active, with a bound so that a spawn that
        // never happens fails the test.
        for (int i = 0; !monster.active; i++) {
            assertTrue("no spawn", i < 200000);
            monster.spawn();
        }
        // The new monster cancelled the falling capsule, and the body animation for its state is
        // running.
        assertEquals(0, paddle.bonus.state);
        Field bodies = Monster.class.getDeclaredField("bodies");
        bodies.setAccessible(true);
        assertFalse("a new monster animates", ((Animation[]) bodies.get(monster))[monster.state].finished);
        monster.active = false;
        game().loseLife();
        assertEquals(lives - 1, get("lives"));
        assertEquals(256, ArkanoidGame.state);
    }
}
