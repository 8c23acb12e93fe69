/*
 * Measures and draws text from one glyph sheet image and a metrics resource, both read at
 * construction. load merges two ascending char lists into one sorted table that findCharIndex
 * searches: glyphs, which have a rectangle on the sheet, and extras, which only move the pen.
 * Widths used for anchoring and wrapping come from the same lookup that moves the pen in drawText.
 * wrapText splits text into lines narrower than a limit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private ImageFrame sheet;
    /**
     * Indexed by glyph slot; the offsets are the glyph's top-left pixel in the sheet, and widths
     * and heights give its box there.
     */
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[] glyphWidths;
    private byte[] glyphHeights;
    private byte[] glyphBearingX;
    private byte[] glyphBearingY;
    private byte[] glyphAdvance;
    private byte[] extraAdvance;
    /**
     * charCodes is ascending. Each matching charIndices entry is slot+1 for a glyph or -(extra+1)
     * for an extra, so 0 can mean not found.
     */
    private int[] charCodes;
    private int[] charIndices;
    private int charCount;
    private byte[] extraSpacing;
    private int lineHeight;
    private int ascent;
    private int spacing;

    static {
        // accented character set; the result is not kept
        "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
                .toCharArray();
    }

    /**
     * The high 32 bits give the sheet image resource id and the low 32 bits the metrics resource
     * id.
     */
    public BitmapFont(long ids) {
        this.load((int) (ids >>> 32), (int) ids);
    }

    private void load(int imageId, int dataId) {
        try {
            this.sheet = new ImageFrame(GameEngine.loadBytes(imageId));
            DataInputStream inputStream = new DataInputStream(GameEngine.openResource(dataId));
            inputStream.readUnsignedByte();
            inputStream.readUnsignedByte();
            inputStream.readUnsignedByte();
            inputStream.readUnsignedByte();
            this.ascent = inputStream.readUnsignedByte();
            this.lineHeight = inputStream.readUnsignedByte();
            this.spacing = inputStream.readByte();
            inputStream.readByte();
            int glyphCount = inputStream.readUnsignedShort();
            int extraCount = inputStream.readUnsignedShort();
            this.charCount = glyphCount + extraCount;
            this.charCodes = new int[this.charCount];
            this.charIndices = new int[this.charCount];
            this.glyphOffsetX = new short[glyphCount];
            this.glyphOffsetY = new short[glyphCount];
            this.glyphWidths = new byte[glyphCount];
            this.glyphHeights = new byte[glyphCount];
            this.glyphBearingX = new byte[glyphCount];
            this.glyphBearingY = new byte[glyphCount];
            this.glyphAdvance = new byte[glyphCount];
            this.extraAdvance = new byte[extraCount];
            this.extraSpacing = new byte[extraCount];
            // The i-th char of this string owns the i-th ten-byte record: sheet x and y as shorts,
            // then width, height, bearing x, bearing y, advance and one ignored byte.
            char[] glyphChars = inputStream.readUTF().toCharArray();
            for (int j = 0; j < glyphCount; j++) {
                this.glyphOffsetX[j] = inputStream.readShort();
                this.glyphOffsetY[j] = inputStream.readShort();
                this.glyphWidths[j] = inputStream.readByte();
                this.glyphHeights[j] = inputStream.readByte();
                this.glyphBearingX[j] = inputStream.readByte();
                this.glyphBearingY[j] = inputStream.readByte();
                this.glyphAdvance[j] = inputStream.readByte();
                inputStream.readByte();
            }
            char[] extraChars = inputStream.readUTF().toCharArray();
            for (int j = 0; j < extraCount; j++) {
                this.extraAdvance[j] = inputStream.readByte();
                this.extraSpacing[j] = inputStream.readByte();
            }
            inputStream.close();
            // Two-pointer merge; both lists must be ascending for the binary search to work, and
            // on equal codes the extra goes first. Example: glyphs "AC" and extras " B" give codes
            // space,A,B,C with indices -1,1,-2,2.
            int pos = 0;
            int glyphPos = 0;
            int extraPos = 0;
            while (pos < this.charCount) {
                if (extraPos != extraCount && (glyphPos >= glyphCount || glyphChars[glyphPos] >= extraChars[extraPos])) {
                    this.charIndices[pos] = -extraPos - 1;
                    this.charCodes[pos++] = extraChars[extraPos++];
                } else {
                    this.charIndices[pos] = glyphPos + 1;
                    this.charCodes[pos++] = glyphChars[glyphPos++];
                }
            }
        } catch (Exception e) {}
    }

    /**
     * A non-negative search result is used as a position in charCodes; otherwise the result is 0,
     * which callers treat as no width and nothing drawn.
     */
    private int findCharIndex(char value) {
        int index;
        if ((index = GameEngine.binarySearch(this.charCodes, value, -1, this.charCount - 1)) >= 0)
            return this.charIndices[index];
        return 0;
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    public final int getStringWidth(String str) {
        int len = str.length();
        int i = 0;
        String text = str;
        BitmapFont font = this;
        int width = 0;
        if (text != null)
            for (i = 0; i < len; i++)
                width += font.getCharWidth(text.charAt(i));
        return width;
    }

    /**
     * Chars 1 and 2 are never looked up and count as 0 and 1 pixel. A glyph costs its advance plus
     * spacing, and an extra costs its own spacing.
     */
    public final int getCharWidth(char letter) {
        if (letter == 1)
            return 0;
        if (letter == 2)
            return 1;
        int index;
        int width = 0;
        if ((index = this.findCharIndex(letter)) > 0)
            width = this.glyphAdvance[index - 1] + this.spacing;
        else if (index < 0)
            width = this.extraSpacing[-1 - index];
        return width;
    }

    /**
     * max is a count, not an end index, and the range must fit inside the array.
     */
    private int measureChars(char[] chars, int offset, int max) {
        int num = 0;
        int end = offset + max;
        while (offset < end) {
            num += this.getCharWidth(chars[offset]);
            offset++;
        }
        return num;
    }

    public final int getCharArrayWidth(char[] charArray) {
        return this.measureChars(charArray, 0, charArray.length);
    }

    public final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
        this.drawText(graphics, str.toCharArray(), 0, str.length(), x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), anchor);
    }

    public final void drawChars(Graphics graphics, char[] charArray, int offX, int offY, int attributes) {
        this.drawText(graphics, charArray, 0, charArray.length, offX, offY, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), attributes);
    }

    /**
     * left and top are the region's origin, while right and bottom act as its width and height; a
     * negative right or bottom lifts that limit. The two wrappers pass the current clip.
     */
    public final void drawText(Graphics graphics, char[] chars, int index, int max, int x, int y, int left, int top, int right, int bottom, int anchor) {
        GameEngine.pushClip(graphics);
        try {
            int textWidth = this.measureChars(chars, index, max);
            // The anchor bits are the MIDP Graphics ones: HCENTER shifts by half the measured
            // width and RIGHT by all of it. A width of 40 centered at x 100 starts at 80.
            if ((anchor & 1) != 0)
                x -= textWidth >> 1;
            else if ((anchor & 8) != 0)
                x -= textWidth;
            // BOTTOM lifts by one line height, BASELINE by the ascent and VCENTER by half a line;
            // otherwise y is the top.
            if ((anchor & 32) != 0)
                y -= this.lineHeight;
            else if ((anchor & 64) != 0)
                y -= this.ascent;
            else if ((anchor & 2) > 0)
                y -= this.lineHeight >> 1;
            int end = index + max;
            while (index < end) {
                if (chars[index] == 1) {
                    index++;
                    continue;
                }
                if (chars[index] == 2) {
                    x++;
                    index++;
                    continue;
                }
                int glyph;
                if ((glyph = this.findCharIndex(chars[index])) > 0) {
                    int slot = glyph - 1;
                    byte glyphW = this.glyphWidths[slot];
                    byte glyphH = this.glyphHeights[slot];
                    byte bearingX = this.glyphBearingX[slot];
                    byte bearingY = this.glyphBearingY[slot];
                    byte advance = this.glyphAdvance[slot];
                    int glyphX = x + bearingX;
                    int glyphY = y + bearingY;
                    // Clipping to the glyph box within the region shows only this glyph's part of
                    // the shared sheet; an empty clip skips drawing but still advances the pen.
                    int clipLeft = Math.max(glyphX, left);
                    int clipTop = Math.max(glyphY, top);
                    int clipW = (right < 0 ? glyphX + glyphW : Math.min(glyphX + glyphW, left + right)) - clipLeft;
                    int clipH = (bottom < 0 ? glyphY + glyphH : Math.min(glyphY + glyphH, top + bottom)) - clipTop;
                    if (clipW > 0 && clipH > 0) {
                        graphics.setClip(clipLeft, clipTop, clipW, clipH);
                        // The sheet is placed so its pixel at the glyph offset lands on the glyph
                        // box. A glyph at sheet (20,0) with pen x 50 and bearing 1 puts the sheet
                        // at x 31, so sheet column 20 appears at 51.
                        this.sheet.draw(graphics, x + bearingX - this.glyphOffsetX[slot], y + bearingY - this.glyphOffsetY[slot]);
                    }
                    x += advance + this.spacing;
                } else if (glyph < 0)
                    x += this.extraSpacing[-1 - glyph];
                index++;
            }
        } catch (Exception e) {}
        // Reached even after a swallowed exception, so the pushed clip is always restored.
        GameEngine.popClip(graphics);
    }

    /**
     * Returns the chars plus, for each line, its start, length and pixel width, each stored as a
     * char, so values must fit in 16 bits. Empty text gives no lines, and a trailing newline adds
     * no empty line.
     */
    public final char[][] wrapText(String str, int width) {
        int i = 0;
        String text = str;
        BitmapFont font = this;
        int maxWidth = width;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        int length = text.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] chars = text.toCharArray();
        while (i < length)
            switch (chars[i]) {
                // Chars 3, 11 and 12 are dropped at a line's start; elsewhere they fall through
                // and, like a space, mark a break.
                case 3:
                case 11:
                case 12:
                    if (lineWidth == 0) {
                        i++;
                        continue;
                    }
                case 32:
                    breakPos = i;
                default:
                    int prevWidth = lineWidth;
                    // A line must stay narrower than maxWidth. With 6-pixel chars and width 20,
                    // "ab cd" reaches 24 at 'c' and splits at the space into "ab" and "cd", each
                    // 12 wide.
                    if ((lineWidth += font.getCharWidth(chars[i])) >= maxWidth) {
                        starts.append((char) lineStart);
                        // A line ending at an earlier break is as wide as its chars up to that break.
                        widths.append((char) (lineStart == breakPos ? prevWidth : font.measureChars(chars, lineStart, breakPos - lineStart)));
                        // With no break since the line began, the line is cut just before char i,
                        // which starts the next line.
                        if (lineStart == breakPos) {
                            lengths.append((char) (i - lineStart));
                            breakPos = i;
                            lineWidth = font.getCharWidth(chars[i]);
                        } else {
                            lengths.append((char) (breakPos - lineStart));
                            // A space at the break belongs to neither line. The new line is
                            // remeasured from the break up to and including char i.
                            if (chars[breakPos] == 32)
                                breakPos++;
                            lineWidth = font.measureChars(chars, breakPos, i + 1 - breakPos);
                        }
                        lineStart = breakPos;
                    }
                    i++;
                    break;
                // The newline ends the line without counting toward it, and the next line starts
                // right after it.
                case 10:
                    starts.append((char) lineStart);
                    lengths.append((char) (i - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    ++i;
                    breakPos = i;
                    lineStart = i;
                    break;
            }
        if (length - lineStart > 0) {
            starts.append((char) lineStart);
            lengths.append((char) (length - lineStart));
            widths.append((char) font.measureChars(chars, lineStart, length - lineStart));
        }
        return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray()};
    }
}
