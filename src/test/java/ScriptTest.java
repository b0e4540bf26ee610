/*
 * Talks to the greeter and counts its dialog's two pages, then talks to the keeper. Its script
 * sets flag 1, variable 1 and 50 points. Once the dialog ends, the keeper's second rule takes over
 * and the gate cell at column 12, row 8 is cleared.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest {

    @Test
    public void talkingRunsDialogsFlagsVariablesAndSwitchesRules() throws Exception {
        Emulator.newGame();
        Emulator.walk(Canvas.UP, 4, 2);
        Emulator.walk(Canvas.LEFT, 3, 2);
        Emulator.bump(Canvas.LEFT);
        Emulator.talk();
        assertEquals("the greeter's dialog has two pages", 2, Emulator.readDialog());

        GridMover keeper = GameCanvas2.gridMovers[1];
        assertEquals(0, Emulator.moverField(keeper, "currentIndex"));
        // cellGrid is indexed by row, then column; the mask reads the cell as unsigned.
        assertEquals("the gate stands in the wall", 3, GameCanvas2.cellGrid[8][12] & 0xff);
        Emulator.walk(Canvas.DOWN, 3, 3);
        Emulator.walk(Canvas.RIGHT, 6, 3);
        Emulator.bump(Canvas.UP);
        Emulator.talk();
        assertEquals("flag 1", 2, GameCanvas2.bitFlags[0]);
        assertEquals("variable 1", 1, GameCanvas2.variables[0]);
        assertEquals("points", 50, Unit.score);
        Emulator.readDialog();
        // Two frames let the rules be evaluated again after the flag change before the rule index
        // and the cell are read.
        Emulator.frames(2);
        assertEquals("the keeper's second rule holds", 1, Emulator.moverField(keeper, "currentIndex"));
        assertEquals("the gate is gone", 0, GameCanvas2.cellGrid[8][12] & 0xff);
    }
}
