package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    private static Image[] sheets;           // Font spritesheets
    private static int[][] charOffsets;      // Desplazamientos de los caracteres en la imagen
    private static byte[][] charWidths;      // Anchos de los caracteres
    private static String[] charSets;        // Conjuntos de caracteres soportados
    private static int loadedCount = 0;      // Contador de fuentes cargadas

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        // HCENTER centers horizontally and RIGHT right-aligns, so the text is shifted left by half
        // or all of its width. BASELINE and BOTTOM work the same way vertically.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= (getWidth(text) >> 1);
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= getWidth(text);

        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
            y -= (getLineHeight() >> 1);
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= getLineHeight();

        String t;
        int o;

        int k = 0;
        int i;

        t = text.toUpperCase();

        for (i = 0; i < t.length(); i++){
            if (t.charAt(i) != ' ') {
                // Fonts are searched in load order, and the first font containing the character
                // draws it.
                for (k = 0; k < loadedCount; k++){

                    if ((o = charSets[k].indexOf(t.charAt(i))) != -1){
                        g.setClip(x, y, charWidths[k][o], sheets[k].getHeight());
                        g.drawImage(sheets[k], x - charOffsets[k][o], y, Graphics.LEFT | Graphics.TOP);
                        // The clip is reset to a fixed 500×500 area after each glyph, not to the
                        // previous clip.
                        g.setClip(0, 0, 500, 500);
                        x += charWidths[k][o];
                        break;
                    }
                }
            } else {
                // A space advances by the width of font 0's first glyph.
                x += charWidths[0][0];
            }
        }
    }

    public static int getLineHeight() {
        return sheets[0].getHeight();
    }

    public static void load(MIDlet midlet, String path) {
        loadedCount = 0;

        charSets = new String[3];                 // Inicializar conjuntos de caracteres màximo 3 fuentes
        sheets = new Image[charSets.length];      // Inicializar spritesheets
        charOffsets = new int[charSets.length][]; // Inicializar offsets de caracteres
        charWidths = new byte[charSets.length][]; // Inicializar anchos de caracteres

        for (int i = 0; i < sheets.length; i++) {
            try {
                sheets[i] = Image.createImage(path + "font_" + i + ".png"); // Cargar imagen del spritesheet

                StringBuffer cs = new StringBuffer(); // Construir conjunto de caracteres

                DataInputStream ds = new DataInputStream(midlet.getClass().getResourceAsStream(path + "font_" + i));

                try {
                    byte count = ds.readByte(); // Leer la cantidad de caracteres

                    // Offsets are a running sum of widths. For widths 5, 3 the offsets are 0, 5,
                    // 8, with one extra slot at the end.
                    charOffsets[i] = new int[count + 1]; // Inicializar offsets
                    charWidths[i] = new byte[count + 1]; // Inicializar anchos

                    for (int i2 = 0; i2 < count; i2++) {
                        cs.append(ds.readUTF());   // Construir una cadena con todos los caracteres
                        charWidths[i][i2] = ds.readByte(); // Leer el ancho del carácter
                        charOffsets[i][i2 + 1] = charOffsets[i][i2] + charWidths[i][i2]; // Calcular offset
                    }
                    ds.close();

                    // Fonts that fail to parse are not counted. Since loops stop at loadedCount, a
                    // failure in an early font hides later ones.
                    loadedCount++;        // Incrementar el contador de fuentes cargadas
                } catch (Exception e) {
                }

                charSets[i] = cs.toString(); // Establecer el conjunto de caracteres
            } catch (Exception e) {
            }
        }
    }

    public static int getWidth(String text) {
        String t;
        int o;
        int k = 0;
        int i;
        int width = 0;

        t = text.toUpperCase();

        for (i = 0; i < t.length(); i++){
            if (t.charAt(i) != ' ') {
                for (k = 0; k < loadedCount; k++) {
                    if ((o = charSets[k].indexOf(t.charAt(i))) != -1){
                        width += charWidths[k][o];
                        break;
                    }
                }
            } else {
                width += charWidths[0][0];
            }
        }

        return width;
    }

}
