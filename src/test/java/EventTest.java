import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The event engine (job 5): cut-scenes, party change, map change, rain and effects; and the flags it keeps. */
public class EventTest {

    @Test
    public void theOpeningCutSceneShowsPhotoShakeFlashAndTalkThenSetsTheHintAndFreesTheMap() throws Exception {
        Phone phone = Phone.fresh();
        Set<String> seen = ConcurrentHashMap.newKeySet();
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread watcher = watch(phone, seen, lines);
        try {
            phone.toTitle();
            phone.press(Phone.FIRE);
            phone.awaitScene(6);
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(9);
            phone.talkThrough();
            assertEquals(10, phone.scene());
            assertTrue("seen: " + seen, seen.containsAll(Arrays.asList("photo", "shake", "flash")));
            assertEquals(Arrays.asList("这是哪里……我们怎么会在这个村子里？", "紫云哥哥，你醒啦！是村长救了我们。",
                    "一道白光闪过，天地乾坤图不见了！", "先去见村长，问问宝图的下落吧。"), lines);
            assertFalse("the photo is gone", (Boolean) phone.get("GameCanvas", "photoActive"));
            assertFalse((Boolean) phone.get("GameCanvas", "photoShake"));
            assertEquals(0, phone.num("GameCanvas", "selectedSlot"));
            assertTrue((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 0));
        } finally {
            watcher.interrupt();
            phone.quit();
        }
    }

