/*
 * Runs the whole game on one canvas: a single thread loops in run() about every 32 ms, reads the
 * key bits that keyPressed and keyReleased set, advances the state held in gameState, and draws
 * only when needsRedraw is set. During play the map is kept in a wrapping tile buffer (renderMap,
 * redrawDirtyTiles), and renderFrame combines it with priority-sorted world objects, effects, and
 * either a dialog box or the status bar. Actor scripts are byte-array commands run by
 * processWorldObjects, which reads and writes the shared variables and flags arrays and asks for
 * map loads through a separate thread running loader. Options, dialog text and one saved game live
 * in record stores, and music runs through a single MIDI player.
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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends GameCanvas implements Runnable
{
	/**
	 * Screen size in pixels. Layout throughout uses 88 and 102 as the horizontal and vertical
	 * centre (half of 176 and, rounded down, of 205) instead of asking the canvas for its size.
	 */
	private static final int SCREEN_WIDTH = 176;
	private static final int SCREEN_HEIGHT = 205;

	// Game states.
	private static final int STATE_TITLE_MENU = 1;
	private static final int STATE_PAUSE_MENU = 2;
	private static final int STATE_PLAYING = 4;
	private static final int STATE_LOADING = 8;
	private static final int STATE_ENDING = 16;
	private static final int STATE_LANGUAGE = 32;
	private static final int STATE_MUSIC_SETUP = 64;
	private static final int STATE_SPLASH = 128;

	// Key state bits.
	private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 2;
	private static final int KEY_LEFT = 4;
	private static final int KEY_RIGHT = 8;
	private static final int KEY_FIRE = 0x10;
	private static final int KEY_MENU = 0x20;

	// Characters of the bitmap font, in glyph order.
	private static final String CHARSET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e";

	/**
	 * Every drawable in the current map, kept sorted by descending getPriority() by addObject and
	 * resortObject. renderFrame walks it from the end, so lower priorities are drawn first and end
	 * up underneath.
	 */
	private static WorldObject[] objects = new WorldObject[0];
	/**
	 * Priority threshold that loadMap sets to (mapWidth·16) + (mapHeight·16)·(mapWidth·16), e.g.
	 * 320 + 240·320 = 77120 for a 20 × 15 tile map. renderFrame uses it to separate objects that
	 * get overlay tiles redrawn over them from objects drawn on top of everything.
	 */
	protected static int renderDepth = 0;
	private final Graphics screenGraphics;
	private static Graphics mapGraphics = null;
	/**
	 * Camera offsets are the translation applied to map pixels, so they are 0 or negative.
	 * setCameraCenter clamps them between SCREEN_WIDTH − map width and 0, and -cameraX >> 4 gives
	 * the first visible tile column.
	 */
	protected static int cameraX = 0;
	protected static int cameraY = 0;
	private static boolean exitRequested = false;
	/**
	 * Live Effect instances. renderFrame draws them, and the playing and ending states remove an
	 * entry as soon as its update() returns false.
	 */
	protected static Vector effects = new Vector();
	private static Effect currentEffect = null;
	/**
	 * Index of the open message popup, or -1. It selects the text pair popupTexts[2·i] and [2·i +
	 * 1], and any key press closes the popup before the key is handled in any other way.
	 */
	private static int popupIndex = -1;
	/**
	 * Packed tile position and level: x in bits 0–7, y in bits 8–15 and level in bits 16–23, as
	 * written by readPlayerData and script opcode 26. It is stored in the saved game as an int.
	 */
	private static int statusBits = 0;
	/**
	 * Holds exactly one of the STATE_ values. Because each value is a distinct bit, run() can test
	 * it with & in its input block and with == in its switch.
	 */
	protected static short gameState = 0;
	/**
	 * Script variables addressed by 1-based ids (id n lives at index n − 1). loadGameAssets sizes
	 * the array from game.dat, and loadSavedGame may enlarge it.
	 */
	protected static short[] variables;
	/**
	 * Bit set of script flags: flag n is bit n % 8 of byte n / 8, so flag 19 is bit 3 of flags[2].
	 */
	protected static byte[] flags;
	/**
	 * When true, player movement input is ignored while any script is queued. Script opcode 8
	 * switches it.
	 */
	private static boolean blockInputDuringScripts = true;
	/**
	 * Scratch coordinates shared by several methods: renderFrame stores an object's position here
	 * before drawBackgroundTiles reads it, and the credits ticker, the loading screen and the step
	 * logic reuse them.
	 */
	private static int scratchX = 0;
	private static int scratchY = 0;
	/**
	 * Map tile grid indexed [column][row]. The low byte is the background tile; the high byte is a
	 * 1-based foreground tile (0 for none) that maps to tileset index tileBase + value − 1.
	 */
	private static short[][] tileIds = null;
	/**
	 * Per-tile actor links indexed [column][row]. Bits 0–7 hold the 1-based slot of an actor that
	 * blocks the tile, and bits 16–23 the 1-based slot of an actor whose trigger lies on it;
	 * actors[value − 1] resolves either one.
	 */
	protected static int[][] tileObjects = null;
	private static short currentLevel = -1;
	/**
	 * Actor table of 255 slots, allocated per map by loadMap. A slot may be null, and every loop
	 * over the table checks for that.
	 */
	protected static Actor[] actors;
	private static int targetTile;
	protected static Image tileset;
	/**
	 * Number of background tile entries in the .rts attribute data. Foreground tile values are
	 * offset by it, so both layers share tileFlags and the tileset image.
	 */
	private static int tileBase;
	private static int tileTemp;
	/**
	 * Off-screen image of 13 × 15 tiles (208 × 240 pixels). During play it is the wrapping tile
	 * buffer; on the title menu it holds the pre-drawn title background.
	 */
	private static Image mapImage = null;
	/**
	 * mapDrawX and mapDrawY have two uses. While the buffer is being filled they are the current
	 * buffer cell; afterwards they hold the screen offset cameraX % bufferWidth (0 or negative) at
	 * which renderFrame draws the buffer.
	 */
	private static int mapDrawX;
	private static int mapDrawY;
	private static int mapStartX;
	private static int drawPixelX;
	private static int drawPixelY;
	private static int loopX;
	private static int loopY;
	private static int overlayCols;
	private static int overlayRows;
	private static int overlayTileX;
	private static int overlayTileY;
	/**
	 * Attribute byte per tile index. Bit 0 marks a tile that is always passable and is redrawn
	 * over objects; bits 4–7 allow passage for the direction codes 4–7 that isBlocked uses.
	 */
	private static byte[] tileFlags;
	private static byte passable;
	protected static int mapWidth;
	private static int mapHeight;
	/**
	 * Buffer size: the screen width of 176 pixels is 11 tiles and the height of 205 rounds up to
	 * 13 tiles. Each gets two spare tiles, giving 208 × 240 pixels and, below, 13 × 15 tiles.
	 */
	private static final short bufferWidth = (short) (int) (Math.ceil(11.0) * 16.0 + 32.0);
	private static final short bufferHeight = (short) (int) (Math.ceil(12.8125) * 16.0 + 32.0);
	private static final short viewTilesX = (short) (bufferWidth >> 4);
	private static final short viewTilesY = (short) (bufferHeight >> 4);
	/**
	 * Tile id last drawn into each buffer cell, or -1 after renderMap resets it. redrawDirtyTiles
	 * compares against it so unchanged cells are not redrawn.
	 */
	private static short[][] cachedTiles = null;
	/**
	 * UI overlay bits during play: 0x80 means a dialog is open, 0x40 suspends processWorldObjects,
	 * and bits 0x0e are other overlays that a FIRE press clears. processWorldObjects is called
	 * only when no bit other than 0x40 is set, and it does nothing while 0x40 is set.
	 */
	private static byte uiState = 0;
	protected static Player2 player;
	/**
	 * Set by any change that needs a repaint. Each state in run() clears it after drawing and
	 * calling flushGraphics, and loadGameAssets sets it with each progress step.
	 */
	protected static boolean needsRedraw = false;
	private volatile Thread gameThread = null;
	private long frameStart;
	private long frameTime;
	protected static long frameCounter = 0L;
	private static int actorLoop = 0;
	private static byte languageIndex = 0;
	private static Image vignetteImage = null;
	/**
	 * Held keys as KEY_ bits, set in keyPressed and cleared in keyReleased. Handlers that act once
	 * per press (FIRE, MENU) also clear their bit themselves, so a held key does not repeat.
	 */
	private static int keyState = 0;
	private static int rangeLeft = 0;
	private static int rangeTop = 0;
	private static int rangeRight = 0;
	private static int rangeBottom = 0;
	private static int tileCol = 0;
	private static int tileRow = 0;
	private int effectIndex = 0;
	private int translateX = 0;
	private int translateY = 0;
	private static Actor touchedActor = null;
	/**
	 * Slot of an actor whose trigger (attribute bit 2) was found when a step began. Its script is
	 * queued when the step completes, and the field is then reset to -1.
	 */
	private static int pendingActor = -1;
	/**
	 * Actors whose scripts are running, with no duplicates because queueScript checks. An actor
	 * leaves the queue when its script runs past its end or has no commands.
	 */
	private static Vector scriptQueue = new Vector();
	private byte[] command = null;
	/**
	 * Cleared by any command that must wait for the next frame. It is set only once before the
	 * queue is walked, so the first such command also stops the actors after it in the queue for
	 * this frame.
	 */
	private boolean scriptRunning = false;
	private Actor scriptActor = null;
	private Enumeration scriptEnum = null;
	private Object[] scriptCommands = null;
	private Actor currentActor = null;
	private static short finalScore = 0;
	/**
	 * Eight characters plus a hyphen, built by script opcode 32 and shown on the ending screen.
	 */
	private static String scoreCode = "";
	protected static byte loadMode = 0;
	/**
	 * Asks run() to start a loader thread on its next frame. Used where the request arises in the
	 * middle of a script or menu step.
	 */
	private static boolean threadStartPending = false;
	/**
	 * loadMode values, set just before a loader thread starts: loadModeTitle after the splash and
	 * in returnToTitle, loadModeNewGame in beginNewGame and on script map changes,
	 * loadModeContinue in enterMessageScreen.
	 */
	protected static byte loadModeTitle = 1;
	private static byte loadModeNewGame = 2;
	private static byte loadModeContinue = 4;
	private static byte subState = 0;
	private static int lastScore = 0;
	private static Runnable loader = new LoadingTask();
	private static Player musicPlayer = null;
	/**
	 * Track chosen by script opcode 27, or -1. While it is 0 or more, playMusicForLevel leaves the
	 * music alone.
	 */
	protected static int scriptMusic = -1;
	private static boolean musicMuted = false;
	/**
	 * Track that should be playing, or -1. stopMusic resets it, so resumeMusic copies it before
	 * stopping the player. When music is muted, playMusic still records it, so raising the volume
	 * can start it.
	 */
	private static int currentMusic = -1;
	private static int levelMusic = -1;
	/**
	 * Music volume from 0 to 120 in steps of 5; 0 means muted. Saved as byte 1 of the options
	 * record.
	 */
	private static int volume = 60;
	/**
	 * Number of the tileset image currently in tileset, or -1 to make loadMap reload it.
	 * returnToTitle and reloading a save reset it.
	 */
	private static byte loadedTileset = -1;
	private static Image transitionImage = null;
	private static DataInputStream resourceStream = null;
	private static byte[] fileData = null;
	private static Image uiImage = null;
	private static Random random = new Random(System.currentTimeMillis());
	private static int loopIndex = 0;
	/**
	 * Frames that must pass after a handled direction press before the next one is taken. With
	 * frameCounter − lastTime > 3, a held key repeats every 4 frames.
	 */
	private static short inputDelay = 3;
	private static int titleX = 0;
	private static int titleY = 0;
	protected static Image titleImage = null;
	private static byte menuIndex = 0;
	/**
	 * Rotation of the pause-menu wheel in twelfths. Item i is drawn at ring position (wheelAngle +
	 * i·12/wheelItemCount) mod 12.
	 */
	private static byte wheelAngle = 0;
	private static byte wheelItemCount = 0;
	/**
	 * Sub-page of the current menu. On the title: 0 wheel, 1 volume, 5 language, 6 help texts, 7
	 * overwrite confirmation. In the pause menu: 1 main wheel, 2 quit wheel, 6 help texts, 7
	 * volume.
	 */
	private static byte menuPage = 0;
	private static short creditScroll = 0;
	private static int creditLine = 0;
	protected static long lastTime = 0L;
	protected static byte loadProgress = 0;
	private static boolean showTitleBackground = true;
	private static byte blinkPhase = 0;
	/**
	 * Twelve (x, y) offsets from the wheel centre (88, menuCenterY), one per ring position.
	 * Position 0 is 48 pixels above the centre, and the highlight frame is drawn there.
	 */
	private static final int[] ICON_POSITIONS = {-16, -48, -1, -43, 11, -31, 16, -16, 11, -1, -1, 11, -16, 16, -31, 11, -43, -1,
			-48, -16, -43, -31, -31, -43};
	/**
	 * Icon numbers for pause pages 1 and 2. The low nibble selects the icon and the high nibble an
	 * overlay, and the high nibble is zero in every entry here.
	 */
	private static final byte[][] MENU_ICON_SETS = {{3, 7, 9, 4}, {0, 1}};
	/**
	 * Language texts from /st<language>.dat, filled by loadMenuText. Each entry holds glyph-code
	 * bytes for drawTextBytes.
	 */
	private static byte[][] mainMenuLabels = new byte[6][0];
	private static byte[][] popupTexts = new byte[6][0];
	private static byte[][] submenuLabels = new byte[8][0];
	private static byte[][] creditLines = new byte[29][0];
	private static byte[][] helpTexts = new byte[9][0];
	private static byte[][] endingTexts = new byte[2][0];
	/**
	 * -1 when the wheel is at rest; otherwise the animation step counter that advanceWheel moves.
	 */
	private static int wheelStep = 0;
	private static int wheelDirection = 0;
	private static int menuCenterY = 102;
	private static int nodeLoop = 0;
	private static Vector openNodes = null;
	private static Vector closedNodes = null;
	private static PathNode bestNode = null;
	private static PathNode pathNode = null;
	private static int barWidth = 0;
	/**
	 * Height of the dialog panel at the bottom of the screen. Its top is at y 133, just above the
	 * fixed first text line at y 137.
	 */
	private static int dialogPanelHeight = 72;
	/**
	 * Dialog bytes read from the VDEMDialog store: 1–191 are glyph codes, 0 is a space, 192 a line
	 * break and 255 an end of page; other codes from 193 up only end a word. Null while no dialog
	 * is open.
	 */
	private static byte[] dialogText = null;
	private static Actor dialogActor = null;
	private static int textX = 0;
	private static int textY = 0;
	private static int lineWidth = 0;
	private static int runStart = 0;
	private static int glyph = 0;
	/**
	 * dialogStart is where the current page begins. renderFrame leaves dialogPos at the first word
	 * that did not fit, and advanceDialog makes that the start of the next page.
	 */
	private static int dialogStart = 0;
	private static int dialogPos = 0;
	/**
	 * Glyph metrics indexed by glyph code − 1: bits 0–3 give the width, bits 4–7 the row (rows are
	 * 14 pixels high and start 48 pixels down in uiImage), and bits 8–15 the glyph's x position in
	 * that image.
	 */
	private static final short[] GLYPH_TABLE = {5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343,
			16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947,
			-28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561,
			3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061,
			24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863,
			-26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317,
			2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701,
			18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192,
			-29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221,
			8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813};
	private static int charIndex = 0;
	private static int textWidth = 0;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 0;
	private static int clipHeight = 0;
	/**
	 * Scratch state for resortObject.
	 */
	private static int sortIndex;
	private static int sortTarget;
	private static int sortPriority;

	/**
	 * Loads the shared images, reads the saved options and picks the first screen: the language
	 * choice when no options are saved, the music question when the saved volume is above 0,
	 * otherwise the splash.
	 */
	GameView()
	{
		// false keeps keyPressed and keyReleased events coming, and all input here relies on them.
		super( false );
		setFullScreenMode( true );
		screenGraphics = getGraphics();

		try {
			// Image behind the dialog box.
			vignetteImage = null;
			vignetteImage = Image.createImage( "/v.png" );
		}
		catch( IOException e ) {
		}
		finally {
			// Each image field is set to null and gc is called before the next load, so the
			// previous image can be freed first.
			System.gc();
		}
		try {
			// UI sprite sheet, panel background and title image.
			uiImage = null;
			transitionImage = null;
			titleImage = null;
			System.gc();
			uiImage = Image.createImage( "/sys.png" );
			transitionImage = Image.createImage( "/trans.png" );
			loadTitleImage();
		}
		catch( IOException e ) {
			// A failed load leaves uiImage null, although transitionImage or the title image may
			// already have loaded.
			uiImage = null;
		}
		finally {
			System.gc();
		}
		loadOptions();
		if( languageIndex == -1 ) {
			// No options saved yet: ask for the language first.
			menuIndex = 1;
			gameState = STATE_LANGUAGE;
			needsRedraw = true;
		}
		else if( volume > 0 ) {
			// With music enabled, the on/off question is asked on every start; a muted volume goes
			// straight to the splash.
			menuIndex = 1;
			gameState = STATE_MUSIC_SETUP;
			needsRedraw = true;
		}
		else {
			// /m.png is the first splash image; run()'s splash state then swaps in /h.png and
			// later /t.png.
			try {
				titleImage = null;
				System.gc();
				titleImage = Image.createImage( "/m.png" );
			}
			catch ( IOException e ) {
			}
			menuIndex = 0;
			gameState = STATE_SPLASH;
			needsRedraw = true;
		}
		// lastTime is the frame of the last handled input. Setting it to 0 while frameCounter is 0
		// starts the splash timer now.
		lastTime = 0L;
	}

	/**
	 * Starts a fresh game: it switches to the loading screen, resets play time and points, and,
	 * unlike enterMessageScreen, starts the loader thread at once.
	 */
	private static void beginNewGame() {
		loadProgress = 0;
		gameState = STATE_LOADING;
		showTitleBackground = false;
		stopMusic();
		loadMode = loadModeNewGame;
		// frameCounter doubles as play time; the ending score subtracts minutes derived from it.
		frameCounter = 0L;
		Player2.points = 0;
		new Thread( loader ).start();
	}

	/**
	 * Blanks the screen and switches to loading the saved game. run() starts the loader thread on
	 * its next frame through threadStartPending. subState 2 is exposed through getSubState.
	 */
	private void enterMessageScreen( int origin ) {
		loadProgress = 0;
		screenGraphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		screenGraphics.setColor( 0 );
		screenGraphics.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		gameState = STATE_LOADING;
		stopMusic();
		subState = 2;
		showTitleBackground = false;
		loadMode = loadModeContinue;
		threadStartPending = true;
	}

	/**
	 * Drops per-map data before loadMap rebuilds it. The player also leaves the object list here,
	 * and loadMap adds it back.
	 */
	protected static void clearLevelData() {
		objects = null;
		objects = new WorldObject[ 0 ];
		tileObjects = null;
		Actor.resetAll();
		tileIds = null;
		tileFlags = null;
		System.gc();
	}

	/**
	 * Resumes the existing music player and starts a new game-loop thread.
	 */
	public final synchronized void startGameThread() {
		startMusicPlayback();
		gameThread = new Thread( this );
		gameThread.start();
	}

	public final synchronized void stopGameThread() {
		gameThread = null;
		pauseMusicPlayback();
	}

	/**
	 * Turns the wheel so item index sits at ring position 0. The angle is (count −
	 * index)·(12/count), so item index lands at count·(12/count) = 12 ≡ 0. For 4 items and index 2
	 * the angle is 6, and item 2 is drawn at 6 + 6 = 12, which is position 0. Setting wheelStep to
	 * -1 stops any running animation.
	 */
	private static final void setMenuCursor( int index ) {
		wheelStep = -1;
		menuIndex = (byte) index;
		wheelAngle = (byte) ( ( wheelItemCount - index ) * ( 12 / wheelItemCount ) );
	}

	/**
	 * Clears the released key's bit. Releases are handled even while loading, so no bit stays
	 * stuck.
	 */
	protected final void keyReleased( int keyCode ) {
		switch ( keyCode == KEY_NUM5 ? FIRE : getGameAction( keyCode ) ) {
			case UP:
				keyState &= ~KEY_UP;
				return;
			case LEFT:
				keyState &= ~KEY_LEFT;
				return;
			case RIGHT:
				keyState &= ~KEY_RIGHT;
				return;
			case DOWN:
				keyState &= ~KEY_DOWN;
				return;
			case FIRE:
				keyState &= ~KEY_FIRE;
				return;
			default:
				if ( keyCode == KEY_NUM1 ) {
					keyState &= ~KEY_MENU;
				}
				return;
		}
	}

	/**
	 * Only sets bits; the game thread reads them on its next frame. Presses are dropped while
	 * loading, and a popup swallows the press that closes it.
	 */
	protected final void keyPressed( int keyCode ) {
		if ( popupIndex != -1 ) {
			// Any key closes the popup.
			popupIndex = -1;
			needsRedraw = true;
			return;
		}
		if ( gameState == STATE_LOADING ) {
			return;
		}
		switch ( keyCode == KEY_NUM5 ? FIRE : getGameAction( keyCode ) ) {
			case UP:
				keyState |= KEY_UP;
				return;
			case LEFT:
				keyState |= KEY_LEFT;
				return;
			case RIGHT:
				keyState |= KEY_RIGHT;
				return;
			case DOWN:
				keyState |= KEY_DOWN;
				return;
			case FIRE:
				keyState |= KEY_FIRE;
				return;
			default:
				if ( keyCode == KEY_NUM1 ) {
					keyState |= KEY_MENU;
				}
				return;
		}
	}

	/**
	 * Redraws every visible tile into the wrapping buffer. Map tile (col, row) always goes to
	 * buffer cell (col % 13, row % 15), so after a scroll only newly exposed cells need redrawing,
	 * which is done by redrawDirtyTiles. At the end it stores the buffer's screen offset for
	 * renderFrame.
	 */
	private static final synchronized void renderMap() {
		if ( mapImage == null ) {
			mapImage = Image.createImage( bufferWidth, bufferHeight );
		}
		mapGraphics = mapImage.getGraphics();

		// Reset the tile cache.
		cachedTiles = null;
		cachedTiles = new short[ viewTilesX ][ viewTilesY ];
		// -1 matches no tile id, so every cell counts as changed until it is drawn.
		for ( int col = cachedTiles.length - 1; col != -1; col-- ) {
			for ( int row = cachedTiles[ 0 ].length - 1; row != -1; row-- ) {
				cachedTiles[ col ][ row ] = -1;
			}
		}

		// Visible tile range: from the tile at the camera's left and top edge, 13 columns and 15
		// rows, clamped to the map.
		rangeLeft = -cameraX >> 4;
		rangeTop = -cameraY >> 4;
		rangeRight = rangeLeft + viewTilesX;
		rangeBottom = rangeTop + viewTilesY;
		if ( rangeLeft < 0 ) {
			rangeLeft = 0;
		}
		if ( rangeRight > mapWidth ) {
			rangeRight = mapWidth;
		}
		if ( rangeTop < 0 ) {
			rangeTop = 0;
		}
		if ( rangeBottom > mapHeight ) {
			rangeBottom = mapHeight;
		}
		// Start cell in the ring; the cell indexes wrap back to 0 when they reach the buffer size.
		mapStartX = rangeLeft % viewTilesX;
		mapDrawY = rangeTop % viewTilesY;
		int row = rangeTop;
		while ( row < rangeBottom ) {
			if ( mapDrawY == viewTilesY ) {
				mapDrawY = 0;
			}
			mapDrawX = mapStartX;
			int col = rangeLeft;
			while ( col < rangeRight ) {
				if ( mapDrawX == viewTilesX ) {
					mapDrawX = 0;
				}
				cachedTiles[ mapDrawX ][ mapDrawY ] = tileIds[ col ][ row ];

				// Background tile.
				tileTemp = tileIds[ col ][ row ] & 0xff;
				mapGraphics.setClip( mapDrawX << 4, mapDrawY << 4, 16, 16 );
				// The tileset has 8 tiles per row. Drawing the whole image offset by (cell − tile
				// column, cell − tile row)·16 under a 16 × 16 clip copies one tile. For tile 13
				// into cell (2, 3): column 5, row 1, image origin (−48, 32), so tileset pixels
				// (80, 16) land at (32, 48).
				mapGraphics.drawImage( tileset, mapDrawX - ( tileTemp & 7 ) << 4, mapDrawY - ( tileTemp >> 3 ) << 4, 20 );

				// Foreground tile, if any.
				if ( ( tileTemp = tileIds[ col ][ row ] >> 8 & 0xff ) > 0 ) {
					tileTemp += tileBase - 1;
					// The foreground is skipped only when the background tile has attribute bit 0
					// and the foreground tile does not.
					if ( ( tileFlags[ tileTemp ] & 1 ) == 1 || ( tileFlags[ tileIds[ col ][ row ] & 0xff ] & 1 ) != 1 ) {
						mapGraphics.setClip( mapDrawX << 4, mapDrawY << 4, 16, 16 );
						mapGraphics.drawImage( tileset, mapDrawX - ( tileTemp & 7 ) << 4, mapDrawY - ( tileTemp >> 3 ) << 4, 20 );
					}
				}
				col++;
				mapDrawX++;
			}
			row++;
			mapDrawY++;
		}
		// Java's % keeps the sign, so cameraX −300 gives −92. Map pixel 300 lies in tile 18, which
		// is buffer column 18 % 13 = 5, at buffer x 92; −92 + 92 puts it at screen x 0.
		mapDrawX = cameraX % bufferWidth;
		mapDrawY = cameraY % bufferHeight;
	}

	/**
	 * Refreshes the buffer after a scroll. A non-zero width selects |width| full columns: positive
	 * means the right end of the buffer window, negative the column just left of the view.
	 * Otherwise a non-zero height selects rows the same way. Width takes precedence if both are
	 * non-zero, and only cells whose cached id differs from tileIds are drawn.
	 */
	protected static final void redrawDirtyTiles( int width, int height ) {
		if ( width != 0 ) {
			rangeTop = -cameraY >> 4;
			height = viewTilesY;
			if ( width > 0 ) {
				// With cameraX −32 the window spans tiles 2 to 14, and (32 + 208 − 16) >> 4 = 14
				// is its last column.
				rangeLeft = -cameraX + bufferWidth - 16 >> 4;
			}
			else {
				rangeLeft = ( -cameraX >> 4 ) - 1;
				width = -width;
			}
		}
		else if ( height != 0 ) {
			rangeLeft = -cameraX >> 4;
			width = viewTilesX;
			if ( height > 0 ) {
				rangeTop = -cameraY + bufferHeight - 16 >> 4;
			}
			else {
				rangeTop = ( -cameraY >> 4 ) - 1;
				height = -height;
			}
		}
		rangeRight = rangeLeft + width;
		rangeBottom = rangeTop + height;
		if ( rangeLeft < 0 ) {
			rangeLeft = 0;
		}
		if ( rangeRight > mapWidth ) {
			rangeRight = mapWidth;
		}
		if ( rangeTop < 0 ) {
			rangeTop = 0;
		}
		if ( rangeBottom > mapHeight ) {
			rangeBottom = mapHeight;
		}
		mapStartX = rangeLeft % viewTilesX;
		mapDrawY = rangeTop % viewTilesY;
		tileRow = rangeTop;
		while ( tileRow < rangeBottom ) {
			if ( mapDrawY == viewTilesY ) {
				mapDrawY = 0;
			}
			mapDrawX = mapStartX;
			tileCol = rangeLeft;
			while ( tileCol < rangeRight ) {
				if ( mapDrawX == viewTilesX ) {
					mapDrawX = 0;
				}
				if ( cachedTiles[ mapDrawX ][ mapDrawY ] != tileIds[ tileCol ][ tileRow ] ) {
					cachedTiles[ mapDrawX ][ mapDrawY ] = tileIds[ tileCol ][ tileRow ];

					// Background tile.
					tileTemp = tileIds[ tileCol ][ tileRow ] & 0xff;
					mapGraphics.setClip( mapDrawX << 4, mapDrawY << 4, 16, 16 );
					mapGraphics.drawImage( tileset, mapDrawX - ( tileTemp & 7 ) << 4, mapDrawY - ( tileTemp >> 3 ) << 4, 20 );

					// Foreground tile, if any.
					if ( ( tileTemp = tileIds[ tileCol ][ tileRow ] >> 8 & 0xff ) > 0 ) {
						tileTemp += tileBase - 1;
						if ( ( tileFlags[ tileTemp ] & 1 ) == 1 || ( tileFlags[ tileIds[ tileCol ][ tileRow ] & 0xff ] & 1 ) != 1 ) {
							mapGraphics.setClip( mapDrawX << 4, mapDrawY << 4, 16, 16 );
							mapGraphics.drawImage( tileset, mapDrawX - ( tileTemp & 7 ) << 4, mapDrawY - ( tileTemp >> 3 ) << 4, 20 );
						}
					}
				}
				tileCol++;
				mapDrawX++;
			}
			tileRow++;
			mapDrawY++;
		}
		needsRedraw = true;
	}

	/**
	 * Recomputes only the buffer's screen offset, for camera moves that need no new tiles.
	 */
	protected static final void updateTileOffsets() {
		mapDrawX = cameraX % bufferWidth;
		mapDrawY = cameraY % bufferHeight;
	}

	// Redraws the tiles flagged to lie above objects over the object last drawn at scratchX/scratchY.
	private static final void drawBackgroundTiles( Graphics graphics, int objectHeight ) {
		// An object not aligned to the grid horizontally covers two columns. Vertically it covers
		// (second argument)/16 rows, one more when not aligned. The loops count down to 0
		// inclusive, so an object at x 40 checks columns 2 and 3, and an aligned 32-pixel value at
		// y 64 checks rows 4 and 5.
		overlayCols = ( scratchX & 0xf ) != 0 ? 1 : 0;
		overlayRows = ( ( scratchY & 0xf ) != 0 ? 0 : -1 ) + ( objectHeight >> 4 );
		overlayTileX = scratchX >> 4;
		overlayTileY = scratchY >> 4;
		// Keeps the loops inside the map at its right and bottom edges.
		if ( overlayCols + overlayTileX >= mapWidth ) {
			overlayCols = mapWidth - overlayTileX - 1;
		}
		if ( overlayRows + overlayTileY >= mapHeight ) {
			overlayRows = mapHeight - overlayTileY - 1;
		}
		loopX = overlayCols;
		while ( loopX != -1 ) {
			drawPixelX = overlayTileX + loopX << 4;
			loopY = overlayRows;
			// The Graphics is translated by the camera, so drawing at map pixels lands correctly.
			// A row above the map top (negative y) ends the inner loop.
			while ( loopY != -1 && ( drawPixelY = overlayTileY + loopY << 4 ) >= 0 ) {
				tileTemp = tileIds[ loopX + overlayTileX ][ loopY + overlayTileY ] & 0xff;
				if ( ( tileFlags[ tileTemp ] & 1 ) != 0 ) {
					graphics.drawRegion( tileset, ( tileTemp & 7 ) << 4, tileTemp >> 3 << 4, 16, 16, 0, drawPixelX, drawPixelY, 20 );
				}
				if ( ( tileTemp = tileIds[ loopX + overlayTileX ][ loopY + overlayTileY ] >> 8 & 0xff ) > 0 ) {
					tileTemp += tileBase - 1;
					if ( ( tileFlags[ tileTemp ] & 1 ) != 0 ) {
						graphics.drawRegion( tileset, ( tileTemp & 7 ) << 4, tileTemp >> 3 << 4, 16, 16, 0, drawPixelX, drawPixelY, 20 );
					}
				}
				loopY--;
			}
			loopX--;
		}
	}

	/**
	 * Composes one play frame. It draws the four copies of the wrapping buffer, then objects and
	 * effects in map coordinates under the camera translation, and finally, in screen coordinates,
	 * either the dialog box or, while playing, the status bar. The dialog branch returns early, so
	 * the status bar is hidden while a dialog is open.
	 */
	private void renderFrame() {
		screenGraphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		// Four copies cover the wrap: with the offset in −207..0, the buffer and its copies
		// shifted by 208 and 240 pixels fill the 176 × 205 screen.
		screenGraphics.drawImage( mapImage, mapDrawX, mapDrawY, 20 );
		screenGraphics.drawImage( mapImage, mapDrawX + ( viewTilesX << 4 ), mapDrawY, 20 );
		screenGraphics.drawImage( mapImage, mapDrawX, mapDrawY + ( viewTilesY << 4 ), 20 );
		screenGraphics.drawImage( mapImage, mapDrawX + ( viewTilesX << 4 ), mapDrawY + ( viewTilesY << 4 ), 20 );
		translateX = cameraX;
		translateY = cameraY;
		screenGraphics.translate( translateX, translateY );

		// Visible bounds in map pixels.
		tileRow = -cameraY - 31;
		// Culling bounds in map pixels: an object is drawn when its y is at most rangeBottom and
		// less than 31 pixels above the top edge, and its x is within 15 pixels left of the screen
		// up to its right edge.
		rangeBottom = -cameraY + SCREEN_HEIGHT - 1;
		tileCol = -cameraX - 15;
		rangeRight = -cameraX + SCREEN_WIDTH - 1;

		// Objects lying below everything else.
		loopIndex = objects.length - 1;
		// Three passes over the list, from lowest to highest priority. The first two redraw
		// overlay tiles over each object they draw. Each of them ends at the first object whose y
		// lies below the screen; before the next pass starts, objects with priority below −1
		// (after the first pass) or below renderDepth (after the second) are skipped. The third
		// pass draws without overlay and stops at the first object below the screen.
		while ( loopIndex != -1 ) {
			scratchX = objects[ loopIndex ].getX();
			if ( ( scratchY = objects[ loopIndex ].getY() ) <= rangeBottom ) {
				if ( scratchY > tileRow && scratchX > tileCol && scratchX < rangeRight ) {
					objects[ loopIndex ].draw( screenGraphics );
					drawBackgroundTiles( screenGraphics, objects[ loopIndex ].getTileIndex() );
				}
				loopIndex--;
				continue;
			}
			while ( loopIndex != -1 && objects[ loopIndex ].getPriority() < -1 ) {
				loopIndex--;
			}
			break;
		}

		// Objects within the map depth range.
		while ( loopIndex != -1 ) {
			scratchX = objects[ loopIndex ].getX();
			if ( ( scratchY = objects[ loopIndex ].getY() ) <= rangeBottom ) {
				if ( scratchY > tileRow && scratchX > tileCol && scratchX < rangeRight ) {
					objects[ loopIndex ].draw( screenGraphics );
					drawBackgroundTiles( screenGraphics, objects[ loopIndex ].getTileIndex() );
				}
				loopIndex--;
				continue;
			}
			while ( loopIndex != -1 && objects[ loopIndex ].getPriority() < renderDepth ) {
				loopIndex--;
			}
			break;
		}

		// Remaining objects are drawn on top of the map.
		while ( loopIndex != -1 ) {
			scratchX = objects[ loopIndex ].getX();
			if ( ( scratchY = objects[ loopIndex ].getY() ) > rangeBottom ) {
				break;
			}
			if ( scratchY > tileRow && scratchX > tileCol && scratchX < rangeRight ) {
				objects[ loopIndex ].draw( screenGraphics );
			}
			loopIndex--;
		}

		if ( !effects.isEmpty() ) {
			// The clip is given in translated coordinates, so (−translateX, −translateY) is the
			// screen's top-left corner.
			screenGraphics.setClip( -translateX, -translateY, SCREEN_WIDTH, SCREEN_HEIGHT );
			effectIndex = effects.size() - 1;
			while ( effectIndex != -1 ) {
				( (Effect) effects.elementAt( effectIndex ) ).draw( screenGraphics );
				effectIndex--;
			}
		}
		screenGraphics.translate( -translateX, -translateY );

		if ( ( uiState & 0x80 ) != 0 ) {
			// Dialog box.
			screenGraphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
			// The vignette is centred horizontally and sits just above the panel.
			screenGraphics.drawImage( vignetteImage, SCREEN_WIDTH - vignetteImage.getWidth() >> 1, SCREEN_HEIGHT - dialogPanelHeight - vignetteImage.getHeight(), 20 );
			screenGraphics.setClip( 0, SCREEN_HEIGHT - dialogPanelHeight, SCREEN_WIDTH, dialogPanelHeight );
			drawPanel( screenGraphics, 0, SCREEN_HEIGHT - dialogPanelHeight, SCREEN_WIDTH, dialogPanelHeight, 1 );
			Graphics graphics = screenGraphics;
			byte[] text = dialogText;
			int start = dialogStart;
			textX = 4;
			textY = 137;
			lineWidth = 4;
			runStart = start;
			dialogPos = start;
			// Word-wrap loop: glyph bytes only add to lineWidth until a separator is reached, and
			// then the whole word from runStart is drawn. A word that would pass x 172 moves to a
			// new line. A new line whose bottom would pass y 201 ends the page, so the lines are
			// at y 137, 153, 169 and 185.
			while ( true ) {
				if ( dialogPos < text.length && ( text[ dialogPos ] & 0xff ) - 1 >= 0 && ( text[ dialogPos ] & 0xc0 ) != 192 ) {
					// Measure the word; wrap to the next line when it does not fit.
					if ( ( lineWidth += ( GLYPH_TABLE[ ( text[ dialogPos ] & 0xff ) - 1 ] & 0xf ) + 1 ) > 172 ) {
						textX = 4;
						lineWidth = 4;
						textY += 16;
					}
					if ( textY + 16 > 201 ) {
						break;
					}
				}
				else {
					// Draw the word measured so far.
					while ( runStart < dialogPos ) {
						if ( ( glyph = ( text[ runStart ] & 0xff ) - 1 ) < 0 ) {
							textX += 4;
						}
						else {
							graphics.setClip( textX, textY, GLYPH_TABLE[ glyph ] & 0xf, 14 );
							graphics.drawImage( uiImage, textX - ( GLYPH_TABLE[ glyph ] >> 8 & 0xff ),
									textY - ( ( ( GLYPH_TABLE[ glyph ] & 0xf0 ) >> 4 ) * 14 + 48 ), 20 );
							textX += ( GLYPH_TABLE[ glyph ] & 0xf ) + 1;
						}
						runStart++;
					}
					// runStart moves past the separator, so the next word begins after it.
					runStart = dialogPos + 1;
					if ( dialogPos >= text.length ) {
						break;
					}
					// Separators: 0 adds a 4-pixel space, 192 starts a new line, and 255 sets
					// textY to 201 so the next glyph ends the page.
					switch ( text[ dialogPos ] & 0xff ) {
						case 0:
							lineWidth = textX += 4;
							break;
						case 192:
							textX = 4;
							lineWidth = 4;
							textY += 16;
							break;
						case 255:
							textY = 201;
							break;
						default:
							break;
					}
				}
				dialogPos++;
			}
			// Leaves dialogPos at the first word not drawn. advanceDialog turns it into the next
			// page's start and reports the end once it reaches text.length.
			dialogPos = runStart;
			return;
		}
		if ( gameState == STATE_PLAYING ) {
			// Status bar.
			Graphics g = screenGraphics;
			// Gauge frames are pieced together from uiImage with one clip per part. The left gauge
			// shows energy and the right one Player2.getGauge().
			g.setClip( 12, 191, 16, 8 );
			g.drawImage( uiImage, 12, 151, 20 );
			g.setClip( 28, 191, 16, 8 );
			g.drawImage( uiImage, 20, 151, 20 );
			g.setClip( 44, 191, 20, 8 );
			g.drawImage( uiImage, 36, 151, 20 );
			g.setClip( 64, 191, 16, 8 );
			g.drawImage( uiImage, 48, 151, 20 );
			// Energy packs the maximum in the upper 16 bits and the current value in the lower 16.
			// The bar is current·64/max pixels, e.g. 30 of 120 gives 16, drawn in 16-pixel pieces
			// from the right plus one clipped remainder. The maximum must be non-zero.
			barWidth = ( ( Player2.energy & 0xffff ) << 6 ) / ( Player2.energy >> 16 & 0xffff );
			while ( barWidth >= 16 ) {
				g.setClip( 14 + barWidth - 16, 193, 16, 4 );
				g.drawImage( uiImage, 14 + barWidth - 16, 161, 20 );
				barWidth -= 16;
			}
			if ( barWidth > 0 ) {
				g.setClip( 14, 193, barWidth, 4 );
				g.drawImage( uiImage, 14, 161, 20 );
			}
			// Digits are 7 × 11 cells, 7 pixels apart, starting at x 32 in uiImage, so digit d at
			// screen x is drawn with the image placed at x − 7·d − 32. Shown here: tens and units
			// of current energy, a fixed separator cell, then tens and units of the maximum;
			// values of 100 or more show only their last two digits.
			g.setClip( 27, 179, 7, 11 );
			g.drawImage( uiImage, 27 - ( Player2.energy & 0xffff ) / 10 % 10 * 7 - 32, 147, 20 );
			g.setClip( 35, 179, 7, 11 );
			g.drawImage( uiImage, 35 - ( Player2.energy & 0xffff ) % 10 * 7 - 32, 147, 20 );
			g.setClip( 43, 179, 7, 11 );
			g.drawImage( uiImage, -59, 147, 20 );
			g.setClip( 51, 179, 7, 11 );
			g.drawImage( uiImage, 51 - ( Player2.energy >> 16 & 0xffff ) / 10 % 10 * 7 - 32, 147, 20 );
			g.setClip( 59, 179, 7, 11 );
			g.drawImage( uiImage, 59 - ( Player2.energy >> 16 & 0xffff ) % 10 * 7 - 32, 147, 20 );
			g.setClip( 2, 187, 16, 16 );
			g.drawImage( uiImage, -46, 171, 20 );
			g.setClip( 106, 191, 16, 8 );
			g.drawImage( uiImage, 106, 167, 20 );
			g.setClip( 122, 191, 16, 8 );
			g.drawImage( uiImage, 114, 167, 20 );
			g.setClip( 138, 191, 20, 8 );
			g.drawImage( uiImage, 130, 167, 20 );
			g.setClip( 158, 191, 16, 8 );
			g.drawImage( uiImage, 142, 167, 20 );
			barWidth = Player2.getGauge();
			while ( barWidth >= 16 ) {
				g.setClip( 104 + barWidth - 16, 193, 16, 4 );
				g.drawImage( uiImage, 104 + barWidth - 16, 157, 20 );
				barWidth -= 16;
			}
			if ( barWidth > 0 ) {
				g.setClip( 104, 193, barWidth, 4 );
				g.drawImage( uiImage, 104, 157, 20 );
			}
			g.setClip( 96, 187, 16, 16 );
			g.drawImage( uiImage, 48, 187, 20 );
			g.setClip( 136, 179, 7, 11 );
			// Points show four digits, thousands to units, so 12345 is displayed as 2345.
			g.drawImage( uiImage, 136 - Player2.points / 1000 % 10 * 7 - 32, 147, 20 );
			g.setClip( 144, 179, 7, 11 );
			g.drawImage( uiImage, 144 - Player2.points / 100 % 10 * 7 - 32, 147, 20 );
			g.setClip( 152, 179, 7, 11 );
			g.drawImage( uiImage, 152 - Player2.points / 10 % 10 * 7 - 32, 147, 20 );
			g.setClip( 160, 179, 7, 11 );
			g.drawImage( uiImage, 160 - Player2.points % 10 * 7 - 32, 147, 20 );
		}
	}

	/**
	 * Places the point (targetX + 8, targetY + 16) at screen (88, 102), clamped to the map edges;
	 * a map smaller than the screen on an axis stays at 0. With a 40-tile (640-pixel) map, targetX
	 * 300 gives 88 − 308 = −220, and targetX 600 gives the clamp 176 − 640 = −464.
	 */
	protected static void setCameraCenter( int targetX, int targetY ) {
		if ( SCREEN_WIDTH >= mapWidth << 4 ) {
			cameraX = 0;
		} else if ( targetX + 8 <= 88 ) {
			cameraX = 0;
		} else if ( targetX + 8 >= ( mapWidth << 4 ) - 88 ) {
			cameraX = SCREEN_WIDTH - ( mapWidth << 4 );
		} else {
			cameraX = 88 - targetX - 8;
		}
		if ( SCREEN_HEIGHT >= mapHeight << 4 ) {
			cameraY = 0;
		} else if ( targetY + 16 <= 102 ) {
			cameraY = 0;
		} else if ( targetY + 16 >= ( mapHeight << 4 ) - 102 ) {
			cameraY = SCREEN_HEIGHT - ( mapHeight << 4 );
		} else {
			cameraY = 102 - targetY - 16;
		}
		mapDrawX = cameraX % bufferWidth;
		mapDrawY = cameraY % bufferHeight;
	}

	/**
	 * Decides whether a move from tile (curTileX, curTileY) to (tileX, tileY) with direction code
	 * 4–7 is refused. A move is refused when it leaves the map, lands on the player's tile (unless
	 * checkPlayer), or lands on a tile with a blocking actor. It is also refused when the target's
	 * bit direction or the current tile's bit direction ^ 2 is 0 in tileFlags. A trigger actor in
	 * bits 16–23 makes a tile's flags irrelevant.
	 */
	protected static boolean isBlocked( int curTileX, int curTileY, int tileX, int tileY, int direction, boolean checkPlayer, boolean checkActors ) {
		if ( tileX != mapWidth && tileY != mapHeight && tileX >= 0 && tileY >= 0 ) {
			// The player occupies the tile one row below pixelY >> 4, hence the − 1.
			if ( !checkPlayer && tileX == player.pixelX >> 4 && tileY - 1 == player.pixelY >> 4 ) {
				return true;
			}
			if ( ( tileObjects[ tileX ][ tileY ] & 0xff ) != 0 ) {
				// Bumping into an actor with attribute bit 0x10 queues its script, but only for a
				// player move (checkPlayer without checkActors) while the player is not locked;
				// the move is still refused.
				if ( checkPlayer && !checkActors && !player.locked
						&& ( ( touchedActor = actors[ ( tileObjects[ tileX ][ tileY ] & 0xff ) - 1 ] ).attributes & 0x10 ) != 0 ) {
					queueScript( touchedActor );
				}
				return true;
			}

			// Is the target tile passable in this direction?
			if ( ( tileObjects[ tileX ][ tileY ] & 0xff0000 ) == 0 ) {
				tileTemp = tileIds[ tileX ][ tileY ] & 0xff;
				if ( ( tileFlags[ tileTemp ] & 1 ) == 1 ) {
					passable = 1;
				} else {
					passable = (byte) ( tileFlags[ tileTemp ] >> direction & 1 );
				}
				// A foreground tile without bit 0 can also refuse passage with its own direction
				// bit. A foreground value of 0 gives tileTemp below tileBase and is ignored.
				if ( passable == 1 && ( tileTemp = ( tileIds[ tileX ][ tileY ] >> 8 & 0xff ) - 1 + tileBase ) >= tileBase && ( tileFlags[ tileTemp ] & 1 ) != 1 ) {
					passable = (byte) ( tileFlags[ tileTemp ] >> direction & 1 );
				}
			} else {
				passable = 1;
			}
			if ( passable == 0 ) {
				return true;
			}

			// Can the current tile be left in the opposite direction?
			int opposite = direction ^ 2;
			// direction ^ 2 swaps 6 with 4 and 7 with 5. findPath passes 6, 4, 7 and 5 for right,
			// left, down and up, so a move right needs bit 6 on the target and bit 4 on the
			// current tile.
			if ( ( tileObjects[ curTileX ][ curTileY ] & 0xff0000 ) == 0 ) {
				tileTemp = tileIds[ curTileX ][ curTileY ] & 0xff;
				if ( ( tileFlags[ tileTemp ] & 1 ) == 1 ) {
					passable = 1;
				} else {
					passable = (byte) ( tileFlags[ tileTemp ] >> opposite & 1 );
				}
				if ( passable == 1 && ( tileTemp = ( tileIds[ curTileX ][ curTileY ] >> 8 & 0xff ) - 1 + tileBase ) >= tileBase && ( tileFlags[ tileTemp ] & 1 ) != 1 ) {
					passable = (byte) ( tileFlags[ tileTemp ] >> opposite & 1 );
				}
			} else {
				passable = 1;
			}
			if ( passable == 0 ) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * One play tick. It updates every actor, runs the queued scripts, counts down the player
	 * cooldown, then either continues the player's locked movement or handles direction keys.
	 * Scripts are arrays of byte[] commands with the opcode in byte 0. scriptPos is the index of
	 * the next command, and a waiting command undoes its own increment with scriptPos−− so it is
	 * retried on the next frame.
	 */
	private final void processWorldObjects() {
		if ( ( uiState & 0x40 ) == 0 ) {
			for ( actorLoop = actors.length - 1; actorLoop != -1; actorLoop-- ) {
				currentActor = actors[ actorLoop ];
				if ( currentActor != null ) {
					currentActor.update();
				}
			}
			if ( !scriptQueue.isEmpty() ) {
				// All queued actors are walked in queue order; scriptRunning is reset only here,
				// once per tick.
				scriptEnum = scriptQueue.elements();
				scriptRunning = true;
				while ( scriptEnum.hasMoreElements() ) {
					scriptActor = (Actor) scriptEnum.nextElement();
					// An actor runs commands back to back until one clears scriptRunning or the
					// actor is no longer ready.
					while ( scriptRunning && scriptActor.isReady() ) {
						scriptCommands = scriptActor.getScript();
						// An actor with an empty script is dropped from the queue. Clearing
						// scriptRunning ends the inner loop before scriptActor, now null, is used
						// again.
						if ( scriptCommands.length == 0 ) {
							scriptActor.scriptPos = 0;
							scriptQueue.removeElement( scriptActor );
							scriptRunning = false;
							scriptActor = null;
							continue;
						}
						command = (byte[]) scriptCommands[ scriptActor.scriptPos++ ];
						switch ( command[ 0 ] ) {
							// Opcode −116 uses these bits of command[1]. Value 2 applies to the
							// inclusive range command[2..3] to command[4..5], each id plus 1.
							// Value 1 takes the flag id from a 1-based variable. Otherwise
							// command[2..3] is the flag id. Bit 8 sets, bit 4 toggles, and neither
							// clears. Each change invalidates all actors.
							case -116:
								// Set, toggle or clear flags.
								if ( ( command[ 1 ] & 2 ) != 0 ) {
									int first = ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff;
									int last = ( command[ 4 ] & 0xff ) << 8 | command[ 5 ] & 0xff;
									for ( ; first < last + 1; first++ ) {
										if ( ( command[ 1 ] & 8 ) != 0 ) {
											setFlag( first + 1 );
										} else if ( ( command[ 1 ] & 4 ) != 0 ) {
											toggleFlag( first + 1 );
										} else {
											clearFlag( first + 1 );
										}
									}
									break;
								}
								if ( ( command[ 1 ] & 1 ) != 0 ) {
									if ( ( command[ 1 ] & 8 ) != 0 ) {
										setFlag( variables[ ( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff ) - 1 ] );
										break;
									}
									if ( ( command[ 1 ] & 4 ) != 0 ) {
										toggleFlag( variables[ ( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff ) - 1 ] );
										break;
									}
									clearFlag( variables[ ( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff ) - 1 ] );
									break;
								}
								if ( ( command[ 1 ] & 8 ) != 0 ) {
									setFlag( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff );
									break;
								}
								if ( ( command[ 1 ] & 4 ) != 0 ) {
									toggleFlag( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff );
									break;
								}
								clearFlag( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff );
								break;
							// Opcode −106 chooses the value source with command[4] (command[6] in
							// the range form). 0x80 is a signed constant, 0x20 a random value,
							// 0x10 a variable, and 8 a variable read through another variable
							// holding a 1-based id. 4 is an actor's tile x (low nibble 1) or y
							// (low nibble 2), of the script's own actor (0x80) or of actors[index]
							// (0x40). The operation bits in command[1] go to modifyVariable.
							case -106: {
								// Arithmetic on variables.
								int value = 0;
								if ( ( command[ 1 ] & 2 ) != 0 ) {
									if ( ( command[ 6 ] & 0x80 ) != 0 ) {
										// Signed numbers: bit 7 of the first byte is the sign, and
										// bits 3–6 of that byte plus all of the second byte form
										// the magnitude. Bytes 0x88, 0x05 give −((0x08 << 8) | 5)
										// = −2053.
										int magnitude = ( command[ 7 ] & 0x78 ) << 8 | command[ 8 ] & 0xff;
										value = ( command[ 7 ] & 0x80 ) != 0 ? -magnitude : magnitude;
									} else if ( ( command[ 6 ] & 0x20 ) != 0 ) {
										int first = ( command[ 7 ] & 0x78 ) << 8 | command[ 8 ] & 0xff;
										int second = ( command[ 9 ] & 0x78 ) << 8 | command[ 10 ] & 0xff;
										int upper = ( command[ 7 ] & 0x80 ) != 0 ? -second : second;
										int lower = ( command[ 9 ] & 0x80 ) != 0 ? -first : first;
										value = randomBelow( Math.abs( upper - lower ) + 1 ) - lower;
									} else if ( ( command[ 6 ] & 0x10 ) != 0 ) {
										value = variables[ ( ( command[ 7 ] & 0xff ) << 8 | command[ 8 ] & 0xff ) - 1 ];
									} else if ( ( command[ 6 ] & 8 ) != 0 ) {
										// The indirect read happens only when the stored id is
										// below variables.length; otherwise value stays 0.
										if ( variables[ ( ( command[ 7 ] & 0xff ) << 8 | command[ 8 ] & 0xff ) - 1 ] < variables.length ) {
											value = variables[ variables[ ( ( command[ 7 ] & 0xff ) << 8 | command[ 8 ] & 0xff ) - 1 ] - 1 ];
										}
									} else if ( ( command[ 6 ] & 4 ) != 0 ) {
										if ( ( command[ 7 ] & 0x80 ) != 0 ) {
											switch ( command[ 7 ] & 0xf ) {
												case 1:
													value = scriptActor.pixelX >> 4;
													break;
												case 2:
													value = scriptActor.pixelY >> 4;
													break;
												default:
													break;
											}
										} else if ( ( command[ 7 ] & 0x40 ) != 0 ) {
											int target = ( command[ 8 ] & 0xff ) << 8 | command[ 9 ] & 0xff;
											if ( actors[ target ] != null ) {
												switch ( command[ 7 ] & 0xf ) {
													case 1:
														value = actors[ target ].pixelX >> 4;
														break;
													case 2:
														value = actors[ target ].pixelY >> 4;
														break;
													default:
														break;
												}
											}
										}
									}
									// Range form: the operation is applied to every variable id
									// from from down to, but not including, to.
									int first = ( command[ 2 ] & 0x78 ) << 8 | command[ 3 ] & 0xff;
									int second = ( command[ 4 ] & 0x78 ) << 8 | command[ 5 ] & 0xff;
									int from = ( command[ 2 ] & 0x80 ) != 0 ? -second : second;
									int to = ( command[ 4 ] & 0x80 ) != 0 ? -first : first;
									for ( int id = from; id > to; id-- ) {
										modifyVariable( id, command[ 1 ], value );
									}
									break;
								}
								if ( ( command[ 4 ] & 0x80 ) != 0 ) {
									int magnitude = ( command[ 5 ] & 0x78 ) << 8 | command[ 6 ] & 0xff;
									value = ( command[ 5 ] & 0x80 ) != 0 ? -magnitude : magnitude;
								} else if ( ( command[ 4 ] & 0x20 ) != 0 ) {
									int first = ( command[ 5 ] & 0x78 ) << 8 | command[ 6 ] & 0xff;
									int second = ( command[ 7 ] & 0x78 ) << 8 | command[ 8 ] & 0xff;
									int upper = ( command[ 5 ] & 0x80 ) != 0 ? -second : second;
									int lower = ( command[ 7 ] & 0x80 ) != 0 ? -first : first;
									value = randomBelow( Math.abs( upper - lower ) + 1 ) - lower;
								} else if ( ( command[ 4 ] & 0x10 ) != 0 ) {
									value = variables[ ( ( command[ 5 ] & 0xff ) << 8 | command[ 6 ] & 0xff ) - 1 ];
								} else if ( ( command[ 4 ] & 8 ) != 0 ) {
									if ( variables[ ( ( command[ 5 ] & 0xff ) << 8 | command[ 6 ] & 0xff ) - 1 ] < variables.length ) {
										value = variables[ variables[ ( ( command[ 5 ] & 0xff ) << 8 | command[ 6 ] & 0xff ) - 1 ] - 1 ];
									}
								} else if ( ( command[ 4 ] & 4 ) != 0 ) {
									if ( ( command[ 5 ] & 0x80 ) != 0 ) {
										switch ( command[ 5 ] & 0xf ) {
											case 1:
												value = scriptActor.pixelX >> 4;
												break;
											case 2:
												value = scriptActor.pixelY >> 4;
												break;
											default:
												break;
										}
									} else if ( ( command[ 5 ] & 0x40 ) != 0 ) {
										int target = ( command[ 6 ] & 0xff ) << 8 | command[ 7 ] & 0xff;
										if ( actors[ target ] != null ) {
											switch ( command[ 5 ] & 0xf ) {
												case 1:
													value = actors[ target ].pixelX >> 4;
													break;
												case 2:
													value = actors[ target ].pixelY >> 4;
													break;
												default:
													break;
											}
										}
									}
								}
								// With command[1] & 1, the target id comes from the variable with
								// the 1-based id command[2..3] and is then used as a 1-based id by
								// modifyVariable.
								if ( ( command[ 1 ] & 1 ) != 0 ) {
									modifyVariable( variables[ ( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff ) - 1 ], command[ 1 ], value );
									break;
								}
								modifyVariable( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff, command[ 1 ], value );
								break;
							}
							// Opcode −56 continues with the next command when the condition holds.
							// Otherwise it jumps: scriptPos becomes the index in the command's
							// last byte plus 1, so execution resumes after that command.
							case -56:
								// Conditions: jump to the target command when not met.
								if ( ( command[ 1 ] & 0x40 ) != 0 ) {
									int flag = ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff;
									// Bit 0 of command[4] clear means the flag must be set; bit 0
									// set means it must be clear.
									boolean expectSet = ( command[ 4 ] & 1 ) == 0;
									if ( !( expectSet && ( flags[ flag / 8 ] >> flag % 8 & 1 ) != 0
											|| !expectSet && ( flags[ flag / 8 ] >> flag % 8 & 1 ) == 0 ) ) {
										scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
										scriptActor.scriptPos++;
									}
									break;
								}
								if ( ( command[ 1 ] & 0x20 ) != 0 ) {
									// The comparison code is command[4] without bit 0 (see
									// compareVariable). Bit 0 makes the right side come from a
									// variable instead of the constant in command[5..6].
									if ( ( command[ 4 ] & 1 ) != 0 ) {
										if ( !compareVariable( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff, command[ 4 ] & 0xfe,
												variables[ ( ( command[ 5 ] & 0xff ) << 8 | command[ 6 ] & 0xff ) - 1 ] ) ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
										}
										break;
									}
									if ( !compareVariable( ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff, command[ 4 ] & 0xfe,
											( command[ 5 ] & 0xff ) << 8 | command[ 6 ] & 0xff ) ) {
										scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
										scriptActor.scriptPos++;
									}
									break;
								}
								if ( ( command[ 1 ] & 1 ) != 0 ) {
									// Jumps while the player's cooldown is running, when bit 7 of
									// command[2] asks for that test.
									if ( ( command[ 2 ] & 0x80 ) != 0 && Player2.cooldown > 0 ) {
										scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
										scriptActor.scriptPos++;
									}
									break;
								}
								if ( ( command[ 1 ] & 0x7f ) == 0 ) {
									// 0x80 jumps unless character command[2] is in the party. 0x40
									// jumps when coins ≤ command[4]. 2 jumps unless the player
									// faces the way command[4] names: 0 for facing 8, 1 for 1, 2
									// for 2, 3 for 4.
									if ( ( command[ 3 ] & 0x80 ) != 0 ) {
										boolean inParty = false;
										for ( int i = 0; i < Player2.party.length; i++ ) {
											if ( Player2.party[ i ] == Player2.players[ command[ 2 ] & 0xff ] ) {
												inParty = true;
												break;
											}
										}
										if ( !inParty ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
										}
										break;
									}
									if ( ( command[ 3 ] & 0x40 ) != 0 ) {
										if ( Player2.coins <= ( command[ 4 ] & 0xff ) ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
										}
										break;
									}
									if ( ( command[ 3 ] & 2 ) != 0 ) {
										if ( player.facing == 1 && command[ 4 ] != 1 ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
											break;
										}
										if ( player.facing == 4 && command[ 4 ] != 3 ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
											break;
										}
										if ( player.facing == 8 && command[ 4 ] != 0 ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
											break;
										}
										if ( player.facing == 2 && command[ 4 ] != 2 ) {
											scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
											scriptActor.scriptPos++;
										}
									}
								}
								break;
							case -8:
								// Unconditional jump.
								scriptActor.scriptPos = command[ command.length - 1 ] & 0xff;
								scriptActor.scriptPos++;
								break;
							// Opcode 1 waits until the player is no longer locked. The new
							// position is tile column command[2], with pixelY one row above row
							// command[3] because the player stands on the row below pixelY.
							// command[4] values 1–4 map to facing 8, 4, 2 and 1.
							case 1:
								// Warp the player, possibly to another map.
								if ( player.locked ) {
									scriptRunning = false;
									scriptActor.scriptPos--;
									continue;
								}
								player.pixelX = command[ 2 ] << 4;
								player.pixelY = command[ 3 ] - 1 << 4;
								switch ( command[ 4 ] ) {
									case 1:
										player.setFacing( (byte) 8 );
										break;
									case 2:
										player.setFacing( (byte) 4 );
										break;
									case 3:
										player.setFacing( (byte) 2 );
										break;
									case 4:
										player.setFacing( (byte) 1 );
										break;
									default:
										break;
								}
								// On another map the queue is cleared and the loader is requested
								// through threadStartPending. The player's new position and facing
								// stay set for the loaded map.
								if ( currentLevel != command[ 1 ] ) {
									currentLevel = (short) ( command[ 1 ] & 0xff );
									gameState = STATE_LOADING;
									showTitleBackground = false;
									scriptQueue.removeAllElements();
									showTitleBackground = false;
									scriptActor.scriptPos = 0;
									scriptRunning = false;
									scriptActor = null;
									loadProgress = 0;
									loadMode = loadModeNewGame;
									threadStartPending = true;
									continue;
								}
								// On the same map, the camera is recentred and the whole buffer is
								// redrawn at once.
								setCameraCenter( player.pixelX, player.pixelY );
								renderMap();
								player.updateView();
								scriptRunning = false;
								break;
							// Opcode 2: command[1] & 1 moves actors[command[2..3]], & 2 moves the
							// player, and neither moves the script's own actor. Each waits until
							// its mover is ready or the player is unlocked. Bit 0x20 teleports to
							// tile coordinates, bit 4 moves by a relative offset, and otherwise
							// the mover heads to an absolute tile. Bits 6–7, 0x10 combined with a
							// mode byte, and bit 8 are passed on as move arguments.
							case 2:
								// Move an actor or the player.
								if ( ( command[ 1 ] & 1 ) != 0 ) {
									int target = ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff;
									if ( actors[ target ] != null ) {
										scriptRunning = false;
										if ( !actors[ target ].isReady() ) {
											scriptActor.scriptPos--;
											continue;
										}
										if ( ( command[ 1 ] & 0x20 ) != 0 ) {
											actors[ target ].setPosition( ( command[ 5 ] & 0xff ) << 4, ( command[ 6 ] & 0xff ) << 4 );
											needsRedraw = true;
											break;
										}
										if ( ( command[ 1 ] & 4 ) != 0 ) {
											actors[ target ].moveBy( command[ 5 ], command[ 6 ], ( command[ 1 ] & 0xc0 ) >> 6, scriptActor.speed,
													(byte) ( ( ( command[ 1 ] & 0x10 ) != 0 ? 128 : 0 ) | command[ 4 ] ),
													( command[ 1 ] & 8 ) != 0 );
											break;
										}
										actors[ target ].moveTo( command[ 5 ] & 0xff, command[ 6 ] & 0xff, ( command[ 1 ] & 0xc0 ) >> 6,
												scriptActor.speed, (byte) ( ( ( command[ 1 ] & 0x10 ) != 0 ? 128 : 0 ) | command[ 4 ] ),
												( command[ 1 ] & 8 ) != 0 );
									}
									break;
								}
								if ( ( command[ 1 ] & 2 ) != 0 ) {
									scriptRunning = false;
									if ( player.locked ) {
										scriptActor.scriptPos--;
										continue;
									}
									if ( ( command[ 1 ] & 0x20 ) != 0 ) {
										player.pixelX = ( command[ 3 ] & 0xff ) << 4;
										player.pixelY = ( command[ 4 ] & 0xff ) << 4;
										setCameraCenter( player.pixelX, player.pixelY );
										renderMap();
										needsRedraw = true;
										break;
									}
									if ( ( command[ 1 ] & 4 ) != 0 ) {
										// Relative player moves start from the tile under the
										// player, hence the + 16 on pixelY.
										player.moveTo( ( player.pixelX >> 4 ) + command[ 3 ], ( player.pixelY + 16 >> 4 ) + command[ 4 ], 0,
												scriptActor.speed, (byte) ( ( ( command[ 1 ] & 0x10 ) != 0 ? 128 : 0 ) | command[ 2 ] ) );
										break;
									}
									player.moveTo( command[ 3 ] & 0xff, command[ 4 ] & 0xff, 0, scriptActor.speed,
											(byte) ( ( ( command[ 1 ] & 0x10 ) != 0 ? 128 : 0 ) | command[ 2 ] ) );
									break;
								}
								scriptRunning = false;
								if ( !scriptActor.isReady() ) {
									scriptActor.scriptPos--;
									continue;
								}
								if ( ( command[ 1 ] & 0x20 ) != 0 ) {
									scriptActor.setPosition( ( command[ 3 ] & 0xff ) << 4, ( command[ 4 ] & 0xff ) << 4 );
									needsRedraw = true;
									break;
								}
								if ( ( command[ 1 ] & 4 ) != 0 ) {
									scriptActor.moveBy( command[ 3 ], command[ 4 ], ( command[ 1 ] & 0xc0 ) >> 6, scriptActor.speed,
											(byte) ( ( ( command[ 1 ] & 0x10 ) != 0 ? 128 : 0 ) | command[ 2 ] ),
											( command[ 1 ] & 8 ) != 0 );
									break;
								}
								scriptActor.moveTo( command[ 3 ] & 0xff, command[ 4 ] & 0xff, ( command[ 1 ] & 0xc0 ) >> 6, scriptActor.speed,
										(byte) ( ( ( command[ 1 ] & 0x10 ) != 0 ? 128 : 0 ) | command[ 2 ] ), ( command[ 1 ] & 8 ) != 0 );
								break;
							// Opcode 3 waits while another dialog is open. command[1..2] is dialog
							// number n, read from record n + 1 of VDEMDialog as filled by
							// loadStoryText.
							case 3: {
								// Open a dialog.
								scriptRunning = false;
								if ( ( uiState & 0x80 ) != 0 ) {
									scriptActor.scriptPos--;
									continue;
								}
								int record = ( command[ 1 ] & 0xff ) << 8 | command[ 2 ] & 0xff;
								Actor speaker = scriptActor;
								dialogStart = 0;
								dialogText = readRecord( "VDEMDialog", record );
								dialogPos = 0;
								advanceDialog();
								dialogActor = speaker;
								if ( speaker != null ) {
									// The speaker gets setPaused(false) now; advanceDialog calls
									// setPaused(true) on it when the dialog ends.
									dialogActor.setPaused( false );
								}
								needsRedraw = true;
								uiState |= 0x80;
								needsRedraw = true;
								break;
							}
							case 5:
								Player2.setCutscene( ( command[ 1 ] & 1 ) == 1 );
								break;
							case 8:
								// Opcode 8: with command[1] & 1, bit 2 blocks input during
								// scripts, bit 4 unblocks it, and neither sets stopped on the
								// actor. Without bit 1, bits 1–7 select an actor part.
								if ( ( command[ 1 ] & 1 ) != 0 ) {
									if ( ( command[ 1 ] & 2 ) != 0 ) {
										blockInputDuringScripts = true;
									} else if ( ( command[ 1 ] & 4 ) != 0 ) {
										blockInputDuringScripts = false;
									} else {
										scriptActor.stopped = true;
									}
								} else {
									scriptActor.selectPart( command[ 1 ] >> 1 & 0x7f );
								}
								scriptRunning = false;
								break;
							case 12:
								// Opcodes 12, 13 and 17 can end this frame's script run so their
								// effect is drawn before the next command.
								if ( ( command[ 2 ] & 0x80 ) != 0 ) {
									scriptRunning = false;
									needsRedraw = true;
								}
								break;
							case 13:
								scriptActor.playAnimation( (byte) ( command[ 1 ] >> 1 & 0x7f ), command[ 2 ] & 0xff, ( command[ 1 ] & 1 ) != 0 );
								scriptRunning = false;
								needsRedraw = true;
								break;
							case 17:
								if ( ( command[ 1 ] & 0x80 ) != 0 ) {
									// The opcode 17 amount has 22 bits: (command[1] & 0x3f) << 16
									// | command[2] << 8 | command[3]. Bit 7 adds and a clear bit 7
									// subtracts, so bytes 0x80, 0x01, 0xF4 add 500.
									Player2.addPoints( ( command[ 1 ] & 0x3f ) << 16 | ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff );
								} else {
									Player2.addPoints( -( ( command[ 1 ] & 0x3f ) << 16 | ( command[ 2 ] & 0xff ) << 8 | command[ 3 ] & 0xff ) );
								}
								if ( ( command[ 1 ] & 0x40 ) != 0 ) {
									scriptRunning = false;
									needsRedraw = true;
								}
								break;
							case 20:
								if ( ( command[ 1 ] & 0x80 ) != 0 ) {
									Player2.joinParty( command[ 2 ] & 0xff );
									break;
								}
								Player2.leaveParty( command[ 2 ] & 0xff );
								break;
							// Opcode 21 swaps the controlled character in place: the new player
							// takes the old position and facing and replaces the old one in the
							// object list. facing is set to −1 first, so setFacing always receives
							// a value different from the current one.
							case 21: {
								// Switch the controlled character.
								Player2.joinParty( command[ 1 ] & 0xff );
								int oldX = player.pixelX;
								int oldY = player.pixelY;
								byte oldFacing = player.facing;
								removeObject( player );
								( player = Player2.players[ command[ 1 ] & 0xff ] ).pixelX = oldX;
								player.pixelY = oldY;
								player.facing = -1;
								player.setFacing( oldFacing );
								player.updateSprite();
								player.updateView();
								addObject( player );
								needsRedraw = true;
								scriptRunning = false;
								break;
							}
							case 23:
								// Spawn an effect.
								currentEffect = Effect.templates[ command[ 1 ] & 0xff ];
								// With command[2] bit 0, the effect spawns at an actor given by
								// command[3..4]: 0 is the script's actor, 1 the player, and n ≥ 2
								// actors[n − 2]; elevated actors get no +8 y offset. Otherwise it
								// spawns at the centre of tile (command[3], command[4]), e.g. tile
								// (3, 4) gives (56, 72).
								if ( ( command[ 2 ] & 1 ) != 0 ) {
									if ( ( ( command[ 3 ] & 0xff ) << 8 | command[ 4 ] & 0xff ) == 0 ) {
										effects.addElement( currentEffect.spawn( scriptActor.pixelX + 8, scriptActor.pixelY + ( scriptActor.elevated ? 0 : 8 ) ) );
										break;
									}
									if ( ( ( command[ 3 ] & 0xff ) << 8 | command[ 4 ] & 0xff ) == 1 ) {
										effects.addElement( currentEffect.spawn( player.pixelX + 8, player.pixelY + 24 ) );
										break;
									}
									effects.addElement( currentEffect.spawn( actors[ ( ( command[ 3 ] & 0xff ) << 8 | command[ 4 ] & 0xff ) - 2 ].pixelX + 8,
											actors[ ( ( command[ 3 ] & 0xff ) << 8 | command[ 4 ] & 0xff ) - 2 ].pixelY
											+ ( actors[ ( ( command[ 3 ] & 0xff ) << 8 | command[ 4 ] & 0xff ) - 2 ].elevated ? 0 : 8 ) ) );
									break;
								}
								effects.addElement( currentEffect.spawn( ( ( command[ 3 ] & 0xff ) << 4 ) + 8, ( ( command[ 4 ] & 0xff ) << 4 ) + 8 ) );
								break;
							case 26:
								// Opcode 26 packs the current level with tile y (command[2]) and x
								// (command[1]) in the same layout readPlayerData uses.
								statusBits = ( currentLevel & 0xff ) << 16 | ( command[ 2 ] & 0xff ) << 8 | command[ 1 ] & 0xff;
								break;
							case 27:
								// Opcode 27: bit 7 plays track command[1] & 0x1f and pins it in
								// scriptMusic, bit 6 stops the music, and otherwise the pin is
								// cleared and the level's track plays.
								if ( ( command[ 1 ] & 0x80 ) != 0 ) {
									playMusic( command[ 1 ] & 0x1f, false );
									scriptMusic = command[ 1 ] & 0x1f;
									break;
								}
								if ( ( command[ 1 ] & 0x40 ) != 0 ) {
									scriptMusic = -1;
									stopMusic();
									break;
								}
								scriptMusic = -1;
								playMusicForLevel( currentLevel );
								break;
							case 28:
								scriptActor.setFacing( player.facing );
								break;
							case 29:
								if ( ( command[ 1 ] & 0x80 ) != 0 ) {
									// The item number is (command[1] & 3) << 2 | command[2].
									// Opcodes 29 and 30 pass 100 and 0 respectively as the second
									// argument.
									Player2.giveItem( ( command[ 1 ] & 3 ) << 2 | command[ 2 ] & 0xff, 100 );
									break;
								}
								Player2.takeItem( ( command[ 1 ] & 3 ) << 2 | command[ 2 ] & 0xff, 100 );
								break;
							case 30:
								if ( ( command[ 1 ] & 0x80 ) != 0 ) {
									Player2.giveItem( ( command[ 1 ] & 3 ) << 2 | command[ 2 ] & 0xff, 0 );
									break;
								}
								Player2.takeItem( ( command[ 1 ] & 3 ) << 2 | command[ 2 ] & 0xff, 0 );
								break;
							case 32: {
								// End of the game: compute the score and its code.
								short bonus = variables[ 45 ];
								// Play time is counted at 31 frames a second, so frameCounter
								// 186000 is 100 minutes, and 2500 points then score 2500 + 1000 −
								// 100 = 3400. The result is truncated to a short.
								long minutes = frameCounter / 31L / 60L;
								finalScore = (short) (int) ( Player2.points + ( 1000L - minutes ) );
								// The 40-bit code interleaves the four 4-bit groups of the score
								// and bits of variable id 46 (index 45) with fixed bits, plus one
								// random bit at bit 39.
								long code = (long) randomBelow( 2 ) << 39 | 0x6000000000L | (long) ( finalScore >> 12 & 0xf ) << 31
										| (long) ( bonus >> 8 & 3 ) << 29 | 0x10000000L | ( bonus >> 4 & 0xf ) << 24
										| ( finalScore >> 8 & 0xf ) << 20 | ( bonus >> 2 & 3 ) << 18 | 0x34000L
										| ( finalScore >> 4 & 0xf ) << 10 | ( bonus & 3 ) << 8 | 0x10L | finalScore & 0xf;
								scoreCode = "";
								// Encodes bits 39–0 as eight 5-bit groups from the top. A value v
								// maps to CHARSET[v + 1] (A–Z) for v < 26 and to CHARSET[v + 4]
								// (a–f) otherwise, skipping the three umlauts. A hyphen follows
								// the fourth character.
								for ( loopIndex = 35; loopIndex >= 0; loopIndex -= 5 ) {
									if ( ( code >> loopIndex & 0x1fL ) + 1L > 26L ) {
										scoreCode += CHARSET.charAt( (int) ( ( code >> loopIndex & 0x1fL ) + 4L ) );
									} else {
										scoreCode += CHARSET.charAt( (int) ( ( code >> loopIndex & 0x1fL ) + 1L ) );
									}
									if ( loopIndex == 20 ) {
										scoreCode += "-";
									}
								}
								gameState = STATE_ENDING;
								needsRedraw = true;
								break;
							}
							default:
								break;
						}
						// A script that ran past its last command is finished: its position is
						// reset, it leaves the queue and its actor is invalidated.
						if ( scriptActor.scriptPos > scriptCommands.length - 1 ) {
							scriptActor.scriptPos = 0;
							scriptQueue.removeElement( scriptActor );
							scriptRunning = false;
							scriptActor.invalidate();
							scriptActor = null;
						}
					}
				}
			}
			// A warp may have started loading, so nothing more of the old map runs.
			if ( gameState == STATE_LOADING ) {
				return;
			}
			// The cooldown counts down once per tick and settles at 0; a negative value is left
			// untouched.
			if ( Player2.cooldown >= 0 ) {
				if ( --Player2.cooldown < 0 ) {
					Player2.cooldown = 0;
				}
				needsRedraw = true;
			}
			// While locked, the player finishes its current move and ignores input.
			if ( player.locked ) {
				player.continueMove();
				return;
			}
			// Input moves the player only with no overlay open and, when blockInputDuringScripts
			// is set, with an empty script queue.
			if ( uiState == 0 && ( !blockInputDuringScripts || scriptQueue.isEmpty() ) ) {
				Player2 hero = player;
				// A new step starts only from a grid-aligned position; between tiles, step()
				// carries the move on.
				if ( ( hero.pixelX & 0xf ) == 0 && ( hero.pixelY & 0xf ) == 0 ) {
					// Start a step; remember an actor that triggers when the step ends.
					if ( ( keyState & KEY_LEFT ) != 0 ) {
						// Once the move starts, the trigger byte (bits 16–23) of a tile worked out
						// from the position after the move call is checked. An actor there with
						// attribute bit 2 is remembered, and its script is queued when the step
						// completes.
						if ( hero.moveLeft() && ( tileObjects[ ( hero.pixelX >> 4 ) + 1 ][ ( hero.pixelY >> 4 ) + 1 ] & 0xff0000 ) != 0
								&& ( actors[ ( tileObjects[ ( hero.pixelX >> 4 ) + 1 ][ ( hero.pixelY >> 4 ) + 1 ] >> 16 & 0xff ) - 1 ].attributes & 2 ) != 0 ) {
							pendingActor = ( tileObjects[ ( hero.pixelX >> 4 ) + 1 ][ ( hero.pixelY >> 4 ) + 1 ] >> 16 & 0xff ) - 1;
							return;
						}
					} else if ( ( keyState & KEY_RIGHT ) != 0 ) {
						if ( hero.moveRight() && ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 1 ] & 0xff0000 ) != 0
								&& ( actors[ ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 1 ] >> 16 & 0xff ) - 1 ].attributes & 2 ) != 0 ) {
							pendingActor = ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 1 ] >> 16 & 0xff ) - 1;
							return;
						}
					} else if ( ( keyState & KEY_UP ) != 0 ) {
						if ( hero.moveUp() && ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 2 ] & 0xff0000 ) != 0
								&& ( actors[ ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 2 ] >> 16 & 0xff ) - 1 ].attributes & 2 ) != 0 ) {
							pendingActor = ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 2 ] >> 16 & 0xff ) - 1;
							return;
						}
					} else if ( ( keyState & KEY_DOWN ) != 0 && hero.moveDown() && ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 1 ] & 0xff0000 ) != 0
							&& ( actors[ ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 1 ] >> 16 & 0xff ) - 1 ].attributes & 2 ) != 0 ) {
						pendingActor = ( tileObjects[ hero.pixelX >> 4 ][ ( hero.pixelY >> 4 ) + 1 ] >> 16 & 0xff ) - 1;
						return;
					}
				} else {
					hero.step();
					scratchX = hero.pixelX;
					scratchY = hero.pixelY;
					// Facing 2 or 8 moves vertically and ends when y is aligned again; facing 1 or
					// 4 moves horizontally and ends on an aligned x.
					if ( ( hero.facing & 0xa ) != 0 && ( scratchY & 0xf ) == 0 || ( hero.facing & 5 ) != 0 && ( scratchX & 0xf ) == 0 ) {
						// The step is complete.
						if ( pendingActor > -1 ) {
							queueScript( actors[ pendingActor ] );
							pendingActor = -1;
						}
						scratchX >>= 4;
						scratchY >>= 4;
						// On arrival, a trigger actor with attribute 0x10 under the player's feet
						// runs its script.
						if ( ( tileObjects[ scratchX ][ scratchY + 1 ] & 0xff0000 ) != 0
								&& ( actors[ ( tileObjects[ scratchX ][ scratchY + 1 ] >> 16 & 0xff ) - 1 ].attributes & 0x10 ) != 0 ) {
							queueScript( actors[ ( tileObjects[ scratchX ][ scratchY + 1 ] >> 16 & 0xff ) - 1 ] );
						}
					}
				}
			}
		}
	}

	/**
	 * Game loop, one iteration per frame. It handles FIRE and MENU (and the music question) in the
	 * labelled input block, starts a requested loader, then either draws the popup or runs the
	 * current state's logic and drawing. Finally it sleeps to fill about 32 ms. It ends only when
	 * interrupted during the wait.
	 */
	public final void run() {
		try {
			while ( gameThread == Thread.currentThread() ) {
				frameStart = System.currentTimeMillis();
				frameCounter += 1L;
				input: {
					// The input block runs in the music-setup state, or when FIRE or MENU is held,
					// but never while loading or on the splash. Direction keys are handled by the
					// per-state code further down.
					if ( ( ( gameState & STATE_MUSIC_SETUP ) != 0 || !( ( keyState & 0x70 ) == 0 | keyState == 0 ) )
							&& ( ( gameState & STATE_LOADING ) == 0 && ( gameState & STATE_SPLASH ) == 0 ) ) {
						if ( !effects.isEmpty() ) {
							needsRedraw = true;
						}
						if ( ( gameState & STATE_PLAYING ) != 0 ) {
							if ( uiState == 0 ) {
								if ( !player.locked && scriptActor == null ) {
									if ( ( keyState & KEY_FIRE ) != 0 ) {
										// Examine what is under or in front of the player.
										keyState &= ~KEY_FIRE;
										// FIRE first looks for a trigger actor with attribute 0x20
										// on the tile under the player's feet, then for the
										// blocking actor on the tile in front. Facing 1 is +x, 2
										// the row below the feet, 4 is −x, and 8 the row above the
										// feet. A front tile outside the map leaves the input
										// block.
										if ( ( targetTile = tileObjects[ player.pixelX >> 4 ][ ( player.pixelY >> 4 ) + 1 ] & 0xff0000 ) != 0
												&& ( actors[ ( targetTile >> 16 ) - 1 ].attributes & 0x20 ) != 0 ) {
											queueScript( actors[ ( targetTile >> 16 ) - 1 ] );
										} else {
											switch ( player.facing ) {
												case 1:
													if ( ( player.pixelX >> 4 ) + 1 < mapWidth ) {
														targetTile = tileObjects[ ( player.pixelX >> 4 ) + 1 ][ ( player.pixelY >> 4 ) + 1 ] & 0xff;
														break;
													}
													break input;
												case 2:
													if ( ( player.pixelY >> 4 ) + 2 < mapHeight ) {
														targetTile = tileObjects[ player.pixelX >> 4 ][ ( player.pixelY >> 4 ) + 2 ] & 0xff;
														break;
													}
													break input;
												case 4:
													if ( ( player.pixelX >> 4 ) - 1 >= 0 ) {
														targetTile = tileObjects[ ( player.pixelX >> 4 ) - 1 ][ ( player.pixelY >> 4 ) + 1 ] & 0xff;
														break;
													}
													break input;
												case 8:
													if ( player.pixelY >> 4 >= 0 ) {
														targetTile = tileObjects[ player.pixelX >> 4 ][ player.pixelY >> 4 ] & 0xff;
														break;
													}
													break input;
												default:
													break;
											}
											if ( targetTile != 0 ) {
												queueScript( actors[ targetTile - 1 ] );
											}
										}
									} else if ( ( keyState & KEY_MENU ) != 0 ) {
										// Open the pause menu.
										gameState = STATE_PAUSE_MENU;
										// Starting the repeat delay now means direction keys are
										// ignored for the next 3 frames.
										lastTime = frameCounter;
										menuPage = 1;
										wheelItemCount = 4;
										setMenuCursor( 0 );
										needsRedraw = true;
										keyState &= ~KEY_MENU;
									}
								}
							} else if ( ( uiState & 0x80 ) != 0 ) {
								if ( ( keyState & KEY_FIRE ) != 0 ) {
									keyState &= ~KEY_FIRE;
									// Keeps bit 0x80 while advanceDialog has another page, and
									// clears it once the dialog is over.
									uiState = advanceDialog() ? (byte) ( 0x80 | uiState & 0x7f ) : (byte) ( uiState & 0x7f );
									needsRedraw = true;
								}
							} else if ( ( uiState & 0xe ) != 0 && ( keyState & KEY_FIRE ) != 0 ) {
								keyState &= ~KEY_FIRE;
								// Clears bits 0x0e and keeps all other bits.
								uiState &= 0xf1;
								needsRedraw = true;
							}
						} else if ( ( gameState & STATE_ENDING ) != 0 ) {
							if ( ( keyState & KEY_FIRE ) != 0 ) {
								returnToTitle();
							}
							keyState &= ~KEY_FIRE;
						} else if ( ( gameState & STATE_MUSIC_SETUP ) != 0 ) {
							if ( ( keyState & KEY_FIRE ) != 0 ) {
								// The second option (index 1) switches the music off; the first
								// keeps the loaded volume. Either is saved with the language.
								if ( menuIndex == 1 ) {
									// Music switched off.
									menuIndex = 0;
									setVolume( 0 );
								}
								saveOptions();
								try {
									titleImage = null;
									titleImage = Image.createImage( "/m.png" );
								}
								catch ( IOException e ) {
								}
								lastTime = frameCounter;
								menuIndex = 0;
								gameState = STATE_SPLASH;
								needsRedraw = true;
								keyState &= ~KEY_FIRE;
							} else if ( ( keyState & KEY_RIGHT ) != 0 ) {
								// There are two options, so right and left both toggle between 0
								// and 1.
								menuIndex = (byte) ( menuIndex + 1 & 1 );
								needsRedraw = true;
								keyState &= ~KEY_RIGHT;
							} else if ( ( keyState & KEY_LEFT ) != 0 ) {
								menuIndex = (byte) ( menuIndex + 1 & 1 );
								needsRedraw = true;
								keyState &= ~KEY_LEFT;
							}
						}
					}
				}
				// Loader threads requested during a frame by scripts or menus are started here,
				// once.
				if ( threadStartPending ) {
					new Thread( loader ).start();
					threadStartPending = false;
				}
				if ( popupIndex != -1 ) {
					if ( needsRedraw ) {
						Graphics g = screenGraphics;
						// A popupIndex past the loaded texts closes the popup instead of drawing
						// it.
						if ( popupIndex << 1 >= popupTexts.length ) {
							popupIndex = -1;
						} else if ( popupTexts[ ( popupIndex << 1 ) + 1 ] != null && popupTexts[ ( popupIndex << 1 ) + 1 ].length > 0 ) {
							// Two-line popup: the panel is 12 pixels wider than the longer line
							// and centred. Single-line popups use a 22-pixel-high panel.
							int firstWidth = measureBytes( popupTexts[ popupIndex << 1 ] );
							int secondWidth = measureBytes( popupTexts[ ( popupIndex << 1 ) + 1 ] );
							drawPanel( g, SCREEN_WIDTH - ( firstWidth < secondWidth ? secondWidth : firstWidth ) - 12 >> 1, 84,
									( firstWidth < secondWidth ? secondWidth : firstWidth ) + 12, 36, 1 );
							g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
							drawTextBytes( g, popupTexts[ popupIndex << 1 ], SCREEN_WIDTH - firstWidth >> 1, 88 );
							drawTextBytes( g, popupTexts[ ( popupIndex << 1 ) + 1 ], SCREEN_WIDTH - secondWidth >> 1, 102 );
						} else {
							int firstWidth = measureBytes( popupTexts[ popupIndex << 1 ] );
							drawPanel( g, SCREEN_WIDTH - firstWidth - 12 >> 1, 91, firstWidth + 12, 22, 1 );
							g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
							drawTextBytes( g, popupTexts[ popupIndex << 1 ], SCREEN_WIDTH - firstWidth >> 1, 95 );
						}
						needsRedraw = false;
						flushGraphics();
					}
				} else {
					switch ( gameState ) {
						case STATE_TITLE_MENU: {
							// Scrolling credits ticker.
							if ( ( frameCounter & 1L ) == 0L && menuPage == 0 ) {
								if ( ( creditScroll += 2 ) >= SCREEN_WIDTH + measureBytes( creditLines[ creditLine ] ) + 12 ) {
									creditScroll = SCREEN_WIDTH;
									creditLine = ++creditLine % creditLines.length;
								}
								needsRedraw = true;
							}
							if ( wheelStep > -1 ) {
								advanceWheel();
								needsRedraw = true;
							} else if ( ( keyState & 0xf ) != 0 && frameCounter - lastTime > inputDelay ) {
								if ( ( keyState & KEY_RIGHT ) != 0 ) {
									lastTime = frameCounter;
									if ( menuPage == 0 ) {
										rotateWheelRight();
										needsRedraw = true;
									} else if ( menuPage == 1 ) {
										setVolume( volume + 5 );
										needsRedraw = true;
									} else if ( menuPage == 5 ) {
										// The five languages wrap around: right is ++ then % 5,
										// and left is += 4 then % 5, which equals −1 mod 5.
										menuIndex = (byte) ( ++menuIndex % 5 );
										needsRedraw = true;
									} else if ( menuPage == 7 ) {
										menuIndex = 1;
										needsRedraw = true;
									}
								} else if ( ( keyState & KEY_LEFT ) != 0 ) {
									lastTime = frameCounter;
									if ( menuPage == 0 ) {
										rotateWheelLeft();
										needsRedraw = true;
									} else if ( menuPage == 1 ) {
										setVolume( volume - 5 );
										needsRedraw = true;
									} else if ( menuPage == 5 ) {
										menuIndex = (byte) ( ( menuIndex += 4 ) % 5 );
										needsRedraw = true;
									} else if ( menuPage == 7 ) {
										menuIndex = 0;
										needsRedraw = true;
									}
								}
							} else if ( ( keyState & KEY_FIRE ) != 0 ) {
								if ( menuPage == 0 ) {
									switch ( menuIndex ) {
										case 0:
											// A new game starts at once when no save exists.
											// Otherwise page 7 asks first, with the cursor on the
											// cancel choice.
											if ( !hasSavedGame() ) {
												menuIndex = 0;
												System.gc();
												beginNewGame();
											} else {
												// Ask before overwriting the saved game.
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
											VD.quitApp();
											needsRedraw = false;
											break;
										case 4:
											// Item 4 loads the save through the message screen, or
											// shows popup 1 when no save exists.
											if ( hasSavedGame() ) {
												enterMessageScreen( 2 );
												menuPage = 0;
												menuIndex = 0;
											} else {
												popupIndex = 1;
											}
											needsRedraw = true;
											break;
										case 5:
											menuPage = 5;
											menuIndex = languageIndex;
											needsRedraw = true;
											break;
										default:
											break;
									}
								} else if ( menuPage == 5 ) {
									// Choosing a language saves it and reloads the menu text and
									// the dialog record store in that language.
									languageIndex = menuIndex;
									saveOptions();
									loadMenuText();
									loadStoryText();
									menuIndex = 5;
									menuPage = 0;
									needsRedraw = true;
								} else if ( menuPage == 6 ) {
									menuPage = 0;
									menuIndex = 1;
									needsRedraw = true;
								} else if ( menuPage == 1 ) {
									menuPage = 0;
									menuIndex = 2;
									saveOptions();
									needsRedraw = true;
								} else if ( menuPage == 7 ) {
									if ( menuIndex == 0 ) {
										menuIndex = 0;
										System.gc();
										beginNewGame();
									} else {
										menuPage = 0;
										menuIndex = 0;
									}
									needsRedraw = true;
								}
								keyState &= ~KEY_FIRE;
							} else if ( ( keyState & KEY_MENU ) != 0 ) {
								if ( menuPage == 5 ) {
									menuIndex = 5;
									menuPage = 0;
									needsRedraw = true;
								} else if ( menuPage == 6 ) {
									menuIndex = 1;
									menuPage = 0;
									needsRedraw = true;
								} else if ( menuPage == 1 ) {
									menuPage = 0;
									menuIndex = 2;
									saveOptions();
									needsRedraw = true;
								} else if ( menuPage == 7 ) {
									menuPage = 0;
									menuIndex = 0;
									needsRedraw = true;
								}
								keyState &= ~KEY_MENU;
							}
							// needsRedraw stays true while a popup is open, so the popup branch
							// draws over this frame next time.
							if ( needsRedraw && gameState == STATE_TITLE_MENU ) {
								needsRedraw = popupIndex != -1;
								Graphics g = screenGraphics;
								g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
								// mapImage holds the title background pre-drawn by startGameplay.
								g.drawImage( mapImage, 0, 0, 20 );
								if ( menuPage == 0 ) {
									drawCreditsTicker( g );
									drawPanel( g, 24, 181, 128, 24, 1 );
									drawTextBytes( g, mainMenuLabels[ menuIndex ], SCREEN_WIDTH - measureBytes( mainMenuLabels[ menuIndex ] ) >> 1, 185 );
									// During a turn, titleX slides the five arrows by up to 6·8 =
									// 48 pixels, close to the 50-pixel spacing between them. The
									// centre arrow (menuIndex) sits at x 76–100, framed by the
									// 32-pixel panel at x 72.
									titleX = ( wheelStep + 1 ) * 6 * wheelDirection;
									drawPanel( g, 72, menuCenterY + 32, 32, 32, -1 );
									drawMenuArrow( g, ( menuIndex + 4 ) % 6, titleX - 24, menuCenterY + 36 );
									drawMenuArrow( g, ( menuIndex + 5 ) % 6, titleX + 88 - 44 - 18, menuCenterY + 36 );
									drawMenuArrow( g, menuIndex % 6, titleX + 88 - 12, menuCenterY + 36 );
									drawMenuArrow( g, ( menuIndex + 1 ) % 6, titleX + 88 + 44 - 6, menuCenterY + 36 );
									drawMenuArrow( g, ( menuIndex + 2 ) % 6, titleX + 88 + 88, menuCenterY + 36 );
								} else if ( menuPage == 1 ) {
									drawVolumeBar( g, menuCenterY + 48 );
								} else if ( menuPage == 6 ) {
									drawCreditsScreen( g );
								} else if ( menuPage == 5 ) {
									drawLanguageMenu( 165 );
								} else if ( menuPage == 7 ) {
									drawPanel( g, 24, 66, 128, 72, 1 );
									drawTextBytes( g, mainMenuLabels[ 0 ], SCREEN_WIDTH - measureBytes( mainMenuLabels[ 0 ] ) >> 1, 70 );
									drawTextBytes( g, popupTexts[ 0 ], SCREEN_WIDTH - measureBytes( popupTexts[ 0 ] ) >> 1, 86 );
									drawTextBytes( g, popupTexts[ 1 ], SCREEN_WIDTH - measureBytes( popupTexts[ 1 ] ) >> 1, 102 );
									if ( menuIndex == 0 ) {
										drawPanel( g, 64 - measureBytes( submenuLabels[ 4 ] ), 116, 8 + measureBytes( submenuLabels[ 4 ] ), 20, 1 );
									} else if ( menuIndex == 1 ) {
										drawPanel( g, 104, 116, 8 + measureBytes( submenuLabels[ 5 ] ), 20, 1 );
									}
									g.setClip( 24, 66, 128, 72 );
									drawTextBytes( g, submenuLabels[ 4 ], 68 - measureBytes( submenuLabels[ 4 ] ), 118 );
									drawTextBytes( g, submenuLabels[ 5 ], 108, 118 );
								}
								flushGraphics();
							}
							break;
						}
						case STATE_PAUSE_MENU: {
							if ( wheelStep > -1 ) {
								// The 4-item wheel turns only on every other frame, so its 3 steps
								// per item take 6 frames; the 2-item wheel takes 6 steps per item
								// and runs every frame.
								if ( wheelItemCount < 4 || ( frameCounter & 1L ) == 0L ) {
									advanceWheel();
									needsRedraw = true;
								}
							} else if ( menuPage != 6 && ( keyState & 0xf ) != 0 && frameCounter - lastTime > inputDelay ) {
								if ( ( keyState & KEY_RIGHT ) != 0 ) {
									lastTime = frameCounter;
									if ( menuPage == 7 ) {
										setVolume( volume + 5 );
									} else {
										rotateWheelRight();
									}
									needsRedraw = true;
								} else if ( ( keyState & KEY_LEFT ) != 0 ) {
									lastTime = frameCounter;
									if ( menuPage == 7 ) {
										setVolume( volume - 5 );
									} else {
										rotateWheelLeft();
									}
									needsRedraw = true;
								}
							} else if ( ( keyState & KEY_FIRE ) != 0 ) {
								switch ( menuPage ) {
									case 1:
										if ( menuIndex == 0 ) {
											// Reload the last saved game.
											currentLevel = -1;
											// Forcing currentLevel and loadedTileset to −1 makes
											// the next map load read the tileset image again.
											loadedTileset = -1;
											scriptQueue.removeAllElements();
											enterMessageScreen( 2 );
											break;
										}
										if ( menuIndex == 1 ) {
											menuPage = 6;
											break;
										}
										if ( menuIndex == 2 ) {
											menuPage = 2;
											wheelItemCount = 2;
											setMenuCursor( 1 );
											break;
										}
										if ( menuIndex == 3 ) {
											menuPage = 7;
										}
										break;
									case 2:
										// On the quit page, item 0 returns to the title with popup
										// 2 queued, and item 1 resumes play.
										if ( menuIndex == 0 ) {
											popupIndex = 2;
											returnToTitle();
											break;
										}
										gameState = STATE_PLAYING;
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
								keyState &= ~KEY_FIRE;
								needsRedraw = true;
							} else if ( ( keyState & KEY_MENU ) != 0 ) {
								switch ( menuPage ) {
									case 1:
										gameState = STATE_PLAYING;
										break;
									case 2:
										// Falls through to return to page 1 with the cursor on
										// item 2, the item that opened this page.
										menuPage = 1;
										wheelItemCount = 4;
										setMenuCursor( 2 );
										// falls through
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
								keyState &= ~KEY_MENU;
								needsRedraw = true;
							}
							if ( needsRedraw && gameState == STATE_PAUSE_MENU ) {
								// The pause menu is drawn over a freshly rendered play frame.
								renderFrame();
								drawMainMenu( screenGraphics );
								needsRedraw = popupIndex != -1;
								flushGraphics();
							}
							break;
						}
						case STATE_PLAYING:
							// Effects are updated from the end, so removing one does not skip the
							// next.
							if ( !effects.isEmpty() && !effects.isEmpty() ) {
								effectIndex = effects.size() - 1;
								while ( effectIndex != -1 ) {
									if ( !( (Effect) effects.elementAt( effectIndex ) ).update() ) {
										effects.removeElementAt( effectIndex );
									}
									effectIndex--;
								}
								needsRedraw = true;
							}
							// World logic runs only when no overlay bit other than 0x40 is set.
							// With a dialog open, actors only get tick() and scripts do not run.
							if ( ( uiState & 0xbf ) == 0 ) {
								processWorldObjects();
								if ( gameState == STATE_PLAYING && ( needsRedraw || !effects.isEmpty() ) ) {
									renderFrame();
									flushGraphics();
									needsRedraw = false;
								}
							} else if ( ( uiState & 0x80 ) != 0 ) {
								for ( actorLoop = actors.length - 1; actorLoop != -1; actorLoop-- ) {
									if ( actors[ actorLoop ] != null ) {
										actors[ actorLoop ].tick();
									}
								}
								if ( needsRedraw ) {
									renderFrame();
									needsRedraw = false;
									flushGraphics();
								}
							}
							// Game over reloads the saved game through the message screen and
							// raises exitRequested, which consumeExitRequest clears.
							if ( Player2.gameOver ) {
								exitRequested = true;
								currentLevel = -1;
								loadedTileset = -1;
								scriptQueue.removeAllElements();
								enterMessageScreen( 2 );
							}
							break;
						case STATE_LOADING:
							// The loading indicator toggles every 4 frames. 0x640000 sets the
							// bar's maximum to 100, so loadProgress reads as a percentage.
							if ( ( frameCounter & 3L ) == 0L ) {
								blinkPhase = (byte) ( ++blinkPhase & 1 );
								needsRedraw = true;
							}
							if ( needsRedraw ) {
								needsRedraw = false;
								Graphics g = screenGraphics;
								g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
								if ( showTitleBackground ) {
									drawTitleBackground( g, 88, 102 );
								}
								scratchY = 97;
								drawHudBar( g, 10, scratchY, true, 0x640000 | loadProgress & 0xffff, false, false, false, 0, 156 );
								g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
								// Two 16 × 14 frames side by side at (160, 90) in uiImage
								// alternate with blinkPhase.
								g.drawRegion( uiImage, 160 + ( blinkPhase << 4 ), 90, 16, 14, 0, 10, scratchY, 20 );
								flushGraphics();
							}
							break;
						case STATE_ENDING:
							// The ending keeps adding effects (one per frame while fewer than 8
							// exist) and updating actors behind the score panel.
							spawnEffects();
							for ( actorLoop = actors.length - 1; actorLoop != -1; actorLoop-- ) {
								currentActor = actors[ actorLoop ];
								if ( currentActor != null ) {
									currentActor.update();
								}
							}
							if ( !effects.isEmpty() ) {
								effectIndex = effects.size() - 1;
								while ( effectIndex != -1 ) {
									if ( !( (Effect) effects.elementAt( effectIndex ) ).update() ) {
										effects.removeElementAt( effectIndex );
									}
									needsRedraw = true;
									effectIndex--;
								}
							}
							if ( needsRedraw ) {
								needsRedraw = false;
								renderFrame();
								Graphics g = screenGraphics;
								drawPanel( g, 24, 66, 128, 72, 1 );
								drawTextBytes( g, endingTexts[ 0 ], SCREEN_WIDTH - measureBytes( endingTexts[ 0 ] ) >> 1, 70 );
								// Score label in the five languages, in the same order as the
								// language menu.
								if ( languageIndex == 0 ) {
									drawText( g, "Punkte:" + finalScore, SCREEN_WIDTH - measureString( "Punkte:" + finalScore ) >> 1, 86, 20 );
								} else if ( languageIndex == 1 ) {
									drawText( g, "Score:" + finalScore, SCREEN_WIDTH - measureString( "Score:" + finalScore ) >> 1, 86, 20 );
								} else if ( languageIndex == 2 ) {
									drawText( g, "Punteggio:" + finalScore, SCREEN_WIDTH - measureString( "Punteggio:" + finalScore ) >> 1, 86, 20 );
								} else if ( languageIndex == 3 ) {
									drawText( g, "Puntuaci\u00f3n:" + finalScore, SCREEN_WIDTH - measureString( "Puntuaci\u00f3n:" + finalScore ) >> 1, 86, 20 );
								} else if ( languageIndex == 4 ) {
									drawText( g, "Points:" + finalScore, SCREEN_WIDTH - measureString( "Points:" + finalScore ) >> 1, 86, 20 );
								}
								drawTextBytes( g, endingTexts[ 1 ], SCREEN_WIDTH - measureBytes( endingTexts[ 1 ] ) >> 1, 102 );
								drawText( g, scoreCode, SCREEN_WIDTH - measureString( scoreCode ) >> 1, 118, 20 );
								flushGraphics();
							}
							break;
						case STATE_LANGUAGE:
							// Language screen: left and right cycle through five languages with
							// key repeat. FIRE takes the choice and moves on to the music question
							// with the off option (index 1) preselected.
							if ( ( keyState & 0xf ) != 0 && frameCounter - lastTime > inputDelay ) {
								if ( ( keyState & KEY_RIGHT ) != 0 ) {
									lastTime = frameCounter;
									menuIndex = (byte) ( ++menuIndex % 5 );
									needsRedraw = true;
								} else if ( ( keyState & KEY_LEFT ) != 0 ) {
									lastTime = frameCounter;
									menuIndex = (byte) ( ( menuIndex += 4 ) % 5 );
									needsRedraw = true;
								}
							} else if ( ( keyState & KEY_FIRE ) != 0 && frameCounter - lastTime > inputDelay ) {
								keyState &= ~KEY_FIRE;
								lastTime = frameCounter;
								languageIndex = menuIndex;
								menuIndex = 1;
								gameState = STATE_MUSIC_SETUP;
								needsRedraw = true;
							}
							if ( needsRedraw ) {
								needsRedraw = false;
								drawOptionsMenu();
								flushGraphics();
							}
							break;
						case STATE_MUSIC_SETUP:
							if ( needsRedraw ) {
								needsRedraw = false;
								drawOptionsMenu();
								flushGraphics();
							}
							break;
						case STATE_SPLASH:
							// Each splash image stays until FIRE or 62 frames (about 2 seconds at
							// 32 ms per frame). After the second one, the title starts loading
							// with /t.png as its background.
							if ( ( keyState & KEY_FIRE ) != 0 || frameCounter - lastTime > 62L ) {
								keyState &= ~KEY_FIRE;
								if ( menuIndex == 0 ) {
									try {
										titleImage = null;
										titleImage = Image.createImage( "/h.png" );
									}
									catch ( IOException e ) {
									}
									menuIndex = 1;
									lastTime = frameCounter;
									needsRedraw = true;
								} else {
									try {
										titleImage = null;
										titleImage = Image.createImage( "/t.png" );
									}
									catch ( IOException e ) {
									}
									menuIndex = 0;
									loadProgress = 0;
									showTitleBackground = true;
									gameState = STATE_LOADING;
									loadMode = loadModeTitle;
									new Thread( loader ).start();
								}
							}
							if ( needsRedraw ) {
								needsRedraw = false;
								screenGraphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
								if ( menuIndex == 0 ) {
									// The first splash is on white and the second on black. Images
									// are centred with anchor 3 (HCENTER | VCENTER).
									screenGraphics.setColor( 16777215 );
								} else {
									screenGraphics.setColor( 0 );
								}
								screenGraphics.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
								screenGraphics.drawImage( titleImage, 88, 102, 3 );
								flushGraphics();
							}
							break;
						default:
							break;
					}
				}

				// Wait to keep a stable frame rate.
				frameTime = System.currentTimeMillis() - frameStart;
				// Sleeps for the rest of a 32 ms frame, about 31 frames a second; a slow frame
				// only yields.
				if ( frameTime < 32L ) {
					synchronized ( this ) {
						wait( 32L - frameTime );
						continue;
					}
				}
				Thread.yield();
			}
		}
		catch ( InterruptedException e ) {
			return;
		}
	}

	/**
	 * Adds an actor only once; actors whose getScript() is null are never queued.
	 */
	protected static void queueScript( Actor actor ) {
		if ( scriptQueue.indexOf( actor ) <= -1 && actor.getScript() != null ) {
			scriptQueue.addElement( actor );
		}
	}

	/**
	 * id is 1-based. Operation bits in order of precedence: 0x40 assign, 0x20 divide, 0x10
	 * multiply, 8 subtract, 4 add, none remainder; results wrap to 16 bits. Dividing or taking a
	 * remainder by 0 throws ArithmeticException. Every change invalidates all actors.
	 */
	private static void modifyVariable( int id, int operation, int value ) {
		id--;
		if ( ( operation & 0x40 ) != 0 ) {
			variables[ id ] = (short) value;
		} else if ( ( operation & 0x20 ) != 0 ) {
			variables[ id ] /= (short) value;
		} else if ( ( operation & 0x10 ) != 0 ) {
			variables[ id ] *= (short) value;
		} else if ( ( operation & 8 ) != 0 ) {
			variables[ id ] -= (short) value;
		} else if ( ( operation & 4 ) != 0 ) {
			variables[ id ] += (short) value;
		} else {
			variables[ id ] %= (short) value;
		}
		refreshActors();
	}

	/**
	 * Folds negative ints to their magnitude and returns the remainder by limit, which must be
	 * positive.
	 */
	protected static final int randomBelow( int limit ) {
		int value;
		if ( ( value = random.nextInt() ) < 0 ) {
			return -value % limit;
		}
		return value % limit;
	}

	/**
	 * Adds at most one effect per call, and none once 8 are live. Positions are random points of
	 * the visible screen, given in map pixels.
	 */
	private static final void spawnEffects() {
		int count;
		for ( int i = count = effects != null ? effects.size() : 0; i < 8 && i < count + 1; i++ ) {
			currentEffect = Effect.templates[ 10 ];
			effects.addElement( currentEffect.spawn( -cameraX + randomBelow( SCREEN_WIDTH ), -cameraY + randomBelow( SCREEN_HEIGHT ) ) );
		}
	}

	/**
	 * Leaves play for the title. It clears the script queue, forgets the level and tileset so the
	 * next map loads fully, and requests a loader thread in title mode through threadStartPending.
	 */
	private static void returnToTitle() {
		gameState = STATE_LOADING;
		scriptQueue.removeAllElements();
		currentLevel = -1;
		loadedTileset = -1;
		loadedTileset = -1;
		tileset = null;
		loadProgress = 0;
		blinkPhase = 0;
		showTitleBackground = false;
		loadMode = loadModeTitle;
		threadStartPending = true;
		needsRedraw = true;
	}

	/**
	 * Flag n is bit n % 8 of flags[n / 8]. Every change invalidates all actors, in setFlag and
	 * clearFlag as well.
	 */
	private static void toggleFlag( int flag ) {
		flags[ flag / 8 ] ^= 1 << flag % 8;
		refreshActors();
	}

	private static void setFlag( int flag ) {
		flags[ flag / 8 ] |= (byte) ( 1 << flag % 8 );
		refreshActors();
	}

	private static void clearFlag( int flag ) {
		flags[ flag / 8 ] &= ~( 1 << flag % 8 );
		refreshActors();
	}

	/**
	 * Calls invalidate() on every actor after a variable or flag change.
	 */
	private static void refreshActors() {
		for ( int i = actors.length - 1; i != -1; i-- ) {
			if ( actors[ i ] != null ) {
				actors[ i ].invalidate();
			}
		}
	}

	/**
	 * Compares variable id (1-based) with value: 8 is ≤, 16 ≥, 32 <, 64 > and 128 ==; any other
	 * code, including 0, means !=.
	 */
	private static boolean compareVariable( int id, int comparator, int value ) {
		id--;
		switch ( comparator ) {
			case 8:
				return variables[ id ] <= value;
			case 16:
				return variables[ id ] >= value;
			case 32:
				return variables[ id ] < value;
			case 64:
				return variables[ id ] > value;
			case 128:
				return variables[ id ] == value;
			default:
				return variables[ id ] != value;
		}
	}

	/**
	 * Creates a looping MIDI player for "<index>.mid", a name resolved relative to the package of
	 * VD.instance's class. It applies mute and volume before starting, then sleeps 250 ms. Any
	 * failure leaves currentMusic at −1, so resumeMusic will not retry that track.
	 */
	private static void startMusic( int index ) {
		currentMusic = index;
		try {
			InputStream stream = VD.instance.getClass().getResourceAsStream( index + ".mid" );
			musicPlayer = Manager.createPlayer( stream, "audio/midi" );
			musicPlayer.realize();
			( (VolumeControl) musicPlayer.getControl( "VolumeControl" ) ).setMute( musicMuted );
			( (VolumeControl) musicPlayer.getControl( "VolumeControl" ) ).setLevel( volume );
			musicPlayer.setLoopCount( -1 );
			musicPlayer.start();
			try {
				Thread.sleep( 250L );
			}
			catch ( Exception e ) {
			}
		}
		catch ( Exception e ) {
			currentMusic = -1;
		}
		finally {
			System.gc();
		}
	}

	/**
	 * Restarts currentMusic from the beginning unless muted. The index is copied first because
	 * stopMusic resets currentMusic.
	 */
	protected static void resumeMusic() {
		if ( !musicMuted && currentMusic >= 0 ) {
			int last = currentMusic;
			if ( musicPlayer != null ) {
				stopMusic();
			}
			startMusic( last );
		}
	}

	/**
	 * Does nothing if the track is already playing. remember also stores the track in levelMusic.
	 * When muted, only currentMusic is recorded, so raising the volume later starts it through
	 * setVolume and resumeMusic.
	 */
	protected static void playMusic( int index, boolean remember ) {
		if ( currentMusic == index && musicPlayer != null ) {
			return;
		}
		if ( remember ) {
			levelMusic = index;
		}
		if ( musicMuted ) {
			currentMusic = index;
			return;
		}
		if ( musicPlayer != null ) {
			stopMusic();
		}
		startMusic( index );
	}

	/**
	 * Stops and closes the player and waits 250 ms; the reference is dropped even if stop() fails.
	 */
	protected static void stopMusic() {
		currentMusic = -1;
		if ( musicPlayer != null ) {
			try {
				musicPlayer.stop();
				musicPlayer.close();
				try {
					Thread.sleep( 250L );
				}
				catch ( Exception e ) {
				}
			}
			catch ( MediaException e ) {
			}
			finally {
				musicPlayer = null;
				System.gc();
			}
		}
	}

	/**
	 * Clamps the volume to 0–120 and mutes at 0. With a live player only its controls change;
	 * without one, a non-zero volume starts currentMusic through resumeMusic.
	 */
	private static void setVolume( int value ) {
		volume = value;
		if ( value < 0 ) {
			volume = 0;
		}
		if ( volume > 120 ) {
			volume = 120;
		}
		musicMuted = volume <= 0;
		if ( musicPlayer != null ) {
			( (VolumeControl) musicPlayer.getControl( "VolumeControl" ) ).setMute( musicMuted );
			( (VolumeControl) musicPlayer.getControl( "VolumeControl" ) ).setLevel( volume );
			return;
		}
		if ( !musicMuted ) {
			resumeMusic();
		}
	}

	/**
	 * Levels 0–14 and 49 use track 0, levels 15–25 and 48 track 1, levels 26–36 and 50 track 2,
	 * and levels 37–47 track 3. Other levels keep the current music, and so does any track pinned
	 * by a script.
	 */
	protected static void playMusicForLevel( int level ) {
		if ( scriptMusic >= 0 ) {
			return;
		}
		if ( level >= 0 && level <= 14 || level == 49 ) {
			playMusic( 0, true );
		}
		if ( level >= 15 && level <= 25 || level == 48 ) {
			playMusic( 1, true );
		}
		if ( level >= 26 && level <= 36 || level == 50 ) {
			playMusic( 2, true );
		}
		if ( level >= 37 && level <= 47 ) {
			playMusic( 3, true );
		}
	}

	/**
	 * Reads the whole resource into fileData, using available() as its size. An IOException is
	 * ignored.
	 */
	private static void readResource( String name ) {
		resourceStream = new DataInputStream( VD.instance.getClass().getResourceAsStream( name ) );
		try {
			fileData = new byte[ resourceStream.available() ];
			resourceStream.readFully( fileData );
			resourceStream.close();
		}
		catch ( IOException e ) {
		}
		finally {
			resourceStream = null;
			System.gc();
		}
	}

	/**
	 * Parses /st<languageIndex>.dat as a run of strings, each a length byte followed by that many
	 * glyph bytes. The order is 6 main-menu labels, submenu labels 4, 5 and 2, 6 popup texts, 29
	 * credit lines, 9 help texts and 2 ending texts, 55 in all. Submenu labels 0, 1 and 3 reuse
	 * main labels 4, 1 and 2.
	 */
	private static final void loadMenuText() {
		byte[] data = null;
		int offset = 0;
		resourceStream = new DataInputStream( VD.instance.getClass().getResourceAsStream( "/st" + languageIndex + ".dat" ) );
		try {
			data = new byte[ resourceStream.available() ];
			resourceStream.readFully( data );
			resourceStream.close();
		}
		catch ( IOException e ) {
		}
		finally {
			resourceStream = null;
		}
		for ( int i = 0; i < 6; i++ ) {
			mainMenuLabels[ i ] = new byte[ data[ offset++ ] & 0xff ];
			System.arraycopy( data, offset, mainMenuLabels[ i ], 0, mainMenuLabels[ i ].length );
			offset += mainMenuLabels[ i ].length;
		}
		submenuLabels[ 0 ] = mainMenuLabels[ 4 ];
		submenuLabels[ 1 ] = mainMenuLabels[ 1 ];
		submenuLabels[ 3 ] = mainMenuLabels[ 2 ];
		submenuLabels[ 4 ] = new byte[ data[ offset++ ] & 0xff ];
		System.arraycopy( data, offset, submenuLabels[ 4 ], 0, submenuLabels[ 4 ].length );
		offset += submenuLabels[ 4 ].length;
		submenuLabels[ 5 ] = new byte[ data[ offset++ ] & 0xff ];
		System.arraycopy( data, offset, submenuLabels[ 5 ], 0, submenuLabels[ 5 ].length );
		offset += submenuLabels[ 5 ].length;
		submenuLabels[ 2 ] = new byte[ data[ offset++ ] & 0xff ];
		System.arraycopy( data, offset, submenuLabels[ 2 ], 0, submenuLabels[ 2 ].length );
		offset += submenuLabels[ 2 ].length;
		for ( int i = 0; i < 6; i++ ) {
			popupTexts[ i ] = new byte[ data[ offset++ ] & 0xff ];
			System.arraycopy( data, offset, popupTexts[ i ], 0, popupTexts[ i ].length );
			offset += popupTexts[ i ].length;
		}
		for ( int i = 0; i < 29; i++ ) {
			creditLines[ i ] = new byte[ data[ offset++ ] & 0xff ];
			System.arraycopy( data, offset, creditLines[ i ], 0, creditLines[ i ].length );
			offset += creditLines[ i ].length;
		}
		for ( int i = 0; i < 9; i++ ) {
			helpTexts[ i ] = new byte[ data[ offset++ ] & 0xff ];
			System.arraycopy( data, offset, helpTexts[ i ], 0, helpTexts[ i ].length );
			offset += helpTexts[ i ].length;
		}
		for ( int i = 0; i < 2; i++ ) {
			endingTexts[ i ] = new byte[ data[ offset++ ] & 0xff ];
			System.arraycopy( data, offset, endingTexts[ i ], 0, endingTexts[ i ].length );
			offset += endingTexts[ i ].length;
		}
	}

	/**
	 * Deletes the named record store if it is listed; a missing store and failures are ignored.
	 */
	private static final synchronized void deleteRecord( String recordName ) {
		String[] names = RecordStore.listRecordStores();
		for ( int i = 0; names != null && i < names.length; i++ ) {
			if ( names[ i ].equals( recordName ) ) {
				try {
					RecordStore.deleteRecordStore( recordName );
					return;
				}
				catch ( RecordStoreException e ) {
					return;
				}
			}
		}
	}

	// Copies the dialog texts of the current language into a record store, one record per dialog.
	private static final void loadStoryText() {
		byte[] data = null;
		int offset = 0;
		resourceStream = new DataInputStream( VD.instance.getClass().getResourceAsStream( "/story" + languageIndex + ".dat" ) );
		try {
			data = new byte[ resourceStream.available() ];
			resourceStream.readFully( data );
			resourceStream.close();
		}
		catch ( IOException e ) {
		}
		finally {
			resourceStream = null;
		}
		// Format: a big-endian 16-bit count, then for each dialog a 2-byte length and a 3-byte
		// offset into this same data. The store is deleted first so the new records get ids 1, 2,
		// … in file order, which readRecord(name, n) reaches as n + 1.
		offset++;
		int count = ( data[ 0 ] & 0xff ) << 8;
		offset++;
		count |= data[ 1 ] & 0xff;
		deleteRecord( "VDEMDialog" );
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore( "VDEMDialog", true );
			for ( int i = 0; i < count; i++ ) {
				int length = ( data[ offset++ ] & 0xff ) << 8 | data[ offset++ ] & 0xff;
				store.addRecord( data, ( data[ offset++ ] & 0xff ) << 16 | ( data[ offset++ ] & 0xff ) << 8 | data[ offset++ ] & 0xff, length );
			}
		}
		catch ( Exception e ) {
		}
		finally {
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}
			}
			catch ( RecordStoreException e ) {
			}
		}
	}

	/**
	 * Reads /game.dat and rebuilds the global game data: variables and flags sized from the
	 * header, optionally the actor and effect images, the start level, the player characters, and
	 * the effect and animation tables. These sections follow one another, so each reader returns
	 * the offset where the next begins. The loadProgress steps only feed the loading bar.
	 */
	protected static void loadGameAssets( boolean loadImages ) {
		Effect.animationTypes = null;
		Effect.templates = null;
		Player2.players = null;
		Player2.party = null;
		System.gc();
		needsRedraw = true;
		needsRedraw = true;
		loadProgress = 5;
		needsRedraw = true;
		readResource( "/game.dat" );
		loadProgress = 8;
		needsRedraw = true;
		variables = null;
		flags = null;
		// Header: byte 0 is the start level, bytes 1–2 the start tile, bytes 3–4 the variable
		// count and bytes 5–6 the flag count; 100 flags need 100 / 8 + 1 = 13 bytes.
		variables = new short[ ( fileData[ 3 ] & 0xff ) << 8 | fileData[ 4 ] & 0xff ];
		flags = new byte[ ( ( fileData[ 5 ] & 0xff ) << 8 | fileData[ 6 ] & 0xff ) / 8 + 1 ];
		if ( loadImages ) {
			loadProgress = 10;
			needsRedraw = true;
			Image[] images = new Image[ 3 ];
			for ( int i = images.length - 1; i != -1; i-- ) {
				try {
					images[ i ] = null;
					System.gc();
					images[ i ] = Image.createImage( "/es" + i + ".png" );
				}
				catch ( IOException e ) {
					images[ i ] = null;
				}
				finally {
					System.gc();
				}
			}
			Actor.loadImages( images );
			System.gc();
			loadProgress = 40;
			needsRedraw = true;
		}
		needsRedraw = true;
		if ( loadImages ) {
			Effect.image = null;
			try {
				Effect.image = Image.createImage( "/b0.png" );
			}
			catch ( IOException e ) {
			}
			finally {
				System.gc();
			}
		}
		loadProgress = 55;
		needsRedraw = true;
		loadProgress = 85;
		needsRedraw = true;
		currentLevel = (short) fileData[ 0 ];
		// Puts the start level in bits 16–23 of statusBits and keeps the other bits.
		statusBits = statusBits & 0xffff | ( fileData[ 0 ] & 0xff ) << 16;
		loadProgress = 87;
		needsRedraw = true;
		loadProgress = 90;
		needsRedraw = true;
		loadProgress = 92;
		needsRedraw = true;
		loadProgress = 94;
		needsRedraw = true;
		int offset = readPlayerData( 11 );
		loadProgress = 96;
		needsRedraw = true;
		loadProgress = 98;
		needsRedraw = true;
		offset = readEffectTemplates( offset );
		loadProgress = 100;
		needsRedraw = true;
		readAnimationTypes( offset );
		System.gc();
	}

	/**
	 * Each template is a kind byte and a frame count, then per frame a part count and 3 bytes per
	 * part.
	 */
	private static int readEffectTemplates( int offset ) {
		Effect.templates = new Effect[ fileData[ offset++ ] & 0xff ];
		for ( int i = 0; i < Effect.templates.length; i++ ) {
			Effect effect = new Effect();
			Effect.templates[ i ] = effect;
			effect.kind = fileData[ offset++ ];
			effect.frames = new int[ fileData[ offset++ ] & 0xff ][ 0 ];
			for ( int frame = 0; frame < effect.frames.length; frame++ ) {
				effect.frames[ frame ] = new int[ fileData[ offset++ ] & 0xff ];
				for ( int part = 0; part < effect.frames[ frame ].length; part++ ) {
					// Three bytes packed into one value; bit 7 of the upper bytes is moved to the sign area.
					int low = fileData[ offset++ ] & 0xff;
					byte middle = fileData[ offset++ ];
					// Bit placement: the first byte goes to bits 0–7; the second byte's bits 0–6
					// go to 16–22 and its bit 7 to 25; the third byte's bits 0–6 go to 8–14 and
					// its bit 7 to 24.
					int value = low | ( middle & 0x80 ) << 18 | ( middle & 0x7f ) << 16;
					byte high = fileData[ offset++ ];
					value = value | ( high & 0x80 ) << 17 | ( high & 0x7f ) << 8;
					effect.frames[ frame ][ part ] = value;
				}
			}
		}
		System.gc();
		return offset;
	}

	/**
	 * Each type is a kind byte and a sequence length, then one unsigned byte per sequence entry.
	 * Returns the offset after the table.
	 */
	private static int readAnimationTypes( int offset ) {
		Effect.animationTypes = new Effect[ fileData[ offset++ ] & 0xff ];
		for ( int i = 0; i < Effect.animationTypes.length; i++ ) {
			Effect effect = new Effect();
			Effect.animationTypes[ i ] = effect;
			effect.kind = fileData[ offset++ ];
			effect.sequence = new int[ fileData[ offset++ ] ];
			for ( int u = 0; u < effect.sequence.length; u++ ) {
				effect.sequence[ u ] = fileData[ offset++ ] & 0xff;
			}
		}
		System.gc();
		return offset;
	}

	/**
	 * Fills buffer with big-endian shorts from fileData and returns the offset after them.
	 */
	private static int readShorts( short[] buffer, int offset ) {
		for ( int k = 0; k < buffer.length; k++ ) {
			buffer[ k ] = (short) ( ( fileData[ offset ] & 0xff ) << 8 | fileData[ offset + 1 ] & 0xff );
			offset += 2;
		}
		return offset;
	}

	/**
	 * Builds map index from m.dat: the tileset image and tile attributes, the tile grid, and the
	 * actors with their scripts. It then sets the map globals and adds the player again; the
	 * player's position is not changed here.
	 */
	protected static void loadMap( int index ) {
		loadProgress = 5;
		clearLevelData();
		actors = new Actor[ 255 ];
		loadProgress = 20;
		int mapId = index;
		resourceStream = new DataInputStream( VD.instance.getClass().getResourceAsStream( "m.dat" ) );
		try {
			// Skip map records until the wanted one.
			while ( mapId != resourceStream.readByte() ) {
				// Each record is an id byte, a big-endian 16-bit length and the payload.
				int length = resourceStream.readByte() << 8 | resourceStream.readByte() & 0xff;
				resourceStream.skipBytes( length );
			}
			fileData = new byte[ resourceStream.readByte() << 8 | resourceStream.readByte() & 0xff ];
			resourceStream.readFully( fileData );
			resourceStream.close();
		}
		catch ( IOException e ) {
		}
		finally {
			resourceStream = null;
			System.gc();
		}
		byte[] data = fileData;
		loadProgress = 25;
		fileData = null;
		System.gc();
		// Map header: byte 0 is the tileset number, bytes 1–2 the width and height in units of 8
		// tiles (3 gives 24 tiles), and byte 3 the actor count. Tiles start at byte 4.
		int width = ( data[ 1 ] & 0xff ) << 3;
		int height = ( data[ 2 ] & 0xff ) << 3;
		int actorCount = data[ 3 ] & 0xff;
		// The tileset image is reloaded only when the tileset changes, while its attribute file
		// /<tileset>.rts is read every time.
		if ( ( data[ 0 ] & 0xff ) != loadedTileset ) {
			loadedTileset = (byte) ( data[ 0 ] & 0x7f );
			try {
				tileset = null;
				tileset = Image.createImage( "/" + loadedTileset + "t.png" );
			}
			catch ( IOException e ) {
				tileset = null;
			}
			finally {
				System.gc();
			}
		}

		// Tile attributes.
		readResource( "/" + ( data[ 0 ] & 0xff ) + ".rts" );
		byte[] rts = fileData;
		int base = rts[ 0 ] & 0xff;
		// Attributes are rts[0] background entries (tileBase) plus rts[2] foreground entries,
		// copied from byte 3.
		byte[] attributes = new byte[ base + ( rts[ 2 ] & 0xff ) ];
		System.arraycopy( rts, 3, attributes, 0, attributes.length );
		fileData = null;

		// Tile indices.
		short[][] ids = new short[ width ][ height ];
		tileObjects = new int[ width ][ height ];
		int pos = 4;
		// Tiles are stored row by row, one byte each. Bit 7 of that byte means a second byte
		// follows, holding the foreground value for the high byte.
		for ( short row = 0; row < height; row++ ) {
			for ( short col = 0; col < width; col++ ) {
				ids[ col ][ row ] = (byte) ( data[ pos ] & 0x7f );
				if ( ( data[ pos ] & 0x80 ) != 0 ) {
					pos++;
					ids[ col ][ row ] = (short) ( ids[ col ][ row ] | data[ pos ] << 8 );
				}
				pos++;
			}
		}

		// Actors.
		if ( actorCount > 0 ) {
			// Actor record: slot, tile x, tile y and a header byte. Header bit 7 marks a one-part
			// actor: bit 6 flipped, bits 4–5 direction, the low nibble and the next byte a 12-bit
			// sprite id, then a sprite index where 128 means none. Otherwise bits 0–6 give the
			// part count, and each part is read below.
			loopIndex = 0;
			while ( loopIndex < actorCount ) {
				int slot = data[ pos++ ] & 0xff;
				int x = data[ pos++ ] & 0xff;
				int y = data[ pos++ ] & 0xff;
				byte header;
				if ( ( ( header = data[ pos++ ] ) & 0x80 ) != 0 ) {
					Actor actor;
					( actor = new Actor( 1, x, y, (byte) ( slot + 1 ) ) ).flipped[ 0 ] = ( header & 0x40 ) != 0;
					actor.direction[ 0 ] = (byte) ( header >> 4 & 3 );
					actor.spriteId[ 0 ] = (short) ( ( header & 0xf ) << 8 | data[ pos++ ] & 0xff );
					actor.spriteIndex[ 0 ] = ( data[ pos ] & 0xff ) == 128 ? -1 : data[ pos ] & 0xff;
					pos++;
					actors[ slot ] = actor;
				} else {
					byte partCount = (byte) ( header & 0x7f );
					Actor actor = new Actor( partCount, x, y, (byte) ( slot + 1 ) );
					actors[ slot ] = actor;
					for ( byte part = 0; part < partCount; part++ ) {
						// Part flags: the high nibble says which optional fields follow (0x80 and
						// 0x40 two-byte params, 0x20 three bytes, 0x10 one byte); bit 3 is flipped
						// and bits 1–2 are the direction.
						byte partFlags = data[ pos++ ];
						actor.featureBits[ part ] = (byte) ( partFlags & 0xf0 );
						actor.flipped[ part ] = ( partFlags & 8 ) != 0;
						actor.direction[ part ] = (byte) ( partFlags >> 1 & 3 );
						if ( ( actor.featureBits[ part ] & 0x80 ) != 0 ) {
							actor.paramA[ part ] = (short) ( ( data[ pos++ ] & 0xff ) << 8 | data[ pos++ ] & 0xff );
						}
						if ( ( actor.featureBits[ part ] & 0x40 ) != 0 ) {
							actor.paramB[ part ] = (short) ( ( data[ pos++ ] & 0xff ) << 8 | data[ pos++ ] & 0xff );
						}
						if ( ( actor.featureBits[ part ] & 0x20 ) != 0 ) {
							actor.paramC[ part ] = (short) ( data[ pos++ ] & 0xff );
							actor.subType[ part ] = (byte) ( data[ pos ] >> 5 & 7 );
							actor.subValue[ part ] = (byte) ( ( data[ pos++ ] & 0x1f ) << 8 | data[ pos++ ] & 0xff );
						}
						if ( ( actor.featureBits[ part ] & 0x10 ) != 0 ) {
							actor.paramE[ part ] = (byte) data[ pos++ ];
						}
						actor.spriteIndex[ part ] = ( data[ pos ] & 0xff ) == 128 ? -1 : data[ pos ] & 0xff;
						pos++;
						actor.movement[ part ] = data[ pos++ ];
						// Bits 4–6 are the move speed, and the low nibble with the next byte forms
						// the sprite id. Movement types 1–3 add a byte holding a 2-bit delay and a
						// 6-bit count.
						byte speedFlags = data[ pos++ ];
						actor.moveSpeed[ part ] = (byte) ( speedFlags >> 4 & 7 );
						actor.spriteId[ part ] = (short) ( ( speedFlags & 0xf ) << 8 | data[ pos++ ] & 0xff );
						if ( actor.movement[ part ] > 0 && actor.movement[ part ] < 4 ) {
							actor.stateDelay[ part ] = (byte) ( data[ pos ] >> 6 & 3 );
							actor.stateCount[ part ] = (byte) ( data[ pos ] & 0x3f );
							pos++;
						}
						// Bit 0 says a script list follows: a count byte, then each script as a
						// length byte and its bytes. The other bits form the collision mask. Parts
						// without scripts get an empty list.
						byte scriptFlags = data[ pos++ ];
						actor.collisionMask[ part ] = (byte) ( scriptFlags & 0xfe );
						Object[] scripts;
						if ( ( scriptFlags & 1 ) != 0 ) {
							int scriptCount;
							scripts = new Object[ scriptCount = data[ pos++ ] & 0xff ];
							for ( int i = 0; i < scriptCount; i++ ) {
								byte length = data[ pos ];
								pos++;
								byte[] script = new byte[ length & 0xff ];
								System.arraycopy( data, pos, script, 0, length & 0xff );
								pos += length & 0xff;
								scripts[ i ] = script;
							}
						} else {
							scripts = new Object[ 0 ];
						}
						actor.scripts[ part ] = scripts;
					}
				}
				loopIndex++;
			}
		}
		loadProgress = 75;
		loadProgress = 80;
		loadProgress = 90;
		fileData = null;
		System.gc();
		tileIds = ids;
		tileFlags = attributes;
		System.gc();
		mapWidth = tileIds.length;
		mapHeight = tileIds[ 0 ].length;
		tileBase = base;
		loadProgress = 97;
		renderDepth = ( mapWidth << 4 ) + ( mapHeight << 4 ) * ( mapWidth << 4 );
		for ( int i = actors.length - 1; i != -1; i-- ) {
			if ( actors[ i ] != null ) {
				actors[ i ].invalidate();
			}
		}
		// clearLevelData removed the player, so it is added back once the map is ready.
		player.updateView();
		addObject( player );
		System.gc();
		loadProgress = 100;
	}

	/**
	 * Options record: byte 0 is the language and byte 1 the unsigned volume. Without a record
	 * languageIndex becomes −1, which sends the constructor to the language screen.
	 */
	private static final synchronized void loadOptions() {
		byte[] data;
		if ( ( data = readRecord( "VDEMOPTIONS", 0 ) ) != null ) {
			languageIndex = data[ 0 ];
			musicMuted = ( volume = data[ 1 ] & 0xff ) <= 0;
			return;
		}
		languageIndex = -1;
	}

	/**
	 * Writes the 3-byte options record (the third byte stays 0), replacing the whole store.
	 */
	private static final synchronized void saveOptions() {
		byte[] data = new byte[ 3 ];
		data[ 0 ] = languageIndex;
		data[ 1 ] = (byte) volume;
		writeRecord( "VDEMOPTIONS", data, 0, data.length, true );
	}

	/**
	 * True when store VDEMBLOCK2, the one saveGame writes, has a first record.
	 */
	private static boolean hasSavedGame() {
		if ( readRecord( "VDEMBLOCK2", 0 ) != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Restores what saveGame wrote, field by field in the same order, and re-adds the player
	 * object. The arrays keep their current size when the save holds fewer entries: with 50
	 * current and 40 saved variables, there are still 50, and the first 40 are restored.
	 */
	protected static void loadSavedGame( int slot ) {
		byte[] saveData = readRecord( "VDEMBLOCK" + slot, 0 );
		ByteArrayInputStream bis = new ByteArrayInputStream( saveData );
		DataInputStream dis = new DataInputStream( bis );
		try {
			removeObject( player );
			( player = Player2.players[ dis.readByte() & 0xff ] ).facing = -1;
			player.setFacing( dis.readByte() );
			player.updateSprite();
			frameCounter = dis.readLong();
			short variableCount;
			variables = new short[ ( variableCount = dis.readShort() ) < variables.length ? variables.length : (int) variableCount ];
			for ( int i = 0; i < variableCount; i++ ) {
				variables[ i ] = dis.readShort();
			}
			short flagCount;
			flags = new byte[ ( flagCount = dis.readShort() ) < flags.length ? flags.length : (int) flagCount ];
			for ( int i = 0; i < flagCount; i++ ) {
				flags[ i ] = dis.readByte();
			}
			currentLevel = (short) ( dis.readByte() & 0xff );
			player.pixelX = ( dis.readByte() & 0xff ) << 4;
			player.pixelY = ( dis.readByte() & 0xff ) << 4;
			Player2.points = dis.readInt();
			statusBits = dis.readInt();
			// Eight booleans keep the record layout; they are read and discarded.
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			currentMusic = dis.readInt();
			levelMusic = dis.readInt();
			scriptMusic = dis.readInt();
			Player2.energy = dis.readInt();
			Player2.cheat = dis.readBoolean();
			Player2.coins = dis.readByte();
			player.updateView();
			addObject( player );
		}
		catch ( IOException e ) {
		}
		finally {
			try {
				bis.close();
				dis.close();
			}
			catch ( IOException e ) {
			}
		}
		System.gc();
	}

	/**
	 * Stores bytes as the only record of recordName. An existing store is deleted and recreated,
	 * so the record always has id 1. A length ≤ 0 stores the whole array. Failures are printed and
	 * otherwise ignored.
	 */
	private static void writeRecord( String recordName, byte[] bytes, int start, int length, boolean replace ) {
		RecordStore store = null;
		boolean exists = false;
		String[] names = RecordStore.listRecordStores();
		int i;
		for ( i = 0; names != null && i < names.length; i++ ) {
			if ( names[ i ].equals( recordName ) ) {
				exists = true;
				break;
			}
		}
		if ( exists ) {
			try {
				RecordStore.deleteRecordStore( names[ i ] );
				( store = RecordStore.openRecordStore( recordName, true ) ).addRecord( bytes, 0, length > 0 ? length : bytes.length );
			}
			catch ( RecordStoreException e ) {
				e.printStackTrace();
			}
		} else {
			try {
				( store = RecordStore.openRecordStore( recordName, true ) ).addRecord( bytes, 0, length > 0 ? length : bytes.length );
			}
			catch ( RecordStoreException e ) {
				e.printStackTrace();
			}
		}
		if ( store != null ) {
			try {
				store.closeRecordStore();
			}
			catch ( RecordStoreException e ) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	/**
	 * Returns record recordID + 1 (RMS ids start at 1) of an existing store, or null when the
	 * store is missing or reading fails.
	 */
	private static synchronized byte[] readRecord( String recordName, int recordID ) {
		RecordStore store = null;
		byte[] data = null;
		boolean exists = false;
		String[] names = RecordStore.listRecordStores();
		for ( int i = 0; names != null && i < names.length; i++ ) {
			if ( names[ i ].equals( recordName ) ) {
				exists = true;
				break;
			}
		}
		if ( exists ) {
			try {
				data = ( store = RecordStore.openRecordStore( recordName, false ) ).getRecord( recordID + 1 );
			}
			catch ( RecordStoreException e ) {
				e.printStackTrace();
			}
		}
		if ( store != null ) {
			try {
				store.closeRecordStore();
			}
			catch ( RecordStoreException e ) {
				e.printStackTrace();
			}
		}
		System.gc();
		return data;
	}

	/**
	 * Serialises the play state into VDEMBLOCK2: player character and facing, play time, all
	 * variables and flags, level, player tile, points, statusBits, eight placeholder booleans,
	 * music state, energy, the cheat flag and coins. loadSavedGame must read exactly this order.
	 */
	protected static void saveGame( int slot ) {
		ByteArrayOutputStream saveData = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( saveData );
		try {
			int playerId = 0;
			for ( int i = 0; i < Player2.players.length; i++ ) {
				if ( Player2.players[ i ] == player ) {
					playerId = i;
					break;
				}
			}
			out.writeByte( playerId );
			out.writeByte( player.facing );
			out.writeLong( frameCounter );
			out.writeShort( variables.length );
			for ( loopIndex = 0; loopIndex < variables.length; loopIndex++ ) {
				out.writeShort( variables[ loopIndex ] );
			}
			out.writeShort( flags.length );
			for ( loopIndex = 0; loopIndex < flags.length; loopIndex++ ) {
				out.writeByte( flags[ loopIndex ] );
			}
			out.writeByte( currentLevel );
			// The position is saved in whole tiles, so a save taken mid-step restores at the tile
			// the coordinate rounds down to.
			out.writeByte( player.pixelX >> 4 );
			out.writeByte( player.pixelY >> 4 );
			out.writeInt( Player2.points );
			out.writeInt( statusBits );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeBoolean( false );
			out.writeInt( currentMusic );
			out.writeInt( levelMusic );
			out.writeInt( scriptMusic );
			out.writeInt( Player2.energy );
			out.writeBoolean( Player2.cheat );
			out.writeByte( Player2.coins );
			out.flush();
			out.close();
		}
		catch ( IOException e ) {
		}
		writeRecord( "VDEMBLOCK" + 2, saveData.toByteArray(), 0, -1, true );
		try {
			out.close();
			saveData.close();
			System.gc();
		}
		catch ( Exception e ) {
		}
		// lastScore records the points at the last save.
		lastScore = Player2.points;
	}

	/**
	 * Reads the player characters from game.dat, starting after byte 11, which holds their count.
	 * Character 0 joins the party at the start tile from bytes 1–2. Tables it does not keep are
	 * parsed only to advance the offset, and it returns the offset after the last character.
	 */
	private static int readPlayerData( int offset ) {
		byte[] data = fileData;
		offset++;
		Player2.players = new Player2[ data[ 11 ] & 0xff ];
		Player2.party = new Player2[ 0 ];
		for ( int i = 0; i < Player2.players.length; i++ ) {
			Player2 hero = new Player2( (byte) 1, (byte) i );
			Player2.players[ i ] = hero;
			// The sprite data length is the low 7 bits of its prefix byte.
			hero.spriteData = new byte[ data[ offset ] & 0x7f ];
			offset++;
			System.arraycopy( data, offset, hero.spriteData, 0, hero.spriteData.length );
			int pos = offset + hero.spriteData.length;
			// Fields not used here.
			pos += 15;
			switch ( i ) {
				case 0:
					hero.setCharacter( (byte) 0, true );
					break;
				case 1:
					hero.setCharacter( (byte) 1, true );
					break;
				case 2:
					hero.setCharacter( (byte) 2, true );
					break;
				case 3:
					hero.setCharacter( (byte) 3, true );
					break;
				case 4:
					hero.setCharacter( (byte) 4, true );
					break;
				default:
					break;
			}
			// After four more skipped bytes come ten conditions of two bits each, in the low half
			// of one byte and two whole bytes. The higher bit says the condition is present and
			// the lower gives its initial value, 0 or 1; absent conditions are −1. A byte 0x0C
			// makes condition 0 present with value 1.
			pos += 4;

			// Two bits per condition: present, and its initial value.
			if ( ( data[ pos ] & 8 ) != 0 ) {
				hero.conditions[ 0 ][ 0 ] = ( data[ pos ] & 4 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 0 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 2 ) != 0 ) {
				hero.conditions[ 1 ][ 0 ] = ( data[ pos ] & 1 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 1 ][ 0 ] = -1;
			}
			pos++;
			if ( ( data[ pos ] & 0x80 ) != 0 ) {
				hero.conditions[ 2 ][ 0 ] = ( data[ pos ] & 0x40 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 2 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 0x20 ) != 0 ) {
				hero.conditions[ 3 ][ 0 ] = ( data[ pos ] & 0x10 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 3 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 8 ) != 0 ) {
				hero.conditions[ 4 ][ 0 ] = ( data[ pos ] & 4 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 4 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 2 ) != 0 ) {
				hero.conditions[ 5 ][ 0 ] = ( data[ pos ] & 1 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 5 ][ 0 ] = -1;
			}
			pos++;
			if ( ( data[ pos ] & 0x80 ) != 0 ) {
				hero.conditions[ 6 ][ 0 ] = ( data[ pos ] & 0x40 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 6 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 0x20 ) != 0 ) {
				hero.conditions[ 7 ][ 0 ] = ( data[ pos ] & 0x10 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 7 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 8 ) != 0 ) {
				hero.conditions[ 8 ][ 0 ] = ( data[ pos ] & 4 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 8 ][ 0 ] = -1;
			}
			if ( ( data[ pos ] & 2 ) != 0 ) {
				hero.conditions[ 9 ][ 0 ] = ( data[ pos ] & 1 ) != 0 ? (short) 1 : (short) 0;
			} else {
				hero.conditions[ 9 ][ 0 ] = -1;
			}
			pos++;
			// Each condition that starts at 1 reads one more byte and becomes that byte + 1.
			for ( int c = 0; c < hero.conditions.length; c++ ) {
				if ( hero.conditions[ c ][ 0 ] > 0 ) {
					hero.conditions[ c ][ 0 ] = (short) ( ( data[ pos++ ] & 0xff ) + 1 );
				}
			}

			// The following tables are read only to advance the offset.
			short[] firstTable;
			int next = readShorts( firstTable = new short[ data[ pos++ ] & 0xff ], pos );
			short[] secondTable;
			offset = readShorts( secondTable = new short[ data[ next++ ] & 0xff ], next );
			short[] positions = new short[ data[ offset++ ] & 0xff ];
			for ( int k = 0; k < positions.length; k++ ) {
				positions[ k ] = (short) ( ( data[ offset++ ] & 0xff ) << 4 );
			}
			Player2.registerPlayer();
		}
		Player2.joinParty( 0 );
		// The starting pixel row is one row above the tile in byte 2, because the player stands on
		// the row below pixelY.
		Player2.party[ 0 ].pixelX = data[ 1 ] << 4;
		Player2.party[ 0 ].pixelY = data[ 2 ] - 1 << 4;
		Player2.party[ 0 ].setFacing( (byte) 8 );
		// Start tile x goes into bits 0–7 and y into bits 8–15 of statusBits, keeping the level
		// bits.
		statusBits = statusBits & 0xff0000 | ( data[ 2 ] & 0xff ) << 8 | data[ 1 ] & 0xff;
		( player = Player2.players[ 0 ] ).updateSprite();
		System.gc();
		return offset;
	}

	/**
	 * On the title, starts an 8-step slide that ends one item back. On the pause wheel, wheelStep
	 * starts at 12/count and counts down to 0, and the index moves forward when the turn ends.
	 */
	private static final void rotateWheelLeft() {
		if ( gameState == STATE_TITLE_MENU ) {
			wheelStep = 0;
			wheelDirection = 1;
			return;
		}
		wheelDirection = -1;
		wheelStep = (byte) ( 12 / wheelItemCount );
	}

	/**
	 * On the title, starts an 8-step slide that ends one item forward. On the pause wheel, the
	 * index moves back at once while the angle turns forward from step 0 up to 12/count.
	 */
	private static final void rotateWheelRight() {
		if ( gameState == STATE_TITLE_MENU ) {
			wheelStep = 0;
			wheelDirection = -1;
			return;
		}
		wheelStep = 0;
		wheelDirection = 1;
		menuIndex = (byte) ( ( menuIndex + wheelItemCount - 1 ) % wheelItemCount );
	}

	/**
	 * Advances one animation step. On the title, the slide ends after 8 steps (wheelStep 7 → 8,
	 * and 8 & 7 = 0) and the index moves. On the pause wheel, wheelStep moves by wheelDirection
	 * until it is a multiple of 12/count, e.g. 3 → 2 → 1 → 0 for four items. Each step turns
	 * wheelAngle by one twelfth, kept in 0–11.
	 */
	private static final void advanceWheel() {
		if ( gameState == STATE_TITLE_MENU ) {
			if ( ( ++wheelStep & 7 ) == 0 ) {
				wheelStep = -1;
				if ( wheelDirection < 0 ) {
					menuIndex = (byte) ( ( menuIndex + 1 ) % 6 );
				} else {
					menuIndex = (byte) ( ( menuIndex + 5 ) % 6 );
				}
			}
		} else if ( ( wheelStep += wheelDirection ) % ( 12 / wheelItemCount ) == 0 ) {
			wheelStep = -1;
			if ( wheelDirection < 0 ) {
				menuIndex = (byte) ( ( menuIndex + 1 ) % wheelItemCount );
			}
		}
		wheelAngle = (byte) ( ( wheelAngle += wheelDirection + 12 ) % 12 );
	}

	/**
	 * Draws a framed panel. Unless background is −1, the area is tiled with 16 × 16 pieces of
	 * transitionImage, the last row and column clipped to the remainder (a width of 40 gives
	 * pieces of 16, 16 and 8). The corners and edges then come from uiImage. With −1 only the
	 * frame is drawn, which serves as a highlight.
	 */
	private static void drawPanel( Graphics g, int x, int y, int width, int height, int background ) {
		if ( background > -1 ) {
			for ( int tx = x; tx < x + width; tx += 16 ) {
				for ( int ty = y; ty < y + height; ty += 16 ) {
					g.setClip( tx, ty, tx + 16 <= x + width ? 16 : width & 0xf, ty + 16 <= y + height ? 16 : height & 0xf );
					g.drawImage( transitionImage, tx, ty, 20 );
				}
			}
		}
		g.setClip( x, y, width, height );
		g.drawRegion( uiImage, 0, 0, 16, 16, 0, x, y, 20 );
		g.drawRegion( uiImage, 16, 0, 16, 16, 0, x + width - 16, y, 20 );
		g.drawRegion( uiImage, 0, 8, 16, 16, 0, x, y + height - 16, 20 );
		g.drawRegion( uiImage, 16, 8, 16, 16, 0, x + width - 16, y + height - 16, 20 );
		// Edge pieces are laid in 16-pixel steps between the corners; the side pieces are only 4
		// pixels wide.
		width -= 16;
		height -= 16;
		for ( int i = 16; i < width; i += 16 ) {
			g.drawRegion( uiImage, 8, 0, 16, 16, 0, x + i, y, 20 );
			g.drawRegion( uiImage, 8, 8, 16, 16, 0, x + i, y + height, 20 );
		}
		for ( int i = 16; i < height; i += 16 ) {
			g.drawRegion( uiImage, 0, 4, 4, 16, 0, x, y + i, 20 );
			g.drawRegion( uiImage, 28, 4, 4, 16, 0, x + width + 12, y + i, 20 );
		}
	}

	private static void loadTitleImage() {
		try {
			titleImage = null;
			System.gc();
			titleImage = Image.createImage( "/t.png" );
		}
		catch ( IOException e ) {
		}
		finally {
			System.gc();
		}
	}

	/**
	 * Fills the screen with a solid colour and centres titleImage at (x, y), reloading /t.png if
	 * the image was dropped.
	 */
	private static void drawTitleBackground( Graphics g, int x, int y ) {
		if ( titleImage == null ) {
			loadTitleImage();
		}
		g.setColor( 1574920 );
		g.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		g.drawImage( titleImage, x, y, 3 );
	}

	/**
	 * Draws the language screen, or else the music question. The question's highlight frame is at
	 * x (96 + 96·menuIndex)/2, which is 48 around the icon at 52 or 96 around the icon at 100, and
	 * its heading is in the chosen language.
	 */
	private final void drawOptionsMenu() {
		screenGraphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		drawTitleBackground( screenGraphics, 88, 102 );
		if ( gameState == STATE_LANGUAGE ) {
			drawLanguageMenu( 82 );
			return;
		}
		drawPanel( screenGraphics, 24, 78, 128, 48, 1 );
		drawPanel( screenGraphics, 96 + 96 * menuIndex >> 1, 98, 32, 24, -1 );
		drawMenuIcon( screenGraphics, 52, 98, 0, -1 );
		drawMenuIcon( screenGraphics, 100, 98, 1, -1 );
		screenGraphics.setClip( 24, 78, 128, 48 );
		if ( languageIndex == 0 ) {
			drawText( screenGraphics, "Musik", SCREEN_WIDTH - measureString( "Musik" ) >> 1, 82, 20 );
			return;
		}
		if ( languageIndex == 1 ) {
			drawText( screenGraphics, "Music", SCREEN_WIDTH - measureString( "Music" ) >> 1, 82, 20 );
			return;
		}
		if ( languageIndex == 2 ) {
			drawText( screenGraphics, "Musica", SCREEN_WIDTH - measureString( "Musica" ) >> 1, 82, 20 );
			return;
		}
		if ( languageIndex == 3 ) {
			drawText( screenGraphics, "M\u00fasica", SCREEN_WIDTH - measureString( "M\u00fasica" ) >> 1, 82, 20 );
			return;
		}
		if ( languageIndex == 4 ) {
			drawText( screenGraphics, "Musique", SCREEN_WIDTH - measureString( "Musique" ) >> 1, 82, 20 );
		}
	}

	/**
	 * Pause-menu drawing: help texts on page 6, the volume bar on page 7, and otherwise the icon
	 * wheel with the frame at ring position 0 plus the selected item's label. It uses creditLine
	 * as its loop counter, which moves the title ticker's state; startGameplay resets it.
	 */
	private static void drawMainMenu( Graphics g ) {
		if ( menuPage == 6 ) {
			drawCreditsScreen( g );
			return;
		}
		if ( menuPage == 7 ) {
			drawVolumeBar( g, 102 );
			return;
		}
		drawPanel( g, 88 + ICON_POSITIONS[ 0 ] - 4, menuCenterY + ICON_POSITIONS[ 1 ] - 4, 32, 32, 1 );

		// Icons placed on the wheel.
		for ( creditLine = 0; creditLine < wheelItemCount; creditLine++ ) {
			// The position index is (wheelAngle + i·12/count)·2 mod 24, which selects an (x, y)
			// pair in ICON_POSITIONS.
			drawMenuIcon( g, 88 + ICON_POSITIONS[ ( wheelAngle + creditLine * 12 / wheelItemCount << 1 ) % ICON_POSITIONS.length ],
					menuCenterY + ICON_POSITIONS[ ( ( wheelAngle + creditLine * 12 / wheelItemCount << 1 ) + 1 ) % ICON_POSITIONS.length ],
					MENU_ICON_SETS[ menuPage - 1 ][ creditLine ] & 0xf, MENU_ICON_SETS[ menuPage - 1 ][ creditLine ] >> 4 );
		}
		drawPanel( g, 24, 181, 128, 24, 1 );
		// Labels come from submenuLabels[(menuPage − 1)·4 + menuIndex]: entries 0–3 on page 1 and
		// 4–5 on page 2.
		drawTextBytes( g, submenuLabels[ ( menuPage - 1 << 2 ) + menuIndex ], SCREEN_WIDTH - measureBytes( submenuLabels[ ( menuPage - 1 << 2 ) + menuIndex ] ) >> 1, 185 );
	}

	/**
	 * Icons are 24 × 24 in rows of five starting at x 64 of uiImage, so icon 7 comes from (112,
	 * 24). A positive overlay draws a 16 × 16 piece from row y 80, at x 48 + 16·(overlay − 1),
	 * over the icon's lower right.
	 */
	private static final void drawMenuIcon( Graphics g, int x, int y, int icon, int overlay ) {
		g.setClip( x, y, 24, 24 );
		g.drawImage( uiImage, x - icon % 5 * 24 - 64, y - icon / 5 * 24, 20 );
		if ( overlay > 0 ) {
			g.setClip( x + 8, y + 8, 16, 16 );
			g.drawImage( uiImage, x + 8 - ( overlay - 1 << 4 ) - 48, y + 8 - 80, 20 );
		}
	}

	/**
	 * Six 24 × 24 title icons in a 3 × 2 block of uiImage: icon pairs 0–1, 2–3 and 4–5 use the
	 * columns at x 112, 160 and 136, and the odd icon of each pair is in the second row.
	 */
	private static final void drawMenuArrow( Graphics g, int icon, int x, int y ) {
		g.setClip( x, y, 24, 24 );
		switch ( icon ) {
			case 0:
				g.drawImage( uiImage, x - 112, y, 20 );
				return;
			case 1:
				g.drawImage( uiImage, x - 112, y - 24, 20 );
				return;
			case 2:
				g.drawImage( uiImage, x - 160, y, 20 );
				return;
			case 3:
				g.drawImage( uiImage, x - 160, y - 24, 20 );
				return;
			case 4:
				g.drawImage( uiImage, x - 136, y, 20 );
				return;
			case 5:
				g.drawImage( uiImage, x - 136, y - 24, 20 );
				break;
			default:
				break;
		}
	}

	/**
	 * Draws credit lines from left to right, starting at x = width − creditScroll with line
	 * creditLine, each followed by a 12-pixel gap, until the screen's right edge.
	 */
	private static final void drawCreditsTicker( Graphics g ) {
		scratchY = creditLine;
		scratchX = SCREEN_WIDTH - creditScroll;
		while ( scratchX < SCREEN_WIDTH ) {
			if ( scratchY < creditLines.length ) {
				drawTextBytes( g, creditLines[ scratchY ], scratchX, 102 );
				scratchX += measureBytes( creditLines[ scratchY ] ) + 12;
			}
			// A few empty slots separate the end of the credits from their start.
			scratchY = ( scratchY + 1 ) % ( creditLines.length + 5 );
		}
	}

	/**
	 * Shows the prompt and the language name for menuIndex in that language itself, between two
	 * arrow icons. Indexes 0–4 are German, English, Italian, Spanish and French, the same
	 * numbering languageIndex uses for the /st and /story files.
	 */
	private final void drawLanguageMenu( int y ) {
		drawPanel( screenGraphics, 24, y, 128, 40, 1 );
		screenGraphics.setClip( 28, y + 24, 8, 8 );
		screenGraphics.drawImage( uiImage, -4, y + 24, 20 );
		screenGraphics.setClip( 137, y + 24, 8, 8 );
		screenGraphics.drawImage( uiImage, 97, y + 24, 20 );
		screenGraphics.setClip( 24, y, 128, 40 );
		if ( menuIndex == 0 ) {
			drawText( screenGraphics, "Sprache w\u00e4hlen", SCREEN_WIDTH - measureString( "Sprache w\u00e4hlen" ) >> 1, y + 4, 20 );
			drawText( screenGraphics, "deutsch", SCREEN_WIDTH - measureString( "deutsch" ) >> 1, y + 20, 20 );
			return;
		}
		if ( menuIndex == 1 ) {
			drawText( screenGraphics, "Select language", SCREEN_WIDTH - measureString( "Select language" ) >> 1, y + 4, 20 );
			drawText( screenGraphics, "english", SCREEN_WIDTH - measureString( "english" ) >> 1, y + 20, 20 );
			return;
		}
		if ( menuIndex == 2 ) {
			drawText( screenGraphics, "Scegli la lingua", SCREEN_WIDTH - measureString( "Scegli la lingua" ) >> 1, y + 4, 20 );
			drawText( screenGraphics, "italiano", SCREEN_WIDTH - measureString( "italiano" ) >> 1, y + 20, 20 );
			return;
		}
		if ( menuIndex == 3 ) {
			drawText( screenGraphics, "Selecci\u00f3n de idioma", SCREEN_WIDTH - measureString( "Selecci\u00f3n de idioma" ) >> 1, y + 4, 20 );
			drawText( screenGraphics, "espa\u00f1ol", SCREEN_WIDTH - measureString( "espa\u00f1ol" ) >> 1, y + 20, 20 );
			return;
		}
		if ( menuIndex == 4 ) {
			drawText( screenGraphics, "Choix de la langue", SCREEN_WIDTH - measureString( "Choix de la langue" ) >> 1, y + 4, 20 );
			drawText( screenGraphics, "fran\u00e7ais", SCREEN_WIDTH - measureString( "fran\u00e7ais" ) >> 1, y + 20, 20 );
		}
	}

	/**
	 * helpTexts 0 is a centred heading. Entries 1–8 form four rows 20 pixels apart, with odd
	 * entries left-aligned at x 28 and even ones right-aligned to x 148.
	 */
	private static final void drawCreditsScreen( Graphics g ) {
		drawPanel( g, 24, 38, 128, 24, 1 );
		drawPanel( g, 24, 58, 128, 108, 1 );
		g.setClip( 24, 38, 128, 128 );
		drawTextBytes( g, helpTexts[ 0 ], SCREEN_WIDTH - measureBytes( helpTexts[ 0 ] ) >> 1, 43 );
		drawTextBytes( g, helpTexts[ 1 ], 28, 75 );
		drawTextBytes( g, helpTexts[ 2 ], 148 - measureBytes( helpTexts[ 2 ] ), 75 );
		drawTextBytes( g, helpTexts[ 3 ], 28, 95 );
		drawTextBytes( g, helpTexts[ 4 ], 148 - measureBytes( helpTexts[ 4 ] ), 95 );
		drawTextBytes( g, helpTexts[ 5 ], 28, 115 );
		drawTextBytes( g, helpTexts[ 6 ], 148 - measureBytes( helpTexts[ 6 ] ), 115 );
		drawTextBytes( g, helpTexts[ 7 ], 28, 135 );
		drawTextBytes( g, helpTexts[ 8 ], 148 - measureBytes( helpTexts[ 8 ] ), 135 );
	}

	/**
	 * Volume bar 64 pixels long: the fill is volume·64/120, so 60 gives 32, drawn in 16-pixel
	 * pieces plus a clipped remainder, with end icons at x 44 and 124.
	 */
	private static final void drawVolumeBar( Graphics g, int y ) {
		g.setClip( 54, y, 16, 8 );
		g.drawImage( uiImage, 54, y - 40, 20 );
		g.setClip( 70, y, 16, 8 );
		g.drawImage( uiImage, 62, y - 40, 20 );
		g.setClip( 86, y, 20, 8 );
		g.drawImage( uiImage, 78, y - 40, 20 );
		g.setClip( 106, y, 16, 8 );
		g.drawImage( uiImage, 90, y - 40, 20 );
		barWidth = ( volume << 6 ) / 120;
		while ( barWidth >= 16 ) {
			g.setClip( 56 + barWidth - 16, y + 2, 16, 4 );
			g.drawImage( uiImage, 56 + barWidth - 16, y + 2 - 32, 20 );
			barWidth -= 16;
		}
		if ( barWidth > 0 ) {
			g.setClip( 56, y + 2, barWidth, 4 );
			g.drawImage( uiImage, 56, y + 2 - 32, 20 );
		}
		g.setClip( 44, y, 8, 8 );
		g.drawImage( uiImage, 20, y - 32, 20 );
		g.setClip( 124, y, 8, 8 );
		g.drawImage( uiImage, 108, y - 32, 20 );
	}

	// Searches a path on the tile grid, always expanding the cheapest open node.
	protected static Enumeration findPath( int startX, int startY, int endX, int endY, int range, boolean sub ) {
		// Returns an Enumeration of PathNode steps, from the first step after the start to the
		// goal, or null when the open list runs out. Neighbours are tried right, left, down, up,
		// and nodes already in the open list are never improved.
		openNodes = new Vector();
		closedNodes = new Vector();
		openNodes.addElement( new PathNode( null, startX, startY, 0, endX, endY ) );
		while ( !openNodes.isEmpty() ) {
			bestNode = null;
			for ( nodeLoop = openNodes.size() - 1; nodeLoop != -1; nodeLoop-- ) {
				// Picks the lowest cost. Scanning runs from the end and an equal cost replaces the
				// current choice, so among ties the earliest node wins.
				bestNode = bestNode != null && bestNode.cost < ( (PathNode) openNodes.elementAt( nodeLoop ) ).cost
						? bestNode : (PathNode) openNodes.elementAt( nodeLoop );
			}
			if ( bestNode == null ) {
				break;
			}
			closedNodes.addElement( bestNode );
			openNodes.removeElement( bestNode );
			int nodeX = bestNode.pathX;
			int nodeY = bestNode.pathY;
			// A Manhattan distance of 0 means this node is the goal tile itself.
			if ( ( nodeX > endX ? nodeX - endX : endX - nodeX ) + ( nodeY > endY ? nodeY - endY : endY - nodeY ) <= 0 ) {
				// Target reached: collect the path back to the start and reverse it.
				pathNode = (PathNode) closedNodes.lastElement();
				( openNodes = new Vector() ).addElement( pathNode );
				while ( pathNode.parent != null ) {
					pathNode = pathNode.parent;
					openNodes.addElement( pathNode );
				}
				closedNodes = null;
				closedNodes = new Vector();
				// openNodes now runs from the goal to the start. Copying from size − 2 down to 0
				// drops the start and gives start + 1 … goal in order.
				for ( nodeLoop = openNodes.size() - 2; nodeLoop >= 0; nodeLoop-- ) {
					closedNodes.addElement( openNodes.elementAt( nodeLoop ) );
				}
				openNodes = null;
				return closedNodes.elements();
			}
			expandPathNode( 1, 0, endX, endY, 6, sub );
			expandPathNode( -1, 0, endX, endY, 4, sub );
			expandPathNode( 0, 1, endX, endY, 7, sub );
			expandPathNode( 0, -1, endX, endY, 5, sub );
		}
		openNodes = null;
		closedNodes = null;
		return null;
	}

	/**
	 * Adds the neighbour at (dx, dy) when isBlocked allows the move, or when it is the goal even
	 * if blocked, so a path can end at an occupied tile. Tiles already closed or open are skipped.
	 */
	private static void expandPathNode( int dx, int dy, int endX, int endY, int direction, boolean sub ) {
		if ( !isBlocked( bestNode.pathX, bestNode.pathY, bestNode.pathX + dx, bestNode.pathY + dy, direction, sub, true )
				|| bestNode.pathX + dx - endX == 0 && bestNode.pathY + dy - endY == 0 ) {
			for ( nodeLoop = closedNodes.size() - 1; nodeLoop != -1; nodeLoop-- ) {
				if ( ( (PathNode) closedNodes.elementAt( nodeLoop ) ).isAt( bestNode.pathX + dx, bestNode.pathY + dy ) ) {
					return;
				}
			}
			for ( nodeLoop = openNodes.size() - 1; nodeLoop != -1; nodeLoop-- ) {
				if ( ( (PathNode) openNodes.elementAt( nodeLoop ) ).isAt( bestNode.pathX + dx, bestNode.pathY + dy ) ) {
					return;
				}
			}
			openNodes.addElement( new PathNode( bestNode, bestNode.pathX + dx, bestNode.pathY + dy, bestNode.depth + 1, endX, endY ) );
		}
	}

	// Progress is packed as maximum in the upper and current value in the lower 16 bits.
	private static void drawHudBar( Graphics g, int x, int y, boolean animate, int progress, boolean drawBorder, boolean animateBorder,
			boolean drawTip, int borderColor, int width ) {
		// The frame is drawn at fixed x positions. The fill width is current·100/max·144/100
		// pixels out of 144, e.g. 55 of 100 gives 79.
		g.setClip( 10, y, 156, 16 );
		g.drawRegion( uiImage, 0, 40, 16, 8, 0, 18, y + 4, 20 );
		g.drawRegion( uiImage, 16, 40, 16, 8, 0, 150, y + 4, 20 );
		for ( int i = 0; i < 116; i += 16 ) {
			g.drawRegion( uiImage, 8, 40, 16, 8, 0, i + 34, y + 4, 20 );
		}
		g.setClip( 20, y + 6, ( progress & 0xffff ) * 100 / ( progress >> 16 & 0xffff ) * 144 / 100, 4 );
		for ( int i = 0; i <= 9; i++ ) {
			g.drawRegion( uiImage, 0, 32, 16, 4, 0, 20 + ( i << 4 ), y + 6, 20 );
		}
	}

	// Moves to the next dialog page; returns false once the dialog is finished.
	private static final boolean advanceDialog() {
		// dialogPos is where renderFrame stopped, so the page after the one just shown begins
		// there. At the end the speaker is paused again and all dialog state is cleared.
		if ( ( dialogStart = dialogPos ) >= dialogText.length ) {
			if ( dialogActor != null ) {
				dialogActor.setPaused( true );
			}
			dialogPos = 0;
			dialogStart = 0;
			dialogText = null;
			dialogActor = null;
			return false;
		}
		return true;
	}

	/**
	 * Width in pixels of glyph-code text: 4 for code 0, otherwise the glyph width + 1, the same
	 * amount drawTextBytes advances by.
	 */
	private static int measureBytes( byte[] text ) {
		textWidth = 0;
		for ( charIndex = 0; charIndex < text.length; charIndex++ ) {
			if ( ( glyph = text[ charIndex ] & 0xff ) == 0 ) {
				textWidth += 4;
			} else {
				textWidth += ( GLYPH_TABLE[ glyph - 1 ] & 0xf ) + 1;
			}
		}
		return textWidth;
	}

	/**
	 * Same as measureBytes for a String: each character is mapped to its CHARSET index, which is
	 * its glyph code, and the space at index 0 counts 4 pixels.
	 */
	private static int measureString( String text ) {
		textWidth = 0;
		for ( charIndex = 0; charIndex < text.length(); charIndex++ ) {
			if ( ( glyph = CHARSET.indexOf( text.substring( charIndex, charIndex + 1 ) ) ) == 0 ) {
				textWidth += 4;
			} else {
				textWidth += ( GLYPH_TABLE[ glyph - 1 ] & 0xf ) + 1;
			}
		}
		return textWidth;
	}

	/**
	 * Draws a String with the bitmap font. Each glyph's clip is intersected with the caller's clip
	 * and then restored, so text stays inside the panel clip the caller set. Characters not in
	 * CHARSET, and the space, advance 4 pixels.
	 */
	private static void drawText( Graphics g, String text, int x, int y, int anchor ) {
		glyph = 0;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		for ( charIndex = 0; charIndex < text.length(); charIndex++ ) {
			if ( ( glyph = CHARSET.indexOf( text.substring( charIndex, charIndex + 1 ) ) - 1 ) < 0 ) {
				x += 4;
			} else {
				g.clipRect( x, y, GLYPH_TABLE[ glyph ] & 0xf, 14 );
				g.drawImage( uiImage, x - ( GLYPH_TABLE[ glyph ] >> 8 & 0xff ), y - ( ( ( GLYPH_TABLE[ glyph ] & 0xf0 ) >> 4 ) * 14 + 48 ), 20 );
				g.setClip( clipX, clipY, clipWidth, clipHeight );
				x += ( GLYPH_TABLE[ glyph ] & 0xf ) + 1;
			}
		}
	}

	/**
	 * Same as drawText for glyph-code bytes (code = CHARSET index), with code 0 as a 4-pixel
	 * space.
	 */
	private static void drawTextBytes( Graphics g, byte[] text, int x, int y ) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		for ( charIndex = 0; charIndex < text.length; charIndex++ ) {
			if ( ( glyph = ( text[ charIndex ] & 0xff ) - 1 ) < 0 ) {
				x += 4;
			} else {
				g.clipRect( x, y, GLYPH_TABLE[ glyph ] & 0xf, 14 );
				g.drawImage( uiImage, x - ( GLYPH_TABLE[ glyph ] >> 8 & 0xff ), y - ( ( ( GLYPH_TABLE[ glyph ] & 0xf0 ) >> 4 ) * 14 + 48 ), 20 );
				g.setClip( clipX, clipY, clipWidth, clipHeight );
				x += ( GLYPH_TABLE[ glyph ] & 0xf ) + 1;
			}
		}
	}

	// Moves an object to its place in the list, which is sorted by descending priority.
	protected static void resortObject( WorldObject worldObject ) {
		// Called after an object's priority changes. If an object further up the list still
		// outranks it, it moves to that object's place and the ones in between shift left.
		// Otherwise it moves toward the front, to just after the last object with higher priority.
		// E.g. [9, 4, 5, 3] with the 4 at index 1 becomes [9, 5, 4, 3].
		sortIndex = objects.length - 1;
		while ( sortIndex != -1 && objects[ sortIndex ] != worldObject ) {
			sortIndex--;
		}
		if ( sortIndex != -1 ) {
			sortPriority = worldObject.getPriority();
			for ( sortTarget = objects.length - 1; sortTarget != -1; sortTarget-- ) {
				if ( sortTarget <= sortIndex ) {
					if ( sortTarget == 0 || objects[ sortTarget - 1 ].getPriority() > sortPriority ) {
						if ( sortIndex != sortTarget ) {
							System.arraycopy( objects, sortTarget, objects, sortTarget + 1, sortIndex - sortTarget );
							objects[ sortTarget ] = worldObject;
						}
						return;
					}
				} else if ( sortTarget > sortIndex && objects[ sortTarget ].getPriority() > sortPriority ) {
					System.arraycopy( objects, sortIndex + 1, objects, sortIndex, sortTarget - sortIndex );
					objects[ sortTarget ] = worldObject;
					return;
				}
			}
		}
	}

	/**
	 * Inserts the object once, before the first object whose priority is not higher. With equal
	 * priorities the new object goes first, so renderFrame draws it after them: [9, 5, 5, 2] plus
	 * priority 5 gives [9, new, 5, 5, 2].
	 */
	protected static void addObject( WorldObject worldObject ) {
		int i;
		for ( i = objects.length - 1; i != -1 && objects[ i ] != worldObject; i-- ) {
		}
		if ( i != -1 ) {
			return;
		}
		WorldObject[] temp = new WorldObject[ objects.length + 1 ];
		int priority = worldObject.getPriority();
		int pos;
		for ( pos = 0; pos < objects.length && objects[ pos ].getPriority() > priority; pos++ ) {
		}
		if ( pos > 0 ) {
			System.arraycopy( objects, 0, temp, 0, pos );
		}
		System.arraycopy( objects, pos, temp, pos + 1, objects.length - pos );
		temp[ pos ] = worldObject;
		objects = null;
		objects = temp;
	}

	/**
	 * Removes the object by identity into a new, shorter array; objects not in the list are
	 * ignored.
	 */
	protected static void removeObject( WorldObject worldObject ) {
		int i;
		for ( i = objects.length - 1; i != -1 && objects[ i ] != worldObject; i-- ) {
		}
		if ( i == -1 ) {
			return;
		}
		if ( objects.length - 1 <= 0 ) {
			objects = new WorldObject[ 0 ];
			return;
		}
		WorldObject[] temp = new WorldObject[ objects.length - 1 ];
		System.arraycopy( objects, 0, temp, 0, i );
		if ( i < temp.length ) {
			System.arraycopy( objects, i + 1, temp, i, temp.length - i );
		}
		objects = null;
		objects = temp;
	}

	/**
	 * Start and stop the current player without recreating it; MediaException is ignored.
	 */
	private static final synchronized void startMusicPlayback() {
		if ( musicPlayer != null ) {
			try {
				musicPlayer.start();
			}
			catch ( MediaException e ) {
			}
		}
	}

	private static final synchronized void pauseMusicPlayback() {
		if ( musicPlayer != null ) {
			try {
				musicPlayer.stop();
			}
			catch ( MediaException e ) {
			}
		}
	}

	static void reloadMenuText() {
		loadMenuText();
	}

	static void reloadStoryText() {
		loadStoryText();
	}

	/**
	 * Prepares the title menu. It draws the title background once into mapImage (the same 208 ×
	 * 240 size as the map buffer) and preselects item 4, which loads the save, when a save exists.
	 * Then it starts track 0 and switches to STATE_TITLE_MENU.
	 */
	static void startGameplay() {
		titleX = 88;
		titleY = 102;
		if ( mapImage == null ) {
			mapImage = Image.createImage( viewTilesX << 4, viewTilesY << 4 );
		}
		mapGraphics = mapImage.getGraphics();
		creditLine = 0;
		wheelStep = -1;
		menuIndex = hasSavedGame() ? (byte) 4 : (byte) 0;
		drawTitleBackground( mapGraphics, titleX, titleY );
		lastTime = frameCounter;
		menuPage = 0;
		playMusic( 0, false );
		gameState = STATE_TITLE_MENU;
		needsRedraw = true;
	}

	static byte getSubState() {
		return subState;
	}

	static boolean isExitRequested() {
		return exitRequested;
	}

	static int setLastScore( int score ) {
		lastScore = score;
		return score;
	}

	static short getCurrentLevel() {
		return currentLevel;
	}

	static void rebuildMap() {
		renderMap();
	}

	static int getLastScore() {
		return lastScore;
	}

	/**
	 * Clears exitRequested and always returns false.
	 */
	static boolean consumeExitRequest( boolean unused ) {
		exitRequested = false;
		return false;
	}
}
