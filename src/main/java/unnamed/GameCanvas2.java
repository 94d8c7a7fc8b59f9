/*
 * Runs the game's front end in three states. State -1 shows a splash while load builds resources,
 * state 0 drives a shared HighScoreMenu through numbered screens, and state 1 hands update and
 * paint to a PacmanGame. load must run first, since it creates the menu, loads translations and
 * fills the label arrays that setScreen and the menu handlers index into. update reads
 * menu.activated and menu.selectedIndex and changes screens through setScreen, which records
 * previousScreen so the help and score screens can return. Touches and keys meet in the static
 * Input flags, which heldDirection turns into a direction code.
 */
package unnamed;

import gamelib.GameLib;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2
extends Screen {
    /**
     * -1 while the splash is shown during load, 0 for menus, 1 while a game is running; paint and
     * update switch on it.
     */
    public static int state = -1;
    /**
     * Mode index picked on screen 5, passed to loadScores when screen 4 opens.
     */
    public static int savedSelection = 0;
    public Image splashImage = null;
    /**
     * Translation keys for the main menu; load sets entry 3 to the key that matches soundEnabled.
     */
    public static String[] mainMenuItems;
    /**
     * Translated main menu labels, built once by load; setScreen rewrites entry 0 and the sound
     * toggle rewrites entry 3.
     */
    public static String[] mainMenuText;
    public static HighScoreMenu menu;
    public static String[] gameMenuItems;
    public static String[] gameMenuText;
    /**
     * Mode labels plus one trailing exit entry, so its length is modeMenuItems.length + 1.
     */
    public static String[] modeMenuText;
    public static String[] modeMenuItems;
    private PacmanGame game;
    /**
     * Current menu screen: 0 main, 1 main with a continue label, 2 game menu, 3 help text, 4
     * scores, 5 mode list.
     */
    public static int screenId;
    public static int previousScreen;
    /**
     * Per-mode progress indexed by PacmanGame.gameMode, read from stored options in load and
     * restored by the continue entry.
     */
    public static int[] savedLevels;
    public static int[] savedLives;
    public static int[] savedScores;
    /**
     * Alternates between 0 and 1 during play so that the game advances on every other update.
     */
    public static int tickPhase;
    public static int baseSpeed;
    public static boolean soundEnabled;

    public final boolean isPlaying() {
        return state == 1;
    }

    /**
     * In menus the touch goes to the menu; during play it sets one held direction flag from where
     * the touch lies relative to pacman.
     */
    public final void onPointer(int x, int y) {
        if (state == 0) {
            menu.onPointerPressed(x, y);
        } else if (state == 1) {
            // Touch coordinates become relative to pacman's centre on screen, and the quadrant and
            // diagonal choose which held direction flag is set.
            x -= this.game.cameraX + PacmanGame.pacman.position.x + (PacmanGame.tileWidth >> 1);
            y -= this.game.cameraY + PacmanGame.pacman.position.y + (PacmanGame.tileHeight >> 1);
            // The larger of |x| and |y| wins and ties go vertical, e.g. (-10,-4) sets leftHeld and
            // (-5,-5) sets upHeld; a touch exactly on either axis through the centre sets no flag.
            if (x < 0 && y < 0) {
                if (x < y) {
                    Input.leftHeld = true;
                } else {
                    Input.upHeld = true;
                }
            } else if (x > 0 && y < 0) {
                if (-x < y) {
                    Input.rightHeld = true;
                } else {
                    Input.upHeld = true;
                }
            }
            if (x < 0 && y > 0) {
                if (x < -y) {
                    Input.leftHeld = true;
                } else {
                    Input.downHeld = true;
                }
            }
            if (x > 0 && y > 0) {
                if (x > y) {
                    Input.rightHeld = true;
                } else {
                    Input.downHeld = true;
                }
            }
        }
    }

    /**
     * Nulls references so they can be collected, lets the game and menu free their own data, then
     * clears the sprite sheet after the collection hint.
     */
    public final void release() {
        modeMenuText = null;
        gameMenuText = null;
        mainMenuText = null;
        if (this.game != null) {
            this.game.release();
        }
        this.game = null;
        this.splashImage = null;
        if (menu != null) {
            menu.dispose();
        }
        menu = null;
        System.gc();
        SpriteSheet.clear();
    }

    public final void paint() {
        switch (state) {
            case -1: {
                // The background is filled first, so the screen is covered even before splashImage
                // has loaded.
                GameCanvas.screenGraphics.setColor(7475474);
                GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.splashImage == null) break;
                GameCanvas.screenGraphics.drawImage(this.splashImage, GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                try {
                    // The logo is loaded on each splash paint; if loading throws, painting stops
                    // without drawing it.
                    GameCanvas.screenGraphics.drawImage(ArkanoidGame.loadImage("/pac/rush-logo"), 0, 3, Graphics.LEFT | Graphics.TOP);
                } catch (Exception e) {
                    return;
                }
                break;
            }
            case 0: {
                if (menu == null) break;
                menu.paint();
                break;
            }
            case 1: {
                this.game.render();
                break;
            }
        }
    }

    /**
     * Returns 1 when direction equals the code from heldDirection, else 0.
     */
    public static int isDirectionHeld(int direction) {
        return direction == GameCanvas2.heldDirection() ? 1 : 0;
    }

    /**
     * Checks flags in priority order right, left, up, down and returns 1, 0, 2, 3; holding right
     * and up gives 1, and nothing held gives -1.
     */
    public static int heldDirection() {
        if (Input.rightHeld) {
            return 1;
        }
        if (Input.leftHeld) {
            return 0;
        }
        if (Input.upHeld) {
            return 2;
        }
        if (Input.downHeld) {
            return 3;
        }
        return -1;
    }

    /**
     * Order matters: the menu exists before setScreen uses it, the splash is painted at once
     * through repaintNow while the rest loads, and Config.load runs before any Config.getString.
     */
    public final void load() throws IOException {
        menu = new HighScoreMenu();
        System.gc();
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.splashImage = ArkanoidGame.loadImage("/pac/splash");
        GameCanvas2.state = -1;
        GameLib.canvas.repaintNow();
        System.gc();
        // Sound is stored as an int; any non-zero value means on, and the default 0 means off.
        soundEnabled = HighScoreMenu.readOption("pacmansound", 0) != 0;
        SpriteSheet.load("/pac/all");
        this.game = new PacmanGame();
        PacmanGame.loadResources();
        Config.load("/translate");
        // Label text is filled in lazily below and kept across re-entries, since release nulls it.
        mainMenuItems[3] = soundEnabled ? "soundon" : "soundoff";
        if (gameMenuText == null) {
            gameMenuText = new String[gameMenuItems.length];
            int i = gameMenuItems.length;
            while (i-- > 0) {
                gameMenuText[i] = Config.getString(gameMenuItems[i]);
            }
        }
        if (mainMenuText == null) {
            mainMenuText = new String[mainMenuItems.length];
            int i = mainMenuItems.length;
            while (i-- > 0) {
                mainMenuText[i] = Config.getString(mainMenuItems[i]);
            }
        }
        if (modeMenuText == null) {
            // The extra slot holds the exit entry, which screen 5 handles as index 4.
            modeMenuText = new String[modeMenuItems.length + 1];
            int i = modeMenuItems.length;
            while (i-- > 0) {
                modeMenuText[i] = Config.getString(modeMenuItems[i]);
            }
            modeMenuText[modeMenuItems.length] = Config.getString("exit");
        }
        // Each stored key is suffixed with the mode index, and the current array value is the
        // default when nothing is stored, so lives start at 5.
        int i = savedLevels.length;
        while (i-- > 0) {
            // Skips any index that is not present in all three arrays.
            if (i >= savedLevels.length || i >= savedLives.length || i >= savedScores.length) continue;
            savedLevels[i] = HighScoreMenu.readOption("pacmanlevel" + i, savedLevels[i]);
            savedLives[i] = HighScoreMenu.readOption("pacmanlife" + i, savedLives[i]);
            savedScores[i] = HighScoreMenu.readOption("pacmanscore" + i, savedScores[i]);
        }
        menu.backBuffer = this.splashImage;
        menu.menuImage = ArkanoidGame.loadImage("/pac/rush-logo");
        // setScreen needs mainMenuText built above; the state moves to menus only after everything
        // has loaded.
        GameCanvas2.setScreen(0);
        GameCanvas2.state = 0;
    }

    /**
     * In menus, reacts to an activated item by screenId and selectedIndex; during play, runs the
     * game on every second call.
     */
    public final void update() {
        switch (state) {
            case 0: {
                menu.update();
                if (menu.activated) {
                    switch (screenId) {
                        case 0: 
                        case 1: {
                            switch (menu.selectedIndex) {
                                case 0: {
                                    // Item 0 on the plain main screen opens the game menu; on
                                    // screen 1 it resumes the current game directly.
                                    if (screenId == 0) {
                                        GameCanvas2.setScreen(2);
                                        break;
                                    }
                                    GameCanvas2.state = 1;
                                    Input.resetKeys();
                                    // The screen is cleared to the game's colour before the first
                                    // game frame is rendered.
                                    Draw.fillScreen(this.game.color);
                                    break;
                                }
                                case 1: {
                                    GameCanvas2.setScreen(5);
                                    break;
                                }
                                case 2: {
                                    GameCanvas2.setScreen(3);
                                    break;
                                }
                                case 3: {
                                    // The toggle flips the flag, relabels entry 3 and stores it at
                                    // once as 1 or 0 under the same key that load reads.
                                    soundEnabled = !soundEnabled;
                                    mainMenuText[menu.selectedIndex] = Config.getString(soundEnabled ? "soundon" : "soundoff");
                                    HighScoreMenu.writeOption("pacmansound", soundEnabled ? 1 : 0);
                                    break;
                                }
                                case 4: {
                                    // Exit resets the library from screen 0, but from screen 1 it
                                    // only goes back to screen 0.
                                    if (screenId == 0) {
                                        GameLib.reset();
                                        break;
                                    }
                                    GameCanvas2.setScreen(0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (menu.selectedIndex) {
                                // Continue: with random levels it simply starts a game; otherwise
                                // it rebuilds a 19 by 19 maze and restores the level, score and
                                // lives saved for the current gameMode before calling nextLevel
                                // and recentring the camera.
                                case 0: {
                                    GameCanvas2.state = 1;
                                    Input.resetKeys();
                                    if (PacmanGame.randomLevels) {
                                        this.game.startGame();
                                        break;
                                    }
                                    // The old maze is dropped and a collection is hinted before
                                    // the new one is allocated, so the old one can be reclaimed
                                    // first.
                                    PacmanGame.maze = null;
                                    System.gc();
                                    PacmanGame.maze = new TileMap(19, 19, PacmanGame.tileWidth, PacmanGame.tileHeight);
                                    PacmanGame.moveDelay = 0;
                                    PacmanGame.levelState[1] = savedLevels[PacmanGame.gameMode];
                                    PacmanGame.levelState[0] = savedLevels[PacmanGame.gameMode];
                                    PacmanGame.score = savedScores[PacmanGame.gameMode];
                                    PacmanGame.lives = savedLives[PacmanGame.gameMode];
                                    Walker.fruitsEaten = 0;
                                    Walker.ghostsEaten = 0;
                                    this.game.nextLevel();
                                    this.game.centerCamera();
                                    break;
                                }
                                case 1: {
                                    GameCanvas2.state = 1;
                                    Input.resetKeys();
                                    this.game.startGame();
                                    break;
                                }
                                case 2: {
                                    PacmanGame.randomLevels = !PacmanGame.randomLevels;
                                    gameMenuText[menu.selectedIndex] = Config.getString(PacmanGame.randomLevels ? "levelsrandom" : "levelsoriginal");
                                    Input.fireHeld = false;
                                    break;
                                }
                                case 3: {
                                    // Cycles 0, 1, 2, 3, 0; e.g. mode 3 becomes (3+1)%4 = 0, and
                                    // the label comes from the matching modeMenuItems key.
                                    PacmanGame.gameMode = (PacmanGame.gameMode + 1) % 4;
                                    gameMenuText[menu.selectedIndex] = Config.getString(modeMenuItems[PacmanGame.gameMode]);
                                    break;
                                }
                                case 4: {
                                    GameCanvas2.setScreen(0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            // Index 4 is the exit entry appended after the four modes; any other
                            // index is a mode whose scores screen 4 shows.
                            if (menu.selectedIndex == 4) {
                                GameCanvas2.setScreen(0);
                                break;
                            }
                            savedSelection = menu.selectedIndex;
                            GameCanvas2.setScreen(4);
                            break;
                        }
                    }
                }
                // Help and score screens return to the screen that opened them once the menu
                // reports done; previousScreen holds that screen because setScreen recorded it on
                // entry.
                if ((screenId != 3 && screenId != 4 || !menu.done)) break;
                HighScoreMenu.items = null;
                System.gc();
                GameCanvas2.setScreen(previousScreen);
                menu.done = false;
                break;
            }
            case 1: {
                // With tickPhase 0 the game updates and tickPhase becomes 1; the next call skips
                // the update and masks tickPhase back to 0.
                if (tickPhase == 0) {
                    this.game.update();
                }
                tickPhase = tickPhase + 1 & 1;
                break;
            }
        }
    }

    /**
     * Records the prior screen, resets selection and scrolling, loads this screen's labels or
     * content into the shared menu, then sizes rows to the number of entries.
     */
    public static final void setScreen(int screen) {
        previousScreen = screenId;
        screenId = screen;
        HighScoreMenu menu = GameCanvas2.menu;
        menu.selectedIndex = 0;
        menu.scrollOffset = 0;
        switch (screenId) {
            case 0: {
                menu.state = 1;
                mainMenuText[0] = Config.getString("start");
                menu.setNames(mainMenuText);
                break;
            }
            case 1: {
                menu.state = 1;
                mainMenuText[0] = Config.getString("continue");
                menu.setNames(mainMenuText);
                break;
            }
            case 2: {
                menu.setNames(gameMenuText);
                break;
            }
            case 3: {
                menu.loadText("/pac/help.txt");
                menu.state = 3;
                menu.done = false;
                break;
            }
            case 4: {
                menu.names = null;
                menu.loadScores(savedSelection, "pacman");
                menu.state = 2;
                menu.done = false;
                break;
            }
            case 5: {
                menu.state = 1;
                menu.names = modeMenuText;
                menu.done = false;
                break;
            }
        }
        Input.fireHeld = false;
        // Row height spreads the free height over the entries, e.g. maxHeight 200 and padding 10
        // with 5 names gives (200 - 20 - 8) / 5 = 34, with 12 as the floor; menu.names must be
        // non-null at this point.
        HighScoreMenu.rowHeight = (HighScoreMenu.maxHeight - (menu.padding << 1) - 8) / menu.names.length;
        if (HighScoreMenu.rowHeight < 12) {
            HighScoreMenu.rowHeight = 12;
        }
    }

    static {
        // The order of these keys matches the selectedIndex cases handled in update.
        mainMenuItems = new String[]{"start", "highscores", "help", "soundoff", "exit"};
        gameMenuItems = new String[]{"continue", "start", "levelsoriginal", "modeoriginal", "exit"};
        modeMenuItems = new String[]{"modeoriginal", "modefruit", "modetime", "modekill"};
        screenId = 0;
        savedLevels = new int[]{0, 0, 0, 0};
        // Each mode starts with 5 lives until load reads the saved values.
        savedLives = new int[]{5, 5, 5, 5};
        savedScores = new int[]{0, 0, 0, 0};
        tickPhase = 0;
        baseSpeed = 100;
    }
}
