/*
 * Plays one animation of a sprite set and paints its current frame from the GameEngine tables.
 * start loads the segment durations, and advance moves a position through them forward or
 * backward, looping or stopping at the end. The current segment picks the frame. paint walks that
 * frame's parts and elements, swapping in variant alternates, and passes each one to drawElement
 * through static fields set for the call. drawElement applies the flip flags, records a hit box,
 * culls to the canvas and draws.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    int spriteSet;
    int spriteVariant;
    int baseFrame;
    int frameOffset;
    int flags;
    private int layer;
    /**
     * Frame whose hit box was last recorded; -1 forces the next paint to record it again.
     */
    int lastFrame;
    int hitBoxX;
    int hitBoxY;
    int hitBoxWidth;
    int hitBoxHeight;
    private int[] segments;
    boolean loop;
    private int direction;
    /**
     * position runs from 0 to totalLength. prevPosition and target bound the current segment, and
     * target is the end reached next in the current direction.
     */
    private int position;
    private int prevPosition;
    private int target;
    private int segmentCount;
    private int segmentIndex;
    private int totalLength;
    /**
     * Shared by every sprite and valid only during a paint call.
     */
    private static int offsetX;
    private static int offsetY;
    private static Graphics graphics;

    public Sprite() {
        this(0, 0);
    }

    private Sprite(int set, int variant) {
        this.setSpriteSet(0, 0);
    }

    public final boolean isVisible() {
        // segments is assigned only by start, so a sprite is never visible before its first start.
        return GameEngine.hasGraphicsTables() && GameEngine.isVariantLoaded(this.spriteSet, this.spriteVariant) && this.segments != null;
    }

    public final void setSpriteSet(int set, int variant) {
        this.spriteSet = set;
        this.spriteVariant = variant;
        this.lastFrame = -1;
    }

    public final void start(int frame, boolean looping, int newFlags) {
        this.baseFrame = frame;
        // The segment list is picked by spriteSet and by base frame plus offset, so changing either
        // needs start to run again.
        this.segments = GameEngine.animDurations[this.spriteSet][this.baseFrame + this.frameOffset];
        this.segmentCount = this.segments.length;
        this.totalLength = 0;
        for (int j = 0; j < this.segmentCount; j++)
            this.totalLength += this.segments[j];
        Sprite sprite = this;
        sprite.loop = looping;
        sprite.resetSegment(1);
        sprite.position = sprite.prevPosition;
        sprite.direction = 1;
        this.flags = newFlags;
    }

    public final void setFrameOffset(int offset) {
        this.frameOffset = offset;
        this.start(this.baseFrame, this.loop, this.flags);
    }

    public final void setFlags(int newFlags) {
        this.flags = newFlags;
    }

    public final boolean advance(int delta) {
        if (!this.isFinished() && delta != 0) {
            this.position += this.direction * delta;
            // One call can cross several segments. With durations {3,2} going forward from 0,
            // advance(4) enters segment 1 with target 5. advance(2) then reaches 6, which wraps to
            // 1 in segment 0 when looping, or clamps to 5 and returns true otherwise.
            while (this.direction > 0 && this.position >= this.target || this.direction < 0 && this.position <= this.target) {
                if (this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0)) {
                    if (this.loop) {
                        this.position -= this.direction * this.totalLength;
                        this.resetSegment(this.direction);
                        continue;
                    }
                    this.position = this.direction > 0 ? this.totalLength : 0;
                    return true;
                }
                this.segmentIndex += this.direction;
                this.prevPosition = this.target;
                this.target += this.direction * this.segments[this.segmentIndex];
            }
        }
        return false;
    }

    public final void paint(Graphics g, int originX, int originY) {
        Sprite.offsetX = originX;
        Sprite.offsetY = originY;
        Graphics graphics = g;
        Sprite sprite = this;
        Sprite self = this;
        Sprite.graphics = graphics;
        int drawn = 0;
        short frame = GameEngine.animFrameIds[sprite.spriteSet][sprite.baseFrame + sprite.frameOffset][self.segmentIndex];
        Object elementAt = null;
        Object elementAtNext = null;
        short[] partIds   = GameEngine.frameParts   [sprite.spriteSet][frame];
        int[]   partPacked= GameEngine.frameOffsets[sprite.spriteSet][frame];
        short[] altIds  = null, altOffX = null, altOffY = null;
        int spare = 0;
        byte altIndex;
        if ((altIndex = GameEngine.variantGroups[sprite.spriteSet][sprite.spriteVariant]) != -1) {
            altIds  = GameEngine.altElementIds  [(int)altIndex];
            altOffX = GameEngine.altOffsetsX [(int)altIndex];
            altOffY = GameEngine.altOffsetsY [(int)altIndex];
        }
        byte[] totalTable = GameEngine.partSizes[sprite.spriteSet];
        short[][] elements = GameEngine.partElements[sprite.spriteSet]; 
		int[][] partPositions = GameEngine.partOffsets[sprite.spriteSet];

        // Parts are drawn from the last listed to the first, so the first listed ends up on top.
        for (int k = GameEngine.frameSizes[sprite.spriteSet][frame] - 1; k >= 0; k--) {
            int part = partIds[k];
            int packed;

            // Offsets are packed with x in the high 16 bits and y in the low 16, both signed;
            // element positions use the same packing.
            int x   = (packed = partPacked[k]) >> 16;
            int y      = (short) packed;
            short[] partElementIds = elements[part];
            int[] positions = partPositions[part];
			
			// for loop starting from (total-1) and going down to 0
			
			if (altIndex == -1)
   		{
   			for (int j = totalTable[part]-1; j >= 0; j--)
   			{
				int pos = positions[j];
   				self.drawElement(0, frame, (int) partElementIds[j], x + (pos >> 16), y + (int)(short) pos);
   			}
		}
    		else
    		{
	    			// The alternate ids follow the base ids for each variant, at offset count times
	    			// spriteVariant.
	    			int altBase = totalTable[part]*sprite.spriteVariant;
	    			for (int j = totalTable[part]-1; j >= 0; j--)
				{
					int pos = positions[j];
					int x2 = x + (pos >> 16);
					int y2 = y + (int)(short)pos;
					int element = (int)partElementIds[j];
					int alt;
					// A -1 in the alternate slot keeps the base element; any other value indexes
					// the variant group's replacement id and its extra offset.
					if ((alt = (int)partElementIds[altBase+j]) == -1) self.drawElement(0, frame, element, x2, y2);
					else
					{int id = (int) altIds[alt];
					int altDx = altOffX[alt];
					int altDy = altOffY[alt];
					int altX = x2+altDx;
					int altY = y2+altDy;
						self.drawElement(0, frame, id, altX, altY);
					}
				}
    		}
        }
        Sprite.graphics = null;
    }

    public final void setLayer(int newLayer) {
        this.layer = newLayer;
        this.lastFrame = -1;
    }

    /**
     * Reverses direction inside the current segment by swapping its two bounds. position is kept,
     * so playback resumes backward from where it was.
     */
    public final void reverse() {
        int previous = this.prevPosition;
        this.prevPosition = this.target;
        this.target = previous;
        this.direction = -this.direction;
    }

    public final boolean isFinished() {
        // advance clamps to exactly this state: not looping, in the end segment for the current
        // direction, and on its target.
        return !this.loop && this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0) && this.position == this.target;
    }

    public final int getFrameIndex() {
        return GameEngine.animFrameIds[this.spriteSet][this.baseFrame + this.frameOffset][this.segmentIndex];
    }

     private void drawElement(int k, int frame, int element, int relx, int rely) 
    {
    	int width;
	   	int height;
    	ImageFrame image = null;
    	boolean isImage = GameEngine.isImageElement(element);
    	if (isImage)
    	{
			image = GameEngine.getElementImage(element, false);
			// Bit 4 of the element transform marks MIDP Sprite transforms 4 to 7, the 90- and
			// 270-degree ones, which swap width and height.
			if ((GameEngine.getElementTransform(element) & 4) == 0)
			{
				width  = image.getWidth();
				height = image.getHeight();
			}
			else
			{
				width  = image.getHeight();
				height = image.getWidth();
			}
    	}
    	else
    	{
			// Non-image elements are boxes, and their tables are indexed from element 443.
			int index = element - 443;
			width  = GameEngine.boxWidths [index];
			height = GameEngine.boxHeights[index];
   	 }
   	 	// Flag 2 mirrors the box across the sprite's vertical axis while keeping its span: x 5
   	 	// with width 10 becomes -15, covering -15 to -5. Flag 1 does the same vertically.
   	 	if ((this.flags & 2)!=0) relx=-(relx+width);
   	 	if ((this.flags & 1)!=0) rely=-(rely+height);
   	 	if ((this.flags & 4)!=0)
   	 	{
	   	 	// Swaps x with y and width with height without a temporary, after the mirrors. The
	   	 	// right side reads the old value before the assignment inside it runs.
	   	 	relx=rely+relx-(rely=relx);
	   	 	width=height+width-(height=width);
   	 	}
   	 	// Only a box element on the sprite's layer is recorded, in sprite-relative coordinates
   	 	// before the paint offset. Setting lastFrame keeps just the first match per frame and
   	 	// skips recording while the same frame repeats.
   	 	if (this.layer > 0 && this.lastFrame != frame && GameEngine.isHitBoxElement(element) && this.layer == GameEngine.boxLayers[element-443])
		{
	    	this.lastFrame=frame;
	    	this.hitBoxX = relx;
	    	this.hitBoxY = rely;
	    	this.hitBoxWidth  = width;
	    	this.hitBoxHeight = height;
	    	
		}
		rely+=Sprite.offsetY;
		// Elements wholly off the canvas are skipped; an element ending exactly at x 0 still
		// counts as visible.
		if (relx+Sprite.offsetX+width >= 0 && relx+Sprite.offsetX < GameEngine.canvasWidth)
		{
        	if (rely+height >= 0 && rely < GameEngine.canvasHeight)
        	{
		        	if (isImage)
		        	{
		        		image = GameEngine.getElementImage(element, false);
		            	// Anchor 20 is TOP|LEFT, and the sprite flags and the element's own
		            	// transform are combined through GameEngine.
		            	image.drawTransformed(
		                	Sprite.graphics, relx + Sprite.offsetX, rely, 20,
		               	 	GameEngine.combineTransforms(this.flags,GameEngine.getElementTransform(element)));
		               	 	}
		           	else 
		           	{
		           		int color;
		            	// A box with color -1 is not filled, though it can still serve as the hit
		            	// box.
		            	if ((color = GameEngine.effectColors[element - 443]) != -1)
		            	{
		                	Sprite.graphics.setColor(color);
		                	Sprite.graphics.fillRect(relx + Sprite.offsetX, rely, width, height);
					}
				}
			}
    		}
	}
	
    /**
     * Forward play starts in segment 0, spanning 0 to its duration. Backward play starts in the
     * last segment, from totalLength down, so the walk ends at 0.
     */
    private void resetSegment(int dir) {
        if (dir == 1) {
            this.segmentIndex = 0;
            this.prevPosition = 0;
            this.target = this.segments[0];
        } else {
            this.segmentIndex = this.segmentCount - 1;
            this.prevPosition = this.totalLength;
            this.target = this.totalLength - this.segments[this.segmentCount - 1];
        }
    }
}
