/*
 * Boots a fresh phone through scenes -8, -7 and 3, answers the music prompt with the left soft
 * key, and checks that the title menu (scene 4) opens at volume level 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLoadingAndMusicPromptLeadToTheTitleMenu() throws Exception {
        Phone phone = Phone.fresh();
        phone.awaitScene(-8);
        phone.awaitScene(-7);
        phone.awaitScene(3);
        assertTrue((Boolean) phone.get("GameCanvas", "musicPromptShown"));
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScene(4);
        assertEquals(4, phone.num("ResourceLoader", "volumeLevel"));
        phone.quit();
    }
}
