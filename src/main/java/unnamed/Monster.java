package unnamed;

public final class Monster {
	private GameBoard board;		// Game board data
	private GameState game;			// Current game state
	public Ball target;

	public int posX;
	public int posY;
	public int size = 11;
	private int velX = 0;
	private int velY = 1;
	public int halfSize = 11;
	public boolean active = false;
	private Animation[] bodies = new Animation[3];
	public long lastMoveTime;
	public int state;

	/**
	 * Monster constructor
	 */
	public Monster(GameBoard board, GameState game) {
		this.board = board;								// Set game board reference
		this.game = game;								// Set game state reference
		for (int i = 0 ; i < 3 ; i ++) {				// Loop through animation frames
			this.bodies[i] = new Animation();			// Create new animation sequence
			this.bodies[i].frames = ArkanoidGame.monsterSprites[i].frames;	// Reference monster sprites
		}
	}

	/**
	 * Check if a specific pixel position is occupied by a brick
	 * @param posX The X pixel coordinate
	 * @param posY The Y pixel coordinate
	 * @return True if the position is not empty
	 */
	private boolean isBlocked(int posX, int posY) {
		int col = (posX - this.board.leftMargin) / (this.board.cellWidth + GameBoard.spacingX);	// Convert X pixel to column
		int row = (posY - this.board.topMargin) / (this.board.cellHeight + GameBoard.spacingY);	// Convert Y pixel to row

		// Check if the position is within bounds and occupied by a brick
		if (((col < 0) || (col > 10)) || ((row < 0) || (row > 20)) || (this.board.cells[row][col].kind <= 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Release all references and cleanup resources
	 */
	public final void release() {
		// Release references
		this.board = null;
		this.game = null;
		this.target = null;

		// Release monster animation frames
		for (int i = 0 ; i < 3 ; i++) {
			if (this.bodies[i] != null)
				this.bodies[i].frames = null;	// Release frames
			this.bodies[i] = null;				// Release animation
		}
	}

	/**
	 * Deactivate monster and finish animation
	 */
	public final void finish() {
		this.active = false;						// Mark monster as inactive
		// State is taken modulo 3 because state 3 (a captured ball) reuses the animation of state
		// 0.
		this.bodies[this.state % 3].finished = true;// Mark current animation as finished
		// Only a monster in state 3 carries a ball, so only then is the ball dropped at the
		// monster's position and counted as a hit.
		if (this.state == 3) {						// If monster state is capture
			if (this.target != null) {				// If there is a ball captured
				this.target.hasStarted = true;		// Mark ball as started (released)
				this.target.setPosition(this.posX, this.posY);	// Set ball position to monster position
				this.game.ballsLeft++;				// A freed ball is in play again
			}
		}
		this.target = null;							// Clear target reference
	}

	/**
	 * Draw the monster on screen if active
	 */
	public final void draw() {
		if (this.active) {							// Only draw active monsters
			// Draw the appropriate animation based on current state
			this.bodies[this.state % 3].draw(this.posX - (this.halfSize >> 1), this.posY - (this.size >> 1));
		}
	}

	/**
	 * Attempt to spawn a new monster based on random chance
	 */
	public final void spawn() {
		// Check for random chance to spawn monster
		if (ArkanoidGame.randomRange(0, 2000) == 0) {
			this.game.bonus.state = 0;					// Cancel the falling capsule

			// State comes from randomRange(0, 2), so state 3 is never set here. It has to be
			// assigned elsewhere when a ball is captured.
			this.state = ArkanoidGame.randomRange(0, 2);	// Set random monster state
			this.target = null;								// Clear target
			this.active = true;								// Mark monster as active

			this.posX = GameCanvas.screenWidth >> 1;		// Place monster at horizontal center
			// The monster starts one size above the top edge, so it slides into view while velY is
			// 1.
			this.posY = -size;								// Start above screen

			this.velY = 1;									// Set initial downward velocity
			this.velX = 0;									// Set initial horizontal velocity

			// This indexes bodies by state directly. That is valid because state is at most 2 at
			// this point.
			this.bodies[this.state].restart();				// Reset animation for current state

			this.lastMoveTime = System.currentTimeMillis();	// Record spawn time for movement pattern
		}
	}

	/**
	 * Update monster position and handle collisions
	 */
	public final void move() {
		// Check if it's time to change movement direction
		boolean reset = (System.currentTimeMillis()-this.lastMoveTime) > ArkanoidGame.randomRange(3000, 4000);

		if (reset) {
			this.lastMoveTime = System.currentTimeMillis();		// Record time of direction change
			// When stopped, 1 - (r << 1) gives +1 for r = 0 or -1 for r = 1. When already moving,
			// the direction is simply flipped.
			this.velX = (this.velX == 0)
					? (1 - (ArkanoidGame.randomRange(0, 2) << 1))	// Choose left or right
					: (-this.velX);									// Reverse current direction
			// Subtracting 1 maps the random value onto -1, 0 or +1 vertical speed.
			this.velY = ArkanoidGame.randomRange(0, 2) - 1;			// Choose up or down
		}

		// Calculate next position based on current velocity
		int nextX = this.posX + this.velX;
		int nextY = this.posY + this.velY;

		// Check horizontal boundaries and bricks
		if (this.posX - this.halfSize < this.board.leftMargin) {			// Left boundary
			this.velX = 1;												// Bounce right
		} else if (posX + this.halfSize > this.board.leftMargin + this.board.boardWidth) {	// Right boundary
			this.velX = -1;												// Bounce left
		} else if (this.velX > 0 && (this.isBlocked(nextX + this.halfSize, nextY)	// Right side collision
				|| this.isBlocked(nextX + this.halfSize, nextY + this.size)
				|| this.isBlocked(nextX + this.halfSize, nextY - this.size))) {
			this.velX = -this.velX;										// Reverse horizontal direction
		} else if (this.velX < 0 && (this.isBlocked(nextX - this.halfSize, nextY)	// Left side collision
				|| this.isBlocked(nextX - this.halfSize, nextY + this.size)
				|| this.isBlocked(nextX - this.halfSize, nextY - this.size))) {
			this.velX = -this.velX;										// Reverse horizontal direction
		}
		this.posX += this.velX;											// Update position based on final velocity

		// Check vertical boundaries
		if (this.posY - (this.size >> 1) < this.board.topMargin) {		// Top boundary
			this.velY = 1;												// Bounce down
		}
		else if (this.posY + (this.size >> 1) > GameCanvas.screenHeight - 30) {	// Bottom boundary
			this.velY = -1;												// Bounce up
		}
		else if (this.velY > 0 && (this.isBlocked(this.posX, nextY + this.size)	// Bottom collision
				|| this.isBlocked(this.posX + this.halfSize, nextY + this.size)
				|| this.isBlocked(this.posX - this.halfSize, nextY + this.size))) {
			this.velY = -this.velY;										// Reverse vertical direction
		} else if (velY < 0 && (this.isBlocked(this.posX, nextY - this.size)	// Top collision
				|| this.isBlocked(this.posX + this.halfSize, nextY - this.size)
				|| this.isBlocked(this.posX - this.halfSize, nextY - this.size))) {
			this.velY = -this.velY;										// Reverse vertical direction
		}
		this.posY += this.velY;											// Update position based on final velocity

		// Handle state-specific behavior
		switch (this.state) {
			case 1: {									// Spawn state
				if ((!this.game.bomb.active)			// If no bomb is active
						&& (ArkanoidGame.randomRange(0, 100) == 0)) {	// And random chance for 1%
					this.game.bomb.setPosition(this.posX, this.posY);	// Place bomb at monster position
					this.game.bomb.setActive(true);					// Activate the bomb
				}
				break;
			}
			case 3: {									// Capture state, ball attached
				// In state 3, target is dereferenced without a null check, so a ball must be
				// attached before state becomes 3.
				this.target.setPosition(this.posX, this.posY);	// Move ball to monster position
				break;
			}
		}
	}
}
