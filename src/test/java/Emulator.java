import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless host, the way the emulator starts it, with the
 * record stores in memory, and presses the canvas's keys. Each test class runs in its own JVM.
 */
final class Emulator {

    interface Condition {
        boolean holds();
    }

    static GameCanvas2 canvas;

    static GameCanvas2 start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return MainMidlet.instance != null
                        && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas2;
            }
        });
        canvas = (GameCanvas2) Display.getDisplay(MainMidlet.instance).getCurrent();
        return canvas;
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas2.state == state;
            }
        });
    }

    /** Waits some frames of the canvas's loop. */
    static void frames(int count) throws InterruptedException {
        long until = GameCanvas2.tick + count;
        while (GameCanvas2.tick < until) {
            Thread.sleep(5);
        }
    }

    /** A press of a game action (Canvas.FIRE, Canvas.LEFT, ...) held for a few frames. */
    static void press(int gameAction) throws InterruptedException {
        pressKey(canvas.getKeyCode(gameAction));
    }

    static void pressKey(int keyCode) throws InterruptedException {
        frames(5);
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Reads one of the canvas's static fields, most of which are private. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static final int KEY_1 = Canvas.KEY_NUM1;
}
