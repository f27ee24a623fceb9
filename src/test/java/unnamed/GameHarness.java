package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;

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
    * Starts the MIDlet with the record stores kept unless wipe is set. With idle, the game's own
    * timer runs until the main menu comes by itself; otherwise the test holds the timer at once
    * and presses FIRE through the logo, splash and loading screens.
    */
   static void startMidlet(boolean wipe, boolean idle) throws Exception {
      stopMidlet();
      if(wipe) {
         deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
      }

      DotcGameCanvas.gameMidlet = null;
      DotcGameCanvas.paused = false;
      DotcGameCanvas.needsRedraw = false;
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--resizableDevice", "128", "128", "DOTC.DotcMidlet"});
      long end = System.currentTimeMillis() + 20000;
      while(game == null || !game.isShown() || idle && (DotcGameCanvas.gameState != 4 || !game.loaded)) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("the main menu was not reached, gameState " + DotcGameCanvas.gameState);
         }

         Thread.sleep(20);
         if(DotcGameCanvas.gameMidlet != null && DotcGameCanvas.gameMidlet.display != null) {
            game = (DotcGameCanvas)DotcGameCanvas.gameMidlet.display.getCurrent();
         }
      }

      holdTimer();
      for(int i = 0; i < 50 && DotcGameCanvas.gameState != 4; ++i) {
         press(FIRE);
      }

      assertEquals(4, DotcGameCanvas.gameState);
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
   static void holdTimer() throws InterruptedException {
      DotcGameCanvas.paused = true;
      Thread.sleep(60);
      step();
   }

   /** Ends the MIDlet through its own quit, if it still runs, and stops the old canvas's timer. */
   @AfterClass
   public static void stopMidlet() {
      if(game != null) {
         if(MIDletBridge.getMIDletContext(DotcGameCanvas.gameMidlet) != null) {
            DotcGameCanvas.gameMidlet.quit();
         }

         DotcGameCanvas.paused = false;
         game.hideNotify();

         game = null;
      }
   }

   /**
    * Lets the game's own timer run, for a screen change: showing another screen then stops it
    * (hideNotify) and showing the canvas again starts it (showNotify).
    */
   static void release() {
      DotcGameCanvas.paused = false;
   }

   /** Waits for hideNotify (paused) or showNotify (not paused). */
   static void waitPaused(boolean paused) throws InterruptedException {
      for(int i = 0; i < 100 && DotcGameCanvas.paused != paused; ++i) {
         Thread.sleep(20);
      }

      assertEquals(paused, DotcGameCanvas.paused);
   }

   /**
    * A fresh MIDlet on empty record stores, at the main menu, with a seeded random and the
    * settings a first start has.
    */
   static void freshStart(long seed) throws Exception {
      DotcGameCanvas.soundOn = 1;
      DotcGameCanvas.vibrationOn = 0;
      System.arraycopy(new int[]{100, 50, 25, 10, 5}, 0, DotcGameCanvas.highScores, 0, 5);
      System.arraycopy(new String[]{"\u65e0\u540d", "\u866b\u866b", "\u5c0f\u732a", "\u82f9\u679c", "\u661f\u661f"}, 0, DotcGameCanvas.highScoreNames, 0, 5);
      startMidlet(true, false);
      DotcGameCanvas.random = new Random(seed);
   }

   /** A fresh MIDlet's new campaign, at the campaign menu. */
   static void campaign(long seed) throws Exception {
      freshStart(seed);
      newCampaign();
   }

   /** Quits and starts the MIDlet again on the same record stores. */
   static void restart() throws Exception {
      startMidlet(false, false);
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

   /** Steps until the campaign reaches the subState, at most limit ticks. */
   static void stepUntil(int sub, int limit) {
      for(int i = 0; i < limit && DotcGameCanvas.subState != sub; ++i) {
         step();
      }

      assertEquals(sub, DotcGameCanvas.subState);
   }

   /** Presses FIRE until the campaign reaches the subState, at most limit ticks. */
   static void fireUntil(int sub, int limit) {
      for(int i = 0; i < limit && DotcGameCanvas.subState != sub; ++i) {
         press(FIRE);
      }

      assertEquals(sub, DotcGameCanvas.subState);
   }

   /** Moves the menu cursor down to the row and presses FIRE. */
   static void choose(int row) {
      while(DotcGameCanvas.menuCursor != row) {
         press(DOWN);
      }

      press(FIRE);
   }

   /** A territory next to the one given that is not its own lord's home. */
   static int beside(int territory) {
      for(int t = 0; t < 18; ++t) {
         int owner = DotcGameCanvas.territoryOwner[t] < 0 ? 0 : DotcGameCanvas.territoryOwner[t];
         for(int dir = 0; dir < 8; ++dir) {
            if(DotcGameCanvas.neighbors[t][dir] == territory && game.unitHome[owner] != t) {
               return t;
            }
         }
      }

      throw new AssertionError("no neighbour");
   }

   /** Moves the map cursor to the territory with the arrow keys, along moveTable. */
   static void mapTo(int territory) {
      int[] from = new int[18];
      int[] key = new int[18];
      Arrays.fill(from, -1);
      ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
      queue.add(territory);
      from[territory] = territory;
      int[] keys = {UP, RIGHT, DOWN, LEFT};
      // searched backwards: from[t] is the next territory on the way from t to the target
      while(!queue.isEmpty()) {
         int to = queue.poll();
         for(int t = 0; t < 18; ++t) {
            for(int dir = 0; dir < 4; ++dir) {
               if(from[t] < 0 && DotcGameCanvas.moveTable[t][dir] == to) {
                  from[t] = to;
                  key[t] = keys[dir];
                  queue.add(t);
               }
            }
         }
      }

      while(DotcGameCanvas.selectedTerritory != territory) {
         press(key[DotcGameCanvas.selectedTerritory]);
      }
   }

   /** Presses the first command of a screen, as its soft key would. */
   static void pressCommand(Displayable screen) throws Exception {
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      commands.setAccessible(true);
      listener.setAccessible(true);
      Command command = (Command)((Vector<?>)commands.invoke(screen)).elementAt(0);
      ((CommandListener)listener.invoke(screen)).commandAction(command, screen);
   }

   /** From the main menu: a new game up to the campaign menu. */
   static void newCampaign() {
      choose(0);
      press(FIRE);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.subState);
   }
}
