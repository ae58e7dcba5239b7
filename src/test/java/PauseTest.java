import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Hiding the screen (GameCanvas.hideNotify, as the emulator calls it) pauses the game. */
public class PauseTest {
    @Test
    public void hidingTheScreenPausesTheMapFireResumesItAndThePurchaseMenuIsNotPaused() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            // Hidden twice before being shown again, the game still resumes the map.
            for (int i = 0; i < 2; i++) {
                phone.call("GameCanvas", "hideNotify");
            }
            assertEquals(-5, phone.scene());
            phone.call("GameCanvas", "showNotify");
            Thread.sleep(300);
            assertEquals("the pause waits for a key", -5, phone.scene());
            phone.press(Phone.FIRE);
            phone.awaitScene(10);
            int x = phone.actorInt(phone.leader(), "x");
            phone.hold(Phone.RIGHT, 600);
            assertNotEquals("the leader walks again", x, phone.actorInt(phone.leader(), "x"));

            // The purchase menu stays up while the phone's SMS prompt hides the screen.
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(-2);
            phone.call("GameCanvas", "hideNotify");
            phone.call("GameCanvas", "showNotify");
            Thread.sleep(300);
            assertEquals(-2, phone.scene());
        } finally {
            phone.quit();
        }
    }
}
