/*
 * Models one moving object of the asteroids game: its centre position, velocity, animation frame
 * and image name. The constructor derives kind, size and hit points from its arguments and can
 * pick a random position or velocity. update moves the object, bounces or wraps it inside the
 * playfield above the panel, advances its frame and, for kinds 5 and 6, rewrites imageName.
 * update's wrap margins use drawWidth and drawHeight, which only draw sets, so draw must have run
 * for the current size.
 */
package unnamed;

public final class Sprite {

    public int screenX;      //坐标
    public int screenY;      //坐标
    public int velocityX;    //速度
    public int velocityY;    //速度
    private int speedFactor; //速度倍率
    public int age;
    private char frameTick;  //动画帧逻辑参数
    public int frame;        //动画序号
    private int frameDelay;  //动画帧频率
    /**
     * Only ever set to 0 by the shown code.
     */
    public int fireTimer;
    public int size;         //1为350, 2为250, 其余为200
    /**
     * Set to 0, 2–6 or the number read from imageName; kind 0 neither wraps nor animates, and kind
     * 6 does not move.
     */
    public int kind;
    public int hitPoints;
    public String imageName;
    public int drawWidth  = 0; //当前动画设计宽度
    public int drawHeight = 0; //当前动画设计高度

    public Sprite(int posX, int posY, int velX, int velY, int speed, int size, int type, String imageName, int frameDelay) {
        fireTimer = 0;
        age = 5;
        frameTick = 0;
        // The size parameter shadows the field, so pathType below sums the raw size and type
        // arguments, not the mapped size.
        this.size = size == 1 ? 350 : (size == 2 ? 250 : 200);
        int pathType = size + type;
        hitPoints = 1;
        this.imageName = imageName;
        if (pathType == 100) {
            kind = 0;
        } else if (pathType == 200) {
            kind = 6;
        } else if (pathType == 300) {
            // Reads the number after the first three characters of imageName; for example, index 2
            // gives kind 2 and size 250.
            int index = Integer.parseInt(imageName.substring(3, imageName.length()));
            kind = index;
            // Index 3 becomes kind 4 with size 430 and 4 hit points; kind 4 has its velocity halved
            // and wraps with its full drawn size in update.
            if (index == 3) {
                hitPoints = 4;
                fireTimer = 0;
                kind = 4;
                this.size = 430;
            } else {
                this.size = index == 2 ? 250 : 200;
            }
        } else {
            // Other sums build the name "a" + size + type + "0"; for example, size 1 and type 2
            // give "a120" and pathType 3, which is a multiple of 3, so the kind is 3.
            this.imageName = new StringBuffer().append("a").append(size).append(type).append("0").toString();
            kind = pathType % 3 == 0 ? 3 : 5;
        }
        // posX -100 means random placement, with y drawn from -panelY to screenHeight - 2*panelY -
        // 1. At most one of the branches below applies, moving a point in the two middle sixths of
        // the height to a top or bottom edge, or else the same for the width.
        if (posX == -100) {
            screenX = Math.abs(AsteroidsGame.random.nextInt()) % GameCanvas.screenWidth;
            screenY = Math.abs(AsteroidsGame.random.nextInt()) % (GameCanvas.screenHeight - AsteroidsGame.panelY) - AsteroidsGame.panelY;
            if (screenY > GameCanvas.screenHeight / 3 && screenY < (GameCanvas.screenHeight >> 1)) {
                screenY = 10;
            } else if (screenY > (GameCanvas.screenHeight >> 1) && screenY < (GameCanvas.screenHeight * 2) / 3) {
                screenY = GameCanvas.screenHeight - 10;
            } else if (screenX > GameCanvas.screenWidth / 3 && screenX < (GameCanvas.screenWidth >> 1)) {
                screenX = 10;
            } else if (screenX > (GameCanvas.screenWidth >> 1) && screenX < (GameCanvas.screenWidth * 2) / 3) {
                screenX = GameCanvas.screenWidth - 10;
            }
        } else {
            screenX = posX;
            screenY = posY;
        }
        if (velX == -100) {
            // nextInt() % 8 lies in -7..7, and the division truncates toward zero; for example,
            // 5*10 + 10 = 60 gives 3. A zero result becomes 2 for x and 3 for y, so a randomly
            // launched object always moves.
            velocityX = ((AsteroidsGame.random.nextInt() % 8) * 10 + AsteroidsGame.level) / 20;
            velocityY = ((AsteroidsGame.random.nextInt() % 8) * 10 + AsteroidsGame.level) / 20;
            speedFactor = 1;
            if (velocityX == 0) {
                velocityX += 2;
            }
            if (velocityY == 0) {
                velocityY += 3;
            }
        } else {
            if (kind == 4) {
                // An arithmetic shift rounds toward negative infinity, so -3 becomes -2.
                velocityX = velX >> 1;
                velocityY = velY >> 1;
            } else {
                velocityX = velX;
                velocityY = velY;
            }
            speedFactor = speed;
        }
        // The start frame is 0–3; a negative frameDelay is replaced by a random delay of 0–4.
        frame = Math.abs(AsteroidsGame.random.nextInt() % 4);
        this.frameDelay = frameDelay < 0 ? Math.abs(AsteroidsGame.random.nextInt() % 5) : frameDelay;
    }

