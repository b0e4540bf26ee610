import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basic spritesheet sprite. All sprites are contained in one spritesheet, with a fixed frame size of 16x16
 *
 */
public final class Sprite {
	/**
	 * Sprite instances pool
	 */
	protected static Sprite[] pool = null;
	/**
	 * Secondary sprite list
	 */
	protected static Sprite[] patterns = null;
	/**
	 * A reference to the spritesheet image. All sprites share the same image
	 */
	protected static Image sheet = null;

	/** Depth of this sprite when rendered */
    protected byte layer = 0;
	/**
	 * Animation store that contains the frames of each animation
	 */
    protected int[][] animations = null;
	/**
	 * Holds the pieces of the current animation, or the frame values when there are no animations.
	 * A value is organized in the following way: bits 0-3 hold the sheet column, bits 4-7 the sheet row,
	 * bits 8-15 the Y offset and bits 16-23 the X offset of the piece
	 * \n $BIT 24 If this is set, the Y offset is mirrored
	 * \n $BIT 25 If this is set, the X offset is mirrored
	 */
    protected int[] frames = null;
	/**
	 * Index of the current animation, or of the current frame when there are no animations
     */
    private byte frameIndex = 0;
	/**
	 * The X position on screen which this sprite will be drawn at
	 */
    private int originX = 0;
	/**
	 * The Y position on screen which this sprite will be drawn at
	 */
    private int originY = 0;

	/**
	 * A bitmask selecting how the pieces are placed around the origin
	 * \n $BIT 1 Pieces are drawn with their own flip bits
	 * \n $BIT 0, 2, 3 Pieces are drawn with swapped or mirrored offsets
     */
	private byte flags = 2;

	/**
	 * Reference to the last copy created
     */
    private Sprite copy = null;
	/**
	 * Temporary value for sprite rendering. Holds the sprite piece index to be drawn
     */
	private int pieceIndex = 0;
	/**
	 * Temporary value for sprite rendering. Holds the position where the sprite piece must be drawn based on the frame info
     */
	private int drawX = 0;
	/**
	 * Temporary value for sprite rendering. Holds the position where the sprite piece must be drawn based on the frame info
     */
	private int drawY = 0;
	
    public Sprite() {
    }

	/**
	 * Returns a copy of this sprite instance, with all properties duplicated except the origin position
	 * @param px X origin (on screen position)
	 * @param py Y origin (on screen position)
	 * @return the fresh new instance of this sprite
	 */
    protected final Sprite copyAt(int px, int py) {
        // Each call replaces the copy field, so it only ever references the most recent copy. The
        // animation and frame arrays are shared with this sprite, not duplicated.
        copy = new Sprite();
        copy.layer = layer;
        copy.animations = animations;
        copy.frames = frames;
        copy.originX = px;
        copy.originY = py;

		if(copy.animations != null) {
			copy.frameIndex = -1; // This will set the index at 0 in advanceFrame()
			copy.frames = copy.animations[0];
		}
		else {
			copy.frameIndex = 0;
		}

        return copy;
    }
	
	/**
	 * Advances to the next frame of this sprite. If there are animations, the animation will be changed to the next one; after the last one the animations are cleared
	 * @return false if the last animation has ended
	 */
    protected final boolean advanceFrame() {
        // Past the last animation both arrays are set to null and false is returned. Since draw
        // reads frames.length, frames must be set again before the next draw.
        ++frameIndex;
		if(animations != null) {
			if(frameIndex < animations.length) {
	            frames = animations[frameIndex];
			}
			else {
                frames = animations[frameIndex = 0];
				this.animations = null;
				this.frames = null;
				return false;
			}
		}
		else {
			// Without animations the index wraps: with 3 frames, index 2 advances to 0.
			frameIndex %= frames.length;
		}
		return true;
    }

