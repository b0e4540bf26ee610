/*
 * Drives a new game through the emulator with the arrow keys and checks the player's foot tile
 * after each move. It also checks that a greeter object and a wall stop movement, and that the
 * camera scrolls as the player walks right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {

    @Test
    public void theArrowsWalkAndScrollWhileWallsAndObjectsBlock() throws Exception {
        Emulator.newGame();
        assertEquals(0, GameCanvas2.cameraX);

        Emulator.walk(Canvas.UP, 4, 2);
        Emulator.walk(Canvas.LEFT, 3, 2);
        Emulator.bump(Canvas.LEFT);
        assertEquals("the greeter at (2, 2) blocks", 3, Emulator.footX());
        assertEquals(4, GameCanvas2.player.facing);

        Emulator.walk(Canvas.DOWN, 3, 4);
        Emulator.walk(Canvas.RIGHT, 22, 4);
        assertTrue("the map scrolled with the player", GameCanvas2.cameraX < 0);
        Emulator.bump(Canvas.RIGHT);
        assertEquals("the wall blocks", 22, Emulator.footX());
        assertEquals(4, Emulator.footY());
    }
}
