/*
 * Calls the game's rule methods directly on a new campaign of the running MIDlet. These cover
 * battle rounds and withdrawals, the computer lords' buying, spreading and attacks, held-key
 * steps, the catapult and lance windows, the raid guard, and the save, settings and high-score
 * records. Before each test, a campaign with seed 31 is started and the player's home is recorded.
 * Helpers put troop counts in place and call beginBattle, or step the game when a rule only shows
 * through its screens.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, on a new campaign of the running MIDlet. */
public class RulesTest extends GameHarness {

   /**
    * The player's home territory, read once per test.
    */
   int home;

   @Before
   public void startCampaign() throws Exception {
      campaign(31);
      this.home = game.unitHome[0];
   }

   /**
    * Copies four unit counts into the attacker's field army and the territory's reserve, then
    * starts the battle on that territory.
    */
   static void battle(int territory, int attacker, int[] attackers, int[] defenders) {
      System.arraycopy(attackers, 0, game.unitStock[attacker], 0, 4);
      System.arraycopy(defenders, 0, DotcGameCanvas.territoryReserve[territory], 0, 4);
      game.beginBattle(territory, attacker, 1);
   }

   // the battle

   @Test
   public void aRoundCostsBothSidesUntilOneIsGone() {
      int t = beside(this.home);
      battle(t, 0, new int[]{100, 0, 0, 0}, new int[]{4, 0, 0, 0});
      game.chooseTactics();
      int result = 0;
      for(int round = 0; round < 20 && result == 0; ++round) {
         int before = DotcGameCanvas.battleTroops[1][0];
         result = game.resolveRound();
         // Each round's battleLosses for the defenders equal the drop in their count, and the
         // count never goes below zero. The loop stops at 20 rounds or when resolveRound returns
         // nonzero.
         assertEquals(before - DotcGameCanvas.battleTroops[1][0], DotcGameCanvas.battleLosses[1][0]);
         assertTrue(DotcGameCanvas.battleTroops[1][0] >= 0);
      }

      assertEquals(1, result);
      battle(t, 0, new int[]{1, 0, 0, 0}, new int[]{100, 0, 0, 0});
      game.chooseTactics();
      result = 0;
      for(int round = 0; round < 20 && result == 0; ++round) {
         result = game.resolveRound();
      }

      // resolveRound returns 1 when the defenders are gone and 2 when the attackers are: 100
      // against 4 gives 1, and 1 against 100 gives 2.
      assertEquals(2, result);
   }

   @Test
   public void aWeakDefenderAwayFromHomeWithdrawsAndItsSurvivorsGoHome() {
      int t = beside(game.unitHome[2]);
      DotcGameCanvas.territoryOwner[t] = 2;
      int reserve = DotcGameCanvas.territoryReserve[game.unitHome[2]][0];
      battle(t, 1, new int[]{100, 0, 0, 0}, new int[]{5, 0, 0, 0});
      game.updateBattle();
      // Lord 2's five defenders on land away from its home withdraw with tactic 0 on the first
      // update. The land goes to the attacker, and the survivors join the home's reserve.
      assertEquals(0, DotcGameCanvas.chosenTactic[1]);
      assertTrue(DotcGameCanvas.routed);
      assertEquals(1, DotcGameCanvas.territoryOwner[t]);
      assertEquals(reserve + DotcGameCanvas.battleTroops[1][0], DotcGameCanvas.territoryReserve[game.unitHome[2]][0]);
   }

   @Test
   public void bothSidesWithdrawingLeaveTheLandNeutral() {
      int t = beside(this.home);
      DotcGameCanvas.territoryOwner[t] = 2;
      game.unitLocation[0] = t;
      battle(t, 0, new int[]{100, 0, 0, 0}, new int[]{2, 0, 0, 0});
      DotcGameCanvas.subState = 5;
      press(FIRE);
      // UP then FIRE chooses the player's tactic. After both sides withdraw, the land is neutral
      // again with its initialStock garrison, and the army is back home.
      press(UP);
      press(FIRE);
      for(int i = 0; i < 50 && DotcGameCanvas.battlePhase == 1; ++i) {
         step();
      }

      assertEquals(-1, DotcGameCanvas.territoryOwner[t]);
      assertEquals(this.home, game.unitLocation[0]);
      assertEquals(DotcGameCanvas.initialStock[t], DotcGameCanvas.territoryReserve[t][0]);
   }

