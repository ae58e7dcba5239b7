/*
 * Builds up village state, saves through the game menu, restarts the phone and continues from the
 * title. The loaded state is then compared with a Saved snapshot taken before quitting. Saved
 * clones every array out of the running game, so its values outlive the first phone. The second
 * test round-trips writeGameData and readGameData within one run to check that the flying state
 * and the flyer's position are kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving from the game menu and continuing from the title menu after the phone restarts. */
public class SaveLoadTest {
    @Test
    public void aSavedGameContinuesAfterARestartWithPlaceTeamBagEquipmentFlagsAndChests() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        Saved saved;
        try {
            phone.talkTo(168, 154);             // the elder: story flag 1, 300 gold, three potions
            phone.talkTo(56, 312);              // chest 1: two more potions
            // saveData is the live array, so the write below takes effect in the running game
            // before chest 51 is opened.
            byte[] paid = (byte[]) phone.get("GameCanvas", "saveData");
            paid[6] = -100;                     // the chest key is bought
            phone.talkTo(424, 312);             // chest 51: hero 0's sword 5
            phone.talkTo(340, 236);             // 虬龙 joins: four in the party
            // lastIndex 3 means four party members, indices 0 to 3.
            assertEquals(3, phone.num("BattleManager", "lastIndex"));
            phone.call("BattleManager", "addExpAll", 10); // a battle's experience: level 2
            // The saved place is wherever the leader stops after this teleport and walk; loading
            // must restore x and y exactly.
            phone.teleport(200, 260);
            phone.hold(Phone.RIGHT, 500);

            // Equip the sword (bag slot 1, after the potions) and save, with keys.
            phone.press(Phone.LEFT_SOFT);
            phone.awaitScene(11);
            // The sequence walks fixed menu positions, so a change in the menu layout breaks it.
            // It ends on the save, whose message must be id 38.
            for (int key : new int[]{Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE,
                    Phone.FIRE, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE}) {
                phone.press(key);
            }
            assertEquals(38, phone.num("ShopMenu", "messageId"));
            phone.press(Phone.FIRE);
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(10);
            saved = new Saved(phone);
            assertEquals(5, saved.worn[0][0][0]);
            assertEquals(300, saved.gold);
            // Story flags 0 and 1, chests 1 and 51, actor flag 0 (虬龙 left his place).
            assertArrayEquals(new long[]{3, 1L << 1 | 1L << 51, 1, 0, 0}, saved.flags);
        } finally {
            phone.quit();
        }

