package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShellTest {
    @BeforeClass
    public static void startPack() {
        Pack.start();
    }

    @Test
    public void topMenuMovesWrapsAndSelects() {
        HighScoreMenu menu = MenuScreen.settings;
        assertEquals(5, menu.names.length);
        assertEquals(0, menu.selectedIndex);
        Pack.press(Pack.DOWN);
        assertEquals(1, menu.selectedIndex);
        Pack.press(Pack.UP);
        Pack.press(Pack.UP);
        assertEquals(4, menu.selectedIndex);
    }
}
