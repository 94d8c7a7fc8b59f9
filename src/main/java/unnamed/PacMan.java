/*
 * Moves one maze actor, chosen by colorIndex, towards or away from PacmanGame.pacman or back to a
 * start point. Each update sets a speed for the current mode. A new direction is chosen when the
 * actor has moved at least a tile from its last decision tile, was blocked, or has no heading. To
 * choose, it rounds its position to a tile, counts open neighbours and tries directions in random
 * order. findFreePath then applies the move against the maze with a small sideways nudge, and
 * selectSprite picks a frame from PacmanGame.ghostFrames. It reads shared state from PacmanGame
 * (maze, pacman, powerTimer, tile size) and from the TileMap start points, so these must be set
 * before update runs.
 */
package unnamed;

import java.util.Random;

public final class PacMan {

    /**
     * Drops references to its objects; afterwards update and draw cannot be used, since they
     * dereference them.
     */
    public final void release() {
        bounds = null;
        position = null;
        direction = null;
        sprite = null;
        targetTile = null;
    }

    /**
     * x and y are a screen offset added to the pixel position; nothing is drawn while paused.
     */
    public final void draw(int x, int y) {
        if (paused) {
            return;
        }
        Draw.drawSprite(sprite, x + position.x, y + position.y);
    }

    public final void update() {
        // frightened is cleared only here, once the shared power timer has run out.
        if (PacmanGame.powerTimer == 0) {
            frightened = false;
        }
        // While frozen the sprite is still chosen, so flashing continues, but no move is made.
        if (freezeTicks > 0) {
            freezeTicks--;
            selectSprite();
            return;
        }
        if (paused) {
            return;
        }
        // Speeds in pixels per tick: 2 while frightened, 4 while retreating, 3 otherwise.
        if (frightened) {
            speed = 2;
        } else if (retreating) {
            speed = 4;
            // retreatTimer cycles from 0 to 15 and then wraps.
            if (retreatTimer == 15) {
                retreatTimer = 0;
            } else {
                retreatTimer++;
            }
        } else {
            speed = 3;
        }
        // By default the actor keeps its heading; the decision block below replaces nextDir.
        nextDir.set(direction.x * 1, direction.y * 1);
        boolean needPick = false;
        // offset is the pixel gap to the last decision tile; e.g. with 8-pixel tiles and
        // targetTile (3,2), position (20,16) gives (4,0), which is under a tile, so no new choice
        // is forced.
        offset.set(targetTile.col * PacmanGame.tileWidth, targetTile.row * PacmanGame.tileHeight);
        offset.x -= position.x;
        offset.y -= position.y;
        // targetTile (-1,-1) means that no decision has been made yet.
        if ((targetTile.col != -1 || targetTile.row != -1)
                && (Math.abs(offset.x) >= PacmanGame.tileWidth || Math.abs(offset.y) >= PacmanGame.tileHeight)) {
            needPick = true;
        }
        if (needPick || !animating || (nextDir.x == 0 && nextDir.y == 0)) {
            // The position is rounded to the nearest tile, e.g. x 13 with 8-pixel tiles gives
            // (13+4)/8 = 2.
            tile.set((position.x + PacmanGame.tileWidth / 2) / PacmanGame.tileWidth, (position.y + PacmanGame.tileHeight / 2) / PacmanGame.tileHeight);
            if (targetTile.col != -1 || targetTile.row != -1) {
                if (tile.col != targetTile.col || tile.row != targetTile.row) {
                    Effect center = PacmanGame.maze.cellAt(tile);
                    // If the rounded tile is a portal (kind 1), step back along the heading to
                    // the partner portal of the pair, then snap to the tile past it; this relies
                    // on the partner lying behind.
                    if (center.kind == 1) {
                        do {
                            tile.set(tile.col - direction.x, tile.row - direction.y);
                        } while (PacmanGame.maze.cellAt(tile).kind != 1);
                        tile.set(tile.col + direction.x, tile.row + direction.y);
                        setPosition(tile.col * PacmanGame.tileWidth, tile.row * PacmanGame.tileHeight);
                    }
                }
            }
            // Neighbour cells with index 1 count as open.
            Effect left = PacmanGame.maze.cellAt(tile.col + 1 * -1, tile.row + 0);
            Effect right = PacmanGame.maze.cellAt(tile.col + 1 * 1, tile.row + 0);
            Effect up = PacmanGame.maze.cellAt(tile.col + 0, tile.row + 1 * -1);
            Effect down = PacmanGame.maze.cellAt(tile.col + 0, tile.row + 1 * 1);
            boolean hasLeft = left.index == 1;
            boolean hasRight = right.index == 1;
            boolean hasUp = up.index == 1;
            boolean hasDown = down.index == 1;
            // Cell at the previous decision tile; a neighbour that is the same object as this cell
            // is avoided unless there are fewer than two exits.
            Effect ghosthome = PacmanGame.maze.cellOrBorderAt(targetTile);
            if (!retreating) {
                // Kind 2 cells are closed to the actor unless it is retreating.
                if (left.kind == 2) {
                    hasLeft = false;
                }
                if (right.kind == 2) {
                    hasRight = false;
                }
                if (up.kind == 2) {
                    hasUp = false;
                }
                if (down.kind == 2) {
                    hasDown = false;
                }
            }
            int exits = 0;
            if (hasLeft) {
                exits++;
            }
            if (hasRight) {
                exits++;
            }
            if (hasUp) {
                exits++;
            }
            if (hasDown) {
                exits++;
            }
            // nextDir is cleared, so the search loops run until a direction is set or every option
            // has been tried.
            nextDir.set(0, 0);
            boolean tryLeft = true;
            boolean tryRight = true;
            boolean tryUp = true;
            boolean tryDown = true;
            // When frightened, offset points away from pacman so the preference is to flee; within
            // about a tile vertically only the horizontal component is kept, otherwise only the
            // vertical one.
            if (frightened) {
                offset.x = position.x - PacmanGame.pacman.position.x;
                offset.y = position.y - PacmanGame.pacman.position.y;
                if (offset.y <= PacmanGame.tileWidth && offset.y >= -PacmanGame.tileHeight) {
                    offset.y = 0;
                } else {
                    offset.x = 0;
                }
            } else if (retreating) {
                // colorIndex 0 and 3 head for redStart, the others for greenStart.
                if (colorIndex == 0 || colorIndex == 3) {
                    offset.x = TileMap.redStart.x - position.x;
                    offset.y = TileMap.redStart.y - position.y;
                } else {
                    offset.x = TileMap.greenStart.x - position.x;
                    offset.y = TileMap.greenStart.y - position.y;
                }
                // If the horizontal way towards home is closed and the wanted vertical way is
                // closed too, the sign of offset.x is flipped so that the other side may be
                // chosen.
                if (offset.x < 0 && (!hasLeft || left == ghosthome)) {
                    if ((offset.y < 0 && (!hasUp || up == ghosthome)) || (offset.y > 0 && (!hasDown || down == ghosthome))) {
                        offset.x = 1;
                    }
                } else if (offset.x > 0 && (!hasRight || right == ghosthome)) {
                    if ((offset.y < 0 && (!hasUp || up == ghosthome)) || (offset.y > 0 && (!hasDown || down == ghosthome))) {
                        offset.x = -1;
                    }
                }
                // offset.x between -1 and 1 means it is 0; with a usable vertical move towards
                // home, left and right are not tried.
                if (((offset.y < 0 && hasUp && (up != ghosthome || exits < 2)) || (offset.y > 0 && hasDown && (down != ghosthome || exits < 2))) && offset.x > -1 && offset.x < 1) {
                    tryLeft = false;
                    tryRight = false;
                }
            } else {
                // Chasing: when pacman is more than a tile above or below, offset.x becomes 0, so
                // both left and right pass the side test; within one pixel vertically, up and down
                // are skipped.
                offset.x = PacmanGame.pacman.position.x - position.x;
                offset.y = PacmanGame.pacman.position.y - position.y;
                if (offset.y > PacmanGame.tileWidth || offset.y < -PacmanGame.tileHeight) {
                    offset.x = 0;
                }
                if (offset.y <= 1 && offset.y >= -1) {
                    tryUp = false;
                    tryDown = false;
                }
            }
            // try the directions in random order, only those leading towards the target
            while (nextDir.x == 0 && nextDir.y == 0 && (tryLeft || tryRight || tryUp || tryDown)) {
                // A direction must be open, usable and on the side that offset points to, where 0
                // allows both sides; the loop ends once a direction is set or all four try flags
                // are cleared.
                switch (Math.abs(random.nextInt()) % 4) {
                    case 0:
                        if (tryLeft && hasLeft && (left != ghosthome || exits < 2) && offset.x <= 0) {
                            nextDir.set(-1, 0);
                        }
                        tryLeft = false;
                        break;
                    case 1:
                        if (tryRight && hasRight && (right != ghosthome || exits < 2) && offset.x >= 0) {
                            nextDir.set(1, 0);
                        }
                        tryRight = false;
                        break;
                    case 2:
                        if (tryUp && hasUp && (up != ghosthome || exits < 2) && offset.y <= 0) {
                            nextDir.set(0, -1);
                        }
                        tryUp = false;
                        break;
                    case 3:
                        if (tryDown && hasDown && (down != ghosthome || exits < 2) && offset.y >= 0) {
                            nextDir.set(0, 1);
                        }
                        tryDown = false;
                        break;
                    default:
                        break;
                }
            }
            // nothing towards the target: take any free direction
            if (nextDir.x == 0 && nextDir.y == 0) {
                boolean checkLeft = true;
                boolean checkRight = true;
                boolean checkUp = true;
                boolean checkDown = true;
                while (nextDir.x == 0 && nextDir.y == 0 && (checkLeft || checkRight || checkUp || checkDown)) {
                    switch (Math.abs(random.nextInt()) % 4) {
                        case 0:
                            if (hasLeft && (left != ghosthome || exits < 2)) {
                                nextDir.set(-1, 0);
                            }
                            checkLeft = false;
                            break;
                        case 1:
                            if (hasRight && (right != ghosthome || exits < 2)) {
                                nextDir.set(1, 0);
                            }
                            checkRight = false;
                            break;
                        case 2:
                            if (hasUp && (up != ghosthome || exits < 2)) {
                                nextDir.set(0, -1);
                            }
                            checkUp = false;
                            break;
                        case 3:
                            if (hasDown && (down != ghosthome || exits < 2)) {
                                nextDir.set(0, 1);
                            }
                            checkDown = false;
                            break;
                        default:
                            break;
                    }
                }
            }
            // This tile becomes the decision tile that the next needPick check and ghosthome use.
            targetTile.set(tile.col, tile.row);
            if (retreating) {
                if (colorIndex == 0 || colorIndex == 3) {
                    // Home is reached when the tile equals the start pixel position rounded to a
                    // tile; retreat then ends with an upward exit.
                    if (targetTile.col == (TileMap.redStart.x + PacmanGame.tileWidth / 2) / PacmanGame.tileWidth && targetTile.row == (TileMap.redStart.y + PacmanGame.tileHeight / 2) / PacmanGame.tileHeight) {
                        retreating = false;
                        nextDir.set(0, -1);
                    }
                } else if (targetTile.col == (TileMap.greenStart.x + PacmanGame.tileWidth / 2) / PacmanGame.tileWidth && targetTile.row == (TileMap.greenStart.y + PacmanGame.tileHeight / 2) / PacmanGame.tileHeight) {
                    retreating = false;
                    nextDir.set(0, -1);
                }
            }
        }
        // The move uses nextDir; if findFreePath has to fall back, it rewrites nextDir to the
        // current heading, so setDirection keeps that heading.
        findFreePath(projectedPos, nextDir, savedPosition);
        setDirection(nextDir);
        selectSprite();
    }

