/*
 * Drives one scripted map object on a 16-pixel tile grid. It picks which of its per-rule settings
 * is live from global bit flags and counters, claims its tile in the shared cellGrid, and moves,
 * animates and draws itself. Each call to update first re-runs evaluateRules when the object is
 * idle and tile-aligned. It then counts down a hold, follows a step or path begun by startMove or
 * startSearch, or runs the live rule's idle behaviour (wandering or a back-and-forth patrol).
 * Every move clears the occupied cell before trying a step and claims the destination, so an
 * object owns the tile it is entering while in transit.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMover implements Renderable {
    /**
     * Frame offsets within a three-column walking group, indexed by stepIndex. applyDirection
     * starts at entry 0 (offset 1), and advanceFrame walks all eight entries and wraps.
     */
    private static short[] stepOffsets = new short[]{1, 2, 2, 1, 1, 0, 0, 1};
    protected boolean visible = false;
    private byte stepIndex = 0;
    private short baseFrame = 0;
    /**
     * Set by startMove and startSearch. The values 16, 32, 48 and 64 of flags & 240 pick the
     * starting facing (up, left, down, right), and the low nibble values 1 to 4 pick the facing on
     * arrival. Bit 128 also lies in the high nibble, so setting it skips the starting turn; while
     * moving, it also freezes frame changes.
     */
    private byte moveFlags = 0;
    /**
     * Facing as a single bit: 8 up, 4 left, 2 down, 1 right, as stepMove reads it. -1 matches no
     * facing, so the next applyDirection call always rebuilds the frame.
     */
    private byte direction = -1;
    /**
     * Copy of the live rule's cellTypes entry. Bit 16 makes each tryMove method hand off to
     * queueScript instead of stepping when the player is at the tested spot.
     */
    protected int cellFlags = 0;
    private byte groupId = 0;
    /**
     * Per-rule enable bits for evaluateRules: 128 tests flag bitIndexA, 64 tests flag bitIndexB,
     * and 32 runs the compareOp test. A rule with none of these bits always passes.
     */
    protected byte[] actionMasks;
    protected short[] bitIndexA;
    protected short[] bitIndexB;
    protected short[] compareIndex;
    protected byte[] compareOp;
    protected short[] compareValue;
    protected byte[] extraData;
    protected int[] spriteSheets;
    protected short[] frameIndices;
    protected boolean[] tallSprites;
    /**
     * Which byte of a cellGrid entry the rule occupies: bit 1 the low byte, bit 2 bits 16-23,
     * otherwise bits 8-15. markCell rewrites it to 2 or 4 when it falls back to the other upper
     * byte, and that change stays with the rule.
     */
    protected byte[] cellLayerMask;
    /**
     * Per-rule animation choice read by animateFrame: 0 none, 1 loop, 2 ping-pong, 3 row stepping.
     */
    protected byte[] animMode;
    /**
     * Idle behaviour in update: 3 wanders, 2 patrols horizontally, 1 patrols vertically. Other
     * values stay put, apart from finishing a step already begun.
     */
    protected byte[] moveType;
    /**
     * Values 0, 1 and 2 give a stepSize of 8, 4 and 2 pixels, so an idle step spans 2, 4 or 8
     * calls to update.
     */
    protected byte[] speedMode;
    /**
     * How many tiles the object may stray from spawnX and spawnY while wandering or patrolling.
     * Zero or less means no limit.
     */
    protected byte[] leashRange;
    protected byte[] cellTypes;
    /**
     * Leash centre in pixels. It is set at construction and reset to the final position each time
     * a startMove or startSearch move ends.
     */
    private int spawnX = 0;
    private int spawnY = 0;
    protected Object[] scripts;
    /**
     * Index of the live rule into every per-rule array, or -1 when no rule's conditions hold and
     * the object is off the render list.
     */
    private int currentIndex = -1;
    protected static Image[] sprites;
    /**
     * Index into sprites. A negative value draws frameIdx from the tile image instead, and
     * applyDirection and advanceFrame then leave the frame alone.
     */
    private byte spriteSheet;
    private short frameIdx = -1;
    private boolean active = true;
    /**
     * Raised by startMove and startSearch on the mover named as group, and lowered by update when
     * such a move ends. While it is positive, canAct keeps a waiting object busy.
     */
    protected byte lockCount = 0;
    protected boolean waiting = false;
    private int pauseTicks = 0;
    protected boolean tall = false;
    private boolean enabled = true;
    private boolean moving = false;
    /**
     * Pixel position of the top-left of the base tile. Its tile is pos >> 4, and the object is
     * tile-aligned only when the low four bits of both coordinates are zero.
     */
    protected int posX;
    protected int posY;
    /**
     * Pixel destination of startSearch. update keeps it so it can search again from the current
     * tile when a step is blocked.
     */
    private int targetX;
    private int targetY;
    protected int scriptPos;
    protected byte ownerId = 0;
    private boolean conditionsMet = true;
    /**
     * Set when evaluateRules had to defer because the object was busy or mid-tile, so that update
     * retries once conditions allow.
     */
    private boolean scanning = true;
    private Enumeration pathEnumeration = null;
    /**
     * Static and shared by all instances. It only holds the node taken during the current update
     * call.
     */
    private static PathNode currentWaypoint = null;
    /**
     * Current direction (+1 or -1) of animMode 2's bounce through a three-frame group.
     */
    private int stepSign = 1;
    /**
     * Pixels moved per step tick. The values 2, 4 and 8 all divide 16, so steps end exactly on
     * tile boundaries.
     */
    private byte stepSize = 4;
    /**
     * Patrol direction for moveTypes 1 and 2: true heads left or up, false right or down. A
     * blocked patrolling neighbour can set it on this object.
     */
    private boolean reverse = false;
    private boolean forcedPath = false;
    private int depth = 0;

    /**
     * Sizes every per-rule array to ruleCount and converts the tile coordinates to pixels. Tile
     * (3, 2) starts at (48, 32), which is also the initial target and leash centre. No rule is
     * live, and no cell is claimed, until evaluateRules runs.
     */
    public GridMover(int ruleCount, int tileX, int tileY, byte ownerId) {
        this.ownerId = ownerId;
        this.actionMasks = new byte[ruleCount];
        this.bitIndexA = new short[ruleCount];
        this.bitIndexB = new short[ruleCount];
        this.compareIndex = new short[ruleCount];
        this.compareOp = new byte[ruleCount];
        this.compareValue = new short[ruleCount];
        this.extraData = new byte[ruleCount];
        this.spriteSheets = new int[ruleCount];
        this.frameIndices = new short[ruleCount];
        this.tallSprites = new boolean[ruleCount];
        this.cellLayerMask = new byte[ruleCount];
        this.animMode = new byte[ruleCount];
        this.moveType = new byte[ruleCount];
        this.speedMode = new byte[ruleCount];
        this.leashRange = new byte[ruleCount];
        this.cellTypes = new byte[ruleCount];
        this.scripts = new Object[ruleCount];
        this.targetX = this.posX = tileX << 4;
        this.targetY = this.posY = tileY << 4;
        this.spawnX = this.posX;
        this.spawnY = this.posY;
    }

    /**
     * Drops the per-rule arrays of every registered mover and empties its slot in
     * GameCanvas2.gridMovers, walking from the last slot down. Empty slots are skipped, and a null
     * table returns at once.
     */
    protected static void releaseAll() {
        if (GameCanvas2.gridMovers == null) {
            return;
        }

        for(int i = GameCanvas2.gridMovers.length - 1; i != -1; --i) {
            if (GameCanvas2.gridMovers[i] != null) {
                GameCanvas2.gridMovers[i].actionMasks = null;
                GameCanvas2.gridMovers[i].bitIndexA = null;
                GameCanvas2.gridMovers[i].bitIndexB = null;
                GameCanvas2.gridMovers[i].compareIndex = null;
                GameCanvas2.gridMovers[i].compareOp = null;
                GameCanvas2.gridMovers[i].compareValue = null;
                GameCanvas2.gridMovers[i].extraData = null;
                GameCanvas2.gridMovers[i].spriteSheets = null;
                GameCanvas2.gridMovers[i].frameIndices = null;
                GameCanvas2.gridMovers[i].tallSprites = null;
                GameCanvas2.gridMovers[i].cellLayerMask = null;
                GameCanvas2.gridMovers[i].animMode = null;
                GameCanvas2.gridMovers[i].moveType = null;
                GameCanvas2.gridMovers[i].speedMode = null;
                GameCanvas2.gridMovers[i].leashRange = null;
                GameCanvas2.gridMovers[i].cellTypes = null;
                GameCanvas2.gridMovers[i].scripts = null;
                GameCanvas2.gridMovers[i] = null;
            }
        }

    }

    protected final void evaluateRules() {
        // Rules only change while idle and tile-aligned, because the cell bookkeeping below clears
        // and marks whole tiles. Otherwise the work is deferred by setting scanning.
        if (this.scriptPos > 0 || this.moving || (this.posX & 15) != 0 || (this.posY & 15) != 0) {
            this.scanning = true;
            return;
        }

        this.scanning = false;

        // The last rule whose conditions all hold becomes the active one
        for(int rule = this.actionMasks.length - 1; rule != -1; --rule) {
            this.conditionsMet = true;
            if ((this.actionMasks[rule] & 128) != 0) {
                // The index is a bit number: the byte is index / 8 and the bit is index % 8, so
                // index 13 reads bit 5 of bitFlags[1].
                this.conditionsMet = this.conditionsMet && (GameCanvas2.bitFlags[this.bitIndexA[rule] / 8] >> this.bitIndexA[rule] % 8 & 1) != 0;
            }

            if ((this.actionMasks[rule] & 64) != 0) {
                this.conditionsMet = this.conditionsMet && (GameCanvas2.bitFlags[this.bitIndexB[rule] / 8] >> this.bitIndexB[rule] % 8 & 1) != 0;
            }

            if ((this.actionMasks[rule] & 32) != 0) {
                switch(this.compareOp[rule]) {
                    case 0:
                        // Counter indices are 1-based; index 1 reads variables[0], and index 0
                        // wraps to variables[255]. An op outside 0-5 leaves the result unchanged,
                        // so it counts as passing.
                        this.conditionsMet = this.conditionsMet && GameCanvas2.variables[this.compareIndex[rule] - 1 & 255] > this.compareValue[rule];
                        break;
                    case 1:
                        this.conditionsMet = this.conditionsMet && GameCanvas2.variables[this.compareIndex[rule] - 1 & 255] < this.compareValue[rule];
                        break;
                    case 2:
                        this.conditionsMet = this.conditionsMet && GameCanvas2.variables[this.compareIndex[rule] - 1 & 255] >= this.compareValue[rule];
                        break;
                    case 3:
                        this.conditionsMet = this.conditionsMet && GameCanvas2.variables[this.compareIndex[rule] - 1 & 255] <= this.compareValue[rule];
                        break;
                    case 4:
                        this.conditionsMet = this.conditionsMet && GameCanvas2.variables[this.compareIndex[rule] - 1 & 255] == this.compareValue[rule];
                        break;
                    case 5:
                        this.conditionsMet = this.conditionsMet && GameCanvas2.variables[this.compareIndex[rule] - 1 & 255] != this.compareValue[rule];
                }
            }

            if (this.conditionsMet) {
                if (this.currentIndex != rule) {
                    // The old cell is cleared while currentIndex still names the old rule, because
                    // clearCell reads that rule's layer. The new rule's layer is marked only after
                    // currentIndex has been updated.
                    if (this.currentIndex >= 0) {
                        this.clearCell(this.posX, this.posY);
                    }

                    this.currentIndex = rule;
                    this.tall = this.tallSprites[this.currentIndex];
                    this.cellFlags = this.cellTypes[this.currentIndex];
                    this.spriteSheet = (byte)this.spriteSheets[this.currentIndex];
                    this.frameIdx = this.frameIndices[this.currentIndex];
                    // For moving rule types the previous facing is reapplied. Resetting direction
                    // to -1 first makes applyDirection rebuild frameIdx from the new rule's frame
                    // rather than keep the old one.
                    if (this.moveType[this.currentIndex] > 0 && this.moveType[this.currentIndex] < 4) {
                        byte previousDirection = this.direction;
                        this.direction = -1;
                        this.applyDirection(previousDirection);
                    }

                    this.updateDepth();
                    GameCanvas2.addRenderable(this);
                    this.markCell(this.posX, this.posY);
                    GameCanvas2.needsRedraw = true;
                }

                // A rule with cellTypes bit 4 queues its script on every evaluation that selects
                // it, not only when the rule changes.
                if ((this.cellTypes[this.currentIndex] & 4) != 0) {
                    GameCanvas2.queueScript(this);
                }

                this.active = true;
                return;
            }
        }

        // No rule matched: give up the cell and leave the render list. With active false,
        // startMove and startSearch ignore calls until a rule matches again.
        if (this.currentIndex >= 0) {
            this.clearCell(this.posX, this.posY);
        }

        GameCanvas2.removeRenderable(this);
        this.currentIndex = -1;
        this.active = false;
        GameCanvas2.needsRedraw = true;
    }

    /**
     * Teleports to a pixel position and moves the cell claim with it. A rule must be live, since
     * both cell calls index by currentIndex.
     */
    protected final void moveTo(int x, int y) {
        this.clearCell(this.posX, this.posY);
        this.posX = x;
        this.posY = y;
        this.markCell(this.posX, this.posY);
    }

    /**
     * Each later update with a live rule spends one tick of this hold before any movement or
     * animation. canAct reports false until the hold reaches zero, except on its waiting branch.
     */
    protected final void setHoldTicks(int ticks) {
        this.pauseTicks = ticks;
    }

    protected final void animateFrame() {
        // Runs on one tick in four, and only for a live rule that has an animation mode.
        if ((GameCanvas2.tick & 3L) != 0L || this.currentIndex < 0 || this.animMode[this.currentIndex] == 0) {
            return;
        }

        // Objects outside this window around the camera offset keep their current frame and are
        // not animated.
        if (this.posX > -GameCanvas2.cameraX - 16 && this.posX < -GameCanvas2.cameraX + 240 && this.posY > -GameCanvas2.cameraY - 16 && this.posY < -GameCanvas2.cameraY + 304) {
            switch(this.animMode[this.currentIndex]) {
                case 0:
                    return;
                case 1:
                    // Mode 1 loops through the three-frame group that holds the rule's base frame.
                    // With base 7 the group is 6-8: 7, 8, then 9 leaves the group and resets to 6.
                    ++this.frameIdx;
                    if (this.frameIdx / 3 != this.frameIndices[this.currentIndex] / 3) {
                        this.frameIdx = (short)(this.frameIndices[this.currentIndex] / 3 * 3);
                    }

                    GameCanvas2.needsRedraw = true;
                    break;
                case 2:
                    // Mode 2 bounces inside the group: stepping past an end flips stepSign and
                    // steps back. For group 6-8 starting at 7, the frames run 8, 8, 7, 6, 6, 7, so
                    // each end shows twice.
                    this.frameIdx += this.stepSign;
                    if (this.frameIdx / 3 != this.frameIndices[this.currentIndex] / 3) {
                        this.stepSign = -this.stepSign;
                        this.frameIdx += this.stepSign;
                    }

                    GameCanvas2.needsRedraw = true;
                    break;
                case 3:
                    // Mode 3 moves down one 18-frame row at a time inside the 72-frame block of
                    // the base frame, then returns to the base column. Base 5 gives 23, 41, 59,
                    // and 77 wraps back to 5.
                    this.frameIdx += 18;
                    if (this.frameIdx / 72 != this.frameIndices[this.currentIndex] / 72) {
                        this.frameIdx = (short)(this.frameIndices[this.currentIndex] / 72 * 72 + this.frameIndices[this.currentIndex] % 72);
                    }

                    GameCanvas2.needsRedraw = true;
            }

        }
    }

    protected final void update() {
        // Only the low byte of scriptPos is tested here. A successful evaluation clears scanning,
        // and nothing else in this class sets it again, so after that, re-checks come only from an
        // outside call to evaluateRules.
        if ((this.scriptPos & 255) == 0 && this.scanning && !this.moving && (this.posX & 15) == 0 && (this.posY & 15) == 0) {
            this.evaluateRules();
        }

        if (this.currentIndex >= 0) {
            // A hold from setHoldTicks pauses both scripted moves and idle behaviour.
            if (this.pauseTicks > 0) {
                --this.pauseTicks;
            } else if (this.moving) {
                // Choices are only made on tile boundaries; between them, stepMove finishes the
                // step already begun.
                if ((this.posX & 15) == 0 && (this.posY & 15) == 0) {
                    // Each aligned tick takes the next path node and starts one step toward it,
                    // closing the x gap before the y gap.
                    if (this.pathEnumeration != null && this.pathEnumeration.hasMoreElements()) {
                        boolean blocked = false;
                        this.clearCell(this.posX, this.posY);
                        currentWaypoint = (PathNode)this.pathEnumeration.nextElement();
                        if (this.posX < currentWaypoint.x << 4) {
                            blocked = !this.tryMoveRight();
                        } else if (this.posX > currentWaypoint.x << 4) {
                            blocked = !this.tryMoveLeft();
                        } else if (this.posY < currentWaypoint.y << 4) {
                            blocked = !this.tryMoveDown();
                        } else {
                            blocked = !this.tryMoveUp();
                        }

                        if (blocked) {
                            // Path is obstructed: search again from the current tile
                            this.pathEnumeration = GameCanvas2.findPath(this.posX >> 4, this.posY >> 4, this.targetX >> 4, this.targetY >> 4, 0, this.forcedPath);
                            // The failed step left the object in place, so the claim cleared above
                            // is restored.
                            this.markCell(this.posX, this.posY);
                        }
                    } else {
                        // The path is exhausted, or a single startMove step is done. Release the
                        // lock taken on the group mover, re-centre the leash here and apply the
                        // arrival facing from the low nibble of moveFlags.
                        if (GameCanvas2.gridMovers[(this.groupId & 255) - 1] != null) {
                            --GameCanvas2.gridMovers[(this.groupId & 255) - 1].lockCount;
                        }

                        this.spawnX = this.posX;
                        this.spawnY = this.posY;
                        this.forcedPath = false;
                        this.moving = false;
                        switch(this.moveFlags & 15) {
                            case 1:
                                this.applyDirection((byte)8);
                                break;
                            case 2:
                                this.applyDirection((byte)4);
                                break;
                            case 3:
                                this.applyDirection((byte)2);
                                break;
                            case 4:
                                this.applyDirection((byte)1);
                        }

                        GameCanvas2.needsRedraw = true;
                    }
                } else {
                    this.stepMove();
                }
            } else {
                // Idle: animate, finish any step in progress, and start the rule's idle behaviour
                // only when aligned.
                this.animateFrame();
                if ((this.posX & 15) != 0 || (this.posY & 15) != 0) {
                    this.stepMove();
                } else if (this.moveType[this.currentIndex] == 3) {
                    if (this.speedMode[this.currentIndex] == 2) {
                        this.stepSize = 2;
                    } else if (this.speedMode[this.currentIndex] == 1) {
                        this.stepSize = 4;
                    } else if (this.speedMode[this.currentIndex] == 0) {
                        this.stepSize = 8;
                    }

                    // Random wandering: up to four attempts to turn or step
                    for(int attempt = 0; attempt < 4; ++attempt) {
                        // Of the 16 outcomes, 0-3 only turn (left, right, up, down) and end the
                        // tick. Outcomes 4-15 try a step left, right, up or down, three values
                        // each; a refused step re-marks the cell and the loop draws again.
                        switch(GameCanvas2.randomInt(16)) {
                            case 0:
                                this.applyDirection((byte)4);
                                GameCanvas2.needsRedraw = true;
                                return;
                            case 1:
                                this.applyDirection((byte)1);
                                GameCanvas2.needsRedraw = true;
                                return;
                            case 2:
                                this.applyDirection((byte)8);
                                GameCanvas2.needsRedraw = true;
                                return;
                            case 3:
                                this.applyDirection((byte)2);
                                GameCanvas2.needsRedraw = true;
                                return;
                            case 4:
                            case 5:
                            case 6:
                                this.clearCell(this.posX, this.posY);
                                // A positive leashRange is a leash in tiles around the spawn
                                // point. With limit 2 and spawnX 64, x may range from 32 to 96.
                                if ((this.leashRange[this.currentIndex] <= 0 || Math.abs(this.posX - 16 - this.spawnX) <= this.leashRange[this.currentIndex] << 4) && this.tryMoveLeft()) {
                                    return;
                                }

                                this.markCell(this.posX, this.posY);
                                break;
                            case 7:
                            case 8:
                            case 9:
                                this.clearCell(this.posX, this.posY);
                                if ((this.leashRange[this.currentIndex] <= 0 || Math.abs(this.posX + 16 - this.spawnX) <= this.leashRange[this.currentIndex] << 4) && this.tryMoveRight()) {
                                    return;
                                }

                                this.markCell(this.posX, this.posY);
                                break;
                            case 10:
                            case 11:
                            case 12:
                                this.clearCell(this.posX, this.posY);
                                if ((this.leashRange[this.currentIndex] <= 0 || Math.abs(this.posY - 16 - this.spawnY) <= this.leashRange[this.currentIndex] << 4) && this.tryMoveUp()) {
                                    return;
                                }

                                this.markCell(this.posX, this.posY);
                                break;
                            case 13:
                            case 14:
                            case 15:
                                this.clearCell(this.posX, this.posY);
                                if ((this.leashRange[this.currentIndex] <= 0 || Math.abs(this.posY + 16 - this.spawnY) <= this.leashRange[this.currentIndex] << 4) && this.tryMoveDown()) {
                                    return;
                                }

                                this.markCell(this.posX, this.posY);
                        }
                    }
                } else if (this.moveType[this.currentIndex] == 2) {
                    if (this.speedMode[this.currentIndex] == 2) {
                        this.stepSize = 2;
                    } else if (this.speedMode[this.currentIndex] == 1) {
                        this.stepSize = 4;
                    } else if (this.speedMode[this.currentIndex] == 0) {
                        this.stepSize = 8;
                    }

                    // Horizontal patrol: reverse heads left, otherwise right. Passing the leash
                    // flips the direction without moving this tick.
                    if (this.reverse) {
                        this.clearCell(this.posX, this.posY);
                        if (this.leashRange[this.currentIndex] > 0 && Math.abs(this.posX - 16 - this.spawnX) > this.leashRange[this.currentIndex] << 4) {
                            this.markCell(this.posX, this.posY);
                            this.reverse = false;
                        } else if (!this.tryMoveLeft()) {
                            this.markCell(this.posX, this.posY);
                            // If the blocking tile holds a low-byte owner, that mover is set to
                            // keep heading the same way, and this one turns back.
                            if ((this.posX >> 4) - 1 > 0 && (GameCanvas2.cellGrid[(this.posX >> 4) - 1][this.posY >> 4] & 255) != 0) {
                                GameCanvas2.gridMovers[(GameCanvas2.cellGrid[(this.posX >> 4) - 1][this.posY >> 4] & 255) - 1].reverse = true;
                            }

                            this.reverse = false;
                        }
                    } else {
                        this.clearCell(this.posX, this.posY);
                        if (this.leashRange[this.currentIndex] > 0 && Math.abs(this.posX + 16 - this.spawnX) > this.leashRange[this.currentIndex] << 4) {
                            this.markCell(this.posX, this.posY);
                            this.reverse = true;
                        } else if (!this.tryMoveRight()) {
                            this.markCell(this.posX, this.posY);
                            if ((this.posX >> 4) + 1 < GameCanvas2.cellGrid.length && (GameCanvas2.cellGrid[(this.posX >> 4) + 1][this.posY >> 4] & 255) != 0) {
                                GameCanvas2.gridMovers[(GameCanvas2.cellGrid[(this.posX >> 4) + 1][this.posY >> 4] & 255) - 1].reverse = false;
                            }

                            this.reverse = true;
                        }
                    }
                } else if (this.moveType[this.currentIndex] == 1) {
                    if (this.speedMode[this.currentIndex] == 2) {
                        this.stepSize = 2;
                    } else if (this.speedMode[this.currentIndex] == 1) {
                        this.stepSize = 4;
                    } else if (this.speedMode[this.currentIndex] == 0) {
                        this.stepSize = 8;
                    }

                    // Vertical patrol with the same scheme: reverse heads up, otherwise down.
                    if (this.reverse) {
                        this.clearCell(this.posX, this.posY);
                        if (this.leashRange[this.currentIndex] > 0 && Math.abs(this.posY - 16 - this.spawnY) > this.leashRange[this.currentIndex] << 4) {
                            this.markCell(this.posX, this.posY);
                            this.reverse = false;
                        } else if (!this.tryMoveUp()) {
                            this.markCell(this.posX, this.posY);
                            if ((this.posY >> 4) - 1 > 0 && (GameCanvas2.cellGrid[this.posX >> 4][(this.posY >> 4) - 1] & 255) != 0) {
                                GameCanvas2.gridMovers[(GameCanvas2.cellGrid[this.posX >> 4][(this.posY >> 4) - 1] & 255) - 1].reverse = true;
                            }

                            this.reverse = false;
                        }
                    } else {
                        this.clearCell(this.posX, this.posY);
                        if (this.leashRange[this.currentIndex] > 0 && Math.abs(this.posY + 16 - this.spawnY) > this.leashRange[this.currentIndex] << 4) {
                            this.markCell(this.posX, this.posY);
                            this.reverse = true;
                        } else if (!this.tryMoveDown()) {
                            this.markCell(this.posX, this.posY);
                            if ((this.posY >> 4) + 1 < GameCanvas2.cellGrid[0].length && (GameCanvas2.cellGrid[this.posX >> 4][(this.posY >> 4) + 1] & 255) != 0) {
                                GameCanvas2.gridMovers[(GameCanvas2.cellGrid[this.posX >> 4][(this.posY >> 4) + 1] & 255) - 1].reverse = false;
                            }

                            this.reverse = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Faces up and tries to start a one-tile step. isBlocked judges the move from the current to
     * the target tile; its sixth argument is whether rule bit 128 is set or the path is forced. On
     * success the position moves by stepSize and the target tile is claimed, and a failed claim
     * undoes the move. The caller clears the current cell first and re-marks it when this returns
     * false.
     */
    private boolean tryMoveUp() {
        this.applyDirection((byte)8);
        GameCanvas2.needsRedraw = true;
        // If cell flag 16 is set and the hero's position matches this test, queueScript runs and
        // the step is refused without moving.
        if ((this.cellFlags & 16) != 0 && GameCanvas2.player.posX >> 4 == this.posX >> 4 && (GameCanvas2.player.posY + 15 >> 4) + 1 == (this.posY >> 4) - 1) {
            GameCanvas2.queueScript(this);
            return false;
        } else if (!GameCanvas2.isBlocked(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) - 1, 5, (this.cellTypes[this.currentIndex] & 128) != 0 || this.forcedPath, false)) {
            // After a partial step up, posY >> 4 already names the tile above (32 becomes 28, tile
            // 1), so the claim is made at the new position.
            this.posY -= this.stepSize;
            if (!this.markCell(this.posX, this.posY)) {
                this.posY += this.stepSize;
                return false;
            } else {
                this.advanceFrame();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Counterpart of tryMoveUp for the tile below.
     */
    private boolean tryMoveDown() {
        this.applyDirection((byte)2);
        GameCanvas2.needsRedraw = true;
        if ((this.cellFlags & 16) != 0 && GameCanvas2.player.posX >> 4 == this.posX >> 4 && (GameCanvas2.player.posY >> 4) + 1 == (this.posY >> 4) + 1) {
            GameCanvas2.queueScript(this);
            return false;
        } else if (!GameCanvas2.isBlocked(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) + 1, 7, (this.cellTypes[this.currentIndex] & 128) != 0 || this.forcedPath, false)) {
            this.posY += this.stepSize;
            // After a partial step down, posY >> 4 still names the current tile (32 becomes 36,
            // tile 2), so the claim is made 16 pixels lower, at tile 3.
            if (!this.markCell(this.posX, this.posY + 16)) {
                this.posY -= this.stepSize;
                return false;
            } else {
                this.advanceFrame();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Counterpart of tryMoveUp for the tile to the right.
     */
    private boolean tryMoveRight() {
        this.applyDirection((byte)1);
        GameCanvas2.needsRedraw = true;
        if ((this.cellFlags & 16) != 0 && GameCanvas2.player.posX >> 4 == (this.posX >> 4) + 1 && (GameCanvas2.player.posY >> 4) + 1 == this.posY >> 4) {
            GameCanvas2.queueScript(this);
            return false;
        } else if (!GameCanvas2.isBlocked(this.posX >> 4, this.posY >> 4, (this.posX >> 4) + 1, this.posY >> 4, 6, (this.cellTypes[this.currentIndex] & 128) != 0 || this.forcedPath, false)) {
            this.posX += this.stepSize;
            // As in tryMoveDown, the position still lies in the current tile, so posX + 16 names
            // the tile to the right.
            if (!this.markCell(this.posX + 16, this.posY)) {
                this.posX -= this.stepSize;
                return false;
            } else {
                this.advanceFrame();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Counterpart of tryMoveUp for the tile to the left. As in tryMoveUp, the new posX already
     * lies in the target tile.
     */
    private boolean tryMoveLeft() {
        this.applyDirection((byte)4);
        GameCanvas2.needsRedraw = true;
        if ((this.cellFlags & 16) != 0 && GameCanvas2.player.posX + 15 >> 4 == (this.posX >> 4) - 1 && (GameCanvas2.player.posY >> 4) + 1 == this.posY >> 4) {
            GameCanvas2.queueScript(this);
            return false;
        } else if (!GameCanvas2.isBlocked(this.posX >> 4, this.posY >> 4, (this.posX >> 4) - 1, this.posY >> 4, 4, (this.cellTypes[this.currentIndex] & 128) != 0 || this.forcedPath, false)) {
            this.posX -= this.stepSize;
            if (!this.markCell(this.posX, this.posY)) {
                this.posX += this.stepSize;
                return false;
            } else {
                this.advanceFrame();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears only this rule's part of the tile's entry: the low byte for mask 1, everything above
     * bit 15 for mask 2, and bits 8-15 otherwise. Other objects sharing the tile keep their bytes.
     */
    private void clearCell(int x, int y) {
        if ((this.cellLayerMask[this.currentIndex] & 1) != 0) {
            GameCanvas2.cellGrid[x >> 4][y >> 4] &= 0xffff00;
        } else if ((this.cellLayerMask[this.currentIndex] & 2) != 0) {
            GameCanvas2.cellGrid[x >> 4][y >> 4] &= 0xffff;
        } else {
            GameCanvas2.cellGrid[x >> 4][y >> 4] &= 0xff00ff;
        }

    }

    // Each grid cell holds three owner bytes; returns false when the chosen layer is taken
    private boolean markCell(int x, int y) {
        // Mask 1 fails at once if the low byte is taken. The upper two bytes act as a pair: a rule
        // takes its own byte or, when that is held, the other one, rewriting cellLayerMask so
        // later clearCell calls free the right byte. It fails only when both are held. Owner ids
        // are 1-based gridMovers slots.
        if ((this.cellLayerMask[this.currentIndex] & 1) != 0) {
            if ((GameCanvas2.cellGrid[x >> 4][y >> 4] & 255) != 0) {
                return false;
            }

            GameCanvas2.cellGrid[x >> 4][y >> 4] |= this.ownerId & 255;
        } else if ((this.cellLayerMask[this.currentIndex] & 2) != 0) {
            if ((GameCanvas2.cellGrid[x >> 4][y >> 4] & 0xff0000) == 0) {
                GameCanvas2.cellGrid[x >> 4][y >> 4] |= this.ownerId << 16 & 0xff0000;
            } else {
                if ((GameCanvas2.cellGrid[x >> 4][y >> 4] & 0xff00) != 0) {
                    return false;
                }

                this.cellLayerMask[this.currentIndex] = 4;
                GameCanvas2.cellGrid[x >> 4][y >> 4] |= this.ownerId << 8 & 0xff00;
            }
        } else if ((GameCanvas2.cellGrid[x >> 4][y >> 4] & 0xff00) == 0) {
            GameCanvas2.cellGrid[x >> 4][y >> 4] |= this.ownerId << 8 & 0xff00;
        } else {
            if ((GameCanvas2.cellGrid[x >> 4][y >> 4] & 0xff0000) != 0) {
                return false;
            }

            this.cellLayerMask[this.currentIndex] = 2;
            GameCanvas2.cellGrid[x >> 4][y >> 4] |= this.ownerId << 16 & 0xff0000;
        }

        return true;
    }

    /**
     * Maps another direction encoding onto this class's bits by swapping pairs: 1 becomes 4, 2
     * becomes 8, 4 becomes 1 and 8 becomes 2.
     */
    protected final void setDirection(byte dir) {
        if ((dir & 3) != 0) {
            this.applyDirection((byte)(dir << 2));
        } else {
            this.applyDirection((byte)(dir >> 2));
        }

    }

    /**
     * Acts only on a real change of facing. While a move with moveFlags bit 128 is under way, or
     * when the object draws from the tile image, the facing changes but the frame is left alone.
     */
    private void applyDirection(byte newDirection) {
        if (newDirection != this.direction) {
            this.direction = newDirection;
            this.stepIndex = 0;
            if ((!this.moving || (this.moveFlags & 128) == 0) && this.spriteSheet >= 0) {
                // The base keeps the current three-column group and 72-frame block and picks the
                // row by facing: up 0, right 18, down 36, left 54. Take frameIdx 40 facing left:
                // 39 % 18 is 3, the block is 0, and adding 54 gives 57. The first step offset then
                // makes frameIdx 58.
                this.baseFrame = (short)(this.frameIdx / 3 * 3 % 18 + this.frameIdx / 72 * 72);
                if ((newDirection & 8) != 0) {
                    this.baseFrame = (short)this.baseFrame;
                } else if ((newDirection & 4) != 0) {
                    this.baseFrame += 54;
                } else if ((newDirection & 2) != 0) {
                    this.baseFrame += 36;
                } else if ((newDirection & 1) != 0) {
                    this.baseFrame += 18;
                }

                this.frameIdx = (short)(this.baseFrame + stepOffsets[this.stepIndex]);
            }

        }
    }

    /**
     * Moves the walk cycle on one entry, wrapping after the eighth. The frame is left alone under
     * the same conditions as in applyDirection.
     */
    private void advanceFrame() {
        if (this.spriteSheet >= 0) {
            if (!this.moving || (this.moveFlags & 128) == 0) {
                ++this.stepIndex;
                this.stepIndex = this.stepIndex < stepOffsets.length ? this.stepIndex : 0;
                this.frameIdx = (short)(this.baseFrame + stepOffsets[this.stepIndex]);
            }
        }
    }

    /**
     * Continues the current step in the facing direction by stepSize. Depth is recomputed only
     * when the object lands on a tile boundary.
     */
    private void stepMove() {
        this.advanceFrame();
        if ((this.direction & 8) != 0) {
            this.posY -= this.stepSize;
        } else if ((this.direction & 4) != 0) {
            this.posX -= this.stepSize;
        } else if ((this.direction & 2) != 0) {
            this.posY += this.stepSize;
        } else if ((this.direction & 1) != 0) {
            this.posX += this.stepSize;
        }

        if ((this.posX & 15) == 0 && (this.posY & 15) == 0) {
            this.updateDepth();
        }

        GameCanvas2.needsRedraw = true;
    }

    /**
     * Starts a single-tile scripted step; calls are ignored while no rule is live. group is a
     * 1-based gridMovers slot whose lockCount stays raised until update sees the step end.
     * pathEnumeration is cleared, so the next aligned update takes the finish branch, even when
     * the step was blocked and the object never left its tile.
     */
    protected final void startMove(int dx, int dy, int reserved, byte group, byte flags, boolean forced) {
        if (this.active) {
            this.forcedPath = forced;
            this.groupId = group;
            if (GameCanvas2.gridMovers[(this.groupId & 255) - 1] != null) {
                ++GameCanvas2.gridMovers[(this.groupId & 255) - 1].lockCount;
            }

            this.moveFlags = flags;
            switch(flags & 240) {
                case 16:
                    this.applyDirection((byte)8);
                    break;
                case 32:
                    this.applyDirection((byte)4);
                    break;
                case 48:
                    this.applyDirection((byte)2);
                    break;
                case 64:
                    this.applyDirection((byte)1);
            }

            boolean blocked = false;
            this.clearCell(this.posX, this.posY);
            // dx wins over dy, and only the sign matters: the step is always one tile.
            if (dx != 0) {
                if (dx > 0) {
                    blocked = !this.tryMoveRight();
                } else {
                    blocked = !this.tryMoveLeft();
                }
            } else if (dy != 0) {
                if (dy > 0) {
                    blocked = !this.tryMoveDown();
                } else {
                    blocked = !this.tryMoveUp();
                }
            }

            if (blocked) {
                this.markCell(this.posX, this.posY);
            }

            this.pathEnumeration = null;
            this.moving = true;
        }
    }

    /**
     * Starts a path-following move to tile (tileX, tileY). Like startMove, it needs a live rule
     * and locks the group mover. The cell is not cleared here, because update clears it before
     * each step toward the next node.
     */
    protected final void startSearch(int tileX, int tileY, int reserved, byte group, byte flags, boolean forced) {
        if (this.active) {
            this.forcedPath = forced;
            this.groupId = group;
            if (GameCanvas2.gridMovers[(this.groupId & 255) - 1] != null) {
                ++GameCanvas2.gridMovers[(this.groupId & 255) - 1].lockCount;
            }

            this.moveFlags = flags;
            switch(flags & 240) {
                case 16:
                    this.applyDirection((byte)8);
                    break;
                case 32:
                    this.applyDirection((byte)4);
                    break;
                case 48:
                    this.applyDirection((byte)2);
                    break;
                case 64:
                    this.applyDirection((byte)1);
            }

            this.pathEnumeration = GameCanvas2.findPath(this.posX >> 4, this.posY >> 4, tileX, tileY, 0, forced);
            this.targetX = tileX << 4;
            this.targetY = tileY << 4;
            this.moving = true;
        }
    }

    /**
     * Reports whether the object is free for its next scripted action, which is never mid-tile. A
     * waiting object stays busy until every move locked on it has ended, then clears waiting; that
     * branch skips the hold check.
     */
    protected final boolean canAct() {
        if ((this.posX & 15) == 0 && (this.posY & 15) == 0) {
            if (this.waiting) {
                if (this.lockCount <= 0) {
                    this.waiting = false;
                    return !this.moving & this.enabled;
                } else {
                    return false;
                }
            } else {
                return !this.moving & this.enabled & this.pauseTicks <= 0;
            }
        } else {
            return false;
        }
    }

    protected final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Script of the live rule; currentIndex must be non-negative when this is called.
     */
    protected final Object[] getScript() {
        return (Object[])this.scripts[this.currentIndex];
    }

    public final void setSprite(byte sheet, int frame, boolean tall) {
        this.tall = tall;
        this.spriteSheet = sheet;
        this.frameIdx = (short)frame;
    }

    public static void setSprites(Image[] images) {
        sprites = images;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final int getX() {
        return this.posX;
    }

    /**
     * A tall sprite extends one tile above posY, so the top reported here and the height from
     * getHeight cover 32 pixels.
     */
    public final int getY() {
        return this.tall ? this.posY - 16 : this.posY;
    }

    public final int getHeight() {
        return this.tall ? 32 : 16;
    }

    public final void draw(Graphics graphics) {
        if (this.spriteSheet < 0) {
            graphics.setClip(this.posX, this.posY, 16, 16);
            // The tile sheet has 8 tiles per row. Frame 19 reads from (48, 32).
            graphics.drawRegion(GameCanvas2.tileImage, (this.frameIdx & 7) << 4, this.frameIdx >> 3 << 4, 16, 16, 0, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (this.spriteSheet != 0 && this.spriteSheet != 2) {
                System.err.println("");
            }

            if (this.tall) {
                graphics.setClip(this.posX, this.posY - 16, 16, 32);
                // Sprite sheets are 18 frames wide. A tall frame 40 reads from (64, 64): column 4,
                // and row 2 at 32 pixels per row.
                graphics.drawRegion(sprites[this.spriteSheet], this.frameIdx % 18 << 4, this.frameIdx / 18 << 5, 16, 32, 0, this.posX, this.posY - 16, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(this.posX, this.posY, 16, 16);
                graphics.drawRegion(sprites[this.spriteSheet], this.frameIdx % 18 << 4, this.frameIdx / 18 << 4, 16, 16, 0, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    private void updateDepth() {
        // Depth follows pixel rows, then columns, so lower rows draw later. With mapWidth 20, tile
        // (3, 2) gives 48 + 32 * 320 = 10288. The mask-2 layer is shifted down by minDepth, and
        // the default layer up by it.
        this.depth = this.posX + this.posY * (GameCanvas2.mapWidth << 4);
        if ((this.cellLayerMask[this.currentIndex] & 1) == 0) {
            if ((this.cellLayerMask[this.currentIndex] & 2) != 0) {
                this.depth -= GameCanvas2.minDepth;
            } else {
                this.depth += GameCanvas2.minDepth;
            }
        }

        GameCanvas2.reorderRenderable(this);
    }
}
