package unnamed;

import java.io.File;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Starts DOTC.DotcMidlet in MicroEmulator's Headless, as the phone would, and then drives the game
 * tick by tick: the game's own timer is held (paused) and each step runs tick() and the paint that
 * the game waits for, so a key is seen by exactly the ticks a test asks for.
 */
public abstract class GameHarness {

   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
   static final int FIRE = Canvas.FIRE;
   static DotcGameCanvas game;

   /**
    * Starts the MIDlet and waits, with the game's own timer running, until it reaches the main
    * menu by itself. The record stores are kept unless wipe is set.
    */
   static void startMidlet(boolean wipe) throws Exception {
      stopMidlet();
      if(wipe) {
         deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
      }

      DotcGameCanvas.gameMidlet = null;
      DotcGameCanvas.paused = false;
      DotcGameCanvas.needsRedraw = false;
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--resizableDevice", "128", "128", "DOTC.DotcMidlet"});
      long end = System.currentTimeMillis() + 20000;
      while(DotcGameCanvas.gameState != 4 || game == null || !game.loaded) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("the main menu was not reached, gameState " + DotcGameCanvas.gameState);
         }

         Thread.sleep(20);
         if(DotcGameCanvas.gameMidlet != null && DotcGameCanvas.gameMidlet.display != null) {
            game = (DotcGameCanvas)DotcGameCanvas.gameMidlet.display.getCurrent();
         }
      }

      hold();
   }

   /** The file record stores (".rs") that the emulator keeps under the test's own home folder. */
   static void deleteStores(File folder) {
      File[] files = folder.listFiles();
      for(int i = 0; files != null && i < files.length; ++i) {
         if(files[i].isDirectory()) {
            deleteStores(files[i]);
         } else if(files[i].getName().endsWith(".rs")) {
            files[i].delete();
         }
      }
   }

   /** Holds the game's timer, so that the test steps it. */
   static void hold() throws InterruptedException {
      DotcGameCanvas.paused = true;
      Thread.sleep(60);
      step();
   }

   /** Ends the MIDlet through its own quit and stops the old canvas's timer. */
   static void stopMidlet() {
      if(game != null) {
         DotcGameCanvas.gameMidlet.quit();
         DotcGameCanvas.paused = false;
         game.hideNotify();
         game = null;
      }
   }

   /** A fresh MIDlet on empty record stores, at the main menu, with a seeded random. */
   static void freshStart(long seed) throws Exception {
      startMidlet(true);
      DotcGameCanvas.random = new Random(seed);
   }

   static void step() {
      game.tick();
      game.serviceRepaints();
   }

   static void steps(int count) {
      for(int i = 0; i < count; ++i) {
         step();
      }
   }

   /** Presses a key for one tick. */
   static void press(int action) {
      hold(action, 1);
   }

   static void hold(int action, int ticks) {
      game.keyPressed(game.getKeyCode(action));
      steps(ticks);
      game.keyReleased(game.getKeyCode(action));
   }

   /** Presses FIRE until the campaign reaches the subState, at most limit ticks. */
   static void fireUntil(int sub, int limit) {
      for(int i = 0; i < limit && DotcGameCanvas.subState != sub; ++i) {
         press(FIRE);
      }

      org.junit.Assert.assertEquals(sub, DotcGameCanvas.subState);
   }

   /** Moves the menu cursor down to the row and presses FIRE. */
   static void choose(int row) {
      while(DotcGameCanvas.menuCursor != row) {
         press(DOWN);
      }

      press(FIRE);
   }

   /** From the main menu: a new game up to the campaign menu. */
   static void newCampaign() {
      choose(0);
      press(FIRE);
      press(FIRE);
      org.junit.Assert.assertEquals(1, DotcGameCanvas.subState);
   }
}
