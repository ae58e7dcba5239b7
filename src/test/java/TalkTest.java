import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking to people (job 2) and the quest hint on key 0 (job 4). */
public class TalkTest {
    private static final int KEY_0 = 48;

    @Test
    public void theNameBoxShowsFireTalksAndTheEldersChoiceBranches() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.teleport(168, 154);
            phone.await("the elder's name box", () -> phone.num("GameCanvas", "itemMode") == 8);
            assertEquals(13, phone.num("GameCanvas", "itemState"));
            assertEquals("村长", ((String[]) phone.get("ItemManager", "actorNames"))[13]);

            // Refused: nothing given, no new hint.
            confirm(phone);
            assertEquals("年轻人，你们在找天地乾坤图？", said(phone));
            assertEquals("村长", phone.get("GameCanvas", "messageTitle"));
            confirm(phone);
            phone.await("the choice list", () -> (Boolean) phone.get("GameCanvas", "listActive"));
            assertEquals("是的 不是", String.join(" ", (String[]) phone.get("GameCanvas", "listItems")));
            phone.await("the list to open", () -> ready(phone));
            phone.press(Phone.DOWN);
            confirm(phone);
            assertEquals("那你们随便看看吧。", said(phone));
            phone.talkThrough();
            assertEquals(0, phone.call("BattleManager", "getEnergy"));
            assertEquals(-1, potions(phone));
            assertEquals(0, phone.num("GameCanvas", "selectedSlot"));
            assertFalse((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 1));

            // Asked again, yes: gold, three potions and the next quest hint.
            confirm(phone);
            said(phone);
            confirm(phone);
            phone.await("the choice list", () -> (Boolean) phone.get("GameCanvas", "listActive"));
            confirm(phone);
            assertEquals("宝图被妖王夺走，藏在南边的青石山。这些盘缠你们拿着。", said(phone));
            phone.talkThrough();
            assertEquals(300, phone.call("BattleManager", "getEnergy"));
            assertEquals(3, potions(phone));
            assertEquals(1, phone.num("GameCanvas", "selectedSlot"));
            assertTrue((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 1));

            // Once told, the elder only gives advice.
            confirm(phone);
            assertEquals("青石山在村子南边，路上小心妖怪。", said(phone));
            phone.talkThrough();
            assertEquals(300, phone.call("BattleManager", "getEnergy"));
            assertEquals(3, potions(phone));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aLongTextShowsItsNextPageBeforeClosing() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.teleport(88, 218);
            phone.await("the child's name box", () -> phone.num("GameCanvas", "itemState") == 1);
            confirm(phone);
            String said = said(phone);
            assertTrue(said.startsWith("大哥哥") && said.endsWith("一定要小心啊！"));
            assertEquals(0, phone.num("GameCanvas", "messageScroll"));
            phone.await("the first page", () -> phone.num("GameCanvas", "messageCharCount") > 0);
            int firstPage = phone.num("GameCanvas", "messageCharCount");
            assertTrue("the text does not fit one page", firstPage < said.length());
            confirm(phone);
            assertTrue("fire shows the next page", (Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals(firstPage, phone.num("GameCanvas", "messageScroll"));
            phone.await("the last page", () -> phone.num("GameCanvas", "messageCharCount") == said.length());
            confirm(phone);
            assertFalse("fire on the last page closes", (Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals(10, phone.scene());
            assertFalse(phone.busy());
        } finally {
            phone.quit();
        }
    }

    @Test
    public void keyZeroShowsTheQuestHintAndFireClosesIt() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            String[] hints = (String[]) phone.get("ItemManager", "itemPairs");
            phone.press(KEY_0);
            assertEquals(hints[1], said(phone));
            assertEquals("任务提示", phone.get("GameCanvas", "messageTitle"));
            confirm(phone);
            assertFalse((Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals(10, phone.scene());
            assertFalse(phone.busy());

            // Read next to a person, the hint leaves the name box and the talk as they were.
            phone.teleport(168, 154);
            phone.await("the elder's name box", () -> phone.num("GameCanvas", "itemMode") == 8);
            phone.press(KEY_0);
            assertEquals(hints[1], said(phone));
            confirm(phone);
            assertNull(text(phone));
            assertEquals(8, phone.num("GameCanvas", "itemMode"));
            assertEquals(13, phone.num("GameCanvas", "itemState"));
            confirm(phone);
            assertEquals("年轻人，你们在找天地乾坤图？", said(phone));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aFullBagStopsTheEldersRewardsWithoutLettingHisGoldBeCollectedAgain() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            for (short[] slot : (short[][]) phone.get("BattleManager", "itemSlots")) {
                slot[0] = 100;
            }
            phone.teleport(168, 154);
            phone.await("the elder's name box", () -> phone.num("GameCanvas", "itemMode") == 8);
            for (int talk = 1; talk <= 2; talk++) {
                confirm(phone);
                said(phone);
                phone.talkThrough();
                assertEquals("背包空间不足", phone.get("ScreenDrawer", "messageText"));
                phone.await("the message to read keys", () -> phone.num("ScreenDrawer", "messageFrame") >= 4);
                phone.press(Phone.FIRE);
                assertFalse((Boolean) phone.get("ScreenDrawer", "messageVisible"));
                assertEquals(-1, potions(phone));
            }
            int gold = (Integer) phone.call("BattleManager", "getEnergy");
            assertTrue("the elder's 300 gold is given once, not on every talk: " + gold, gold <= 300);
        } finally {
            phone.quit();
        }
    }


    // The potions (item 700) in the bag, -1 without any.
    private static int potions(Phone phone) throws Exception {
        for (short[] slot : (short[][]) phone.get("BattleManager", "itemSlots")) {
            if (slot[0] == 700) {
                return slot[7];
            }
        }
        return -1;
    }

    // The dialogue's text once one shows.
    private static String said(Phone phone) throws Exception {
        phone.await("a dialogue", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
        return text(phone);
    }

    private static String text(Phone phone) throws Exception {
        char[] chars = (char[]) phone.get("GameCanvas", "messageChars");
        return chars == null ? null : new String(chars);
    }

    // Whether the open dialogue, list or reward has finished opening and reads keys.
    private static boolean ready(Phone phone) throws Exception {
        return !((Boolean) phone.get("GameCanvas", "messageShown") && phone.num("GameCanvas", "messageAnimTick") < 4
                || (Boolean) phone.get("GameCanvas", "effectActive") && phone.num("GameCanvas", "effectTick") < phone.num("GameCanvas", "rowHeight")
                || (Boolean) phone.get("GameCanvas", "listActive") && phone.num("GameCanvas", "listAnimTick") < 4);
    }

    private static void confirm(Phone phone) throws Exception {
        phone.await("the popup to open", () -> ready(phone));
        phone.press(Phone.FIRE);
    }
}
