/*
 * Drives the game pack's own screens through the running pack: the top menu, the more-games
 * prompt, high-score name entry, the scrolling help text, the config and sprite tables, and exit.
 * Each test leaves the menu in list state (state 1) for the next. Method names fix the order: the
 * message listener must be empty before b, and f must run last because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import gamelib.GameLib;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The pack's own screens: top menu, more-games prompt, the shared list widget, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    /**
     * Collects the text of every message the pack raises; b reads its first entry as the URL
     * opened by the more-games prompt.
     */
    private static final List<String> opened = new ArrayList<String>();
    /**
     * The one menu widget shared by every test, taken once after start.
     */
    private static HighScoreMenu menu;

    @BeforeClass
    public static void startPack() {
        Message.addListener((level, title, text, error) -> opened.add(text));
        Pack.start();
        menu = MenuScreen.menu;
    }

    /**
     * Restores the top menu labels and blocks up to two seconds until the widget is back in list
     * state, so the next test starts from the list.
     */
    private static void backToList() {
        menu.setNames(MenuScreen.menuLabels);
        Pack.waitFor("the list", () -> menu.state == 1, 2000);
    }

    @Test
    public void a_topMenuMovesWrapsAndSelectsByTap() {
        assertEquals(5, menu.names.length);
        assertEquals(0, menu.selectedIndex);
        Pack.press(Pack.DOWN);
        assertEquals(1, menu.selectedIndex);
        Pack.press(Pack.UP);
        Pack.press(Pack.UP);
        // From row 1, two UP presses pass row 0 and wrap to row 4, the last of the five labels.
        assertEquals("UP wraps to the last row", 4, menu.selectedIndex);
        Pack.press(Pack.DOWN);
        assertEquals("DOWN wraps to the first row", 0, menu.selectedIndex);
        Pack.press(Pack.LEFT);
        assertEquals(0, menu.selectedIndex);
        // a tap on the fourth row (More games) selects and opens it
        int rowY = menu.boxTop + menu.padding + menu.innerPadding + 3 * HighScoreMenu.rowHeight;
        // Row 3's top is the box top plus both paddings plus three row heights; tapping mid-row,
        // at half the screen width, lands inside that row.
        Pack.tap(GameCanvas.screenWidth / 2, rowY + HighScoreMenu.rowHeight / 2);
        MenuScreen screen = (MenuScreen) GameLib.scene;
        assertEquals(3, menu.selectedIndex);
        assertEquals(2, screen.menuState);
        // LEFT_SOFT dismisses the prompt, returning menuState from 2 to 1.
        Pack.press(Pack.LEFT_SOFT);
        assertEquals(1, screen.menuState);
    }

    @Test
    public void b_moreGamesWrapsTheUrlAndYesOpensIt() throws Exception {
        MenuScreen screen = (MenuScreen) GameLib.scene;
        while (menu.selectedIndex != 3) {
            Pack.press(Pack.DOWN);
        }
        Pack.press(Pack.FIRE);
        assertEquals(2, screen.menuState);
        // The wrapped lines are private and static, so they are read by reflection; the array ends
        // at its first null entry.
        java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("wrappedLines");
        field.setAccessible(true);
        String[] lines = (String[]) field.get(null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; lines[i] != null; i++) {
            assertTrue(BitmapFont.getWidth(lines[i]) <= GameCanvas.screenWidth - 20);
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // A second line proves the text did not fit on one line within the screen width less 20.
        assertTrue(lines[1] != null);
        assertEquals("More games at http://localhost/", text.toString());
        Pack.press(Pack.RIGHT_SOFT);
        assertEquals(1, screen.menuState);
        // The URL opens asynchronously, so the test polls the listener rather than checking at
        // once.
        Pack.waitFor("the url to open", () -> !opened.isEmpty(), 2000);
        assertTrue(opened.get(0).endsWith("http://localhost/"));
    }

    @Test
    public void c_nameEntryStoresTheScoreInOrder() throws Exception {
        // A score of 0 ranks above no entry, so the widget stays in list state.
        menu.checkHighScore("shell", 1, 0);
        assertEquals("a score that beats nothing asks no name", 1, menu.state);
        menu.checkHighScore("shell", 1, 500);
        assertEquals(5, menu.state);
        assertEquals("PLAYER", HighScoreMenu.playerName);
        // From PLAYER, two LEFTs delete to PLAY, RIGHT appends A, UP UP steps it to C, DOWN back
        // to B.
        Pack.press(Pack.LEFT);
        Pack.press(Pack.LEFT);
        Pack.press(Pack.RIGHT);
        Pack.press(Pack.UP);
        Pack.press(Pack.UP);
        Pack.press(Pack.DOWN);
        assertEquals("PLAYB", HighScoreMenu.playerName);
        // Six RIGHTs add only four A's because a name is capped at nine letters.
        for (int i = 0; i < 6; i++) {
            Pack.press(Pack.RIGHT);
        }
        assertEquals("PLAYBAAAA", HighScoreMenu.playerName);
        Pack.press(Pack.UP);
        assertEquals("at nine letters RIGHT is taken and UP still works", "PLAYBAAAB", HighScoreMenu.playerName);
        Pack.press(Pack.FIRE);
        menu.checkHighScore("shell", 1, 700);
        Pack.press(Pack.FIRE);
        // The 600 entry keeps the default PLAYER but one LEFT trims it to PLAYE.
        menu.checkHighScore("shell", 1, 600);
        Pack.press(Pack.LEFT);
        Pack.press(Pack.FIRE);
        menu.loadScores(1, "shell");
        // Reloading shows scores kept in descending order, with unused slots holding 0 and the
        // label Empty.
        assertArrayEquals(new int[] {700, 600, 500, 0, 0, 0, 0, 0}, menu.scores);
        assertEquals("PLAYE", menu.names[1]);
        assertEquals("PLAYBAAAB", menu.names[2]);
        assertEquals("Empty ", menu.names[7]);
        backToList();
    }

    @Test
    public void d_helpWrapsAndPages() {
        menu.loadText("/wrap-help.txt");
        menu.done = false;
        menu.state = 3;
        // lineCount is the number of wrapped lines; items may be longer, so only that prefix is
        // copied.
        String[] lines = new String[HighScoreMenu.lineCount];
        System.arraycopy(HighScoreMenu.items, 0, lines, 0, lines.length);
        StringBuilder words = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, BitmapFont.getWidth(line) <= GameCanvas.screenWidth - 9);
            assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
            words.append(line).append(' ');
        }
        assertTrue(words.toString().contains(" short line dawn until "));
        assertTrue(lines.length > menu.visibleRows);
        Pack.frames(2);
        // After two frames drawIndex holds the last row actually drawn, which FIRE uses as the
        // next page's first row.
        int lastShown = menu.drawIndex;
        Pack.press(Pack.FIRE);
        assertEquals("FIRE pages on from the last row shown", lastShown, menu.scrollOffset);
        Pack.press(Pack.DOWN);
        assertEquals(lastShown + 1, menu.scrollOffset);
        // Pages on until the final page fits, so the next FIRE is the one that quits.
        while (menu.scrollOffset + menu.visibleRows < HighScoreMenu.lineCount) {
            Pack.press(Pack.FIRE);
        }
        assertFalse(menu.done);
        Pack.press(Pack.FIRE);
        assertTrue("FIRE on the last page quits", menu.done);
        backToList();
    }

    @Test
    public void e_tablesAreReadAsTheCodeParsesThem() throws Exception {
        // Empty fields between separators are kept rather than dropped.
        assertArrayEquals(new String[] {"a", "", "b"}, Config.split("a,,b", ','));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream("k=v\r\n\r\nz=1\r\n".getBytes("ISO-8859-1")));
        assertEquals("k=v", Config.readLine(in, false));
        // A blank line returns null, so the z=1 line after it is never read.
        assertNull("a blank line ends the table", Config.readLine(in, false));
        assertEquals("http://localhost/", Config.getString("wap_url"));
        assertEquals(7, Config.getInt("exit", 7));
        Frame meny = SpriteSheet.getFrame("meny");
        assertEquals(176, meny.width);
        assertEquals(meny.height, SpriteSheet.getFrame("meny_up").height);
        // An unknown frame name yields a zero-width frame.
        assertEquals(0, SpriteSheet.getFrame("nothing").width);
        // With no scene, key and visibility events must still be handled; reset then rebuilds the
        // menu within three seconds.
        GameLib.scene = null;
        GameLib.canvas.keyReleased(Pack.FIRE);
        GameLib.canvas.hideNotify();
        GameLib.canvas.showNotify();
        GameLib.reset();
        Pack.waitFor("the menu again", () -> MenuScreen.menu.state == 1, 3000);
    }

    @Test
    public void f_exitSavesSoundAndCloses() {
        while (menu.selectedIndex != 4) {
            Pack.press(Pack.DOWN);
        }
        Pack.press(Pack.FIRE);
        // Choosing Exit stops the game thread, which clears GameLib.thread.
        Pack.waitFor("the MIDlet to end", () -> GameLib.thread == null, 3000);
        // The sound option is saved before closing and reads back as 1, not the -1 default.
        assertEquals(1, HighScoreMenu.readOption("sound", -1));
    }
}
