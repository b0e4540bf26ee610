/*
 * Runs a tile-based game on a 240 by 304 MIDP canvas. A frame loop in run() reads held keys,
 * advances the current screen state and paints it, while level loading runs on separate threads
 * through the gameLoop Runnable, steered by nextAction. Which screen is shown is one bit value in
 * state: splash images, language and music prompts, title carousel, pause menu, play, loading, or
 * score screen. Nearly all data lives in static fields that these paths share. During play the map
 * comes from a wrapping tile buffer image, renderables are painted in depth order, and queued
 * object scripts from the level data run as small byte commands in runScripts, changing variables,
 * bit flags, positions, dialogs, music and score. Options and one saved game are kept in record
 * stores, and text is drawn with a bitmap font cut from sys.png.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends GameCanvas for its off-screen graphics and flushGraphics, and implements Runnable so
 * that run() can serve as the frame loop thread that start() creates.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable {

    // character order of the bitmap font in sys.png
    private static final String GLYPHS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e";

    /**
     * Kept sorted by descending getDepth, so index 0 holds the highest depth. drawScene walks the
     * array from the last index down, which paints the lowest depth first. addRenderable,
     * removeRenderable and reorderRenderable replace or rearrange the array and keep that order.
     */
    private static Renderable[] renderables = new Renderable[0];
    /**
     * drawScene treats renderables with depth at least minDepth as a last band, drawn without tile
     * overlays; initLevel sets the value for each map.
     */
    protected static int minDepth = 0;
    private final Graphics screen;
    private static Graphics buffer = null;
    /**
     * Screen offset of the map in pixels, 0 or negative. drawScene translates by it, so map pixel
     * x appears at screen x + cameraX. centerCamera keeps the view inside the map.
     */
    protected static int cameraX = 0, cameraY = 0;
    private static boolean gameOver = false;
    /**
     * Short-lived Sprite copies drawn above the scene. States 4 and 16 advance them each frame and
     * drop those whose advanceFrame returns false.
     */
    protected static Vector effects = new Vector();
    private static Sprite effectTemplate = null;
    /**
     * Number n of a message box whose two lines are subtitles[2n] and subtitles[2n + 1]. While it
     * is not -1, run() paints the box instead of the current state, and the next key press clears
     * it.
     */
    private static int pendingMenu = -1;
    /**
     * Packs a level id in bits 16..23, a tile row in bits 8..15 and a tile column in bits 0..7.
     * loadUnitTable, loadLevel and script opcode 26 write it, and it is saved with the game.
     */
    private static int statusBits = 0;
    /**
     * Screen state, one bit each: 1 title menu, 2 pause menu, 4 play, 8 loading, 16 score screen,
     * 32 language choice, 64 music prompt, 0x80 splash images.
     */
    protected static short state = 0;
    /**
     * Script variables. Scripts address them from 1, so setVariable and compareVariable subtract
     * 1. loadLevel sizes the array from game.dat, and loadBlock may enlarge it.
     */
    protected static short[] variables;
    /**
     * Script bit flags: bit n lives in byte n / 8 at position n % 8. loadLevel sizes the array
     * from game.dat.
     */
    protected static byte[] bitFlags;
    private static boolean blockInputDuringScripts = true;
    /**
     * Scratch coordinates shared by drawScene, drawTileOverlay, drawTicker and runScripts.
     * drawTileOverlay reads the values that drawScene has just left in them.
     */
    private static int tmpX = 0, tmpY = 0;
    /**
     * Indexed [column][row]. The low byte is the base tile, and bits 8..15 hold a 1-based overlay
     * number that maps to tile tileOffset + n - 1.
     */
    private static short[][] tileMap = null;
    /**
     * Indexed [column][row]. The low byte holds 1 + the gridMovers index of an object that blocks
     * the cell. Bits 16..23 hold 1 + the index of a mover triggered from that cell; a nonzero
     * trigger byte also makes the cell passable in isBlocked.
     */
    protected static int[][] cellGrid = null;
    private static short levelId = -1;
    /**
     * Objects of the current level in 255 slots, indexed by the id stored in the level data. The
     * update loops skip null slots.
     */
    protected static GridMover[] gridMovers;
    private static int tmpIndex;
    /**
     * Tile sheet eight tiles wide: tile t is the 16 px cell at column t & 7, row t >> 3.
     */
    protected static Image tileImage;
    /**
     * Count of base tiles in tileFlags. Overlay n uses flag and sheet index tileOffset + n - 1.
     */
    private static int tileOffset, tileValue;
    /**
     * Ring buffer image of bufferCols by bufferRows tiles. Map tile (c, r) is kept in cell (c %
     * bufferCols, r % bufferRows), so scrolling only repaints new edges. On the title screen
     * showTitleMenu paints the backdrop into it instead.
     */
    private static Image levelImage = null;
    /**
     * Scratch for buildBuffer, redrawScroll and drawTileOverlay. wrapX and wrapY also carry the
     * buffer draw origin (camera modulo buffer size) from one frame to the next, so any method
     * that loops with them must set them again afterwards.
     */
    private static int wrapX, wrapY, startCol, pixelX, pixelY, colLoop,
            rowLoop, extraCol, extraRow, cellX, cellY;
    /**
     * One byte per tile, base tiles first, then overlays from tileOffset. Bit 0 marks tiles that
     * are open in every direction and redrawn over renderables. The other bits give passability
     * per isBlocked direction code.
     */
    private static byte[] tileFlags;
    /**
     * Scratch result of the tile checks in isBlocked: 1 passable, 0 blocked.
     */
    private static byte collisionFlag;
    protected static int mapWidth;
    private static int mapHeight;
    /**
     * 240 / 16 + 2 = 17 columns, 272 px. That is one tile more on each side than the screen shows,
     * so a partly scrolled edge column is still in the buffer.
     */
    private static final short bufferPixelW = (short) (Math
            .ceil((240.0 / 16) + 2) * 16);
    /**
     * 304 / 16 + 2 = 21 rows, 336 px, with the same spare row on each side.
     */
    private static final short bufferPixelH = (short) (Math
            .ceil((304.0 / 16) + 2) * 16);
    private static final short bufferCols = (short) (bufferPixelW >> 4);
    private static final short bufferRows = (short) (bufferPixelH >> 4);
    /**
     * Tile value last painted into each buffer cell, or -1 after buildBuffer clears it.
     * redrawScroll repaints only the cells whose value differs from tileMap.
     */
    private static short[][] bufferTiles = null;
    /**
     * Bit 6 stops runScripts at its start, and bits 1..3 are cleared by fire during play.
     */
    private static byte sceneFlags = 0; // bit7=dialog
    /**
     * Unit the player controls. Its posY is one tile above the cell it stands on, so the fire
     * check, the teleport and the start position all use cell (posX >> 4, (posY >> 4) + 1).
     */
    protected static Unit player;
    /**
     * Set by any change that needs a repaint. Each state clears it once it has painted and
     * flushed.
     */
    protected static boolean needsRedraw = false;
    /**
     * run() continues only while this equals the current thread. stop() sets it to null and
     * start() replaces it, so an older loop ends after its current frame.
     */
    private volatile Thread loopThread = null;
    private long frameStart;
    private long frameTime;
    /**
     * Frame counter, one per pass of run(), about 31 per second at 32 ms per frame. It is saved
     * with the game and turned into minutes for the final score.
     */
    protected static long tick = 0;
    private static int loopIndex = 0;
    /**
     * Index 0..4 into the string files st<n>.dat and story<n>.dat. loadOptions sets -1 when no
     * options are saved.
     */
    private static byte language = 0;
    private static Image titleImage = null;
    /**
     * Held keys: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 fire or 5, 0x20 the 1 key. Fire
     * and 1 handlers clear their bit, so each press acts once. Held direction keys repeat, paced
     * by inputDelay on menus.
     */
    private static int inputMask = 0;
    private static int minCol = 0, minRow = 0, maxCol = 0, maxRow = 0,
            colCursor = 0, rowCursor = 0;
    /**
     * originX and originY keep the translation drawScene applied, so it can undo exactly that
     * amount.
     */
    private int listIndex = 0, originX = 0, originY = 0;
    private static GridMover blockingMover = null;
    /**
     * gridMovers index of a mover with cellFlags bit 2 found on the cell a step is heading to. It
     * is queued when that step reaches the next tile boundary, then reset to -1.
     */
    private static int pendingMover = -1;
    /**
     * Movers whose scripts runScripts executes. queueScript refuses duplicates, so each mover
     * appears at most once.
     */
    private static Vector scriptQueue = new Vector();
    private byte[] scriptOp = null;
    /**
     * runScripts sets this true once per frame before walking the queue. Any command that clears
     * it ends script work for the rest of the frame, for every mover still waiting in the queue.
     */
    private boolean scriptRunning = false;
    /**
     * Mover whose script is executing. It stays set while a script waits for a later frame, and
     * during that time run() ignores fire during play.
     */
    private GridMover scriptTarget = null;
    private Enumeration scriptEnum = null;
    private Object[] scriptCommands = null;
    private GridMover tmpMover = null;
    /**
     * scoreValue and scoreCode are produced by script opcode 32 and shown on the score screen
     * (state 16).
     */
    private static short scoreValue = 0;
    private static String scoreCode = "";
    /**
     * Read by gameLoop to choose its work. It is always set just before a gameLoop thread is
     * started or requested.
     */
    protected static byte nextAction = 0;
    /**
     * Asks run() to start a gameLoop thread at its next frame. It is used from the script and menu
     * code instead of starting the thread there.
     */
    private static boolean restartLoop = false;
    /**
     * Values handed to gameLoop through nextAction: titleAction after the splash and in resetGame,
     * levelAction for a new game or a level change, savedGameAction from enterScene.
     */
    protected static byte titleAction = 1;
    private static byte levelAction = 2;
    private static byte savedGameAction = 4;
    private static byte saveSlot = 0;
    private static int lastScore = 0;
    private static Runnable gameLoop = new GameLoop();
    /**
     * Current MIDI player, or null when nothing plays. stopSong closes and clears it.
     */
    private static Player music = null;
    /**
     * Song chosen by script opcode 27, or -1. While it is 0 or more, playSongForLevel leaves the
     * music alone.
     */
    protected static int currentSong = -1;
    private static boolean muted = false;
    /**
     * Song that should play. It is -1 after stopSong or a failed start, in which case resumeSong
     * does nothing.
     */
    private static int songId = -1;
    /**
     * Last song requested with isNew set. It is saved and restored with the game.
     */
    private static int pendingSong = -1;
    /**
     * Range 0..120, kept there by setVolume; 0 means muted.
     */
    private static int volume = 60;
    private static byte loadedTileSet = -1;
    private static Image transImage = null;
    private static DataInputStream reader = null;
    /**
     * loadFile and initLevel read whole resources into inputBuf. loadLevel, loadUnitTable,
     * loadSprites and loadPatterns then parse it by offset, each returning where the next part
     * begins.
     */
    private static byte[] inputBuf = null;
    private static Image sysImage = null;
    private static Random random = new Random(System.currentTimeMillis());
    private static int index = 0;
    /**
     * Minimum ticks between repeated direction steps on menus: a step acts only when tick -
     * lastInputTick > 3.
     */
    private static short inputDelay = 3;
    private static int menuX = 0, menuY = 0;
    protected static Image backgroundImage = null;
    /**
     * menuIndex is the selected entry of whichever menu the state shows. spinPhase is the pause
     * ring position 0..11, optionCount the number of ring entries, and menuPage the page within
     * the title or pause menu.
     */
    private static byte menuIndex = 0, spinPhase = 0, optionCount = 0,
            menuPage = 0;
    /**
     * Pixel offset of the title ticker. The first line is drawn at x 240 - scrollX.
     */
    private static short scrollX = 0;
    /**
     * First ticker line shown on the title screen. drawPauseMenu also uses it as a loop counter.
     */
    private static int cycleIndex = 0;
    protected static long lastInputTick = 0;
    /**
     * Progress 0..100 shown on the loading screen (state 8). The loading methods set it in steps
     * while run() paints it.
     */
    protected static byte loadPercent = 0;
    private static boolean showBackground = true;
    private static byte blinkFrame = 0;
    /**
     * Twelve (x, y) pairs around a ring, taken relative to (120, pageY). Pair p is slot p of the
     * pause menu ring, and slot 0 carries the highlight panel.
     */
    private static final int[] spinOffsets = { -12, -54, 6, -47, 22, -32, 28,
            -12, 22, 6, 6, 22, -12, 28, -32, 22, -47, 6, -54, -12, -47, -32,
            -32, -47 };
    /**
     * Icons of pause pages 1 and 2. The low nibble is the icon number and the high nibble an
     * overlay, which is drawn only when above 0.
     */
    private static final byte[][] pageSlots = { { 3, 7, 9, 4 }, { 0, 1 } };
    /**
     * These text arrays hold font codes, not characters: byte b draws glyphTable[b - 1], and 0 is
     * a 4 px space. loadStrings fills them from st<language>.dat, and the array sizes fixed here
     * decide how many entries it reads.
     */
    private static byte[][] menuLabels = new byte[6][0];
    private static byte[][] subtitles = new byte[6][0];
    private static byte[][] buttonLabels = new byte[8][0];
    private static byte[][] scrollLines = new byte[29][0];
    private static byte[][] creditLines = new byte[9][0];
    private static byte[][] statLines = new byte[2][0];
    /**
     * stepCountdown counts carousel animation frames and is -1 when idle. spinSign is the turning
     * direction. pageY is the vertical centre of the ring and icons, 0x98 = 152.
     */
    private static int stepCountdown = 0, spinSign = 0, pageY = 0x98, cursorIndex = 0;
    /**
     * Work lists of findPath. They are replaced on each call and cleared when it returns.
     */
    private static Vector openList = null, closedList = null;
    private static PathNode bestNode = null, pathTail = null;
    /**
     * barWidth is scratch for bar drawing. dialogHeight is the height of the dialog box at the
     * bottom of the screen.
     */
    private static int barWidth = 0, dialogHeight = 72;
    /**
     * dialogBytes holds the open dialog text. dialogStart is where the current page begins, and
     * dialogPos is where drawScene stopped, which advanceDialog takes as the start of the next
     * page.
     */
    private static byte[] dialogBytes = null;
    private static GridMover dialogOwner = null;
    private static int penX = 0, penY = 0, lineX = 0, scanFrom = 0, glyph = 0,
            dialogStart = 0, dialogPos = 0;
    /**
     * One entry per font code minus 1, packed as bits 0..3 glyph width in pixels, bits 4..7 a row
     * in sys.png (14 px per row, starting at y 48) and bits 8..15 the x of the glyph within that
     * row.
     */
    private static final short[] glyphTable = { 5, 1285, 2565, 3845, 5125,
            6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343, 16134, 17669,
            18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469,
            31749, -32507, -31227, -29947, -28667, -27387, -26107, -24827,
            -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297,
            1561, 3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589,
            14871, 16661, 17941, 19221, 20501, 21781, 23061, 24341, 25621,
            26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907,
            -27630, -27119, -26863, -26603, -25327, -25069, -24302, -23790,
            -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317,
            2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837,
            14117, -29947, 15396, 16420, 17441, 17701, 18981, 20261, 21541,
            22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501,
            31269, -32475, -31192, -29143, -26843, -25563, -24283, -23003,
            -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221,
            8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533,
            21813 };
    /**
     * Scratch for measuring and drawing text. The clip fields keep the caller's clip so it can be
     * restored after each glyph.
     */
    private static int charIndex = 0, textWidth = 0, clipX = 0, clipY = 0,
            clipW = 0, clipH = 0;
    /**
     * Scratch for reorderRenderable.
     */
    private static int sortFrom, sortTo, sortDepth;

    /**
     * Loads the images shared by all screens and the saved options, then chooses the first state.
     * No options record means a language prompt, saved music on means the music prompt, and music
     * off goes straight to the splash with m.png.
     */
    GameCanvas2() {
        // false leaves key events enabled, so keyPressed and keyReleased receive them.
        super(false);
        this.setFullScreenMode(true);
        this.screen = this.getGraphics();
        // If v.png is missing, titleImage stays null. drawScene draws it above the dialog box.
        try {
            titleImage = null;
            titleImage = Image.createImage("/v.png");
        } catch (IOException ex) {
        } finally {
            System.gc();
        }
        try {
            sysImage = null;
            transImage = null;
            backgroundImage = null;
            System.gc();
            // sys.png holds the font, panel frames, icons and status bar pieces, and trans.png is
            // the panel fill. If either fails, sysImage is set to null.
            sysImage = Image.createImage("/sys.png");
            transImage = Image.createImage("/trans.png");
            loadBackground();
        } catch (IOException ex1) {
            sysImage = null;
        } finally {
            System.gc();
        }
        // language -1 means no options record was found.
        loadOptions();
        if (language == -1) {
            menuIndex = 1;
            state = 32;
            needsRedraw = true;
        } else {
            // A saved volume above 0 asks the music question again on every start.
            if (volume > 0) {
                menuIndex = 1;
                state = 64;
                needsRedraw = true;
            } else {
                try {
                    backgroundImage = null;
                    System.gc();
                    backgroundImage = Image.createImage("/m.png");
                } catch (IOException ex2) {
                }
                menuIndex = 0;
                state = 0x80;
                needsRedraw = true;
            }
        }
        // Lets the first splash image count its 62-frame wait from tick 0.
        lastInputTick = 0;
    }

    /**
     * Starts a fresh game: score and tick reset, music stopped, loading screen shown, and gameLoop
     * run on its own thread with levelAction.
     */
    private static void beginGame() {
        // State 8 shows the loading screen without the backdrop while gameLoop builds the first
        // level.
        loadPercent = 0;
        state = 8;
        showBackground = false;
        stopSong();
        nextAction = levelAction;
        tick = 0;
        // The score restarts at 0 for a new game, like tick just before it.
        Unit.score = 0;
        // Unlike enterScene and resetGame, this starts the gameLoop thread at once instead of
        // through restartLoop.
        new Thread(gameLoop).start();
    }

    /**
     * Clears the screen to black and requests a load with savedGameAction; run() starts gameLoop
     * on its next frame through restartLoop. saveSlot is read through getSaveSlot.
     */
    private void enterScene(int id) {
        loadPercent = 0;
        screen.setClip(0, 0, 240, 304);
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 304);
        state = 8;
        stopSong();
        // Slot 2 matches the store VDEMBLOCK2 that hasSave checks and saveBlock writes.
        saveSlot = 2;
        showBackground = false;
        nextAction = savedGameAction;
        restartLoop = true;
    }

    /**
     * Drops the previous level's renderables, cell grid, movers, tile map and tile flags;
     * initLevel calls it before reading a new level.
     */
    protected static void clearLevel() {
        renderables = null;
        renderables = new Renderable[0];
        cellGrid = null;
        GridMover.releaseAll();
        tileMap = null;
        tileFlags = null;
        System.gc();
    }

    /**
     * Resumes a paused player and starts a new frame thread. A thread from an earlier start() ends
     * because loopThread no longer names it.
     */
    public final synchronized void start() {
        startMusic();
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Ending the loop depends on run() checking loopThread each frame. stopMusic pauses the player
     * without closing it.
     */
    public final synchronized void stop() {
        loopThread = null;
        stopMusic();
    }

    /**
     * Puts the pause ring at rest with entry menuId in slot 0: stepCountdown -1 stops the
     * animation, and spinPhase offsets the ring. With 4 entries and menuId 2, spinPhase is (4 - 2)
     * * 3 = 6, so entry 2 sits at 6 + 2 * 3 = 12, which drawPauseMenu reads as slot 0 after the
     * modulo.
     */
    private static final void resetMenu(int menuId) {
        stepCountdown = -1;
        menuIndex = (byte) menuId;
        spinPhase = (byte) ((optionCount - menuId) * (12 / optionCount));
    }

    /**
     * Clears the bit set by keyPressed. The '1' key has no game action, so it is matched by its
     * key code.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode == Canvas.KEY_NUM5 ? Canvas.FIRE : getGameAction(keyCode)) {
        case Canvas.UP:
            inputMask &= ~0x01;
            return;
        case Canvas.LEFT:
            inputMask &= ~0x04;
            return;
        case Canvas.RIGHT:
            inputMask &= ~0x08;
            return;
        case Canvas.DOWN:
            inputMask &= ~0x02;
            return;
        case Canvas.FIRE:
            inputMask &= ~0x10;
            return;
        default:
            if (keyCode == Canvas.KEY_NUM1) {
                inputMask &= ~0x20;
            }
            return;
        }
    }

    /**
     * Sets inputMask bits, with 5 counting as fire. While a message box is up, any key only
     * dismisses it. During loading (state 8) keys are ignored, although keyReleased still clears
     * bits in every state.
     */
    protected final void keyPressed(int keyCode) {
        if (pendingMenu != -1) {
            pendingMenu = -1;
            needsRedraw = true;
            return;
        }
        if (state == 8) {
            return;
        }
        switch (keyCode == Canvas.KEY_NUM5 ? Canvas.FIRE : getGameAction(keyCode)) {
        case Canvas.UP:
            inputMask |= 0x01;
            return;
        case Canvas.LEFT:
            inputMask |= 0x04;
            return;
        case Canvas.RIGHT:
            inputMask |= 0x08;
            return;
        case Canvas.DOWN:
            inputMask |= 0x02;
            return;
        case Canvas.FIRE:
            inputMask |= 0x10;
            return;
        default:
            if (keyCode == Canvas.KEY_NUM1) {
                inputMask |= 0x20;
            }
            return;
        }
    }

    /**
     * Repaints the whole ring buffer for the current camera. Every cell is first marked empty,
     * then each map tile in the buffer's range is drawn into its ring cell, base first and overlay
     * on top. It ends by setting wrapX and wrapY from the camera, which drawScene uses as the
     * buffer origin.
     */
    private static final synchronized void buildBuffer() {
        if (levelImage == null) {
            levelImage = Image.createImage(bufferPixelW, bufferPixelH);
        }
        buffer = levelImage.getGraphics();
        bufferTiles = null;
        bufferTiles = new short[bufferCols][bufferRows];
        for (int column = bufferTiles.length - 1; column != -1; column--) {
            for (int row = bufferTiles[0].length - 1; row != -1; row--) {
                bufferTiles[column][row] = -1;
            }
        }
        // cameraX is 0 or negative, so -cameraX >> 4 is the first visible column; cameraX -40
        // gives column 2. The range covers a full buffer and is clamped to the map.
        minCol = -cameraX >> 4;
        minRow = -cameraY >> 4;
        maxCol = minCol + bufferCols;
        maxRow = minRow + bufferRows;
        if (minCol < 0) {
            minCol = 0;
        }
        if (maxCol > mapWidth) {
            maxCol = mapWidth;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow > mapHeight) {
            maxRow = mapHeight;
        }
        // Ring cell of the first tile. Column 2 with 17 buffer columns stays in cell 2, and column
        // 20 would use cell 3. Both cell counters wrap to 0 at the buffer size.
        startCol = minCol % bufferCols;
        wrapY = minRow % bufferRows;
        for (int tileY = minRow; tileY < maxRow; tileY++, wrapY++) {
            if (wrapY == bufferRows) {
                wrapY = 0;
            }
            wrapX = startCol;
            for (int tileX = minCol; tileX < maxCol; tileX++, wrapX++) {
                if (wrapX == bufferCols) {
                    wrapX = 0;
                }
                bufferTiles[wrapX][wrapY] = tileMap[tileX][tileY];
                tileValue = tileMap[tileX][tileY] & 255;
                buffer.setClip(wrapX << 4, wrapY << 4, 16, 16);
                // The clip limits drawing to one cell, and the whole sheet is shifted so that tile
                // t falls inside it. Tile 10 (sheet column 2, row 1) in cell (5, 3) draws the
                // sheet at ((5 - 2) * 16, (3 - 1) * 16).
                buffer.drawImage(tileImage, wrapX - (tileValue & 7) << 4,
                        wrapY - (tileValue >> 3) << 4, Graphics.TOP | Graphics.LEFT);
                // The overlay is drawn unless the overlay is a plain tile and the base beneath it
                // is a foreground tile (tileFlags bit 0).
                if ((tileValue = tileMap[tileX][tileY] >> 8 & 255) > 0) {
                    tileValue = tileValue + (tileOffset - 1);
                    if ((tileFlags[tileValue] & 1) == 1
                            || (tileFlags[tileMap[tileX][tileY] & 255] & 1) != 1) {
                        buffer.setClip(wrapX << 4, wrapY << 4, 16, 16);
                        buffer.drawImage(tileImage, wrapX - (tileValue & 7) << 4,
                                wrapY - (tileValue >> 3) << 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // cameraX -40 gives wrapX -40. Drawing the buffer at x -40 puts cell 2 (buffer x 32) at
        // screen x -8, which is where map x 32 appears with camera -40.
        wrapX = cameraX % bufferPixelW;
        wrapY = cameraY % bufferPixelH;
    }

    /**
     * Repaints the strip uncovered after a camera move. A nonzero delta means |delta| columns over
     * the full buffer height: positive starts at the last column the buffer holds, negative at the
     * column left of the view. Otherwise direction does the same for rows. Cells whose cached tile
     * already matches are skipped. It leaves wrapX and wrapY at loop values; recomputeWrap sets
     * the draw origin again from the camera.
     */
    protected static final void redrawScroll(int delta, int direction) {
        if (delta != 0) {
            minRow = -cameraY >> 4;
            direction = bufferRows;
            if (delta > 0) {
                minCol = -cameraX + bufferPixelW - 16 >> 4;
            } else {
                minCol = (-cameraX >> 4) - 1;
                delta = -delta;
            }
        } else {
            if (direction != 0) {
                minCol = -cameraX >> 4;
                delta = bufferCols;
                if (direction > 0) {
                    minRow = -cameraY + bufferPixelH - 16 >> 4;
                } else {
                    minRow = (-cameraY >> 4) - 1;
                    direction = -direction;
                }
            }
        }
        maxCol = minCol + delta;
        maxRow = minRow + direction;
        if (minCol < 0) {
            minCol = 0;
        }
        if (maxCol > mapWidth) {
            maxCol = mapWidth;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow > mapHeight) {
            maxRow = mapHeight;
        }
        startCol = minCol % bufferCols;
        wrapY = minRow % bufferRows;
        for (rowCursor = minRow; rowCursor < maxRow; rowCursor++, wrapY++) {
            if (wrapY == bufferRows) {
                wrapY = 0;
            }
            wrapX = startCol;
            for (colCursor = minCol; colCursor < maxCol; colCursor++, wrapX++) {
                if (wrapX == bufferCols) {
                    wrapX = 0;
                }
                if (bufferTiles[wrapX][wrapY] != tileMap[colCursor][rowCursor]) {
                    bufferTiles[wrapX][wrapY] = tileMap[colCursor][rowCursor];
                    tileValue = tileMap[colCursor][rowCursor] & 255;
                    buffer.setClip(wrapX << 4, wrapY << 4, 16, 16);
                    buffer.drawImage(tileImage, wrapX
                            - (tileValue & 7) << 4, wrapY
                            - (tileValue >> 3) << 4, Graphics.TOP | Graphics.LEFT);
                    if ((tileValue = tileMap[colCursor][rowCursor] >> 8 & 255) > 0) {
                        tileValue = tileValue + (tileOffset - 1);
                        if ((tileFlags[tileValue] & 1) == 1
                                || (tileFlags[tileMap[colCursor][rowCursor]
                                        & 255] & 1) != 1) {
                            buffer.setClip(wrapX << 4, wrapY << 4, 16, 16);
                            buffer.drawImage(tileImage, wrapX
                                    - (tileValue & 7) << 4, wrapY
                                    - (tileValue >> 3) << 4, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        // The new strip is only visible after the next paint, so a redraw is requested.
        needsRedraw = true;
    }

    /**
     * Sets the buffer draw origin again from the camera. It is needed after a camera change, and
     * after redrawScroll, which uses wrapX and wrapY as loop counters.
     */
    protected static final void recomputeWrap() {
        wrapX = cameraX % bufferPixelW;
        wrapY = cameraY % bufferPixelH;
    }

    // redraws the foreground tiles that cover a renderable
    private static final void drawTileOverlay(Graphics graphics, int height) {
        // Redraws foreground tiles (tileFlags bit 0) over the renderable just drawn at (tmpX,
        // tmpY). It covers the columns the renderable overlaps and the height >> 4 rows reaching up
        // from its position. It needs drawScene's camera translation, because it draws at map
        // pixels. tmpX 40, tmpY 32 and height 32 cover columns 2..3 and rows 2..3.
        extraCol = (tmpX & 15) != 0 ? 1 : 0;
        extraRow = ((tmpY & 15) != 0 ? 0 : -1) + (height >> 4);
        cellX = tmpX >> 4;
        cellY = tmpY >> 4;
        // Clamps to the last map column and row, so a renderable at the map edge does not read
        // past tileMap.
        if (extraCol + cellX >= mapWidth) {
            extraCol = mapWidth - cellX - 1;
        }
        if (extraRow + cellY >= mapHeight) {
            extraRow = mapHeight - cellY - 1;
        }
        colLoop = extraCol;
        while (colLoop != -1) {
            pixelX = cellX + colLoop << 4;
            rowLoop = extraRow;
            // A row above the top of the map (negative pixelY) ends the inner loop.
            while (rowLoop != -1 && (pixelY = cellY + rowLoop << 4) >= 0) {
                tileValue = tileMap[colLoop + cellX][rowLoop + cellY] & 255;
                if ((tileFlags[tileValue] & 1) != 0) {
                    graphics.drawRegion(tileImage, (tileValue & 7) << 4,
                            tileValue >> 3 << 4, 16, 16, 0, pixelX, pixelY,
                            Graphics.TOP | Graphics.LEFT);
                }
                if ((tileValue = tileMap[colLoop + cellX][rowLoop + cellY] >> 8 & 255) > 0) {
                    tileValue += tileOffset - 1;
                    if ((tileFlags[tileValue] & 1) != 0) {
                        graphics.drawRegion(tileImage, (tileValue & 7) << 4,
                                tileValue >> 3 << 4, 16, 16, 0, pixelX, pixelY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                rowLoop--;
            }
            colLoop--;
        }
    }

    /**
     * Paints a play frame: the ring buffer, renderables in depth bands with foreground tiles over
     * them, effects, and then either the open dialog page or, in state 4, the status bar. It
     * relies on wrapX and wrapY set by buildBuffer, centerCamera or recomputeWrap. It leaves
     * dialogPos where the page ended, which advanceDialog reads.
     */
    private void drawScene() {
        screen.setClip(0, 0, 240, 304);
        // Four copies of the buffer cover the wrap. With wrapX -40, the copy at -40 shows buffer x
        // 40..271 on screen x 0..231, and the copy at 232 continues with the buffer's start.
        screen.drawImage(levelImage, (wrapX), (wrapY), Graphics.TOP | Graphics.LEFT);
        screen.drawImage(levelImage, (wrapX + (bufferCols << 4)), (wrapY),
                Graphics.TOP | Graphics.LEFT);
        screen.drawImage(levelImage, (wrapX), (wrapY + (bufferRows << 4)),
                Graphics.TOP | Graphics.LEFT);
        screen.drawImage(levelImage, (wrapX + (bufferCols << 4)),
                (wrapY + (bufferRows << 4)), Graphics.TOP | Graphics.LEFT);
        originX = cameraX;
        originY = cameraY;
        // From here on, drawing uses map coordinates.
        screen.translate(originX, originY);
        // A renderable is drawn when its y lies from 31 px above the screen top down to the bottom
        // row and its x from 15 px left of the screen to its right edge.
        rowCursor = -cameraY - 0x1f;
        maxRow = -cameraY + 304 - 1;
        colCursor = -cameraX - 0xf;
        maxCol = -cameraX + 240 - 1;
        // The array is walked from its lowest depth in three bands: depth below -1, depth from -1
        // up to minDepth, and depth from minDepth upward. In each band the first item below the
        // screen ends the drawing for that band; the skip loop then jumps to the next band. Only
        // the first two bands redraw foreground tiles over each item.
        index = renderables.length - 1;
        while (index != -1) {
            tmpX = renderables[index].getX();
            if ((tmpY = renderables[index].getY()) <= maxRow) {
                if (tmpY > rowCursor && tmpX > colCursor && tmpX < maxCol) {
                    renderables[index].draw(screen);
                    drawTileOverlay(screen, renderables[index].getHeight());
                }
                index--;
                continue;
            }
            while (index != -1 && renderables[index].getDepth() < -1) {
                index--;
            }
            break;
        }
        while (index != -1) {
            tmpX = renderables[index].getX();
            if ((tmpY = renderables[index].getY()) <= maxRow) {
                if (tmpY > rowCursor && tmpX > colCursor && tmpX < maxCol) {
                    renderables[index].draw(screen);
                    drawTileOverlay(screen, renderables[index].getHeight());
                }
                index--;
                continue;
            }
            while (index != -1 && renderables[index].getDepth() < minDepth) {
                index--;
            }
            break;
        }
        while (index != -1) {
            tmpX = renderables[index].getX();
            if ((tmpY = renderables[index].getY()) > maxRow) {
                break;
            }
            if (tmpY > rowCursor && tmpX > colCursor && tmpX < maxCol) {
                renderables[index].draw(screen);
            }
            index--;
        }
        if (!effects.isEmpty()) {
            // The clip is reset to the whole screen, expressed in translated map coordinates,
            // before effects are drawn.
            screen.setClip(-originX, -originY, 240, 304);
            listIndex = effects.size() - 1;
            while (listIndex != -1) {
                ((Sprite) effects.elementAt(listIndex)).draw(screen);
                listIndex--;
            }
        }
        screen.translate(-originX, -originY);
        // Dialog page: the titleImage above the box, a panel of dialogHeight px at the bottom, and
        // the text laid out from (4, 236) on 16 px lines.
        if ((sceneFlags & 0x80) != 0) {
            screen.setClip(0, 0, 240, 304);
            screen.drawImage(titleImage, 240 - titleImage.getWidth() >> 1,
                    304 - dialogHeight - titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            screen.setClip(0, 304 - dialogHeight, 240, dialogHeight);
            drawPanel(screen, 0, 304 - dialogHeight, 240, dialogHeight, 1);
            Graphics graphics = screen;
            byte[] bytes = dialogBytes;
            penX = 4;
            penY = 236;
            lineX = 4;
            scanFrom = dialogStart;
            dialogPos = dialogStart;
            while (true) {
                // Bytes 192..255 are control codes and 0 is a space. Other bytes are font codes
                // that belong to the current word. Width is measured word by word before any glyph
                // is drawn.
                if (dialogPos < bytes.length && (bytes[dialogPos] & 255) - 1 >= 0
                        && (bytes[dialogPos] & 192) != 192) {
                    // When a glyph would push the line past x 236, the pen moves to a new line
                    // before the word is drawn, so a word is never split.
                    if ((lineX += (glyphTable[(bytes[dialogPos] & 255) - 1] & 15) + 1) > 236) {
                        penX = 4;
                        lineX = 4;
                        penY += 16;
                    }
                    // A line that would end below y 300 ends the page. dialogPos is later set back
                    // to scanFrom, the start of the word that did not fit, so the next page begins
                    // with it.
                    if (penY + 16 > 300) {
                        break;
                    }
                } else {
                    // At a space, control code or the end of the text, the word from scanFrom up
                    // to here is drawn, glyph by glyph, with each glyph clipped to its own width.
                    while (scanFrom < dialogPos) {
                        if ((glyph = (bytes[scanFrom] & 255) - 1) < 0) {
                            penX += 4;
                        } else {
                            graphics.setClip(penX, penY,
                                    glyphTable[glyph] & 15, 14);
                            graphics.drawImage(sysImage, penX
                                    - (glyphTable[glyph] >> 8 & 255), penY
                                    - (((glyphTable[glyph] & 240) >> 4) * 14 + 48),
                                    Graphics.TOP | Graphics.LEFT);
                            penX += (glyphTable[glyph] & 15) + 1;
                        }
                        scanFrom++;
                    }
                    scanFrom = dialogPos + 1;
                    if (dialogPos >= bytes.length) {
                        break;
                    }
                    // 0 adds a 4 px space, 192 starts a new line, and 255 moves the pen to y 300
                    // so the next word ends the page.
                    switch (bytes[dialogPos] & 255) {
                    case 0:
                        lineX = (penX += 4);
                        break;
                    case 192:
                        penX = 4;
                        lineX = 4;
                        penY += 16;
                        break;
                    case 255:
                        penY = 300;
                        break;
                    default:
                        break;
                    }
                }
                dialogPos++;
            }
            // Start of the first word not drawn, or a position past the text when all of it fit.
            dialogPos = scanFrom;
            return;
        }
        // Status bar during play. On the left: a health bar and two digits each of current and
        // maximum health. On the right: a bar from Unit.getLevelProgress and a four-digit score.
        // Digits are 7 px wide in sys.png, starting at x 32.
        if (state == 4) {
            Graphics g = screen;
            g.setClip(12, 290, 16, 8);
            g.drawImage(sysImage, 12, 250, Graphics.TOP | Graphics.LEFT);
            g.setClip(28, 290, 16, 8);
            g.drawImage(sysImage, 20, 250, Graphics.TOP | Graphics.LEFT);
            g.setClip(44, 290, 20, 8);
            g.drawImage(sysImage, 36, 250, Graphics.TOP | Graphics.LEFT);
            g.setClip(64, 290, 16, 8);
            g.drawImage(sysImage, 48, 250, Graphics.TOP | Graphics.LEFT);
            // The health bar is 64 px at full health: hp 30 of 60 gives (30 << 6) / 60 = 32, drawn
            // as two 16 px pieces from the right end down, then any remainder.
            barWidth = ((Unit.hpPacked & 0xffff) << 6)
                    / (Unit.hpPacked >> 16 & 0xffff);
            while (barWidth >= 16) {
                g.setClip(14 + barWidth - 16, 292, 16, 4);
                g.drawImage(sysImage, (14 + barWidth) - 16, 260, Graphics.TOP | Graphics.LEFT);
                barWidth -= 16;
            }
            if (barWidth > 0) {
                g.setClip(14, 292, barWidth, 4);
                g.drawImage(sysImage, 14, 260, Graphics.TOP | Graphics.LEFT);
            }
            // Current health as tens and ones digits, a fixed piece from sys.png, then maximum
            // health as tens and ones. Values above 99 show only their last two digits.
            g.setClip(27, 278, 7, 11);
            g.drawImage(sysImage, 27
                    - (Unit.hpPacked & 0xffff) / 10 % 10 * 7 - 32, 246, Graphics.TOP | Graphics.LEFT);
            g.setClip(35, 278, 7, 11);
            g.drawImage(sysImage, 35
                    - (Unit.hpPacked & 0xffff) % 10 * 7 - 32, 246, Graphics.TOP | Graphics.LEFT);
            g.setClip(43, 278, 7, 11);
            g.drawImage(sysImage, -59, 246, Graphics.TOP | Graphics.LEFT);
            g.setClip(51, 278, 7, 11);
            g.drawImage(sysImage, 51
                    - (Unit.hpPacked >> 16 & 0xffff) / 10 % 10 * 7 - 32, 246,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(59, 278, 7, 11);
            g.drawImage(sysImage, 59
                    - (Unit.hpPacked >> 16 & 0xffff) % 10 * 7 - 32, 246,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(2, 286, 16, 16);
            g.drawImage(sysImage, -46, 270, Graphics.TOP | Graphics.LEFT);
            g.setClip(170, 290, 16, 8);
            g.drawImage(sysImage, 170, 266, Graphics.TOP | Graphics.LEFT);
            g.setClip(186, 290, 16, 8);
            g.drawImage(sysImage, 178, 266, Graphics.TOP | Graphics.LEFT);
            g.setClip(202, 290, 20, 8);
            g.drawImage(sysImage, 194, 266, Graphics.TOP | Graphics.LEFT);
            g.setClip(222, 290, 16, 8);
            g.drawImage(sysImage, 206, 266, Graphics.TOP | Graphics.LEFT);
            // Unit.getLevelProgress gives the second bar's width in pixels, drawn like the health
            // bar.
            barWidth = Unit.getLevelProgress();
            while (barWidth >= 16) {
                g.setClip(168 + barWidth - 16, 292, 16, 4);
                g.drawImage(sysImage, (168 + barWidth) - 16, 256, Graphics.TOP | Graphics.LEFT);
                barWidth -= 16;
            }
            if (barWidth > 0) {
                g.setClip(168, 292, barWidth, 4);
                g.drawImage(sysImage, 168, 256, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(160, 286, 16, 16);
            g.drawImage(sysImage, 112, 286, Graphics.TOP | Graphics.LEFT);
            // Four score digits, thousands to ones, so a score above 9999 shows only its last four
            // digits.
            g.setClip(200, 278, 7, 11);
            g.drawImage(sysImage, 200 - Unit.score / 1000
                    % 10 * 7 - 32, 246, Graphics.TOP | Graphics.LEFT);
            g.setClip(208, 278, 7, 11);
            g.drawImage(sysImage, 208
                    - Unit.score / 100 % 10 * 7 - 32, 246, Graphics.TOP | Graphics.LEFT);
            g.setClip(216, 278, 7, 11);
            g.drawImage(sysImage, 216 - Unit.score / 10
                    % 10 * 7 - 32, 246, Graphics.TOP | Graphics.LEFT);
            g.setClip(224, 278, 7, 11);
            g.drawImage(sysImage, 224
                    - Unit.score % 10 * 7 - 32, 246, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centres the view on an object (8 px right and 16 px down from its position) and clamps to
     * the map. A map narrower than the screen keeps cameraX 0. Example for a 40-tile (640 px) map:
     * objX 300 gives 120 - 300 - 8 = -188, and objX 600 reaches the right end, giving 240 - 640 =
     * -400.
     */
    protected static void centerCamera(int objX, int objY) {
        if (240 >= mapWidth << 4) {
            cameraX = 0;
        } else {
            if (objX + 8 <= 120) {
                cameraX = 0;
            } else {
                if (objX + 8 >= (mapWidth << 4) - 120) {
                    cameraX = 240 - (mapWidth << 4);
                } else {
                    cameraX = 120 - objX - 8;
                }
            }
        }
        if (304 >= mapHeight << 4) {
            cameraY = 0;
        } else {
            if (objY + 16 <= 152) {
                cameraY = 0;
            } else {
                if (objY + 16 >= (mapHeight << 4) - 152) {
                    cameraY = 304 - (mapHeight << 4);
                } else {
                    cameraY = 152 - objY - 16;
                }
            }
        }
        wrapX = cameraX % bufferPixelW;
        wrapY = cameraY % bufferPixelH;
    }

    // returns true when the step from (fromX, fromY) to (dx, dy) is blocked
    protected static boolean isBlocked(int fromX, int fromY, int dx, int dy,
            int direction, boolean checkObjects, boolean skipAbove) {
        // dx and dy are the target cell, not offsets. A target outside the map is blocked.
        if (dx == mapWidth || dy == mapHeight || dx < 0 || dy < 0) {
            return true;
        }
        // Without checkObjects, the player's own standing cell counts as blocked.
        if (!checkObjects && dx == player.posX >> 4
                && dy - 1 == player.posY >> 4) {
            return true;
        }
        // A blocking object always stops the step. On a real move (checkObjects set, skipAbove
        // clear, player not walking a path) an object with cellFlags 0x10 also has its script
        // queued, which makes it a touch trigger.
        if ((cellGrid[dx][dy] & 0xff) != 0) {
            if (checkObjects && !skipAbove && !player.inPath
                    && (((blockingMover = gridMovers[(cellGrid[dx][dy] & 0xff) - 1])).cellFlags & 0x10) != 0) {
                queueScript(blockingMover);
            }
            return true;
        }
        // Direction codes are bit numbers in tileFlags. A base tile with bit 0 is open in every
        // direction, and then a plain overlay, if present, decides instead. Otherwise the base
        // tile's bit for the direction decides alone. Example: moving +x (code 6) onto a base tile
        // with flags 0x40 is allowed. A trigger mover on the cell skips all tile checks.
        if ((cellGrid[dx][dy] & 0xff0000) == 0) {
            tileValue = tileMap[dx][dy] & 255;
            if ((tileFlags[tileValue] & 1) == 1) {
                collisionFlag = 1;
            } else {
                collisionFlag = (byte) (tileFlags[tileValue] >> direction & 1);
            }
            if (collisionFlag == 1
                    && (tileValue = (tileMap[dx][dy] >> 8 & 255) - 1
                            + tileOffset) >= tileOffset
                    && (tileFlags[tileValue] & 1) != 1) {
                collisionFlag = (byte) (tileFlags[tileValue] >> direction & 1);
            }
        } else {
            collisionFlag = 1;
        }
        if (collisionFlag == 0) {
            return true;
        }
        // The cell being left is checked for the opposite side: direction ^ 2 turns 6 into 4 and 7
        // into 5, so a +x step also needs bit 4 of the source tile.
        direction = direction ^ 2;
        if ((cellGrid[fromX][fromY] & 0xff0000) == 0) {
            tileValue = tileMap[fromX][fromY] & 255;
            if ((tileFlags[tileValue] & 1) == 1) {
                collisionFlag = 1;
            } else {
                collisionFlag = (byte) (tileFlags[tileValue] >> direction & 1);
            }
            if (collisionFlag == 1
                    && (tileValue = (tileMap[fromX][fromY] >> 8 & 255) - 1
                            + tileOffset) >= tileOffset
                    && (tileFlags[tileValue] & 1) != 1) {
                collisionFlag = (byte) (tileFlags[tileValue] >> direction & 1);
            }
        } else {
            collisionFlag = 1;
        }
        if (collisionFlag == 0) {
            return true;
        }
        return false;
    }

    // runs the queued object scripts and the player's movement
    private final void runScripts() {
        // Bit 6 of sceneFlags suspends everything here, the mover updates included.
        if ((sceneFlags & 0x40) != 0) {
            return;
        }
        // Every mover updates once per frame, from the highest index down, before any script
        // command runs.
        loopIndex = gridMovers.length - 1;
        while (loopIndex != -1) {
            tmpMover = gridMovers[loopIndex];
            if (tmpMover != null) {
                tmpMover.update();
            }
            loopIndex--;
        }
        // Each queued mover runs commands while scriptRunning and its canAct both hold. A command
        // is a byte array with the opcode in byte 0. Commands that must wait for a later frame
        // clear scriptRunning and step scriptPos back, so they run again next frame.
        if (!scriptQueue.isEmpty()) {
            scriptEnum = scriptQueue.elements();
            scriptRunning = true;
            while (scriptEnum.hasMoreElements()) {
                scriptTarget = (GridMover) scriptEnum.nextElement();
                while (scriptRunning && scriptTarget.canAct()) {
                    scriptCommands = scriptTarget.getScript();
                    // An empty command list ends the script at once. The mover leaves the queue
                    // without evaluateRules, unlike the normal end at the bottom of the loop.
                    if (scriptCommands.length == 0) {
                        scriptTarget.scriptPos = 0;
                        scriptQueue.removeElement(scriptTarget);
                        scriptRunning = false;
                        scriptTarget = null;
                        continue;
                    }
                    // scriptPos is advanced before the command runs. Jumps therefore write their
                    // target and add 1, and retries subtract 1.
                    scriptOp = (byte[]) scriptCommands[scriptTarget.scriptPos++];
                    switch (scriptOp[0]) {
                    case -116:
                        // bit flags: set, toggle or clear
                        if ((scriptOp[1] & 2) != 0) {
                            int from = (scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff;
                            int to = (scriptOp[4] & 0xff) << 8 | scriptOp[5] & 0xff;
                            for (; from < to + 1; from++) {
                                if ((scriptOp[1] & 8) != 0) {
                                    setBit(from + 1);
                                } else if ((scriptOp[1] & 4) != 0) {
                                    toggleBit(from + 1);
                                } else {
                                    clearBit(from + 1);
                                }
                            }
                            break;
                        }
                        // Indirect form: the bit number is the value of the variable whose 1-based
                        // index is in bytes 2..3.
                        if ((scriptOp[1] & 1) != 0) {
                            int bit = variables[((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff) - 1];
                            if ((scriptOp[1] & 8) != 0) {
                                setBit(bit);
                                break;
                            }
                            if ((scriptOp[1] & 4) != 0) {
                                toggleBit(bit);
                                break;
                            }
                            clearBit(bit);
                            break;
                        }
                        // Direct form: bytes 2..3 are the bit number itself, with no offset.
                        if ((scriptOp[1] & 8) != 0) {
                            setBit((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff);
                            break;
                        }
                        if ((scriptOp[1] & 4) != 0) {
                            toggleBit((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff);
                            break;
                        }
                        clearBit((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff);
                        break;
                    case -106: {
                        // variable arithmetic
                        int value = 0;
                        // Byte 1 holds the operation bits for setVariable, plus bit 1 (a range of
                        // targets) and bit 0 (indirect target). The source selector is byte 6 in
                        // the range form and byte 4 otherwise. Selector 0x80 is a signed constant,
                        // 0x20 a random number, 0x10 a variable, 0x08 a variable reached through
                        // another variable, and 0x04 a tile position. With none of these, value
                        // stays 0.
                        if ((scriptOp[1] & 2) != 0) {
                            if ((scriptOp[6] & 0x80) != 0) {
                                // Signed numbers use bit 7 of the high byte as the sign, and its
                                // bits 3..6, shifted up by 8, joined with the low byte as the
                                // size: bytes 0x80, 0x05 read as -5.
                                int raw = (scriptOp[7] & 0x78) << 8 | scriptOp[8] & 0xff;
                                value = (scriptOp[7] & 0x80) != 0 ? -raw : raw;
                            } else if ((scriptOp[6] & 0x20) != 0) {
                                int rawA = (scriptOp[7] & 0x78) << 8 | scriptOp[8] & 0xff;
                                int rawB = (scriptOp[9] & 0x78) << 8 | scriptOp[10] & 0xff;
                                int high = (scriptOp[7] & 0x80) != 0 ? -rawB : rawB;
                                int low = (scriptOp[9] & 0x80) != 0 ? -rawA : rawA;
                                // high takes the second number with the first number's sign, and
                                // low takes the first with the second's sign. The result is
                                // randomInt(|high - low| + 1) - low, so first 0 and second 10
                                // (both positive) give 0..10.
                                value = randomInt(Math.abs(high - low) + 1) - low;
                            } else if ((scriptOp[6] & 0x10) != 0) {
                                value = variables[((scriptOp[7] & 0xff) << 8 | scriptOp[8] & 0xff) - 1];
                            } else if ((scriptOp[6] & 8) != 0) {
                                // The indirect read is done only when the pointer variable's value
                                // is below variables.length; otherwise value stays 0.
                                if (variables[((scriptOp[7] & 0xff) << 8 | scriptOp[8] & 0xff) - 1] < variables.length) {
                                    value = variables[variables[((scriptOp[7] & 0xff) << 8 | scriptOp[8] & 0xff) - 1] - 1];
                                }
                            } else if ((scriptOp[6] & 4) != 0) {
                                // 0x80 reads the script owner's tile column (1) or row (2). 0x40
                                // reads the same for the mover whose index follows in two bytes,
                                // and value stays 0 for an empty slot.
                                if ((scriptOp[7] & 0x80) != 0) {
                                    switch (scriptOp[7] & 0xf) {
                                    case 1:
                                        value = scriptTarget.posX >> 4;
                                        break;
                                    case 2:
                                        value = scriptTarget.posY >> 4;
                                        break;
                                    default:
                                        break;
                                    }
                                } else if ((scriptOp[7] & 0x40) != 0) {
                                    int moverIndex = (scriptOp[8] & 0xff) << 8 | scriptOp[9] & 0xff;
                                    if (gridMovers[moverIndex] != null) {
                                        switch (scriptOp[7] & 0xf) {
                                        case 1:
                                            value = gridMovers[moverIndex].posX >> 4;
                                            break;
                                        case 2:
                                            value = gridMovers[moverIndex].posY >> 4;
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                            }
                            int rawA = (scriptOp[2] & 0x78) << 8 | scriptOp[3] & 0xff;
                            int rawB = (scriptOp[4] & 0x78) << 8 | scriptOp[5] & 0xff;
                            int high = (scriptOp[2] & 0x80) != 0 ? -rawB : rawB;
                            int low = (scriptOp[4] & 0x80) != 0 ? -rawA : rawA;
                            // Targets run from high down to low + 1, exclusive of low. First
                            // number 2 and second 5, both positive, apply the operation to
                            // variables 5, 4 and 3.
                            for (int varIndex = high; varIndex > low; varIndex--) {
                                setVariable(varIndex, scriptOp[1], value);
                            }
                            break;
                        }
                        if ((scriptOp[4] & 0x80) != 0) {
                            int raw = (scriptOp[5] & 0x78) << 8 | scriptOp[6] & 0xff;
                            value = (scriptOp[5] & 0x80) != 0 ? -raw : raw;
                        } else if ((scriptOp[4] & 0x20) != 0) {
                            int rawA = (scriptOp[5] & 0x78) << 8 | scriptOp[6] & 0xff;
                            int rawB = (scriptOp[7] & 0x78) << 8 | scriptOp[8] & 0xff;
                            int high = (scriptOp[5] & 0x80) != 0 ? -rawB : rawB;
                            int low = (scriptOp[7] & 0x80) != 0 ? -rawA : rawA;
                            value = randomInt(Math.abs(high - low) + 1) - low;
                        } else if ((scriptOp[4] & 0x10) != 0) {
                            value = variables[((scriptOp[5] & 0xff) << 8 | scriptOp[6] & 0xff) - 1];
                        } else if ((scriptOp[4] & 8) != 0) {
                            if (variables[((scriptOp[5] & 0xff) << 8 | scriptOp[6] & 0xff) - 1] < variables.length) {
                                value = variables[variables[((scriptOp[5] & 0xff) << 8 | scriptOp[6] & 0xff) - 1] - 1];
                            }
                        } else if ((scriptOp[4] & 4) != 0) {
                            if ((scriptOp[5] & 0x80) != 0) {
                                switch (scriptOp[5] & 0xf) {
                                case 1:
                                    value = scriptTarget.posX >> 4;
                                    break;
                                case 2:
                                    value = scriptTarget.posY >> 4;
                                    break;
                                default:
                                    break;
                                }
                            } else if ((scriptOp[5] & 0x40) != 0) {
                                int moverIndex = (scriptOp[6] & 0xff) << 8 | scriptOp[7] & 0xff;
                                if (gridMovers[moverIndex] != null) {
                                    switch (scriptOp[5] & 0xf) {
                                    case 1:
                                        value = gridMovers[moverIndex].posX >> 4;
                                        break;
                                    case 2:
                                        value = gridMovers[moverIndex].posY >> 4;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                        // Indirect target: the variable with the 1-based index in bytes 2..3 holds
                        // the 1-based index that is changed.
                        if ((scriptOp[1] & 1) != 0) {
                            setVariable(variables[((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff) - 1], scriptOp[1], value);
                            break;
                        }
                        setVariable((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff, scriptOp[1], value);
                        break;
                    }
                    case -56:
                        // conditional jump: the last byte is the jump target
                        if ((scriptOp[1] & 0x40) != 0) {
                            int bit = (scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff;
                            boolean wantSet = (scriptOp[4] & 1) == 0;
                            boolean isSet = (bitFlags[bit / 8] >> bit % 8 & 1) != 0;
                            if (!(wantSet && isSet || !wantSet && !isSet)) {
                                scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                scriptTarget.scriptPos++;
                            }
                            break;
                        }
                        // Variable test: byte 4 without bit 0 is the compareVariable operation.
                        // With bit 0 set, the right side is the variable named by bytes 5..6;
                        // otherwise bytes 5..6 are the value.
                        if ((scriptOp[1] & 0x20) != 0) {
                            if ((scriptOp[4] & 1) != 0) {
                                if (!compareVariable((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff, scriptOp[4] & 0xfe,
                                        variables[((scriptOp[5] & 0xff) << 8 | scriptOp[6] & 0xff) - 1])) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                }
                                break;
                            }
                            if (!compareVariable((scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff, scriptOp[4] & 0xfe,
                                    (scriptOp[5] & 0xff) << 8 | scriptOp[6] & 0xff)) {
                                scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                scriptTarget.scriptPos++;
                            }
                            break;
                        }
                        // Unlike the other tests, this one jumps when it holds: bit 7 of byte 2
                        // set and Unit.hurtTimer above 0.
                        if ((scriptOp[1] & 1) != 0) {
                            if ((scriptOp[2] & 0x80) != 0 && Unit.hurtTimer > 0) {
                                scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                scriptTarget.scriptPos++;
                            }
                            break;
                        }
                        // With no other byte 1 bits, byte 3 chooses the test. 0x80 jumps unless
                        // unit byte 2 is among the active units. 0x40 jumps when Unit.level is at
                        // most byte 4. Bit 1 jumps unless the player's facing matches byte 4, with
                        // facings 1, 4, 8 and 2 paired to 1, 3, 0 and 2.
                        if ((scriptOp[1] & 0x7f) == 0) {
                            if ((scriptOp[3] & 0x80) != 0) {
                                boolean found = false;
                                for (int i = 0; i < Unit.activeUnits.length; i++) {
                                    if (Unit.activeUnits[i] == Unit.unitTable[scriptOp[2] & 0xff]) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                }
                                break;
                            }
                            if ((scriptOp[3] & 0x40) != 0) {
                                if (Unit.level <= (scriptOp[4] & 0xff)) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                }
                                break;
                            }
                            if ((scriptOp[3] & 2) != 0) {
                                if (player.facing == 1 && scriptOp[4] != 1) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                    break;
                                }
                                if (player.facing == 4 && scriptOp[4] != 3) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                    break;
                                }
                                if (player.facing == 8 && scriptOp[4] != 0) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                    break;
                                }
                                if (player.facing == 2 && scriptOp[4] != 2) {
                                    scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                                    scriptTarget.scriptPos++;
                                }
                            }
                        }
                        break;
                    // Unconditional jump: the next command is target + 1.
                    case -8:
                        scriptTarget.scriptPos = scriptOp[scriptOp.length - 1] & 0xff;
                        scriptTarget.scriptPos++;
                        break;
                    case 1:
                        // teleport the player, possibly into another level
                        if (player.inPath) {
                            scriptRunning = false;
                            scriptTarget.scriptPos--;
                            continue;
                        }
                        // Byte 2 is the column and byte 3 the row the player stands on, so posY is
                        // set one row higher. Byte 4 picks the facing: 1 gives 8, 2 gives 4, 3
                        // gives 2, 4 gives 1; other values keep the current facing.
                        player.posX = scriptOp[2] << 4;
                        player.posY = scriptOp[3] - 1 << 4;
                        switch (scriptOp[4]) {
                        case 1:
                            player.setFacing((byte) 8);
                            break;
                        case 2:
                            player.setFacing((byte) 4);
                            break;
                        case 3:
                            player.setFacing((byte) 2);
                            break;
                        case 4:
                            player.setFacing((byte) 1);
                            break;
                        default:
                            break;
                        }
                        // A different level aborts the whole queue and hands the load to gameLoop
                        // on a new thread through restartLoop and levelAction. State 8 makes run()
                        // ignore input until the load is done.
                        if (levelId != scriptOp[1]) {
                            levelId = (short) (scriptOp[1] & 0xff);
                            state = 8;
                            showBackground = false;
                            scriptQueue.removeAllElements();
                            scriptTarget.scriptPos = 0;
                            scriptRunning = false;
                            scriptTarget = null;
                            loadPercent = 0;
                            nextAction = levelAction;
                            restartLoop = true;
                            continue;
                        }
                        // Same level: the camera jumps to the player, the whole buffer is
                        // repainted, and the player's depth is updated. The queue then pauses
                        // until the next frame.
                        centerCamera(player.posX, player.posY);
                        buildBuffer();
                        player.updateDepth();
                        scriptRunning = false;
                        break;
                    case 2:
                        // movement of an object, the player or the script owner
                        if ((scriptOp[1] & 1) != 0) {
                            int moverIndex = (scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff;
                            if (gridMovers[moverIndex] != null) {
                                scriptRunning = false;
                                if (!gridMovers[moverIndex].canAct()) {
                                    scriptTarget.scriptPos--;
                                    continue;
                                }
                                if ((scriptOp[1] & 0x20) != 0) {
                                    gridMovers[moverIndex].moveTo((scriptOp[5] & 0xff) << 4, (scriptOp[6] & 0xff) << 4);
                                    needsRedraw = true;
                                    break;
                                }
                                if ((scriptOp[1] & 4) != 0) {
                                    gridMovers[moverIndex].startMove(scriptOp[5], scriptOp[6], (scriptOp[1] & 0xc0) >> 6,
                                            scriptTarget.ownerId,
                                            (byte) (((scriptOp[1] & 0x10) != 0 ? 128 : 0) | scriptOp[4]),
                                            (scriptOp[1] & 8) != 0);
                                    break;
                                }
                                gridMovers[moverIndex].startSearch(scriptOp[5] & 0xff, scriptOp[6] & 0xff,
                                        (scriptOp[1] & 0xc0) >> 6, scriptTarget.ownerId,
                                        (byte) (((scriptOp[1] & 0x10) != 0 ? 128 : 0) | scriptOp[4]),
                                        (scriptOp[1] & 8) != 0);
                            }
                            break;
                        }
                        if ((scriptOp[1] & 2) != 0) {
                            scriptRunning = false;
                            if (player.inPath) {
                                scriptTarget.scriptPos--;
                                continue;
                            }
                            if ((scriptOp[1] & 0x20) != 0) {
                                player.posX = (scriptOp[3] & 0xff) << 4;
                                player.posY = (scriptOp[4] & 0xff) << 4;
                                centerCamera(player.posX, player.posY);
                                buildBuffer();
                                needsRedraw = true;
                                break;
                            }
                            if ((scriptOp[1] & 4) != 0) {
                                // A relative target counts from the player's standing cell, (posY
                                // + 16) >> 4.
                                player.startPath((player.posX >> 4) + scriptOp[3], (player.posY + 16 >> 4) + scriptOp[4], 0,
                                        scriptTarget.ownerId, (byte) (((scriptOp[1] & 0x10) != 0 ? 128 : 0) | scriptOp[2]));
                                break;
                            }
                            player.startPath(scriptOp[3] & 0xff, scriptOp[4] & 0xff, 0, scriptTarget.ownerId,
                                    (byte) (((scriptOp[1] & 0x10) != 0 ? 128 : 0) | scriptOp[2]));
                            break;
                        }
                        scriptRunning = false;
                        if (!scriptTarget.canAct()) {
                            scriptTarget.scriptPos--;
                            continue;
                        }
                        if ((scriptOp[1] & 0x20) != 0) {
                            scriptTarget.moveTo((scriptOp[3] & 0xff) << 4, (scriptOp[4] & 0xff) << 4);
                            needsRedraw = true;
                            break;
                        }
                        if ((scriptOp[1] & 4) != 0) {
                            scriptTarget.startMove(scriptOp[3], scriptOp[4], (scriptOp[1] & 0xc0) >> 6, scriptTarget.ownerId,
                                    (byte) (((scriptOp[1] & 0x10) != 0 ? 128 : 0) | scriptOp[2]),
                                    (scriptOp[1] & 8) != 0);
                            break;
                        }
                        scriptTarget.startSearch(scriptOp[3] & 0xff, scriptOp[4] & 0xff, (scriptOp[1] & 0xc0) >> 6,
                                scriptTarget.ownerId, (byte) (((scriptOp[1] & 0x10) != 0 ? 128 : 0) | scriptOp[2]),
                                (scriptOp[1] & 8) != 0);
                        break;
                    case 3: {
                        // open a dialog from the dialog record store
                        scriptRunning = false;
                        // Only one dialog can be open. A second dialog command waits until the
                        // first is closed.
                        if ((sceneFlags & 0x80) != 0) {
                            scriptTarget.scriptPos--;
                            continue;
                        }
                        int dialogId = (scriptOp[1] & 0xff) << 8 | scriptOp[2] & 0xff;
                        dialogStart = 0;
                        // Record dialogId + 1 of VDEMDialog, which loadStory fills in the order of
                        // the story file.
                        dialogBytes = readRecord("VDEMDialog", dialogId);
                        dialogPos = 0;
                        // Marks the first page. The owner stays disabled until advanceDialog runs
                        // past the end of the text and enables it again.
                        advanceDialog();
                        dialogOwner = scriptTarget;
                        if (scriptTarget != null) {
                            dialogOwner.setEnabled(false);
                        }
                        sceneFlags |= 0x80;
                        needsRedraw = true;
                        break;
                    }
                    case 5:
                        // Byte 1 bit 0 sets Unit visibility.
                        Unit.setVisible((scriptOp[1] & 1) == 1);
                        break;
                    case 8:
                        // With bit 0 of byte 1 set: bit 1 sets blockInputDuringScripts, bit 2 clears
                        // it, and neither halts the owner. Without bit 0, the upper seven bits are a
                        // direction. While blockInputDuringScripts is set, the player's input stays
                        // blocked as long as any script is queued (see the check after the queue).
                        if ((scriptOp[1] & 1) != 0) {
                            if ((scriptOp[1] & 2) != 0) {
                                blockInputDuringScripts = true;
                            } else if ((scriptOp[1] & 4) != 0) {
                                blockInputDuringScripts = false;
                            } else {
                                scriptTarget.waiting = true;
                            }
                        } else {
                            scriptTarget.setHoldTicks(scriptOp[1] >> 1 & 0x7f);
                        }
                        scriptRunning = false;
                        break;
                    case 12:
                        // Only bit 7 of byte 2 acts here: it pauses the queue until the next frame
                        // and requests a redraw.
                        if ((scriptOp[2] & 0x80) != 0) {
                            scriptRunning = false;
                            needsRedraw = true;
                        }
                        if ((scriptOp[1] & 0x80) != 0) {
                            // no effect
                        }
                        break;
                    case 13:
                        // Byte 1 bits 1..7 and bit 0 and byte 2 are passed to setSprite. The queue
                        // pauses for a frame so the change is painted.
                        scriptTarget.setSprite((byte) (scriptOp[1] >> 1 & 0x7f), scriptOp[2] & 0xff, (scriptOp[1] & 1) != 0);
                        scriptRunning = false;
                        needsRedraw = true;
                        break;
                    case 17:
                        // A score change of up to 22 bits, from byte 1 bits 0..5 and bytes 2..3:
                        // bit 7 adds and otherwise the amount is subtracted. Bytes 0x80, 0x01,
                        // 0x00 add 256. Bit 6 also pauses the queue for a frame.
                        if ((scriptOp[1] & 0x80) != 0) {
                            Unit.addScore((scriptOp[1] & 0x3f) << 16 | (scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff);
                        } else {
                            Unit.addScore(-((scriptOp[1] & 0x3f) << 16 | (scriptOp[2] & 0xff) << 8 | scriptOp[3] & 0xff));
                        }
                        if ((scriptOp[1] & 0x40) != 0) {
                            scriptRunning = false;
                            needsRedraw = true;
                        }
                        break;
                    case 20:
                        // Bit 7 of byte 1 adds unit byte 2 to the active units, otherwise that
                        // unit is removed.
                        if ((scriptOp[1] & 0x80) != 0) {
                            Unit.addUnit(scriptOp[2] & 0xff);
                            break;
                        }
                        Unit.removeUnit(scriptOp[2] & 0xff);
                        break;
                    case 21: {
                        // switch the controlled unit
                        Unit.addUnit(scriptOp[1] & 0xff);
                        // The new unit takes over the old one's position and facing, replaces it
                        // among the renderables at its own depth, and loads its image.
                        int x = player.posX;
                        int y = player.posY;
                        byte facing = player.facing;
                        removeRenderable(player);
                        (player = Unit.unitTable[scriptOp[1] & 0xff]).posX = x;
                        player.posY = y;
                        player.facing = -1;
                        player.setFacing(facing);
                        player.loadImage();
                        player.updateDepth();
                        addRenderable(player);
                        needsRedraw = true;
                        scriptRunning = false;
                        break;
                    }
                    case 22:
                        if ((scriptOp[1] & 0x80) != 0) {
                            // no effect
                        }
                        break;
                    case 23:
                        // Spawns a copy of Sprite.pool[byte 1]. With byte 2 bit 0 set, bytes 3..4
                        // name the anchor: 0 the script owner, 1 the player, n the mover at index
                        // n - 2. The copy goes 8 px right of the anchor and 8 px lower unless the
                        // anchor is tall. Otherwise bytes 3 and 4 are a tile, and the effect sits
                        // at its centre.
                        effectTemplate = Sprite.pool[scriptOp[1] & 0xff];
                        if ((scriptOp[2] & 1) != 0) {
                            if (((scriptOp[3] & 0xff) << 8 | scriptOp[4] & 0xff) == 0) {
                                effects.addElement(effectTemplate.copyAt(scriptTarget.posX + 8,
                                        scriptTarget.posY + (scriptTarget.tall ? 0 : 8)));
                                break;
                            }
                            if (((scriptOp[3] & 0xff) << 8 | scriptOp[4] & 0xff) == 1) {
                                effects.addElement(effectTemplate.copyAt(player.posX + 8, player.posY + 24));
                                break;
                            }
                            effects.addElement(effectTemplate.copyAt(
                                    gridMovers[((scriptOp[3] & 0xff) << 8 | scriptOp[4] & 0xff) - 2].posX + 8,
                                    gridMovers[((scriptOp[3] & 0xff) << 8 | scriptOp[4] & 0xff) - 2].posY
                                            + (gridMovers[((scriptOp[3] & 0xff) << 8 | scriptOp[4] & 0xff) - 2].tall ? 0 : 8)));
                            break;
                        }
                        effects.addElement(effectTemplate.copyAt(((scriptOp[3] & 0xff) << 4) + 8, ((scriptOp[4] & 0xff) << 4) + 8));
                        break;
                    case 25:
                        if ((scriptOp[1] & 0x80) != 0) {
                            // no effect
                        }
                        break;
                    case 26:
                        // Same layout as loadUnitTable writes: level id, then byte 2 as row and
                        // byte 1 as column.
                        statusBits = (levelId & 0xff) << 16 | (scriptOp[2] & 0xff) << 8 | scriptOp[1] & 0xff;
                        break;
                    case 27:
                        // Bit 7 plays song bits 0..4 and pins it in currentSong. Bit 6 stops the
                        // music. Neither bit clears the pin and returns to the level's song.
                        if ((scriptOp[1] & 0x80) != 0) {
                            switchSong(scriptOp[1] & 0x1f, false);
                            currentSong = scriptOp[1] & 0x1f;
                            break;
                        }
                        if ((scriptOp[1] & 0x40) != 0) {
                            currentSong = -1;
                            stopSong();
                            break;
                        }
                        currentSong = -1;
                        playSongForLevel(levelId);
                        break;
                    case 28:
                        // Turns the script owner to the player's current facing.
                        scriptTarget.setDirection(player.facing);
                        break;
                    case 29:
                        // The amount is built from byte 1 bits 0..1 and byte 2; bit 7 heals and
                        // otherwise damages, with 100 here and 0 in opcode 30 as the second
                        // argument.
                        if ((scriptOp[1] & 0x80) != 0) {
                            Unit.heal((scriptOp[1] & 3) << 2 | scriptOp[2] & 0xff, 100);
                            break;
                        }
                        Unit.damage((scriptOp[1] & 3) << 2 | scriptOp[2] & 0xff, 100);
                        break;
                    case 30:
                        if ((scriptOp[1] & 0x80) != 0) {
                            Unit.heal((scriptOp[1] & 3) << 2 | scriptOp[2] & 0xff, 0);
                            break;
                        }
                        Unit.damage((scriptOp[1] & 3) << 2 | scriptOp[2] & 0xff, 0);
                        break;
                    case 32: {
                        // final score and its encoded code string
                        short extra = variables[45];
                        // Ticks count as 31 per second (one frame per 32 ms). Tick 18600 is 600 s,
                        // or 10 minutes, so scoreValue = score + 990.
                        long seconds = tick / 31L;
                        long minutes = seconds / 60L;
                        scoreValue = (short) (Unit.score + (1000L - minutes));
                        // Packs a random bit 39, constant bits, the four nibbles of scoreValue and
                        // bits of variables[45] (variable 46 in script numbering) into 40 bits.
                        long code = (long) randomInt(2) << 39 | 0x6000000000L
                                | (long) (scoreValue >> 12 & 0xf) << 31
                                | (long) (extra >> 8 & 3) << 29 | 0x10000000L
                                | (extra >> 4 & 0xf) << 24
                                | (scoreValue >> 8 & 0xf) << 20
                                | (extra >> 2 & 3) << 18 | 0x34000L
                                | (scoreValue >> 4 & 0xf) << 10
                                | (extra & 3) << 8 | 0x10L
                                | scoreValue & 0xf;
                        scoreCode = "";
                        index = 35;
                        // Each 5-bit group, from bits 35..39 down to bits 0..4, becomes one
                        // character: values 0..25 take GLYPHS positions 1..26, and 26..31 take
                        // positions 30..35. A hyphen follows the fourth group, so the code has
                        // four characters, a hyphen and four more.
                        while (index >= 0) {
                            if ((code >> index & 0x1fL) + 1L > 26L) {
                                scoreCode = scoreCode + GLYPHS.charAt((int) ((code >> index & 0x1fL) + 4L));
                            } else {
                                scoreCode = scoreCode + GLYPHS.charAt((int) ((code >> index & 0x1fL) + 1L));
                            }
                            if (index == 20) {
                                scoreCode = scoreCode + "-";
                            }
                            index -= 5;
                        }
                        state = 16;
                        needsRedraw = true;
                        break;
                    }
                    default:
                        break;
                    }
                    // Past the last command the script ends: position reset, mover dequeued and
                    // evaluateRules called.
                    if (scriptTarget.scriptPos > scriptCommands.length - 1) {
                        scriptTarget.scriptPos = 0;
                        scriptQueue.removeElement(scriptTarget);
                        scriptRunning = false;
                        scriptTarget.evaluateRules();
                        scriptTarget = null;
                    }
                }
            }
        }
        // A level change in a teleport leaves state 8. The player is then neither walked nor moved
        // until the load completes.
        if (state == 8) {
            return;
        }
        // Unit.hurtTimer counts down once per frame and is held at 0, never below. A redraw is
        // requested while it is not negative.
        if (Unit.hurtTimer >= 0) {
            if (--Unit.hurtTimer < 0) {
                Unit.hurtTimer = 0;
            }
            needsRedraw = true;
        }
        // During a path walk from startPath, the path drives the player and input is not read.
        if (player.inPath) {
            player.updatePath();
            return;
        }
        // Input moves the player only with no scene flags set. While blockInputDuringScripts is
        // set, the script queue must also be empty.
        if (sceneFlags == 0 && (!blockInputDuringScripts || scriptQueue.isEmpty())) {
            Unit unit = player;
            // A new step starts only on tile boundaries; between them, step finishes the
            // step in progress.
            if ((unit.posX & 0xf) == 0 && (unit.posY & 0xf) == 0) {
                // One direction per step, checked in the order left, right, up, down. If the move
                // call returns true and the cell read from the new position holds a trigger mover
                // with cellFlags bit 2, that mover is remembered in pendingMover and queued when
                // the step completes.
                if ((inputMask & 4) != 0) {
                    if (unit.moveLeft() && (cellGrid[(unit.posX >> 4) + 1][(unit.posY >> 4) + 1] & 0xff0000) != 0
                            && (gridMovers[(cellGrid[(unit.posX >> 4) + 1][(unit.posY >> 4) + 1] >> 16 & 0xff) - 1].cellFlags & 2) != 0) {
                        pendingMover = (cellGrid[(unit.posX >> 4) + 1][(unit.posY >> 4) + 1] >> 16 & 0xff) - 1;
                        return;
                    }
                } else if ((inputMask & 8) != 0) {
                    if (unit.moveRight() && (cellGrid[unit.posX >> 4][(unit.posY >> 4) + 1] & 0xff0000) != 0
                            && (gridMovers[(cellGrid[unit.posX >> 4][(unit.posY >> 4) + 1] >> 16 & 0xff) - 1].cellFlags & 2) != 0) {
                        pendingMover = (cellGrid[unit.posX >> 4][(unit.posY >> 4) + 1] >> 16 & 0xff) - 1;
                        return;
                    }
                } else if ((inputMask & 1) != 0) {
                    if (unit.moveUp() && (cellGrid[unit.posX >> 4][(unit.posY >> 4) + 2] & 0xff0000) != 0
                            && (gridMovers[(cellGrid[unit.posX >> 4][(unit.posY >> 4) + 2] >> 16 & 0xff) - 1].cellFlags & 2) != 0) {
                        pendingMover = (cellGrid[unit.posX >> 4][(unit.posY >> 4) + 2] >> 16 & 0xff) - 1;
                        return;
                    }
                } else if ((inputMask & 2) != 0 && unit.moveDown()
                        && (cellGrid[unit.posX >> 4][(unit.posY >> 4) + 1] & 0xff0000) != 0
                        && (gridMovers[(cellGrid[unit.posX >> 4][(unit.posY >> 4) + 1] >> 16 & 0xff) - 1].cellFlags & 2) != 0) {
                    pendingMover = (cellGrid[unit.posX >> 4][(unit.posY >> 4) + 1] >> 16 & 0xff) - 1;
                    return;
                }
            } else {
                unit.step();
                tmpX = unit.posX;
                tmpY = unit.posY;
                // A step is complete when the axis of travel is aligned: facing 2 or 8 needs a row
                // boundary, facing 1 or 4 a column boundary. At that point the pending mover is
                // queued, and a step-on trigger (cellFlags 0x10) under the player's cell is queued
                // too.
                if ((unit.facing & 0xa) != 0 && (tmpY & 0xf) == 0 || (unit.facing & 5) != 0 && (tmpX & 0xf) == 0) {
                    if (pendingMover > -1) {
                        queueScript(gridMovers[pendingMover]);
                        pendingMover = -1;
                    }
                    tmpX >>= 4;
                    tmpY >>= 4;
                    if ((cellGrid[tmpX][tmpY + 1] & 0xff0000) != 0
                            && (gridMovers[(cellGrid[tmpX][tmpY + 1] >> 16 & 0xff) - 1].cellFlags & 0x10) != 0) {
                        queueScript(gridMovers[(cellGrid[tmpX][tmpY + 1] >> 16 & 0xff) - 1]);
                    }
                }
            }
        }
    }

    /**
     * Frame loop of about 31 frames per second. Each pass counts a tick, handles fire, the 1 key
     * and the music prompt, starts a requested gameLoop thread, then either paints the message box
     * or runs the current state's logic and painting, and waits out the rest of 32 ms.
     */
    public final void run() {
        try {
            while (loopThread == Thread.currentThread()) {
                frameStart = System.currentTimeMillis();
                tick++;
                handleInput: {
                    // Entered only on the music prompt or while fire or the 1 key is held (the |
                    // is a plain or of the two empty tests), and never during loading or the
                    // splash images.
                    if (((state & 0x40) != 0 || !((inputMask & 0x70) == 0 | inputMask == 0))
                            && (state & 8) == 0 && (state & 0x80) == 0) {
                        if (!effects.isEmpty()) {
                            needsRedraw = true;
                        }
                        if ((state & 4) != 0) {
                            if (sceneFlags == 0) {
                                // Interaction waits while the player walks a path or a script is
                                // paused in mid-run.
                                if (!player.inPath && scriptTarget == null) {
                                    if ((inputMask & 16) != 0) {
                                        inputMask &= ~16;
                                        // Fire first looks for a mover on the player's own cell
                                        // with cellFlags 0x20; otherwise it looks for the blocking
                                        // object in the faced cell, with facings 1 right, 2 down,
                                        // 4 left and 8 up. At the map edge nothing happens.
                                        if ((tmpIndex = cellGrid[player.posX >> 4][(player.posY >> 4) + 1] & 0xff0000) != 0
                                                && (gridMovers[(tmpIndex >> 16) - 1].cellFlags & 32) != 0) {
                                            queueScript(gridMovers[(tmpIndex >> 16) - 1]);
                                        } else {
                                            switch (player.facing) {
                                            case 1:
                                                if ((player.posX >> 4) + 1 < mapWidth) {
                                                    tmpIndex = cellGrid[(player.posX >> 4) + 1][(player.posY >> 4) + 1] & 255;
                                                    break;
                                                }
                                                break handleInput;
                                            case 2:
                                                if ((player.posY >> 4) + 2 < mapHeight) {
                                                    tmpIndex = cellGrid[player.posX >> 4][(player.posY >> 4) + 2] & 255;
                                                    break;
                                                }
                                                break handleInput;
                                            case 4:
                                                if ((player.posX >> 4) - 1 >= 0) {
                                                    tmpIndex = cellGrid[(player.posX >> 4) - 1][(player.posY >> 4) + 1] & 255;
                                                    break;
                                                }
                                                break handleInput;
                                            case 8:
                                                if ((player.posY >> 4) >= 0) {
                                                    tmpIndex = cellGrid[player.posX >> 4][player.posY >> 4] & 255;
                                                    break;
                                                }
                                                break handleInput;
                                            default:
                                                break;
                                            }
                                            if (tmpIndex != 0) {
                                                queueScript(gridMovers[tmpIndex - 1]);
                                            }
                                        }
                                    } else if ((inputMask & 32) != 0) {
                                        // The 1 key opens the pause menu on page 1 with four ring
                                        // entries, entry 0 selected.
                                        state = 2;
                                        lastInputTick = tick;
                                        menuPage = 1;
                                        optionCount = 4;
                                        resetMenu(0);
                                        needsRedraw = true;
                                        inputMask &= ~32;
                                    }
                                }
                            } else if ((sceneFlags & 128) != 0) {
                                if ((inputMask & 16) != 0) {
                                    inputMask &= ~16;
                                    // Fire turns the dialog page. advanceDialog returns false
                                    // after the last page, which clears bit 7 and closes the
                                    // dialog.
                                    sceneFlags = advanceDialog() ? (byte) (0x80 | sceneFlags & 0x7f)
                                            : (byte) (sceneFlags & 0x7f);
                                    needsRedraw = true;
                                }
                            } else if ((sceneFlags & 14) != 0 && (inputMask & 16) != 0) {
                                inputMask &= ~16;
                                sceneFlags &= 241;
                                needsRedraw = true;
                            }
                        } else if ((state & 16) != 0) {
                            if ((inputMask & 16) != 0) {
                                resetGame();
                            }
                            inputMask &= ~16;
                        } else if ((state & 64) != 0) {
                            if ((inputMask & 16) != 0) {
                                // On the music prompt, the second choice (menuIndex 1) sets volume
                                // 0. Either choice is saved with the language and then moves on to
                                // the splash images.
                                if (menuIndex == 1) {
                                    menuIndex = 0;
                                    setVolume(0);
                                }
                                saveOptions();
                                try {
                                    backgroundImage = null;
                                    backgroundImage = Image.createImage("/m.png");
                                } catch (IOException ex) {
                                }
                                lastInputTick = tick;
                                menuIndex = 0;
                                state = 0x80;
                                needsRedraw = true;
                                inputMask &= ~16;
                            } else if ((inputMask & 8) != 0) {
                                menuIndex = (byte) (menuIndex + 1 & 1);
                                needsRedraw = true;
                                inputMask &= ~8;
                            } else if ((inputMask & 4) != 0) {
                                menuIndex = (byte) (menuIndex + 1 & 1);
                                needsRedraw = true;
                                inputMask &= ~4;
                            }
                        }
                    }
                }
                // Thread starts requested from script or menu code happen here, once per request.
                if (restartLoop) {
                    new Thread(gameLoop).start();
                    restartLoop = false;
                }
                // Message box n shows subtitles 2n and 2n + 1: two lines in a 36 px panel, or one
                // line in a 22 px panel when the second is empty. A number beyond the array just
                // clears the request. The box is painted once and stays until a key clears
                // pendingMenu.
                if (pendingMenu != -1) {
                    if (needsRedraw) {
                        Graphics graphics = screen;
                        if (pendingMenu << 1 >= subtitles.length) {
                            pendingMenu = -1;
                        } else if (subtitles[(pendingMenu << 1) + 1] != null
                                && subtitles[(pendingMenu << 1) + 1].length > 0) {
                            int firstWidth = measureBytes(subtitles[pendingMenu << 1]);
                            int secondWidth = measureBytes(subtitles[(pendingMenu << 1) + 1]);
                            drawPanel(graphics, 240 - (firstWidth < secondWidth ? secondWidth : firstWidth) - 12 >> 1, 134,
                                    (firstWidth < secondWidth ? secondWidth : firstWidth) + 12, 36, 1);
                            graphics.setClip(0, 0, 240, 304);
                            drawText(graphics, subtitles[pendingMenu << 1], 240 - firstWidth >> 1, 138);
                            drawText(graphics, subtitles[(pendingMenu << 1) + 1], 240 - secondWidth >> 1, 152);
                        } else {
                            int firstWidth = measureBytes(subtitles[pendingMenu << 1]);
                            drawPanel(graphics, 240 - firstWidth - 12 >> 1, 141, firstWidth + 12, 22, 1);
                            graphics.setClip(0, 0, 240, 304);
                            drawText(graphics, subtitles[pendingMenu << 1], 240 - firstWidth >> 1, 145);
                        }
                        needsRedraw = false;
                        flushGraphics();
                    }
                } else {
                    switch (state) {
                    case 1:
                        if ((tick & 1) == 0 && menuPage == 0) {
                            // The ticker moves 2 px every other frame on page 0. When scrollX
                            // reaches 240 + width + 12, the first line has left the screen and the
                            // next one starts at x 0, so scrollX returns to 240 and cycleIndex
                            // advances; a 100 px line scrolls until scrollX 352.
                            if ((scrollX += 2) >= 240
                                    + measureBytes(scrollLines[cycleIndex])
                                            + 12) {
                                scrollX = 240;
                                cycleIndex = ++cycleIndex % scrollLines.length;
                            }
                            needsRedraw = true;
                        }
                        // While the carousel slides, stepScroll runs every frame and direction
                        // input waits.
                        if (stepCountdown > -1) {
                            stepScroll();
                            needsRedraw = true;
                        } else if ((inputMask & 0x0f) != 0
                                && tick - lastInputTick > inputDelay) {
                            // Right turns the main carousel to the next entry through
                            // startScrollLeft, raises the volume by 5 on page 1, cycles languages
                            // on page 5 and selects the second button on page 7. Left does the
                            // reverse.
                            if ((inputMask & 0x08) != 0) {
                                lastInputTick = tick;
                                if (menuPage == 0) {
                                    startScrollLeft();
                                    needsRedraw = true;
                                } else if (menuPage == 1) {
                                    setVolume(volume + 5);
                                    needsRedraw = true;
                                } else if (menuPage == 5) {
                                    menuIndex = (byte) (++menuIndex % 5);
                                    needsRedraw = true;
                                } else if (menuPage == 7) {
                                    menuIndex = 1;
                                    needsRedraw = true;
                                }
                            } else if ((inputMask & 0x04) != 0) {
                                lastInputTick = tick;
                                if (menuPage == 0) {
                                    startScrollRight();
                                    needsRedraw = true;
                                } else if (menuPage == 1) {
                                    setVolume(volume - 5);
                                    needsRedraw = true;
                                } else if (menuPage == 5) {
                                    menuIndex = (byte) ((menuIndex += 4) % 5);
                                    needsRedraw = true;
                                } else if (menuPage == 7) {
                                    menuIndex = 0;
                                    needsRedraw = true;
                                }
                            }
                        } else if ((inputMask & 0x10) != 0) {
                            // Main carousel entries: 0 starts a new game, first asking on page 7
                            // if a save exists. 1 opens page 6, 2 the volume page 1, 3 calls
                            // MainMidlet.quitApp. 4 calls enterScene if a save exists, else shows message
                            // box 1. 5 opens the language page 5.
                            if (menuPage == 0) {
                                switch (menuIndex) {
                                case 0:
                                    if (!hasSave()) {
                                        menuIndex = 0;
                                        System.gc();
                                        beginGame();
                                    } else {
                                        menuPage = 7;
                                        menuIndex = 1;
                                    }
                                    needsRedraw = true;
                                    break;
                                case 1:
                                    menuPage = 6;
                                    menuIndex = 0;
                                    needsRedraw = true;
                                    break;
                                case 2:
                                    menuPage = 1;
                                    needsRedraw = true;
                                    break;
                                case 3:
                                    MainMidlet.quitApp();
                                    needsRedraw = false;
                                    break;
                                case 4:
                                    if (hasSave()) {
                                        enterScene(2);
                                        menuPage = 0;
                                        menuIndex = 0;
                                    } else {
                                        pendingMenu = 1;
                                    }
                                    needsRedraw = true;
                                    break;
                                case 5:
                                    menuPage = 5;
                                    menuIndex = language;
                                    needsRedraw = true;
                                    break;
                                default:
                                    break;
                                }
                            } else if (menuPage == 5) {
                                // A new language is saved, then the strings and the dialog record
                                // store are rebuilt from its files.
                                language = menuIndex;
                                saveOptions();
                                loadStrings();
                                loadStory();
                                menuIndex = 5;
                                menuPage = 0;
                                needsRedraw = true;
                            } else if (menuPage == 6) {
                                menuPage = 0;
                                menuIndex = 1;
                                needsRedraw = true;
                            } else if (menuPage == 1) {
                                menuPage = 0;
                                menuIndex = 2;
                                saveOptions();
                                needsRedraw = true;
                            } else if (menuPage == 7) {
                                if (menuIndex == 0) {
                                    menuIndex = 0;
                                    System.gc();
                                    beginGame();
                                } else {
                                    menuPage = 0;
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                            }
                            inputMask &= ~16;
                        } else if ((inputMask & 32) != 0) {
                            // The 1 key backs out of a sub-page to its entry on page 0. Leaving
                            // the volume page saves the options.
                            if (menuPage == 5) {
                                menuIndex = 5;
                                menuPage = 0;
                                needsRedraw = true;
                            } else if (menuPage == 6) {
                                menuIndex = 1;
                                menuPage = 0;
                                needsRedraw = true;
                            } else if (menuPage == 1) {
                                menuPage = 0;
                                menuIndex = 2;
                                saveOptions();
                                needsRedraw = true;
                            } else if (menuPage == 7) {
                                menuPage = 0;
                                menuIndex = 0;
                                needsRedraw = true;
                            }
                            inputMask &= ~32;
                        }
                        // The backdrop comes from levelImage, where showTitleMenu painted it. The
                        // redraw flag stays set while a message box is pending, so that box is
                        // painted next.
                        if (needsRedraw && state == 1) {
                            needsRedraw = pendingMenu != -1;
                            screen.setClip(0, 0, 240, 304);
                            screen.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            if (menuPage == 0) {
                                drawTicker(screen);
                                drawPanel(screen, 56, 280, 128, 24, 1);
                                drawText(
                                        screen,
                                        menuLabels[menuIndex],
                                        240
                                                - measureBytes(menuLabels[menuIndex]) >> 1,
                                        284);
                                // menuX is the slide offset: (stepCountdown + 1) * 8 px in the
                                // spinSign direction, up to 64 px on the eighth frame. After that
                                // menuIndex moves and the offset returns to 0.
                                menuX = (stepCountdown + 1 << 3)
                                        * spinSign;
                                drawPanel(
                                        screen,
                                        104,
                                        pageY + 32,
                                        32,
                                        32,
                                        -1);
                                // Five carousel entries: the selected one centred at x 120, and
                                // two on each side, the outer pair mostly off screen.
                                drawCell(screen, ((menuIndex + 4) % 6),
                                        menuX - 24, pageY + 36);
                                drawCell(screen, (menuIndex + 5) % 6,
                                        (menuX + 120 - 60) - 18,
                                        (pageY + 36));
                                drawCell(screen, (menuIndex % 6),
                                        menuX + 120 - 12, pageY + 36);
                                drawCell(
                                        screen,
                                        (menuIndex + 1) % 6,
                                        (menuX + 120 + 60) - 6,
                                        (pageY + 36));
                                drawCell(
                                        screen,
                                        ((menuIndex + 2) % 6),
                                        menuX + 120 + 120,
                                        pageY + 36);
                            } else if (menuPage == 1) {
                                drawVolumeBar(screen, pageY + 48);
                            } else if (menuPage == 6) {
                                drawCreditsMenu(screen);
                            } else if (menuPage == 5) {
                                drawLanguageMenu(264);
                            } else if (menuPage == 7) {
                                drawPanel(screen, 56,
                                        116, 128, 72,
                                        1);
                                drawText(
                                        screen,
                                        menuLabels[0],
                                        240
                                                - measureBytes(menuLabels[0]) >> 1,
                                        120);
                                drawText(
                                        screen,
                                        subtitles[0],
                                        240
                                                - measureBytes(subtitles[0]) >> 1,
                                        136);
                                drawText(
                                        screen,
                                        subtitles[1],
                                        240
                                                - measureBytes(subtitles[1]) >> 1,
                                        152);
                                // A highlight panel marks the chosen button: menuIndex 0 the left
                                // one, which ends at x 100, and 1 the right one, which starts at x
                                // 140.
                                if (menuIndex == 0) {
                                    drawPanel(
                                            screen,
                                            96 - measureBytes(buttonLabels[4]),
                                            166,
                                            8 + measureBytes(buttonLabels[4]),
                                            20,
                                            1);
                                } else if (menuIndex == 1) {
                                    drawPanel(
                                            screen,
                                            136,
                                            166,
                                            8 + measureBytes(buttonLabels[5]),
                                            20, 1);
                                }
                                screen.setClip(56, 116,
                                        128, 72);
                                drawText(
                                        screen,
                                        buttonLabels[4],
                                        100
                                                - measureBytes(buttonLabels[4]),
                                        168);
                                drawText(screen,
                                        buttonLabels[5],
                                        140, 168);
                            }
                            flushGraphics();
                        }
                        break;
                    case 2:
                        if (stepCountdown > -1) {
                            // A ring of four turns every other frame; smaller rings turn every
                            // frame.
                            if (optionCount < 4 || (tick & 1) == 0) {
                                stepScroll();
                                needsRedraw = true;
                            }
                        } else if (menuPage != 6 && (inputMask & 0x0f) != 0
                                && tick - lastInputTick > inputDelay) {
                            if ((inputMask & 0x08) != 0) {
                                lastInputTick = tick;
                                if (menuPage == 7) {
                                    setVolume(volume + 5);
                                } else {
                                    startScrollLeft();
                                }
                                needsRedraw = true;
                            } else if ((inputMask & 0x04) != 0) {
                                lastInputTick = tick;
                                if (menuPage == 7) {
                                    setVolume(volume - 5);
                                } else {
                                    startScrollRight();
                                }
                                needsRedraw = true;
                            }
                        } else if ((inputMask & 0x10) != 0) {
                            switch (menuPage) {
                            case 1:
                                // Page 1 entry 0 reloads the saved game through enterScene,
                                // clearing levelId and loadedTileSet first so the level and tiles
                                // load in full. Entry 1 shows credits, entry 2 opens page 2 with
                                // two entries at entry 1, and entry 3 opens the volume page.
                                if (menuIndex == 0) {
                                    levelId = -1;
                                    loadedTileSet = -1;
                                    scriptQueue.removeAllElements();
                                    enterScene(2);
                                    break;
                                }
                                if (menuIndex == 1) {
                                    menuPage = 6;
                                    break;
                                }
                                if (menuIndex == 2) {
                                    menuPage = 2;
                                    optionCount = 2;
                                    resetMenu(1);
                                    break;
                                }
                                if (menuIndex == 3) {
                                    menuPage = 7;
                                }
                                break;
                            case 2:
                                // Page 2 entry 0 shows message box 2 and returns to the title
                                // through resetGame; any other entry resumes play.
                                if (menuIndex == 0) {
                                    pendingMenu = 2;
                                    resetGame();
                                    break;
                                }
                                state = 4;
                                break;
                            case 6:
                                menuPage = 1;
                                break;
                            case 7:
                                menuPage = 1;
                                saveOptions();
                                break;
                            default:
                                break;
                            }
                            inputMask &= ~16;
                            needsRedraw = true;
                        } else if ((inputMask & 0x20) != 0) {
                            switch (menuPage) {
                            // From page 1 the 1 key resumes play. Page 2 goes back to page 1 at
                            // entry 2 and continues into the page 6 case, which sets the same
                            // page. The volume page saves options on the way out.
                            case 1:
                                state = 4;
                                break;
                            case 2:
                                menuPage = 1;
                                optionCount = 4;
                                resetMenu(2);
                            case 6:
                                menuPage = 1;
                                break;
                            case 7:
                                menuPage = 1;
                                saveOptions();
                                break;
                            default:
                                break;
                            }
                            inputMask &= ~32;
                            needsRedraw = true;
                        }
                        // The pause menu is painted over a freshly drawn scene.
                        if (needsRedraw && state == 2) {
                            drawScene();
                            drawPauseMenu(screen);
                            needsRedraw = pendingMenu != -1;
                            flushGraphics();
                        }
                        break;
                    case 4:
                        if (!effects.isEmpty()) {
                            listIndex = effects.size() - 1;
                            while (listIndex != -1) {
                                if (!(((Sprite) effects.elementAt(listIndex))
                                        .advanceFrame())) {
                                    effects.removeElementAt(listIndex);
                                }
                                listIndex--;
                            }
                            needsRedraw = true;
                        }
                        // Scripts and input run only when sceneFlags has no bit other than bit 6,
                        // and runScripts itself stops on bit 6. During a dialog only mover
                        // animation frames advance.
                        if ((sceneFlags & 191) == 0) {
                            runScripts();
                            // runScripts can change state, for a level change or the score screen,
                            // so the frame is painted only if play continues.
                            if (state == 4 && (needsRedraw
                                    || !(effects.isEmpty()))) {
                                drawScene();
                                flushGraphics();
                                needsRedraw = false;
                            }
                        } else if ((sceneFlags & 128) != 0) {
                            loopIndex = gridMovers.length - 1;
                            while (loopIndex != -1) {
                                if (gridMovers[loopIndex] != null) {
                                    gridMovers[loopIndex].animateFrame();
                                }
                                loopIndex--;
                            }
                            if (needsRedraw) {
                                drawScene();
                                needsRedraw = false;
                                flushGraphics();
                            }
                        }
                        // Unit.frozen ends the run: gameOver is raised and the level is reloaded,
                        // as from the pause menu.
                        if (Unit.frozen) {
                            gameOver = true;
                            levelId = -1;
                            loadedTileSet = -1;
                            scriptQueue.removeAllElements();
                            enterScene(2);
                        }
                        break;
                    case 8:
                        // Loading screen: the indicator alternates two 16 px frames every 4 ticks.
                        // The bar packs maximum 100 in the high half and loadPercent in the low
                        // half.
                        if ((tick & 3) == 0) {
                            blinkFrame = (byte) (1 & ++blinkFrame);
                            needsRedraw = true;
                        }
                        if (needsRedraw) {
                            needsRedraw = false;
                            Graphics graphics = screen;
                            graphics.setClip(0, 0, 240, 304);
                            if (showBackground) {
                                drawBackdrop(graphics, 120, 152);
                            }
                            tmpY = 147;
                            // The bar value packs the maximum 100 above loadPercent. drawSlider
                            // fills loadPercent * 208 / 100 px.
                            drawSlider(
                                    graphics,
                                    10,
                                    tmpY,
                                    true,
                                    100 << 16 | loadPercent & 0xffff,
                                    false, false, false, 0, 220);
                            graphics.setClip(0, 0, 240, 304);
                            // Loading indicator: frame blinkFrame (0 or 1) from a pair of 16 px
                            // frames in sys.png.
                            graphics.drawRegion(sysImage, 160 + (blinkFrame << 4),
                                    90, 16, 14, 0, 10, tmpY, Graphics.TOP | Graphics.LEFT);
                            flushGraphics();
                        }
                        break;
                    case 16:
                        // The score screen keeps the scene alive: effects gather up to eight, one
                        // more per frame, and movers keep updating under a panel with the stat
                        // lines, the score label in the current language, and the code.
                        spawnEffects();
                        loopIndex = gridMovers.length - 1;
                        while (loopIndex != -1) {
                            tmpMover = gridMovers[loopIndex];
                            if (tmpMover != null) {
                                tmpMover.update();
                            }
                            loopIndex--;
                        }
                        if (!effects.isEmpty()) {
                            listIndex = effects.size() - 1;
                            while (listIndex != -1) {
                                if (!(((Sprite) effects.elementAt(listIndex))
                                        .advanceFrame())) {
                                    effects.removeElementAt(listIndex);
                                }
                                needsRedraw = true;
                                listIndex--;
                            }
                        }
                        if (needsRedraw) {
                            needsRedraw = false;
                            drawScene();
                            Graphics graphics = screen;
                            drawPanel(graphics, 56, 116, 128, 72, 1);
                            drawText(graphics, statLines[0], 240
                                            - measureBytes(statLines[0]) >> 1,
                                    120);
                            if (language == 0) {
                                drawText(graphics, "Punkte:" + scoreValue,
                                        240
                                                - measureText("Punkte:"
                                                        + scoreValue) >> 1,
                                        136, Graphics.TOP | Graphics.LEFT);
                            } else if (language == 1) {
                                drawText(graphics, "Score:" + scoreValue,
                                        240
                                                - measureText("Score:"
                                                        + scoreValue) >> 1,
                                        136, Graphics.TOP | Graphics.LEFT);
                            } else if (language == 2) {
                                drawText(graphics, "Punteggio:" + scoreValue,
                                        240
                                                - measureText("Punteggio:"
                                                        + scoreValue) >> 1,
                                        136, Graphics.TOP | Graphics.LEFT);
                            } else if (language == 3) {
                                drawText(graphics, "Puntuaci\u00f3n:" + scoreValue,
                                        240
                                                - measureText("Puntuaci\u00f3n:"
                                                        + scoreValue) >> 1,
                                        136, Graphics.TOP | Graphics.LEFT);
                            } else if (language == 4) {
                                drawText(graphics, "Points:" + scoreValue,
                                        240
                                                - measureText("Points:"
                                                        + scoreValue) >> 1,
                                        136, Graphics.TOP | Graphics.LEFT);
                            }
                            drawText(graphics, statLines[1], 240
                                            - measureBytes(statLines[1]) >> 1,
                                    152);
                            drawText(graphics, scoreCode, 240
                                            - measureText(scoreCode) >> 1,
                                    168, Graphics.TOP | Graphics.LEFT);
                            flushGraphics();
                        }
                        break;
                    case 32:
                        // Five languages cycle with left and right. Fire stores the choice in
                        // language and moves to the music prompt with entry 1 selected; options
                        // are saved there.
                        if ((inputMask & 0x0f) != 0
                                && tick - lastInputTick > inputDelay) {
                            if ((inputMask & 0x08) != 0) {
                                lastInputTick = tick;
                                menuIndex = (byte) (++menuIndex % 5);
                                needsRedraw = true;
                            } else {
                                if ((inputMask & 0x04) != 0) {
                                    lastInputTick = tick;
                                    menuIndex = (byte) ((menuIndex += 4) % 5);
                                    needsRedraw = true;
                                }
                            }
                        } else {
                            if ((inputMask & 0x10) != 0
                                    && tick - lastInputTick > inputDelay) {
                                inputMask &= ~16;
                                lastInputTick = tick;
                                language = menuIndex;
                                menuIndex = 1;
                                state = 64;
                                needsRedraw = true;
                            }
                        }
                        if (needsRedraw) {
                            needsRedraw = false;
                            drawMusicMenu();
                            flushGraphics();
                        }
                        break;
                    case 64:
                        // Input for this state is handled earlier in the frame; here it only
                        // paints.
                        if (needsRedraw) {
                            needsRedraw = false;
                            drawMusicMenu();
                            flushGraphics();
                        }
                        break;
                    case 0x80:
                        // Splash sequence: m.png on white, then h.png on black, then t.png as the
                        // loading backdrop while gameLoop runs with titleAction. Each image stays
                        // until fire is pressed or 62 frames (about 2 s) pass.
                        if ((inputMask & 16) != 0
                                || tick - lastInputTick > 62) {
                            inputMask &= ~16;
                            if (menuIndex == 0) {
                                try {
                                    backgroundImage = null;
                                    backgroundImage = Image
                                            .createImage("/h.png");
                                } catch (IOException ex) {
                                }
                                menuIndex = 1;
                                lastInputTick = tick;
                                needsRedraw = true;
                            } else {
                                try {
                                    backgroundImage = null;
                                    backgroundImage = Image
                                            .createImage("/t.png");
                                } catch (IOException ex) {
                                }
                                menuIndex = 0;
                                loadPercent = 0;
                                showBackground = true;
                                state = 8;
                                nextAction = titleAction;
                                new Thread(gameLoop).start();
                            }
                        }
                        if (needsRedraw) {
                            needsRedraw = false;
                            screen.setClip(0, 0, 240, 304);
                            if (menuIndex == 0) {
                                screen.setColor(0xffffff);
                            } else {
                                screen.setColor(0);
                            }
                            screen.fillRect(0, 0, 240, 304);
                            screen.drawImage(backgroundImage, 120, 152,
                                    Graphics.HCENTER | Graphics.VCENTER);
                            flushGraphics();
                        }
                        break;
                    default:
                        break;
                    }
                }
                // Frames aim at 32 ms: a frame that took 10 ms waits 22 ms, and one that took 32
                // ms or more only yields.
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 32) {
                    synchronized (this) {
                        wait(32 - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Adds a mover once. Movers whose getScript returns null are never queued.
     */
    protected static void queueScript(GridMover mover) {
        if (scriptQueue.indexOf(mover) > -1
                || mover.getScript() == null) {
            return;
        }
        scriptQueue.addElement(mover);
    }

    /**
     * Applies one operation to the 1-based variable varIndex, picked in the order 64 assign, 32
     * divide, 16 multiply, 8 subtract, 4 add, otherwise modulo. Results are narrowed to short, so
     * 30000 + 10000 stores -25536. Divide and modulo by 0 throw ArithmeticException. Every change
     * makes all movers evaluate their rules again.
     */
    private static void setVariable(int varIndex, int op, int value) {
        varIndex--;
        if ((op & 64) != 0) {
            variables[varIndex] = (short) value;
        } else if ((op & 32) != 0) {
            variables[varIndex] /= (short) value;
        } else if ((op & 16) != 0) {
            variables[varIndex] *= (short) value;
        } else if ((op & 8) != 0) {
            variables[varIndex] -= (short) value;
        } else if ((op & 4) != 0) {
            variables[varIndex] += (short) value;
        } else {
            variables[varIndex] %= (short) value;
        }
        notifyMovers();
    }

    /**
     * Turns a negative draw positive and reduces it modulo bound. A bound of 0 throws
     * ArithmeticException.
     */
    protected static final int randomInt(int bound) {
        int value = random.nextInt();
        if (value < 0) {
            return -value % bound;
        }
        return value % bound;
    }

    /**
     * Adds at most one effect per call while fewer than eight exist, at a random point on the
     * visible screen in map coordinates. With 3 effects one is added, and with 8 none.
     */
    private static final void spawnEffects() {
        int count = effects != null ? effects.size() : 0;
        for (int i = count; i < 8 && i < count + 1; i++) {
            effectTemplate = Sprite.pool[10];
            effects.addElement(effectTemplate
                    .copyAt(-cameraX + randomInt(240),
                            -cameraY + randomInt(304)));
        }
    }

    /**
     * Returns to the start through gameLoop with titleAction. tileImage is dropped and
     * loadedTileSet forgotten, so the next level reloads its tiles.
     */
    private static void resetGame() {
        state = 8;
        scriptQueue.removeAllElements();
        levelId = -1;
        loadedTileSet = -1;
        tileImage = null;
        loadPercent = 0;
        blinkFrame = 0;
        showBackground = false;
        nextAction = titleAction;
        // run() starts gameLoop on its next frame, with titleAction.
        restartLoop = true;
        needsRedraw = true;
    }

    private static void toggleBit(int bit) {
        // Bit n is bit n % 8 of byte n / 8: bit 13 is bit 5 of byte 1.
        bitFlags[bit / 8] ^= 1 << bit % 8;
        notifyMovers();
    }

    private static void setBit(int bit) {
        bitFlags[bit / 8] = (byte) (bitFlags[bit / 8] | 1 << bit % 8);
        notifyMovers();
    }

    private static void clearBit(int bit) {
        bitFlags[bit / 8] = (byte) (bitFlags[bit / 8] & ~(1 << bit % 8));
        notifyMovers();
    }

    /**
     * Any flag or variable change runs evaluateRules on every loaded mover.
     */
    private static void notifyMovers() {
        for (int i = gridMovers.length - 1; i != -1; i--) {
            if (gridMovers[i] != null) {
                gridMovers[i].evaluateRules();
            }
        }
    }

    /**
     * Compares the 1-based variable with value: op 128 is ==, 64 >, 32 <, 16 >=, 8 <=, and any
     * other value !=. Scripts jump when it returns false.
     */
    private static boolean compareVariable(int varIndex, int op, int value) {
        varIndex--;
        switch (op) {
        default:
            return variables[varIndex] != value;
        case 128:
            return variables[varIndex] == value;
        case 64:
            return variables[varIndex] > value;
        case 32:
            return variables[varIndex] < value;
        case 16:
            return variables[varIndex] >= value;
        case 8:
            return variables[varIndex] <= value;
        }
    }

    /**
     * The relative name "<n>.mid" is resolved against the package of MainMidlet.instance's class. The song
     * loops forever (loop count -1), honours muted and volume, and is followed by a 250 ms sleep.
     * Any failure sets songId to -1, so resumeSong does not retry.
     */
    private static void playSong(int songNumber) {
        InputStream stream = null;
        songId = songNumber;
        try {
            stream = MainMidlet.instance.getClass().getResourceAsStream(
                    songNumber + ".mid");
            music = Manager.createPlayer(stream, "audio/midi");
            music.realize();
            ((VolumeControl) music.getControl("VolumeControl")).setMute(muted);
            ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
            music.setLoopCount(-1);
            music.start();
            try {
                Thread.sleep(250L);
            } catch (Exception ex) {
            }
        } catch (Exception ex1) {
            songId = -1;
        } finally {
            System.gc();
        }
    }

    /**
     * Restarts songId from its beginning unless muted or nothing should play. stopSong clears
     * songId, so the number is copied before a running player is stopped.
     */
    protected static void resumeSong() {
        if (muted || songId < 0) {
            return;
        }
        int songNumber = songId;
        if (music != null) {
            stopSong();
        }
        playSong(songNumber);
    }

    /**
     * Does nothing if that song already plays. While muted it only records songId and creates no
     * player; resumeSong can start the song later once sound is back and no player exists.
     */
    protected static void switchSong(int songNumber, boolean isNew) {
        if (songId == songNumber && music != null) {
            return;
        }
        if (isNew) {
            pendingSong = songNumber;
        }
        if (muted) {
            songId = songNumber;
            return;
        }
        if (music != null) {
            stopSong();
        }
        playSong(songNumber);
    }

    /**
     * Stops and closes the player, waits 250 ms, and clears songId and music. music is cleared
     * even if stop or close throws.
     */
    protected static void stopSong() {
        songId = -1;
        if (music != null) {
            try {
                music.stop();
                music.close();
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                }
            } catch (MediaException ex) {
            } finally {
                music = null;
                System.gc();
            }
        }
    }

    /**
     * Clamps to 0..120, and 0 mutes. 60 + 5 gives 65, and 120 + 5 stays 120. With no player,
     * unmuting tries resumeSong.
     */
    private static void setVolume(int newVolume) {
        volume = newVolume;
        if (newVolume < 0) {
            volume = 0;
        }
        if (volume > 120) {
            volume = 120;
        }
        muted = volume <= 0;
        if (music != null) {
            ((VolumeControl) music.getControl("VolumeControl")).setMute(muted);
            ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
        } else {
            if (!muted) {
                resumeSong();
            }
        }
    }

    /**
     * Chooses the song by level id: 0..14 and 49 play song 0, 15..25 and 48 song 1, 26..36 and 50
     * song 2, 37..47 song 3. Other ids keep the current music. A song pinned by script opcode 27
     * (currentSong 0 or more) takes precedence.
     */
    protected static void playSongForLevel(int id) {
        if (currentSong >= 0) {
            return;
        }
        if ((id >= 0 && id <= 14) || id == 49) {
            switchSong(0, true);
        }
        if ((id >= 15 && id <= 25) || id == 48) {
            switchSong(1, true);
        }
        if ((id >= 26 && id <= 36) || id == 50) {
            switchSong(2, true);
        }
        if ((id >= 37 && id <= 47)) {
            switchSong(3, true);
        }
    }

    /**
     * Reads a whole resource into inputBuf, sizing the array by available(). Paths with a leading
     * slash are resolved from the root of the resource path.
     */
    private static void loadFile(String path) {
        reader = new DataInputStream(MainMidlet.instance.getClass()
                .getResourceAsStream(path));
        try {
            inputBuf = new byte[reader.available()];
            reader.readFully(inputBuf);
            reader.close();
        } catch (IOException ex) {
        } finally {
            reader = null;
            System.gc();
        }
    }

    /**
     * Reads st<language>.dat as a run of strings, each one length byte then that many font codes,
     * in this order: 6 menu labels, button labels 4, 5 and 2, 6 subtitles, 29 ticker lines, 9
     * credit lines and 2 stat lines.
     */
    private static void loadStrings() {
        byte[] data = null;
        int pos = 0;
        reader = new DataInputStream(MainMidlet.instance.getClass()
                .getResourceAsStream("/st" + language + ".dat"));
        try {
            data = new byte[reader.available()];
            reader.readFully(data);
            reader.close();
        } catch (IOException ex) {
        } finally {
            reader = null;
        }
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = new byte[data[pos++] & 255];
            System.arraycopy(data, pos, menuLabels[i], 0,
                    menuLabels[i].length);
            pos += menuLabels[i].length;
        }
        // Button labels 0, 1 and 3 share the arrays of menu labels 4, 1 and 2, and entries 6 and 7
        // keep their empty arrays.
        buttonLabels[0] = menuLabels[4];
        buttonLabels[1] = menuLabels[1];
        buttonLabels[3] = menuLabels[2];
        buttonLabels[4] = new byte[data[pos++] & 255];
        System
                .arraycopy(data, pos, buttonLabels[4], 0, buttonLabels[4].length);
        pos = pos + buttonLabels[4].length;
        buttonLabels[5] = new byte[data[pos++] & 255];
        System
                .arraycopy(data, pos, buttonLabels[5], 0, buttonLabels[5].length);
        pos = pos + buttonLabels[5].length;
        buttonLabels[2] = new byte[data[pos++] & 255];
        System
                .arraycopy(data, pos, buttonLabels[2], 0, buttonLabels[2].length);
        pos = pos + buttonLabels[2].length;
        for (int i = 0; i < subtitles.length; i++) {
            subtitles[i] = new byte[data[pos++] & 255];
            System.arraycopy(data, pos, subtitles[i], 0,
                    subtitles[i].length);
            pos += subtitles[i].length;
        }
        for (int i = 0; i < scrollLines.length; i++) {
            scrollLines[i] = new byte[data[pos++] & 255];
            System.arraycopy(data, pos, scrollLines[i], 0,
                    scrollLines[i].length);
            pos += scrollLines[i].length;
        }
        for (int i = 0; i < creditLines.length; i++) {
            creditLines[i] = new byte[data[pos++] & 255];
            System.arraycopy(data, pos, creditLines[i], 0,
                    creditLines[i].length);
            pos += creditLines[i].length;
        }
        for (int i = 0; i < statLines.length; i++) {
            statLines[i] = new byte[data[pos++] & 255];
            System.arraycopy(data, pos, statLines[i], 0,
                    statLines[i].length);
            pos += statLines[i].length;
        }
    }

    /**
     * Deletes the named record store if it exists; an RMS error is ignored.
     */
    private static final synchronized void deleteRecord(final String name) {
        final String[] stores = RecordStore.listRecordStores();
        for (int index = 0; stores != null && index < stores.length; index++) {
            if (stores[index].equals(name)) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException ex) {
                }
                return;
            }
        }
    }

    // copies the dialog texts of the current language into a record store
    private static void loadStory() {
        byte[] data = null;
        int pos = 0;
        reader = new DataInputStream(MainMidlet.instance.getClass()
                .getResourceAsStream("/story" + language + ".dat"));
        try {
            data = new byte[reader.available()];
            reader.readFully(data);
            reader.close();
        } catch (IOException ex) {
        } finally {
            reader = null;
        }
        // File layout: a 2-byte entry count, then for each entry a 2-byte length and a 3-byte
        // offset into the same file. Each entry becomes one record, in order.
        int entryCount = (data[pos++] & 0xFF) << 8
                | (data[pos++] & 0xFF);
        int cursor = 0, length = 0;
        // Deleting the store first makes record IDs start at 1 again, so entry n is record n + 1,
        // which readRecord(name, n) reads.
        deleteRecord("VDEMDialog");
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("VDEMDialog", true);
            for (int entry = 0; entry < entryCount; entry++) {
                length = (data[pos++] & 0xFF) << 8;
                length = length | (data[pos++] & 0xFF);
                cursor = (data[pos++] & 0xFF) << 16;
                cursor = cursor | (data[pos++] & 0xFF) << 8;
                cursor = cursor | (data[pos++] & 0xFF);
                store.addRecord(data, cursor, length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException re) {
            }
        }
    }

    /**
     * Reads game.dat: the header counts for variables and bit flags, the level id and start
     * position, then the unit table, sprite templates and patterns, each parser returning where
     * the next one starts. With fullLoad it also loads es0..es2 for GridMover and b0.png as
     * Sprite.sheet. variables and bitFlags are reallocated, which resets all script state. The
     * loadPercent steps only feed the loading bar.
     */
    protected static void loadLevel(boolean fullLoad) {
        Sprite.patterns = null;
        Sprite.pool = null;
        Unit.unitTable = null;
        Unit.activeUnits = null;
        System.gc();
        needsRedraw = true;
        loadPercent = 5;
        needsRedraw = true;
        loadFile("/game.dat");
        loadPercent = 8;
        needsRedraw = true;
        variables = null;
        bitFlags = null;
        variables = new short[(inputBuf[3] & 255) << 8
                | inputBuf[4] & 255];
        // One bit per flag plus a spare byte: 100 flags need 100 / 8 + 1 = 13 bytes.
        bitFlags = new byte[((inputBuf[5] & 255) << 8
                | inputBuf[6] & 255) / 8 + 1];
        if (fullLoad) {
            loadPercent = 10;
            needsRedraw = true;
            Image[] spriteImages = new Image[3];
            for (int i = spriteImages.length - 1; i != -1; i--) {
                try {
                    spriteImages[i] = null;
                    System.gc();
                    spriteImages[i] = Image.createImage("/es"
                            + i + ".png");
                } catch (IOException ex) {
                    spriteImages[i] = null;
                } finally {
                    System.gc();
                }
            }
            GridMover.setSprites(spriteImages);
            System.gc();
            loadPercent = 40;
            needsRedraw = true;
        }
        needsRedraw = true;
        if (fullLoad) {
            Sprite.sheet = null;
            try {
                Sprite.sheet = Image.createImage("/b0.png");
            } catch (IOException ex1) {
            } finally {
                System.gc();
            }
        }
        loadPercent = 55;
        needsRedraw = true;
        loadPercent = 85;
        needsRedraw = true;
        levelId = (short) inputBuf[0];
        // Puts the level id into bits 16..23 of statusBits and keeps bits 0..15.
        statusBits = (statusBits & 0xffff)
                | (inputBuf[0] & 255) << 16;
        loadPercent = 87;
        needsRedraw = true;
        loadPercent = 90;
        needsRedraw = true;
        loadPercent = 92;
        needsRedraw = true;
        loadPercent = 94;
        needsRedraw = true;
        // The unit count is byte 11 of game.dat, and the unit records follow it.
        int resourcePosition = loadUnitTable(11);
        loadPercent = 96;
        needsRedraw = true;
        loadPercent = 98;
        needsRedraw = true;
        resourcePosition = loadSprites(resourcePosition);
        loadPercent = 100;
        needsRedraw = true;
        loadPatterns(resourcePosition);
        System.gc();
    }

    /**
     * Per template: a layer byte, an animation count, then for each animation a frame count and
     * three bytes per frame. Frame bits: the low byte fills bits 0..7, middle byte bits 0..6 go to
     * 8..14 and bit 7 to 24, high byte bits 0..6 go to 16..22 and bit 7 to 25. Bytes 0x10, 0x81,
     * 0x02 (low, high, middle) give 0x2010210.
     */
    private static int loadSprites(int offset) {
        Sprite.pool = new Sprite[inputBuf[offset++] & 255];
        for (int i = 0; i < Sprite.pool.length; i++) {
            Sprite spriteTemplate = new Sprite();
            Sprite.pool[i] = spriteTemplate;
            spriteTemplate.layer = inputBuf[offset++];
            spriteTemplate.animations = new int[inputBuf[offset++] & 255][0];
            for (int j = 0; j < spriteTemplate.animations.length; j++) {
                spriteTemplate.animations[j] = new int[inputBuf[offset++] & 255];
                for (int k = 0; k < spriteTemplate.animations[j].length; k++) {
                    int low = inputBuf[offset++] & 255;
                    byte high = inputBuf[offset++];
                    int frame = low | (high & 0x80) << 18 | (high & 0x7F) << 16;
                    byte middle = inputBuf[offset++];
                    frame = frame | (middle & 0x80) << 17 | (middle & 0x7F) << 8;
                    spriteTemplate.animations[j][k] = frame;
                }
            }
        }
        System.gc();
        return offset;
    }

    /**
     * Per pattern: a layer byte, a frame count byte, then one unsigned byte per frame. Returns the
     * offset after the last pattern.
     */
    private static int loadPatterns(int offset) {
        Sprite.patterns = new Sprite[inputBuf[offset++] & 255];
        for (int i = 0; i < Sprite.patterns.length; i++) {
            Sprite spriteTemplate = new Sprite();
            Sprite.patterns[i] = spriteTemplate;
            spriteTemplate.layer = inputBuf[offset++];
            spriteTemplate.frames = new int[inputBuf[offset++]];
            for (int j = 0; j < spriteTemplate.frames.length; j++) {
                spriteTemplate.frames[j] = inputBuf[offset++] & 255;
            }
        }
        System.gc();
        return offset;
    }

    /**
     * Fills out with big-endian shorts from inputBuf and returns the offset after them: bytes
     * 0x01, 0x2c give 300.
     */
    private static int readShorts(short[] out, int offset) {
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((inputBuf[offset] & 255) << 8 | inputBuf[offset + 1] & 255);
            offset += 2;
        }
        return offset;
    }

    /**
     * Loads one level from m.dat. It reloads the tile sheet when the set changes, reads
     * passability flags from <set>.rts, then the tile map and the movers with their states and
     * scripts. Finally every mover evaluates its rules and the player is added. clearLevel empties
     * the previous level first, and tileMap and tileFlags are installed only after parsing.
     */
    protected static void initLevel(int levelNum) {
        loadPercent = 5;
        clearLevel();
        gridMovers = new GridMover[255];
        loadPercent = 20;
        // m.dat holds all levels as (id, length, data) entries
        reader = new DataInputStream(MainMidlet.instance
                .getClass().getResourceAsStream("m.dat"));
        try {
            // m.dat is a run of entries: one id byte, a 2-byte length, then the data. Entries
            // before the wanted id are skipped by their length.
            while (levelNum != reader.readByte()) {
                int skipLength = reader.readByte() << 8
                        | reader.readByte() & 255;
                reader.skipBytes(skipLength);
            }
            inputBuf = new byte[reader.readByte() << 8
                    | reader.readByte() & 255];
            reader.readFully(inputBuf);
            reader.close();
        } catch (IOException ex) {
        } finally {
            reader = null;
            System.gc();
        }
        byte[] data = inputBuf;
        loadPercent = 25;
        inputBuf = null;
        System.gc();
        // Map sizes are stored in units of 8 tiles: a width byte of 5 gives 40 tiles.
        int mapWidthTmp = (data[1] & 255) << 3;
        int mapHeightTmp = (data[2] & 255) << 3;
        int moverCount = data[3] & 255;
        // The tile image is reloaded only when the set byte differs from the one loaded. Bit 7 is
        // cleared for the file name <n>t.png.
        if ((data[0] & 255) != loadedTileSet) {
            loadedTileSet = (byte) (data[0] & 127);
            try {
                tileImage = null;
                tileImage = Image.createImage("/"
                        + loadedTileSet + "t.png");
            } catch (IOException ex1) {
                tileImage = null;
            } finally {
                System.gc();
            }
        }
        loadFile("/" + (data[0] & 255) + ".rts");
        byte[] tileData = inputBuf;
        // .rts layout: byte 0 is the base tile count (tileOffset), byte 2 the overlay count, and
        // the flags start at byte 3, base tiles first, then overlays.
        int tileOffsetTmp = tileData[0] & 255;
        byte[] flags = new byte[tileOffsetTmp + (tileData[2] & 255)];
        System.arraycopy(tileData, 3, flags, 0, flags.length);
        inputBuf = null;
        short[][] tmpArray = new short[mapWidthTmp][mapHeightTmp];
        cellGrid = new int[mapWidthTmp][mapHeightTmp];
        int count = 4;
        // Tiles are stored row by row. A byte with bit 7 set is followed by an overlay number:
        // 0x85, 0x02 gives base 5 with overlay 2, stored as 0x0205.
        for (short y = 0; y < mapHeightTmp; y++) {
            for (short x = 0; x < mapWidthTmp; x++) {
                tmpArray[x][y] = (byte) (data[count] & 127);
                if ((data[count] & 128) != 0) {
                    count++;
                    tmpArray[x][y] = (short) (tmpArray[x][y] | data[count] << 8);
                }
                count++;
            }
        }
        if (moverCount > 0) {
            index = 0;
            while (index < moverCount) {
                // The stored id is also the gridMovers index, and the GridMover is given id + 1.
                int moverId = data[count++] & 255;
                int moverX = data[count++] & 255;
                int moverY = data[count++] & 255;
                byte header;
                // Object record: id, x, y, header. Header bit 7 marks a single-state object: bit 6
                // makes its sprite tall and bits 4..5 are the layer. Bits 0..3 with the next byte
                // form a 12-bit frame index. A sprite sheet byte follows, where 128 means -1, the
                // tile sheet.
                if (((header = data[count++]) & 128) != 0) {
                    GridMover mover = new GridMover(1, moverX, moverY,
                            (byte) (moverId + 1));
                    mover.tallSprites[0] = (header & 64) != 0;
                    mover.cellLayerMask[0] = (byte) (header >> 4 & 3);
                    mover.frameIndices[0] = (short) ((header & 15) << 8 | data[count++] & 255);
                    mover.spriteSheets[0] = (data[count] & 255) == 128 ? -1
                            : data[count] & 255;
                    count++;
                    gridMovers[moverId] = mover;
                } else {
                    // Otherwise header bits 0..6 give the number of states. Each state starts with
                    // one byte: action mask in bits 4..7, tall sprite in bit 3, layer in bits 1..2.
                    // Mask bits 128, 64, 32 and 16 each add optional fields.
                    byte stateCount = (byte) (header & 127);
                    GridMover mover = new GridMover(stateCount, moverX, moverY,
                            (byte) (moverId + 1));
                    gridMovers[moverId] = mover;
                    for (byte opIndex = 0; opIndex < stateCount; opIndex++) {
                        byte cellData = data[count++];
                        mover.actionMasks[opIndex] = (byte) (cellData & 240);
                        mover.tallSprites[opIndex] = (cellData & 8) != 0;
                        mover.cellLayerMask[opIndex] = (byte) (cellData >> 1 & 3);
                        // Optional fields follow in this order: 0x80 a 2-byte bit index, 0x40 a
                        // second one, 0x20 a variable index byte with a 3-bit operation and a
                        // 13-bit value, 0x10 one extra byte.
                        if ((mover.actionMasks[opIndex] & 128) != 0) {
                            mover.bitIndexA[opIndex] = (short) ((data[count++] & 255) << 8 | data[count++] & 255);
                        }
                        if ((mover.actionMasks[opIndex] & 64) != 0) {
                            mover.bitIndexB[opIndex] = (short) ((data[count++] & 255) << 8 | data[count++] & 255);
                        }
                        if ((mover.actionMasks[opIndex] & 32) != 0) {
                            mover.compareIndex[opIndex] = (short) (data[count++] & 255);
                            mover.compareOp[opIndex] = (byte) (data[count] >> 5 & 7);
                            mover.compareValue[opIndex] = (short) ((data[count++] & 31) << 8 | data[count++] & 255);
                        }
                        if ((mover.actionMasks[opIndex] & 16) != 0) {
                            mover.extraData[opIndex] = data[count++];
                        }
                        // Then a sprite sheet byte (128 means -1), the move type, and an animation
                        // byte whose bits 4..6 are the mode and bits 0..3, with the next byte, the
                        // 12-bit frame index.
                        mover.spriteSheets[opIndex] = (data[count] & 255) == 128 ? -1
                                : data[count] & 255;
                        count++;
                        mover.moveType[opIndex] = data[count++];
                        byte animData = data[count++];
                        mover.animMode[opIndex] = (byte) (animData >> 4 & 7);
                        mover.frameIndices[opIndex] = (short) ((animData & 15) << 8 | data[count++] & 255);
                        // Move types 1..3 carry an extra byte: speed mode in bits 6..7, leash range
                        // in tiles in bits 0..5.
                        if (mover.moveType[opIndex] > 0
                                && mover.moveType[opIndex] < 4) {
                            mover.speedMode[opIndex] = (byte) (data[count] >> 6 & 3);
                            mover.leashRange[opIndex] = (byte) (data[count] & 63);
                            count++;
                        }
                        // Type byte: bits 1..7 are the cell type, and bit 0 marks a script list,
                        // given as a count byte then length-prefixed commands. Those byte arrays
                        // are the commands runScripts executes. Without the bit, the state has an
                        // empty list.
                        byte typeData = data[count++];
                        mover.cellTypes[opIndex] = (byte) (typeData & 254);
                        Object[] moverScripts;
                        if ((typeData & 1) != 0) {
                            int scriptCount = data[count++] & 255;
                            moverScripts = new Object[scriptCount];
                            for (int i = 0; i < scriptCount; i++) {
                                byte scriptLength = data[count];
                                count++;
                                byte[] moverData = new byte[scriptLength & 255];
                                System.arraycopy(data, count, moverData, 0, scriptLength & 255);
                                count += scriptLength & 255;
                                moverScripts[i] = moverData;
                            }
                        } else {
                            moverScripts = new Object[0];
                        }
                        mover.scripts[opIndex] = moverScripts;
                    }
                }
                index++;
            }
        }
        loadPercent = 75;
        loadPercent = 80;
        loadPercent = 90;
        inputBuf = null;
        System.gc();
        tileMap = tmpArray;
        tileFlags = flags;
        System.gc();
        mapWidth = tileMap.length;
        mapHeight = tileMap[0].length;
        tileOffset = tileOffsetTmp;
        loadPercent = 97;
        // depth below all renderables of the map
        minDepth = (mapWidth << 4) + (mapHeight << 4) * (mapWidth << 4);
        // Each mover evaluates its rules once the whole level is parsed, before the player is
        // placed in the depth order.
        for (int i = gridMovers.length - 1; i != -1; i--) {
            if (gridMovers[i] != null) {
                gridMovers[i].evaluateRules();
            }
        }
        player.updateDepth();
        addRenderable(player);
        System.gc();
        loadPercent = 100;
    }

    /**
     * Record layout [language, volume, 0]. No record leaves language -1, which makes the
     * constructor ask for a language.
     */
    private static final synchronized void loadOptions() {
        byte[] data = null;
        if ((data = readRecord("VDEMOPTIONS", 0)) != null) {
            language = data[0];
            volume = data[1] & 255;
            muted = volume <= 0;
        } else {
            language = -1;
        }
    }

    /**
     * volume 0..120 fits the signed byte, and loadOptions reads it back with & 255.
     */
    private static final synchronized void saveOptions() {
        byte[] value = new byte[3];
        value[0] = language;
        value[1] = (byte) volume;
        writeRecord("VDEMOPTIONS", value, 0, value.length, true);
    }

    /**
     * A save exists when VDEMBLOCK2 has record 1.
     */
    private static boolean hasSave() {
        if (readRecord("VDEMBLOCK" + 2, 0) != null) {
            return true;
        }
        return false;
    }

    /**
     * Restores the game saveBlock wrote, reading the fields in the same order. variables and
     * bitFlags keep at least their current length, so a shorter save leaves the extra entries at
     * 0. Positions come back as whole tiles, and eight booleans are read past. A read error leaves
     * the later fields as they were.
     */
    protected static void loadBlock(int slot) {
        DataInputStream reader = null;
        ByteArrayInputStream data = null;
        data = new ByteArrayInputStream(readRecord("VDEMBLOCK" + slot, 0));
        reader = new DataInputStream(data);
        try {
            // The old player leaves the renderables before the saved unit replaces it, and the new
            // one is added again at the end with its new depth.
            removeRenderable(player);
            player = Unit.unitTable[reader.readByte() & 255];
            player.facing = -1;
            player.setFacing(reader.readByte());
            player.loadImage();
            tick = reader.readLong();
            short variableCount = reader.readShort();
            variables = new short[variableCount < variables.length ? variables.length
                    : variableCount];
            for (int i = 0; i < variableCount; i++) {
                variables[i] = reader.readShort();
            }
            short flagCount = reader.readShort();
            bitFlags = new byte[flagCount < bitFlags.length ? bitFlags.length
                    : flagCount];
            for (int i = 0; i < flagCount; i++) {
                bitFlags[i] = reader.readByte();
            }
            levelId = (short) (reader.readByte() & 255);
            player.posX = (reader.readByte() & 255) << 4;
            player.posY = (reader.readByte() & 255) << 4;
            Unit.score = reader.readInt();
            statusBits = reader.readInt();
            for (int i = 0; i < 8; i++) {
                reader.readBoolean();
            }
            songId = reader.readInt();
            pendingSong = reader.readInt();
            currentSong = reader.readInt();
            Unit.hpPacked = reader.readInt();
            Unit.visible = reader.readBoolean();
            Unit.level = reader.readByte();
            player.updateDepth();
            addRenderable(player);
        } catch (IOException ex) {
        } finally {
            try {
                data.close();
                reader.close();
            } catch (IOException ex) {
            }
        }
        System.gc();
    }

    /**
     * Replaces a store with a single record: an existing store is deleted and created again, so
     * the data always becomes record 1. A length of 0 or less stores the whole array. RMS errors
     * are printed and otherwise ignored.
     */
    private static void writeRecord(final String name, final byte[] data,
            int offset, final int length, final boolean overwrite) {
        RecordStore store = null;
        boolean exist = false;
        int index = 0;
        String[] stores = RecordStore.listRecordStores();
        for (index = 0; stores != null && index < stores.length; index++) {
            if (stores[index].equals(name)) {
                exist = true;
                break;
            }
        }
        if (exist) {
            try {
                RecordStore.deleteRecordStore(stores[index]);
                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, length > 0 ? length : data.length);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, length > 0 ? length : data.length);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * Returns record recordIndex + 1 of the named store, or null when the store does not exist or
     * RMS reports an error. The store list is checked first, so a missing store causes no
     * exception.
     */
    private static synchronized byte[] readRecord(final String name,
            final int recordIndex) {
        byte[] data = null;
        RecordStore store = null;
        boolean exist = false;
        String[] stores = RecordStore.listRecordStores();
        for (int index = 0; stores != null && index < stores.length; index++) {
            if (stores[index].equals(name)) {
                exist = true;
                break;
            }
        }
        if (exist) {
            try {
                store = RecordStore.openRecordStore(name, false);
                data = store.getRecord(recordIndex + 1);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        System.gc();
        return data;
    }

    /**
     * Serialises the player's unit index, facing, tick, all variables and flag bytes with their
     * counts, level id, tile position, score, statusBits, eight false booleans, the three song
     * fields, packed health, visibility and Unit.level. The result becomes the single record of
     * VDEMBLOCK2, the store hasSave checks. A player not found in unitTable is saved as unit 0.
     */
    protected static void saveBlock(int slot) {
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        stream = new ByteArrayOutputStream();
        output = new DataOutputStream(stream);
        try {
            int playerIndex = 0;
            for (int i = 0; i < Unit.unitTable.length; i++) {
                if (Unit.unitTable[i] == player) {
                    playerIndex = i;
                    break;
                }
            }
            output.writeByte(playerIndex);
            output.writeByte(player.facing);
            output.writeLong(tick);
            output.writeShort(variables.length);
            index = 0;
            while (index < variables.length) {
                output.writeShort(variables[index]);
                index++;
            }
            output.writeShort(bitFlags.length);
            index = 0;
            while (index < bitFlags.length) {
                output.writeByte(bitFlags[index]);
                index++;
            }
            output.writeByte(levelId);
            // Positions are stored as tile indexes, so an unaligned position is saved rounded
            // down.
            output.writeByte(player.posX >> 4);
            output.writeByte(player.posY >> 4);
            output.writeInt(Unit.score);
            output.writeInt(statusBits);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeInt(songId);
            output.writeInt(pendingSong);
            output.writeInt(currentSong);
            output.writeInt(Unit.hpPacked);
            output.writeBoolean(Unit.visible);
            output.writeByte(Unit.level);
            output.flush();
            output.close();
        } catch (IOException ex) {
        }
        writeRecord("VDEMBLOCK" + (2), stream.toByteArray(), 0, -1, true);
        try {
            output.close();
            stream.close();
            System.gc();
        } catch (Exception ex1) {
        }
        lastScore = Unit.score;
    }

    /**
     * Builds Unit.unitTable from game.dat. The count is byte 11; each unit then has a length byte
     * (low 7 bits) with that many frame bytes, 15 skipped bytes, initFrames for units 0..4, 4
     * skipped bytes, three bytes of sequence flags, one byte for each enabled sequence, and three
     * counted lists. Unit 0 then becomes active at the level start and is made the player. Returns
     * the offset after the table.
     */
    private static int loadUnitTable(int offset) {
        offset++;
        Unit.unitTable = new Unit[inputBuf[11] & 255];
        Unit.activeUnits = new Unit[0];
        for (int unitIndex = 0; unitIndex < Unit.unitTable.length; unitIndex++) {
            Unit unit = new Unit((byte) 1, (byte) unitIndex);
            Unit.unitTable[unitIndex] = unit;
            unit.frameData = new byte[inputBuf[offset] & 127];
            offset++;
            System.arraycopy(inputBuf, offset, unit.frameData, 0, unit.frameData.length);
            int pos = offset + unit.frameData.length;
            // skips header bytes that are not used
            pos += 15;
            switch (unitIndex) {
            case 0:
                unit.initFrames((byte) 0, true);
                break;
            case 1:
                unit.initFrames((byte) 1, true);
                break;
            case 2:
                unit.initFrames((byte) 2, true);
                break;
            case 3:
                unit.initFrames((byte) 3, true);
                break;
            case 4:
                unit.initFrames((byte) 4, true);
                break;
            default:
                break;
            }
            pos += 4;
            // two bits per sequence: present and enabled
            if ((inputBuf[pos] & 8) != 0) {
                // Each sequence value ends up 1 for enabled, 0 for present but disabled, and -1
                // for absent. Sequences 0 and 1 use the low four bits of the first byte, then four
                // sequences per byte from the top bit.
                unit.grid[0][0] = (inputBuf[pos] & 4) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[0][0] = -1;
            }
            if ((inputBuf[pos] & 2) != 0) {
                unit.grid[1][0] = (inputBuf[pos] & 1) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[1][0] = -1;
            }
            pos++;
            if ((inputBuf[pos] & 128) != 0) {
                unit.grid[2][0] = (inputBuf[pos] & 64) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[2][0] = -1;
            }
            if ((inputBuf[pos] & 32) != 0) {
                unit.grid[3][0] = (inputBuf[pos] & 16) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[3][0] = -1;
            }
            if ((inputBuf[pos] & 8) != 0) {
                unit.grid[4][0] = (inputBuf[pos] & 4) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[4][0] = -1;
            }
            if ((inputBuf[pos] & 2) != 0) {
                unit.grid[5][0] = (inputBuf[pos] & 1) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[5][0] = -1;
            }
            pos++;
            if ((inputBuf[pos] & 128) != 0) {
                unit.grid[6][0] = (inputBuf[pos] & 64) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[6][0] = -1;
            }
            if ((inputBuf[pos] & 32) != 0) {
                unit.grid[7][0] = (inputBuf[pos] & 16) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[7][0] = -1;
            }
            if ((inputBuf[pos] & 8) != 0) {
                unit.grid[8][0] = (inputBuf[pos] & 4) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[8][0] = -1;
            }
            if ((inputBuf[pos] & 2) != 0) {
                unit.grid[9][0] = (inputBuf[pos] & 1) != 0 ? (short) 1 : (short) 0;
            } else {
                unit.grid[9][0] = -1;
            }
            pos++;
            // Each enabled sequence then reads one byte, stored as that byte + 1.
            for (int i = 0; i < unit.grid.length; i++) {
                if (unit.grid[i][0] > 0) {
                    unit.grid[i][0] = (short) ((inputBuf[pos++] & 255) + 1);
                }
            }
            short[] idleTiles = new short[inputBuf[pos++] & 255];
            int next = readShorts(idleTiles, pos);
            short[] moveTiles = new short[inputBuf[next++] & 255];
            offset = readShorts(moveTiles, next);
            short[] animTiles = new short[inputBuf[offset++] & 255];
            for (int i = 0; i < animTiles.length; i++) {
                animTiles[i] = (short) ((inputBuf[offset++] & 255) << 4);
            }
            Unit.resetHealth();
        }
        Unit.addUnit(0);
        // Start position from header bytes 1 and 2, with posY one row above the start cell, as for
        // the player everywhere.
        Unit.activeUnits[0].posX = inputBuf[1] << 4;
        Unit.activeUnits[0].posY = (inputBuf[2] - 1) << 4;
        Unit.activeUnits[0].setFacing((byte) 8);
        // Column in bits 0..7 and row in bits 8..15, keeping the level id in bits 16..23.
        statusBits = (statusBits & 0xff0000)
                | (inputBuf[2] & 255) << 8 | inputBuf[1] & 255;
        player = Unit.unitTable[0];
        player.loadImage();
        System.gc();
        return offset;
    }

    /**
     * On the title menu this starts an 8-frame slide with spinSign 1, after which menuIndex steps
     * back by one. In the pause menu the ring turns with spinSign -1 from one full slot step (12 /
     * optionCount), and menuIndex moves forward when the count reaches 0.
     */
    private static final void startScrollRight() {
        if (state == 1) {
            stepCountdown = 0;
            spinSign = 1;
        } else {
            spinSign = -1;
            stepCountdown = (byte) (12 / optionCount);
        }
    }

    /**
     * On the title menu this starts an 8-frame slide with spinSign -1, ending on the next entry.
     * In the pause menu menuIndex steps back at once and the ring counts up from 0 to one slot
     * step.
     */
    private static final void startScrollLeft() {
        if (state == 1) {
            stepCountdown = 0;
            spinSign = -1;
        } else {
            stepCountdown = 0;
            spinSign = 1;
            menuIndex = (byte) ((menuIndex + optionCount - 1) % optionCount);
        }
    }

    /**
     * Advances one frame of the active animation. On the title, eight frames pass, then
     * stepCountdown returns to -1 and menuIndex moves by one, forward for spinSign -1. In the
     * pause menu stepCountdown moves by spinSign until it is a multiple of 12 / optionCount, which
     * takes 3 frames with 4 entries. spinPhase turns one slot of the 12-slot ring per frame, and
     * adding 12 first keeps it in 0..11.
     */
    private static final void stepScroll() {
        if (state == 1) {
            if ((++stepCountdown & 7) == 0) {
                stepCountdown = -1;
                if (spinSign < 0) {
                    menuIndex = (byte) ((menuIndex + 1) % 6);
                } else {
                    menuIndex = (byte) ((menuIndex + 5) % 6);
                }
            }
        } else {
            if ((stepCountdown += spinSign) % (12 / optionCount) == 0) {
                stepCountdown = -1;
                if (spinSign < 0) {
                    menuIndex = (byte) ((menuIndex + 1) % optionCount);
                }
            }
        }
        spinPhase = (byte) ((spinPhase += spinSign + 12) % 12);
    }

    // frame of 16x16 tiles from sys.png, optionally filled with trans.png
    private static void drawPanel(Graphics graphics, int x, int y, int width,
            int height, int fill) {
        // The fill tiles trans.png in 16 px steps, clipping the last row and column to the
        // remainder: width 40 gives pieces of 16, 16 and 8 px. fill -1 draws only the frame.
        if (fill > -1) {
            for (int px = x; px < x + width; px += 16) {
                for (int py = y; py < y + height; py += 16) {
                    graphics.setClip(px, py, px + 16 <= x + width ? 16 : width & 0xf,
                            py + 16 <= y + height ? 16 : height & 0xf);
                    graphics.drawImage(transImage, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Frame: four 16 px corners, top and bottom edge pieces every 16 px, and 4 px side pieces.
        graphics.setClip(x, y, width, height);
        graphics.drawRegion(sysImage, 0, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(sysImage, 16, 0, 16, 16, 0, x + width - 16, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(sysImage, 0, 8, 16, 16, 0, x, y + height - 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(sysImage, 16, 8, 16, 16, 0, x + width - 16, y + height - 16, Graphics.TOP | Graphics.LEFT);
        width -= 16;
        height -= 16;
        for (int offset = 16; offset < width; offset += 16) {
            graphics.drawRegion(sysImage, 8, 0, 16, 16, 0, x + offset, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(sysImage, 8, 8, 16, 16, 0, x + offset, y + height, Graphics.TOP | Graphics.LEFT);
        }
        for (int offset = 16; offset < height; offset += 16) {
            graphics.drawRegion(sysImage, 0, 4, 4, 16, 0, x, y + offset, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(sysImage, 28, 4, 4, 16, 0, x + width + 12, y + offset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads t.png, the backdrop used by loading screens and the title; a missing file leaves
     * backgroundImage null.
     */
    private static void loadBackground() {
        try {
            backgroundImage = null;
            System.gc();
            backgroundImage = Image.createImage("/t.png");
        } catch (IOException ex) {
        } finally {
            System.gc();
        }
    }

    /**
     * Reloads t.png if it was dropped. The image is centred on (x, y).
     */
    private static void drawBackdrop(Graphics graphics, int x, int y) {
        if (backgroundImage == null) {
            loadBackground();
        }
        graphics.setColor(0x180808);
        graphics.fillRect(0, 0, 240, 304);
        graphics.drawImage(backgroundImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Paints the language list while state is 32, otherwise the music prompt. The prompt has two
     * icons at x 84 and 132, a highlight at (160 + 96 * menuIndex) / 2, which gives x 80 or 128,
     * and its title in the current language.
     */
    private final void drawMusicMenu() {
        screen.setClip(0, 0, 240, 304);
        drawBackdrop(screen, 120, 152);
        if (state == 32) {
            drawLanguageMenu(132);
            return;
        }
        drawPanel(screen, 56, 128, 128, 48, 1);
        drawPanel(screen, 160 + 96 * menuIndex >> 1, 148, 32, 24, -1);
        drawMenuIcon(screen, 84, 148, 0, -1);
        drawMenuIcon(screen, 132, 148, 1, -1);
        screen.setClip(56, 128, 128, 48);
        if (language == 0) {
            drawText(screen, "Musik", 240 - measureText("Musik") >> 1, 132, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (language == 1) {
            drawText(screen, "Music", 240 - measureText("Music") >> 1, 132, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (language == 2) {
            drawText(screen, "Musica", 240 - measureText("Musica") >> 1, 132, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (language == 3) {
            drawText(screen, "M\u00fasica", 240 - measureText("M\u00fasica") >> 1, 132, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (language == 4) {
            drawText(screen, "Musique", 240 - measureText("Musique") >> 1, 132, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Page 6 shows the credits and page 7 the volume bar; pages 1 and 2 draw the icon ring. Entry
     * i sits at ring slot spinPhase + i * 12 / optionCount, read from spinOffsets as an (x, y)
     * pair around (120, pageY). With 4 entries and spinPhase 0, the entries sit at slots 0, 3, 6
     * and 9. The label shown is buttonLabels[(menuPage - 1) * 4 + menuIndex].
     */
    private static void drawPauseMenu(Graphics graphics) {
        if (menuPage == 6) {
            drawCreditsMenu(graphics);
            return;
        }
        if (menuPage == 7) {
            drawVolumeBar(graphics, 152);
            return;
        }
        drawPanel(graphics, 120 + spinOffsets[0] - 4, pageY + spinOffsets[1] - 4, 32, 32, 1);
        cycleIndex = 0;
        while (cycleIndex < optionCount) {
            drawMenuIcon(graphics,
                    120 + spinOffsets[(spinPhase + cycleIndex * 12 / optionCount << 1) % spinOffsets.length],
                    pageY + spinOffsets[((spinPhase + cycleIndex * 12 / optionCount << 1) + 1) % spinOffsets.length],
                    pageSlots[menuPage - 1][cycleIndex] & 0xf, pageSlots[menuPage - 1][cycleIndex] >> 4);
            cycleIndex++;
        }
        drawPanel(graphics, 56, 280, 128, 24, 1);
        drawText(graphics, buttonLabels[(menuPage - 1 << 2) + menuIndex],
                240 - measureBytes(buttonLabels[(menuPage - 1 << 2) + menuIndex]) >> 1, 284);
    }

    /**
     * Icons are 24 px cells in sys.png, five per row from x 64: icon 7 comes from (64 + 2 * 24,
     * 24) = (112, 24). An overlay above 0 adds a 16 px piece at the icon's lower right, taken from
     * x 48 + (overlay - 1) * 16, y 80.
     */
    private static final void drawMenuIcon(Graphics graphics, int x, int y,
            int icon, int overlay) {
        graphics.setClip(x, y, 24, 24);
        graphics.drawImage(sysImage, x - icon % 5 * 24 - 64, y - icon / 5 * 24, Graphics.TOP | Graphics.LEFT);
        if (overlay > 0) {
            graphics.setClip(x + 8, y + 8, 16, 16);
            graphics.drawImage(sysImage, x + 8 - (overlay - 1 << 4) - 48, y + 8 - 80, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The six title carousel entries are 24 px cells of sys.png. Entries 0 and 1 are in the column
     * at x 112, 4 and 5 at x 136, and 2 and 3 at x 160, the second of each pair 24 px lower.
     */
    private static final void drawCell(Graphics graphics, int cell, int x, int y) {
        graphics.setClip(x, y, 24, 24);
        switch (cell) {
        case 0:
            graphics.drawImage(sysImage, x - 112, y, Graphics.TOP | Graphics.LEFT);
            return;
        case 1:
            graphics.drawImage(sysImage, x - 112, y - 24, Graphics.TOP | Graphics.LEFT);
            return;
        case 2:
            graphics.drawImage(sysImage, x - 160, y, Graphics.TOP | Graphics.LEFT);
            return;
        case 3:
            graphics.drawImage(sysImage, x - 160, y - 24, Graphics.TOP | Graphics.LEFT);
            return;
        case 4:
            graphics.drawImage(sysImage, x - 136, y, Graphics.TOP | Graphics.LEFT);
            return;
        case 5:
            graphics.drawImage(sysImage, x - 136, y - 24, Graphics.TOP | Graphics.LEFT);
            break;
        default:
            break;
        }
    }

    /**
     * Lays ticker lines left to right from cycleIndex, starting at 240 - scrollX with 12 px gaps,
     * until the screen width is filled. The index runs modulo length + 5; the five extra indexes
     * draw nothing and take no width.
     */
    private static final void drawTicker(Graphics graphics) {
        tmpY = cycleIndex;
        tmpX = 240 - scrollX;
        while (tmpX < 240) {
            if (tmpY < scrollLines.length) {
                drawText(graphics, scrollLines[tmpY], tmpX, 152);
                tmpX += measureBytes(scrollLines[tmpY]) + 12;
            }
            tmpY = (tmpY + 1) % (scrollLines.length + 5);
        }
    }

    /**
     * Shows the language named by menuIndex in its own words, with arrow pieces on both sides.
     * These texts are literals and do not depend on the string files.
     */
    private final void drawLanguageMenu(int y) {
        drawPanel(screen, 56, y, 128, 40, 1);
        screen.setClip(60, y + 24, 8, 8);
        screen.drawImage(sysImage, 28, y + 24, Graphics.TOP | Graphics.LEFT);
        screen.setClip(169, y + 24, 8, 8);
        screen.drawImage(sysImage, 129, y + 24, Graphics.TOP | Graphics.LEFT);
        screen.setClip(56, y, 128, 40);
        if (menuIndex == 0) {
            drawText(screen, "Sprache w\u00e4hlen", 240 - measureText("Sprache w\u00e4hlen") >> 1, y + 4, Graphics.TOP | Graphics.LEFT);
            drawText(screen, "deutsch", 240 - measureText("deutsch") >> 1, y + 20, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (menuIndex == 1) {
            drawText(screen, "Select language", 240 - measureText("Select language") >> 1, y + 4, Graphics.TOP | Graphics.LEFT);
            drawText(screen, "english", 240 - measureText("english") >> 1, y + 20, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (menuIndex == 2) {
            drawText(screen, "Scegli la lingua", 240 - measureText("Scegli la lingua") >> 1, y + 4, Graphics.TOP | Graphics.LEFT);
            drawText(screen, "italiano", 240 - measureText("italiano") >> 1, y + 20, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (menuIndex == 3) {
            drawText(screen, "Selecci\u00f3n de idioma", 240 - measureText("Selecci\u00f3n de idioma") >> 1, y + 4, Graphics.TOP | Graphics.LEFT);
            drawText(screen, "espa\u00f1ol", 240 - measureText("espa\u00f1ol") >> 1, y + 20, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (menuIndex == 4) {
            drawText(screen, "Choix de la langue", 240 - measureText("Choix de la langue") >> 1, y + 4, Graphics.TOP | Graphics.LEFT);
            drawText(screen, "fran\u00e7ais", 240 - measureText("fran\u00e7ais") >> 1, y + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A centred title line, then four rows of pairs: left entries at x 60, right entries ending at
     * x 180.
     */
    private static final void drawCreditsMenu(Graphics graphics) {
        drawPanel(graphics, 56, 88, 128, 24, 1);
        drawPanel(graphics, 56, 108, 128, 108, 1);
        graphics.setClip(56, 88, 128, 128);
        drawText(graphics, creditLines[0], 240 - measureBytes(creditLines[0]) >> 1, 93);
        drawText(graphics, creditLines[1], 60, 125);
        drawText(graphics, creditLines[2], 180 - measureBytes(creditLines[2]), 125);
        drawText(graphics, creditLines[3], 60, 145);
        drawText(graphics, creditLines[4], 180 - measureBytes(creditLines[4]), 145);
        drawText(graphics, creditLines[5], 60, 165);
        drawText(graphics, creditLines[6], 180 - measureBytes(creditLines[6]), 165);
        drawText(graphics, creditLines[7], 60, 185);
        drawText(graphics, creditLines[8], 180 - measureBytes(creditLines[8]), 185);
    }

    /**
     * The bar is volume * 64 / 120 px wide: volume 60 gives 32 px, drawn in 16 px pieces like the
     * health bar.
     */
    private static final void drawVolumeBar(Graphics graphics, int y) {
        graphics.setClip(86, y, 16, 8);
        graphics.drawImage(sysImage, 86, y - 40, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(102, y, 16, 8);
        graphics.drawImage(sysImage, 94, y - 40, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(118, y, 20, 8);
        graphics.drawImage(sysImage, 110, y - 40, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(138, y, 16, 8);
        graphics.drawImage(sysImage, 122, y - 40, Graphics.TOP | Graphics.LEFT);
        barWidth = (volume << 6) / 120;
        while (barWidth >= 16) {
            graphics.setClip(88 + barWidth - 16, y + 2, 16, 4);
            graphics.drawImage(sysImage, 88 + barWidth - 16, y + 2 - 32, Graphics.TOP | Graphics.LEFT);
            barWidth -= 16;
        }
        if (barWidth > 0) {
            graphics.setClip(88, y + 2, barWidth, 4);
            graphics.drawImage(sysImage, 88, y + 2 - 32, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(76, y, 8, 8);
        graphics.drawImage(sysImage, 52, y - 32, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(156, y, 8, 8);
        graphics.drawImage(sysImage, 140, y - 32, Graphics.TOP | Graphics.LEFT);
    }

    // A* search on the tile grid; returns the path steps or null
    protected static Enumeration findPath(int startX, int startY, int targetX,
            int targetY, int limit, boolean checkObjects) {
        // The open node with the lowest totalCost is expanded next. On a tie the earlier-added
        // node wins, since the scan keeps its current best only when that is strictly lower.
        openList = new Vector();
        closedList = new Vector();
        openList.addElement(new PathNode(null, startX, startY, 0, targetX, targetY));
        while (!openList.isEmpty()) {
            bestNode = null;
            cursorIndex = openList.size() - 1;
            while (cursorIndex != -1) {
                bestNode = bestNode != null
                        && bestNode.totalCost < ((PathNode) openList.elementAt(cursorIndex)).totalCost ? bestNode
                        : (PathNode) openList.elementAt(cursorIndex);
                cursorIndex--;
            }
            if (bestNode == null) {
                break;
            }
            closedList.addElement(bestNode);
            openList.removeElement(bestNode);
            int nodeX = bestNode.x;
            int nodeY = bestNode.y;
            // Arrival means Manhattan distance 0. The parent chain is collected target first, then
            // reversed without the start node: from (2,2) to (4,2) the enumeration yields (3,2)
            // and then (4,2).
            if ((nodeX > targetX ? nodeX - targetX : targetX - nodeX)
                    + (nodeY > targetY ? nodeY - targetY : targetY - nodeY) <= 0) {
                pathTail = (PathNode) closedList.lastElement();
                (openList = new Vector()).addElement(pathTail);
                while (pathTail.parent != null) {
                    pathTail = pathTail.parent;
                    openList.addElement(pathTail);
                }
                closedList = null;
                closedList = new Vector();
                cursorIndex = openList.size() - 2;
                while (cursorIndex >= 0) {
                    closedList.addElement(openList.elementAt(cursorIndex));
                    cursorIndex--;
                }
                openList = null;
                return closedList.elements();
            }
            // Direction codes passed to isBlocked: 6 for +x, 4 for -x, 7 for +y, 5 for -y.
            expandNode(1, 0, targetX, targetY, 6, checkObjects);
            expandNode(-1, 0, targetX, targetY, 4, checkObjects);
            expandNode(0, 1, targetX, targetY, 7, checkObjects);
            expandNode(0, -1, targetX, targetY, 5, checkObjects);
        }
        // The open list ran empty without reaching the target, so there is no path.
        openList = null;
        closedList = null;
        return null;
    }

    private static void expandNode(int dx, int dy, int targetX, int targetY,
            int direction, boolean checkObjects) {
        // isBlocked returns true when blocked. A neighbour is therefore taken when it is passable,
        // or when it is the target itself, even an occupied one. Neighbours already in either list
        // are ignored, and costs are never lowered. skipAbove = true keeps the probe from queueing
        // scripts.
        if (!isBlocked(bestNode.x, bestNode.y, bestNode.x + dx, bestNode.y + dy, direction, checkObjects, true)
                || bestNode.x + dx - targetX == 0 && bestNode.y + dy - targetY == 0) {
            cursorIndex = closedList.size() - 1;
            while (cursorIndex != -1) {
                if (((PathNode) closedList.elementAt(cursorIndex)).isAt(bestNode.x + dx, bestNode.y + dy)) {
                    return;
                }
                cursorIndex--;
            }
            cursorIndex = openList.size() - 1;
            while (cursorIndex != -1) {
                if (((PathNode) openList.elementAt(cursorIndex)).isAt(bestNode.x + dx, bestNode.y + dy)) {
                    return;
                }
                cursorIndex--;
            }
            openList.addElement(new PathNode(bestNode, bestNode.x + dx, bestNode.y + dy, bestNode.pathCost + 1,
                    targetX, targetY));
        }
    }

    /**
     * Draws the loading bar: a track at y + 4 from x 18 to 230, then 14 fill pieces clipped to the
     * progress width. The low 16 bits of progress are the value and the high 16 bits the maximum:
     * 50 of 100 gives 50 * 100 / 100 * 208 / 100 = 104 px.
     */
    private static void drawSlider(Graphics graphics, int x, int y,
            boolean framed, int progress, boolean reverse, boolean vertical,
            boolean highlight, int offset, int width) {
        graphics.setClip(10, y, 220, 16);
        graphics.drawRegion(sysImage, 0, 40, 16, 8, 0, 18, y + 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(sysImage, 16, 40, 16, 8, 0, 214, y + 4, Graphics.TOP | Graphics.LEFT);
        for (int px = 0; px < 180; px += 16) {
            graphics.drawRegion(sysImage, 8, 40, 16, 8, 0, px + 34, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        // low 16 bits: current value, high 16 bits: maximum
        graphics.setClip(20, y + 6, (progress & 0xffff) * 100 / (progress >> 16 & 0xffff) * 208 / 100, 4);
        for (int segment = 0; segment <= 13; segment++) {
            graphics.drawRegion(sysImage, 0, 32, 16, 4, 0, 20 + (segment << 4), y + 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts the next page where drawScene stopped. Past the end it re-enables the owner, clears
     * the dialog and returns false, which run() uses to clear sceneFlags bit 7.
     */
    private static final boolean advanceDialog() {
        if ((dialogStart = dialogPos) >= dialogBytes.length) {
            if (dialogOwner != null) {
                dialogOwner.setEnabled(true);
            }
            dialogPos = 0;
            dialogStart = 0;
            dialogBytes = null;
            dialogOwner = null;
            return false;
        }
        return true;
    }

    /**
     * Width in pixels as drawText(byte[]) draws it: 4 for code 0, and glyph width + 1 otherwise.
     * Two glyphs 5 and 3 px wide plus a space measure 6 + 4 + 4 = 14.
     */
    private static int measureBytes(byte[] text) {
        textWidth = 0;
        charIndex = 0;
        while (charIndex < text.length) {
            if ((glyph = text[charIndex] & 0xff) == 0) {
                textWidth += 4;
            } else {
                textWidth += (glyphTable[glyph - 1] & 0xf) + 1;
            }
            charIndex++;
        }
        return textWidth;
    }

    /**
     * Same measure for a String, using each character's position in GLYPHS as its font code.
     */
    private static int measureText(String text) {
        textWidth = 0;
        charIndex = 0;
        while (charIndex < text.length()) {
            if ((glyph = GLYPHS.indexOf(text.substring(charIndex, charIndex + 1))) == 0) {
                textWidth += 4;
            } else {
                textWidth += (glyphTable[glyph - 1] & 0xf) + 1;
            }
            charIndex++;
        }
        return textWidth;
    }

    /**
     * Draws each glyph through clipRect inside the caller's clip and restores that clip after
     * every glyph. Position 0 of GLYPHS, and characters not in GLYPHS, advance 4 px.
     */
    private static void drawText(Graphics graphics, String text, int x, int y,
            int anchor) {
        glyph = 0;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        charIndex = 0;
        while (charIndex < text.length()) {
            if ((glyph = GLYPHS.indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                x += 4;
            } else {
                graphics.clipRect(x, y, glyphTable[glyph] & 0xf, 14);
                graphics.drawImage(sysImage, x - (glyphTable[glyph] >> 8 & 0xff),
                        y - (((glyphTable[glyph] & 0xf0) >> 4) * 14 + 48), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipW, clipH);
                x += (glyphTable[glyph] & 0xf) + 1;
            }
            charIndex++;
        }
    }

    /**
     * Byte version: code 0 advances 4 px, and code c draws glyphTable[c - 1]. clipRect intersects
     * with the caller's clip, so text is cut off at panel edges.
     */
    private static void drawText(Graphics graphics, byte[] text, int x, int y) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        charIndex = 0;
        while (charIndex < text.length) {
            if ((glyph = (text[charIndex] & 0xff) - 1) < 0) {
                x += 4;
            } else {
                graphics.clipRect(x, y, glyphTable[glyph] & 0xf, 14);
                graphics.drawImage(sysImage, x - (glyphTable[glyph] >> 8 & 0xff),
                        y - (((glyphTable[glyph] & 0xf0) >> 4) * 14 + 48), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipW, clipH);
                x += (glyphTable[glyph] & 0xf) + 1;
            }
            charIndex++;
        }
    }

    // keeps the renderables sorted by descending depth after a change
    protected static void reorderRenderable(Renderable item) {
        // Example: depths [50, 40, 30, 20] where the last item changes to 45. The scan moves down
        // until the entry before it has a greater depth (50 at index 0), shifts indexes 1..2 to
        // 2..3 and puts the item at 1, giving [50, 45, 40, 30]. A greater-depth item found after
        // the item's slot moves the item toward the end instead.
        sortFrom = renderables.length - 1;
        while (sortFrom != -1 && renderables[sortFrom] != item) {
            sortFrom--;
        }
        if (sortFrom != -1) {
            sortDepth = item.getDepth();
            sortTo = renderables.length - 1;
            while (sortTo != -1) {
                if (sortTo <= sortFrom) {
                    if (sortTo == 0 || renderables[sortTo - 1].getDepth() > sortDepth) {
                        if (sortFrom != sortTo) {
                            System.arraycopy(renderables, sortTo, renderables, sortTo + 1, sortFrom - sortTo);
                            renderables[sortTo] = item;
                        }
                        return;
                    }
                } else if (sortTo > sortFrom && renderables[sortTo].getDepth() > sortDepth) {
                    System.arraycopy(renderables, sortFrom + 1, renderables, sortFrom, sortTo - sortFrom);
                    renderables[sortTo] = item;
                    return;
                }
                sortTo--;
            }
        }
    }

    /**
     * Ignores an item already present. Inserts before the first entry whose depth is not greater,
     * so among equal depths the new item comes first in the array and is drawn last.
     */
    protected static void addRenderable(Renderable item) {
        int found;
        for (found = renderables.length - 1; found != -1 && renderables[found] != item; found--) {
        }
        if (found != -1) {
            return;
        }
        Renderable[] grown = new Renderable[renderables.length + 1];
        int depth = item.getDepth();
        int insertAt;
        for (insertAt = 0; insertAt < renderables.length && renderables[insertAt].getDepth() > depth; insertAt++) {
        }
        if (insertAt > 0) {
            System.arraycopy(renderables, 0, grown, 0, insertAt);
        }
        System.arraycopy(renderables, insertAt, grown, insertAt + 1, renderables.length - insertAt);
        grown[insertAt] = item;
        renderables = null;
        renderables = grown;
    }

    /**
     * Rebuilds the array without the item, copying the parts before and after its slot; an item
     * not present is ignored.
     */
    protected static void removeRenderable(Renderable item) {
        int found;
        for (found = renderables.length - 1; found != -1 && renderables[found] != item; found--) {
        }
        if (found == -1) {
            return;
        }
        if (renderables.length - 1 <= 0) {
            renderables = new Renderable[0];
            return;
        }
        Renderable[] shrunk = new Renderable[renderables.length - 1];
        System.arraycopy(renderables, 0, shrunk, 0, found);
        if (found < shrunk.length) {
            System.arraycopy(renderables, found + 1, shrunk, found, shrunk.length - found);
        }
        renderables = null;
        renderables = shrunk;
    }

    /**
     * Resumes a player paused by stopMusic; an error is ignored.
     */
    private static final synchronized void startMusic() {
        if (music != null) {
            try {
                music.start();
            } catch (MediaException ex) {
            }
        }
    }

    /**
     * Pauses the player without closing it, so startMusic can resume it.
     */
    private static final synchronized void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (MediaException ex) {
            }
        }
    }

    static void readStrings() {
        loadStrings();
    }

    static void readStory() {
        loadStory();
    }

    /**
     * Enters the title menu. The backdrop is painted once into levelImage, which state 1 copies to
     * the screen on every redraw. Song 0 starts, and the selection begins on entry 4 when a save
     * exists, else on entry 0.
     */
    static void showTitleMenu() {
        menuX = 120;
        menuY = 152;
        if (levelImage == null) {
            levelImage = Image.createImage(bufferCols << 4,
                    bufferRows << 4);
        }
        buffer = levelImage.getGraphics();
        cycleIndex = 0;
        stepCountdown = -1;
        menuIndex = hasSave() ? (byte) 4 : (byte) 0;
        drawBackdrop(buffer, menuX, menuY);
        lastInputTick = tick;
        menuPage = 0;
        switchSong(0, false);
        state = 1;
        needsRedraw = true;
    }

    static byte getSaveSlot() {
        return saveSlot;
    }

    static boolean isGameOver() {
        return gameOver;
    }

    /**
     * Records score as lastScore and returns it.
     */
    static int setScore(int score) {
        lastScore = score;
        return score;
    }

    static short getLevelId() {
        return levelId;
    }

    static void rebuildBufferStatic() {
        buildBuffer();
    }

    static int getScore() {
        return lastScore;
    }

    /**
     * Resets gameOver and returns false.
     */
    static boolean clearGameOver(boolean flag) {
        gameOver = false;
        return false;
    }

}