	/**
	 * Draws a 16x16 tile of an image, clipped to the tile
	 * @param graphics the graphics context to draw to
	 * @param image the source image
	 * @param srcX X position of the tile in the image
	 * @param srcY Y position of the tile in the image
	 * @param width tile width
	 * @param height tile height
	 * @param x X position on screen
	 * @param y Y position on screen
	 */
	private static void drawTile(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// clipRect intersects with the current clip, so the tile never draws outside the caller's
		// area. The saved clip is restored afterwards for the next piece.
		graphics.clipRect(x, y, 16, 16);
		// The whole sheet is drawn shifted so the wanted tile lands at (x, y). A tile at sheet
		// (32, 16) drawn at (100, 50) places the sheet at (68, 34).
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Draws a sprite piece to the screen. Internal
	 * @param graphics the graphics context to draw the sprite to
	 * @param frame the frame info containing the information about the sprite piece to draw
	 */
    private void drawPiece(Graphics graphics, int frame) {
        // Flip bits mirror the piece offsets around the origin
		drawX = originX + (((frame & 0x02000000) != 0) ? 0 - drawX : drawX);
		drawY = originY + (((frame & 0x01000000) != 0) ? 0 - drawY : drawY);

		// Column and row each select a 16 pixel cell, so frame 0x12 reads from sheet position (32,
		// 16). Subtracting 8 centres the tile on the offset point.
		drawTile(graphics, sheet, ((frame & 0xff & 0x0f) << 4), (((frame & 0xff) >> 4) << 4), 16, 16, drawX - 8, drawY - 8);
    }
	
	/**
	 * Draws this sprite to the screen
	 * @param graphics context where to draw the sprite piece
	 */
    protected final void draw(Graphics graphics) {
		if(animations != null) {
	        // Pieces are drawn from last to first, so piece 0 is painted on top. Bit 1 of flags
	        // wins over the others. If none of bits 0 to 3 is set, no piece is drawn.
	        pieceIndex = frames.length - 1;
	        while(pieceIndex != -1) {
				// drawPiece reads drawX and drawY, so both must hold the unsigned offsets (0 to
				// 255) before each call. They are overwritten with screen positions.
				drawX = (frames[pieceIndex] >> 16) & 0xff;
				drawY = (frames[pieceIndex] >> 8) & 0xff;

	            if((flags & 0x02) != 0) {
					drawPiece(graphics, frames[pieceIndex]);
				}
				else
				// Offsets swapped between the axes
				if((flags & 0x01) != 0) {
					// The piece lands at originX plus the Y offset and originY minus the X offset;
					// each flip bit negates its term.
					int frame = frames[pieceIndex];
					drawX = originY + (((frame & 0x02000000) != 0) ? drawX : 0 - drawX);
					drawY = originX + (((frame & 0x01000000) != 0) ? 0 - drawY : drawY);
					drawTile(graphics, sheet, ((frame & 0xff & 0x0f) << 4), (((frame & 0xff) >> 4) << 4), 16, 16, drawY - 8, drawX - 8);
				}
				else
				// Offsets swapped between the axes, mirrored the other way
				if((flags & 0x04) != 0) {
					int frame = frames[pieceIndex];
					// The piece lands at originX minus the Y offset and originY plus the X offset;
					// each flip bit negates its term.
					drawX = originY + (((frame & 0x02000000) != 0) ? 0 - drawX : drawX);
					drawY = originX + (((frame & 0x01000000) != 0) ? drawY : 0 - drawY);
					drawTile(graphics, sheet, ((frame & 0xff & 0x0f) << 4), (((frame & 0xff) >> 4) << 4), 16, 16, drawY - 8, drawX - 8);
				}
				else
				// Offsets mirrored on both axes
				if((flags & 0x08) != 0) {
					int frame = frames[pieceIndex];
					// Both offsets are subtracted from the origin unless their flip bit is set.
					drawX = originX + (((frame & 0x02000000) != 0) ? drawX : 0 - drawX);
					drawY = originY + (((frame & 0x01000000) != 0) ? drawY : 0 - drawY);
					drawTile(graphics, sheet, ((frame & 0xff & 0x0f) << 4), (((frame & 0xff) >> 4) << 4), 16, 16, drawX - 8, drawY - 8);
				}

	            --pieceIndex;
	        }
		}
		else {
			// Without animations only the piece at frameIndex is drawn, always through drawPiece
			// regardless of flags.
			drawX = (frames[frameIndex] >> 16) & 0xff;
			drawY = (frames[frameIndex] >> 8) & 0xff;

			drawPiece(graphics, frames[frameIndex]);
		}
    }
}
