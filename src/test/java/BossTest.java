/*
 * Plays the mountain boss fight end to end. After an ally joins in the village, the party walks
 * onto the boss's trigger, and the boss's stats are cut so that one attack wins. The test then
 * checks the story line that follows and that the joined hero has left the team.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The mountain's boss (script 1 of map 1): a battle with the special enemies, then the story goes on. */
public class BossTest {
    @Test
    public void bossBattleFromTheStoryAndWhatFollowsTheVictory() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            phone.talkTo(340, 236);                               // 虬龙 joins
            phone.toMountain();

            phone.teleport(320, 440);                             // the boss's trigger
            // Confirms through the lines before the fight, up to 15 tries 200 ms apart, until
            // battle scene 8 opens.
            for (int i = 0; i < 15 && phone.scene() != 8; i++) {
                phone.press(Phone.FIRE);
                Thread.sleep(200);
            }
            phone.awaitScene(8);
            assertEquals(0, ((byte[]) phone.get("BattleScreen", "specialEnemyIds"))[0]);
            assertEquals(1, ((Number) phone.battle("enemyCount")).intValue());
            assertEquals("山魈", ((String[]) phone.battle("enemyNames"))[0]);
            int[][] boss = (int[][]) phone.battle("enemyStats");
            assertEquals(1000, boss[0][0]);                       // fb.hy keeps HP / 10
            boss[0][0] = 1;
            boss[0][2] = 0;
            boss[0][14] = 0;
            boss[0][4] = 0;

            phone.await("a hero's turn", () -> (Integer) phone.battle("state") == 1
                    && !(Boolean) phone.get("ScreenDrawer", "messageVisible"));
            // Attack, then confirm its target.
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);
            phone.await("the victory", () -> (Integer) phone.battle("state") == 11);
            // Confirms through the rewards until the battle scene closes; scene 9 then shows the
            // story's line.
            for (int i = 0; i < 40 && phone.scene() == 8; i++) {
                phone.press(Phone.FIRE);
                Thread.sleep(100);
            }
            phone.awaitScene(9);
            assertEquals("我们打败了妖王！", phone.said());

            // lastIndex stays 3 while the fourth hero is in the team; pressing on through the
            // story drops it to 2.
            for (int i = 0; i < 20 && phone.num("BattleManager", "lastIndex") == 3; i++) {
                phone.press(Phone.FIRE);
                Thread.sleep(100);
            }
            assertEquals("虬龙 has left", 2, phone.num("BattleManager", "lastIndex"));
            assertFalse(Phone.contains((byte[]) phone.get("BattleManager", "teamOrder"), 3));
        } finally {
            phone.quit();
        }
    }
}
