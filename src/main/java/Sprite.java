import javax.microedition.lcdui.Graphics;

public final class Sprite {
    int column;
    int row;
    int baseFrame;
    int frameOffset;
    int flags;
    private int layer;
    int lastFrame;
    int drawX;
    int drawY;
    int width;
    int height;
    private int[] segments;
    boolean loop;
    private int direction;
    private int position;
    private int prevPosition;
    private int target;
    private int segmentCount;
    private int segmentIndex;
    private int totalLength;
    private static int offsetX;
    private static int offsetY;
    private static Graphics graphics;

    public Sprite() {
        this(0, 0);
    }

    private Sprite(int column, int row) {
        this.setPosition(0, 0);
    }

    public final boolean isVisible() {
        return GameEngine.hasGraphicsTables() && GameEngine.isVariantLoaded(this.column, this.row) && this.segments != null;
    }

    public final void setPosition(int column, int row) {
        this.column = column;
        this.row = row;
        this.lastFrame = -1;
    }

    public final void start(int frame, boolean looping, int newFlags) {
        this.baseFrame = frame;
        // The segment list is picked by column and by base frame plus offset, so changing either
        // needs start to run again.
        this.segments = GameEngine.animDurations[this.column][this.baseFrame + this.frameOffset];
        this.segmentCount = this.segments.length;
        this.totalLength = 0;
        for (int j = 0; j < this.segmentCount; j++)
            this.totalLength += this.segments[j];
        Sprite sprite = this;
        sprite.loop = looping;
        sprite.resetSegment(1);
        // After resetSegment(1) prevPosition is 0, so playback always begins at position 0 moving
        // forward.
        sprite.position = sprite.prevPosition;
        sprite.direction = 1;
        this.flags = newFlags;
    }

    public final void setFrameOffset(int offset) {
        this.frameOffset = offset;
        // Restarts with the current loop mode and flags so the new offset picks its own segment
        // list.
        this.start(this.baseFrame, this.loop, this.flags);
    }

    public final void setFlags(int newFlags) {
        this.flags = newFlags;
    }

