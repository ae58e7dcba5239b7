import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu: the left soft key on the map opens ShopMenu mode 0 in scene 11. */
public class GameMenuTest {
    private static final int STATUS = 0, EQUIPMENT = 1, BAG = 2, SAVE = 3, VOLUME = 4, TEXT = 5, TITLE = 6;

    @Test
    public void pagesShowStatusEquipmentSaveVolumeAndText() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.press(Phone.LEFT_SOFT);
            phone.awaitScene(11);

            // Status: left and right go through the three heroes.
            open(phone, STATUS);
            phone.press(Phone.RIGHT);
            assertEquals(1, menu(phone, "selectedSlot"));
            phone.press(Phone.LEFT);
            phone.press(Phone.LEFT);
            assertEquals(2, menu(phone, "selectedSlot"));
            close(phone);

            // Equipment: up and down walk the seven slots, left and right the heroes.
            open(phone, EQUIPMENT);
            phone.press(Phone.UP);
            assertEquals(6, menu(phone, "quantity"));
            phone.press(Phone.DOWN);
            phone.press(Phone.DOWN);
            assertEquals(1, menu(phone, "quantity"));
            phone.press(Phone.RIGHT);
            assertEquals(1, menu(phone, "selectedSlot"));
            close(phone);

            // Save: asks, writes the record store "zy_l1", then asks about overwriting next time.
            phone.call("BattleManager", "setEnergy", 4321);
            open(phone, SAVE);
            assertEquals(36, menu(phone, "messageId"));
            phone.press(Phone.FIRE);
            assertEquals(38, menu(phone, "messageId"));
            phone.press(Phone.FIRE);
            assertEquals(0, menu(phone, "subState"));
            phone.call("BattleManager", "setEnergy", 0);
            assertTrue((Boolean) phone.call("GameCanvas", "loadRecordStore", "zy_l1"));
            assertEquals(4321, phone.gold());
            phone.press(Phone.FIRE);
            assertEquals(37, menu(phone, "messageId"));
            close(phone);

            // Volume: right and left change the level within 0..8, fire returns.
            open(phone, VOLUME);
            phone.press(Phone.LEFT);
            assertEquals(0, phone.num("ResourceLoader", "volumeLevel"));
            phone.press(Phone.RIGHT);
            assertEquals(1, phone.num("ResourceLoader", "volumeLevel"));
            phone.press(Phone.FIRE);
            assertEquals(0, menu(phone, "subState"));

            // Text: the list scrolls to its end while down is held.
            open(phone, TEXT);
            assertSame(phone.get("TextTable", "instructionTexts"), phone.get("GameCanvas", "listTexts"));
            phone.hold(Phone.DOWN, 1000);
            assertEquals(((String[]) phone.get("TextTable", "instructionTexts")).length - 6, menu(phone, "listScroll"));
            close(phone);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void bagComparesEquipsUsesAPotionAndDiscards() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // Bag: [0] hero 0's sword 5 (attack +450, two bonus pairs), [1] two potions 700 (HP
            // +80), [2] hero 0's armour 201.
            phone.call("BattleManager", "addItem", 5, 1, false);
            phone.call("BattleManager", "addItem", 700, 2, false);
            phone.call("BattleManager", "addItem", 201, 1, false);

            phone.press(Phone.LEFT_SOFT);
            phone.awaitScene(11);
            open(phone, BAG);

            // The compare view weighs the bag's sword against the weapon of the hero chosen.
            phone.press(Phone.FIRE);
            assertTrue((Boolean) phone.get("ShopMenu", "popupOpen"));
            assertEquals(450, ((int[]) phone.get("ShopMenu", "bagItemStats"))[2]);
            assertEquals(28, ((int[]) phone.get("ShopMenu", "equippedItemStats"))[2]);
            phone.press(Phone.DOWN);
            assertEquals(24, ((int[]) phone.get("ShopMenu", "equippedItemStats"))[2]);
            phone.press(Phone.UP);

            // Equip: the sword goes on hero 0, the old sword 0 comes back into the bag.
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
            assertFalse((Boolean) phone.get("ShopMenu", "popupOpen"));
            short[][][] worn = (short[][][]) phone.get("BattleManager", "equipSlots");
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");
            assertEquals(5, worn[0][0][0]);
            phone.press(Phone.FIRE); // closes "装备成功"

            // The old sword does not fit hero 1.
            phone.press(Phone.FIRE);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE); // closes "不适用此装备"
            assertEquals(8, worn[1][0][0]);
            assertEquals(0, bag[0][0]);
            phone.press(Phone.RIGHT_SOFT);

            // A potion is used on hero 0; one is left.
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
            assertEquals(1, bag[1][7]);
            phone.press(Phone.FIRE); // closes "使用成功"

            // Discard: the armour's slot is emptied.
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals(-1, bag[2][0]);
            assertArrayEquals(new short[]{0, 700}, new short[]{bag[0][0], bag[1][0]});

            close(phone);
            close(phone);
            phone.awaitScene(10);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aNewGameAfterGoingBackToTheTitleStartsFromScratch() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // A game under way: 虬龙 in the party, gold, a sword in the bag, every flag set.
            phone.talkTo(340, 236);
            assertEquals(3, phone.num("BattleManager", "lastIndex"));
            phone.call("BattleManager", "setEnergy", 999);
            phone.call("BattleManager", "addItem", 5, 1, false);
            for (String flag : NEW_GAME_FLAGS) {
                phone.set("GameCanvas", flag, -1L);
            }

            // Back to title: the right soft key declines, fire goes through scene 13 to the title.
            phone.press(Phone.LEFT_SOFT);
            phone.awaitScene(11);
            open(phone, TITLE);
            close(phone);
            assertEquals(11, phone.scene());
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
            phone.awaitScene(4);
            assertEquals(13, phone.num("GameCanvas", "previousScene"));
            assertNull(phone.get("ResourceLoader", "actors"));
            phone.newGame();

            assertArrayEquals(new byte[]{0, 1, 2, -1}, (byte[]) phone.get("BattleManager", "teamOrder"));
            assertEquals(2, phone.num("BattleManager", "lastIndex"));
            assertEquals(0, phone.gold());
            assertEquals(-1, ((short[][]) phone.get("BattleManager", "itemSlots"))[0][0]);
            long[] flags = new long[NEW_GAME_FLAGS.length];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = (Long) phone.get("GameCanvas", NEW_GAME_FLAGS[i]);
            }
            assertArrayEquals("only the opening's story flag 0", new long[]{1, 0, 0, 0}, flags);
            assertTrue("虬龙 stands in the village again", Phone.visible(phone.actor(6)));
        } finally {
            phone.quit();
        }
    }

    // The flag words a new game clears.
    private static final String[] NEW_GAME_FLAGS = {"storyFlags", "openedChests", "actorFlagsLow", "eventFlags"};

    // From the page list: down to the page, then fire.
    private static void open(Phone phone, int page) throws Exception {
        while (menu(phone, "cursor") != page) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(1, menu(phone, "subState"));
    }

    private static void close(Phone phone) throws Exception {
        phone.press(Phone.RIGHT_SOFT);
    }

    private static int menu(Phone phone, String field) throws Exception {
        return phone.num("ShopMenu", field);
    }
}
