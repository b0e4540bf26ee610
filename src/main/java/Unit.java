import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the tilemap, drawn from a 16x32 frame character sheet
 *
 */
public final class Unit implements Renderable {
	/**
	 * Index of the character sheet
	 */
	private byte kind = 0;
	/**
	 * Shared by all units; loadImage replaces it, so the most recently loaded character sheet is
	 * used for every unit.
	 */
	private static Image sprites = null;

	protected byte[] frameData = null;
	/**
	 * Player HP: maximum in the high 16 bits, current in the low 16 bits
	 */
	protected static int hpPacked = 0;
	/**
	 * Player level
	 */
	protected static byte level = 1;
	protected final short[][] grid = new short[10][5];

	/**
	 * Facing direction bits (8 up, 4 left, 2 down, 1 right)
	 */
	protected byte facing = -1;

	/**
	 * Mover id used by the current path (0 for none)
	 */
	private static byte lockedMoverId = 0;

	private static final int[] upFrames = new int[8];
	private static final int[] leftFrames = new int[8];
	private static final int[] downFrames = new int[8];
	private static final int[] rightFrames = new int[8];
	private static int[] activeFrames = null;

	/**
	 * If this is true the unit is following a path
	 */
	protected boolean inPath = false;
	/**
	 * Position X which is being moved to
	 */
	private static int pathX = 0;
	/**
	 * Position Y which is being moved to
	 */
	private static int pathY = 0;
	private static int stateFlags = 0;

	/**
	 * Player points
	 */
	protected static int score = 0;
	/**
	 * Set when the player HP reaches zero
	 */
	protected static boolean frozen = false;
	protected static Unit[] activeUnits = null;
	protected static Unit[] unitTable = null;

	static boolean visible = true;

	/**
	 * Current animation frame being drawn
	 */
	private int frameIndex = 0;
	/**
	 * Movement steps
	 */
	private int stepX = 0;
	private int stepY = 0;
	/**
	 * Nodes of the path being followed
	 */
	private Enumeration pathIter = null;
	private static PathNode currentNode = null;

