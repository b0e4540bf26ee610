final class GameLoop implements Runnable {

  public final void run() {
    GameCanvas2.needsRedraw = true;

    // State 1 sets up a new game when no GridMover sheet is loaded, and otherwise resumes.
    switch (GameCanvas2.state) {
      case 1:
        if (GridMover.sprites == null) {
          GameCanvas2.clearLevel();
          GameCanvas2.initGame();
          GameCanvas2.setPaused(true);
        } else {
          GameCanvas2.setPaused(false);
        }
        GameCanvas2.fadeTimer = 100;

        GameCanvas2.needsRedraw = true;
        GameCanvas2.updateScreen();
        break;
      case 2:
        // The cached image is dropped and a collection requested before the level is loaded.
        if (GameCanvas2.cachedImage != null) {
          GameCanvas2.cachedImage = null;
          System.gc();
        }

        GameCanvas2.setScreen(2);

        GameCanvas2.setLevel(GameCanvas2.getLevel());

        GameCanvas2.centerOn(GameCanvas2.player.posX, GameCanvas2.player.posY);

        GameCanvas2.refresh();
        System.gc();

        GameCanvas2.loadLevel(GameCanvas2.getLevel());

        GameCanvas2.nextScreen = 4;

        GameCanvas2.needsRedraw = true;
        break;
      case 4:
        GameCanvas2.setDifficulty(GameCanvas2.getDifficulty());

        GameCanvas2.resetCounters();
        GameCanvas2.savedTimer = GameCanvas2.bonusTimer;

        if(!GameCanvas2.isBonusRound()) {
          // Set the time to the session score
          GameCanvas2.setTimer(Unit.score);
        }

        // Release the cached image
        if (GameCanvas2.cachedImage != null) {
          GameCanvas2.cachedImage = null;
        }

        GameCanvas2.setLevel(GameCanvas2.getLevel());

        GameCanvas2.centerOn(GameCanvas2.player.posX, GameCanvas2.player.posY);
        GameCanvas2.refresh();

        // A pending level is started instead of reloading the current one.
        if (GameCanvas2.pendingLevel >= 0) {
          GameCanvas2.startLevel(GameCanvas2.pendingLevel, false);
        } else {
          GameCanvas2.loadLevel(GameCanvas2.getLevel());
        }

        // Clearing timer ends the damage cooldown and the blinking.
        Unit.timer = 0;

        if (GameCanvas2.isBonusRound()) {
          // frozen must be cleared first, because heal returns at once while it is set. Healing
          // 100% of 1000 then fills HP to its maximum.
          Unit.frozen = false;
          Unit.heal((1000) & 0xffff, 100);
          // Bonus rounds take 20 from the time left, floored at 0, and the score becomes the
          // remaining time.
          GameCanvas2.setTimer(GameCanvas2.getTimeLeft() > 20 ? GameCanvas2.getTimeLeft() - 20 : 0);
          Unit.score = GameCanvas2.getTimeLeft();

          ++(GameCanvas2.bonusCounters[45]);

          GameCanvas2.setScreen(2);
          GameCanvas2.showBonus(false);
        }

        GameCanvas2.nextScreen = 4;
        GameCanvas2.pendingEvents.removeAllElements();

        GameCanvas2.needsRedraw = true;
        break;
      case 8:
        GameCanvas2.setPaused(false);
        GameCanvas2.updateScreen();
        break;
    }
  }
}
