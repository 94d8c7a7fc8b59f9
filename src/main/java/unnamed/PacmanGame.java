/*
 * Runs a maze-chase game and keeps its state in static fields that every method here and other
 * classes read and write: the player, four ghosts, a fruit, the tile map, score, lives, level and
 * mode timers. loadResources loads frames and tiles and builds a first map and player. startGame
 * resets the counters and calls nextLevel, which loads one of 13 maps with a theme, places
 * mode-specific items and calls resetLevel to rebuild the actors and timers. Each tick, update
 * advances timers, decides per mode whether the level or the game has ended, spawns fruit and
 * moves the actors. render then draws a ready screen, a game-over screen or the maze offset by the
 * camera that centerCamera computes.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PacmanGame {

    /**
     * Cell holding the googly-mode dot whose kind is set to 4; nextLevel places it and update
     * moves it to another free cell every 30 seconds of game time.
     */
    public Effect timedDot = null;
    /**
     * Source for nextRandom, which picks map cells and fruit kinds.
     */
    public Random random = new Random();
    public static Walker pacman;
    public static PacMan redGhost, greenGhost, orangeGhost, yellowGhost;

    public static Animation appleFrames;
    public static Animation cherryFrames;
    public static Animation changeFrames;
    public static Animation deathFrames;

    public static Animation orangeFrames;
    public static Animation pearFrames;

    public static Animation plumFrames;
    public static Animation strawberryFrames;

    public static Animation vineFrames;
    public static Chaser fruit;
    /**
     * Update ticks left before the next fruit appears; resetLevel sets it and update counts it
     * down.
     */
    public static int fruitDelay;

    public static int tileWidth;
    public static int tileHeight;
    static final int MODE_CLASSIC = 0;
    static final int MODE_TIGER = 1;
    static final int MODE_GOOGLY = 2;
    static final int MODE_WARS = 3;
    /**
     * Theme indices select the column of TileMap.tileImages and are passed to TileMap.draw;
     * nextLevel pairs each map file with one of them.
     */
    public static int THEME_IYA = 0;
    public static int THEME_IYKE = 1;
    public static int THEME_TYA = 2;
    public static int THEME_TYKE = 3;
    public static int THEME_KIWI = 4;
    public static int THEME_DEFAULT = 5;
    public static int THEME_KMONEE = 6;
    public static int THEME_BETA = 7;
    public static int THEME_KIWI2 = 8;
    public static int THEME_KIWI3 = 9;
    /**
     * Theme chosen by nextLevel for the current map and used for every maze draw and for
     * repainting the old googly dot cell.
     */
    public static int mapTheme;
    /**
     * Counts down only once lives is negative, so the game-over screen stays up for that many
     * ticks before update ends the game.
     */
    public static int deathTimer;

    public static int gameMode = MODE_CLASSIC;
    public static TileMap maze;
    /**
     * Ticks left on the level and score screen shown before play; while it is non-zero, update
     * moves nothing and render shows only that screen.
     */
    public static int readyTimer;

    public static int lives;
    /**
     * Nine popup slots, the same count as cipherFrames; resetLevel empties them and update ticks
     * each one that is set.
     */
    public static Bubble[] scorePopups;
    /**
     * resetLevel clears this, except in wars mode where it is set to the largest int so the power
     * state lasts the whole level.
     */
    public static int powerTimer;

    public static boolean randomLevels;

    public static Frame[] cipherFrames;
    /**
     * A value of -1 means no key is waiting; nextLevel and the ready-screen countdown drop any key
     * so it does not carry into the new level.
     */
    public static int pendingKey = -1;

    /**
     * Index 0 is the current level number, raised by one in each completed nextLevel; index 1 is
     * only ever cleared here.
     */
    public static int[] levelState = new int[2];
    public static int score;
    /**
     * Compared with score when the game ends, and the larger one is kept as the final score.
     */
    public static int levelScore;
    /**
     * Countdown that nextLevel must run down to zero before it loads the next map, so a finished
     * level stays on screen for a moment; render draws nothing during it once all pellets are
     * gone.
     */
    public static int moveDelay;
    public static boolean levelOver = false;
    public static Frame[] ghostFrames;
    public static Frame[] pacmanFrames;
    public static Frame[] pacmanMouthFrames;
    /**
     * Game time in milliseconds: timeLimit is set per level by resetLevel, elapsedTime grows by 80
     * per running update, and bonusTimer counts down to the next googly dot move.
     */
    public static long timeLimit;
    public static long elapsedTime;
    public static long bonusTimer;
    public int color;
    /**
     * Screen offset added to map coordinates when drawing the maze and all actors.
     */
    public int cameraX;
    public int cameraY;

    public PacmanGame() {
        color = 0x000000;
    }

    /**
     * Drops every actor, the map, all frame arrays and popups so their images can be collected;
     * loadResources must run again before startGame, render or update, since they use these fields
     * without null checks.
     */
    public final void release() {
        if(pacman != null) {
            pacman.release();
            pacman = null;
        }

        if(redGhost != null) {
            redGhost.release();
            redGhost = null;
        }

        if(greenGhost != null) {
            greenGhost.release();
            greenGhost = null;
        }

        if(orangeGhost != null) {
            orangeGhost.release();
            orangeGhost = null;
        }

        if(yellowGhost != null) {
            yellowGhost.release();
            yellowGhost = null;
        }

        if(fruit != null) {
            fruit.dispose();
            fruit = null;
        }

        if(maze != null) {
            maze.release();
            maze = null;
        }

        int i;
        if(pacmanFrames != null) {
            for(i = 0; i < pacmanFrames.length; i++)
                pacmanFrames[i] = null;

            pacmanFrames = null;
        }
        if(pacmanMouthFrames != null) {
            for(i = 0; i < pacmanMouthFrames.length; i++)
                pacmanMouthFrames[i] = null;

            pacmanMouthFrames = null;
        }
        // For animations the inner frame array is cleared first and the Animation reference is
        // dropped afterwards, so the shared frames go even if another object still holds the
        // Animation.
        if(deathFrames != null && deathFrames.frames != null) {
            for(i = 0; i < deathFrames.frames.length; i++)
                deathFrames.frames[i] = null;

            deathFrames.frames = null;
        }
        if(changeFrames != null && changeFrames.frames != null) {
            for(i = 0; i < changeFrames.frames.length; i++)
                changeFrames.frames[i] = null;

            changeFrames.frames = null;
        }
        changeFrames = null;
        deathFrames = null;
        if(ghostFrames != null) {
            for(i = 0; i < ghostFrames.length; i++)
                ghostFrames[i] = null;

            ghostFrames = null;
        }
        if(cherryFrames != null && cherryFrames.frames != null) {
            for(i = 0; i < cherryFrames.frames.length; i++)
                cherryFrames.frames[i] = null;

            cherryFrames.frames = null;
        }
        if(strawberryFrames != null && strawberryFrames.frames != null) {
            for(i = 0; i < strawberryFrames.frames.length; i++)
                strawberryFrames.frames[i] = null;

            strawberryFrames.frames = null;
        }
        if(pearFrames != null && pearFrames.frames != null) {
            for(i = 0; i < pearFrames.frames.length; i++)
                pearFrames.frames[i] = null;

            pearFrames.frames = null;
        }
        if(appleFrames != null && appleFrames.frames != null) {
            for(i = 0; i < appleFrames.frames.length; i++)
                appleFrames.frames[i] = null;

            appleFrames.frames = null;
        }
        if(plumFrames != null && plumFrames.frames != null) {
            for(i = 0; i < plumFrames.frames.length; i++)
                plumFrames.frames[i] = null;

            plumFrames.frames = null;
        }

        if(orangeFrames != null && orangeFrames.frames != null) {
            for(i = 0; i < orangeFrames.frames.length; i++)
                orangeFrames.frames[i] = null;

            orangeFrames.frames = null;
        }

        if(vineFrames != null && vineFrames.frames != null) {
            for(i = 0; i < vineFrames.frames.length; i++)
                vineFrames.frames[i] = null;

            vineFrames.frames = null;
        }
        
        vineFrames = null;
        orangeFrames = null;
        plumFrames = null;
        appleFrames = null;
        pearFrames = null;
        strawberryFrames = null;
        cherryFrames = null;
        // Popups are cleared through clear() before being dropped, unlike the plain frame arrays.
        if(scorePopups != null) {
            for(i = 0; i < scorePopups.length; i++)
                if(scorePopups[i] != null) {
                    scorePopups[i].clear();
                    scorePopups[i] = null;
                }

            scorePopups = null;
        }
        if(cipherFrames != null) {
            for(i = 0; i < cipherFrames.length; i++)
                cipherFrames[i] = null;

            cipherFrames = null;
        }
        timedDot = null;
        // Static tile data held by TileMap is released as well, so TileMap.loadAssets is needed
        // before a new map can be drawn.
        TileMap.releaseStatics();
    }

    /**
     * Needs maze and pacman to be set. Because subtraction binds tighter than the shift, each
     * offset is (screen size minus map size) / 2. Example: a 240-wide screen and a 228-wide map
     * give 6, then 6 - 7 = -1 in the narrow-map branch.
     */
    public final void centerCamera() {
        cameraY = 0;
        cameraX = 0;

        cameraX = GameCanvas.screenWidth - maze.getPixelWidth() >> 1;
        cameraY = GameCanvas.screenHeight - maze.getPixelHeight() >> 1;

        // When the map is wider than the screen, the player's screen position is clamped to the
        // band from 20% to 80% of the width and height. Example: on a 176-wide screen the band is
        // 35 to 140, so a player drawn at 150 moves cameraX left by 10.
        if(maze.getPixelWidth() > GameCanvas.screenWidth) {
            // keep the player inside the middle band of the screen
            int i = GameCanvas.screenWidth * 20 / 100;
            int j = GameCanvas.screenWidth * 80 / 100;
            int px;
            if((px = cameraX + pacman.position.x) > j)
                cameraX -= px - j;
            if(px < i)
                cameraX -= px - i;
            int k = 0;
            int l = GameCanvas.screenHeight * 20 / 100;
            int i1 = GameCanvas.screenHeight * 80 / 100;
            if((k = cameraY + pacman.position.y) > i1)
                cameraY -= k - i1;
            if(k < l)
                cameraY -= k - l;
        } else {
            cameraX -= 7;
        }
    }

    /**
     * Called once from startGame and then on every update while levelOver is set; it returns false
     * until moveDelay reaches zero and true once a new map is loaded and the actors are reset.
     */
    public final boolean nextLevel() {
        // The level being left is saved with its lives and score only when it beats the stored
        // level for this mode, and never in random-level mode.
        if(GameCanvas2.savedLevels[gameMode] < levelState[0] && !randomLevels) {
            GameCanvas2.savedLevels[gameMode] = levelState[0];
            GameCanvas2.savedLives[gameMode] = lives;
            GameCanvas2.savedScores[gameMode] = score;
            // The mode index is the suffix of the option keys GameCanvas2.load reads back.
            HighScoreMenu.writeOption((new StringBuffer()).append("pacmanlevel").append(gameMode).toString(), GameCanvas2.savedLevels[gameMode]);
            HighScoreMenu.writeOption((new StringBuffer()).append("pacmanlife").append(gameMode).toString(), GameCanvas2.savedLives[gameMode]);
            HighScoreMenu.writeOption((new StringBuffer()).append("pacmanscore").append(gameMode).toString(), GameCanvas2.savedScores[gameMode]);
        }
        if(pendingKey != -1)
            pendingKey = -1;
        // On the first call that finds moveDelay at 1, the decrement makes it zero and the level
        // advances in the same call; startGame sets it to zero so its call loads a map at once.
        if(moveDelay != 0)
            moveDelay--;
        if(moveDelay != 0)
            return false;
        levelState[0]++;

        // Maps repeat every 13 levels: level 1 uses map00, level 13 uses map12 and level 14 wraps
        // back to map00.
        int i = levelState[0];
        int l = (i - 1) % 13;
        if(l < 0)
            l = 0;

        if(randomLevels) {
            // In random mode the map index is 13 * (0..99) / 100, which gives 0 to 12.
            l = 13 * randomPercent() / 100;
        }
        if(l == 0) {
            maze.loadLevel("/pac/maps/map00.txt");
            mapTheme = THEME_TYKE;
        } else if(l == 1) {
            maze.loadLevel("/pac/maps/map01.txt");
            mapTheme = THEME_IYKE;
        } else if(l == 2) {
            maze.loadLevel("/pac/maps/map02.txt");
            mapTheme = THEME_TYA;
        } else if(l == 3) {
            maze.loadLevel("/pac/maps/map03.txt");
            mapTheme = THEME_BETA;
        } else if(l == 4) {
            maze.loadLevel("/pac/maps/map04.txt");
            mapTheme = THEME_KIWI2;
        } else if(l == 5) {
            maze.loadLevel("/pac/maps/map05.txt");
            mapTheme = THEME_DEFAULT;
        } else if(l == 6) {
            maze.loadLevel("/pac/maps/map06.txt");
            mapTheme = THEME_TYKE;
        } else if(l == 7) {
            maze.loadLevel("/pac/maps/map07.txt");
            mapTheme = THEME_KMONEE;
        } else if(l == 8) {
            maze.loadLevel("/pac/maps/map08.txt");
            mapTheme = THEME_KIWI;
        } else if(l == 9) {
            maze.loadLevel("/pac/maps/map09.txt");
            mapTheme = THEME_KIWI3;
        } else if(l == 10) {
            maze.loadLevel("/pac/maps/map10.txt");
            mapTheme = THEME_IYKE;
        } else if(l == 11) {
            maze.loadLevel("/pac/maps/map11.txt");
            mapTheme = THEME_DEFAULT;
        } else if(l == 12) {
            maze.loadLevel("/pac/maps/map12.txt");
            mapTheme = THEME_IYA;
        }
        // The map image is rebuilt after loading so the new layout and the theme just chosen are
        // drawn.
        maze.rebuildImage();
        int j1;
        int l1;

        // The googly dot goes on a random cell whose index is 1 and whose kind is 0; the loop
        // retries until it finds one.
        if(gameMode == MODE_GOOGLY) {
            do {
                j1 = nextRandom() % 21;
                l1 = nextRandom() % 21;
            } while(maze.cellAt(j1, l1).index != 1 || maze.cellAt(j1, l1).kind != 0);
            maze.cellAt(j1, l1).kind = 4;
            timedDot = maze.cellAt(j1, l1);
        }
        // Each ghost's start is set before the loop test, so when a cell with index 1 is found the
        // start is already at that cell, in pixels (column times tileWidth, row times tileHeight).
        if(gameMode == MODE_WARS) {
            do {
                j1 = nextRandom() % 21;
                l1 = nextRandom() % 21;
                TileMap.redStart.set(j1 * tileWidth, l1 * tileHeight);
            } while(maze.cellAt(j1, l1).index != 1);
            do {
                j1 = nextRandom() % 21;
                l1 = nextRandom() % 21;
                TileMap.greenStart.set(j1 * tileWidth, l1 * tileHeight);
            } while(maze.cellAt(j1, l1).index != 1);
            do {
                j1 = nextRandom() % 21;
                l1 = nextRandom() % 21;
                TileMap.orangeStart.set(j1 * tileWidth, l1 * tileHeight);
            } while(maze.cellAt(j1, l1).index != 1);
            do {
                j1 = nextRandom() % 21;
                l1 = nextRandom() % 21;
                TileMap.yellowStart.set(j1 * tileWidth, l1 * tileHeight);
            } while(maze.cellAt(j1, l1).index != 1);
        }
        // Clearing bonusTimer makes the first googly update move the dot at once and restart its
        // 30-second countdown; clearing elapsedTime restarts the level clock before resetLevel
        // sets the new limit.
        bonusTimer = 0L;
        elapsedTime = 0L;
        resetLevel();
        // The fruit count is cleared after resetLevel(), so tiger mode counts only fruits eaten on
        // the new level.
        Walker.fruitsEaten = 0;
        return true;
    }

    /**
     * The old map is dropped and the collector asked to run before a new 19 by 19 map is made.
     * Counters are reset and nextLevel runs with moveDelay at zero, so level 1 with map00 loads
     * immediately. centerCamera comes last because it needs the player that resetLevel creates.
     */
    public final void startGame() {
        maze = null;
        System.gc();
        maze = new TileMap(19, 19, tileWidth, tileHeight);
        levelState[1] = 0;
        levelState[0] = 0;
        score = 0;
        moveDelay = 0;
        lives = 5;
        Walker.fruitsEaten = 0;
        Walker.ghostsEaten = 0;
        nextLevel();
        centerCamera();
    }

    /**
     * Any exception while loading frames is caught and ignored, so the fields after the failing
     * step stay null. The tile size, the first map and the player are built after the catch and
     * are not covered by it.
     */
    public static void loadResources() {
        String[] as = new String[10];
        as[0] = "/pac/sound/eatdot";
        as[1] = "/pac/sound/jump";
        as[2] = "/pac/sound/newlevel";
        as[3] = "/pac/sound/die";
        as[4] = "/pac/sound/eatfruit";
        as[5] = "/pac/sound/eatghost";
        as[6] = "/pac/sound/fruitbase";
        as[7] = "/pac/sound/life";
        as[8] = "/pac/sound/title";
        as[9] = "/pac/sound/up";        
        try {
            Config.load("/pac/pacman_anim");
            // Player frames come in groups of four per direction: right at 0 to 3, left at 4 to 7,
            // up at 8 to 11 and down at 12 to 15. render uses index 2 for the life icons.
            pacmanFrames = new Frame[16];
            pacmanFrames[0] = SpriteSheet.getFrame("pacman_right2.png");
            pacmanFrames[1] = SpriteSheet.getFrame("pacman_right3.png");
            pacmanFrames[2] = SpriteSheet.getFrame("pacman_right4.png");
            pacmanFrames[3] = SpriteSheet.getFrame("pacman_right1.png");
            pacmanFrames[4] = SpriteSheet.getFrame("pacman_left2.png");
            pacmanFrames[5] = SpriteSheet.getFrame("pacman_left3.png");
            pacmanFrames[6] = SpriteSheet.getFrame("pacman_left4.png");
            pacmanFrames[7] = SpriteSheet.getFrame("pacman_left1.png");
            pacmanFrames[8] = SpriteSheet.getFrame("pacman_top2.png");
            pacmanFrames[9] = SpriteSheet.getFrame("pacman_top3.png");
            pacmanFrames[10] = SpriteSheet.getFrame("pacman_top4.png");
            pacmanFrames[11] = SpriteSheet.getFrame("pacman_top1.png");
            pacmanFrames[12] = SpriteSheet.getFrame("pacman_bottom2.png");
            pacmanFrames[13] = SpriteSheet.getFrame("pacman_bottom3.png");
            pacmanFrames[14] = SpriteSheet.getFrame("pacman_bottom4.png");
            pacmanFrames[15] = SpriteSheet.getFrame("pacman_bottom1.png");
            pacmanMouthFrames = new Frame[16];
            pacmanMouthFrames[0] = SpriteSheet.getFrame("pacman_m_R2.png");
            pacmanMouthFrames[1] = SpriteSheet.getFrame("pacman_m_R3.png");
            pacmanMouthFrames[2] = SpriteSheet.getFrame("pacman_m_R4.png");
            pacmanMouthFrames[3] = SpriteSheet.getFrame("pacman_m_R1.png");
            pacmanMouthFrames[4] = SpriteSheet.getFrame("pacman_m_L2.png");
            pacmanMouthFrames[5] = SpriteSheet.getFrame("pacman_m_L3.png");
            pacmanMouthFrames[6] = SpriteSheet.getFrame("pacman_m_L4.png");
            pacmanMouthFrames[7] = SpriteSheet.getFrame("pacman_m_L1.png");
            pacmanMouthFrames[8] = SpriteSheet.getFrame("pacman_m_U1.png");
            pacmanMouthFrames[9] = SpriteSheet.getFrame("pacman_m_U2.png");
            pacmanMouthFrames[10] = SpriteSheet.getFrame("pacman_m_U3.png");
            pacmanMouthFrames[11] = SpriteSheet.getFrame("pacman_m_U4.png");
            pacmanMouthFrames[12] = SpriteSheet.getFrame("pacman_m_D1.png");
            pacmanMouthFrames[13] = SpriteSheet.getFrame("pacman_m_D2.png");
            pacmanMouthFrames[14] = SpriteSheet.getFrame("pacman_m_D3.png");
            pacmanMouthFrames[15] = SpriteSheet.getFrame("pacman_m_D4.png");
            // Animations read from the config are semicolon-separated lists of frame names, split
            // here and passed to Animation.
            String[] as1 = Config.split(Config.getString("pacman-death"), ';');
            deathFrames = new Animation(as1);
            as1 = Config.split(Config.getString("pacman-change"), ';');
            changeFrames = new Animation(as1);
            // Ghost frames come in groups of four per colour, red at 0, green at 4, orange at 8
            // and yellow at 12, followed by eye frames at 16 to 23.
            ghostFrames = new Frame[44];
            ghostFrames[0] = SpriteSheet.getFrame("red_forward.png");
            ghostFrames[1] = SpriteSheet.getFrame("red_upward.png");
            ghostFrames[2] = SpriteSheet.getFrame("red_right.png_mr");
            ghostFrames[3] = SpriteSheet.getFrame("red_right.png");
            ghostFrames[4] = SpriteSheet.getFrame("green_forward.png");
            ghostFrames[5] = SpriteSheet.getFrame("green_upward.png");
            ghostFrames[6] = SpriteSheet.getFrame("green_right.png_mr");
            ghostFrames[7] = SpriteSheet.getFrame("green_right.png");
            ghostFrames[8] = SpriteSheet.getFrame("orange_forward.png");
            ghostFrames[9] = SpriteSheet.getFrame("orange_upward.png");
            ghostFrames[10] = SpriteSheet.getFrame("orange_right.png_mr");
            ghostFrames[11] = SpriteSheet.getFrame("orange_right.png");
            ghostFrames[12] = SpriteSheet.getFrame("yellow_forward.png");
            ghostFrames[13] = SpriteSheet.getFrame("yellow_upward.png");
            ghostFrames[14] = SpriteSheet.getFrame("yellow_right.png_mr");
            ghostFrames[15] = SpriteSheet.getFrame("yellow_right.png");
            ghostFrames[16] = SpriteSheet.getFrame("eye1.png");
            ghostFrames[17] = SpriteSheet.getFrame("eye2.png");
            ghostFrames[18] = SpriteSheet.getFrame("eye3.png_mr");
            ghostFrames[19] = SpriteSheet.getFrame("eye3.png");
            ghostFrames[20] = SpriteSheet.getFrame("eyeD.png");
            ghostFrames[21] = SpriteSheet.getFrame("eyeU.png");
            ghostFrames[22] = SpriteSheet.getFrame("eyeR.png");
            ghostFrames[23] = SpriteSheet.getFrame("eyeR.png_mr");
            as1 = Config.split(Config.getString("cherry"), ';');
            cherryFrames = new Animation(as1);
            as1 = Config.split(Config.getString("vine"), ';');
            vineFrames = new Animation(as1);
            as1 = Config.split(Config.getString("orange"), ';');
            orangeFrames = new Animation(as1);
            as1 = Config.split(Config.getString("plum"), ';');
            plumFrames = new Animation(as1);
            as1 = Config.split(Config.getString("apple"), ';');
            appleFrames = new Animation(as1);
            as1 = Config.split(Config.getString("pear"), ';');
            pearFrames = new Animation(as1);
            as1 = Config.split(Config.getString("strawberries"), ';');
            strawberryFrames = new Animation(as1);
            // Nine score images in ascending value from 200 to 5000, matching the nine popup slots
            // made below.
            cipherFrames = new Frame[9];
            cipherFrames[0] = SpriteSheet.getFrame("cipher200.png");
            cipherFrames[1] = SpriteSheet.getFrame("cipher400.png");
            cipherFrames[2] = SpriteSheet.getFrame("cipher800.png");
            cipherFrames[3] = SpriteSheet.getFrame("cipher1000.png");
            cipherFrames[4] = SpriteSheet.getFrame("cipher1600.png");
            cipherFrames[5] = SpriteSheet.getFrame("cipher2000.png");
            cipherFrames[6] = SpriteSheet.getFrame("cipher3000.png");
            cipherFrames[7] = SpriteSheet.getFrame("cipher4000.png");
            cipherFrames[8] = SpriteSheet.getFrame("cipher5000.png");
            scorePopups = new Bubble[9];
            for(int i = 0; i < scorePopups.length; i++)
                scorePopups[i] = null;

        } catch(Exception exception) { }
        TileMap.loadAssets();
        // Tile size is taken from the first tile image and then used for the map grid, pixel
        // positions and life-icon spacing.
        tileWidth = TileMap.tileImages[0][0].width;
        tileHeight = TileMap.tileImages[0][0].height;
        // A first map and a player at its start are built here, so render and centerCamera have a
        // maze and a player before startGame runs.
        maze = new TileMap(19, 19, tileWidth, tileHeight);
        maze.loadLevel("/pac/maps/map01.txt");
        maze.rebuildImage();
        pacman = new Walker();
        pacman.setPosition(maze.playerStart.x, maze.playerStart.y);
        readyTimer = 0;
        moveDelay = 0;
        deathTimer = 0;
        levelState[0] = 0;
        levelState[1] = 0;
        Walker.fruitsEaten = 0;
        Walker.ghostsEaten = 0;
        randomLevels = false;
        gameMode = MODE_CLASSIC;
        pendingKey = -1;
    }

    /**
     * Draws one of three views: the ready screen while readyTimer runs, the game-over screen when
     * lives is negative, or the maze with actors. Nothing is drawn between levels while moveDelay
     * counts down.
     */
    public final void render() {
        int y = 0;
        if(maze.pelletCount <= 0 && moveDelay != 0)
            return;
        if(readyTimer != 0) {
            Draw.fillScreen(color);
            y = (GameCanvas.screenHeight - 30) / 2;

            int livesX = 0;
            Draw.drawTextCentered(y, (new StringBuffer()).append(Config.getString("Level")).append(": ").append(levelState[0]).toString());
            Draw.drawTextCentered(y + 15, (new StringBuffer()).append(Config.getString("Score")).append(": ").append(score).toString());
            // Life icons are centred as a row of lives icons, each tileWidth + 4 wide. Example: 5
            // lives with 12-pixel tiles give 80 pixels, so on a 176-wide screen the row starts at
            // 48.
            livesX = (GameCanvas.screenWidth - lives * (tileWidth + 4)) / 2;
            for(int i = 0; i < lives; i++)
                Draw.drawSprite(pacmanFrames[2], livesX + i * (tileWidth + 4), y + 30);

            return;
        }
        if(lives < 0) {
            Draw.fillScreen(color);
            Draw.drawTextCentered(66, Config.getString("str_over"));
            Draw.drawTextCentered(86, (new StringBuffer()).append(Config.getString("Score")).append(": ").append(score).toString());
            return;
        }
        // The map is drawn in two passes, with the last flag false and then true, before the
        // actors are drawn over it.
        maze.draw(cameraX, cameraY, mapTheme, false);
        maze.draw(cameraX, cameraY, mapTheme, true);
        if(fruit != null)
            fruit.draw(cameraX, cameraY);
        // Draw order sets what overlaps: fruit, then the four ghosts, then the player, then the
        // score popups on top.
        redGhost.draw(cameraX, cameraY);
        greenGhost.draw(cameraX, cameraY);
        orangeGhost.draw(cameraX, cameraY);
        yellowGhost.draw(cameraX, cameraY);
        if(lives >= 0)
            pacman.draw(cameraX, cameraY);        
        for(int k = 0; k < scorePopups.length; k++)
            if(scorePopups[k] != null)
                scorePopups[k].draw(cameraX, cameraY);

        if(gameMode == MODE_GOOGLY || gameMode == MODE_WARS) {
            // Time left is shown in whole seconds, clamped at zero, and 1 to 9 are padded to two
            // digits. The black box the width of "99" erases the previous number first.
            long l = (timeLimit - elapsedTime) / 1000L;
            if(l < 0L)
                l = 0L;
            String s = Long.toString(l);
            if(l > 0L && l < 10L)
                s = (new StringBuffer()).append("0").append(s).toString();
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(3, cameraY, BitmapFont.getWidth("99"), BitmapFont.getLineHeight());
            BitmapFont.drawString(GameCanvas.screenGraphics, s, 3, cameraY, Graphics.LEFT | Graphics.TOP);
        }
        if(gameMode == MODE_TIGER) {
            // Tiger mode needs three fruits per level number, so level 4 has a target of 12. The
            // count left is drawn three times, shifted by one pixel each, to make it bolder.
            long l1 = (levelState[0] * 3) - Walker.fruitsEaten;
            if(l1 < 0L)
                l1 = 0L;
            String s1 = Long.toString(l1);
            BitmapFont.drawString(GameCanvas.screenGraphics, s1, 2, cameraY, Graphics.LEFT | Graphics.TOP);
            BitmapFont.drawString(GameCanvas.screenGraphics, s1, 4, cameraY, Graphics.LEFT | Graphics.TOP);
            BitmapFont.drawString(GameCanvas.screenGraphics, s1, 3, cameraY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Rebuilds the player, the four ghosts and every timer for a level start, and is also used
     * after a wars-mode timeout. It needs scorePopups, the map and a non-zero
     * GameCanvas2.baseSpeed. Every tick count is seconds times 1000 / baseSpeed; with a baseSpeed
     * of 100 that is 10 ticks per second.
     */
    public static void resetLevel() {
        levelOver = false;
        for(int i = 0; i < scorePopups.length; i++)
            scorePopups[i] = null;

        powerTimer = 0;
        pacman = null;
        pacman = new Walker();
        pacman.setPosition(maze.playerStart.x, maze.playerStart.y);
        redGhost = null;
        redGhost = new PacMan();
        redGhost.colorIndex = 0;
        // Ghosts leave their start one after another: red after 5, green after 15, orange after 30
        // and yellow after 45 times 1000 / baseSpeed ticks.
        redGhost.freezeTicks = 5 * (1000 / GameCanvas2.baseSpeed);
        redGhost.setPosition(TileMap.redStart.x, TileMap.redStart.y);
        greenGhost = null;
        greenGhost = new PacMan();
        greenGhost.colorIndex = 1;
        greenGhost.freezeTicks = 15 * (1000 / GameCanvas2.baseSpeed);
        greenGhost.setPosition(TileMap.greenStart.x, TileMap.greenStart.y);
        orangeGhost = null;
        orangeGhost = new PacMan();
        orangeGhost.colorIndex = 3;
        orangeGhost.freezeTicks = 30 * (1000 / GameCanvas2.baseSpeed);
        orangeGhost.setPosition(TileMap.orangeStart.x, TileMap.orangeStart.y);
        yellowGhost = null;
        yellowGhost = new PacMan();
        yellowGhost.colorIndex = 2;
        yellowGhost.freezeTicks = 45 * (1000 / GameCanvas2.baseSpeed);
        yellowGhost.setPosition(TileMap.yellowStart.x, TileMap.yellowStart.y);
        fruit = null;
        // In tiger mode fruit appears after 3 units instead of 30, since that mode ends a level on
        // fruits eaten.
        if(gameMode == MODE_TIGER)
            fruitDelay = 3 * (1000 / GameCanvas2.baseSpeed);
        else
            fruitDelay = 30 * (1000 / GameCanvas2.baseSpeed);
        // The ready screen, the move delay and the death timer all start at 2 * (1000 / baseSpeed)
        // ticks.
        readyTimer = 2 * (1000 / GameCanvas2.baseSpeed);
        moveDelay = 2 * (1000 / GameCanvas2.baseSpeed);
        deathTimer = 2 * (1000 / GameCanvas2.baseSpeed);
        if(gameMode == MODE_WARS) {
            // In wars mode the power state never runs out, the clock starts again and all ghosts
            // start moving at once.
            // Each ghost already eaten leaves one more ghost unfrightened: green first, then
            // orange, then yellow.
            powerTimer = 0x7fffffff;
            elapsedTime = 0L;
            yellowGhost.freezeTicks = orangeGhost.freezeTicks = greenGhost.freezeTicks = redGhost.freezeTicks = 0;
            redGhost.frightened = true;
            greenGhost.frightened = true;
            orangeGhost.frightened = true;
            yellowGhost.frightened = true;
            if(Walker.ghostsEaten >= 1) {
                greenGhost.frightened = false;
                if(Walker.ghostsEaten >= 2) {
                    orangeGhost.frightened = false;
                    if(Walker.ghostsEaten >= 3)
                        yellowGhost.frightened = false;
                }
            }
            redGhost.paused = yellowGhost.paused = orangeGhost.paused = greenGhost.paused = false;
        }
        // Wars mode loses one second per level, so level 5 gets 56000 ms; googly mode gains 30
        // seconds per level, so level 3 gets 120000 ms. This runs after the wars block, which has
        // already reset elapsedTime.
        if(gameMode == MODE_WARS)
            timeLimit = 60000 - 1000 * (levelState[0] - 1);
        else if(gameMode == MODE_GOOGLY)
            timeLimit = 60000 + 30000 * (levelState[0] - 1);
    }

    /**
     * One game tick. The order matters: the exit key and game end are checked first, then
     * level-end conditions and timers, then the level switch, the ready countdown, fruit spawning
     * and finally actor updates.
     */
    public final void update() {
        // The left soft key leaves play for screen 1 and sets state 0, which also stops the wars
        // and googly clocks below.
        if(Input.leftSoftHeld) {
            GameCanvas2.setScreen(1);
            GameCanvas2.state = 0;
        }
        if(pacman != null) {
            if(lives < 0 && deathTimer != 0)
                deathTimer--;
            // Because deathTimer only reaches zero after lives goes negative (or before resetLevel
            // has set it), this ends the game and hands the score to the high-score check.
            if(deathTimer == 0) {
                GameCanvas2.state = 0;
                pacman = null;
                if(levelScore > score)
                    score = levelScore;
                // The table returns to the game options, also when the game was paused (screen 1).
                GameCanvas2.screenId = 2;
                GameCanvas2.menu.checkHighScore("pacman", gameMode, score);
                return;
            }
        }
        // A level ends when all pellets are eaten; tiger mode also ends it once three fruits per
        // level number are eaten.
        if(maze.pelletCount <= 0)
            levelOver = true;
        if(gameMode == MODE_TIGER && Walker.fruitsEaten >= levelState[0] * 3)
            levelOver = true;
        // The mode clock advances 80 ms per update, and only while GameCanvas2.state is 1.
        if((gameMode == MODE_WARS || gameMode == MODE_GOOGLY) && GameCanvas2.state == 1)
            elapsedTime += 80L;
        int i1;
        int k1;
        if(gameMode == MODE_WARS) {
            // In wars mode, eating all four ghosts finishes the level, and the count is cleared
            // so the next level starts again from zero.
            if(Walker.ghostsEaten == 4) {
                levelOver = true;
                Walker.ghostsEaten = 0;
            }
            // A wars-mode timeout costs a life. If any lives remain, the level restarts through
            // resetLevel, which also restarts the clock; otherwise the game-over path above takes
            // over.
            if(elapsedTime >= timeLimit) {
                lives--;
                if(lives >= 0)
                    resetLevel();
            }
        }
        if(gameMode == MODE_GOOGLY && timedDot != null) {
            // In googly mode running out of time ends the level rather than costing a life.
            if(elapsedTime >= timeLimit) {
                levelOver = true;
            } else if(bonusTimer <= 0L) {
                bonusTimer = 30000L;
                if(gameMode == MODE_GOOGLY) {
                    do {
                        i1 = nextRandom() % 21;
                        k1 = nextRandom() % 21;
                    } while(maze.cellAt(i1, k1).index != 1 || maze.cellAt(i1, k1).kind != 0);
                    // The old dot cell is set back to kind 0 and repainted with the plain tile of
                    // the current theme. This is drawn into the cached map image by switching
                    // SpriteSheet.graphics, which is then restored so later sprite draws go to the
                    // screen again.
                    timedDot.kind = 0;
                    Graphics graphics1 = SpriteSheet.graphics;
                    SpriteSheet.graphics = TileMap.mapImage.getGraphics();
                    Draw.drawSprite(TileMap.tileImages[0][mapTheme], timedDot.bounds.left, timedDot.bounds.top);
                    SpriteSheet.graphics = graphics1;
                    maze.cellAt(i1, k1).kind = 4;
                    timedDot = maze.cellAt(i1, k1);
                }
            }
            bonusTimer -= 80L;
        }
        // While nextLevel is still counting down moveDelay it returns false, and nothing moves
        // during that tick.
        if(levelOver)
            if(!nextLevel())
                return;
        if(readyTimer != 0)
            readyTimer--;
        if(readyTimer != 0) {
            if(pendingKey != -1)
                pendingKey = -1;
            return;
        }

        // Fruit appears only when none is present and the delay has run out; it is placed on a
        // random cell whose kind is 1, in pixels.
        if(fruit == null && fruitDelay <= 0) {
            fruit = new Chaser();
            // The seven remainders give fruit kinds 1 to 7.
            switch(nextRandom() % 7) {
                case 0:
                    fruit.kind = 1;
                    break;

                case 1:
                    fruit.kind = 2;
                    break;

                case 2:
                    fruit.kind = 3;
                    break;

                case 3:
                    fruit.kind = 4;
                    break;

                case 4:
                    fruit.kind = 5;
                    break;

                case 5:
                    fruit.kind = 6;
                    break;

                case 6:
                    fruit.kind = 7;
                    break;
            }
            do {
                k1 = nextRandom() % 21;
                i1 = nextRandom() % 21;
            } while(maze.cellAt(k1, i1).kind != 1);
            fruit.setPosition(k1 * tileWidth, i1 * tileHeight);
        } else {
            fruitDelay--;
        }
        if(fruit != null)
            fruit.update();
        // Shared effect animation advances one frame per 200 ms of wall-clock time, independent of
        // the tick rate.
        if(System.currentTimeMillis() - Effect.startTime > 200L) {
            Effect.frame++;
            Effect.startTime = System.currentTimeMillis();
            Effect.enabled = true;
        }
        if(lives >= 0 && pacman != null)
            pacman.update();
        redGhost.update();
        greenGhost.update();
        orangeGhost.update();
        yellowGhost.update();
        for(int l = 0; l < scorePopups.length; l++)
            if(scorePopups[l] != null)
                scorePopups[l].tick();
    }

    /**
     * Used with % to pick map columns and rows (0 to 20) and fruit kinds (0 to 6).
     */
    private int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * A new Random is made on each call; % 100 gives -99 to 99, and Math.abs folds that to 0 to
     * 99.
     */
    private static int randomPercent() {
        return Math.abs(new Random().nextInt() % 100);
    }

}
