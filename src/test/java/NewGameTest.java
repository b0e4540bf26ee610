/*
 * Goes to the title, checks that new game is selected and that the texts and sprite sheets are
 * loaded. It then starts a new game and checks the first map, the player's foot tile (4,4), the 48
 * variables and the loaded objects. Finally it reads the save written at the map entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void theTitleLoadsTheTextsAndANewGameStartsOnTheFirstMap() throws Exception {
        Emulator.toTitle();
        assertEquals("new game is selected", (byte) 0, Emulator.field("menuIndex"));
        assertEquals(8, ((byte[][]) Emulator.field("menuLabels"))[0].length);
        assertNotNull("the sheets are loaded", GridMover.sprites);

        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(4);
        assertEquals(0, GameCanvas2.getLevelId());
        assertEquals(4, Emulator.footX());
        assertEquals(4, Emulator.footY());
        assertEquals(48, GameCanvas2.variables.length);
        assertTrue("the map's objects are loaded", GameCanvas2.gridMovers[16] != null);

        DataInputStream save = Emulator.save();
        // The counts are read from the save itself, so the level byte is reached without assuming
        // how many variables or flag bytes there are.
        assertEquals("unit", 0, save.readByte());
        save.readByte();
        save.readLong();
        save.skipBytes(2 * save.readShort());
        save.skipBytes(save.readShort());
        assertEquals("level", 0, save.readByte());
        assertEquals("x", 4, save.readByte());
        // The row is stored one above the foot row, because footY adds 1 to posY >> 4.
        assertEquals("foot row - 1", 3, save.readByte());
    }
}
