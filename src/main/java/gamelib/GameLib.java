/*
 * Runs the MIDlet: the constructor creates the canvas and a MenuScreen and starts a game thread.
 * That thread waits until startApp sets running, then loads fonts, config and key codes, and
 * drives the current scene at a target of one frame per 40 ms. Lifecycle callbacks only flip the
 * volatile running and paused flags, which the loop reads: while paused it stops updating, and
 * once running turns false it ends and calls notifyDestroyed. Other classes share state through
 * the static fields, and reset swaps in a fresh MenuScreen.
 */
package gamelib;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.BuildFlags;
import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.HighScoreMenu;
import unnamed.Input;
import unnamed.MenuScreen;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameLib
    extends MIDlet
    implements Runnable
{

    public GameLib()
    {
        // instance is set before the thread starts because init and openResource read it from the
        // game thread.
        instance = this;
        canvas = new GameCanvas();
        scene = new MenuScreen();
        thread = new Thread(this);
        thread.start();
    }

    public static final void reset()
    {
        // The outgoing scene is released before it is dropped.
        if(scene != null)
            scene.release();
        scene = null;
        SpriteSheet.clear();
        System.gc();
        // Drops any held fire state so the new menu does not start with it.
        Input.fireHeld = false;
        try
        {
            scene = new MenuScreen();
            scene.load();
        }
        catch(Exception e) { }
    }

    private static void init()
    {
        // Any exception ends init at that step, so later steps such as scene.load() are skipped.
        try
        {
            BitmapFont.load(instance, "/");
            Config.load("/translate");
            Input.leftSoftKey1 = Config.getInt("KEY_LEFT_SOFT1", -6);
            Input.leftSoftKey2 = Config.getInt("KEY_LEFT_SOFT2", 0);
            Input.rightSoftKey1 = Config.getInt("KEY_RIGHT_SOFT1", -7);
            Input.rightSoftKey2 = Config.getInt("KEY_RIGHT_SOFT2", 0);
            Input.middleSoftKey = Config.getInt("KEY_MIDDLE_SOFT", 0);
            HighScoreMenu.alphabet = Config.getString("abc");
            HighScoreMenu.readOption("sound", 0);
            buildFlags = new BuildFlags();
            scene.load();
        }
        catch(Exception e) { }
    }

    public final void pauseApp()
    {
        paused = true;
        if(canvas != null)
            canvas.hideNotify();
    }

    public final void run()
    {
        // Yields in a loop until startApp first sets running.
        for(; !running; Thread.yield()) { }
        long time_to_wait;
        try
        {
            // The screen size is stored before init() so it is in place when scene.load() runs.
            GameCanvas.screenWidth = GameLib.canvas.getWidth();
            GameCanvas.screenHeight = GameLib.canvas.getHeight();
            init();
            lastFrameTime = System.currentTimeMillis();
            while(running)
                if(!paused)
                {
                    // An exception from update is dropped, so the loop keeps going and the frame
                    // is still repainted.
                    try
                    {
                        scene.update();
                    }
                    catch(Exception e) { }
                    canvas.repaintNow();
                    Thread.yield();
                    // aim for a frame period of 40 ms
                    time_to_wait = 40L - (System.currentTimeMillis() - lastFrameTime);
                    // Example: if update and repaint took 25 ms the thread sleeps 15 ms; if they
                    // took 60 ms, time_to_wait is -20 and it sleeps 10 ms anyway.
                    if(time_to_wait > 0L)
                        try
                        {
                            Thread.sleep(time_to_wait);
                        }
                        catch(InterruptedException e) { }
                    else
                    if(time_to_wait < -5000L)
                    {
                        // Reached when one frame overran by more than 5040 ms; during play it sets
                        // the any-key and left-soft-key held flags instead of sleeping.
                        if(scene.isPlaying())
                            Input.anyKeyHeld = Input.leftSoftHeld = true;
                    } else
                    {
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch(InterruptedException e) { }
                    }
                    // Because lastFrameTime is taken after the sleep, the next time_to_wait
                    // measures only the next update and repaint.
                    lastFrameTime = System.currentTimeMillis();
                } else
                {
                    Thread.yield();
                }
            // Reached once destroyApp clears running.
            thread = null;
            notifyDestroyed();
        }
        catch(Exception exception) { }
    }

    public final void startApp()
    {
        // Setting running releases the wait at the top of run(), and clearing paused restarts
        // updates after pauseApp.
        running = true;
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void destroyApp(boolean destroy)
    {
        // The game thread finishes its current frame, leaves the loop and calls notifyDestroyed.
        running = false;
    }

    public static final InputStream openResource(String name)
    {
        // Resolves resources through the MIDlet's class, so instance must already be set; a
        // missing resource yields null.
        return instance.getClass().getResourceAsStream(name);
    }

    public static Screen scene;
    /**
     * volatile because lifecycle callbacks write these flags on a different thread from the loop
     * that reads them.
     */
    public static volatile boolean running;
    public static volatile boolean paused;
    public static GameCanvas canvas;
    public static Thread thread;
    public static long lastFrameTime = 0L;
    public static GameLib instance;
    public static BuildFlags buildFlags;
}
