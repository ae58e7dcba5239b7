import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The purchase menu and the paid gates (job 6): every SMS purchase answers unpaid in the emulator,
 * so nothing unlocks; and past the paid chapter when test code marks it bought (job 7).
 */
public class PurchaseTest {
    private static final int KEY_9 = 57;

    @Test
    public void everyFeatureAnswersUnpaidAndNothingIsUnlockedOrSavedAsBought() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            byte[] saveData = (byte[]) phone.get("GameCanvas", "saveData");
            byte[] before = saveData.clone();
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(-2, phone.scene());
            assertTrue((Boolean) phone.get("GameCanvas", "inMenu"));
            byte[] features = (byte[]) phone.get("GameCanvas", "menuItemIds");
            assertEquals(8, features.length);
            for (int i = 0; i < features.length; i++) {
                assertEquals(i, phone.num("GameCanvas", "menuCursor"));
                phone.press(Phone.FIRE);
                assertFalse("feature " + features[i] + " shows its description", (Boolean) phone.get("GameCanvas", "inMenu"));
                assertEquals(0, phone.num("GameCanvas", "subScene"));
                assertFalse(((String[]) phone.get("GameCanvas", "descriptionLines"))[0].isEmpty());
                assertEquals("feature " + features[i] + ": sending, then failed", Arrays.asList(0, -1, -3), pressAndWatch(phone, Phone.LEFT_SOFT));
                phone.press(Phone.RIGHT_SOFT);
                assertTrue((Boolean) phone.get("GameCanvas", "inMenu"));
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(10, phone.scene());
            assertArrayEquals("nothing unlocked", before, saveData);
            assertEquals("no gold added", 0, phone.call("BattleManager", "getEnergy"));
            assertArrayEquals("no levels added", new byte[]{1, 1, 1, 99}, (byte[]) phone.get("BattleManager", "levels"));
            assertEquals("no items added", -1, ((short[][]) phone.get("BattleManager", "itemSlots"))[0][0]);
            assertEquals(1, phone.num("GameCanvas", "lineHeight"));
            assertEquals(1, phone.num("GameCanvas", "smsPriceMultiplier"));
        } finally {
            phone.quit();
        }
        Phone again = Phone.restart();
        try {
            again.awaitScene(3);
            assertArrayEquals("nothing saved as bought in zy_l3", new byte[15], (byte[]) again.get("GameCanvas", "saveData"));
        } finally {
            again.quit();
        }
    }

    @Test
    public void unpaidTheChapterGateStopsTheStoryAndFlyingIsRefused() throws Exception {
        Phone phone = onTheMountain();
        try {
            phone.press(KEY_9);
            assertTrue((Boolean) phone.get("ScreenDrawer", "messageVisible"));
            assertEquals("请在功能菜单开启", phone.get("ScreenDrawer", "messageText"));
            assertFalse("no flying", (Boolean) phone.get("GameCanvas", "useHeroSelect"));
            phone.await("the message to read keys", () -> phone.num("ScreenDrawer", "messageFrame") >= 4);
            phone.press(Phone.FIRE);

            phone.call("GameCanvas", "setStoryFlag", (byte) 3);
            phone.teleport(320, 440);
            assertEquals("宝图的封印需要开通全部剧情才能解开。", said(phone));
            confirm(phone);
            phone.awaitScene(-2);
            assertEquals("the paid chapter is offered", 0, ((byte[]) phone.get("GameCanvas", "menuItemIds"))[0]);
            assertEquals(Arrays.asList(0, -1, -3), pressAndWatch(phone, Phone.LEFT_SOFT));
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(10);
            Thread.sleep(1000);
            assertEquals("the script stopped at the gate", 10, phone.scene());
            assertNull(phone.get("GameCanvas", "messageChars"));
            assertFalse(phone.busy());
            assertEquals(0, ((byte[]) phone.get("GameCanvas", "saveData"))[0]);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aDefeatOffersTheUnpaidReviveThenReturnsToTheTitle() throws Exception {
        Phone phone = onTheMountain();
        try {
            phone.teleport(320, 440);
            phone.await("the boss battle", () -> {
                if (phone.scene() == 9 && ready(phone)) {
                    phone.press(Phone.FIRE);
                }
                return phone.scene() == 8;
            });
            short[][] stats = (short[][]) phone.get("BattleManager", "currentStats");
            for (short[] hero : stats) {
                hero[0] = 1;
            }
            for (int i = 0; i < 150 && phone.scene() == 8; i++) {
                phone.press(Phone.FIRE);
            }
            assertEquals("defeated, the revive is offered", -2, phone.scene());
            assertEquals(4, ((byte[]) phone.get("GameCanvas", "menuItemIds"))[0]);
            assertEquals(Arrays.asList(0, -1, -3), pressAndWatch(phone, Phone.LEFT_SOFT));
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(4);
            assertArrayEquals("not revived with levels", new byte[]{1, 1, 1, 99}, (byte[]) phone.get("BattleManager", "levels"));
            assertEquals(0, ((byte[]) phone.get("GameCanvas", "saveData"))[4]);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void paidTheStoryPassesTheGateTheEndingScrollsAndAnyKeyReturnsToTheTitle() throws Exception {
        Phone phone = onTheMountain();
        try {
            ((byte[]) phone.get("GameCanvas", "saveData"))[0] = -100;
            phone.call("GameCanvas", "setStoryFlag", (byte) 3);
            phone.teleport(320, 440);
            assertEquals("宝图的封印需要开通全部剧情才能解开。", said(phone));
            confirm(phone);
            assertEquals("the gate passed", "封印解开了！", said(phone));
            confirm(phone);
            phone.awaitScene(15);
            int tick = phone.num("GameCanvas", "sceneTick");
            Thread.sleep(300);
            assertTrue("the ending scrolls", phone.num("GameCanvas", "sceneTick") > tick);
            assertFalse((Boolean) phone.get("GameCanvas", "endingDone"));
            // Down speeds the scroll up; it is let go a little before the end.
            int last = 2 * (phone.num("GameCanvas", "endingLineCount") * 25 + 102) - 30;
            phone.canvas.getClass().getMethod("keyPressed", int.class).invoke(phone.canvas, Phone.DOWN);
            long end = System.currentTimeMillis() + 40000;
            while (phone.num("GameCanvas", "sceneTick") < last && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            phone.canvas.getClass().getMethod("keyReleased", int.class).invoke(phone.canvas, Phone.DOWN);
            phone.await("the end of the ending", () -> (Boolean) phone.get("GameCanvas", "endingDone"));
            Thread.sleep(300);
            assertEquals("the ending waits for a key", 15, phone.scene());
            phone.press(Phone.FIRE);
            phone.awaitScene(4);
        } finally {
            phone.quit();
        }
    }


    // A new game, the elder's talk marked done, through the village exit to the mountain.
    private static Phone onTheMountain() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        phone.toMountain();
        assertEquals(10, phone.scene());
        return phone;
    }

    // Holds a key and records the purchase screen's sub-scenes until a failure shows (or 2 s pass).
    private static List<Integer> pressAndWatch(Phone phone, int key) throws Exception {
        List<Integer> seen = new ArrayList<>();
        phone.canvas.getClass().getMethod("keyPressed", int.class).invoke(phone.canvas, key);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            int sub = phone.num("GameCanvas", "subScene");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != sub) {
                seen.add(sub);
            }
            if (sub == -3) {
                break;
            }
            Thread.sleep(2);
        }
        phone.canvas.getClass().getMethod("keyReleased", int.class).invoke(phone.canvas, key);
        Thread.sleep(150);
        return seen;
    }

    private static String said(Phone phone) throws Exception {
        phone.await("a dialogue", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
        return new String((char[]) phone.get("GameCanvas", "messageChars"));
    }

    private static boolean ready(Phone phone) throws Exception {
        return !((Boolean) phone.get("GameCanvas", "messageShown") && phone.num("GameCanvas", "messageAnimTick") < 4
                || (Boolean) phone.get("GameCanvas", "effectActive") && phone.num("GameCanvas", "effectTick") < phone.num("GameCanvas", "rowHeight"));
    }

    private static void confirm(Phone phone) throws Exception {
        phone.await("the dialogue to open", () -> ready(phone));
        phone.press(Phone.FIRE);
    }
}
