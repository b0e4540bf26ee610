/*
 * Opens the pause menu with key 1 during play and goes through its icon ring. Reload puts the
 * player back at the saved map entry. Help and volume open their pages, and key 1 leaves the
 * volume page, saving the new volume. Quit asks first, and yes returns to the title. From there, a
 * new game over an existing save needs a confirmation.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void thePauseMenuReloadsHelpsSetsTheVolumeAndQuitsToTheTitle() throws Exception {
        Emulator.newGame();
        Emulator.walk(Canvas.RIGHT, 6, 4);
        Emulator.pressKey(Emulator.KEY_1);
        assertEquals(2, GameCanvas2.state);
        // The pause ring holds four icons: a right turn from index 0 wraps to 3.
        Emulator.turn(Canvas.RIGHT);
        assertEquals("from the first icon round to the last", 3, Emulator.menuIndex());
        Emulator.turn(Canvas.LEFT);
        assertEquals(0, Emulator.menuIndex());
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(4);
        // The player had walked to column 6; reload returns it to column 4, where the save was
        // made at the map entry.
        assertEquals("the save at the map entry", 4, Emulator.footX());

        Emulator.pressKey(Emulator.KEY_1);
        Emulator.turn(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        assertEquals("help", 6, Emulator.menuPage());
        Emulator.press(Canvas.FIRE);
        Emulator.turn(Canvas.LEFT);
        Emulator.turn(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        assertEquals("volume", 7, Emulator.menuPage());
        // One right press raises the volume from 0 to 5, which key 1 then saves as options byte 1.
        Emulator.press(Canvas.RIGHT);
        Emulator.pressKey(Emulator.KEY_1);
        assertEquals(1, Emulator.menuPage());
        assertEquals("saved", 5, Emulator.options()[1]);

        Emulator.turn(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        // The quit question opens with index 1, no, selected, so one fire resumes play.
        assertEquals("quit asks, with no selected", 2, Emulator.menuPage());
        assertEquals(1, Emulator.menuIndex());
        Emulator.press(Canvas.FIRE);
        assertEquals("no resumes play", 4, GameCanvas2.state);

        Emulator.pressKey(Emulator.KEY_1);
        Emulator.turn(Canvas.RIGHT);
        Emulator.turn(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        Emulator.turn(Canvas.LEFT);
        assertEquals("yes", 0, Emulator.menuIndex());
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(1);
        // After quitting to the title a message box is pending, and fire closes it.
        assertEquals("message box 2", 2, Emulator.field("pendingMenu"));
        Emulator.press(Canvas.FIRE);
        assertEquals(-1, Emulator.field("pendingMenu"));
        assertEquals("continue is selected", 4, Emulator.menuIndex());

        // Two right turns from continue, index 4, wrap round to new game, index 0.
        Emulator.turn(Canvas.RIGHT);
        Emulator.turn(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        assertEquals("a save exists: the overwrite question", 7, Emulator.menuPage());
        assertEquals(1, Emulator.menuIndex());
        Emulator.press(Canvas.FIRE);
        assertEquals("no goes back", 0, Emulator.menuPage());
        // Fire closes the question's parent page again, left selects yes, and fire starts the new
        // game.
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(4);
        assertEquals("yes starts a new game on the first map", 0, GameCanvas2.getLevelId());
    }
}
