/*
 * Runs a turn-based campaign over 18 territories and six factions on one full-screen canvas, with
 * slot 0 as the player, plus its menus and the siege, tournament and raid mini-games. A
 * java.util.Timer calls tick every 20 ms. tick advances the game through updateState and asks for
 * a repaint, and paint draws through paintScene; the shared needsRedraw flag allows only one
 * update per painted frame. Key handlers store a direction or FIRE code in the static lastKey,
 * which update methods read and reset to 0. gameState picks the top-level screen and subState the
 * campaign step, and most game data lives in static fields shared by these methods. Progress and
 * settings are kept in two RMS record stores.
 */
package unnamed;

import DOTC.DotcMidlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Display and game logic share this class: update methods branch on gameState, subState and the
 * step fields of each mini-game, so a new screen needs a matching case in both the update dispatch
 * and paintScene.
 */
public class DotcGameCanvas extends FullCanvas implements CommandListener {

   /**
    * Last key input as a game action: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, or the raw codes −6
    * and −7; 0 means none. keyReleased sets it back to 0, and handlers zero it after acting so
    * that one press is handled once. A held direction key that no handler clears keeps its value
    * tick after tick.
    */
   public static int lastKey = 0;
   /**
    * Sole command on the high-score name form; commandAction treats it as confirmation of the
    * entered name.
    */
   private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1); // 确定
   /**
    * Set by the constructor; used to switch the Display between this canvas and the name form, and
    * to quit.
    */
   public static DotcMidlet gameMidlet = null;
   /**
    * Handshake between the timer thread and paint: tick sets it after an update and paint clears
    * it after drawing. While it is set, tick skips updating, so game state advances at most once
    * per drawn frame.
    */
   public static boolean needsRedraw = false;
   /**
    * Milliseconds without a reset after which tick marks the player idle; resetIdleTimer puts it
    * back to 2000.
    */
   private static int idleLimitMs = 2000;
   /**
    * Time of the last resetIdleTimer call, compared with idleLimitMs in tick.
    */
   private static long lastActivityMs;
   /**
    * Set by tick once idleLimitMs has passed since the last reset. The three start screens in
    * updateState treat it like a FIRE press, so they move on by themselves after two seconds.
    */
   private static boolean wasIdle = true;
   private Timer timer;
   private TimerTask timerTask;
   /**
    * Used as both the first delay and the period of the timer task.
    */
   private int frameDelayMs = 20;
   /**
    * Set by hideNotify while the canvas is hidden; the timer task skips tick while it is true.
    */
   public static boolean paused = false;
   /**
    * True while the pause overlay is up.
    */
   public static boolean pauseShown = false;
   /**
    * Whether a campaign record exists. updateMenuBounds enables main menu item 1 from it, and item
    * 0 asks for confirmation first when it is set.
    */
   private boolean hasSave = false;
   /**
    * Becomes true at the end of startNewGame; the loading screen in gameState 2 cannot be left
    * before that.
    */
   public boolean loaded = false;
   /**
    * Makes startNewGame run once, because updateState sees gameState 2 on every tick until the
    * screen is left.
    */
   public boolean setupDone = false;
   public int frameCounter = 0;
   /**
    * Ticks spent on the loading screen before startNewGame is called, so the loading text gets
    * painted before the load holds up the timer thread.
    */
   public int splashFrames = 0;
   public int screenWidth;
   public int screenHeight;
   public int centerX;
   public int centerY;
   public Font font = null;
   /**
    * Fixed vertical step for text rows; it is not measured from the font.
    */
   public int lineHeight = 10;
   public int rowIndex = 0;
   /**
    * Scratch y position shared by the paint methods; each painter sets it before use, so its value
    * between frames carries no meaning.
    */
   public int textY = 0;
   /**
    * Shared generator behind randomInt, created in initialize.
    */
   public static Random random = null;
   /**
    * Start-screen image: first the logo, then the splash picture, and null once the main menu
    * opens.
    */
   private static Image logoImage = null;
   /**
    * Sheet of 10×8 map icons and the turn-summary picture, read through clip windows; it is freed
    * while the catapult or raid images are loaded.
    */
   private static Image spriteSheet = null;
   /**
    * Parchment artwork that drawScrollBackground cuts into edges and a repeated body strip.
    */
   private static Image scrollImage = null;
   private static Image mapImage = null;
   /**
    * Top-level screen: 0 and 1 logo screens, 2 loading, 4 main menu, 5 campaign, 6 credits scroll,
    * 7 quit prompt, 8 new-game prompt, 9 about text, 10 settings, 11 high scores, 12 help menu, 13
    * help page.
    */
   public static byte gameState = 0;
   /**
    * Campaign step inside gameState 5, read by updateGameplay and paintScene; for example 1
    * campaign menu, 26 income, 27 and 28 computer turns, 5 and 29 battles, 20 siege, 2 tournament,
    * 3 raid.
    */
   public static byte subState = 0;
   /**
    * Inclusive range of the current selection list and the cursor within it; updateMenuBounds and
    * the mini-games set them whenever a new list is shown.
    */
   public static int menuFirst = 0;
   public static int menuLast = 0;
   public static int menuCursor = 0;
   /**
    * 1 to play music, 0 for silence; also the index into soundLabels.
    */
   public static int soundOn = 1;
   /**
    * 1 makes a catapult hit vibrate; startNewGame forces it to 0 when the device has no vibration.
    */
   public static int vibrationOn = 0;
   /**
    * Rows of {label, second line or "", enabled flag "1" or "0"}; paintMenu draws it and
    * handleMenuAction skips rows flagged "0" on the main, campaign and settings menus.
    */
   public String[][] menuItems = null;
   /**
    * 0 to 2; picks the starting formation and the renamed leader in applyTeamChoice, and is saved
    * with the settings.
    */
   public int difficulty = 1;
   public int pendingIndex = 0;
   public int recruitCount = 0;
   /**
    * Gold still to be paid into the player's funds; subState 26 moves it one coin per tick.
    */
   public static int incomeDue = 0;
   /**
    * Month index and year the date rolls to; paintTurnSummary copies them into turnIndex and year
    * when the roll ends.
    */
   public static int nextTurn = 0;
   public static int nextYear = 0;
   /**
    * Ticks the same key has been seen in a row; the army and recruit screens turn it into a
    * transfer step.
    */
   public static int holdRepeats = 0;
   /**
    * Key seen on the previous handled tick. handleArmyEdit and handleRecruit compare against it,
    * and updateBattle reads FIRE from it after handleMenuAction has cleared lastKey.
    */
   public static int prevKey = 0;
   /**
    * Troops of kinds 0 to 3 staged on the recruit screen. Their gold is already spent, and the
    * done row adds them to the home garrison.
    */
   public static int[] stagedAmounts = null;
   /**
    * Pixels scrolled by drawScrollingText, or pixels of the date roll in paintTurnSummary; callers
    * set it to 0 before either starts.
    */
   public static int scrollOffset = 0;
   /**
    * Set by the painters when a scroll or date roll has finished; update code waits for it.
    */
   public static boolean scrollDone = false;
   /**
    * Rival slot whose turn runs in subState 28; it is kept across battles, so play resumes with
    * the next slot.
    */
   public static int rivalTurn = 0;
   /**
    * Ticks since a computer-only battle last advanced.
    */
   public static int waitCounter = 0;
   /**
    * Frame counter and flag behind the attacked-territory blink in paintMap; the flag flips every
    * sixth frame.
    */
   public static int blinkCounter = 0;
   public static boolean blinkOn = false;
   /**
    * Set to 1 when the map opens from the campaign menu; FIRE on the plain map view then returns
    * to the menu.
    */
   public static int pendingCommand = 0;
   /**
    * Map cursor territory; also the target of the current march, siege or skirmish.
    */
   public static int selectedTerritory = 0;
   /**
    * Set when a rival issues a tournament challenge; subState 26 opens it after the income is
    * paid.
    */
   public static boolean tournamentPending = false;
   /**
    * Set when a demand raid hands a rival's land to the player; while it is set, endTurn plans no
    * attacks. Saved with the game.
    */
   public static boolean reinforcePending;
   /**
    * Set by planKidnap; subState 26 opens the raid once the income is paid.
    */
   public static boolean raidPending;
   /**
    * Halves the next income once; set by a random event in endComputerRound.
    */
   public static boolean halfIncome;
   /**
    * Rival that got three kind-2 troops in the last random event, named on that event's screen.
    */
   public static int reinforcedRival;
   /**
    * Static copies of the screen width and its centre, taken in initialize.
    */
   public static int canvasWidth;
   public static int canvasCenterX;
   private int selectedSide = 0;
   private int spacing = 5;
   /**
    * Toggled every second tick in handleCursorMove; paintMap highlights the cursor territory only
    * while it is on.
    */
   public boolean cursorBlink = false;
   /**
    * Chooses the alternate icon row in paintMap; it flips every 13 ticks while a raid target is
    * chosen, which makes the icons flash.
    */
   public boolean mirrored = false;
   /**
    * Tick counter behind cursorBlink.
    */
   public int blinkTick = 0;
   /**
    * Tick counter behind mirrored.
    */
   public int flipTick = 0;
   /**
    * Top-left corner of the map image; every map coordinate table is relative to it.
    */
   public int originX;
   public int originY;
   /**
    * Colour per faction slot 0 to 5, used to fill territories in paintMap; neutral territories
    * (−1) get no fill.
    */
   public static final int[] teamColors = new int[]{8454143, 65280, 255, 16711935, 16711680, 16776960};
   /**
    * Five high-score names, kept in step with highScores by sortHighScores; saveSettings stores at
    * most the first three bytes of each.
    */
   public static String[] highScoreNames = new String[]{"\u65e0\u540d", "\u866b\u866b", "\u5c0f\u732a", "\u82f9\u679c", "\u661f\u661f"};
   /**
    * Five high scores in descending order; the last entry is the one a new score must beat.
    */
   public static int[] highScores = new int[]{100, 50, 25, 10, 5};
   /**
    * Campaign points: +50 or −25 per battle the player fights, +10 per catapult hit, +20 per joust
    * hit, +1 per raid hit. Saved with the campaign.
    */
   public int score = 0;
   /**
    * Name entry screen for a new high score, built once in initialize and shown by showNameForm.
    */
   public Form nameForm = null;
   public TextField nameField = null;
   /**
    * Music and vibration player, created in startNewGame.
    */
   public SoundPlayer audio;
   /**
    * True while the army screen asks whether to leave an empty army away from home.
    */
   public boolean confirmEmpty = false;
   /**
    * Share out of 256 of a faction's pooled troops that redistributeTroops leaves in its field
    * army. It is indexed by the number of owned territories minus one, capped at index 7: one
    * territory keeps 128/256, half; three keep 112/256.
    */
   public int[] keepRatios = new int[]{128, 120, 112, 104, 96, 88, 80, 72, 64};
   /**
    * Chosen help topic (the help menu row) and page; paintScene draws helpPages[helpTopic].
    */
   public static int helpTopic = 0;
   public static int helpPage = 0;
   /**
    * Leader type per faction slot, 0 to 8; indexes leaderNames, leaderTitles and unitTiers. Slots
    * 0 to 2 get types 0 to 3 and slots 3 to 5 types from 4 up.
    */
   public int[] unitType = null;
   /**
    * Home territory per slot; losing it hands all of that faction's land to the winner.
    */
   public int[] unitHome = null;
   /**
    * Tactic tier 1 to 3 per slot, from unitTiers; pickTactic gives higher tiers a better chance of
    * their strongest tactic.
    */
   public int[] unitRank = null;
   /**
    * Gold per slot; slot 0 is the player's purse.
    */
   public int[] unitFunds = null;
   /**
    * Field army per slot and troop kind 0 to 3; it stands on unitLocation and joins any battle
    * fought there.
    */
   public int[][] unitStock = null;
   /**
    * Territory where each slot's field army stands.
    */
   public int[] unitLocation = null;
   /**
    * Moves left this turn; endTurn restores 3, and the player's marches onto neutral or own land
    * spend one.
    */
   public int[] unitMoves = null;
   /**
    * Weight of each troop kind (columns 0 to 3) under tactics 1 to 3 (rows 1 to 3); chooseTactics
    * multiplies troop counts by it and does not read row 0.
    */
   public static final int[][] tacticWeights = new int[][]{{2, 2, 1, 4}, {6, 2, 6, 2}, {4, 2, 10, 2}, {2, 4, 2, 10}};
   public static int bonusTroops = 0;
   /**
    * Troops fighting, [side][kind], with side 0 the attacker and 1 the defender; beginBattle moves
    * them out of the armies and garrison, and updateBattle puts the survivors back.
    */
   public static int[][] battleTroops = null;
   /**
    * Multiplier for the defender: its tactic power is scaled by the square of this value, so a
    * factor of 4 gives 16 times the power.
    */
   public static int defenseFactor = 0;
   /**
    * Power per [side][tactic][kind], filled by chooseTactics; its square root is the number of
    * strikes in resolveRound.
    */
   public static int[][][] tacticPower = null;
   /**
    * A computer side's tactics 1 to 3 ranked by total power, strongest first, for pickTactic.
    */
   public static int[][] tacticOrder = null;
   /**
    * Faction slots of attacker and defender; the defender is −1 for a neutral territory.
    */
   public static int[] battleSides = null;
   /**
    * Tiers of both sides; a neutral defender counts as tier 1.
    */
   public static int[] battleRanks = null;
   /**
    * Head count per side, refreshed by chooseTactics each round.
    */
   public static int[] battleTotals = null;
   /**
    * Tactic per side for the round: 0 withdraws, 1 to 3 fight. beginBattle starts both at 1.
    */
   public static int[] chosenTactic = null;
   /**
    * Battle step: 0 intro, 1 choosing and fighting rounds, 2 pause after a rout, 3 result, 4 rally
    * bonus notice, 5 capture of an empty territory.
    */
   public static int battlePhase = 0;
   public static int battleTerritory = 0;
   /**
    * 0 while fighting, 1 if the attacker won, 2 if the defender won.
    */
   public static int battleResult = 0;
   /**
    * Ticks counted within a phase; paired with battleDelay for pacing and for the loss animation.
    */
   public static int battleTimer = 0;
   /**
    * Set when the player's home falls; the battle then ends in subState 18, the defeat screen.
    */
   public static boolean capitalLost = false;
   /**
    * True when the player is one of the sides; the battle then waits for keys and draws its own
    * screen instead of the map.
    */
   public static boolean playerInBattle = false;
   /**
    * Troops lost in the last round, [side][kind]; paintBattle counts the shown numbers down by
    * these amounts, and they are cleared once the round is over.
    */
   public static int[][] battleLosses = null;
   /**
    * Ticks a player battle waits before the next round: 10 at the start and after a rout,
    * otherwise 3, or 8 when a side has under 10 troops.
    */
   public static int battleDelay = 0;
   /**
    * Set when a side withdrew; the tactic menu is then hidden and the defender's survivors may go
    * home.
    */
   public static boolean routed = false;
   public static final int[][] iconSizes = new int[][]{{37, 8}, {37, 8}, {38, 10}};
   public static final int[] iconCounts = new int[]{4, 3, 2};
   /**
    * Source rectangles {x, y, width, height} in catapultImage; entry 0 is drawn at the arm
    * position and entries 1 to 3 as the projectile, entry 2 also for the waiting shots.
    */
   public static final int[][] catapultRects = new int[][]{{96, 123, 16, 33}, {112, 123, 9, 9}, {112, 132, 8, 7}, {112, 139, 6, 6}};
   /**
    * Catapult arm per charge step {x, y, clip height}; paintCatapult uses chargePower >> 3, which
    * stays within 0 to 6 because chargePower stops at 48.
    */
   public static final int[][] armFrames = new int[][]{{60, 77, 37}, {60, 83, 32}, {60, 90, 27}, {60, 95, 23}, {60, 100, 19}, {60, 103, 15}, {60, 106, 13}};
   /**
    * Screen spots for the six shots a siege starts with; paintCatapult draws one per remaining
    * shot.
    */
   public static final int[][] ammoPositions = new int[][]{{100, 118}, {121, 114}, {119, 119}, {22, 108}, {31, 104}, {35, 110}};
   public static int windOffset = 0;
   /**
    * Catapult hits so far, which also narrow the good charge window; showSiegeNotice reuses it for
    * the defence factor.
    */
   public static int hitCount = 0;
   /**
    * Outcome of the last shot: −1 short, 0 hit, 1 too far.
    */
   public static int shotResult = 0;
   /**
    * Shots remaining, 6 at the start of a siege.
    */
   public static int shotsLeft = 0;
   /**
    * Siege step: 0 intro, 2 charging, 3 flight, 4 pause after landing, 5 shot result, 6 summary, 7
    * notice that a rival is attacking the player's fortified land.
    */
   public static byte dialogState = 0;
   /**
    * Siege artwork loaded by loadCatImage: the scene in its top 123 rows, hit marks below, and the
    * parts listed in catapultRects.
    */
   public static Image catapultImage = null;
   /**
    * True while FIRE is held to charge; chargePower counts ticks held, capped at 48.
    */
   public static boolean charging = false;
   public static int chargePower = 0;
   /**
    * Projectile height during flight, starting at 80 and moving 3 pixels per tick.
    */
   public static int projectileY = 0;
   /**
    * Ticks the landed shot stays on screen; the result text follows after 16.
    */
   public static int resultTimer = 0;
   public int flightTick = 0;
   /**
    * Height at which the projectile turns over, then the height where it lands.
    */
   public int projectileTarget = 1;
   /**
    * True while the projectile climbs.
    */
   public boolean projectileRising = false;
   /**
    * Joust target frames, read as {source x, unused 0, width, height, screen x, screen y offset};
    * stageIndex walks through the five rows.
    */
   public static final int[][] targetFrames = new int[][]{{0, 0, 21, 50, 51, 45}, {21, 0, 24, 58, 42, 54}, {45, 0, 25, 65, 34, 55}, {70, 0, 27, 70, 23, 62}, {97, 0, 29, 70, 21, 78}};
   public static final int[][] targetOrigin = new int[][]{{62, 0}};
   /**
    * Joust target frame (0 to 4), ticks spent on it, and the tick pair behind the scrollY bob.
    */
   public int stageIndex;
   public int stageTick;
   public int stageFrame;
   /**
    * Vertical bob of the joust scene and its direction.
    */
   public int scrollY = 0;
   public boolean scrollDown = true;
   /**
    * Result of the last joust, from checkHit.
    */
   public boolean joustHit = false;
   public static final int[] dirX = new int[]{0, 1, 0, -1};
   public static final int[] labelOffsets = new int[]{46, 14};
   /**
    * Tournament step: 10 rival challenge, 0 intro, 1 opponent list, 2 stake choice, 3 stake
    * territory on the map, 7 stake summary, 4 aiming, 8 hit test, 9 win, 6 loss, 5 end.
    */
   public static int stageMode = 0;
   /**
    * Steering built up by the keys during a joust, each kept within −10 to 10 and easing back to
    * 0.
    */
   public static int swayX = 0;
   public static int swayY = 0;
   /**
    * Offset of the lance aim, started at random by resetAim and kept within −14 to 14.
    */
   public static int aimX = 0;
   public static int aimY = 0;
   /**
    * Titles of the rivals that can be challenged, parallel to menuUnitIds.
    */
   public static String[] unitNames = null;
   /**
    * Faction slot behind each entry of unitNames.
    */
   public static int[] menuUnitIds = null;
   /**
    * Number of entries buildTargetMenu put in unitNames.
    */
   public static int menuCount = 0;
   /**
    * Rival chosen as joust opponent.
    */
   public static int selectedSlot = 0;
   /**
    * Per slot, whether that faction was already beaten in this tournament; slot 0 is set so the
    * player is not listed.
    */
   public static boolean[] unitDefeated = null;
   /**
    * True when the stake is a spare troop rather than territory.
    */
   public static boolean fameStaked = false;
   /**
    * Territories at stake: the player's strongest land other than home, and the rival's chosen
    * one.
    */
   public static int playerStake = 0;
   public static int rivalStake = 0;
   public static int[] unitScores = null;
   public static String[] unitDescriptions = null;
   /**
    * Rival whose challenge is shown in stageMode 10.
    */
   public static int attackerIndex = 0;
   /**
    * Jousts won in this tournament; after three the tournament ends.
    */
   public static int wins = 0;
   public static int animStep;
   public static int animIndex;
   public static int animDelay;
   public static int animFrame;
   public static boolean animDone;
   public static int animPhase;
   public static int animCount;
   /**
    * Joust background and target frames, loaded when a joust starts and cleared by loadMainImages.
    */
   public Image joustImage = null;
   /**
    * Source rectangles {x, y, width, height} in fieldImage: 0 and 1 the player walking, 2
    * striking, 3 guarding; 4 and 5 the opponent walking, 6 striking, 7 blocking, 8 beaten.
    */
   public static final int[][] frameRects = new int[][]{{0, 0, 41, 44}, {41, 0, 41, 44}, {82, 0, 57, 44}, {139, 0, 38, 44}, {0, 44, 38, 43}, {38, 44, 48, 43}, {86, 44, 49, 43}, {136, 44, 28, 43}, {0, 87, 64, 8}};
   /**
    * Drawing offset added to the fighter's position for each entry of frameRects.
    */
   public static final int[][] frameOffsets = new int[][]{{0, 0}, {0, 0}, {-2, 0}, {-4, 0}, {0, 0}, {-8, 0}, {-10, 0}, {15, 0}, {-10, 35}};
   /**
    * Raid step; its values are listed at updateRaidStep.
    */
   public static int raidStep = 0;
   /**
    * Raid fighter sheet and background, loaded by loadRaidImages.
    */
   public Image fieldImage = null;
   public Image bgImage = null;
   /**
    * Faction whose gold the player's raid puts at stake, or the rival named in a demand.
    */
   public static int targetSlot = 0;
   /**
    * Gold moved by the raid, shown on the result screen.
    */
   public static int goldChange = 0;
   public static int cutTick = 0;
   /**
    * Chooses the notice when the player picks a raid target that is not a rival castle: true when
    * it is the player's own land.
    */
   public static boolean ownCastle = false;
   /**
    * Player fighter's position in the raid; slideX moves in 4-pixel steps.
    */
   public int slideX;
   public int slideY;
   /**
    * Player fighter: 0 idle or walking, 1 striking, 2 guarding.
    */
   public int pointerState;
   /**
    * Walking frame 0 or 1, alternated by toggleStep.
    */
   public int frameSel;
   /**
    * Player's health in the raid: 70, or 106 after a rally; each opponent strike in range takes 1.
    */
   public int barWidth;
   /**
    * Opponent's position, starting 60 pixels in from the right edge.
    */
   public int enemyX;
   public int enemyY;
   /**
    * Opponent: 0 walking or waiting, 1 striking, 2 blocking, 3 beaten.
    */
   public int enemyAction;
   /**
    * Opponent's walking frame.
    */
   public int altFrame;
   /**
    * Opponent's health, starting at 106.
    */
   public int powerBar;
   /**
    * Counts ticks so updateRaid acts on every third one.
    */
   public int frameTicker;
   /**
    * Raid counter: advanceRaid sets up the fight when it reaches 0 and ends the raid when it
    * reaches 1.
    */
   public int introStep;
   /**
    * Steps left in the current strike or guard; −1 after the idle steps that allow a new action.
    */
   public int counterDown;
   /**
    * Steps the opponent keeps its current strike or block.
    */
   public int idleCount;
   /**
    * Idle steps counted after an action ends.
    */
   public int stepCount;
   /**
    * Two lines of a rival's demand, taken from one row of ransomPairs.
    */
   public static String statusLine1 = null;
   public static String statusLine2 = null;
   /**
    * Home territory of the rival passed as beginRaid's attacker, or −1 for the player's own raid;
    * a positive value makes advanceRaid hand over land instead of gold.
    */
   public static int targetOwner = 0;
   /**
    * Faction whose land passes to the player when a demand raid is won; −1 for the player's own
    * raid.
    */
   public static int attackerId = 0;
   /**
    * Owner slot per territory: 0 the player, 1 to 5 rivals, −1 neutral.
    */
   public static int[] territoryOwner = null;
   /**
    * Garrison per territory and troop kind; it defends the territory together with any army
    * standing there.
    */
   public static int[][] territoryReserve = null;
   /**
    * Whether a territory is fortified; the player needs kind-3 troops to attack one and goes
    * through the siege, and rivals need kind-3 troops too.
    */
   public static boolean[] hasCastle = null;
   /**
    * Turns to wait before another tournament; set to 2 whenever one starts.
    */
   public static int cooldown = 0;
   public static int selectedTab = 0;
   /**
    * Year of the campaign date; resetMap starts it at 1149.
    */
   public static int year = 0;
   /**
    * Month index into monthNames; resetMap starts it at 3.
    */
   public static int turnIndex = 0;
   /**
    * Spare troops: one is spent per rally, and one is won (up to 5) or lost in a joust staked on
    * them; a new campaign starts with 3.
    */
   public static int spareTroops = 0;
   /**
    * Set by a rally until the next endTurn; gives the next player attack its bonus troops and the
    * raid health bar its larger width.
    */
   public static boolean helpAsked = false;
   /**
    * Per faction, whether its army was drawn into a battle this turn; playRival then skips its
    * attack.
    */
   public boolean[] unitDone = null;
   /**
    * Per faction; marchToSelected checks slots 1 and 2 to ask whether to enter or attack, and
    * resetMap clears it.
    */
   public boolean[] unitActed = null;
   /**
    * Castle icon spot per territory, relative to the map origin.
    */
   public static final int[][] unitMapPos = new int[][]{{29, 84}, {52, 80}, {72, 76}, {99, 79}, {30, 58}, {47, 50}, {57, 60}, {69, 60}, {93, 63}, {34, 37}, {65, 46}, {87, 50}, {108, 49}, {53, 22}, {73, 33}, {86, 30}, {51, 8}, {73, 7}};
   /**
    * Shape of each territory as triples {x, y, width}, each drawn as a 2-pixel-high bar; paintMap
    * fills them for ownership and for the cursor.
    */
   public static final int[][] unitMapShape = new int[][]{{27, 79, 8, 26, 82, 11, 20, 82, 11, 20, 85, 18, 19, 88, 23, 16, 91, 24, 12, 94, 25, 10, 97, 8, 26, 97, 8}, {60, 70, 7, 59, 73, 10, 46, 76, 23, 44, 79, 23, 44, 79, 22, 38, 82, 28, 42, 85, 20, 47, 88, 15, 49, 91, 12, 57, 94, 2}, {68, 69, 7, 71, 72, 5, 70, 75, 17, 69, 78, 26, 67, 81, 17, 68, 84, 10, 64, 87, 13, 64, 90, 3}, {96, 73, 4, 96, 76, 8, 109, 76, 7, 97, 79, 19, 90, 82, 21, 79, 85, 26, 79, 88, 4, 96, 88, 4}, {28, 48, 6, 26, 51, 9, 26, 54, 20, 18, 57, 26, 11, 60, 33, 12, 63, 34, 25, 66, 27, 24, 69, 22, 36, 72, 6}, {47, 39, 7, 47, 42, 9, 47, 45, 9, 45, 48, 11, 47, 51, 7, 47, 54, 6, 47, 57, 9, 47, 60, 6}, {55, 52, 7, 57, 55, 6, 57, 58, 6, 54, 61, 12, 54, 64, 10, 53, 67, 8, 64, 67, 2, 53, 70, 5}, {74, 52, 6, 74, 55, 8, 70, 58, 12, 69, 61, 12, 65, 64, 16, 76, 67, 8, 76, 70, 8}, {89, 61, 19, 89, 64, 21, 86, 67, 22, 86, 70, 11, 101, 70, 6}, {34, 30, 8, 27, 33, 20, 24, 36, 22, 29, 39, 16, 29, 42, 17, 34, 45, 12, 35, 48, 7}, {61, 34, 4, 55, 37, 9, 57, 40, 9, 59, 43, 8, 71, 43, 10, 57, 46, 24, 57, 49, 2, 62, 49, 15, 64, 52, 9, 64, 55, 9}, {82, 46, 14, 81, 49, 17, 83, 52, 14, 84, 55, 16, 84, 58, 7, 95, 58, 4, 84, 61, 4}, {100, 38, 10, 98, 41, 18, 97, 43, 21, 99, 47, 19, 99, 50, 19, 102, 53, 16, 102, 56, 13, 109, 59, 4}, {56, 16, 5, 47, 19, 15, 46, 22, 17, 49, 25, 14, 45, 28, 2, 51, 28, 10, 48, 31, 13, 50, 34, 5}, {63, 28, 17, 66, 31, 15, 66, 34, 15, 65, 37, 16, 68, 40, 3}, {82, 22, 8, 81, 25, 14, 81, 28, 15, 82, 31, 15, 82, 34, 13, 83, 37, 13, 81, 40, 16, 84, 43, 9}, {36, 0, 24, 38, 3, 20, 40, 6, 19, 47, 9, 17, 47, 12, 18, 44, 15, 11, 62, 15, 2}, {61, 1, 25, 59, 4, 28, 65, 7, 23, 66, 10, 25, 67, 13, 24, 66, 16, 25, 64, 19, 4, 78, 19, 5, 64, 22, 3}};
   /**
    * Spot per territory where the player's army marker is drawn.
    */
   public static final int[][] unitLabelPos = new int[][]{{31, 87}, {52, 83}, {68, 79}, {86, 82}, {20, 57}, {46, 54}, {53, 62}, {73, 63}, {88, 66}, {33, 40}, {63, 48}, {83, 52}, {102, 51}, {49, 26}, {66, 34}, {84, 35}, {38, 0}, {79, 9}};
   /**
    * Fixed map icons as {x, y, icon column in spriteSheet}.
    */
   public static final int[][] nodeIcons = new int[][]{{20, 89, 0}, {73, 55, 0}, {101, 41, 0}, {47, 40, 1}, {66, 27, 1}, {47, 0, 2}};
   /**
    * Next territory for the cursor from each territory, columns UP, RIGHT, DOWN, LEFT; from
    * territory 0, UP leads to 4 and DOWN to 16.
    */
   public static final byte[][] moveTable = new byte[][]{{4, 1, 16, 3}, {6, 2, 16, 0}, {7, 3, 17, 1}, {8, 0, 17, 2}, {9, 6, 0, 8}, {13, 10, 6, 9}, {5, 7, 1, 4}, {10, 8, 2, 6}, {11, 4, 3, 7}, {13, 5, 4, 12}, {14, 11, 7, 5}, {15, 12, 8, 10}, {15, 9, 8, 11}, {16, 14, 5, 15}, {17, 15, 10, 13}, {17, 13, 11, 14}, {1, 17, 13, 17}, {2, 16, 14, 16}};
   /**
    * Up to eight neighbours per territory, −1 for an empty slot; used for march adjacency and
    * skirmish targets. Territory 0 borders only territory 1.
    */
   public static final byte[][] neighbors = new byte[][]{{-1, -1, 1, -1, -1, -1, -1, -1}, {6, 7, 2, -1, -1, -1, 0, -1}, {7, 8, 3, -1, -1, -1, 1, -1}, {8, -1, -1, -1, -1, -1, 2, -1}, {9, 5, 6, -1, -1, -1, -1, -1}, {13, -1, 10, 6, -1, 4, -1, 9}, {-1, 10, 7, -1, 1, -1, 4, 5}, {10, 11, 8, -1, 2, 1, 6, -1}, {11, 12, -1, -1, 3, 2, 7, -1}, {-1, 13, -1, 5, 4, -1, -1, -1}, {14, 15, 11, -1, 7, 6, 5, 13}, {15, -1, 12, -1, 8, 7, 10, -1}, {-1, -1, -1, -1, -1, 8, 11, 15}, {16, 17, 14, 10, 5, 9, -1, -1}, {17, -1, 15, -1, 10, -1, 13, -1}, {-1, -1, -1, 12, 11, 10, 14, 17}, {-1, -1, 17, -1, 13, -1, -1, -1}, {-1, -1, -1, 15, 14, 13, 16, -1}};
   /**
    * Gold a territory yields each turn, also shown as its strength.
    */
   public static final byte[] territoryIncome = new byte[]{8, 4, 3, 7, 1, 3, 7, 8, 6, 2, 2, 5, 6, 4, 2, 3, 3, 2};
   /**
    * Kind-0 garrison a neutral territory holds at the start and after restoreGarrison.
    */
   public static final byte[] initialStock = new byte[]{0, 2, 2, 4, 1, 0, 4, 0, 3, 1, 1, 3, 0, 2, 0, 2, 0, 1};
   /**
    * Home territories: row 0 for slots 0 to 2, row 1 for slots 3 to 5, each entry used once per
    * campaign.
    */
   public static final byte[][] homeChoices = new byte[][]{{5, 14, 16}, {0, 12, 7}};
   /**
    * Tier per leader type, copied into unitRank.
    */
   public static final byte[] unitTiers = new byte[]{3, 2, 2, 1, 2, 1, 1, 3, 2};
   /**
    * Gold per troop of kinds 0 to 3, then the price of a fortification (index 4) at 20.
    */
   public static final byte[] unitPrices = new byte[]{1, 2, 8, 14, 20};

   /**
    * Keeps the MIDlet in a static field for Display switching and quitting, then sets up the
    * canvas; because initialize starts the timer, ticks can begin before the constructor returns.
    */
   public DotcGameCanvas(DotcMidlet gameMidlet) {
      DotcGameCanvas.gameMidlet = gameMidlet;
      this.initialize();
   }

   /**
    * Runs on the UI thread under the same lock as tick, so a frame is never drawn halfway through
    * an update. It draws only when a new update is pending; a repaint with no new state leaves the
    * screen as it is.
    */
   public void paint(Graphics graphics) {
      synchronized(this) {
         if(needsRedraw) {
            this.paintScene(graphics);
            needsRedraw = false;
         }

      }
   }

   /**
    * Any release clears the input; the siege reads this as the moment to launch, and the
    * hold-repeat screens as the end of a hold.
    */
   public void keyReleased(int keyCode) {
      lastKey = 0;
   }

   /**
    * Platform game actions (arrow keys and FIRE) are tried first; the raw key codes below are
    * looked at only when no action matched.
    */
   public void keyPressed(int keyCode) {
      boolean handled = false;
      switch(this.getGameAction(keyCode)) {
      case 1:
         lastKey = 1;
         handled = true;
         break;
      case 2:
         lastKey = 2;
         handled = true;
         break;
      case 5:
         lastKey = 5;
         handled = true;
         break;
      case 6:
         lastKey = 6;
         handled = true;
         break;
      case 8:
         lastKey = 8;
         handled = true;
      }

      if(!handled) {
         // Number keys 2, 4, 6 and 8 stand in for UP, LEFT, RIGHT and DOWN; −6 is only recorded.
         switch(keyCode) {
         case -7:
            // Key code −7 opens or closes the pause overlay at once instead of waiting for the
            // next tick.
            lastKey = -7;
            this.togglePause();
            return;
         case -6:
            lastKey = -6;
            return;
         case KEY_NUM2:
            lastKey = 1;
            return;
         case KEY_NUM4:
            lastKey = 2;
            return;
         case KEY_NUM6:
            lastKey = 5;
            return;
         case KEY_NUM8:
            lastKey = 6;
         default:
         }
      }
   }

   /**
    * Creates a fresh Timer on each call, since a cancelled java.util.Timer cannot be scheduled
    * again; hideNotify cancels the old one.
    */
   private void startTimer() {
      this.timerTask = new TimerTask() {
         public void run() {
            if(!DotcGameCanvas.paused) {
               DotcGameCanvas.this.tick();
            }

         }
      };
      this.timer = new Timer();
      this.timer.schedule(this.timerTask, this.frameDelayMs, this.frameDelayMs);
   }

   /**
    * Called on the timer thread. The update happens under the canvas lock and only after the last
    * frame was drawn, so a slow paint holds the game back rather than letting updates pile up.
    */
   public void tick() {
      synchronized(this) {
         if(!needsRedraw) {
            this.updateState();
            needsRedraw = true;
            this.repaint();
         }
      }

      // Idle detection runs even when the update was skipped, so the two-second timeout follows
      // the clock.
      if(System.currentTimeMillis() - lastActivityMs > idleLimitMs) {
         wasIdle = true;
      }

   }

   /**
    * The OK command of the name form arrives here: the canvas is shown again, and the name and
    * score are stored before the table is shown.
    */
   public void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         gameMidlet.display.setCurrent(this);
         this.saveHighScore();
         pauseShown = false;
      }

   }

   /**
    * On being hidden, the timer is cancelled and the music stopped; the paused flag keeps a second
    * hide from repeating this, and showNotify restarts the timer.
    */
   public void hideNotify() {
      if(!paused) {
         paused = true;
         pauseShown = false;
         this.timer.cancel();
         if(this.audio != null) {
            this.audio.stop();
         }
      }

   }

   /**
    * On return, the pause overlay is shown (pauseShown true) and a paint is forced at once.
    */
   public void showNotify() {
      // Only a hide recorded by hideNotify is undone; the first showing finds paused false and
      // changes nothing, as initialize already started the timer.
      if(paused) {
         paused = false;
         lastKey = 0;
         pauseShown = true;
         this.startTimer();
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * pauseShown true means the pause overlay is shown, and updateState then listens only for FIRE.
    * Leaving the overlay restarts the melody, except during the campaign (gameState 5).
    */
   private void togglePause() {
      if(pauseShown) {
         pauseShown = false;
         if(soundOn == 1 && gameState != 5) {
            this.audio.playMelody();
         }
      } else {
         pauseShown = true;
         this.audio.stop();
      }

      lastKey = 0;
   }

   /**
    * Measures the screen first, because the centre values feed every painter, then prepares the
    * name form and starts the timer in gameState 0. If the logo fails to load, logoImage stays
    * null.
    */
   public void initialize() {
      stagedAmounts = new int[4];
      random = new Random();
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.centerX = this.screenWidth >> 1;
      this.centerY = this.screenHeight >> 1;
      canvasWidth = this.screenWidth;
      canvasCenterX = this.centerX;

      try {
         logoImage = Image.createImage("/gfx/dblogo.png");
      } catch (Exception ignored) {
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      lastKey = 0;
      this.originX = 4;
      this.originY = 12;
      this.nameForm = new Form(StringTable.statusLabels[16]);
      // The field takes at most three characters, matching the three name bytes saveSettings
      // stores.
      this.nameField = new TextField(StringTable.statusLabels[15], "", 3, TextField.ANY);
      this.nameForm.append(this.nameField);
      this.nameForm.addCommand(this.okCommand);
      this.startTimer();
      this.setupDone = false;
      gameState = 0;
      // Starts the two-second clock that lets the first logo screen advance without input.
      this.resetIdleTimer();
   }

   /**
    * Builds the campaign data. Settings are read only if a record exists. Vibration support
    * decides the settings entry, and without it vibrationOn is forced off.
    */
   public void startNewGame() {
      // Loads images and allocates every data array before any stored data is read into them;
      // loadGame(true) only checks that a campaign exists, and the arrays are filled when the
      // player chooses to continue.
      this.loadMainImages();
      this.allocateCampaignArrays();
      this.allocateBattleArrays();
      this.allocateTournamentArrays();
      this.onResume();
      this.clearBackground();
      if(this.loadSettings(true)) {
         this.loadSettings(false);
      }

      this.hasSave = this.loadGame(true);
      this.audio = new SoundPlayer();
      if(this.audio.isVibrationSupported()) {
         // Vibration support sets the enabled flag of the third settings row.
         StringTable.settingItems[2][2] = "1";
      } else {
         StringTable.settingItems[2][2] = "0";
         vibrationOn = 0;
      }

      this.loaded = true;
   }

   /**
    * Drops every large image reference and asks for garbage collection before loading, so the
    * mini-game images and the main set are not held together. A failed load leaves the remaining
    * fields null, and the painters check for null before drawing.
    */
   public void loadMainImages() {
      this.joustImage = null;
      this.bgImage = null;
      this.fieldImage = null;
      catapultImage = null;
      spriteSheet = null;
      scrollImage = null;
      mapImage = null;
      System.gc();

      try {
         spriteSheet = Image.createImage("/gfx/gen_gfx.png");
         scrollImage = Image.createImage("/gfx/scroll.png");
         mapImage = Image.createImage("/gfx/map_england.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Frees the map images before loading the raid sheet and background; advanceRaid and
    * checkRaidHits reload the main set when the raid ends.
    */
   public void loadRaidImages() {
      spriteSheet = null;
      mapImage = null;
      scrollImage = null;
      System.gc();

      try {
         this.fieldImage = Image.createImage("/gfx/raid_gfx.png");
         this.bgImage = Image.createImage("/gfx/raid_bg1.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Frees only the map, keeping the sprite sheet and parchment for the tournament text screens.
    */
   public void loadJoustImage() {
      mapImage = null;
      System.gc();

      try {
         this.joustImage = Image.createImage("/gfx/jou_bg1.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Frees the map images to make room; updateSiege calls loadMainImages to restore them.
    */
   public void loadCatImage() {
      spriteSheet = null;
      mapImage = null;
      System.gc();

      try {
         catapultImage = Image.createImage("/gfx/cat_bg.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Starts a fresh two-second idle period; called whenever a start screen advances.
    */
   private void resetIdleTimer() {
      idleLimitMs = 2000;
      wasIdle = false;
      lastActivityMs = System.currentTimeMillis();
   }

   /**
    * Runs once per tick under the canvas lock and dispatches on gameState. Menu screens share
    * handleMenuAction, text screens only wait for FIRE.
    */
   public void updateState() {
      if(pauseShown) {
         if(lastKey == 8) {
            if(soundOn == 1 && gameState != 5) {
               this.audio.playMelody();
            }

            pauseShown = false;
            lastKey = 0;
         }

      } else {
         switch(gameState) {
         case 0:
            // Both logo screens advance after two idle seconds or on FIRE, restarting the idle
            // clock each time.
            if(wasIdle || lastKey == 8) {
               this.resetIdleTimer();
               gameState = 1;
               lastKey = 0;
            }
            break;
         case 1:
            if(wasIdle || lastKey == 8) {
               this.splashFrames = 0;
               this.resetIdleTimer();
               gameState = 2;

               // The splash replaces the logo in the same field; if it fails to load, the loading
               // screen draws no picture.
               try {
                  logoImage = Image.createImage("/gfx/dotcsplash.png");
               } catch (Exception ignored) {
               }

               lastKey = 0;
            }
            break;
         case 2:
            // Counting two ticks first gives paintScene a chance to draw the loading text before
            // startNewGame holds up this thread.
            if(this.splashFrames < 2) {
               ++this.splashFrames;
            } else if(!this.setupDone) {
               this.loaded = false;
               this.setupDone = true;
               this.startNewGame();
            }

            // After loading, the splash waits for FIRE or for two idle seconds counted from when
            // it appeared, then opens the main menu and drops the splash image.
            if(this.loaded && (wasIdle || lastKey == 8)) {
               gameState = 4;
               this.menuItems = StringTable.mainMenuItems;
               this.updateMenuBounds();
               lastKey = 0;
               logoImage = null;
               System.gc();
               if(soundOn == 1) {
                  this.audio.playMelody();
               }
            }
            break;
         case 4:
            this.handleMenuAction();
            break;
         case 5:
            this.updateGameplay();
            break;
         case 6:
            // Credits return to the menu on FIRE or once the text has scrolled out.
            if(lastKey == 8) {
               gameState = 4;
               lastKey = 0;
            }

            if(scrollDone) {
               gameState = 4;
            }
            break;
         case 7:
            this.handleMenuAction();
            break;
         case 8:
            this.handleMenuAction();
            break;
         case 9:
            if(lastKey == 8) {
               gameState = 4;
               lastKey = 0;
            }
            break;
         case 10:
            this.handleMenuAction();
            break;
         case 11:
            if(lastKey == 8) {
               gameState = 4;
               lastKey = 0;
            }
            break;
         case 12:
            this.handleMenuAction();
            break;
         case 13:
            // FIRE on a help page goes back to the help menu rather than the main menu.
            if(lastKey == 8) {
               gameState = 12;
               lastKey = 0;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Starts a new player turn. It clears unitDone, sets income to the strength of the player's
    * land (halved once if halfIncome is set) and restores three moves for every faction. Once
    * cooldown is spent, there is a 1 in 10 chance of a rival tournament. Separately, there is a 1
    * in 20 chance of a planned attack when none is pending and the player has at least 5 gold.
    */
   public void endTurn() {
      int idx;
      for(idx = 0; idx < 6; ++idx) {
         this.unitDone[idx] = false;
      }

      // Income is the summed yield of the player's land; paintTurnSummary sums the same values to
      // show strength.
      incomeDue = 0;

      for(idx = 0; idx < 18; ++idx) {
         if(territoryOwner[idx] == 0) {
            incomeDue += territoryIncome[idx];
         }
      }

      if(halfIncome) {
         // Example: land worth 21 gold pays 10 when halved.
         incomeDue >>= 1;
         halfIncome = false;
      }

      for(idx = 0; idx < 6; ++idx) {
         this.unitMoves[idx] = 3;
      }

      scrollDone = false;
      scrollOffset = 0;
      // The date is only prepared here; paintTurnSummary commits nextTurn and nextYear when the
      // roll finishes.
      nextTurn = turnIndex + 1;
      if(nextTurn >= StringTable.monthNames.length) {
         nextTurn = 0;
         nextYear = year + 1;
      } else {
         nextYear = year;
      }

      subState = 26;
      lastKey = 0;
      helpAsked = false;
      if(cooldown > 0) {
         --cooldown;
      } else if(randomInt(10) == 0) {
         this.inviteToTournament();
      }

      if(!tournamentPending && !reinforcePending && randomInt(20) == 0 && this.unitFunds[0] >= 5) {
         this.planKidnap();
      }

   }

   /**
    * Runs after all five rivals have moved and chooses what the player sees before the next turn.
    * Each event screen calls endTurn when FIRE is pressed; the paths without a screen call it
    * here.
    */
   public void endComputerRound() {
      lastKey = 0;
      // An army standing on land the player no longer owns comes first: subState 30 shows it, and
      // on FIRE the army goes home before this method runs again.
      if(territoryOwner[this.unitLocation[0]] != 0) {
         subState = 30;
      } else if(this.pickRival(2) == -1) {
         subState = 19;
      } else if(randomInt(10) == 0) {
         int roll = randomInt(4);
         if(roll == 0) {
            subState = 35;
            halfIncome = true;
         } else if(roll == 1) {
            reinforcedRival = this.pickRival(1);
            if(reinforcedRival > 0) {
               subState = 36;
               this.unitStock[reinforcedRival][2] += 3;
            } else {
               this.endTurn();
            }
         } else if(roll == 2) {
            subState = 37;
            this.unitStock[0][2] += 3;
         } else if(this.unitStock[0][3] > 0) {
            --this.unitStock[0][3];
            subState = 38;
         } else {
            this.endTurn();
         }
      } else {
         this.endTurn();
      }

   }

   /**
    * Returns a random rival slot 1 to 5 that still owns land, or −1. Mode 2 accepts any such
    * rival, mode 1 only leader types 4 and up, and any other mode types below 4.
    */
   public int pickRival(int mode) {
      int[] candidates = new int[5];
      int count = 0;
      int unit;
      if(mode == 2) {
         for(unit = 1; unit < 6; ++unit) {
            if(this.countTerritoriesOf(unit) > 0) {
               candidates[count++] = unit;
            }
         }
      } else if(mode == 1) {
         for(unit = 1; unit < 6; ++unit) {
            if(this.countTerritoriesOf(unit) > 0 && this.unitType[unit] >= 4) {
               candidates[count++] = unit;
            }
         }
      } else {
         for(unit = 1; unit < 6; ++unit) {
            if(this.countTerritoriesOf(unit) > 0 && this.unitType[unit] < 4) {
               candidates[count++] = unit;
            }
         }
      }

      if(count <= 0) {
         return -1;
      } else {
         return candidates[randomInt(count)];
      }
   }

   /**
    * Needs one rival from each group. The type-below-4 rival becomes beginRaid's attacker, whose
    * land the player can win, and the type-4-or-higher rival its target; raidPending delays the
    * screen until the income is paid.
    */
   public void planKidnap() {
      int attackUnit = this.pickRival(1);
      int defendUnit = this.pickRival(0);
      if(attackUnit == -1 || defendUnit == -1) {
         return;
      }

      this.beginRaid(defendUnit, attackUnit);
      raidPending = true;
   }

   /**
    * Only rivals owning land with 25 gold or more can challenge; the chosen one pays 20, and a
    * cooldown of 2 turns keeps tournaments apart.
    */
   public void inviteToTournament() {
      int count = 0;
      int[] candidates = new int[5];

      for(int unit = 1; unit < 6; ++unit) {
         if(this.unitFunds[unit] >= 25 && this.countTerritoriesOf(unit) > 0) {
            candidates[count++] = unit;
         }
      }

      if(count > 0) {
         int unit = candidates[randomInt(count)];
         this.unitFunds[unit] -= 20;
         this.openTournament(unit);
         tournamentPending = true;
         cooldown = 2;
      }

   }

   /**
    * Used when a rival attacks a fortified territory of the player: the siege screen shows notice
    * 7, and hitCount carries the defence factor so paintSiege can choose its text.
    */
   public void showSiegeNotice(int value) {
      subState = 20;
      hitCount = value;
      dialogState = 7;
   }

   /**
    * Sets the selectable range for the current screen and puts the cursor on its first row.
    * Campaign step 11 has four troop rows plus done; step 12 has four troop rows, the
    * fortification row and done.
    */
   public void updateMenuBounds() {
      if(gameState == 4) {
         menuFirst = 0;
         if(this.hasSave) {
            StringTable.mainMenuItems[1][2] = "1";
         } else {
            StringTable.mainMenuItems[1][2] = "0";
         }

         menuLast = StringTable.mainMenuItems.length - 1;
      }

      if(gameState == 12) {
         menuLast = StringTable.mainMenuHelpItems.length - 1;
      }

      if(gameState == 10) {
         menuFirst = 0;
         menuLast = StringTable.settingItems.length - 1;
      }

      if(gameState == 5) {
         menuFirst = 0;
         if(subState == 1) {
            menuLast = StringTable.campaignMenuItems.length - 1;
         } else if(subState == 11) {
            menuLast = 4;
         } else if(subState == 12) {
            menuLast = 5;
         } else if(subState == 20) {
            menuLast = 6;
         }
      }

      menuCursor = menuFirst;
   }

   /**
    * Gives one rival its income and purchases, then lets it attack unless its army was drawn into
    * a battle this turn.
    */
   public void playRival(int unit) {
      this.runAiTurn(unit);
      if(!this.unitDone[unit]) {
         this.planSkirmish(unit);
      }

   }

   /**
    * Runs each tick of gameState 5. The checks at the top close screens on FIRE, and the chain
    * below dispatches on subState; one tick can pass through several blocks when a block sets a
    * subState checked further down.
    */
   public void updateGameplay() {
      // Game over returns to the main menu, clears the save flag and offers a high-score entry.
      if(subState == 19 && lastKey == 8) {
         gameState = 4;
         this.menuItems = StringTable.mainMenuItems;
         this.hasSave = false;
         this.updateMenuBounds();
         this.enterHighScore();
         lastKey = 0;
      }

      if((subState == 37 || subState == 38 || subState == 35 || subState == 36) && lastKey == 8) {
         // Event screens from endComputerRound start the next player turn on FIRE.
         this.endTurn();
      }

      // The army sent home after losing its ground, then the end-of-round checks run again.
      if(subState == 30 && lastKey == 8) {
         this.returnHome(0);
         this.endComputerRound();
      }

      // After the story, difficulty 0, 1 and 2 select formations 2, 3 and 0.
      if(subState == 42 && (lastKey == 8 || scrollDone)) {
         if(this.difficulty == 0) {
            this.setupFormation(2);
         } else if(this.difficulty == 1) {
            this.setupFormation(3);
         } else {
            this.setupFormation(0);
         }

         this.applyTeamChoice();
         selectedTerritory = this.unitHome[0];
         subState = 43;
         lastKey = 0;
         this.audio.stop();
         this.score = 0;
      }

      // Closing the turn summary opens the campaign menu and saves, so the game is stored once per
      // turn.
      if(subState == 43 && lastKey == 8) {
         this.menuItems = StringTable.campaignMenuItems;
         subState = 1;
         this.updateMenuBounds();
         lastKey = 0;
         this.saveGame();
      }

      if(subState == 44 && lastKey == 8) {
         subState = 1;
         this.updateMenuBounds();
         lastKey = 0;
      }

      if(subState == 45 && lastKey == 8) {
         subState = 1;
         this.updateMenuBounds();
         lastKey = 0;
      }

      // Computer turns: subState 27 resets the counter, then each tick of 28 runs one of factions
      // 1 to 5, and on the sixth tick endComputerRound ends the round. A battle switches to 29 and
      // comes back to 28, so rivalTurn resumes where it stopped.
      if(subState == 27) {
         rivalTurn = 0;
         subState = 28;
      } else if(subState == 28) {
         ++rivalTurn;
         if(rivalTurn == 6) {
            this.endComputerRound();
            return;
         }

         this.playRival(rivalTurn);
         return;
      }

      // Moves incomeDue into the player's gold one coin per tick. It then waits for
      // paintTurnSummary to finish the date roll before opening a pending tournament (2), a raid
      // (3) or the turn summary (43).
      if(subState == 26) {
         if(incomeDue > 0) {
            ++this.unitFunds[0];
            --incomeDue;
         } else if(scrollDone) {
            if(tournamentPending) {
               subState = 2;
               tournamentPending = false;
            } else if(raidPending) {
               subState = 3;
               raidPending = false;
            } else {
               subState = 43;
               lastKey = 0;
            }
         }
      } else if(subState == 1) {
         // Menu rows are enabled or greyed before input is read: row 2 needs field troops, rows 3
         // and 4 need 5 gold, row 6 an unused rally.
         if(this.totalStock() == 0) {
            StringTable.campaignMenuItems[2][2] = "0";
         } else {
            StringTable.campaignMenuItems[2][2] = "1";
         }

         if(this.unitFunds[0] < 5) {
            StringTable.campaignMenuItems[3][2] = "0";
            StringTable.campaignMenuItems[4][2] = "0";
         } else {
            StringTable.campaignMenuItems[3][2] = "1";
            StringTable.campaignMenuItems[4][2] = "1";
         }

         if(helpAsked) {
            StringTable.campaignMenuItems[6][2] = "0";
         } else {
            StringTable.campaignMenuItems[6][2] = "1";
         }

         this.handleMenuAction();
      } else if(subState != 9 && subState != 13 && subState != 21) {
         if(subState == 11) {
            // The army screen works only where the player owns the ground; elsewhere it shows a
            // notice that FIRE closes.
            if(territoryOwner[this.unitLocation[0]] == 0) {
               this.handleArmyEdit();
            } else if(lastKey == 8) {
               subState = 1;
               this.updateMenuBounds();
               lastKey = 0;
            }
         } else if(subState == 12) {
            this.handleRecruit();
         } else if(subState == 14) {
            this.marchToSelected();
         } else if(subState == 16) {
            this.handleMenuAction();
         } else if(subState == 15) {
            if(lastKey == 8) {
               subState = 13;
               lastKey = 0;
            }
         } else if(subState != 22 && subState != 24 && subState != 23) {
            if(subState != 5 && subState != 29) {
               if(subState == 7) {
                  if(lastKey == 8) {
                     subState = 1;
                     this.updateMenuBounds();
                     lastKey = 0;
                  }
               } else if(subState == 20) {
                  this.updateSiege();
               } else if(subState != 4 && subState != 32 && subState != 25 && subState != 33 && subState != 34) {
                  if(subState == 2) {
                     this.updateTournament();
                  } else if(subState == 3) {
                     this.updateRaidStep();
                  } else if(subState == 18) {
                     // Defeat ends the campaign like game over: main menu, save flag cleared,
                     // high-score check.
                     if(lastKey == 8) {
                        gameState = 4;
                        this.hasSave = false;
                        this.menuItems = StringTable.mainMenuItems;
                        this.updateMenuBounds();
                        this.enterHighScore();
                        lastKey = 0;
                     }
                  } else if(subState == 41 && lastKey == 8) {
                     subState = 1;
                     lastKey = 0;
                     this.updateMenuBounds();
                  }
               } else if(lastKey == 8) {
                  subState = 1;
                  lastKey = 0;
                  this.updateMenuBounds();
               }
            } else if(!playerInBattle) {
               ++waitCounter;
               if(waitCounter > 4) {
                  this.updateBattle();
                  waitCounter = 0;
               }
            } else {
               this.updateBattle();
            }
         } else if(lastKey == 8) {
            subState = 12;
            this.updateMenuBounds();
            lastKey = 0;
         }
      } else {
         this.handleCursorMove();
      }

   }

   /**
    * Carries out a march picked on the map. With no moves left only a notice appears. Neutral land
    * is attacked; moving onto own land relocates the army, and a march that ends away from home
    * returns to the map for the next step.
    */
   public void marchToSelected() {
      selectedTab = 0;
      if(this.unitMoves[0] < 1) {
         selectedTerritory = this.unitLocation[0];
         subState = 7;
         return;
      }

      if(territoryOwner[selectedTerritory] < 0) {
         --this.unitMoves[0];
         this.attackSelected();
         return;
      }

      if(territoryOwner[selectedTerritory] == 0) {
         --this.unitMoves[0];
         this.unitLocation[0] = selectedTerritory;
         if(this.unitHome[0] == selectedTerritory) {
            subState = 1;
            this.updateMenuBounds();
            lastKey = 0;
         } else {
            subState = 13;
         }
         return;
      }

      // Land of slots 1 or 2 with unitActed set first asks whether to enter or attack (subState
      // 16).
      if(territoryOwner[selectedTerritory] == 1 && this.unitActed[1] || territoryOwner[selectedTerritory] == 2 && this.unitActed[2]) {
         menuFirst = 0;
         menuLast = 1;
         menuCursor = 0;
         subState = 16;
      } else if(territoryOwner[selectedTerritory] != 0) {
         // Fortified rival land cannot be attacked without kind-3 troops; subState 15 says so.
         if(this.unitStock[0][3] <= 0 && hasCastle[selectedTerritory]) {
            subState = 15;
         } else {
            // A direct attack on rival land spends no move here.
            if(territoryOwner[selectedTerritory] >= 1) {
               this.unitActed[territoryOwner[selectedTerritory]] = false;
            }

            this.attackSelected();
         }
      }

   }

   /**
    * Moves troops between the garrison of the army's territory and the field army: RIGHT takes
    * from the garrison, LEFT gives back, FIRE on the last row leaves. The direction keys are not
    * cleared, so holding them repeats each tick.
    */
   public void handleArmyEdit() {
      // The empty-army question: option 0 sends the army home before the screen closes.
      if(this.confirmEmpty) {
         this.handleMenuAction();
         if(lastKey == 8) {
            if(menuCursor == 0) {
               this.unitLocation[0] = this.unitHome[0];
            }

            this.confirmEmpty = false;
            subState = 1;
            this.updateMenuBounds();
         }

         lastKey = 0;
         return;
      }

      if(lastKey != prevKey) {
         holdRepeats = 1;
      } else {
         ++holdRepeats;
      }

      // A hold yields 1 on its first tick, 0 on ticks 2 to 4, 1 on ticks 5 to 9, 2 on ticks 10 to
      // 19 and 5 after that; holding RIGHT for 12 ticks moves 1 + 5 + 6 = 12 troops.
      int step;
      // holding a key moves troops in growing steps
      if(holdRepeats > 1 && holdRepeats < 5) {
         step = 0;
      } else if(holdRepeats < 10) {
         step = 1;
      } else if(holdRepeats < 20) {
         step = 2;
      } else {
         step = 5;
      }

      int location = this.unitLocation[0];
      if(lastKey == 1) {
         --menuCursor;
         if(menuCursor < menuFirst) {
            menuCursor = menuLast;
         }

         lastKey = 0;
      } else if(lastKey == 6) {
         ++menuCursor;
         if(menuCursor > menuLast) {
            menuCursor = menuFirst;
         }

         lastKey = 0;
      } else if(lastKey == 5 && menuCursor != menuLast) {
         // When fewer troops remain than the step, the rest are moved and the count stops at zero.
         if(territoryReserve[location][menuCursor] > 0) {
            if(territoryReserve[location][menuCursor] >= step) {
               this.unitStock[0][menuCursor] += step;
               territoryReserve[location][menuCursor] -= step;
            } else {
               this.unitStock[0][menuCursor] += territoryReserve[location][menuCursor];
               territoryReserve[location][menuCursor] = 0;
            }
         }
      } else if(lastKey == 2 && menuCursor != menuLast) {
         if(this.unitStock[0][menuCursor] > 0) {
            if(this.unitStock[0][menuCursor] >= step) {
               this.unitStock[0][menuCursor] -= step;
               territoryReserve[location][menuCursor] += step;
            } else {
               territoryReserve[location][menuCursor] += this.unitStock[0][menuCursor];
               this.unitStock[0][menuCursor] = 0;
            }
         }
      } else if(lastKey == 8 && menuCursor == menuLast) {
         // Leaving with no field troops away from home asks first (confirmEmpty); otherwise the
         // screen closes.
         if(this.unitStock[0][0] == 0 && this.unitStock[0][1] == 0 && this.unitStock[0][2] == 0 && this.unitStock[0][3] == 0 && this.unitLocation[0] != this.unitHome[0]) {
            this.confirmEmpty = true;
            menuFirst = 0;
            menuLast = 1;
            menuCursor = 0;
         } else {
            this.confirmEmpty = false;
            subState = 1;
            this.updateMenuBounds();
         }

         lastKey = 0;
      }

      prevKey = lastKey;
   }

   /**
    * Sum of the player's field army over the four kinds; the march row of the campaign menu is
    * disabled when it is 0.
    */
   public int totalStock() {
      int total = 0;

      for(int kind = 0; kind < 4; ++kind) {
         total += this.unitStock[0][kind];
      }

      return total;
   }

   /**
    * Stages troops for the home garrison with the same hold-to-repeat steps as the army screen.
    * Gold is taken when a troop is staged and given back when it is unstaged; rows 0 to 3 are
    * troop kinds, 4 a fortification, 5 done.
    */
   public void handleRecruit() {
      if(lastKey != prevKey) {
         holdRepeats = 1;
      } else {
         ++holdRepeats;
      }

      int step;
      if(holdRepeats > 1 && holdRepeats < 5) {
         step = 0;
      } else if(holdRepeats < 10) {
         step = 1;
      } else if(holdRepeats < 20) {
         step = 2;
      } else {
         step = 5;
      }

      if(lastKey == 1) {
         --menuCursor;
         if(menuCursor < menuFirst) {
            menuCursor = menuLast;
         }

         lastKey = 0;
      } else if(lastKey == 6) {
         ++menuCursor;
         if(menuCursor > menuLast) {
            menuCursor = menuFirst;
         }

         lastKey = 0;
      } else if(lastKey == 5 && menuCursor != menuLast && menuCursor != 4) {
         // When a full step costs too much, as many as the gold allows are bought: with 3 gold and
         // a step of 2 on kind 1 (price 2), one troop is bought and 1 gold stays.
         if(this.unitFunds[0] > 0) {
            if(this.unitFunds[0] >= unitPrices[menuCursor] * step) {
               this.unitFunds[0] -= unitPrices[menuCursor] * step;
               stagedAmounts[menuCursor] += step;
            } else {
               int affordable = this.unitFunds[0] / unitPrices[menuCursor];
               this.unitFunds[0] -= unitPrices[menuCursor] * affordable;
               stagedAmounts[menuCursor] += affordable;
            }
         }
      } else if(lastKey == 2 && menuCursor != menuLast && menuCursor != 4) {
         if(stagedAmounts[menuCursor] > 0) {
            if(stagedAmounts[menuCursor] >= step) {
               stagedAmounts[menuCursor] -= step;
               this.unitFunds[0] += unitPrices[menuCursor] * step;
            } else {
               this.unitFunds[0] += unitPrices[menuCursor] * stagedAmounts[menuCursor];
               stagedAmounts[menuCursor] = 0;
            }
         }
      } else if(lastKey == 8 && menuCursor == 4) {
         // The fortification row only checks for 20 gold here; the gold is spent when a territory
         // is picked on the map in subState 21.
         if(this.unitFunds[0] >= unitPrices[4]) {
            subState = 21;
            selectedTerritory = this.unitHome[0];
         } else {
            subState = 22;
         }

         lastKey = 0;
         this.updateMenuBounds();
      } else if(lastKey == 8 && menuCursor == menuLast) {
         subState = 1;

         // Done adds the staged troops to the home garrison; stagedAmounts is cleared the next
         // time the screen opens.
         for(int kind = 0; kind < 4; ++kind) {
            territoryReserve[this.unitHome[0]][kind] += stagedAmounts[kind];
         }

         lastKey = 0;
         this.updateMenuBounds();
      }

      prevKey = lastKey;
   }

   /**
    * Moves the map cursor along moveTable and, on FIRE, acts on the chosen territory by subState:
    * 21 build, 13 march, 3 raid target, 2 tournament stake. lastKey is cleared at the end on every
    * path.
    */
   public void handleCursorMove() {
      ++this.blinkTick;
      if(this.blinkTick > 1) {
         this.blinkTick = 0;
         this.cursorBlink = !this.cursorBlink;
      }

      if(lastKey == 1) {
         if(moveTable[selectedTerritory][0] != -1) {
            selectedTerritory = moveTable[selectedTerritory][0];
         }
      } else if(lastKey == 6) {
         if(moveTable[selectedTerritory][2] != -1) {
            selectedTerritory = moveTable[selectedTerritory][2];
         }
      } else if(lastKey == 2) {
         if(moveTable[selectedTerritory][3] != -1) {
            selectedTerritory = moveTable[selectedTerritory][3];
         }
      } else if(lastKey == 5) {
         if(moveTable[selectedTerritory][1] != -1) {
            selectedTerritory = moveTable[selectedTerritory][1];
         }
      } else if(lastKey == 8) {
         if(subState == 21) {
            // A fortification needs land the player owns that is not yet fortified.
            if(territoryOwner[selectedTerritory] == 0 && !hasCastle[selectedTerritory]) {
               if(this.unitFunds[0] >= unitPrices[4]) {
                  hasCastle[selectedTerritory] = true;
                  subState = 23;
                  this.unitFunds[0] -= unitPrices[4];
               } else {
                  subState = 22;
               }
            } else {
               subState = 24;
            }
         } else if(subState == 13) {
            // A march target must be the home territory or border the army's current territory;
            // otherwise notice 44 follows.
            boolean adjacent = false;

            for(int dir = 0; dir < 8; ++dir) {
               if(this.unitLocation[0] == neighbors[selectedTerritory][dir]) {
                  adjacent = true;
                  break;
               }
            }

            if(this.unitHome[0] == selectedTerritory) {
               subState = 14;
            } else if(adjacent) {
               subState = 14;
            } else {
               subState = 44;
            }
         } else if(subState == 3) {
            // Only fortified land not owned by the player can be raided; its owner becomes the
            // faction whose gold is at stake.
            if(territoryOwner[selectedTerritory] != 0 && hasCastle[selectedTerritory]) {
               targetSlot = territoryOwner[selectedTerritory];
               raidStep = 1;
            } else {
               if(territoryOwner[selectedTerritory] == 0) {
                  ownCastle = true;
               } else {
                  ownCastle = false;
               }

               subState = 45;
            }

            this.mirrored = false;
         } else if(subState == 2) {
            // The staked territory must belong to the rival and must not be its home. playerStake
            // becomes the strongest player territory other than the home, with the first one
            // winning ties; it is what the player stands to lose.
            if(territoryOwner[selectedTerritory] == selectedSlot && this.unitHome[selectedSlot] != selectedTerritory) {
               rivalStake = selectedTerritory;
               byte best = 0;

               for(int territory = 0; territory < 18; ++territory) {
                  if(territoryOwner[territory] == 0 && this.unitHome[0] != territory && territoryIncome[territory] > best) {
                     best = territoryIncome[territory];
                     playerStake = territory;
                  }
               }

               // stageMode 7 shows both stakes before the joust.
               stageMode = 7;
            }
         } else if(pendingCommand == 1) {
            subState = (byte)pendingCommand;
            this.updateMenuBounds();
         }
      }

      lastKey = 0;
   }

   /**
    * Generic list input: UP or LEFT moves up and DOWN or RIGHT moves down, both wrapping, and FIRE
    * acts on the cursor row for the current screen. Battles and the raid demand call it for the
    * cursor and then read FIRE themselves.
    */
   public void handleMenuAction() {
      if(lastKey != 1 && lastKey != 2) {
         if(lastKey != 6 && lastKey != 5) {
            if(lastKey == 8) {
               if(gameState == 4) {
                  // Main menu rows: 0 new campaign (asking first if a save exists, with the cursor
                  // on the second option), 1 continue, 2 settings, 3 high scores, 4 credits, 5
                  // help, 6 about text, 7 quit prompt.
                  if(menuCursor == 0) {
                     if(this.hasSave) {
                        menuFirst = 0;
                        menuLast = 1;
                        menuCursor = 1;
                        gameState = 8;
                        lastKey = 0;
                     } else {
                        scrollDone = false;
                        scrollOffset = 0;
                        gameState = 5;
                        subState = 42;
                        lastKey = 0;
                     }
                     return;
                  }

                  if(menuCursor == 1) {
                     // Continue reads the saved campaign into the arrays and opens the turn
                     // summary.
                     this.loadGame(false);
                     lastKey = 0;
                     gameState = 5;
                     subState = 43;
                     return;
                  }

                  if(menuCursor == 2) {
                     this.menuItems = StringTable.settingItems;
                     gameState = 10;
                     this.updateMenuBounds();
                     // The settings rows show their current values as a second line.
                     StringTable.settingItems[0][1] = StringTable.difficultyLabels[this.difficulty];
                     StringTable.settingItems[1][1] = StringTable.soundLabels[soundOn];
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 3) {
                     gameState = 11;
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 4) {
                     scrollDone = false;
                     scrollOffset = 0;
                     gameState = 6;
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 5) {
                     gameState = 12;
                     this.menuItems = StringTable.mainMenuHelpItems;
                     this.updateMenuBounds();
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 6) {
                     scrollDone = false;
                     scrollOffset = 0;
                     gameState = 9;
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 7) {
                     menuFirst = 0;
                     menuLast = 1;
                     menuCursor = 1;
                     gameState = 7;
                     lastKey = 0;
                     return;
                  }
               } else if(gameState == 10) {
                  if(menuCursor == 0) {
                     // Difficulty cycles 0, 1, 2, 0 and takes effect when a campaign is started or
                     // loaded.
                     ++this.difficulty;
                     if(this.difficulty > 2) {
                        this.difficulty = 0;
                     }

                     StringTable.settingItems[0][1] = StringTable.difficultyLabels[this.difficulty];
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 1) {
                     if(soundOn == 0) {
                        soundOn = 1;
                        this.audio.playMelody();
                     } else {
                        soundOn = 0;
                        this.audio.stop();
                     }

                     StringTable.settingItems[1][1] = StringTable.soundLabels[soundOn];
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 2) {
                     this.menuItems = StringTable.mainMenuItems;
                     gameState = 4;
                     this.updateMenuBounds();
                     // Leaving settings writes them, together with the high-score table, to the
                     // settings record.
                     this.saveSettings();
                     lastKey = 0;
                     return;
                  }
               } else if(gameState == 7) {
                  if(menuCursor == 0) {
                     // Yes on the quit prompt ends the MIDlet.
                     gameMidlet.quit();
                     return;
                  }

                  if(menuCursor == 1) {
                     this.menuItems = StringTable.mainMenuItems;
                     gameState = 4;
                     this.updateMenuBounds();
                     lastKey = 0;
                     return;
                  }
               } else if(gameState == 8) {
                  if(menuCursor == 0) {
                     scrollDone = false;
                     scrollOffset = 0;
                     subState = 42;
                     gameState = 5;
                     lastKey = 0;
                     return;
                  }

                  if(menuCursor == 1) {
                     this.menuItems = StringTable.mainMenuItems;
                     gameState = 4;
                     this.updateMenuBounds();
                     lastKey = 0;
                     return;
                  }
               } else if(gameState == 12) {
                  if(lastKey == 8) {
                     // Row 9 of the help menu goes back; any other row opens that help topic.
                     if(menuCursor == 9) {
                        gameState = 4;
                        this.menuItems = StringTable.mainMenuItems;
                        this.updateMenuBounds();
                     } else {
                        helpPage = 0;
                        helpTopic = menuCursor;
                        gameState = 13;
                     }

                     lastKey = 0;
                     return;
                  }
               } else if(gameState == 5) {
                  if(subState == 1) {
                     if(menuCursor == 0) {
                        // Recruiting starts with nothing staged.
                        for(int kind = 0; kind < 4; ++kind) {
                           stagedAmounts[kind] = 0;
                        }

                        subState = 12;
                        this.updateMenuBounds();
                     } else if(menuCursor == 1) {
                        subState = 11;
                        this.updateMenuBounds();
                     } else if(menuCursor == 2) {
                        subState = 13;
                        pendingCommand = 1;
                        selectedTerritory = this.unitLocation[0];
                        this.mirrored = false;
                     } else if(menuCursor == 3) {
                        // A tournament costs 5 gold and needs the cooldown spent; failing either
                        // shows notice 34 or 4.
                        if(this.unitFunds[0] < 5) {
                           subState = 34;
                        } else if(cooldown > 0) {
                           subState = 4;
                        } else {
                           this.unitFunds[0] -= 5;
                           subState = 2;
                           cooldown = 2;
                           this.openTournament(0);
                        }
                     } else if(menuCursor == 4) {
                        // A raid needs at least 5 gold, else notice 41; beginRaid with −1 starts
                        // the player's own target choice.
                        if(this.unitFunds[0] >= 5) {
                           subState = 3;
                           this.beginRaid(-1, -1);
                        } else {
                           subState = 41;
                        }
                     } else if(menuCursor == 5) {
                        selectedTerritory = this.unitLocation[0];
                        subState = 9;
                        pendingCommand = 1;
                        this.mirrored = false;
                     } else if(menuCursor == 6) {
                        // A rally spends one spare troop and sets helpAsked, which gives the next
                        // player attack its bonus troops.
                        if(helpAsked) {
                           subState = 33;
                        } else if(spareTroops > 0) {
                           --spareTroops;
                           helpAsked = true;
                           subState = 25;
                        } else {
                           subState = 32;
                        }
                     } else if(menuCursor == 7) {
                        // Ending the turn starts the computer round.
                        subState = 27;
                     } else if(menuCursor == 8) {
                        gameState = 4;
                        this.menuItems = StringTable.mainMenuItems;
                        this.updateMenuBounds();
                        lastKey = 0;
                        // Leaving to the main menu saves the campaign and restarts the music.
                        this.saveGame();
                        if(soundOn == 1) {
                           this.audio.playMelody();
                        }
                     }
                  } else if(subState == 9) {
                     subState = 1;
                     this.updateMenuBounds();
                     lastKey = 0;
                  } else if(subState == 16) {
                     // Option 0 moves the army in for one move; the other attacks, with the same
                     // kind-3 rule for fortified land.
                     if(menuCursor == 0) {
                        --this.unitMoves[0];
                        this.unitLocation[0] = selectedTerritory;
                        subState = 13;
                     } else if(this.unitStock[0][3] <= 0 && hasCastle[selectedTerritory]) {
                        subState = 15;
                     } else {
                        this.attackSelected();
                     }
                  }
               }
            }
         } else {
            ++menuCursor;
            if(menuCursor > menuLast) {
               menuCursor = menuFirst;
            }

            // skip disabled entries
            if((gameState == 4 || subState == 1 || gameState == 10) && this.menuItems[menuCursor][2] == "0") {
               // The skip loop stops only on a row flagged "1", so each menu it runs on needs at
               // least one enabled row.
               while(this.menuItems[menuCursor][2] != "1") {
                  ++menuCursor;
                  if(menuCursor > menuLast) {
                     menuCursor = menuFirst;
                  }
               }
            }
         }
      } else {
         --menuCursor;
         if(menuCursor < menuFirst) {
            menuCursor = menuLast;
         }

         if((gameState == 4 || subState == 1 || gameState == 10) && this.menuItems[menuCursor][2] == "0") {
            while(this.menuItems[menuCursor][2] != "1") {
               --menuCursor;
               if(menuCursor < menuFirst) {
                  menuCursor = menuLast;
               }
            }
         }
      }

      // prevKey keeps this tick's key for callers; lastKey survives in subStates 2 and 3 and in
      // the empty-army question, where the caller checks FIRE after this call.
      prevKey = lastKey;
      if(subState != 2 && subState != 3 && (!this.confirmEmpty || subState != 11)) {
         lastKey = 0;
      }

   }

   /**
    * Fortified targets go through the siege first, which later starts the battle with a factor
    * from its hits; open land is fought at once with factor 1.
    */
   public void attackSelected() {
      if(hasCastle[selectedTerritory]) {
         subState = 20;
         this.openSiege();
         this.updateMenuBounds();
      } else {
         this.beginBattle(selectedTerritory, 0, 1);
         subState = 5;
      }

   }

   /**
    * Restores a full-screen clip after a painter narrowed it.
    */
   public void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Draws the screen for gameState and, in the campaign, for subState; the checks mirror
    * updateState. Anchors 0x10|1 mean TOP|HCENTER, 0x10|4 TOP|LEFT and 0x10|8 TOP|RIGHT.
    */
   public void paintScene(Graphics graphics) {
      // When pauseShown is set, the pause overlay replaces every other screen.
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      if(pauseShown) {
         this.drawScrollBackground(graphics, 0);
         graphics.setColor(8008982);
         graphics.drawString(StringTable.statusLabels[17], this.centerX, this.centerY, 0x10 | 1);
         // Anchored TOP|RIGHT, so this label ends 15 pixels from the right edge.
         graphics.drawString(StringTable.statusLabels[18], this.screenWidth - 15, this.screenHeight - this.lineHeight * 2, 0x10 | 8);
         return;
      }

      if(gameState == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // The clip shows only a window of the logo image.
         graphics.setClip(25, 42, 74, 42);
         graphics.drawImage(logoImage, 25, 1, 0x10 | 4);
         return;
      }

      if(gameState == 1) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setClip(14, 44, 100, 40);
         graphics.drawImage(logoImage, 14, 44, 0x10 | 4);
         return;
      }

      if(gameState == 2) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if(logoImage != null) {
            // Anchor 1|2 is HCENTER|VCENTER, centring the splash on the screen.
            graphics.drawImage(logoImage, this.centerX, this.centerY, 1 | 2);
         }

         graphics.setColor(8008982);
         graphics.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", this.centerX, this.screenHeight - this.lineHeight * 2, 0x10 | 1);
         return;
      }

      if(gameState != 4 && gameState != 10) {
         if(gameState == 11) {
            this.drawScrollBackground(graphics, 0);
            this.paintHighScores(graphics);
            return;
         }

         if(gameState == 6) {
            this.drawScrollBackground(graphics, 0);
            this.drawScrollingText(graphics, StringTable.creditsText);
            return;
         }

         if(gameState == 9) {
            this.drawScrollBackground(graphics, 0);
            this.drawLines(graphics, StringTable.aboutText, 15, 8008982, this.lineHeight);
            return;
         }

         if(gameState == 7) {
            this.drawScrollBackground(graphics, 0);
            graphics.setColor(8008982);
            graphics.drawString(StringTable.promptLabels[0], this.centerX, this.centerY - this.lineHeight * 3, 0x10 | 1);
            graphics.drawString(StringTable.promptLabels[3], this.centerX, this.centerY - this.lineHeight * 2, 0x10 | 1);
            this.drawOptions(graphics, StringTable.yesNoOptions, this.centerY);
            return;
         }

         if(gameState == 8) {
            this.drawScrollBackground(graphics, 0);
            graphics.setColor(8008982);
            graphics.drawString(StringTable.promptLabels[1], this.centerX, this.centerY - this.lineHeight * 4, 0x10 | 1);
            graphics.drawString(StringTable.promptLabels[2], this.centerX, this.centerY - this.lineHeight * 3, 0x10 | 1);
            graphics.drawString(StringTable.promptLabels[3], this.centerX, this.centerY - this.lineHeight * 2, 0x10 | 1);
            this.drawOptions(graphics, StringTable.yesNoOptions, this.centerY);
            return;
         }

         if(gameState == 12) {
            this.drawScrollBackground(graphics, 0);
            this.paintMenu(graphics);
            return;
         }

         if(gameState == 13) {
            this.drawScrollBackground(graphics, 0);
            this.drawLines(graphics, StringTable.helpPages[helpTopic], 17, 8008982, this.lineHeight);
            return;
         }

         if(gameState == 5) {
            if(subState == 9 || subState == 13 || subState == 7 || subState == 16 || subState == 15 || subState == 21 || subState == 23) {
               this.paintMap(graphics);
               return;
            }

            if(subState == 20) {
               this.paintSiege(graphics);
               return;
            }

            if(subState == 3) {
               this.paintRaidStep(graphics);
               return;
            }

            if(subState == 5 || subState == 29) {
               this.paintBattle(graphics);
               return;
            }

            if(subState == 42) {
               this.drawScrollBackground(graphics, 0);
               this.drawScrollingText(graphics, StringTable.storyText);
               return;
            }

            // subState 28 paints nothing, so the last frame stays on screen while rivals take
            // their turns, until one starts a battle.
            if(subState != 28) {
               this.drawScrollBackground(graphics, 0);
            }

            int top = 20;
            if(subState == 19) {
               this.drawLines(graphics, StringTable.gameOverText, top, 8008982, this.lineHeight);
               this.drawContinuePrompt(graphics);
            } else if(subState == 4) {
               this.drawLines(graphics, StringTable.tournamentWaitText, top, 8008982, this.lineHeight);
               this.drawContinuePrompt(graphics);
            } else if(subState != 43 && subState != 26) {
               if(subState == 1) {
                  this.paintMenu(graphics);
               } else if(subState == 34) {
                  this.drawLines(graphics, StringTable.noGoldText, this.centerY - this.lineHeight * 3, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 11) {
                  this.paintArmyEdit(graphics);
               } else if(subState == 12) {
                  this.paintRecruit(graphics);
               } else if(subState == 2) {
                  this.paintTournament(graphics);
               } else if(subState == 18) {
                  this.resetClip(graphics);
                  this.drawLines(graphics, StringTable.defeatText, top, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 44) {
                  this.drawLines(graphics, StringTable.notAdjacentText, this.centerY - this.lineHeight * 2, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 45) {
                  if(ownCastle) {
                     this.drawLines(graphics, StringTable.ownCastleText, this.centerY - this.lineHeight * 2, 8008982, this.lineHeight);
                  } else {
                     this.drawLines(graphics, StringTable.noCastleText, this.centerY - this.lineHeight * 2, 8008982, this.lineHeight);
                  }

                  this.drawContinuePrompt(graphics);
               } else if(subState == 30) {
                  this.drawLines(graphics, StringTable.lostPositionText, top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 24) {
                  this.drawLines(graphics, StringTable.cannotFortifyText, top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 22) {
                  this.drawLines(graphics, StringTable.notEnoughGoldText, top + 25, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 25) {
                  this.drawLines(graphics, StringTable.rallyTexts[0], top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 33) {
                  this.drawLines(graphics, StringTable.rallyTexts[1], top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 32) {
                  this.drawLines(graphics, StringTable.rallyTexts[2], top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 37) {
                  this.drawLines(graphics, StringTable.reinforceText, top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 36) {
                  this.drawLines(graphics, StringTable.rivalReinforceText, top + 10, 8008982, this.lineHeight);
                  graphics.setColor(8008982);
                  graphics.drawString(StringTable.leaderNames[this.unitType[reinforcedRival]], this.centerX, top + 10 + this.lineHeight * 4, 0x10 | 1);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 38) {
                  this.drawLines(graphics, StringTable.siegeLostText, top, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 35) {
                  this.drawLines(graphics, StringTable.halfIncomeText, top + 10, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               } else if(subState == 41) {
                  this.drawScrollBackground(graphics, 0);
                  this.drawLines(graphics, StringTable.noRaidGoldText, this.centerY - this.lineHeight * 3, 8008982, this.lineHeight);
                  this.drawContinuePrompt(graphics);
               }
            } else {
               this.paintTurnSummary(graphics);
            }
         }

         return;
      }

      this.drawScrollBackground(graphics, 0);
      this.paintMenu(graphics);
   }

   /**
    * Columns are troop name, garrison of the army's territory and field army; the cursor row is
    * drawn in the highlight colour and the last row is the done entry.
    */
   public void paintArmyEdit(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      this.textY = 14;
      if(this.confirmEmpty) {
         this.drawLines(graphics, StringTable.emptyArmyText, this.textY + 20, 8008982, this.lineHeight);
         this.drawOptions(graphics, StringTable.yesNoOptions, this.textY + 20 + this.lineHeight * 3);
         return;
      }

      if(territoryOwner[this.unitLocation[0]] != 0) {
         this.drawLines(graphics, StringTable.notOwnedText, this.textY, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
         return;
      }

      graphics.setColor(8008982);
      graphics.drawString(StringTable.statusLabels[3], this.centerX, this.textY, 0x10 | 1);
      this.textY += this.lineHeight;
      graphics.drawString(StringTable.territoryNames[this.unitLocation[0]], this.centerX, this.textY, 0x10 | 1);
      this.textY = this.textY + this.lineHeight + 2;
      graphics.drawString(StringTable.statusLabels[5] + " " + StringTable.statusLabels[4], this.centerX + 10, this.textY, 0x10 | 1);
      this.textY = this.textY + this.lineHeight + 2;

      for(int kind = 0; kind < 4; ++kind) {
         if(menuCursor == kind) {
            graphics.setColor(2698995);
         } else {
            graphics.setColor(8008982);
         }

         graphics.drawString(StringTable.troopNames[kind], 40, this.textY, 0x10 | 1);
         graphics.drawString("" + territoryReserve[this.unitLocation[0]][kind], 70, this.textY, 0x10 | 4);
         graphics.drawString("" + this.unitStock[0][kind], 95, this.textY, 0x10 | 4);
         this.textY += this.lineHeight;
      }

      if(menuCursor == menuLast) {
         graphics.setColor(2698995);
      } else {
         graphics.setColor(8008982);
      }

      graphics.drawString(StringTable.statusLabels[11], this.centerX, this.textY + 5, 0x10 | 1);
   }

   /**
    * Rows show price, troop name and staged count; the fortification row has no count.
    */
   public void paintRecruit(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY = 12;
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(8008982);
      graphics.drawString("\u52df\u96c6\u519b\u961f", this.centerX, this.textY, 0x10 | 1);
      graphics.setColor(8008982);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY += this.lineHeight;
      graphics.drawString(StringTable.statusLabels[0] + " " + this.unitFunds[0], this.centerX, this.textY, 0x10 | 1);
      this.textY = this.textY + this.lineHeight + 2;
      graphics.drawString(StringTable.statusLabels[12], 25, this.textY, 0x10 | 4);
      graphics.drawString(StringTable.statusLabels[4], 85, this.textY, 0x10 | 4);
      this.textY += this.lineHeight;

      for(int kind = 0; kind < 4; ++kind) {
         if(menuCursor == kind) {
            graphics.setColor(2698995);
         } else {
            graphics.setColor(8008982);
         }

         graphics.drawString("" + unitPrices[kind], 30, this.textY, 0x10 | 4);
         graphics.drawString(StringTable.troopNames[kind], 50, this.textY, 0x10 | 4);
         graphics.drawString("" + stagedAmounts[kind], 95, this.textY, 0x10 | 4);
         this.textY += this.lineHeight;
      }

      if(menuCursor == 4) {
         graphics.setColor(2698995);
      } else {
         graphics.setColor(8008982);
      }

      graphics.drawString("" + unitPrices[4], 30, this.textY, 0x10 | 4);
      graphics.drawString(StringTable.troopNames[4], 50, this.textY, 0x10 | 4);
      this.textY += this.lineHeight + 2;
      graphics.setColor(8008982);
      if(menuCursor == menuLast) {
         graphics.setColor(2698995);
      } else {
         graphics.setColor(8008982);
      }

      graphics.drawString(StringTable.statusLabels[11], this.centerX, this.textY, 0x10 | 1);
   }

   /**
    * Draws the map with ownership strips, castle and node icons, the army marker, the blinking
    * cursor and a caption for the subState; the map image and every shape table are offset by
    * originX and originY.
    */
   public void paintMap(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      if(mapImage != null) {
         graphics.drawImage(mapImage, this.originX, this.originY, 0x10 | 4);
      }

      ++blinkCounter;
      if(blinkCounter > 5) {
         blinkCounter = 0;
         blinkOn = !blinkOn;
      }

      this.textY = 0;

      for(int territory = 0; territory < unitMapPos.length; ++territory) {
         this.textY = territoryOwner[territory];
         if(this.textY >= 0) {
            // textY holds the color index of the territory owner here
            if(subState == 29 && territory == selectedTerritory) {
               // During a rival battle the attacked territory alternates between attacker and
               // defender colours; a neutral defender leaves it unfilled on the alternate frames.
               if(blinkOn) {
                  if(battleSides[1] < 0) {
                     continue;
                  }

                  this.textY = battleSides[1];
               } else {
                  this.textY = battleSides[0];
               }
            } else if(subState == 2) {
               // For a tournament stake only the rival's land other than its home is coloured.
               if(territoryOwner[territory] != selectedSlot || this.unitHome[selectedSlot] == territory) {
                  continue;
               }

               this.textY = selectedSlot;
            } else {
               this.textY = territoryOwner[territory];
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(teamColors[this.textY]);

            for(int part = 0; part < unitMapShape[territory].length; part += 3) {
               graphics.fillRect(this.originX + unitMapShape[territory][part], this.originY + unitMapShape[territory][part + 1], unitMapShape[territory][part + 2], 2);
            }

            // Castle icons show on fortified land other than homes; a 10×8 clip over the sheet
            // picks the icon, and mirrored uses the icon row 8 pixels lower in the sheet.
            if(hasCastle[territory]) {
               boolean isHome = false;

               for(int faction = 0; faction < 6; ++faction) {
                  if(this.unitHome[faction] == territory) {
                     isHome = true;
                     break;
                  }
               }

               if(!isHome) {
                  graphics.setClip(this.originX + unitMapPos[territory][0], this.originY + unitMapPos[territory][1], 10, 8);
                  if(spriteSheet != null) {
                     if(this.mirrored) {
                        graphics.drawImage(spriteSheet, this.originX + unitMapPos[territory][0] - 30, this.originY + unitMapPos[territory][1] - 8, 0x10 | 4);
                        continue;
                     }

                     graphics.drawImage(spriteSheet, this.originX + unitMapPos[territory][0] - 30, this.originY + unitMapPos[territory][1], 0x10 | 4);
                  }
               }
            }
         }
      }

      // Fixed icons and the army marker are left out on the tournament map.
      if(subState != 2) {
         for(int icon = 0; icon < 6; ++icon) {
            graphics.setClip(this.originX + nodeIcons[icon][0], this.originY + nodeIcons[icon][1], 10, 8);
            if(spriteSheet != null) {
               if(this.mirrored) {
                  graphics.drawImage(spriteSheet, this.originX + nodeIcons[icon][0] - nodeIcons[icon][2] * 10, this.originY + nodeIcons[icon][1] - 8, 0x10 | 4);
               } else {
                  graphics.drawImage(spriteSheet, this.originX + nodeIcons[icon][0] - nodeIcons[icon][2] * 10, this.originY + nodeIcons[icon][1], 0x10 | 4);
               }
            }
         }

         int location = this.unitLocation[0];
         graphics.setClip(this.originX + unitLabelPos[location][0], this.originY + unitLabelPos[location][1], 10, 8);
         if(spriteSheet != null) {
            graphics.drawImage(spriteSheet, this.originX + unitLabelPos[location][0] - 40, this.originY + unitLabelPos[location][1], 0x10 | 4);
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The cursor territory is overdrawn on blink frames, except during rival battles and after a
      // fortification is built.
      if(this.cursorBlink && subState != 29 && subState != 23) {
         graphics.setColor(16777215);

         for(int part = 0; part < unitMapShape[selectedTerritory].length; part += 3) {
            graphics.fillRect(this.originX + unitMapShape[selectedTerritory][part], this.originY + unitMapShape[selectedTerritory][part + 1], unitMapShape[selectedTerritory][part + 2], 2);
         }
      }

      if(subState == 9) {
         graphics.setColor(16777215);
         // Anchors RIGHT|BOTTOM and BOTTOM|LEFT place the name and income in the lower corners.
         graphics.drawString(StringTable.territoryNames[selectedTerritory], this.screenWidth - 1, this.screenHeight - 1, 8 | 0x20);
         graphics.drawString(StringTable.statusLabels[1] + " " + territoryIncome[selectedTerritory], 1, this.screenHeight - 1, 0x20 | 4);
         // Neutral land shows statusLabels[2] instead of a leader name.
         int ownerType = territoryOwner[selectedTerritory] >= 0 ? this.unitType[territoryOwner[selectedTerritory]] : -1;
         graphics.drawString(ownerType >= 0 ? StringTable.leaderNames[ownerType] : StringTable.statusLabels[2], this.centerX, 1, 0x10 | 1);
      } else if(subState == 7) {
         this.drawScrollBackground(graphics, 0);
         this.drawLines(graphics, StringTable.noMovesText, 60, 8008982, this.lineHeight);
      } else if(subState == 16) {
         this.drawScrollBackground(graphics, 0);
         graphics.setColor(8008982);
         graphics.drawString(StringTable.statusLabels[6], this.centerX, 40, 0x10 | 1);
         this.drawOptions(graphics, StringTable.yesNoOptions, this.centerY + 10);
      } else if(subState == 15) {
         this.drawScrollBackground(graphics, 0);
         this.drawLines(graphics, StringTable.needSiegeText, 40, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
      } else if(subState == 3) {
         graphics.setColor(16777215);
         graphics.drawString(StringTable.mapTitles[0], this.screenWidth, 0, 8 | 0x10);
         graphics.drawString(StringTable.territoryNames[selectedTerritory], 0, this.screenHeight, 4 | 0x20);
      } else if(subState == 2) {
         graphics.setColor(16777215);
         graphics.drawString(StringTable.mapTitles[1], this.screenWidth, 0, 8 | 0x10);
         graphics.drawString(StringTable.territoryNames[selectedTerritory], 0, this.screenHeight, 4 | 0x20);
      } else if(subState == 29) {
         graphics.setColor(16777215);
         graphics.drawString(StringTable.mapTitles[2], this.centerX, 0, 1 | 0x10);
      }

   }

   /**
    * Draws each line centred, step pixels below the previous one; the clip is reset first.
    */
   public void drawLines(Graphics graphics, String[] lines, int top, int color, int step) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(color);

      for(int line = 0; line < lines.length; ++line) {
         graphics.drawString(lines[line], this.centerX, top, 0x10 | 1);
         top += step;
      }

   }

   /**
    * Draws lines rising from y 118 through a band from y 16 to 116, 4 pixels a frame, and reports
    * the end through scrollDone. Example: 20 lines of 10 pixels on a 128-pixel screen finish after
    * (128 + 200) / 4 = 82 frames.
    */
   public void drawScrollingText(Graphics graphics, String[] lines) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setClip(0, 16, this.screenWidth, 101);
      this.textY = 118;
      graphics.setColor(8008982);
      int totalHeight = lines.length * this.lineHeight;

      for(int line = 0; line < lines.length; ++line) {
         graphics.drawString(lines[line], this.centerX, this.textY - scrollOffset, 0x10 | 1);
         this.textY += this.lineHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(scrollOffset < this.screenHeight + totalHeight) {
         scrollOffset += 4;
      } else {
         scrollDone = true;
      }

   }

   /**
    * Shows the date, a picture, gold, land strength and score. In subState 26 the date rolls one
    * pixel per frame: the old line slides down while the new one comes in from above, and after
    * lineHeight frames the new date is committed.
    */
   public void paintTurnSummary(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(8008982);
      int top = this.centerY - 45;
      if(subState == 26) {
         // roll the date line over to the next month
         graphics.setClip(0, top, this.screenWidth, this.lineHeight);
         if(scrollOffset < this.lineHeight) {
            ++scrollOffset;
            graphics.drawString(StringTable.monthNames[turnIndex] + " " + year, this.centerX, top + scrollOffset, 0x10 | 1);
            graphics.drawString(StringTable.monthNames[nextTurn] + " " + nextYear, this.centerX, top + scrollOffset - this.lineHeight, 0x10 | 1);
         } else {
            // Game state changes here in paint: updateGameplay waits for scrollDone before leaving
            // subState 26.
            scrollDone = true;
            turnIndex = nextTurn;
            year = nextYear;
            graphics.drawString(StringTable.monthNames[turnIndex] + " " + year, this.centerX, top, 0x10 | 1);
         }
      } else {
         graphics.drawString(StringTable.monthNames[turnIndex] + " " + year, this.centerX, top, 0x10 | 1);
      }

      this.textY = this.lineHeight + top;
      graphics.setClip(this.centerX - 15, this.textY, 30, 46);
      if(spriteSheet != null) {
         graphics.drawImage(spriteSheet, this.centerX - 15, this.textY - 16, 0x10 | 4);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY += 46;
      graphics.drawString(StringTable.statusLabels[0] + " " + this.unitFunds[0], this.centerX, this.textY, 0x10 | 1);
      int strength = 0;

      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == 0) {
            strength += territoryIncome[territory];
         }
      }

      this.textY += this.lineHeight;
      graphics.drawString(StringTable.statusLabels[1] + " " + strength, this.centerX, this.textY, 0x10 | 1);
      this.textY += this.lineHeight;
      graphics.drawString(StringTable.statusLabels[13] + " " + this.score, this.centerX, this.textY, 0x10 | 1);
   }

   /**
    * Measures the whole list first so it can be centred, then draws each row with enabled and
    * disabled rows in two colours and the cursor row highlighted. Example: nine one-line rows with
    * gap 2 take 9 × 12 = 108 pixels, so on a 128-pixel screen drawing starts at y 10.
    */
   public void paintMenu(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      int gap;
      if(gameState == 12) {
         gap = 1;
      } else {
         gap = 2;
      }

      graphics.setFont(this.font);
      this.textY = 0;
      this.rowIndex = 0;

      while(this.rowIndex < this.menuItems.length) {
         this.textY += this.lineHeight;
         if(this.menuItems[this.rowIndex][1] != "") {
            this.textY += this.lineHeight;
         }

         this.textY += gap;
         ++this.rowIndex;
      }

      this.textY = (this.screenHeight - this.textY) / 2;
      this.rowIndex = 0;

      while(this.rowIndex < this.menuItems.length) {
         if(this.menuItems[this.rowIndex][2] == "1") {
            graphics.setColor(8008982);
         }

         if(this.menuItems[this.rowIndex][2] == "0") {
            graphics.setColor(14851454);
         }

         if(menuCursor == this.rowIndex) {
            graphics.setColor(2698995);
         }

         graphics.drawString(this.menuItems[this.rowIndex][0], this.centerX, this.textY, 0x10 | 1);
         if(this.menuItems[this.rowIndex][1] != "") {
            this.textY += this.lineHeight;
            graphics.drawString(this.menuItems[this.rowIndex][1], this.centerX, this.textY, 0x10 | 1);
         }

         this.textY = this.textY + this.lineHeight + gap;
         ++this.rowIndex;
      }

   }

   /**
    * Centres a block of eight 13-pixel rows for the title, a gap and five entries. Scores are
    * zero-padded to six digits, so 50 shows as 000050, and names are right-aligned against them.
    */
   public void paintHighScores(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(8008982);
      this.textY = 0;
      this.rowIndex = 0;

      while(this.rowIndex < highScoreNames.length + 3) {
         this.textY += this.lineHeight;
         this.textY += 3;
         ++this.rowIndex;
      }

      this.textY = (this.screenHeight - this.textY) / 2;
      graphics.drawString(StringTable.statusLabels[14], this.centerX, this.textY, 0x10 | 1);
      this.textY += this.lineHeight * 2;
      this.rowIndex = 0;

      while(this.rowIndex < highScoreNames.length) {
         String digits = new Integer(highScores[this.rowIndex]).toString();
         String padding = "";

         for(int pad = 0; pad < 6 - digits.length(); ++pad) {
            padding = padding + "0";
         }

         String shown = padding + digits;
         graphics.drawString(highScoreNames[this.rowIndex], 45, this.textY, 0x10 | 8);
         graphics.drawString(shown, 55, this.textY, 0x10 | 4);
         this.textY = this.textY + this.lineHeight + 3;
         ++this.rowIndex;
      }

      this.drawContinuePrompt(graphics);
   }

   /**
    * The canvas listens for the form's command, which is how the entered name comes back to
    * saveHighScore.
    */
   public void showNameForm() {
      this.nameForm.setCommandListener(this);
      gameMidlet.display.setCurrent(this.nameForm);
   }

   /**
    * A score must beat the fifth entry strictly; a tie goes straight to the table.
    */
   public void enterHighScore() {
      if(this.score > highScores[highScores.length - 1]) {
         this.showNameForm();
      } else {
         gameState = 11;
         lastKey = 0;
      }

   }

   /**
    * The new entry replaces the fifth and sorting moves it up; sorting swaps only on a strictly
    * smaller score, so a new score equal to an older one stays below it. The table is then stored
    * with the settings.
    */
   public void saveHighScore() {
      highScores[highScores.length - 1] = this.score;
      highScoreNames[highScores.length - 1] = this.nameField.getString();
      this.sortHighScores();
      this.saveSettings();
      gameState = 11;
      lastKey = 0;
   }

   /**
    * Bubble sort into descending order, moving names along with their scores.
    */
   public void sortHighScores() {

      for(int last = highScores.length - 1; last >= 1; --last) {
         for(int pos = 1; pos <= last; ++pos) {
            if(highScores[pos - 1] < highScores[pos]) {
               int scoreValue = highScores[pos - 1];
               String name = highScoreNames[pos - 1];
               highScores[pos - 1] = highScores[pos];
               highScoreNames[pos - 1] = highScoreNames[pos];
               highScores[pos] = scoreValue;
               highScoreNames[pos] = name;
            }
         }
      }

   }

   /**
    * Drawn 20 pixels above the bottom edge in the highlight colour.
    */
   public void drawContinuePrompt(Graphics graphics) {
      this.resetClip(graphics);
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(2698995);
      graphics.drawString(StringTable.promptLabels[4], this.centerX, this.screenHeight - 20, 0x10 | 1);
   }

   /**
    * Draws entries 0 to menuLast, so options needs at least menuLast + 1 entries; the cursor entry
    * is wrapped in markers.
    */
   public void drawOptions(Graphics graphics, String[] options, int top) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int option = 0; option <= menuLast; ++option) {
         if(option == menuCursor) {
            graphics.setColor(2698995);
            graphics.drawString("> " + options[option] + " <", this.centerX, top + this.lineHeight * option, 0x10 | 1);
         } else {
            graphics.setColor(8008982);
            graphics.drawString(options[option], this.centerX, top + this.lineHeight * option, 0x10 | 1);
         }
      }

   }

   /**
    * Builds the parchment from scrollImage: its rows 0 to 18 form the top edge, rows 19 to 31 the
    * bottom edge, and rows 17 and 18 are repeated down the middle.
    */
   public void drawScrollBackground(Graphics graphics, int offset) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setClip(0, 0, this.screenWidth, 19);
      if(scrollImage != null) {
         graphics.drawImage(scrollImage, 4, 0, 0x10 | 4);
      }

      graphics.setClip(0, this.screenHeight - 13, this.screenWidth, 13);
      if(scrollImage != null) {
         graphics.drawImage(scrollImage, 7, this.screenHeight - 13 - 19, 0x10 | 4);
      }

      // repeat a 2-pixel strip of the scroll body down the screen
      for(int row = 19; row < this.screenHeight - 13; row += 2) {
         graphics.setClip(5, row, 113, 2);
         if(scrollImage != null) {
            graphics.drawImage(scrollImage, 5, row - 17, 0x10 | 4);
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Returns 0 to bound − 1 by folding the sign of the remainder; bound must be positive, as a
    * remainder by 0 throws ArithmeticException.
    */
   public static int randomInt(int bound) {
      int value = random.nextInt() % bound;
      if(value < 0) {
         value = -value;
      }

      return value;
   }

   /**
    * Restores leader names from the base table, then copies entry 10 into the slot chosen by
    * difficulty.
    */
   public void applyTeamChoice() {
      for(int idx = 0; idx < StringTable.baseLeaderNames.length; ++idx) {
         StringTable.leaderNames[idx] = StringTable.baseLeaderNames[idx];
         StringTable.leaderTitles[idx] = StringTable.baseLeaderTitles[idx];
      }

      if(this.difficulty == 0) {
         StringTable.leaderNames[2] = StringTable.leaderNames[10];
         StringTable.leaderTitles[2] = StringTable.leaderTitles[10];
      } else if(this.difficulty == 1) {
         StringTable.leaderNames[3] = StringTable.leaderNames[10];
         StringTable.leaderTitles[3] = StringTable.leaderTitles[10];
      } else if(this.difficulty == 2) {
         StringTable.leaderNames[0] = StringTable.leaderNames[10];
         StringTable.leaderTitles[0] = StringTable.leaderTitles[10];
      }

   }

   /**
    * Slots 0 to 2 get fixed types from the formation, slot 0 being the player. Slots 3 to 5 get
    * three distinct types from 4 to 8. Homes are drawn from homeChoices without repeats: slots 0
    * to 2 from row 0, slots 3 to 5 from row 1.
    */
   public void setupFormation(int faction) {
      int[] types = new int[6];
      switch(faction) {
      case 0:
         types[0] = 0;
         types[1] = 3;
         types[2] = 2;
         break;
      case 1:
         types[0] = 1;
         types[1] = 2;
         types[2] = 0;
         break;
      case 2:
         types[0] = 2;
         types[1] = 3;
         types[2] = 0;
         break;
      case 3:
         types[0] = 3;
         types[1] = 0;
         types[2] = 2;
         break;
      default:
         break;
      }

      // The first draw gives types 4 to 7 and re-draws give 4 to 8, so type 8 appears only after a
      // clash.
      types[3] = randomInt(4) + 4;
      types[4] = randomInt(4) + 4;
      types[5] = randomInt(4) + 4;

      while(types[3] == types[4]) {
         types[4] = randomInt(5) + 4;
      }

      while(types[3] == types[5] || types[4] == types[5]) {
         types[5] = randomInt(5) + 4;
      }

      // The do-while loops end because three slots draw from three homes in each row.
      boolean[][] used = new boolean[2][3];

      for(int slot = 0; slot < 6; ++slot) {
         if(slot <= 2) {
            int pick;
            do {
               pick = randomInt(3);
            } while(used[0][pick]);

            this.initFaction(types[slot], homeChoices[0][pick], slot);
            used[0][pick] = true;
         } else {
            int pick;
            do {
               pick = randomInt(3);
            } while(used[1][pick]);

            this.initFaction(types[slot], homeChoices[1][pick], slot);
            used[1][pick] = true;
         }
      }

      // resetMap must come after initFaction, since it takes the owners from unitHome.
      this.resetMap();
   }

   /**
    * A rival with no land does nothing. Otherwise its income is added and half its gold forms the
    * budget, which picks a purchase plan; a rival with under 15 kind-0 troops in the field only
    * ever buys kind 0 or nothing. Troops are then spread by redistributeTroops.
    */
   public void runAiTurn(int faction) {
      int income = 0;

      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == faction) {
            income += territoryIncome[territory];
         }
      }

      if(income == 0) {
         return;
      }

      this.unitFunds[faction] += income;
      int budget = this.unitFunds[faction] >> 1;
      int choice;
      if(budget < 4) {
         choice = randomInt(2);
      } else if(budget < 12) {
         if(this.unitStock[faction][0] < 15) {
            choice = randomInt(2);
         } else {
            choice = randomInt(5);
         }
      } else if(budget < 20) {
         if(this.unitStock[faction][0] < 15) {
            choice = randomInt(2);
         } else {
            choice = randomInt(6);
         }
      } else if(this.unitStock[faction][0] < 15) {
         choice = randomInt(2);
      } else if(this.unitStock[faction][3] <= 0) {
         choice = 5;
      } else {
         choice = randomInt(7);
      }

      switch(choice) {
      case 1:
         this.buyUnits(faction, 0, budget);
         break;
      case 2:
         // Example with budget 10: five kind-0 troops for 5, then the remaining 5 buys two kind-1
         // troops for 4.
         this.buyUnits(faction, 1, budget - this.buyUnits(faction, 0, budget >> 1));
         break;
      case 3:
         this.buyUnits(faction, 0, budget - this.buyUnits(faction, 2, budget));
         break;
      case 4:
         this.buyUnits(faction, 1, budget - this.buyUnits(faction, 2, budget));
         break;
      case 5:
         // One kind-3 troop, then kind 0 with what is left.
         this.buyUnits(faction, 0, budget - this.buyUnits(faction, 3, unitPrices[3]));
         break;
      case 6:
         // A fortification first, then the rest is split as in plan 2.
         int rest = budget - this.buyUnits(faction, 4, unitPrices[4]);
         this.buyUnits(faction, 1, rest - this.buyUnits(faction, 0, rest >> 1));
         break;
      default:
         break;
      }

      this.redistributeTroops(faction);
   }

   /**
    * Buys as many troops of a kind as amount covers and returns the gold spent. Example: 9 gold on
    * kind 1 (price 2) buys 4 for 8. Kind 4 adds no troops and fortifies one territory instead.
    */
   public int buyUnits(int faction, int kind, int amount) {
      if(amount < unitPrices[kind]) {
         return 0;
      }

      int count = amount / unitPrices[kind];
      if(kind <= 3) {
         this.unitStock[faction][kind] += count;
      }

      int cost = count * unitPrices[kind];
      this.unitFunds[faction] -= cost;
      // kind 4 is a fortification; refund when no territory can take it
      if(kind == 4 && !this.fortifyRandomTerritory(faction)) {
         this.unitFunds[faction] += cost;
         return 0;
      }

      return cost;
   }

   /**
    * Ineligible slots stay −1, so after shuffling, the first non-negative entry is the random pick
    * among owned territories not yet flagged in hasCastle.
    */
   public boolean fortifyRandomTerritory(int faction) {
      int[] candidates = new int[18];

      for(int territory = 0; territory < 18; ++territory) {
         candidates[territory] = -1;
         if(territoryOwner[territory] == faction && !hasCastle[territory]) {
            candidates[territory] = territory;
         }
      }

      this.shuffle(candidates);

      int pos;
      for(pos = 0; pos < 18 && candidates[pos] < 0; ++pos) {
      }

      if(pos < 18 && candidates[pos] >= 0) {
         hasCastle[candidates[pos]] = true;
         return true;
      }

      return false;
   }

   /**
    * Pools every owned garrison with the field army and hands it out again: the army keeps a
    * keepRatios share, half the rest goes to the home garrison, the remainder is split evenly over
    * all owned land, home included, and the division remainder returns to the army. Example with
    * two territories and 100 kind-0 troops: army 46, home 27 + 13, the other 13, and the leftover
    * 1 makes the army 47.
    */
   public void redistributeTroops(int faction) {
      int[] pool = new int[4];
      int owned = 0;

      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == faction) {
            ++owned;

            for(int kind = 0; kind < 4; ++kind) {
               pool[kind] += territoryReserve[territory][kind];
               territoryReserve[territory][kind] = 0;
            }
         }
      }

      if(owned <= 0) {
         return;
      }

      for(int kind = 0; kind < 4; ++kind) {
         pool[kind] += this.unitStock[faction][kind];
      }

      int[] share = new int[4];
      // Owning eight or more territories uses index 7.
      int ratioIndex = owned >= 8 ? 7 : owned - 1;

      for(int kind = 0; kind < 4; ++kind) {
         this.unitStock[faction][kind] = pool[kind] * this.keepRatios[ratioIndex] >> 8;
         pool[kind] -= this.unitStock[faction][kind];
      }

      for(int kind = 0; kind < 4; ++kind) {
         territoryReserve[this.unitHome[faction]][kind] = pool[kind] >> 1;
         pool[kind] -= territoryReserve[this.unitHome[faction]][kind];
         share[kind] = pool[kind] / owned;
      }

      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == faction) {
            for(int kind = 0; kind < 4; ++kind) {
               territoryReserve[territory][kind] += share[kind];
               pool[kind] -= share[kind];
            }
         }
      }

      for(int kind = 0; kind < 4; ++kind) {
         this.unitStock[faction][kind] += pool[kind];
      }

   }

   /**
    * Makes as many random swaps of two positions as there are entries.
    */
   public void shuffle(int[] values) {
      for(int round = 0; round < values.length; ++round) {
         int first = randomInt(values.length);
         int second = randomInt(values.length);
         int swap = values[first];
         values[first] = values[second];
         values[second] = swap;
      }

   }

   /**
    * pickRival, inviteToTournament and buildTargetMenu skip factions for which this is 0.
    */
   public int countTerritoriesOf(int faction) {
      int count = 0;

      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == faction) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Lists each distinct neighbour of the faction's land that the faction does not own. A
    * territory flagged in hasCastle qualifies only if the faction has kind-3 troops. One target
    * is attacked at random, and a flagged target gets a random defence factor of 1 to 4.
    */
   public void planSkirmish(int faction) {
      int[] targets = new int[18];
      int count = 0;

      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == faction) {
            for(int dir = 0; dir < 8; ++dir) {
               byte neighbor = neighbors[territory][dir];
               if(neighbor >= 0 && territoryOwner[neighbor] != faction && (this.unitStock[faction][3] > 0 || !hasCastle[neighbor])) {
                  boolean listed = false;

                  for(int pos = 0; pos < count; ++pos) {
                     if(targets[pos] == neighbor) {
                        listed = true;
                     }
                  }

                  if(!listed) {
                     targets[count++] = neighbor;
                  }
               }
            }
         }
      }

      if(count == 0) {
         return;
      }

      // The attack runs as a rival battle (subState 29), and clearing blinkOn starts the map blink
      // on the attacker's colour.
      selectedTerritory = targets[randomInt(count)];
      subState = 29;
      if(hasCastle[selectedTerritory]) {
         this.beginBattle(selectedTerritory, faction, randomInt(4) + 1);
      } else {
         this.beginBattle(selectedTerritory, faction, 1);
      }

      blinkOn = false;
   }

   /**
    * Six slots, four troop kinds each.
    */
   public void allocateFactionArrays() {
      this.unitType = new int[6];
      this.unitHome = new int[6];
      this.unitRank = new int[6];
      this.unitFunds = new int[6];
      this.unitStock = new int[6][4];
      this.unitLocation = new int[6];
      this.unitMoves = new int[6];
   }

   public void returnHome(int faction) {
      this.unitLocation[faction] = this.unitHome[faction];
   }

   /**
    * Resets one slot for a new campaign: 10 gold, an empty field army at home, 15 kind-0 troops in
    * the home garrison, 3 moves and the tier of its leader type.
    */
   public void initFaction(int type, int home, int slot) {
      this.unitType[slot] = type;
      this.unitHome[slot] = home;
      this.unitLocation[slot] = home;
      this.unitFunds[slot] = 10;
      this.unitStock[slot][0] = 0;
      this.unitStock[slot][1] = 0;
      this.unitStock[slot][2] = 0;
      this.unitStock[slot][3] = 0;
      territoryReserve[this.unitHome[slot]][0] = 15;
      territoryReserve[this.unitHome[slot]][1] = 0;
      territoryReserve[this.unitHome[slot]][2] = 0;
      territoryReserve[this.unitHome[slot]][3] = 0;
      this.unitMoves[slot] = 3;
      this.unitRank[slot] = unitTiers[type];
   }

   public void allocateBattleArrays() {
      battleTroops = new int[2][4];
      tacticPower = new int[2][4][4];
      tacticOrder = new int[2][3];
      battleSides = new int[2];
      battleRanks = new int[2];
      battleTotals = new int[2];
      chosenTactic = new int[2];
      battleLosses = new int[2][4];
   }

   /**
    * Moves the attacker's whole field army and the territory's whole garrison into battleTroops,
    * emptying both; a defending army standing on the territory joins too and is marked done for
    * the turn.
    */
   public void beginBattle(int territory, int attacker, int factor) {
      battleResult = 0;
      battleTerritory = territory;
      battleSides[0] = attacker;
      battleSides[1] = territoryOwner[territory];

      for(int kind = 0; kind < 4; ++kind) {
         battleTroops[0][kind] = this.unitStock[battleSides[0]][kind];
         this.unitStock[battleSides[0]][kind] = 0;
         battleTroops[1][kind] = territoryReserve[territory][kind];
         territoryReserve[territory][kind] = 0;
         battleLosses[0][kind] = 0;
         battleLosses[1][kind] = 0;
      }

      if(battleSides[1] >= 0 && this.unitLocation[battleSides[1]] == battleTerritory) {
         this.unitDone[battleSides[1]] = true;

         for(int kind = 0; kind < 4; ++kind) {
            battleTroops[1][kind] += this.unitStock[battleSides[1]][kind];
            this.unitStock[battleSides[1]][kind] = 0;
         }
      }

      battleRanks[0] = this.unitRank[battleSides[0]];
      battleRanks[1] = battleSides[1] >= 0 ? this.unitRank[battleSides[1]] : 1;
      defenseFactor = factor;
      battlePhase = 0;
      // After a rally (helpAsked), a player attack gets half its kind-0 count again as bonus
      // troops, at least 2 and at most 50. Example: 30 kind-0 troops gain 15.
      if(battleSides[0] == 0 && helpAsked) {
         bonusTroops = battleTroops[0][0] >> 1;
         if(bonusTroops <= 1) {
            bonusTroops = 2;
         }

         if(bonusTroops > 50) {
            bonusTroops = 50;
         }

         battleTroops[0][0] += bonusTroops;
      } else {
         bonusTroops = 0;
      }

      // Without the player the battle runs by itself. With the player, the tactic menu opens with
      // the cursor on tactic 1, and defending the home removes the withdraw row.
      if(battleSides[0] != 0 && battleSides[1] != 0) {
         playerInBattle = false;
         waitCounter = 0;
      } else {
         menuFirst = 0;
         if(battleSides[1] == 0 && battleTerritory == this.unitHome[battleSides[1]]) {
            menuFirst = 1;
         }

         menuLast = 3;
         menuCursor = 1;
         playerInBattle = true;
         battleDelay = 10;
         // An empty territory skips the fight and goes straight to capture.
         if(battleTroops[1][0] == 0 && battleTroops[1][1] == 0 && battleTroops[1][2] == 0 && battleTroops[1][3] == 0) {
            battlePhase = 5;
         }
      }

      chosenTactic[0] = 1;
      chosenTactic[1] = 1;
      capitalLost = false;
      battleResult = 0;
      routed = false;
   }

   /**
    * Scores each tactic for both sides as troops times weight, halved, and for the defender also
    * times defenseFactor squared. Example: 10 defending kind-0 troops under tactic 1 (weight 6)
    * with factor 2 give 10 × 6 × 4 / 2 = 120. Only computer sides pick here; the player's choice
    * comes from the menu.
    */
   public void chooseTactics() {
      int[][] totals = new int[2][4];

      for(int side = 0; side < 2; ++side) {
         battleTotals[side] = 0;

         for(int tactic = 1; tactic < 4; ++tactic) {
            for(int kind = 0; kind < 4; ++kind) {
               tacticPower[side][tactic][kind] = battleTroops[side][kind] * tacticWeights[tactic][kind];
               if(side == 1) {
                  tacticPower[side][tactic][kind] *= defenseFactor * defenseFactor;
               }

               tacticPower[side][tactic][kind] >>= 1;
               totals[side][tactic] += tacticPower[side][tactic][kind];
            }
         }

         for(int kind = 0; kind < 4; ++kind) {
            battleTotals[side] += battleTroops[side][kind];
         }
      }

      for(int side = 0; side < 2; ++side) {
         if(battleSides[side] != 0) {
            if(totals[side][1] > totals[side][2] && totals[side][2] > totals[side][3]) {
               tacticOrder[side][0] = 1;
               tacticOrder[side][1] = 2;
               tacticOrder[side][2] = 3;
            } else if(totals[side][1] > totals[side][3] && totals[side][3] > totals[side][2]) {
               tacticOrder[side][0] = 1;
               tacticOrder[side][1] = 3;
               tacticOrder[side][2] = 2;
            } else if(totals[side][2] > totals[side][1] && totals[side][1] > totals[side][3]) {
               tacticOrder[side][0] = 2;
               tacticOrder[side][1] = 1;
               tacticOrder[side][2] = 3;
            } else if(totals[side][2] > totals[side][3] && totals[side][3] > totals[side][1]) {
               tacticOrder[side][0] = 2;
               tacticOrder[side][1] = 3;
               tacticOrder[side][2] = 1;
            } else if(totals[side][3] > totals[side][1] && totals[side][1] > totals[side][2]) {
               tacticOrder[side][0] = 3;
               tacticOrder[side][1] = 1;
               tacticOrder[side][2] = 2;
            } else if(totals[side][3] > totals[side][2] && totals[side][2] > totals[side][1]) {
               tacticOrder[side][0] = 3;
               tacticOrder[side][1] = 2;
               tacticOrder[side][2] = 1;
            }
         }
      }

      // A computer side whose best total is below twice the enemy's head count decides anew:
      // against a faction defender the attacker withdraws, as does a defender away from its home;
      // otherwise it rolls by tier. A stronger side keeps its current tactic.
      for(int side = 0; side < 2; ++side) {
         if(battleSides[side] != 0 && totals[side][tacticOrder[side][0]] < battleTotals[side == 0 ? 1 : 0] << 1) {
            if(battleSides[1] >= 0 && (side == 0 || this.unitHome[battleSides[1]] != battleTerritory)) {
               chosenTactic[side] = 0;
            } else {
               chosenTactic[side] = this.pickTactic(battleRanks[side], tacticOrder[side]);
            }
         }
      }

   }

   /**
    * Chance of the first, second and third ranked tactic by tier: 1 gives 50, 30 and 20 percent, 2
    * gives 65, 25 and 10, 3 gives 80, 15 and 5; any other tier takes the first.
    */
   public int pickTactic(int tier, int[] order) {
      int roll = randomInt(100);
      if(tier == 1) {
         if(roll < 50) {
            return order[0];
         }

         if(roll < 80) {
            return order[1];
         }

         return order[2];
      }

      if(tier == 2) {
         if(roll < 65) {
            return order[0];
         }

         if(roll < 90) {
            return order[1];
         }

         return order[2];
      }

      if(tier == 3) {
         if(roll < 80) {
            return order[0];
         }

         if(roll < 95) {
            return order[1];
         }

         return order[2];
      }

      return order[0];
   }

   /**
    * Fights one round. Each troop kind strikes intSqrt of its power times, so power 40 gives 6
    * strikes. A roll of 51 to 90 scores one hit and 91 to 99 two, and each hit lands on an enemy
    * kind drawn in proportion to its size. Losses are worked out from the counts before the round,
    * so both sides strike at once.
    */
   public int resolveRound() {
      int[][] strikes = new int[2][4];

      for(int side = 0; side < 2; ++side) {
         for(int kind = 0; kind < 4; ++kind) {
            strikes[side][kind] = this.intSqrt(tacticPower[side][chosenTactic[side]][kind]);
         }
      }

      int[][] losses = new int[2][4];

      for(int side = 0; side < 2; ++side) {
         for(int kind = 0; kind < 4; ++kind) {
            for(int strike = 0; strike < strikes[side][kind]; ++strike) {
               int roll = randomInt(100);
               int hits = 0;
               if(roll > 50) {
                  ++hits;
               }

               if(roll > 90) {
                  ++hits;
               }

               if(hits > 0) {
                  int enemy = side == 0 ? 1 : 0;
                  int total = battleTroops[enemy][0] + battleTroops[enemy][1] + battleTroops[enemy][2] + battleTroops[enemy][3];
                  if(total > 0) {
                     // the hit falls on a troop kind in proportion to its size
                     int pick = randomInt(total);
                     if(pick < battleTroops[enemy][0]) {
                        losses[enemy][0] += hits;
                     } else if(pick < battleTroops[enemy][0] + battleTroops[enemy][1]) {
                        losses[enemy][1] += hits;
                     } else if(pick < battleTroops[enemy][0] + battleTroops[enemy][1] + battleTroops[enemy][2]) {
                        losses[enemy][2] += hits;
                     } else if(pick < battleTroops[enemy][0] + battleTroops[enemy][1] + battleTroops[enemy][2] + battleTroops[enemy][3]) {
                        losses[enemy][3] += hits;
                     }
                  }
               }
            }
         }
      }

      // Counts are clamped at zero, and battleLosses keeps what each kind really lost for the
      // animation.
      boolean[] survivors = new boolean[2];

      for(int side = 0; side < 2; ++side) {
         for(int kind = 0; kind < 4; ++kind) {
            battleLosses[side][kind] = battleTroops[side][kind];
            battleTroops[side][kind] -= losses[side][kind];
            if(battleTroops[side][kind] <= 0) {
               battleTroops[side][kind] = 0;
            } else {
               survivors[side] = true;
            }

            battleLosses[side][kind] -= battleTroops[side][kind];
         }
      }

      // The defender is checked first, so when both sides are wiped out the attacker wins.
      if(!survivors[1]) {
         return 1;
      }

      if(!survivors[0]) {
         return 2;
      }

      return 0;
   }

   /**
    * Integer square root rounded down, worked out bit pair by bit pair. Example: 40 gives 6, since
    * 36 ≤ 40 < 49.
    */
   public int intSqrt(int value) {
      if(value == 0) {
         return 0;
      }

      if(value < 3) {
         return 1;
      }

      int root = 0;

      for(int bit = 268435456; bit > 0; bit >>= 2) {
         int trial = root + bit;
         root >>= 1;
         if(trial <= value) {
            value -= trial;
            root += bit;
         }
      }

      return root;
   }

   /**
    * Advances a battle one tick at a time. A battle run in subState 5 ends in 27, which starts the
    * computer turns, and one in 29 returns to 28 so the next rival moves; losing the player's home
    * ends in 18.
    */
   public void updateBattle() {
      if(battlePhase == 5) {
         if(lastKey == 8) {
            territoryOwner[battleTerritory] = battleSides[0];
            this.unitLocation[battleSides[0]] = battleTerritory;

            for(int kind = 0; kind < 4; ++kind) {
               this.unitStock[battleSides[0]][kind] = battleTroops[0][kind];
            }

            if(battleTerritory == this.unitHome[0]) {
               capitalLost = true;
            }

            // Taking a faction's home hands over all of its land.
            if(battleSides[1] >= 0 && this.unitHome[battleSides[1]] == battleTerritory) {
               for(int territory = 0; territory < 18; ++territory) {
                  if(territoryOwner[territory] == battleSides[1]) {
                     territoryOwner[territory] = battleSides[0];
                  }
               }
            }

            if(subState == 5) {
               if(capitalLost) {
                  subState = 18;
               } else {
                  subState = 27;
               }
            } else if(capitalLost) {
               subState = 18;
            } else {
               subState = 28;
            }
         }

         lastKey = 0;
         return;
      }

      if(battlePhase == 0) {
         // Player battles wait on the intro screen for FIRE; rival battles pass straight on.
         if(playerInBattle && lastKey != 8) {
            return;
         }

         battleTimer = 0;
         battlePhase = 1;
         lastKey = 0;
         if(bonusTroops > 0) {
            battlePhase = 4;
         } else if(battleSides[1] == 0 && hasCastle[battleTerritory]) {
            this.showSiegeNotice(defenseFactor);
         }
      }

      if(battlePhase == 4 && lastKey == 8) {
         battlePhase = 1;
         lastKey = 0;
      }

      if(battlePhase == 3) {
         ++battleTimer;
         // Rival battles leave the result after 4 ticks; player battles wait for FIRE once
         // battleDelay ticks have passed.
         if(!playerInBattle && battleTimer >= 4 || lastKey == 8 && battleTimer >= battleDelay) {
            // A player defence goes back to the rivals' turns (28), even when it ran in subState 5
            // after the siege notice.
            if(playerInBattle && battleSides[1] == 0) {
               subState = 28;
            }

            if(subState == 5) {
               if(capitalLost) {
                  subState = 18;
               } else {
                  subState = 27;
               }
            } else if(capitalLost) {
               subState = 18;
            } else {
               subState = 28;
            }
         }

         lastKey = 0;
         return;
      }

      if(battlePhase == 1) {
         this.handleMenuAction();
         // handleMenuAction has already cleared lastKey, so FIRE is read from prevKey, and the
         // cursor row becomes the player's tactic.
         if(playerInBattle && prevKey == 8) {
            int side = battleSides[0] == 0 ? 0 : 1;
            chosenTactic[side] = menuCursor;
            lastKey = 0;
         }

         // Player battles wait battleDelay ticks between rounds, while the losses of the last
         // round are animated.
         if(playerInBattle) {
            ++battleTimer;
            if(battleTimer < battleDelay) {
               return;
            }

            battleTimer = 0;
         }

         this.chooseTactics();
         battleDelay = 3;
         if(battleTotals[0] < 10 || battleTotals[1] < 10) {
            battleDelay = 8;
         }

         if(chosenTactic[0] == 0 && chosenTactic[1] == 0) {
            // both sides withdrew: the territory becomes neutral
            territoryOwner[battleTerritory] = -1;
            this.unitLocation[battleSides[0]] = this.unitHome[battleSides[0]];
            if(battleSides[1] >= 0) {
               this.unitLocation[battleSides[1]] = this.unitHome[battleSides[1]];
            }

            this.restoreGarrison(battleTerritory);

            battlePhase = 3;
            battleTimer = 0;
            return;
         }

         // One side withdrawing lets the other strike once (applyRoutDamage) and decides the
         // battle for it.
         if(chosenTactic[0] == 0) {
            this.applyRoutDamage(0);
            battleResult = 2;
            battleDelay = 10;
         } else if(chosenTactic[1] == 0) {
            this.applyRoutDamage(1);
            battleResult = 1;
            battleDelay = 10;
         } else {
            battleResult = this.resolveRound();
         }
      }

      if(battlePhase == 2) {
         ++battleTimer;
         if(playerInBattle && battleTimer < battleDelay) {
            return;
         }

         battlePhase = 3;
         battleTimer = 0;

         for(int side = 0; side < 2; ++side) {
            for(int kind = 0; kind < 4; ++kind) {
               battleLosses[side][kind] = 0;
            }
         }
      }

      // Settles the outcome: survivors return to field armies or garrisons, and the territory
      // changes hands when the attacker won.
      if(battleResult > 0) {
         if(battleResult == 1) {
            territoryOwner[battleTerritory] = battleSides[0];
            this.unitLocation[battleSides[0]] = battleTerritory;
            if(battleSides[1] >= 0 && this.unitLocation[battleSides[1]] == battleTerritory) {
               this.returnHome(battleSides[1]);

               for(int kind = 0; kind < 4; ++kind) {
                  this.unitStock[battleSides[1]][kind] = battleTroops[1][kind];
               }
            }

            for(int kind = 0; kind < 4; ++kind) {
               this.unitStock[battleSides[0]][kind] = battleTroops[0][kind];
            }

            if(battleTerritory == this.unitHome[0]) {
               capitalLost = true;
            }

            if(battleSides[1] >= 0 && this.unitHome[battleSides[1]] == battleTerritory) {
               for(int territory = 0; territory < 18; ++territory) {
                  if(territoryOwner[territory] == battleSides[1]) {
                     territoryOwner[territory] = battleSides[0];
                  }
               }
            }

            // After a rout, a defender whose army was elsewhere gets its surviving garrison back
            // at home.
            if(routed && battleSides[1] >= 0 && this.unitLocation[battleSides[1]] != battleTerritory) {
               for(int kind = 0; kind < 4; ++kind) {
                  territoryReserve[this.unitHome[battleSides[1]]][kind] += battleTroops[1][kind];
               }
            }
         } else if(battleResult == 2) {
            this.returnHome(battleSides[0]);

            for(int kind = 0; kind < 4; ++kind) {
               this.unitStock[battleSides[0]][kind] += battleTroops[0][kind];
            }

            if(battleSides[1] >= 0 && this.unitLocation[battleSides[1]] == battleTerritory) {
               for(int kind = 0; kind < 4; ++kind) {
                  this.unitStock[battleSides[1]][kind] = battleTroops[1][kind];
               }
            } else {
               for(int kind = 0; kind < 4; ++kind) {
                  territoryReserve[battleTerritory][kind] += battleTroops[1][kind];
               }
            }
         }

         // Score for player battles only: a win gives 50, a loss takes 25 but not below 0.
         if(playerInBattle) {
            if(battleResult == 1 && battleSides[0] != 0 || battleResult == 2 && battleSides[1] != 0) {
               this.score -= 25;
               if(this.score < 0) {
                  this.score = 0;
               }
            } else {
               this.score += 50;
            }
         }

         battlePhase = 3;
         battleTimer = 0;

         for(int side = 0; side < 2; ++side) {
            for(int kind = 0; kind < 4; ++kind) {
               battleLosses[side][kind] = 0;
            }
         }
      }

   }

   /**
    * The other side strikes once with its single strongest tacticPower entry over all tactics and
    * kinds, so a best of 90 gives 9 strikes, with the same hit rolls and spread as resolveRound.
    * The battle then moves to the rout pause.
    */
   public void applyRoutDamage(int side) {
      int other = side == 0 ? 1 : 0;
      int best = 0;
      int bestKind = 0;
      int bestTactic = 0;

      for(int tactic = 1; tactic < 4; ++tactic) {
         for(int kind = 0; kind < 4; ++kind) {
            if(tacticPower[other][tactic][kind] > best) {
               best = tacticPower[other][tactic][kind];
               bestKind = kind;
               bestTactic = tactic;
            }
         }
      }

      int strikes = this.intSqrt(tacticPower[other][bestTactic][bestKind]);
      int[] losses = new int[4];

      for(int strike = 0; strike < strikes; ++strike) {
         int roll = randomInt(100);
         int hits = 0;
         if(roll > 50) {
            ++hits;
         }

         if(roll > 90) {
            ++hits;
         }

         if(hits > 0) {
            int total = battleTroops[side][0] + battleTroops[side][1] + battleTroops[side][2] + battleTroops[side][3];
            if(total > 0) {
               int pick = randomInt(total);
               if(pick < battleTroops[side][0]) {
                  losses[0] += hits;
               } else if(pick < battleTroops[side][0] + battleTroops[side][1]) {
                  losses[1] += hits;
               } else if(pick < battleTroops[side][0] + battleTroops[side][1] + battleTroops[side][2]) {
                  losses[2] += hits;
               } else if(pick < battleTroops[side][0] + battleTroops[side][1] + battleTroops[side][2] + battleTroops[side][3]) {
                  losses[3] += hits;
               }
            }
         }
      }

      for(int kind = 0; kind < 4; ++kind) {
         battleLosses[side][kind] = battleTroops[side][kind];
         battleTroops[side][kind] -= losses[kind];
         if(battleTroops[side][kind] <= 0) {
            battleTroops[side][kind] = 0;
         }

         battleLosses[side][kind] -= battleTroops[side][kind];
      }

      battlePhase = 2;
      routed = true;
   }

   /**
    * Rival battles are shown as the blinking map. Player battles draw text for the phase, or the
    * troop table with the player's column on the left and the tactic menu or the outcome below.
    */
   public void paintBattle(Graphics graphics) {
      if(!playerInBattle) {
         this.paintMap(graphics);
         return;
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      this.drawScrollBackground(graphics, 0);
      graphics.setColor(8008982);
      int top = 18;
      if(battlePhase == 5) {
         int textOffset = 0;
         if(battleSides[0] == 0) {
            textOffset = 3;
         }

         int y = top + 15;
         graphics.drawString(StringTable.battleTexts[5][textOffset], this.centerX, y, 0x10 | 1);
         graphics.drawString(StringTable.territoryNames[battleTerritory] + ".", this.centerX, this.lineHeight + y, 0x10 | 1);
         graphics.drawString(StringTable.battleTexts[5][2] + ".", this.centerX, y + (this.lineHeight << 1), 0x10 | 1);
         this.drawContinuePrompt(graphics);
      } else if(battlePhase == 0) {
         if(battleSides[1] == 0) {
            int y = this.centerY - (this.lineHeight << 2);
            graphics.drawString(StringTable.battleTexts[0][0], this.centerX, y, 0x10 | 1);
            y += this.lineHeight;
            graphics.drawString(StringTable.territoryNames[battleTerritory], this.centerX, y, 0x10 | 1);
            y += this.lineHeight;
            graphics.drawString(StringTable.battleTexts[0][1], this.centerX, y, 0x10 | 1);
            y += this.lineHeight;
            graphics.drawString(StringTable.battleTexts[0][2], this.centerX, y, 0x10 | 1);
            y += this.lineHeight;
            graphics.drawString(StringTable.leaderNames[this.unitType[battleSides[0]]] + ".", this.centerX, y, 0x10 | 1);
            if(this.unitLocation[0] == battleTerritory) {
               y += this.lineHeight;
               graphics.drawString(StringTable.battleTexts[2][0], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.battleTexts[2][1], this.centerX, y, 0x10 | 1);
            }
         } else if(battleSides[0] == 0) {
            if(battleSides[1] >= 0) {
               int y = this.centerY - (this.lineHeight << 2);
               graphics.drawString(StringTable.battleTexts[1][0], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.battleTexts[1][1], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.leaderNames[this.unitType[battleSides[1]]], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.battleTexts[1][2], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.territoryNames[battleTerritory] + ".", this.centerX, y, 0x10 | 1);
               if(this.unitLocation[battleSides[1]] == battleTerritory) {
                  y += this.lineHeight;
                  graphics.drawString(StringTable.battleTexts[3][0], this.centerX, y, 0x10 | 1);
                  y += this.lineHeight;
                  graphics.drawString(StringTable.battleTexts[3][1], this.centerX, y, 0x10 | 1);
               }
            } else {
               int y = this.centerY - (this.lineHeight << 1);
               graphics.drawString(StringTable.battleTexts[4][0], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.battleTexts[4][1], this.centerX, y, 0x10 | 1);
               y += this.lineHeight;
               graphics.drawString(StringTable.territoryNames[battleTerritory], this.centerX, y, 0x10 | 1);
            }
         }

         this.drawContinuePrompt(graphics);
      } else if(battlePhase == 4) {
         this.textY = this.centerY - (this.lineHeight << 2);
         graphics.drawString(StringTable.rallyTexts[3][0] + " " + bonusTroops, this.centerX, this.textY, 0x10 | 1);
         this.textY += this.lineHeight;
         graphics.drawString(StringTable.rallyTexts[3][1], this.centerX, this.textY, 0x10 | 1);
         this.textY += this.lineHeight;
         graphics.drawString(StringTable.rallyTexts[3][2], this.centerX, this.textY, 0x10 | 1);
         this.textY += this.lineHeight;
         graphics.drawString(StringTable.rallyTexts[3][3], this.centerX, this.textY, 0x10 | 1);
         this.drawContinuePrompt(graphics);
      } else if(battlePhase != 1 && battlePhase != 2 && (battlePhase != 3 || battleTimer >= battleDelay)) {
         if(battlePhase == 3) {
            this.textY = 9;
            if(battleResult == 1 && battleSides[0] != 0 || battleResult == 2 && battleSides[1] != 0) {
               this.textY = 10;
            }

            // statusLabels 9 for a player win, 10 for a loss.
            graphics.drawString(StringTable.statusLabels[this.textY], this.centerX, this.centerY, 1 | 0x10);
            this.drawContinuePrompt(graphics);
         }
      } else {
         int headerY = 18;
         int labelWidth = this.font.stringWidth(StringTable.troopNames[3]);
         int side = battleSides[0] == 0 ? 0 : 1;
         graphics.drawString(StringTable.statusLabels[7] + " " + StringTable.statusLabels[8], labelWidth + 40, headerY, 1 | 0x10);
         this.textY = this.lineHeight + headerY;

         for(int kind = 0; kind < 4; ++kind) {
            // Example of the count-down: 6 lost with delay 8 and timer 2 gives 6 × 256 / 8 × 6 >>
            // 8 = 4 extra shown, falling to 0 as the timer reaches the delay.
            graphics.drawString(StringTable.troopNames[kind], 20, this.textY, 4 | 0x10);
            // losses count down as the battle timer runs
            int attackerLoss = (battleLosses[0][kind] << 8) / battleDelay * (battleDelay - battleTimer) >> 8;
            int defenderLoss = (battleLosses[1][kind] << 8) / battleDelay * (battleDelay - battleTimer) >> 8;
            if(side == 0) {
               graphics.drawString("" + (battleTroops[0][kind] + attackerLoss), labelWidth + 30, this.textY, 1 | 0x10);
               graphics.drawString("" + (battleTroops[1][kind] + defenderLoss), labelWidth + 50, this.textY, 1 | 0x10);
            } else {
               graphics.drawString("" + (battleTroops[0][kind] + attackerLoss), labelWidth + 50, this.textY, 1 | 0x10);
               graphics.drawString("" + (battleTroops[1][kind] + defenderLoss), labelWidth + 30, this.textY, 1 | 0x10);
            }

            this.textY += this.lineHeight;
         }

         if(battlePhase != 2 && !routed) {
            this.drawOptions(graphics, StringTable.tacticNames, this.textY);
            graphics.setColor(6750054);
            // The chosen tactic is drawn again in its own colour over its menu row.
            graphics.drawString(StringTable.tacticNames[chosenTactic[side]], this.centerX, this.textY + this.lineHeight * chosenTactic[side], 0x10 | 1);
         } else if(battleResult == 1 && battleSides[0] == 0 || battleResult == 2 && battleSides[1] == 0) {
            graphics.drawString(StringTable.battleEndTexts[0], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
            graphics.drawString(StringTable.battleEndTexts[1], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
         } else {
            graphics.drawString(StringTable.battleEndTexts[2], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
         }
      }

   }

   public void onResume() {
   }

   /**
    * Swaps in the siege image and shows the intro; updateSiege takes over from dialogState 0.
    */
   public void openSiege() {
      this.loadCatImage();
      dialogState = 0;
   }

   /**
    * Drives the catapult game: six shots, each charged by holding FIRE and launched on release.
    * The good window moves down with each hit: a charge of 20 − h to 32 − h for h hits, so 18 to
    * 30 after two hits. After the last shot, FIRE starts the battle with defence factor 4 − hits /
    * 2: no hits give 4, six give 1.
    */
   public void updateSiege() {
      if(dialogState == 0) {
         if(lastKey == 8) {
            windOffset = randomInt(5) - 2;
            lastKey = 0;
            shotsLeft = 6;
            hitCount = 0;
            dialogState = 2;
            this.updateMenuBounds();
            charging = false;
            chargePower = 0;
         }
      } else if(dialogState == 2) {
         if(lastKey == 8 && !charging) {
            charging = true;
         } else if(lastKey == 8 && charging) {
            ++chargePower;
            if(chargePower > 48) {
               chargePower = 48;
            }
         } else if(lastKey == 0 && charging) {
            // key released: launch with the charged power
            dialogState = 3;
            projectileY = 80;
            this.projectileRising = true;
            // Weak shots peak at 50 and drop to 80, good ones peak at 25 + 5h and land at 50 + 5h,
            // strong ones peak at 0 and land at 40.
            if(chargePower < 20 - hitCount) {
               this.projectileTarget = 50;
            } else if(chargePower >= 20 - hitCount && chargePower <= 32 - hitCount) {
               this.projectileTarget = 25 + hitCount * 5;
            } else if(chargePower > 32 - hitCount) {
               this.projectileTarget = 0;
            }
         }
      } else if(dialogState == 3) {
         if(this.projectileRising) {
            projectileY -= 3;
            if(projectileY <= this.projectileTarget) {
               this.projectileRising = false;
               if(chargePower < 20 - hitCount) {
                  this.projectileTarget = 80;
               } else if(chargePower >= 20 - hitCount && chargePower <= 32 - hitCount) {
                  this.projectileTarget = 50 + hitCount * 5;
               } else if(chargePower > 32 - hitCount) {
                  this.projectileTarget = 40;
               }
            }
         }

         if(!this.projectileRising) {
            projectileY += 3;
            if(projectileY >= this.projectileTarget) {
               if(chargePower < 20 - hitCount) {
                  shotResult = -1;
               } else if(chargePower >= 20 - hitCount && chargePower <= 32 - hitCount) {
                  shotResult = 0;
               } else if(chargePower > 32 - hitCount) {
                  shotResult = 1;
               }

               dialogState = 4;
               resultTimer = 0;
               // A hit adds 10 points and vibrates when that is switched on.
               if(shotResult == 0) {
                  ++hitCount;
                  this.score += 10;
                  if(vibrationOn == 1) {
                     this.audio.vibrate();
                  }
               }
            }
         }
      } else if(dialogState == 4) {
         ++resultTimer;
         // The landed shot stays for 16 ticks before the result text.
         if(resultTimer >= 16) {
            dialogState = 5;
         }
      }

      if(dialogState == 5) {
         if(lastKey == 8) {
            lastKey = 0;
            --shotsLeft;
            if(shotsLeft == 0) {
               dialogState = 6;
            } else {
               dialogState = 2;
               this.updateMenuBounds();
               charging = false;
               chargePower = 0;
               windOffset = randomInt(5) - 2;
            }

            lastKey = 0;
         }
      } else if(dialogState == 6) {
         if(lastKey == 8) {
            this.loadMainImages();
            lastKey = 0;
            this.beginBattle(selectedTerritory, 0, 4 - hitCount / 2);
            subState = 5;
         }
      } else if(dialogState == 7 && lastKey == 8) {
         this.loadMainImages();
         subState = 5;
         lastKey = 0;
      }

   }

   /**
    * Text steps are drawn on the parchment; steps 2 to 4 show the catapult scene instead.
    */
   public void paintSiege(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawScrollBackground(graphics, 40);
      this.resetClip(graphics);
      graphics.setColor(8008982);
      this.textY = 30;
      if(dialogState == 0) {
         graphics.drawString(StringTable.siegeTexts[0][0], this.centerX, this.textY + 10, 0x10 | 1);
         this.textY += this.lineHeight;
         graphics.drawString(StringTable.siegeTexts[0][1], this.centerX, this.textY + 10, 0x10 | 1);
         this.textY += this.lineHeight;
         graphics.drawString(StringTable.territoryNames[selectedTerritory] + ".", this.centerX, this.textY + 10, 0x10 | 1);
         this.drawContinuePrompt(graphics);
      } else if(dialogState != 2 && dialogState != 3 && dialogState != 4) {
         if(dialogState == 5) {
            this.textY += 20;
            if(shotResult < 0) {
               graphics.drawString(StringTable.siegeTexts[2][0], this.centerX, this.textY, 0x10 | 1);
               this.textY += this.lineHeight;
               graphics.drawString(StringTable.siegeTexts[2][1], this.centerX, this.textY, 0x10 | 1);
            } else if(shotResult == 0) {
               graphics.drawString("\u6253\u7684\u6f02\u4eae\uff01", this.centerX, this.textY, 0x10 | 1);
            } else {
               graphics.drawString(StringTable.siegeTexts[1][0], this.centerX, this.textY, 0x10 | 1);
               this.textY += this.lineHeight;
               graphics.drawString(StringTable.siegeTexts[1][1], this.centerX, this.textY, 0x10 | 1);
            }

            this.drawContinuePrompt(graphics);
         } else if(dialogState == 6 || dialogState == 7) {
            int firstLine = 0;
            if(dialogState == 7) {
               firstLine = 7;
            }

            graphics.drawString(StringTable.siegeResultTexts[firstLine], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
            // Text index 3 + hitCount / 2 runs from 3 for 0 or 1 hit up to 6 for six hits; in the
            // defence notice hitCount holds the factor 1 to 4.
            graphics.drawString(StringTable.siegeResultTexts[3 + hitCount / 2], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
            graphics.drawString(StringTable.siegeResultTexts[1], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
            graphics.drawString(StringTable.siegeResultTexts[2], this.centerX, this.textY, 0x10 | 1);
            this.drawContinuePrompt(graphics);
         }
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.paintCatapult(graphics);
      }

   }

   /**
    * Draws the scene from the top 123 rows of catapultImage; with hits, one 16-pixel-wide patch
    * from the rows below is drawn over it, taken from column hits − 1 of that strip.
    */
   public void paintCatapult(Graphics graphics) {
      int top = 2;
      graphics.setClip(0, top, this.screenWidth, 123);
      if(catapultImage != null) {
         graphics.drawImage(catapultImage, 0, top, 0x10 | 4);
      }

      if(hitCount > 0) {
         graphics.setClip(57, 43 + top, 16, 33);
         if(catapultImage != null) {
            graphics.drawImage(catapultImage, 57 - (hitCount - 1) * 16, 43 + top - 123, 0x10 | 4);
         }
      }

      if(dialogState == 2) {
         // The arm bends with the charge; the frame index is chargePower / 8.
         int frame = chargePower >> 3;
         int armX = armFrames[frame][0];
         int armY = armFrames[frame][1];
         graphics.setClip(armX + 4, armY + top, catapultRects[1][2], catapultRects[1][3]);
         if(catapultImage != null) {
            graphics.drawImage(catapultImage, armX + 4 - catapultRects[1][0], armY + top - catapultRects[1][1], 0x10 | 4);
         }

         graphics.setClip(armX, armY + top + 4, catapultRects[0][2], armFrames[frame][2]);
         if(catapultImage != null) {
            graphics.drawImage(catapultImage, armX - catapultRects[0][0], armY - catapultRects[0][1] + top + 4, 0x10 | 4);
         }
      } else if(dialogState == 3 || dialogState == 4) {
         int armX = armFrames[0][0];
         int armY = armFrames[0][1];
         graphics.setClip(armX, armY + top + 4, catapultRects[0][2], catapultRects[0][3]);
         if(catapultImage != null) {
            graphics.drawImage(catapultImage, armX - catapultRects[0][0], armY - catapultRects[0][1] + top + 4, 0x10 | 4);
         }

         int sprite;
         // The projectile uses sprite 1 while rising low, 2 above y 45 and 3 while falling, at a
         // fixed x of 61.
         if(this.projectileRising) {
            if(projectileY < 45) {
               sprite = 2;
            } else {
               sprite = 1;
            }
         } else {
            sprite = 3;
         }

         int projectileX = 61;
         graphics.setClip(projectileX, projectileY + top, catapultRects[sprite][2], catapultRects[sprite][3]);
         if(catapultImage != null) {
            graphics.drawImage(catapultImage, projectileX - catapultRects[sprite][0], projectileY + top - catapultRects[sprite][1], 0x10 | 4);
         }
      }

      for(int shot = 0; shot < shotsLeft; ++shot) {
         int sprite = 2;
         graphics.setClip(ammoPositions[shot][0], ammoPositions[shot][1] + top, catapultRects[sprite][2], catapultRects[sprite][3]);
         if(catapultImage != null) {
            graphics.drawImage(catapultImage, ammoPositions[shot][0] - catapultRects[sprite][0], ammoPositions[shot][1] + top - catapultRects[sprite][1], 0x10 | 4);
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   public void allocateTournamentArrays() {
      menuUnitIds = new int[6];
      unitNames = new String[6];
      unitDefeated = new boolean[6];
      unitScores = new int[18];
      unitDescriptions = new String[18];
   }

   /**
    * A rival's challenge (attacker above 0) opens on its challenge screen, the player's own on the
    * intro; both go to the opponent list on FIRE.
    */
   public void openTournament(int attacker) {
      if(attacker > 0) {
         stageMode = 10;
         attackerIndex = attacker;
      } else {
         stageMode = 0;
      }

      lastKey = 0;
   }

   /**
    * Random start aim, −16 to 16 across and −10 to 10 down, with the target back at its first
    * frame.
    */
   public void resetAim() {
      aimX = randomInt(33) - 16;
      aimY = randomInt(21) - 10;
      this.stageIndex = 0;
      this.stageTick = 0;
      this.stageFrame = 0;
   }

   /**
    * Runs the tournament by stageMode. A loss ends it; after a win it goes on to the next opponent
    * until three wins or no unbeaten rival is left.
    */
   public void updateTournament() {
      if(stageMode != 0 && stageMode != 10) {
         if(stageMode == 1) {
            this.handleTournamentMenu();
         } else if(stageMode == 2) {
            this.handleTournamentMenu();
         } else if(stageMode == 3) {
            this.handleCursorMove();
         } else if(stageMode == 7) {
            if(lastKey == 8) {
               // The joust image is loaded only if it is not already in memory.
               this.resetAim();
               stageMode = 4;
               if(this.joustImage == null) {
                  this.loadJoustImage();
               }

               lastKey = 0;
            }
         } else if(stageMode == 4) {
            this.updateAim();
         } else if(stageMode == 8) {
            // The hit test runs once, on the tick after the target passes its last frame.
            if(this.checkHit()) {
               this.joustHit = true;
            } else {
               this.joustHit = false;
            }

            // A win with a spare-troop stake adds one spare troop (up to 5); otherwise the player
            // takes the staked rival territory. A loss removes a spare troop (not below 0) or
            // gives playerStake to the rival.
            if(this.joustHit) {
               unitDefeated[selectedSlot] = true;
               if(fameStaked) {
                  if(spareTroops < 5) {
                     ++spareTroops;
                  }
               } else {
                  territoryOwner[rivalStake] = 0;
               }

               stageMode = 9;
            } else {
               if(fameStaked) {
                  if(spareTroops > 0) {
                     --spareTroops;
                  }
               } else {
                  territoryOwner[playerStake] = selectedSlot;
               }

               stageMode = 6;
            }

            lastKey = 0;
         } else if(stageMode == 9) {
            if(lastKey == 8) {
               this.buildTargetMenu();
               ++wins;
               if(wins < 3 && menuCount > 0) {
                  stageMode = 1;
               } else {
                  stageMode = 5;
               }

               lastKey = 0;
            }
         } else if((stageMode == 6 || stageMode == 5) && lastKey == 8) {
            // Leaving restores the main images and goes through endComputerRound, the same path as
            // the end of a computer round.
            this.loadMainImages();
            this.endComputerRound();
            lastKey = 0;
         }
      } else if(lastKey == 8) {
         // The player is marked beaten so buildTargetMenu lists only rivals.
         unitDefeated[0] = true;

         for(int slot = 1; slot < 6; ++slot) {
            unitDefeated[slot] = false;
         }

         this.buildTargetMenu();
         wins = 0;
         lastKey = 0;
      }

   }

   /**
    * Draws the tournament step; the joust steps 4 and 8 clear the screen and draw paintJoust.
    */
   public void paintTournament(Graphics graphics) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      if(stageMode == 4 || stageMode == 8) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(8008982);
      }

      if(stageMode == 10) {
         graphics.setColor(8008982);
         graphics.drawString(StringTable.leaderNames[this.unitType[attackerIndex]], this.centerX, 25, 0x10 | 1);
         this.drawLines(graphics, StringTable.challengeText, 25 + this.lineHeight, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
         return;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY = 25;
      if(stageMode == 0) {
         this.drawLines(graphics, StringTable.tournamentIntro, this.textY, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
      } else if(stageMode == 1) {
         this.drawLines(graphics, StringTable.tournamentChooseText, this.textY - 5, 8008982, this.lineHeight);
         this.drawOptions(graphics, unitNames, this.textY + this.lineHeight * 3 + 2);
      } else if(stageMode == 2) {
         this.drawLines(graphics, StringTable.tournamentMenuText, this.textY, 8008982, this.lineHeight);
         this.drawOptions(graphics, StringTable.tournamentOptions, this.textY + this.lineHeight * 4);
      } else if(stageMode == 3) {
         this.paintMap(graphics);
      } else if(stageMode == 7) {
         graphics.setColor(8008982);
         graphics.drawString(StringTable.tournamentTexts[0], this.centerX, this.textY, 0x10 | 1);
         this.textY += this.lineHeight;
         graphics.drawString(StringTable.leaderNames[this.unitType[selectedSlot]], this.centerX, this.textY, 0x10 | 1);
         this.textY += this.lineHeight;
         if(fameStaked) {
            graphics.drawString(StringTable.tournamentTexts[1], this.centerX, this.textY, 0x10 | 1);
         } else {
            graphics.drawString(StringTable.tournamentTexts[2] + StringTable.territoryNames[rivalStake] + ".", this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
            graphics.drawString(StringTable.tournamentTexts[3], this.centerX, this.textY, 0x10 | 1);
            this.textY += this.lineHeight;
            graphics.drawString(StringTable.tournamentTexts[2] + StringTable.territoryNames[playerStake] + ".", this.centerX, this.textY, 0x10 | 1);
         }

         this.drawContinuePrompt(graphics);
      } else if(stageMode != 4 && stageMode != 8) {
         if(stageMode == 9) {
            graphics.setColor(8008982);
            graphics.drawString("\u5e72\u5f97\u6f02\u4eae\uff01", this.centerX, this.textY, 0x10 | 1);
         } else if(stageMode == 6) {
            this.drawLines(graphics, StringTable.tournamentLostText, this.textY, 8008982, this.lineHeight);
         } else if(stageMode == 5) {
            this.drawLines(graphics, StringTable.tournamentOverText, this.textY, 8008982, this.lineHeight);
         }

         this.drawContinuePrompt(graphics);
      } else {
         this.paintJoust(graphics);
      }

   }

   /**
    * Draws the scene bobbing by scrollY, the current target frame clipped to the view, and the aim
    * as a 10-degree sector of a 200-pixel circle whose angle shifts with aimX.
    */
   public void paintJoust(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int margin = 6;
      int border = 5;
      int viewHeight = this.screenHeight - border * 2 - margin * 2;
      graphics.setClip(0, margin + border, this.screenWidth, viewHeight);
      if(this.joustImage != null) {
         graphics.drawImage(this.joustImage, 0, margin + this.scrollY, 0x10 | 4);
      }

      // The target frame is cut short where it would pass below the view.
      int frameY = margin + targetFrames[this.stageIndex][5] + this.scrollY;
      if(frameY + targetFrames[this.stageIndex][3] > viewHeight) {
         graphics.setClip(targetFrames[this.stageIndex][4], frameY, targetFrames[this.stageIndex][2], viewHeight - frameY + (margin + border));
      } else {
         graphics.setClip(targetFrames[this.stageIndex][4], frameY, targetFrames[this.stageIndex][2], targetFrames[this.stageIndex][3]);
      }

      if(this.joustImage != null) {
         graphics.drawImage(this.joustImage, targetFrames[this.stageIndex][4] - targetFrames[this.stageIndex][0], frameY - 120, 0x10 | 4);
      }

      graphics.setClip(0, margin + border, this.screenWidth, viewHeight);
      graphics.setColor(8008982);
      graphics.fillArc(-50 + aimX, aimY + this.scrollY - 10, 200, 200, 310 - aimX / 2, 10);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * UP and DOWN steer swayX, LEFT and RIGHT swayY; swayX feeds aimY and swayY feeds aimX. The
    * target advances a frame every 8 ticks, so the hit test comes after 40 ticks.
    */
   public void updateAim() {
      if(lastKey == 1) {
         --swayX;
         if(swayX < -10) {
            swayX = -10;
         }
      } else if(lastKey == 6) {
         ++swayX;
         if(swayX > 10) {
            swayX = 10;
         }
      } else if(swayX < 0) {
         ++swayX;
      } else if(swayX > 0) {
         --swayX;
      }

      if(lastKey == 2) {
         --swayY;
         if(swayY < -10) {
            swayY = -10;
         }
      } else if(lastKey == 5) {
         ++swayY;
         if(swayY > 10) {
            swayY = 10;
         }
      } else if(swayY < 0) {
         ++swayY;
      } else if(swayY > 0) {
         --swayY;
      }

      ++this.stageTick;
      if(this.stageTick > 7) {
         this.stageTick = 0;
         ++this.stageIndex;
         if(this.stageIndex >= targetFrames.length) {
            stageMode = 8;
            this.stageIndex = targetFrames.length - 1;
         }
      }

      ++this.stageFrame;
      // scrollY moves 2 pixels every second tick and turns round at 0 and at 10.
      if(this.stageFrame > 1) {
         this.stageFrame = 0;
         if(this.scrollDown) {
            this.scrollY -= 2;
            if(this.scrollY <= 0) {
               this.scrollDown = false;
            }
         } else {
            this.scrollY += 2;
            if(this.scrollY >= 10) {
               this.scrollDown = true;
            }
         }
      }

      // random jitter plus the player's steering
      swayX += randomInt(3) - 1;
      swayY += randomInt(3) - 1;
      aimY += randomInt(3) - 1;
      aimX += randomInt(3) - 1;
      aimY += swayX;
      if(aimY < -14) {
         aimY = -14;
      }

      if(aimY > 14) {
         aimY = 14;
      }

      aimX += swayY;
      if(aimX < -14) {
         aimX = -14;
      }

      if(aimX > 14) {
         aimX = 14;
      }

   }

   /**
    * Lists rivals that own land and are not yet beaten, resets the cursor and opens the list
    * (stageMode 1).
    */
   public void buildTargetMenu() {
      menuCount = 0;

      for(int slot = 1; slot < 6; ++slot) {
         if(this.countTerritoriesOf(slot) > 0 && !unitDefeated[slot]) {
            unitNames[menuCount] = StringTable.leaderTitles[this.unitType[slot]];
            menuUnitIds[menuCount++] = slot;
         }
      }

      menuFirst = 0;
      menuLast = menuCount - 1;
      menuCursor = 0;
      stageMode = 1;
      animStep = 0;
      animIndex = 0;
      animDelay = 0;
      animFrame = 0;
      animDone = false;
      animPhase = 0;
      animCount = 0;
   }

   /**
    * Moves the cursor and acts on FIRE. If either side owns just one territory, land cannot be
    * staked and the stake is a spare troop; otherwise option 0 picks a rival territory on the map
    * and the other stakes a spare troop.
    */
   public void handleTournamentMenu() {
      if(lastKey != 1 && lastKey != 2) {
         if(lastKey == 6 || lastKey == 5) {
            ++menuCursor;
            if(menuCursor > menuLast) {
               menuCursor = menuFirst;
            }
         }
      } else {
         --menuCursor;
         if(menuCursor < menuFirst) {
            menuCursor = menuLast;
         }
      }

      if(lastKey == 8) {
         if(stageMode == 1) {
            selectedSlot = menuUnitIds[menuCursor];
            if(this.countTerritoriesOf(selectedSlot) != 1 && this.countTerritoriesOf(0) != 1) {
               stageMode = 2;
               menuFirst = 0;
               menuLast = 1;
               menuCursor = 0;
            } else {
               fameStaked = true;
               stageMode = 7;
            }
         } else if(stageMode == 2) {
            if(menuCursor == 0) {
               fameStaked = false;
               this.loadMainImages();
               stageMode = 3;
            } else {
               fameStaked = true;
               stageMode = 7;
            }
         }
      }

      lastKey = 0;
   }

   /**
    * Tests the centre of the 200-pixel arc drawn in paintJoust, 100 pixels in from its corner.
    * scrollY cancels out, so a hit needs aimX from −14 to −4 and aimY from −7 to 4. A hit scores
    * 20.
    */
   public boolean checkHit() {
      int hitX = -50 + aimX + 100;
      int hitY = aimY + this.scrollY - 10 + 100;
      if(hitX > 34 && hitX < 47 && hitY > 82 + this.scrollY && hitY < 82 + this.scrollY + 13) {
         this.score += 20;
         return true;
      }

      return false;
   }

   public void clearBackground() {
      this.bgImage = null;
   }

   /**
    * With an attacker (> 0), a rival's demand is shown and answered yes or no (raidStep 7).
    * Otherwise the player picks a raid target on the map (raidStep 0). introStep −1 makes
    * advanceRaid place the fighters first. barWidth is 70, or 106 after a rally.
    */
   public void beginRaid(int attacker, int target) {
      if(attacker > 0) {
         attackerId = attacker;
         targetOwner = this.unitHome[attacker];
         raidStep = 7;
         int pick = randomInt(4);
         statusLine1 = StringTable.ransomPairs[pick][0];
         statusLine2 = StringTable.ransomPairs[pick][1];
         menuFirst = 0;
         menuLast = 1;
         menuCursor = 0;
         targetSlot = target;
      } else {
         raidStep = 0;
         targetOwner = -1;
         attackerId = -1;
      }

      lastKey = 0;
      cutTick = 0;
      goldChange = 0;
      this.frameTicker = 0;
      this.introStep = -1;
      this.barWidth = 70;
      this.advanceRaid();
      ownCastle = false;
      if(helpAsked) {
         this.barWidth = 106;
      }

   }

   /**
    * Called by beginRaid to place the fighters, and by updateRaid when the beaten opponent is left
    * behind at the right edge, which ends the raid: a demand raid hands attackerId's land to the
    * player, the player's own raid takes all of the target's gold.
    */
   public void advanceRaid() {
      ++this.introStep;
      if(this.introStep >= 1) {
         this.loadMainImages();
         this.introStep = 0;
         if(targetOwner > 0) {
            raidStep = 6;
            this.captureTerritories();
            reinforcePending = true;
         } else {
            // Example: a target holding 37 gold loses all of it and the player gains 37.
            goldChange = this.unitFunds[targetSlot];
            this.unitFunds[targetSlot] = 0;
            this.unitFunds[0] += goldChange;
            raidStep = 4;
         }

         lastKey = 0;
         return;
      }

      this.pointerState = 0;
      this.slideX = 10;
      this.slideY = 76;
      this.frameSel = 0;
      this.enemyAction = 0;
      this.enemyX = this.screenWidth - 60;
      this.enemyY = 76;
      this.altFrame = 0;
      this.powerBar = 106;
   }

   /**
    * raidStep values: 7 demand prompt, 0 target choice, 1 raid intro, 2 fight, and 3, 4 or 6 for
    * results that return to the computer turns.
    */
   public void updateRaidStep() {
      if(raidStep == 7) {
         this.handleRaidPrompt();
         lastKey = 0;
      } else if(raidStep == 0) {
         this.handleCursorMove();
         ++this.flipTick;
         if(this.flipTick > 12) {
            this.flipTick = 0;
            this.mirrored = !this.mirrored;
         }

         lastKey = 0;
      } else if(raidStep == 1) {
         if(lastKey == 8) {
            this.loadRaidImages();
            this.counterDown = 0;
            this.idleCount = 0;
            raidStep = 2;
            this.mirrored = false;
         }

         lastKey = 0;
      } else if(raidStep == 2) {
         this.updateRaid();
      } else if((raidStep == 4 || raidStep == 3 || raidStep == 6) && lastKey == 8) {
         subState = 27;
         lastKey = 0;
      }

   }

   /**
    * Draws both fighters through clip windows on fieldImage and two health bars at the top: the
    * player's ends at x 59 and is half of barWidth wide, 35 pixels at 70, and the opponent's
    * starts at x 68 at half of powerBar.
    */
   public void paintRaid(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if(this.bgImage != null) {
         graphics.drawImage(this.bgImage, 0, 1, 0x10 | 4);
      }

      // A beaten opponent is drawn with frame 8 and stops acting.
      int enemyFrame;
      if(this.powerBar > 0) {
         if(this.enemyAction == 1) {
            enemyFrame = 6;
         } else if(this.enemyAction == 2) {
            enemyFrame = 7;
         } else {
            enemyFrame = 4 + this.altFrame;
         }
      } else {
         enemyFrame = 8;
         this.enemyAction = 3;
      }

      graphics.setClip(this.enemyX + frameOffsets[enemyFrame][0], this.enemyY + frameOffsets[enemyFrame][1], frameRects[enemyFrame][2], frameRects[enemyFrame][3]);
      if(this.fieldImage != null) {
         graphics.drawImage(this.fieldImage, this.enemyX + frameOffsets[enemyFrame][0] - frameRects[enemyFrame][0], this.enemyY + frameOffsets[enemyFrame][1] - frameRects[enemyFrame][1], 0x10 | 4);
      }

      int playerFrame;
      if(this.pointerState == 1) {
         playerFrame = 2;
      } else if(this.pointerState == 2) {
         playerFrame = 3;
      } else {
         playerFrame = this.frameSel;
      }

      graphics.setClip(this.slideX + frameOffsets[playerFrame][0], this.slideY + frameOffsets[playerFrame][1], frameRects[playerFrame][2], frameRects[playerFrame][3]);
      if(this.fieldImage != null) {
         graphics.drawImage(this.fieldImage, this.slideX + frameOffsets[playerFrame][0] - frameRects[playerFrame][0], this.slideY + frameOffsets[playerFrame][1] - frameRects[playerFrame][1], 0x10 | 4);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.textY = 5;
      graphics.setColor(2728703);
      graphics.fillRect(59 - this.barWidth / 2, this.textY, this.barWidth / 2, 2);
      graphics.setColor(3267583);
      graphics.fillRect(59 - this.barWidth / 2, this.textY + 2, this.barWidth / 2, 1);
      graphics.setColor(2716085);
      graphics.fillRect(59 - this.barWidth / 2, this.textY + 3, this.barWidth / 2, 2);
      graphics.setColor(16745001);
      graphics.fillRect(68, this.textY, this.powerBar / 2, 2);
      graphics.setColor(16755282);
      graphics.fillRect(68, this.textY + 2, this.powerBar / 2, 1);
      graphics.setColor(15681841);
      graphics.fillRect(68, this.textY + 3, this.powerBar / 2, 2);
   }

   /**
    * Acts on every third tick. FIRE starts a strike and DOWN a guard, each lasting 4 steps, and
    * two steps without input are needed before the next action; RIGHT and LEFT walk 4 pixels while
    * idle. The opponent walks in when more than 30 pixels away, strikes, blocks or waits between
    * 20 and 30, and backs off or blocks when closer.
    */
   public void updateRaid() {
      if(this.frameTicker > 1) {
         this.frameTicker = 0;
         if(this.counterDown > 0 && (this.pointerState == 1 || this.pointerState == 2)) {
            --this.counterDown;
         } else if(this.counterDown == 0) {
            // Holding FIRE does not chain strikes: the key is dropped when a strike ends.
            if(this.pointerState == 1) {
               lastKey = 0;
            }

            if(lastKey == 0) {
               this.pointerState = 0;
               ++this.stepCount;
               if(this.stepCount > 1) {
                  --this.counterDown;
               }
            }
         } else if(lastKey == 8) {
            this.pointerState = 1;
            this.counterDown = 4;
            this.stepCount = 0;
         } else if(lastKey == 6) {
            this.pointerState = 2;
            this.counterDown = 4;
            this.stepCount = 0;
         } else {
            this.pointerState = 0;
         }

         if(lastKey == 5 && this.pointerState == 0 && this.slideX < this.screenWidth - 20) {
            this.slideX += 4;
            this.toggleStep();
         }

         if(lastKey == 2 && this.pointerState == 0 && this.slideX > 0) {
            this.slideX -= 4;
            this.toggleStep();
         }

         if(this.powerBar > 0) {
            int distance = this.enemyX - this.slideX;
            if(distance > 30) {
               if(randomInt(5) <= 2) {
                  this.enemyX -= 2;
                  this.toggleEnemyStep();
               }

               this.enemyAction = 0;
            } else if(distance >= 20 && distance <= 30) {
               if(this.idleCount > 0 && (this.enemyAction == 1 || this.enemyAction == 2)) {
                  --this.idleCount;
               } else {
                  // Rolls 0 to 2 strike; 3 and 4 block a striking player for 4 steps or else wait;
                  // 5 and 6 wait.
                  int roll = randomInt(7);
                  if(roll <= 2) {
                     this.enemyAction = 1;
                  } else if(roll != 3 && roll != 4) {
                     this.enemyAction = 0;
                  } else if(this.pointerState == 1) {
                     this.enemyAction = 2;
                     this.idleCount = 4;
                  } else {
                     this.enemyAction = 0;
                     this.idleCount = 4;
                  }
               }
            } else if(distance < 20) {
               if(randomInt(5) <= 2) {
                  this.enemyX += 2;
                  this.toggleEnemyStep();
                  this.enemyAction = 0;
               } else {
                  this.enemyAction = 2;
               }
            }
         }

         if(this.slideX > this.screenWidth - 22 && this.powerBar <= 0) {
            this.advanceRaid();
         }

         this.checkRaidHits();
      } else {
         ++this.frameTicker;
      }

   }

   /**
    * Each hit in range takes 3 from powerBar and scores 1, so starting from 106, 36 hits empty it.
    * Once powerBar is empty, walking off the right edge ends the raid. Each strike of the guard in
    * range (enemyAction 1) takes 1 from barWidth unless the player guards (pointerState 2). If
    * barWidth reaches 0, the player's gold goes to the target.
    */
   public void checkRaidHits() {
      int distance = this.enemyX - this.slideX;
      if(distance >= 20 && distance <= 30) {
         // The opponent's block stops the player's strike; a strike lasts several steps and scores
         // on each one in range.
         if(this.pointerState == 1 && this.enemyAction != 2) {
            if(this.powerBar > 0) {
               this.powerBar -= 3;
               ++this.score;
            } else {
               this.powerBar = 0;
            }
         }

         if(this.enemyAction == 1 && this.pointerState != 2) {
            --this.barWidth;
         }
      }

      if(this.barWidth <= 0) {
         this.loadMainImages();
         goldChange = this.unitFunds[0];
         this.unitFunds[0] = 0;
         this.unitFunds[targetSlot] += goldChange;
         raidStep = 3;
         lastKey = 0;
      }

   }

   /**
    * Alternates the player's walking frame between 0 and 1.
    */
   public void toggleStep() {
      if(this.frameSel == 0) {
         this.frameSel = 1;
      } else {
         this.frameSel = 0;
      }

   }

   /**
    * Alternates the opponent's walking frame between 0 and 1.
    */
   public void toggleEnemyStep() {
      if(this.altFrame == 0) {
         this.altFrame = 1;
      } else {
         this.altFrame = 0;
      }

   }

   /**
    * Hands every territory of attackerId to the player, its home included.
    */
   public void captureTerritories() {
      for(int territory = 0; territory < 18; ++territory) {
         if(territoryOwner[territory] == attackerId) {
            territoryOwner[territory] = 0;
         }
      }

   }

   /**
    * Draws the raid screens other than the fight: the map for target choice, and text for the
    * intro, the outcomes and the demand.
    */
   public void paintRaidStep(Graphics graphics) {
      if(raidStep == 2) {
         this.paintRaid(graphics);
         return;
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.font);
      this.drawScrollBackground(graphics, 0);
      this.resetClip(graphics);
      this.textY = 18;
      if(raidStep == 0) {
         this.paintMap(graphics);
      } else if(raidStep == 1) {
         this.drawLines(graphics, StringTable.raidIntroTexts[0], this.textY, 8008982, this.lineHeight);
         graphics.drawString(StringTable.leaderNames[this.unitType[targetSlot]] + ",", this.centerX, this.textY + this.lineHeight * 2, 0x10 | 1);
         this.drawLines(graphics, StringTable.raidIntroTexts[1], this.textY + this.lineHeight * 3, 8008982, this.lineHeight);
         graphics.drawString(StringTable.territoryNames[this.unitHome[targetSlot]] + ".", this.centerX, this.textY + this.lineHeight * 4, 0x10 | 1);
         this.drawLines(graphics, StringTable.raidIntroTexts[2], this.textY + this.lineHeight * 5, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
      } else if(raidStep == 3) {
         this.drawLines(graphics, StringTable.raidLostTexts[0], this.textY, 8008982, this.lineHeight);
         graphics.drawString("" + goldChange + " \u91d1\u5e01", this.centerX, this.textY + this.lineHeight * 4, 0x10 | 1);
         this.drawLines(graphics, StringTable.raidLostTexts[1], this.textY + this.lineHeight * 5, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
      } else if(raidStep == 4) {
         this.drawLines(graphics, StringTable.raidWonTexts[0], this.textY, 8008982, this.lineHeight);
         graphics.drawString("" + goldChange + " \u91d1\u5e01.", this.centerX, this.textY + this.lineHeight * 4, 0x10 | 1);
         this.drawLines(graphics, StringTable.raidWonTexts[1], this.textY + this.lineHeight * 5, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
      } else if(raidStep == 6) {
         this.drawLines(graphics, StringTable.kidnapTexts[0], this.textY, 8008982, this.lineHeight);
         graphics.drawString(statusLine1, this.centerX, this.textY + this.lineHeight, 0x10 | 1);
         graphics.drawString(statusLine2, this.centerX, this.textY + this.lineHeight * 2, 0x10 | 1);
         this.drawLines(graphics, StringTable.kidnapTexts[1], this.textY + this.lineHeight * 3, 8008982, this.lineHeight);
         this.drawContinuePrompt(graphics);
      } else if(raidStep == 7) {
         graphics.setColor(8008982);
         graphics.drawString(StringTable.leaderNames[this.unitType[targetSlot]], this.centerX, this.textY, 0x10 | 1);
         graphics.drawString(StringTable.ransomLabels[0], this.centerX, this.textY + this.lineHeight, 0x10 | 1);
         graphics.drawString(statusLine1, this.centerX, this.textY + this.lineHeight * 2, 0x10 | 1);
         graphics.drawString(statusLine2, this.centerX, this.textY + this.lineHeight * 3, 0x10 | 1);
         graphics.drawString(StringTable.ransomLabels[1], this.centerX, this.textY + this.lineHeight * 4, 0x10 | 1);
         this.drawOptions(graphics, StringTable.yesNoOptions, this.textY + this.lineHeight * 6);
      }

   }

   /**
    * Option 0 accepts and goes to the raid intro (raidStep 1); the other option returns to the
    * campaign menu.
    */
   public void handleRaidPrompt() {
      this.handleMenuAction();
      if(lastKey == 8 && raidStep == 7) {
         if(menuCursor == 0) {
            raidStep = 1;
         } else {
            subState = 1;
            this.updateMenuBounds();
         }
      }

      lastKey = 0;
   }

   /**
    * Allocates the map arrays for 18 territories and the faction arrays for 6 slots;
    * setupFormation and loadGame write into them.
    */
   public void allocateCampaignArrays() {
      this.unitDone = new boolean[6];
      this.unitActed = new boolean[6];
      territoryOwner = new int[18];
      territoryReserve = new int[18][4];
      hasCastle = new boolean[18];
      this.allocateFactionArrays();
   }

   /**
    * Makes every territory neutral (−1) except the six homes, and only the homes start flagged in
    * hasCastle. Every neutral reserve goes back to its initialStock of kind 0 alone, and the
    * homes keep the 15 set by initFaction.
    */
   public void resetMap() {
      for(int territory = 0; territory < 18; ++territory) {
         territoryOwner[territory] = -1;
      }

      for(int faction = 0; faction < 6; ++faction) {
         territoryOwner[this.unitHome[faction]] = faction;
         this.unitActed[faction] = false;
      }

      for(int territory = 0; territory < 18; ++territory) {
         hasCastle[territory] = territoryOwner[territory] >= 0;
         if(territoryOwner[territory] < 0) {
            this.restoreGarrison(territory);
         }
      }

      // Date, spare troops and flags start afresh for a new campaign.
      cooldown = 0;
      year = 1149;
      turnIndex = 3;
      spareTroops = 3;
      helpAsked = false;
      reinforcePending = false;
   }

   /**
    * Gives a neutral territory its starting kind-0 garrison (initialStock) and clears the other
    * kinds.
    */
   public void restoreGarrison(int territory) {
      territoryReserve[territory][0] = initialStock[territory];

      for(int kind = 1; kind < 4; ++kind) {
         territoryReserve[territory][kind] = 0;
      }
   }

   /**
    * With checkOnly, only reports whether a record exists. Otherwise it parses the single record
    * written by saveGame. Fields must be read in exactly the order they were written.
    */
   public boolean loadGame(boolean checkOnly) {
      RecordStore store = null;
      byte[] data = null;

      try {
         // Opening with create set makes the store if it is missing.
         store = RecordStore.openRecordStore("dotc.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if(enumeration.numRecords() > 0) {
            data = store.getRecord(enumeration.nextRecordId());
         }

         // The store stays open when a record is to be parsed and is closed after the record is
         // copied into a string.
         if(checkOnly || data == null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(checkOnly) {
         if(data == null) {
            return false;
         }

         return true;
      }

      try {
         if(data == null) {
            return false;
         }

         int pos = 0;
         String text = new String(data, 0, data.length);
         store.closeRecordStore();
         String token = "";
         int count = 0;
         // 6 slots × 10 values + 18 territories × 6 values + 8 trailing values = 176.
         int[] values = new int[176];

         // the record is a comma-terminated list of integers
         for(int ch = 0; ch < text.length(); ++ch) {
            if(text.substring(ch, ch + 1).equals(",")) {
               values[count] = Integer.parseInt(token);
               ++count;
               token = "";
            } else {
               token = token + text.substring(ch, ch + 1);
            }
         }

         // The order below must match saveGame field for field.
         for(int faction = 0; faction < 6; ++faction) {
            this.unitType[faction] = values[pos++];
            this.unitHome[faction] = values[pos++];
            this.unitRank[faction] = values[pos++];
            this.unitFunds[faction] = values[pos++];
            this.unitLocation[faction] = values[pos++];
            this.unitMoves[faction] = values[pos++];

            for(int kind = 0; kind < 4; ++kind) {
               this.unitStock[faction][kind] = values[pos++];
            }
         }

         for(int territory = 0; territory < 18; ++territory) {
            territoryOwner[territory] = values[pos++];

            for(int kind = 0; kind < 4; ++kind) {
               territoryReserve[territory][kind] = values[pos++];
            }

            hasCastle[territory] = values[pos++] == 1;
         }

         selectedTerritory = values[pos++];
         reinforcePending = values[pos++] == 1;
         cooldown = values[pos++];
         year = values[pos++];
         turnIndex = values[pos++];
         spareTroops = values[pos++];
         helpAsked = values[pos++] == 1;
         this.score = values[pos++];
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      // Leader names depend on difficulty, so they are rebuilt after loading.
      this.applyTeamChoice();
      return true;
   }

   /**
    * Writes the whole campaign as one comma-terminated text record, replacing the existing record
    * or adding the first.
    */
   public void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("dotc.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         boolean isNew = false;
         int recordId;
         if(enumeration.numRecords() == 0) {
            recordId = store.getNextRecordID();
            isNew = true;
         } else {
            recordId = enumeration.nextRecordId();
         }

         String text = "";

         for(int faction = 0; faction < 6; ++faction) {
            // Each slot writes type, home, rank, gold, location, moves and four stock counts: ten
            // values.
            text = text + this.unitType[faction] + "," + this.unitHome[faction] + "," + this.unitRank[faction] + "," + this.unitFunds[faction] + "," + this.unitLocation[faction] + "," + this.unitMoves[faction] + ",";

            for(int kind = 0; kind < 4; ++kind) {
               text = text + this.unitStock[faction][kind] + ",";
            }
         }

         for(int territory = 0; territory < 18; ++territory) {
            // Each territory writes its owner, four reserve counts and the hasCastle flag as 1
            // or 0: six values in all.
            String row = text + territoryOwner[territory] + ",";

            for(int kind = 0; kind < 4; ++kind) {
               row = row + territoryReserve[territory][kind] + ",";
            }

            text = row + (hasCastle[territory] ? 1 : 0) + ",";
         }

         // Eight trailing values: cursor territory, reinforcePending, cooldown, year, month, spare
         // troops, helpAsked and score.
         String record = text + selectedTerritory + "," + (reinforcePending ? 1 : 0) + "," + cooldown + "," + year + "," + turnIndex + "," + spareTroops + "," + (helpAsked ? 1 : 0) + "," + this.score + ",";
         byte[] bytes = record.getBytes();
         if(isNew) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(recordId, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.hasSave = true;
   }

   /**
    * Reads the settings record: five entries, each six ASCII digits plus three name bytes, then
    * one byte each for difficulty, soundOn and vibrationOn.
    */
   public boolean loadSettings(boolean checkOnly) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore("dotcset.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if(enumeration.numRecords() > 0) {
            data = store.getRecord(enumeration.nextRecordId());
         }

         if(checkOnly || data == null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(checkOnly) {
         if(data == null) {
            return false;
         }

         return true;
      }

      try {
         if(data == null) {
            return false;
         }

         int pos = 0;

         // each entry: six score digits followed by a three-byte name
         for(int rank = 0; rank < highScores.length; ++rank) {
            String digits = new String(data, pos, 6);
            // Padded digits parse as the plain number, so 000050 reads as 50.
            highScores[rank] = Integer.parseInt(digits);
            int namePos = pos + 6;
            highScoreNames[rank] = new String(data, namePos, 3);
            pos = namePos + 3;
         }

         // Nine bytes per entry put the three settings at offsets 45 to 47.
         this.difficulty = data[pos++];
         soundOn = data[pos++];
         vibrationOn = data[pos++];
         store.closeRecordStore();
         System.gc();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the high-score table and the three settings as one fixed-layout byte record, which
    * loadSettings reads back.
    */
   public void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("dotcset.sav", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         boolean isNew = false;
         int recordId;
         if(enumeration.numRecords() == 0) {
            recordId = store.getNextRecordID();
            isNew = true;
         } else {
            recordId = enumeration.nextRecordId();
         }

         // 5 × (6 + 3) + 3 = 48 bytes, as long as every score fits in six digits; a name keeps at
         // most its first three bytes.
         byte[] buffer = new byte[48];
         int pos = 0;

         for(int rank = 0; rank < highScores.length; ++rank) {
            // Scores are padded with zeros to six digits.
            String digits = new Integer(highScores[rank]).toString();
            String padding = "";

            for(int pad = 0; pad < 6 - digits.length(); ++pad) {
               padding = padding + "0";
            }

            byte[] scoreBytes = (padding + digits).getBytes();

            for(int b = 0; b < scoreBytes.length; ++b) {
               buffer[pos++] = scoreBytes[b];
            }

            byte[] nameBytes = highScoreNames[rank].getBytes();

            int written;
            for(written = 0; written < nameBytes.length && written < 3; ++written) {
               buffer[pos++] = nameBytes[written];
            }

            // pad short names with spaces
            for(int fill = written; fill < 3; ++fill) {
               buffer[pos++] = 32;
            }
         }

         buffer[pos++] = (byte)this.difficulty;
         buffer[pos++] = (byte)soundOn;
         buffer[pos++] = (byte)vibrationOn;
         if(isNew) {
            store.addRecord(buffer, 0, pos);
         } else {
            store.setRecord(recordId, buffer, 0, pos);
         }

         store.closeRecordStore();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