   @Test
   public void takingAHomeHandsOverAllItsLand() {
      int home2 = game.unitHome[2];
      int other = beside(home2);
      DotcGameCanvas.territoryOwner[other] = 2;
      game.unitLocation[2] = other;
      // new int[4] leaves the home with no defenders, so one update takes it, and lord 2's other
      // territory passes to the winner too.
      battle(home2, 1, new int[]{20, 0, 0, 0}, new int[4]);
      game.updateBattle();
      assertEquals(1, DotcGameCanvas.territoryOwner[home2]);
      assertEquals(1, DotcGameCanvas.territoryOwner[other]);
      assertEquals(0, game.countTerritoriesOf(2));
   }

   @Test
   public void aLostBattleCostsScoreButNotBelowZero() {
      game.score = 10;
      int t = beside(this.home);
      DotcGameCanvas.territoryOwner[t] = -1;
      battle(t, 0, new int[]{5, 0, 0, 0}, new int[]{50, 0, 0, 0});
      DotcGameCanvas.subState = 5;
      press(FIRE);
      press(UP);
      press(FIRE);
      for(int i = 0; i < 50 && DotcGameCanvas.battlePhase != 3; ++i) {
         step();
      }

      assertEquals(2, DotcGameCanvas.battleResult);
      // Losing takes score from 10 down to 0, not below it. The survivors go home as the army's
      // stock, and the neutral survivors stay in the land's reserve.
      assertEquals(0, game.score);
      assertEquals(this.home, game.unitLocation[0]);
      assertEquals(DotcGameCanvas.battleTroops[0][0], game.unitStock[0][0]);
      // the neutral defenders that are left keep the land
      assertEquals(DotcGameCanvas.battleTroops[1][0], DotcGameCanvas.territoryReserve[t][0]);
   }

   @Test
   public void retreatIsNotOfferedAtThePlayersOwnHome() {
      battle(this.home, 1, new int[]{30, 0, 0, 0}, new int[]{10, 0, 0, 0});
      // menuFirst is 1 at the player's home, so the retreat row is skipped there; it is 0 on any
      // other land of the player's.
      assertEquals(1, DotcGameCanvas.menuFirst);
      int t = beside(this.home);
      DotcGameCanvas.territoryOwner[t] = 0;
      battle(t, 1, new int[]{30, 0, 0, 0}, new int[]{10, 0, 0, 0});
      assertEquals(0, DotcGameCanvas.menuFirst);
   }

   @Test
   public void aComputerSideDrawsItsTacticWithItsOwnRank() {
      int rival = 1;
      game.unitRank[rival] = 1;
      // The rival's army is moved off its home, so the battle at the home has the home's own
      // reserve as defenders.
      game.unitLocation[rival] = beside(game.unitHome[rival]);
      battle(game.unitHome[rival], 0, new int[]{100, 0, 0, 0}, new int[]{2, 0, 0, 0});
      // seed 12 rolls 63: the second tactic at rank 1, the best one at ranks 2 and 3
      DotcGameCanvas.random = new Random(12);
      game.chooseTactics();
      assertEquals(DotcGameCanvas.tacticOrder[1][1], DotcGameCanvas.chosenTactic[1]);
   }

   // the computer lords

