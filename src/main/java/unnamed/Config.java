/*
 * Loads key-value settings from a resource into a shared Hashtable of strings, which callers read
 * by key. load prefers name plus ".txt", read as CR-terminated lines in key=value form, and
 * otherwise reads the bare name as a stream of UTF strings in "key: value" form. SpriteSheet
 * reuses readLine and split for its own text resource.
 */
package unnamed;

import gamelib.GameLib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Config {
    public static Hashtable values;
    public static boolean isBinary;

    static {
        Config.values = new Hashtable();
        Config.isBinary = false;
    }

    /**
     * Splits a string by delimiter
     * Usage: split("a,b,c", ',')
     */
    public static final String[] split(String s, final char separator) {
        // Peels fields off the end with lastIndexOf; e.g. "a;1;2" gives count 3, then result[2]
        // "2", result[1] "1", result[0] "a". Empty fields stay as empty strings.
        int count = 1;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == separator) ++count; // Count separators
        }
        final String[] result = new String[count];
        while (--count > 0) {
            result[count] = s.substring(s.lastIndexOf(separator) + 1); // Extract substring
            s = s.substring(0, s.lastIndexOf(separator)); // Remove processed part
        }
        result[0] = s;
        return result;
    }

    /**
     * Returns defaultValue when the key is absent or its text isn't a valid integer.
     */
    public static final int getInt(final String keyName, final int defaultValue) {
        final String v = (String) Config.values.get(keyName);
        int result = defaultValue;
        if (v != null) {
            try {
                result = Integer.parseInt(v);
            } catch (Exception ex) {
            }
        }
        return result;
    }
    /**
     * Gets string value from config
     * Usage: getString("PASSWORD")
     */
    public static final String getString(final String keyName) {
        return (String) values.get(keyName);
    }

    /**
     * Loads configuration from resources
     */
    public static void load(final String name) throws IOException {
        // Earlier values are discarded, so only one config is held at a time.
        values.clear();
        Config.isBinary = false;
        InputStream is;
        if ((is = GameLib.openResource(name + ".txt")) == null) {
            is = GameLib.openResource(name);
            isBinary = true;
        }
        DataInputStream stream = new DataInputStream(is);
        try {
            String line;
            // Reading stops at null from readLine, or at EOFException, which readUTF throws at the
            // end of a binary file.
            while ((line = readLine(stream, isBinary)) != null) {
                int separatorIdx;
                if ((separatorIdx = line.indexOf(isBinary ? ':' : '=')) > -1) {
                    String key = line.substring(0, separatorIdx);
                    // Binary values skip the colon and the character after it, so "LIVES: 3" and
                    // text "LIVES=3" both give key "LIVES" and value "3"; keys are not trimmed.
                    String val = line.substring(separatorIdx + (isBinary ? 2 : 1), line.length());
                    values.put(key, val);
                }
            }
        } catch (EOFException eof) {
        }

        stream.close();
        System.gc();
    }

    /**
     * Reads a line from input stream
     */
    public static final String readLine(final DataInputStream in, final boolean binary) 
    throws IOException {
        if (binary)
            return in.readUTF();

        // Text lines end with CR followed by one more byte
        final StringBuffer buffer = new StringBuffer();
        try {
            byte b;
            // Each byte becomes one char; any exception, including end of stream, ends the line.
            while ((b = in.readByte()) != '\r') {
                buffer.append((char) b);
            }
            in.readByte();
        } catch (Exception ignored) {
        }

        // An empty line returns null, which load treats as the end of the file.
        return (buffer.length() > 0) ? buffer.toString() : null;
    }
}
