/*
 * Drives the game through Phone, which presses keys and reads or writes game fields by reflection,
 * to check the purchase menu and the paid chapter gate. Each test starts a phone on a map and acts
 * through key presses, teleports or direct calls. It then asserts on scene numbers and field
 * values and quits the phone in a finally block. The first test then restarts the phone to read
 * what was stored. The unpaid tests expect saveData to stay unchanged, while the paid test writes
 * -100 into saveData[0] itself to take the bought path.
 */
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
    /**
     * Key code 57 is the character code of '9', the key pressed on the mountain to try flying.
     */
    private static final int KEY_9 = 57;

    @Test
    public void aFeatureAnswersUnpaidAndNothingIsUnlockedOrSavedAsBought() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // saveData is the game's live array, not a copy, so comparing it with the clone taken
            // next catches any byte the purchase attempt writes.
            byte[] saveData = (byte[]) phone.get("GameCanvas", "saveData");
            byte[] before = saveData.clone();
            // Right soft on the map opens the function menu: scene -2, with eight item ids.
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(-2, phone.scene());
            assertTrue((Boolean) phone.get("GameCanvas", "inMenu"));
            assertEquals(8, ((byte[]) phone.get("GameCanvas", "menuItemIds")).length);
            phone.press(Phone.FIRE);                              // 连升５级, the first feature
            assertFalse("the feature shows its description", (Boolean) phone.get("GameCanvas", "inMenu"));
            assertFalse(((String[]) phone.get("GameCanvas", "descriptionLines"))[0].isEmpty());
            // An unpaid SMS moves subScene from 0 to -1 while sending, then to -3 on failure;
            // pressAndWatch records each distinct value in order.
            assertEquals("sending, then failed", Arrays.asList(0, -1, -3), pressAndWatch(phone, Phone.LEFT_SOFT));
            phone.press(Phone.RIGHT_SOFT);
            assertTrue((Boolean) phone.get("GameCanvas", "inMenu"));
            // A second right soft leaves the menu and returns to map scene 10.
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(10, phone.scene());
            assertArrayEquals("nothing unlocked", before, saveData);
            assertArrayEquals("no levels added", new byte[]{1, 1, 1, 99}, (byte[]) phone.get("BattleManager", "levels"));
        } finally {
            phone.quit();
        }
        // After the restart, title scene 3 has read the stored 15-byte save block, which must
        // still be all zero.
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
        Phone phone = Phone.onTheMountain();
        try {
            phone.press(KEY_9);
            assertTrue((Boolean) phone.get("ScreenDrawer", "messageVisible"));
            assertEquals("请在功能菜单开启", phone.get("ScreenDrawer", "messageText"));
            assertFalse("no flying", (Boolean) phone.get("GameCanvas", "flying"));
            // FIRE is pressed only once messageFrame reaches 4; an earlier press would not close
            // the message.
            phone.await("the message to read keys", () -> phone.num("ScreenDrawer", "messageFrame") >= 4);
            phone.press(Phone.FIRE);

            // Story flag 3 and the teleport to 320,440 put the hero on the chapter gate, whose
            // outcome in these tests follows saveData[0].
            phone.call("GameCanvas", "setStoryFlag", (byte) 3);
            phone.teleport(320, 440);
            assertEquals("宝图的封印需要开通全部剧情才能解开。", phone.said());
            phone.confirm();
            phone.awaitScene(-2);
            // Item id 0 in the first menu slot is the paid chapter.
            assertEquals("the paid chapter is offered", 0, ((byte[]) phone.get("GameCanvas", "menuItemIds"))[0]);
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(10);
            // The one-second wait gives the story time to run on. Staying in scene 10 with no
            // message and not busy shows it stopped.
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
    public void paidTheStoryPassesTheGateTheEndingScrollsAndAnyKeyReturnsToTheTitle() throws Exception {
        Phone phone = Phone.onTheMountain();
        // Writing -100 into saveData[0] marks the paid chapter bought, so the gate passes.
        try {
            ((byte[]) phone.get("GameCanvas", "saveData"))[0] = -100;
            phone.call("GameCanvas", "setStoryFlag", (byte) 3);
            phone.teleport(320, 440);
            assertEquals("宝图的封印需要开通全部剧情才能解开。", phone.said());
            phone.confirm();
            assertEquals("the gate passed", "封印解开了！", phone.said());
            phone.confirm();
            phone.awaitScene(15);
            // sceneTick is sampled 300 ms apart to show the ending is advancing rather than
            // frozen.
            int tick = phone.num("GameCanvas", "sceneTick");
            Thread.sleep(300);
            assertTrue("the ending scrolls", phone.num("GameCanvas", "sceneTick") > tick);
            assertFalse((Boolean) phone.get("GameCanvas", "endingDone"));
            // Down speeds the scroll up; it is let go a little before the end.
            int last = 2 * (phone.num("GameCanvas", "endingLineCount") * 25 + 102) - 30;
            // With, say, 10 ending lines the loop waits for tick 2 * (10 * 25 + 102) - 30 = 674.
            // keyPressed is invoked directly so Down stays held until keyReleased below, and the
            // wait is capped at 40 s.
            phone.canvas.getClass().getMethod("keyPressed", int.class).invoke(phone.canvas, Phone.DOWN);
            long end = System.currentTimeMillis() + 40000;
            while (phone.num("GameCanvas", "sceneTick") < last && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            phone.canvas.getClass().getMethod("keyReleased", int.class).invoke(phone.canvas, Phone.DOWN);
            phone.await("the end of the ending", () -> (Boolean) phone.get("GameCanvas", "endingDone"));
            // Scene 15 must still hold 300 ms after endingDone, showing the ending waits for a
            // key; FIRE then leads to title menu scene 4.
            Thread.sleep(300);
            assertEquals("the ending waits for a key", 15, phone.scene());
            phone.press(Phone.FIRE);
            phone.awaitScene(4);
        } finally {
            phone.quit();
        }
    }


    // Holds a key and records the purchase screen's sub-scenes until a failure shows (or 2 s pass).
    private static List<Integer> pressAndWatch(Phone phone, int key) throws Exception {
        List<Integer> seen = new ArrayList<>();
        phone.canvas.getClass().getMethod("keyPressed", int.class).invoke(phone.canvas, key);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            int sub = phone.num("GameCanvas", "subScene");
            // Only changes are appended, so a sub-scene seen over many 2 ms polls appears once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != sub) {
                seen.add(sub);
            }
            // Reaching -3 ends the watch at once; otherwise it runs the full 2 s.
            if (sub == -3) {
                break;
            }
            Thread.sleep(2);
        }
        // The key is released whatever was seen, and the 150 ms pause lets the game handle the
        // release before the caller's next press.
        phone.canvas.getClass().getMethod("keyReleased", int.class).invoke(phone.canvas, key);
        Thread.sleep(150);
        return seen;
    }
}
