package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Draw {
    
    // Fill full screen with solid color
    public static void fillScreen(int color) {
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    // Draw sprite at position
    public static void drawSprite(Frame frame, int x, int y) {
        if (frame == null) {
            return;
        }
        frame.draw(x, y);
    }
    
    // Draw sprite centered at position
    public static void drawSpriteCentered(Frame frame, int x, int y) {
        if (frame == null) {
            return;
        }
        // Uses integer halves, so odd sizes shift one pixel up or left.
        frame.draw(x - (frame.width / 2), y - (frame.height / 2));
    }
    
    // Draw centered text at Y position
    public static void drawTextCentered(int y, String text) {
        // x is the screen middle.
        BitmapFont.drawString(
        GameCanvas.screenGraphics, text, GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }
}
