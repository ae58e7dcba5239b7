/*
 * Drives the game's event engine through the Phone harness, which reads and calls the game's
 * static members by reflection, and checks what each scripted event leaves behind. Each test
 * starts its own phone, waits on scene numbers and fields, and quits in a finally block so the
 * game loop does not outlive it. The opening-scene test runs a background watcher, because the
 * photo, shake and flash appear and vanish before newGame returns. The flag test zeroes the flag
 * words by hand before checking bit positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The event engine (job 5): cut-scenes, party change, map change, rain and effects; and the flags it keeps. */
public class EventTest {

    /**
     * Only whether each transient visual appeared at some point is checked; the lasting state is
     * checked once the banner's counter reaches 20.
     */
    @Test
    public void theOpeningCutSceneShowsPhotoShakeFlashAndTalkThenSetsTheHintAndFreesTheMap() throws Exception {
        Phone phone = Phone.fresh();
        Set<String> seen = ConcurrentHashMap.newKeySet();
        List<String> lines = new CopyOnWriteArrayList<>();
        // The watcher has to be running before toTitle and newGame, since everything it records
        // happens inside those calls.
        Thread watcher = watch(phone, seen, lines);
        try {
            phone.toTitle();
            phone.newGame();
            // Scene 10 is the free-map state that newGame's talkThrough loops until.
            assertEquals(10, phone.scene());
            // The set goes into the message so a failure shows which visuals were never sampled.
            assertTrue("seen: " + seen, seen.containsAll(Arrays.asList("menuLabelImage", "photo", "shake", "flash")));
            // The watcher counts the banner as shown while this counter reads below 20 in scene 9,
            // so 20 marks its end.
            phone.await("the map's name banner to count up", () -> phone.num("GameCanvas", "sceneFadeTick") == 20);
            // The watcher stores each text only when it differs from the last one stored, so a
            // line polled many times appears once and the list matches the four lines exactly.
            assertEquals(Arrays.asList("这是哪里……我们怎么会在这个村子里？", "紫云哥哥，你醒啦！是村长救了我们。",
                    "一道白光闪过，天地乾坤图不见了！", "先去见村长，问问宝图的下落吧。"), lines);
            assertFalse("the photo is gone", (Boolean) phone.get("GameCanvas", "photoActive"));
            assertFalse((Boolean) phone.get("GameCanvas", "photoShake"));
            assertEquals(0, phone.num("GameCanvas", "questHintIndex"));
            assertTrue((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 0));
        } finally {
            // Interrupting the watcher's sleep throws InterruptedException, which its catch takes
            // as the signal to stop.
            watcher.interrupt();
            phone.quit();
        }
    }