    public Sprite() {
        fireTimer = 0;
        age = 5;
        frameTick = 0;
        hitPoints = 1;
        screenX     = Math.abs(AsteroidsGame.random.nextInt()) % GameCanvas.screenWidth;
        screenY     = Math.abs(AsteroidsGame.random.nextInt()) % GameCanvas.screenHeight;
        // The factor here is -6..8, and no zero check follows, so a random velocity can come out 0
        // when level is below 20.
        velocityX   = (((AsteroidsGame.random.nextInt() % 8) + 1) * 10 + AsteroidsGame.level) / 20;
        velocityY   = (((AsteroidsGame.random.nextInt() % 8) + 1) * 10 + AsteroidsGame.level) / 20;
        speedFactor = 1;
        frame       = Math.abs(AsteroidsGame.random.nextInt() % 11);
        frameDelay  = Math.abs(AsteroidsGame.random.nextInt() % 5);
    }

    public final void setVelocity(int[] target) {
        // If target[0] and target[1] share a sign (or either is zero), the sprite takes target[3]
        // and target[4]; otherwise it takes their negation. Each component gets a jitter of -1, 0
        // or 1.
        if (target[0] * target[1] >= 0) {
            velocityX = target[3] + AsteroidsGame.random.nextInt() % 2;
            velocityY = target[4] + AsteroidsGame.random.nextInt() % 2;
        } else {
            velocityX = (0 - target[3]) + AsteroidsGame.random.nextInt() % 2;
            velocityY = (0 - target[4]) + AsteroidsGame.random.nextInt() % 2;
        }
        if (kind >= 2) {
            // n is 0, 1 or 2, so the flips below are skipped only when n is 0.
            int n = AsteroidsGame.random.nextInt() % 2 + 1;
            if (n >= 1) {
                // For kinds 2 and up, x is negated when the ship is left of the sprite and x is
                // negative, and y is negated when the ship is above the sprite and y is positive.
                if (AsteroidsGame.ship.posX - screenX < 0 && velocityX < 0) {
                    velocityX = 0 - velocityX;
                }
                if (AsteroidsGame.ship.posY - screenY < 0 && velocityY > 0) {
                    velocityY = 0 - velocityY;
                }
            }
        }
        if (kind == 4) {
            velocityX >>= 1;
            velocityY >>= 1;
        }
    }

    public final void releaseImage() {
        imageName = null;
    }

    public final boolean draw(Frame image, int viewWidth, int viewHeight) {
        // Stored even when image is null, since update's wrap margins read these values.
        drawWidth = viewWidth;
        drawHeight = viewHeight;
        if (image != null) {
            int secondaryX = 1000;
            int secondaryY = 1000;
            int drawX = screenX - (viewWidth >> 1);
            int drawY = screenY - (viewHeight >> 1);
            // Returns false only when the frame lies wholly outside the playfield, which is the
            // screen minus panelY rows at the bottom.
            if (drawX >= GameCanvas.screenWidth || drawX + viewWidth <= 0 || drawY >= GameCanvas.screenHeight - AsteroidsGame.panelY || drawY + viewHeight <= 0) {
                return false;
            }
            SpriteSheet.drawFrame(drawX, drawY, image);
            // Wrapping kinds, when bounds mode is off, get a second copy on the far side; 1000
            // marks "no copy". For example, with width 176, drawX -10 gives a copy at 166.
            if (kind != 0 && kind != 6 && !AsteroidsGame.boundsEnabled && kind != 4) {
                if (drawX < 0) {
                    secondaryX = drawX + GameCanvas.screenWidth;
                    secondaryY = drawY;
                } else if (drawX + viewWidth > GameCanvas.screenWidth) {
                    secondaryX = drawX - GameCanvas.screenWidth;
                    secondaryY = drawY;
                }
                if (drawY < 0) {
                    // When both axes overflow, the single copy is placed diagonally at the shifted
                    // x and y.
                    if (secondaryX == 1000) {
                        secondaryX = drawX;
                    }
                    secondaryY = drawY + GameCanvas.screenHeight - AsteroidsGame.panelY;
                } else if (drawY + viewHeight > GameCanvas.screenHeight - AsteroidsGame.panelY) {
                    if (secondaryX == 1000) {
                        secondaryX = drawX;
                    }
                    secondaryY = drawY - GameCanvas.screenHeight + AsteroidsGame.panelY;
                }
                if (secondaryX != 1000 && secondaryY != 1000) {
                    SpriteSheet.drawFrame(secondaryX, secondaryY, image);
                }
            }
            return true;
        }
        return true;
    }

