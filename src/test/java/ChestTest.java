/*
 * Checks chests on the running game. The tests teleport next to a chest, wait for its interaction
 * box and press confirm. They then read the bag, the gold, the opened flag and the chest actor's
 * lid frame. The first test opens an item chest and a gold chest and tries them again. The second
 * fills the bag, declines the paid chest's key, then opens that chest once a save byte is changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chests (job 3): an item or gold once, opened for good; a full bag or an unpaid chest key keeps them closed. */
public class ChestTest {
    // Map 0's chests (m/0a.txt): actor 8 chest 1 with two potions (700), actor 9 chest 2 with 500 gold,
    // actor 10 chest 51, a paid one, with item 5.
    private static final int POTION_CHEST = 8, GOLD_CHEST = 9, PAID_CHEST = 10;

    @Test
    public void aChestGivesItsItemOrGoldOnceAndStaysOpened() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.teleport(48, 312);
            // itemMode 32 is the chest's box, and interactionTargetId holds the chest number, not
            // the actor index.
            phone.await("the chest's box", () -> phone.num("GameCanvas", "itemMode") == 32);
            assertEquals(1, phone.num("GameCanvas", "interactionTargetId"));
            phone.press(Phone.FIRE);
            assertTrue("the reward shows", (Boolean) phone.get("GameCanvas", "effectActive"));
            assertEquals(2, phone.count(700));
            assertTrue(opened(phone, 1));
            assertEquals("the lid shows opened", 1, phone.actorInt(phone.actor(POTION_CHEST), "anim"));
            closeReward(phone);

            // Confirming again at the same spot gives no reward and leaves the potion count at 2.
            phone.press(Phone.FIRE);
            assertFalse("no second reward", (Boolean) phone.get("GameCanvas", "effectActive"));
            assertEquals(2, phone.count(700));
            // Stepping away and back makes the game check again; after the wait the opened chest
            // gives no box, so itemMode is -1.
            phone.teleport(48, 260);
            phone.teleport(48, 312);
            Thread.sleep(300);
            assertEquals("an opened chest offers nothing", -1, phone.num("GameCanvas", "itemMode"));

            phone.teleport(96, 312);
            phone.await("the gold chest's box", () -> phone.num("GameCanvas", "interactionTargetId") == 2);
            phone.press(Phone.FIRE);
            assertEquals(500, phone.gold());
            closeReward(phone);
            assertTrue(opened(phone, 2));
            assertEquals(1, phone.actorInt(phone.actor(GOLD_CHEST), "anim"));
            assertEquals(2, phone.count(700));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aFullBagOrAnUnpaidChestKeyKeepsTheChestClosed() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");
            // Item 100 in every row leaves no free slot.
            for (short[] slot : bag) {
                slot[0] = 100;
            }
            phone.teleport(48, 312);
            phone.await("the chest's box", () -> phone.num("GameCanvas", "itemMode") == 32);
            phone.press(Phone.FIRE);
            assertTrue((Boolean) phone.get("ScreenDrawer", "messageVisible"));
            assertEquals("背包空间不足", phone.get("ScreenDrawer", "messageText"));
            assertFalse(opened(phone, 1));
            // count returns -1 when the item is not in the bag.
            assertEquals(-1, phone.count(700));
            assertEquals(0, phone.actorInt(phone.actor(POTION_CHEST), "anim"));
            // The confirm is sent only after messageFrame reaches 4, and it then closes the
            // message.
            phone.await("the message to read keys", () -> phone.num("ScreenDrawer", "messageFrame") >= 4);
            phone.press(Phone.FIRE);
            assertFalse((Boolean) phone.get("ScreenDrawer", "messageVisible"));
            // -1 in column 0 marks an empty row, which clears the bag for the paid chest's item.
            for (short[] slot : bag) {
                slot[0] = -1;
            }

            phone.teleport(424, 312);
            phone.await("the paid chest's box", () -> phone.num("GameCanvas", "interactionTargetId") == 51);
            phone.press(Phone.FIRE);
            // Without the key, confirming on chest 51 opens menu scene -2 offering item 6. The
            // right soft key declines and returns to map scene 10 with the chest still shut.
            assertEquals("the chest key is offered", -2, phone.scene());
            assertEquals(6, ((byte[]) phone.get("GameCanvas", "menuItemIds"))[0]);
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(10, phone.scene());
            assertFalse(opened(phone, 51));
            assertEquals(-1, phone.count(5));

            ((byte[]) phone.get("GameCanvas", "saveData"))[6] = -100;
            // With save byte 6 set to -100, the same confirm opens the chest directly: no menu,
            // the reward shows and item 5 is in the bag.
            phone.press(Phone.FIRE);
            assertEquals(10, phone.scene());
            assertTrue((Boolean) phone.get("GameCanvas", "effectActive"));
            assertTrue(opened(phone, 51));
            assertEquals(1, phone.count(5));
            assertEquals(1, phone.actorInt(phone.actor(PAID_CHEST), "anim"));
        } finally {
            phone.quit();
        }
    }


    private static boolean opened(Phone phone, int chest) throws Exception {
        // isChestOpened takes a byte chest number, so the int is cast.
        return (Boolean) phone.call("GameCanvas", "isChestOpened", (byte) chest);
    }

    private static void closeReward(Phone phone) throws Exception {
        // The confirm is sent only after the reward has fully scrolled in, with effectTick
        // reaching rowHeight.
        phone.await("the reward to open", () -> phone.num("GameCanvas", "effectTick") >= phone.num("GameCanvas", "rowHeight"));
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("GameCanvas", "effectActive"));
    }
}
