/*
 * Plays a new game through the keeper and the gate into level 1, then talks to the figure below
 * the entry until the game reaches state 16, the score screen. It then checks the score and its
 * code, the return to the title with continue selected, and that continue restores the saved
 * level, position, flag 1 and score.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theKingEndsTheGameAndContinueLoadsTheSave() throws Exception {
        Emulator.newGame();
        Emulator.askKeeper();
        Emulator.enterLevelOne();
        Emulator.walk(Canvas.DOWN, 7, 9);
        Emulator.bump(Canvas.DOWN);
        Emulator.talk();
        Emulator.readDialog();
        Emulator.waitForState(16);
        // The field is a short, so the expected value is cast to short for assertEquals to match
        // the boxed type.
        assertEquals("50 points + 1000 - 0 minutes", (short) 1050, Emulator.field("scoreValue"));
        String code = (String) Emulator.field("scoreCode");
        // The code is checked only by its shape: nine characters with a dash in the middle.
        assertEquals(9, code.length());
        assertEquals('-', code.charAt(4));

        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(1);
        // The title clears the variables, so variable 1 reads 0 until continue reloads the save.
        assertEquals("the variables were reset", 0, GameCanvas2.variables[0]);
        assertEquals("continue is selected", (byte) 4, Emulator.field("menuIndex"));

        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(4);
        assertEquals(1, GameCanvas2.getLevelId());
        assertEquals(7, Emulator.footX());
        assertEquals(3, Emulator.footY());
        assertEquals("flag 1 is back", 2, GameCanvas2.bitFlags[0]);
        assertEquals(50, Unit.score);
    }
}
