import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Hiding the screen (GameCanvas.hideNotify, as the emulator calls it) pauses the game. */
public class PauseTest {
    @Test
    public void hidingTheScreenPausesTheMapAndFireResumesIt() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            int x = phone.actorInt(phone.leader(), "x");
            int y = phone.actorInt(phone.leader(), "y");

            hideAndShow(phone, 1);
            phone.press(Phone.FIRE);
            phone.awaitScene(10);
            assertEquals(x, phone.actorInt(phone.leader(), "x"));
            assertEquals(y, phone.actorInt(phone.leader(), "y"));

            // The map runs again: the leader walks.
            phone.hold(Phone.RIGHT, 600);
            assertNotEquals(x, phone.actorInt(phone.leader(), "x"));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void aSecondHideKeepsThePausedSceneAndThePurchaseMenuIsNotPaused() throws Exception {
        Phone phone = Phone.fresh();
        try {
            phone.toTitle();
            // Hidden twice before being shown again, the game still resumes the title menu.
            hideAndShow(phone, 2);
            phone.press(Phone.LEFT_SOFT);
            phone.awaitScene(4);

            // The purchase menu stays up while the phone's SMS prompt hides the screen.
            phone.call("GameCanvas", "enterMenu", 1, true);
            phone.awaitScene(-2);
            phone.call("GameCanvas", "hideNotify");
            phone.call("GameCanvas", "showNotify");
            Thread.sleep(300);
            assertEquals(-2, phone.scene());
        } finally {
            phone.quit();
        }
    }

    // Hides the screen the given number of times, then shows it: the pause scene waits for a key.
    private static void hideAndShow(Phone phone, int hides) throws Exception {
        for (int i = 0; i < hides; i++) {
            phone.call("GameCanvas", "hideNotify");
        }
        assertEquals(-5, phone.scene());
        phone.call("GameCanvas", "showNotify");
        Thread.sleep(300);
        assertEquals(-5, phone.scene());
    }
}
