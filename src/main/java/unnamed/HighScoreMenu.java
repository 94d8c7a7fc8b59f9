/*
 * Runs a small menu screen for several games: a selectable list, a high-score table per game and
 * slot kept in a record store, a scrollable help text, a name-entry prompt for new high scores,
 * and full-screen splash images. The integer state chooses what paint draws and how update and
 * onPointerPressed react. update reads and clears the shared Input flags and sets done or
 * activated for the calling code. onPointerPressed turns taps into those same flags. createImages
 * must run before the list is painted with its background and row height, and loadText before the
 * help screen, because they fill the images, row height, line metrics and wrapped lines that
 * painting and scrolling use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HighScoreMenu {
    /**
     * Selects the screen: -3 blank fill, -2 and -1 centred splash images, 0 first list frame
     * (paint moves it to 1), 1 selectable list, 2 score table, 3 help text, 5 name entry;
     * onPointerPressed ignores 4.
     */
    public int state = -3;

    /**
     * Line step of the help text; loadText sets it to the font line height plus 3.
     */
    public static int lineHeight;

    public String[] names;

    /**
     * Wrapped help lines built by loadText; drawHelpScreen draws an entry as an Animation when its
     * toString returns null.
     */
    public static Object[] items;

    /**
     * Highlighted row in state 1; in name entry, the alphabet position of the last character of
     * playerName.
     */
    public int selectedIndex;

    public int[] scores;

    /**
     * Index of the first row shown, or of the first help line in state 3.
     */
    public int scrollOffset;

    public int backColor;

    public int textColor;

    public static int originX = 0;

    /**
     * Recomputed by paint and onPointerPressed for the list box; until then its starting value is
     * the top of the name-entry prompt.
     */
    public int boxTop;

    public int padding;

    /**
     * Cap on the list box height, also the basis of visibleRows outside the help screen.
     */
    public static int maxHeight;

    public int borderColor;

    /**
     * Stays 6 until createImages sets it to the font line height plus 6; paint and
     * onPointerPressed step rows by it.
     */
    public static int rowHeight;

    public int innerPadding;

    /**
     * Screen-sized tiled background from createImages; while it is null, paint fills with
     * backColor and draws the full box instead.
     */
    public Image backBuffer;

    /**
     * Set by update when the user leaves the screen; checkHighScore clears it when it opens the
     * asteroids table.
     */
    public boolean done;

    public int fillColor;

    /**
     * Index of the last help line drawn, used by update to page forward.
     */
    public int drawIndex;

    /**
     * Slot, score and gameName hold the pending high-score entry between checkHighScore and the
     * name submit in update.
     */
    public int slot;

    public int score;

    public String gameName;

    /**
     * Rows that fit in the box or help area; update recomputes it on every call.
     */
    public int visibleRows;

    /**
     * Header image drawn centred at the top; the list box is pushed below it when they would
     * overlap.
     */
    public Image menuImage;

    private boolean dirty;

    public static int lineCount;

    public static int listTop;

    public static int listBottom;

    /**
     * True only during the update in which a state 1 row was selected.
     */
    public boolean activated;

    public static String playerName;

    /**
     * Characters cycled through in name entry; the index wraps at both ends.
     */
    public static String alphabet;

    /**
     * The value is the first int of record 1 in the store named "option" plus key; the store is
     * created if absent. An empty store or any exception gives defaultValue. writeOption writes
     * the same layout.
     */
    public static int readOption(String key, int defaultValue) {
        int value = defaultValue;
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("option").append(key).toString(), true);
            if (store.getNumRecords() != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                value = in.readInt();
                in.close();
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
        return value;
    }

    public HighScoreMenu()
    {
        // State -3 paints a blank screen until setNames, createImages or checkHighScore moves it
        // on.
        state = -3;
        backColor = 16168712;
        textColor = 11184810;
        boxTop = 55;
        padding = 4;
        selectedIndex = 0;
        scrollOffset = 0;
        borderColor = 0;
        innerPadding = 4;
        fillColor = 16777215;
        backBuffer = null;
        dirty = false;
    }

    static {
        // rowHeight stays 6 and lineHeight 1 until createImages and loadText set them from the
        // font.
        rowHeight = 6;
        maxHeight = 100;
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:;-!?";
        lineHeight = 1;
    }

    // Inserts the entry before the first lower score, dropping the last entry.
    private void insertScore(String name, int newScore)
    {
        // Scores stay in descending order. The test is strict, so a tie does not displace an
        // existing entry. Example: scores 50, 40, 30 and newScore 45 stop at index 1; 40 and 30
        // shift down one place and the lowest entry falls off the end. Nothing changes when no
        // stored score is lower.
        for (int index = 0; index < names.length; index++) {
            if (scores[index] < newScore) {
                System.arraycopy(names, index, names, index + 1, names.length - index - 1);
                System.arraycopy(scores, index, scores, index + 1, scores.length - index - 1);
                names[index] = name;
                scores[index] = newScore;
                return;
            }
        }
    }

    // Opens name entry when the score beats the lowest stored one, otherwise ends the game.
    public final void checkHighScore(String game, int slot, int newScore)
    {
        // Scores for this game and slot are loaded first because the test uses the last, lowest
        // entry; a fresh table holds zeros, so any positive score qualifies.
        loadScores(slot, game);
        if (scores[scores.length - 1] < newScore) {
            this.score = newScore;
            this.slot = slot;
            this.gameName = game;
            // Name entry starts from a configured default name with selectedIndex 0; update then
            // edits playerName.
            playerName = Config.getString("ANONIMUS");
            selectedIndex = 0;
            activated = false;
            state = 5;
            return;
        }
        // Without a new high score, pending select flags are cleared so the same press does not
        // act again on the next screen. Control then goes to this game's screen, using the same
        // routing update uses after a name is submitted.
        Input.leftSoftHeld = false;
        Input.rightSoftHeld = false;
        Input.fireHeld = false;
        if (game.compareTo("pacman") == 0) {
            PacmanGame.levelState[0] = Settings.startLevel;
            PacmanGame.score = 0;
            GameCanvas2.savedSelection = slot;
            GameCanvas2.setScreen(4);
            PacmanGame.deathTimer = 0;
            return;
        }
        if (game.compareTo("arcanoid") == 0) {
            selectedIndex = 3;
            state = 2;
            return;
        }
        if (game.compareTo("asteroids") == 0) {
            AsteroidsGame.previousMode = AsteroidsGame.menuMode;
            AsteroidsGame.menuMode = 3;
            selectedIndex = 0;
            scrollOffset = 0;
            names = null;
            // Asteroids shows its table from slot 1 in state 2, whatever slot was checked.
            loadScores(1, game);
            state = 2;
            done = false;
        }
    }

    /**
     * The store is named game + "hs" + slot, for example "pacmanhs0". Record 1 holds one byte with
     * the entry count, then a UTF name and an int score per entry. A new store is seeded with
     * eight entries of the configured empty name plus a space and score 0. It is saved at once so
     * later loads find the record. Exceptions are swallowed, leaving names and scores as they
     * were.
     */
    public final void loadScores(int slot, String game)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(game).append("hs").append(slot).toString(), true);
            if (store.getNumRecords() == 0) {
                String[] emptyNames = new String[8];
                String emptyName = new StringBuffer().append(Config.getString("empty")).append(" ").toString();
                int[] emptyScores = new int[8];
                for (int index = 0; index < 8; index++) {
                    emptyNames[index] = emptyName;
                    emptyScores[index] = 0;
                }
                this.setScores(emptyNames, emptyScores);
                this.saveScores(slot, game);
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // read returns the unsigned byte, so counts from 0 to 255 round-trip; saveScores
                // writes only the low eight bits of the length.
                int count = in.read();
                this.names = new String[count];
                this.scores = new int[count];
                for (int index = 0; index < count; index++) {
                    names[index] = in.readUTF();
                    scores[index] = in.readInt();
                }
                in.close();
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the entries of the selectable list; state 0 makes the next paint draw only the
     * background and then advance to state 1.
     */
    public final void setNames(String[] list)
    {
        this.names = list;
        this.state = 0;
    }

    private void setScores(String[] list, int[] values)
    {
        this.names = list;
        this.scores = values;
    }

    /**
     * Writes the layout loadScores reads. Record 1 is replaced when it exists, so the store keeps
     * a single record. Failures are ignored.
     */
    private void saveScores(int slot, String game)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(game).append("hs").append(slot).toString(), true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(names.length);
            for (int index = 0; index < names.length; index++) {
                out.writeUTF(names[index]);
                out.writeInt(scores[index]);
            }
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the images, names and help lines so they can be collected; createImages, loadText, and
     * setNames or loadScores must run again before those screens are shown.
     */
    public final void dispose()
    {
        if (items != null) {
            for (int index = 0; index < items.length; index++) {
                items[index] = null;
            }
            items = null;
        }
        menuImage = null;
        backBuffer = null;
        names = null;
        System.gc();
    }

    public final void paint()
    {
        System.gc();
        // States -3, -2 and -1 fill the whole screen and return. The images for -2 and -1 are
        // loaded on every paint, and a missing file leaves only the fill.
        if (this.state == -3) {
            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.screenGraphics.fillRect(0, 0, 355, 355);
            return;
        }
        if (this.state == -2) {
            Image image = null;
            try {
                String fileName = Config.getString("PROV_PNG");
                // The configured file name is used only when it is longer than four characters,
                // otherwise prov.png; the leading slash makes it a resource path from the root.
                image = Image.createImage(new StringBuffer().append("/").append(fileName != null && fileName.length() > 4 ? fileName : "prov.png").toString());
            } catch (IOException e) {
            }
            GameCanvas.screenGraphics.setColor(Config.getInt("ProvColor", 16777215));
            GameCanvas.screenGraphics.fillRect(0, 0, 355, 355);
            GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (image != null) {
                // Because of operator precedence the y value is (screenHeight - imageHeight) >> 1,
                // which centres the image vertically.
                GameCanvas.screenGraphics.drawImage(image, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - image.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        if (this.state == -1) {
            Image image = null;
            try {
                image = Image.createImage("/logo.png");
            } catch (IOException e) {
            }
            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (image != null) {
                GameCanvas.screenGraphics.drawImage(image, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - image.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        // The background goes first: solid backColor without a backBuffer, otherwise the tiled
        // buffer centred horizontally over black. The try block turns any drawing exception, such
        // as names still being null, into a partly drawn frame.
        try {
            if (this.backBuffer == null) {
                GameCanvas.screenGraphics.setColor(this.backColor);
                GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (!this.dirty) {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.screenGraphics.drawImage(this.backBuffer, GameCanvas.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }
            // The first frame after setNames or createImages draws only the background and moves
            // to state 1, so the list appears on the next paint.
            if (this.state == 0) {
                this.state = 1;
                return;
            }
            if (this.state == 3) {
                drawHelpScreen();
                return;
            }
            if (this.state == 5) {
                // Name entry is laid out downward from boxTop: title, name field, then the hint,
                // each step rowHeight plus 4.
                int y = this.boxTop;
                GameCanvas.screenGraphics.setColor(this.textColor);
                BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("ENTER_NAME"), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += rowHeight + 4;
                // Ten wide letters plus 10 pixels make the field wider than a name at the
                // nine-character limit.
                int fieldWidth = BitmapFont.getWidth("WWWWWWWWWW") + 10;
                GameCanvas.screenGraphics.setColor(9468042);
                GameCanvas.screenGraphics.fillRoundRect(GameCanvas.screenWidth - fieldWidth >> 1, y - 2, fieldWidth, rowHeight + 4, 8, 8);
                GameCanvas.screenGraphics.setColor(this.textColor);
                BitmapFont.drawString(GameCanvas.screenGraphics, playerName, GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += rowHeight + 4;
                BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("Use_arrows"), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            // The box covers every row plus padding and innerPadding on both sides, capped at
            // maxHeight. With 8 names, rowHeight 16 and both paddings 4, 128 + 8 + 8 = 144 is cut
            // to 100. Rows past visibleRows are reached by scrolling.
            int boxHeight = rowHeight * this.names.length + (this.padding << 1) + (this.innerPadding << 1);
            if (boxHeight > maxHeight) {
                boxHeight = maxHeight;
            }
            // The box is centred vertically as (screenHeight - boxHeight) >> 1, unless it would
            // overlap menuImage. onPointerPressed repeats this geometry, so the two must change
            // together.
            this.boxTop = GameCanvas.screenHeight - boxHeight >> 1;
            if (this.menuImage != null && this.boxTop < this.menuImage.getHeight()) {
                this.boxTop = this.menuImage.getHeight() + this.padding;
            }
            int firstRowY = this.boxTop + this.padding + this.innerPadding;
            int boxWidth = GameCanvas.screenWidth - (originX << 1);
            if (this.backBuffer == null) {
                GameCanvas.screenGraphics.setColor(this.borderColor);
                GameCanvas.screenGraphics.fillRect(originX, this.boxTop, boxWidth, boxHeight);
                GameCanvas.screenGraphics.setColor(this.fillColor);
                GameCanvas.screenGraphics.fillRect(originX + this.padding, this.boxTop + this.padding, boxWidth - (this.padding << 1), boxHeight - (this.padding << 1));
            } else if (!this.dirty) {
                // only the frame is drawn over the background image
                GameCanvas.screenGraphics.setColor(this.borderColor);
                GameCanvas.screenGraphics.fillRect(originX, this.boxTop, boxWidth, this.padding);
                GameCanvas.screenGraphics.fillRect(originX, this.boxTop, this.padding, boxHeight);
                GameCanvas.screenGraphics.fillRect(originX, this.boxTop + boxHeight - this.padding, boxWidth, this.padding);
                GameCanvas.screenGraphics.fillRect(originX + boxWidth - this.padding, this.boxTop, this.padding, boxHeight);
            }
            if (this.menuImage != null) {
                GameCanvas.screenGraphics.drawImage(this.menuImage, GameCanvas.screenWidth - this.menuImage.getWidth() >> 1, 0, Graphics.LEFT | Graphics.TOP);
            }
            // Only rows from scrollOffset onward, at most visibleRows of them, are drawn, each
            // rowHeight tall.
            if (this.names != null) {
                int index = this.scrollOffset;
                int rowY = firstRowY;
                while (index < this.scrollOffset + this.visibleRows && index < this.names.length) {
                    // State 1 centres each name and marks the selected row with a backColor bar
                    // and arrows at both ends; the text is centred vertically in its row.
                    if (this.state == 1) {
                        if (index == this.selectedIndex) {
                            GameCanvas.screenGraphics.setColor(this.backColor);
                            GameCanvas.screenGraphics.fillRect(originX + this.padding, rowY, boxWidth - (this.padding << 1), rowHeight);
                            BitmapFont.drawString(GameCanvas.screenGraphics, ">", originX + this.padding, rowY + (rowHeight >> 1) - (BitmapFont.getLineHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                            BitmapFont.drawString(GameCanvas.screenGraphics, "<", originX + boxWidth - this.padding, rowY + (rowHeight >> 1) - (BitmapFont.getLineHeight() >> 1), Graphics.RIGHT | Graphics.TOP);
                        }
                        BitmapFont.drawString(GameCanvas.screenGraphics, this.names[index], GameCanvas.screenWidth >> 1, rowY + (rowHeight >> 1) - (BitmapFont.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                    }
                    // State 2 puts the name at the left and the score at the right, each 10 pixels
                    // in from the box edges.
                    if (this.state == 2) {
                        BitmapFont.drawString(GameCanvas.screenGraphics, this.names[index], originX + 10, rowY, Graphics.LEFT | Graphics.TOP);
                        BitmapFont.drawString(GameCanvas.screenGraphics, String.valueOf(this.scores[index]), GameCanvas.screenWidth - originX - 10, rowY, Graphics.RIGHT | Graphics.TOP);
                    }
                    index++;
                    rowY += rowHeight;
                }
            }
        } catch (Exception e) {
        }
    }

    public final void createImages() throws IOException
    {
        // The next paint then shows only the background before the list appears.
        state = 0;
        // SpriteSheet.graphics decides where sprites draw. It is saved here and restored at the
        // end, so other drawing is not redirected.
        Frame menuSprite = SpriteSheet.getFrame("meny");
        // menuImage takes the menu sprite's size; backBuffer is built below at full screen size
        // from the same tile.
        menuImage = Image.createImage(menuSprite.width, menuSprite.height);
        Graphics previousTarget = SpriteSheet.graphics;
        SpriteSheet.graphics = menuImage.getGraphics();
        backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Frame tile = SpriteSheet.getFrame("tile");
        // tile the menu image, then draw the menu sprite on top
        for (int y = 0; y < menuSprite.height; y += tile.height) {
            for (int x = 0; x < menuSprite.width; x += tile.width) {
                SpriteSheet.graphics = menuImage.getGraphics();
                tile.draw(x, y);
            }
        }
        menuSprite.draw(0, 0);
        for (int y = 0; y < GameCanvas.screenHeight; y += tile.height) {
            for (int x = 0; x < GameCanvas.screenWidth; x += tile.width) {
                SpriteSheet.graphics = backBuffer.getGraphics();
                tile.draw(x, y);
            }
        }
        SpriteSheet.graphics = previousTarget;
        // Rows get 3 pixels above and 3 below the font line; visibleRows picks this up on the next
        // update.
        rowHeight = 3 + BitmapFont.getLineHeight() + 3;
    }

    // Reads UTF strings from a resource and wraps them into lines that fit the screen.
    public final void loadText(String path)
    {
        StringBuffer buffer = new StringBuffer();
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        try {
            String part;
            // readUTF does not return null, so the loop ends when the stream runs out and throws.
            // Each string read becomes one paragraph ending in a newline.
            while ((part = in.readUTF()) != null) {
                buffer.append(part);
                buffer.append('\n');
            }
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        String text = buffer.toString();
        // The help area runs from one font line plus 12 pixels down to one font line above the
        // bottom, leaving room for the title and the soft-key labels; visibleRows counts the
        // lineHeight steps that fit.
        listBottom = GameCanvas.screenHeight - BitmapFont.getLineHeight();
        listTop = BitmapFont.getLineHeight() + 12;
        lineHeight = BitmapFont.getLineHeight() + 3;
        visibleRows = (listBottom - listTop) / lineHeight;
        scrollOffset = 0;
        items = null;
        // Lines must fit the screen width less 9 pixels, leaving room for the 5-pixel scrollbar at
        // the right.
        int maxWidth = GameCanvas.screenWidth - 9;
        try {
            Vector lines = new Vector<>();
            int start = 0;
            // Each pass emits one line beginning at start, then moves start past it.
            while (start < text.length()) {
                boolean found = false;
                int end;
                // Grows the line one character at a time. If it gets too wide, end steps back to
                // the last length that fits. If a newline comes first, the text before it becomes
                // a line and end sits just after the newline.
                for (end = start + 1; end <= text.length(); end++) {
                    if (BitmapFont.getWidth(text.substring(start, end)) > maxWidth) {
                        end--;
                        break;
                    }
                    if (text.charAt(end - 1) == '\n') {
                        lines.addElement(text.substring(start, end - 1));
                        found = true;
                        break;
                    }
                }
                // limit keeps the longest fitting end for the fallbacks below.
                int limit = end;
                // break at the last space or newline
                for (; end > start && !found; end--) {
                    // charAt(end) is the first character that did not fit, so a space right after
                    // a fitting word is also a break point. The end++ in the case is undone by the
                    // loop's end--, leaving end on the break character; the last loop of the pass
                    // then skips following spaces.
                    switch (text.charAt(end)) {
                        case '\n':
                        case ' ':
                            lines.addElement(text.substring(start, end));
                            found = true;
                            end++;
                            break;
                        default:
                            break;
                    }
                }
                if (!found) {
                    end = limit;
                }
                // otherwise break after punctuation
                for (; !found && end > start; end--) {
                    // The test is on end - 1, so the punctuation mark stays on the current line.
                    // For example, "word,more" with limit just after "mo" yields the line "word,",
                    // and the next line starts at "more".
                    switch (text.charAt(end - 1)) {
                        case '!':
                        case '&':
                        case ',':
                        case '-':
                        case '.':
                        case ':':
                        case ';':
                        case '?':
                            lines.addElement(text.substring(start, end));
                            found = true;
                            end++;
                            break;
                        default:
                            break;
                    }
                }
                // With no space or punctuation in reach, the line is cut at limit, mid-word.
                if (!found) {
                    end = limit;
                    lines.addElement(text.substring(start, limit));
                }
                // Spaces at the start of the next line are skipped.
                for (start = end; start < text.length() && text.charAt(start) == ' '; start++) {
                }
            }
            // lineCount is set together with items, and drawHelpScreen and scrolling depend on
            // both; if anything above throws, items stays null from earlier.
            items = new String[lineCount = lines.size()];
            lines.copyInto(items);
        } catch (Exception e) {
        }
    }

    /**
     * Draws state 3: the title above a rule at listTop - 4, the wrapped lines from scrollOffset
     * while they fit visibleRows and listBottom, a scrollbar, then the quit and down labels in the
     * bottom corners.
     */
    private void drawHelpScreen()
    {
        GameCanvas.screenGraphics.setColor(this.fillColor);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.screenGraphics.setColor(this.borderColor);
        GameCanvas.screenGraphics.drawLine(2, listTop - 4, GameCanvas.screenWidth - 4, listTop - 4);
        BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("help"), GameCanvas.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        int y = listTop;
        GameCanvas.screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // drawIndex ends as the last line index drawn; update pages to it when fire is pressed.
        for (int index = this.scrollOffset; index - this.scrollOffset < this.visibleRows && index < lineCount && y < listBottom; index++) {
            this.drawIndex = index;
            if (items[index] != null) {
                // An entry whose toString returns null is drawn as an Animation and moves y by its
                // first frame's height plus 2 instead of lineHeight.
                if (items[index].toString() == null) {
                    Animation animation = (Animation) items[index];
                    animation.draw(2, y);
                    y += animation.frames[0].height + 2;
                    continue;
                }
                BitmapFont.drawString(GameCanvas.screenGraphics, (String) items[index], 2, y, Graphics.LEFT | Graphics.TOP);
            }
            y += lineHeight;
        }
        try {
            int trackHeight = listBottom - listTop;
            // Thumb height is the visible share of the track: a 200-pixel track with 10 of 40
            // lines shown gives 50. Its top moves over the free track in proportion to
            // scrollOffset out of lineCount - visibleRows. When lineCount is 0 or equals
            // visibleRows, a division by zero throws and the catch skips the rest of the
            // scrollbar.
            int thumbHeight = trackHeight * this.visibleRows / lineCount;
            GameCanvas.screenGraphics.setColor(13421772);
            GameCanvas.screenGraphics.fillRect(GameCanvas.screenWidth - 5, listTop, 5, trackHeight);
            int thumbY = (trackHeight - thumbHeight) * this.scrollOffset / (lineCount - this.visibleRows);
            GameCanvas.screenGraphics.setColor(16742263);
            GameCanvas.screenGraphics.fillRect(GameCanvas.screenWidth - 4, thumbY + listTop, 3, thumbHeight);
            GameCanvas.screenGraphics.setColor(11158596);
            GameCanvas.screenGraphics.drawRect(GameCanvas.screenWidth - 5, thumbY + listTop, 4, thumbHeight - 1);
        } catch (Exception e) {
        }
        BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("quit"), 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(GameCanvas.screenGraphics, Config.getString("down"), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Stores value as the single int record that readOption reads back; record 1 is overwritten
     * when it exists, and failures are ignored.
     */
    public static void writeOption(String key, int value)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("option").append(key).toString(), true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(value);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Turns a tap into the Input flags that update already handles, so touch and keys share one
     * path.
     */
    public final void onPointerPressed(int x, int y)
    {
        if (this.state == 0) {
            return;
        }
        if (this.state == 1) {
            // Repeats paint's box geometry so taps map onto the rows as drawn; this loop adds
            // rowHeight once per name.
            int rowsHeight = 0;
            int count = 0;
            while (count < this.names.length) {
                count++;
                rowsHeight += rowHeight;
            }
            int boxHeight = rowsHeight + ((this.padding << 1) + (this.innerPadding << 1));
            if (boxHeight > maxHeight) {
                boxHeight = maxHeight;
            }
            this.boxTop = GameCanvas.screenHeight - boxHeight >> 1;
            if (this.menuImage != null && this.boxTop < this.menuImage.getHeight()) {
                this.boxTop = this.menuImage.getHeight() + this.padding;
            }
            int firstRowY = this.boxTop + this.padding + this.innerPadding;
            int boxWidth = GameCanvas.screenWidth - (originX << 1);
            if (this.names != null) {
                int index = this.scrollOffset;
                int rowY = firstRowY;
                // Only visible rows are tested. The bounds are strict, so the box border and the
                // exact row edges do not count. A hit selects the row and sets fire, which the
                // next update turns into activated for that row.
                while (index < this.scrollOffset + this.visibleRows) {
                    if (index >= this.names.length) {
                        return;
                    }
                    if (x < originX + boxWidth - this.padding && x > originX + this.padding && y < rowY + rowHeight && y > rowY) {
                        this.selectedIndex = index;
                        Input.fireHeld = true;
                        return;
                    }
                    index++;
                    rowY += rowHeight;
                }
            }
            return;
        }
        if (this.state == 2) {
            Input.fireHeld = true;
            return;
        }
        if (this.state == 3) {
            // In help, a tap on the quit label at the bottom left leaves. On the last page any tap
            // leaves, and otherwise fire pages down.
            if (x < BitmapFont.getWidth(Config.getString("quit")) && x > 0 && y < GameCanvas.screenHeight && y > GameCanvas.screenHeight - BitmapFont.getLineHeight() + 1) {
                Input.leftSoftHeld = true;
                return;
            }
            if (this.scrollOffset == lineCount - this.visibleRows) {
                Input.leftSoftHeld = true;
                return;
            }
            Input.fireHeld = true;
            return;
        }
        if (this.state == 4) {
            return;
        }
        // A tap during name entry submits the current name.
        if (this.state == 5) {
            Input.fireHeld = true;
        }
    }

    public final void update()
    {
        // Each call handles at most one key. Every flag it acts on is cleared so a held flag is
        // not handled twice.
        if (this.state == 5) {
            // name entry: up/down change the last letter, right adds one, left removes one.
            if (Input.upHeld) {
                Input.upHeld = false;
                // The last letter cycles through alphabet and wraps from end to start; for
                // example, "AB" with selectedIndex 1 becomes "AC". An empty name gets a single
                // letter.
                this.selectedIndex++;
                if (this.selectedIndex > alphabet.length() - 1) {
                    this.selectedIndex = 0;
                }
                if (playerName.length() > 0) {
                    playerName = new StringBuffer().append(playerName.substring(0, playerName.length() - 1)).append(alphabet.charAt(this.selectedIndex)).toString();
                    return;
                }
                playerName = new StringBuffer().append("").append(alphabet.charAt(this.selectedIndex)).toString();
                return;
            }
            if (Input.downHeld) {
                Input.downHeld = false;
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = alphabet.length() - 1;
                }
                if (playerName.length() > 0) {
                    playerName = new StringBuffer().append(playerName.substring(0, playerName.length() - 1)).append(alphabet.charAt(this.selectedIndex)).toString();
                    return;
                }
                playerName = new StringBuffer().append("").append(alphabet.charAt(this.selectedIndex)).toString();
                return;
            }
            if (Input.rightHeld) {
                // Names are limited to 9 characters; at the limit the key is taken and nothing
                // changes.
                Input.rightHeld = false;
                if (playerName.length() < 9) {
                    this.selectedIndex = 0;
                    // The new letter is alphabet position 0, which matches selectedIndex 0.
                    playerName = new StringBuffer().append(playerName).append(alphabet.charAt(0)).toString();
                    return;
                }
            } else if (Input.leftHeld) {
                Input.leftHeld = false;
                // The name keeps at least one character: at length 1, left resets it to the first
                // alphabet letter. Otherwise the new last character sets selectedIndex, or 0 when
                // it is not in alphabet.
                if (playerName.length() == 1) {
                    this.selectedIndex = 0;
                    playerName = new StringBuffer().append("").append(alphabet.charAt(0)).toString();
                    return;
                }
                playerName = playerName.substring(0, playerName.length() - 1);
                this.selectedIndex = alphabet.indexOf(playerName.charAt(playerName.length() - 1));
                if (this.selectedIndex == -1) {
                    this.selectedIndex = 0;
                    return;
                }
            } else if (Input.rightSoftHeld || Input.fireHeld || Input.leftSoftHeld) {
                // Any select key saves the name: insertScore places it, saveScores writes the
                // table, and control follows the same per-game routing as checkHighScore.
                Input.leftSoftHeld = false;
                Input.rightSoftHeld = false;
                Input.fireHeld = false;
                insertScore(playerName, this.score);
                saveScores(this.slot, this.gameName);
                if (playerName.equals("zQ")) {
                    playerName = new StringBuffer().append(playerName).append(" ").toString();
                }
                if (this.gameName.compareTo("pacman") == 0) {
                    PacmanGame.levelState[0] = Settings.startLevel;
                    PacmanGame.score = 0;
                    GameCanvas2.savedSelection = this.slot;
                    GameCanvas2.setScreen(4);
                    PacmanGame.deathTimer = 0;
                    return;
                }
                if (this.gameName.compareTo("arcanoid") == 0) {
                    this.selectedIndex = 3;
                    this.state = 2;
                    return;
                }
                if (this.gameName.compareTo("asteroids") == 0) {
                    AsteroidsGame.previousMode = AsteroidsGame.menuMode;
                    AsteroidsGame.menuMode = 3;
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                    this.names = null;
                    loadScores(1, this.gameName);
                    this.state = 2;
                    this.done = false;
                }
            }
            return;
        }
        if (this.state != 3) {
            // visibleRows is recomputed on every update. The list uses rowHeight and maxHeight
            // less the padding at top and bottom and the inner padding above the first row, so
            // the last row ends inside the box; the help screen uses its list area and lineHeight.
            this.visibleRows = (maxHeight - (this.padding << 1) - this.innerPadding) / rowHeight;
        } else {
            this.visibleRows = (listBottom - listTop) / lineHeight;
        }
        // activated is cleared each update, so it lasts only for the update in which a row was
        // selected.
        this.activated = false;
        if (Input.upHeld) {
            Input.upHeld = false;
            if (this.state == 1) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    if (this.scrollOffset > this.selectedIndex) {
                        this.scrollOffset--;
                    }
                } else {
                    // Moving above the first row wraps to the last one and scrolls so it is the
                    // bottom visible row; with 8 names and visibleRows 5, scrollOffset becomes 7 -
                    // 5 + 1 = 3.
                    this.selectedIndex = this.names.length - 1;
                    this.scrollOffset = this.selectedIndex - this.visibleRows + 1;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
            } else if (this.scrollOffset > 0) {
                this.scrollOffset--;
            }
            return;
        }
        if (Input.downHeld) {
            Input.downHeld = false;
            if (this.state == 1) {
                if (this.selectedIndex < this.names.length - 1) {
                    this.selectedIndex++;
                    // Scrolls one row when the selection passes the bottom visible row: with
                    // offset 0 and 5 rows, selecting index 5 moves the offset to 1. Going past the
                    // last row wraps to the top.
                    if (this.scrollOffset + this.visibleRows - 1 < this.selectedIndex) {
                        this.scrollOffset++;
                    }
                } else {
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                }
            } else if (this.state == 3 && this.scrollOffset + this.visibleRows < lineCount) {
                this.scrollOffset++;
            }
            return;
        }
        // With no fire or right soft key pressed, only the left soft key acts: it closes the
        // screen in any state.
        if (!Input.rightSoftHeld && !Input.fireHeld) {
            if (Input.leftSoftHeld) {
                Input.leftSoftHeld = false;
                Input.fireHeld = false;
                Input.rightSoftHeld = false;
                this.done = true;
                this.dirty = false;
            }
            return;
        }
        Input.fireHeld = false;
        Input.rightSoftHeld = false;
        Input.leftSoftHeld = false;
        // In state 1 the caller reads activated together with selectedIndex; the score table
        // closes on select.
        switch (this.state) {
            case 1:
                this.activated = true;
                if (this.selectedIndex < this.names.length - 1) {
                    break;
                }
                // the last entry closes the menu
            case 2:
                this.done = true;
                break;
            case 3:
                // Fire in help pages forward so the last drawn line becomes the top line, clamped
                // so the final page stays full. With 30 lines, 10 rows and drawIndex 24, the
                // offset becomes 24 and is cut to 20. On the final page, fire closes the screen.
                if (this.scrollOffset + this.visibleRows < lineCount) {
                    this.scrollOffset = this.drawIndex;
                    if (this.scrollOffset + this.visibleRows > lineCount) {
                        this.scrollOffset = lineCount - this.visibleRows;
                    }
                    break;
                }
                this.done = true;
                break;
            default:
                break;
        }
        this.dirty = false;
    }
}
