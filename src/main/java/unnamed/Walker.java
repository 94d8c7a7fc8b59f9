package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Walker {
	// Static variables to track game statistics
	public static int fruitsEaten = 0;  // Counter for bonus fruits eaten
	public static int ghostsEaten = 0;  // Counter for frightened ghosts eaten in mode 3
	
	// Movement related variables
	public int ghostScore;              // Score value for the next ghost eaten
	public int step;                    // Current step size for movement
	public boolean moving;              // Flag indicating if the last move was not blocked
	public int steps;                   // Total steps taken
	
	// Position and direction
	public Point position;              // Walker's pixel position
	public Point direction;             // Current direction of movement
	public Rect bounds;                 // Collision bounds of the walker
	
	// Animation and visuals
	public Frame sprite;                // Current sprite being displayed
	public Frame overlay = null;        // Overlay effect (e.g., power pellet effect)
	public Point pixelPos = new Point(); // Target pixel position for movement
	/**
	 * This is a scratch point that pathTo uses to remember the position before a trial move.
	 */
	public Point savedPosition = new Point(); // Saved position before a movement attempt
	public int stepCount = 0;           // Current animation step
	public int deathFrames;             // Counter for death animation frames
	public int overlayTimer;            // Timer for overlay effects
	
	// Position and movement tracking
	public GridPos cell = new GridPos(0, 0);        // Current grid cell position
	/**
	 * The cell (-1, -1) means "none yet". It suppresses cell effects on the first update.
	 */
	public GridPos target;                          // Last processed grid cell
	public Point nextDirection = new Point(0, 0);   // Next planned direction
	
	/**
	 * Constructor initializes the walker at the starting position
	 */
	public Walker() {
		this.bounds = new Rect(0, 0, 0, 0);
		this.position = new Point(PacmanGame.tileWidth * 10, PacmanGame.tileHeight * 10);
		this.direction = new Point(-1, 0);
		this.step = 3;
		this.sprite = PacmanGame.pacmanFrames[0];
		this.target = new GridPos(-1, -1);
		this.ghostScore = 200;
	}

	/**
	 * Check if this walker is at or very close to the specified point
	 * @param atPoint The point to check against
	 * @return True if the walker is at or close to the point
	 */
	private boolean isAt(Point atPoint) {
		// A point counts as touching when it is within half a tile on both axes.
		return ((Math.abs(this.position.x - atPoint.x) <= (PacmanGame.tileWidth / 2))
				&& (Math.abs(this.position.y - atPoint.y) <= (PacmanGame.tileHeight / 2)));
	}

	/**
	 * Release resources when walker is no longer needed
	 */
	public final void release() {
		this.bounds = null;
		this.position = null;
		this.direction = null;
		this.sprite = null;
		this.overlay = null;
		this.target = null;
	}

	/**
	 * Draw the walker at the specified offset
	 * @param dx X offset for drawing
	 * @param dy Y offset for drawing
	 */
	public final void draw(int dx, int dy) {
		// Adjust position accounting for tile size offset
		dx += (PacmanGame.tileWidth >> 1);
		dy += (PacmanGame.tileHeight >> 1);

		// Draw walker sprite if available
		if (this.sprite != null)
			Draw.drawSpriteCentered(this.sprite, (dx + this.position.x), (dy + this.position.y));
		
		// Draw overlay effect if available
		if (this.overlay != null)
			Draw.drawSpriteCentered(overlay, (dx + this.position.x), (dy + this.position.y));
	}

	/**
	 * Add score points and handle extra life awards
	 * @param score Points to add
	 */
	private void addScore(int score) {
		// Check if player earned an extra life
		if ((PacmanGame.score / 10000) != ((PacmanGame.score + score) / 10000)) {
			PacmanGame.lives++;
		}
		
		// Add score
		PacmanGame.score += score;
		
		// Display score bubble at walker's position
		if (score == 200) {
			PacmanGame.scorePopups[0] = new Bubble(0, this.position);
		} else if (score == 400) {
			PacmanGame.scorePopups[1] = new Bubble(1, this.position);
		} else if (score == 800) {
			PacmanGame.scorePopups[2] = new Bubble(2, this.position);
		} else if (score == 1000) {
			PacmanGame.scorePopups[3] = new Bubble(3, this.position);
		} else if (score == 1600) {
			PacmanGame.scorePopups[4] = new Bubble(4, this.position);
		} else if (score == 2000) {
			PacmanGame.scorePopups[5] = new Bubble(5, this.position);
		} else if (score == 3000) {
			PacmanGame.scorePopups[6] = new Bubble(6, this.position);
		} else if (score == 4000) {
			PacmanGame.scorePopups[7] = new Bubble(7, this.position);
		} else if (score == 5000) {
			PacmanGame.scorePopups[8] = new Bubble(8, this.position);
		}
	}

	/**
	 * Move the walker to the specified direction
	 * @param direction New movement direction
	 */
	private void moveTo(Point direction) {
		this.steps++;
		
		// Reset animation step if direction changed
		if ((direction.x != this.direction.x) || (direction.y != this.direction.y)) {
			this.stepCount = 0;
		}
		
		// Set new direction
		this.direction.set(direction.x, direction.y);
		
		// Update animation step (cycle through 12 frames)
		this.stepCount %= 12;
		
		// Select appropriate sprite frame based on direction
		int spriteIndex = 0;
		// Sprite rows are grouped by direction: right at 0, left at 4, up at 8 and down at 12,
		// with four frames each.
		if (this.direction.x == 1) {                // Right
			spriteIndex = 0;
		} else if (this.direction.x == -1) {        // Left
			spriteIndex = 4;
		} else if (this.direction.y == 1) {         // Down
			spriteIndex = 12;
		} else if (this.direction.y == -1) {        // Up
			spriteIndex = 8;
		}
		
		// Further refine sprite based on animation step
		if (this.stepCount < 3) {                   // Fully closed mouth
			spriteIndex += 2;
		} else if (this.stepCount < 6) {            // Half open
			spriteIndex++;
		} else if (this.stepCount < 9) {            // Fully open
			spriteIndex += 0;
		} else if (this.stepCount < 12) {           // Half open (closing)
			spriteIndex += 3;
		}
		
		// Set the sprite
		this.sprite = PacmanGame.pacmanFrames[spriteIndex];
		
		// Use mouth-open sprites if power pellet is active
		if (PacmanGame.powerTimer > 0)
			this.sprite = PacmanGame.pacmanMouthFrames[spriteIndex];
		
		// Animate only while moving
		if (this.moving) this.stepCount += 2;
	}

	/**
	 * Calculate path between current position and target position
	 * @param pixelPos Target position
	 * @param direction Desired direction
	 * @param saved Keeps the position from before the move
	 */
	private void pathTo(Point pixelPos, Point direction, Point saved) {
		// This tries the step, then nudges up to 3 pixels sideways to slip around corners. If that
		// fails, it restores the position and retries with the current direction. The recursion
		// stops because the second call has a matching direction.
		this.moving = true;
		
		// Calculate target position
		pixelPos.x = this.position.x + (direction.x * this.step);
		pixelPos.y = this.position.y + (direction.y * this.step);
		
		// Store current position
		saved.set(this.position.x, this.position.y);
		
		// Try to move to target position
		setPosition(pixelPos.x, pixelPos.y);
		
		// If collision detected, try to find alternative path
		if (PacmanGame.maze.collidesWith(this.bounds, true)) {
			// Try adjusting position perpendicular to movement direction
			if (direction.x != 0) {
				// Try adjusting vertically
				for (int i = -3; i < 4; i++) {
					if (i != 0) {
						setPosition(pixelPos.x, (pixelPos.y + i));
						if (!PacmanGame.maze.collidesWith(this.bounds, true))
							return;
					}
				}
			} else {
				// Try adjusting horizontally
				for (int i = -3; i < 4; i++) {
					if (i != 0) {
						setPosition((pixelPos.x + i), pixelPos.y);
						if (!PacmanGame.maze.collidesWith(this.bounds, true))
							return;
					}
				}
			}
			
			// If no alternative path found, revert to original position
			this.moving = false;
			setPosition(saved.x, saved.y);
			
			// Try again with current direction if requested direction was different
			if ((direction.x != this.direction.x) || (direction.y != this.direction.y)) {
				// This overwrites the caller's direction, which is nextDirection, so moveTo later
				// sees the fallback direction.
				direction.set(this.direction.x, this.direction.y);
				pathTo(pixelPos, direction, saved);
			}
		}
	}

	/**
	 * Update the walker state, handle collisions, and process movement
	 */
	public final void update() {
		// Handle death animation
		if (this.deathFrames > 0) {
			// Death frames play forward, since the index rises as deathFrames counts down.
			this.sprite = PacmanGame.deathFrames.frames[(PacmanGame.deathFrames.frames.length - this.deathFrames)];
			this.deathFrames--;
			
			// Check if game over
			if (this.deathFrames == 0) {
				PacmanGame.lives--;
				// The level resets only while lives remain non-negative. After the last life, the
				// game stays in this state.
				if (PacmanGame.lives >= 0)
					PacmanGame.resetLevel();
			}
			return;
		}

		// Update power pellet timer
		if (PacmanGame.powerTimer != 0) PacmanGame.powerTimer--;
		
		// Check if the walker is eating the current bonus fruit
		if ((PacmanGame.fruit != null) && isAt(PacmanGame.fruit.position)) {
			int score = 0;
			
			if (PacmanGame.gameMode == PacmanGame.MODE_TIGER) {
				// Score for mode 1
				if (PacmanGame.fruit.kind == 1) score = 200;
				else if (PacmanGame.fruit.kind == 2) score = 400;
				else if (PacmanGame.fruit.kind == 3) score = 800;
				else if (PacmanGame.fruit.kind == 4) score = 200;
				else if (PacmanGame.fruit.kind == 5) score = 400;
				else if (PacmanGame.fruit.kind == 6) score = 800;
				else if (PacmanGame.fruit.kind == 7) score = 200;
			} else {
				// Score for other modes
				if (PacmanGame.fruit.kind == 1) score = 400;
				else if (PacmanGame.fruit.kind == 2) score = 800;
				else if (PacmanGame.fruit.kind == 3) score = 1000;
				else if (PacmanGame.fruit.kind == 4) score = 2000;
				else if (PacmanGame.fruit.kind == 5) score = 3000;
				else if (PacmanGame.fruit.kind == 6) score = 4000;
				else if (PacmanGame.fruit.kind == 7) score = 5000;
			}
			
			// Update counts and scores
			fruitsEaten++;
			addScore(score);
			PacmanGame.fruit = null;
			
			// Set delay for next fruit
			if (PacmanGame.gameMode == PacmanGame.MODE_TIGER)
				PacmanGame.fruitDelay = (3 * (1000 / GameCanvas2.baseSpeed));
			else
				PacmanGame.fruitDelay = (30 * (1000 / GameCanvas2.baseSpeed));
		}

		// Check collision with red ghost
		if (isAt(PacmanGame.redGhost.position) && (!PacmanGame.redGhost.retreating)) {
			if (PacmanGame.redGhost.frightened && (PacmanGame.gameMode == PacmanGame.MODE_WARS))
				ghostsEaten++;
				
			// An unfrightened ghost starts the death sequence and ends this update immediately, so
			// the remaining ghosts are not checked.
			if (!PacmanGame.redGhost.frightened) {
				// Got caught by ghost (if not frightened)
				this.deathFrames = PacmanGame.deathFrames.frames.length;
				return;
			} else {
				// Eat the frightened ghost
				PacmanGame.redGhost.retreating = true;
				PacmanGame.redGhost.frightened = false;
				addScore(this.ghostScore);
				this.ghostScore *= 2;  // Double points for next ghost
			}
		}
		
		// Check collision with green ghost
		if (isAt(PacmanGame.greenGhost.position) && (!PacmanGame.greenGhost.retreating)) {
			if (PacmanGame.greenGhost.frightened && (PacmanGame.gameMode == PacmanGame.MODE_WARS))
				ghostsEaten++;
				
			if (!PacmanGame.greenGhost.frightened) {
				this.deathFrames = PacmanGame.deathFrames.frames.length;
				return;
			} else {
				PacmanGame.greenGhost.retreating = true;
				PacmanGame.greenGhost.frightened = false;
				addScore(this.ghostScore);
				this.ghostScore *= 2;
			}
		}
		
		// Check collision with orange ghost
		if (isAt(PacmanGame.orangeGhost.position) && (!PacmanGame.orangeGhost.retreating)) {
			if (PacmanGame.orangeGhost.frightened && (PacmanGame.gameMode == PacmanGame.MODE_WARS))
				ghostsEaten++;
				
			if (!PacmanGame.orangeGhost.frightened) {
				this.deathFrames = PacmanGame.deathFrames.frames.length;
				return;
			} else {
				PacmanGame.orangeGhost.retreating = true;
				PacmanGame.orangeGhost.frightened = false;
				addScore(this.ghostScore);
				this.ghostScore *= 2;
			}
		}
		
		// Check collision with yellow ghost
		if (isAt(PacmanGame.yellowGhost.position) && (!PacmanGame.yellowGhost.retreating)) {
			if (PacmanGame.yellowGhost.frightened && (PacmanGame.gameMode == PacmanGame.MODE_WARS))
				ghostsEaten++;
				
			if (!PacmanGame.yellowGhost.frightened) {
				this.deathFrames = PacmanGame.deathFrames.frames.length;
				return;
			} else {
				PacmanGame.yellowGhost.retreating = true;
				PacmanGame.yellowGhost.frightened = false;
				addScore(this.ghostScore);
				this.ghostScore *= 2;
			}
		}

		// Update grid position based on pixel position
		this.cell.set((this.position.x + (PacmanGame.tileWidth / 2)) / PacmanGame.tileWidth,
				(this.position.y + (PacmanGame.tileHeight / 2)) / PacmanGame.tileHeight);

		// Handle cell-specific behaviors (dots, power pellets, etc.)
		if ((this.target.col != -1) && (this.target.row != -1) &&
				((this.cell.col != this.target.col) || (this.cell.row != this.target.row))) {
			if (PacmanGame.maze.cellAt(this.cell).kind == 1) {   // Portal
				// Jump back along the direction to the partner portal, then just past it
				do {
					this.cell.set(this.cell.col - this.direction.x, this.cell.row - this.direction.y);
				} while (PacmanGame.maze.cellAt(this.cell).kind != 1);
				
				this.cell.set(this.cell.col + this.direction.x, this.cell.row + this.direction.y);
				setPosition(((this.cell.col * PacmanGame.tileWidth) + ((PacmanGame.tileWidth / 2) * -this.direction.x)),
						((this.cell.row * PacmanGame.tileHeight) + ((PacmanGame.tileHeight / 2) * -this.direction.y)));
			}
			
			if (PacmanGame.maze.cellAt(this.cell).kind == 3) {   // Regular dot
				// Eat dot and update score
				addScore(15);
				Effect effect = PacmanGame.maze.cellAt(this.cell);
				effect.kind = 0;  // Clear the dot
				
				// Update map image with clear tile
				Graphics g = SpriteSheet.graphics;
				// The eaten tile is painted into the cached map image. The shared graphics target
				// is swapped and then restored.
				SpriteSheet.graphics = TileMap.mapImage.getGraphics();
				Draw.drawSprite(TileMap.tileImages[0][PacmanGame.mapTheme],
						this.cell.col * PacmanGame.tileWidth, this.cell.row * PacmanGame.tileHeight);
				SpriteSheet.graphics = g;
				
				PacmanGame.maze.pelletCount--;
			}
			
			if (PacmanGame.maze.cellAt(this.cell).kind == 4) {   // Power pellet
				// Eat power pellet
				addScore(100);
				Effect effect = PacmanGame.maze.cellAt(this.cell);
				effect.kind = 0;  // Clear the pellet
				
				// Update map image with clear tile
				Graphics g = SpriteSheet.graphics;
				SpriteSheet.graphics = TileMap.mapImage.getGraphics();
				Draw.drawSprite(TileMap.tileImages[0][PacmanGame.mapTheme],
						this.cell.col * PacmanGame.tileWidth, this.cell.row * PacmanGame.tileHeight);
				SpriteSheet.graphics = g;
				
				PacmanGame.maze.pelletCount--;
				
				// Activate power pellet effect
				PacmanGame.powerTimer = (1000 / GameCanvas2.baseSpeed) * (20 - PacmanGame.levelState[0]);
				this.overlayTimer = PacmanGame.changeFrames.frames.length;
				
				if (PacmanGame.powerTimer <= 0)
					PacmanGame.powerTimer = 1;
				
				this.ghostScore = 200;  // Reset ghost value
				
				// Make all non-eaten ghosts frightened
				if (!PacmanGame.redGhost.retreating)
					PacmanGame.redGhost.frightened = true;
				if (!PacmanGame.greenGhost.retreating)
					PacmanGame.greenGhost.frightened = true;
				if (!PacmanGame.orangeGhost.retreating)
					PacmanGame.orangeGhost.frightened = true;
				if (!PacmanGame.yellowGhost.retreating)
					PacmanGame.yellowGhost.frightened = true;
			}
		}

		// Plan the next direction
		this.nextDirection.set(this.direction.x, this.direction.y);  // Default to current direction
		
		// Get adjacent cells
		Effect left = PacmanGame.maze.cellAt(this.cell.col - 1, this.cell.row + 0);
		Effect right = PacmanGame.maze.cellAt(this.cell.col + 1, this.cell.row + 0);
		Effect top = PacmanGame.maze.cellAt(this.cell.col + 0, this.cell.row - 1);
		Effect bottom = PacmanGame.maze.cellAt(this.cell.col + 0, this.cell.row + 1);

		// Check if adjacent cells are open (walkable)
		int leftFree = ((left.index == 1)) ? 1 : 0;
		int rightFree = ((right.index == 1)) ? 1 : 0;
		int topFree = ((top.index == 1)) ? 1 : 0;
		int bottomFree = ((bottom.index == 1)) ? 1 : 0;

		// Block paths that aren't free
		if (left.kind == 2)
			leftFree = 0;
		if (right.kind == 2)
			rightFree = 0;
		if (top.kind == 2)
			topFree = 0;
		if (bottom.kind == 2)
			bottomFree = 0;

		// Save current position
		this.target.set(this.cell.col, this.cell.row);
		
		// Determine next direction based on key presses and map layout
		if (((GameCanvas2.isDirectionHeld(0) == 1) || (GameCanvas2.heldDirection() == 0)) && (leftFree != 0)) {
			// Try to move left
			if (this.direction.x != -1)
				this.nextDirection.set(-1, 0);
		} else if (((GameCanvas2.isDirectionHeld(1) == 1) || (GameCanvas2.heldDirection() == 1)) && (rightFree != 0)) {
			// Try to move right
			if (this.direction.x != 1)
				this.nextDirection.set(1, 0);
		} else if (((GameCanvas2.isDirectionHeld(2) == 1) || (GameCanvas2.heldDirection() == 2)) && (topFree != 0)) {
			// Try to move up
			if (this.direction.y != -1)
				this.nextDirection.set(0, -1);
		} else if (((GameCanvas2.isDirectionHeld(3) == 1) || (GameCanvas2.heldDirection() == 3)) && (bottomFree != 0)) {
			// Try to move down
			if (this.direction.y != 1)
				this.nextDirection.set(0, 1);
		}

		// Calculate path to next position
		pathTo(this.pixelPos, this.nextDirection, this.savedPosition);
		
		// Apply movement
		moveTo(this.nextDirection);
		
		// Update power pellet visual effect
		if (this.overlayTimer > 0) {
			// The walker sprite is hidden while the remaining overlay count keeps 6 - overlayTimer
			// below 4.
			if (6 - this.overlayTimer < 4) {
				// Hide sprite temporarily during effect
				this.sprite = null;
			}
			this.overlay = PacmanGame.changeFrames.frames[(PacmanGame.changeFrames.frames.length - this.overlayTimer)];
			this.overlayTimer--;
			if (this.overlayTimer == 0)
				this.overlay = null;
		}
	}

	/**
	 * Set walker position and update collision bounds
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 */
	public final void setPosition(int x, int y) {
		this.position.set(x, y);
		// Bounds span one tile from the position, which acts as the top-left corner.
		this.bounds.set(this.position.x, this.position.y,
				(this.position.x + PacmanGame.tileWidth), (this.position.y + PacmanGame.tileHeight));
	}
}