    @Test
    public void qiulongJoinsThePartyAndLeavesTheMap() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.teleport(340, 236);
            phone.await("his name box", () -> phone.num("GameCanvas", "itemState") == 33);
            phone.press(Phone.FIRE);
            phone.await("his talk", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            phone.talkThrough();
            assertEquals(3, phone.num("BattleManager", "lastIndex"));
            byte[] team = (byte[]) phone.get("BattleManager", "teamOrder");
            assertTrue(Arrays.toString(team), contains(team, 3));
            assertTrue(visible(phone.actor(3)));
            assertFalse("his map person is hidden", visible(phone.actor(6)));
            assertFalse((Boolean) phone.call("GameCanvas", "isActorFlagClear", (byte) 0));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void theVillageExitWalksThePartyBackBeforeTheEldersTalkAndLoadsTheMountainAfter() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.teleport(248, 366);
            phone.await("the refusal", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals("先去见村长吧。", new String((char[]) phone.get("GameCanvas", "messageChars")));
            phone.talkThrough();
            assertEquals(330, phone.actorInt(phone.leader(), "y"));
            assertEquals(0, phone.num("GameCanvas", "selectedItem"));

            phone.call("GameCanvas", "setStoryFlag", (byte) 1);
            phone.teleport(248, 366);
            phone.await("the mountain's entry scene", () -> phone.num("GameCanvas", "selectedItem") == 1 && phone.scene() == 9);
            assertEquals(320, phone.actorInt(phone.leader(), "x"));
            assertEquals(60, phone.actorInt(phone.leader(), "y"));
            phone.await("the first line", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals("the camera panned down", 120, phone.call("Camera", "getY"));
            phone.talkThrough();
            assertEquals(10, phone.scene());
            assertEquals("and back", 0, phone.call("Camera", "getY"));
            assertEquals(2, phone.num("GameCanvas", "selectedSlot"));
            assertTrue((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 2));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void theBossSceneRainsPlaysTheEffectAndStartsTheBossBattle() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.toMountain();

            phone.teleport(320, 440);
            phone.await("the boss's line", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            assertEquals(9, phone.scene());
            assertTrue("it rains", (Boolean) phone.get("GameCanvas", "rainActive"));
            Object effect = phone.get("ResourceLoader", "effectLayer");
            assertFalse(visible(effect));
            phone.await("the line to open", () -> phone.num("GameCanvas", "messageAnimTick") >= 4);
            phone.press(Phone.FIRE);
            phone.await("the hero's line", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            assertTrue((Boolean) phone.get("GameCanvas", "rainActive"));
            phone.await("the line to open", () -> phone.num("GameCanvas", "messageAnimTick") >= 4);
            phone.press(Phone.FIRE);
            phone.await("the effect", () -> visible(effect));
            assertFalse("the rain stopped", (Boolean) phone.get("GameCanvas", "rainActive"));
            assertEquals(320, phone.actorInt(effect, "x"));
            assertEquals(424, phone.actorInt(effect, "y"));
            phone.awaitScene(8);
            assertFalse("the effect played out", visible(effect));
            assertEquals(1, phone.num("BattleScreen", "fixedEnemyCount"));
            assertEquals(0, ((byte[]) phone.get("BattleScreen", "specialEnemyIds"))[0]);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void storyActorAndEventFlagsKeepEachBitAloneAndANewGameClearsThem() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            for (String name : new String[]{"flagsLow", "flagsA", "flagsB", "flagsC"}) {
                phone.set("GameCanvas", name, 0L);
            }
            checkBits(phone, "Story", new int[]{0, 1, 31, 32, 62, 63});
            checkBits(phone, "Event", new int[]{0, 1, 31, 32, 62, 63});
            checkBits(phone, "Actor", new int[]{0, 1, 59, 60, 61, 62, 63, 64, 100, 124});
            phone.call("GameCanvas", "setActorFlag", (byte) 60);
            phone.call("GameCanvas", "setActorFlag", (byte) 61);
            phone.call("GameCanvas", "clearActorFlag", (byte) 61);
            assertTrue("clearing 61 keeps 60", has(phone, "Actor", 60));
            phone.call("GameCanvas", "setStoryFlag", (byte) -1);
            phone.call("GameCanvas", "setActorFlag", (byte) -1);
            phone.call("GameCanvas", "setEventFlag", (byte) -1);
            assertEquals("a negative bit sets nothing", 0L, phone.get("GameCanvas", "flagsLow"));
            assertEquals(0L, phone.get("GameCanvas", "flagsC"));
            assertTrue(has(phone, "Actor", 60) && !has(phone, "Actor", 61));

            // A new game from the title clears the story and event flags and the actor flags
            // below 61; Qiulong (kept while actor flag 0 is clear) stands in the village again.
            for (int bit : new int[]{0, 60}) {
                phone.call("GameCanvas", "setActorFlag", (byte) bit);
            }
            phone.call("GameCanvas", "setStoryFlag", (byte) 5);
            phone.call("GameCanvas", "setEventFlag", (byte) 3);
            phone.call("GameCanvas", "startFade", (byte) 13);
            phone.awaitScene(4);
            phone.newGame();
            assertEquals("only the opening's story flag", 1L, phone.get("GameCanvas", "flagsLow"));
            assertEquals(0L, phone.get("GameCanvas", "flagsC"));
            for (int bit : new int[]{0, 60}) {
                assertFalse("actor flag " + bit + " after a new game", has(phone, "Actor", bit));
            }
            assertTrue(visible(phone.actor(6)));
        } finally {
            phone.quit();
        }
    }

    // Sets and clears each bit alone, checking that every other probed bit stays clear.
    private static void checkBits(Phone phone, String kind, int[] bits) throws Exception {
        for (int bit : bits) {
            phone.call("GameCanvas", "set" + kind + "Flag", (byte) bit);
            List<Integer> set = new ArrayList<>();
            for (int other : bits) {
                if (has(phone, kind, other)) {
                    set.add(other);
                }
            }
            assertEquals(kind + " flag " + bit + " alone", Arrays.asList(bit), set);
            phone.call("GameCanvas", "clear" + kind + "Flag", (byte) bit);
            assertFalse(kind + " flag " + bit + " cleared", has(phone, kind, bit));
        }
    }

    private static boolean has(Phone phone, String kind, int bit) throws Exception {
        if (kind.equals("Story")) {
            return (Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) bit);
        }
        return !(Boolean) phone.call("GameCanvas", "is" + kind + "FlagClear", (byte) bit);
    }

    // Records, every few milliseconds, the scene's photo, shake and flash and each new dialogue line.
    private static Thread watch(Phone phone, Set<String> seen, List<String> lines) {
        Thread watcher = new Thread(() -> {
            try {
                while (true) {
                    if (phone.scene() == 9) {
                        if ((Boolean) phone.get("GameCanvas", "photoActive")) seen.add("photo");
                        if ((Boolean) phone.get("GameCanvas", "photoShake")) seen.add("shake");
                        if ((Boolean) phone.get("GameCanvas", "flashActive")) seen.add("flash");
                    }
                    char[] chars = (char[]) phone.get("GameCanvas", "messageChars");
                    if (chars != null && (lines.isEmpty() || !lines.get(lines.size() - 1).equals(new String(chars)))) {
                        lines.add(new String(chars));
                    }
                    Thread.sleep(5);
                }
            } catch (Exception stopped) {
                // interrupted at the end of the test
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        return watcher;
    }


    private static boolean contains(byte[] values, int value) {
        for (byte v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean visible(Object actor) throws Exception {
        return (Boolean) actor.getClass().getMethod("isVisible").invoke(actor);
    }
}