    /**
     * Chooses the sprite from mode and heading; frameCounter is kept in 0..5 and advances only
     * while the last move succeeded.
     */
    private void selectSprite() {

        frameCounter %= 6;
        // Because of precedence this reads frightened ? 16 : colorIndex*4, so frightened frames
        // start at 16 regardless of colorIndex.
        int spriteIndex = frightened ? 16 : 0 + colorIndex * 4;
        // In the last 90 ticks of powerTimer the base drops to 0 for 3 of every 6 ticks, e.g.
        // powerTimer 86 gives 86 % 6 = 2 and base 0.
        if (PacmanGame.powerTimer > 0) {
            if (PacmanGame.powerTimer < 90 && PacmanGame.powerTimer % 6 < 3) {
                spriteIndex = 0;
            }
        }
        if (retreating) {
            // Retreating frames occupy 20..23, indexed by heading: down, up, right, left.
            spriteIndex = 20;
            if (direction.x > 0) {
                spriteIndex += 2;
            } else if (direction.x < 0) {
                spriteIndex += 3;
            } else if (direction.y > 0) {
                spriteIndex += 0;
            } else if (direction.y < 0) {
                spriteIndex += 1;
            }
        } else if (direction.x > 0) {
            spriteIndex += 3;
        } else if (direction.x < 0) {
            spriteIndex += 2;
        } else if (direction.y > 0) {
            spriteIndex += 0;
        } else if (direction.y < 0) {
            spriteIndex += 1;
        }
        sprite = PacmanGame.ghostFrames[spriteIndex];
        if (animating) {
            frameCounter++;
            frameIndex++;
        }
    }

