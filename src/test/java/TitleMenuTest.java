/*
 * Turns the title's six-icon ring both ways and checks that the indices wrap. Continue without a
 * save shows message box 1, which any key closes. Help opens page 6 and returns, and quit ends the
 * MIDlet, its loop and its music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void theRingTurnsBothWaysAndOffersContinueHelpAndQuit() throws Exception {
        Emulator.toTitle();
        // A left turn from index 0 wraps to 5, the last of the six icons.
        Emulator.turn(Canvas.LEFT);
        assertEquals("from new game round to language", 5, Emulator.menuIndex());
        Emulator.turn(Canvas.RIGHT);
        assertEquals(0, Emulator.menuIndex());

        for (int i = 0; i < 4; i++) {
            Emulator.turn(Canvas.RIGHT);
        }
        assertEquals("continue", 4, Emulator.menuIndex());
        Emulator.press(Canvas.FIRE);
        assertEquals("no save: message box 1", 1, Emulator.field("pendingMenu"));
        Emulator.press(Canvas.LEFT);
        assertEquals("any key closes it", -1, Emulator.field("pendingMenu"));
        // The key that closes the box does not also turn the ring, so continue stays selected.
        assertEquals("and is used up", 4, Emulator.menuIndex());
        assertEquals(1, GameCanvas2.state);

        // Three left turns from continue, index 4, reach help, index 1.
        for (int i = 0; i < 3; i++) {
            Emulator.turn(Canvas.LEFT);
        }
        Emulator.press(Canvas.FIRE);
        assertEquals("help", 6, Emulator.menuPage());
        Emulator.press(Canvas.FIRE);
        assertEquals(0, Emulator.menuPage());

        Emulator.turn(Canvas.RIGHT);
        Emulator.turn(Canvas.RIGHT);
        assertEquals("quit", 3, Emulator.menuIndex());
        Emulator.press(Canvas.FIRE);
        // Quit clears MainMidlet.instance; afterwards the tick must not move for 200 ms and the
        // music field must be null.
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return MainMidlet.instance == null;
            }
        });
        long tick = GameCanvas2.tick;
        Thread.sleep(200);
        assertEquals("the loop has ended", tick, GameCanvas2.tick);
        assertNull(Emulator.field("music"));
    }
}
