/*
 * Checks the start and the main menu entries: new game, continue, options, high scores, credits,
 * help, about and quit, plus the pause page. Most tests begin with freshStart on wiped record
 * stores and use choose and press to move between gameState screens. Where a setting, score or
 * campaign must outlive the MIDlet, the test changes the in-memory value and calls restart, which
 * keeps the record stores, so that only the stored copy can bring it back.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 10 of jobs.md: the start, the main menu and what it opens, pause. */
public class MenuJobsTest extends GameHarness {

   @Test
   public void startReachesTheMainMenuByItselfWithContinueOff() throws Exception {
      // With idle, the game's own timer runs until the main menu appears. Row 1's flag "0"
      // disables Continue when there is no save, so one DOWN from row 0 lands on row 2.
      startMidlet(true, true);
      assertSame(StringTable.mainMenuItems, game.menuItems);
      assertEquals("0", StringTable.mainMenuItems[1][2]);
      press(DOWN);
      assertEquals(2, DotcGameCanvas.menuCursor);
   }

   @Test
   public void newGameTellsTheStorySetsUpTheLordsAndSaves() throws Exception {
      freshStart(2);
      choose(0);
      assertEquals(42, DotcGameCanvas.subState);
      stepUntil(43, 400);
      // the default difficulty (正常) sets up formation 3: the player is a lord of type 3
      assertEquals(3, game.unitType[0]);
      for(int lord = 0; lord < 6; ++lord) {
         assertEquals(lord, DotcGameCanvas.territoryOwner[game.unitHome[lord]]);
         // Each of the six lords owns its home territory, and only lords 0 to 2 have a type below
         // 4.
         assertEquals(lord < 3, game.unitType[lord] < 4);
      }

      // The campaign is saved only when FIRE leaves the subState 43 page, so the store is empty
      // before it and holds one record after it.
      assertEquals(0, RecordStore.openRecordStore("dotc.sav", true).getNumRecords());
      press(FIRE);
      assertEquals(1, DotcGameCanvas.subState);
      assertEquals(1, RecordStore.openRecordStore("dotc.sav", true).getNumRecords());
      choose(8);
      choose(0);
      // With a save present, New game asks first (gameState 8) with the cursor on row 1, and FIRE
      // there goes back to the main menu.
      assertEquals(8, DotcGameCanvas.gameState);
      assertEquals(1, DotcGameCanvas.menuCursor);
      press(FIRE);
      assertEquals(4, DotcGameCanvas.gameState);
      // a second new game starts from the starting garrisons again
      for(int t = 0; t < 18; ++t) {
         DotcGameCanvas.territoryReserve[t] = new int[]{50, 3, 3, 3};
      }

      choose(0);
      press(UP);
      press(FIRE);
      stepUntil(43, 400);
      for(int t = 0; t < 18; ++t) {
         // After a second new game, each unowned territory has its initialStock garrison and each
         // lord's home has 15 troops of kind 0, whatever was left before.
         int garrison = DotcGameCanvas.territoryOwner[t] < 0 ? DotcGameCanvas.initialStock[t] : 15;
         assertArrayEquals(new int[]{garrison, 0, 0, 0}, DotcGameCanvas.territoryReserve[t]);
      }
   }

   @Test
   public void continueLoadsTheSavedCampaign() throws Exception {
      campaign(3);
      game.unitFunds[0] = 77;
      int home = game.unitHome[0];
      choose(8);
      restart();
      // Quitting saved the campaign, so after the restart Continue's flag reads "1" and the gold
      // of 77 comes back.
      assertEquals("1", StringTable.mainMenuItems[1][2]);
      choose(1);
      assertEquals(43, DotcGameCanvas.subState);
      assertEquals(77, game.unitFunds[0]);
      assertEquals(home, game.unitHome[0]);
   }

   @Test
   public void optionsAreKeptForTheNextStart() throws Exception {
      freshStart(4);
      choose(2);
      assertEquals(10, DotcGameCanvas.gameState);
      press(FIRE);
      assertEquals("困难", StringTable.settingItems[0][1]);
      choose(1);
      assertEquals(0, DotcGameCanvas.soundOn);
      choose(2);
      assertEquals(4, DotcGameCanvas.gameState);
      // soundOn is set back to 1 in memory, so the 0 after restart proves it was read from the
      // settings record, as was difficulty 2.
      DotcGameCanvas.soundOn = 1;
      restart();
      assertEquals(2, game.difficulty);
      assertEquals(0, DotcGameCanvas.soundOn);
   }

