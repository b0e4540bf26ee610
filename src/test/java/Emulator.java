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
        for (int wait = 0; GameCanvas2.tick < until && wait < count * 40; wait++) {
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

    /** Through the language choice, the music prompt (music off) and the splash to the title. */
    static void toTitle() throws Exception {
        start();
        waitForState(32);
        press(Canvas.FIRE);
        waitForState(64);
        press(Canvas.FIRE);
        waitForState(0x80);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitForState(1);
    }

    /** From the title, where "new game" is selected when there is no save. */
    static void newGame() throws Exception {
        toTitle();
        press(Canvas.FIRE);
        waitForState(4);
    }

    static int footX() {
        return GameCanvas2.player.posX >> 4;
    }

    static int footY() {
        return (GameCanvas2.player.posY >> 4) + 1;
    }

    /**
     * Holds a direction until the player has started the last step to the foot tile (x, y), then
     * lets the step end there.
     */
    static void walk(int gameAction, final int x, final int y) throws Exception {
        int keyCode = canvas.getKeyCode(gameAction);
        frames(2);
        canvas.keyPressed(keyCode);
        waitFor("the player near " + x + "," + y, new Condition() {
            public boolean holds() {
                return GameCanvas2.state != 4 || Math.abs(GameCanvas2.player.posX - (x << 4)) < 16
                        && Math.abs(GameCanvas2.player.posY + 16 - (y << 4)) < 16;
            }
        });
        canvas.keyReleased(keyCode);
        waitFor("the step to end", new Condition() {
            public boolean holds() {
                return GameCanvas2.state != 4
                        || (GameCanvas2.player.posX & 15) == 0 && (GameCanvas2.player.posY & 15) == 0;
            }
        });
    }

    /** Fire while facing an object: its script opens a dialog. */
    static void talk() throws Exception {
        press(Canvas.FIRE);
        waitFor("a dialog", new Condition() {
            public boolean holds() {
                return dialogOpen();
            }
        });
    }

    static boolean dialogOpen() {
        try {
            return (((Byte) field("sceneFlags")).byteValue() & 0x80) != 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Fire turns the pages until the dialog is closed; returns the number of pages. */
    static int readDialog() throws Exception {
        int pages = 0;
        while (dialogOpen()) {
            press(Canvas.FIRE);
            pages++;
        }
        return pages;
    }

    /** Talks to the keeper next to the start: flag 1 is set and the gate opens. */
    static void askKeeper() throws Exception {
        walk(Canvas.RIGHT, 6, 4);
        walk(Canvas.UP, 6, 3);
        bump(Canvas.UP);
        talk();
        readDialog();
    }

    /** Through the open gate onto the door behind it, into level 1. */
    static void enterLevelOne() throws Exception {
        walk(Canvas.RIGHT, 8, 3);
        walk(Canvas.DOWN, 8, 14);
        waitFor("level 1", new Condition() {
            public boolean holds() {
                return GameCanvas2.getLevelId() == 1 && GameCanvas2.state == 4;
            }
        });
    }

    /** The saved game, as the loader wrote it. */
    static java.io.DataInputStream save() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("VDEMBLOCK2", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    /** Turns an icon ring one step and waits until it stands. */
    static void turn(int gameAction) throws Exception {
        press(gameAction);
        waitFor("the ring to stand", new Condition() {
            public boolean holds() {
                try {
                    return ((Integer) field("stepCountdown")).intValue() == -1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    static int menuIndex() throws Exception {
        return ((Byte) field("menuIndex")).intValue();
    }

    static int menuPage() throws Exception {
        return ((Byte) field("menuPage")).intValue();
    }

    /** A press of a direction that is blocked leaves the player where it stands, turned. */
    static void bump(int gameAction) throws Exception {
        press(gameAction);
        frames(6);
    }

    static Object moverField(GridMover mover, String name) throws Exception {
        java.lang.reflect.Field field = GridMover.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mover);
    }

    /** Reads one of the canvas's static fields, most of which are private. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static final int KEY_1 = Canvas.KEY_NUM1;

    /** The options record: language, volume. */
    static byte[] options() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("VDEMOPTIONS", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