   @Test
   public void buyingTakesWholePricesAndACastleNeedsAPlace() {
      int rival = 1;
      game.unitFunds[rival] = 40;
      // buyUnits returns the gold spent, in whole prices. Twenty gold buys two units of slot 2 for
      // 16, and 13 gold does not cover one unit of slot 3.
      assertEquals(16, game.buyUnits(rival, 2, 20));
      assertEquals(2, game.unitStock[rival][2]);
      assertEquals(0, game.buyUnits(rival, 3, 13));
      // its only land, the home, has a castle already: the gold comes back
      assertEquals(0, game.buyUnits(rival, 4, 20));
      // Of the 40 gold, only the 16 spent on slot 2 is gone.
      assertEquals(24, game.unitFunds[rival]);
      int t = beside(game.unitHome[rival]);
      DotcGameCanvas.territoryOwner[t] = rival;
      DotcGameCanvas.hasCastle[t] = false;
      // Once the rival owns a castle-less neighbour, the castle costs the full 20 and leaves 4.
      assertEquals(20, game.buyUnits(rival, 4, 20));
      assertTrue(DotcGameCanvas.hasCastle[t]);
      assertEquals(4, game.unitFunds[rival]);
   }

   @Test
   public void troopsAreSpreadOverTheLand() {
      int rival = 1;
      int home1 = game.unitHome[rival];
      int[] land = {home1, beside(home1), beside(beside(home1))};
      for(int t = 0; t < 3; ++t) {
         DotcGameCanvas.territoryOwner[land[t]] = rival;
         DotcGameCanvas.territoryReserve[land[t]][0] = 0;
      }

      game.unitStock[rival][0] = 20;
      game.redistributeTroops(rival);
      // 20 over three territories: 8 kept in the field, 6 to the home, 2 to each
      assertEquals(8, game.unitStock[rival][0]);
      // The home's 8 is its extra 6 plus the 2 that each territory gets: 8 + 8 + 2 + 2 = 20.
      assertEquals(8, DotcGameCanvas.territoryReserve[home1][0]);
      assertEquals(2, DotcGameCanvas.territoryReserve[land[1]][0]);
      assertEquals(2, DotcGameCanvas.territoryReserve[land[2]][0]);
   }

   @Test
   public void aRivalAttacksOnlyWhatItCanReach() {
      int rival = 1;
      int home1 = game.unitHome[rival];
      int open = -1;
      for(int dir = 0; dir < 8; ++dir) {
         int t = DotcGameCanvas.neighbors[home1][dir];
         if(t >= 0) {
            DotcGameCanvas.territoryOwner[t] = 2;
            // Every free neighbour of the rival's home goes to lord 2. Only the first one met
            // keeps no castle, and it is the target expected (subState 29).
            DotcGameCanvas.hasCastle[t] = open >= 0;
            open = open < 0 ? t : open;
         }
      }

      game.unitStock[rival][0] = 50;
      game.planSkirmish(rival);
      assertEquals(29, DotcGameCanvas.subState);
      assertEquals(open, DotcGameCanvas.battleTerritory);
      DotcGameCanvas.hasCastle[open] = true;
      DotcGameCanvas.subState = 1;
      game.planSkirmish(rival);
      // With every neighbour a castle and no catapult, planSkirmish leaves subState at 1. One
      // catapult makes it attack a castle, with a defenseFactor from 1 to 4.
      assertEquals(1, DotcGameCanvas.subState);
      game.unitStock[rival][3] = 1;
      game.planSkirmish(rival);
      assertEquals(29, DotcGameCanvas.subState);
      assertTrue(DotcGameCanvas.defenseFactor >= 1 && DotcGameCanvas.defenseFactor <= 4);
   }

   // keys held in the treasury and the deploy steps

   @Test
   public void aHeldKeyMovesInGrowingSteps() {
      // At 2 gold a unit, 59 gold buys 29 for 58 and leaves 1. After nineteen ticks 26 are staged,
      // and the 7 gold left covers 3 more of the step of 5.
      game.unitFunds[0] = 59;
      choose(0);
      press(DOWN);
      step();
      // one, three pauses, five of 1, ten of 2, then 5; the last step buys what 7 gold covers
      hold(RIGHT, 20);
      assertEquals(29, DotcGameCanvas.stagedAmounts[1]);
      assertEquals(1, game.unitFunds[0]);
      choose(5);
      DotcGameCanvas.territoryReserve[this.home][2] = 7;
      choose(1);
      choose(2);
      step();
      // a source shorter than the step is emptied
      hold(RIGHT, 10);
      assertEquals(7, game.unitStock[0][2]);
      assertEquals(0, DotcGameCanvas.territoryReserve[this.home][2]);
   }