    public final boolean advance(int delta) {
        if (!this.isFinished() && delta != 0) {
            this.position += this.direction * delta;
            // A large delta can cross several segment boundaries, so it loops until position is
            // short of the target again.
            while (this.direction > 0 && this.position >= this.target || this.direction < 0 && this.position <= this.target) {
                if (this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0)) {
                    if (this.loop) {
                        // Looping wraps by one full length: with total 10, forward position 12
                        // becomes 2 in the first segment.
                        this.position -= this.direction * this.totalLength;
                        this.resetSegment(this.direction);
                        continue;
                    }
                    // Without looping, position clamps to an end and true reports the end was
                    // reached.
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
        short frame = GameEngine.animFrameIds[sprite.column][sprite.baseFrame + sprite.frameOffset][self.segmentIndex];
        Object elementAt = null;
        Object elementAtNext = null;
        short[] partIds   = GameEngine.frameParts   [sprite.column][frame];
        int[]   partPacked= GameEngine.frameOffsets[sprite.column][frame];
        short[] altIds  = null, altOffX = null, altOffY = null;
        int spare = 0;
        byte altIndex;
        if ((altIndex = GameEngine.variantGroups[sprite.column][sprite.row]) != -1) {
            altIds  = GameEngine.altElementIds  [(int)altIndex];
            altOffX = GameEngine.altOffsetsX [(int)altIndex];
            altOffY = GameEngine.altOffsetsY [(int)altIndex];
        }
        byte[] totalTable = GameEngine.partSizes[sprite.column];
        short[][] elements = GameEngine.partElements[sprite.column]; 
		int[][] partPositions = GameEngine.partOffsets[sprite.column];

        for (int k = GameEngine.frameSizes[sprite.column][frame] - 1; k >= 0; k--) {
            int part = partIds[k];
            int packed;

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
	    			// The alternate ids follow the base ids for each row, at offset count times
	    			// row.
	    			int altBase = totalTable[part]*sprite.row;
	    			for (int j = totalTable[part]-1; j >= 0; j--)
				{
					int pos = positions[j];
					int x2 = x + (pos >> 16);
					int y2 = y + (int)(short)pos;
					int element = (int)partElementIds[j];
					int alt;
					if ((alt = (int)partElementIds[altBase+j]) == -1) self.drawElement(0, frame, element, x2, y2);
					else
					{int id = (int) altIds[alt];
					int poorX = altOffX[alt];
					int poorY = altOffY[alt];
					int komjetwegre = x2+poorX;
					int komtiejterug = y2+poorY;
						self.drawElement(0, frame, id, komjetwegre, komtiejterug);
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

    public final void reverse() {
        // Swaps the segment bounds so advance walks the current segment back toward its start.
        int previous = this.prevPosition;
        this.prevPosition = this.target;
        this.target = previous;
        this.direction = -this.direction;
    }

    public final boolean isFinished() {
        // Looping sprites never count as finished.
        return !this.loop && this.segmentIndex == (this.direction > 0 ? this.segmentCount - 1 : 0) && this.position == this.target;
    }

    public final int getFrameIndex() {
        return GameEngine.animFrameIds[this.column][this.baseFrame + this.frameOffset][this.segmentIndex];
    }

     private void drawElement(int k, int frame, int element, int relx, int rely) 
    {
    	int width;
	   	int height;
    	ImageFrame frame2 = null;
    	boolean isImage = GameEngine.isImageElement(element);
    	if (isImage)
    	{
			frame2 = GameEngine.getElementImage(element, false);
			if ((GameEngine.getElementTransform(element) & 4) == 0)
			{
				width  = frame2.getWidth();
				height = frame2.getHeight();
			}
			else
			{
				width  = frame2.getHeight();
				height = frame2.getWidth();
			}
    	}
    	else
    	{
			// Ids below 443 are not images here; ids from 443 index the width, height, colour and
			// layer tables.
			int index = element - 443;
			width  = GameEngine.boxWidths [index];
			height = GameEngine.boxHeights[index];
   	 }
   	 	// Mirroring flips about the origin and also shifts by size so the box keeps its extent: x
   	 	// 4 with width 10 becomes -14.
   	 	if ((this.flags & 2)!=0) relx=-(relx+width);
   	 	if ((this.flags & 1)!=0) rely=-(rely+height);
   	 	if ((this.flags & 4)!=0)
   	 	{
	   	 	// Swaps the two values in place, for the rotated layout.
	   	 	relx=rely+relx-(rely=relx);
	   	 	width=height+width-(height=width);
   	 	}
   	 	// Records the box of the first trackable element in the matching layer once per frame;
   	 	// lastFrame -1 forces a fresh record.
   	 	if (this.layer > 0 && this.lastFrame != frame && GameEngine.isHitBoxElement(element) && this.layer == GameEngine.boxLayers[element-443])
		{
	    	this.lastFrame=frame;
	    	this.drawX = relx;
	    	this.drawY = rely;
	    	this.width  = width;
	    	this.height = height;
	    	
		}
		// Only y gets the origin added here; x gets it at each use below.
		rely+=Sprite.offsetY;
		// Elements wholly outside the clip area are skipped.
		if (relx+Sprite.offsetX+width >= 0 && relx+Sprite.offsetX < GameEngine.canvasWidth)
		{
        	if (rely+height >= 0 && rely < GameEngine.canvasHeight)
        	{
		        	if (isImage)
		        	{
		        		frame2 = GameEngine.getElementImage(element, false);
		            	frame2.drawTransformed(
		                	Sprite.graphics, relx + Sprite.offsetX, rely, 20,
		               	 	GameEngine.combineTransforms(this.flags,GameEngine.getElementTransform(element)));
		               	 	}
		           	else 
		           	{
		           		int d4;
		            	// A colour of -1 means the rect is not drawn.
		            	if ((d4 = GameEngine.effectColors[element - 443]) != -1)
		            	{
		                	Sprite.graphics.setColor(d4);
		                	Sprite.graphics.fillRect(relx + Sprite.offsetX, rely, width, height);
					}
				}
			}
    		}
	}
	
    private void resetSegment(int dir) {
        if (dir == 1) {
            this.segmentIndex = 0;
            this.prevPosition = 0;
            this.target = this.segments[0];
        } else {
            this.segmentIndex = this.segmentCount - 1;
            this.prevPosition = this.totalLength;
            // Backward start: segments 3, 5, 2 give target 8 and prevPosition 10.
            this.target = this.totalLength - this.segments[this.segmentCount - 1];
        }
    }
}