   @Test
   public void aBetterScoreIsNamedSortedInAndKept() throws Exception {
      freshStart(5);
      choose(3);
      assertEquals(11, DotcGameCanvas.gameState);
      press(FIRE);
      newCampaign();
      game.score = 30;
      for(int t = 0; t < 18; ++t) {
         DotcGameCanvas.territoryOwner[t] = 0;
      }

      choose(7);
      stepUntil(19, 50);

      // Showing the name Form hides the canvas, which sets paused through hideNotify. release lets
      // that happen, and holdTimer takes the stepping back once the canvas is shown again.
      release();
      press(FIRE);
      waitPaused(true);
      Form form = (Form)DotcGameCanvas.gameMidlet.display.getCurrent();
      assertSame(game.nameForm, form);
      game.nameField.setString("ABC");
      pressCommand(form);
      waitPaused(false);
      holdTimer();
      assertEquals(11, DotcGameCanvas.gameState);
      // forgotten here, so that only the record can bring it back
      DotcGameCanvas.highScores[2] = 0;
      restart();
      // 30 sorts in between 50 and 25, and the 5 drops off the end.
      assertArrayEquals(new int[]{100, 50, 30, 25, 10}, DotcGameCanvas.highScores);
      assertEquals("ABC", DotcGameCanvas.highScoreNames[2]);
   }

   @Test
   public void creditsScrollToTheEndAndReturn() throws Exception {
      freshStart(6);
      choose(4);
      assertEquals(6, DotcGameCanvas.gameState);
      int steps = 0;
      while(DotcGameCanvas.gameState == 6 && steps < 1000) {
         step();
         ++steps;
      }

      assertEquals(4, DotcGameCanvas.gameState);
      // The credits run until the offset has passed the 128-pixel screen and every line.
      assertTrue(DotcGameCanvas.scrollOffset >= 128 + StringTable.creditsText.length * game.lineHeight);
   }

   @Test
   public void helpShowsATopicPageAndLeaves() throws Exception {
      freshStart(7);
      choose(5);
      assertEquals(12, DotcGameCanvas.gameState);
      assertSame(StringTable.mainMenuHelpItems, game.menuItems);
      choose(4);
      assertEquals(13, DotcGameCanvas.gameState);
      assertEquals(4, DotcGameCanvas.helpTopic);
      press(FIRE);
      assertEquals(12, DotcGameCanvas.gameState);
      // The help list's row 9 leaves to the main menu.
      choose(9);
      assertEquals(4, DotcGameCanvas.gameState);
   }

   @Test
   public void aboutReturnsOnFire() throws Exception {
      freshStart(8);
      choose(6);
      assertEquals(9, DotcGameCanvas.gameState);
      press(FIRE);
      assertEquals(4, DotcGameCanvas.gameState);
   }

   @Test
   public void quitAsksAndYesEndsTheMidlet() throws Exception {
      freshStart(9);
      choose(7);
      assertEquals(7, DotcGameCanvas.gameState);
      press(FIRE);
      // FIRE on the quit prompt's first row goes back to the main menu and keeps the MIDlet alive;
      // UP then FIRE ends it.
      assertEquals(4, DotcGameCanvas.gameState);
      assertNotNull(MIDletBridge.getMIDletContext(DotcGameCanvas.gameMidlet));
      choose(7);
      press(UP);
      // the emulator stops painting an ended MIDlet, so this last tick is not followed by a paint
      game.keyPressed(game.getKeyCode(FIRE));
      game.tick();
      assertNull(MIDletBridge.getMIDletContext(DotcGameCanvas.gameMidlet));
   }

   @Test
   public void pauseHaltsTheGameAndHidingStopsTheTimer() throws Exception {
      freshStart(10);
      // The raw key code -7 is pressed without a tick of its own. The tick that the DOWN press
      // runs opens the pause page with the cursor at 0.
      game.keyPressed(-7);
      press(DOWN);
      assertTrue(DotcGameCanvas.pauseShown);
      assertEquals(0, DotcGameCanvas.menuCursor);
      press(FIRE);
      assertFalse(DotcGameCanvas.pauseShown);
      release();
      DotcGameCanvas.gameMidlet.display.setCurrent(new Form(""));
      waitPaused(true);
      DotcGameCanvas.gameMidlet.display.setCurrent(game);
      waitPaused(false);
      // shown again with the pause page up, and the game's own timer runs: FIRE closes it
      assertTrue(DotcGameCanvas.pauseShown);
      game.keyPressed(game.getKeyCode(FIRE));
      for(int i = 0; i < 100 && DotcGameCanvas.pauseShown; ++i) {
         Thread.sleep(20);
      }

      assertFalse(DotcGameCanvas.pauseShown);
      holdTimer();
   }
}