   // the catapult

   @Test
   public void theCatapultWindowShiftsWithEachHit() {
      game.openSiege();
      DotcGameCanvas.subState = 20;
      int[][] shots = {{2, 17, -1}, {2, 18, 0}, {2, 30, 0}, {2, 31, 1}, {0, 19, -1}, {0, 20, 0}, {0, 60, 1}};
      for(int[] shot : shots) {
         // Each row is the hit count, the power and the expected result. Each shot starts from
         // dialogState 2 with the charge cleared. After 2 hits, 18 to 30 hits; with none, 19 falls
         // short, 20 hits and 60 goes over.
         DotcGameCanvas.hitCount = shot[0];
         DotcGameCanvas.dialogState = 2;
         DotcGameCanvas.charging = false;
         DotcGameCanvas.chargePower = 0;
         hold(FIRE, shot[1] + 1);
         for(int i = 0; i < 200 && DotcGameCanvas.dialogState != 5; ++i) {
            step();
         }

         assertEquals("power " + shot[1] + " after " + shot[0] + " hits", shot[2], DotcGameCanvas.shotResult);
      }

      // After the last shot, held 61 ticks, chargePower reads 48.
      assertEquals(48, DotcGameCanvas.chargePower);
   }

   // the joust

   @Test
   public void theLanceHitsOnlyInsideItsWindow() {
      int[][] hits = {{-14, -7}, {-4, 4}, {-9, 0}};
      int[][] misses = {{-3, 0}, {-9, 5}, {-9, -8}, {14, 14}};
      for(int scroll = 0; scroll <= 10; scroll += 10) {
         // The same aims must hit or miss with the scroll at 0 and at 10.
         game.scrollY = scroll;
         for(int[] aim : hits) {
            DotcGameCanvas.aimX = aim[0];
            DotcGameCanvas.aimY = aim[1];
            assertTrue(Arrays.toString(aim), game.checkHit());
         }

         for(int[] aim : misses) {
            DotcGameCanvas.aimX = aim[0];
            DotcGameCanvas.aimY = aim[1];
            assertFalse(Arrays.toString(aim), game.checkHit());
         }
      }

      // Three hits at each of the two scrolls give six hits of 20 points each.
      assertEquals(6 * 20, game.score);
   }

   // the raid

   @Test
   public void theGuardStrikesHomeUnlessTheKnightGuards() {
      int rival = 1;
      int gold = game.unitFunds[0];
      game.unitFunds[rival] = 3;
      choose(4);
      mapTo(game.unitHome[rival]);
      press(FIRE);
      press(FIRE);
      assertEquals(2, DotcGameCanvas.raidStep);
      steps(9);
      // Nine ticks into the fight, DOWN is held for 600 ticks. The guard must strike from within
      // reach during that time while barWidth stays at 70.
      game.keyPressed(game.getKeyCode(DOWN));
      boolean struck = false;
      for(int i = 0; i < 600; ++i) {
         step();
         int distance = game.enemyX - game.slideX;
         struck |= game.enemyAction == 1 && distance >= 20 && distance <= 30;
      }

      assertTrue(struck);
      assertEquals(70, game.barWidth);
      game.keyReleased(game.getKeyCode(DOWN));
      for(int i = 0; i < 2000 && DotcGameCanvas.raidStep == 2; ++i) {
         step();
      }

      assertEquals(3, DotcGameCanvas.raidStep);
      // Once DOWN is let go the raid is lost (raidStep 3), and all the player's gold goes to the
      // rival.
      assertEquals(0, game.unitFunds[0]);
      assertEquals(3 + gold, game.unitFunds[rival]);
   }

   // the records

