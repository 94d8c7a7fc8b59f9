/*
 * Runs an asteroids-style game as a state machine driven by three entry points. load() shows a
 * splash, loads sprites, text, saved progress and options, and then hands control to a high-score
 * menu. update() advances the menu, intro, play, level-complete and game-over states on a fixed
 * tick, and paint() draws whichever state is current. During play, startLevel builds the asteroid
 * and UFO arrays, findTarget both measures nearest-neighbour distances and resolves collisions,
 * and splitAsteroid replaces hit asteroids with smaller pieces. Explosions use ten slots, each
 * owning a block of thirty particle rows that spawnExplosion fills, updateParticles and
 * updateExplosions age, and drawEffects renders.
 */
package unnamed;

import gamelib.GameLib;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the session state is held in public static fields (ship, state, level, random, menuMode,
 * lastTickTime), so it is visible beyond this instance; the rest is per-instance and built by the
 * constructor, load() and startLevel().
 */
public final class AsteroidsGame extends Screen {
	//Asteroids gameplay constants
	private static final int MAX_BULLETS = 10;
	/**
	 * Compared with Sprite.size after construction: a ship collision with an asteroid of exactly
	 * this size awards POINTS_PER_LARGE_HIT and splits it instead of removing it.
	 */
	private static final int ASTEROID_SIZE_LARGE = 350;
	/**
	 * splitAsteroid turns an asteroid of this size into two pieces. Bullet and missile hits remove
	 * asteroids smaller than this outright, and remove UFOs of this size or smaller at once.
	 */
	private static final int ASTEROID_SIZE_MEDIUM = 250;
	/**
	 * Collision thresholds are compared with squared pixel distances. Ship against missile uses
	 * size + 240, ship against UFO uses size + 200, and ship against asteroid adds 40 to the
	 * distance before comparing it with size.
	 */
	private static final int COLLISION_BASE = 200;
	private static final int COLLISION_BONUS = 40;
	
	/**
	 * Passed to Sprite for both player bullets and UFO missiles, so the two kinds share one size
	 * and type.
	 */
	private static final int BULLET_SIZE_CODE = 50;
	private static final int BULLET_TYPE = 50;
	
	private static final String AST_GAMENAME = "asteroids";
	/**
	 * During the non-menu states, update() returns early unless more than this many milliseconds
	 * have passed since lastTickTime. The menu branch is not throttled.
	 */
	private static final long TICK_MILLIS = 50L;
	/**
	 * A full kill gives 200 points; splitAsteroid awards half of it (100) for every split.
	 */
	private static final int POINTS_PER_KILL = 200;
	private static final int POINTS_PER_LARGE_HIT = 100;
	private static final int DEFAULT_SCORE = 0;
	
	//Explosion/particle effect constants
	private static final int PARTICLE_COUNT = 30;
	/**
	 * Number of explosion slots; each slot owns PARTICLE_COUNT consecutive rows of the particle
	 * table.
	 */
	private static final int EXPLOSION_MAX = 10;
	/** Column of the explosion data holding the explosion age */
	private static final int PARAM_LIFETIME = 2;
	/**
	 * awardExtraLife measures this step from the score at the previous award, not from fixed
	 * multiples.
	 */
	private static final int LIFE_UP_SCORE = 5000;
	
	//Game states
	private static final int STATE_SPLASH = -1;
	/**
	 * STATE_SPLASH is set only while load() runs. update() acts on the others; paint() delegates
	 * STATE_MENU to the menu and draws the rest itself.
	 */
	private static final int STATE_MENU = 0;
	private static final int STATE_GAMEPLAY = 1;
	private static final int STATE_GAME_OVER = 2;
	private static final int STATE_LEVEL_COMPLETE = 3;
	private static final int STATE_LEVEL_INTRO = 4;
	
	//Menu modes
	private static final int PAUSE_MODE_MENU = 0;
	/**
	 * Selects which item list setMode installs and how update() maps a selected index to an
	 * action.
	 */
	private static final int PAUSE_MODE_PAUSE = 1;
	private static final int PAUSE_MODE_HELP = 2;
	private static final int PAUSE_MODE_SCORE = 3;
	
	//Saved game option keys
	private static final String AST_SAVE_LEVEL = "asteroidslevel";
	/**
	 * Progress keys are written only when the player first reaches a level above savedLevel, and
	 * are read back in load().
	 */
	private static final String AST_SAVE_LIVES = "asteroidslife";
	private static final String AST_SAVE_SCORE = "asteroidsscore";
	private static final String AST_SAVE_LAST_SCORE = "asteroidslastscore";
	
	/** Bounds checking mode */
	public static boolean boundsEnabled;
	/** Sound setting, as stored */
	public static boolean soundEnabled;
	/**
	 * Created in load(). setMode writes its selection, names and state, so setMode must not run
	 * before load().
	 */
	private HighScoreMenu menu;
	/** Life panel Y position */
	public static int panelY = 0;

	/** Ship instance */
	public static Ship ship;
	/** Current level */
	public static int level = 1;
	/** Current game state */
	public static int state;
	/** Player score */
	public int score;
	/** Random number generator */
	public static Random random;
	/** Background image */
	private Image background;
	/** Number of used bullet slots */
	private int bulletCount;
	/** Number of asteroids placed at level start */
	private int asteroidCount;
	/** Number of active UFOs */
	private int ufoCount;
	/** Number of active asteroid pieces */
	private int spawnCount;
	/** Player bullets */
	private Sprite[] bullets;
	/** UFO missiles */
	private Sprite[] missiles;
	/** UFO ships */
	private Sprite[] ufos;	
	/** Asteroid pieces */
	private Sprite[] asteroids;
	/** Particle data */
	private int[][] particles;
	/** Explosion data */
	private int[][] explosions;
	/** Digit font image */
	private Image digitFont;
	/** Alpha buffer */
	private int[] shadeBuffer;
	/** Current menu mode */
	public static int menuMode;
	/** Game state timing */
	private int delayTicks;
	/** Ticks since the last shot */
	private int fireTimer;
	/** Level intro string */
	private String levelLabel;
	/** Gameover string */
	private String gameOverText;
	/** Winner string */
	private String winText;

	
	/** Last tick time */
	public static long lastTickTime;
	/** Last life-up score milestone */
	private int lastScoreStep;
	/** Number of explosion slots in use */
	private int activeSlots;
	/** Heads up display panel image */
	private Frame lifePanelImage;
	/** Digit offsets in the font image */
	private static int[] digitOffsets;
	/** Digit font width */
	private static int digitWidth;
	/** Previous menu mode */
	public static int previousMode;
	/** Saved level, for continue option */
	private int savedLevel = 1;
	/** Saved player lives (for continue option) */
	private int savedLives = 0;
	/** Saved player score (for continue option) */
	private int savedScore = 0;
	/**
	 * Saved copy of lastScoreStep, restored on continue so extra lives keep counting from the same
	 * base.
	 */
	private int savedLastScore;
	/** Splash screen image */
	public Image splashImage;
	/** Logo image */
	public Image logoImage;
	/** Splash ship image */
	public Image shipImage;
	/**
	 * Constructor. Initializes data.
	 */
	public AsteroidsGame() {
		// Reads GameCanvas.screenWidth and screenHeight, so the canvas size must be known before
		// this object is built.
		savedLastScore = 0;
		lastScoreStep = 0;
		//Initialize transparency buffer
		int area = GameCanvas.screenWidth * GameCanvas.screenHeight;
		// One int per screen pixel, each set to the same constant.
		shadeBuffer = new int[area];
		for (int i = 0; i < area; i++) {
			shadeBuffer[i] = 1342177280;
		}
		delayTicks = 0;
		fireTimer = 0;
		//Initialize explosion and particle data
		explosions = new int[EXPLOSION_MAX][4];
		// Rows hold {x, y, vx, vy, state}; a state of -1 marks a free row. Slot s owns rows s*30
		// to s*30+29: row 0 is the wave, rows 1-4 small particles, rows 5-9 large particles and
		// rows 10-29 trails or exhaust.
		particles = new int[PARTICLE_COUNT * EXPLOSION_MAX][5];
		//Initialize player bullet array
		bullets = new Sprite[MAX_BULLETS];
		// bulletCount bounds the loops over bullets; slots beyond it are not scanned.
		bulletCount = 0;
	}

