final class GameLoop implements Runnable {

  public final void run() {
    GameCanvas2.needsRedraw = true;

    // Request 1 loads the texts and the game data on the first title, when no GridMover sheet is
    // loaded yet, and otherwise only resets the game data; it ends in the title menu.
    switch (GameCanvas2.nextAction) {
      case 1:
        if (GridMover.sprites == null) {
          GameCanvas2.clearLevel();
          GameCanvas2.readStrings();
          GameCanvas2.readStory();
          GameCanvas2.loadLevel(true);
        } else {
          GameCanvas2.loadLevel(false);
        }
        GameCanvas2.loadPercent = 100;

        GameCanvas2.needsRedraw = true;
        GameCanvas2.showTitleMenu();
        break;
      case 2:
        // The backdrop is dropped and a collection requested before the level is loaded. The game
        // is saved at each map entry.
        if (GameCanvas2.backgroundImage != null) {
          GameCanvas2.backgroundImage = null;
          System.gc();
        }

        GameCanvas2.saveBlock(2);

        GameCanvas2.initLevel(GameCanvas2.getLevelId());

        GameCanvas2.centerCamera(GameCanvas2.player.posX, GameCanvas2.player.posY);

        GameCanvas2.rebuildBufferStatic();
        System.gc();

        GameCanvas2.playSongForLevel(GameCanvas2.getLevelId());

        GameCanvas2.state = 4;

        GameCanvas2.needsRedraw = true;
        break;
      case 4:
        GameCanvas2.loadBlock(GameCanvas2.getSaveSlot());

        GameCanvas2.lastInputTick = GameCanvas2.tick;

        if(!GameCanvas2.isGameOver()) {
          // Remember the loaded score
          GameCanvas2.setScore(Unit.score);
        }

        // Release the backdrop
        if (GameCanvas2.backgroundImage != null) {
          GameCanvas2.backgroundImage = null;
        }

        GameCanvas2.initLevel(GameCanvas2.getLevelId());

        GameCanvas2.centerCamera(GameCanvas2.player.posX, GameCanvas2.player.posY);
        GameCanvas2.rebuildBufferStatic();

        // A song pinned by a script is played instead of the level's own.
        if (GameCanvas2.currentSong >= 0) {
          GameCanvas2.switchSong(GameCanvas2.currentSong, false);
        } else {
          GameCanvas2.playSongForLevel(GameCanvas2.getLevelId());
        }

        // Clearing hurtTimer ends the damage cooldown and the blinking.
        Unit.hurtTimer = 0;

        if (GameCanvas2.isGameOver()) {
          // frozen must be cleared first, because heal returns at once while it is set. Healing
          // 100% of 1000 then fills HP to its maximum.
          Unit.frozen = false;
          Unit.heal(1000, 100);
          // Game over takes 20 from the saved score, floored at 0, and counts the death in
          // variable 46.
          GameCanvas2.setScore(GameCanvas2.getScore() > 20 ? GameCanvas2.getScore() - 20 : 0);
          Unit.score = GameCanvas2.getScore();

          ++(GameCanvas2.variables[45]);

          GameCanvas2.saveBlock(2);
          GameCanvas2.clearGameOver(false);
        }

        GameCanvas2.state = 4;
        GameCanvas2.effects.removeAllElements();

        GameCanvas2.needsRedraw = true;
        break;
      case 8:
        GameCanvas2.loadLevel(false);
        GameCanvas2.showTitleMenu();
        break;
    }
  }
}
