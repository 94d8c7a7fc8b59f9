/*
 * Drives the Pacman game from the pack's top menu in one shared headless emulator, the way a user
 * does, and checks the static game state after each step. The tests run in name order and share
 * one session, so each must start and end on the Pacman main menu; the @After hook quits any
 * running game to keep that true. Navigation builds up in layers: enter reaches the main menu,
 * select picks a list row, and play chains Start, the mode and Start or Continue. To set up a
 * position, a test calls freeze to hold the game thread, rewrites positions, timers or cells, then
 * calls thaw and waits for the game to react.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import gamelib.GameLib;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pacman from the pack's top menu: menus, play in each mode, touch, game over, saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacmanTest {
    /**
     * Tile coordinates are turned into pixels by multiplying by T: column 10 becomes x 80.
     */
    private static final int T = 8; // tile size set by 1set_wall00.png

    /**
     * Runs once for the class; later tests rely on the previous test leaving the game on the
     * Pacman main menu.
     */
    @BeforeClass
    public static void enterPacman() {
        enter();
    }

    private static void enter() {
        Pack.start();
        // Clearing the state first means the wait below passes only once the Pacman canvas sets
        // state 0 anew, which matters when enter is called again after leaving Pacman.
        GameCanvas2.state = -1;
        // The Pacman row is row 2 of the pack menu; after ten presses without reaching it, the
        // test fails.
        for (int i = 0; MenuScreen.menu.selectedIndex != 2; i++) {
            assertTrue("no Pacman row", i < 10);
            Pack.press(Pack.DOWN);
        }
        Pack.press(Pack.FIRE);
        Pack.waitFor("the pacman menu", () -> GameCanvas2.state == 0 && GameCanvas2.mainMenuText != null, 10000);
    }

    /** Picks a row of the current list. */
    private static void select(int row) {
        HighScoreMenu m = GameCanvas2.menu;
        for (int i = 0; m.selectedIndex != row; i++) {
            assertTrue("no list answers (state " + GameCanvas2.state + ")", i < 10);
            int n = m.names.length;
            // Presses UP when the downward distance (row − selected + n) mod n is more than half
            // the list: with n 5, going from row 0 to row 4 gives distance 4 > 2, so UP. The loop
            // checks the cursor again after every press.
            Pack.press((row - m.selectedIndex + n) % n > n / 2 ? Pack.UP : Pack.DOWN);
        }
        Pack.press(Pack.FIRE);
        // Waits for the game to clear its FIRE flag, so the next input is not sent while this
        // press is still held.
        Pack.waitFor("FIRE taken", () -> !Input.fireHeld, 2000);
    }

    private static void screen(int id) {
        // A screen counts as shown only once the canvas is back in menu state 0 with that screen
        // id.
        Pack.waitFor("screen " + id, () -> GameCanvas2.screenId == id && GameCanvas2.state == 0, 3000);
    }

    /** From the main menu: Start, the mode, then Start or Continue; waits for the ready screen to end. */
    private static void play(int mode, int row) {
        // Row 0 of the main menu opens screen 2, whose rows are Continue, Start, Levels and Mode
        // (row 3, which moves to the next of four modes on each press) and Exit.
        select(0);
        screen(2);
        for (int i = 0; PacmanGame.gameMode != mode; i++) {
            assertTrue("mode " + mode + " not reached", i < 4);
            select(3);
        }
        // Setting a nonzero ready timer means waitReady cannot pass on a zero left over from the
        // last game.
        PacmanGame.readyTimer = 99;
        select(row);
        waitReady();
    }

    private static void waitReady() {
        Pack.waitFor("play", () -> GameCanvas2.state == 1 && PacmanGame.readyTimer == 0, 8000);
    }

    private static void pause() {
        // Up to five soft-key presses, because a press may land while play is not taking keys.
        for (int i = 0; i < 5 && GameCanvas2.state == 1; i++) {
            Pack.press(Pack.LEFT_SOFT);
        }
        screen(1);
    }

    private static void quit() {
        pause();
        // Row 4 of the pause menu is Exit, which leads back to the main menu.
        select(4);
        screen(0);
    }

    /** Stops the game thread between frames so the test can set up a position. */
    private static void freeze() {
        GameLib.paused = true;
        // Three frames (3 × 40 + 10 = 130 ms) let a frame already under way finish before the test
        // writes state.
        Pack.frames(3);
    }

    private static void thaw() {
        GameLib.paused = false;
    }

    /** Ends each test on the main menu, even a failed one. */
    @After
    public void back() {
        // Thawing comes first because quitting needs the game thread to handle the key presses; a
        // test that ends on a menu is left there.
        thaw();
        if (GameCanvas2.state == 1) {
            quit();
        }
    }

    /** Waits for level 2 loaded (its ready screen). */
    private static void level2() {
        // Level 2 has loaded once levelState[0] is 2 and its ready countdown has begun; one more
        // frame lets the load settle.
        Pack.waitFor("level 2", () -> PacmanGame.levelState[0] == 2 && PacmanGame.readyTimer > 0, 5000);
        Pack.frames(1);
    }

    private static Point pac() {
        return PacmanGame.pacman.position;
    }

    private static PacMan[] ghosts() {
        // Order is red, green, orange, yellow; test h relies on this order for its per-ghost
        // arrays.
        return new PacMan[] {PacmanGame.redGhost, PacmanGame.greenGhost, PacmanGame.orangeGhost, PacmanGame.yellowGhost};
    }

    /** Keeps the ghosts at home (call frozen). */
    private static void calm() {
        for (PacMan g : ghosts()) {
            // 1 << 20 is 1,048,576 ticks, more than any test runs, so the ghosts stay put until a
            // test clears the count.
            g.freezeTicks = 1 << 20;
        }
    }

    private static void put(int col, int row, int dx, int dy) {
        Walker p = PacmanGame.pacman;
        // Puts Pacman exactly on a tile and sets its target to that same tile: put(10, 16, -1, 0)
        // sets the position to (80, 128), heading left.
        p.setPosition(col * T, row * T);
        p.direction.set(dx, dy);
        p.target.set(col, row);
    }

    private static int count(String map, String chars) throws Exception {
        int n = 0;
        try (InputStream in = PacmanTest.class.getResourceAsStream("/pac/maps/" + map + ".txt")) {
            // Counts each byte of the map file that is one of chars; with ".o" the result is
            // compared with the maze's pelletCount.
            for (int c; (c = in.read()) != -1;) {
                n += chars.indexOf(c) >= 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void a_menusLeadWhereTheySay() {
        HighScoreMenu m = GameCanvas2.menu;
        // The top-level rows as loaded; the sound row shows "Sound off" at this point.
        assertArrayEquals(new String[] {"Start", "High scores", "Help", "Sound off", "Exit"}, m.names);
        select(1);
        screen(5);
        assertEquals("Mode time", m.names[2]);
        // Row 2 of the high-score screen opens the time mode's table: screen 4, with
        // savedSelection 2 and eight entries.
        select(2);
        screen(4);
        assertEquals(2, m.state);
        assertEquals(2, GameCanvas2.savedSelection);
        assertEquals(8, m.names.length);
        Pack.press(Pack.FIRE);
        screen(5);
        select(4);
        screen(0);
        select(2);
        screen(3);
        assertTrue(HighScoreMenu.lineCount > 5);
        // The help screen may take several FIRE presses to page through its lines; ten is the
        // limit.
        for (int i = 0; i < 10 && GameCanvas2.screenId == 3; i++) {
            Pack.press(Pack.FIRE);
        }
        screen(0);
        select(3);
        assertEquals("Sound on", m.names[3]);
        // Toggling sound also writes the "pacmansound" option, which reads back as 1.
        assertEquals(1, HighScoreMenu.readOption("pacmansound", -1));
        select(0);
        screen(2);
        assertArrayEquals(new String[] {"Continue", "Start", "Levels original", "Mode original", "Exit"}, m.names);
        select(2);
        assertTrue(PacmanGame.randomLevels);
        assertEquals("Levels random", m.names[2]);
        select(2);
        assertFalse(PacmanGame.randomLevels);
        String[] modes = {"Mode fruit", "Mode time", "Mode kill", "Mode original"};
        // Each press moves gameMode to (i + 1) % 4, and the row is relabelled with the new mode:
        // the first press gives mode 1, shown as "Mode fruit".
        for (int i = 0; i < 4; i++) {
            select(3);
            assertEquals(modes[i], m.names[3]);
            assertEquals((i + 1) % 4, PacmanGame.gameMode);
        }
        select(4);
        screen(0);
        play(0, 1);
        pause();
        assertEquals("Continue", m.names[0]);
        // While the pause menu is open, Pacman's x must not change over five frames.
        int x = pac().x;
        Pack.frames(5);
        assertEquals("paused", x, pac().x);
        select(0);
        Pack.waitFor("play again", () -> GameCanvas2.state == 1, 2000);
        quit();
        select(4);
        Pack.waitFor("the pack menu", () -> GameLib.scene instanceof MenuScreen, 3000);
        // Leaving Pacman and entering it again shows the sound label read back from the record
        // store.
        enter();
        assertEquals("the stored sound setting", "Sound on", GameCanvas2.menu.names[3]);
    }

    @Test
    public void b_pacmanMovesEatsLosesALifeAndClearsTheMaze() throws Exception {
        Pack.press(Pack.RIGHT); // its release is dropped in the menu
        play(0, 1);
        assertEquals("no key held over from the menu", -1, GameCanvas2.heldDirection());
        freeze();
        calm();
        thaw();
        int x = pac().x;
        // Six frames of RIGHT turn Pacman right and move it.
        Pack.hold(Pack.RIGHT, 6);
        assertEquals(1, PacmanGame.pacman.direction.x);
        assertTrue(pac().x > x);
        Pack.hold(Pack.UP, 50);
        assertEquals(-1, PacmanGame.pacman.direction.y);
        freeze();
        assertTrue(PacmanGame.score > 0);
        // Each cell eaten on this path is expected to score 15, so the score is 15 × (dots in
        // map00 − dots left).
        assertEquals(15 * (count("map00", ".o") - PacmanGame.maze.pelletCount), PacmanGame.score);
        // a ghost that is not frightened costs a life and sends pacman back to the start
        PacmanGame.redGhost.setPosition(pac().x, pac().y);
        thaw();
        // Lives go from 5 to 4, and the ready countdown restarts.
        Pack.waitFor("a life lost", () -> PacmanGame.lives == 4 && PacmanGame.readyTimer > 0, 3000);
        assertEquals(PacmanGame.maze.playerStart.x, pac().x);
        waitReady();
        // the last dot ends the level and loads map01
        freeze();
        calm();
        // Clears every dot cell (kinds 3 and 4), then leaves one dot at (9, 16) with Pacman one
        // tile to its right heading left, so its next step eats the last dot.
        for (Effect e : PacmanGame.maze.cells) {
            if (e.kind == 3 || e.kind == 4) {
                e.kind = 0;
            }
        }
        PacmanGame.maze.cellAt(9, 16).kind = 3;
        PacmanGame.maze.pelletCount = 1;
        put(10, 16, -1, 0);
        int score = PacmanGame.score;
        thaw();
        level2();
        // Eating the last dot adds 15 and loads map01, which uses THEME_IYKE.
        assertEquals(score + 15, PacmanGame.score);
        assertEquals(PacmanGame.THEME_IYKE, PacmanGame.mapTheme);
        assertEquals(count("map01", ".o"), PacmanGame.maze.pelletCount);
    }

    @Test
    public void c_tapBesidePacmanSteersIt() throws Exception {
        play(0, 1);
        // The scene's game field is private; reflection gets the instance whose camera offsets
        // turn map positions into screen taps.
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("game");
        f.setAccessible(true);
        PacmanGame game = (PacmanGame) f.get(GameLib.scene);
        freeze();
        calm();
        put(5, 6, 0, -1);
        thaw();
        tapUntil(game, 3, 10, 0, 1);
        tapUntil(game, 3, -10, 0, -1);
        freeze();
        put(10, 16, -1, 0);
        thaw();
        tapUntil(game, 10, 3, 1, 0);
        tapUntil(game, -10, 3, -1, 0);
    }

    /**
     * s holds the tap offset from Pacman's centre (s[0], s[1]) and the direction expected (s[2],
     * s[3]); an offset of 10 below the centre should turn it down.
     */
    private static void tapUntil(PacmanGame game, int... s) {
        Walker p = PacmanGame.pacman;
        // Taps again, up to three times in all, until the direction matches, then asserts it.
        for (int i = 0; i < 3 && (p.direction.x != s[2] || p.direction.y != s[3]); i++) {
            // Screen point is camera + position + T / 2 (half the 8-pixel tile, 4) + offset: with
            // camera 0 and x 40, a tap at offset 10 lands at x 54.
            Pack.tap(game.cameraX + p.position.x + T / 2 + s[0], game.cameraY + p.position.y + T / 2 + s[1]);
        }
        assertEquals(s[2], p.direction.x);
        assertEquals(s[3], p.direction.y);
    }

    @Test
    public void d_gameOverNamesTheScoreAndProgressSurvivesARestart() {
        // Kill mode, with Start, so the score begins at zero.
        play(3, 1);
        // kill mode: the four frightened ghosts eaten end the level
        freeze();
        for (PacMan g : ghosts()) {
            assertTrue(g.frightened || g.retreating); // or eaten: began on pacman
            g.setPosition(pac().x, pac().y);
        }
        thaw();
        level2();
        // 3000 is 200 + 400 + 800 + 1600, the doubling chain for four ghosts also checked in test
        // h.
        assertEquals(3000, PacmanGame.score);
        waitReady();
        // Pausing and continuing comes first so that the game over below follows a resume.
        pause();
        select(0);
        waitReady();
        // the last life lost after a pause: name entry, then the kill mode's table, then the options
        freeze();
        int score = PacmanGame.score;
        // With no lives left, an unfrightened ghost on Pacman ends the game.
        PacmanGame.lives = 0;
        PacmanGame.redGhost.frightened = PacmanGame.redGhost.retreating = false;
        PacmanGame.redGhost.setPosition(pac().x, pac().y);
        thaw();
        HighScoreMenu m = GameCanvas2.menu;
        Pack.waitFor("name entry", () -> GameCanvas2.state == 0 && m.state == 5, 5000);
        // One UP press edits the name before FIRE confirms it; the kill mode's table (selection 3)
        // then lists the result first with the final score.
        Pack.press(Pack.UP);
        Pack.press(Pack.FIRE);
        screen(4);
        assertEquals(3, GameCanvas2.savedSelection);
        assertEquals("PLAYEB", m.names[0]);
        assertEquals(score, m.scores[0]);
        Pack.press(Pack.FIRE);
        screen(2);
        select(4);
        screen(0);
        select(4);
        Pack.waitFor("the pack menu", () -> GameLib.scene instanceof MenuScreen, 3000);
        // restart: each mode's saved level, lives and score come back from the record store
        assertEquals(1, HighScoreMenu.readOption("pacmanlevel3", 0));
        // Clearing the in-memory copies ensures that the values seen after enter can only come
        // from the record store.
        GameCanvas2.savedLevels = new int[4];
        GameCanvas2.savedLives = new int[] {5, 5, 5, 5};
        GameCanvas2.savedScores = new int[4];
        enter();
        assertEquals("the mode shown again as original", 0, PacmanGame.gameMode);
        assertEquals(1, GameCanvas2.savedLevels[3]);
        assertEquals(3000, GameCanvas2.savedScores[3]);
        // Continue (row 0) in kill mode resumes level 2 with the stored score and five lives.
        play(3, 0);
        assertEquals(2, PacmanGame.levelState[0]);
        assertEquals(3000, PacmanGame.score);
        assertEquals(5, PacmanGame.lives);
    }

    @Test
    public void e_mapsReadAsTileMapSaysAndRandomLevelsReachEveryMap() throws Exception {
        // A 19 × 19 map of T-pixel tiles, loaded without starting a game.
        TileMap map = new TileMap(19, 19, T, T);
        PacmanGame.gameMode = 0;
        for (int i = 0; i < 13; i++) {
            // Builds names map00 to map12; substring(10, 15) of "/pac/maps/map07.txt" gives
            // "map07" for count.
            String name = "/pac/maps/map" + (i < 10 ? "0" : "") + i + ".txt";
            // Cleared so that each load has to set the start anew for the assertion to pass.
            map.playerStart = null;
            map.loadLevel(name);
            assertNotNull(name, map.playerStart);
            assertEquals(name, count(name.substring(10, 15), ".o"), map.pelletCount);
        }
        map.loadLevel("/pac/maps/map00.txt");
        map.rebuildImage();
        assertEquals(10 * T, map.playerStart.x);
        assertEquals(16 * T, map.playerStart.y);
        assertEquals(9 * T, TileMap.redStart.x);
        assertEquals(11 * T, TileMap.greenStart.x);
        assertEquals(10 * T, TileMap.redStart.y);
        // Each entry is {column, row, index, kind} as cellAt returns them in map00, including
        // cells past the 19-tile edges.
        int[][] cells = {{0, 0, 2, 0}, {1, 1, 1, 4}, {2, 1, 1, 3}, {1, 2, 1, 3}, {2, 2, 2, 0},
            {1, 10, 1, 1}, {19, 10, 1, 1}, {9, 9, 1, 2}, {10, 10, 1, 0}, {20, 20, 2, 0}};
        for (int[] c : cells) {
            assertEquals(c[2], map.cellAt(c[0], c[1]).index);
            assertEquals(c[3], map.cellAt(c[0], c[1]).kind);
        }
        // walls always block; gates block only when asked
        assertTrue(map.collidesWith(new Rect(2 * T, 2 * T, 3 * T, 3 * T), false));
        assertTrue(map.collidesWith(new Rect(9 * T, 9 * T, 10 * T, 10 * T), true));
        assertFalse(map.collidesWith(new Rect(9 * T, 9 * T, 10 * T, 10 * T), false));
        assertFalse("edges that only touch", map.collidesWith(new Rect(2 * T, 1 * T, 3 * T, 2 * T), true));
        // Loaded in mode 2, the cell at (2, 1) reads kind 0, while pelletCount still matches the
        // dots in the file.
        PacmanGame.gameMode = 2;
        map.loadLevel("/pac/maps/map00.txt");
        PacmanGame.gameMode = 0;
        assertEquals(0, map.cellAt(2, 1).kind);
        assertEquals(count("map00", ".o"), map.pelletCount);
        // random levels: every map, map12 (the only one with theme 0) included
        PacmanGame game = new PacmanGame();
        PacmanGame.randomLevels = true;
        boolean[] seen = new boolean[4];
        // 200 random level loads, marking each theme seen; moveDelay is cleared before each load.
        for (int i = 0; i < 200; i++) {
            PacmanGame.moveDelay = 0;
            game.nextLevel();
            seen[PacmanGame.mapTheme] = true;
        }
        PacmanGame.randomLevels = false;
        assertTrue("map12 picked", seen[PacmanGame.THEME_IYA]);
    }

    @Test
    public void f_gatesStopPacmanButLetGhostsOut() {
        play(0, 1);
        freeze();
        calm();
        // Only the red ghost is free to leave the house; Pacman is set just above the gate,
        // heading down.
        PacmanGame.redGhost.freezeTicks = 0;
        put(11, 8, 0, 1);
        thaw();
        PacMan red = PacmanGame.redGhost;
        Pack.waitFor("red out of the house", () -> red.position.y <= 8 * T, 3000);
        freeze();
        // Pacman is still on row 8 (y 64) after the ghost has passed that row going out.
        assertEquals(8 * T, pac().y);
    }

    @Test
    public void g_portalsCarryPacmanAndGhostsAcross() {
        play(0, 1);
        freeze();
        calm();
        // Heading left from column 3; a position of 17 tiles or more means Pacman came out on the
        // right side still heading left.
        put(3, 10, -1, 0);
        thaw();
        Pack.waitFor("pacman through the left portal", () -> pac().x >= 17 * T, 3000);
        assertEquals(-1, PacmanGame.pacman.direction.x);
        Pack.waitFor("pacman stops at the wall", () -> pac().x < 16 * T, 3000);
        freeze();
        PacMan red = PacmanGame.redGhost;
        red.freezeTicks = 0;
        // A frightened red ghost, with a long power timer, set one tile from the left portal and
        // heading into it.
        red.setPosition(2 * T, 10 * T);
        red.direction.set(-1, 0);
        red.targetTile.set(3, 10);
        red.frightened = true;
        PacmanGame.powerTimer = 1000;
        thaw();
        Pack.waitFor("the ghost through the left portal", () -> red.position.x >= 17 * T, 3000);
    }

    @Test
    public void h_pelletFrightensGhostsThatScoreAndGoHomeAsEyes() {
        play(0, 1);
        freeze();
        calm();
        // Pacman starts one tile right of the cell (1, 1), which test e shows as kind 4, and moves
        // left onto it.
        put(2, 1, -1, 0);
        int score = PacmanGame.score;
        thaw();
        Pack.waitFor("the pellet eaten", () -> PacmanGame.maze.cellAt(1, 1).kind == 0, 2000);
        freeze();
        assertEquals(score + 100, PacmanGame.score);
        // The power timer may have run for a frame or two before the freeze, hence the range 188
        // to 190.
        assertTrue(PacmanGame.powerTimer >= 188 && PacmanGame.powerTimer <= 190);
        for (PacMan g : ghosts()) {
            assertTrue(g.frightened);
            g.freezeTicks = 0;
            g.setPosition(pac().x, pac().y);
        }
        thaw();
        Pack.waitFor("all four eaten", () -> PacmanGame.scorePopups[4] != null, 2000);
        // 100 for the pellet, then 200, 400, 800 and 1600 for the four ghosts eaten in turn.
        assertEquals(score + 100 + 200 + 400 + 800 + 1600, PacmanGame.score);
        for (int i : new int[] {0, 1, 2, 4}) {
            assertNotNull(PacmanGame.scorePopups[i]);
        }
        assertNull(PacmanGame.scorePopups[3]);
        // eyes face the way they move: down, up, right, left are frames 20..23
        boolean[] home = new boolean[4];
        // Each pass freezes the game, checks the eye sprite of every ghost that is retreating and
        // moving, and, once a ghost stops retreating, checks that it is within two tiles of its
        // start (red's for colour 0 or 3, green's otherwise), no longer frightened, and then holds
        // it there.
        long end = System.currentTimeMillis() + 20000;
        while (!(home[0] && home[1] && home[2] && home[3])) {
            assertTrue("ghosts home in time", System.currentTimeMillis() < end);
            freeze();
            PacMan[] g = ghosts();
            for (int i = 0; i < 4; i++) {
                Point d = g[i].direction;
                if (g[i].retreating && (d.x != 0 || d.y != 0)) {
                    int eye = d.y > 0 ? 20 : d.y < 0 ? 21 : d.x > 0 ? 22 : 23;
                    assertTrue(g[i].sprite == PacmanGame.ghostFrames[eye]);
                } else if (!g[i].retreating && !home[i]) {
                    Point h = g[i].colorIndex == 0 || g[i].colorIndex == 3 ? TileMap.redStart : TileMap.greenStart;
                    assertTrue(Math.abs(g[i].position.x - h.x) <= 2 * T && Math.abs(g[i].position.y - h.y) <= 2 * T);
                    assertFalse(g[i].frightened);
                    g[i].freezeTicks = 1 << 20;
                    home[i] = true;
                }
            }
            thaw();
            Pack.frames(1);
        }
        // when the power runs out, a ghost still frightened calms down
        freeze();
        PacmanGame.redGhost.frightened = true;
        PacmanGame.redGhost.freezeTicks = 0;
        // A timer of 3 runs out within a few frames and must end at exactly 0.
        PacmanGame.powerTimer = 3;
        thaw();
        Pack.waitFor("power over", () -> !PacmanGame.redGhost.frightened, 2000);
        assertEquals(0, PacmanGame.powerTimer);
    }

    @Test
    public void i_levelsEndAsTheModeSays() throws Exception {
        // fruit mode: fruit appears, wanders, and three eaten end level 1
        play(1, 1);
        freeze();
        calm();
        // A fruit delay of 0 makes fruit appear at once; it is reset after each fruit so the next
        // one follows.
        PacmanGame.fruitDelay = 0;
        thaw();
        for (int n = 1; n <= 3; n++) {
            Pack.waitFor("fruit", () -> PacmanGame.fruit != null, 3000);
            Chaser fruit = PacmanGame.fruit;
            if (n == 1) {
                Pack.frames(1); // made, then placed
                int fx = fruit.position.x, fy = fruit.position.y;
                Pack.waitFor("fruit wanders", () -> fruit.position.x != fx || fruit.position.y != fy, 2000);
            }
            freeze();
            int score = PacmanGame.score;
            fruit.setPosition(pac().x, pac().y);
            thaw();
            Pack.waitFor("fruit eaten", () -> PacmanGame.fruit != fruit, 2000);
            // Each fruit adds at least 200.
            assertTrue(PacmanGame.score - score >= 200);
            freeze();
            PacmanGame.fruitDelay = 0;
            thaw();
        }
        level2();
        assertEquals(PacmanGame.THEME_IYKE, PacmanGame.mapTheme);
        quit();
        // time mode: surviving the time limit ends the level
        play(2, 1);
        freeze();
        calm();
        assertEquals(60000, PacmanGame.timeLimit);
        // 80 ms short of the limit, about two 40 ms frames, so the level ends almost at once.
        PacmanGame.elapsedTime = PacmanGame.timeLimit - 80;
        thaw();
        level2();
        assertEquals(5, PacmanGame.lives);
        // Lives stay 5, and level 2 gets a limit of 90000.
        assertEquals(90000, PacmanGame.timeLimit);
        quit();
        // kill mode: running out of time costs one life and restarts the clock
        play(3, 1);
        freeze();
        PacmanGame.elapsedTime = PacmanGame.timeLimit;
        thaw();
        Pack.waitFor("a life lost", () -> PacmanGame.lives == 4, 2000);
        // Ten more frames with lives still at 4, and the elapsed time back under the limit, show
        // that only one life was taken and the clock restarted.
        Pack.frames(10);
        assertEquals(4, PacmanGame.lives);
        assertTrue(PacmanGame.elapsedTime < PacmanGame.timeLimit);
    }
}
