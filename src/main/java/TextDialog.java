/*
 * Holds and draws a text box with several layouts: a full-screen framed list, a centred frameless
 * box, a chat overlay whose rows expire over time, and a pannable picture. setLines and parseLines
 * wrap source strings to the box width into lines, with one array of wrapped rows per source
 * entry. moveUp, moveDown and scrollToCursor then adjust the shared firstLine, firstLineOffset and
 * cursorLine fields, and paint draws from those fields. pressKey implements multi-tap keypad entry
 * into inputText; paint commits the pending character after commitTimer runs out. The wrap width
 * comes from boxWidth, which setMode sets, so the mode should be chosen before lines are parsed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDialog {

    /**
     * With MODE_MESSAGE, paint returns at once and draws nothing; the other values select the
     * layouts that paint and the move methods switch on.
     */
    public static final int MODE_MESSAGE = -1, MODE_SINGLELINE = 0, MODE_MULTILINE = 1, MODE_2LINES = 2, MODE_NOFRAME=3,
             MODE_CHAT = 4, MODE_PICTURE=5;

    public int mode;
    
    /**
     * Counts chat-mode paint calls since the last row was removed; at (lineDelay + 1) * 20 the
     * oldest row is dropped.
     */
    public int scrollCounter;
    
    public Image themeImage;    
    public Image pictureImage;

    public String title, footer, footerRight;
        
    /**
     * lines[i] holds the wrapped rows of source entry i, and lineColors[i] is the single color
     * used for all of them.
     */
    public String[][] lines;
    public int[] lineColors;
    /**
     * firstLine is the first visible entry and firstLineOffset is the first visible row inside it.
     * In MODE_PICTURE both fields are reused as horizontal and vertical pan offsets in pixels.
     */
    public int firstLine, firstLineOffset;

    /**
     * Set by paint to the top y of the chat area, so the space that the overlay covers can be read
     * from here.
     */
    public int top = GameCanvas.height;
    
    // dlya knopochnogo vvoda
    public String inputText = new String(), pendingChar = new String();
    
    /**
     * There are four layouts of ten strings each, indexed by keypad digit. Repeated presses of one
     * key cycle through its string; for example, pressing 2 three times in layout 0 gives A, then
     * B, then C.
     */
    public String[][] keyTable = new String[][] {
        {"0+", " .,?!;:1()", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", 	"WXYZ9" },
        {"0+", " .,?!;:1()", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",	"wxyz9" },
        {"0+", " .,?!;:1()", "\u0410\u0411\u0412\u04132", "\u0414\u0415\u0416\u04173", "\u0418\u0419\u041A\u041B4", "\u041C\u041D\u041E\u041F5", "\u0420\u0421\u0422\u04236", "\u0424\u0425\u0426\u04277", "\u0428\u0429\u042A\u042B\u042C8",      
 "\u042D\u042E\u042F9" },
        {"0+", " .,?!;:1()", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0436\u04373", "\u0438\u0439\u043A\u043B4", "\u043C\u043D\u043E\u043F5", "\u0440\u0441\u0442\u04436", "\u0444\u0445\u0446\u04477", "\u0448\u0449\u044A\u044B\u044C8","\u044D\u044E\u044F9" } 
    };

    public int keyboardLayout = 0;
    
    /**
     * activeKey is -1 when no character is being composed; charIndex is the position inside that
     * key's string.
     */
    public int activeKey = -1, charIndex = 0;
    
    /**
     * Set to 15 on each key press and counted down once per chat paint while typing; reaching 0
     * commits pendingChar.
     */
    public int commitTimer = 0; 
        

    // polozhenie i razmeryi oblasti
    public int boxX = 0, boxY = 0, boxWidth = GameCanvas.width, boxHeight = GameCanvas.height;
    
    /**
     * The horizontal pixel scroll of the chat input line; paint moves it in steps of a quarter of
     * the screen width.
     */
    public int textScrollX = 0;
    
    public TextDialog() {
        mode = -1;
        try {
            // If the theme fails to load, the error is only printed and themeImage stays null.
            themeImage = Image.createImage("/img/theme.png");
        }
        catch (Exception e) {
            System.out.println("Cannot load theme");
            e.printStackTrace();
        }
    }
    
    public final void setLines(String[] srcLines, boolean replaceLast){
        // A new int array is zero-filled, so every entry added here gets color 0.
        int[] colors = new int[srcLines.length];
        
        parseLines(srcLines, colors, replaceLast);
        
        if (mode == MODE_NOFRAME) {
            int linesCount = 0;
            for(int i=0; i < lines.length; i++)
                linesCount += lines[i].length;
            
            // A frameless box holding fewer than 5 rows shrinks to fit and is re-centred. For
            // example, with a font height of 12 and 3 rows, boxHeight becomes 36 and boxY becomes
            // (height - 36) / 2.
            if (linesCount < 5) {
                boxHeight = GameCanvas.smallFont.getHeight() * linesCount;
                boxY = (GameCanvas.height - boxHeight) / 2;
            }
        }
    }
    
    public final void parseLines(String[] srcLines, int srcColors[], boolean replaceLast) {
        int i;
        StringBuffer buf;
        Vector linesVector;
        char[] chars;
        int lastSpace;
        int linesCount = 0;
        
        // Two pixels of padding on each side are kept free of text.
        int boxWidthPadded = boxWidth - 4;
        System.out.println("parse " + boxWidthPadded);
        
        linesVector = null;
        buf = null;
        
        String[][] origLines;
        int[] origColors;
        // When replaceLast is true, every existing entry is dropped and linesCount stays 0;
        // otherwise the new entries are appended after the old ones.
        if (replaceLast) {
            origLines = new String[srcLines.length][];
            origColors = new int[srcColors.length];
        } else {
            linesCount = lines == null ? 0 : lines.length;
            origLines = new String[srcLines.length + linesCount][];
            origColors = new int[srcColors.length + linesCount];
            for(i=0; i < linesCount; i++) {
                origLines[i] = lines[i];
                origColors[i] = lineColors[i];
            }
        }
        
        for(i = 0; i < srcLines.length; i++) {
            origColors[linesCount + i] = srcColors[i];
            linesVector = new Vector();
            lastSpace = 0;
            int srcLen = srcLines[i].length();
            chars = srcLines[i].toCharArray();
            buf = new StringBuffer();  
            for(int j = 0; j < chars.length; j++) {
                // Records the buffer index of the most recent space, which is where an overflowing
                // row is broken. Example: if "ab cd" overflows at d, lastSpace is 2, so "ab" is
                // emitted, the space is skipped and "cd" carries over.
                if (chars[j] == ' ') lastSpace = buf.length();
                // A newline forces a break, and carriage returns are dropped.
                if (chars[j] == '\n') {
                    linesVector.addElement(buf.toString());
                    buf = new StringBuffer();
                    lastSpace = 0;
                } else {
                    if (chars[j] != '\r') buf.append(chars[j]);
                    if (GameCanvas.smallFont.stringWidth(buf.toString()) > boxWidthPadded) {
                        // no space to break at: the last character starts the next line
                        if (buf.charAt(lastSpace) != ' ') lastSpace = buf.length() - 1;
                        linesVector.addElement(buf.toString().substring(0, lastSpace));
                        if (buf.charAt(lastSpace) == ' ') ++lastSpace;
                        buf= new StringBuffer(buf.toString().substring(lastSpace));
                        lastSpace = 0;
                    }
                }
            }
            // An empty source string still gives one empty row, so every entry has at least one
            // row.
            if (buf.length() > 0 || linesVector.size() == 0) {
                linesVector.addElement(buf.toString());
            }
            origLines[linesCount + i] =  new String[linesVector.size()];
            for(int j = 0; j < origLines[linesCount + i].length; j++)
                origLines[linesCount + i][j] = (String)linesVector.elementAt(j);
        }

        // The view and cursor go back to the top after each parse.
        firstLine = 0;
        firstLineOffset = 0;
        cursorLine = 0;
        
        lines = null;
        lines = origLines;
        lineColors = null;
        lineColors = origColors;
    }

	public int cursorLine;

    public final void pressKey(int key){
        // A key of -1 commits the pending character; paint sends it when commitTimer expires.
        if (key == -1) {
            inputText += pendingChar;
            pendingChar = "";
            activeKey = -1;
            return;
        }
        if (key < 10) {
            // Pressing a different key commits the previous key's pending character before
            // starting a new cycle.
            if (key != activeKey) {
                if (activeKey != -1) {
                    // pendingno obyichno nachalo kakoy-to novoy perekluchki bykv
                    inputText += pendingChar;
                }
                activeKey = key;
                charIndex = 0;
            } else {
                // The index wraps to the start after the key's last character; for "ABC2", the
                // fifth press gives A again.
                charIndex = (charIndex + 1) % keyTable[keyboardLayout][activeKey].length();
            }
            pendingChar = keyTable[keyboardLayout][activeKey].substring(charIndex, charIndex + 1);
            commitTimer = 15;
        }else 
            if (key == 10) {
                // Key 10 first cancels a character being composed; only when nothing is pending
                // does it delete the last committed character.
                if (activeKey != -1) {
                    // sbros nabiraemoy bukvy
                    activeKey = -1;
                    pendingChar = "";
                    return;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                return;
            } else 
                if (key == 11) {
                    // ochistka vvoda
                    inputText = "";
                    pendingChar = "";
                    activeKey = -1;
                    textScrollX = 0;
                    return;
                } else
                    if (key == 12) 
                        keyboardLayout = (keyboardLayout + 1) % keyTable.length;
    }
    
    public final void setMode(int newMode) {
        // Entering chat mode clears all rows and the expiry counter.
        if (newMode == MODE_CHAT) {
            lines = null;
            scrollCounter = 0;
        }
        
        mode = newMode;
        
        if (mode == MODE_NOFRAME) {
            // The frameless box is 4/6 of the screen wide, five rows tall and centred; for
            // example, a width of 240 gives boxWidth 160 and boxX 40.
            boxWidth = GameCanvas.width * 4 / 6;
            boxHeight = GameCanvas.smallFont.getHeight() * 5;
            boxX = (GameCanvas.width - boxWidth) / 2;
            boxY = (GameCanvas.height - boxHeight) / 2;
        } else {
            boxX = boxY = 0;
            boxWidth = GameCanvas.width;
            boxHeight = GameCanvas.height;
        }
        
        cursorLine = 0;
    }
    
    public final void scrollLeft() {
        switch(mode)
        {
        case MODE_PICTURE:
            // Because paint subtracts firstLine from the picture's x, scrolling right moves the
            // image left by 5 pixels.
            firstLine -= 5;
            Main.canvas.repaint();
            break;
        }
    }
    
    public final void scrollRight() {
        switch(mode)
        {
        case MODE_PICTURE:
            firstLine += 5;
            Main.canvas.repaint();
            break;
        }
    }

    
    public final void moveUp() {
        if (mode == MODE_PICTURE) {
             // In picture mode this pans vertically by 5 pixels, using firstLineOffset as the y
             // offset.
             firstLineOffset -= 5;
        }
        else if ((mode == MODE_MULTILINE || mode == MODE_2LINES || mode == MODE_NOFRAME) && cursorLine > 0) {
                    --cursorLine;
                    scrollToCursor();
        } else if (mode == MODE_SINGLELINE) {
            // Single-line mode scrolls one row at a time: it stops at the very top, or steps back
            // to the last row of the previous entry.
            --firstLineOffset;
            if (firstLineOffset < 0 && firstLine == 0) firstLineOffset = 0;
            if (firstLineOffset < 0) {
                --firstLine;
                firstLineOffset = lines[firstLine].length - 1;
            }
        }
        Main.canvas.repaint();
    }
    
    public final void moveDown() {
        if (mode == MODE_PICTURE) {
            firstLineOffset += 5;
        }else if ((mode == MODE_MULTILINE || mode == MODE_NOFRAME) && cursorLine < lines.length - 1) {
            ++cursorLine;
            scrollToCursor();
        } else if (mode == MODE_2LINES && cursorLine < lines.length - 2) {
            ++cursorLine;
            scrollToCursor();
        } else
            if (mode == MODE_SINGLELINE) {
                ++firstLineOffset;
                if (firstLineOffset >= lines[firstLine].length) {
                    ++firstLine;
                    firstLineOffset = 0;
                }
                // These header and footer heights match what paint reserves in framed modes.
                int yPos = GameCanvas.boldFont.getHeight() + 2;
                int footerHeight = GameCanvas.smallFont.getHeight() + 2;
                int linesLimit = (GameCanvas.height - yPos - footerHeight) / GameCanvas.smallFont.getHeight();
                int linesCount = 0;
                for(int k = firstLine; k < lines.length; k++)
                    linesCount += (k == firstLine ? lines[firstLine].length - firstLineOffset : lines[k].length);
                // If fewer rows remain below the new position than fit on screen, moveUp is called
                // until the page is full again. Example: a limit of 10 with 7 rows left causes 3
                // moveUp calls.
                while(firstLine > 0 || firstLineOffset > 0) {
                    if (linesCount >= linesLimit) break;
                    moveUp();
                    linesCount++;
                }
            }
        Main.canvas.repaint();        
    }
    
    private void scrollToCursor() {
        // A cursor above the view becomes the first visible entry.
        if (firstLine > cursorLine) firstLine = cursorLine;
        else {
            // Walks entries from firstLine, adding up their heights to find the top y of the
            // target entry. While that entry's bottom passes below the box bottom, entries are
            // dropped from the top. Scrolling stops once the target entry is first, so a tall
            // entry is shown from its top.
            int yPos = boxY + (mode == MODE_NOFRAME ? 0 : GameCanvas.boldFont.getHeight() + 2);
            for(int i = firstLine; i < lines.length; i++) {
                if ((mode != MODE_2LINES && i == cursorLine) || (mode == MODE_2LINES && i == cursorLine + 1)) {
                    int bottom = boxY + boxHeight - (mode == MODE_NOFRAME ? 0 : GameCanvas.smallFont.getHeight() + 2);
                    while(firstLine < i && yPos + GameCanvas.smallFont.getHeight() * lines[i].length  > bottom) {
                        yPos -= GameCanvas.smallFont.getHeight() * lines[firstLine].length;
                        firstLine++;
                    }
                    break;
                }
                yPos += GameCanvas.smallFont.getHeight() * lines[i].length;
            }
        }
    }
    
    public final void paint(Graphics g) {
        
        if (mode == MODE_CHAT) {
            if(Main.game.saying) {
                g.setColor(192, 255, 192);
                g.fillRect(0, GameCanvas.height - GameCanvas.smallFont.getHeight(), 
                        GameCanvas.width, GameCanvas.smallFont.getHeight());
                // Example with a width of 240: text 190 pixels wide with scroll 0 reaches 180, so
                // the scroll becomes 60. The scroll steps back once the visible text is narrower
                // than 60 pixels.
                if (GameCanvas.smallFont.stringWidth(inputText) - textScrollX >= GameCanvas.width * 3 / 4)
                    textScrollX += GameCanvas.width / 4;
                else
                    if (textScrollX > 0 && GameCanvas.smallFont.stringWidth(inputText)
                    - textScrollX < GameCanvas.width * 1 / 4)
                        textScrollX -= GameCanvas.width / 4;
                g.setColor(0);
                g.drawString(inputText, -textScrollX, GameCanvas.height - GameCanvas.smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
                g.setColor(128, 0, 0);
                // The pending character is drawn in dark red, directly after the committed text.
                g.drawString(pendingChar, GameCanvas.smallFont.stringWidth(inputText) - textScrollX, GameCanvas.height - GameCanvas.smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);

                if (commitTimer > 0) {
                    --commitTimer;
                    if (commitTimer == 0) {
                        pressKey(-1);
                    }
                }
            }
        }

        
        // With no rows, the chat area collapses to the bottom edge, raised by one row when quick
        // chat is enabled.
        if (mode == MODE_MESSAGE || lines == null) {
            if (mode == MODE_CHAT)
                top = GameCanvas.height - (Main.game.qChatEnabled ? GameCanvas.smallFont.getHeight() : 0);
            return;
        }
        int yPos = 0, footerHeight = 0;
        g.setFont(GameCanvas.smallFont);
        
        if (mode == MODE_CHAT) {
            yPos = 0;
            int linesCount = 0;
            for(int k = 0; k < lines.length; k++) {
                linesCount += lines[k].length;
            }
            // Removes one oldest row per pass, either while the total exceeds Main.game.lineCount
            // or when the expiry count is reached. The counter is reset after each removal, so
            // expiry removes at most one row per period. Removing the last row of an entry drops
            // the entry and its color; removing the only remaining row clears lines and stops
            // painting.
            while(linesCount > Main.game.lineCount || scrollCounter >= (Main.game.lineDelay + 1 ) * 20) {
                if (lines[0].length > 1) {
                    String[] temp = new String[lines[0].length - 1];
                    for(int k = 0; k < temp.length; k++) {
                        temp[k] = lines[0][k + 1];
                    }
                    lines[0] = null;
                    lines[0] = temp;
                } else {
                    // odinochnaya stroka no vseravno ydalyaem
                    if (lines.length == 1) {
                        lines = null;
                        scrollCounter = 0;
                        return;
                    }
                    String[][] tempA = new String[lines.length - 1][];
                    int[] tempC = new int[lineColors.length - 1];
                    for(int k = 0; k < tempA .length; k++) {
                        tempA[k] = lines[k + 1];
                        tempC[k] = lineColors[k + 1];
                    }
                    lines = null;
                    lines = tempA;
                    lineColors = null;
                    lineColors = tempC;
                }
                linesCount--;
                scrollCounter = 0;
            }
            
            // pozitsiya poloski zavisit ot chisla strok teksta
            yPos = GameCanvas.height - GameCanvas.smallFont.getHeight() * linesCount - 1;
            if(Main.game.saying)
                    yPos -= GameCanvas.smallFont.getHeight();
            top = yPos;
                        
            g.setColor(255, 255, 255);
            g.fillRect(0, yPos, GameCanvas.width, GameCanvas.smallFont.getHeight() * linesCount + 1);

            ++scrollCounter;
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            if (mode == MODE_NOFRAME) {
                yPos = 0; footerHeight = 0;
            } else {
                // Framed modes reserve a bold-font header band and a small-font footer band, each
                // with two extra pixels.
                yPos = GameCanvas.boldFont.getHeight() + 2;
                footerHeight = GameCanvas.smallFont.getHeight() + 2;
                
            }
        }
        
        if (mode == MODE_PICTURE) {
            // The picture is centred on the screen and shifted by the pan offsets.
            g.drawImage(pictureImage, GameCanvas.width / 2 - firstLine, GameCanvas.height / 2 - firstLineOffset, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            int y = yPos + boxY;
            int i = firstLine, j = firstLineOffset;
            do {
                // Only at the first row of the highlighted entry is the background filled, and it
                // spans all of that entry's rows.
                if (j == 0 && ((mode == MODE_MULTILINE || mode == MODE_NOFRAME) && i == cursorLine || mode == MODE_2LINES && i == cursorLine + 1)) {
                    g.setColor(0xffff8c);
                    g.fillRect(boxX, y, boxWidth, GameCanvas.smallFont.getHeight() * lines[i].length);
                }
                g.setColor(lineColors[i]);
                g.drawString(lines[i][j], boxX + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                // Drawing stops once the next row would start at or below the bottom of the box
                // minus the footer.
                if ((y += GameCanvas.smallFont.getHeight()) >= boxY + boxHeight - footerHeight) break;
                ++j;
                if (j >= lines[i].length) {
                    ++i; j = 0;
                }
            } while (i < lines.length);
        }
  
       if (mode != MODE_CHAT && mode != MODE_NOFRAME) {
            g.setColor(0);
            // The leftmost 64 pixels of the theme image are tiled across in 64-pixel columns.
            // Theme row 16 is centred in the header band and row 48 in the footer band, so those
            // two areas of the image supply the header and footer art.
            for(int i = 0; i < GameCanvas.width; i += 64) {
                g.setClip(i, 0, 64, yPos);
                g.drawImage(themeImage, i, yPos / 2 - 16, Graphics.LEFT | Graphics.TOP);
                g.setClip(i, GameCanvas.height - footerHeight, 64, footerHeight);
                g.drawImage(themeImage, i, GameCanvas.height - footerHeight / 2 - 48, Graphics.LEFT | Graphics.TOP);
            }
            // The clip is reset so that the title and footer text can draw anywhere.
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            
            g.setFont(GameCanvas.boldFont);
            if (title != null) g.drawString(title, 1, 1, Graphics.LEFT | Graphics.TOP);
            g.setFont(GameCanvas.smallFont);
            if (footer != null) g.drawString(footer, 1, GameCanvas.height - footerHeight + 1, Graphics.LEFT | Graphics.TOP);
            if (footerRight != null) g.drawString(footerRight, GameCanvas.width - 1, GameCanvas.height - footerHeight + 1, Graphics.RIGHT | Graphics.TOP); 
        }        
    }

}
