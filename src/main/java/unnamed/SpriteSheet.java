/*
 * Holds one loaded sprite sheet. load reads prefix.txt into a table from names to source
 * rectangles, then loads prefix.png, and getFrame turns a name into a Frame. drawFrame paints a
 * frame either from its own image or by clipping the sheet to the frame's rectangle. load must run
 * before drawing, since it also sets the Graphics used.
 */
package unnamed;

import gamelib.GameLib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public static Image sheetImage;
    public static Graphics graphics;
    public static Hashtable frames = new Hashtable();

    public static void clear() {
        frames.clear();
        sheetImage = null;
    }

    /**
     * The sheet is drawn shifted by the frame's offset under a clip of the frame's size, so only
     * that region shows; e.g. offset (32, 16) drawn at (100, 50) places the sheet at (68, 34). The
     * clip is then reset to the full screen.
     */
    public static final void drawFrame(final int x, final int y, final Frame frame) {
        if (frame.image != null) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(frame.image, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        graphics.setClip(x, y, frame.width, frame.height);
        graphics.drawImage(sheetImage, x - frame.offsetX, y - frame.offsetY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static final Frame getFrame(final String name) {
        // A new Frame is returned on each call; an unknown name gives one with zero size and no
        // image.
        final Frame frame = new Frame();
        int[] data;
        if ((data = (int[]) frames.get(name)) == null) {
            // Directional variants fall back to the base frame
            if (name.endsWith("_up") || name.endsWith("_dn") || name.endsWith("_lv") || name.endsWith("_mr")) {
                // Cutting three characters turns e.g. "ship_up" into "ship".
                data = (int[]) frames.get(name.substring(0, name.length() - 3));
            }
        }
        if (data == null) {
            return frame;
        }
        frame.offsetX = data[0];
        frame.offsetY = data[1];
        frame.width = data[2];
        frame.height = data[3];
        return frame;
    }

    public static void load(final String prefix) throws IOException {
        frames.clear();
        System.gc();
        graphics = GameCanvas.screenGraphics;
        final DataInputStream stream = new DataInputStream(GameLib.openResource(prefix + ".txt"));
        try {
            String line;
            while ((line = Config.readLine(stream, false)) != null) {
                // Each line is name;x;y;width;height, stored as four ints under the name; a later
                // duplicate name replaces the earlier one.
                final String[] tokens = Config.split(line, ';');
                final int[] data = new int[4];
                data[0] = Integer.parseInt(tokens[1]);
                data[1] = Integer.parseInt(tokens[2]);
                data[2] = Integer.parseInt(tokens[3]);
                data[3] = Integer.parseInt(tokens[4]);
                frames.put(tokens[0], data);
            }
        } catch (EOFException e) {
        }
        stream.close();
        System.gc();
        // The image is created after the table, from the resource path prefix plus ".png".
        sheetImage = Image.createImage(prefix + ".png");
    }
}
