/*
 * Drives the campaign menu through the running MIDlet and checks each menu entry in turn:
 * recruiting, deploying, marching, battle, siege, tournament, raid, map view, asking for help,
 * ending the turn, quitting and the end of the game. Each test first calls campaign with its own
 * seed, which restarts the MIDlet on wiped record stores and stops at the campaign menu. It then
 * picks rows with choose, walks the map cursor with mapTo and runs single ticks with step, press
 * or hold. DotcGameCanvas's state is static, so each test puts in whatever the scene needs, such
 * as owners, castles, stocks or gold, just before the step that reads it. The checks read back
 * subState, stageMode, raidStep and dialogState, together with the per-lord arrays of the game
 * instance.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 11 to 23 of jobs.md: the campaign menu and what it leads to. */
public class CampaignJobsTest extends GameHarness {

   /** A territory next to the player's home that the map reaches. */
   static int besideHome() {
      // beside scans territories 0 to 17 and returns the first neighbour that is not its owner's
      // home, counting an unowned territory as lord 0's. So the result is the same for the same
      // map, and it fails with an AssertionError when there is none.
      return beside(game.unitHome[0]);
   }

   @Test
   public void recruitBuysSellsBackAndPlacesACastle() throws Exception {
      campaign(11);
      int home = game.unitHome[0];
      // Row 0 opens recruiting; in this test one troop of kind 0 costs 1 gold, since funds drop
      // from 10 to 9 for 1 staged troop.
      choose(0);
      assertEquals(12, DotcGameCanvas.subState);
      press(RIGHT);
      step();
      assertEquals(1, DotcGameCanvas.stagedAmounts[0]);
      assertEquals(9, game.unitFunds[0]);
      // A held key adds one, pauses three ticks, then adds one a tick, so the nine ticks take the
      // staged count from 1 to 2 and then to 7. The extra step after the release adds nothing.
      hold(RIGHT, 9);
      step();
      assertEquals(7, DotcGameCanvas.stagedAmounts[0]);
      press(LEFT);
      assertEquals(6, DotcGameCanvas.stagedAmounts[0]);
      // Six staged troops at 1 gold each leave 10 - 6 = 4.
      assertEquals(4, game.unitFunds[0]);
      // With 4 gold and no owned neighbour, row 4 gives subState 22. With 30 gold and an owned
      // neighbour it gives 21.
      choose(4);
      assertEquals(22, DotcGameCanvas.subState);
      press(FIRE);
      game.unitFunds[0] = 30;
      int own = besideHome();
      DotcGameCanvas.territoryOwner[own] = 0;
      choose(4);
      assertEquals(21, DotcGameCanvas.subState);
      press(FIRE);
      assertEquals(24, DotcGameCanvas.subState);
      press(FIRE);
      // After the two screens are passed with FIRE, row 4 is chosen again, and this time the map
      // cursor is taken to the owned neighbour for the castle.
      choose(4);
      mapTo(own);
      press(FIRE);
      assertEquals(23, DotcGameCanvas.subState);
      assertTrue(DotcGameCanvas.hasCastle[own]);
      // The castle cost 20 of the 30 gold.
      assertEquals(10, game.unitFunds[0]);
      press(FIRE);
      choose(5);
      assertEquals(1, DotcGameCanvas.subState);
      // The six staged troops join the home's starting garrison of 15, giving 21, once row 5
      // returns to subState 1.
      assertEquals(21, DotcGameCanvas.territoryReserve[home][0]);
   }

