import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turn-based battle logic.
 *
 * <p>Screens:
 * <ul>
 *   <li>-1 — waiting for a turn
 *   <li>0 — ally target select
 *   <li>1 - action menu
 *   <li>2 — enemy select
 *   <li>3 — skill list
 *   <li>5 — bag
 *   <li>7 — action in progress
 *   <li>11 — victory
 *   <li>12 — defeat
 * </ul>
 */
public final class BattleScreen
{
    /**
     * Only setState assigns this field, and setState also rewrites statusText, currentSkill and
     * other per-screen values, so a screen change should go through setState rather than a direct
     * assignment. tick and paint both switch on it every frame.
     */
    private int state;
    /**
     * Static and shared across the action flow: the menu sets 0 for a plain attack or -100 while
     * the skill list or another screen is open, beginSkillTargeting copies skill column 6 (-2, -1,
     * 1 or 2), and enemy turns set 10, 11 or 12. updateAction and computeDamage both dispatch on
     * it, so it must keep its value until the action in state 7 ends.
     */
    public static int actionKind;
    /**
     * Ally slot being acted on: the acting ally during its turn, the chosen ally target in state
     * 0, or the ally an enemy attacks. The value 100 stands for every ally; comparisons such as
     * activeIndex > allyCount or activeIndex < allyCount tell the two cases apart.
     */
    private int activeIndex = -1;
    /**
     * The ally whose turn it is; cancel restores activeIndex from it. drawStreak uses it as a color
     * row.
     */
    private int playerIndex = -1;
    /**
     * Enemy slot under the cursor or being hit; 100 means every enemy, which drawTargetMarkers and
     * setState detect by comparing against enemyCount.
     */
    private int enemyIndex = -1;
    /**
     * Holds the enemy slot saved when a choice starts, so cancel can put enemyIndex back; during
     * an enemy turn it is the acting enemy, which resolveEnemySkill and endTurn read after
     * enemyIndex may have moved.
     */
    private int lastEnemyIndex = -1;
    /**
     * Cycles from 0 to 15 in tick; paint uses animTick >> 3, which is 0 for eight frames and 1 for
     * the next eight, to bob cursors and gauge markers.
     */
    private int animTick = 0;
    /**
     * Text for the lower panel in state 2; setState rewrites it on every screen change.
     */
    private String statusText = "";
    /**
     * Indexed by role id; the number of rows the skill list can scroll through, set from
     * heroSkills length minus one.
     */
    private byte[] skillRowCounts = new byte[3];
    /**
     * Index of the first of the three skill rows shown; handleSkillInput keeps skillCursor inside
     * the window from skillScroll to skillScroll + 2.
     */
    private byte skillScroll;
    /**
     * Selected row of the role's heroSkills list; refreshSkillCost reads heroSkills at this index
     * to set currentSkill and its cost.
     */
    private byte skillCursor;
    /**
     * An ally slot while an item use is pending, -1 otherwise. tick in state 1 consumes it by
     * ending the turn and resetting that ally, and setState(5) clears it.
     */
    public static int itemTargetIndex = -1;
    /**
     * Row into BattleManager.skillAttributes and skillLevels for the action in progress, or -1.
     * The value 14 is treated throughout this class as the skill that targets fallen allies.
     */
    public int currentSkill = -1;
    /**
     * Indexed by role id; drawHealthBars subtracts column 1 from the formation y to place that
     * ally's bar above the sprite.
     */
    private byte[][] barOffsets = { { 45, 70 }, { 45, 70 }, { 45, 75 } };
    /**
     * Counts hit frames of the current action; it is zero on the first hit, the only one that
     * rolls buffs, and setState(7) resets it.
     */
    private int hitFrameCount = 0;
    /**
     * Set by setState(11) and cleared by enter, so the caller can tell a won battle from a lost
     * one.
     */
    public boolean battleWon = false;
    /**
     * Skill learned at the level-up just shown, or -1; handleVictoryInput shows it on the next
     * confirm before anything else.
     */
    private byte pendingSkill = -1;
    /**
     * Level-ups still to show for the current reward ally; setState(11) sets -1 and
     * handleVictoryInput fills it from levelsGained when that ally's amount is shown.
     */
    private byte remainingLevelUps = -1;
    /**
     * Set while the menu opened from the defeat screen is up, so handleFlee opens it only once;
     * setState(12) and restartBattle clear it.
     */
    public static boolean fleeing = false;

    /**
     * Six streaks for the rage special backdrop, held as x, y, length and per-paint speed;
     * randomizeBackdrop fills them and drawFlashBackdrop moves them.
     */
    private int[] streakX = new int[6];
    private int[] streakY = new int[6];
    private int[] streakLengths = new int[6];
    private int[] streakSpeeds = new int[6];
    /**
     * True while the rage special is chosen or running: setState(2) forces actionKind to 2,
     * computeDamage uses ten times the attack stat, finishAction awards no mastery, and
     * resolveSkill or resetMenu clears it.
     */
    private static boolean specialMode = false;
    /**
     * While true, paint draws the moving streaks under a shaking camera in place of the background
     * image.
     */
    private static boolean flashing = false;
    /**
     * Cost taken from the acting ally's currentStats column 1 by finishAction(true);
     * refreshSkillCost computes it and prepareSpecialSkill sets it to zero.
     */
    private int skillCost = 0;
    /**
     * Which of the five menu boxes is highlighted, used as an index into menuBoxPositions,
     * menuIcons and menuActions.
     */
    private int menuCursor = 0;
    /**
     * Cursor value that resetMenu(false) brings back.
     */
    private int savedCursor = 0;
    /**
     * Maps a menu box to the action that handleMenuInput runs; here box i runs action i.
     */
    private static final byte[] menuActions = { 0, 1, 2, 3, 4 };
    private static int menuWidth = 38;
    private static int menuHeight = 19;

    /**
     * Top-left corners of the five boxes in a cross around screen point (160, 120). With width 38
     * and height 19: box 0 at (141, 111) in the middle, box 1 above at (141, 92), box 2 to the
     * right at (179, 111), box 3 to the left at (103, 111) and box 4 below at (141, 130).
     */
    private static int[][] menuBoxPositions = {
            { 160 - menuHeight, 120 - (menuHeight >> 1) },
            { 160 - menuHeight, 120 - menuHeight - (menuHeight >> 1) },
            { 160 - menuHeight + menuWidth, 120 - (menuHeight >> 1) },
            { 160 - menuHeight - menuWidth, 120 - (menuHeight >> 1) },
            { 160 - menuHeight, 120 + menuHeight - (menuHeight >> 1) } };

    /**
     * Icon indexes into ResourceLoader.stringTable, one per box in menuBoxPositions; drawMenu draws icon
     * 74 with palette 5.
     */
    private static int[] menuIcons = { 17, 72, 74, 73, 75 };
    /**
     * Level for normal enemies in even slots (0 and 2); loadBattle may copy it into oddSlotLevel,
     * or the reverse, before createEnemy reads them.
     */
    public static byte evenSlotLevel;
    /**
     * Level for the normal enemy in slot 1.
     */
    public static byte oddSlotLevel;
    /**
     * World coordinates of the screen center at battle start, the camera position plus (160, 120);
     * formation offsets are added for allies and subtracted for enemies.
     */
    private int centerX, centerY;
    /**
     * Indexes into BattleManager.areaEnemyTypes for even and odd enemy slots, chosen from the
     * stage level in loadBattle.
     */
    private byte firstRow;
    private byte secondRow;
    private byte enemyCount, allyCount;
    private Image backgroundImage;
    private Image portraitImage;
    private Image iconSheet;
    /**
     * Entries 0 to 2 are the turn-gauge markers for each role id; entry 3 is shared by every
     * enemy.
     */
    private Image[] gaugeMarkerImages = new Image[4];
    private byte[] enemyTypes = new byte[3];
    private short[] enemyLevels = new short[3];
    /**
     * Copied from enemy stat column 6 in initCombatants.
     */
    private int[] enemySpeeds = new int[3];
    /**
     * Turn gauges grow by the speed on every waiting tick; 1000 gives a turn, and endTurn takes
     * 1000 back off.
     */
    private int[] enemyTurnGauges = new int[3];
    private int[] allySpeeds = new int[3];
    private int[] allyTurnGauges = new int[3];
    /**
     * Per enemy, stat column 9: how many pixels above the sprite origin the health bar and buff
     * icons are drawn.
     */
    private byte[] enemyHeights = new byte[3];
    /**
     * Allies occupy slots 0 to allyCount - 1 and enemy slot i lives at allyCount + i, so every
     * enemy lookup adds allyCount.
     */
    private Actor[] combatants;
    /**
     * Indexes into combatants in paint order, kept sorted by y through sortDrawOrder.
     */
    private byte[] drawOrder;
    /**
     * Next entry of numberSlots, effectPool and numberCrit to fill; applyHit and queueTickNumber
     * both advance it.
     */
    private byte nextNumberSlot = 0;
    /**
     * Per number slot, whether drawDamageNumber adds the crit marker; the damage methods set it
     * for the slot about to be filled.
     */
    private boolean[] numberCrit = new boolean[10];
    /**
     * Ten spark actors paired with the ten number slots; applyHit moves and shows one per hit.
     */
    private Actor[] effectPool = new Actor[10];
    /**
     * Per slot: [0] frames left to show, [1] value (-1 draws nothing, 0 draws only the evaded-hit
     * image, a negative value draws a marker and its absolute value), [2] and [3] screen x and y.
     */
    private int[][] numberSlots = new int[10][4];
    /**
     * Nine buff kinds per ally, kind k stored at [2k] as ticks left and [2k+1] as strength; kind
     * 8, for example, uses [16] and [17]. advanceAllyTurn lowers every counter by one on each
     * waiting tick.
     */
    private int[][] playerBuffs = new int[3][18];
    /**
     * Same layout for enemies, counted down in advanceEnemyTurn.
     */
    private int[][] enemyBuffs = new int[3][18];
    /**
     * Skill animation actor for the action in progress; null when the skill has no separate
     * effect, and then the acting combatant's own animation drives the hit tests.
     */
    private Actor activeEffect;
    private String[] enemyNames = new String[3];
    /**
     * Per enemy stat row. Columns read here: 0 HP, 2 attack, 3 defense, 4 evade percent, 5 crit
     * percent, 6 speed, 7 and 15 debuff kinds, 8 actor id, 9 bar height, 10 damage divisor, 11
     * level, 12 skill percent, 13 skill action kind, 14 skill attack, 16 skill divisor, 17 low-HP
     * skill percent, 18 effect actor, 19 effect animation. Normal rows stop at column 10.
     */
    private int[][] enemyStats = new int[3][];
    /**
     * HP at creation, the denominator of each enemy health bar.
     */
    private int[] enemyMaxHp = new int[3];
    /**
     * Added to enemy animation numbers, giving base + 1 for a basic attack and base + 4 for a
     * skill; both create methods set it to 0.
     */
    private int[] enemyFrameBase = new int[3];
    /**
     * Slots 0 to allyCount - 1 hold each ally's amount for showExpGain, slot allyCount the shared
     * amount for showGoldReward, and any later slots one item id each; the array grows by one for
     * every drop.
     */
    private int[] rewardAmounts;
    private byte[] levelsGained;
    /**
     * Length of rewardAmounts, counting ally, shared and drop slots.
     */
    private byte rewardTotal;
    /**
     * Walks through rewardAmounts on each confirm, starting at -1 while the victory banner shows.
     */
    private byte rewardIndex;
    /**
     * Per-ally amounts as first computed, so resetCombatant can restore them after advanceAllyTurn
     * zeroed them for an ally killed by a damage tick.
     */
    private int[] savedRewards = new int[3];
    /**
     * Level shown in level-up messages; starts at the ally's level and rises by one for each level
     * shown.
     */
    private byte[] shownLevels;
    /**
     * Percent threshold for an item drop from each normal enemy; resetDropChance sets it.
     */
    private byte dropChance = 0;
    /**
     * Debuff kind placed in column 7 of normal enemies; it matches none of the kinds applyBuff
     * checks, so their hits carry no debuff.
     */
    private static byte noDebuff = -1;

    /** Default enemy stats (used when special enemies are not active). */
    private static final byte[] enemyBaseStats = { 0, 0, 30, 24, 4, 15, 24, noDebuff, 0, 60, 1 };
    /**
     * Eleven columns, the stat row length for normal enemies.
     */
    private static final byte baseStatCount = (byte) enemyBaseStats.length;

    /** Enemy names indexed by type. */
    private static final String[] enemyTypeNames = { "树精", "火精", "蜥蜴人", "僵尸兵", "怨女", "灯精", "僵尸", "地煞鬼", "梦蛊", "天尸鬼",
            "野狗", "野狼", "雪精", "树妖", "火妖", "蜥蜴兽", "僵尸长", "怨妇", "灯妖", "丧尸",
            "地煞魔", "梦魂", "天尸魔", "疯狗", "豺狼", "雪妖", "树魔", "火魔", "蜥蜴魔", "僵尸将",
            "怨婆", "灯魔", "煞尸", "地煞王", "梦魇", "天尸王", "犬王", "狼王", "雪魔" };

