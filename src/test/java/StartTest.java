/*
 * On a first start, one step right and fire choose language 2. The music prompt's right and fire
 * then turn music on, and the options record is saved as language 2, volume 60 and 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartOffersTheLanguagesThenTheMusicPromptAndTheSplash() throws Exception {
        Emulator.start();
        Emulator.waitForState(32);

        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(64);
        assertEquals("English is offered first, Italian after one step right", (byte) 2, Emulator.field("language"));

        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(0x80);
        assertArrayEquals("music on is saved with the language", new byte[] { 2, 60, 0 }, Emulator.options());
    }
}
