package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import gamelib.GameLib;
import org.microemu.app.Headless;

/**
 * Test helper: starts the pack once per test JVM in MicroEmulator's headless host, with records
 * kept in memory, and drives it as a user does, through the canvas's key and pointer events.
 */
public final class Pack {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Milliseconds assumed per game frame; frames(3) sleeps 3 * 40 + 10 = 130 ms.
     */
    private static final int FRAME = 40;
    private static boolean started;

    private Pack() {
    }

    /** Starts the MIDlet (once) and waits for the top menu to take keys. */
    public static synchronized void start() {
        if (!started) {
            // Set before the host starts, so a second call only waits for the menu instead of
            // starting a second emulator.
            started = true;
            Thread host = new Thread(() -> Headless.main(
                    new String[] {"--usesystemclassloader", "--rms", "memory", "gamelib.GameLib"}));
            // A daemon host never keeps the test JVM alive after the last test.
            host.setDaemon(true);
            host.start();
        }
        // Checked on every call, not only the first, so a test that left the pack menu can call
        // start again to return to a ready top menu.
        waitFor("the top menu", () -> GameLib.scene instanceof MenuScreen
                && ((MenuScreen) GameLib.scene).menuState == 1 && MenuScreen.menu.state == 1, 30000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Gives the input again, at most tries times, until the game took it (in play a release clears the key). */
    public static void until(BooleanSupplier taken, int tries, Runnable input) {
        // Tries 0 fails at once unless the input was already taken.
        for (int i = 0; !taken.getAsBoolean(); i++) {
            if (i >= tries) {
                fail("no frame took the input");
            }
            input.run();
        }
    }

    public static void frames(int count) {
        sleep(count * FRAME + 10);
    }

    /** Presses and releases a key, a few frames apart. */
    public static void press(int keyCode) {
        hold(keyCode, 3);
    }

    public static void hold(int keyCode, int frameCount) {
        GameLib.canvas.keyPressed(keyCode);
        frames(frameCount);
        GameLib.canvas.keyReleased(keyCode);
        frames(2);
    }

    public static void tap(int x, int y) {
        GameLib.canvas.pointerPressed(x, y);
        frames(2);
        GameLib.canvas.pointerReleased(x, y);
        frames(2);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep then ends early and the caller can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
