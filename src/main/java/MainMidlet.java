/*
 * Runs the game as a MIDlet, keeping one shared GameCanvas2 that is shown and started on each
 * start, stopped on pause, and stopped with its song and released on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    static MainMidlet instance;
    private static GameCanvas2 canvas;

    public MainMidlet() {
      instance = this;
    }

    public void startApp() {
      // Pausing keeps the canvas, so resuming reuses it; a new one is built only after destroyApp.
      if (canvas == null) {
        System.gc();

        canvas = new GameCanvas2();
      }
      Display.getDisplay(instance).setCurrent(canvas);

      canvas.start();
    }

    public void pauseApp() {
      if(canvas != null) {
        canvas.stop();
      }
    }

    public void destroyApp(boolean unconditional) {
      if(canvas != null) {
        GameCanvas2.stopSong();
        canvas.stop();

        canvas = null;
      }
      System.gc();
    }

    public static void quitApp() {
      instance.destroyApp(false);
      instance.notifyDestroyed();
      instance = null;
    }
  }
