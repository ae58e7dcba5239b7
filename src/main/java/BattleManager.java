/*
 * Keeps the whole party's state in static fields and changes it in place: levels and experience,
 * three layers of stats, a 36-slot inventory, per-hero equipment, the walking order and the flyer.
 * initStats and loadSkillData must run before loadParty, because loadParty's growth adds onto
 * baseStats and its skill flags read the loaded skill tables. Item rows from loadItemData feed
 * both the starting equipment and every item added later. recalcStats rebuilds computedStats from
 * baseStats plus equipment whenever gear or level changes. On the map, shiftHistory makes
 * followers trail the leader through a shared position history that fillHistory resets after each
 * teleport.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BattleManager {
    public static final byte[] heroNameIds = {76, 77, 78, 79};
    public static final String[] heroNames = {"紫云", "忆遥", "月舞", "虬龙"};

    /**
     * Index 3 is set to 99 by setupHeroes. growStats grows only heroes 0 to 2.
     */
    public static byte[] levels = new byte[4];

    /**
     * Experience held toward the next level, not a running total: levelUp subtracts each level's
     * cost as it is spent.
     */
    public static int[] exps = new int[4];
    private static int energy = 0;
    /**
     * baseStats holds level growth only, computedStats adds equipment on top, and currentStats
     * holds live values. recalcStats keeps stats 0 and 1 of currentStats at or below computedStats
     * and copies every other stat.
     */
    public static short[][] baseStats;
    public static short[][] currentStats;
    public static short[][] computedStats;
    public static int statCount;
    /**
     * Inventory rows: [0] is type * 100 + id, or -1 when empty. [1..6] come from the item's data
     * row, with [5] a stat index and [6] its amount. [7] is the stack count for types 7 and 8, or
     * the rank plus 10 if ancient for rolled gear. [8 + 2j] and [9 + 2j] hold bonus kind and value
     * pairs.
     */
    public static short[][] itemSlots = new short[36][16];
    /**
     * Equipped items per hero and type, in the same 16-short layout as itemSlots, so swapEquipment
     * can exchange whole rows.
     */
    public static short[][][] equipSlots = new short[3][7][16];

    /**
     * Starting item codes per hero and equipment type, -1 for nothing. The hundreds digit repeats
     * the type, so 317 is id 17 of type 3.
     */
    public static final short[][] initialEquipment = {{0, -1, 200, -1, -1, -1, -1}, {8, -1, 208, -1, -1, -1, -1}, {17, 117, 217, 317, 417, -1, -1}};
    /**
     * Position history: the first index is age (0 newest, 3 oldest), and the second is the leader
     * position whose follower reads it.
     */
    private static short[][] prevX = new short[4][3];
    private static short[][] prevY = new short[4][3];
    private static byte[][] prevDir = new byte[4][3];
    /**
     * Index of the last filled teamOrder entry, so the team has lastIndex + 1 members. The team
     * loops run up to it inclusively.
     */
    public static byte lastIndex = 0;
    /**
     * Actor indices in walking order, with teamOrder[0] as leader. Filled entries are packed at
     * the front and the rest are -1.
     */
    public static byte[] teamOrder = new byte[4];
    /**
     * Placement used by showTeam when initialize is true. The camera is scrolled to this point
     * minus 160 and 120.
     */
    public static int startX = -1;
    public static int startY = -1;
    public static byte startAnimation = 1;
    public static short[][][] itemNameGlyphs;
    public static short[][][] itemData;
    public static final int[] statLabelIds = {14, 15, 17, 18, 19, 21, 20, 22, 22, 24, 14, 15, 22};
    /**
     * Per item type, the stat kinds a rolled bonus may take. bonusValue gives a non-zero value
     * only for kinds 0, 2, 3 and 7.
     */
    public static final byte[][] bonusStatKinds = {{2, 5, 1}, {3, 0, 1}, {3, 0, 1}, {3, 4, 1}, {3, 6, 1}, {1, 0, 2}, {8, 1, 0}};
    public static byte heroSkills[][];
    public static final byte buffStrengths[][] = {{2, 6, 10, 14, 18, 22, 26, 30, 34, 38}, {8, 10, 12, 14, 16, 18, 20, 22, 24, 26}, {20, 24, 28, 32, 36, 40, 44, 48, 52, 56}, {9, 12, 15, 18, 21, 24, 27, 30, 33, 36}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {40, 40, 40, 40, 40, 40, 40, 40, 40, 40}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {12, 16, 20, 24, 28, 32, 36, 40, 44, 48}};
    public final static byte[] buffDurations = {50, 60, 60, 60, 60, 20, -1, 30, 60};
    public static int[][] skillAttributes;
    public static final String[] descriptionLines = new String[3];
    public static final String[] skillNames = {"三连斩", "气疗术", "半月斩", "圣元战气", "飞燕五连", "万宗归一", "乾坤乱舞", "疾风术", "满月斩", "封魔刀", "气疗术", "天火", "妙手回春", "三昧真火", "起死回生", "风卷残云", "万宗归一", "飓风", "五气朝元", "风雪冰天", "凝神一击", "治愈之灵", "疾风连射", "散射", "树灵护体", "爆炸箭", "寒冰箭", "恢复之雨", "火炼狱", "冰风暴", "", "", ""};
    public static short[][] skillNameGlyphs;
    /**
     * Per hero, one entry per heroSkills entry: 1 when usable, -1 when not. updateItemFlags
     * rebuilds it.
     */
    public static byte[][] skillLearnedFlags = new byte[3][];
    /**
     * This is 33, counting the three empty names at the end of skillNames. It sizes skillLevels.
     */
    public static final byte skillCount = (byte) skillNames.length;
    /**
     * One row per skill. Column 0 is the level that getSkillValue multiplies, and resetTeam zeroes
     * both columns.
     */
    public static int[][] skillLevels = new int[skillCount][2];
    public static byte[] areaEnemyTypes;
    public static byte flag = 0;

    /**
     * Rebuilds party state either as a new game or on top of levels it does not set itself.
     * Neither branch runs when both flags are false, though item data is still loaded.
     */
    public static void loadParty() {
        loadItemData("i");
        int i;
        // loadItemData must run before setupHeroes, which copies rows of itemData. updateItemFlags
        // needs heroSkills and skillAttributes from loadSkillData.
        if (GameCanvas.startNewGame) {
            levels = new byte[]{1, 1, 1, 1};
            updateItemFlags();
            clearItemSlots();
            // setupHeroes grows every hero by one level from the level-zero values, so hero 0
            // starts with stat 0 at 81 + 27 = 108.
            resetTeam();
            // setupHeroes has already set levels[3] to 99, so this stores 99 * 99 * 5 + 5 = 49010.
            exps[3] = expForLevel(levels[3]);
            setEnergy(0);
            return;
        }
        if (GameCanvas.loadSavedGame) {
            // Growth is applied in one step from the level-zero values initStats left, so hero 0
            // at level 5 gets stat 0 of 81 + 5 * 27 = 216. Calling recalcStats rather than
            // resetCurrentStats keeps current stats 0 and 1 unless they exceed the new cap.
            for (i = 0; i < 3; i++) {
                growStats((byte) i, levels[i]);
                recalcStats((byte) i);
            }
        }
    }

    /**
     * The three equal tables are built as separate arrays, so changing one layer never changes
     * another. statCount becomes 10.
     */
    public static void initStats() {
        baseStats = new short[][]{new short[]{81, 35, 12, 9, 4, 6, 30, 100, 8, 0}, new short[]{90, 40, 12, 9, 2, 5, 34, 100, 6, 0}, new short[]{99, 45, 12, 9, 3, 8, 28, 100, 5, 0}};
        currentStats = new short[][]{new short[]{81, 35, 12, 9, 4, 6, 30, 100, 8, 0}, new short[]{90, 40, 12, 9, 2, 5, 34, 100, 6, 0}, new short[]{99, 45, 12, 9, 3, 8, 28, 100, 5, 0}};
        computedStats = new short[][]{new short[]{81, 35, 12, 9, 4, 6, 30, 100, 8, 0}, new short[]{90, 40, 12, 9, 2, 5, 34, 100, 6, 0}, new short[]{99, 45, 12, 9, 3, 8, 28, 100, 5, 0}};
        statCount = baseStats[0].length;
    }

    /**
     * Puts heroes 0, 1 and 2 in the team with slot 3 empty, equips them and clears every skill
     * level.
     */
    private static void resetTeam() {
        teamOrder[0] = 0;
        teamOrder[1] = 1;
        teamOrder[2] = 2;
        teamOrder[3] = -1;
        lastIndex = 2;
        setupHeroes(true);
        for (int i = 0; i < skillCount; i++) {
            for (int j = 0; j < 2; j++) {
                skillLevels[i][j] = 0;
            }
        }
    }

    /**
     * Writes each starting code into [0] and copies its data row whole from index 1, matching the
     * itemSlots layout. Unlike addItemStack, this never rolls a rank or divides entry 5 by 100.
     * Type 0 codes are all below 100, so using them without % 100 picks the same row.
     */
    private static void setupHeroes(boolean useInitialLayout) {
        if (useInitialLayout) {
            for (byte i = 0; i < 3; i++) {
                equipSlots[i][0][0] = initialEquipment[i][0];
                equipSlots[i][1][0] = initialEquipment[i][1];
                equipSlots[i][2][0] = initialEquipment[i][2];
                equipSlots[i][3][0] = initialEquipment[i][3];
                equipSlots[i][4][0] = initialEquipment[i][4];
                equipSlots[i][5][0] = initialEquipment[i][5];
                equipSlots[i][6][0] = initialEquipment[i][6];
                if (initialEquipment[i][0] != -1) {
                    System.arraycopy(itemData[0][initialEquipment[i][0]], 0, equipSlots[i][0], 1, itemData[0][initialEquipment[i][0]].length);
                }
                if (initialEquipment[i][1] != -1) {
                    System.arraycopy(itemData[1][initialEquipment[i][1] % 100], 0, equipSlots[i][1], 1, itemData[1][initialEquipment[i][1] % 100].length);
                }
                if (initialEquipment[i][2] != -1) {
                    System.arraycopy(itemData[2][initialEquipment[i][2] % 100], 0, equipSlots[i][2], 1, itemData[2][initialEquipment[i][2] % 100].length);
                }
                if (initialEquipment[i][3] != -1) {
                    System.arraycopy(itemData[3][initialEquipment[i][3] % 100], 0, equipSlots[i][3], 1, itemData[3][initialEquipment[i][3] % 100].length);
                }
                if (initialEquipment[i][4] != -1) {
                    System.arraycopy(itemData[4][initialEquipment[i][4] % 100], 0, equipSlots[i][4], 1, itemData[4][initialEquipment[i][4] % 100].length);
                }
                if (initialEquipment[i][5] != -1) {
                    System.arraycopy(itemData[5][initialEquipment[i][5] % 100], 0, equipSlots[i][5], 1, itemData[5][initialEquipment[i][5] % 100].length);
                }
                if (initialEquipment[i][6] != -1) {
                    System.arraycopy(itemData[6][initialEquipment[i][6] % 100], 0, equipSlots[i][6], 1, itemData[6][initialEquipment[i][6] % 100].length);
                }
                // The hero restarts from zero experience at whatever levels holds, is grown from
                // level zero, then is fully refilled by resetCurrentStats.
                BattleManager.exps[i] = 0;
                growStats(i, levels[i]);
                resetCurrentStats(i);
            }
            // Set after the loop because growStats ignores hero 3. loadParty then derives exps[3]
            // from this value.
            levels[3] = 99;
        }
    }

    /**
     * With initialize true, the team is first placed at startX, startY; otherwise only visibility
     * is restored. In flying mode only the flyer is placed, and rideFlyer puts every member on it.
     */
    public static void showTeam(boolean initialize) {
        int i;
        if (GameCanvas.flying) {
            if (initialize) {
                ResourceLoader.flyer.moveTo(startX, startY, (byte) 0);
                // Filled after moving, so the followers' history points at the new leader position
                // rather than a stale one.
                fillHistory();
                Camera.scrollTo(startX - 160, startY - 120);
            }
            ResourceLoader.flyer.setVisible(true);
            rideFlyer((byte) 1);
            ResourceLoader.flyer.contactIndex = -1;
            return;
        }
        for (i = 0; i <= lastIndex; i++) {
            if (initialize) {
                ResourceLoader.actors[teamOrder[i]].moveTo(startX, startY, startAnimation);
            }
            ResourceLoader.actors[teamOrder[i]].setVisible(true);
        }
        if (initialize) {
            fillHistory();
            Camera.scrollTo(startX - 160, startY - 120);

        }
        ResourceLoader.actors[teamOrder[0]].contactIndex = -1;
    }


    /**
     * Adds member only if it is absent and a slot is free. Because entries are packed, the first
     * -1 found from slot 1 is lastIndex + 1. sortTeam then orders by actor index, which can change
     * the leader: adding 0 to team {1, 2} gives {0, 1, 2}. No history is refilled, so the new
     * follower is moved from the stored positions on the next shiftHistory.
     */
    public static void addMember(byte member) {
        byte i;
        if (isNotInTeam(member)) {
            for (i = 1; i < 4; i = (byte) (i + 1)) {
                if (teamOrder[i] == -1) {
                    teamOrder[i] = member;
                    ResourceLoader.actors[member].setVisible(true);
                    lastIndex = (byte) (lastIndex + 1);
                    sortTeam();
                    return;
                }
            }
        }
    }

    /**
     * Exchange sort of entries 0 to lastIndex into ascending actor index. The -1 entries after
     * lastIndex are not touched.
     */
    private static void sortTeam() {
        for (int i = 0; i < lastIndex; i = i + 1) {
            for (int j = i + 1; j <= lastIndex; j = j + 1) {
                if (teamOrder[j] < teamOrder[i]) {
                    byte tmp = teamOrder[j];
                    teamOrder[j] = teamOrder[i];
                    teamOrder[i] = tmp;
                }
            }
        }
    }

    private static boolean isNotInTeam(byte member) {
        for (byte i = 0; i <= lastIndex; i = (byte) (i + 1)) {
            if (teamOrder[i] == member) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans from the back and removes every match. Each removal closes the gap with shiftTeam and
     * shrinks lastIndex. Going backward means the shift only moves entries that were already
     * checked. visible decides whether the removed actor stays shown.
     */
    public static void removeMember(byte member, boolean visible) {
        for (byte i = lastIndex; i >= 0; i = (byte) (i - 1)) {
            if (teamOrder[i] == member) {
                teamOrder[i] = -1;
                ResourceLoader.actors[member].setVisible(visible);
                shiftTeam(i);
                lastIndex = (byte) (lastIndex - 1);
            }
        }
    }

    /**
     * Moves every entry after from one place forward and writes -1 behind it. With from = 1
     * (already set to -1), {0, -1, 2, 3} becomes {0, 2, 3, -1}.
     */
    private static void shiftTeam(byte from) {
        for (byte i = from; i < 3; i = (byte) (i + 1)) {
            teamOrder[i] = teamOrder[i + 1];
            teamOrder[i + 1] = -1;
        }
    }

    /**
     * Places every member on the flyer's position with moveTo's third argument set to 8 + dir. It
     * also copies the flyer's frame, so the riders animate in step with it.
     */
    public static void rideFlyer(byte dir) {
        if (ResourceLoader.flyer.facing != dir) {
            ResourceLoader.flyer.setDirection(dir);
        }
        for (byte i = 0; i <= lastIndex; i = (byte) (i + 1)) {
            ResourceLoader.actors[teamOrder[i]].moveTo(ResourceLoader.flyer.x, ResourceLoader.flyer.y, (byte) (8 + dir));
            ResourceLoader.actors[teamOrder[i]].frame = ResourceLoader.flyer.frame;
            ResourceLoader.actors[teamOrder[i]].setVisible(true);
        }
    }

    /**
     * Snaps the flyer to the centre of the leader's 16-pixel tile, 4 pixels lower: a leader at
     * (37, 37) is on tile (2, 2), which gives (40, 44).
     */
    private static void boardFlyer(byte direction) {
        GameCanvas.flying = true;
        int tileX = ResourceLoader.actors[teamOrder[0]].x >> 4;
        int tileY = ResourceLoader.actors[teamOrder[0]].y >> 4;
        ResourceLoader.flyer.moveTo((tileX << 4) + 8, (tileY << 4) + 8 + 4, direction);
        ResourceLoader.flyer.setDirection(direction);
        rideFlyer(direction);
        ResourceLoader.flyer.setVisible(true);
    }

    public static void landFlyer() {
        // A blocked tile leaves flying mode on so the player can choose again.
        if (MapLogic.isBlocked(ResourceLoader.flyer, 0)) {
            ScreenDrawer.showMessage("这里不能降落", 16777215);
            return;
        }
        GameCanvas.flying = false;
        for (byte i = 0; i <= lastIndex; i = (byte) (i + 1)) {
			if (teamOrder[i] != -1){
				// Each member is snapped to the flyer's tile the same way boardFlyer does.
				ResourceLoader.actors[teamOrder[i]].moveTo((ResourceLoader.flyer.x >> 4 << 4) + 8, (ResourceLoader.flyer.y >> 4 << 4) + 8 + 4, (byte) 1);
				ResourceLoader.actors[teamOrder[i]].setVisible(true);
			}
        }
        // Every follower's history is reset to the landed leader, so no follower is moved back to
        // a position recorded before landing.
        fillHistory();
        ResourceLoader.actors[teamOrder[0]].contactIndex = -1;
        ResourceLoader.flyer.setVisible(false);
    }

    /**
     * Key 0 or 1 gets off the flyer only while flying, key 2 boards only on foot, and key 3 only
     * sets GameCanvas.unusedFlagK; other keys do nothing. A direction of -1 is treated as 1.
     */
    public static void applyAction(byte key, byte direction) {
        if (direction == -1) {
            direction = 1;
        }
        switch (key) {
            case 0:
            case 1:
                GameCanvas.unusedFlagK = false;
                if (GameCanvas.flying) {
                    leaveFlyer(key, direction);
                    return;
                }
                break;
            case 2:
                GameCanvas.unusedFlagK = false;
                if (!GameCanvas.flying) {
                    boardFlyer(direction);
                    break;
                }
                break;
            case 3:
                GameCanvas.unusedFlagK = true;
                return;
        }
    }

    /**
     * Unlike landFlyer, this makes no blocked check and does not snap to the tile, so members take
     * the flyer's exact position. The third moveTo argument is key * 4 + direction % 4, so key 1
     * with direction 6 gives 6.
     */
    private static void leaveFlyer(byte key, byte direction) {
        GameCanvas.flying = false;
        ResourceLoader.flyer.setVisible(false);
        for (byte i = 0; i <= lastIndex; i = (byte) (i + 1)) {
            ResourceLoader.actors[teamOrder[i]].moveTo(ResourceLoader.flyer.x, ResourceLoader.flyer.y, (byte) ((key * 4) + (direction % 4)));
            ResourceLoader.actors[teamOrder[i]].setVisible(true);
        }
        fillHistory();
        ResourceLoader.actors[teamOrder[0]].contactIndex = -1;
    }

    /**
     * The cases fall through on purpose and run from the back of the line to the front. Each call
     * records teamOrder[position] before a later call in this tick moves that actor, so the follower
     * gets a true past position.
     */
    public static void shiftHistory() {
        switch (lastIndex) {
            case 3:
                shiftHistoryOf(2);
            case 2:
                shiftHistoryOf(1);
            case 1:
                shiftHistoryOf(0);
            // A lastIndex of 0 lands here, since a lone leader has no follower to move.
            default:
                break;
        }
    }

    /**
     * Keeps four positions per leader column and drops the follower (position + 1) onto the oldest
     * one, so it trails three calls behind. Entry 3 always holds the position recorded three calls
     * earlier.
     */
    private static void shiftHistoryOf(int position) {
        for (byte i = 3; i > 0; i--) {
            prevX[i][position] = prevX[i - 1][position];
            prevY[i][position] = prevY[i - 1][position];
            prevDir[i][position] = prevDir[i - 1][position];
        }
        prevX[0][position] = ResourceLoader.actors[teamOrder[position]].x;
        prevY[0][position] = ResourceLoader.actors[teamOrder[position]].y;
        prevDir[0][position] = ResourceLoader.actors[teamOrder[position]].facing;
        // The follower is teamOrder[position + 1], so position must be below lastIndex; the
        // fall-through cases in shiftHistory keep that.
        ResourceLoader.actors[teamOrder[position + 1]].setX(prevX[3][position]);
        ResourceLoader.actors[teamOrder[position + 1]].setY(prevY[3][position]);
        if (ResourceLoader.actors[teamOrder[position + 1]].facing != prevDir[3][position]) {
            ResourceLoader.actors[teamOrder[position + 1]].setDirection(prevDir[3][position]);
        }
    }

    /**
     * Fills all twelve history entries with the leader's position and facing. For the next three
     * shiftHistory calls each follower is put on that spot, and only then does it trail again.
     */
    public static void fillHistory() {
        for (byte i = 0; i < 4; i++) {
            for (byte j = 0; j < 3; j++) {
                prevX[i][j] = ResourceLoader.actors[teamOrder[0]].x;
                prevY[i][j] = ResourceLoader.actors[teamOrder[0]].y;
                prevDir[i][j] = ResourceLoader.actors[teamOrder[0]].facing;
            }
        }
    }

    /**
     * Clears contactIndex only when haltAndCheckContact(-1) returns false; a true result keeps it.
     */
    public static void haltActor(Actor actor) {
        if (!actor.haltAndCheckContact((byte) -1)) {
            actor.contactIndex = -1;
        }
    }

    /**
     * Rebuilds computedStats as base stats plus, for each filled equipment type, its main bonus
     * ([6] added to stat [5]) and [7] % 10 bonus pairs. An ancient rank-2 item has [7] = 12, so
     * two pairs are read from [8..11]. A rank-0 normal item stores 10 and adds none.
     */
    private static void recalcStats(int member) {
        for (int i = 0; i < statCount; i++) {
            computedStats[member][i] = baseStats[member][i];
        }
        for (int equipType = 0; equipType < 7; equipType++) {
            if (equipSlots[member][equipType][0] > -1) {
                computedStats[member][equipSlots[member][equipType][5]] += equipSlots[member][equipType][6];
                if (equipSlots[member][equipType][7] > 0) {
                    for (int j = 0; j < equipSlots[member][equipType][7] % 10; j++) {
                        computedStats[member][equipSlots[member][equipType][8 + (j << 1)]] += equipSlots[member][equipType][9 + (j << 1)];
                    }
                }
            }
        }
        for (int i = 0; i < statCount; i++) {
            // Reads as (i is not 0 and not 1) or (current above cap). Stats 0 and 1 are only
            // pulled down: a cap drop from 200 to 180 turns 190 into 180 but leaves 150 alone.
            // Every other stat is copied outright.
            if (i != 0 && i!= 1 || currentStats[member][i] > computedStats[member][i]) {
                currentStats[member][i] = computedStats[member][i];
            }
        }
    }

    /**
     * Used after growth or a level gain. Unlike recalcStats alone, it refills stats 0 and 1 to
     * their caps.
     */
    private static void resetCurrentStats(int member) {
        recalcStats(member);
        currentStats[member][0] = computedStats[member][0];
        currentStats[member][1] = computedStats[member][1];
    }

    /**
     * Adds levelsGained times each hero's per-level growth to stats 0 to 3; heroes other than 0, 1
     * and 2 get nothing. Multiplying before dividing rounds once over the whole gain. Hero 0's
     * stat 2 gains 5 * 44 / 10 = 22 for five levels at once, but only 4 per level when levels come
     * one at a time.
     */
    private static void growStats(int hero, int levelsGained) {
        for (int stat = 0; stat < 4; stat++) {
            if (hero==0){
            switch (stat) {
            	case 0:
                	baseStats[hero][stat] += (short) (levelsGained *  27);
                	break;
            	case 1:
                	baseStats[hero][stat] += (short) (levelsGained * 7);
                	break;
            	case 2:
                	baseStats[hero][stat] += (short) (levelsGained * 4*11 / 10);
                	break;
            	case 3:
                	baseStats[hero][stat] += (short) (levelsGained * 3);
                	break;
            }}else if (hero==1){
            switch (stat) {
            	case 0:
                	baseStats[hero][stat] += (short) (levelsGained * 30);
                	break;
            	case 1:
                	baseStats[hero][stat] += (short) (levelsGained * 8);
                	break;
            	case 2:
                	baseStats[hero][stat] += (short) (levelsGained * 4*11 / 10);
                	break;
            	case 3:
                	baseStats[hero][stat] += (short) (levelsGained * 3*9 / 10);
                	break;
            }} else if (hero==2){
            	switch (stat) {
            	case 0:
                	baseStats[hero][stat] += (short) (levelsGained * 33);
                	break;
            	case 1:
                	baseStats[hero][stat] += (short) (levelsGained * 9);
                	break;
            	case 2:
                	baseStats[hero][stat] += (short) (levelsGained * 4);
                	break;
            	case 3:
                	baseStats[hero][stat] += (short) (levelsGained * 3*9 / 10);
                	break;
            }
            }
        }
    }

    /**
     * Spends exps on as many levels as it covers, one cost at a time, and returns how many were
     * gained. From level 1 with 30 exp, cost 10 leaves 20 at level 2, then cost 25 is not met, so
     * it returns 1 and applies growth and a full refill. At level 99 or above it pins the level to
     * 99 and exp to 49010 and returns 0.
     */
    private static int levelUp(int hero) {
        if (levels[hero] >= 99) {
            levels[hero] = 99;
            exps[hero] = expForLevel(levels[hero]);
            return 0;
        }
        byte loopedLevels = levels[hero];
        while (getExp(hero) >= expForLevel(levels[hero])) {
            exps[hero] -= expForLevel(levels[hero]);
            levels[hero] = (byte) (levels[hero] + 1);
        }
        if (loopedLevels < levels[hero]) {
            growStats(hero, levels[hero] - loopedLevels);
            resetCurrentStats(hero);
            return levels[hero] - loopedLevels;
        }
        return 0;
    }

    /**
     * Each of heroes 0 to 2 gets the same amount, whether or not it is in the team. The levels
     * gained are not returned.
     */
    public static void addExpAll(int exp) {
        int i = 0;
        while (i < 3) {
            exps[i] = exps[i] + exp;
            levelUp(i);
            i++;
        }
    }

    /**
     * Runs levelUp's loop on copies only, so callers can preview gains without changing levels,
     * exps or stats. With the numbers above it would also return 1.
     */
    public static int calcLevelsGained(int hero, int exp) {
        if (levels[hero] >= 99) {
            return 0;
        }
        byte loopedLevels = levels[hero];
        int expPool = exps[hero] + exp;
        while (expPool >= expForLevel(loopedLevels)) {
            expPool -= expForLevel(loopedLevels);
            loopedLevels++;
        }
        if (loopedLevels > levels[hero]) {
            return loopedLevels - levels[hero];
        }
        return 0;
    }

    /**
     * Cost of leaving a level: level 1 needs 10, level 10 needs 505, and level 99 needs 49010.
     */
    public static int expForLevel(int level) {
        return (level * level * 5) + 5;
    }

    public static int getExp(int id) {
        return exps[id];
    }

    public static byte getLevel(int id) {
        return levels[id];
    }



    /**
     * Raises the level without spending or checking exps, then grows stats and refills stats 0 and
     * 1.
     */
    public static void addLevels(int member, int count) {
        levels[member] = (byte) (levels[member] + count);
        growStats((byte) member, count);
        resetCurrentStats((byte) member);
    }

    private static void clearItemSlots() {
        int i = 0;
        while (i < 36) {
            int k = 0;
            while (k < 16) {
                itemSlots[i][k] = -1;
                k++;
            }
            i++;
        }
    }

    /**
     * Splits a code into type and id, so 712 becomes type 7, id 12, then defers to addItemStack.
     */
    public static int addItem(int itemCode, int quantity, boolean isAncient) {
        return addItemStack((byte) (itemCode / 100), (byte) (itemCode % 100), quantity, isAncient);
    }

    /**
     * The item's type picks the hero's equipment row, and the two 16-short rows are exchanged
     * whole. If that row was empty, the inventory slot receives the -1 row and stays a gap until
     * compactItems runs. Stats are recomputed, but current stats 0 and 1 are not refilled.
     */
    public static void swapEquipment(int hero, int itemSlot) {
        int itemType = itemSlots[itemSlot][0] / 100;
        short[] temp = new short[16];
        System.arraycopy(equipSlots[hero][itemType], 0, temp, 0, temp.length);
        System.arraycopy(itemSlots[itemSlot], 0, equipSlots[hero][itemType], 0, equipSlots[hero][itemType].length);
        System.arraycopy(temp, 0, itemSlots[itemSlot], 0, itemSlots[itemSlot].length);
        recalcStats((byte) hero);
    }

    /**
     * Effects 10 and 11 add [6] to the member's current stat 0 or 1, up to its cap. Effect 12 adds
     * it to stat 7 of all three heroes, each capped. Any other effect still uses up one item.
     */
    public static void useItem(int member, int slot) {
    	if (!ShopMenu.isConsumable(slot)){
    		return;
    	}
    	// read the effect first, using the last one clears the slot
    	short effect = itemSlots[slot][5];
    	short amount = itemSlots[slot][6];
        reduceItem(slot, 1);
        if (effect == 10) {
            currentStats[member][0] += amount;
            if (currentStats[member][0] > computedStats[member][0]) {
                currentStats[member][0] = computedStats[member][0];
            }
        } else if (effect == 11) {
            currentStats[member][1] += amount;
            if (currentStats[member][1] > computedStats[member][1]) {
                currentStats[member][1] = computedStats[member][1];
            }
        } else if (effect == 12) {
                for (int i=0; i<3; i++){
                	currentStats[i][7] += amount;
                	if (currentStats[i][7] > computedStats[i][7]) {
                	    currentStats[i][7] = computedStats[i][7];
                	   }
                }  }  
    }

    /**
     * Returns true when count items would not fit: either count is above 36 or it is above the
     * free slots. With 30 slots filled, count 7 gives true and count 6 gives false.
     */
    public static boolean canAddItems(int count) {
        if (count > 36) {
            return true;
        }
        int freeSlots = 36;
        for (int i = 0; i < 36; i++) {
            if (itemSlots[i][0] > -1) {
                freeSlots--;
            }
        }
        if (count > freeSlots) {
            return true;
        }
        return false;
    }

    /**
     * Returns the slot used, or -1 for a negative type or id, a quantity of zero or less, or no
     * room. Non-stacking items take the first free slot after compaction. An item whose data entry
     * 6 is non-negative is copied whole; otherwise a rank is rolled, entry 5 is divided by 100 and
     * bonuses are added.
     */
    public static int addItemStack(byte itemType, byte itemId, int quantity, boolean isAncient) {
        if (itemId < 0 || itemType < 0 || quantity <= 0) {
            return -1;
        }
        // types 7 and 8 stack by quantity, the others take a free slot of their own
        if (!(itemType == 7 || itemType == 8)) {
            compactItems();
            for (int i = 0; i < 36; i++) {
                if (itemSlots[i][0] < 0) {
                    if (itemData[itemType][itemId][6] >= 0) {
                        itemSlots[i][0] = (short) ((itemType * 100) + itemId);
                        System.arraycopy(itemData[itemType][itemId], 0, itemSlots[i], 1, itemData[itemType][itemId].length);
                    } else {
                        // For example, a draw of 45 gives rank 1; with the ancient flag, [7]
                        // becomes 11 and rollBonuses writes one pair.
                        byte rank = rollRank();
                        itemSlots[i][0] = (short) ((itemType * 100) + itemId);
                        itemSlots[i][1] = itemData[itemType][itemId][0];
                        itemSlots[i][2] = itemData[itemType][itemId][1];
                        itemSlots[i][3] = itemData[itemType][itemId][2];
                        itemSlots[i][4] = itemData[itemType][itemId][3];
                        itemSlots[i][5] = itemData[itemType][itemId][4];
                        itemSlots[i][6] = (short) (itemData[itemType][itemId][5] / 100);
                        itemSlots[i][7] = (short) (rank + (isAncient ? 10 : 0));
                        // Rank 0 without the ancient flag would store 0. Storing 10 keeps [7]
                        // positive, while 10 % 10 still means no bonus pairs.
                        if (itemSlots[i][7] == 0) {
                            itemSlots[i][7] = 10;
                        }
                        rollBonuses(i, rank, itemType);
                    }
                    return i;
                }
            }
        } else {

            System.out.println("itemType "+itemType + "itemType "+itemType);
            // Compacting first puts an existing stack before any free slot.
            compactItems();
            for (int i = 0; i < 36; i++) {
                System.out.println(itemSlots[i][0] + " "+itemSlots[i][0]);
                // Empty slots hold -1, and -1 % 100 is -1 in Java, so they never match an id of
                // zero or more. A match adds quantity to the count in [7].
                if (itemId == itemSlots[i][0] % 100 && itemType == itemSlots[i][0] / 100) {
                	itemSlots[i][7] += quantity;
                	return i;
                } else {             	
                    // After compaction the first -1 comes after every filled slot, so reaching it
                    // means no stack of this item exists yet.
                    if (itemSlots[i][0] == -1) {                	
                        itemSlots[i][0] = (short) ((itemType * 100) + itemId);
                        itemSlots[i][1] = itemData[itemType][itemId][0];
                        itemSlots[i][2] = itemData[itemType][itemId][1];
                        itemSlots[i][3] = itemData[itemType][itemId][2];
                        itemSlots[i][4] = itemData[itemType][itemId][3];
                        itemSlots[i][5] = itemData[itemType][itemId][4];
                        itemSlots[i][6] = itemData[itemType][itemId][5];
                        itemSlots[i][7] = (short) quantity;
                        return i;
                   }
                }
            }
        }
        
        return -1;
    }

    /**
     * Removes count from the stack. At zero or below the whole row becomes -1, but later slots are
     * not moved up.
     */
    public static void reduceItem(int slot, int count) {
        itemSlots[slot][7] = (short) (itemSlots[slot][7] - count);
        if (itemSlots[slot][7] <= 0) {
            int i = 0;
            while (i < 16) {
                itemSlots[slot][i] = -1;
                i++;
            }
        }
    }

    /**
     * itemId is used as a slot index here.
     */
    public static void clearItemSlot(int itemId) {
        for (int i = 0; i < 16; i++) {
            itemSlots[itemId][i] = -1;
        }
    }

    /**
     * Pulls filled rows forward into empty ones, slot by slot, and stops once compactSlot finds
     * nothing left to pull: [A, -, -, B] becomes [A, B, -, -].
     */
    public static void compactItems() {
        for (int i = 0; i < 35 && compactSlot(i); i++) {
        }
    }

    /**
     * Returns true to keep going when the slot is filled, or has just been filled from a later
     * one. Returns false when it is empty and no later slot is filled. The vacated row is zeroed,
     * with only [0] set to -1.
     */
    private static boolean compactSlot(int index) {
        if (itemSlots[index][0] == -1) {
            for (int i = index + 1; i < 36; i++) {
                while (itemSlots[i][0] > -1) {
                    for (int k = 0; k < 16; k++) {
                        itemSlots[index][k] = itemSlots[i][k];
                        itemSlots[i][k] = 0;
                    }
                    itemSlots[i][0] = -1;
                    return true;
                }
                if (i == 35) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds amount unless a negative amount would leave energy below zero; in that case the change
     * is undone and false is returned. Energy 5 with an amount of -8 stays 5.
     */
    public static boolean addEnergy(int amount) {
        energy += amount;
        if (amount >= 0 || energy >= 0) {
            return true;
        }
        energy -= amount;
        return false;// 这里阻止energy变负
    }

    public static int getEnergy() {
        return energy;
    }

    public static void setEnergy(int e) {
        energy = e;
        return;
    }

    /**
     * Percent scale for bonus values, chosen by the rank that rollBonuses passes in. Ranks 1 and 2
     * draw from 80 to 100, rank 3 from 90 to 115, and rank 4 from 110 to 130.
     */
    private static int rollBonusPower(int skillIdx) {
        switch (skillIdx) {
            case 1:
            case 2:
                return RandomUtil.randomInt(80, 100);
            case 3:
                return RandomUtil.randomInt(90, 115);
            case 4:
                return RandomUtil.randomInt(110, 130);
            default:
                return RandomUtil.randomInt(70, 90);
        }
    }

    /**
     * Maps a draw to a rank: 0 to 29 gives 0, 30 to 59 gives 1, 60 to 89 gives 2, and 90 to 99
     * gives 3. Rank 4 needs a draw above 99, which depends on randomInt's upper bound.
     */
    private static byte rollRank() {
        int rnd = RandomUtil.randomInt(0, 100);
        if (rnd <= 29) {
            return 0;
        }
        if (rnd <= 59) {
            return 1;
        }
        if (rnd <= 89) {
            return 2;
        }
        if (rnd <= 99) {
            return 3;
        }
        return 4;
    }

    
    /**
     * The third argument is the item type and selects a row of bonusStatKinds. Types 7 and 8 stack and
     * never reach here, which matches the seven rows. Kinds are drawn independently, so repeats
     * are possible.
     */
    private static void rollBonuses(int itemSlot, int rank, int itemType) {
        for (int i = 0; i < rank; i++) {
            int kindIdx = RandomUtil.randomInt(0, bonusStatKinds[itemType].length - 1);
            // Pair i goes to [8 + 2i] and [9 + 2i], so rank 4 fills up to index 15, the last of
            // the 16 fields. The value scales with [2], which holds the item's data entry 1.
            itemSlots[itemSlot][7 + (i << 1) + 1] = (short) bonusStatKinds[itemType][kindIdx];
            itemSlots[itemSlot][7 + (i << 1) + 2] = bonusValue(bonusStatKinds[itemType][kindIdx], itemSlots[itemSlot][2], rollBonusPower(rank));
        }
    }

    /**
     * The value grows with slotDepth and is scaled by tier as a percent. Kind 0 with depth 5 and
     * tier 100 gives (4 * 4 + 15) * 100 / 100 = 31. Kind 7 with depth 20 and tier 90 gives ((2 +
     * 1) * 2 + 2) * 90 / 100 = 7.
     */
    private static short bonusValue(int kind, int slotDepth, int tier) {
        switch (kind) {
            case 0:
                return (short) (((((slotDepth - 1) * 4) + 15) * tier) / 100);
            case 2:
                return (short) (((((slotDepth - 1) * 10) + 40) * tier) / 100);
            case 3:
                return (short) (((((slotDepth - 1) * 5) + 20) * tier) / 100);
            case 7:
                return (short) (((((slotDepth / 9) + 1) * 2) + 2) * tier / 100);
            default:
                return 0;
        }
    }

    /**
     * For each of the 9 types the file holds an unsigned-byte count. That many item name rows follow
     * (short length plus shorts), then that many item rows (unsigned-byte length plus shorts). An
     * IOException is swallowed and leaves the tables partly filled.
     */
    private static void loadItemData(String file) {
        try {
            // Reads the classpath resource /d/ + file + .hy. Both tables are replaced before any
            // row is read.
            DataInputStream in = new DataInputStream(file.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(file).append(".hy").toString()));
            itemData = new short[9][][];
            itemNameGlyphs = new short[9][][];
            int i = 0;
            int k = 0;
            for (i = 0; i < 9; i++) {
                int itemCount = in.readUnsignedByte();
                itemNameGlyphs[i] = new short[itemCount][];
                for (k = 0; k < itemCount; k++) {
                    int nameLength = in.readShort();
                    itemNameGlyphs[i][k] = new short[nameLength];
                    for (int a = 0; a < nameLength; a = a + 1) {
                        itemNameGlyphs[i][k][a] = in.readShort();
                    }
                }
                itemData[i] = new short[itemCount][];
                for (k = 0; k < itemCount; k++) {
                    int recordLength = in.readUnsignedByte();
                    itemData[i][k] = new short[recordLength];
                    for (int a = 0; a < recordLength; a = a + 1) {
                        itemData[i][k][a] = in.readShort();
                    }
                }
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * setupHeroes and addItemStack index itemData, so loadItemData must run again before either is
     * used.
     */
    public static void unloadData() {
        itemData = null;
        itemNameGlyphs = null;
    }

    /**
     * Level-scaled value: column 9 times the skill's level plus column 8, or 0 when column 8 is
     * negative. Column 8 of 50, column 9 of 10 and level 3 give 80.
     */
    public static int getSkillValue(int skill) {
        if (skillAttributes[skill][8] < 0) {
            return 0;
        }
        return skillAttributes[skill][9] * skillLevels[skill][0] + skillAttributes[skill][8];
    }

    public static void setDescription(int skill, int cost) {
        switch (skill) {
            case 0:
            case 11:
            case 20:
                descriptionLines[0] = "初级单体攻击";
                descriptionLines[1] = "";
                break;
            case 1:
            case 5:
            case 10:
            case 16:
                descriptionLines[0] = "单体回复";
                descriptionLines[1] = new StringBuffer().append(getSkillValue(skill)).append("点生命").toString();
                break;
            case 2:
            case 13:
            case 23:
                descriptionLines[0] = "初级群体攻击";
                descriptionLines[1] = "";
                break;
            case 3:
                descriptionLines[0] = "群体加攻术";
                descriptionLines[1] = "";
                break;
            case 4:
            case 22:
                descriptionLines[0] = "中级单体攻击";
                descriptionLines[1] = "";
                break;
            case 6:
            case 17:
                descriptionLines[0] = "高级单体攻击";
                descriptionLines[1] = "";
                break;
            case 7:
                descriptionLines[0] = "群体加速术";
                descriptionLines[1] = "";
                break;
            case 8:
            case 9:
            case 19:
            case 28:
            case 29:
                descriptionLines[0] = "高级群体攻击";
                descriptionLines[1] = "";
                break;
            case 12:
            case 18:
            case 21:
            case 27:
                descriptionLines[0] = "群体回复";
                descriptionLines[1] = new StringBuffer().append(getSkillValue(skill)).append("点生命").toString();
                break;
            case 14:
                descriptionLines[0] = "单体复活技能";
                descriptionLines[1] = "";
                break;
            case 15:
            case 25:
            case 26:
                descriptionLines[0] = "中级群体攻击";
                descriptionLines[1] = "";
                break;
            case 24:
                descriptionLines[0] = "群体加防术";
                descriptionLines[1] = "";
                break;
        }
        descriptionLines[2] = new StringBuffer().append("消耗元气：").append(cost).toString();
    }

    /**
     * The resource holds an unsigned-byte row count and that many name rows (a short length plus
     * shorts). Next come a signed-byte attribute count and rowCount by attrCount ints. Last, for
     * each of the three heroes, a byte count and that many skill row indices. Any exception is
     * caught and printed, leaving the tables partly set.
     */
    public static void loadSkillData(String file) {
        try {
            DataInputStream in = new DataInputStream(file.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(file).append(".hy").toString()));
            int rowCount = in.readUnsignedByte();
            skillNameGlyphs = new short[rowCount][];
            for (int i = 0; i < rowCount; i = i + 1) {
                int nameLength = in.readShort();
                skillNameGlyphs[i] = new short[nameLength];
                for (int k = 0; k < nameLength; k = k + 1) {
                    skillNameGlyphs[i][k] = in.readShort();
                }
            }
            byte attrCount = in.readByte();
            skillAttributes = new int[rowCount][attrCount];
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < attrCount; j++) {
                    skillAttributes[i][j] = in.readInt();
                }
            }
            heroSkills = new byte[3][];
            for (int i = 0; i < heroSkills.length; i++) {
                heroSkills[i] = new byte[in.readByte()];
                for (int k = 0; k < heroSkills[i].length; k++) {
                    heroSkills[i][k] = in.readByte();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("有错误");
        }
    }


    /**
     * For each hero, flags each of its skills 1 when column 3 of the skill row is non-negative and
     * at most the hero's level, else -1; a requirement of 5 at level 4 gives -1. loadSkillData
     * must have run first.
     */
    public static void updateItemFlags() {
        for (int i = 0; i < 3; i += 1) {
            skillLearnedFlags[i] = new byte[heroSkills[i].length];
            for (int j = 0; j < heroSkills[i].length; j += 1) {
                if (skillAttributes[heroSkills[i][j]][3] < 0 || skillAttributes[heroSkills[i][j]][3] > levels[i]) {
                    skillLearnedFlags[i][j] = -1;
                } else {
                    skillLearnedFlags[i][j] = 1;
                }
            }
        }
    }

    /**
     * itemType is used as the hero index and itemId as the position in that hero's skill list.
     * Setting column 3 to 1 makes the skill pass updateItemFlags from level 1 on, for every hero
     * whose list holds the same skill row.
     */
    public static void learnSkill(byte itemType, byte itemId) {
        skillAttributes[heroSkills[itemType][itemId]][3] = 1;
        skillLearnedFlags[itemType][itemId] = 1;
    }
}
