/*
 * Checks game rules by calling BattleManager and BattleScreen methods through reflection rather
 * than key presses. Experience thresholds are traced into levels and stat growth, and item slots
 * into stacking, rolling and compaction. Battles for encounter zone 5 are entered but never shown,
 * then read for rewards and damage. The helpers at the end reach private members of a BattleScreen
 * instance, while Phone reaches the static game fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Rules the jobs rest on: levelling and stat growth, the bag, battle damage and rewards. */
public class RulesTest {
    @Test
    public void levelsAndStatsFollowExperience() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // The thresholds add up: 10 + 25 = 35 crosses two levels, so 34 yields one level and
            // 35 yields two.
            assertEquals(10, phone.call("BattleManager", "expForLevel", 1));
            assertEquals(25, phone.call("BattleManager", "expForLevel", 2));
            assertEquals(1, phone.call("BattleManager", "calcLevelsGained", 0, 34));
            assertEquals(2, phone.call("BattleManager", "calcLevelsGained", 0, 35));

            short[][] base = (short[][]) phone.get("BattleManager", "baseStats");
            // baseStats is the live array, so each row is cloned first to compare with after the
            // level-ups.
            short[][] before = new short[3][];
            for (int h = 0; h < 3; h++) {
                before[h] = base[h].clone();
            }
            phone.call("BattleManager", "addExpAll", 36);        // 10 + 25 + 1: two levels
            byte[] levels = (byte[]) phone.get("BattleManager", "levels");
            int[] exps = (int[]) phone.get("BattleManager", "exps");
            short[][] current = (short[][]) phone.get("BattleManager", "currentStats");
            short[][] computed = (short[][]) phone.get("BattleManager", "computedStats");
            // Two levels of growth in HP, MP, attack and defence, per hero.
            int[][] growth = {{54, 14, 8, 6}, {60, 16, 8, 5}, {66, 18, 8, 5}};
            for (int h = 0; h < 3; h++) {
                assertEquals(3, levels[h]);
                // The 1 left after spending 35 stays in exps, and each hero goes from level 1 to
                // 3.
                assertEquals(1, exps[h]);
                for (int s = 0; s < base[h].length; s++) {
                    assertEquals("hero " + h + " stat " + s, before[h][s] + (s < 4 ? growth[h][s] : 0), base[h][s]);
                }
                assertEquals(computed[h][0], current[h][0]);      // a level-up refills HP and MP
                assertEquals(computed[h][1], current[h][1]);
            }
        } finally {
            phone.quit();
        }
    }

    @Test
    public void bagStacksRollsAndCompacts() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // bag stays the live itemSlots array, so later calls show through it without reading
            // the field again.
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");
            for (int item : new int[]{101, 109, 117, 126}) {
                // The four items land in slots 0 to 3.
                add(phone, item, 1, true);
            }
            phone.call("BattleManager", "clearItemSlot", 0);
            phone.call("BattleManager", "clearItemSlot", 2);
            // After slots 0 and 2 are cleared, compaction moves 109 and 126 up to slots 0 and 1
            // and leaves -1, the empty mark, in slots 2 and 3.
            phone.call("BattleManager", "compactItems");
            assertEquals(109, bag[0][0]);
            assertEquals(126, bag[1][0]);
            assertEquals(-1, bag[2][0]);
            assertEquals(-1, bag[3][0]);
            clear(phone);

            byte[][] kinds = (byte[][]) phone.get("BattleManager", "bonusStatKinds");
            boolean bonusSeen = false;
            for (int i = 0; i < 12; i++) {                        // item 16 is rolled (rank -1 in i.hy)
                boolean ancient = i == 0;
                // add returns the slot the item went into, so the rolled row is read straight from
                // bag. Only the first of the twelve is added as ancient.
                short[] slot = bag[add(phone, 16, 1, ancient)];
                // Field 7 keeps the rank in its last digit. An ancient item or a rank-0 roll
                // stores 10 + rank, e.g. 12 for rank 2, otherwise the bare rank.
                int rank = slot[7] % 10;
                assertEquals(16, slot[0]);
                assertEquals(2500 / 100, slot[6]);
                assertTrue("rank " + rank, rank >= 0 && rank <= 4);
                assertEquals(ancient || rank == 0 ? 10 + rank : rank, slot[7]);
                // Bonus j keeps its kind at index 8 + 2j, and each kind must come from the first
                // row of bonusStatKinds.
                for (int j = 0; j < rank; j++) {
                    assertTrue("bonus kind " + slot[8 + 2 * j], Phone.contains(kinds[0], slot[8 + 2 * j]));
                }
                bonusSeen |= rank > 0;
            }
            // Twelve rolls are made so at least one should carry a bonus; rank 0 on every roll
            // fails the test.
            assertTrue(bonusSeen);
            clear(phone);

            assertEquals(0, add(phone, 101, 1, true));
            assertEquals(1, add(phone, 700, 3, true));
            // The second 700 returns slot 1 and raises the stack count in field 7 from 3 to 5.
            assertEquals(1, add(phone, 700, 2, true));            // onto the stack
            assertEquals(5, bag[1][7]);
            // Taking 4 from the stack of 5 leaves 1.
            phone.call("BattleManager", "reduceItem", 1, 4);
            assertEquals(1, bag[1][7]);
            phone.call("BattleManager", "clearItemSlot", 0);     // a gap before the stack
            assertEquals("a potion joins the existing stack, moved up", 0, add(phone, 700, 1, true));
            assertEquals(2, bag[0][7]);
            assertEquals(-1, bag[1][0]);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void battleDamageFallingAndRewardMultipliers() throws Exception {
        Phone phone = Phone.onTheMountain();
        try {
            phone.set("BattleScreen", "evenSlotLevel", (byte) 6);   // zone 5: two level-6 enemies
            phone.set("BattleScreen", "oddSlotLevel", (byte) 6);
            int[] plain = rewards(phone, 1, 1);
            int[] doubleExp = rewards(phone, 2, 1);
            int[] doubleGold = rewards(phone, 1, 2);
            for (int i = 0; i < 3; i++) {
                assertEquals(2 * (5 * 3 + 2), plain[i]);          // (level - 1) * 3 + 2 per enemy
                // Doubling experience doubles only the level term, 2 * (2 * 15 + 2) = 64 against 2
                // * 17 = 34 plain, and double gold leaves experience alone.
                assertEquals(2 * (2 * 5 * 3 + 2), doubleExp[i]);
                assertEquals(plain[i], doubleGold[i]);
            }
            assertEquals((6 + 6) / 3, plain[3]);                  // the enemy levels, shared by three
            assertEquals(plain[3], doubleExp[3]);
            // Gold is 4 plain, unchanged by the experience multiplier and doubled to 8 by the gold
            // one.
            assertEquals(2 * plain[3], doubleGold[3]);

            // Hero 0's stats are written straight into the live currentStats array for this
            // battle.
            Object screen = newBattle(phone, 5);
            short[][] stats = (short[][]) phone.get("BattleManager", "currentStats");
            stats[0][2] = 100;                                    // attack 100, no crits
            stats[0][5] = 0;
            ((int[][]) of(screen, "enemyStats"))[0][3] = 0;       // against no defence
            // With defence 0, attack 100 lands between 80 and 100. The buff written into
            // playerBuffs adds 100, doubling the range to 160..200.
            assertDamage(screen, 80, 100);
            ((int[][]) of(screen, "playerBuffs"))[0][16] = 5;     // attack +100 for 5 ticks
            ((int[][]) of(screen, "playerBuffs"))[0][17] = 100;
            assertDamage(screen, 160, 200);

            stats[1][0] = 30;
            invoke(screen, "damageAlly", 1, 30);                  // exactly the HP left
            assertEquals(0, stats[1][0]);
            // Anim 3 is what the ally's combatant must show once its HP reaches 0.
            assertEquals(3, phone.actorInt(((Object[]) of(screen, "combatants"))[1], "anim"));
        } finally {
            phone.quit();
        }
    }

    private static int add(Phone phone, int item, int count, boolean ancient) throws Exception {
        // Returns the slot index addItem reports for the placed item.
        return (Integer) phone.call("BattleManager", "addItem", item, count, ancient);
    }

    private static void clear(Phone phone) throws Exception {
        // All 36 bag slots are cleared so the next part of the test starts from an empty bag.
        for (int i = 0; i < 36; i++) {
            phone.call("BattleManager", "clearItemSlot", i);
        }
    }

    // A battle set up for an encounter zone but not shown.
    private static Object newBattle(Phone phone, int zone) throws Exception {
        // The screen is built by its no-argument constructor and set up by enter(zone) without
        // being displayed.
        Object screen = phone.type("BattleScreen").getDeclaredConstructor().newInstance();
        invoke(screen, "enter", zone);
        return screen;
    }

    // The experience of heroes 0-2 and the shared gold of zone 5's battle under the multipliers.
    private static int[] rewards(Phone phone, int experience, int gold) throws Exception {
        // lineHeight carries the experience multiplier and smsPriceMultiplier the gold one while
        // the battle is entered. Both go back to 1 right after, so later battles start plain, and
        // only the first four rewardAmounts are kept.
        phone.set("GameCanvas", "lineHeight", (byte) experience);
        phone.set("GameCanvas", "smsPriceMultiplier", (byte) gold);
        Object screen = newBattle(phone, 5);
        phone.set("GameCanvas", "lineHeight", (byte) 1);
        phone.set("GameCanvas", "smsPriceMultiplier", (byte) 1);
        return Arrays.copyOf((int[]) of(screen, "rewardAmounts"), 4);
    }

    // 40 physical hits of hero 0 on enemy 0 stay within the range.
    private static void assertDamage(Object screen, int min, int max) throws Exception {
        // Damage varies between calls, so forty calls are checked and all must fall inside
        // min..max.
        for (int i = 0; i < 40; i++) {
            int damage = (Integer) invoke(screen, "computePhysicalDamage", 0, 0);
            assertTrue(damage + " outside " + min + ".." + max, damage >= min && damage <= max);
        }
    }

    private static Object of(Object screen, String field) throws Exception {
        return Phone.field(screen.getClass(), field).get(screen);
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, so among same-count overloads the
        // first declared is used. setAccessible opens private methods, and no match throws
        // NoSuchMethodException.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
