/*
 * Runs the top-level menu as a two-state screen: state 1 hands drawing, taps and updates to a
 * shared HighScoreMenu, and state 2 shows a centred, word-wrapped link prompt with "no" and "yes"
 * labels on the bottom line. load shows the splash only on its first call, then builds the label
 * list, dropping the wap_menu entry when WAP_PRESENT is not 1. update turns an activated choice
 * into a new GameLib.scene, the prompt, or a stop of GameLib.running. Taps in state 2 only set
 * soft-key flags, and update acts on them on its next call.
 */
package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen {

    /**
     * Static, so the splash sequence in load runs once per program run, not once per instance.
     */
    private static boolean firstRun = true;
    private boolean wapEnabled = false;
    /**
     * Shared by every MenuScreen; release disposes its images, but the object stays for the next
     * load.
     */
    public static HighScoreMenu menu = new HighScoreMenu();
    /**
     * With WAP enabled, the order of these keys gives the selectedIndex values handled in update.
     */
    public static String[] menuKeys = {"arkanoid", "asteroids", "pacman", "wap_menu", "exit"};
    public static String[] menuLabels;
    public int menuState = 1;  //1 = 菜单(HighScoreMenu), 2 = WAP
    private String wapUrl = null;
    private String wapText = null;
    /**
     * Allocated with 25 slots on the first load with WAP enabled; paint reads at most lineCount of
     * them.
     */
    private static String[] wrappedLines = null;
    private int lineCount;


    public final boolean isPlaying() {
        return false;
    }

    public final void onPointer(int x, int y) {
        if (menuState == 1) {
            menu.onPointerPressed(x, y);
        } else if (menuState == 2) {
            // In state 2, taps on the bottom-left "no" label set leftSoftHeld, taps on the
            // bottom-right "yes" label set rightSoftHeld; update then acts on those flags.
            if ((x < 2 + BitmapFont.getWidth(Config.getString("no"))) && (x > 0) && (y < GameCanvas.screenHeight) && (y > GameCanvas.screenHeight - BitmapFont.getLineHeight() + 1)) {
                Input.leftSoftHeld = true;
            } else if ((x > GameCanvas.screenWidth - (2 + BitmapFont.getWidth(Config.getString("yes")))) && (x < GameCanvas.screenWidth) && (y < GameCanvas.screenHeight) && (y > GameCanvas.screenHeight - BitmapFont.getLineHeight() + 1)) {
                Input.rightSoftHeld = true;
            }
        }
    }

    /**
     * Called before a game scene replaces this screen, so labels, wrapped text and menu images are
     * freed first.
     */
    public final void release() {
        menuLabels = null;
        wrappedLines = null;
        if (menu != null) {
            menu.dispose();
        }
        System.gc();
    }

    public final void paint() {
        if (menuState == 1) {
            menu.paint();
        } else if (menuState == 2) {
            // The menu's back buffer stays visible behind the prompt, anchored at the bottom-left
            // corner.
            if (menu.backBuffer != null) {
                GameCanvas.screenGraphics.drawImage(menu.backBuffer, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("no"), 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("yes"), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            // Centres a block of lineCount + 1 rows of lineHeight + 3 pixels; for example, with 3
            // lines, lineHeight 12 and screenHeight 160, the result is 80 - 60/2 = 50.
            int y = (GameCanvas.screenHeight >> 1) - (((lineCount + 1) * (BitmapFont.getLineHeight() + 3)) >> 1);
            for (int i = 0; (i < lineCount) && (i < wrappedLines.length) && (wrappedLines[i] != null); i++) {
                BitmapFont.drawString(GameCanvas.screenGraphics, wrappedLines[i], GameCanvas.screenWidth >> 1, y + i * (BitmapFont.getLineHeight() + 3), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public final void load() throws Exception {
        // Splash: menu state -2 is painted immediately and held for PROV_SPLASH milliseconds
        // (default 1500), then state -1 is held for 1500 ms.
        if (firstRun) {
            firstRun = false;
            menu.state = -2;
            GameLib.canvas.repaintNow();
            Thread.sleep(Config.getInt("PROV_SPLASH", 1500));
            menu.state = -1;
            GameLib.canvas.repaintNow();
            Thread.sleep(1500L);
        }
        SpriteSheet.load("/menu/all");
        wapEnabled = Config.getInt("WAP_PRESENT", 0) == 1;
        if (wapEnabled) {
            if (wrappedLines == null) {
                wrappedLines = new String[25];
            }
            wapUrl = Config.getString("wap_url");
            // The prompt text is the wap_open string followed directly by the URL.
            wapText = new StringBuffer().append(Config.getString("wap_open")).append(wapUrl).toString();
        }
        if (wapEnabled) {
            menuLabels = new String[menuKeys.length];
        } else {
            menuLabels = new String[menuKeys.length - 1];
        }
        // j counts only the kept keys; without WAP the labels are arkanoid, asteroids, pacman and
        // exit, so exit lands at index 3.
        int j = -1;
        for (int i = 0; i < menuKeys.length; i++) {
            if (!wapEnabled) {
                if (menuKeys[i].compareTo("wap_menu") == 0) {
                    continue;
                }
                j++;
            } else {
                j++;
            }
            menuLabels[j] = Config.getString(menuKeys[i]);
        }
        // Images are built before the labels are handed over.
        menu.createImages();
        menu.setNames(menuLabels);
        System.gc();
    }

    public final void update() {
        if (menuState == 2) {
            // Fire or the right soft key confirms: the URL is requested, and any exception is
            // swallowed. The flags are cleared so the same press does not act again.
            if (Input.rightSoftHeld || Input.fireHeld) {
                try {
                    GameLib.instance.platformRequest(wapUrl);
                } catch (Exception e) {
                }
                menu.activated = false;
                menuState     = 1;
                menu.selectedIndex = 0;
                System.gc();
                Input.fireHeld    = false;
                Input.rightSoftHeld = false;
            } else if (Input.leftSoftHeld) {
                menuState = 1;
                menu.selectedIndex = 0;
                menu.activated = false;
                System.gc();
                Input.leftSoftHeld = false;
            }
        } else {
            // menu.update sets activated and selectedIndex when a choice is made.
            menu.update();
            if (menu.activated) {
                switch (menu.selectedIndex) {
                case 0: //arkanoid 打砖块
                    // Each game choice releases this screen's data before installing the new
                    // scene; the scene is loaded further down.
                    release();
                    GameLib.scene = new ArkanoidGame();
                    System.gc();
                    break;
                case 1: //asteroids
                    release();
                    GameLib.scene = new AsteroidsGame();
                    System.gc();
                    break;
                case 2: //吃豆人
                    release();
                    GameLib.scene = new GameCanvas2();
                    System.gc();
                    break;
                case 3: //wap_menu
                    // Without WAP the wap_menu label was skipped in load, so index 3 is the exit
                    // entry, and the else branch exits.
                    if (wapEnabled) {
                        menuState = 2;
                        String line = null;
                        int lines = 0;
                        int pos = 0;
                        // 按屏幕宽度折行, 优先在空格处断开, 其次在'.'处
                        while (pos < wapText.length()) {
                            int end;
                            // Extends end while the text from pos fits in screenWidth - 20, then
                            // steps back one; if the rest of the text fits, end stays at the text
                            // length.
                            for (end = pos; end < wapText.length(); end++) {
                                if (BitmapFont.getWidth(wapText.substring(pos, end)) > GameCanvas.screenWidth - 20) {
                                    end--;
                                    break;
                                }
                            }
                            int lineEnd = end;
                            if (end < wapText.length()) {
                                // Walks back to a space; the line then ends before that space.
                                for (; end - 1 > pos && wapText.charAt(end) != ' '; end--) {
                                }
                            }
                            // No space was found before pos + 1, so the same search is retried for
                            // a '.'.
                            if (end - 1 == pos) {
                                end = lineEnd;
                                if (lineEnd < wapText.length()) {
                                    for (; end - 1 > pos && wapText.charAt(end) != '.'; end--) {
                                    }
                                }
                            }
                            // Neither break character was found, so the line is cut at the width
                            // limit.
                            if (end - 1 == pos) {
                                end = lineEnd;
                            }
                            line = wapText.substring(pos, end);
                            // Lines past the 25 slots are counted but not stored; paint stops at
                            // the array length.
                            if (lines < wrappedLines.length) {
                                wrappedLines[lines] = new String(line);
                            }
                            // Skips spaces so the next line does not begin with them.
                            for (pos = end; pos < wapText.length() && wapText.charAt(pos) == ' '; pos++) {
                            }
                            lines++;
                        }
                        lineCount = lines;

                    } else {
                        // Before stopping, the sound option is stored as 1 in a debug build and 0
                        // otherwise.
                        HighScoreMenu.writeOption("sound", BuildFlags.isDebugBuild() ? 1 : 0);

                        GameLib.running = false;
                        return;
                    }
                    break;
                case 4: //exit
                    HighScoreMenu.writeOption("sound", BuildFlags.isDebugBuild() ? 1 : 0);
                    GameLib.running = false;
                    return;
                default:
                    break;
                }
                // Cleared so the press that activated the menu is not seen by the next scene.
                Input.fireHeld = false;
                // Skipped when the prompt opened; otherwise translations are reloaded and the
                // current scene is loaded, and errors are only printed.
                if (menuState != 2) {
                    try {
                        Config.load("/translate");
                        GameLib.scene.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