        // On the fresh phone, right soft on title scene 3 opens menu scene 4, where a stored save
        // puts the cursor on continue.
        Phone again = Phone.restart();
        try {
            again.awaitScene(3);
            again.press(Phone.RIGHT_SOFT);
            again.awaitScene(4);
            assertEquals(1, again.num("GameCanvas", "menuSelection")); // the cursor is on continue
            again.press(Phone.FIRE);
            // Continue passes through scene 7 before reaching map scene 10.
            again.awaitScene(7);
            again.awaitScene(10);
            Saved loaded = new Saved(again);
            assertEquals(saved.x, loaded.x);
            assertEquals(saved.y, loaded.y);
            // The fourth member returns in the team order and lastIndex, and actor 3 is visible on
            // the map.
            assertArrayEquals(new byte[]{0, 1, 2, 3}, loaded.team);
            assertEquals(3, loaded.lastIndex);
            assertTrue(Phone.visible(again.actor(3)));
            assertArrayEquals(saved.levels, loaded.levels);
            assertEquals(saved.gold, loaded.gold);
            assertArrayEquals(saved.flags, loaded.flags);
            assertEquals(saved.hint, loaded.hint);
            // All 36 bag slots are compared whole. Worn gear is compared only on its first field,
            // for heroes 0 to 2 and equipment types 0 to 6.
            for (int i = 0; i < 36; i++) {
                assertArrayEquals("bag slot " + i, saved.bag[i], loaded.bag[i]);
            }
            for (int hero = 0; hero < 3; hero++) {
                for (int type = 0; type < 7; type++) {
                    assertEquals(saved.worn[hero][type][0], loaded.worn[hero][type][0]);
                }
            }
            // Chests 1 and 51 stay open, chest 2 closed; 虬龙 is no longer standing in the village.
            assertEquals(1, again.actorInt(again.actor(8), "anim"));
            assertEquals(0, again.actorInt(again.actor(9), "anim"));
            assertEquals(1, again.actorInt(again.actor(10), "anim"));
            assertFalse(Phone.visible(again.actor(6)));
        } finally {
            again.quit();
        }
    }

    @Test
    public void whileFlyingTheGameDataKeepsTheFlyersPlace() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // The flyer is moved to 300,200 and flying is set before writing, so the written data
            // carries both.
            Object flyer = phone.get("ResourceLoader", "flyer");
            flyer.getClass().getMethod("moveTo", int.class, int.class, byte.class).invoke(flyer, 300, 200, (byte) 0);
            phone.set("GameCanvas", "flying", true);
            phone.call("GameCanvas", "writeSlotData", (byte) 0, true);
            byte[] game = (byte[]) phone.call("GameCanvas", "writeGameData");
            // flying is cleared after writing, so reading true back proves it came from the data;
            // startX and startY must equal the flyer's 300 and 200.
            phone.set("GameCanvas", "flying", false);

            phone.call("GameCanvas", "readGameData", (Object) game);
            assertTrue((Boolean) phone.get("GameCanvas", "flying"));
            assertEquals(300, phone.num("BattleManager", "startX"));
            assertEquals(200, phone.num("BattleManager", "startY"));
        } finally {
            phone.quit();
        }
    }

    /**
     * The order of these names fixes each flag's index in the array flags returns, which the
     * expected array in the first test follows.
     */
    private static final String[] FLAGS = {"storyFlags", "openedChests", "actorFlagsLow", "actorFlagsHigh", "eventFlags"};

    private static long[] flags(Phone phone) throws Exception {
        long[] values = new long[FLAGS.length];
        for (int i = 0; i < values.length; i++) {
            // Each flag set is a long bit field, e.g. chests 1 and 51 are bits 1 and 51.
            values[i] = (Long) phone.get("GameCanvas", FLAGS[i]);
        }
        return values;
    }

    // A copy of what a save keeps, taken from the running game.
    private static final class Saved {
        final int x, y, lastIndex, gold, hint;
        final byte[] team, levels;
        final long[] flags;
        final short[][] bag;
        final short[][][] worn;

        /**
         * Every array is cloned here, so later play or the phone's quit leaves the snapshot as it
         * was taken.
         */
        Saved(Phone phone) throws Exception {
            x = phone.actorInt(phone.leader(), "x");
            y = phone.actorInt(phone.leader(), "y");
            lastIndex = phone.num("BattleManager", "lastIndex");
            gold = phone.gold();
            hint = phone.num("GameCanvas", "questHintIndex");
            team = ((byte[]) phone.get("BattleManager", "teamOrder")).clone();
            levels = ((byte[]) phone.get("BattleManager", "levels")).clone();
            flags = flags(phone);
            bag = deepCopy((short[][]) phone.get("BattleManager", "itemSlots"));
            // equipSlots is three levels deep, so each hero's rows are deep-copied separately.
            short[][][] slots = (short[][][]) phone.get("BattleManager", "equipSlots");
            worn = new short[slots.length][][];
            for (int i = 0; i < slots.length; i++) {
                worn[i] = deepCopy(slots[i]);
            }
        }

        private static short[][] deepCopy(short[][] rows) {
            // Each row is cloned, since cloning the outer array alone would share its rows with
            // the game.
            short[][] copy = new short[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                copy[i] = rows[i].clone();
            }
            return copy;
        }
    }
}