    @Test
    public void qiulongJoinsThePartyAndLeavesTheMap() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // Standing at (340, 236) brings up his name box, marked by interactionTargetId 33,
            // before fire starts the talk.
            phone.teleport(340, 236);
            phone.await("his name box", () -> phone.num("GameCanvas", "interactionTargetId") == 33);
            phone.press(Phone.FIRE);
            phone.await("his talk", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            phone.talkThrough();
            // A new game has lastIndex 2 for three heroes, so 3 means a fourth member joined, and
            // hero 3 must now be in teamOrder.
            assertEquals(3, phone.num("BattleManager", "lastIndex"));
            byte[] team = (byte[]) phone.get("BattleManager", "teamOrder");
            assertTrue(Arrays.toString(team), Phone.contains(team, 3));
            assertTrue(Phone.visible(phone.actor(3)));
            // The party's actor 3 shows while map actor 6 is hidden, and the join is kept as actor
            // flag 0 being set.
            assertFalse("his map person is hidden", Phone.visible(phone.actor(6)));
            assertFalse((Boolean) phone.call("GameCanvas", "isActorFlagClear", (byte) 0));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void theVillageExitWalksThePartyBackBeforeTheEldersTalkAndLoadsTheMountainAfter() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // Without story flag 1 the exit trigger at (248, 366) only gives the refusal line.
            phone.teleport(248, 366);
            assertEquals("先去见村长吧。", phone.said());
            phone.talkThrough();
            // After the refusal the leader is moved back to y 330, off the trigger, and the map
            // stays 0.
            assertEquals(330, phone.actorInt(phone.leader(), "y"));
            assertEquals(0, phone.num("GameCanvas", "currentMap"));

            // Setting story flag 1 marks the elder's talk as done, which makes the same trigger
            // load map 1 and its entry scene 9.
            phone.call("GameCanvas", "setStoryFlag", (byte) 1);
            phone.teleport(248, 366);
            phone.await("the mountain's entry scene", () -> phone.num("GameCanvas", "currentMap") == 1 && phone.scene() == 9);
            assertEquals(320, phone.actorInt(phone.leader(), "x"));
            assertEquals(60, phone.actorInt(phone.leader(), "y"));
            phone.await("the first line", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            // During the first line the camera has panned to y 120; after the last it is back at 0
            // and the scene has set quest hint 2 and story flag 2.
            assertEquals("the camera panned down", 120, phone.call("Camera", "getY"));
            phone.talkThrough();
            assertEquals(10, phone.scene());
            assertEquals("and back", 0, phone.call("Camera", "getY"));
            assertEquals(2, phone.num("GameCanvas", "questHintIndex"));
            assertTrue((Boolean) phone.call("GameCanvas", "hasStoryFlag", (byte) 2));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void theBossSceneRainsPlaysTheEffectAndStartsTheBossBattle() throws Exception {
        Phone phone = Phone.onTheMountain();
        try {
            // Standing at (320, 440) on the mountain starts the boss scene; said waits for its
            // first line.
            phone.teleport(320, 440);
            phone.said();
            assertEquals(9, phone.scene());
            assertTrue("it rains", (Boolean) phone.get("GameCanvas", "rainActive"));
            // The effect actor is read once, and every later visibility and position check uses
            // that same object.
            Object effect = phone.get("ResourceLoader", "effectActor");
            assertFalse(Phone.visible(effect));
            // confirm waits for the popup's opening animation, since a press during it is not
            // read.
            phone.confirm();
            phone.said();
            assertTrue((Boolean) phone.get("GameCanvas", "rainActive"));
            phone.confirm();
            phone.await("the effect", () -> Phone.visible(effect));
            assertFalse("the rain stopped", (Boolean) phone.get("GameCanvas", "rainActive"));
            // The effect is placed at (320, 424), 16 above where the leader stands.
            assertEquals(320, phone.actorInt(effect, "x"));
            assertEquals(424, phone.actorInt(effect, "y"));
            phone.awaitScene(8);
            assertFalse("the effect played out", Phone.visible(effect));
            // After battle scene 8 starts, one fixed enemy is set, with special enemy id 0.
            assertEquals(1, phone.num("BattleScreen", "fixedEnemyCount"));
            assertEquals(0, ((byte[]) phone.get("BattleScreen", "specialEnemyIds"))[0]);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void actorFlagsSplitAt61AndANegativeBitSetsNoFlag() throws Exception {
        Phone phone = Phone.fresh();
        try {
            String[] words = {"storyFlags", "actorFlagsLow", "actorFlagsHigh", "eventFlags"};
            for (String word : words) {
                // Zeroing all four words first means the final array shows only the bits this test
                // sets, not whatever game start left there; 0L is needed because the fields are
                // long.
                phone.set("GameCanvas", word, 0L);
            }
            // Bit 60 is the last one in actorFlagsLow (1L << 60); bit 61 moves to actorFlagsHigh
            // at its bit 0 (61 − 61 = 0), so it reads 1L.
            phone.call("GameCanvas", "setActorFlag", (byte) 60);
            phone.call("GameCanvas", "setActorFlag", (byte) 61);
            assertEquals(1L << 60, phone.get("GameCanvas", "actorFlagsLow"));
            assertEquals("bit 61 is flagsB's first", 1L, phone.get("GameCanvas", "actorFlagsHigh"));
            // Clearing 61 leaves bit 60 set, so the two words are indexed apart.
            phone.call("GameCanvas", "clearActorFlag", (byte) 61);
            assertFalse((Boolean) phone.call("GameCanvas", "isActorFlagClear", (byte) 60));
            assertTrue((Boolean) phone.call("GameCanvas", "isActorFlagClear", (byte) 61));
            for (String kind : new String[]{"Story", "Actor", "Event"}) {
                // Each setter gets bit -1; the expected array is the state after the clear above,
                // so any change would come from these calls.
                phone.call("GameCanvas", "set" + kind + "Flag", (byte) -1);
            }
            long[] flags = new long[words.length];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = (Long) phone.get("GameCanvas", words[i]);
            }
            assertArrayEquals("a negative bit sets nothing", new long[]{0, 1L << 60, 0, 0}, flags);
        } finally {
            phone.quit();
        }
    }

    // Records, every few milliseconds, the map's name banner, the scene's photo, shake and flash and
    // each new dialogue line.
    private static Thread watch(Phone phone, Set<String> seen, List<String> lines) {
        // Polls every 5 ms until interrupted.
        Thread watcher = new Thread(() -> {
            try {
                while (true) {
                    // Visuals are sampled only in scene 9, the cut-scene state; dialogue lines are
                    // read in every scene.
                    if (phone.scene() == 9) {
                        if (phone.num("GameCanvas", "sceneFadeTick") < 20) seen.add("menuLabelImage");
                        if ((Boolean) phone.get("GameCanvas", "photoActive")) seen.add("photo");
                        if ((Boolean) phone.get("GameCanvas", "photoShake")) seen.add("shake");
                        if ((Boolean) phone.get("GameCanvas", "flashActive")) seen.add("flash");
                    }
                    char[] chars = (char[]) phone.get("GameCanvas", "messageChars");
                    // A line repeated in two consecutive dialogues would be stored once, since
                    // only a change from the last stored text is kept.
                    if (chars != null && (lines.isEmpty() || !lines.get(lines.size() - 1).equals(new String(chars)))) {
                        lines.add(new String(chars));
                    }
                    Thread.sleep(5);
                }
            } catch (Exception stopped) {
                // interrupted at the end of the test
            }
        });
        // As a daemon thread it cannot keep the JVM running if the interrupt is never reached.
        watcher.setDaemon(true);
        watcher.start();
        return watcher;
    }
}
