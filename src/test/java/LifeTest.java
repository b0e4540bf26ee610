/*
 * Drives the game to the title with music on, checks the player's state in the title and in the
 * level, then calls the MIDlet's pause, start and destroy methods directly. It checks that the
 * player and the canvas loop follow each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class LifeTest {

    private static Player music() throws Exception {
        return (Player) Emulator.field("music");
    }

    /**
     * Counts the stack frames of GameCanvas2.run over every live thread, so a second loop started
     * by a resume, or a loop left after destroy, changes the count.
     */
    private static int loops() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameCanvas2") && stack[i].getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void musicPlaysAndTheMidletPausesResumesAndEnds() throws Exception {
        Emulator.start();
        Emulator.waitForState(32);
        Emulator.press(Canvas.FIRE);
        // In the music prompt a side press changes the default answer of music off, so the title
        // and level songs play.
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(1);
        assertEquals("the title song", Player.STARTED, music().getState());
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(4);
        assertEquals("the level's song", Player.STARTED, music().getState());

        MainMidlet.instance.pauseApp();
        assertEquals(Player.PREFETCHED, music().getState());
        // Waits a couple of frames so that a frame already under way can finish before the tick is
        // sampled; after that the tick must not move for 200 ms.
        Emulator.frames(2);
        long tick = GameCanvas2.tick;
        Thread.sleep(200);
        assertEquals("the loop stands while paused", tick, GameCanvas2.tick);

        MainMidlet.instance.startApp();
        assertSame(Emulator.canvas, Display.getDisplay(MainMidlet.instance).getCurrent());
        assertEquals(Player.STARTED, music().getState());
        Emulator.frames(4);
        // Resuming must reuse the paused canvas and its thread rather than start another loop.
        assertEquals("one loop runs", 1, loops());

        // The player is kept before destroy because the field is cleared, and only the kept
        // reference can show that it was closed.
        Player player = music();
        MainMidlet.instance.destroyApp(true);
        assertEquals("the music player is closed", Player.CLOSED, player.getState());
        assertNull(music());
        Thread.sleep(200);
        assertEquals(0, loops());
    }
}