    /**
     * Counts each call in moveCount and restarts frameCounter when the heading changes.
     */
    private void setDirection(Point target) {
        moveCount++;
        if (target.x != direction.x || target.y != direction.y) {
            frameCounter = 0;
        }
        direction.set(target.x, target.y);
    }

    /**
     * Keeps bounds as the one-tile box at the new position, which the collision checks use.
     */
    public final void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
        bounds.set(position.x, position.y, position.x + PacmanGame.tileWidth, position.y + PacmanGame.tileHeight);
    }

    /**
     * Tries position + dir * speed, e.g. speed 3 heading right from x 40 tries x 43; if bounds
     * collide, it tries sideways shifts of -3..3 pixels, skipping 0, to slip past corners.
     */
    private void findFreePath(Point offset, Point dir, Point savedPosition) {

        animating = true;
        offset.x = position.x + dir.x * speed;
        offset.y = position.y + dir.y * speed;
        savedPosition.set(position.x, position.y);
        setPosition(offset.x, offset.y);
        if (!PacmanGame.maze.collidesWith(bounds, false)) {
            return;
        }
        if (dir.x != 0) {
            for (int i = -3; i < 4; i++) {
                if (i != 0) {
                    setPosition(offset.x, offset.y + i);
                    if (!PacmanGame.maze.collidesWith(bounds, false)) {
                        return;
                    }
                }
            }
        } else {
            for (int i = -3; i < 4; i++) {
                if (i != 0) {
                    setPosition(offset.x + i, offset.y);
                    if (!PacmanGame.maze.collidesWith(bounds, false)) {
                        return;
                    }
                }
            }
        }
        // All attempts failed: the actor is marked not animating so the next update re-decides,
        // the position is restored, and a new dir is retried once with the current heading; the
        // retry cannot recurse again, because dir then equals direction.
        animating = false;
        setPosition(savedPosition.x, savedPosition.y);
        if (dir.x != direction.x || dir.y != direction.y) {
            dir.set(direction.x, direction.y);
            findFreePath(offset, dir, savedPosition);
        }
    }

    public Random random = new Random();
    /**
     * Ticks left with no movement; counted down in update.
     */
    public int freezeTicks;
    /**
     * Selects the sprite group and which start point a retreat heads for.
     */
    public int colorIndex;
    public boolean frightened;
    public int retreatTimer;
    public boolean retreating;
    public int frameCounter;
    public int speed;
    public Rect bounds;
    public boolean animating;
    public Point position;
    public Point direction;
    public boolean paused;
    public Frame sprite;
    /**
     * Tile where the last direction was chosen.
     */
    public GridPos targetTile;
    /**
     * Working vector: first the gap to the decision tile, then the gap to the goal, reused within
     * update.
     */
    public Point offset;
    public int frameIndex = 0;
    public Point savedPosition;
    public Point projectedPos;
    public Point nextDir = new Point();
    public GridPos tile;
    public int moveCount;

    /**
     * Starts at pixel (80,80) heading up with no decision tile yet; random is seeded from the
     * clock.
     */
    public PacMan() {
        tile = new GridPos(0, 0);
        moveCount = 0;
        projectedPos = new Point();
        savedPosition = new Point();
        offset = new Point();
        bounds = new Rect(0, 0, 0, 0);
        position = new Point(80, 80);
        direction = new Point(0, -1);
        paused = false;
        sprite = null;
        frameCounter = 0;
        targetTile = new GridPos(-1, -1);
        animating = true;
        frightened = false;
        retreating = false;
        retreatTimer = 0;
        random.setSeed(System.currentTimeMillis());
    }
}
