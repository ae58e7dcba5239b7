/*
 * Checks walking on the map and the rules MapLogic applies to it. Two tests move the real party
 * with key events and read positions, facing and the camera; the others call MapLogic.isBlocked
 * and checkContact directly with probe actors, fresh instances of the game's Actor class placed by
 * reflection, so each rule is checked at exact coordinates without moving the party. Encounters
 * are made repeatable by resetting ResourceLoader's seed to 0 before each step. Each test quits
 * its phone in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking the map (job 1) and the walking rules: blocking, contact with people and triggers, encounters. */
public class MapWalkTest {

    @Test
    public void arrowsTurnThenWalkTheFollowersTrailAndTheCameraFollows() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            Object leader = phone.leader();
            int x = phone.actorInt(leader, "x");
            int y = phone.actorInt(leader, "y");
            assertEquals(1, phone.actorInt(leader, "facing"));
            // keyPressed is sent directly instead of Phone.press, which releases the key once
            // read; the key stays down so the leader first turns, then walks.
            key(phone, "keyPressed", Phone.LEFT);
            long end = System.currentTimeMillis() + 2000;
            // Polls up to two seconds for the turn to left (facing 2).
            while (phone.actorInt(leader, "facing") != 2 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
            assertEquals("the leader turns left", 2, phone.actorInt(leader, "facing"));
            assertEquals("a first press only turns", x, phone.actorInt(leader, "x"));
            // Walking needs the key to stay held; the leader must get 72 or more left of where it
            // began.
            phone.await("the leader to walk left", () -> phone.actorInt(leader, "x") <= x - 72);
            key(phone, "keyReleased", Phone.LEFT);
            // As Phone.hold does, 150 ms after release lets the last step settle before positions
            // are read.
            Thread.sleep(150);
            assertEquals(y, phone.actorInt(leader, "y"));

            // Followers are teamOrder[1] and [2]; after walking left they stand on the leader's
            // row, to its right, spaced equally.
            byte[] team = (byte[]) phone.get("BattleManager", "teamOrder");
            Object first = phone.actor(team[1]);
            Object second = phone.actor(team[2]);
            assertEquals(y, phone.actorInt(first, "y"));
            assertEquals(y, phone.actorInt(second, "y"));
            int gap = phone.actorInt(first, "x") - phone.actorInt(leader, "x");
            assertTrue("the first follower trails behind: " + gap, gap > 0);
            assertEquals("the second trails the first as far", gap, phone.actorInt(second, "x") - phone.actorInt(first, "x"));
            assertEquals(2, phone.actorInt(first, "facing"));
            // The camera's y is the leader's y less 120, half the 240-high screen: 172 − 120 = 52.
            assertEquals("the camera follows the leader down to y 172", 172 - 120, phone.call("Camera", "getY"));

            // Water (tiles 9 from x 128) stops the leader walking right.
            phone.teleport(100, 280);
            // Holding right for a second from x 100 must stop the leader more than 5 short of the
            // water at 128.
            phone.hold(Phone.RIGHT, 1000);
            int stop = phone.actorInt(leader, "x");
            assertTrue("water blocks: " + stop, stop > 100 && stop + 5 < 128);
            assertEquals("the camera stops at the map's left", 0, phone.call("Camera", "getX"));
            // The map is 24 tiles of 16, 384 high, so the lowest camera y is 384 − 240 = 144.
            assertEquals("and bottom edge", 24 * 16 - 240, phone.call("Camera", "getY"));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void tilesTheMapsEdgeAndPeopleBlockButTriggersAndHiddenPeopleDoNot() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // x, y, facing (0 up, 1 down, 2 left, 3 right); a step of 0 checks the place itself.
            assertFalse(blocked(phone, 122, 280, 3, 0));
            // One step right of (122, 280) lands on water.
            assertTrue("water on the right", blocked(phone, 122, 280, 3, 1));
            assertTrue("the map's left edge", blocked(phone, 5, 100, 2, 1));
            assertFalse(blocked(phone, 154, 140, 3, 0));
            // The elder, actor 4, blocks one step right of (154, 140), where a step of 0 does not.
            assertTrue("the elder from the left", blocked(phone, 154, 140, 3, 1));
            // Even 6 ahead, the trigger's own square does not block.
            assertFalse("the exit trigger does not block", blocked(phone, 248, 366, 1, 6));
            Phone.setVisible(phone.actor(4), false);
            assertFalse("a hidden person does not block", blocked(phone, 154, 140, 3, 1));
            Phone.setVisible(phone.actor(4), true);

            // flying is reset in a finally so a failed check cannot leave it set for the later
            // asserts.
            phone.set("GameCanvas", "flying", true);
            try {
                // 12 right of 122 is 134, past the water's edge at 128, yet not blocked while
                // flying.
                assertFalse("flying passes water", blocked(phone, 122, 280, 3, 12));
                // Standing at 150 over water is blocked even when flying.
                assertTrue("a flyer cannot land on water", blocked(phone, 150, 280, 3, 0));
            } finally {
                phone.set("GameCanvas", "flying", false);
            }
        } finally {
            phone.quit();
        }
    }

    @Test
    public void contactIsSideEffectFreeAndATriggerFiresOncePerContact() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            Object elder = phone.actor(4);
            Object trigger = phone.actor(11);
            // The probe stands 20 right and 16 below (168, 140), facing left toward the elder.
            Object self = probe(phone, 168 + 20, 140 + 16, 2);
            int elderFacing = phone.actorInt(elder, "facing");
            // checkContact gives 0 for contact and -1 for none.
            assertEquals(0, contact(phone, self, elder));
            // Contact only reports: the probe's contactIndex, the elder's facing and itemMode stay
            // as they were.
            assertEquals("contact changes nothing", -1, phone.actorInt(self, "contactIndex"));
            assertEquals(elderFacing, phone.actorInt(elder, "facing"));
            assertEquals(-1, phone.num("GameCanvas", "itemMode"));
            // At 21 right instead of 20 there is no contact.
            assertEquals(-1, contact(phone, probe(phone, 168 + 21, 140, 2), elder));
            // The trigger is touched from (271, 383) but not from (272, 360).
            assertEquals(0, contact(phone, probe(phone, 271, 383, 1), trigger));
            assertEquals(-1, contact(phone, probe(phone, 272, 360, 1), trigger));
            assertEquals("a hero is no contact", -1, contact(phone, self, phone.actor(1)));
            Phone.setVisible(elder, false);
            assertEquals("a hidden person is no contact", -1, contact(phone, self, elder));
            Phone.setVisible(elder, true);

            // The exit trigger, pointed at the child's talk (script 4) so it does not move the party.
            Phone.field(trigger.getClass(), "eventId").set(trigger, (byte) 4);
            // Teleporting onto the trigger starts the talk its changed eventId points at.
            phone.teleport(248, 366);
            phone.await("the trigger's talk", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
            phone.talkThrough();
            // Staying 600 ms on the trigger after the talk must not open anything, so busy stays
            // false.
            Thread.sleep(600);
            assertFalse("standing on in the trigger does not fire it again", phone.busy());
            assertFalse((Boolean) phone.get("GameCanvas", "messageShown"));
            // Leaving to y 330 and coming back counts as a new contact, which fires the trigger
            // again.
            phone.teleport(248, 330);
            Thread.sleep(200);
            phone.teleport(248, 366);
            phone.await("the trigger to fire on a new contact", () -> (Boolean) phone.get("GameCanvas", "messageShown"));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void randomBattlesOnlyInAnEncounterZoneAndNeverWhileFlying() throws Exception {
        Phone phone = Phone.onTheMountain();
        try {
            // The zones are x 32-303 and 336-607, y 96-335; x 320 is the path between them.
            assertFalse(stepsStartABattle(phone, probe(phone, 320, 200, 1), 40));
            phone.set("GameCanvas", "flying", true);
            try {
                assertFalse("never while flying", stepsStartABattle(phone, probe(phone, 100, 200, 1), 40));
            } finally {
                phone.set("GameCanvas", "flying", false);
            }
            // zoneSteps is zeroed so the safe-step count starts from the first step.
            phone.set("MapLogic", "zoneSteps", 0);
            assertFalse("the first eight steps in a zone are safe", stepsStartABattle(phone, probe(phone, 100, 200, 1), 8));
            // With the same seed each step, only the zone's step count decides when the battle
            // comes; scene 8 follows.
            assertTrue("later steps in a zone start battles", stepsStartABattle(phone, probe(phone, 100, 200, 1), 200));
            assertEquals("the zone's actor", 4, phone.num("MapLogic", "encounterZone"));
            phone.awaitScene(8);
        } finally {
            phone.quit();
        }
    }

    // Steps the probe (down) up to `steps` times, each with a seed that rolls a battle when the
    // zone allows one; reports whether a random battle started.
    private static boolean stepsStartABattle(Phone phone, Object probe, int steps) throws Exception {
        // Seed 0 before every call makes each step's roll the same, so only the zone and step
        // count change the outcome.
        for (int i = 0; i < steps; i++) {
            phone.set("ResourceLoader", "seed", 0);
            // Each isBlocked call with a step of 6 counts as one step, and it is this call that
            // rolls the encounter.
            phone.call("MapLogic", "isBlocked", probe, 6);
            // Returns at the first battle so no further steps are taken.
            if ((Boolean) phone.get("GameCanvas", "randomBattle")) {
                return true;
            }
        }
        return false;
    }

    private static boolean blocked(Phone phone, int x, int y, int facing, int step) throws Exception {
        return (Boolean) phone.call("MapLogic", "isBlocked", probe(phone, x, y, facing), step);
    }

    private static int contact(Phone phone, Object self, Object other) throws Exception {
        return (Integer) phone.call("MapLogic", "checkContact", self, other);
    }

    // A fresh actor of the game's own class standing at (x, y).
    private static Object probe(Phone phone, int x, int y, int facing) throws Exception {
        // Field.set on a short or byte field rejects a boxed Integer, so x and y go in as short
        // and facing as byte.
        Object actor = phone.type("Actor").getDeclaredConstructor().newInstance();
        Phone.field(actor.getClass(), "x").set(actor, (short) x);
        Phone.field(actor.getClass(), "y").set(actor, (short) y);
        Phone.field(actor.getClass(), "facing").set(actor, (byte) facing);
        return actor;
    }

    private static void key(Phone phone, String method, int key) throws Exception {
        // Sends the key straight to the canvas, with neither Phone.press's wait for a fade nor its
        // automatic release.
        phone.canvas.getClass().getMethod(method, int.class).invoke(phone.canvas, key);
    }
}