	/**
	 * Creates a new level, populating the level with asteroids and UFOs.
	 * @param levelNumber Current level number
	 * @param startScore Player score
	 */
	private void startLevel(int levelNumber, int startScore) {
		//Create background image if necessary
		if (background == null) {
			// The background is created once at screen size and repainted with a new tiled pattern
			// at every level start.
			background = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		//Load background pattern image
		String imgname = "/ast/img/" + (((level - 1) % 3) + 1);
		Image img = null;
		// The .jpg name is tried first and the .png name only if that load throws.
		try {
			img = Image.createImage(imgname + ".jpg");
		} catch (Exception e) {
			try {
				img = Image.createImage(imgname + ".png");
			} catch (Exception ex) {
			}
		}
		//Tile pattern image across background image
		Graphics ig = background.getGraphics();
		// Tiles step by the pattern size until they cover the screen; a 176x208 screen with a
		// 64x64 tile draws 3 columns and 4 rows.
		for (int y = 0; y < GameCanvas.screenHeight; y += img.getHeight()) {
			for (int x = 0; x < GameCanvas.screenWidth; x += img.getWidth()) {
				ig.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		System.gc();
		//Reset ship
		ship.reset();
		// The score is set after the ship reset; callers that need to keep lives read them before
		// this call and restore them afterwards.
		System.gc();
		//Set starting score
		this.score = startScore;
		//Reset timers and bullet array
		fireTimer = 0;
		bulletCount = 0;
		bullets[bulletCount] = new Sprite();
		//Initialize random asteroids
		asteroidCount = Math.abs(random.nextInt() % 7);
		// Math.abs of nextInt() % 7 gives an array length of 0 to 6. A length of 0 leaves a level
		// made only of UFOs.
		asteroids = new Sprite[asteroidCount];
		int placed = 0;
		asteroidCount = 0;
		int slot = 0;
		// Each size code uses part of the array length: code 1 uses four units, code 2 two and
		// code 3 one, while each takes just one slot. Slots left unfilled stay null and are later
		// filled by splitAsteroid's pieces. For a length of 5, choosing code 2 and then code 1
		// fills slots 0 and 1 and ends with placed at 6.
		while (placed < asteroids.length) {
			int size;
			int variation;
			int free = asteroids.length - placed;
			// With four or more units free, nextInt() % 2 + 2 yields 1, 2 or 3 because the
			// remainder may be negative. With two or three free it yields 1 or 2, and with one
			// free always 3.
			switch (size = free >= 4 ? random.nextInt() % 2 + 2
					: free >= 2 ? Math.abs(random.nextInt() % 2) + 1 : 3) {
			case 1:
				size = 1;
				placed += 4;
				variation = Math.abs(random.nextInt() % 2) + 1;
				break;
			case 2:
				placed += 2;
				variation = Math.abs(random.nextInt() % 2) + 1;
				break;
			default:
				placed++;
				// As with the size, a negative remainder makes this range 1 to 3.
				variation = random.nextInt() % 2 + 2;
				break;
			}
			asteroids[slot] = new Sprite(-100, 10, -100,
					random.nextInt() % 4 + 2,
					random.nextInt() % 3 + 1, size, variation, null, -1);
			asteroidCount++;
			// Only slots 0 to 4 have a positive vertical velocity flipped; slot 5, present only
			// with six asteroids, keeps its random sign.
			if (slot < 5 && asteroids[slot].velocityY > 0) {
				asteroids[slot].velocityY = -asteroids[slot].velocityY;
			}
			slot++;
		}
		//Initialize random UFOs
		int[] ufosPerLevel = new int[3];
		// UFOs per type. Type 0 cycles 1, 2, 3; type 1 appears from level 4 and gains one more
		// every 6 levels; type 2 appears from level 7 and gains one more every 9. Level 10 gives 1
		// + 2 + 1 = 4 UFOs.
		ufosPerLevel[0] = levelNumber % 3;
		if (ufosPerLevel[0] == 0) {
			ufosPerLevel[0] = 3;
		}
		if (levelNumber > 3) {
			ufosPerLevel[1] = (levelNumber - 4) / 6 + 1;
		}
		if (levelNumber > 6) {
			ufosPerLevel[2] = (levelNumber - 7) / 9 + 1;
		}
		ufoCount = ufosPerLevel[0] + ufosPerLevel[1] + ufosPerLevel[2];
		ufos = new Sprite[ufoCount];
		// One missile slot per type-2 UFO; fireMissile only uses null slots, so no more than this
		// many missiles are in flight at once.
		missiles = new Sprite[ufosPerLevel[2]];
		int idx = 0;
		for (int type = 0; type < 3; type++) {
			for (int n = 0; n < ufosPerLevel[type]; n++) {
				// x is only used to derive y. For type 1, second UFO: x = 143, and y = 0..4 + 143
				// % 19 = 10..14.
				int x = type * 100 + n * 33 + 10;
				int y = Math.abs(random.nextInt() % 5) + (x % 19);
				if (x > GameCanvas.screenWidth) {
					y += 20;
				}
				ufos[idx] = new Sprite(-100, y, -100,
						12 - (n << 1), 1,
						150, 150, "ufo" + (type + 1), 0);
				// The first two UFOs of each type get a zero or negative vertical velocity.
				if (n <= 1 && ufos[idx].velocityY > 0) {
					ufos[idx].velocityY = -ufos[idx].velocityY;
				}
				idx++;
			}
		}
		//Reset particle timers
		activeSlots = 0;
		bulletCount = 0;
		delayTicks = 0;
		// Frees every particle row and explosion slot so no effect from the previous level carries
		// over. activeSlots is already 0 here, so nothing is drawn until a new explosion starts.
		for (int i = 0; i < particles.length; i++) {
			particles[i][4] = -1;
		}
		for (int i = 0; i < EXPLOSION_MAX; i++) {
			explosions[i][PARAM_LIFETIME] = -1;
			explosions[i][3] = 0;
		}
		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = null;
		}
		for (int i = 0; i < missiles.length; i++) {
			missiles[i] = null;
		}
		System.gc();
	}

	/**
	 * Finds the nearest entity to the given sprite and handles a collision with it.
	 * @param list Array of sprites
	 * @param source Origin sprite
	 * @param sourceIndex Asteroid index to split when the source breaks apart
	 * @return Array containing nearest entity data, or null on a collision
	 */
	private int[] findTarget(Sprite[] list, Sprite source, int sourceIndex) {
		// Returns {x, y, squared distance, vx, vy} of the nearest listed sprite, or null once the
		// source overlaps any one of them. A null return therefore means a collision was handled,
		// and the caller decides whether to remove the source.
		if (source == null) {
			return null;
		}
		// 60000 is the no-target sentinel. update() steers only towards targets under 50000, so an
		// empty result never changes a velocity.
		int dist = 60000;
		int[] closest = new int[5];
		closest[2] = dist;
		for (int i = 0; i < list.length; i++) {
			// Sprites beyond -25 on either axis are skipped for both distance and collision.
			if (list[i] == null || list[i].screenX < -25
					|| list[i].screenY < -25) {
				continue;
			}
			// Squared distance in pixels; offsets of 10 and 5 give 125.
			int result = (list[i].screenX - source.screenX)
					* (list[i].screenX - source.screenX) + (list[i].screenY - source.screenY)
					* (list[i].screenY - source.screenY);
			if (result < dist) {
				dist = result;
				closest[0] = list[i].screenX;
				closest[1] = list[i].screenY;
				closest[3] = list[i].velocityX;
				closest[4] = list[i].velocityY;
				closest[2] = dist;
			}
			// The sum of both sizes is the squared-distance threshold, plus 50 when the source is
			// kind 4, and it applies only when the sum is below 700. Two sprites of size 250
			// collide within a squared distance of 500, about 22 pixels. Two of size 350 sum to
			// 700 and never collide here.
			int offset = list[i].size + source.size;
			if (source.kind == 4) {
				offset += 50;
			}
			//Check whether the sources collide
			if (result <= offset && offset < 700) {
				source.draw(null, list[i].drawWidth, list[i].drawHeight);
				// Large odd-kind sources split in two; anything else loses one hit point.
				if (source.size >= 230 && source.kind % 2 != 0) {
					//Split destroyed source object into smaller objects
					splitAsteroid(sourceIndex);
				} else {
					source.hitPoints--;
				}
				list[i].draw(null, list[i].drawWidth, list[i].drawHeight);
				// Claims the first slot whose age is -1, anchors it at the source and seeds small
				// particles. When all ten slots are busy, the collision still counts but shows no
				// explosion.
				for (int l = 0; l < explosions.length; l++) {
					if (explosions[l][PARAM_LIFETIME] != -1) {
						continue;
					}
					if (i + 1 > activeSlots) {
						activeSlots = i + 1;
					}
					explosions[l][0] = source.screenX;
					explosions[l][1] = source.screenY;
					explosions[l][PARAM_LIFETIME] = 0;
					spawnExplosion(source.screenX, source.screenY, l, 3);
					break;
				}
				//Damage or split the hit object
				if (list[i].size >= 230 && list[i].kind % 2 != 0) {
					splitAsteroid(i);
				} else {
					list[i].hitPoints--;
				}
				if (list[i].hitPoints <= 0) {
					list[i] = null;
				}
				// Stops at the first overlap, so each call resolves at most one collision.
				return null;
			}
		}
		closest[2] = dist;
		// When nothing overlaps, the sentinel distance remains in index 2 unless a nearer sprite
		// was found.
		return closest;
	}

	/**
	 * Awards the player with a bonus life for every 5000 points scored.
	 */
	private void awardExtraLife() {
		// With the last step at 0, a score of 5100 grants a life and moves the step to 5100, so
		// the next life comes at 10100. Shots cost 30 points, so the score can fall below the
		// step.
		if (score - lastScoreStep >= LIFE_UP_SCORE) {
			lastScoreStep = score;
			ship.lives++;
		}
	}

	/**
	 * Creates a particle explosion at the given coordinates, to be managed by
	 * the given explosion slot.
	 * @param x X position
	 * @param y Y position
	 * @param slot Explosion slot index
	 * @param type Explosion type. Valid values are:<br />
	 * <table>
	 * <tr><td>0 - 2</td><td>Wave explosion</td></tr>
	 * <tr><td>3</td><td>Small particles</td></tr>
	 * <tr><td>4</td><td>Large particles</td></tr>
	 * <tr><td>5</td><td>Engine exhaust particle</td></tr>
	 * </table> 
	 */
	private void spawnExplosion(int x, int y, int slot, int type) {
		// The slot's first row; for slot 2 that is row 60, and the slot covers rows 60 to 89.
		int idx = slot * PARTICLE_COUNT;
		// Types 0-2 reuse the wave row only, storing the type as the starting state;
		// updateParticles and drawEffects read state % 3 as the wave image.
		if (type < 3) {
			particles[idx][0] = x;
			particles[idx][1] = y;
			particles[idx][2] = 0;
			particles[idx][3] = 0;
			particles[idx][4] = type;
			return;
		}
		if (type == 3) {
			for (int p = 1; p < 5; p++) {
				// Offsets range -4..4 and velocities -6..6 because Java remainders keep the sign
				// of nextInt().
				particles[idx + p][0] = x + random.nextInt() % 5;
				particles[idx + p][1] = y + random.nextInt() % 5;
				particles[idx + p][2] = random.nextInt() % 7;
				particles[idx + p][3] = random.nextInt() % 7;
				particles[idx + p][4] = 0;
			}
			return;
		}
		if (type == 4) {
			for (int p = 5; p < 10; p++) {
				particles[idx + p][0] = x;
				particles[idx + p][1] = y;
				// Large particles start at the centre with velocities -13..13, which
				// updateParticles shrinks by 4/5 per tick until both reach 0.
				particles[idx + p][2] = random.nextInt() % 14;
				particles[idx + p][3] = random.nextInt() % 14;
				particles[idx + p][4] = 4;
			}
			return;
		}
		if (type == 5) {
			// Exhaust clears the whole slot first and then uses only row 10.
			for (int p = 0; p < PARTICLE_COUNT; p++) {
				particles[idx + p][4] = -1;
			}
			// The multiplication binds before the shift: the heading vector times -5 is shifted
			// right by 10 bits, which points backwards, and adding the ship velocity makes the
			// puff drift with the ship.
			int dx = -5 * Ship.computeDx(ship.direction, ship.mode) >> 10;
			int dy = -5 * Ship.computeDy(ship.direction, ship.mode) >> 10;
			dx += ship.velX;
			dy += ship.velY;
			particles[idx + 10][0] = x;
			particles[idx + 10][1] = y;
			particles[idx + 10][2] = dx;
			particles[idx + 10][3] = dy;
			particles[idx + 10][4] = 0;
			return;
		}
	}

	/**
	 * Fires a missile from the given UFO, using a directional vector defined by
	 * dx and dy.
	 * @param idx Source UFO array index
	 * @param x Source object X position
	 * @param y Source object Y position
	 * @param dx X offset to the target
	 * @param dy Y offset to the target
	 * @return Success flag
	 */
	private boolean fireMissile(int idx, int x, int y, int dx, int dy) {
		// The three ratios, |dx|*10/|dy|, each with a tolerance of 1, select a diagonal sprite and
		// speed. Offsets (4,10) give 4, so velocity (2,3); (10,10) give 10, so (2,2); (24,10) give
		// 24, so (3,2).
		int[] ratios = { 4, 10, 24 };
		int[] velxs = { 2, 2, 3 };
		int[] velys = { 3, 2, 2 };
		String id = null;
		int[] vel = new int[2];
		boolean result = false;
		//Check nearly zero X offset
		if (Math.abs(dx) >= -1 && Math.abs(dx) <= 1) {
			// An X offset of -1..1 fires straight up or down at speed 4. If the Y offset is also
			// within -1..1, the horizontal branch below overwrites this choice.
			if (dy < 0) {
				id = "rocket0";
				vel[0] = 0;
				vel[1] = -4;
				result = true;
			} else {
				id = "rocket0_lv";
				vel[0] = 0;
				vel[1] = 4;
				result = true;
			}
		}
		//Check nearly zero Y offset
		if (Math.abs(dy) >= -1 && Math.abs(dy) <= 1) {
			if (dx > 0) {
				id = "rocket0_dn";
				vel[0] = 4;
				vel[1] = 0;
				result = true;
			} else {
				id = "rocket0_up";
				vel[0] = -4;
				vel[1] = 0;
				result = true;
			}
		}
		//Create missile in flight direction
		if (result) {
			// Takes the first free missile slot. The shift doubles the speed, so a straight shot
			// moves 8 pixels per update.
			for (int l = 0; l < missiles.length; l++) {
				if (missiles[l] == null) {
					missiles[l] = new Sprite(x, y, vel[0] << 1,
							vel[1] << 1, 1,
							BULLET_SIZE_CODE, BULLET_TYPE, id, 0);
					ufos[idx].fireTimer = 0;
					return true;
				}
			}
			// Returns false when every slot is in use; update() then sets the UFO's timer to 31 so
			// that it retries on the next tick.
			return false;
		}
		//Check diagonal directions by the ratio of the offsets
		int ratio = Math.abs(dx) * 10 / Math.abs(dy);
		// Reaching here means |dy| is at least 2, since smaller offsets returned above, so the
		// ratio never divides by zero. A ratio outside all three windows leaves result false and
		// no missile is fired.
		for (int i = 0; i < 3; i++) {
			if (ratio < ratios[i] - 1 || ratio > ratios[i] + 1) {
				continue;
			}
			// Offsets of the same sign use the _dn/_up images, with both velocity components
			// negated when dx is negative. Mixed signs negate only one component.
			if (dx * dy > 0) {
				id = "rocket" + (3 - i) + "_dn";
				vel[0] = velxs[i];
				vel[1] = velys[i];
				result = true;
				if (dx < 0) {
					id = "rocket" + (3 - i) + "_up";
					vel[0] = -vel[0];
					vel[1] = -vel[1];
				}
			} else {
				id = "rocket" + (3 - i);
				vel[0] = velxs[i];
				vel[1] = velys[i];
				if (dx < 0) {
					id = "rocket" + (i + 1) + "_lv";
					vel[0] = -vel[0];
				} else if (dy < 0) {
					id = "rocket" + (i + 1) + "";
					vel[1] = -vel[1];
				}
				result = true;
			}
			break;
		}
		//Create missile in direction of flight
		if (result) {
			for (int l = 0; l < missiles.length; l++) {
				if (missiles[l] == null && id != null) {
					missiles[l] = new Sprite(x, y, vel[0] << 1,
							vel[1] << 1, 1,
							BULLET_SIZE_CODE, BULLET_TYPE, id, 0);
					ufos[idx].fireTimer = 0;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Spawns an engine exhaust particle behind the ship, offset to the left
	 * or right side depending on the flag.
	 * @param left Left side flag. If true, use the left side, otherwise
	 * the right side.
	 */
	private void spawnExhaust(boolean left) {
		// Takes the first free explosion slot; when all ten are busy, no exhaust is shown.
		int idx = -1;
		for (int i = 0; i < explosions.length; i++) {
			if (explosions[i][PARAM_LIFETIME] == -1) {
				idx = i;
				break;
			}
		}
		if (idx == -1) {
			return;
		}
		int side = left ? -5 : 5;
		// Places the puff 13 units behind the heading and 5 to the side along the perpendicular
		// (-dy, dx), scaled down by 10 bits and offset from the ship position.
		int dx = -13 * Ship.computeDx(ship.direction, ship.mode) - side
				* Ship.computeDy(ship.direction, ship.mode) >> 10;
		int dy = -13 * Ship.computeDy(ship.direction, ship.mode) + side
				* Ship.computeDx(ship.direction, ship.mode) >> 10;
		// The anchor is off-screen and the age starts at 5, so updateExplosions skips the bursts
		// at ages 0, 2 and 4. The pending count it adds at age 5 is removed when the exhaust row
		// expires.
		explosions[idx][0] = -100;
		explosions[idx][1] = -100;
		explosions[idx][PARAM_LIFETIME] = 5;
		spawnExplosion(dx + ship.posX, dy + ship.posY, idx, 5);
	}

	/**
	 * Returns whether the game is currently in gameplay mode.
	 * @return Gameplay state flag
	 */
	public final boolean isPlaying() {
		return state == STATE_GAMEPLAY;
	}

	/**
	 * Controls the ship using touch input.
	 * Tapping the ship fires the weapon, tapping beside it turns the ship.
	 * @param x X position
	 * @param y Y position
	 */
	public final void onPointer(int x, int y) {
		// Touch only sets the same held flags the keys use; update() acts on them on its next tick
		// during play.
		if (state == STATE_GAMEPLAY) {
			if (ship == null) {
				return;
			}
			// A tap on the ship fires. A tap at the ship's height but to its right sets the
			// right-turn flag, and one to its left the left-turn flag.
			if (y > ship.posY - (ship.height >> 1)
					&& y < ship.posY + ship.height
					&& x > ship.posX - (ship.width >> 1)
					&& x < ship.posX + ship.width) {
				Input.fireHeld = true;
				return;
			}
			// Turning uses a wider band than firing: the full ship height above and below its
			// position.
			if (y > ship.posY - ship.height && y < ship.posY + ship.height) {
				if (x > ship.posX + ship.width) {
					Input.rightHeld = true;					
					return;
				}
				if (x < ship.posX) {
					Input.leftHeld = true;
					return;
				}
			}
			return;
		}
		// The menu handles its own hit testing; in the intro, level-complete and game-over states
		// any tap just sets the fire flag.
		if (state == STATE_MENU) {
			menu.onPointerPressed(x, y);
			return;
		}
		if (state == STATE_GAME_OVER || state == STATE_LEVEL_COMPLETE 
				|| state == STATE_LEVEL_INTRO) {
			Input.fireHeld = true;
			return;
		}
	}

	/**
	 * Splits the asteroid into two or three smaller pieces.
	 * @param idx Asteroid index in array
	 */
	private void splitAsteroid(int idx) {
		if (asteroids[idx] == null) {
			return;
		}
		// Every split scores 100 and may grant a life, on top of what the caller awards.
		score += POINTS_PER_KILL / 2;
		awardExtraLife();
		int sx = asteroids[idx].screenX;
		int sy = asteroids[idx].screenY;
		int velx = 0;
		int vely = 0;
		int pieces = 0;
		// Picks image variation 1 or 2 for each piece.
		int rnd = Math.abs(random.nextInt() % 2) + 1;
		int size;
		//A medium asteroid always breaks into two pieces
		if (asteroids[idx].size == ASTEROID_SIZE_MEDIUM) {
			// A medium asteroid gets code 3 and pieces starts at 1, so the optional loop is
			// skipped and only the opposing piece is added, giving two pieces.
			size = 3;
			pieces++;
		} else if ((random.nextInt() % 3) != 0) {
			// Otherwise nextInt() % 3 is non-zero about two times in three. Code 2 gives two
			// pieces (this slot plus the opposing one), and code 3 can give three.
			size = 2;
		} else {
			size = 3;
		}
		// The hit slot is reused for the first piece at the same position, so indices held by the
		// caller stay valid.
		asteroids[idx] = new Sprite(sx, sy, -100, random.nextInt()
				% 4 + 2, 2,
				size, rnd, null, -1);
		// A piece at or past a screen edge with zero velocity is given -2, so it does not rest on
		// the border.
		if ((asteroids[idx].screenX <= 0 || asteroids[idx].screenX >= GameCanvas.screenWidth)
				&& asteroids[idx].velocityX == 0) {
			asteroids[idx].velocityX = -2;
		}
		if ((asteroids[idx].screenY <= 0 || asteroids[idx].screenY >= GameCanvas.screenHeight)
				&& asteroids[idx].velocityY == 0) {
			asteroids[idx].velocityY = -2;
		}
		velx += asteroids[idx].velocityX;
		vely += asteroids[idx].velocityY;
		pieces++;
		//Attempt to add one more piece
		if (size != 2) {
			// Fills the first null slot with one extra piece, then breaks at the next null slot
			// once pieces reaches 2.
			for (int l = 0; l < asteroids.length; l++) {
				if (asteroids[l] == null) {
					if (pieces >= 2) {
						break;
					}
					pieces++;
					rnd = Math.abs(random.nextInt() % 2) + 1;
					asteroids[l] = new Sprite(sx, sy, -100, random.nextInt()
							% 4, 2, size, rnd, null, -1);
					if ((asteroids[l].screenX <= 0 || asteroids[l].screenX >= GameCanvas.screenWidth)
							&& asteroids[l].velocityX == 0) {
						asteroids[l].velocityX = -2;
					}
					if ((asteroids[l].screenY <= 0 || asteroids[l].screenY >= GameCanvas.screenHeight)
							&& asteroids[l].velocityY == 0) {
						asteroids[l].velocityY = -2;
					}
					// Opposite vertical velocity keeps the second piece from moving with the
					// first.
					if (asteroids[l].velocityY == asteroids[idx].velocityY) {
						asteroids[l].velocityY = -asteroids[l].velocityY;
					}
					// spawnCount is recounted every play tick; this only raises it until that
					// recount.
					spawnCount++;
					velx += asteroids[l].velocityX;
					vely += asteroids[l].velocityY;
				}
			}
		}
		//Add a last piece moving against the others
		for (int l = 0; l < asteroids.length; l++) {
			if (asteroids[l] == null) {
				rnd = Math.abs(random.nextInt() % 2) + 1;
				asteroids[l] = new Sprite(sx, sy, -velx,
						-vely, 2, size, rnd, null, -1);
				spawnCount++;
				return;
			}
		}
	}

	/**
	 * Draws the explosion associated with the given explosion slot.
	 * @param slot Explosion slot
	 * @param paint Drawing flag. If false, nothing is drawn.
	 */
	private void drawEffects(int slot, boolean paint) {
		if (!paint) {
			return;
		}
		if (activeSlots == 0) {
			return;
		}
		// The slot's wave row; rows 1 to 29 follow it.
		int idx = slot * PARTICLE_COUNT;
		//Draw wave
		if (particles[idx][4] > -1 && particles[idx][4] / 3 < 7) {
			// The state encodes image and growth: state % 3 picks one of three waves and state / 3
			// + 1 the step 1..7, so state 7 draws "wave1_3". Four quadrant frames are drawn around
			// the centre, each only if it overlaps the screen.
			String id = "wave" + particles[idx][4] % 3 + "_"
					+ (particles[idx][4] / 3 + 1);
			Frame f = SpriteSheet.getFrame(id);
			if (particles[idx][0] > 0
					&& particles[idx][0] - f.width < GameCanvas.screenWidth
					&& particles[idx][1] + f.height > 0
					&& particles[idx][1] < GameCanvas.screenHeight) {
				SpriteSheet.drawFrame(particles[idx][0] - f.width,
						particles[idx][1], SpriteSheet.getFrame(id + "_up"));
			}
			if (particles[idx][0] > 0
					&& particles[idx][0] - f.width < GameCanvas.screenWidth
					&& particles[idx][1] > 0
					&& particles[idx][1] - f.height < GameCanvas.screenHeight) {
				SpriteSheet.drawFrame(particles[idx][0] - f.width,
						particles[idx][1] - f.height, f);
			}
			if (particles[idx][0] + f.width > 0
					&& particles[idx][0] < GameCanvas.screenWidth
					&& particles[idx][1] > 0
					&& particles[idx][1] - f.height < GameCanvas.screenHeight) {
				SpriteSheet.drawFrame(particles[idx][0],
						particles[idx][1] - f.height, SpriteSheet.getFrame(id
								+ "_dn"));
			}
			if (particles[idx][0] + f.width > 0
					&& particles[idx][0] < GameCanvas.screenWidth
					&& particles[idx][1] + f.height > 0
					&& particles[idx][1] < GameCanvas.screenHeight) {
				SpriteSheet.drawFrame(particles[idx][0],
						particles[idx][1], SpriteSheet.getFrame(id + "_lv"));
			}
		}
		//Draw large particles and their trails
		for (int p = idx + 5; p < idx + PARTICLE_COUNT; p++) {
			// Rows 5-9 always draw "bp0"; trail and exhaust rows 10-29 pick "bp" plus their state.
			if (particles[p][4] <= -1) {
				continue;
			}
			String pid = "bp" + particles[p][4];
			if (p < idx + 10) {
				pid = "bp0";
			}
			Frame f = SpriteSheet.getFrame(pid);
			if (f == null) {
				continue;
			}
			// Frames are centred on the particle position and culled when they lie fully off
			// screen.
			int cx = particles[p][0] - (f.width >> 1);
			int cy = particles[p][1] - (f.height >> 1);
			if (cx < GameCanvas.screenWidth && cx + f.width > 0
					&& cy < GameCanvas.screenHeight && cy + f.height > 0) {
				SpriteSheet.drawFrame(cx, cy, f);
			}
		}
		//Draw small particles
		for (int p = idx + 1; p < idx + 5; p++) {
			// Small particles show "p1".."p13" by age; ages of 13 or more are skipped, matching
			// their expiry in updateParticles.
			if (particles[p][4] <= -1 || particles[p][4] >= 13) {
				continue;
			}
			String pid = "p" + (particles[p][4] + 1);
			Frame f = SpriteSheet.getFrame(pid);
			if (f == null) {
				continue;
			}
			int cx = particles[p][0] - (f.width >> 1);
			int cy = particles[p][1] - (f.height >> 1);
			if (cx < GameCanvas.screenWidth && cx + f.width > 0
					&& cy < GameCanvas.screenHeight && cy + f.height > 0) {
				SpriteSheet.drawFrame(cx, cy, f);
			}
		}
	}

	/**
	 * Destroys all game resources.
	 */
	public final void release() {
		shipImage = null;
		logoImage = null;
		splashImage = null;
		random = null;
		if (menu != null) {
			menu.dispose();
		}
		menu = null;
		winText = null;
		gameOverText = null;
		levelLabel = null;
		lifePanelImage = null;
		// The ship's mode is reset before the reference is dropped.
		if (ship != null) {
			ship.resetMode();
		}
		ship = null;
		if (explosions != null) {
			explosions = null;
		}
		if (particles != null) {
			particles = null;
		}
		// Each live sprite's image is released before the sprite sheet is cleared.
		if (bullets != null) {
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i] != null) {
					bullets[i].releaseImage();
				}
			}
		}
		if (missiles != null) {
			for (int i = 0; i < missiles.length; i++) {
				if (missiles[i] != null) {
					missiles[i].releaseImage();
				}
			}
		}
		if (ufos != null) {
			for (int i = 0; i < ufos.length; i++) {
				if (ufos[i] != null) {
					ufos[i].releaseImage();
				}
			}
		}
		if (asteroids != null) {
			for (int i = 0; i < asteroids.length; i++) {
				if (asteroids[i] != null) {
					asteroids[i].releaseImage();
				}
			}
		}
		digitFont = null;
		background = null;
		if (digitOffsets != null) {
			digitOffsets = null;
		}
		if (shadeBuffer != null) {
			shadeBuffer = null;
		}
		bullets = null;
		bulletCount = 0;
		SpriteSheet.clear();
		System.gc();
	}

	/**
	 * Renders the active game state to the game canvas.
	 */
	public final void paint() {
		// The splash is drawn on black: the splash image at top centre, the logo bottom-centred 3%
		// above the bottom edge, and the ship image at the left 3% down. On a 208-pixel-high
		// screen that 3% is 6 pixels. Errors are swallowed so a missing image does not stop
		// loading.
		if (state == STATE_SPLASH) try {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			if (splashImage != null) {
				GameCanvas.screenGraphics.drawImage(splashImage,
						GameCanvas.screenWidth >> 1, 0,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (logoImage != null) {
				GameCanvas.screenGraphics.drawImage(logoImage,
						GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 3
								* GameCanvas.screenHeight / 100,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			if (shipImage != null) {
				GameCanvas.screenGraphics.drawImage(shipImage, 0, 3
						* GameCanvas.screenHeight / 100, Graphics.TOP
						| Graphics.LEFT);
			}
			return;
		} catch (Exception ignored) {
			return;
		}

		if (state == STATE_MENU) {
			if (menu == null)
				return;
			menu.paint();
			return;
		}

		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		// The background goes through SpriteSheet.graphics, not screenGraphics; any failure is
		// ignored and play is drawn without it.
		try {
			SpriteSheet.graphics.drawImage(background, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		} catch (Exception ignored) {
		}

		String message;
		// Game over and level complete show only the background, their text and the HUD; all other
		// states also draw every sprite.
		if (state == STATE_GAME_OVER) {
			message = gameOverText;
		} else if (state == STATE_LEVEL_COMPLETE) {
			message = winText;
		} else {
			// Bullets are drawn only up to bulletCount, the same bound the update loop keeps.
			drawSprites(bullets, bulletCount);
			drawSprites(missiles, missiles.length);
			drawSprites(asteroids, asteroids.length);
			for (int j = 0; j < ufos.length; j++) {
				if (ufos[j] != null && ufos[j].imageName != null) {
					Frame f;
					// Kind 4 uses its image name as is and adds a blink overlay that alternates
					// with frame % 2; other UFOs append their animation frame.
					String name = ufos[j].imageName
							+ (ufos[j].kind != 4 ? "" + ufos[j].frame : "");
					f = SpriteSheet.getFrame(name);
					// Overlays are drawn only when the base draw returns true.
					if (f != null && ufos[j].draw(f, f.width, f.height) 
							&& ufos[j].kind == 4) {
						Frame blink = SpriteSheet.getFrame("ufo3_blink"
								+ (ufos[j].frame % 2));
						if (blink != null) {
							ufos[j].draw(blink, blink.width, blink.height);
						}
						//Damage overlays are placed relative to the blink frame
						if (ufos[j].hitPoints >= 4) {
							continue;
						}
						f = SpriteSheet.getFrame("ufo3_damaged3");
						if (f != null) {
							SpriteSheet.drawFrame(ufos[j].screenX - (blink.width
									>> 1) + 17, ufos[j].screenY - (blink.height
									>> 1) + 27, f);
						}
						if (ufos[j].hitPoints >= 3) {
							continue;
						}
						f = SpriteSheet.getFrame("ufo3_damaged2");
						if (f != null) {
							SpriteSheet.drawFrame(ufos[j].screenX - (blink.width
									>> 1) + 24, ufos[j].screenY - (blink.height
									>> 1) + 4, f);
						}
						if (ufos[j].hitPoints >= 2) {
							continue;
						}
						f = SpriteSheet.getFrame("ufo3_damaged1");
						if (f != null) {
							SpriteSheet.drawFrame(ufos[j].screenX - (blink.width
									>> 1) + 2, ufos[j].screenY - (blink.height
									>> 1) + 15, f);
						}
						continue;
					}
				}
			}
			// In the intro the message is the translated label, a space and the level number;
			// during play it is null and nothing is printed.
			message = state == STATE_LEVEL_INTRO ? levelLabel + " "
							+ level
							: null;
		}
		drawHud(message);
	}

	/**
	 * Renders the HUD of the game.
	 * @param string Current game state message
	 */
	private void drawHud(String string) {
		// Drawing order puts the ship under explosions, the message and the panel, with the digits
		// on top.
		ship.draw();
		// Only slots below activeSlots with an age of 0 or more are drawn.
		for (int i = 0; i < activeSlots; i++) {
			if (explosions[i][PARAM_LIFETIME] >= 0) {
				drawEffects(i, true);
			}
		}
		if (string != null) {
			BitmapFont.drawString(GameCanvas.screenGraphics, string,
					GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
					Graphics.BASELINE | Graphics.HCENTER);
		}
		SpriteSheet.drawFrame(0, panelY, lifePanelImage);
		// Score digits start after x 50 and lives after x 25, because drawNumber advances x before
		// each digit.
		drawNumber("" + score, 50, 6);
		drawNumber("" + ship.lives, 25, 6);
	}

	/**
	 * Renders the number in the given string to the screen at the given
	 * coordinates.
	 * @param num String of digits to render
	 * @param x X position of number on screen
	 * @param y Y position of number on screen
	 */
	private void drawNumber(String num, int x, int y) {
		// Each character is drawn through a one-cell clip with the font image shifted left by the
		// cell offset. With a digit width of 10, "42" at x 50 draws '4' at 61 with the image at 61
		// - 50 = 11, then '2' at 72 with the image at 72 - 30 = 42. A '-' uses offset 0, the first
		// cell.
		try {
			for (int i = 0; i < num.length(); i++) {
				char ch = num.charAt(i);
				int offset;
				if (ch == '-') {
					offset = 0;
				} else {
					int k = Integer.parseInt(String.valueOf(ch));
					offset = digitOffsets[k];
				}
				x += digitWidth + 1;
				GameCanvas.screenGraphics.setClip(x, y, digitWidth, digitFont.getHeight());
				GameCanvas.screenGraphics.drawImage(digitFont, x - offset, y,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception ignored) {
		}
		// Restores the full-screen clip; without it, later drawing would be confined to the last
		// digit cell.
		GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	/**
	 * Draws the given sprite array, by rendering their current animation frame
	 * to the screen.
	 * @param list Sprite array reference
	 * @param num Number of sprites in list
	 */
	private static void drawSprites(Sprite[] list, int num) {
		// Null entries and sprites without an image name are skipped, and so are frames missing
		// from the sheet.
		for (int i = 0; i < num; i++) {
			if (list[i] == null || list[i].imageName == null) {
				continue;
			}
			Frame f = SpriteSheet.getFrame(list[i].imageName);
			if (f != null) {
				list[i].draw(f, f.width, f.height);
			}
		}
	}

	/**
	 * Loads all game resources.
	 */
	public final void load() {
		System.gc();
		// The splash state is set first and the canvas repainted after the three images load, so
		// the splash shows during the longer loading that follows.
		state = STATE_SPLASH;
		try {
			splashImage = ArkanoidGame.loadImage("/ast/splash");
			System.gc();
			logoImage = ArkanoidGame.loadImage("/ast/ast-logo");
			System.gc();
			shipImage = ArkanoidGame.loadImage("/ast/ast-ship");
			System.gc();
			GameLib.canvas.repaintNow();
		} catch (Exception ex) {
		}
		// Seeded from the clock, so each run differs. random is static and shared by every spawn
		// and split method.
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		// Options are stored as ints under the game name plus a suffix; non-zero means on.
		soundEnabled = HighScoreMenu.readOption(AST_GAMENAME + "sound", 0) != 0;
		try {
			// The sprite sheet must load before getFrame("lifePanel") below and before any sprite
			// is drawn.
			SpriteSheet.load("/ast/all");
			String[] snd = new String[7];
			for (int i = 0; i < snd.length; i++) {
				snd[i] = "/ast/sound/" + i;
			}
			Thread.yield();
		} catch (Exception ex) {
		}
		boundsEnabled = HighScoreMenu.readOption(AST_GAMENAME + "bounds",
				0) != 0;
		// Each saved value falls back to its current field value, or to the configured "Lives",
		// when no option is stored.
		savedLevel = HighScoreMenu.readOption(AST_SAVE_LEVEL, savedLevel);
		savedLives = HighScoreMenu.readOption(AST_SAVE_LIVES,
				Integer.parseInt(Config.getString("Lives")));
		savedScore = HighScoreMenu.readOption(AST_SAVE_SCORE, savedScore);
		savedLastScore = HighScoreMenu.readOption(AST_SAVE_LAST_SCORE, savedLastScore);
		// The menu is built after the options are read, because setMode reads soundEnabled,
		// boundsEnabled and savedLevel to build its items.
		menu = new HighScoreMenu();
		menu.backBuffer = splashImage;
		menu.menuImage = logoImage;
		setMode(PAUSE_MODE_MENU);
		Thread.yield();
		try {
			Config.load("/translate");
		} catch (IOException e) {
		}
		Thread.yield();
		// State texts are read after the translation file is loaded.
		winText = Config.getString("str_win");
		gameOverText = Config.getString("str_over");
		levelLabel = Config.getString("str_level");
		Integer.parseInt(Config.getString("Levels"));
		lifePanelImage = SpriteSheet.getFrame("lifePanel");
		try {
			digitFont = Image.createImage("/f.png");
			// Each font cell is 1/11 of the image width. digitOffsets[i] is the left edge of cell
			// i+1; for a 110-pixel image, digit 0 starts at 10.
			digitWidth = digitFont.getWidth() / 11;
			digitOffsets = new int[11];
			for (int i = 0; i < digitOffsets.length; i++) {
				digitOffsets[i] = i * digitWidth + digitWidth;
			}
		} catch (Exception ex) {
		}
		Thread.yield();
		Thread.yield();
		// The ship is created last, and the splash ship image is dropped once the menu takes over.
		ship = new Ship();
		shipImage = null;
		state = STATE_MENU;
		Thread.yield();
	}

	/**
	 * Updates the state of the particles in the game.
	 */
	private void updateParticles() {
		// Only the blocks of slots below activeSlots are walked. i tracks the row's position
		// within its 30-row block so each row role updates in its own way.
		int active = activeSlots * PARTICLE_COUNT;
		for (int i = 0, p = 0; p < active; p++) {
			if (particles[p][4] == -1) {
				if (++i >= PARTICLE_COUNT) {
					i = 0;
				}
				continue;
			}
			if (i > 0 && i < 10)
				if (i < 5) {
					// Small particles move, then each velocity drops to 2/3 with truncation; a
					// velocity of 6 becomes 4, 2, 1, 0. They expire at age 13 and reduce their
					// slot's pending count.
					particles[p][0] += particles[p][2];
					particles[p][1] += particles[p][3];
					particles[p][2] = particles[p][2] << 1;
					particles[p][2] /= 3;
					particles[p][3] = particles[p][3] << 1;
					particles[p][3] /= 3;
					particles[p][4]++;
					if (particles[p][4] >= 13) {
						particles[p][4] = -1;
						explosions[p / PARTICLE_COUNT][3]--;
					}
				} else if (i < 10) {
					//Leave a trail particle behind the large particle
					int src = 10 + (i - 5) * 4 + particles[p][4] % 4;
					// Each large particle owns four trail rows, 10 + (i - 5) * 4 to +3, and cycles
					// through them by age: particle 5 uses rows 10-13 and particle 9 rows 26-29.
					// Velocity drops to 4/5 per tick (13, 10, 8, 6, 4, 3, 2, 1, 0), and the
					// particle expires when both components reach 0.
					int dst = p / PARTICLE_COUNT * PARTICLE_COUNT + src;
					particles[dst][0] = particles[p][0];
					particles[dst][1] = particles[p][1];
					particles[dst][2] = 0;
					particles[dst][3] = 0;
					particles[dst][4] = 1;
					particles[p][0] += particles[p][2];
					particles[p][1] += particles[p][3];
					particles[p][2] = particles[p][2] << 2;
					particles[p][2] /= 5;
					particles[p][3] = particles[p][3] << 2;
					particles[p][3] /= 5;
					particles[p][4]++;
					if (particles[p][2] == 0 && particles[p][3] == 0) {
						particles[p][4] = -1;
						explosions[p / PARTICLE_COUNT][3]--;
					}
				}
			if (i == 0) {
				// Adding 3 keeps state % 3, the wave image, and advances the growth step. Starting
				// at 1, the states run 1, 4, ..., 19, then 22, whose step 7 frees the row after
				// seven frames.
				particles[p][4] += 3;
				if (particles[p][4] / 3 > 6) {
					particles[p][4] = -1;
					explosions[p / PARTICLE_COUNT][3]--;
				}
			}
			if (i >= 10) {
				// Trail rows start at age 1 and live four ticks; the exhaust row starts at 0 and
				// lives five. Each expiry lowers the pending count, which updateExplosions
				// recounts from the rows once it reaches zero or below.
				particles[p][0] += particles[p][2];
				particles[p][1] += particles[p][3];
				particles[p][4]++;
				if (particles[p][4] > 4) {
					particles[p][4] = -1;
					explosions[p / PARTICLE_COUNT][3]--;
				}
			}
			// Advancing i here keeps it in step with p for the next row.
			if (++i >= PARTICLE_COUNT)
				i = 0;
		}
	}

	/**
	 * Game update function. Progresses the game, performs collision checks
	 * and handles player input.
	 */
	public final void update() {
		if (state == STATE_MENU) {
			menu.update();
			// The index-to-action mapping depends on the installed list. With a save, the main
			// menu is continue, start, scores, help, sound, bounds, exit. Without one, the list
			// drops continue. The pause list is continue, scores, help, sound, exit, where exit
			// returns to the main menu.
			if (menu.activated) {
				Input.leftSoftHeld = false;
				if (menuMode == PAUSE_MODE_MENU
						|| menuMode == PAUSE_MODE_PAUSE) {
					switch (menu.selectedIndex) {
					case 0:
						if (menuMode == PAUSE_MODE_MENU) {
							if (savedLevel > 1) {
								// Continue from the saved level
								score = savedScore;
								// Lives are assigned after startLevel, whose ship reset runs
								// first, so the saved count is kept.
								lastScoreStep = savedLastScore;
								level = savedLevel;
								startLevel(level, score);
								ship.lives = savedLives;
								state = STATE_LEVEL_INTRO;
								delayTicks = 10;
								break;
							}
							// A new game resets the score and the life step to 0 and starts at
							// level 1 after a 10-tick intro.
							score = DEFAULT_SCORE;
							lastScoreStep = DEFAULT_SCORE;
							level = 1;
							startLevel(level, score);
							state = STATE_LEVEL_INTRO;
							delayTicks = 10;
							break;
						}
						// Resume the paused game
						state = STATE_GAMEPLAY;
						delayTicks = 0;
						Input.resetKeys();
						break;
					case 1:
						if (savedLevel > 1 && menuMode == PAUSE_MODE_MENU) {
							score = DEFAULT_SCORE;
							lastScoreStep = DEFAULT_SCORE;
							level = 1;
							startLevel(level, score);
							state = STATE_LEVEL_INTRO;
							delayTicks = 10;
							break;
						}
						// Open Asteroids high scores
						setMode(PAUSE_MODE_SCORE);
						break;
					case 2:
						if (savedLevel > 1 && menuMode == PAUSE_MODE_MENU) {
							// Open Asteroids high scores
							setMode(PAUSE_MODE_SCORE);
							break;
						}
						// Open Asteroids help
						setMode(PAUSE_MODE_HELP);
						break;
					case 3:
						if (savedLevel > 1 && menuMode == PAUSE_MODE_MENU) {
							// Open Asteroids help
							setMode(PAUSE_MODE_HELP);
							break;
						}
						soundEnabled = !soundEnabled;
						menu.names[3] = Config.getString(soundEnabled ? "soundon" : "soundoff");
						HighScoreMenu.writeOption(AST_GAMENAME + "sound", soundEnabled ? 1 : 0);
						break;
					case 4:
						if (menuMode == PAUSE_MODE_MENU) {
							if (savedLevel > 1) {
								soundEnabled = !soundEnabled;
								menu.names[4] = Config.getString(soundEnabled ? "soundon" : "soundoff");
								HighScoreMenu.writeOption(AST_GAMENAME + "sound", soundEnabled ? 1 : 0);
								break;
							}
							boundsEnabled = !boundsEnabled;
							menu.names[4] = Config.getString(boundsEnabled ? "boundson" : "boundsoff");
							HighScoreMenu.writeOption(AST_GAMENAME + "bounds", boundsEnabled ? 1 : 0);
							break;
						}
						setMode(PAUSE_MODE_MENU);
						break;
					case 5:
						if (savedLevel > 1 && menuMode == PAUSE_MODE_MENU) {
							boundsEnabled = !boundsEnabled;
							menu.names[5] = Config.getString(boundsEnabled ? "boundson" : "boundsoff");
							HighScoreMenu.writeOption(AST_GAMENAME + "bounds", boundsEnabled ? 1 : 0);
							break;
						}
						GameLib.reset();
						break;
					default:
						GameLib.reset();
						break;
					}
				}
			}
			// Help and score screens return to the mode that was active before them once the menu
			// reports done.
			if ((menuMode == PAUSE_MODE_HELP || menuMode == PAUSE_MODE_SCORE)
					&& menu.done) {
				HighScoreMenu.items = null;
				System.gc();
				setMode(previousMode);
				menu.done = false;
				return;
			}
		} else {
			// Play-side work runs at most once per 50 ms; lastTickTime is refreshed at the end of
			// each tick and on every handled input.
			if (System.currentTimeMillis() - lastTickTime <= TICK_MILLIS) {
				return;
			}
			// Transitions happen only on the tick after delayTicks reaches 0. An intro started
			// with 10 passes ten ticks counting down and switches to play on the eleventh.
			// Particles, bullets and missiles keep moving meanwhile.
			if (delayTicks > 0) {
				delayTicks--;
			} else {
				delayTicks = 0;
				if (state == STATE_LEVEL_INTRO) {
					state = STATE_GAMEPLAY;
					// Releases are dropped outside play, so a turn pressed in a menu or the intro
					// would stay held.
					Input.resetKeys();
				} else if (state == STATE_GAME_OVER) {
					// Game over records a possible high score, resets the score, life step and
					// level, and returns straight to the main menu.
					Input.resetKeys();
					menuMode = PAUSE_MODE_MENU;
					previousMode = PAUSE_MODE_MENU;
					menu.checkHighScore(AST_GAMENAME, 1, score);
					score = 0;
					lastScoreStep = 0;
					level = 1;
					state = STATE_MENU;
				} else if (state == STATE_LEVEL_COMPLETE) {
					// Finishing level 20 ends the run the same way as game over.
					if (level == 20) {
						Input.resetKeys();
						menuMode = PAUSE_MODE_MENU;
						previousMode = PAUSE_MODE_MENU;
						menu.checkHighScore(AST_GAMENAME, 1, score);
						score = 0;
						lastScoreStep = 0;
						level = 1;
						state = STATE_MENU;
					} else {
						System.gc();
						level++;
						// Progress is saved only on first reaching a level above the saved one, so
						// replaying earlier levels never overwrites it.
						if (savedLevel < level) {
							savedLevel = level;
							savedLives = ship.lives;
							savedScore = score;
							savedLastScore = lastScoreStep;
							HighScoreMenu.writeOption(AST_SAVE_LEVEL, 
									savedLevel);
							HighScoreMenu.writeOption(AST_SAVE_LIVES, 
									savedLives);
							HighScoreMenu.writeOption(AST_SAVE_SCORE, 
									savedScore);
							HighScoreMenu.writeOption(AST_SAVE_LAST_SCORE,
									savedLastScore);
						}
						// startLevel resets the ship, so lives are kept around it and carried into
						// the next level.
						int save = ship.lives;
						startLevel(level, score);
						ship.lives = save;
						state = STATE_LEVEL_INTRO;
						delayTicks = 10;
					}
				}
			}
			updateParticles();
			updateExplosions();
			// Drops dead and off-screen bullets and trims bulletCount to one past the last bullet
			// still alive. Live bullets in slots 0 and 2 of five make the count 3. If none is
			// alive, the count is left as it was.
			int lastBullet = 0;
			for (int i = 1; i <= bulletCount; i++) {
				if (bullets[i - 1] != null) {
					if (bullets[i - 1].hitPoints <= 0) {
						bullets[i - 1] = null;
						continue;
					}
					lastBullet = i;
					// The 26-pixel margin lets bullets leave the screen fully before they are
					// dropped.
					if (bullets[i - 1].screenX > GameCanvas.screenWidth + 26
							|| bullets[i - 1].screenX < -26
							|| bullets[i - 1].screenY > GameCanvas.screenHeight + 26
							|| bullets[i - 1].screenY < -26) {
						bullets[i - 1] = null;
					} else {
						bullets[i - 1].update();
					}
				}
				if (i == bulletCount) {
					if (lastBullet != bulletCount && lastBullet != 0) {
						bulletCount = lastBullet;
					}
				}
			}
			if (missiles != null) {
				for (int i = 0; i < missiles.length; i++) {
					if (missiles[i] != null) {
						if (missiles[i].hitPoints <= 0) {
							missiles[i] = null;
						} else {
							if (missiles[i].screenX > GameCanvas.screenWidth + 26
									|| missiles[i].screenX < -26
									|| missiles[i].screenY > GameCanvas.screenHeight + 26
									|| missiles[i].screenY < -26) {
								missiles[i] = null;
							} else {
								missiles[i].update();
								// A missile that hits a bullet is removed; findTarget has already
								// damaged the bullet.
								int[] closest = findTarget(bullets, missiles[i], i);
								if (closest == null) {
									missiles[i] = null;
								}
							}
						}
					}
				}
			}
			//Main game logic
			if (state == STATE_GAMEPLAY) {
				// fireTimer counts play ticks since the last shot and gates firing below.
				fireTimer++;
				ship.move();
				for (int i = 0; i < missiles.length; i++) {
					if (missiles[i] == null) {
						continue;
					}
					int dst = (missiles[i].screenX - ship.posX)
							* (missiles[i].screenX - ship.posX)
							+ (missiles[i].screenY - ship.posY)
							* (missiles[i].screenY - ship.posY);
					// A missile hit costs a life, still scores 200 and frees the missile.
					boolean killed = dst < missiles[i].size + COLLISION_BASE
							+ COLLISION_BONUS;
					if (killed) {
						ship.loseLife();
						missiles[i].draw(null, missiles[i].drawWidth,
								missiles[i].drawHeight);
						for (int l = 0; l < explosions.length; l++) {
							if (explosions[l][PARAM_LIFETIME] != -1) {
								continue;
							}
							if (i + 1 > activeSlots) {
								activeSlots = i + 1;
							}
							explosions[l][0] = ship.posX;
							explosions[l][1] = ship.posY;
							explosions[l][PARAM_LIFETIME] = 0;
							spawnExplosion(missiles[i].screenX, missiles[i].screenY, l,
									3);
							break;
						}
						missiles[i] = null;
						score += POINTS_PER_KILL;
						awardExtraLife();
					}
				}
				// ufoCount is recounted from live UFOs each tick for the level-complete check.
				ufoCount = 0;
				for (int i = 0; i < ufos.length; i++) {
					if (ufos[i] == null) {
						continue;
					}
					int[] closest = new int[5];
					int[] closestMissile = new int[5];
					closest[2] = 60000;
					if (ufos[i].hitPoints <= 0) {
						ufos[i] = null;
						continue;
					}
					if (ufos[i] != null) {
						ufoCount++;
						ufos[i].update();
					}
					// An asteroid collision removes UFOs other than kind 4. Kind 4 only loses hit
					// points and is removed when they reach 0.
					int[] nearest = findTarget(asteroids, ufos[i], i);
					if (ufos[i] == null) {
						continue;
					}
					if (nearest == null && ufos[i] != null) {
						if (ufos[i].kind != 4) {
							ufos[i] = null;
							continue;
						}
						ufos[i].fireTimer = 0;
						if (ufos[i].hitPoints <= 0) {
							ufos[i] = null;
							continue;
						}
					}
					// A bullet collision returns null; UFOs of medium size or smaller die at once,
					// and larger ones only at 0 hit points.
					if (ufos[i] != null && bulletCount > 0) {
						int size = ufos[i].size;
						closest = findTarget(bullets, ufos[i], i);
						if (closest == null) {
							// A bullet destroys UFOs of medium size or smaller at once. Larger
							// ones only die when their hit points reach 0.
							if (size <= ASTEROID_SIZE_MEDIUM) {
								ufos[i] = null;
								score += POINTS_PER_KILL;
								awardExtraLife();
								continue;
							} else if (ufos[i] != null && ufos[i].hitPoints <= 0) {
								ufos[i] = null;
								score += POINTS_PER_KILL;
								awardExtraLife();
							}
							continue;
						}
					}
					// Kind 4 is not tested against missiles; it gets the sentinel distance
					// instead, so missiles never steer it.
					if (ufos[i].kind != 4) {
						closestMissile = findTarget(missiles, ufos[i], i);
						if (ufos[i] == null) {
							continue;
						}
						if (closestMissile == null) {
							ufos[i] = null;
							score += POINTS_PER_KILL;
							awardExtraLife();
							continue;
						}
					} else {
						closestMissile[2] = 60000;
					}
					int dst = (ufos[i].screenX - ship.posX)
							* (ufos[i].screenX - ship.posX)
							+ (ufos[i].screenY - ship.posY)
							* (ufos[i].screenY - ship.posY);
					// Touching the ship costs a life and one UFO hit point. Other UFOs are removed
					// for 200 points, and kind 4 gives 500 once its hit points reach 0.
					boolean killed = dst < ufos[i].size + COLLISION_BASE;
					if (killed) {
						ship.loseLife();
						ufos[i].hitPoints--;
						ufos[i].draw(null, ufos[i].drawWidth,
								ufos[i].drawHeight);
						for (int l = 0; l < explosions.length; l++) {
							if (explosions[l][PARAM_LIFETIME] != -1) {
								continue;
							}
							if (i + 1 > activeSlots) {
								activeSlots = i + 1;
							}
							explosions[l][0] = ufos[i].screenX;
							explosions[l][1] = ufos[i].screenY;
							explosions[l][PARAM_LIFETIME] = 0;
							spawnExplosion(ufos[i].screenX, ufos[i].screenY, l,
									3);
							break;
						}
						if (ufos[i].kind != 4) {
							ufos[i] = null;
							score += POINTS_PER_KILL;
							awardExtraLife();
							continue;
						}
						ufos[i].fireTimer = 0;
						if (ufos[i].hitPoints <= 0) {
							ufos[i] = null;
							score += 500;
							awardExtraLife();
							continue;
						}
					}
					// Every 10 ticks of age, the UFO steers towards the nearest asteroid, bullet
					// or missile among the three results. It changes velocity only if that target
					// is within a squared distance of 50000 and moving.
					if (ufos[i].age >= 10) {
						//Steer towards the nearest object
						if (nearest == null || closest[2] < nearest[2]) {
							nearest = closest;
						}
						if (closestMissile[2] < nearest[2]) {
							nearest = closestMissile;
						}
						ufos[i].draw(null, ufos[i].drawWidth,
								ufos[i].drawHeight);
						if (nearest[2] < 50000
								&& (nearest[3] != 0 || nearest[4] != 0)) {
							ufos[i].setVelocity(nearest);
						}
						ufos[i].age = 0;
					}
					ufos[i].fireTimer++;
					// Kind 4 fires at the ship every 30 ticks; a failed shot sets the timer to 31
					// so that it retries each tick.
					if (ufos[i].fireTimer >= 30 && ufos[i].kind == 4) {
						int dx = ship.posX - ufos[i].screenX;
						int dy = ship.posY - ufos[i].screenY;
						if (fireMissile(i, ufos[i].screenX, ufos[i].screenY, dx, dy)) {
							ufos[i].fireTimer = 0;
						} else {
							ufos[i].fireTimer = 31;
						}
					}
				}
				// spawnCount is recounted from live asteroids for the level-complete check.
				spawnCount = 0;
				for (int i = 0; i < asteroids.length; i++) {
					if (asteroids[i] == null) {
						continue;
					}
					if (asteroids[i].hitPoints <= 0) {
						asteroids[i] = null;
						continue;
					}
					spawnCount++;
					asteroids[i].update();
					int index = 0;
					// Relies on imageName being non-null and at least 3 characters long. Kind 5
					// keeps its tail from index 4 and cycles frame % 4, so "abcDxyz" at frame 6
					// becomes "abc2xyz"; other kinds append the raw frame number.
					String name = asteroids[i].imageName.substring(index,
							index + 3);
					String img;
					if (asteroids[i].kind == 5) {
						index = 4;
						String tag = asteroids[i].imageName.substring(index,
								asteroids[i].imageName.length());
						img = name + (asteroids[i].frame % 4) + tag;
					} else {
						img = name + asteroids[i].frame;
					}
					asteroids[i].imageName = img;
					if (asteroids[i] != null && bulletCount > 0) {
						int size = asteroids[i].size;
						int[] closest = findTarget(bullets, asteroids[i], i);
						if (closest == null) {
							// A hit asteroid of medium size or larger survives here; findTarget
							// has already split it or lowered its hit points.
							if (size < ASTEROID_SIZE_MEDIUM) {
								asteroids[i] = null;
							}
							score += POINTS_PER_KILL;
							awardExtraLife();
							continue;
						}
					}
					if (asteroids[i] != null) {
						int size = asteroids[i].size;
						// Missile hits score like bullet hits: 200, with smaller asteroids removed
						// and larger ones left as findTarget changed them.
						int[] closestMissile = findTarget(missiles, asteroids[i], i);
						if (closestMissile == null) {
							if (size < ASTEROID_SIZE_MEDIUM) {
								asteroids[i] = null;
							}
							score += POINTS_PER_KILL;
							awardExtraLife();
							continue;
						}
					}
					int dst = (asteroids[i].screenX - ship.posX)
							* (asteroids[i].screenX - ship.posX)
							+ (asteroids[i].screenY - ship.posY)
							* (asteroids[i].screenY - ship.posY) + COLLISION_BONUS;
					// Adding 40 to the distance makes the ship's reach smaller than the asteroid
					// size; for size 250 a hit needs a squared distance under 210, about 14
					// pixels.
					boolean killed = dst < asteroids[i].size;
					if (killed) {
						ship.loseLife();
						asteroids[i].draw(null, asteroids[i].drawWidth,
								asteroids[i].drawHeight);
						for (int l = 0; l < explosions.length; l++) {
							if (explosions[l][PARAM_LIFETIME] != -1) {
								continue;
							}
							if (i + 1 > activeSlots) {
								activeSlots = i + 1;
							}
							explosions[l][0] = asteroids[i].screenX;
							explosions[l][1] = asteroids[i].screenY;
							explosions[l][PARAM_LIFETIME] = 0;
							spawnExplosion(asteroids[i].screenX, asteroids[i].screenY,
									l, 3);
							break;
						}
						// An asteroid of exactly the large size scores 100 and splits (plus 100
						// from the split). Any other size scores 200 and is removed.
						if (asteroids[i].size == ASTEROID_SIZE_LARGE) {
							score += POINTS_PER_LARGE_HIT;
							awardExtraLife();
							splitAsteroid(i);
						} else {
							score += POINTS_PER_KILL;
							awardExtraLife();
							asteroids[i] = null;
						}
					}
				}
				if (spawnCount + ufoCount == 0) {
					delayTicks = 30;
					state = STATE_LEVEL_COMPLETE;
				}
				// Checked after level completion, so losing the last life on the clearing tick
				// still ends the game.
				if (ship.lives == 0) {
					delayTicks = 30;
					state = STATE_GAME_OVER;
				}
			}
			lastTickTime = System.currentTimeMillis();
			if (state == STATE_GAMEPLAY) {
				// The right key steps the ship's frame back and puffs exhaust on the left; the
				// left key does the reverse.
				if (Input.rightHeld) {
					ship.prevFrame();
					spawnExhaust(true);
					lastTickTime = System.currentTimeMillis();
				}
				if (Input.leftHeld) {
					ship.nextFrame();
					spawnExhaust(false);
					lastTickTime = System.currentTimeMillis();
				}
				// The fire flag is consumed each tick, but a shot fires only when fireTimer
				// exceeds 3, so at most once every 4 play ticks.
				if (Input.fireHeld) {
					Input.fireHeld = false;
					if (fireTimer > 3) {
						int[] deltas = ship.getDeltas();
						String imageName = "bb" + ship.direction + ship.mode;
						Sprite bullet = new Sprite(ship.posX, ship.posY, deltas[0], deltas[1], 4,
								BULLET_SIZE_CODE, BULLET_TYPE, imageName, 0);
						// The 30-point cost is charged even when every bullet slot is full and the
						// new bullet is discarded.
						score -= 30;
						// Reuses the first null slot, or one at x -26, among the first
						// bulletCount. It appends after the last slot only while fewer than
						// MAX_BULLETS are in use.
						if (bulletCount != 0) {
							for (int i = 0; i < bulletCount; i++) {
								if (bullets[i] == null
										|| bullets[i].screenX == -26) {
									bullets[i] = bullet;
									break;
								}
								if (i + 1 != bulletCount || bulletCount >= MAX_BULLETS) {
									continue;
								}
								bullets[bulletCount] = bullet;
								bulletCount++;
								break;
							}
						} else {
							bullets[bulletCount] = bullet;
							bulletCount++;
						}
						fireTimer = 0;
					}
					lastTickTime = System.currentTimeMillis();
				}
				if (Input.downHeld) {
					lastTickTime = System.currentTimeMillis();
				}
				if (Input.upHeld) {
					ship.advance();
					// Exhaust is shown only while the ship's step is below its maximum.
					if (ship.step < ship.maxStep) {
						spawnExhaust(false);
						spawnExhaust(true);
					}
					lastTickTime = System.currentTimeMillis();
				}
				// Pausing switches to the menu state and returns at once, skipping the rest of
				// this tick.
				if (Input.leftSoftHeld) {
					Input.leftSoftHeld = false;
					setMode(PAUSE_MODE_PAUSE);
					state = STATE_MENU;
					lastTickTime = System.currentTimeMillis();
					return;
				}
			}
		}
	}

	/**
	 * Sets the pause mode of the game and updates the menu items and text accordingly.
	 * @param mode Pause mode
	 */
	private void setMode(int mode) {
		// previousMode records the mode being left; the help and score screens return to it when
		// done.
		previousMode = menuMode;
		menuMode = mode;
		menu.selectedIndex = 0;
		menu.scrollOffset = 0;
		switch (menuMode) {
		case PAUSE_MODE_MENU:
			menu.state = 1;
			String[] names;
			if (savedLevel > 1) {
				names = new String[7];
				names[0] = Config.getString("continue");
				names[1] = Config.getString("start");
				names[2] = Config.getString("highscores");
				names[3] = Config.getString("help");
				names[4] = Config.getString(soundEnabled ? "soundon"
						: "soundoff");
				names[5] = Config.getString(boundsEnabled ? "boundson"
						: "boundsoff");
				names[6] = Config.getString("exit");
			} else {
				names = new String[6];
				names[0] = Config.getString("start");
				names[1] = Config.getString("highscores");
				names[2] = Config.getString("help");
				names[3] = Config.getString(soundEnabled ? "soundon"
						: "soundoff");
				names[4] = Config.getString(boundsEnabled ? "boundson"
						: "boundsoff");
				names[5] = Config.getString("exit");
			}
			menu.setNames(names);
			break;
		case PAUSE_MODE_PAUSE:
			menu.state = 1;
			names = new String[5];
			names[0] = Config.getString("continue");
			names[1] = Config.getString("highscores");
			names[2] = Config.getString("help");
			names[3] = Config.getString(soundEnabled ? "soundon"
					: "soundoff");
			names[4] = Config.getString("exit");
			menu.setNames(names);
			break;
		case PAUSE_MODE_HELP:
			menu.loadText("/ast/help.txt");
			menu.state = 3;
			menu.done = false;
			break;
		case PAUSE_MODE_SCORE:
			// menu.names is read for every mode below, so each branch must leave names set; the
			// score branch relies on loadScores to do so.
			menu.names = null;
			menu.loadScores(1, AST_GAMENAME);
			menu.state = 2;
			menu.done = false;
			break;
		default:
			break;
		}
		Input.fireHeld = false;
		// Row height is the usable menu height shared among the items, at least 12. With maxHeight
		// 200, padding 10 and 6 items: (200 - 20 - 8) / 6 = 28.
		HighScoreMenu.rowHeight = HighScoreMenu.maxHeight 
				- (menu.padding << 1) - 8;
		HighScoreMenu.rowHeight /= menu.names.length;
		if (HighScoreMenu.rowHeight < 12) {
			HighScoreMenu.rowHeight = 12;
		}
	}

	/**
	 * Updates all active explosion slots.
	 */
	private void updateExplosions() {
		// Each live slot runs a fixed schedule by age: small burst at 0 (+4 pending), large burst
		// at 2 (count reset, then +5), a random wave at 4 (+1), and +1 at 5 for exhaust slots.
		int maxActive = -1;
		for (int i = 0; i < EXPLOSION_MAX; i++) {
			if (explosions[i][PARAM_LIFETIME] == -1) {
				continue;
			}
			if (i > maxActive) {
				maxActive = i;
			}
			int slot = i;
			if (explosions[slot][PARAM_LIFETIME] == 0) {
				spawnExplosion(explosions[slot][0], explosions[slot][1], i, 3);
				explosions[slot][3] += 4;
			}
			if (explosions[slot][PARAM_LIFETIME] == 2) {
				explosions[slot][3] = 0;
				spawnExplosion(explosions[slot][0], explosions[slot][1], i, 4);
				explosions[slot][3] += 5;
			}
			if (explosions[slot][PARAM_LIFETIME] == 4) {
				int type = Math.abs(random.nextInt() % 3);
				spawnExplosion(explosions[slot][0], explosions[slot][1], i, type);
				explosions[slot][3]++;
			}
			if (explosions[slot][PARAM_LIFETIME] == 5) {
				explosions[slot][3]++;
			}
			explosions[slot][PARAM_LIFETIME]++;
			// After age 13, a slot whose pending count is at or below zero recounts its live rows.
			// It keeps that count if any remain and is freed otherwise.
			if (explosions[slot][3] <= 0 && explosions[slot][PARAM_LIFETIME] > 13) {
				int count = 0;
				for (int p = i * PARTICLE_COUNT; p < i * PARTICLE_COUNT + PARTICLE_COUNT; p++) {
					if (particles[p][4] == -1) {
						continue;
					}
					count++;
				}
				if (count > 0) {
					explosions[slot][3] = count;
				} else {
					explosions[slot][PARAM_LIFETIME] = -1;
				}
			}
		}
		// activeSlots becomes one past the highest live slot, which bounds drawHud and
		// updateParticles; with no live slot it is 0.
		activeSlots = maxActive + 1;
		if (maxActive == -1) {
			activeSlots = 0;
		}
	}
}
