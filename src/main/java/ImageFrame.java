/*
 * Wraps a MIDP Image together with its size and drawing transforms. dimensions packs width into
 * bits 0-11, height into bits 12-23 and flag bits from 24 up, so both sizes must stay below 4096.
 * A frame built from another frame shares its image and sets bit 30 of sourceBits, which keeps it
 * off the plain drawImage path. Copies for transforms 4 to 7 are made once and cached.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFrame {
    public Image image;
    int dimensions;
    private int sourceBits;
    private Image transform6;
    private Image transform5;
    private Image transform4;
    private Image transform7;

    public final int getWidth() {
        return this.dimensions & 0xFFF;
    }

    public final int getHeight() {
        return (this.dimensions & 0xFFF000) >>> 12;
    }

    private void setDimensions(int width, int height) {
        this.dimensions = width | height << 12;
    }

    private void setFlag(int bit) {
        this.dimensions |= 1 << (bit + 24);
    }

    private int getSourceX() {
        return this.sourceBits & 0x7FFF;
    }

    private int getSourceY() {
        // Bit 30 is masked off here; the y origin is the bits from 15 up, and the x origin the low
        // 15 bits.
        return (this.sourceBits & 0xBFFFFFFF) >>> 15;
    }

    protected ImageFrame() {
    }

    protected ImageFrame(byte[] buffer) {
        this.load(buffer, 0);
    }

    protected ImageFrame(ImageFrame source, int width, int height) {
        this.setDimensions(width, height);
        this.setFlag(0);
        this.image = source.image;
        // Only bit 30 is set, so the region starts at 0,0 of the shared image.
        this.sourceBits = 1073741824;
    }

    public final void load(byte[] buffer, int flag) {
        // The image is created only once; later calls just set another flag bit.
        if (this.image == null) {
            this.image = Image.createImage(buffer, 0, buffer.length);
            this.setDimensions(this.image.getWidth(), this.image.getHeight());
        }
        this.setFlag(flag);
    }

    public final void draw(Graphics graphics, int x, int y) {
        this.drawTransformed(graphics, x, y, 20, 0);
    }

    public final void drawTransformed(Graphics graphics, int x, int y, int anchor, int transform) {
        // Plain drawImage runs only when the frame is not a sub-frame and the transform is 0.
        // Transforms other than 4 to 7 go through drawRegion on every draw.
        if (((this.sourceBits & 0x40000000) != 0 ? 1 : 0 | (transform != 0 ? 1 : 0)) == 0) {
            graphics.drawImage(this.image, x, y, anchor);
        } else if (transform == 6) {
            // Each of these four caches is built from the region on first use and reused for later
            // draws.
            if (this.transform6 == null) {
                this.transform6 = Image.createImage(this.image, this.getSourceX(), this.getSourceY(), this.getWidth(), this.getHeight(), transform);
            }
            graphics.drawImage(this.transform6, x, y, anchor);
        } else if (transform == 5) {
            if (this.transform5 == null) {
                this.transform5 = Image.createImage(this.image, this.getSourceX(), this.getSourceY(), this.getWidth(), this.getHeight(), transform);
            }
            graphics.drawImage(this.transform5, x, y, anchor);
        } else if (transform == 4) {
            if (this.transform4 == null) {
                this.transform4 = Image.createImage(this.image, this.getSourceX(), this.getSourceY(), this.getWidth(), this.getHeight(), transform);
            }
            graphics.drawImage(this.transform4, x, y, anchor);
        } else if (transform == 7) {
            if (this.transform7 == null) {
                this.transform7 = Image.createImage(this.image, this.getSourceX(), this.getSourceY(), this.getWidth(), this.getHeight(), transform);
            }
            graphics.drawImage(this.transform7, x, y, anchor);
        } else graphics.drawRegion(this.image, this.getSourceX(), this.getSourceY(), this.getWidth(), this.getHeight(), transform, x, y, anchor);
    }
}
