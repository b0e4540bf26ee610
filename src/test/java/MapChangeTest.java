/*
 * Enters level 1 through the door and reads the save written at that entry field by field. It then
 * walks back up through the level's top door and checks that level 0 is entered at its foot tile
 * (8,15) and that the new entry saved level 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapChangeTest {

    @Test
    public void aDoorChangesTheMapAndEachEntrySaves() throws Exception {
        Emulator.newGame();
        Emulator.askKeeper();
        Emulator.enterLevelOne();
        assertEquals(7, Emulator.footX());
        assertEquals(3, Emulator.footY());
        assertEquals("facing down", 2, GameCanvas2.player.facing);

        DataInputStream save = Emulator.save();
        // Layout: 10 header bytes, a short variable count (48), the variables as shorts, a short
        // byte count for the flags, then the three flag bytes, then level, x, foot row minus 1 and
        // an int score.
        save.skipBytes(10);
        assertEquals(48, save.readShort());
        assertEquals("variable 1", 1, save.readShort());
        save.skipBytes(2 * 47);
        save.skipBytes(2);
        assertEquals("flag 1", 2, save.readByte());
        save.skipBytes(2);
        assertEquals("level", 1, save.readByte());
        assertEquals("x", 7, save.readByte());
        assertEquals("foot row - 1", 2, save.readByte());
        assertEquals("score", 50, save.readInt());

        Emulator.walk(Canvas.UP, 7, 1);
        Emulator.waitFor("level 0", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas2.getLevelId() == 0 && GameCanvas2.state == 4;
            }
        });
        assertEquals(8, Emulator.footX());
        assertEquals(15, Emulator.footY());
        save = Emulator.save();
        // 10 + 2 + 96 + 2 + 3 = 113 bytes lands on the level byte.
        save.skipBytes(10 + 2 + 2 * 48 + 2 + 3);
        assertEquals("level", 0, save.readByte());
    }
}
