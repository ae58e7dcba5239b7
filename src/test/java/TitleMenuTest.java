/*
 * Walks the title menu entries through the Phone harness and checks the scene each one reaches and
 * the state it leaves. The helper choose reads menuOrder and menuSelection, steps right until the
 * wanted entry is under the cursor, then confirms it. The entry constants are values stored in
 * menuOrder, not positions, so the tests follow the menu whatever its order. Each phone is quit in
 * finally; the download test then restarts a second one to try exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title menu (scene 4): its entries are picked with left/right and confirmed with fire. */
public class TitleMenuTest {
    // Entry values in GameCanvas.menuOrder.
    private static final int CONTINUE = 1, DOWNLOAD = 2, VOLUME = 3, HELP = 4, ABOUT = 5, EXIT = 6;

    @Test
    public void volumeHelpAboutAndExitPagesReturnToTheMenu() throws Exception {
        Phone phone = Phone.fresh();
        try {
            phone.toTitle();
            // The level starts at 0 here, so the first LEFT press checks the lower bound.
            assertEquals(0, phone.num("ResourceLoader", "volumeLevel"));

            // The volume page: left and right change the level within 0..8, fire returns.
            choose(phone, VOLUME);
            phone.awaitScene(3);
            phone.press(Phone.LEFT);
            assertEquals(0, phone.num("ResourceLoader", "volumeLevel"));
            // Nine RIGHT presses from 0 would reach 9, but the level stops at 8.
            for (int i = 0; i < 9; i++) {
                phone.press(Phone.RIGHT);
            }
            assertEquals(8, phone.num("ResourceLoader", "volumeLevel"));
            phone.press(Phone.LEFT);
            assertEquals(7, phone.num("ResourceLoader", "volumeLevel"));
            // Fire keeps the chosen level, so 7 survives the return to scene 4.
            phone.press(Phone.FIRE);
            phone.awaitScene(4);
            assertEquals(7, phone.num("ResourceLoader", "volumeLevel"));

            // Help: its text list scrolls with up/down, a key closes it.
            choose(phone, HELP);
            phone.awaitScene(5);
            assertSame(phone.get("TextTable", "helpTexts"), phone.get("GameCanvas", "listTexts"));
            // Holding down for 1200 ms scrolls to the end, where listScroll stops six short of the
            // line count: 20 help lines stop at 14.
            phone.hold(Phone.DOWN, 1200);
            int lastLine = ((String[]) phone.get("TextTable", "helpTexts")).length - 6;
            assertEquals(lastLine, phone.num("GameCanvas", "listScroll"));
            phone.hold(Phone.UP, 1200);
            assertEquals(0, phone.num("GameCanvas", "listScroll"));
            // Help closes on the right soft key; About, below, closes on fire and leaves listTexts
            // null.
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(4);

            // About: another text list, closed with fire.
            choose(phone, ABOUT);
            phone.awaitScene(5);
            assertSame(phone.get("TextTable", "aboutTexts"), phone.get("GameCanvas", "listTexts"));
            phone.press(Phone.FIRE);
            phone.awaitScene(4);
            assertNull(phone.get("GameCanvas", "listTexts"));

            // Exit asks; the right soft key takes the question back.
            choose(phone, EXIT);
            // Scene 12 asks before quitting; the right soft key returns to scene 4 with the game
            // still running.
            phone.awaitScene(12);
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(4);
            assertTrue(running(phone));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void continueWithoutASaveAsksAndFireStartsANewGame() throws Exception {
        Phone phone = Phone.fresh();
        try {
            phone.toTitle();
            choose(phone, CONTINUE);
            // Without a save, continue goes to scene 16. The right soft key backs out, and fire at
            // scene 4 enters again because the cursor is still on continue.
            phone.awaitScene(16);
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(4);
            phone.press(Phone.FIRE);
            phone.awaitScene(16);
            phone.press(Phone.FIRE);
            // Fire on the question starts a new game in scene 6 instead of loading one.
            phone.awaitScene(6);
            assertTrue((Boolean) phone.get("GameCanvas", "startNewGame"));
            assertFalse((Boolean) phone.get("GameCanvas", "loadSavedGame"));
        } finally {
            phone.quit();
        }
    }

    @Test
    public void downloadOpensTheLinkAndExitQuitsAfterAsking() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener collects the text of every emulator message, so the test can wait for the
        // one carrying the download address.
        Message.addListener((level, title, text, error) -> messages.add(String.valueOf(text)));
        Phone phone = Phone.fresh();
        try {
            phone.toTitle();
            choose(phone, DOWNLOAD);
            // Download ends the game by itself, without asking first.
            phone.await("the game to end", () -> !running(phone));
            phone.await("the link", () -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/")));
        } finally {
            phone.quit();
        }
        // A second phone is needed because download ended the first one's game.
        Phone again = Phone.restart();
        try {
            again.toTitle();
            choose(again, EXIT);
            again.awaitScene(12);
            again.press(Phone.FIRE);
            again.await("the game to end", () -> !running(again));
        } finally {
            again.quit();
        }
    }

    // Moves the title cursor right to the entry and confirms it.
    private static void choose(Phone phone, int entry) throws Exception {
        byte[] order = (byte[]) phone.get("GameCanvas", "menuOrder");
        // The loop runs at most order.length times, so a missing entry fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < order.length && order[phone.num("GameCanvas", "menuSelection")] != entry; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(entry, order[phone.num("GameCanvas", "menuSelection")]);
        phone.press(Phone.FIRE);
    }

    /**
     * running turns false when download or a confirmed exit ends the game, as the tests show.
     */
    private static boolean running(Phone phone) throws Exception {
        return (Boolean) phone.get("GameCanvas", "running");
    }
}
