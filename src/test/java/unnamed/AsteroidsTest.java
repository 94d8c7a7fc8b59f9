/*
 * Checks Asteroids in two ways. The first tests play it through Pack keys and taps while its loop
 * runs. The rule tests set GameLib.paused, rewrite the game's private fields by reflection and
 * step update() one tick at a time. No order is fixed, so each test first reaches the screen it
 * needs through enter, start or leaveToPack, and @After clears any pause a failing test leaves
 * behind. calm() keeps one still rock, the keeper, in an otherwise quiet field, since an emptied
 * field ends the level on the next tick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import gamelib.GameLib;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsteroidsTest {
    @BeforeClass
    public static void startPack() {
        // Runs once for the class; each test then steps to its own starting screen.
        Pack.start();
    }

    /** A failed test may leave the loop held; the next one goes on from wherever the game is. */
    @After
    public void unfreeze() {
        thaw();
    }

    // ---- jobs, played through keys and taps while the game runs ----

    @Test
    public void menuHelpScoresSoundBoundsAndExit() {
        // Help closes with LEFT_SOFT and the table with FIRE.
        enter();
        choose("help");
        Pack.waitFor("help", () -> menu().state == 3, 3000);
        Pack.press(Pack.LEFT_SOFT);
        waitMain();
        choose("highscores");
        Pack.waitFor("the table", () -> menu().state == 2, 3000);
        Pack.press(Pack.FIRE);
        waitMain();
        // The sound row names the state it switches to; after sound is turned off, the list offers
        // the sound-on label.
        choose("soundoff");
        waitMain();
        assertTrue(Arrays.asList(menu().names).contains(Config.getString("soundon")));
        // Choosing the bounds row flips the setting. After exit and Pack.start the flipped value
        // is still there, and it is then set back.
        boolean bounds = AsteroidsGame.boundsEnabled;
        choose(bounds ? "boundson" : "boundsoff");
        Pack.waitFor("bounds toggled", () -> AsteroidsGame.boundsEnabled != bounds, 2000);
        choose("exit");
        Pack.start();
        enter();
        assertEquals(!bounds, AsteroidsGame.boundsEnabled);
        choose(bounds ? "boundsoff" : "boundson");
        Pack.waitFor("bounds back", () -> AsteroidsGame.boundsEnabled == bounds, 2000);
    }

    @Test
    public void continueResumesSavedLevelScoreAndLivesAfterRestart() {
        leaveToPack();
        // With no rocks and no saucers set while frozen, the next tick ends level 1 with score
        // 1234 and two lives kept, so play reaches level 2.
        HighScoreMenu.writeOption("asteroidslevel", 1);
        start();
        freeze();
        set("asteroids", new Sprite[0]);
        set("ufos", new Sprite[0]);
        set("score", 1234);
        AsteroidsGame.ship.lives = 2;
        thaw();
        Pack.waitFor("level 2", () -> AsteroidsGame.level == 2 && AsteroidsGame.state == 1, 6000);
        leaveToPack();
        enter();
        assertEquals(Config.getString("continue"), menu().names[0]);
        choose("continue");
        // Continue leads to state 4 (a level starting) or straight into play (1); either way the
        // level is 2, the score 1234 and the lives 2.
        Pack.waitFor("the level", () -> AsteroidsGame.state == 4 || AsteroidsGame.state == 1, 3000);
        assertEquals(2, AsteroidsGame.level);
        assertEquals(1234, num("score"));
        assertEquals(2, AsteroidsGame.ship.lives);
    }

    @Test
    public void playTurnThrustFireSplitExtraLifePause() {
        enter();
        Pack.press(Pack.RIGHT); // its release is dropped in the menu
        start();
        // A turn carried over from the menu would change the heading within these eight frames.
        int still = heading();
        Pack.frames(8);
        assertEquals("no turn held over from the menu", still, heading());
        freeze();
        calm();
        thaw();
        int left = turned(() -> Pack.press(Pack.LEFT));
        assertTrue("turned left by " + left, left >= 1 && left <= 4);
        // turned() counts steps to the left, so a right turn is 16 minus that, modulo 16: 14 steps
        // left means 2 right.
        int right = (16 - turned(() -> Pack.press(Pack.RIGHT))) % 16;
        assertTrue("turned right by " + right, right >= 1 && right <= 4);

        freeze();
        calm();
        thaw();
        Pack.hold(Pack.UP, 20);
        Ship ship = AsteroidsGame.ship;
        // After 20 held frames of UP, velocity dotted with the thrust direction must be positive.
        int along = ship.velX * Ship.computeDx(ship.direction, ship.mode) + ship.velY * Ship.computeDy(ship.direction, ship.mode);
        assertTrue("thrust along the heading", along > 0);

        freeze();
        calm();
        int[] d = ship.getDeltas();
        // The rock sits ten shot steps ahead along getDeltas, in the line of fire.
        asteroids()[0] = rock(1, ship.posX + 10 * d[0], ship.posY + 10 * d[1]);
        set("score", 4900);
        set("lastScoreStep", 0);
        int lives = ship.lives;
        thaw();
        // FIRE is pressed until the score moves, up to six times; waiting for two pieces confirms
        // the split.
        Pack.until(() -> num("score") != 4900, 6, () -> Pack.press(Pack.FIRE));
        Pack.waitFor("the rock to split", () -> pieces() >= 2, 2000);
        freeze(); // the split comes first in its tick, the points and the life after
        // 4900 - 30 for the shot + 100 for the split + 200 for the hit; 5000 passed gives a life
        assertEquals(5170, num("score"));
        assertEquals(lives + 1, ship.lives);
        thaw();
        // The pause menu's continue row returns to play.
        pause();
        choose("continue");
        Pack.waitFor("play again", () -> AsteroidsGame.state == 1, 2000);
    }

    @Test
    public void tapOnTheShipFiresTapBesideTurns() {
        start();
        freeze();
        calm();
        thaw();
        Ship ship = AsteroidsGame.ship;
        // A tap right of the ship turns it right and a tap left turns it left; a tap on the ship
        // fires, which costs 30 points.
        int right = (16 - turned(() -> Pack.tap(ship.posX + ship.width + 10, ship.posY))) % 16;
        assertTrue("turned right by " + right, right >= 1 && right <= 4);
        int left = turned(() -> Pack.tap(ship.posX - 20, ship.posY));
        assertTrue("turned left by " + left, left >= 1 && left <= 4);
        int score = num("score");
        Pack.until(() -> num("score") != score, 6, () -> Pack.tap(ship.posX, ship.posY));
        Pack.waitFor("a shot", () -> num("score") == score - 30, 2000);
    }

    @Test
    public void gameOverEntersNameOrShowsTableAndClosesToMenu() {
        // 99999 makes the table, so name entry opens (menu state 5). The name read after RIGHT is
        // the one heading the table.
        loseLastLife(99999);
        Pack.waitFor("name entry", () -> AsteroidsGame.state == 0 && menu().state == 5, 5000);
        Pack.press(Pack.RIGHT);
        String name = HighScoreMenu.playerName;
        Pack.press(Pack.FIRE);
        Pack.waitFor("the table", () -> menu().state == 2, 2000);
        assertEquals(name, menu().names[0]);
        assertTrue(menu().scores[0] >= 99999);
        Pack.press(Pack.FIRE);
        waitMain();

        // A score of -1000 goes straight to the table with no name entry.
        loseLastLife(-1000);
        Pack.waitFor("the table", () -> AsteroidsGame.state == 0 && menu().state == 2, 5000);
        Pack.press(Pack.FIRE);
        waitMain();
    }

    // ---- rules, stepped one tick at a time while the game loop is held ----

    @Test
    public void rocksSplitAndScoreAndEvery5000GivesALife() {
        start();
        freeze();
        set("score", 4900);
        set("lastScoreStep", 0);
        int lives = AsteroidsGame.ship.lives;
        // From 4900 with lastScoreStep 0: a large rock adds 300 (5200), a medium 300 (5500) and a
        // small 200 (5700). The 5000 mark is crossed once, giving one life.
        int[][] cases = {{1, 5200}, {2, 5500}, {3, 5700}};
        for (int[] c : cases) {
            calm();
            asteroids()[0] = rock(c[0], 40, 40);
            // A bullet placed by hand, not fired, costs no points, so the score moves only by the
            // hit.
            bullets()[0] = bullet(40, 40, 0, 0);
            set("bulletCount", 1);
            tick();
            assertEquals(c[1], num("score"));
            int n = pieces();
            for (Sprite s : asteroids()) {
                // Leaving out the keeper, a large rock leaves two pieces of size 250 or three of
                // 200, a medium leaves two of 200, and a small leaves none.
                if (s != null && s != keeper) {
                    // large: 2 medium or 3 small; medium: 2 small; small: gone
                    assertTrue(c[0] == 1 ? n == 2 && s.size == 250 || n == 3 && s.size == 200 : n == 2 && s.size == 200);
                }
            }
            assertEquals(c[0] == 3, n == 0);
        }
        assertEquals(lives + 1, AsteroidsGame.ship.lives);
        thaw();
    }

    @Test
    public void tenBulletsFlyAtOnceAndNoMore() {
        start();
        freeze();
        calm();
        for (int i = 0; i < 7; i++) {
            bullets()[i] = bullet(10 + 20 * i, 120, 0, 0);
        }
        set("bulletCount", 7);
        int score = num("score");
        // With seven in flight, each tick with fireTimer 10 and fire held adds a bullet up to ten,
        // so the counts run 8, 9, 10, 10. Only the three shots fired cost 30 each, 120 in all.
        for (int shot = 1; shot <= 4; shot++) {
            set("fireTimer", 10);
            Input.fireHeld = true;
            tick();
            assertEquals(Math.min(7 + shot, 10), num("bulletCount"));
        }
        assertEquals(score - 120, num("score"));
        thaw();
    }

    @Test
    public void boundsBounceAndNoBoundsWrap() {
        start();
        freeze();
        boolean was = AsteroidsGame.boundsEnabled;
        Ship ship = AsteroidsGame.ship;
        // spin 0 keeps move() from turning the ship.
        ship.spin = 0;
        int w = GameCanvas.screenWidth;
        for (int on = 0; on < 2; on++) {
            AsteroidsGame.boundsEnabled = on == 1;
            // A small rock at the right edge near the top moves right and up by 4; the ship, 2
            // past the right edge, moves right twice.
            Sprite s = rock(3, w - 1, 2);
            s.velocityX = 4;
            s.velocityY = -4;
            s.update();
            ship.posX = w + 2;
            ship.posY = 88;
            ship.velX = 4;
            ship.velY = 0;
            ship.move();
            ship.move();
            // With bounds, the rock stops at x = w and y = 1 with both velocities reversed, and
            // the ship ends at w - 4. Without bounds, the rock wraps to (2, height - 1) and the
            // ship to x = 9.
            if (on == 1) {
                assertEquals(w, s.screenX);
                assertEquals(1, s.screenY);
                assertEquals(-4, s.velocityX);
                assertEquals(4, s.velocityY);
                assertEquals(w - 4, ship.posX);
            } else {
                assertEquals(2, s.screenX);
                assertEquals(GameCanvas.screenHeight - 1, s.screenY);
                assertEquals(9, ship.posX);
            }
        }
        // Restores the setting the other tests expect.
        AsteroidsGame.boundsEnabled = was;
        thaw();
    }

    @Test
    public void sixteenHeadingsShootEvenlyAround() {
        start();
        freeze();
        Ship ship = AsteroidsGame.ship;
        for (int k = 0; k < 16; k++) {
            // Screen y grows downward, so dy is negated for atan2. IEEEremainder folds the
            // difference into -180..180 degrees, so 179 against -179 counts as 2 off.
            double thrust = Math.atan2(-Ship.computeDy(ship.direction, ship.mode), Ship.computeDx(ship.direction, ship.mode));
            int[] d = ship.getDeltas();
            double shot = Math.atan2(-d[1], d[0]);
            double off = Math.abs(Math.toDegrees(Math.IEEEremainder(shot - thrust, 2 * Math.PI)));
            assertTrue("heading " + k + " shoots " + off + " degrees off", off < 5);
            int step = heading();
            // nextFrame moves the heading one step, wrapping 15 to 0.
            ship.nextFrame();
            assertEquals((step + 1) % 16, heading());
        }
        thaw();
    }

    @Test
    public void levelsAdvanceBringUfoKindsAndTheLastEndsTheGame() throws Exception {
        start();
        freeze();
        Method startLevel = AsteroidsGame.class.getDeclaredMethod("startLevel", int.class, int.class);
        startLevel.setAccessible(true);
        // Each row holds a level, then its saucer counts of kinds 1, 2 and 4. In these cases the
        // missile array has one slot per kind-4 saucer.
        int[][] kinds = {{1, 1, 0, 0}, {3, 3, 0, 0}, {4, 1, 1, 0}, {7, 1, 1, 1}, {16, 1, 3, 2}};
        for (int[] k : kinds) {
            startLevel.invoke(game(), k[0], 0);
            int[] count = new int[5];
            for (Sprite u : (Sprite[]) get("ufos")) {
                count[u.kind]++;
            }
            assertEquals("level " + k[0], Arrays.toString(new int[] {k[1], k[2], k[3]}), Arrays.toString(new int[] {count[1], count[2], count[4]}));
            assertEquals(k[3], ((Sprite[]) get("missiles")).length);
        }
        // Level 5 with an empty field ends on the next tick (state 3); 31 more ticks start level 6
        // (state 4) with the lives unchanged.
        AsteroidsGame.level = 5;
        AsteroidsGame.ship.lives = 2;
        set("asteroids", new Sprite[0]);
        set("ufos", new Sprite[0]);
        tick();
        assertEquals(3, AsteroidsGame.state);
        for (int i = 0; i < 31; i++) {
            tick();
        }
        assertEquals(4, AsteroidsGame.state);
        assertEquals(6, AsteroidsGame.level);
        assertEquals(2, AsteroidsGame.ship.lives);
        // Clearing level 20 with a score of -1000 ends the game. After 32 ticks the state is 0
        // with the table shown (menu state 2), which FIRE closes.
        AsteroidsGame.level = 20;
        set("score", -1000);
        set("asteroids", new Sprite[0]);
        set("ufos", new Sprite[0]);
        AsteroidsGame.state = 1;
        for (int i = 0; i < 32; i++) {
            tick();
        }
        assertEquals(0, AsteroidsGame.state);
        assertEquals(2, menu().state);
        thaw();
        Pack.press(Pack.FIRE);
        waitMain();
    }

    @Test
    public void ufosSteerAndTheMothershipShootsAtTheShip() {
        start();
        freeze();
        calm();
        Ship ship = AsteroidsGame.ship;
        int lives = ship.lives;
        // no bullet in flight: a saucer still steers after the nearest rock
        Sprite saucer = new Sprite(30, 150, 0, 0, 1, 150, 150, "ufo1", 0);
        saucer.age = 10;
        Sprite near = rock(3, 80, 150);
        near.velocityX = 3;
        near.velocityY = 2;
        asteroids()[1] = near;
        set("ufos", new Sprite[] {saucer});
        tick();
        // Any nonzero velocity counts as steering.
        assertTrue(saucer.velocityX != 0 || saucer.velocityY != 0);
        // a mothership touching a rock takes the hit and the tick goes on
        Sprite mother = new Sprite(40, 40, 0, 0, 1, 150, 150, "ufo3", 0);
        mother.age = 10;
        asteroids()[1] = rock(3, 40, 40);
        set("ufos", new Sprite[] {mother});
        tick();
        // After touching the rock the mothership has 3 hit points, and the tick still completes.
        assertEquals(3, mother.hitPoints);
        // straight above the ship it fires down at it, and the hit costs a life
        mother.screenX = ship.posX;
        mother.screenY = ship.posY - 60;
        mother.fireTimer = 29;
        set("missiles", new Sprite[1]);
        tick();
        Sprite missile = ((Sprite[]) get("missiles"))[0];
        assertNotNull(missile);
        assertTrue(missile.velocityY > 0 && missile.velocityX == 0);
        for (int i = 0; i < 10 && ship.lives == lives; i++) {
            tick();
        }
        assertEquals(lives - 1, ship.lives);
        thaw();
    }

    // ---- helpers ----

    static AsteroidsGame game() {
        // Throws ClassCastException whenever another scene is current.
        return (AsteroidsGame) GameLib.scene;
    }

    static HighScoreMenu menu() {
        return get("menu");
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the caller uses the value. Reflective
     * failures become RuntimeException.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field f = AsteroidsGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(game());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes an Object so ints arrive boxed; Field.set unboxes them for int fields.
     */
    static void set(String name, Object value) {
        try {
            Field f = AsteroidsGame.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game(), value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return (Integer) get(name);
    }

    static Sprite[] asteroids() {
        return get("asteroids");
    }

    static Sprite[] bullets() {
        return get("bullets");
    }

    /**
     * Counts rocks still present, leaving out empty slots and the keeper.
     */
    static int pieces() {
        int n = 0;
        for (Sprite s : asteroids()) {
            n += s == null || s == keeper ? 0 : 1;
        }
        return n;
    }

    /** A still rock of size code 1 (large), 2 (medium) or 3 (small), made as the game makes them. */
    static Sprite rock(int size, int x, int y) {
        return new Sprite(x, y, 0, 0, 1, size, 1, null, -1);
    }

    static Sprite bullet(int x, int y, int dx, int dy) {
        return new Sprite(x, y, dx, dy, 4, 50, 50, "bb4", 0);
    }

    /** The ship's heading as a step 0..15 counter-clockwise from east-north-east. */
    static int heading() {
        Ship ship = AsteroidsGame.ship;
        // The mode suffix picks the quarter and direction 1..4 the step within it, so mode _lv
        // with direction 2 gives 2*4 + 1 = 9.
        return Arrays.asList("", "_up", "_lv", "_dn").indexOf(ship.mode) * 4 + ship.direction - 1;
    }

    /** Turns the ship with the input; returns the steps turned left. */
    static int turned(Runnable input) {
        int from = heading();
        Pack.until(() -> heading() != from, 6, input); // a tick runs at most every TICK_MILLIS
        // Adding 16 before the modulo keeps the result in 0..15, so a turn from 15 to 0 reads as
        // 1.
        return (heading() - from + 16) % 16;
    }

    static Sprite keeper;

    /** Field with the ship still in the middle, no saucers, and one still rock in a corner. */
    static void calm() {
        // Six slots with the keeper last leave the low slots free for the rocks tests add.
        Sprite[] rocks = new Sprite[6];
        rocks[5] = keeper = rock(3, 165, 165);
        set("asteroids", rocks);
        set("ufos", new Sprite[0]);
        set("missiles", new Sprite[0]);
        Arrays.fill(bullets(), null);
        set("bulletCount", 0);
        Ship ship = AsteroidsGame.ship;
        // Puts the ship at (88, 88) with no velocity and no spin.
        ship.posX = ship.posY = 88;
        ship.velX = ship.velY = ship.spin = 0;
    }

    static void freeze() {
        // Stops the loop, lets three frames pass, then clears the key state before ticks are
        // stepped by hand.
        GameLib.paused = true;
        Pack.frames(3);
        Input.resetKeys();
    }

    static void thaw() {
        GameLib.paused = false;
    }

    static void tick() {
        // Zeroing lastTickTime lets update() run a tick now instead of waiting its interval.
        AsteroidsGame.lastTickTime = 0;
        game().update();
    }

    static void waitMain() {
        // state is static: a new scene shows the old one's until update() runs; its menu comes first
        Pack.waitFor("the Asteroids menu", () -> GameLib.scene instanceof AsteroidsGame && AsteroidsGame.state == 0
                && AsteroidsGame.menuMode == 0 && menu() != null && menu().state == 1, 5000);
    }

    static void pause() {
        // LEFT_SOFT in play, pressed up to six times, opens the pause menu (menuMode 1) in its
        // list state.
        Pack.until(() -> AsteroidsGame.state != 1, 6, () -> Pack.press(Pack.LEFT_SOFT));
        Pack.waitFor("the pause menu", () -> AsteroidsGame.state == 0 && AsteroidsGame.menuMode == 1 && menu().state == 1, 2000);
    }

    /** Goes to the Asteroids main menu from the pack menu, from play or from the pause menu. */
    static void enter() {
        // From play, it waits for state 1 and pauses. From the pause menu, it exits. From the pack
        // menu, it moves down to row 1 and picks it.
        if (GameLib.scene instanceof AsteroidsGame) {
            if (AsteroidsGame.state != 0) {
                Pack.waitFor("play", () -> AsteroidsGame.state == 1, 5000);
                pause();
            }
            if (AsteroidsGame.menuMode == 1) {
                choose("exit");
            }
        } else {
            for (int i = 0; MenuScreen.menu.selectedIndex != 1; i++) {
                assertTrue("no Asteroids row", i < 6);
                Pack.press(Pack.DOWN);
            }
            Pack.press(Pack.FIRE);
        }
        waitMain();
    }

    static void start() {
        enter();
        choose("start");
        Pack.waitFor("play", () -> AsteroidsGame.state == 1, 5000);
    }

    static void leaveToPack() {
        // Exits the game first if it is the current scene, then calls Pack.start.
        if (GameLib.scene instanceof AsteroidsGame) {
            enter();
            choose("exit");
        }
        Pack.start();
    }

    static void loseLastLife(int score) {
        // score equals lastScoreStep, so no life is added; a small rock on the ship at (88, 88)
        // takes its only life.
        start();
        freeze();
        calm();
        set("score", score);
        set("lastScoreStep", score);
        AsteroidsGame.ship.lives = 1;
        asteroids()[0] = rock(3, 88, 88);
        thaw();
    }

    /** Moves the selection down to the row labelled with the given key and picks it. */
    static void choose(String key) {
        // Waits for the list state, then presses DOWN at most eight times until the selected row's
        // label matches.
        String label = Config.getString(key);
        Pack.waitFor("a list", () -> menu().state == 1, 3000);
        for (int n = 0; !label.equals(menu().names[menu().selectedIndex]); n++) {
            assertTrue("no row " + key, n < 8);
            Pack.press(Pack.DOWN);
        }
        Pack.press(Pack.FIRE);
    }
}
