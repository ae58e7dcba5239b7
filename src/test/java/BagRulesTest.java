import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules under the bag: equipment swaps and the effects of potions. */
public class BagRulesTest {
    @Test
    public void equippingSwapsTheRowsAndRecomputesTheStats() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            short[][][] worn = (short[][][]) phone.get("BattleManager", "equipSlots");
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");
            short[][] max = (short[][]) phone.get("BattleManager", "computedStats");
            short[][] now = (short[][]) phone.get("BattleManager", "currentStats");

            // Sword 5 (attack +450, bonus pairs: stat 5 +4, MP +45) replaces sword 0 (attack +28).
            short[] before = max[0].clone();
            short mp = now[0][1];
            int row = add(phone, 5);
            short[] sword = bag[row].clone();
            phone.call("BattleManager", "swapEquipment", 0, row);
            assertArrayEquals(sword, worn[0][0]);
            assertEquals(0, bag[row][0]);
            assertEquals(before[2] + 450 - 28, max[0][2]);
            assertEquals(before[5] + 4, max[0][5]);
            assertEquals(before[1] + 45, max[0][1]);
            assertEquals(mp, now[0][1]); // a higher maximum does not refill
            assertEquals(max[0][2], now[0][2]);

            // Into an empty slot (type 3): the bag row is left empty.
            row = add(phone, 302);
            phone.call("BattleManager", "swapEquipment", 0, row);
            assertEquals(302, worn[0][3][0]);
            assertEquals(-1, bag[row][0]);
            assertEquals(before[3] + 17, max[0][3]);
            assertEquals(before[4] + 3, max[0][4]);

            // A charm with HP +40 swapped for one without: the maximum drops and cuts the HP.
            short hp = max[1][0];
            phone.call("BattleManager", "swapEquipment", 1, add(phone, 606));
            assertEquals(hp + 40, max[1][0]);
            now[1][0] = max[1][0];
            row = add(phone, 600);
            phone.call("BattleManager", "swapEquipment", 1, row);
            assertEquals(606, bag[row][0]);
            assertEquals(hp, max[1][0]);
            assertEquals(hp, now[1][0]);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void potionsRestoreUpToTheMaximum() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");
            short[][] max = (short[][]) phone.get("BattleManager", "computedStats");
            short[][] now = (short[][]) phone.get("BattleManager", "currentStats");

            // 700: HP +80, capped at the maximum, one potion used each time.
            int potions = (Integer) phone.call("BattleManager", "addItem", 700, 3, false);
            now[0][0] = 1;
            phone.call("BattleManager", "useItem", 0, potions);
            assertEquals(81, now[0][0]);
            now[0][0] = (short) (max[0][0] - 10);
            phone.call("BattleManager", "useItem", 0, potions);
            assertEquals(max[0][0], now[0][0]);
            assertEquals(1, bag[potions][7]);

            // 703: MP +40 on the hero chosen; the last one empties its slot.
            int ether = (Integer) phone.call("BattleManager", "addItem", 703, 1, false);
            now[1][1] = (short) (max[1][1] - 5);
            short otherMp = now[2][1];
            phone.call("BattleManager", "useItem", 1, ether);
            assertEquals(max[1][1], now[1][1]);
            assertEquals(otherMp, now[2][1]);
            assertEquals(-1, bag[ether][0]);

            // 706: stat 7 +50 for all three heroes.
            int tonic = (Integer) phone.call("BattleManager", "addItem", 706, 1, false);
            now[0][7] = (short) (max[0][7] - 60);
            now[1][7] = (short) (max[1][7] - 10);
            phone.call("BattleManager", "useItem", 0, tonic);
            assertArrayEquals(new short[]{(short) (max[0][7] - 10), max[1][7], max[2][7]},
                    new short[]{now[0][7], now[1][7], now[2][7]});

            // A sword is not used up as a potion.
            int sword = add(phone, 5);
            short[] hero = now[0].clone();
            phone.call("BattleManager", "useItem", 0, sword);
            assertEquals(5, bag[sword][0]);
            assertArrayEquals(hero, now[0]);

        } finally {
            phone.quit();
        }
    }


    private static int add(Phone phone, int item) throws Exception {
        return (Integer) phone.call("BattleManager", "addItem", item, 1, false);
    }
}