    public final void update() {
        if (kind != 6) {
            screenX += velocityX * speedFactor;
            screenY += velocityY * speedFactor;
        }
        // Kind 0 returns here: it never bounces, wraps or animates.
        if (kind != 0) {
            if (AsteroidsGame.boundsEnabled) {
                if (screenX > GameCanvas.screenWidth) {
                    screenX = GameCanvas.screenWidth;
                    velocityX = -velocityX;
                }
                if (screenX < 0) {
                    screenX = 0;
                    velocityX = -velocityX;
                }
                if (screenY >= GameCanvas.screenHeight - AsteroidsGame.panelY) {
                    // The y bounce clamps to the last playfield row, while the x bounce allows
                    // screenWidth itself.
                    screenY = GameCanvas.screenHeight - 1 - AsteroidsGame.panelY;
                    velocityY = -velocityY;
                }
                if (screenY < 0) {
                    screenY = 1;
                    velocityY = -velocityY;
                }
            } else if (kind == 4) {
                // kind 4 shifts by its whole drawn size plus 1. The opposite check adds a shift
                // back until it is three quarters of that size past the edge, so it wraps once
                // fully off-screen and comes back a quarter in view; other kinds shift only by
                // the screen size.
                if (screenX > GameCanvas.screenWidth + (drawWidth >> 2) + 1) {
                    screenX -= GameCanvas.screenWidth + drawWidth + 1;
                }
                if (screenX < -(drawWidth >> 2) - 1) {
                    screenX += GameCanvas.screenWidth + drawWidth + 1;
                }
                if (screenY >= GameCanvas.screenHeight + (drawHeight >> 2) + 1 - AsteroidsGame.panelY) {
                    screenY -= GameCanvas.screenHeight + drawHeight + 1 - AsteroidsGame.panelY;
                }
                if (screenY < -(drawHeight >> 2) - 1) {
                    screenY += GameCanvas.screenHeight + drawHeight + 1 - AsteroidsGame.panelY;
                }
            } else {
                // The centre wraps once it is a quarter of the drawn size plus 1 past an edge; for
                // example, with width 176 and drawWidth 40, x 188 exceeds 187 and becomes 11.
                if (screenX > GameCanvas.screenWidth + (drawWidth >> 2) + 1) {
                    screenX -= GameCanvas.screenWidth + 1;
                }
                if (screenX < -(drawWidth >> 2) - 1) {
                    screenX += GameCanvas.screenWidth + 1;
                }
                if (screenY >= GameCanvas.screenHeight + (drawHeight >> 2) + 1 - AsteroidsGame.panelY) {
                    screenY -= GameCanvas.screenHeight + 1 - AsteroidsGame.panelY;
                }
                if (screenY < -(drawHeight >> 2) - 1) {
                    screenY += GameCanvas.screenHeight + 1 - AsteroidsGame.panelY;
                }
            }
            frameTick++;
            // frameTick counts up to frameDelay, so a delay of 2 advances the frame every third
            // update.
            if (frameTick > frameDelay) {
                frame++;
                frameTick = 0;
                if (kind == 6 && frame < 7) {
                    // Kind 6 keeps the first five characters of its name and appends the frame
                    // number, changing the name for frames 1 to 6 only.
                    String prefix = imageName.substring(0, 5);
                    imageName = new StringBuffer().append(prefix).append(frame).toString();
                }
            }
            age++;
            if (kind > 0) {
                if (kind < 4) {
                    // Kinds 1–3 cycle frames 0–15, kind 4 cycles 0–10, and kind 6 stops at 7.
                    if (frame > 15) {
                        frame = 0;
                    }
                } else if (kind == 4) {
                    if (frame > 10) {
                        frame = 0;
                    }
                } else if (kind == 6) {
                    if (frame > 7) {
                        frame = 7;
                    }
                } else if (kind == 5) {
                    // Kind 5 uses the frame divided by 4: frames 0–3 use the base name, 4–7 add
                    // "_up", 8–11 "_lv" and 12–15 "_dn".
                    int group = frame >> 2;
                    if (group == 4) {
                        frame = 0;
                        // At frame 16 the frame resets and the last three characters, the "_dn"
                        // suffix, are removed.
                        imageName = imageName.substring(0, imageName.length() - 3);
                        return;
                    }
                    if (group == 1) {
                        if (!imageName.endsWith("_up")) {
                            imageName = new StringBuffer().append(imageName).append("_up").toString();
                        }
                    } else if (group == 2) {
                        if (!imageName.endsWith("_lv")) {
                            imageName = new StringBuffer().append(imageName.substring(0, imageName.length() - 3)).append("_lv").toString();
                        }
                    } else if (group == 3 && !imageName.endsWith("_dn")) {
                        imageName = new StringBuffer().append(imageName.substring(0, imageName.length() - 3)).append("_dn").toString();
                    }
                }
            }
        }
    }

}
