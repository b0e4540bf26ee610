/*
 * Picks a language and music off in the first-start screens, then changes the language and the
 * volume from the title menu. After each change it checks the options record, laid out as
 * language, volume and a zero byte. A destroy and a start then show that the stored options are
 * read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void languageAndVolumeAreSavedAndReadBackAtTheNextStart() throws Exception {
        Emulator.start();
        Emulator.waitForState(32);
        // Two steps right from the first offered language give language 3, where StartTest's one
        // step gives 2.
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        // Fire in the music prompt with its default, off, stores volume 0.
        Emulator.press(Canvas.FIRE);
        assertArrayEquals("Spanish, music off", new byte[] { 3, 0, 0 }, Emulator.options());

        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForState(1);
        Object texts = ((byte[][]) Emulator.field("menuLabels"))[0];
        // One turn left from new game reaches the language icon, index 5.
        Emulator.turn(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        assertEquals("the language page shows the language", 3, Emulator.menuIndex());
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.RIGHT);
        // Two steps right from language 3 wrap round to 0.
        Emulator.press(Canvas.FIRE);
        assertEquals("from French round to German", (byte) 0, Emulator.field("language"));
        assertArrayEquals(new byte[] { 0, 0, 0 }, Emulator.options());
        // A language change rebuilds the label arrays, so the array taken before must not be the
        // current one.
        assertNotSame("the texts are read again", texts, ((byte[][]) Emulator.field("menuLabels"))[0]);

        Emulator.turn(Canvas.RIGHT);
        Emulator.turn(Canvas.RIGHT);
        Emulator.turn(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        assertEquals("volume", 1, Emulator.menuPage());
        Emulator.press(Canvas.LEFT);
        assertEquals("not below 0", 0, Emulator.field("volume"));
        // Holding right for 120 frames pushes the volume against its cap of 120; one left press
        // then gives 115, so a press moves it by 5.
        Emulator.canvas.keyPressed(Emulator.canvas.getKeyCode(Canvas.RIGHT));
        Emulator.frames(120);
        Emulator.canvas.keyReleased(Emulator.canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("not above 120", 120, Emulator.field("volume"));
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        assertArrayEquals(new byte[] { 0, 115, 0 }, Emulator.options());

        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance.startApp();
        // With a stored volume above 0 the start goes straight to the music prompt, state 64, and
        // skips the language choice.
        assertEquals("music on: the music prompt, not the languages", 64, GameCanvas2.state);
        assertEquals((byte) 0, Emulator.field("language"));
        assertEquals(115, Emulator.field("volume"));
    }
}
