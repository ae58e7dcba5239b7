/*
 * Plays whole battles on the running game through the Phone harness. Each test enters a battle on
 * the mountain and rewrites enemy and hero numbers by reflection so the outcome is fixed. It then
 * presses keys and waits on the battle screen's state and messages. The first test takes one turn
 * of each kind before reading the victory rewards; the other two force a defeat. Each test quits
 * the phone in finally, so a failure still shuts the game down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Random battles on the mountain (map 1): the battle menu, victory rewards and defeat. */
public class BattleTest {
    /**
     * Values of the battle screen's state field, as read by state(); only the states these tests
     * wait on are named.
     */
    private static final int MENU = 1, SKILLS = 3, ACTING = 7, VICTORY = 11, DEFEAT = 12;

    @Test
    public void randomBattleActionsAndVictoryRewards() throws Exception {
        Phone phone = Phone.onTheMountain();
        try {
            // The stack is later found in bag row 0, and its column 7 count drops from 2 to 1
            // after the bag turn.
            phone.call("BattleManager", "addItem", 700, 2, true);
            phone.set("BattleScreen", "evenSlotLevel", (byte) 6);   // the first zone: one level-6 enemy
            phone.teleport(100, 150);
            // Scene 10 is the map. The loop walks right and left in turns, at most 40 holds of 400
            // ms, until an encounter switches scenes; without one, awaitScene(8) fails.
            for (int i = 0; i < 40 && phone.scene() == 10; i++) {
                phone.hold(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT, 400);
            }
            phone.awaitScene(8);
            int[][] enemy = (int[][]) phone.battle("enemyStats");
            enemy[0][0] = 5000;                                   // outlasts the first actions
            enemy[0][2] = 0;                                      // hits for 1
            enemy[0][4] = 0;                                      // never dodges
            short[][] stats = (short[][]) phone.get("BattleManager", "currentStats");
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");
            // A copy, taken while the battle runs: entries 0 to 2 are each hero's experience, 3 is
            // the gold, and any from 4 on are drops.
            int[] rewards = ((int[]) phone.battle("rewardAmounts")).clone();
            int gold = phone.gold();

            awaitTurn(phone);                                     // attack
            choose(phone, Phone.FIRE);
            phone.await("the hit", () -> enemy[0][0] < 5000);
            // During the action activeIndex points at the acting combatant, whose animation and
            // hit frame are both 1 for a plain attack.
            Object attacker = ((Object[]) phone.battle("combatants"))[(Integer) phone.battle("activeIndex")];
            assertEquals(1, phone.actorInt(attacker, "anim"));
            assertEquals(1, phone.actorInt(attacker, "lastHitFrame"));  // the attack's hit frame

            int hero = awaitTurn(phone);                          // a skill, first without the MP
            stats[hero][1] = 0;
            choose(phone, Phone.UP);
            assertEquals(SKILLS, state(phone));
            phone.press(Phone.FIRE);
            // With zero MP the skill is refused: the message shows, the menu stays on the skill
            // list and no MP is spent.
            assertMessage(phone, "魔法不足");
            assertEquals(SKILLS, state(phone));
            assertEquals(0, stats[hero][1]);
            stats[hero][1] = 30;
            int[][] skills = (int[][]) phone.get("BattleManager", "skillAttributes");
            // Column 7 of a skill's attributes is its MP cost; the hero's first known skill is the
            // one under the cursor.
            int cost = skills[((byte[][]) phone.get("BattleManager", "heroSkills"))[hero][0]][7];
            choose(phone, Phone.FIRE);                            // the first skill on its target
            assertEquals(30 - cost, stats[hero][1]);

            awaitTurn(phone);                                     // a potion from the bag on hero 0
            // Down then confirm opens the bag as scene 11; confirming there uses the first item on
            // hero 0 and returns to the battle.
            choose(phone, Phone.DOWN);
            phone.awaitScene(11);
            choose(phone, Phone.FIRE);
            phone.awaitScene(8);
            assertMessage(phone, "使用成功");
            assertEquals(1, bag[0][7]);
            // Waits for the turn to leave the menu, so the next awaitTurn does not return this
            // same hero.
            phone.await("the turn spent", () -> state(phone) != MENU);

            hero = awaitTurn(phone);                              // the hero's first heal on ally 1, or on all
            int[] party = (int[]) phone.battle("partyIds");
            byte[] known = ((byte[][]) phone.get("BattleManager", "heroSkills"))[hero];
            int heal = 0;
            // The heal is the first known skill whose column 6 is negative, and -2 there means it
            // reaches all allies. With columns 3 and -1, heal is 1 and picks one target.
            while (skills[known[heal]][6] >= 0) {
                heal++;
            }
            boolean all = skills[known[heal]][6] == -2;
            for (int i = 0; i < 3; i++) {
                stats[party[i]][0] = 10;
            }
            stats[hero][1] = 99;
            choose(phone, Phone.UP);
            for (int i = 0; i < heal; i++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.FIRE);
            // For a one-target heal, up moves the target cursor, held in activeIndex while
            // choosing, until it rests on ally 1.
            while (!all && (Integer) phone.battle("activeIndex") != 1) {
                phone.press(Phone.UP);
            }
            phone.press(Phone.FIRE);
            phone.await("the heal", () -> stats[party[1]][0] > 10);
            phone.await("the turn spent", () -> state(phone) != ACTING);
            for (int i : new int[]{0, 2}) {
                assertEquals("ally " + i + " healed", all, stats[party[i]][0] > 10);
            }

            awaitTurn(phone);                                     // the paid entry, declined
            // Right picks the paid entry, which opens menu scene -2 offering only item 5. The
            // right soft key declines and returns to the same hero's menu, so heroInTurn below is
            // used instead of awaitTurn.
            choose(phone, Phone.RIGHT);
            phone.awaitScene(-2);
            assertArrayEquals(new byte[]{5}, (byte[]) phone.get("GameCanvas", "menuItemIds"));
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(8);
            assertEquals(MENU, state(phone));
            assertTrue(enemy[0][0] > 0);

            hero = heroInTurn(phone);                             // the rage special, after a skill was looked at
            stats[hero][7] = 100;
            stats[hero][1] = 20;
            enemy[0][0] = 100;
            choose(phone, Phone.LEFT);
            phone.press(Phone.FIRE);
            phone.await("the victory", () -> state(phone) == VICTORY);
            assertEquals(0, stats[hero][7]);
            assertEquals("the special costs no magic", 20, stats[hero][1]);
            assertEquals(0, enemy[0][0]);

            // Each confirm shows the next reward: per hero its experience, level 2 and the skill
            // learned there, then the gold, then each drop.
            StringBuilder shown = new StringBuilder();
            // Stops when the battle scene ends or its fade starts; the 20-character cap ends the
            // loop if rewards keep coming.
            while (phone.scene() == 8 && !(Boolean) phone.get("GameCanvas", "transitioning") && shown.length() < 20) {
                // Each reward scrolls in, and the test confirms only once effectTick has reached
                // rowHeight or no reward is showing.
                phone.await("the reward drawn", () -> !(Boolean) phone.get("GameCanvas", "effectActive")
                        || phone.num("GameCanvas", "effectTick") >= phone.num("GameCanvas", "rowHeight"));
                phone.press(Phone.FIRE);
                if ((Boolean) phone.get("GameCanvas", "effectActive")) {
                    // effectType + 6 indexes the letters: -6 is L for level, -5 G for gold, -4 D
                    // for drop, -3 S for skill and -2 E for experience.
                    shown.append("LGDSE".charAt(phone.num("GameCanvas", "effectType") + 6)); // -6 .. -2
                }
            }
            // The three heroes each give E, L, S, then G follows; a single D is expected only when
            // the rewards array holds drops.
            assertEquals("ELSELSELSG" + (rewards.length > 4 ? "D" : ""), shown.toString());
            phone.awaitScene(10);

            assertEquals(gold + rewards[3], phone.gold());
            byte[] levels = (byte[]) phone.get("BattleManager", "levels");
            int[] exps = (int[]) phone.get("BattleManager", "exps");
            for (int h = 0; h < 3; h++) {
                assertEquals("level of hero " + h, 2, levels[h]);
                // Every hero ends at level 2 with 10 less experience than it was given: a reward
                // of 25 leaves 15.
                assertEquals("experience of hero " + h, rewards[h] - 10, exps[h]);
            }
            for (int i = 4; i < rewards.length; i++) {
                assertTrue("drop " + rewards[i], phone.count(rewards[i]) > 0);
            }
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aDefeatOffersTheReviveAndDeclinedReturnsToTheTitle() throws Exception {
        Phone phone = Phone.onTheMountain();
        try {
            // After the encounter starts, the heroes are kept from acting and face a fast,
            // hard-hitting enemy with 1 HP each and stat 4 at zero.
            startEncounter(phone, 4);
            int[] allySpeeds = (int[]) phone.battle("allySpeeds");
            int[] allyGauges = (int[]) phone.battle("allyTurnGauges");
            for (int i = 0; i < 3; i++) {
                allySpeeds[i] = 0;                                // the heroes never get a turn
                allyGauges[i] = 0;
            }
            ((int[][]) phone.battle("enemyStats"))[0][2] = 999;
            ((int[]) phone.battle("enemySpeeds"))[0] = 300;
            short[][] stats = (short[][]) phone.get("BattleManager", "currentStats");
            for (int h = 0; h < 3; h++) {
                stats[h][0] = 1;
                stats[h][4] = 0;                                  // no dodging
            }
            phone.await("the defeat", () -> state(phone) == DEFEAT);
            assertMessage(phone, "全军阵亡");
            // After the message, menu scene -2 offers only item 4; declining it with the right
            // soft key leads to scene 4.
            phone.awaitScene(-2);
            assertArrayEquals("the revive is offered", new byte[]{4}, (byte[]) phone.get("GameCanvas", "menuItemIds"));
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(4);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aPoisonTickThatFellsTheLastAllyEndsTheBattleAsAnEnemyTurnComes() throws Exception {
        Phone phone = Phone.onTheMountain();
        try {
            startEncounter(phone, 4);
            phone.set("ScreenDrawer", "messageVisible", true);   // holds the battle's ticks
            Thread.sleep(200);
            Object screen = Phone.field(phone.canvas.getClass(), "battleScreen").get(phone.canvas);
            // The state is written on the canvas's own battleScreen object, reached by reflection.
            Phone.field(screen.getClass(), "state").set(screen, -1);
            int[] party = (int[]) phone.battle("partyIds");
            short[][] stats = (short[][]) phone.get("BattleManager", "currentStats");
            for (int i = 0; i < 3; i++) {
                ((int[]) phone.battle("allySpeeds"))[i] = 0;
                stats[party[i]][0] = 0;
            }
            // Only ally 0 stands, at 1 HP, so the poison tick below leaves no one standing.
            stats[party[0]][0] = 1;
            int[][] poison = (int[][]) phone.battle("playerBuffs");
            poison[0][0] = 1;                                     // ticks now, for 50 / 5
            poison[0][1] = 50;
            ((int[]) phone.battle("enemyTurnGauges"))[0] = 1000;  // and an enemy turn comes in the same tick
            // Releasing the hold lets the tick run: the poison fells ally 0 while the enemy turn
            // is due, and the battle must still end in defeat.
            phone.set("ScreenDrawer", "messageVisible", false);
            assertMessage(phone, "全军阵亡");
            phone.awaitScene(-2);
        } finally {
            phone.quit();
        }
    }

    // A random battle in the given zone, started the way MapLogic starts one.
    private static void startEncounter(Phone phone, int zone) throws Exception {
        // The zone, the random-battle flag and fade 7 together start the battle; scene 8 is the
        // battle.
        phone.set("MapLogic", "encounterZone", zone);
        phone.set("GameCanvas", "randomBattle", true);
        phone.call("GameCanvas", "startFade", (byte) 7);
        phone.awaitScene(8);
    }

    // Moves the battle menu's cursor (fire: stays on attack) and confirms.
    private static void choose(Phone phone, int key) throws Exception {
        phone.press(key);
        phone.press(Phone.FIRE);
    }

    // Waits for a hero's turn at the battle menu and returns that hero.
    private static int awaitTurn(Phone phone) throws Exception {
        // A turn counts only at MENU with no message open, so a pending message is not taken for a
        // ready menu.
        phone.await("a hero's turn", () -> state(phone) == MENU && !(Boolean) phone.get("ScreenDrawer", "messageVisible"));
        return heroInTurn(phone);
    }

    private static int heroInTurn(Phone phone) throws Exception {
        // activeIndex is the party slot; partyIds turns it into the hero index that the
        // currentStats rows use.
        return ((int[]) phone.battle("partyIds"))[(Integer) phone.battle("activeIndex")];
    }

    private static int state(Phone phone) throws Exception {
        return (Integer) phone.battle("state");
    }

    private static void assertMessage(Phone phone, String text) throws Exception {
        // Waits for the text, checks it, then confirms and waits for it to close, so the next key
        // reaches the battle.
        phone.await(text, () -> (Boolean) phone.get("ScreenDrawer", "messageVisible"));
        assertEquals(text, phone.get("ScreenDrawer", "messageText"));
        phone.press(Phone.FIRE);
        phone.await("the message closed", () -> !(Boolean) phone.get("ScreenDrawer", "messageVisible"));
    }
}
