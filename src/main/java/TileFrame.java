/*
 * Wraps an MIDP Image with its packed size and flags, and draws all of it or a sub-region. The
 * byte[] path decodes the image once; the copying constructor shares another frame's image as a
 * region at source 0,0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileFrame {
    public Image image;
    // Width in bits 0-11, height in bits 12-23, flags from bit 24 upward.
    int size;
    // Source x in the low 15 bits, source y above it; bit 30 marks a sub-region of the image.
    private int regionBits;

    public final int getWidth() { return size & 0xFFF; }

    public final int getHeight() { return (size & 0xFFF000) >>> 12; }

    /**
     * Overwrites the whole word, clearing any flags; widths above 4095 spill into the height bits.
     */
    private void setSize(int width, int height) {
        size = width | (height << 12);
    }

    /**
     * Flag n lands at bit 24+n, so setFlag(0) sets 0x01000000.
     */
    private void setFlag(int bit) {
        size = size | (1 << (bit + 24));
    }

    protected TileFrame() {
    }

    protected TileFrame(byte[] data) {
        loadImage(data, 0);
    }

    protected TileFrame(TileFrame source, int width, int height) {
        setSize(width, height);
        setFlag(0);
        image = source.image;
        // Only bit 30 is set, so the decoded source x and y are both 0.
        regionBits = 1073741824;
    }
    public final void loadImage(byte[] data, int flag) {
        // Later calls keep the existing image and size and only add the flag.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }

        setFlag(flag);

    }

    public final void draw(Graphics graphics, int x, int y) {
        // Anchor 20 is TOP|LEFT; transform 0 is TRANS_NONE.
        drawRegion(graphics, x, y, 20, 0);
    }

    public final void drawRegion(Graphics graphics, int x, int y, int anchor, int transform) {
        if ((regionBits & 0x40000000) != 0 || transform != 0) {
            // Bit 30 is masked off before shifting so it does not leak into source y.
            graphics.drawRegion(image, regionBits & 32767, (regionBits & -1073741825) >>> 15, getWidth(), getHeight(), transform, x, y, anchor);
        } else {
            graphics.drawImage(image, x, y, anchor);
        }


    }
}