    /** Item drop table: rows are enemy levels, a random column is picked. */
    private static final int[][] dropTable = {
            { 0, 16, 116, 200, 208, 408, 500, 800, 800, 800, 800, 700, 703, 800, 800, 800, 700, 703, 800, 800, 800,
                    700, 703, 800, 805, 805, 700, 703, 805, 805, 805, 700, 703, 805, 805, 805, 700, 703, 805, 805 },
            { 0, 8, 16, 108, 116, 200, 208, 216, 308, 400, 408, 500, 800, 800, 800, 800, 700, 703, 800, 800, 800, 700,
                    703, 800, 800, 800, 700, 703, 805, 805, 805, 700, 703, 805, 805, 805, 700, 703, 805, 805 },
            { 8, 16, 100, 108, 116, 200, 216, 300, 308, 400, 408, 416, 500, 800, 800, 800, 800, 700, 703, 800, 800, 800,
                    800, 700, 703, 800, 800, 805, 805, 700, 703, 805, 805, 805, 805, 700, 703, 805, 805, 805 },
            { 8, 100, 108, 216, 300, 308, 316, 400, 416, 800, 800, 800, 800, 700, 703, 800, 800, 800, 800, 700, 703,
                    800, 800, 800, 800, 700, 703, 805, 805, 805, 805, 700, 703, 805, 805, 805, 805, 700, 703, 805 },
            { 100, 300, 316, 416, 600, 800, 805, 800, 805, 700, 703, 800, 805, 800, 805, 700, 703, 800, 805, 800, 805,
                    700, 703, 800, 805, 800, 805, 700, 703, 800, 805, 800, 805, 700, 703, 800, 805, 800, 805, 700 },
            { 1, 209, 316, 600, 800, 805, 700, 703, 801, 806, 800, 805, 801, 806, 800, 805, 700, 703, 801, 806, 800,
                    805, 801, 806, 800, 805, 700, 703, 801, 806, 800, 805, 801, 806, 800, 805, 700, 703, 801, 806 },
            { 1, 17, 117, 201, 209, 409, 600, 800, 805, 700, 703, 801, 806, 800, 805, 801, 806, 800, 805, 700, 703, 801,
                    806, 800, 805, 801, 806, 800, 805, 700, 703, 801, 806, 800, 805, 801, 806, 800, 805, 700 },
            { 1, 9, 17, 109, 117, 201, 209, 217, 309, 401, 409, 800, 805, 700, 703, 801, 806, 800, 805, 801, 806, 800,
                    805, 700, 703, 801, 806, 800, 805, 801, 806, 800, 805, 700, 703, 801, 806, 800, 805, 801 },
            { 9, 17, 101, 109, 117, 201, 217, 301, 309, 401, 409, 417, 501, 800, 805, 700, 703, 801, 806, 800, 805, 801,
                    806, 800, 805, 700, 703, 801, 806, 800, 805, 801, 806, 800, 805, 700, 703, 801, 806, 800 },
            { 9, 101, 109, 217, 301, 309, 317, 401, 417, 501, 806, 801, 700, 703, 806, 801, 806, 801, 700, 703, 806,
                    801, 806, 801, 700, 703, 806, 801, 806, 801, 700, 703, 806, 801, 806, 801, 700, 703, 806, 801 },
            { 101, 301, 317, 417, 501, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807, 806, 801,
                    806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700 },
            { 2, 210, 317, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801,
                    700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802 },
            { 2, 18, 118, 202, 210, 410, 601, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807,
                    806, 801, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807, 806, 801, 806 },
            { 2, 10, 18, 110, 118, 202, 210, 218, 310, 402, 410, 601, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801,
                    700, 703, 802, 807, 806, 801, 806, 801, 700, 703, 802, 807, 806, 801, 806, 801, 700, 703 },
            { 10, 18, 102, 110, 118, 202, 218, 302, 310, 402, 410, 418, 601, 802, 807, 802, 807, 802, 807, 802, 807,
                    802, 807, 802, 807, 802, 807, 802, 807, 802, 807, 802, 807, 802, 807, 802, 807, 802, 807, 802 },
            { 10, 102, 110, 218, 302, 310, 318, 402, 418, 802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701, 704,
                    802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701, 704, 802, 807, 803, 808, 802, 807, 803 },
            { 102, 302, 318, 418, 502, 802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701, 704, 802, 807, 803, 808,
                    802, 807, 803, 808, 700, 703, 701, 704, 802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701 },
            { 3, 211, 318, 502, 802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701, 704, 802, 807, 803, 808, 802,
                    807, 803, 808, 700, 703, 701, 704, 802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701, 704 },
            { 3, 19, 119, 203, 211, 411, 502, 802, 807, 803, 808, 802, 807, 803, 808, 700, 703, 701, 704, 802, 807, 803,
                    808, 802, 807, 803, 808, 700, 703, 701, 704, 802, 807, 803, 808, 802, 807, 803, 808, 700 },
            { 3, 11, 19, 111, 119, 203, 211, 219, 311, 403, 411, 803, 808, 701, 704, 803, 808, 803, 808, 701, 704, 803,
                    808, 803, 808, 701, 704, 803, 808, 803, 808, 701, 704, 803, 808, 803, 808, 701, 704, 803 },
            { 11, 19, 103, 111, 119, 203, 219, 303, 311, 403, 411, 419, 602, 803, 808, 804, 809, 701, 704, 803, 808, 804,
                    809, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809, 803, 808, 804, 809, 701, 704, 803 },
            { 11, 103, 111, 219, 303, 311, 319, 403, 419, 602, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809, 803,
                    808, 804, 809, 701, 704, 803, 808, 804, 809, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809 },
            { 103, 303, 319, 419, 602, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809, 803, 808, 804, 809, 701, 704,
                    803, 808, 804, 809, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809, 803, 808, 804, 809, 701 },
            { 4, 212, 319, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809, 803, 808, 804, 809, 701, 704, 803, 808,
                    804, 809, 803, 808, 804, 809, 701, 704, 803, 808, 804, 809, 803, 808, 804, 809, 701, 704, 803 },
            { 4, 20, 120, 204, 212, 412, 503, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809,
                    804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804 },
            { 4, 12, 20, 112, 120, 204, 212, 220, 312, 404, 412, 503, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809,
                    701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809 },
            { 12, 20, 104, 112, 120, 204, 220, 304, 312, 404, 412, 420, 503, 804, 809, 804, 809, 701, 704, 804, 809,
                    804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804 },
            { 12, 104, 112, 220, 304, 312, 320, 404, 420, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704,
                    804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804 },
            { 104, 304, 320, 420, 603, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809,
                    701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701, 704, 804, 809, 804, 809, 701 },
            { 5, 213, 320, 603, 804, 809, 804, 809, 701, 704, 706, 804, 809, 804, 809, 701, 704, 706, 804, 809, 804,
                    809, 701, 704, 706, 804, 809, 804, 809, 701, 704, 706, 804, 809, 804, 809, 701, 704, 706, 804 },
            { 5, 21, 121, 205, 213, 413, 603, 804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809, 804, 809, 701, 704,
                    702, 705, 706, 804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809, 804, 809, 701, 704 },
            { 5, 13, 21, 113, 121, 205, 213, 221, 313, 405, 413, 804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809,
                    804, 809, 701, 704, 702, 705, 706, 804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809 },
            { 13, 21, 105, 113, 121, 205, 221, 305, 313, 405, 413, 421, 504, 804, 809, 804, 809, 701, 704, 702, 705, 706,
                    804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809, 804, 809, 701, 704, 702, 705, 706 },
            { 13, 105, 113, 221, 305, 313, 321, 405, 421, 504, 804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809,
                    804, 809, 701, 704, 702, 705, 706, 804, 809, 804, 809, 701, 704, 702, 705, 706, 804, 809, 804 },
            { 105, 305, 321, 421, 504, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809,
                    804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706 },
            { 6, 214, 321, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809,
                    702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809 },
            { 6, 22, 122, 206, 214, 414, 604, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804,
                    809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702 },
            { 6, 14, 22, 114, 122, 206, 214, 222, 314, 406, 414, 604, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804,
                    809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706 },
            { 14, 22, 106, 114, 122, 206, 222, 306, 314, 406, 414, 422, 604, 804, 809, 804, 809, 702, 705, 706, 804, 809,
                    804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705 },
            { 14, 106, 114, 222, 306, 314, 322, 406, 422, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702,
                    705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804 },
            { 106, 306, 322, 422, 505, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809,
                    804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706 },
            { 7, 215, 322, 505, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804,
                    809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804 },
            { 7, 23, 123, 207, 215, 415, 505, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804,
                    809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702 },
            { 7, 15, 23, 115, 123, 207, 215, 223, 315, 407, 415, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809,
                    702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804 },
            { 15, 23, 107, 115, 123, 207, 223, 307, 315, 407, 415, 423, 605, 804, 809, 804, 809, 702, 705, 706, 804, 809,
                    804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705 },
            { 15, 107, 115, 223, 307, 315, 323, 407, 423, 605, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809,
                    702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809 },
            { 107, 307, 323, 423, 605, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809,
                    804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706 },
            { 323, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705,
                    706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809 },
            { 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706,
                    804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702 },
            { 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706,
                    804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702 },
            { 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706,
                    804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702, 705, 706, 804, 809, 804, 809, 702 } };

    /** Reward table for special enemies, indexed by enemy id (0-12). */
    private static final int[][] rewardTable = { { 700, 703, 124 }, { 700, 703, 233 }, { 700, 703, 326 },
            { 701, 704, 434 }, { 701, 704, 27 }, { 701, 704, 136 }, { 702, 705, 228 }, { 702, 705, 337 },
            { 702, 705 }, { 700, 703 }, { 700, 703 }, { 700, 703 }, { 702, 705, 430 } };

    /**
     * Filled by loadSpecialEnemyData: one name and one stat row per special enemy, every row
     * specialEnemyColumns wide.
     */
    private static String[] specialEnemyNames;
    private static short[][] specialEnemyStats;
    private static int specialEnemyColumns;

    private static int specialEnemyCount;
    /**
     * Special enemy id per enemy slot, read only when GameCanvas.bossBattle is set.
     */
    public static byte[] specialEnemyIds = new byte[3];
    /**
     * Enemy count used instead of the stage-based count when GameCanvas.bossBattle is set.
     */
    public static byte fixedEnemyCount = -1;

    // Formation positions per party size {dx, dy offset}
    private final byte[][][] formationOffsets = { { { 55, 15 } }, { { 65, 40 }, { 75, -10 } },
            { { 55, 15 }, { 40, -20 }, { 70, 50 } } };

    /**
     * Role id (0 to 2) of each ally slot, taken from BattleManager.teamOrder; BattleManager stat
     * arrays are indexed by role id and this class's per-ally arrays by slot.
     */
    private int[] partyIds = new int[3];

    /** Enter the battle screen for the given stage entry. */
    public final void enter(int enemyLayout)
    {
        // A visible message freezes tick, so any message left from the previous screen is hidden
        // first.
        ScreenDrawer.messageVisible = false;
        this.battleWon = false;
        BattleManager.updateItemFlags();

        for (int i = 0; i < 3; i++)
        {
            // The skill list shows one row fewer than the role's heroSkills length.
            this.skillRowCounts[i] = (byte) (BattleManager.heroSkills[i].length - 1);
        }

        // loadBattle builds the party, enemies and actors; setState(-1) follows so the first tick
        // starts filling turn gauges.
        this.loadBattle(enemyLayout);
        this.setState(-1);
    }

    /** Main paint routine. */
    public final void paint(Graphics g)
    {
        ScreenDrawer.clearScreen(g, 0);

        // Draw background
        if (!flashing)
        {
            // Anchor 20 is TOP | LEFT in Graphics, so the image covers the screen from (0, 0).
            g.drawImage(this.backgroundImage, 0, 0, 20);
        }
        else
        {
            drawFlashBackdrop(g);
        }

        // Order matters: actors and the lower panel first, then enemy buff icons, then the turn
        // gauge on top of them.
        drawFieldAndPanel(g);
        drawEnemyBuffs(g);
        drawTurnGauge(g, 100, 25);

        // State-specific overlays
        switch (this.state)
        {
        case -1:
            drawHealthBars(g);
            return;
        case 0:
            drawHealthBars(g);
            drawTargetMarkers(g, true, false);
            return;
        case 1:
            drawHealthBars(g);
            drawMenu(g);
            return;
        case 2:
            drawHealthBars(g);
            drawTargetMarkers(g, false, true);
            return;
        // The skill list covers the field, so no health bars are drawn in state 3.
        case 3:
            drawSkillMenu(g, this.activeIndex);
            return;
        // States 5 to 7 add no overlay; state 12 has no case here and its text comes from
        // drawFieldAndPanel.
        case 5:
        case 6:
        case 7:
            return;
        case 11:
            drawVictory(g);
            return;
        }
    }

    /** Main game logic tick. */
    public final void tick()
    {
        // While a message is up nothing advances, not even animTick, so a message pauses the whole
        // battle until it is dismissed.
        if (ScreenDrawer.messageVisible)
        {
            return;
        }

        // Keeps animTick in the range 0 to 15.
        ++this.animTick;
        if (this.animTick > 15)
        {
            this.animTick = 0;
        }

        switch (this.state)
        {
        case -1:
            this.updateWaiting();
            return;
        case 0:
            this.selectPartyMember();
            return;
        case 1:
            // itemTargetIndex is set while the bag screen is open; using an item spends the turn and
            // resets that ally's buffs and rewards.
            if (itemTargetIndex != -1)
            {
                this.resetMenu(false);
                this.endTurn(this.playerIndex, true);
                this.resetCombatant(itemTargetIndex, true);
                itemTargetIndex = -1;
                return;
            }
            this.handleMenuInput();
            return;
        case 2:
            this.selectEnemyMember();
            return;
        case 3:
            this.handleSkillInput(this.activeIndex);
            return;
        // States 5 and 6 only pass through: the next tick returns to the action menu with a fresh
        // cursor.
        case 5:
            this.resetMenu(true);
            this.setState(1);
            return;
        case 6:
            this.resetMenu(true);
            this.setState(1);
            return;
        case 7:
            this.updateAction();
            return;
        case 11:
            this.handleVictoryInput();
            return;
        // Runs on every tick of state 12; handleFlee chooses between the one-time menu and the
        // fade.
        case 12:
            handleFlee();
            return;
        }
    }

