/*
 * Drives the village map through the Phone harness. Each test teleports the party next to a person
 * and waits for the name box, then steps through the dialogue with confirm, said and talkThrough.
 * It checks gold, the count of item 700, the quest hint index and story flags after each step.
 * Every test wraps its steps in try/finally, so quit runs even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking to people (job 2) and the quest hint on key 0 (job 4). */
public class TalkTest {
    /**
     * 48 is the character code of '0', which is also the MIDP key code for the 0 key.
     */
    private static final int KEY_0 = 48;

    @Test
    public void theNameBoxShowsFireTalksAndTheEldersChoiceBranches() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // At 168,154 the party stands beside the elder, and itemMode turns 8 once the name box
            // for the person in reach is up.
            phone.teleport(168, 154);
            phone.await("the elder's name box", () -> phone.num("GameCanvas", "itemMode") == 8);
            // The same id, 13, picks the target and indexes actorNames, so the elder's name box
            // and message title agree.
            assertEquals(13, phone.num("GameCanvas", "interactionTargetId"));
            assertEquals("村长", ((String[]) phone.get("ItemManager", "actorNames"))[13]);

            // Refused: nothing given, no new hint.
            phone.confirm();
            assertEquals("年轻人，你们在找天地乾坤图？", phone.said());
            assertEquals("村长", phone.get("GameCanvas", "messageTitle"));
            phone.confirm();
            // The answers appear as a list only after the first line is confirmed; listActive
            // turns true before the list takes keys, hence the extra ready wait.
            phone.await("the choice list", () -> (Boolean) phone.get("GameCanvas", "listActive"));
            assertEquals("是的 不是", String.join(" ", (String[]) phone.get("GameCanvas", "listItems")));
            phone.await("the list to open", () -> phone.ready());
            // DOWN moves to the second answer, the refusal.
            phone.press(Phone.DOWN);
            phone.confirm();
            assertEquals("那你们随便看看吧。", phone.said());
            phone.talkThrough();
            // A refusal changes nothing: gold stays 0, item 700 stays absent (count -1, not 0),
            // the hint index stays 0 and story flag 1 stays unset.
            assertEquals(0, phone.gold());
            assertEquals(-1, phone.count(700));
            assertEquals(0, phone.num("GameCanvas", "questHintIndex"));
            assertFalse((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 1));

            // Asked again, yes: gold, three potions and the next quest hint.
            phone.confirm();
            phone.said();
            phone.confirm();
            phone.await("the choice list", () -> (Boolean) phone.get("GameCanvas", "listActive"));
            phone.confirm();
            assertEquals("宝图被妖王夺走，藏在南边的青石山。这些盘缠你们拿着。", phone.said());
            phone.talkThrough();
            // Saying yes pays 300 gold and three of item 700, moves the hint index from 0 to 1 and
            // sets story flag 1; with that flag set, the next talk takes the advice branch.
            assertEquals(300, phone.gold());
            assertEquals(3, phone.count(700));
            assertEquals(1, phone.num("GameCanvas", "questHintIndex"));
            assertTrue((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 1));

            // Once told, the elder only gives advice.
            phone.confirm();
            assertEquals("青石山在村子南边，路上小心妖怪。", phone.said());
            phone.talkThrough();
            // Gold and potions stay at 300 and 3, so the reward is not repeated.
            assertEquals(300, phone.gold());
            assertEquals(3, phone.count(700));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aLongTextShowsItsNextPageBeforeClosing() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // At 88,218 the target is id 1, whose text is longer than one page.
            phone.teleport(88, 218);
            phone.await("the child's name box", () -> phone.num("GameCanvas", "interactionTargetId") == 1);
            phone.confirm();
            String said = phone.said();
            assertTrue(said.startsWith("大哥哥") && said.endsWith("一定要小心啊！"));
            // messageScroll is the character offset where the shown page starts, and
            // messageCharCount grows as the page is typed out, so the page length is read only
            // once it is above 0.
            assertEquals(0, phone.num("GameCanvas", "messageScroll"));
            phone.await("the first page", () -> phone.num("GameCanvas", "messageCharCount") > 0);
            int firstPage = phone.num("GameCanvas", "messageCharCount");
            assertTrue("the text does not fit one page", firstPage < said.length());
            phone.confirm();
            assertTrue("fire shows the next page", (Boolean) phone.get("GameCanvas", "messageShown"));
            // After fire the next page starts where the first one ended: a first page of N
            // characters gives messageScroll N.
            assertEquals(firstPage, phone.num("GameCanvas", "messageScroll"));
            // The last page is complete once the typed count equals the whole text length.
            phone.await("the last page", () -> phone.num("GameCanvas", "messageCharCount") == said.length());
            phone.confirm();
            assertFalse("fire on the last page closes", (Boolean) phone.get("GameCanvas", "messageShown"));
            // After closing, the game is back in scene 10 and no longer busy.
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
            // The expected hint is read from the game's own table rather than written out here.
            String[] hints = (String[]) phone.get("ItemManager", "questHints");
            phone.press(KEY_0);
            assertEquals(hints[1], phone.said());
            assertEquals("任务提示", phone.get("GameCanvas", "messageTitle"));
            phone.confirm();
            assertFalse((Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals(10, phone.scene());
            assertFalse(phone.busy());

            // Read next to a person, the hint leaves the name box and the talk as they were.
            phone.teleport(168, 154);
            phone.await("the elder's name box", () -> phone.num("GameCanvas", "itemMode") == 8);
            phone.press(KEY_0);
            assertEquals(hints[1], phone.said());
            phone.confirm();
            // Fire closes only the hint: no text is left, and itemMode 8 with target 13 shows the
            // name box survived.
            assertNull(phone.text());
            assertEquals(8, phone.num("GameCanvas", "itemMode"));
            assertEquals(13, phone.num("GameCanvas", "interactionTargetId"));
            phone.confirm();
            assertEquals("年轻人，你们在找天地乾坤图？", phone.said());
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aFullBagStopsTheEldersRewards() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // Writing 100 into the first value of every item slot fills the bag, as the full-bag
            // notice below confirms.
            for (short[] slot : (short[][]) phone.get("BattleManager", "itemSlots")) {
                slot[0] = 100;
            }
            phone.teleport(168, 154);
            phone.await("the elder's name box", () -> phone.num("GameCanvas", "itemMode") == 8);
            phone.confirm();
            phone.said();
            phone.talkThrough();
            // The full-bag notice goes to ScreenDrawer, not the dialogue box, and FIRE is pressed
            // only once messageFrame reaches 4.
            assertEquals("背包空间不足", phone.get("ScreenDrawer", "messageText"));
            phone.await("the message to read keys", () -> phone.num("ScreenDrawer", "messageFrame") >= 4);
            phone.press(Phone.FIRE);
            assertFalse((Boolean) phone.get("ScreenDrawer", "messageVisible"));
            // Neither potions nor gold are given, so the reward is all or nothing.
            assertEquals(-1, phone.count(700));
            assertEquals("no gold either", 0, phone.gold());
        } finally {
            phone.quit();
        }
    }
}
