/*
 * Enters level 1 and bumps right from tile (8,3), which the test expects to cost all hit points.
 * It then waits until play resumes with variable index 45 at 1. Afterwards it checks that the
 * saved game came back with full hit points, a 20-point penalty, the saved position and flag, and
 * that the death count was written into the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void losingAllHitPointsReloadsTheSaveWithItsPenalty() throws Exception {
        Emulator.newGame();
        Emulator.askKeeper();
        Emulator.enterLevelOne();
        Emulator.walk(Canvas.RIGHT, 8, 3);
        Emulator.bump(Canvas.RIGHT);
        Emulator.waitFor("the save to reload", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas2.state == 4 && GameCanvas2.variables[45] == 1;
            }
        });
        assertFalse(Unit.frozen);
        assertEquals("hit points refilled", 12, Unit.hpPacked & 0xffff);
        assertEquals("20 points taken from the saved 50", 30, Unit.score);
        assertEquals(1, GameCanvas2.getLevelId());
        assertEquals(7, Emulator.footX());
        assertEquals(3, Emulator.footY());
        assertEquals("the save kept flag 1", 2, GameCanvas2.bitFlags[0]);
        assertFalse(GameCanvas2.isGameOver());
        java.io.DataInputStream save = Emulator.save();
        // 10 header bytes and the variable count short put the first variable at byte 12, and 2 *
        // 45 more bytes reach the short of variable index 45.
        save.skipBytes(12 + 2 * 45);
        assertEquals("the death is saved", 1, save.readShort());
    }
}