   @Test
   public void theCampaignRecordComesBackWhole() throws Exception {
      game.unitFunds[3] = 123;
      game.unitStock[4][3] = 7;
      DotcGameCanvas.territoryOwner[9] = 5;
      DotcGameCanvas.territoryReserve[17][1] = 42;
      DotcGameCanvas.hasCastle[11] = true;
      DotcGameCanvas.cooldown = 1;
      DotcGameCanvas.helpAsked = true;
      game.score = 250;
      game.saveGame();
      int[][] stock = deepCopy(game.unitStock);
      int[][] reserve = deepCopy(DotcGameCanvas.territoryReserve);
      int[] owners = DotcGameCanvas.territoryOwner.clone();
      boolean[] castles = DotcGameCanvas.hasCastle.clone();
      // The six lord arrays are kept as rows, so they can be compared at once after the load.
      int[][] lords = {game.unitType.clone(), game.unitHome.clone(), game.unitRank.clone(), game.unitFunds.clone(), game.unitLocation.clone(), game.unitMoves.clone()};
      // The campaign arrays are made anew and the other fields cleared, so only loadGame can bring
      // the saved values back.
      game.allocateCampaignArrays();
      DotcGameCanvas.cooldown = 0;
      DotcGameCanvas.helpAsked = false;
      game.score = 0;
      assertTrue(game.loadGame(false));
      assertArrayEquals(stock, game.unitStock);
      assertArrayEquals(reserve, DotcGameCanvas.territoryReserve);
      assertArrayEquals(owners, DotcGameCanvas.territoryOwner);
      assertArrayEquals(castles, DotcGameCanvas.hasCastle);
      assertArrayEquals(lords, new int[][]{game.unitType, game.unitHome, game.unitRank, game.unitFunds, game.unitLocation, game.unitMoves});
      assertEquals(1, DotcGameCanvas.cooldown);
      assertTrue(DotcGameCanvas.helpAsked);
      assertEquals(250, game.score);
      RecordStore store = RecordStore.openRecordStore("dotc.sav", false);
      // A short record whose second field is not a number makes loadGame return false.
      store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), "1,x,".getBytes(), 0, 4);
      assertFalse(game.loadGame(false));
   }

   /**
    * Row copies, so that later changes to the game's arrays cannot change the expected values.
    */
   static int[][] deepCopy(int[][] rows) {
      int[][] copy = new int[rows.length][];
      for(int row = 0; row < rows.length; ++row) {
         copy[row] = rows[row].clone();
      }

      return copy;
   }

   @Test
   public void theSettingsRecordKeepsThreeBytesOfEachName() throws Exception {
      DotcGameCanvas.highScoreNames[1] = "AB";
      DotcGameCanvas.vibrationOn = 1;
      game.saveSettings();
      RecordStore store = RecordStore.openRecordStore("dotcset.sav", false);
      // The settings record is 48 bytes long.
      assertEquals(48, store.getRecordSize(store.enumerateRecords(null, null, false).nextRecordId()));
      DotcGameCanvas.vibrationOn = 0;
      assertTrue(game.loadSettings(false));
      // Only the first of the first default name's two characters comes back, and "AB" comes back
      // padded to "AB ".
      assertEquals("\u65e0", DotcGameCanvas.highScoreNames[0]);
      assertEquals("AB ", DotcGameCanvas.highScoreNames[1]);
      assertEquals(1, DotcGameCanvas.vibrationOn);
   }

   @Test
   public void aNewScoreSortsInBelowAnEqualOne() {
      game.score = 25;
      game.nameField.setString("NEW");
      game.saveHighScore();
      // A score equal to one in the table goes below it, so the old 25 keeps row 2 and 5 drops
      // off.
      assertArrayEquals(new int[]{100, 50, 25, 25, 10}, DotcGameCanvas.highScores);
      assertEquals("\u5c0f\u732a", DotcGameCanvas.highScoreNames[2]);
      assertEquals("NEW", DotcGameCanvas.highScoreNames[3]);
   }
}
