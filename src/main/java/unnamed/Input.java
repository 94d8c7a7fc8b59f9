/*
 * Turns key events into held flags and watches presses for a cheat sequence. handleKey must be
 * called on both press and release: a press first goes through the cheat matcher, then each event
 * sets or clears the flag of the key it maps to, checking both the canvas game action and the
 * keypad digit. resetKeys clears every flag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// Manages keyboard input and cheat codes
public final class Input {
    // Key mapping (distinct from game actions)
    public static int leftSoftKey1 = -6;
    public static int leftSoftKey2 = 0;
    public static int rightSoftKey1 = -7;
    public static int rightSoftKey2 = 0;
    public static int middleSoftKey = 0;
    
    // status
    public static boolean rightHeld = false;
    public static boolean downHeld = false;
    public static boolean upHeld = false;
    public static boolean leftHeld = false;
    public static boolean fireHeld = false;
    public static boolean leftSoftHeld = false;
    public static boolean rightSoftHeld = false;
    public static boolean anyKeyHeld = false;
    
    /**
     * The first three entries are key codes to match; the last two slots are overwritten with the
     * digits typed after them.
     */
    public static int[] cheatCode = new int[]{55, 49, 51, 0, 0};
    private static int cheatIndex = 0;
    public static boolean cheatActive = false;

    public static final void resetKeys() {
        rightSoftHeld = false;
        leftSoftHeld = false;
        downHeld = false;
        fireHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        anyKeyHeld = false;
    }

    public static final void handleKey(int keyCode, boolean pressed, Canvas canvas) {
        if (pressed) {
            // While the first three entries are being matched, a wrong key resets the index to 0.
            if (cheatIndex < cheatCode.length - 2 || cheatIndex >= cheatCode.length) {
                if (cheatCode[cheatIndex] == keyCode) {
                    cheatIndex++;
                } else {
                    cheatIndex = 0;
                }
            } else {
                // The last two entries take two digits of a number
                cheatCode[cheatIndex] = keyCode - 48;
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatIndex = 0;
                    int cheatLevel;
                    // The level is tens * 10 + units, and the cheat is enabled only for 1 to 50;
                    // e.g. keys 4 then 2 give 42 and enable it, while 0 then 0 give 0 and disable
                    // it.
                    cheatActive = (cheatLevel =
                    cheatCode[cheatCode.length - 2] * 10 +
                    cheatCode[cheatCode.length - 1]) > 0 && cheatLevel < 51;
                }
                // The two digit presses are consumed here and set no held flag.
                return;
            }
        }
            // Soft keys are checked first but still fall through to the action tests below.
            if (keyCode != leftSoftKey1 && keyCode != leftSoftKey2) {
                if (keyCode == rightSoftKey1 || keyCode == rightSoftKey2) {
                    rightSoftHeld = pressed;
                }
            } else {
                leftSoftHeld = pressed;
            }
            
            int action = canvas.getGameAction(keyCode);
            
        // Tests run in this order and the first match wins: up, left, right, the '0' key (which
        // sets nothing), down, then fire, the '5' key or middleSoftKey.
        if (action != Canvas.UP && keyCode != '2') {
            if (action != Canvas.LEFT && keyCode != '4') {
                if (action != Canvas.RIGHT && keyCode != '6') {
                    if (keyCode != '0') {
                        if (action != Canvas.DOWN && keyCode != '8') {
                            if (action == Canvas.FIRE || keyCode == '5' || keyCode == middleSoftKey) {
                                fireHeld = pressed;
                            }
                        } else {
                            downHeld = pressed;
                        }
                    }

                } else {
                    rightHeld = pressed;
                }
            } else {
                leftHeld = pressed;
            }
        } else {
            upHeld = pressed;
        }

        // Set on any press that reaches here, but cleared only by resetKeys.
        if (pressed) {
            anyKeyHeld = true;
        }

    }
}