	/**
	 * Level progress temp
	 */
	private static int progressTmp = 0;
	protected static int hurtTimer = 0;
	public Unit(byte direction, byte id) {
		this.kind = 1;
	}
	protected static void setVisible(boolean u) {
		visible = u;
	}
	protected static void addUnit(int id) {
        // The group holds at most four units, and a unit already present is not added twice. Each
        // change builds a new array.
        if (activeUnits.length > 3) {
            return;
        }

        for (int i = activeUnits.length - 1; i != -1; i--) {
            if (activeUnits[i] == unitTable[id]) {
                return;
            }
        }

        Unit[] newGroup = new Unit[activeUnits.length + 1];
        System.arraycopy(activeUnits, 0, newGroup, 0, activeUnits.length);
		newGroup[newGroup.length - 1] = unitTable[id];
        activeUnits = newGroup;
	}
	/**
	 * Increases the points of player
	 * @param points to increase by
	 */
	protected static final void addScore(int points) {
		// Calculate the new level of player
		if((score += points) < 0) {
			// Points can lower the score, but not below zero.
			score = 0;
		}

		// Each level needs 100 more points. At level 1 a score of 250 loops twice and ends at
		// level 3.
		while (score >= level * 100) {
			// Raise the maximum HP by 2 and refill the current HP
			hpPacked = (hpPacked >> 16) & 0xffff;
			// Max 12 becomes 14, and the packed value becomes 14 << 16 | 14 = 917518.
			hpPacked += 2;
			hpPacked = (hpPacked << 16) | hpPacked;

			++level;
		}
	}
	protected static void removeUnit(int id) {
        // At least one unit always stays in the group. An id not in the group leaves it unchanged.
        if (activeUnits.length < 2) {
            return;
        }

        for (int i = activeUnits.length - 1; i != -1; i--) {
            if (activeUnits[i] == unitTable[id]) {
                Unit[] newGroup = new Unit[activeUnits.length - 1];
                if (i > 0) {
                    System.arraycopy(activeUnits, 0, newGroup, 0, i);
                }
                if (i < newGroup.length) {
                    // Shifts the units after position i down by one, so removing index 1 of four
                    // keeps entries 0, 2 and 3.
                    System.arraycopy(activeUnits, i + 1, newGroup, i, newGroup.length - i);
                }
                activeUnits = newGroup;
                return;
            }
        }
	}
	protected final void loadImage() {
		sprites = null;
		try {
			// The file name is built from kind, so kind must be set before this call. On a load
			// failure sprites stays null.
			sprites = Image.createImage("/c" + kind + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maximum and current HP both start at 12: 12 << 16 | 12 = 786444.
	 */
	protected static void resetHealth() {
		// Pack player default HP into integer value
		hpPacked = 786444;
	}
	protected final void initFrames(byte kind, boolean clear) {
		// Frame numbers index an 18 column sheet, so up uses row 0, right row 1, down row 2 and
		// left row 3. Each cycle has 8 entries and shows every pose twice.
		this.kind = kind;
		// Up
		upFrames[0] = 1;
		upFrames[1] = 2;
		upFrames[2] = 2;
		upFrames[3] = 1;
		upFrames[4] = 1;
		upFrames[5] = 0;
		upFrames[6] = 0;
		upFrames[7] = 1;
		// Left
		leftFrames[0] = 55;
		leftFrames[1] = 54;
		leftFrames[2] = 54;
		leftFrames[3] = 55;
		leftFrames[4] = 55;
		leftFrames[5] = 56;
		leftFrames[6] = 56;
		leftFrames[7] = 55;
		// Down
		downFrames[0] = 37;
		downFrames[1] = 36;
		downFrames[2] = 36;
		downFrames[3] = 37;
		downFrames[4] = 37;
		downFrames[5] = 38;
		downFrames[6] = 38;
		downFrames[7] = 37;
		// Right
		rightFrames[0] = 19;
		rightFrames[1] = 18;
		rightFrames[2] = 18;
		rightFrames[3] = 19;
		rightFrames[4] = 19;
		rightFrames[5] = 20;
		rightFrames[6] = 20;
		rightFrames[7] = 19;
		// The first matching bit wins, in the order up, left, down, right. The initial facing of
		// -1 has all bits set and selects up. With facing 0 the previous sequence stays.
		if ((facing & 0x08) != 0) {
			activeFrames = upFrames;
		} else if ((facing & 0x04) != 0) {
			activeFrames = leftFrames;
		} else if ((facing & 0x02) != 0) {
			activeFrames = downFrames;
		} else if ((facing & 0x01) != 0) {
			activeFrames = rightFrames;
		}
	}

	protected final void setFacing(byte dir) {
		if(dir != facing) {
			this.facing = dir;
			// While a path runs with bit 0x80 set, the facing changes but the animation sequence
			// does not.
			if(!inPath || (stateFlags & 0x80) == 0) {
				if ((facing & 0x08) != 0) {
					activeFrames = upFrames;
				} else if ((facing & 0x04) != 0) {
					activeFrames = leftFrames;
				} else if ((facing & 0x02) != 0) {
					activeFrames = downFrames;
				} else if ((facing & 0x01) != 0) {
					activeFrames = rightFrames;
				}
			}
		}
	}
	private void advanceFrame() {
		frameIndex += 1;
		// Wraps back to 0 after the eighth entry.
		frameIndex = frameIndex < activeFrames.length ? frameIndex : 0;
	}
	protected final boolean moveUp() {
		setFacing((byte) 8);
		// The unit is 32 pixels high and posY is its top, so its foot tile is one row below posY
		// >> 4. Each move covers 4 pixels; during path following, step covers the other 12 of the
		// tile.
		if(!GameCanvas2.isBlocked(posX >> 4, (posY >> 4) + 1, posX >> 4, (posY >> 4), 5, true, false)) {
			stepX = 0;
			stepY = -4;

			posY += stepY;
			if(!inPath || (stateFlags & 0x80) == 0) {
				advanceFrame();
			}

			GameCanvas2.redrawScroll(0, -1);

			GameCanvas2.centerCamera(posX, posY);
			return true;
		}
		// A blocked move still turns the unit and requests a redraw.
		GameCanvas2.needsRedraw = true;
		return false;
	}
	protected final boolean moveDown() {
		setFacing((byte) 2);
		if(!GameCanvas2.isBlocked(posX >> 4, (posY >> 4) + 1, posX >> 4, (posY >> 4) + 2, 7, true, false)) {
			stepX = 0;
			stepY = 4;

			posY += stepY;
			if(!inPath || (stateFlags & 0x80) == 0) {
				advanceFrame();
			}

			GameCanvas2.redrawScroll(0, 1);

			GameCanvas2.centerCamera(posX, posY);
			return true;
		}
		GameCanvas2.needsRedraw = true;
		return false;
	}
	protected final boolean moveRight() {
		setFacing((byte) 1);
		if(!GameCanvas2.isBlocked(posX >> 4, (posY >> 4) + 1, (posX >> 4) + 1, (posY >> 4) + 1, 6, true, false)) {
			stepX = 4;
			stepY = 0;

			posX += stepX;
			if(!inPath || (stateFlags & 0x80) == 0) {
				advanceFrame();
			}

			GameCanvas2.redrawScroll(1, 0);

			GameCanvas2.centerCamera(posX, posY);
			return true;
		}
		GameCanvas2.needsRedraw = true;
		return false;
	}
	protected final boolean moveLeft() {
		setFacing((byte) 4);
		if(!GameCanvas2.isBlocked(posX >> 4, (posY >> 4) + 1, (posX >> 4) - 1, (posY >> 4) + 1, 4, true, false)) {
			stepX = -4;
			stepY = 0;

			posX += stepX;
			if(!inPath || (stateFlags & 0x80) == 0) {
				advanceFrame();
			}

			GameCanvas2.redrawScroll(-1, 0);

			GameCanvas2.centerCamera(posX, posY);
			return true;
		}
		GameCanvas2.needsRedraw = true;
		return false;
	}
	protected final void step() {
		if(!inPath || (stateFlags & 0x80) == 0) {
			advanceFrame();
		}

		posX += stepX;
		posY += stepY;

		// Update the depths of this image in the map
		if ((posX & 0x0f) == 0 && (posY & 0x0f) == 0) {
			updateDepth();
		}

		GameCanvas2.centerCamera(posX, posY);
		GameCanvas2.recomputeWrap();
		GameCanvas2.needsRedraw = true;
	}

	protected final void startPath(int targetX, int targetY, int extra, byte id, byte mode) {
		Unit.lockedMoverId = id;
		// The high nibble of mode picks the facing at the start and the low nibble the facing at
		// the end; bit 0x80 holds the walking animation. With 0x80 set the high nibble matches no
		// case, so the facing is kept.
		stateFlags = mode;

		// Facing at path start
		switch(mode & 0xf0) {
			case 0x10:
			setFacing((byte) 8);
			break;
			case 0x20:
			setFacing((byte) 4);
			break;
			case 0x30:
			setFacing((byte) 2);
			break;
			case 0x40:
			setFacing((byte) 1);
			break;
		}

		// Lock the mover while the path is followed
		if((Unit.lockedMoverId & 0xff) > 0 && GameCanvas2.gridMovers[(Unit.lockedMoverId & 0xff) - 1] != null) {
			// Paired with the decrement when the path ends. The mover index is id minus one, and
			// id 0 means no mover.
			GameCanvas2.gridMovers[(Unit.lockedMoverId & 0xff) - 1].lockCount++;
		}
		this.inPath = true;
		// Paths run from the foot tile, (posY + 16) >> 4. The target is stored in pixels so that a
		// blocked step can rebuild the path.
		this.pathIter = GameCanvas2.findPath(this.posX >> 4, (this.posY + 16) >> 4, targetX, targetY, 0, true);
		pathX = targetX << 4;
		pathY = targetY << 4;
	}

	protected final void updatePath() {
		// A new node is taken only on tile boundaries; between them step carries on the current 4
		// pixel motion, so one tile takes one move and three steps.
		if((posX & 0x0f) == 0 && (posY & 0x0f) == 0) {
			if(pathIter != null && pathIter.hasMoreElements()) {
				boolean blocked = false;

				currentNode = (PathNode) pathIter.nextElement();

				// Check the x axis
				if(posX < (currentNode.x << 4)) {
					blocked = !moveRight();
				}
				else if(posX > (currentNode.x << 4)) {
					blocked = !moveLeft();
				}
				// Check the y axis
				else if(posY + 16 < (currentNode.y << 4)) {
					blocked = !moveDown();
				}
				else {
					blocked = !moveUp();
				}

				// If we couldn't move, rebuild the path from the current position
				if(blocked) {
					pathIter = GameCanvas2.findPath(posX >> 4, (posY + 16) >> 4, pathX >> 4, pathY >> 4, 0, true);
				}
			}
			else {
				if((Unit.lockedMoverId & 0xff) > 0 && GameCanvas2.gridMovers[(Unit.lockedMoverId & 0xff) - 1] != null) {
					GameCanvas2.gridMovers[(Unit.lockedMoverId & 0xff) - 1].lockCount--;
				}

				// Also reached when findPath returned null, so such a path ends at once and still
				// releases the lock.
				this.inPath = false;
				// Face to the specified orientation at path end
				switch(stateFlags & 0x0f) {
					case 0x01:
					setFacing((byte) 8);
					break;
					case 0x02:
					setFacing((byte) 4);
					break;
					case 0x03:
					setFacing((byte) 2);
					break;
					case 0x04:
					setFacing((byte) 1);
					break;
				}

				// Determine the orientation from the current animation if none is set
				if((stateFlags & 0x0f) == 0x00) {
					// Facing is set directly instead of through setFacing, so the frames shown are
					// left unchanged.
					if(activeFrames == upFrames) {
						facing = 0x08;
					}
					else if(activeFrames == leftFrames) {
						facing = 0x04;
					}
					else if(activeFrames == downFrames) {
						facing = 0x02;
					}
					else if(activeFrames == rightFrames) {
						facing = 0x01;
					}
				}

				GameCanvas2.needsRedraw = true;
			}
		}
		else {
			step();
		}
	}

	/**
	 * Returns the progress of the player towards the next level
	 * @return the progress scaled to 64
	 */
	protected static final int getLevelProgress() {
		// Points gained since the current level began
		if((progressTmp = (score - (100 * (level - 1)))) > 0) {
			// Progress is scaled to 64. At level 2 a score of 150 is 50 points in, giving 50 * 64
			// / 100 = 32.
			return (progressTmp << 6) / 100;
		}
		return 0;
	}
	/**
	 * Restores a percentage of the given HP amount, up to the maximum HP
	 * @param hp amount of HP
	 * @param percent percentage of the amount to restore
	 */
	protected static void heal(int hp, int percent) {
		// Don't heal if the player is down
		if(frozen) {
			return;
		}
		// The low 16 bits rise by hp * percent / 100 but are capped at the high 16 bits. With max
		// 12 and current 5, heal(10, 50) gives 10 and heal(20, 50) gives 12.
		hpPacked = ((hpPacked >> 16) & 0xffff) <= (hpPacked & 0xffff) + ((hp * percent) / 100)
				? (hpPacked & ~0xffff) | ((hpPacked >> 16) & 0xffff)
				: (hpPacked & ~0xffff) | (((hpPacked & 0xffff) + ((hp * percent) / 100)) & 0xffff);
	}

	/**
	 * Decreases the player hp by a percentage of the given amount
	 * @param hp amount of HP
	 * @param percent percentage of the amount to remove
	 */
	protected static void damage(int hp, int percent) {
		// While hurtTimer is nonzero further damage is ignored. draw hides the unit on odd
		// hurtTimer values, so it blinks meanwhile.
		if (hp <= 0 || hurtTimer != 0) {
			return;
		}
		hurtTimer = 30;
		// Current HP floors at zero, and frozen is set once it reaches zero. With current 6,
		// damage(10, 50) leaves 1 and damage(10, 70) leaves 0.
		frozen = ((hpPacked = (hpPacked & 0xffff) < hp * percent / 100 ? hpPacked & ~0xffff
				: (hpPacked & ~0xffff) | (((hpPacked & 0xffff) - ((hp * percent) / 100)) & 0xffff)) & 0xffff) <= 0;
	}
	/**
	 * Depth value of this unit in the map
	 */
	private int depth = 0;

	/**
	 * {@inheritDoc}
	 */
	public final int getDepth() {
		return depth;
	}

    /**
     * Returns the X position on screen this unit is located.
	 * The position is the upper left corner from where the image is rendered.
     * @return x pos on screen of this image
     */
    public final int getX() {
		return this.posX;
	}

    /**
     * Returns the Y position on screen this unit is located.
	 * The position is the upper left corner from where the image is rendered.
     * @return y pos on screen of this image
     */
    public final int getY() {
		return this.posY;
	}

	public final int getHeight() {
		return 32;
	}

	public final void draw(Graphics graphics) {
		if(!Unit.visible || (Unit.hurtTimer & 0x01) != 0) {
			return;
		}
		graphics.setClip(this.posX, this.posY, 16, 32);
		// Frame numbers map to an 18 column sheet of 16x32 cells, so frame 55 is column 1, row 3,
		// read from (16, 96). The clip set here is left in place afterwards.
		graphics.drawRegion(sprites, (activeFrames[frameIndex] % 18) << 4, (activeFrames[frameIndex] / 18) << 5, 16, 32, 0, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Updates the fake 3d depth of this image when drawing.<br/>It determines if the image should be rendered behind or in front of the tiles.<br/>
	 */
	public final void updateDepth() {
		// Orders by foot row first, then by X. With mapWidth 20, a unit at (48, 32) gets 48 + 48 *
		// 320 = 15408.
		this.depth = this.posX + ((this.posY + 16) * (GameCanvas2.mapWidth << 4));

		GameCanvas2.reorderRenderable(this);
	}

	// X position of this image
	protected int posX;
	// Y position of this image
	protected int posY;
}