    private void drawDamageNumber(Graphics g, int index)
    {
        // A value of -1 draws nothing; computeDamage returns it for skills with no power so no
        // number shows.
        if (this.numberSlots[index][1] == -1)
        {
            return;
        }

        // Zero marks an evaded hit: only the image at (0, 17) of hudImages[0] is drawn, with no
        // digits.
        if (this.numberSlots[index][1] == 0)
        {
            ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[0], 0, 17, 34, 17, 0,
                    this.numberSlots[index][2] - 34,
                    this.numberSlots[index][3] - 30 - 12 + this.numberSlots[index][0]);
            return;
        }
        else if (this.numberSlots[index][1] < 0)
        {
            // Negative values are heals: the marker at (34, 0) is drawn and the digits below show
            // the absolute value.
            ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[0], 34, 0, 34, 17, 0,
                    this.numberSlots[index][2] - 34,
                    this.numberSlots[index][3] - 30 - 12 + this.numberSlots[index][0]);
        }
        else if (this.numberCrit[index])
        {
            ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[0], 0, 0, 34, 17, 0,
                    this.numberSlots[index][2] - 34,
                    this.numberSlots[index][3] - 30 - 12 + this.numberSlots[index][0]);
        }

        // The y offset adds [0], the frames left, which drawFieldAndPanel lowers once per paint,
        // so the number rises one pixel per frame; a 12-frame number starts 30 pixels above [3]
        // and ends 41 above it.
        ScreenDrawer.drawNumber(g, Math.abs(this.numberSlots[index][1]), this.numberSlots[index][2],
                this.numberSlots[index][3] - 30 - 12 + this.numberSlots[index][0], 1, 20);
    }

    private void drawFieldAndPanel(Graphics g)
    {
        // Draw all combatants
        for (int i = 0; i < this.allyCount + this.enemyCount; ++i)
        {
            // Draws in drawOrder, which is sorted by y, so actors lower on screen cover those
            // above.
            this.combatants[this.drawOrder[i]].draw(g);
        }

        // Info panel background
        ScreenDrawer.drawPanel(g, 0, 175, 320, 65, 1);

        // Bottom text based on state
        if (this.state == -1)
        {
            // The waiting state draws a fixed status line here; the other states below choose
            // their own text.
            ScreenDrawer.drawText(g, "\u6218\u6597\u4e2d", 160, 210, 17, 16777215);
        }
        else if (this.state == 2)
        {
            // The rage special shows the three description lines set by prepareSpecialSkill
            // instead of the target's name.
            if (specialMode)
            {
                for (int i = 0; i < BattleManager.descriptionLines.length; ++i)
                {
                    ScreenDrawer.drawText(g, BattleManager.descriptionLines[i], 160, 187 + i * 27, 17, 16777215);
                }
            }
            else
            {
                ScreenDrawer.drawText(g, this.statusText, 160, 187, 17, 16777215);

                // With every enemy targeted there is no single HP value to show.
                if (this.enemyIndex != 100)
                {
                    ScreenDrawer.drawText(g, new StringBuffer().append("生命 ：").append(this.enemyStats[this.enemyIndex][0])
                            .toString(), 160, 210, 17, 16777215);
                }
            }
        }
        else if (this.state == 12)
        {
            ScreenDrawer.drawText(g, "大侠重新来过吧！", 160, 187, 17, 16777215);
        }
        else if (this.state != 11 && this.state != 7 && this.activeIndex != 100)
        {
            // Bottom-left portrait + stat bars for the active character
            ScreenDrawer.clipToScreen(g);
            // Reached outside states 7 and 11 when a single ally is active; anchor 36 is BOTTOM |
            // LEFT, so the portrait sits on the bottom edge.
            g.drawImage(this.portraitImage, 0, 238, 36);
            ShopMenu.loadCharBars(this.activeIndex, 94);
            ScreenDrawer.drawStatRows(g, 108, 180, 94, this.partyIds[this.activeIndex], 0);
        }

        // Skill effect and damage numbers
        if (this.activeEffect != null)
        {
            this.activeEffect.draw(g);
        }

        if (this.state != 11)
        {
            // Each paint draws all ten sparks, counts each pending number down by one frame and
            // hides sparks whose animation has finished.
            for (int i = 0; i < 10; ++i)
            {
                this.effectPool[i].draw(g);

                if (this.numberSlots[i][0] > 0)
                {
                    drawDamageNumber(g, i);
                    --this.numberSlots[i][0];
                }

                if (this.effectPool[i].isDone(1))
                {
                    this.effectPool[i].setVisible(false);
                }
            }
        }

        // Buff icons
        for (int i = 0; i < 3; ++i)
        {
            // Buff icons are skipped while an action animates, when allies may have left their
            // formation spots.
            if (this.state != 7 && BattleManager.computedStats[this.partyIds[i]][0] > 0)
            {
                drawBuffIcons(g, i);
            }
        }
    }

    private void sortDrawOrder(int idx)
    {
        // The exchange sort over at most six entries swaps any later entry with a smaller y into
        // position i, leaving drawOrder ascending by y so actors lower on screen paint last;
        // swapIndex and swapValue end as the last pair compared.
        int swapIndex = 0;
        byte swapValue = 0;

        // Sort by y position
        for (int i = 0; i < this.allyCount + this.enemyCount - 1; ++i)
        {
            for (int j = i + 1; j < this.allyCount + this.enemyCount; ++j)
            {
                if (this.combatants[this.drawOrder[j]].y < this.combatants[this.drawOrder[i]].y)
                {
                    swapIndex = i;
                    swapValue = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[j];
                    this.drawOrder[j] = swapValue;
                }
                else
                {
                    swapIndex = j;
                    swapValue = this.drawOrder[j];
                }
            }
        }

        // Swap idx with the last compared entry
        if (idx != -1)
        {
            // When idx is given, actor idx trades places with that last compared position;
            // finishAction passes the caster this way when it runs to the enemy formation.
            for (int i = 0; i < this.allyCount + this.enemyCount; ++i)
            {
                if (idx == this.drawOrder[i] && idx != swapValue)
                {
                    this.drawOrder[i] = swapValue;
                    this.drawOrder[swapIndex] = (byte) idx;
                }
            }
        }
    }

    private void applyHit(int srcIdx, int dstIdx, boolean isAllySrc, boolean isPoisonTick, boolean showDamage,
            boolean hitOnce)
    {
        int numberX = 0;
        int numberY = 0;
        byte sparkAnim;

        // An ally is hit or healed: srcIdx is the ally slot, which plays animation 2, and its
        // number appears 10 pixels right of and 15 above it.
        if (!isAllySrc)
        {
            this.combatants[srcIdx].setAnimation((byte) 2);
            numberX = this.combatants[srcIdx].x + 10;
            numberY = this.combatants[srcIdx].y - 15;
            sparkAnim = 2;
        }
        else
        {
            // An enemy is hit: the number lands 10 to 30 pixels left of and 15 to 40 above enemy
            // dstIdx, with a random spark animation of 0 or 1.
            numberX = this.combatants[this.allyCount + dstIdx].x + RandomUtil.randomInt(-30, -10);
            numberY = this.combatants[this.allyCount + dstIdx].y + RandomUtil.randomInt(-40, -15);
            sparkAnim = (byte) RandomUtil.randomInt(0, 1);
        }

        if (isPoisonTick)
        {
            // Used when an enemy dies outside a normal hit (a damage tick or endEnemyPhase): the
            // slot gets zero frames so no number shows, only spark animation 3.
            this.numberSlots[this.nextNumberSlot][0] = 0;
            sparkAnim = 3;
        }
        else
        {
            this.numberSlots[this.nextNumberSlot][0] = 12;
            // computeDamage runs before nextNumberSlot moves on, because it writes its crit flag
            // into this same slot.
            this.numberSlots[this.nextNumberSlot][1] = computeDamage(srcIdx, dstIdx, hitOnce);
            // Positions are stored in screen space by removing the camera offset at this moment.
            this.numberSlots[this.nextNumberSlot][2] = numberX - Camera.getX();
            this.numberSlots[this.nextNumberSlot][3] = numberY - Camera.getY();
        }

        if (showDamage)
        {
            this.effectPool[this.nextNumberSlot].moveTo(numberX, numberY, sparkAnim);
            this.effectPool[this.nextNumberSlot].setVisible(true);
        }

        // nextNumberSlot is shared with queueTickNumber and wraps at 10, so the eleventh pending
        // number overwrites the oldest.
        ++this.nextNumberSlot;
        if (this.nextNumberSlot >= 10)
        {
            this.nextNumberSlot = 0;
        }
    }

    private void queueTickNumber(Actor target, boolean onAlly, int value)
    {
        int msgX = 0;
        int msgY = 0;

        // Subtracting the random offset puts an ally's number 10 to 30 pixels to its right, while
        // enemies get it 10 to 30 to the left. It shows for 10 frames, two fewer than a hit
        // number, and moves no spark.
        if (onAlly)
        {
            msgX = target.x - RandomUtil.randomInt(-30, -10);
            msgY = target.y + RandomUtil.randomInt(-40, -15);
        }
        else
        {
            msgX = target.x + RandomUtil.randomInt(-30, -10);
            msgY = target.y + RandomUtil.randomInt(-40, -15);
        }

        this.numberSlots[this.nextNumberSlot][0] = 10;
        this.numberSlots[this.nextNumberSlot][1] = value;
        this.numberSlots[this.nextNumberSlot][2] = msgX - Camera.getX();
        this.numberSlots[this.nextNumberSlot][3] = msgY - Camera.getY();

        ++this.nextNumberSlot;
        if (this.nextNumberSlot >= 10)
        {
            this.nextNumberSlot = 0;
        }
    }

    private void drawBuffIcons(Graphics g, int memberIdx)
    {
        // Icons are placed in screen space from the formation table, not from the actor's
        // position. Each active kind j uses the 18x18 cell at x = 18j of iconSheet, icons step 16
        // pixels apart, and the ticks left are drawn just right of each icon.
        if (BattleManager.computedStats[memberIdx][0] > 0)
        {
            int iconCount = 0;

            for (int j = 0; j < 9; ++j)
            {
                if (this.playerBuffs[memberIdx][j << 1] > 0)
                {
                    ScreenDrawer.drawImageClipped(g, this.iconSheet, 18 * j, 0, 18, 18, 0, 160
                            + this.formationOffsets[this.allyCount - 1][memberIdx][0] + 6 + iconCount * 16, 120
                            + this.formationOffsets[this.allyCount - 1][memberIdx][1] - 57);
                    ScreenDrawer.drawNumber(g, this.playerBuffs[memberIdx][j << 1], 160
                            + this.formationOffsets[this.allyCount - 1][memberIdx][0] + 6 + iconCount * 16 + 18, 120
                            + this.formationOffsets[this.allyCount - 1][memberIdx][1] - 57 + 5, 2, 0);
                    ++iconCount;
                }
            }
        }
    }

    private void drawHealthBars(Graphics g)
    {
        for (int i = 0; i < this.allyCount; ++i)
        {
            // The fill is 30 * HP / max HP pixels of a 30-pixel bar; an ally at 45 of 120 HP gets
            // 11 pixels. computedStats column 0 is the max and must be nonzero for the division.
            ScreenDrawer.drawFramedBox(g, 160 + this.formationOffsets[this.allyCount - 1][i][0],
                    120 + this.formationOffsets[this.allyCount - 1][i][1] - this.barOffsets[this.partyIds[i]][1], 5,
                    TextTable.barColors[0], TextTable.barColors[1],
                    30 * BattleManager.currentStats[this.partyIds[i]][0] / BattleManager.computedStats[this.partyIds[i]][0], 30);
        }

        for (int i = 0; i < this.enemyCount; ++i)
        {
            // Dead enemies get no bar; living ones follow the actor's world position minus the
            // camera, 38 pixels left of it and enemyHeights above.
            if (this.enemyStats[i][0] > 0)
            {
                ScreenDrawer.drawFramedBox(g, this.combatants[this.allyCount + i].x - Camera.getX() - 38,
                        this.combatants[this.allyCount + i].y - Camera.getY() - this.enemyHeights[i] - 5,
                        5, TextTable.barColors[0], TextTable.barColors[1], 30 * this.enemyStats[i][0] / this.enemyMaxHp[i], 30);
            }
        }
    }

    private void drawEnemyBuffs(Graphics g)
    {
        for (int i = 0; i < this.enemyCount; ++i)
        {
            // Same icon layout as drawBuffIcons, but anchored to each living enemy's current
            // position minus the camera.
            if (this.enemyStats[i][0] > 0)
            {
                int iconCount = 0;

                for (int j = 0; j < 9; ++j)
                {
                    if (this.enemyBuffs[i][j << 1] > 0)
                    {
                        ScreenDrawer.drawImageClipped(g, this.iconSheet, 18 * j, 0, 18, 18, 0,
                                this.combatants[this.allyCount + i].x - Camera.getX() - 7 + iconCount * 16,
                                this.combatants[this.allyCount + i].y - Camera.getY() - this.enemyHeights[i] - 5);
                        ScreenDrawer.drawNumber(g, this.enemyBuffs[i][j << 1],
                                this.combatants[this.allyCount + i].x - Camera.getX() - 7 + iconCount * 16 + 7,
                                this.combatants[this.allyCount + i].y - Camera.getY() - this.enemyHeights[i] - 5
                                        + 3, 2, 0);
                        ++iconCount;
                    }
                }
            }
        }
    }

    /** Draw the turn timeline bar at the top. */
    private void drawTurnGauge(Graphics g, int barWidth, int barY)
    {
        ScreenDrawer.clipToScreen(g);
        ScreenDrawer.drawPanel(g, 160 - (barWidth >> 1), barY, barWidth, 9, 1);

        int barX = 160 - (barWidth >> 1);
        ScreenDrawer.drawBevelBox(g, barX, barY, barWidth, 11, 677241);
        ScreenDrawer.fillColorRect(g, barX + 2, barY + 2, barWidth - 4, 7, ScreenDrawer.statBarColors[0][0]);
        ScreenDrawer.fillColorRect(g, barX + 2, barY + 3, barWidth - 4, 2, ScreenDrawer.statBarColors[2][1]);
        ScreenDrawer.fillColorRect(g, barX + 2, barY + 5, barWidth - 4, 1, ScreenDrawer.statBarColors[2][2]);
        ScreenDrawer.fillColorRect(g, barX + 2, barY + 6, barWidth - 4, 1, ScreenDrawer.statBarColors[2][3]);
        ScreenDrawer.fillColorRect(g, barX + 2, barY + 7, barWidth - 4, 1, ScreenDrawer.statBarColors[2][4]);

        int pos = 0;

        // Ally turn markers
        for (int i = 0; i < this.allyCount; ++i)
        {
            if (BattleManager.currentStats[this.partyIds[i]][0] > 0)
            {
                // A marker's x is the gauge divided by 10, capped at barWidth; with width 100 a
                // gauge of 1000 or more sits at the right end. Anchor 33 (HCENTER | BOTTOM) puts
                // ally markers above the bar and 17 (HCENTER | TOP) puts enemy markers below it.
                pos = this.allyTurnGauges[i] / 10;
                ScreenDrawer.drawImageFlags(g, this.gaugeMarkerImages[this.partyIds[i]], 0, 160 - (barWidth >> 1)
                        + (pos > barWidth ? barWidth : pos), barY, 33);
            }
        }

        // Enemy turn markers
        for (int i = 0; i < this.enemyCount; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                pos = this.enemyTurnGauges[i] / 10;
                ScreenDrawer.drawImageFlags(g, this.gaugeMarkerImages[3], 0, 160 - (barWidth >> 1)
                        + (pos > barWidth ? barWidth : pos), barY + 11, 17);
            }
        }

        switch (this.state)
        {
        // While choosing an ally target, the acting ally's marker is redrawn at the right end,
        // bobbing one pixel with animTick, together with the chosen ally's marker at its gauge
        // position; with actionKind -100 only the first is drawn.
        case 0:
            // Show selected ally's position
            ScreenDrawer.drawImageFlags(g, this.gaugeMarkerImages[this.partyIds[this.playerIndex]], 0, 160
                    - (barWidth >> 1) + barWidth, barY - (this.animTick >> 3), 33);

            if (actionKind != -100)
            {
                for (int i = 0; i < this.allyCount; ++i)
                {
                    if (this.activeIndex == i || this.activeIndex == barWidth)
                    {
                        pos = this.allyTurnGauges[i] / 10;
                        ScreenDrawer.drawImageFlags(g, this.gaugeMarkerImages[this.partyIds[i]], 0, 160
                                - (barWidth >> 1) + (pos > barWidth ? barWidth : pos), barY - (this.animTick >> 3), 33);
                    }
                }
            }
            return;

        // While choosing an enemy target, the chosen enemy's marker, or every living enemy's for
        // the value 100, bobs below the bar.
        case 2:
            // Show selected enemy's position
            ScreenDrawer.drawImageFlags(g, this.gaugeMarkerImages[this.partyIds[this.playerIndex]], 0, 160
                    - (barWidth >> 1) + barWidth, barY - (this.animTick >> 3), 33);

            for (int i = 0; i < this.enemyCount; ++i)
            {
                if (this.enemyStats[i][0] > 0 && (this.enemyIndex == i || this.enemyIndex == 100))
                {
                    pos = this.enemyTurnGauges[i] / 10;
                    ScreenDrawer.drawImageFlags(g, this.gaugeMarkerImages[3], 0, 160
                            - (barWidth >> 1) + (pos > barWidth ? barWidth : pos), barY + (this.animTick >> 3), 17);
                }
            }
        }
    }

    /** Draw target selection arrows / highlights. */
    private void drawTargetMarkers(Graphics g, boolean showPartyPortrait, boolean drawEnemyArrows)
    {
        ScreenDrawer.clipToScreen(g);

        if (drawEnemyArrows)
        {
            // A single enemy index is below enemyCount; the all-enemies value 100 takes the else
            // branch and marks every living enemy. Arrows are flipped horizontally, sit 24 pixels
            // above the formation point and shift 4 pixels when animTick >> 3 is 1.
            if (this.enemyIndex < this.enemyCount)
            {
                ScreenDrawer.drawImageFlags(g, ResourceLoader.targetPointer, DirectGraphics.FLIP_HORIZONTAL, 160
                        - this.formationOffsets[this.enemyCount - 1][this.enemyIndex][0] + 5 - ((this.animTick >> 3) << 2),
                        120 + this.formationOffsets[this.enemyCount - 1][this.enemyIndex][1] - 24, 0);
            }
            else
            {
                for (int i = 0; i < this.enemyCount; ++i)
                {
                    if (this.enemyStats[i][0] > 0)
                    {
                        ScreenDrawer.drawImageFlags(g, ResourceLoader.targetPointer, DirectGraphics.FLIP_HORIZONTAL, 160
                                - this.formationOffsets[this.enemyCount - 1][i][0] + 5
                                - ((this.animTick >> 3) << 2), 120 + this.formationOffsets[this.enemyCount - 1][i][1] - 24, 0);
                    }
                }
            }
        }

        if (showPartyPortrait)
        {
            // Same test on the ally side; a single target also shows the portrait and loads that
            // slot's bars.
            if (this.activeIndex < this.allyCount)
            {
                ScreenDrawer.drawImageFlags(g, ResourceLoader.targetPointer, 0, 160
                        + this.formationOffsets[this.allyCount - 1][this.activeIndex][0] - 19
                        + ((this.animTick >> 3) << 2), 120 + this.formationOffsets[this.allyCount - 1][this.activeIndex][1] - 24, 0);
                ScreenDrawer.clipToScreen(g);
                g.drawImage(this.portraitImage, 0, 238, 36);
                ShopMenu.loadCharBars(this.activeIndex, 94);
            }
            else
            {
                for (int i = 0; i < this.allyCount; ++i)
                {
                    if (BattleManager.currentStats[this.partyIds[i]][0] > 0)
                    {
                        ScreenDrawer.drawImageFlags(g, ResourceLoader.targetPointer, 0, 160
                                + this.formationOffsets[this.allyCount - 1][i][0] - 19
                                + ((this.animTick >> 3) << 2), 120 + this.formationOffsets[this.allyCount - 1][i][1] - 24,
                                0);
                    }
                }
            }
        }
    }

    private void updateWaiting()
    {
        // Allies are advanced first; when one is ready the menu opens and the enemies do not move
        // on this tick.
        if (this.advanceAllyTurn())
        {
            this.resetMenu(true);
            this.setState(1);
            return;
        }

        // A poison tick that felled the last ally has left the waiting state: no enemy acts.
        if (this.state == -1 && this.advanceEnemyTurn())
        {
            if (GameCanvas.bossBattle)
            {
                // Special enemies may use a skill
                if (this.enemyStats[this.enemyIndex][0] < this.enemyMaxHp[this.enemyIndex] * 3 / 10)
                {
                    // Below 30 percent of max HP, column 17 overwrites the skill chance in column
                    // 12 for the rest of the fight; with 1000 max HP this happens under 300 HP.
                    this.enemyStats[this.enemyIndex][12] = this.enemyStats[this.enemyIndex][17];
                }

                // Column 12 is the percent chance to use the skill whose action kind is column 13
                // instead of a basic attack.
                if (RandomUtil.randomInt(0, 100) < this.enemyStats[this.enemyIndex][12])
                {
                    actionKind = this.enemyStats[this.enemyIndex][13];

                    if (this.enemyStats[this.enemyIndex][18] > -1)
                    {
                        this.activeEffect = ResourceLoader.loadActor(this.enemyStats[this.enemyIndex][18]);
                    }

                    switch (actionKind)
                    {
                    // Kind 11 sends the enemy to the targeted ally with animation base + 4 and
                    // starts the effect, if any, there with column 19's animation.
                    case 11: // single target
                        this.combatants[this.enemyIndex + this.allyCount].moveTo(this.combatants[this.activeIndex].x,
                                this.combatants[this.activeIndex].y + 1,
                                (byte) (this.enemyFrameBase[this.enemyIndex] + 4));

                        if (this.activeEffect != null)
                        {
                            this.activeEffect.moveTo(this.combatants[this.activeIndex].x,
                                    this.combatants[this.activeIndex].y + 1,
                                    (byte) this.enemyStats[this.enemyIndex][19]);
                        }

                        sortDrawOrder(this.enemyIndex + this.allyCount);
                        break;
                    // Kind 12 hits every ally: activeIndex becomes 100 and the enemy goes to the
                    // first spot of the three-ally formation, (centerX + 55, centerY + 16).
                    case 12: // all party members
                        this.activeIndex = 100;
                        this.combatants[this.enemyIndex + this.allyCount].moveTo(this.centerX
                                + this.formationOffsets[2][0][0], this.centerY + this.formationOffsets[2][0][1] + 1, (byte) (this
                                .enemyFrameBase[this.enemyIndex] + 4));

                        if (this.activeEffect != null)
                        {
                            this.activeEffect.moveTo(
                                    this.centerX + this.formationOffsets[2][0][0],
                                    this.centerY + this.formationOffsets[2][0][1] + 1,
                                    (byte) this.enemyStats[this.enemyIndex][19]);
                        }

                        sortDrawOrder(this.enemyIndex + this.allyCount);
                        break;
                    }
                }
                else
                {
                    // A failed roll falls back to the basic attack, actionKind 10, with animation
                    // base + 1.
                    this.combatants[this.enemyIndex + this.allyCount].moveTo(this.combatants[this.activeIndex].x,
                            this.combatants[this.activeIndex].y + 1, (byte) (this.enemyFrameBase[this.enemyIndex] + 1));
                    actionKind = 10;
                    sortDrawOrder(-1);
                }
            }
            else
            {
                // Normal basic attack
                this.combatants[this.enemyIndex + this.allyCount].moveTo(this.combatants[this.activeIndex].x,
                        this.combatants[this.activeIndex].y + 1, (byte) (this.enemyFrameBase[this.enemyIndex] + 1));
                actionKind = 10;
                sortDrawOrder(-1);
            }

            this.setState(7);
            return;
        }
    }

    /**
     * isSkillEffect applies the current skill's buff kind (column 10); otherwise it rolls the
     * enemy's debuff kind from column 7, or column 15 when secondSlot is set. turns selects the
     * buffStrengths column.
     */
    private void applyBuff(boolean isSkillEffect, int turns, int attacker, int enemyIdx, boolean secondSlot)
    {
        if (isSkillEffect)
        {
            if (this.currentSkill > -1)
            {
                // Skill kinds 0, 1, 5 and 6 land on the enemy, kinds 2, 3 and 8 on the acting
                // ally. Kinds 1 and 2 change gauge speed in opposite directions, so setting one
                // zeroes the other's pair; kind 3 likewise clears kind 7, which zeroes defense.
                if (BattleManager.skillAttributes[this.currentSkill][10] == 0)
                {
                    this.enemyBuffs[enemyIdx][0] = BattleManager.buffDurations[0];
                    this.enemyBuffs[enemyIdx][1] = BattleManager.buffStrengths[0][turns];
                }
                else if (BattleManager.skillAttributes[this.currentSkill][10] == 2)
                {
                    this.playerBuffs[attacker][4] = BattleManager.buffDurations[2];
                    this.playerBuffs[attacker][5] = BattleManager.buffStrengths[2][turns];
                    this.playerBuffs[attacker][2] = 0;
                    this.playerBuffs[attacker][3] = 0;
                }
                else if (BattleManager.skillAttributes[this.currentSkill][10] == 8)
                {
                    this.playerBuffs[attacker][16] = BattleManager.buffDurations[8];
                    this.playerBuffs[attacker][17] = BattleManager.buffStrengths[8][turns];
                }
                else if (BattleManager.skillAttributes[this.currentSkill][10] == 1)
                {
                    this.enemyBuffs[enemyIdx][2] = BattleManager.buffDurations[1];
                    this.enemyBuffs[enemyIdx][3] = BattleManager.buffStrengths[1][turns];
                    this.enemyBuffs[enemyIdx][4] = 0;
                    this.enemyBuffs[enemyIdx][5] = 0;
                }
                else if (BattleManager.skillAttributes[this.currentSkill][10] == 3)
                {
                    this.playerBuffs[attacker][6] = BattleManager.buffDurations[3];
                    this.playerBuffs[attacker][7] = BattleManager.buffStrengths[3][turns];
                    this.playerBuffs[attacker][14] = 0;
                    this.playerBuffs[attacker][15] = 0;
                }
                else if (BattleManager.skillAttributes[this.currentSkill][10] == 5)
                {
                    // Kind 5 has only a duration: while [10] is above zero advanceEnemyTurn adds
                    // nothing to that gauge.
                    this.enemyBuffs[enemyIdx][10] = BattleManager.buffDurations[5];
                }
                else if (BattleManager.skillAttributes[this.currentSkill][10] == 6
                        && (this.enemyTurnGauges[enemyIdx] -= BattleManager.buffStrengths[6][turns] * 10) < 0)
                {
                    // Kind 6 pushes the gauge back by ten times its strength, floored at zero; a
                    // strength of 30 takes 300 off.
                    this.enemyTurnGauges[enemyIdx] = 0;
                }
            }
        }
        else
        {
            // Enemy hits apply the kind in column 7, or column 15 when secondSlot is set, when a
            // roll from 0 to 100 comes under 30.
            byte buffType = 7;
            if (secondSlot)
            {
                buffType = 15;
            }

            if (RandomUtil.randomInt(0, 100) < 30)
            {
                // Kind 0 is damage over time on the ally: advanceAllyTurn takes HP whenever the
                // counter modulo 10 is 1, so a 31-tick duration hurts at 31, 21, 11 and 1.
                if (this.enemyStats[enemyIdx][buffType] == 0)
                {
                    this.playerBuffs[attacker][0] = BattleManager.buffDurations[0];
                    this.playerBuffs[attacker][1] = BattleManager.buffStrengths[0][turns];
                }
                else if (this.enemyStats[enemyIdx][buffType] == 2)
                {
                    // Kinds 2 and 3 from an enemy raise that enemy's own defense pair [6], [7]
                    // rather than touching the ally.
                    this.enemyBuffs[enemyIdx][6] = BattleManager.buffDurations[3];
                    this.enemyBuffs[enemyIdx][7] = BattleManager.buffStrengths[3][turns];
                }
                else if (this.enemyStats[enemyIdx][buffType] == 1)
                {
                    this.playerBuffs[attacker][2] = BattleManager.buffDurations[1];
                    this.playerBuffs[attacker][3] = BattleManager.buffStrengths[1][turns];
                    this.playerBuffs[attacker][4] = 0;
                    this.playerBuffs[attacker][5] = 0;
                }
                else if (this.enemyStats[enemyIdx][buffType] == 3)
                {
                    this.enemyBuffs[enemyIdx][6] = BattleManager.buffDurations[3];
                    this.enemyBuffs[enemyIdx][7] = BattleManager.buffStrengths[3][turns];
                }
                else if (this.enemyStats[enemyIdx][buffType] == 5)
                {
                    // Kind 5 fills the ally's freeze counter [10] from the strength table, not the
                    // duration table.
                    this.playerBuffs[attacker][10] = BattleManager.buffStrengths[5][turns];
                }
                else if (this.enemyStats[enemyIdx][buffType] == 4)
                {
                    this.playerBuffs[attacker][8] = BattleManager.buffDurations[4];
                    this.playerBuffs[attacker][9] = BattleManager.buffStrengths[4][turns];
                }
                else if (this.enemyStats[enemyIdx][buffType] == 7)
                {
                    this.playerBuffs[attacker][14] = BattleManager.buffDurations[7];
                    this.playerBuffs[attacker][15] = BattleManager.buffStrengths[7][turns];
                    this.playerBuffs[attacker][6] = 0;
                    this.playerBuffs[attacker][7] = 0;
                }
                else if (this.enemyStats[enemyIdx][buffType] == 6
                        && (this.allyTurnGauges[attacker] -= BattleManager.buffStrengths[6][turns] * 10) < 0)
                {
                    this.allyTurnGauges[attacker] = 0;
                }
            }
        }
    }

    /** End a turn: return to waiting and spend a full turn gauge of the actor. */
    private void endTurn(int idx, boolean isAlly)
    {
        // The surplus carries over: a gauge of 1130 keeps 130, so a fast actor reaches its next
        // turn sooner.
        this.setState(-1);

        if (isAlly)
        {
            if (this.allyTurnGauges[idx] >= 1000)
            {
                this.allyTurnGauges[idx] -= 1000;
                return;
            }
        }
        else if (this.enemyTurnGauges[idx] >= 1000)
        {
            this.enemyTurnGauges[idx] -= 1000;
        }
    }

    /**
     * Runs every tick of state 7 and dispatches on actionKind until the action's animation ends.
     */
    private void updateAction()
    {
        switch (actionKind)
        {
        case -2:
        case -1:
            this.resolveSkill(false);
            return;
        case 1:
        case 2:
            this.resolveSkill(true);
            return;
        // Enemy basic attack: every frame the enemy actor's hit test passes applies one hit to the
        // targeted ally; when the animation ends the enemy returns to its formation spot and the
        // battle checks for defeat.
        case 10:
            if (HitTester.hitTest(this.combatants[this.allyCount + this.enemyIndex]))
            {
                this.applyHit(this.activeIndex, this.enemyIndex, false, false, true, this.hitFrameCount == 0);
                ++this.hitFrameCount;
            }

            if (this.combatants[this.allyCount + this.enemyIndex].isDone(1))
            {
                this.combatants[this.allyCount + this.enemyIndex].moveTo(this.centerX
                        - this.formationOffsets[this.enemyCount - 1][this.enemyIndex][0],
                        this.formationOffsets[this.enemyCount - 1][this.enemyIndex][1] + this.centerY, (byte) (this
                                .enemyFrameBase[this.enemyIndex] + 0));

                this.sortDrawOrder(-1);

                if (this.allAlliesDown())
                {
                    this.setState(12);
                }
                else
                {
                    this.endTurn(this.lastEnemyIndex, false);
                }
            }
            break;
        case 11:
        case 12:
            this.resolveEnemySkill(true);
            return;
        // Any other kind, such as 0 for the plain attack, works the same way with the acting ally
        // as the animating actor and the victory check at the end.
        default:
            if (HitTester.hitTest(this.combatants[this.activeIndex]))
            {
                this.applyHit(this.activeIndex, this.enemyIndex, true, false, true, this.hitFrameCount == 0);
                ++this.hitFrameCount;
            }

            if (this.combatants[this.activeIndex].isDone(1))
            {
                // Every ally returns to formation and reappears, since the attack hid the others;
                // fallen allies take pose 3.
                for (byte i = 0; i < this.allyCount; ++i)
                {
                    this.combatants[i].moveTo(this.formationOffsets[this.allyCount - 1][i][0] + this.centerX,
                            this.formationOffsets[this.allyCount - 1][i][1] + this.centerY,
                            BattleManager.currentStats[this.partyIds[i]][0] > 0 ? (byte) 0 : (byte) 3);
                    this.combatants[i].setVisible(true);
                }

                this.sortDrawOrder(-1);

                if (this.allEnemiesDown())
                {
                    this.setState(11);
                }
                else
                {
                    this.endTurn(this.playerIndex, true);
                }
            }
            break;
        }
    }

    private void reduceEnemyHp(int idx, int damage)
    {
        // HP never stays below zero; a killed enemy is hidden, any other returns to its idle
        // frame.
        this.enemyStats[idx][0] -= damage;

        if (this.enemyStats[idx][0] <= 0)
        {
            this.enemyStats[idx][0] = 0;
            this.combatants[this.allyCount + idx].setVisible(false);
        }
        else
        {
            this.combatants[this.allyCount + idx].setAnimation((byte) (this.enemyFrameBase[idx] + 0));
        }
    }

    private void healAlly(int idx, int amount)
    {
        BattleManager.currentStats[this.partyIds[idx]][0] += amount;

        if (BattleManager.currentStats[this.partyIds[idx]][0] > BattleManager.computedStats[this.partyIds[idx]][0])
        {
            BattleManager.currentStats[this.partyIds[idx]][0] = BattleManager.computedStats[this.partyIds[idx]][0];
        }
    }

    private void damageAlly(int idx, int amount)
    {
        BattleManager.currentStats[this.partyIds[idx]][0] -= amount;

        // Each hit taken adds column 8 to the rage counter in column 7, capped at 100, the amount
        // the rage special needs.
        if (BattleManager.currentStats[this.partyIds[idx]][7] < 100)
        {
            BattleManager.currentStats[this.partyIds[idx]][7] += BattleManager.currentStats[this.partyIds[idx]][8];
            if (BattleManager.currentStats[this.partyIds[idx]][7] > 100)
            {
                BattleManager.currentStats[this.partyIds[idx]][7] = 100;
            }
        }

        if (BattleManager.currentStats[this.partyIds[idx]][0] <= 0)
        {
            BattleManager.currentStats[this.partyIds[idx]][0] = 0;
            // Pose 3 is the fallen pose used throughout this class; pose 0 is standing.
            this.combatants[idx].setAnimation((byte) 3);
        }
        else
        {
            this.combatants[idx].setAnimation((byte) 0);
        }
    }

    private void resolveSkill(boolean targetEnemy)
    {
        // Enemy-targeted skills deal damage on every hit frame of the effect, or of the caster
        // when there is no effect, to the one enemy or to each living enemy for 100.
        if (targetEnemy)
        {
            if (this.activeEffect != null)
            {
                if (HitTester.hitTest(this.activeEffect))
                {
                    // hitFrameCount rises only after this loop, so every target hit on the first hit
                    // frame gets the first-hit buff roll, not just the first one.
                    for (byte i = 0; i < this.enemyCount; ++i)
                    {
                        if ((this.enemyIndex == 100 || this.enemyIndex == i) && this.enemyStats[i][0] > 0)
                        {
                            this.applyHit(this.playerIndex, i, true, false, targetEnemy, this.hitFrameCount == 0);
                        }
                    }

                    ++this.hitFrameCount;
                }

                if (this.activeEffect.isDone(1))
                {
                    this.finishAction(false);

                    // A finished rage special spends 100 rage and stops the streak backdrop.
                    if (specialMode)
                    {
                        BattleManager.currentStats[this.partyIds[this.activeIndex]][7] -= 100;
                        flashing = false;
                        specialMode = false;
                    }

                    if (this.allEnemiesDown())
                    {
                        this.setState(11);
                    }
                    else
                    {
                        this.endTurn(this.playerIndex, true);
                    }
                }
            }
            else
            {
                if (HitTester.hitTest(this.combatants[this.playerIndex]))
                {
                    for (byte i = 0; i < this.enemyCount; ++i)
                    {
                        if ((this.enemyIndex == 100 || this.enemyIndex == i) && this.enemyStats[i][0] > 0)
                        {
                            this.applyHit(this.playerIndex, i, true, false, targetEnemy, this.hitFrameCount == 0);
                        }
                    }

                    ++this.hitFrameCount;
                }

                if (this.combatants[this.playerIndex].isDone(1))
                {
                    this.finishAction(false);

                    if (specialMode)
                    {
                        BattleManager.currentStats[this.partyIds[this.activeIndex]][7] -= 100;
                        flashing = false;
                        specialMode = false;
                    }

                    if (this.allEnemiesDown())
                    {
                        this.setState(11);
                    }
                    else
                    {
                        this.endTurn(this.playerIndex, true);
                    }
                }
            }
        }
        else
        {
            // Ally-targeted skills apply once, when the animation ends, to the chosen ally or to
            // each ally for 100; skill 14 also reaches fallen allies, whose HP the heal in
            // computeDamage raises from zero.
            if (this.activeEffect != null)
            {
                if (this.activeEffect.isDone(1))
                {
                    for (byte i = 0; i < this.allyCount; ++i)
                    {
                        if (this.activeIndex == 100 || this.activeIndex == i)
                        {
                            if (BattleManager.currentStats[this.partyIds[i]][0] > 0 || this.currentSkill == 14)
                            {
                                this.applyHit(i, -1, false, false, targetEnemy, this.hitFrameCount == 0);
                            }

                            if (this.currentSkill == 14)
                            {
                                this.resetCombatant(i, true);
                            }
                        }
                    }

                    // finishAction must run before endTurn: endTurn calls
                    // setState(-1), which sets currentSkill to -1, and finishAction indexes
                    // skillLevels by currentSkill.
                    this.finishAction(false);
                    this.endTurn(this.playerIndex, true);
                    ++this.hitFrameCount;
                }
            }
            else if (this.combatants[this.playerIndex].isDone(1))
            {
                for (byte i = 0; i < this.allyCount; ++i)
                {
                    if ((this.activeIndex == 100 || this.activeIndex == i)
                            && (BattleManager.currentStats[this.partyIds[i]][0] > 0 || this.currentSkill == 14))
                    {
                        this.applyHit(i, -1, false, false, targetEnemy, this.hitFrameCount == 0);
                    }
                }

                this.finishAction(false);
                this.endTurn(this.playerIndex, true);
                ++this.hitFrameCount;
            }
        }
    }

    private void resolveEnemySkill(boolean targetAlly)
    {
        // Without an effect actor the enemy's own animation supplies the hit frames; with one, the
        // effect does, and it is released once done.
        if (this.activeEffect == null)
        {
            if (HitTester.hitTest(this.combatants[this.allyCount + this.lastEnemyIndex]))
            {
                for (byte i = 0; i < this.allyCount; ++i)
                {
                    if ((this.activeIndex == 100 || this.activeIndex == i)
                            && BattleManager.currentStats[this.partyIds[i]][0] > 0)
                    {
                        this.applyHit(i, this.lastEnemyIndex, false, false, targetAlly, this.hitFrameCount == 0);
                    }
                }

                ++this.hitFrameCount;
            }

            if (this.combatants[this.allyCount + this.lastEnemyIndex].isDone(1))
            {
                this.combatants[this.allyCount + this.lastEnemyIndex].moveTo(this.centerX
                        - this.formationOffsets[this.enemyCount - 1][this.lastEnemyIndex][0],
                        this.formationOffsets[this.enemyCount - 1][this.lastEnemyIndex][1] + this.centerY, (byte) 0);

                if (this.allAlliesDown())
                {
                    this.setState(12);
                }
                else
                {
                    this.endTurn(this.lastEnemyIndex, false);
                }
            }
        }
        else
        {
            if (HitTester.hitTest(this.activeEffect))
            {
                for (byte i = 0; i < this.allyCount; ++i)
                {
                    if ((this.activeIndex == 100 || this.activeIndex == i)
                            && BattleManager.currentStats[this.partyIds[i]][0] > 0)
                    {
                        this.applyHit(i, this.lastEnemyIndex, false, false, targetAlly, this.hitFrameCount == 0);
                    }
                }

                ++this.hitFrameCount;
            }

            if (this.activeEffect.isDone(1))
            {
                this.combatants[this.allyCount + this.lastEnemyIndex].moveTo(this.centerX
                        - this.formationOffsets[this.enemyCount - 1][this.lastEnemyIndex][0],
                        this.formationOffsets[this.enemyCount - 1][this.lastEnemyIndex][1] + this.centerY, (byte) 0);

                if (this.activeEffect != null)
                {
                    this.activeEffect.setVisible(false);
                    this.activeEffect = null;
                    System.gc();
                }

                if (this.allAlliesDown())
                {
                    this.setState(12);
                }
                else
                {
                    this.endTurn(this.lastEnemyIndex, false);
                }
            }
        }
    }

    /** Select a party member via keyboard. */
    private void selectPartyMember()
    {
        // With actionKind -100 only the confirm key is read, and it goes back to the action menu.
        if (actionKind == -100)
        {
            if (GameCanvas.consumeKey(196640))
            {
                this.resetMenu(true);
                this.setState(1);
            }
        }
        else if (GameCanvas.consumeKey(41280))
        {
            // An activeIndex above allyCount is the all-allies value 100, for which stepping does
            // nothing.
            if (this.activeIndex > this.allyCount)
            {
                return;
            }

            --this.activeIndex;
            if (this.activeIndex < 0)
            {
                this.activeIndex = (byte) (this.allyCount - 1);
            }

            this.portraitImage = ResourceLoader.loadImage(new StringBuffer().append("/f/h").append(this.partyIds[this.activeIndex])
                    .toString());

            // Skill 14 lands only on fallen allies, every other skill only on living ones, so the
            // stepped index is moved on to a suitable slot.
            if (this.currentSkill == 14)
            {
                this.activeIndex = this.nextFallenAlly(this.activeIndex, -1);
            }
            else
            {
                this.advanceAllyCursor(this.activeIndex, -1);
            }

            // Calling setState with the same state rebuilds statusText for the new target.
            this.setState(this.state);
        }
        else if (GameCanvas.consumeKey(20500))
        {
            if (this.activeIndex > this.allyCount)
            {
                return;
            }

            ++this.activeIndex;
            if (this.activeIndex > this.allyCount - 1)
            {
                this.activeIndex = 0;
            }

            this.portraitImage = ResourceLoader.loadImage(new StringBuffer().append("/f/h").append(this.partyIds[this.activeIndex])
                    .toString());

            if (this.currentSkill == 14)
            {
                this.activeIndex = this.nextFallenAlly(this.activeIndex, 1);
            }
            else
            {
                this.advanceAllyCursor(this.activeIndex, 1);
            }

            this.setState(this.state);
        }
        else if (GameCanvas.consumeKey(196640))
        {
            // Confirm starts the skill: finishAction(true) places the effect, moves the caster and
            // pays the cost before state 7 begins.
            this.finishAction(true);
            this.setState(7);
        }
        else if (GameCanvas.consumeKey(262144))
        {
            // Cancel restores the acting ally and its portrait and returns to a fresh menu.
            this.activeIndex = this.playerIndex;
            this.enemyIndex = this.lastEnemyIndex;
            this.portraitImage = ResourceLoader.loadImage(new StringBuffer().append("/f/h").append(this.partyIds[this.activeIndex])
                    .toString());
            this.resetMenu(true);
            this.setState(1);
        }
    }

    private void selectEnemyMember()
    {
        if (GameCanvas.consumeKey(37136))
        {
            if (this.enemyIndex > this.enemyCount)
            {
                return;
            }

            --this.enemyIndex;
            if (this.enemyIndex < 0)
            {
                this.enemyIndex = (byte) (this.enemyCount - 1);
            }

            this.advanceEnemyCursor(this.enemyIndex, -1);
            this.setState(this.state);
        }
        else if (GameCanvas.consumeKey(24644))
        {
            if (this.enemyIndex > this.enemyCount)
            {
                return;
            }

            ++this.enemyIndex;
            if (this.enemyIndex > this.enemyCount - 1)
            {
                this.enemyIndex = 0;
            }

            this.advanceEnemyCursor(this.enemyIndex, 1);
            this.setState(this.state);
        }
        else if (GameCanvas.consumeKey(196640))
        {
            switch (actionKind)
            {
            // Plain attack: the acting ally runs to the enemy with animation 1 and the other
            // allies stay hidden until updateAction brings them back.
            case 0:
                this.combatants[this.playerIndex].moveTo(this.combatants[this.allyCount + this.enemyIndex].x,
                        this.combatants[this.allyCount + this.enemyIndex].y + 1, (byte) 1);

                for (int i = 0; i < this.allyCount; ++i)
                {
                    if (i != this.playerIndex)
                    {
                        this.combatants[i].setVisible(false);
                    }
                }

                this.sortDrawOrder(-1);
                break;
            case 1:
            case 2:
                // The rage special checks rage only at confirm; short of 100 a message shows and
                // the state stays at 2.
                if (specialMode)
                {
                    if (BattleManager.currentStats[this.partyIds[this.activeIndex]][7] < 100)
                    {
                        ShopMenu.returnScene = 8;
                        ScreenDrawer.showMessage("怒气不足", 16711680);
                        return;
                    }

                    // randomizeBackdrop switches paint to the streak backdrop until resolveSkill
                    // clears flashing.
                    this.randomizeBackdrop();
                }

                this.finishAction(true);
                break;
            }

            this.setState(7);
        }
        else if (GameCanvas.consumeKey(262144))
        {
            this.activeIndex = this.playerIndex;
            this.enemyIndex = this.lastEnemyIndex;
            this.resetMenu(true);
            // Cancel drops the rage special as well as the target.
            specialMode = false;
            this.setState(1);
        }
    }

    private void drawVictory(Graphics g)
    {
        if (ScreenDrawer.messageVisible)
        {
            return;
        }

        // rewardIndex -1 shows the banner; later entries draw whatever effect GameCanvas holds for
        // the current reward.
        if (this.rewardIndex < 0)
        {
            // Victory panel background
            ScreenDrawer.drawPanel(g, 80, 120 - TextTable.rowHeight - 6,
                    160, TextTable.rowHeight + 6 << 1, 1);
            ScreenDrawer.drawText(g, "战斗胜利", 160, 120, 3, 16777215);
        }
        else if (this.rewardIndex < this.rewardTotal)
        {
            GameCanvas.paintEffectIfActive(g);
        }
    }

    /** Handle input for the victory reward screen. */
    private void handleVictoryInput()
    {
        // Each confirm that also dismisses the current effect moves one step. With two allies and
        // one drop, rewardTotal is 4: indexes 0 and 1 show each ally's amount with its level-ups
        // and learned skills, 2 the shared amount, 3 the item, and the next confirm ends the
        // battle.
        if (GameCanvas.consumeKey(196640) && GameCanvas.dismissEffect())
        {
            // A skill learned at the last level-up is shown before the next level-up.
            if (this.pendingSkill > -1)
            {
                GameCanvas.showSkillLearned(this.partyIds[this.rewardIndex], this.pendingSkill);
                this.pendingSkill = -1;
            }
            else if (this.remainingLevelUps > 0)
            {
                ++this.shownLevels[this.rewardIndex];
                GameCanvas.showLevelUp(this.partyIds[this.rewardIndex], this.shownLevels[this.rewardIndex]);
                this.pendingSkill = learnSkillForLevel((byte) this.partyIds[this.rewardIndex],
                        this.shownLevels[this.rewardIndex]);
                --this.remainingLevelUps;
            }
            else if (++this.rewardIndex < this.allyCount)
            {
                // rewardIndex was already raised in the condition, so the first step from -1 shows
                // ally 0.
                GameCanvas.showExpGain(this.partyIds[this.rewardIndex], this.rewardAmounts[this.rewardIndex]);
                if (this.levelsGained[this.rewardIndex] > 0)
                {
                    this.remainingLevelUps = this.levelsGained[this.rewardIndex];
                }
            }
            else if (this.rewardIndex == this.allyCount)
            {
                GameCanvas.showGoldReward(this.rewardAmounts[this.rewardIndex]);
            }
            else if (this.rewardIndex < this.rewardTotal)
            {
                // Values in the 700s skip the bag check; while canAddItems(1) returns true, other
                // drops show the full-bag message and the next confirm goes on past them.
                if (this.rewardAmounts[this.rewardIndex] / 100 != 7 && BattleManager.canAddItems(1))
                {
                    ScreenDrawer.showMessage("背包空间不足", 16711680);
                    return;
                }

                GameCanvas.showItemRewardById(this.rewardAmounts[this.rewardIndex], 1, false);
            }
            else
            {
                // All rewards claimed
                for (int i = 0; i < this.allyCount; ++i)
                {
                    // Allies who fell leave the battle with 1 HP.
                    if (BattleManager.currentStats[this.partyIds[i]][0] <= 0)
                    {
                        BattleManager.currentStats[this.partyIds[i]][0] = 1;
                    }
                }

                GameCanvas.startFade((byte) 14);
            }
        }
    }

    /** Find the role's not yet learned skill for the given level, mark it learned and return it; -1 if none. */
    private static byte learnSkillForLevel(byte roleIdx, byte targetLevel)
    {
        // Column 3 of skillAttributes is the learning level and a flag of -1 marks an unlearned
        // skill, so each call learns only the first unlearned skill of that level.
        for (byte i = 0; i < BattleManager.heroSkills[roleIdx].length; ++i)
        {
            if (targetLevel == BattleManager.skillAttributes[BattleManager.heroSkills[roleIdx][i]][3]
                    && BattleManager.skillLearnedFlags[roleIdx][i] == -1)
            {
                BattleManager.learnSkill(roleIdx, i);
                return BattleManager.heroSkills[roleIdx][i];
            }
        }

        return -1;
    }

    private static void handleFlee()
    {
        // With sound enabled the menu -2 opens once per defeat; otherwise, or on later ticks, the
        // battle fades out with code 13.
        if (GameCanvas.soundEnabled && !fleeing)
        {
            fleeing = true;
            GameCanvas.enterMenu(-2, true);
        }
        else
        {
            GameCanvas.startFade((byte) 13);
        }
    }

    /** Continue after a defeat: ends the pending turn and restores each party member. */
    public final void restartBattle()
    {
        fleeing = false;
        // endTurn runs first: it returns to state -1 and spends the turn of the enemy that acted
        // last.
        this.endTurn(this.lastEnemyIndex, false);

        for (int i = 0; i < this.allyCount; ++i)
        {
            // Allies below level 99 gain three levels, and resetCombatant then recomputes their
            // rewards and clears their buffs; at level 99, HP and column 1 are refilled to their
            // computed values instead.
            if (BattleManager.getLevel(this.partyIds[i]) < 99)
            {
                BattleManager.addLevels(this.partyIds[i], 3);
                BattleManager.updateItemFlags();
                this.resetCombatant(i, false);
            }
            else
            {
                this.rewardAmounts[i] = this.savedRewards[i];
                BattleManager.currentStats[this.partyIds[i]][0] = BattleManager.computedStats[this.partyIds[i]][0];
                BattleManager.currentStats[this.partyIds[i]][1] = BattleManager.computedStats[this.partyIds[i]][1];
            }

            this.combatants[i].setAnimation((byte) 0);
        }
    }

    /** Defeat all remaining enemies and show the victory screen. */
    public final void endEnemyPhase()
    {
        for (int i = 0; i < this.enemyCount; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                this.enemyStats[i][0] = 0;
                this.combatants[this.allyCount + i].setVisible(false);
                // Each enemy still alive gets a spark with no number before the victory state.
                this.applyHit(-1, i, true, true, true, false);
            }
        }

        this.setState(11);
    }

    /** Reset a party member's rewards and buffs; optionally restore its idle pose. */
    public final void resetCombatant(int index, boolean restoreIdlePose)
    {
        this.rewardAmounts[index] = this.savedRewards[index];
        // levelsGained is how many levels the ally's reward would grant; shownLevels starts at the
        // current level and counts up as each level-up is shown.
        this.levelsGained[index] = (byte) BattleManager.calcLevelsGained(this.partyIds[index],
                this.rewardAmounts[index]);
        this.shownLevels[index] = BattleManager.getLevel(this.partyIds[index]);

        if (restoreIdlePose)
        {
            this.combatants[index].setAnimation((byte) 0);
        }

        // All nine buff pairs are cleared.
        for (int i = 0; i < 18; ++i)
        {
            this.playerBuffs[index][i] = 0;
        }
    }

    private void randomizeBackdrop()
    {
        // Streaks start 60 to 120 pixels left of the screen at y 30 to 189, are 60 to 120 pixels
        // long and move 40 to 80 pixels per paint.
        for (int i = 0; i < 6; ++i)
        {
            this.streakX[i] = RandomUtil.randomInt(-120, -60);
            this.streakY[i] = RandomUtil.randomInt(30, 189);
            this.streakLengths[i] = RandomUtil.randomInt(60, 120);
            this.streakSpeeds[i] = RandomUtil.randomInt(40, 80);
        }

        flashing = true;
    }

    private void drawFlashBackdrop(Graphics g)
    {
        ScreenDrawer.clipToScreen(g);
        // The camera re-centers with a random jitter of up to 2 pixels each paint, which shakes
        // every camera-relative drawing.
        Camera.scrollTo(this.centerX - 160 + RandomUtil.randomInt(-2, 2),
                this.centerY - 120 + RandomUtil.randomInt(-2, 2));

        for (int i = 0; i < 6; ++i)
        {
            drawStreak(g, this.streakX[i], this.streakY[i], this.streakLengths[i], 6);
            this.streakX[i] += this.streakSpeeds[i];

            // A streak past the right edge respawns off the left with new random values.
            if (this.streakX[i] > 320)
            {
                this.streakX[i] = RandomUtil.randomInt(-120, -60);
                this.streakY[i] = RandomUtil.randomInt(30, 189);
                this.streakLengths[i] = RandomUtil.randomInt(60, 120);
                this.streakSpeeds[i] = RandomUtil.randomInt(40, 80);
            }
        }
    }

    private void drawStreak(Graphics g, int x, int y, int length, int height)
    {
        // A negative playerIndex is set to 0 first so the color row lookup stays in range.
        if (this.playerIndex < 0)
        {
            this.playerIndex = 0;
        }

        // Draw multi-layered bar
        g.setColor(TextTable.streakColors[this.playerIndex][0]);
        // Five layers, each narrower and shorter, give a tapered bar: with length 100 and height 6
        // the first color covers 100 by 2, 94 by 4 and 86 by 6 pixels, and the last color is 60 by
        // 2.
        g.fillRect(x, y + 2, length, height - 4);
        g.fillRect(x + 3, y + 1, length - 6, height - 2);
        g.fillRect(x + 7, y, length - 14, height);
        g.setColor(TextTable.streakColors[this.playerIndex][1]);
        g.fillRect(x + 7, y + 2, length - 14, height - 4);
        g.fillRect(x + 10, y + 1, length - 20, height - 2);
        g.setColor(TextTable.streakColors[this.playerIndex][2]);
        g.fillRect(x + 12, y + 2, length - 24, height - 4);
        g.setColor(TextTable.streakColors[this.playerIndex][3]);
        g.fillRect(x + 17, y + 2, length - 34, height - 4);
        g.setColor(TextTable.streakColors[this.playerIndex][4]);
        g.fillRect(x + 20, y + 2, length - 40, height - 4);
    }

    private void prepareSpecialSkill()
    {
        // drawFieldAndPanel prints these three lines in state 2 while specialMode is set.
        BattleManager.descriptionLines[0] = "怒气勃发";
        BattleManager.descriptionLines[1] = "全力一击";
        BattleManager.descriptionLines[2] = "重伤全体";

        // The last three skillAttributes rows are the per-role specials: with 33 rows, role 1 gets
        // row 31.
        this.currentSkill = BattleManager.skillAttributes.length - 3 + this.partyIds[this.activeIndex];
        // The special costs rage only.
        this.skillCost = 0;
    }

    private void refreshSkillCost()
    {
        this.currentSkill = BattleManager.heroSkills[this.partyIds[this.activeIndex]][this.skillCursor];
        // The cost is base column 7 plus column 12 per mastery level: with base 10, 3 per level
        // and level 2, it is 16.
        this.skillCost = BattleManager.skillAttributes[this.currentSkill][7]
                + BattleManager.skillAttributes[this.currentSkill][12] * BattleManager.skillLevels[this.currentSkill][0];

        // Kind 4 on the ally doubles it, so 16 becomes 32.
        if (this.playerBuffs[this.activeIndex][8] > 0)
        {
            this.skillCost *= 2;
        }

        // setDescription fills BattleManager.descriptionLines, which drawSkillMenu prints for a
        // learned skill.
        BattleManager.setDescription(this.currentSkill, this.skillCost);
    }

    /** Draw the skill menu. */
    private void drawSkillMenu(Graphics g, int allyIdx)
    {
        ScreenDrawer.drawPanel(g, 77, 33, 166, 174, 0);
        ScreenDrawer.drawPanel(g, 82, 119, 156, 84, 0);
        ScreenDrawer.drawButtonsAt(g, true, true, 72, 18, 176, 189);

        // The scroll bar is sized by the role's row count and placed by skillCursor.
        ScreenDrawer.drawScrollBar(g, 226, 38, 73, this.skillRowCounts[this.partyIds[allyIdx]], this.skillCursor);

        // Draw 3 visible skill slots
        for (int i = this.skillScroll; i < this.skillScroll + 3; ++i)
        {
            // Three rows are always drawn, so the role's heroSkills row must hold at least
            // skillScroll + 3 entries.
            ScreenDrawer.drawPanel(g, 85, 38 + (i - this.skillScroll) * 27, 136, 26, this.skillCursor == i ? 2 : 1);

            // Unlearned rows show a fixed stringTable entry in place of the name and mastery bar.
            if (BattleManager.skillLearnedFlags[this.partyIds[allyIdx]][i] == -1)
            {
                ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[50], 153, 52 + (i - this.skillScroll) * 27, 3);
            }
            else
            {
                ScreenDrawer.drawBitmapText(g,
                        BattleManager.skillNameGlyphs[BattleManager.heroSkills[this.partyIds[allyIdx]][i]], 153,
                        55 + (i - this.skillScroll) * 27, 33);
                drawSkillEntry(g, BattleManager.heroSkills[this.partyIds[allyIdx]][i], 95, 56 + (i - this.skillScroll) * 27);
            }
        }

        // The lower panel shows the learning level when the cursor is on an unlearned skill, or
        // the description lines for a learned one.
        if (BattleManager.skillLearnedFlags[this.partyIds[allyIdx]][this.skillCursor] == -1)
        {
            ScreenDrawer.drawText(g, new StringBuffer().append("习得等级:").append(
                    BattleManager.skillAttributes[BattleManager.heroSkills[this.partyIds[allyIdx]][this.skillCursor]][3])
                    .append("级").toString(), 160, 163, 3, 16777215);
        }
        else
        {
            for (int i = 0; i < BattleManager.descriptionLines.length; ++i)
            {
                ScreenDrawer.drawText(g, BattleManager.descriptionLines[i], 160,
                        136 - TextTable.textOffset + i * 27, 17, 16777215);
            }
        }
    }

    /** Draw a single skill list entry with mastery progress. */
    private static void drawSkillEntry(Graphics g, int skillIndex, int x, int y)
    {
        // The mastery bar fills 100 * points / ((level + 1)^2 * 4 + 1), the same threshold
        // finishAction levels up at; at level 0 the threshold is 5, so 2 points fill 40 of 100.
        // The digit shown is level + 1.
        ScreenDrawer.drawFramedBox(g, x, y, 5, 14130025, 16776960,
                100 * BattleManager.skillLevels[skillIndex][1]
                        / ((BattleManager.skillLevels[skillIndex][0] + 1)
                                * (BattleManager.skillLevels[skillIndex][0] + 1) * 4 + 1), 100);
        ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[2], 75, 0, 8, 7, 0, x + 102, y - 1);
        ScreenDrawer.drawNumber(g, BattleManager.skillLevels[skillIndex][0] + 1, x + 110, y, 2, 0);
        ScreenDrawer.clipToScreen(g);
    }

    /** Handle keyboard input in the skill menu. */
    private void handleSkillInput(int attackerIdx)
    {
        if (GameCanvas.consumeKey(16388))
        {
            --this.skillCursor;
            // Moving up scrolls when the cursor reaches the top row of the window and rows remain
            // above it.
            if (this.skillScroll > 0 && this.skillCursor - this.skillScroll < 1)
            {
                --this.skillScroll;
            }

            if (this.skillCursor < 0)
            {
                // Wrapping from the first row lands on the last, with the window ending there: 5
                // rows give cursor 4 and scroll 2, and fewer than three rows clamp scroll at 0.
                this.skillCursor = (byte) (this.skillRowCounts[this.partyIds[attackerIdx]] - 1);
                this.skillScroll = (byte) (this.skillRowCounts[this.partyIds[attackerIdx]] - 3);

                if (this.skillScroll < 0)
                {
                    this.skillScroll = 0;
                }
            }

            this.refreshSkillCost();
        }
        else if (GameCanvas.consumeKey(33024))
        {
            ++this.skillCursor;
            // Moving down scrolls once the cursor reaches the window's last row while rows remain
            // below: with 5 rows, cursor 2 at scroll 0 moves the window to rows 1 to 3.
            if (this.skillScroll + 3 < this.skillRowCounts[this.partyIds[attackerIdx]]
                    && this.skillCursor - this.skillScroll >= 2)
            {
                ++this.skillScroll;
            }

            // Past the last row the list wraps to the top.
            if (this.skillCursor > this.skillRowCounts[this.partyIds[attackerIdx]] - 1)
            {
                this.skillCursor = 0;
                this.skillScroll = 0;
            }

            this.refreshSkillCost();
        }
        else if (GameCanvas.consumeKey(196640))
        {
            // Flag 1 marks a learned skill; the cost is checked against column 1 of the acting
            // ally's current stats.
            if (BattleManager.skillLearnedFlags[this.partyIds[attackerIdx]][this.skillCursor] == 1)
            {
                if (BattleManager.currentStats[this.partyIds[this.activeIndex]][1] < this.skillCost)
                {
                    ScreenDrawer.showMessage("魔法不足", 16711680);
                }
                else
                {
                    this.beginSkillTargeting();
                }
            }
            else
            {
                ScreenDrawer.showMessage("技能尚未习得", 16711680);
            }
        }
        else if (GameCanvas.consumeKey(262144))
        {
            this.activeIndex = this.playerIndex;
            this.enemyIndex = this.lastEnemyIndex;
            this.resetMenu(true);
            this.setState(1);
        }
    }

    private void beginSkillTargeting()
    {
        // Skill column 6 gives the target kind; currentSkill must already name the selected skill,
        // which refreshSkillCost keeps in step with the cursor.
        actionKind = BattleManager.skillAttributes[this.currentSkill][6];

        // Skill 14 needs a fallen ally: the search starts at slot 0, and when none is found a
        // message shows and the skill list stays open.
        if (this.currentSkill == 14)
        {
            if (this.nextFallenAlly(0, 1) == -1)
            {
                ScreenDrawer.showMessage("无复活对象", 16711680);
                return;
            }

            // playerIndex keeps the caster while activeIndex moves to the target.
            this.playerIndex = this.activeIndex;
            this.activeIndex = this.nextFallenAlly(this.activeIndex, -1);
            this.setState(0);
        }
        else
        {
            this.playerIndex = this.activeIndex;
            this.lastEnemyIndex = this.enemyIndex;

            // -2 targets all allies, -1 the caster alone, 1 one enemy starting from the last one
            // chosen and 2 every enemy; any other value leaves the skill list open.
            switch (actionKind)
            {
            case -2:
                this.activeIndex = 100;
                this.setState(0);
                break;
            case -1:
                this.activeIndex = this.playerIndex;
                this.setState(0);
                return;
            case 1:
                this.enemyIndex = this.lastEnemyIndex;
                this.setState(2);
                return;
            case 2:
                this.enemyIndex = 100;
                this.setState(2);
                return;
            }
        }
    }

    private int computeDamage(int srcIdx, int dstIdx, boolean isFirstHit)
    {
        int damage = 0;
        // The crit flag is stored under nextNumberSlot before applyHit advances it, so the
        // flag lines up with the number slot that applyHit fills.
        this.numberCrit[this.nextNumberSlot] = false;

        switch (actionKind)
        {
        // Ally-targeted skills make the value negative so it draws as a heal: with column 8 set
        // and a skill value of 40, damage is -41 and srcIdx, here the ally slot, gains 41 HP.
        case -2:
        case -1:
            if (BattleManager.skillAttributes[this.currentSkill][8] > 0)
            {
                damage = -1 - BattleManager.getSkillValue(this.currentSkill);
            }
            else
            {
                damage = -1;
            }

            if (isFirstHit)
            {
                this.applyBuff(true, BattleManager.skillLevels[this.currentSkill][0], srcIdx, dstIdx, false);
            }

            this.healAlly(srcIdx, -damage);
            break;
        case 0:
            // Column 4 is the enemy's evade percent; an evaded attack deals 0 and draws the
            // evaded-hit image.
            if (RandomUtil.randomInt(0, 100) < this.enemyStats[dstIdx][4])
            {
                damage = 0;
            }
            else
            {
                damage = computePhysicalDamage(srcIdx, dstIdx);
            }

            this.reduceEnemyHp(dstIdx, damage);
            break;
        case 1:
        case 2:
            // The rage special ignores defense: ten times the attacker's column 2, so attack 60
            // deals 600 to every enemy.
            if (specialMode)
            {
                damage = BattleManager.currentStats[this.partyIds[srcIdx]][2] * 10;
            }
            else
            {
                if (BattleManager.skillAttributes[this.currentSkill][8] > 0)
                {
                    // A skill with power adds its skill value divided by column 11 to a physical
                    // hit.
                    damage = computePhysicalDamage(srcIdx, dstIdx)
                            + BattleManager.getSkillValue(this.currentSkill) / BattleManager.skillAttributes[this.currentSkill][11];
                }
                else
                {
                    damage = -1;
                }

                if (isFirstHit)
                {
                    this.applyBuff(true, BattleManager.skillLevels[this.currentSkill][0], srcIdx, dstIdx, false);
                }
            }

            // -1 only hides the number: a skill with no power takes no HP.
            this.reduceEnemyHp(dstIdx, Math.max(damage, 0));
            break;
        case 10:
            // Enemy basic attack: srcIdx is the ally slot and dstIdx the enemy. The ally's column
            // 4 is its evade percent; otherwise damage is divided by enemy column 10, which is 1
            // for normal enemies.
            if (RandomUtil.randomInt(0, 100) < BattleManager.currentStats[this.partyIds[srcIdx]][4])
            {
                damage = 0;
            }
            else
            {
                damage = computeEnemyDamage(srcIdx, dstIdx) / this.enemyStats[dstIdx][10];

                if (isFirstHit)
                {
                    // The enemy level in tens picks the buffStrengths column, capped at 9.
                    if (this.enemyLevels[dstIdx] / 10 >= 10)
                    {
                        this.applyBuff(false, 9, srcIdx, dstIdx, true);
                    }
                    else
                    {
                        this.applyBuff(false, this.enemyLevels[dstIdx] / 10, srcIdx, dstIdx, false);
                    }
                }
            }

            this.damageAlly(srcIdx, damage);
            break;
        case 11:
        case 12:
            // Enemy skill: column 14 replaces attack, a crit adds 20 percent, column 16 divides
            // the result, and the first hit rolls the column-15 debuff.
            int baseAttack = this.enemyStats[dstIdx][14];
            int defense = BattleManager.currentStats[this.partyIds[srcIdx]][3];

            if (this.playerBuffs[srcIdx][6] > 0)
            {
                defense = (100 + this.playerBuffs[srcIdx][7]) * defense / 100;
            }
            else if (this.playerBuffs[srcIdx][14] > 0)
            {
                defense = 0;
            }

            damage = (baseAttack - defense) * RandomUtil.randomInt(80, 100) / 100;
            if (damage < 1)
            {
                damage = 1;
            }

            if (RandomUtil.randomInt(0, 100) < this.enemyStats[dstIdx][5])
            {
                damage = damage * 12 / 10;
                this.numberCrit[this.nextNumberSlot] = true;
            }

            damage /= this.enemyStats[dstIdx][16];

            if (isFirstHit)
            {
                if (this.enemyLevels[dstIdx] / 10 >= 10)
                {
                    this.applyBuff(false, 9, srcIdx, dstIdx, true);
                }
                else
                {
                    this.applyBuff(false, this.enemyLevels[dstIdx] / 10, srcIdx, dstIdx, true);
                }
            }

            this.damageAlly(srcIdx, damage);
            break;
        }

        return damage;
    }

    private int computePhysicalDamage(int srcIdx, int dstIdx)
    {
        // Kind 8 adds its strength to attack, and kind 3 on the enemy raises defense by its
        // strength in percent. With attack 70 and defense 40 raised 25 percent to 50, the base 20
        // scales by 80 to 100 percent to 16 to 20, at least 1, doubled on a crit from column 5.
        int attack = BattleManager.currentStats[this.partyIds[srcIdx]][2];
        if (this.playerBuffs[srcIdx][16] > 0)
        {
            attack += this.playerBuffs[srcIdx][17];
        }

        int defense = this.enemyStats[dstIdx][3];
        if (this.enemyBuffs[dstIdx][6] > 0)
        {
            defense = (100 + this.enemyBuffs[dstIdx][7]) * defense / 100;
        }

        int damage = (attack - defense) * RandomUtil.randomInt(80, 100) / 100;
        if (damage < 1)
        {
            damage = 1;
        }

        if (RandomUtil.randomInt(0, 100) < BattleManager.currentStats[this.partyIds[srcIdx]][5])
        {
            damage *= 2;
            this.numberCrit[this.nextNumberSlot] = true;
        }

        return damage;
    }

    private int computeEnemyDamage(int allyIdx, int enemyIdx)
    {
        // Attack comes from the enemy row; each step is also printed to standard output.
        int attack = this.enemyStats[enemyIdx][2];

        System.out.println(new StringBuffer().append("攻击力 ：").append(attack).toString());

        int defense = BattleManager.currentStats[this.partyIds[allyIdx]][3];

        System.out.println(new StringBuffer().append("角色防御 ：").append(defense).toString());

        // Kind 3 on the ally raises defense by percent, otherwise kind 7 drops it to zero. With
        // enemy attack 115 and ally defense 60 the result is 44 to 55, and a crit makes 55 into
        // 66.
        if (this.playerBuffs[allyIdx][6] > 0)
        {
            defense = (100 + this.playerBuffs[allyIdx][7]) * defense / 100;
        }
        else if (this.playerBuffs[allyIdx][14] > 0)
        {
            defense = 0;
        }

        int damage = (attack - defense) * RandomUtil.randomInt(80, 100) / 100;

        System.out.println(new StringBuffer().append("80%~100%伤害 ：").append(damage).toString());

        if (damage < 1)
        {
            damage = 1;
        }

        System.out.println(new StringBuffer().append("普通 ： ").append(damage).toString());

        if (RandomUtil.randomInt(0, 100) < this.enemyStats[enemyIdx][5])
        {
            damage = damage * 12 / 10;
            this.numberCrit[this.nextNumberSlot] = true;
        }

        return damage;
    }

    /** @return true if all enemies are defeated */
    private boolean allEnemiesDown()
    {
        for (int i = 0; i < this.enemyCount; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                return false;
            }
        }

        return true;
    }

    /** @return true if all allies are defeated */
    private boolean allAlliesDown()
    {
        for (int i = 0; i < this.allyCount; ++i)
        {
            if (BattleManager.currentStats[this.partyIds[i]][0] > 0)
            {
                return false;
            }
        }

        return true;
    }

    /** Move enemy cursor to next alive enemy. */
    private void advanceEnemyCursor(int idx, int step)
    {
        // The loop stops only on a living enemy, so at least one must be alive; stepping wraps at
        // both ends, from slot 2 with step 1 to slot 0.
        while (this.enemyStats[idx][0] <= 0)
        {
            idx += step;

            if (idx < 0)
            {
                idx = (byte) (this.enemyCount - 1);
            }
            else if (idx > this.enemyCount - 1)
            {
                idx = 0;
            }
        }

        this.enemyIndex = idx;
    }

    /** Move ally cursor to next alive ally. */
    private void advanceAllyCursor(int idx, int step)
    {
        // Same walk over allies, stopping only on one with HP above zero.
        while (BattleManager.currentStats[this.partyIds[idx]][0] <= 0)
        {
            idx += step;

            if (idx < 0)
            {
                idx = (byte) (this.allyCount - 1);
            }
            else if (idx > this.allyCount - 1)
            {
                idx = 0;
            }
        }

        this.activeIndex = idx;
    }

    /** Find a fallen ally starting at idx; -1 if there is none. */
    private int nextFallenAlly(int idx, int step)
    {
        // Returns idx at once if that slot has fallen. Otherwise it steps, wrapping, until it
        // finds one or comes back to the start: from slot 1 with three allies and only slot 0
        // fallen it visits 2, then 0, and returns 0.
        int i = idx;

        while (BattleManager.currentStats[this.partyIds[idx]][0] > 0)
        {
            idx += step;

            if (idx < 0)
            {
                idx = (byte) (this.allyCount - 1);
            }
            else if (idx > this.allyCount - 1)
            {
                idx = 0;
            }

            if (i == idx)
            {
                return -1;
            }
        }

        return idx;
    }

    /** Advance buff timers for allies. @return true if a player's turn is ready */
    private boolean advanceAllyTurn()
    {
        // Called once per waiting tick, so buff durations count ticks, not turns. It returns as
        // soon as one ally is ready, so allies in later slots are not advanced on that tick.
        for (byte i = 0; i < this.allyCount; ++i)
        {
            if (BattleManager.currentStats[this.partyIds[i]][0] > 0)
            {
                // Kind 5 freezes the gauge, kind 1 slows it by its strength and kind 2 speeds it
                // up; only the first that applies counts. With speed 30 an empty gauge needs 34
                // ticks to reach 1000.
                if (this.playerBuffs[i][10] > 0)
                {
                    this.allyTurnGauges[i] += 0;
                }
                else if (this.playerBuffs[i][2] > 0)
                {
                    this.allyTurnGauges[i] += this.allySpeeds[i] - this.playerBuffs[i][3];
                }
                else if (this.playerBuffs[i][4] > 0)
                {
                    this.allyTurnGauges[i] += this.allySpeeds[i] + this.playerBuffs[i][5];
                }
                else
                {
                    this.allyTurnGauges[i] += this.allySpeeds[i];
                }

                // Apply damage-over-time effect
                if (this.playerBuffs[i][0] > 0 && this.playerBuffs[i][0] % 10 == 1)
                {
                    // The number shows the stored strength while HP falls by a fifth of it:
                    // strength 50 shows 50 and removes 10.
                    this.queueTickNumber(this.combatants[i], true, this.playerBuffs[i][1]);
                    BattleManager.currentStats[this.partyIds[i]][0] -= this.playerBuffs[i][1] / 5;

                    if (BattleManager.currentStats[this.partyIds[i]][0] <= 0)
                    {
                        BattleManager.currentStats[this.partyIds[i]][0] = 0;
                        this.combatants[i].setAnimation((byte) 3);
                        // An ally killed by the tick loses its rewards and the effect; when it was
                        // the last ally, state 12 starts and false is returned, so updateWaiting
                        // starts no enemy turn.
                        this.rewardAmounts[i] = 0;
                        this.levelsGained[i] = 0;
                        this.playerBuffs[i][0] = 0;
                        this.playerBuffs[i][1] = 0;

                        if (this.allAlliesDown())
                        {
                            this.setState(12);
                            return false;
                        }

                        continue;
                    }
                }

                for (int j = 0; j < 9; ++j)
                {
                    if (this.playerBuffs[i][j << 1] > 0)
                    {
                        --this.playerBuffs[i][j << 1];
                    }
                }

                if (this.allyTurnGauges[i] >= 1000)
                {
                    // The turn owner becomes both target and actor, its portrait loads, menu
                    // cursors reset and the enemy cursor moves to the first living enemy.
                    this.activeIndex = i;
                    this.playerIndex = this.activeIndex;
                    this.portraitImage = ResourceLoader.loadImage(new StringBuffer().append("/f/h").append(this.partyIds[this.activeIndex])
                            .toString());
                    this.menuCursor = 0;
                    this.savedCursor = 0;
                    this.advanceEnemyCursor(0, 1);
                    return true;
                }
            }
        }

        return false;
    }

    /** Advance buff timers for enemies. @return true if an enemy's turn is ready */
    private boolean advanceEnemyTurn()
    {
        for (byte i = 0; i < this.enemyCount; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                // Enemy gauges follow the same buff rules as allies.
                if (this.enemyBuffs[i][10] > 0)
                {
                    this.enemyTurnGauges[i] += 0;
                }
                else if (this.enemyBuffs[i][2] > 0)
                {
                    this.enemyTurnGauges[i] += this.enemySpeeds[i] - this.enemyBuffs[i][3];
                }
                else if (this.enemyBuffs[i][4] > 0)
                {
                    this.enemyTurnGauges[i] += this.enemySpeeds[i] + this.enemyBuffs[i][5];
                }
                else
                {
                    this.enemyTurnGauges[i] += this.enemySpeeds[i];
                }

                if (this.enemyBuffs[i][0] > 0 && this.enemyBuffs[i][0] % 10 == 1)
                {
                    this.queueTickNumber(this.combatants[i + this.allyCount], false, this.enemyBuffs[i][1]);
                    // Unlike allies, the enemy's damage tick takes the full strength: strength 50
                    // removes 50 HP.
                    this.enemyStats[i][0] -= this.enemyBuffs[i][1];

                    if (this.enemyStats[i][0] <= 0)
                    {
                        this.enemyStats[i][0] = 0;
                        this.combatants[this.allyCount + i].setVisible(false);
                        // A tick kill gets a spark with no number, as in applyHit's tick case.
                        this.applyHit(-1, i, true, true, true, false);
                        this.enemyBuffs[i][0] = 0;
                        this.enemyBuffs[i][1] = 0;

                        if (this.allEnemiesDown())
                        {
                            this.setState(11);
                            return false;
                        }

                        continue;
                    }
                }

                for (int j = 0; j < 9; ++j)
                {
                    if (this.enemyBuffs[i][j << 1] > 0)
                    {
                        --this.enemyBuffs[i][j << 1];
                    }
                }

                if (this.enemyTurnGauges[i] >= 1000)
                {
                    this.enemyIndex = i;
                    this.lastEnemyIndex = this.enemyIndex;
                    // The target is a random ally slot, moved on to the next living one;
                    // playerIndex then points at the same slot.
                    this.advanceAllyCursor(RandomUtil.randomInt(0, this.allyCount - 1), 1);
                    this.playerIndex = this.activeIndex;
                    return true;
                }
            }
        }

        return false;
    }

    /** Draw the five-entry action menu. */
    private void drawMenu(Graphics g)
    {
        for (int i = 0; i < menuBoxPositions.length; ++i)
        {
            if (menuIcons[i] == 74)
            {
                ScreenDrawer.paletteIndex = 5;
            }
            else
            {
                ScreenDrawer.paletteIndex = 0;
            }

            // Each box is drawn highlighted when it matches menuCursor, with its stringTable icon
            // placed menuHeight pixels in and centered vertically.
            ScreenDrawer.drawStatusBox(g, menuBoxPositions[i][0], menuBoxPositions[i][1], menuWidth, menuHeight, i == this.menuCursor ? 1 : 0);
            ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[menuIcons[i]], menuBoxPositions[i][0] + menuHeight, menuBoxPositions[i][1] + (menuHeight >> 1), 3);
        }
    }

    private void resetMenu(boolean fresh)
    {
        // A fresh menu starts at box 0, otherwise savedCursor comes back; either way the rage
        // special is dropped.
        if (fresh)
        {
            this.menuCursor = 0;
            this.savedCursor = 0;
        }
        else
        {
            this.menuCursor = this.savedCursor;
        }

        specialMode = false;
    }

    /** Handle menu navigation and action selection. */
    private void handleMenuInput()
    {
        // Each of the four key masks moves to its outer box, or back to the center when pressed
        // from the opposite box: from box 2 this mask returns to 0, from anywhere else it goes to
        // box 3.
        if (GameCanvas.consumeKey(4112))
        {
            this.menuCursor = this.menuCursor == 2 ? 0 : 3;
        }
        else if (GameCanvas.consumeKey(8256))
        {
            this.menuCursor = this.menuCursor == 3 ? 0 : 2;
        }
        else if (GameCanvas.consumeKey(16388))
        {
            this.menuCursor = this.menuCursor == 4 ? 0 : 1;
        }
        else if (GameCanvas.consumeKey(33024))
        {
            this.menuCursor = this.menuCursor == 1 ? 0 : 4;
        }
        else if (GameCanvas.consumeKey(196640))
        {
            // Current indexes are saved so cancel on the next screen can restore them.
            this.playerIndex = this.activeIndex;
            this.lastEnemyIndex = this.enemyIndex;
            this.savedCursor = this.menuCursor;

            switch (menuActions[this.menuCursor])
            {
            case 0: // Attack
                actionKind = 0;
                this.setState(2);
                break;
            case 1: // Skill
                // -100 marks that no target kind is chosen yet; beginSkillTargeting replaces it.
                actionKind = -100;
                this.setState(3);
                break;
            // Entries 2 and 4 leave state 1 unchanged and open other screens; tick picks up
            // itemTargetIndex on return.
            case 2:
                GameCanvas.enterMenu(-6, true);
                break;
            // The rage special targets every enemy; setState(2) turns actionKind into 2 because
            // specialMode is set.
            case 3: // Rage special attack on all enemies
                this.enemyIndex = 100;
                specialMode = true;
                this.prepareSpecialSkill();
                this.setState(2);
                break;
            case 4:
                // Sets the same -100, which selectPartyMember treats as a view where only confirm
                // is read.
                actionKind = -100;
                ShopMenu.open(2);
                break;
            }

            this.menuCursor = 0;
            this.savedCursor = 0;
        }
    }

    private void setState(int newState)
    {
        this.state = newState;

        switch (this.state)
        {
        case -1:
            this.currentSkill = -1;
            this.statusText = "等待应战";
            return;
        case 0:
            // An activeIndex above allyCount means all allies; otherwise the text shows the role's
            // name and level.
            if (this.activeIndex > this.allyCount)
            {
                this.statusText = "群体技能";
            }
            else
            {
                this.statusText = new StringBuffer().append(BattleManager.heroNames[this.partyIds[this.activeIndex]]).append("[等级: ")
                        .append(BattleManager.getLevel(this.partyIds[this.activeIndex])).append("]").toString();
            }
            return;
        case 1:
            this.currentSkill = -1;
            return;
        case 2:
            // In special mode actionKind becomes 2, whatever the menu set.
            if (specialMode)
            {
                actionKind = 2;
            }

            // An enemyIndex above enemyCount means all enemies.
            if (this.enemyIndex > this.enemyCount)
            {
                this.statusText = "群体技能";
                return;
            }

            this.statusText = new StringBuffer().append(this.enemyNames[this.enemyIndex]).append("[等级:").append(this.enemyLevels[this.enemyIndex])
                    .append("]").toString();
            return;
        case 3:
            // Opening the skill list starts at the top row and prices the first skill, which also
            // sets currentSkill.
            this.skillScroll = 0;
            this.skillCursor = 0;
            this.refreshSkillCost();
            this.statusText = "技能攻击";
            return;
        case 5:
            this.statusText = "背包";
            itemTargetIndex = -1;
            return;
        case 6:
            this.statusText = "唐三妹";
            return;
        case 7:
            // hitFrameCount restarts so the first hit frame of this action counts as the first hit.
            this.hitFrameCount = 0;
            this.statusText = "战斗中";
            return;
        case 11:
            this.battleWon = true;
            this.remainingLevelUps = -1;
            this.pendingSkill = -1;
            this.currentSkill = -1;
            this.statusText = "战斗胜利";
            return;
        case 12:
            fleeing = false;
            this.currentSkill = -1;
            this.statusText = "战斗失败";
            // The defeat message pauses tick until dismissed, so handleFlee runs after it.
            ScreenDrawer.showMessage("全军阵亡", 16777215);
            return;
        default:
            return;
        }
    }

    /** Load battle resources and set up the layout. */
    private void loadBattle(int enemyLayout)
    {
        // The center is fixed from the camera now, so later camera shake does not move formation
        // spots.
        this.centerX = 160 + Camera.getX();
        this.centerY = 120 + Camera.getY();

        // Buffs from an earlier battle are cleared for all three slots on both sides.
        for (int i = 0; i < 3; ++i)
        {
            for (int j = 0; j < 18; ++j)
            {
                this.enemyBuffs[i][j] = 0;
                this.playerBuffs[i][j] = 0;
            }
        }

        this.buildPartyList();

        if (GameCanvas.bossBattle)
        {
            // In a boss battle the enemy count comes from fixedEnemyCount instead of the stage.
            this.enemyCount = fixedEnemyCount;
        }
        else
        {
            this.resetDropChance();

            // Normal battles get 1 enemy up to stage level 1, 2 up to level 5 and 3 above.
            if (ResourceLoader.actors[enemyLayout].stageLevel <= 1)
            {
                this.enemyCount = 1;
            }
            else if (ResourceLoader.actors[enemyLayout].stageLevel <= 5)
            {
                this.enemyCount = 2;
            }
            else
            {
                this.enemyCount = 3;
            }

            // The stage level picks which type row each slot uses, and whether oddSlotLevel copies
            // evenSlotLevel or the reverse.
            if (ResourceLoader.actors[enemyLayout].stageLevel % 2 == 0)
            {
                // Even levels other than 2 and 8 use rows 0 and 1 with separate slot levels;
                // levels 2 and 8 use row 0 for both and give odd slots the even level.
                if (ResourceLoader.actors[enemyLayout].stageLevel != 2 && ResourceLoader.actors[enemyLayout].stageLevel != 8)
                {
                    this.firstRow = 0;
                    this.secondRow = 1;
                }
                else
                {
                    this.firstRow = 0;
                    this.secondRow = 0;
                    oddSlotLevel = evenSlotLevel;
                }
            }
            else if (ResourceLoader.actors[enemyLayout].stageLevel != 3 && ResourceLoader.actors[enemyLayout].stageLevel != 0)
            {
                // Odd levels other than 3 use row 1 for even slots and row 0 for odd ones, with
                // the even level copied over.
                this.firstRow = 1;
                this.secondRow = 0;
                oddSlotLevel = evenSlotLevel;
            }
            else
            {
                // Level 3 uses row 1 for both and gives even slots the odd level.
                this.firstRow = 1;
                this.secondRow = 1;
                evenSlotLevel = oddSlotLevel;
            }
        }

        // Sized before initCombatants because createEnemy adds to the shared slot and may append
        // drops.
        this.rewardAmounts = new int[this.allyCount + 1];
        this.levelsGained = new byte[this.allyCount];
        this.shownLevels = new byte[this.allyCount];
        this.loadImages();
        this.initCombatants();
    }

    private void loadImages()
    {
        this.backgroundImage = ResourceLoader.loadImage("/f/0m");

        // Gauge markers load from /f/bh0 to /f/bh3, one per entry.
        for (int i = 0; i < this.gaugeMarkerImages.length; ++i)
        {
            this.gaugeMarkerImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/f/bh").append(i).toString());
        }

        ResourceLoader.hudImages[0] = ResourceLoader.loadImage("/f/n0");
        ResourceLoader.hudImages[1] = ResourceLoader.loadImage("/f/n1");
        this.iconSheet = ResourceLoader.loadImage("/f/b");
    }

    /** Release all battle resources. */
    public final void releaseImages()
    {
        for (int i = 0; i < this.allyCount + this.enemyCount; ++i)
        {
            this.combatants[i] = null;
        }

        for (byte i = 0; i < 10; ++i)
        {
            this.effectPool[i] = null;
        }

        this.activeEffect = null;

        // Clears every hudImages entry except the last.
        for (int i = 0; i < ResourceLoader.hudImages.length - 1; ++i)
        {
            ResourceLoader.hudImages[i] = null;
        }

        for (int i = 0; i < this.gaugeMarkerImages.length; ++i)
        {
            this.gaugeMarkerImages[i] = null;
        }

        this.portraitImage = null;
        this.backgroundImage = null;
        this.iconSheet = null;
        System.gc();
    }

    /** Initialize all combatants in order (allies in formation, enemies in formation). */
    private void initCombatants()
    {
        // Number slots and crit flags start empty so numbers from an earlier battle are not drawn.
        for (int i = 0; i < 10; ++i)
        {
            for (int j = 0; j < this.numberSlots[i].length; ++j)
            {
                this.numberSlots[i][j] = 0;
            }

            this.numberCrit[i] = false;
        }

        this.nextNumberSlot = 0;

        for (byte i = 0; i < 10; ++i)
        {
            if (i == 0)
            {
                // Effect actor 203 is loaded once and copied into the other nine slots.
                this.effectPool[i] = ResourceLoader.loadActor(203);
            }
            else
            {
                this.effectPool[i] = Actor.copyOf(this.effectPool[0]);
            }

            this.effectPool[i].setVisible(false);
        }

        this.combatants = new Actor[this.allyCount + this.enemyCount];
        this.drawOrder = new byte[this.allyCount + this.enemyCount];

        // Initialize allies
        for (byte i = 0; i < this.allyCount; ++i)
        {
            // Starting gauges are random from 0 to 500, so turn order varies between battles;
            // speed is computed stat column 6.
            this.allyTurnGauges[i] = RandomUtil.randomInt(0, 500);
            this.allySpeeds[i] = BattleManager.computedStats[this.partyIds[i]][6];
            // Ally actors are 200 plus the role id.
            this.combatants[i] = ResourceLoader.loadActor(200 + this.partyIds[i]);
            // Allies stand right of center: the second of two sits at (centerX+75, centerY-10).
            this.combatants[i].moveTo(this.formationOffsets[this.allyCount - 1][i][0] + this.centerX,
                    this.formationOffsets[this.allyCount - 1][i][1] + this.centerY, (byte) 0);
            this.combatants[i].setVisible(true);
            this.drawOrder[i] = i;
        }

        // Initialize enemies
        for (int i = this.allyCount; i < this.allyCount + this.enemyCount; ++i)
        {
            this.enemyTurnGauges[i - this.allyCount] = RandomUtil.randomInt(0, 500);

            if (GameCanvas.bossBattle)
            {
                this.createSpecialEnemy(i - this.allyCount);
            }
            else
            {
                this.createEnemy(i - this.allyCount);
            }

            // Max HP, speed and bar height are read after the create method fills the stat row.
            this.enemyMaxHp[i - this.allyCount] = this.enemyStats[i - this.allyCount][0];
            this.enemySpeeds[i - this.allyCount] = this.enemyStats[i - this.allyCount][6];
            this.enemyHeights[i - this.allyCount] = (byte) this.enemyStats[i - this.allyCount][9];

            // An enemy whose type matches an earlier slot gets a copy of that actor instead of a
            // fresh load.
            if (!isDuplicateEnemy(i))
            {
                int actorId;
                if (GameCanvas.bossBattle)
                {
                    actorId = this.enemyStats[i - this.allyCount][8];
                }
                else
                {
                    // Normal enemy actors are type mod 13 plus 209, so type 3 loads 212.
                    actorId = this.enemyTypes[i - this.allyCount] % 13 + 209;
                }

                this.combatants[i] = ResourceLoader.loadActor(actorId);
            }

            // Enemies mirror the ally formation to the left: the second of two sits at
            // (centerX-75, centerY-10).
            this.combatants[i].moveTo(
                    this.centerX - this.formationOffsets[this.enemyCount - 1][i - this.allyCount][0],
                    this.formationOffsets[this.enemyCount - 1][i - this.allyCount][1] + this.centerY, (byte) (this.enemyFrameBase[i - this.allyCount] + 0));

            this.drawOrder[i] = (byte) i;
        }

        // Divide the shared reward by the party size
        this.rewardAmounts[this.allyCount] = this.rewardAmounts[this.allyCount] / this.allyCount;

        // After the shared amount is divided (30 between two allies gives 15, truncated), each
        // ally's amount is saved and resetCombatant turns it into levels gained.
        for (int i = 0; i < this.allyCount; ++i)
        {
            this.savedRewards[i] = this.rewardAmounts[i];
            this.resetCombatant(i, false);
        }

        // rewardTotal counts ally slots, the shared slot and every drop the create methods
        // appended.
        this.rewardTotal = (byte) this.rewardAmounts.length;
        this.rewardIndex = -1;
        this.sortDrawOrder(-1);
    }

    private boolean isDuplicateEnemy(int index)
    {
        // Searches earlier enemy slots backwards; on a match it stores the copy into
        // combatants[index] itself, which initCombatants relies on.
        for (int j = index - 1; j >= this.allyCount; --j)
        {
            if (this.enemyTypes[index - this.allyCount] == this.enemyTypes[j - this.allyCount])
            {
                this.combatants[index] = Actor.copyOf(this.combatants[j]);
                return true;
            }
        }

        return false;
    }

    private void createEnemy(int index)
    {
        // Even slots use evenSlotLevel and the first type row; odd slots use oddSlotLevel and the
        // second.
        if (index % 2 == 0)
        {
            this.enemyLevels[index] = evenSlotLevel;
        }
        else
        {
            this.enemyLevels[index] = oddSlotLevel;
        }

        if (index % 2 == 0)
        {
            this.enemyTypes[index] = BattleManager.areaEnemyTypes[this.firstRow];
        }
        else
        {
            this.enemyTypes[index] = BattleManager.areaEnemyTypes[this.secondRow];
        }

        // Types are capped at 10 before the name and actor lookups.
        if (this.enemyTypes[index] > 10)
        {
            this.enemyTypes[index] = 10;
        }

        this.enemyNames[index] = enemyTypeNames[this.enemyTypes[index]];
        this.enemyStats[index] = new int[enemyBaseStats.length];

        for (int i = 0; i < baseStatCount; ++i)
        {
            // Attack, HP and defense scale with level and the other columns come from
            // enemyBaseStats; at level 5 HP is 196, attack 115 and defense 64.
            if (i == 2)
            {
                this.enemyStats[index][i] = enemyAttackFor(this.enemyLevels[index]);
                System.out.println(new StringBuffer().append(this.enemyStats[index][i]).append("  ").toString());
            }
            else if (i == 0)
            {
                this.enemyStats[index][i] = enemyHpFor(this.enemyLevels[index]);
            }
            else if (i == 3)
            {
                this.enemyStats[index][i] = enemyDefFor(this.enemyLevels[index]);
            }
            else
            {
                this.enemyStats[index][i] = enemyBaseStats[i];
            }
        }

        this.enemyFrameBase[index] = 0;
        // The shared amount grows by level times GameCanvas.smsPriceMultiplier.
        this.rewardAmounts[this.allyCount] += this.enemyLevels[index] * GameCanvas.smsPriceMultiplier;

        // Each ally gains lineHeight * (level - 1) * 3 + 2, or 90 percent of it when the ally is
        // more than 3 levels above the enemy; at level 1 it is just 2.
        int gain = GameCanvas.lineHeight * (this.enemyLevels[index] - 1) * 3 + 2;
        int levelDiff = 0;

        for (int i = 0; i < this.allyCount; ++i)
        {
            levelDiff = BattleManager.getLevel(this.partyIds[i]) - this.enemyLevels[index];
            if (levelDiff > 3)
            {
                this.rewardAmounts[i] += gain * 90 / 100;
            }
            else
            {
                this.rewardAmounts[i] += gain;
            }
        }

        // Item drop chance
        this.resetDropChance();
        // A roll at or under dropChance appends one slot; the enemy level picks the dropTable row,
        // so it must be a valid row, and a random column gives the item id.
        if (RandomUtil.randomInt(0, 100) <= dropChance)
        {
            int[] expanded = this.rewardAmounts;
            int oldLength = this.rewardAmounts.length;
            this.rewardAmounts = new int[this.rewardAmounts.length + 1];
            System.arraycopy(expanded, 0, this.rewardAmounts, 0, oldLength);

            int dropSlot = RandomUtil.randomInt(0, dropTable[this.enemyLevels[index]].length - 1);
            this.rewardAmounts[oldLength] = dropTable[this.enemyLevels[index]][dropSlot];
        }
    }

    private void createSpecialEnemy(int index)
    {
        // Stats are copied by special id; column 0 is stored tenfold, so a stored 250 gives 2500
        // HP, and column 11 becomes the level.
        this.enemyTypes[index] = specialEnemyIds[index];
        this.enemyNames[index] = specialEnemyNames[specialEnemyIds[index]];
        this.enemyStats[index] = new int[specialEnemyColumns];

        for (int i = 0; i < specialEnemyColumns; ++i)
        {
            this.enemyStats[index][i] = specialEnemyStats[specialEnemyIds[index]][i];
            if (i == 0)
            {
                this.enemyStats[index][i] *= 10;
            }
        }

        this.enemyFrameBase[index] = 0;
        this.enemyLevels[index] = (short) this.enemyStats[index][11];
        this.addBossReward(specialEnemyIds[index]);
    }

    private void addBossReward(int rewardType)
    {
        // Both amounts use slot 0's level for every enemy: the shared amount gains level * 10 *
        // multiplier and each ally level squared * 2 * lineHeight, 90 percent for allies more than
        // 3 levels above.
        this.rewardAmounts[this.allyCount] += this.enemyLevels[0] * 10 * GameCanvas.smsPriceMultiplier;

        int bonus = this.enemyLevels[0] * this.enemyLevels[0] * 2 * GameCanvas.lineHeight;
        int levelDiff = 0;

        for (int i = 0; i < this.allyCount; ++i)
        {
            levelDiff = BattleManager.getLevel(this.partyIds[i]) - this.enemyLevels[0];
            if (levelDiff > 3)
            {
                this.rewardAmounts[i] += bonus * 90 / 100;
            }
            else
            {
                this.rewardAmounts[i] += bonus;
            }
        }

        // Roll for special item drop
        int[] expanded = this.rewardAmounts;
        // Every special enemy appends one reward slot, filled from a random entry of its
        // rewardTable row; row 8 has two entries to choose between.
        int oldLength = this.rewardAmounts.length;
        this.rewardAmounts = new int[this.rewardAmounts.length + 1];
        System.arraycopy(expanded, 0, this.rewardAmounts, 0, oldLength);

        int dropRoll = RandomUtil.randomInt(0, rewardTable[rewardType].length - 1);
        if (dropRoll != -1)
        {
            this.rewardAmounts[oldLength] = rewardTable[rewardType][dropRoll];
        }
    }

    private void resetDropChance()
    {
        // Each normal enemy rolls against 20.
        dropChance = 20;
    }

    /** Compute enemy base attack (stat 2) for a given level. */
    private static int enemyAttackFor(int level)
    {
        // Level 10 gives 190.
        return level * 15 + 40;
    }

    /** Compute enemy base HP (stat 0) for a given level. */
    private static int enemyHpFor(int level)
    {
        // Level 3 gives 100 and level 10 gives 576.
        return 4 * (level + 2) * (level + 2);
    }

    /** Compute enemy base defense for a given level. */
    private static int enemyDefFor(int level)
    {
        // Level 10 gives 104.
        return level * 8 + 24;
    }

    /** Load special enemy data from a .hy file. */
    public static void loadSpecialEnemyData(String filename)
    {
        try
        {
            // The file at /d/<name>.hy holds a byte count, that many UTF names, a byte column
            // count, then count rows of that many shorts. It must be read before a boss battle
            // builds its enemies, since createSpecialEnemy indexes these arrays by special id.
            DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(new StringBuffer().append("/d/")
                    .append(filename).append(".hy").toString()));
            specialEnemyCount = dis.readByte();
            specialEnemyNames = new String[specialEnemyCount];

            for (int i = 0; i < specialEnemyCount; ++i)
            {
                specialEnemyNames[i] = dis.readUTF();
            }

            specialEnemyColumns = dis.readByte();
            specialEnemyStats = new short[specialEnemyCount][specialEnemyColumns];

            for (int i = 0; i < specialEnemyCount; ++i)
            {
                for (int j = 0; j < specialEnemyColumns; ++j)
                {
                    specialEnemyStats[i][j] = dis.readShort();
                }
            }

            dis.close();
            System.gc();
        }
        catch (IOException e)
        {
        }
    }

    /** Start (true) or finish (false) the current skill action. */
    private void finishAction(boolean starting)
    {
        if (starting)
        {
            // Skills whose column 4 is 204 or more have a separate effect actor, placed by target
            // kind: ally formation spot 0 for all allies, the caster for self, the enemy for one,
            // enemy formation spot 0 for all.
            if (BattleManager.skillAttributes[this.currentSkill][4] >= 204)
            {
                this.activeEffect = ResourceLoader.loadActor(BattleManager.skillAttributes[this.currentSkill][4]);

                switch (actionKind)
                {
                case -2:
                    this.activeEffect.moveTo(this.centerX + this.formationOffsets[2][0][0],
                            this.centerY + this.formationOffsets[2][0][1], (byte) BattleManager.skillAttributes[this.currentSkill][5]);
                    break;
                case -1:
                    this.activeEffect.moveTo(this.combatants[this.activeIndex].x, this.combatants[this.activeIndex].y, (byte) BattleManager.skillAttributes[this.currentSkill][5]);
                    break;
                case 1:
                    this.activeEffect.moveTo(this.combatants[this.allyCount + this.enemyIndex].x, this.combatants[this.allyCount
                            + this.enemyIndex].y, (byte) BattleManager.skillAttributes[this.currentSkill][5]);
                    break;
                case 2:
                    this.activeEffect.moveTo(this.centerX - this.formationOffsets[2][0][0],
                            this.centerY + this.formationOffsets[2][0][1], (byte) BattleManager.skillAttributes[this.currentSkill][5]);
                    break;
                }

                this.activeEffect.setVisible(true);
            }

            // Column 1 sets how the caster moves: any nonzero value first hides every ally; -1
            // leaves them hidden, 0 plays column 2's animation in place, 1 runs to the target
            // enemy, 2 runs to the enemy formation's first spot.
            if (BattleManager.skillAttributes[this.currentSkill][1] != 0)
            {
                for (byte i = 0; i < this.allyCount; ++i)
                {
                    this.combatants[i].setVisible(false);
                }
            }

            switch (BattleManager.skillAttributes[this.currentSkill][1])
            {
            case -1:
                this.sortDrawOrder(-1);
                break;
            case 0:
                this.combatants[this.playerIndex].setAnimation((byte) BattleManager.skillAttributes[this.currentSkill][2]);
                this.combatants[this.playerIndex].setVisible(true);
                this.sortDrawOrder(-1);
                break;
            case 1:
                this.combatants[this.playerIndex].moveTo(this.combatants[this.allyCount + this.enemyIndex].x,
                        this.combatants[this.allyCount + this.enemyIndex].y + 1,
                        (byte) BattleManager.skillAttributes[this.currentSkill][2]);
                this.combatants[this.playerIndex].setVisible(true);
                this.sortDrawOrder(-1);
                break;
            case 2:
                this.combatants[this.playerIndex].moveTo(this.centerX - this.formationOffsets[2][0][0],
                        this.centerY + this.formationOffsets[2][0][1] + 1,
                        (byte) BattleManager.skillAttributes[this.currentSkill][2]);
                this.combatants[this.playerIndex].setVisible(true);
                this.sortDrawOrder(this.playerIndex);
                break;
            }

            // Deduct cost
            BattleManager.currentStats[this.partyIds[this.playerIndex]][1] -= this.skillCost;
            // Column 1 never stays below zero after the cost is paid.
            if (BattleManager.currentStats[this.partyIds[this.playerIndex]][1] < 0)
            {
                BattleManager.currentStats[this.partyIds[this.playerIndex]][1] = 0;
            }
        }
        else
        {
            // On finish the effect is released and every ally returns to formation, fallen ones in
            // pose 3.
            if (this.activeEffect != null)
            {
                this.activeEffect.setVisible(false);
                this.activeEffect = null;
                System.gc();
            }

            for (byte i = 0; i < this.allyCount; ++i)
            {
                this.combatants[i].moveTo(this.formationOffsets[this.allyCount - 1][i][0] + this.centerX,
                        this.formationOffsets[this.allyCount - 1][i][1] + this.centerY,
                        BattleManager.currentStats[this.partyIds[i]][0] > 0 ? (byte) 0 : (byte) 3);
                this.combatants[i].setVisible(true);
            }

            if (this.currentSkill == 14)
            {
                // A revived target stands up.
                this.combatants[this.activeIndex].setAnimation((byte) 0);
            }

            // Each non-special use adds one mastery point below level 4; at (level + 1)^2 * 4 + 1
            // points the level rises and points reset, so levels 0 to 3 need 5, 17, 37 and 65.
            if (!specialMode && BattleManager.skillLevels[this.currentSkill][0] < 4)
            {
                ++BattleManager.skillLevels[this.currentSkill][1];
                if (BattleManager.skillLevels[this.currentSkill][1] >= (BattleManager.skillLevels[this.currentSkill][0] + 1)
                        * (BattleManager.skillLevels[this.currentSkill][0] + 1) * 4 + 1)
                {
                    BattleManager.skillLevels[this.currentSkill][1] = 0;
                    ++BattleManager.skillLevels[this.currentSkill][0];
                    ScreenDrawer.showMessage("技能升级", 16777215);
                }
            }

            this.sortDrawOrder(-1);
        }
    }

    /** Build the list of party members present in this battle. */
    private void buildPartyList()
    {
        this.allyCount = 0;

        for (int i = 0; i <= BattleManager.lastIndex; ++i)
        {
            // Only teamOrder entries 0 to 2 are taken as role ids; others are skipped, so
            // allyCount can be smaller than lastIndex + 1.
            if (BattleManager.teamOrder[i] >= 0 && BattleManager.teamOrder[i] <= 2)
            {
                this.partyIds[this.allyCount] = BattleManager.teamOrder[i];
                ++this.allyCount;
            }
        }

        // A party that enters fully fallen is restored to full HP first.
        if (this.allAlliesFallen())
        {
            for (int i = 0; i < this.allyCount; ++i)
            {
                BattleManager.currentStats[this.partyIds[i]][0] = BattleManager.computedStats[this.partyIds[i]][0];
            }
        }
    }

    /** @return true if all allies have 0 HP */
    private boolean allAlliesFallen()
    {
        for (int i = 0; i < this.allyCount; ++i)
        {
            if (BattleManager.currentStats[this.partyIds[i]][0] > 0)
            {
                return false;
            }
        }

        return true;
    }
}