   @Test
   public void deployMovesTroopsAndSendsAnEmptyArmyHome() throws Exception {
      campaign(12);
      int home = game.unitHome[0];
      choose(1);
      assertEquals(11, DotcGameCanvas.subState);
      // Five held ticks move one troop and then, after three pauses, one more, so the field army
      // gets 2 and the home's 15 drop to 13.
      hold(RIGHT, 5);
      assertEquals(2, game.unitStock[0][0]);
      assertEquals(13, DotcGameCanvas.territoryReserve[home][0]);
      press(LEFT);
      assertEquals(1, game.unitStock[0][0]);
      choose(4);
      assertEquals(1, DotcGameCanvas.subState);
      int away = besideHome();
      DotcGameCanvas.territoryOwner[away] = 0;
      // The army is put on an owned territory away from home with no troops, so deploying nothing
      // out of it raises confirmEmpty. Confirming it sends the army back to the home.
      game.unitLocation[0] = away;
      game.unitStock[0][0] = 0;
      choose(1);
      choose(4);
      assertTrue(game.confirmEmpty);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.subState);
      assertEquals(home, game.unitLocation[0]);
   }

   @Test
   public void marchMovesAttacksAndRefuses() throws Exception {
      campaign(13);
      int home = game.unitHome[0];
      game.unitStock[0][0] = 20;
      int own = besideHome();
      DotcGameCanvas.territoryOwner[own] = 0;
      choose(2);
      assertEquals(13, DotcGameCanvas.subState);
      mapTo(own);
      press(FIRE);
      step();
      assertEquals(own, game.unitLocation[0]);
      // One march leaves unitMoves at 2.
      assertEquals(2, game.unitMoves[0]);
      assertEquals(13, DotcGameCanvas.subState);
      // not adjacent: the far corner of the map
      mapTo(home == 16 ? 0 : 16);
      press(FIRE);
      // A territory that is not adjacent brings up subState 44 instead of a move.
      assertEquals(44, DotcGameCanvas.subState);
      press(FIRE);
      // a rival castle next door, and no catapult
      int castle = beside(own);
      DotcGameCanvas.territoryOwner[castle] = 1;
      DotcGameCanvas.hasCastle[castle] = true;
      choose(2);
      mapTo(castle);
      press(FIRE);
      step();
      // Marching on a rival castle without a catapult (unitStock slot 3 is 0) gives subState 15.
      assertEquals(15, DotcGameCanvas.subState);
      press(FIRE);
      // With no moves left, the march row gives subState 7 instead of the map.
      game.unitMoves[0] = 0;
      press(FIRE);
      step();
      assertEquals(7, DotcGameCanvas.subState);
      press(FIRE);
      game.unitMoves[0] = 1;
      // The same territory made neutral and castle-less is attacked: subState 5 is the battle, and
      // battleTerritory records where it is.
      DotcGameCanvas.territoryOwner[castle] = -1;
      DotcGameCanvas.hasCastle[castle] = false;
      choose(2);
      mapTo(castle);
      press(FIRE);
      step();
      assertEquals(5, DotcGameCanvas.subState);
      assertEquals(castle, DotcGameCanvas.battleTerritory);
   }

   /** Attacks the neutral territory next to the army with the field army given. */
   static void attack(int[] army) {
      int target = besideHome();
      DotcGameCanvas.territoryOwner[target] = -1;
      DotcGameCanvas.hasCastle[target] = false;
      System.arraycopy(army, 0, game.unitStock[0], 0, 4);
      choose(2);
      mapTo(target);
      press(FIRE);
      step();
      assertEquals(5, DotcGameCanvas.subState);
   }

   @Test
   public void battleIsWonRoundByRound() throws Exception {
      campaign(14);
      attack(new int[]{30, 10, 10, 0});
      int target = DotcGameCanvas.battleTerritory;
      // The defenders are overwritten after the battle is set up: the reserve is emptied and the
      // battle's own count is set to 6, so the 30/10/10 army wins in a bounded number of rounds.
      DotcGameCanvas.territoryReserve[target][0] = 0;
      DotcGameCanvas.battleTroops[1][0] = 6;
      press(FIRE);
      assertEquals(1, DotcGameCanvas.battlePhase);
      // One DOWN on the tactic menu before FIRE makes the player's chosen tactic 2.
      press(DOWN);
      press(FIRE);
      assertEquals(2, DotcGameCanvas.chosenTactic[0]);
      // The loop is capped at 500 ticks so that a stalled battle fails the assertion instead of
      // hanging.
      for(int i = 0; i < 500 && DotcGameCanvas.battlePhase == 1; ++i) {
         step();
      }

      // battleResult 1 is the attacker's win. FIRE is pressed until subState 27, after which the
      // land, the army's position and a score of 50 are checked.
      assertEquals(1, DotcGameCanvas.battleResult);
      fireUntil(27, 30);
      assertEquals(0, DotcGameCanvas.territoryOwner[target]);
      assertEquals(target, game.unitLocation[0]);
      assertEquals(50, game.score);
   }

   @Test
   public void siegeShootsSixTimesThenFightsAtTheFactorEarned() throws Exception {
      campaign(15);
      int castle = besideHome();
      DotcGameCanvas.territoryOwner[castle] = 1;
      DotcGameCanvas.hasCastle[castle] = true;
      // Slot 3 is the catapult; holding one turns the attack on a castle into the siege (subState
      // 20) instead of the refusal seen in the march test.
      game.unitStock[0][0] = 40;
      game.unitStock[0][3] = 1;
      choose(2);
      mapTo(castle);
      press(FIRE);
      step();
      assertEquals(20, DotcGameCanvas.subState);
      press(FIRE);
      // hit, short, over, hit, hit, short: three hits
      int[] powers = {25, 5, 40, 25, 25, 5};
      int[] results = {0, -1, 1, 0, 0, -1};
      for(int shot = 0; shot < 6; ++shot) {
         // Holding FIRE power + 1 ticks charges to the given power. The inner loop then waits up
         // to 200 ticks for dialogState 5, when shotResult is set: -1 short, 0 hit, 1 over.
         hold(FIRE, powers[shot] + 1);
         for(int i = 0; i < 200 && DotcGameCanvas.dialogState != 5; ++i) {
            step();
         }

         assertEquals(results[shot], DotcGameCanvas.shotResult);
         press(FIRE);
      }

      assertEquals(6, DotcGameCanvas.dialogState);
      assertEquals(3, DotcGameCanvas.hitCount);
      press(FIRE);
      assertEquals(5, DotcGameCanvas.subState);
      // Three hits are expected to give defenseFactor 3 and a score of 30.
      assertEquals(3, DotcGameCanvas.defenseFactor);
      assertEquals(30, game.score);
   }

   /** Aims the lance: well, to the left and level, or off to the right. */
   static void joust(boolean well) {
      // The loop keeps pressing until stageMode leaves 4. A good aim first brings aimY into the
      // range -4 to 1 with UP or DOWN and then presses LEFT; a bad one only presses RIGHT.
      while(DotcGameCanvas.stageMode == 4) {
         if(!well) {
            press(RIGHT);
         } else if(DotcGameCanvas.aimY > 1) {
            press(UP);
         } else if(DotcGameCanvas.aimY < -4) {
            press(DOWN);
         } else {
            press(LEFT);
         }
      }

      step();
   }

   @Test
   public void tournamentWinsLandThenLosesFame() throws Exception {
      campaign(16);
      choose(3);
      assertEquals(2, DotcGameCanvas.subState);
      // Entering the tournament takes 5 of the starting 10 gold.
      assertEquals(5, game.unitFunds[0]);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.stageMode);
      int rival = DotcGameCanvas.menuUnitIds[0];
      int stake = beside(game.unitHome[rival]);
      int mine = besideHome();
      // The rival's stake is put next to its home and the player's next to the player's home, so
      // both sides have a non-home territory to wager; playerStake is expected to be that
      // territory of the player's.
      DotcGameCanvas.territoryOwner[stake] = rival;
      DotcGameCanvas.territoryOwner[mine] = 0;
      press(FIRE);
      assertEquals(2, DotcGameCanvas.stageMode);
      press(FIRE);
      assertEquals(3, DotcGameCanvas.stageMode);
      mapTo(stake);
      press(FIRE);
      assertEquals(7, DotcGameCanvas.stageMode);
      assertEquals(mine, DotcGameCanvas.playerStake);
      press(FIRE);
      joust(true);
      assertEquals(9, DotcGameCanvas.stageMode);
      // A good joust (stageMode 9) hands the rival's stake to the player.
      assertEquals(0, DotcGameCanvas.territoryOwner[stake]);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.stageMode);
      assertEquals(4, DotcGameCanvas.menuCount);
      // the next rival holds only its home: the stake is fame, a spare troop
      press(FIRE);
      assertEquals(7, DotcGameCanvas.stageMode);
      press(FIRE);
      joust(false);
      // A bad joust ends in stageMode 6, and losing fame leaves spareTroops at 2.
      assertEquals(6, DotcGameCanvas.stageMode);
      assertEquals(2, DotcGameCanvas.spareTroops);
      press(FIRE);
      stepUntil(43, 200);
      press(FIRE);
      // too soon, then no gold
      choose(3);
      assertEquals(4, DotcGameCanvas.subState);
      press(FIRE);
      game.unitFunds[0] = 0;
      step();
      // The cursor is set directly because a disabled row is skipped by DOWN, so choose could
      // never land on it. With no gold, row 3 gives subState 34.
      DotcGameCanvas.menuCursor = 3;
      press(FIRE);
      assertEquals(34, DotcGameCanvas.subState);
   }

   @Test
   public void aRivalInvitesToATournamentAtTheMonthsStart() throws Exception {
      campaign(9);
      for(int rival = 1; rival < 6; ++rival) {
         // Forty gold for each rival lets one of them afford to invite the player when the turn
         // ends; the invitation shows as stageMode 10 with cooldown set to 2.
         game.unitFunds[rival] = 40;
      }

      choose(7);
      stepUntil(2, 300);
      assertEquals(10, DotcGameCanvas.stageMode);
      assertEquals(2, DotcGameCanvas.cooldown);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.stageMode);
   }

   /**
    * Fights the raid as a player taps the keys, one tap for each of the fight's moves (every third
    * tick): walks into reach, strikes whenever the last strike is over, and walks off the right
    * edge once the guard has fallen.
    */
   static void fightRaid() {
      for(int i = 0; i < 1000 && DotcGameCanvas.raidStep == 2; ++i) {
         while(game.frameTicker <= 1) {
            step();
         }

         int distance = game.enemyX - game.slideX;
         if(game.counterDown > 0) {
            step();
         } else if(game.powerBar <= 0 || distance > 30) {
            press(RIGHT);
         } else if(distance < 20) {
            press(LEFT);
         } else if(game.counterDown == 0) {
            step();
         } else {
            press(FIRE);
         }
      }
   }

   @Test
   public void raidTakesTheGuardsTreasury() throws Exception {
      campaign(17);
      choose(4);
      assertEquals(3, DotcGameCanvas.subState);
      // FIRE without moving the map cursor picks the territory it starts on; subState 45 with
      // ownCastle set marks that choice as the player's own castle.
      press(FIRE);
      assertEquals(45, DotcGameCanvas.subState);
      assertTrue(DotcGameCanvas.ownCastle);
      press(FIRE);
      int rival = 1;
      // The rival's 33 gold is the treasury that a won raid (raidStep 4) moves in full to the
      // player.
      game.unitFunds[rival] = 33;
      int gold = game.unitFunds[0];
      choose(4);
      mapTo(game.unitHome[rival]);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.raidStep);
      press(FIRE);
      assertEquals(2, DotcGameCanvas.raidStep);
      fightRaid();
      assertEquals(4, DotcGameCanvas.raidStep);
      assertTrue(game.barWidth > 0);
      assertEquals(gold + 33, game.unitFunds[0]);
      assertEquals(0, game.unitFunds[rival]);
      press(FIRE);
      // After the raid's last page, FIRE leads to subState 27.
      assertEquals(27, DotcGameCanvas.subState);
   }

   @Test
   public void viewMapBrowsesAndReturns() throws Exception {
      campaign(18);
      int home = game.unitHome[0];
      choose(5);
      assertEquals(9, DotcGameCanvas.subState);
      assertEquals(home, DotcGameCanvas.selectedTerritory);
      press(RIGHT);
      // Column 1 of moveTable is the RIGHT key, matching the key order that mapTo uses.
      assertEquals(DotcGameCanvas.moveTable[home][1], DotcGameCanvas.selectedTerritory);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.subState);
   }

   @Test
   public void askForHelpGivesTheNextAttackBonusTroops() throws Exception {
      campaign(19);
      choose(6);
      assertEquals(25, DotcGameCanvas.subState);
      assertEquals(2, DotcGameCanvas.spareTroops);
      press(FIRE);
      step();
      // Once help has been asked for, row 6's flag reads "0". The cursor is then set directly,
      // because DOWN skips a disabled row, and choosing it gives subState 33.
      assertEquals("0", StringTable.campaignMenuItems[6][2]);
      DotcGameCanvas.menuCursor = 6;
      press(FIRE);
      assertEquals(33, DotcGameCanvas.subState);
      press(FIRE);
      attack(new int[]{10, 0, 0, 0});
      // The attack's 10 troops plus the 5 bonus troops make 15 in the battle. The defenders are
      // cut to 1 so the battle can run on.
      DotcGameCanvas.battleTroops[1][0] = 1;
      assertEquals(5, DotcGameCanvas.bonusTroops);
      assertEquals(15, DotcGameCanvas.battleTroops[0][0]);
      press(FIRE);
      // The first FIRE shows battlePhase 4 before the tactic phase 1.
      assertEquals(4, DotcGameCanvas.battlePhase);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.battlePhase);
   }

   @Test
   public void askForHelpWithoutSpareTroopsSaysSo() throws Exception {
      campaign(20);
      DotcGameCanvas.spareTroops = 0;
      choose(6);
      // Without spare troops, asking for help gives subState 32 instead of 25.
      assertEquals(32, DotcGameCanvas.subState);
   }

   @Test
   public void endTurnPaysIncomeAndRollsTheYearOver() throws Exception {
      campaign(21);
      // Month 11 is the last one: ending it wraps turnIndex to 0 and the year reads 1150, while
      // the home's income is added to the gold.
      DotcGameCanvas.turnIndex = 11;
      int gold = game.unitFunds[0];
      int income = DotcGameCanvas.territoryIncome[game.unitHome[0]];

      choose(7);
      stepUntil(43, 300);
      assertEquals(gold + income, game.unitFunds[0]);
      assertEquals(0, DotcGameCanvas.turnIndex);
      assertEquals(1150, DotcGameCanvas.year);
      // every lord began with 10 gold and its home alone
      int bought = 0;
      int conquered = 0;
      for(int rival = 1; rival < 6; ++rival) {
         // Gold below the starting 10 means a rival bought troops, and more than one territory
         // means it conquered; the test expects at least one rival of each kind.
         bought += game.unitFunds[rival] < 10 ? 1 : 0;
         conquered += game.countTerritoriesOf(rival) > 1 ? 1 : 0;
      }

      assertTrue("the rivals bought troops", bought > 0);
      assertTrue("the rivals took land", conquered > 0);
      press(FIRE);
      assertEquals(1, DotcGameCanvas.subState);
   }

   @Test
   public void anArmyLeftOnLostLandGoesHomeAndTheRoundEnds() throws Exception {
      campaign(21);
      int t = beside(game.unitHome[0]);
      DotcGameCanvas.territoryOwner[t] = 1;
      // The player's army is left on land that now belongs to rival 1. After the end of the turn
      // and subState 30, FIRE sends it home.
      game.unitLocation[0] = t;
      choose(7);
      stepUntil(30, 300);
      press(FIRE);
      assertEquals(game.unitHome[0], game.unitLocation[0]);
      assertEquals(26, DotcGameCanvas.subState);
   }

   @Test
   public void endTurnEventsAreShownBeforeTheMonth() throws Exception {
      campaign(16);
      int knights = game.unitStock[0][2];
      choose(7);
      stepUntil(37, 300);
      // With seed 16, the event that ends this turn adds three troops of kind 2 to the player's
      // field army before the month's page (subState 26).
      assertEquals(knights + 3, game.unitStock[0][2]);
      press(FIRE);
      assertEquals(26, DotcGameCanvas.subState);
   }

   @Test
   public void aKidnappingDemandLeadsToARaid() throws Exception {
      campaign(19);
      choose(7);
      stepUntil(3, 300);
      // With seed 19, the turn ends in a demand (raidStep 7) from attackerId. Winning the raid
      // (raidStep 6) leaves that rival with no territory.
      assertEquals(7, DotcGameCanvas.raidStep);
      int rival = DotcGameCanvas.attackerId;
      press(FIRE);
      assertEquals(1, DotcGameCanvas.raidStep);
      press(FIRE);
      fightRaid();
      assertEquals(6, DotcGameCanvas.raidStep);
      assertEquals(0, game.countTerritoriesOf(rival));
   }

   @Test
   public void quitToTheMainMenuSavesTheCampaign() throws Exception {
      campaign(22);
      game.unitFunds[0] = 55;
      choose(8);
      assertEquals(4, DotcGameCanvas.gameState);
      RecordStore store = RecordStore.openRecordStore("dotc.sav", false);
      // The save is one comma-separated record; its fourth field holds the player's gold.
      String[] values = new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())).split(",");
      assertEquals("55", values[3]);
   }

   @Test
   public void losingTheHomeEndsTheGame() throws Exception {
      campaign(23);
      int home = game.unitHome[0];
      for(int t = 0; t < 18; ++t) {
         // Every territory but the home goes to rival 1, and the home is left with no garrison.
         // The rival's 200 troops and 5 catapults make its attack (subState 29) take the home.
         DotcGameCanvas.territoryOwner[t] = t == home ? 0 : 1;
      }

      DotcGameCanvas.territoryReserve[home][0] = 0;
      game.unitStock[1][0] = 200;
      game.unitStock[1][3] = 5;
      choose(7);
      stepUntil(29, 50);
      assertTrue(DotcGameCanvas.playerInBattle);
      fireUntil(18, 20);
      assertEquals(1, DotcGameCanvas.territoryOwner[home]);
      press(FIRE);
      // gameState 11 is the high-score table, which is also where the win in the next test leads.
      assertEquals(11, DotcGameCanvas.gameState);
   }

   @Test
   public void noRivalLeftWinsTheGame() throws Exception {
      campaign(24);
      for(int t = 0; t < 18; ++t) {
         // With all the land the player's, ending the turn gives subState 19, the win.
         DotcGameCanvas.territoryOwner[t] = 0;
      }

      choose(7);
      stepUntil(19, 50);
      press(FIRE);
      assertEquals(11, DotcGameCanvas.gameState);
   }

   @Test
   public void theMelodyPlaysOnTheMenusWhenSoundIsOn() throws Exception {
      freshStart(25);
      assertTrue(playing());
      // Options, then row 1, turns the sound off and stops the melody, and FIRE on the same row
      // turns it back on. Leaving by row 2 and starting a new game stops it again.
      choose(2);
      choose(1);
      assertFalse(playing());
      press(FIRE);
      assertTrue(playing());
      choose(2);
      choose(0);
      press(FIRE);
      assertFalse(playing());
   }

   /** The melody player's state, as the Sound's listener sets it. */
   static boolean playing() throws Exception {
      // Reads SoundPlayer's private int ready by reflection and compares it with the Nokia Sound
      // state SOUND_PLAYING.
      Field ready = SoundPlayer.class.getDeclaredField("ready");
      ready.setAccessible(true);
      return ready.getInt(game.audio) == com.nokia.mid.sound.Sound.SOUND_PLAYING;
   }
}
