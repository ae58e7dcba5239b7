/*
 * Runs a full-screen game as one canvas driven by its own thread: run() ticks about every 50 ms,
 * painting first and then calling updateScene(). Both paint and update dispatch on currentScene,
 * which setScene() changes and uses to start each scene. Key events are gathered into a shared
 * bitmask that isKeyHeld() and consumeKey() read. Overlays for rewards, dialogue, choice lists,
 * flashes, photos and rain live in static fields, which the map, event, battle and shop scenes
 * draw and update in a fixed priority. A paid-feature menu builds a price notice, sends one text
 * message per unit and records progress in a 15-byte record. Game progress and a slot summary go
 * to record stores and are read back in one fixed field order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Scene to return to after the pause screen. hideNotify fills it, and the pause scene restores
     * it when a confirm key is pressed.
     */
    private int sceneBeforePause;
    /**
     * Starts on the loading scene. The constructor's loadConfig may switch it to -8 before the
     * thread starts. Negative values are system scenes (logos, pause, promo, paid menu); 3 to 16
     * are game scenes.
     */
    public static int currentScene = -7;
    /**
     * Changes only when the scene really changes, so calling setScene with the current scene keeps
     * the older value here.
     */
    public static int previousScene = -1;
    private static boolean running = true;
    private static boolean paused = false;
    /**
     * Frame clock of the current scene. setScene resets it to zero and run() adds one per frame;
     * loading steps, scrolling text and blinking arrows are timed from it.
     */
    private static int sceneTick = 0;
    /**
     * Bitmask of keys currently held, built from keyToFlag values. clearKeys empties it, so a
     * single press is seen by only one consumeKey call.
     */
    private static int heldKeys = 0;

    public static String serviceCode = "";

    /**
     * Page of the paid menu when not on the item list: 0 item detail, -1 sending, -2 success, -3
     * failure.
     */
    private static int subScene;

    /**
     * Purchase state. Indexes 0 to 11 follow the paid items and hold how many messages were sent
     * for the current purchase, or -100 once an item is unlocked for good. Index 14 adds up the
     * unit prices paid. Stored as record "zy_l3".
     */
    public static byte[] saveData = new byte[15];

    private static byte smsUnitPrice = 1;

    /**
     * Price of each paid item, indexed like menuItems. Divided by smsUnitPrice it gives the number
     * of messages needed: item 0 at unit price 2 needs 4 / 2 = 2 messages, at unit price 1 it
     * needs 4.
     */
    public static final byte[] smsSegmentCosts = {4, 2, 2, 4, 2, 2, 2, 2, 2, 2, 4, 4, 2};

    /**
     * The price notice cut into screen-wide pages by buildSmsText; paintDialogDetail draws a
     * window of them starting at pageOffset.
     */
    private static String[] smsPages;

    private static byte pageCount;

    private static byte pageOffset = 0;

    /**
     * -1 when every notice page fits below the description; otherwise the largest allowed
     * pageOffset.
     */
    private static byte pageScrollMax = -1;

    /**
     * Initialised from pageCount, which is still 0 at that point; setDescriptionPages sets the
     * real value.
     */
    private static byte visiblePageCount = pageCount;

    private static byte operatorIndex = 0;

    /**
     * Each row gives the provider, the service name and the support number quoted in the price
     * notice; selectOperator picks the row into operatorIndex.
     */
    private static String[][] operatorInfo = {{"示例甲", "掌上娱乐", "010-00000000"},
            {"示例乙", "短信互动", "4000000000"},
            {"示例丙", "游戏风云榜", "4000000001"}};

    private static byte smsSegmentLength = 0;

    /**
     * Set to 2 when paid item 8 completes, and written to and read from the game record.
     */
    public static byte lineHeight = 1;

    /**
     * Set to 2 when paid item 9 completes, and written to and read from the game record.
     */
    public static byte smsPriceMultiplier = 1;

    /**
     * When false, selectOperator keeps the previous operator, price, number and text and only
     * rebuilds the notice.
     */
    private static boolean checkSmsEnabled = true;

    /**
     * Computed once in run() from the memory and runtime-class checks; prepareSms rebuilds the
     * notice whenever this is false.
     */
    public static boolean smsAvailable = true;

    public static String smscAddress;
    private static String smsDestination;
    private static String smsMessageText;

    /**
     * Labels of the paid items. menuItemIds holds indexes into this table, and the same index
     * addresses smsSegmentCosts, saveData and the cases of initMenuItems.
     */
    private static final String[] menuItems = {"缴费关卡", "购买金币", "御剑飞行", "极品套装", "原地复活", "必杀绝技", "开箱术", "连升５级", "双倍经验", "双倍金钱", "技能满级", "武器套装"};

    /**
     * True while the list of paid items is shown; false while one item's detail, sending, success
     * or failure page is shown.
     */
    private static boolean inMenu = false;

    private static int menuScene;

    private static int menuCursor = 0;

    private static byte[] menuItemIds = {0};

    private static int menuItemCount;

    private static String[] descriptionLines;
    private static int returnScene;
    public boolean smsSendSuccess;

    private static boolean hasWapUrl;
    private static String wapUrl = "";
    private static boolean hasWap2Url;
    private static String wap2Url = "";
    public static boolean soundEnabled = true;

    private static boolean musicPromptShown = true;

    private static int startupStep = 0;

    public static int gameCode;

    /**
     * Rows of the title label image to show, in menu order. Which link entries appear depends on
     * the URLs read from config.
     */
    public static byte[] menuOrder;

    private static byte menuOrderCount = 0;

    private static byte menuSelection = 0;

    private short menuLabelWidth = 0;

    private static Image logoImage;

    private static Image menuLabelImage;

    private static Image loadingImage;

    private static byte animFrame = 0;
    public static int currentSlot = 0;
    private static int promoIndex;
    private static Image promoImage;

    private static String[] promoTexts;

    public static String[] listTexts;

    private static int listScroll = 0;

    private static int listScrollSteps = 0;

    private static int listVisibleLines = 0;

    public static int listScrollRange = 0;

    public static byte currentMap = 0;

    public static boolean startNewGame = false;

    public static boolean loadSavedGame = false;
    private static boolean fadingOut = false;

    public static boolean bossBattle = false;

    public static boolean randomBattle = false;

    public static byte introState = -1;

    private static int fadeTick;

    private static boolean transitioning = false;

    public static String loadingTip = null;

    public static char[] loadingTipChars = null;

    private static byte fadeTargetScene;

    /**
     * Exists only between the battle setup in updateLoading and updateBattleExitScene. Menu, shop
     * and purchase code that draws or changes the battle reaches through it.
     */
    public BattleScreen battleScreen;

    public static boolean resumeScriptOnClose = false;

    public static int questHintIndex = -1;

    public static long storyFlags = 0L;

    public static long openedChests = 0L;

    private static long actorFlagsLow = 0L;

    private static long actorFlagsHigh = 0L;

    public static long eventFlags = 0L;

    public static int listChoice = 0;

    private static boolean listActive = false;

    private static int listTotal = 0;

    private static int listVisible = 0;

    private static int listTopIndex = 0;

    private static String[] listItems = null;

    private static int listHeight = 0;

    private static int listAnimTick = 0;

    private static boolean effectActive = false;

    private static int effectType = -100;

    private static short[] effectHeading;

    private static byte effectGroup = -1;

    private static byte effectIndex = -1;

    private static int effectValue = -1;

    private static boolean flashActive = false;

    private static int flashTick = 0;

    private static int flashMode;

    private static int flashFirstColor;

    public static int flashSecondColor;

    private static final int[] palette = {0, 16777215, 65280, 16711680, 16776960};
    private static boolean photoActive = false;
    private static Image photoImage;

    private static int photoWidth;
    private static int photoHeight;

    private static int photoX;
    private static int photoY;

    public static boolean photoShake = false;

    /**
     * Each drop holds x, y and streak length, refilled by toggleRain and paintRain.
     */
    private static int[][] rainDrops = new int[8][3];

    private static boolean rainActive = false;

    private static byte rainSpeed = 50;

    private static int bandHeight = 150;

    /**
     * Stripe heights for the top and bottom edges of the rain band. The four top stripes add up to
     * 19 pixels, which toggleRain keeps drops away from.
     */
    private static byte[][] bandStripeHeights = {{6, 5, 4, 4}, {4, 4, 5, 6}};

    private static int effectTick = 0;

    private static int itemMode = -1;

    private static int itemIndex = -100;
    public static int interactionTargetId = -1;

    /**
     * Height unit for effect panels, list labels and the centred message layout, taken from
     * TextTable when the class loads.
     */
    private static final byte rowHeight = (byte) TextTable.rowHeight;

    public static byte sceneFadeTick = 0;

    public static boolean flying = false;

    public static boolean unusedFlagK = false;

    public static boolean openShopOnClose = false;

    private int inputDelay;

    private static int savedInteractionTargetId = -1;

    private static int savedItemIndex = -1;

    private static boolean messageShown = false;

    private static boolean centeredMessage = false;

    private static char[] messageChars;

    private static int messageScroll = 0;

    private static int messageCharCount = 0;

    private static String messageTitle = "";

    private static int speakerNameWidth = 0;

    private static int messageAnimTick = 0;

    private static int portraitSide = 0;

    private static String[] storyLines = null;

    private static int endingLineCount = 0;

    private static boolean endingDone = false;

    /**
     * Two slot summaries of nine bytes each: team order in 0 to 3, lastIndex in 4, member levels
     * in 5 to 8. A -1 in byte 4 marks an empty slot. Only row 0 is stored and loaded.
     */
    public static byte[][] slotSummaries = {{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};

    public static byte lastSavedSlot = -1;

    private static RecordStore recordStore;
    private static byte currentSaveSlot = 0;

    public GameCanvas() {
        this.sceneBeforePause = -1;
        this.smsSendSuccess = false;
        this.inputDelay = -1;
        if (hasMessageConnection()) {
            exitGame();
        }
        // Reads config.hy, which also picks the first scene through setScene.
        loadConfig();
    }

    public final void hideNotify() {
        if (!running) {
            return;
        }

        // Sound stops whenever the app is hidden. The pause and menu scenes are not paused again,
        // so sceneBeforePause keeps the scene that lies under them.
        ResourceLoader.stopAll();
        if (currentScene == -5 || currentScene == -2) {
            return;
        }
        this.sceneBeforePause = currentScene;
        setScene(-5);
        // run() only yields while paused, so no scene logic or painting happens until showNotify
        // clears this.
        paused = true;
    }

    public final void showNotify() {
        // Music comes back unless the current scene is -2 or -6.
        if (currentScene != -2 && currentScene != -6) {
            ResourceLoader.setBgm(ResourceLoader.soundId);
        }
        paused = false;
        // Keys pressed or released while hidden are dropped, so no key stays stuck in the held
        // mask.
        clearKeys();
    }

    public static void setScene(int scene) {
        if (previousScene != currentScene) {
            previousScene = currentScene;
        }
        currentScene = scene;
        sceneTick = 0;
        // Only the scenes listed below need setup; the others are ready as soon as currentScene
        // changes.
        switch (currentScene) {
            case -8:
                loadFirstLogo();
                break;

            case -7:
                loadLogo();
                break;

            case -3:
                initPromoScene();
                break;

            case 5:
                initHelpPage();
                break;

            case 7:
                pickLoadingTip();
                break;

            case 13:
                initReturnToTitle();
                break;

            case 14:
                initBattleExitScene();
                break;

            case 15:
                initEndingText();
                break;
        }

        // Clearing keys stops the press that caused the switch from also acting in the new scene
        // on its first frame.
        clearKeys();
    }

    private static void exitGame() {
        ResourceLoader.stopAll();
        // Ends the loop in run(), which then destroys the MIDlet. Nothing else is released here.
        running = false;
    }

    public final void run() {
        // The SMSC address later decides the operator in selectOperator. It is read only when
        // soundEnabled is set; otherwise it stays null.
        if (soundEnabled) {
            smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        }

        // Text messages are allowed only when total memory is not exactly 8000000 bytes and no
        // emulator class is found.
        smsAvailable = (notLowMemory() && notEmulator());

        while (running) {
            if (paused) {
                Thread.yield();
            } else {

                // During a fade, only painting runs. paintTransition switches or finishes the
                // scene from inside paint, so a scene that is about to leave gets no further
                // updates.
                if (transitioning) {
                    sleepMs(50);
                    repaint();
                    serviceRepaints();
                } else {


                    sceneTick++;
                    // Each frame aims at 50 ms. Whatever time is left after paint and update is
                    // slept, so a frame that takes 30 ms sleeps 20; a frame that runs long is not
                    // made up.
                    long frameEnd = System.currentTimeMillis() + 50L;

                    // ItemManager.update runs before painting only in the battle, event and map
                    // scenes.
                    switch (currentScene) {
                        case 8:
                        case 9:
                        case 10:
                            ItemManager.update();
                            break;
                    }

                    repaint();
                    serviceRepaints();

                    // Update runs after the repaint has been served, so each frame shows the state
                    // left by the previous update.
                    updateScene();

                    if (frameEnd > System.currentTimeMillis()) {
                        sleepMs((int) (frameEnd - System.currentTimeMillis()));
                    }
                }
            }
        }
        // Reached once exitGame clears running; the MIDlet is destroyed from this thread.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * An interruption ends the sleep early and is otherwise ignored.
     */
    public static void sleepMs(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    private void updateScene() {
        switch (currentScene) {
            case -8:
                updateLogoScene();
                break;

            case -7:
                updateLoadScene();
                break;

            case -5:
                // 196640 combines left soft key, select and the 5 key (131072 + 65536 + 32), so
                // any of them resumes play and music.
                if (consumeKey(196640)) {
                    ResourceLoader.setBgm(ResourceLoader.soundId);
                    setScene(this.sceneBeforePause);
                }
                break;

            case -3:
                updatePromoList(false);
                break;

            case -2:
                updateMenu();
                break;

            case 3:
                updateMusicPrompt();
                break;

            case 4:
                updateTitleMenu();
                break;

            case 5:
                updateHelpPage();
                break;

            case 6:
                updateIntroStory();
                break;

            case 7:
                updateLoading();
                break;

            case 8:
                updateBattleScene();
                break;

            case 9:
                // While ItemManager is changing scene, event and map updates wait.
                // ItemManager.update in run() still runs during that time.
                if (!ItemManager.isChangingScene()) {
                    updateEventScene();
                }
                break;

            case 10:
                if (!ItemManager.isChangingScene()) {
                    updateMapScene();
                }
                break;

            case 11:
                updateShopScene();
                break;

            case 12:
                updateExitConfirm();
                break;

            case 13:
                updateReturnToTitle();
                break;

            case 14:
                updateBattleExitScene();
                break;

            case 15:
                updateEndingText();
                break;

            case 16:
                updateNewGameConfirm();
                break;

            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        paintScene(g);
    }

    private void paintScene(Graphics g) {
        switch (currentScene) {

            case -8:
                paintLogo(g);
                break;

            case -7:
                paintLoadScene(g);
                break;

            case -5:
                ScreenDrawer.clearScreen(g, 0);
                ScreenDrawer.drawText(g, "游戏暂停", 160, 120, 33, 16777215);
                ScreenDrawer.drawText(g, "按确认键继续", 160, 238, 33, 16777215);
                break;

            case -3:
                paintPromoList(g, false);
                break;

            case -2:
                paintMenu(g);
                break;

            case 3:
                paintMusicPrompt(g);
                break;

            case 4:
                paintTitleMenu(g);
                break;

            case 5:
                paintHelpPage(g);
                break;

            case 6:
                paintIntroStory(g);
                break;

            case 7:
                paintLoading(g);
                break;

            case 8:
                paintBattle(g);
                break;

            case 9:
                paintEventScene(g);
                break;

            case 10:
                paintMap(g);
                paintCornerSprite(g);
                break;

            case 11:
                paintShopScene(g);
                break;

            case 12:
                paintExitConfirm(g);
                break;

            case 13:
                paintReturnToTitle(g);
                break;

            case 14:
                paintBattleExitScene(g);
                break;

            case 15:
                paintEndingText(g);
                break;

            case 16:
                paintNewGameConfirm(g);
                break;
        }
        // Drawn after every scene in this order: message banner, then any flash, then the fade
        // cover, so the fade stays on top.
        ScreenDrawer.drawMessageBanner(g);
        if (flashActive) {
            paintFlash(g);
        }
        paintTransition(g);
    }

    public final void keyPressed(int key) {
        heldKeys |= keyToFlag(key);
    }

    public final void keyReleased(int key) {
        // XOR with all ones inverts the flag, so only that key's bit is cleared and other held
        // keys remain.
        heldKeys &= (keyToFlag(key) ^ 0xFFFFFFFF);
    }


    public static boolean isKeyHeld(int flag) {
        if ((heldKeys & flag) != 0) return true;
        return false;
    }


    /**
     * Reports whether any key in the mask is held, and if so clears every held key. A key held
     * down therefore counts once until the player presses it again.
     */
    public static boolean consumeKey(int flag) {
        boolean held;
        if (held = ((heldKeys & flag) != 0)) {
            clearKeys();
        }
        return held;
    }


    /**
     * Same rule as consumeKey, but for any key at all.
     */
    public static boolean anyKeyConsumed() {
        boolean anyPressed;
        if (anyPressed = (heldKeys != 0)) {
            clearKeys();
        }
        return anyPressed;
    }

    public static void clearKeys() {
        heldKeys = 0;
    }


    /**
     * Negative codes are the FullCanvas arrow and soft keys: -1 up, -2 down, -3 left, -4 right, -5
     * select, -6 left soft, -7 right soft. Digits, '#' and '*' map by their character codes, and
     * each has a letter code as well for keyboards with letters. Unknown keys map to 0 and set
     * nothing.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -6:
                return 131072;

            case -5:
                return 65536;

            case -7:
                return 262144;

            case -1:
                return 16384;

            case -2:
                return 32768;

            case -4:
                return 8192;

            case -3:
                return 4096;

            case 48:
            case 109:
                return 1;

            case 49:
            case 114:
                return 2;

            case 51:
            case 121:
                return 8;

            case 50:
            case 116:
                return 4;

            case 52:
            case 102:
                return 16;

            case 53:
            case 103:
                return 32;

            case 54:
            case 104:
                return 64;

            case 35:
            case 106:
                return 1024;

            case 42:
            case 117:
                return 2048;

            case 55:
            case 118:
                return 128;

            case 56:
            case 98:
                return 256;

            case 57:
            case 110:
                return 512;
        }

        return 0;
    }

    private static void loadConfig() {
        // The field order in config.hy is fixed: service code, second link, first link, game code,
        // then a flag for the extra logo screen. An IOException stops reading silently, and the
        // later fields keep their defaults.
        DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/config.hy"));
        try {
            serviceCode = in.readUTF();
            wap2Url = in.readUTF();
            System.out.println("url_wap2 = " + wap2Url);
            // An empty URL hides the matching title entry; see initTitleMenu.
            if (!wap2Url.equals("")) {
                hasWap2Url = true;
            }
            wapUrl = in.readUTF();
            System.out.println("url_wap = " + wapUrl);
            if (!wapUrl.equals("")) {
                hasWapUrl = true;
            }
            // gameCode is used as the background colour of the extra logo screen in paintLogo.
            gameCode = in.readInt();
            if (in.readBoolean()) {
                setScene(-8);
            } else {
                setScene(-7);
            }
            in.close();
        } catch (IOException e) {
        }
    }


    private static void prepareSms() {
        // The notice is rebuilt unless messages are allowed and the current item is already
        // unlocked.
        if (!smsAvailable || !isItemUnlocked(menuItemIds[menuCursor])) {

            buildSmsText();
            setDescriptionPages(smsPages);

        }
    }

    private static void buildSmsText() {
        String msg;
        // Picks one of three wordings. The first is for items that need one message. The second is
        // for items partly bought, giving how many were sent and how many are left. The third is
        // for the first of several, giving the total price and count. Item 3 at unit price 1 needs
        // 4 messages; after one, the second wording says 1 sent and 3 left.
        if (smsSegmentCosts[menuItemIds[menuCursor]] / smsUnitPrice == 1) {
            msg = new StringBuffer().append("您将选择使用由").append(operatorInfo[operatorIndex][0]).append("公司提供的").append(operatorInfo[operatorIndex][1]).append("业务，信息费").append(smsUnitPrice).append("元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话:").append(operatorInfo[operatorIndex][2]).toString();
        } else {
            if (remainingSmsCount() != 0) {
                msg = new StringBuffer().append("你已成功发送").append(remainingSmsCount()).append("条还需发送").append((smsSegmentCosts[menuItemIds[menuCursor]] / smsUnitPrice - remainingSmsCount())).append("条。您将选择使用由").append(operatorInfo[operatorIndex][0]).append("公司提供的").append(operatorInfo[operatorIndex][1]).append("业务，信息费").append(smsUnitPrice).append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话:").append(operatorInfo[operatorIndex][2]).toString();
            } else {
                msg = new StringBuffer().append("资费").append(smsSegmentCosts[menuItemIds[menuCursor]]).append("元需发送").append(smsSegmentCosts[menuItemIds[menuCursor]] / smsUnitPrice).append("条扣费短信，请点击点播第１条。您将选择使用由").append(operatorInfo[operatorIndex][0]).append("公司提供的").append(operatorInfo[operatorIndex][1]).append("业务，信息费").append(smsUnitPrice).append("元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：").append(operatorInfo[operatorIndex][2]).toString();
            }
        }
        // Pages hold 320 / charWidth characters, one screen line each. With 16-pixel characters
        // that is 20, so a 95-character notice gives 95 / 20 + 1 = 5 pages, the last holding 15
        // characters.
        smsSegmentLength = (byte) (320 / TextTable.charWidth);
        int segments;
        if ((segments = msg.length()) % smsSegmentLength == 0) {
            smsPages = new String[segments / smsSegmentLength];
        } else {
            smsPages = new String[segments / smsSegmentLength + 1];
        }
        for (int i = 0; i < smsPages.length; i++) {
            if (i == smsPages.length - 1) {
                smsPages[i] = msg.substring(smsSegmentLength * i);
            } else {
                smsPages[i] = msg.substring(smsSegmentLength * i, smsSegmentLength * (i + 1));
            }
        }
        // A new notice always starts from its first page.
        pageOffset = 0;
    }

    private static String[] setDescriptionPages(String[] pages) {
        pageCount = (byte) pages.length;
        // Ten text rows fit and the description takes the first ones. With 2 description lines and
        // 11 pages, 8 pages show and pageScrollMax is 11 - 8 = 3. With 5 pages, all show and
        // scrolling is off.
        if (pageCount <= 10 - descriptionLines.length) {
            pageScrollMax = -1;
            visiblePageCount = pageCount;
        } else {
            pageScrollMax = (byte) (pageCount - (10 - descriptionLines.length));
            visiblePageCount = (byte) (10 - descriptionLines.length);
        }
        return smsPages;
    }

    private static void sendSmsStage() {
        // Loads purchase state before the title menu appears, and loads actor 300 as the cursor
        // sprite that paintCornerSprite draws.
        loadRecordConfig();
        ResourceLoader.cursorSprite = ResourceLoader.loadActor(300);
    }

    private static void selectOperator() {
        if (checkSmsEnabled) {
            // No SMSC address: row 0 at unit price 2, with a text built from a prefix, the service
            // code and constant fields.
            if ("".equals(smscAddress) || smscAddress == null) {
                operatorIndex = 0;
                smsUnitPrice = 2;
                smsDestination = "10600000001";
                smsMessageText = new StringBuffer().append("X63 ").append(serviceCode).append(" 01 ").append(32).toString();
            } else if (smscAddress.indexOf("1380077") >= 0 || smscAddress.indexOf("1380089") >= 0 || smscAddress.indexOf("1380027") >= 0 || smscAddress.indexOf("1380071") >= 0 || smscAddress.indexOf("1380072") >= 0 || smscAddress.indexOf("1380079") >= 0 || smscAddress.indexOf("1380070") >= 0 || smscAddress.indexOf("1380097") >= 0 || smscAddress.indexOf("1380095") >= 0 || smscAddress.indexOf("1380053") >= 0 || smscAddress.indexOf("1380054") >= 0 || smscAddress.indexOf("1380063") >= 0 || smscAddress.indexOf("1380029") >= 0 || smscAddress.indexOf("1380091") >= 0 || smscAddress.indexOf("1380028") >= 0 || smscAddress.indexOf("1380081") >= 0 || smscAddress.indexOf("1380082") >= 0 || smscAddress.indexOf("1380083") >= 0 || smscAddress.indexOf("1380022") >= 0 || smscAddress.indexOf("1380099") >= 0 || smscAddress.indexOf("1380090") >= 0 || smscAddress.indexOf("1380087") >= 0 || smscAddress.indexOf("1380088") >= 0 || smscAddress.indexOf("1380069") >= 0 || smscAddress.indexOf("13010") >= 0 || smscAddress.indexOf("1380085") >= 0 || smscAddress.indexOf("1380025") >= 0 || smscAddress.indexOf("1380051") >= 0 || smscAddress.indexOf("1380052") >= 0) {
                // An SMSC address containing any of the listed substrings selects row 1 at unit
                // price 1. Its text also carries a two-digit code for the item, followed by 27.
                smsUnitPrice = 1;
                operatorIndex = 1;
                smsDestination = "10600000002";

                String segment;
                // Maps the item id to its code; unknown ids fall back to the code used for item 0.
                switch (menuItemIds[menuCursor]) {
                    case 1:
                        segment = "09";
                        break;
                    case 0:
                        segment = "02";
                        break;
                    case 8:
                        segment = "08";
                        break;
                    case 2:
                        segment = "05";
                        break;
                    case 3:
                        segment = "12";
                        break;
                    case 4:
                        segment = "14";
                        break;
                    case 6:
                        segment = "06";
                        break;
                    case 5:
                        segment = "13";
                        break;
                    case 7:
                        segment = "07";
                        break;
                    case 9:
                        segment = "10";
                        break;
                    case 10:
                        segment = "11";
                        break;
                    case 11:
                        segment = "15";
                        break;
                    default:
                        segment = "02";
                        break;
                }
                segment = new StringBuffer().append(segment).append(" ").append(27).toString();
                smsMessageText = new StringBuffer().append("X866 ").append(serviceCode).append(" 01 ").append(32).append(" ").append(segment).toString();
            } else if (smscAddress.indexOf("1380093") >= 0 || smscAddress.indexOf("1380094") >= 0 || smscAddress.indexOf("1380073") >= 0 || smscAddress.indexOf("1380074") >= 0 || smscAddress.indexOf("1380023") >= 0) {
                // Addresses in the second list select row 2 at unit price 1, with a shorter text.
                operatorIndex = 2;
                smsUnitPrice = 1;
                smsDestination = "10600000003";
                smsMessageText = new StringBuffer().append("8888 ").append(serviceCode).append(" ").append(32).toString();
            } else {
                // Any other address gets the same row and price as the no-address case, but a
                // different text prefix.
                operatorIndex = 0;
                smsUnitPrice = 2;
                smsDestination = "10600000001";
                smsMessageText = new StringBuffer().append("A63 ").append(serviceCode).append(" 01 ").append(32).toString();
            }
        }
        // Every branch ends by rebuilding the notice, so the message count always follows the
        // chosen unit price.
        prepareSms();
    }

    // Sending through a null connection always throws, so this normally reports false.
    private static boolean hasMessageConnection() {
        try {
            ((MessageConnection) null).send(null);
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Compares total memory with one exact value; any other amount counts as not low.
     */
    private static boolean notLowMemory() {
        if (Runtime.getRuntime().totalMemory() != 8000000L)
            return true;
        return false;
    }

    private static boolean notEmulator() {
        try {
            // Class.forName throws when the class is missing, so the catch returns true. Finding
            // the applet class returns false, and finding the emulator class makes the second test
            // return false.
            if (Class.forName("java.applet.Applet") != null)
                return false;
            if (Class.forName("emulator.Emulator") == null)
                return true;
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    private static void paintCornerSprite(Graphics g) {
        // Shown only when soundEnabled is set, no dialogue is open, no interaction is pending and
        // the map name banner has finished (sceneFadeTick at 20).
        if (soundEnabled
                && !messageShown
                && itemMode == -1
                && sceneFadeTick >= 20) {
            // Coordinates are in world space. Camera origin plus screen size, less the sprite
            // offsets, puts the sprite in the bottom-right corner of the view.
            ResourceLoader.cursorSprite.setX(Camera.getX() + 320 - 14);
            ResourceLoader.cursorSprite.setY(Camera.getY() + 240 - 12);
            ResourceLoader.cursorSprite.draw(g);
        }
    }

    private static boolean isItemUnlocked(int itemIndex) {
        // Item 7 raises levels, so it is offered only while all three members are at level 95 or
        // below. Otherwise it is marked unlocked, and the menu reports it as already bought.
        // Inside that range, a stored -100 is reset to 0 so it can be bought again.
        if (itemIndex == 7) {

            if (BattleManager.getLevel(0) <= 95 && BattleManager.getLevel(1) <= 95 && BattleManager.getLevel(2) <= 95) {
                if (saveData[itemIndex] < 0)
                    saveData[itemIndex] = 0;

            } else {

                saveData[itemIndex] = -100;
            }
        }

        // -100 marks a permanent unlock. Sent-message counts are 0 or more, so they never pass
        // this test.
        if (saveData[itemIndex] < -99)
            return true;
        return false;
    }

    public static boolean checkItemAllowed(int itemArg) {
        if (soundEnabled) {
            // With soundEnabled set and a non-negative argument, item 0 must be unlocked.
            // Otherwise the single-item menu for item 0 opens, and the caller is told the action
            // is not allowed.
            if (itemArg >= 0) {

                if (isItemUnlocked(0)) {
                    return true;
                }
                enterMenu(-4, true);
                return false;
            }

            return true;
        }

        return true;
    }

    public static void enterMenu(int n, boolean isFirstEnter) {
        ResourceLoader.stopAll();
        menuScene = n;
        // returnScene keeps the scene under the menu. Entering again from the menu itself keeps
        // the earlier one, so leaving still returns to the game.
        if (currentScene != -2) {
            returnScene = currentScene;
        }

        menuCursor = 0;

        subScene = 0;
        // Mode 1 lists eight items and mode -5 lists only item 1; both start on the list. The
        // other negative modes open one item's detail page at once, and initMenuItems builds its
        // notice.
        switch (menuScene) {
            case 1:
                menuItemIds = new byte[]{7, 2, 9, 8, 1, 3, 11, 10};
                inMenu = true;
                break;

            case -5:
                menuItemIds = new byte[]{1};
                inMenu = true;
                break;

            case -1:
                menuItemIds = new byte[]{2};
                inMenu = false;

                initMenuItems();
                break;

            case -2:
                menuItemIds = new byte[]{4};
                inMenu = false;

                initMenuItems();
                break;

            case -3:
                menuItemIds = new byte[]{6};
                inMenu = false;

                initMenuItems();
                break;

            case -4:
                menuItemIds = new byte[]{0};
                inMenu = false;

                initMenuItems();
                break;

            case -6:
                menuItemIds = new byte[]{5};
                inMenu = false;

                initMenuItems();
                break;
        }

        menuCursor = 0;
        menuItemCount = menuItemIds.length;
        // When false, the caller keeps the current scene and switches scene itself.
        if (isFirstEnter) {
            setScene(-2);
        }
    }

    private void paintMenu(Graphics g) {
        if (inMenu) {

            // The list is drawn over a frozen view of the scene it came from: the battle for scene
            // 8, the map and world sprites otherwise.
            switch (returnScene) {

                case 8:
                    this.battleScreen.paint(g);
                    break;

                default:
                    Camera.drawView(g, Camera.getX(), Camera.getY());
                    ScreenDrawer.drawWorld(g);
                    break;
            }

            ScreenDrawer.drawPanel(g, 0, 0, 320, 240, 0);
            ScreenDrawer.drawButtonsAt(g, true, true, 0, 0, 320, 240);
            ScreenDrawer.clipToScreen(g);

            for (int i = 0; i < menuItemCount; i++) {
                // Rows are centred on y 120. With 8 items, row i sits (4 - i) line heights above
                // it, so row 0 is four lines up. The cursor row gets a different colour.
                ScreenDrawer.drawText(g, menuItems[menuItemIds[i]], 160, 120 - ((menuItemCount >> 1) - i) * TextTable.lineHeight, 33, (i == menuCursor) ? 16776960 : 16777215);
            }
        } else {

            ScreenDrawer.clearScreen(g, 0);

            switch (subScene) {
                case -3:
                    paintDialogText(g, "购买失败!", "重新购买?");
                    ScreenDrawer.drawSoftKeyLabels(g, "是", "否", 65280);
                    break;

                case -2:
                    paintDialogText(g, "购买成功!", "请注意存盘");
                    ScreenDrawer.drawSoftKeyLabels(g, "确定", "", 16777215);
                    break;

                case -1:
                    paintDialogText(g, "发送中,请稍候", "");

                    break;

                case 0:
                    paintDialogDetail(g);
                    break;
            }
        }
    }

    private static void paintDialogText(Graphics g, String line1, String line2) {
        ScreenDrawer.drawText(g, line1, 160, 68, 17, 16777215);
        ScreenDrawer.drawText(g, line2, 160, 93, 17, 16711680);
    }

    private static void paintDialogDetail(Graphics g) {
        // An unlocked item shows only the already-bought lines; no notice is drawn.
        if (isItemUnlocked(menuItemIds[menuCursor])) {
            ScreenDrawer.drawText(g, "此功能已成功开启", 160, 98, 17, 231084);
            ScreenDrawer.drawText(g, "无需重复购买", 160, 122, 17, 231084);

        } else {

            for (int i = 0; i < descriptionLines.length; i++) {
                // Description lines start at row 0 and the notice pages follow below from
                // pageOffset, 24 pixels per row.
                ScreenDrawer.drawText(g, descriptionLines[i], 160, i * 24, 17, 16777215);

            }

            for (int i = 0; i < visiblePageCount; i++) {
                ScreenDrawer.drawText(g, smsPages[i + pageOffset], 160, (descriptionLines.length + i) * 24, 17, 16711680);
            }

        }

        ScreenDrawer.drawSoftKeyLabels(g, "点播", "返回", 16777215);
    }

    private static int remainingSmsCount() {
        // Returns how many messages of the current purchase are already sent: the stored count
        // modulo the messages needed. An unlocked item (negative) or a cost below one message
        // gives 0. With 4 needed and 5 stored, it returns 1.
        if (saveData[menuItemIds[menuCursor]] < 0)
            return 0;
        if (smsSegmentCosts[menuItemIds[menuCursor]] / smsUnitPrice <= 0)
            return 0;
        return saveData[menuItemIds[menuCursor]] % (smsSegmentCosts[menuItemIds[menuCursor]] / smsUnitPrice);
    }

    private void updateMenu() {
        if (!inMenu) {

            switch (subScene) {
                // After a failure nothing happens here; the soft-key handling below either retries
                // the send or leaves.
                case -3:

                    break;

                case -2:
                    // On the success page, confirm returns to the item list for the list modes.
                    // Mode -4 resets ItemManager first, and the other modes go back to the scene
                    // underneath.
                    if (consumeKey(196640)) {

                        switch (menuScene) {
                            case -5:
                            case 1:
                                inMenu = true;
                                return;

                            case -4:
                                ItemManager.resetState();
                                setScene(returnScene);
                                ResourceLoader.setBgm(ResourceLoader.soundId);
                                return;

                            default:
                                setScene(returnScene);
                                ResourceLoader.setBgm(ResourceLoader.soundId);
                                return;
                        }
                    }
                    return;

                case -1:

                    // Sending runs in the update after the sending page was painted, so the
                    // waiting text is on screen while the blocking send runs.
                    purchaseItem();

                    return;

                case 0:

                    // While held, up and down scroll the notice by one page per frame.
                    if (!isItemUnlocked(menuItemIds[menuCursor]) &&
                            pageScrollMax > 0) {

                        if (pageOffset > 0 &&
                                isKeyHeld(16388)) {
                            pageOffset--;
                        }
                        if (pageOffset < pageScrollMax &&
                                isKeyHeld(33024)) {
                            pageOffset++;
                        }
                    }
                    break;

                default:
                    return;
            }


            // Left soft key: if the item is already unlocked, leave as with the back key;
            // otherwise move to the sending page.
            if (consumeKey(131072)) {


                if (isItemUnlocked(menuItemIds[menuCursor])) {


                    switch (menuScene) {
                        case -5:
                        case 1:
                            inMenu = true;
                            return;

                        case -4:
                            // For mode -4, ItemManager.close() runs before returning to the scene
                            // underneath.
                            ItemManager.close();
                            break;

                        case -2:
                            // Mode -2 offers item 4 only. Leaving without it fades to scene 13,
                            // which returns to the title.
                            startFade((byte) 13);
                            ResourceLoader.setBgm(ResourceLoader.soundId);
                            return;
                    }

                    setScene(returnScene);
                    ResourceLoader.setBgm(ResourceLoader.soundId);
                    return;
                }

                subScene = -1;
                return;
            }


            if (consumeKey(262144)) {


                switch (menuScene) {
                    case -5:
                    case 1:
                        inMenu = true;
                        return;

                    case -4:
                        ItemManager.close();
                        break;

                    case -2:
                        startFade((byte) 13);
                        ResourceLoader.setBgm(ResourceLoader.soundId);
                        return;
                }

                setScene(returnScene);
                ResourceLoader.setBgm(ResourceLoader.soundId);
            }
        } else {

            // Up and down wrap around the item list.
            if (consumeKey(16388)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = menuItemCount - 1;
                }
            } else if (consumeKey(33024)) {
                menuCursor++;
                if (menuCursor > menuItemCount - 1) {
                    menuCursor = 0;
                }

            } else if (consumeKey(196640)) {

                // Items 11 and 3 add 3 and 12 items to the bag. When canAddItems returns true for
                // that count, the purchase stops with a notice about bag space.
                if (menuItemIds[menuCursor] == 11 && BattleManager.canAddItems(3)) {

                    ScreenDrawer.showMessage("需３格背包空间", 16711680);
                    return;
                }

                if (menuItemIds[menuCursor] == 3 && BattleManager.canAddItems(12)) {

                    ScreenDrawer.showMessage("需１２格背包空间", 16711680);
                    return;
                }

                // Moves to the detail page. initMenuItems also picks the operator and builds the
                // notice.
                inMenu = false;


                initMenuItems();
                subScene = 0;
            } else if (consumeKey(262144)) {
                setScene(returnScene);
                ResourceLoader.setBgm(ResourceLoader.soundId);
            }
        }
    }

    private void boostStats(int levels) {

        for (int char_index = 0; char_index < 3; char_index++) {

            int gained = levels;
            // Levels cap at 99, so a member at 97 given 5 gains 2.
            if (99 - BattleManager.getLevel(char_index) < levels) {

                gained = 99 - BattleManager.getLevel(char_index);
            }

            BattleManager.addLevels(char_index, gained);
            BattleManager.updateItemFlags();

            // During a battle the combatants are refreshed, so the new stats apply at once.
            if (this.battleScreen != null) {
                this.battleScreen.resetCombatant(char_index, true);


            }
        }
    }

    private static void unlockScenario(boolean isFullPack) {
        // The full pack gives items 48 to 50 of groups 1 to 4, twelve items, which matches the
        // 12-slot check in updateMenu. Otherwise it gives items 51 to 53 of group 0, three items.
        if (isFullPack) {
            BattleManager.addItemStack((byte) 1, (byte) 48, 1, true);
            BattleManager.addItemStack((byte) 1, (byte) 49, 1, true);
            BattleManager.addItemStack((byte) 1, (byte) 50, 1, true);
            BattleManager.addItemStack((byte) 2, (byte) 48, 1, true);
            BattleManager.addItemStack((byte) 2, (byte) 49, 1, true);
            BattleManager.addItemStack((byte) 2, (byte) 50, 1, true);
            BattleManager.addItemStack((byte) 3, (byte) 48, 1, true);
            BattleManager.addItemStack((byte) 3, (byte) 49, 1, true);
            BattleManager.addItemStack((byte) 3, (byte) 50, 1, true);
            BattleManager.addItemStack((byte) 4, (byte) 48, 1, true);
            BattleManager.addItemStack((byte) 4, (byte) 49, 1, true);
            BattleManager.addItemStack((byte) 4, (byte) 50, 1, true);
        } else {
            BattleManager.addItemStack((byte) 0, (byte) 51, 1, true);
            BattleManager.addItemStack((byte) 0, (byte) 52, 1, true);
            BattleManager.addItemStack((byte) 0, (byte) 53, 1, true);
        }
    }

    private void purchaseItem() {

        this.smsSendSuccess = false;
        // onPurchaseResult returns true on every path, so smsSendSuccess decides the outcome. A
        // failed send shows the retry page.
        if (onPurchaseResult(smsDestination, smsMessageText)) {
            if (!this.smsSendSuccess) {

                subScene = -3;
                return;
            }

            // Running total of unit prices paid. It is added only while below 124, so with unit
            // prices of 1 or 2 the byte stays below 127.
            if (saveData[14] < 124) {
                saveData[14] = (byte) (saveData[14] + smsUnitPrice);
            }

            // Counts the sent message. When the count reaches a multiple of the messages needed,
            // remainingSmsCount gives 0 and the item is granted.
            saveData[menuItemIds[menuCursor]] = (byte) (saveData[menuItemIds[menuCursor]] + 1);
            // More messages are needed: rebuild the notice with the new progress and go back to
            // the detail page.
            if (remainingSmsCount() != 0) {
                buildSmsText();
                setDescriptionPages(smsPages);

                subScene = 0;
            } else {
                // Items 0, 2, 6, 8, 9 and 10 become permanent (-100). The others take effect at
                // once and reset to 0, so they can be bought again.
                if (menuItemIds[menuCursor] == 0 || menuItemIds[menuCursor] == 2 || menuItemIds[menuCursor] == 6) {
                    saveData[menuItemIds[menuCursor]] = -100;
                } else if (menuItemIds[menuCursor] == 7) {


                    saveData[menuItemIds[menuCursor]] = 0;
                    boostStats(5);
                } else if (menuItemIds[menuCursor] == 1) {


                    saveData[menuItemIds[menuCursor]] = 0;
                    BattleManager.addEnergy(10000);
                } else if (menuItemIds[menuCursor] == 4) {


                    saveData[menuItemIds[menuCursor]] = 0;
                    // Item 4 restarts the current battle and item 5 ends the enemy phase; both act
                    // on battleScreen.
                    this.battleScreen.restartBattle();
                } else if (menuItemIds[menuCursor] == 3) {

                    saveData[menuItemIds[menuCursor]] = 0;
                    unlockScenario(true);
                } else if (menuItemIds[menuCursor] == 11) {


                    saveData[menuItemIds[menuCursor]] = 0;
                    unlockScenario(false);
                } else if (menuItemIds[menuCursor] == 5) {
                    saveData[menuItemIds[menuCursor]] = 0;
                    this.battleScreen.endEnemyPhase();
                } else if (menuItemIds[menuCursor] == 8) {

                    lineHeight = 2;
                    saveData[menuItemIds[menuCursor]] = -100;
                } else if (menuItemIds[menuCursor] == 9) {

                    smsPriceMultiplier = 2;
                    saveData[menuItemIds[menuCursor]] = -100;
                } else if (menuItemIds[menuCursor] == 10) {

                    for (int i = 0; i < BattleManager.skillLevels.length; i++) {
                        BattleManager.skillLevels[i][0] = 4;
                    }
                    saveData[menuItemIds[menuCursor]] = -100;
                }

                subScene = -2;
            }
            // Purchase state is saved after every sent message. Game data is saved too, except for
            // item 5.
            saveRecordConfig();
            if (menuItemIds[menuCursor] != 5) {
                saveGame();
            }

        } else {
            subScene = -3;
        }
    }


    private static void initMenuItems() {
        pageOffset = 0;
        // Sets the description for the item under the cursor, then selectOperator builds the
        // matching notice. An unknown id gets an empty line and returns before any notice is
        // built.
        switch (menuItemIds[menuCursor]) {
            case 0:
                descriptionLines = new String[]{"仅此一次激活，", "开通全部剧情。"};
                break;

            case 4:
                descriptionLines = new String[]{"全体满血复活", "并连升3级！"};
                break;

            case 5:
                descriptionLines = new String[]{"绝学乾坤一掷，本次", "战斗直接胜利。战利", "品正常获得。"};
                break;

            case 1:
                descriptionLines = new String[]{"立即获得", "10000金币。"};
                break;

            case 8:
                descriptionLines = new String[]{"打怪获得双倍经验。", "让你升级更轻松!"};
                break;

            case 9:
                descriptionLines = new String[]{"打怪获得金钱双倍", "让你赚到翻！"};
                break;

            case 10:
                descriptionLines = new String[]{"所有技能直接满级。", "包含未学技能！"};
                break;

            case 11:
                descriptionLines = new String[]{"极品武器三件套", "让你杀敌更轻松", "请在背包中装备"};
                break;

            case 7:
                descriptionLines = new String[]{"全体成员提升5级。", "包含离队成员！"};
                break;

            case 3:
                descriptionLines = new String[]{"极品套装１２件让", "你松通关。购买后", "请在背包中装备轻"};

                break;

            case 6:
                descriptionLines = new String[]{"仅此一把钥匙，即", "可打开所有宝箱，", "宝物任意拿！"};

                break;

            case 2:
                descriptionLines = new String[]{"高速移动，穿越障", "碍，不遇敌！"};
                break;

            default:
                descriptionLines = new String[]{""};

                return;
        }
        selectOperator();
    }

    private synchronized boolean onPurchaseResult(String to, String message) {
        try {
            // Opens an SMS connection to the chosen number and sends the text once. Any exception
            // leaves smsSendSuccess false. synchronized keeps two sends on this canvas from
            // overlapping.
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + to);
            TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            text.setPayloadText(message);
            connection.send(text);
            connection.close();
            this.smsSendSuccess = true;
        } catch (Exception e) {
            this.smsSendSuccess = false;
        }
        return true;
    }

    private static void initTitleMenu() {
        musicPromptShown = true;
        // Purchase state and the cursor sprite are loaded only when soundEnabled is set.
        if (soundEnabled) {
            sendSmsStage();
        }

        // Entry 2 opens the first link and entry 7 the second. Each appears only when its URL was
        // non-empty in config; entries 0, 1 and 3 to 6 are always present.
        if (hasWapUrl && hasWap2Url) {
            menuOrder = new byte[]{0, 1, 7, 2, 3, 4, 5, 6};
        } else if (hasWapUrl) {
            menuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
        } else if (hasWap2Url) {
            menuOrder = new byte[]{0, 1, 7, 3, 4, 5, 6};
        } else {
            menuOrder = new byte[]{0, 1, 3, 4, 5, 6};
        }


        menuOrderCount = (byte) menuOrder.length;

        ShopMenu.scrollTop = 0;
        initPromoTexts();
    }


    private static void initPromoTexts() {
        if (hasWapUrl && hasWap2Url) {
            int[] textIds = {61, 62, 67, 66, 68, 69, 70, 71};
        } else if (hasWapUrl) {
            int[] textIds = {61, 62, 66, 68, 69, 70, 71};
        } else if (hasWap2Url) {
            int[] textIds = {61, 62, 67, 68, 69, 70, 71};
        } else {
            int[] textIds = {61, 62, 68, 69, 70, 71};
        }
    }

    private static void loadLogo() {
        startupStep = 0;
        ResourceLoader.splashImage = ResourceLoader.loadImage("/l/l");
        logoImage = ResourceLoader.loadImage("/l/c");
    }

    private void paintLoadScene(Graphics g) {
        ScreenDrawer.clearScreen(g, 16777215);
        // Step 0 shows both logo images. Step 1 shows the reading text while the next update loads
        // everything.
        switch (startupStep) {

            case 0:
                ScreenDrawer.drawImageFlags(g, logoImage, 0, 160, 238, 33);
                ScreenDrawer.drawImageFlags(g, ResourceLoader.splashImage, 0, 160, 120, 3);
                break;

            case 1:
                paintReading(g, 16777215);
                break;
        }
    }

    private void updateLoadScene() {
        switch (startupStep) {

            case 0:
                // 40 frames of about 50 ms, roughly two seconds of logo.
                if (sceneTick > 40) {
                    startupStep = 1;
                }
                break;

            case 1:
                // The logo images are dropped before the title data is loaded.
                ResourceLoader.splashImage = null;
                logoImage = null;
                initTitleMenu();
                ResourceLoader.loadStringTable();


                BattleScreen.loadSpecialEnemyData("fb");

                // Reads the slot summary. When any slot has a saved team, the title cursor starts
                // on entry 1 (continue), which every menuOrder keeps in position 1.
                loadRecordStore("zy_l0");

                if (slotSummaries[0][4] == -1 && slotSummaries[1][4] == -1) {
                    menuSelection = 0;
                } else {
                    menuSelection = 1;
                }

                loadTitleImages();

                ResourceLoader.loadInterfaceImages();
                setScene(3);
                break;
        }
    }

    private static void loadFirstLogo() {
        ResourceLoader.splashImage = ResourceLoader.loadImage("/l/l1");
        startupStep = 0;
    }

    private static void paintLogo(Graphics g) {
        // Fills the background with gameCode from config and centres the splash image.
        ScreenDrawer.clearScreen(g, gameCode);
        ScreenDrawer.drawImageFlags(g, ResourceLoader.splashImage, 0, 160, 120, 3);
    }

    private static void updateLogoScene() {
        // After about two seconds the normal logo scene follows.
        if (sceneTick > 40) {
            setScene(-7);
        }
    }

    private void paintMusicPrompt(Graphics g) {
        // The first visit asks about music. Later visits, through title entry 3, show the volume
        // panel over the title frame.
        if (musicPromptShown) {

            ScreenDrawer.clearScreen(g, 0);
            ScreenDrawer.drawText(g, "是否开启音乐?", 160, 120, 33, 16777215);
            ScreenDrawer.drawSoftKeyLabels(g, "是", "否", 16777215);
        } else {

            paintTitleFrame(g);
            ScreenDrawer.drawSoftKeys(g, true, false);
            ShopMenu.drawVolumePanel(g);
        }
    }

    private static void updateMusicPrompt() {
        if (musicPromptShown) {

            if (consumeKey(196640)) {

                // Yes starts the title music at volume 4 and no at volume 0; either way the title
                // menu follows.
                ResourceLoader.volumeLevel = 4;
                ResourceLoader.setBgm((byte) 0);
                setScene(4);
            } else if (consumeKey(262144)) {

                ResourceLoader.volumeLevel = 0;
                ResourceLoader.setBgm((byte) 0);
                setScene(4);
            }
        } else if (consumeKey(196640)) {
            setScene(4);
        } else if (consumeKey(8256)) {
            if (ResourceLoader.volumeLevel < 8) {
                ResourceLoader.volumeLevel++;
                ResourceLoader.setBgm(ResourceLoader.soundId);
            }
        } else if (consumeKey(4112) && ResourceLoader.volumeLevel > 0) {
            ResourceLoader.volumeLevel--;
            ResourceLoader.setBgm(ResourceLoader.soundId);
        }
    }

    private void loadTitleImages() {
        logoImage = ResourceLoader.loadImage("/l/m");
        if (loadingImage == null) {
            loadingImage = ResourceLoader.loadImage("/l/n");
        }

        menuLabelImage = ResourceLoader.loadImage("/u/m");
        // The label image holds one 21-pixel row per menu entry. Its width is kept to centre the
        // label and the arrows.
        menuLabelWidth = (short) menuLabelImage.getWidth();
    }

    private static void releaseTitleImages() {
        ShopMenu.iconSheet = null;
        logoImage = null;
        menuLabelImage = null;
        loadingImage = null;
    }

    private static void drawLogoBanner(Graphics g) {
        ScreenDrawer.drawImageFlags(g, logoImage, 0, 160, 0, 17);
        ScreenDrawer.drawImageFlags(g, loadingImage, 0, 160, 10, 17);
    }

    private void paintTitleMenu(Graphics g) {
        ScreenDrawer.clearScreen(g, 0);
        drawLogoBanner(g);
        // animFrame >> 3 switches the arrow frame every 8 frames, because animFrame cycles through
        // 0 to 15.
        ScreenDrawer.drawArrows(g, 160 - (menuLabelWidth >> 1), 220, 67, animFrame >> 3, false);
        // Source y is entry × 21, so entry 3 reads rows 63 to 83 of the label image.
        ScreenDrawer.drawImageClipped(g, menuLabelImage, 0, menuOrder[menuSelection] * 21, menuLabelWidth, 21, 0, 160 - (menuLabelWidth >> 1), 210);
    }

    private void paintTitleFrame(Graphics g) {
        drawLogoBanner(g);
        ScreenDrawer.drawPanel(g, 72, 18, 176, 204, 0);
    }

    private void updateTitleMenu() {
        // Cleared on the first title frame, so later visits to scene 3 show the volume panel
        // instead of the question.
        musicPromptShown = false;
        animFrame = (byte) (animFrame + 1);
        if (animFrame > 15) {
            animFrame = 0;
        }
        if (consumeKey(4112)) {
            menuSelection = (byte) (menuSelection - 1);
            if (menuSelection < 0) {
                menuSelection = (byte) (menuOrderCount - 1);
            }
        } else if (consumeKey(8256)) {
            menuSelection = (byte) (menuSelection + 1);
            if (menuSelection > menuOrderCount - 1) {
                menuSelection = 0;
            }
        } else if (consumeKey(196640)) {
            // Entries act by id, not by position, so they keep working when link entries are left
            // out.
            switch (menuOrder[menuSelection]) {
                case 0:
                    BattleManager.loadSkillData("sk");
                    startNewGame = true;
                    introState = 0;
                    loadSavedGame = false;
                    startFade((byte) 7);
                    return;

                case 1:
                    // Continue with no saved team goes to the new-game confirmation instead.
                    if (slotSummaries[currentSlot][4] == -1) {
                        setScene(16);
                        return;
                    }
                    BattleManager.loadSkillData("sk");
                    startNewGame = false;
                    loadSavedGame = true;
                    introState = -100;
                    startFade((byte) 7);
                    return;

                case 2:
                    platformOpen(wapUrl);
                    return;

                case 3:
                    setScene(3);
                    return;

                case 4:
                case 5:
                    setScene(5);
                    return;

                case 6:
                    setScene(12);
                    break;

                case 7:
                    platformOpen(wap2Url);
                    return;

                default:
                    break;
            }
        } else if (consumeKey(262144)) {
            musicPromptShown = true;
        }
    }

    private static void loadIntroStory() {
        // -1 marks the intro as running; updateLoading releases its image and text at step 8.
        introState = -1;
        logoImage = ResourceLoader.loadImage("/u/cg");
        storyLines = new String[]{
                "魔神之王潜伏多年",
                "即将统治人界",
                "",
                "各大门派",
                "纷纷派出仙士",
                "前去对付魔神",
                "",
                "“伐天”“水恒”",
                "乃是人界最强仙士",
                "两人法力高强",
                "还是多年的爱侣",
                "",
                "两人凭借法宝",
                "【天地乾坤图】",
                "要与魔神决一死战",
                "……"
        };
    }

    private static void releaseIntroStory() {
        introState = -100;
        logoImage = null;
        storyLines = null;
    }

    private static void paintIntroStory(Graphics g) {
        ScreenDrawer.fillColoredRect(g, 0, 0, 320, 240, 0);
        ScreenDrawer.drawImageFlags(g, logoImage, 0, 160 - (logoImage.getWidth() >> 1), 120 - (logoImage.getHeight() >> 1), 20);
        for (int i = 0; i < storyLines.length; i++) {
            g.setFont(TextTable.font);
            g.setColor(0);
            // Lines scroll up from below the screen: line i sits at y 240 + 24i - sceneTick.
            g.drawString(storyLines[i], 160, 240 + i * 24 - sceneTick, 17);
        }

        // sceneTick also advances here as well as in run(), so the text moves two pixels per
        // frame.
        sceneTick++;

        ScreenDrawer.drawSoftKeyLabels(g, "", "跳过", 65280);
    }

    private static void updateIntroStory() {
        if (consumeKey(262144)) {
            startFade((byte) 7);
        }
        // Ends once the last line has passed the top; with 16 lines, after tick 240 + 384 = 624.
        if (sceneTick > 240 + 24 * storyLines.length) {

            startFade((byte) 7);
        }
    }

    private static void paintNewGameConfirm(Graphics g) {
        ScreenDrawer.drawPanel(g, 72, 90, 176, 75, 1);
        ScreenDrawer.drawText(g, "无存档", 160 - TextTable.charWidth - (TextTable.charWidth >> 1), 120 - TextTable.lineHeight - 5, 0, 0);
        ScreenDrawer.drawText(g, "是否开始新游戏？", 160 - TextTable.charWidth * 4, 125, 0, 0);
        ScreenDrawer.drawButtonsAt(g, true, true, 72, 90, 176, 75);
    }

    private static void updateNewGameConfirm() {
        if (consumeKey(196640)) {

            // Same setup as New Game on the title: skill data loaded, intro requested, then a fade
            // to loading.
            BattleManager.loadSkillData("sk");
            startNewGame = true;
            introState = 0;
            loadSavedGame = false;
            startFade((byte) 7);
        } else if (consumeKey(262144)) {
            setScene(4);
        }
    }

    private static void loadPromoAssets() {
        // Two promo pages alternate. Each loads its image and text, and takes its download URL
        // from an application property that replaces wapUrl.
        if (promoIndex == 0) {


            promoImage = ResourceLoader.loadImage("/u/jc1");
            promoTexts = new String[]{"三国演义", "群英聚首", "论英雄", "三国霸业", "究竟谁主沉浮？"};

            wapUrl = Midlet.instance.getAppProperty("Tj1Url");
        } else {


            promoImage = ResourceLoader.loadImage("/u/jc2");
            promoTexts = new String[]{"魔幻封神２刺客情仇", "商女不知亡国恨", "犹为离人照落花。", "此情可待成追忆", "只是当时已惘然。"
            };

            wapUrl = Midlet.instance.getAppProperty("Tj2Url");
        }
    }


    private static void releasePromoAssets() {
        promoImage = null;
        promoTexts = null;
        // Drops both page assets and asks for a garbage collection.
        System.gc();
    }

    private static void initPromoScene() {
        promoIndex = 0;
        loadPromoAssets();
    }

    private static void paintPromoList(Graphics g, boolean paused) {
        ScreenDrawer.clearScreen(g, 0);
        ScreenDrawer.drawImageFlags(g, promoImage, 0, 160, 10, 17);


        for (int i = 0; i < promoTexts.length; i++) {
            ScreenDrawer.drawText(g, promoTexts[i], 160, promoImage.getHeight() + 20 + i * 24, 17, 16777215);
        }


        ScreenDrawer.drawSoftKeyLabels(g, "免费下载", "", 16711680);
        if (paused) {
            ScreenDrawer.drawSoftKeyLabels(g, "", "退出", 16777215);
        } else {
            ScreenDrawer.drawSoftKeyLabels(g, "", "返回", 16777215);
        }
        // (sceneTick >> 3) % 2 alternates the arrow frame every 8 frames.
        ScreenDrawer.drawArrows(g, 20, 120, 280, (sceneTick >> 3) % 2, false);
    }

    private void updatePromoList(boolean paused) {
        // 12368 is left or right (arrow, 4 or 6); either flips to the other page.
        if (consumeKey(12368)) {

            promoIndex = (promoIndex == 0) ? 1 : 0;

            loadPromoAssets();
        } else if (consumeKey(196640)) {

            platformOpen(wapUrl);
        } else if (consumeKey(262144)) {

            // When paused is true, the back key exits the game; otherwise it returns to the title
            // and frees the page.
            if (paused) {
                exitGame();
            } else {
                setScene(4);

                releasePromoAssets();
            }
        }
    }

    private static void platformOpen(String url) {
        try {
            // The game exits right after a successful platform request. If the request throws, the
            // game keeps running.
            Midlet.instance.platformRequest(url);

            exitGame();
        } catch (Exception e) {
        }
    }

    private static void initHelpPage() {
        listScroll = 0;

        switch (menuOrder[menuSelection]) {

            case 4:
                listTexts = TextTable.helpTexts;
                break;

            case 5:
                listTexts = TextTable.aboutTexts;
                break;
        }

        // Six rows fit. 10 lines give 10 - 6 + 1 = 5 scroll positions (0 to 4). 4 lines give a
        // range below one, so there is a single step and all 4 lines show.
        listScrollRange = listTexts.length - 6 + 1;
        if (listScrollRange > 0) {
            listScrollSteps = listScrollRange;
            listVisibleLines = 6;
        } else {
            listScrollSteps = 1;
            listVisibleLines = listTexts.length;

        }
    }

    private void paintHelpPage(Graphics g) {
        paintTitleFrame(g);
        ScreenDrawer.drawSoftKeys(g, true, true);
        ScreenDrawer.drawStatusBox(g, 122, 28, 76, 19, 0);
        // String 69 heads the help text and string 70 the about text.
        ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[69 + ((menuOrder[menuSelection] == 4) ? 0 : 1)], 136, 32, 0);
        ScreenDrawer.drawScrollBar(g, 228, 43, 149, listScrollSteps, listScroll);
        ScreenDrawer.clipToScreen(g);

        for (int i = 0; i < listVisibleLines; i++) {
            ScreenDrawer.drawText(g, listTexts[i + listScroll], 153, 53 + i * 24, 17, 16777215);
        }
    }

    private static void updateHelpPage() {
        // Held keys scroll one line per frame, stopping at both ends.
        if (isKeyHeld(16388)) {
            if (listScroll > 0) listScroll--;
        } else if (isKeyHeld(33024)) {
            if (listScroll < listScrollSteps - 1) listScroll++;
        } else if (consumeKey(458784)) {
            setScene(4);
            listTexts = null;
        }
    }

    private static void pickLoadingTip() {
        loadingTip = TextTable.getLoadingTip(RandomUtil.randomInt(0, 23));
        loadingTipChars = new char[loadingTip.length()];
        // The characters are copied so paintTips can place them one by one.
        System.arraycopy(loadingTip.toCharArray(), 0, loadingTipChars, 0, loadingTipChars.length);
        fadingOut = true;
    }

    private void paintLoading(Graphics g) {
        paintTips(g);
        // The progress bar appears only when map data loads with no battle pending (introState
        // -100). The intro path and battles show only the tip.
        if (introState != -100) {
            return;
        }
        if (!bossBattle) {
            if (randomBattle) {
                return;
            }
            if (loadingImage == null) {
                loadingImage = ResourceLoader.loadImage("/l/n");
            }
            ScreenDrawer.clipToScreen(g);
            paintReading(g, 16777215);
            // Progress is sceneTick × 5 percent, reaching 100 at tick 20, the step where
            // updateLoading enters the map.
            ScreenDrawer.drawText(g, new StringBuffer().append(sceneTick * 5).append("%").toString(), 300, 219, 24, 16777215);
            // Reveal the bar image in proportion to the loading progress.
            ScreenDrawer.setClipRect(g, 160 - (loadingImage.getWidth() >> 1), 120, sceneTick * 5 * loadingImage.getWidth() / 100, loadingImage.getHeight());
            ScreenDrawer.drawImageFlags(g, loadingImage, 0, 160, 120, 17);
        }
    }

    // Loading is spread over several frames, one step per tick.
    private void updateLoading() {
        switch (sceneTick) {
            case 2:
                ResourceLoader.stopAll();
                return;

            case 3:
                // A new game plays the intro first (scene 6). The intro fades back here, and
                // loading starts again from tick 0.
                if (introState == 0) {
                    releaseTitleImages();
                    loadIntroStory();
                    enterSceneFaded((byte) 6);
                    return;
                }
                // Battles build their screen here and leave the loading scene at step 3.
                if (!bossBattle && !randomBattle) {
                    break;
                }
                ResourceLoader.stopAll();
                this.battleScreen = new BattleScreen();
                this.battleScreen.enter(MapLogic.encounterZone);
                ResourceLoader.setBgm((byte) 2);
                enterSceneFaded((byte) 8);
                return;

            case 8:
                // Frees the intro assets once the intro has run.
                if (introState == -1) {
                    releaseIntroStory();
                }
                ItemManager.loadScene();
                return;

            case 10:
                // New game: start position, map, hint, flags and party are all reset before the
                // map data loads.
                if (startNewGame) {
                    releaseTitleImages();
                    BattleManager.startX = 0;
                    BattleManager.startY = 0;
                    BattleManager.startAnimation = 1;
                    bossBattle = false;
                    randomBattle = false;
                    currentMap = 0;
                    questHintIndex = -2;
                    storyFlags = 0L;
                    interactionTargetId = -1;
                    openedChests = 0L;
                    actorFlagsLow = 0L;
                    eventFlags = 0L;
                    flying = false;
                    BattleManager.initStats();
                    BattleManager.loadParty();
                    startNewGame = false;
                    return;
                }
                break;

            case 12:
                // Continue: slot 0's game record is read. It relies on the slot summary loaded at
                // startup for team order and levels.
                if (loadSavedGame) {
                    releaseTitleImages();
                    bossBattle = false;
                    randomBattle = false;
                    BattleManager.initStats();
                    switch (currentSlot) {
                        case 0:
                            loadRecordStore("zy_l1");
                            break;

                        default:
                            break;
                    }
                    BattleManager.loadParty();
                    loadSavedGame = false;
                    return;
                }
                break;

            case 14:
                return;

            case 15:
                // Steps 15 to 19 each load one kind of map resource per frame, spreading the work
                // so the bar can advance.
                ResourceLoader.loadTiles();
                return;

            case 16:
                ResourceLoader.loadMap();
                return;

            case 17:
                ResourceLoader.loadActors();
                return;

            case 18:
                ResourceLoader.loadScripts();
                return;

            case 19:
                ResourceLoader.loadEffects();
                return;

            case 20:
                // Enters the map, starts its music, clears any interaction and frees the loading
                // bar image.
                ItemManager.enterMap(true);
                ResourceLoader.setBgm((byte) 4);
                itemMode = -1;
                loadingImage = null;
                break;

            default:
                break;
        }
    }

    public static void startFade(byte targetScene) {
        // Ignored while a transition runs, so a second request cannot change the target.
        if (!transitioning) {
            transitioning = true;
            // sceneFadeTick 20 keeps the map name banner hidden in the target scene.
            sceneFadeTick = 20;
            fadingOut = true;
            fadeTick = 0;
            fadeTargetScene = targetScene;
        }
    }

    public static void enterSceneFaded(byte scene) {
        transitioning = true;
        // sceneFadeTick 0 makes paintSceneTitle show the map name for the next 20 frames.
        sceneFadeTick = 0;
        fadingOut = false;
        fadeTick = 0;
        setScene(scene);
    }

    private void paintTransition(Graphics g) {
        if (transitioning) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            // Both start methods set fadeTick to 0. With that value, a fade-out fills the screen
            // black and switches scene during this paint, and a fade-in ends at once. A negative
            // fadeTick would step the iris mask first.
            if (fadingOut) {
                if (fadeTick < 0) {
                    fadeTick++;
                    paintIris(g, fadeTick);
                    return;
                }
                g.fillRect(0, 0, 320, 240);
                finishFade();
                return;
            }
            if (fadeTick < 0) {
                fadeTick++;
                paintIris(g, 0 - fadeTick);
                return;
            }
            endTransition();
        }
    }

    private void paintIris(Graphics g, int step) {
        paintIrisMask(g, (0 - step) * (RandomUtil.distance(320, 240) + 1) / 0);
    }

    // Blacks out everything outside a hexagon of the given radius around the screen centre.
    private static void paintIrisMask(Graphics g, int radius) {
        // 173/100 approximates the square root of 3, so halfWidth is about radius × √3 / 2. Radius
        // 100 gives 17300 / 100 = 173, halved to 86.
        int halfWidth = radius * 173 / 100 >> 1;
        int left = 160 - halfWidth;
        int top = 120 - radius;
        g.setClip(0, 0, 320, 240);
        // Fills the bands above and below, then left and right of the hexagon's bounding box. The
        // loops then fill the corner triangles with lines of slope 100/173.
        if (120 - radius > 0) {
            g.fillRect(0, 0, 320, 120 - radius);
            g.fillRect(0, 120 + radius, 320, 120 - radius);
        }
        if (160 - halfWidth > 0) {
            g.fillRect(0, 120 - radius, 160 - halfWidth, radius << 1);
            g.fillRect(160 + halfWidth, 120 - radius, 160 - halfWidth, radius << 1);
        }
        for (int row = 0; row < radius >> 1; row++) {
            g.drawLine(left, top + row, left + halfWidth - row * 100 / 173, top + row);
            g.drawLine(left + halfWidth * 2, top + row, left + halfWidth + row * 100 / 173, top + row);
            g.drawLine(left, top + radius * 2 - row, left + halfWidth - row * 100 / 173, top + (radius << 1) - row);
            g.drawLine(left + halfWidth * 2, top + radius * 2 - row, left + halfWidth + row * 100 / 173, top + (radius << 1) - row);
        }
        int middle = top + radius / 2;
        for (int row = 0; row < (radius >> 1) + 1; row++) {
            g.drawLine(left, middle + row, left + row * 100 / 173, middle + row);
            g.drawLine(left + halfWidth * 2, middle + row, left + halfWidth * 2 - row * 100 / 173, middle + row);
            g.drawLine(left, middle + radius - row, left + row * 100 / 173, middle + radius - row);
            g.drawLine(left + halfWidth * 2, middle + radius - row, left + halfWidth * 2 - row * 100 / 173, middle + radius - row);
        }
    }

    private static void endTransition() {
        // Ends a fade-in without changing scene and drops keys pressed during it.
        sceneFadeTick = 0;
        fadingOut = false;
        transitioning = false;
        clearKeys();
    }

    private static void paintTips(Graphics g) {
        ScreenDrawer.clearScreen(g, 0);
        ScreenDrawer.drawText(g, "\u7d2b\u4e91\u5947\u4fa0", 160, 10, 17, 16777215);
        byte top = TextTable.baseline;
        // Wraps the tip by character count: 16-pixel characters give 310 / 16 = 19 per line.
        // Character i goes to column i % perLine and row i / perLine.
        int perLine = 310 / TextTable.charWidth;
        g.setColor(16777215);
        for (int i = 0; i < loadingTipChars.length; i++) {
            g.drawChar(loadingTipChars[i], 5 + i % perLine * TextTable.charWidth, top + TextTable.baseline + i / perLine * TextTable.lineHeight, 20);
        }
    }

    private static void finishFade() {
        // Switches to the stored target, then clears the flags, so the next frame updates the new
        // scene normally.
        setScene(fadeTargetScene);
        fadingOut = false;
        transitioning = false;
        clearKeys();
    }

    private static void paintReading(Graphics g, int color) {
        ScreenDrawer.drawText(g, "\u8bfb\u53d6\u4e2d", 260, 219, 24, color);
    }

    private void paintBattle(Graphics g) {
        this.battleScreen.paint(g);
        // Only one overlay is drawn, in the order effect, message, list, which matches the input
        // priority in updateBattleScene.
        if (effectActive) {
            paintEffect(g);
            return;
        }
        if (messageShown) {
            paintMessage(g);
            return;
        }
        if (listActive) {
            paintList(g);
        }
    }

    private void updateBattleScene() {

        // After a win, the effect no longer blocks the battle, so battleScreen.tick keeps running
        // under it.
        if (effectActive && !this.battleScreen.battleWon) {


            if (consumeKey(196640)) {
                closeEffect();
            }
            return;
        }
        if (messageShown) {


            if (consumeKey(196640)) {
                closeMessage();
            }
            return;
        }
        if (listActive) {
            updateList();
            return;
        }
        this.battleScreen.tick();
    }

    private void paintEventScene(Graphics g) {
        Camera.drawView(g, Camera.getX(), Camera.getY());

        if (photoActive) paintPhoto(g);


        if (rainActive) paintRain(g);


        ScreenDrawer.drawWorld(g);


        // Black bars outside the rain band; with bandHeight 150 they cover y 0 to 45 and 195 to
        // 240.
        if (rainActive) {
            ScreenDrawer.clipToScreen(g);
            g.setColor(0);
            g.fillRect(0, 0, 320, 120 - (bandHeight >> 1));
            g.fillRect(0, 120 + (bandHeight >> 1), 320, 120 - (bandHeight >> 1));
        }


        paintSceneTitle(g);


        if (effectActive) {
            paintEffect(g);
            return;
        }
        if (messageShown) {
            paintMessage(g);
            return;
        }
        if (listActive) {
            paintList(g);
        }
    }

    private void updateEventScene() {
        // Advances the shared random seed each frame.
        ResourceLoader.seed = RandomUtil.advance(ResourceLoader.seed);
        ItemManager.updateMoves();
        ItemManager.updateCameraPan();
        ItemManager.updateFades();
        ItemManager.updateDelays();
        // Unlike the map scene, every updater runs every frame, and overlay input is read even
        // while scripts are active.
        ItemManager.hasCommandsToRun();
        ItemManager.updateAnimations();
        ItemManager.updateScreenEffects();
        if (effectActive) {
            if (consumeKey(196640)) {
                closeEffect();
                return;
            }
        } else if (messageShown) {
            if (consumeKey(196640)) {
                closeMessage();
                return;
            }
        } else if (listActive) {
            updateList();
        }
    }

    public static void setStoryFlag(byte bit) {
        // Negative bits are ignored; bits 0 to 63 fit in the long.
        if (bit > -1) {
            storyFlags |= 1L << bit;
        }
    }

    public static void clearStoryFlag(byte bit) {
        if (bit > -1) {
            storyFlags &= ~(1L << bit);
        }
    }

    public static boolean hasStoryFlag(byte bit) {
        if ((storyFlags & 1L << bit) != 0L) {
            return true;
        }
        return false;
    }

    // Bits 0..60 live in actorFlagsLow, the rest in actorFlagsHigh.
    public static void setActorFlag(byte bit) {
        if (bit > -1) {
            if (bit < 61) {
                actorFlagsLow |= 1L << bit;
                return;
            }
            // Shift binds looser than minus, so this is 1L << (bit - 61); bit 70 sets bit 9 of
            // actorFlagsHigh.
            actorFlagsHigh |= 1L << bit - 61;
        }
    }

    public static void clearActorFlag(byte bit) {
        if (bit > -1) {
            if (bit < 61) {
                actorFlagsLow &= ~(1L << bit);
                return;
            }
            actorFlagsHigh &= ~(1L << bit - 61);
        }
    }

    public static boolean isActorFlagClear(byte bit) {
        // Same split as setActorFlag: bits below 61 are read from actorFlagsLow, the rest from
        // actorFlagsHigh at bit - 61.
        if (bit < 61) {
            if ((actorFlagsLow & 1L << bit) == 0L) {
                return true;
            }
            return false;
        }
        if ((actorFlagsHigh & 1L << bit - 61) == 0L) {
            return true;
        }
        return false;
    }

    public static void setEventFlag(byte bit) {
        if (bit > -1) {
            eventFlags |= 1L << bit;
        }
    }

    public static void clearEventFlag(byte bit) {
        if (bit > -1) {
            eventFlags &= ~(1L << bit);
        }
    }

    public static boolean isEventFlagClear(byte bit) {
        if ((eventFlags & 1L << bit) == 0L) {
            return true;
        }
        return false;
    }

    public static boolean isChestOpened(byte chestId) {
        if ((openedChests & 1L << chestId) != 0L) {
            return true;
        }
        return false;
    }

    private static void markChestOpened(byte chestId) {
        // Chest ids share one long, so ids 0 to 63 each get their own bit.
        openedChests |= 1L << chestId;
    }

    public static void showList(String[] items) {
        listActive = true;
        listChoice = 0;
        listTopIndex = 0;
        listItems = items;
        listTotal = listItems.length;
        // At most six rows show at once. With six rows, listHeight is 6 × 28 + 15 = 183, centred
        // on y 120.
        if (listTotal > 6) {
            listVisible = 6;
        } else {
            listVisible = listTotal;
        }
        listHeight = listVisible * 28 + 15;
        listAnimTick = 0;
    }

    private static void paintList(Graphics g) {
        // Opening animation of four frames, widening by 40 pixels per frame around x 160 before
        // the items appear.
        if (listAnimTick < 4) {
            listAnimTick++;
            ScreenDrawer.drawPanel(g, 160 - listAnimTick * 20, 120 - (listHeight >> 1), listAnimTick * 40, listHeight, 1);
            return;
        }
        ScreenDrawer.drawPanel(g, 74, 120 - (listHeight >> 1), 172, listHeight, 1);
        for (int i = 0; i < listVisible; i++) {
            ScreenDrawer.drawPanel(g, 82, 120 - (listHeight >> 1) + 8 + i * 28, 146, 27, listChoice == i + listTopIndex ? 0 : 1);
            String text = listItems[i + listTopIndex];
            int y = 120 - (listHeight >> 1) + 8 + 14 - TextTable.textOffset + i * 28;
            if (listChoice == i + listTopIndex) {}
            ScreenDrawer.drawText(g, text, 155, y, 17, 16777215);
        }
        ScreenDrawer.drawScrollBar(g, 233, 120 - (listHeight >> 1) + 8, listHeight - 23, listTotal, listChoice);
    }

    private static void updateList() {
        // Input waits until the opening animation has finished.
        if (listAnimTick < 4) {
            return;
        }

        if (consumeKey(16388)) {
            if (listVisible > 1) {
                listChoice--;
                // Moving above the window scrolls it up one row. Moving past the first item wraps
                // to the last and shows the final window: with 10 items and 6 rows, choice 9 and
                // top 4.
                if (listTopIndex > 0 && listChoice - listTopIndex < 0) {
                    listTopIndex--;
                }
                if (listChoice < 0) {
                    listChoice = listTotal - 1;
                    listTopIndex = listTotal - listVisible;
                    if (listTopIndex < 0) {
                        listTopIndex = 0;
                    }
                }
            }
        } else if (consumeKey(33024)) {
            if (listVisible > 1) {
                listChoice++;
                // Moving below the window scrolls it down one row. Moving past the last item wraps
                // to the first and resets the window.
                if (listTopIndex + listVisible < listTotal && listChoice - listTopIndex > listVisible - 1) {
                    listTopIndex++;
                }
                if (listChoice > listTotal - 1) {
                    listChoice = 0;
                    listTopIndex = 0;
                }
            }
        } else if (consumeKey(196640)) {
            // Confirm closes the list; listChoice stays public for the script that
            // ItemManager.close resumes.
            ItemManager.close();
            listActive = false;
        }
    }

    private void paintMap(Graphics g) {
        Camera.drawView(g, Camera.getX(), Camera.getY());
        ScreenDrawer.drawWorld(g);
        paintSceneTitle(g);
        if (effectActive) {
            paintEffect(g);
            return;
        }
        if (messageShown) {
            paintMessage(g);
            return;
        }
        if (listActive) {
            paintList(g);
            return;
        }
        // The interaction label is drawn only when no overlay is open. paintInteraction also ends
        // an interaction whose contact was lost.
        paintInteraction(g);
    }

    public static void setQuestHint(byte hint) {
        questHintIndex = hint;
        ItemManager.close();
    }

    public static void showGoldReward(int amount) {
        effectActive = true;
        effectType = -5;
        effectValue = amount;
        // The gold is added when the panel opens, not when it is closed.
        BattleManager.addEnergy(amount);
        effectHeading = ResourceLoader.stringTable[49];
        effectTick = 0;
    }

    public static void showItemReward(byte group, byte index, int count, boolean stack) {
        effectActive = true;
        effectType = -4;
        effectGroup = group;
        effectIndex = index;
        effectValue = count;
        BattleManager.addItemStack(group, index, count, stack);
        effectHeading = ResourceLoader.stringTable[40];
        effectTick = 0;
    }

    public static void showItemRewardById(int itemId, int count, boolean stack) {
        // Ids split by hundreds: 305 means group 3, index 5.
        showItemReward((byte) (itemId / 100), (byte) (itemId % 100), count, stack);
    }

    public static void startFlash(int mode, int firstColorIndex, int secondColorIndex) {
        flashActive = true;
        flashMode = mode;
        // Colour indexes pick from palette: 0 black, 1 white, 2 green, 3 red, 4 yellow.
        flashFirstColor = palette[firstColorIndex];
        flashSecondColor = palette[secondColorIndex];
    }

    private static void paintFlash(Graphics g) {
        // Mode 0 alternates the two colours every 2 ticks for 12 ticks. Other modes cover the
        // scene with the first colour at ticks 0-1, 4-5 and 8-9 and show the scene between.
        if (flashMode == 0) {
            if (flashTick < 2) {
                ScreenDrawer.clearScreen(g, flashFirstColor);
            } else if (flashTick < 4) {
                ScreenDrawer.clearScreen(g, flashSecondColor);
            } else if (flashTick < 6) {
                ScreenDrawer.clearScreen(g, flashFirstColor);
            } else if (flashTick < 8) {
                ScreenDrawer.clearScreen(g, flashSecondColor);
            } else if (flashTick < 10) {
                ScreenDrawer.clearScreen(g, flashFirstColor);
            } else if (flashTick < 12) {
                ScreenDrawer.clearScreen(g, flashSecondColor);
            }
        } else if (flashTick < 2) {
            ScreenDrawer.clearScreen(g, flashFirstColor);
        } else if (flashTick >= 4) {
            if (flashTick < 6) {
                ScreenDrawer.clearScreen(g, flashFirstColor);
            } else if (flashTick >= 8 && flashTick < 10) {
                ScreenDrawer.clearScreen(g, flashFirstColor);
            }
        }
        flashTick++;
        // After 12 ticks the flash ends and ItemManager.close lets the script go on.
        if (flashTick >= 12) {
            flashActive = false;
            flashTick = 0;
            ItemManager.close();
        }
    }

    public static void togglePhoto(int photoId) {
        photoActive = !photoActive;
        // The photo is pinned to the camera position when it is shown. paintPhoto offsets it by
        // later camera movement, so it scrolls with the world.
        if (photoActive) {
            photoImage = ResourceLoader.loadImage(new StringBuffer().append("/u/f").append(photoId).toString());
            photoWidth = photoImage.getWidth();
            photoHeight = photoImage.getHeight();
            photoX = Camera.getX();
            photoY = Camera.getY();
            return;
        }
        photoActive = false;
        photoImage = null;
    }

    private static void paintPhoto(Graphics g) {
        ScreenDrawer.clipToScreen(g);
        if (photoShake) {
            // Shake adds a small random horizontal jitter of up to 2 pixels each frame.
            ScreenDrawer.drawImageFlags(g, photoImage, 0, 160 - (photoWidth >> 1) + photoX - Camera.getX() + RandomUtil.randomInt(-2, 2), 120 - (photoHeight >> 1) + photoY - Camera.getY(), 20);
            return;
        }
        ScreenDrawer.drawImageFlags(g, photoImage, 0, 160 - (photoWidth >> 1) + photoX - Camera.getX(), 120 - (photoHeight >> 1) + photoY - Camera.getY(), 20);
    }

    public static void toggleRain() {
        rainActive = !rainActive;
        if (rainActive) {
            rainActive = true;
            for (int i = 0; i < rainDrops.length; i++) {
                // Drops start off the right edge, between x 320 and 640. Their y lies inside the
                // band without its stripes: 64 to 176 with bandHeight 150 and 19 pixels of
                // stripes.
                rainDrops[i][0] = RandomUtil.randomInt(320, 640);
                rainDrops[i][1] = RandomUtil.randomInt(120 - (bandHeight >> 1) + bandStripeHeights[0][0] + bandStripeHeights[0][1] + bandStripeHeights[0][2] + bandStripeHeights[0][3],
                        120 + (bandHeight >> 1) - bandStripeHeights[0][0] - bandStripeHeights[0][1] - bandStripeHeights[0][2] - bandStripeHeights[0][3]);
                rainDrops[i][2] = RandomUtil.randomInt(70, 100);
            }
        } else {
            rainActive = false;
        }
    }

    private static void paintRain(Graphics g) {
        ScreenDrawer.clipToScreen(g);
        ScreenDrawer.clearScreen(g, 0);
        for (int i = 0; i < rainDrops.length; i++) {
            // Drops move left by rainSpeed each frame. Once at or past x 0 they respawn to the
            // right with a new row and a new length.
            if (rainDrops[i][0] > 0) {
                rainDrops[i][0] -= rainSpeed;
            } else {
                rainDrops[i][0] = RandomUtil.randomInt(320, 640);
                rainDrops[i][1] = RandomUtil.randomInt(120 - (bandHeight >> 1) + bandStripeHeights[0][0] + bandStripeHeights[0][1] + bandStripeHeights[0][2] + bandStripeHeights[0][3],
                        120 + (bandHeight >> 1) - bandStripeHeights[0][0] - bandStripeHeights[0][1] - bandStripeHeights[0][2] - bandStripeHeights[0][3]);
                rainDrops[i][2] = RandomUtil.randomInt(40, 90);
            }
            // Drawn only while part of the streak can be on screen.
            if (rainDrops[i][0] + rainSpeed > 0 && rainDrops[i][0] < 320) {
                paintRainStreak(g, rainDrops[i][0], rainDrops[i][1], rainDrops[i][2]);
            }
        }
        // Top stripes step down from the upper band edge. The sign factor mirrors the bottom
        // stripes around the centre, with the colour order reversed.
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < bandStripeHeights.length; i++) {
                ScreenDrawer.fillColoredRect(g, 0, 120 - (bandHeight >> 1) * (side == 0 ? 1 : -1), 320, bandStripeHeights[side][0], side == 0 ? 12942 : 1839);
                ScreenDrawer.fillColoredRect(g, 0, 120 - ((bandHeight >> 1) - bandStripeHeights[side][0]) * (side == 0 ? 1 : -1), 320, bandStripeHeights[side][1],
                        side == 0 ? 8311 : 3680);
                ScreenDrawer.fillColoredRect(g, 0, 120 - ((bandHeight >> 1) - bandStripeHeights[side][0] - bandStripeHeights[side][1]) * (side == 0 ? 1 : -1), 320, bandStripeHeights[side][2],
                        side == 0 ? 3680 : 8311);
                ScreenDrawer.fillColoredRect(g, 0, 120 - ((bandHeight >> 1) - bandStripeHeights[side][0] - bandStripeHeights[side][1] - bandStripeHeights[side][2]) * (side == 0 ? 1 : -1), 320,
                        bandStripeHeights[side][3], side == 0 ? 1839 : 12942);
            }
        }
    }

    private static void paintRainStreak(Graphics g, int x, int y, int length) {
        // Five nested bars, each shorter and lighter toward the middle: a streak of length 70 has
        // a core of 70 - 32 = 38 pixels.
        g.setColor(337217);
        g.fillRect(x, y + 1, length, 1);
        g.fillRect(x + 2, y, length - 4, 3);
        g.setColor(871288);
        g.fillRect(x + 4, y + 1, length - 8, 1);
        g.fillRect(x + 7, y, length - 14, 3);
        g.setColor(4167101);
        g.fillRect(x + 10, y + 1, length - 20, 1);
        g.setColor(7326947);
        g.fillRect(x + 13, y + 1, length - 26, 1);
        g.setColor(10745337);
        g.fillRect(x + 16, y + 1, length - 32, 1);
    }

    public static void showSkillLearned(int hero, byte skill) {
        effectActive = true;
        effectType = -3;
        effectIndex = skill;
        // The heading is the hero's name glyphs followed by the glyphs of string 48, joined into
        // one new array.
        int nameLength = ResourceLoader.stringTable[BattleManager.heroNameIds[hero]].length;
        int headingLength = ResourceLoader.stringTable[48].length;
        effectHeading = new short[nameLength + headingLength];
        System.arraycopy(ResourceLoader.stringTable[BattleManager.heroNameIds[hero]], 0, effectHeading, 0, nameLength);
        System.arraycopy(ResourceLoader.stringTable[48], 0, effectHeading, nameLength, headingLength);
        effectTick = 0;
    }

    public static void showExpGain(int hero, int amount) {
        effectActive = true;
        effectType = -2;
        effectValue = amount;
        // The EXP is added directly, and addExpAll(0) then processes the change without adding
        // more.
        BattleManager.exps[hero] += amount;
        BattleManager.addExpAll(0);
        int nameLength = ResourceLoader.stringTable[BattleManager.heroNameIds[hero]].length;
        int headingLength = ResourceLoader.stringTable[46].length;
        effectHeading = new short[nameLength + headingLength];
        System.arraycopy(ResourceLoader.stringTable[BattleManager.heroNameIds[hero]], 0, effectHeading, 0, nameLength);
        System.arraycopy(ResourceLoader.stringTable[46], 0, effectHeading, nameLength, headingLength);
        effectTick = 0;
    }

    public static void showLevelUp(int hero, int level) {
        effectActive = true;
        effectType = -6;
        effectValue = level;
        effectHeading = ResourceLoader.stringTable[BattleManager.heroNameIds[hero]];
        effectTick = 0;
    }

    private static void paintEffect(Graphics g) {
        // The panel opens 4 pixels per frame above and below y 120 until it reaches rowHeight;
        // only then is the content drawn.
        if (effectTick < rowHeight) {
            effectTick += 4;
            ScreenDrawer.drawPanel(g, 3, 120 - effectTick, 314, effectTick << 1, 0);
            return;
        }
        ScreenDrawer.drawPanel(g, 3, 120 - rowHeight, 314, rowHeight << 1, 0);
        ScreenDrawer.drawBitmapText(g, effectHeading, 160, 119, 33);
        // The type decides the second line: a level number, an amount, an item with count, or a
        // skill name.
        switch (effectType) {
            case -8:
                ScreenDrawer.drawBitmapText(g, effectHeading, 152, 121 + (rowHeight >> 1), 3);
                return;
            case -6:
                ScreenDrawer.drawText(g,
                        new StringBuffer().append("\u7b49\u7ea7\u63d0\u5347\u81f3").append(effectValue).append("\u7ea7")
                        .toString(), 160, 121, 17, 16776960);
                break;
            case -5:
            case -2:
                ScreenDrawer.drawText(g, new StringBuffer().append("").append(effectValue).toString(), 160, 121, 17, 16776960);
                return;
            case -4:
                ScreenDrawer.drawBitmapText(g, BattleManager.itemNameGlyphs[effectGroup][effectIndex], 152, 121 + (rowHeight >> 1), 3);
                ScreenDrawer.drawText(g, new StringBuffer().append("x").append(effectValue).toString(),
                        152 + (BattleManager.itemNameGlyphs[effectGroup][effectIndex].length * 12 >> 1), 121 + (rowHeight >> 1), 6, 16777215);
                return;
            case -3:
                ScreenDrawer.drawText(g, BattleManager.skillNames[effectIndex], 160, 121, 17, 65280);
                return;
            default:
                break;
        }
    }

    private static void closeEffect() {
        // A half-open panel cannot be closed; the confirm press is used up and nothing else
        // happens.
        if (effectTick < rowHeight) {
            return;
        }
        if (resumeScriptOnClose) {
            ItemManager.close();
            resumeScriptOnClose = false;
        }
        effectActive = false;
        effectHeading = null;
    }

    public static void paintEffectIfActive(Graphics g) {
        if (effectActive) {
            paintEffect(g);
        }
    }

    /**
     * Returns true when no effect remains, and false only while the panel is still opening.
     */
    public static boolean dismissEffect() {
        if (!effectActive) {
            return true;
        }
        if (effectTick < rowHeight) {
            return false;
        }
        effectActive = false;
        effectHeading = null;
        return true;
    }

    // Mode 8 talks to an actor, 32 opens a chest, 64 fires the actor's event.
    public static void setInteraction(int actorIndex, int mode) {
        itemMode = mode;
        if (itemMode == 8) {
            itemIndex = actorIndex;
            interactionTargetId = ResourceLoader.actors[actorIndex].getNameIndex();
            ItemManager.faceLeader(ResourceLoader.actors[actorIndex], (byte) 6, false);
            // Name index 1 also switches that actor's animation; paintInteraction switches it
            // back.
            if (interactionTargetId == 1) {
                ResourceLoader.actors[itemIndex].setAnimation((byte) 1);
            }
            return;
        }
        if (itemMode == 32) {
            itemIndex = actorIndex;
            interactionTargetId = ResourceLoader.actors[actorIndex].getChestId();
            return;
        }
        if (itemMode == 64) {
            ItemManager.triggerEvent(ResourceLoader.actors[actorIndex].eventId);
            // An event fires once and leaves no pending interaction.
            itemMode = -1;
            return;
        }
    }

    private static void paintInteraction(Graphics g) {
        if (itemMode != -1) {
            if (itemMode == 8) {
                if (interactionTargetId >= 0) {
                    ScreenDrawer.drawPanel(g, 0, 0, 120, rowHeight, 1);
                    ScreenDrawer.drawText(g, ItemManager.actorNames[interactionTargetId], 60, rowHeight >> 1, 3, 16777215);
                }
            } else if (itemMode == 32) {
                ScreenDrawer.drawPanel(g, 0, 0, 120, rowHeight, 1);
                ScreenDrawer.drawText(g, "\u5b9d\u7bb1", 60, rowHeight >> 1, 3, 16777215);
            }
            // Checked on every paint. When the leader, or the flyer while flying, loses contact,
            // the interaction ends and its state resets.
            if (MapLogic.checkContact(flying ? ResourceLoader.flyer : ResourceLoader.actors[BattleManager.teamOrder[0]], ResourceLoader.actors[itemIndex]) == -1) {
                ItemManager.endInteraction();
                if (interactionTargetId == 1) {
                    ResourceLoader.actors[itemIndex].setAnimation((byte) 0);
                }
                interactionTargetId = -1;
                itemIndex = -100;
                itemMode = -1;
            }
        }
    }

    private static void paintSceneTitle(Graphics g) {
        if (sceneFadeTick < 20) {
            // Precedence makes the y (120 - rowHeight) >> 1; with rowHeight 24, the panel sits at
            // 48.
            ScreenDrawer.drawPanel(g, 85, 120 - rowHeight >> 1, 150, rowHeight, 0);
            ScreenDrawer.clipToScreen(g);
            ScreenDrawer.drawText(g, ItemManager.mapNames[currentMap], 160, 60, 3, 16777215);
            // Counts up to 20, after which the banner stops and paintCornerSprite may draw.
            sceneFadeTick++;
        }
    }

    private void updateMapScene() {
        ResourceLoader.seed = RandomUtil.advance(ResourceLoader.seed);
        // The updaters are tried in order, and the first one still busy stops the rest this frame.
        // Only when all of them are idle does input run.
        if (!ItemManager.updateMoves() && !ItemManager.updateCameraPan() && !ItemManager.updateFades() && !ItemManager.updateDelays()
                && !ItemManager.updateAnimations() && !ItemManager.updateScreenEffects() && !ItemManager.hasCommandsToRun()) {
            // After any activity, inputDelay is 3, so four idle frames pass (3, 2, 1, 0) before
            // input is read.
            if (this.inputDelay > -1) {
                this.inputDelay--;
                return;
            }
            if (effectActive) {
                if (consumeKey(196640)) {
                    closeEffect();
                }
                return;
            }
            if (messageShown) {
                if (consumeKey(196640)) {
                    closeMessage();
                }
                return;
            }
            if (listActive) {
                updateList();
                return;
            }
            if (flying) {
                // The first press of a direction only turns to face it; movement starts on later
                // frames while the key stays held. Flying moves 12 pixels a step, walking 6.
                if (isKeyHeld(4112)) {
                    if (ResourceLoader.flyer.isFacing((byte) 2)) {
                        if (!MapLogic.isBlocked(ResourceLoader.flyer, 12)) {
                            ResourceLoader.flyer.moveX(-12);
                            BattleManager.rideFlyer((byte) 2);
                        }
                        Camera.follow(ResourceLoader.flyer);
                        return;
                    }
                    BattleManager.rideFlyer((byte) 2);
                    ResourceLoader.flyer.facing = 2;
                    return;
                }
                if (isKeyHeld(8256)) {
                    if (ResourceLoader.flyer.isFacing((byte) 3)) {
                        if (!MapLogic.isBlocked(ResourceLoader.flyer, 12)) {
                            ResourceLoader.flyer.moveX(12);
                            BattleManager.rideFlyer((byte) 3);
                        }
                        Camera.follow(ResourceLoader.flyer);
                        return;
                    }
                    BattleManager.rideFlyer((byte) 3);
                    ResourceLoader.flyer.facing = 3;
                    return;
                }
                if (isKeyHeld(16388)) {
                    if (ResourceLoader.flyer.isFacing((byte) 0)) {
                        if (!MapLogic.isBlocked(ResourceLoader.flyer, 12)) {
                            ResourceLoader.flyer.moveY(-12);
                            BattleManager.rideFlyer((byte) 0);
                        }
                        Camera.follow(ResourceLoader.flyer);
                        return;
                    }
                    BattleManager.rideFlyer((byte) 0);
                    ResourceLoader.flyer.facing = 0;
                    return;
                }
                if (isKeyHeld(33024)) {
                    if (ResourceLoader.flyer.isFacing((byte) 1)) {
                        if (!MapLogic.isBlocked(ResourceLoader.flyer, 12)) {
                            ResourceLoader.flyer.moveY(12);
                            BattleManager.rideFlyer((byte) 1);
                        }
                        Camera.follow(ResourceLoader.flyer);
                        return;
                    }
                    BattleManager.rideFlyer((byte) 1);
                    ResourceLoader.flyer.facing = 1;
                    return;
                }
                // 66080 is select, 5 or 9. It talks to or opens the current target, or lands when
                // there is none.
                if (consumeKey(66080)) {
                    if (itemMode == 8) {
                        BattleManager.rideFlyer((byte) 1);
                        closeMessage();
                        return;
                    }
                    if (itemMode == 32) {
                        openItemChest();
                        return;
                    }
                    BattleManager.landFlyer();
                    return;
                }
                // The 0 key shows the current quest hint.
                if (consumeKey(1)) {
                    showQuestHint(questHintIndex);
                    return;
                }
                if (consumeKey(131072)) {
                    BattleManager.haltActor(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                    ShopMenu.open(0);
                    return;
                }
                if (consumeKey(262144)) {
                    enterMenu(1, true);
                    return;
                }
            } else {
                // Walking advances the walk tick every frame and records step history before each
                // move.
                MapLogic.updateWalkTick(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                if (isKeyHeld(4112)) {
                    if (ResourceLoader.actors[BattleManager.teamOrder[0]].isFacing((byte) 2)) {
                        BattleManager.shiftHistory();
                        if (!MapLogic.isBlocked(ResourceLoader.actors[BattleManager.teamOrder[0]], 6)) {
                            ResourceLoader.actors[BattleManager.teamOrder[0]].moveX(-6);
                        }
                        Camera.follow(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                        return;
                    }
                    ResourceLoader.actors[BattleManager.teamOrder[0]].setAnimation((byte) 6);
                    ResourceLoader.actors[BattleManager.teamOrder[0]].facing = 2;
                    return;
                }
                if (isKeyHeld(8256)) {
                    if (ResourceLoader.actors[BattleManager.teamOrder[0]].isFacing((byte) 3)) {
                        BattleManager.shiftHistory();
                        if (!MapLogic.isBlocked(ResourceLoader.actors[BattleManager.teamOrder[0]], 6)) {
                            ResourceLoader.actors[BattleManager.teamOrder[0]].moveX(6);
                        }
                        Camera.follow(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                        return;
                    }
                    ResourceLoader.actors[BattleManager.teamOrder[0]].setAnimation((byte) 7);
                    ResourceLoader.actors[BattleManager.teamOrder[0]].facing = 3;
                    return;
                }
                if (isKeyHeld(16388)) {
                    if (ResourceLoader.actors[BattleManager.teamOrder[0]].isFacing((byte) 0)) {
                        BattleManager.shiftHistory();
                        if (!MapLogic.isBlocked(ResourceLoader.actors[BattleManager.teamOrder[0]], 6)) {
                            ResourceLoader.actors[BattleManager.teamOrder[0]].moveY(-6);
                        }
                        Camera.follow(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                        return;
                    }
                    ResourceLoader.actors[BattleManager.teamOrder[0]].setAnimation((byte) 4);
                    ResourceLoader.actors[BattleManager.teamOrder[0]].facing = 0;
                    return;
                }
                if (isKeyHeld(33024)) {
                    if (ResourceLoader.actors[BattleManager.teamOrder[0]].isFacing((byte) 1)) {
                        BattleManager.shiftHistory();
                        if (!MapLogic.isBlocked(ResourceLoader.actors[BattleManager.teamOrder[0]], 6)) {
                            ResourceLoader.actors[BattleManager.teamOrder[0]].moveY(6);
                        }
                        Camera.follow(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                        return;
                    }
                    ResourceLoader.actors[BattleManager.teamOrder[0]].setAnimation((byte) 5);
                    ResourceLoader.actors[BattleManager.teamOrder[0]].facing = 1;
                    return;
                }
                if (consumeKey(1)) {
                    BattleManager.haltActor(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                    showQuestHint(questHintIndex);
                    return;
                }
                // Key 9 applies action 2. With soundEnabled set it requires paid item 2 and
                // otherwise shows a notice.
                if (consumeKey(512)) {
                    if (soundEnabled) {
                        if (isItemUnlocked(2)) {
                            BattleManager.applyAction((byte) 2, ResourceLoader.actors[0].facing);
                            return;
                        }
                        ScreenDrawer.showMessage("\u8bf7\u5728\u529f\u80fd\u83dc\u5355\u5f00\u542f", 16711680);
                        return;
                    }
                    BattleManager.applyAction((byte) 2, ResourceLoader.actors[0].facing);
                    return;
                }
                // Select or 5 acts on the current interaction: talk for mode 8, open a chest for
                // mode 32.
                if (consumeKey(65568)) {
                    if (itemMode == 8) {
                        BattleManager.haltActor(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                        closeMessage();
                        return;
                    }
                    if (itemMode == 32) {
                        openItemChest();
                        return;
                    }
                } else {
                    if (consumeKey(131072)) {
                        BattleManager.haltActor(ResourceLoader.actors[BattleManager.teamOrder[0]]);
                        ShopMenu.open(0);
                        return;
                    }
                    if (consumeKey(262144)) {
                        enterMenu(1, true);
                    }
                }
            }
            return;
        }
        // Reached when any updater was busy; it starts the input delay.
        this.inputDelay = 3;
    }


    private static void showQuestHint(int hintIndex) {
        // Saves the current interaction so closeMessage can restore it when itemIndex is -6.
        savedInteractionTargetId = interactionTargetId;
        savedItemIndex = itemIndex;
        interactionTargetId = -6;
        itemIndex = -6;
        // Odd entries of questHints hold the text; hint 3 reads entry 7.
        showDialog(ItemManager.questHints[(hintIndex << 1) + 1], (byte) interactionTargetId, 0, 0);
        resumeScriptOnClose = false;
    }

    private void openItemChest() {
        // With soundEnabled set, chests with id above 50 need paid item 6, and its menu opens
        // instead.
        if (soundEnabled && !isItemUnlocked(6) && ResourceLoader.actors[itemIndex].getChestId() > 50) {
            enterMenu(-3, true);
            return;
        }
        if (!isChestOpened(ResourceLoader.actors[itemIndex].getChestId())) {
            // Groups up to 8 give items, after a bag check where a true canAddItems result blocks
            // the reward. Other groups give itemCount × 100 gold.
            if (ResourceLoader.actors[itemIndex].itemGroup <= 8) {
                if (BattleManager.canAddItems(1)) {
                    ScreenDrawer.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
                    return;
                }
                showItemReward(ResourceLoader.actors[itemIndex].itemGroup, ResourceLoader.actors[itemIndex].itemId, ResourceLoader.actors[itemIndex].itemCount, true);
            } else {
                showGoldReward(ResourceLoader.actors[itemIndex].itemCount * 100);
            }
            // The chest is marked only once the reward was given, so a blocked chest can be tried
            // again.
            markChestOpened(ResourceLoader.actors[itemIndex].getChestId());
            ResourceLoader.actors[itemIndex].setClosed(false);
            itemMode = -1;
        }
    }

    public static void showDialog(String text, byte speaker, int side, int variant) {
        messageChars = new char[text.length()];
        System.arraycopy(text.toCharArray(), 0, messageChars, 0, messageChars.length);
        // Frame images load on the first dialogue and are freed in closeMessage.
        if (ResourceLoader.dialogFrame == null) {
            ResourceLoader.dialogFrame = ResourceLoader.loadImage("/u/d");
            ResourceLoader.nameTag = ResourceLoader.loadImage("/u/d1");
        }
        portraitSide = side;
        messageTitle = loadSpeakerName(speaker, variant);
        // Width is name length × charWidth + 10. An empty name gives exactly 10, which
        // paintMessage treats as no name.
        speakerNameWidth = messageTitle.length() * TextTable.charWidth + 10;
        messageShown = true;
        messageAnimTick = 0;
        // A speaker above -5, outside boss battles, makes the first visible matching actor face
        // the leader.
        if (speaker > -5 && !bossBattle) {
            for (byte index = 0; index < ResourceLoader.actorCount; index++) {
                if (ResourceLoader.actors[index].isVisible() && ResourceLoader.actors[index].getNameIndex() == speaker) {
                    ItemManager.faceLeader(ResourceLoader.actors[index], (byte) 6, false);
                    return;
                }
            }
        } else if (speaker == -7) {
            // Speaker -7 uses the centred layout until closeMessage clears it.
            centeredMessage = true;
        }
    }

    private static String loadSpeakerName(byte speaker, int variant) {
        // Speakers -4 to -1 are heroes 3 to 0, with portrait /h/<hero>_<variant>; speaker -1 loads
        // /h/0_<variant>.
        if (speaker <= -7) {
            return "";
        }
        switch (speaker) {
            case -6:
                return "\u4efb\u52a1\u63d0\u793a";
            case -5:
                return "\u7cfb\u7edf\u63d0\u793a";
            case -4:
            case -3:
            case -2:
            case -1:
                ShopMenu.portrait = ResourceLoader.loadImage(new StringBuffer().append("/h/").append(-(speaker + 1)).append("_").append(variant).toString());
                return BattleManager.heroNames[-(speaker + 1)];
            case 0:
            case 1:
            case 2:
            case 3:
            case 13:
            // Only these actor name indexes load a portrait; other speakers keep the previous one.
            case 33:
                ShopMenu.portrait = ResourceLoader.loadImage(new StringBuffer().append("/h/").append(speaker).toString());
                break;
            default:
                break;
        }
        return ItemManager.actorNames[speaker];
    }

    private void paintMessage(Graphics g) {
        if (messageChars != null) {
            // Centred layout: text longer than eight characters is drawn in rows of eight, shorter
            // text as one centred row.
            if (centeredMessage) {
                if (messageAnimTick < 4) {
                    ScreenDrawer.drawPanel(g, 160 - messageAnimTick * 40, 120 - (rowHeight >> 1) - 4, messageAnimTick * 80, rowHeight + 8, 0);
                    messageAnimTick++;
                    return;
                }
                ScreenDrawer.drawPanel(g, 0, 120 - (rowHeight << 1) - 4, 320, (messageChars.length / 8 + 2) * rowHeight, 0);
                g.setColor(16777215);
                g.setFont(TextTable.font);
                for (int i = 0; i < messageChars.length; i++) {
                    if (messageChars.length > 8) {
                        g.drawChar(messageChars[i], rowHeight + TextTable.charWidth * (i % 8), 120 - (rowHeight << 1) + i / 8 * rowHeight, 20);
                    } else {
                        g.drawChar(messageChars[i], 160 - (messageChars.length >> 1) * TextTable.charWidth + TextTable.charWidth * i, 120 - rowHeight - 10, 20);
                    }
                }
                // The whole text counts as shown, so one confirm closes the centred message.
                messageCharCount = messageChars.length;
                return;
            }
            if (messageAnimTick < 4) {
                // The normal layout opens over four frames before any text is drawn.
                ScreenDrawer.drawRoundedFrame(g, 160 - messageAnimTick * 40, 30 - (messageAnimTick << 3), messageAnimTick * 80, messageAnimTick << 4);
                messageAnimTick++;
                return;
            }
            // The portrait goes bottom-right for side 0, bottom-left otherwise, and only when
            // there is a speaker name.
            if (speakerNameWidth > 10 && ShopMenu.portrait != null) {
                ScreenDrawer.clipToScreen(g);
                if (portraitSide == 0) {
                    ScreenDrawer.drawImageFlags(g, ShopMenu.portrait, 0, 320, 240, 40);
                } else {
                    ScreenDrawer.drawImageFlags(g, ShopMenu.portrait, 0, 0, 240, 36);
                }
            }
            ScreenDrawer.drawRoundedFrame(g, 2, 2, 316, 56);
            if (ShopMenu.portrait != null) {
                if (portraitSide == 0) {
                    ScreenDrawer.clipToScreen(g);
                    ScreenDrawer.drawImageFlags(g, ResourceLoader.nameTag, DirectGraphics.FLIP_HORIZONTAL, 240, 55, 20);
                    ScreenDrawer.drawRoundedFrame(g, 10, 59, speakerNameWidth + 2, TextTable.lineHeight + 3);
                    ScreenDrawer.drawText(g, messageTitle, 16, 61, 20, 0);
                } else {
                    ScreenDrawer.clipToScreen(g);
                    ScreenDrawer.drawImageFlags(g, ResourceLoader.nameTag, 0, 80, 55, 20);
                    ScreenDrawer.drawRoundedFrame(g, 320 - speakerNameWidth - 10, 59, speakerNameWidth + 2, TextTable.lineHeight + 3);
                    ScreenDrawer.drawText(g, messageTitle, 320 - speakerNameWidth - 4, 61, 20, 0);
                }
            }
            paintWrappedText(g, 8, 30, messageChars, messageScroll, 300, 36);
        }
    }

    private static void closeMessage() {
        // With no message open, confirm talks to the current contact instead.
        if (!messageShown) {
            ItemManager.talkToContact();
            return;
        }
        if (messageAnimTick < 4) {
            return;
        }
        // Show the next page if the text did not fit.
        if (messageCharCount < messageChars.length) {
            messageScroll = messageCharCount;
            return;
        }
        // Final close: text, flags and frame images are released and the interaction ends.
        messageChars = null;
        messageCharCount = 0;
        messageScroll = 0;
        messageShown = false;
        centeredMessage = false;
        ResourceLoader.dialogFrame = null;
        ResourceLoader.nameTag = null;
        ItemManager.endInteraction();
        // A quest hint put -6 here, so the saved interaction is restored.
        if (itemIndex == -6) {
            interactionTargetId = savedInteractionTargetId;
            itemIndex = savedItemIndex;
        }
        // A script waiting on this message resumes, or the shop opens first when openShopOnClose
        // is set.
        if (resumeScriptOnClose) {
            if (ShopMenu.portrait != null) {
                ShopMenu.portrait = null;
            }
            resumeScriptOnClose = false;
            if (openShopOnClose) {
                ShopMenu.open(1);
                openShopOnClose = false;
                ItemManager.resumeScript();
                return;
            }
            ItemManager.close();
        }
    }

    // Draws up to two lines of text starting at the given character.
    private void paintWrappedText(Graphics g, int x, int y, char[] chars, int start, int width, int anchor) {
        g.setFont(TextTable.font);
        messageCharCount = 0;
        // With 12-pixel characters there are 25 per line and 50 per page. A 70-character text
        // shows characters 0 to 49, then 50 to 69 after confirm.
        int charsPerLine = width / TextTable.charWidth;
        int visibleChars = charsPerLine << 1;
        if (visibleChars >= chars.length - start) {
            visibleChars = chars.length - start;
        }
        for (int i = start; i < visibleChars + start; i++) {
            g.setColor(0);
            if (i - start < charsPerLine) {
                g.drawChar(chars[i], x + (i - start) * TextTable.charWidth, y, anchor);
            } else {
                g.drawChar(chars[i], x + (i - charsPerLine - start) * TextTable.charWidth, y + TextTable.lineHeight, anchor);
            }
        }
        // closeMessage compares this with the text length to decide between the next page and
        // closing.
        messageCharCount = start + visibleChars;
    }

    private static void initReturnToTitle() {
        // Battle flags are cleared so paintLoading shows only the tip.
        pickLoadingTip();
        bossBattle = false;
        randomBattle = false;
    }

    private void paintReturnToTitle(Graphics g) {
        paintLoading(g);
    }

    private void updateReturnToTitle() {
        // Everything runs in the first update, so the tip screen shows for about one frame.
        ResourceLoader.stopAll();
        ResourceLoader.releaseMap();
        loadTitleImages();
        ResourceLoader.setBgm((byte) 0);
        enterSceneFaded((byte) 4);
    }

    private static void initBattleExitScene() {
        pickLoadingTip();
    }

    private void paintBattleExitScene(Graphics g) {
        paintLoading(g);
    }

    private void updateBattleExitScene() {
        ResourceLoader.stopAll();
        // Boss battles go back to the event scene and resume the script; random battles go back to
        // the map.
        this.battleScreen.releaseImages();
        this.battleScreen = null;
        ResourceLoader.setBgm((byte) 5);
        if (bossBattle) {
            enterSceneFaded((byte) 9);
            ItemManager.close();
        } else if (randomBattle) {
            enterSceneFaded((byte) 10);
        }
        bossBattle = false;
        randomBattle = false;
    }

    private void paintShopScene(Graphics g) {
        switch (ShopMenu.returnScene) {
            case 8:
                this.battleScreen.paint(g);
                // Over a battle, the battle is drawn dimmed behind the shop.
                ScreenDrawer.fadeScreen(g, 0, 136);
                break;
            default:
                break;
        }
        ShopMenu.paint(g);
        if (messageShown) {
            paintMessage(g);
        }
    }

    private void updateShopScene() {

        // An open message takes input before the shop does.
        if (messageShown) {


            if (consumeKey(196640)) {
                closeMessage();
            }
        } else {
            ShopMenu.update();
        }
    }

    private static void initEndingText() {
        storyLines = new String[]{"\u9b54\u795e\u88ab\u6d88\u706d\u4e86\uff0c\u4eba",
                "\u65cf\u4e0e\u4ed9\u7075\u65cf\u7684\u51b2\u7a81", "\u4e5f\u544a\u4e00\u6bb5\u843d\uff0c\u6574\u4e2a",
                "\u5929\u4e0b\u5f00\u59cb\u53d8\u5f97\u6b23\u6b23", "\u5411\u8363\u3002\u7ecf\u5386\u4e86\u767e\u5e74",
                "\u7684\u7f81\u7eca\uff0c\u7d2b\u4e91\u548c\u5fc6", "\u7476\u7ec8\u4e8e\u5f00\u59cb\u5e78\u798f\u7684",
                "\u751f\u6d3b\u4e86\u3002\u6708\u821e\u5728\u7236", "\u4eb2\u9000\u4f4d\u540e\u7ee7\u627f\u4e86\u65cf",
                "\u957f\u4e4b\u4f4d\uff0c\u5728\u5979\u7684\u58f0", "\u671b\u53d8\u5f97\u8d8a\u6765\u8d8a\u9ad8\uff0c",
                "\u6162\u6162\u5f00\u59cb\u4e0e\u4eba\u65cf\u6709", "\u4e86\u4ea4\u6d41\u3002\u592a\u865a\u771f\u4eba",
                "\u5728\u7ecf\u5386\u4e86\u9b54\u795e\u5927\u6218", "\u75db\u6539\u524d\u975e\uff0c\u4e3b\u52a8\u5e2e",
                "\u52a9\u4ed9\u7075\u65cf\u4eba\u91cd\u5efa\u6751", "\u5b50\u3002\u5c9a\u5a46\u5a46\u4ecd\u65e7\u9690",
                "\u5c45\uff0c\u53ea\u4e0d\u8fc7\u540d\u6c14\u53c8", "\u5927\u4e86\u597d\u591a\u3002\u7ecf\u8fc7\u4e86",
                "\u4e00\u5e74\u7684\u670d\u4e27\u671f\u540e\u3002", "\u9646\u5c11\u53cb\u5c06\u5510\u5a49\u5a36\u56de",
                "\u4e86\u5bb6\uff0c\u7ecf\u5386\u8fc7\u98ce\u6d6a", "\u7684\u8fd9\u5bf9\u604b\u4eba\u6bd4\u8c01\u90fd",
                "\u66f4\u61c2\u5f97\u73cd\u60dc\u73b0\u5728\u3002", "\u5c0f\u767d\u56e0\u4e3a\u997f\u6655\u4e86\u88ab",
                "\u8def\u8fc7\u7684\u5c0f\u8d29\u6536\u517b\uff0c", "\u597d\u50cf\u627e\u5230\u4e86\u4e2a\u4e0d\u9519",
                "\u7684\u4e3b\u4eba\u3002\u767d\u6e05\u4e0a\u4eba", "\u4ecd\u65e7\u56db\u5904\u4e91\u6e38\u3002\u8eab",
                "\u4f53\u4f9d\u7136\u5341\u5206\u786c\u6717\uff0c", "\u770b\u6765\u4ed6\u662f\u8981\u6d3b\u5230\u4f20",
                "\u4eba\u51fa\u73b0\u7684\u90a3\u4e00\u5929\u3002", "\u76f4\u5230\u6709\u4e00\u5929\uff0c\u4e00\u5c01",
                "\u5947\u602a\u7684\u4fe1\u9001\u5230\u7d2b\u4e91", "\u9762\u524d\u2026\u2026\u3002",
                "\u65b0\u7684\u6545\u4e8b\u5f00\u59cb\u4e86\u3002"};
        // Ending text starts scrolling from tick 0, with the press-any-key prompt hidden.
        endingLineCount = storyLines.length;
        endingDone = false;
    }

    private static void paintEndingText(Graphics g) {
        Camera.drawView(g, Camera.getX(), Camera.getY());
        ScreenDrawer.drawWorld(g);
        ScreenDrawer.setClipRect(g, 72, 18, 176, 204);

        if (endingDone) {
            ScreenDrawer.drawShadowedText(g, "-按任意键继续-", 160, 100, 17, 16777215, 0);
        } else {
            for (int i = 0; i < endingLineCount; i++) {

                // Line i sits at y 222 + 25i - sceneTick / 2 and is drawn only between 18 and 222,
                // the clip window.
                if (i * 25 - (sceneTick >> 1) < 0 && i * 25 - (sceneTick >> 1) > -204) {
                    ScreenDrawer.drawShadowedText(g, storyLines[i], 160, 222 + i * 25 - (sceneTick >> 1), 17, 16777215, 0);
                }
            }
        }
    }

    private static void updateEndingText() {
        if (endingDone) {
            if (anyKeyConsumed()) {
                startFade((byte) 13);
            }
        } else if ((sceneTick >> 1) > endingLineCount * 25 + 102) {

            // Done once the text has scrolled lineCount × 25 + 102 half-ticks; 36 lines give 1002,
            // about tick 2006.
            endingDone = true;
        }

        // Holding down adds 4 ticks per frame, five times the normal speed.
        if (isKeyHeld(33024))
            sceneTick += 4;
    }

    private void paintExitConfirm(Graphics g) {
        paintTitleFrame(g);
        ScreenDrawer.drawSoftKeys(g, true, true);
        ScreenDrawer.drawPanel(g, 80, 90, 160, 60, 0);
        ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[35], 160, 120, 3);
    }

    private static void updateExitConfirm() {
        // Confirm quits; the right soft key returns to the title.
        if (consumeKey(196640)) {
            exitGame();
            return;
        }
        if (consumeKey(262144)) {
            setScene(4);
        }
    }

    private static void saveGame() {
        // Only slot 0 has a game record; any other slot saves nothing.
        switch (currentSlot) {
            case 0:
                saveRecordStore("zy_l1");
                break;
            default:
                break;
        }
    }

    // Closes the store opened last; a store already closed stays so.
    private static void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean loadRecordConfig() {
        try {
            recordStore = RecordStore.openRecordStore("zy_l3", true);
            // No record yet: purchase state stays as it is.
            if (recordStore.getNumRecords() < 1) {
                closeRecordStore();
                return false;
            }
            int recordSize;
            // An empty record clears all 15 bytes.
            if ((recordSize = recordStore.getRecordSize(1)) == 0) {
                for (int i = 0; i < 15; i++) {
                    saveData[i] = 0;
                }
                closeRecordStore();
                return false;
            }
            // Copies the record into saveData byte by byte.
            for (int i = 0; i < recordSize; i++) {
                saveData[i] = recordStore.getRecord(1)[i];
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            closeRecordStore();
            return false;
        }
    }

    public static boolean saveRecordConfig() {
        try {
            recordStore = RecordStore.openRecordStore("zy_l3", true);
            boolean isNew = false;
            // The first save adds record 1 and later saves overwrite it, always with 15 bytes.
            if (recordStore.getNumRecords() < 1) {
                isNew = true;
            }
            if (isNew) {
                recordStore.addRecord(saveData, 0, 15);
            } else {
                recordStore.setRecord(1, saveData, 0, 15);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            closeRecordStore();
            return false;
        }
    }

    private static boolean loadRecordStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() < 1) {
                closeRecordStore();
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                closeRecordStore();
                return false;
            }
            byte[] record = recordStore.getRecord(1);
            // "zy_l1" holds game data, and anything else is read as the slot summary. readGameData
            // takes team and levels from the summary, so the summary must be loaded first, as
            // updateLoadScene does.
            if (name.equals("zy_l1")) {
                currentSaveSlot = 0;
                readGameData(record);
            } else {
                readSlotData(record);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            closeRecordStore();
            return false;
        }
    }

    // Saving a game also rewrites the slot summary stored under "zy_l0".
    public static boolean saveRecordStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            boolean isNew = recordStore.getNumRecords() < 1;
            byte[] data;
            if (name.equals("zy_l1")) {
                currentSaveSlot = 0;
                data = writeGameData();
            } else {
                data = writeSlotData(currentSaveSlot, true);
            }
            if (isNew) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            closeRecordStore();
            return false;
        }
        // The nested call stops because its own name fails the first test. A failed summary save
        // makes the whole save report false.
        if (!name.equals("zy_l0") && !saveRecordStore("zy_l0")) {
            return false;
        }
        return true;
    }

    /**
     * Fields are read in exactly the order writeGameData writes them; a change to one must be made
     * to both.
     */
    private static void readGameData(byte[] data) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in;
            BattleManager.startX = (in = new DataInputStream(bytes)).readShort();
            BattleManager.startY = in.readShort();
            // Position comes from the record, but the start animation is always 1 after loading.
            BattleManager.startAnimation = 1;
            currentMap = in.readByte();
            questHintIndex = in.readByte();
            storyFlags = in.readLong();
            // A loaded game starts with no interaction pending.
            interactionTargetId = -1;
            openedChests = in.readLong();
            actorFlagsLow = in.readLong();
            actorFlagsHigh = in.readLong();
            eventFlags = in.readLong();
            flying = in.readBoolean();
            BattleManager.setEnergy(in.readInt());
            for (int i = 0; i < 3; i++) {
                // Each member's learned-skill array is read with a length byte in front.
                BattleManager.skillLearnedFlags[i] = new byte[in.readByte()];
                for (int j = 0; j < BattleManager.skillLearnedFlags[i].length; j++) {
                    BattleManager.skillLearnedFlags[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < 3; i++) {
                BattleManager.exps[i] = in.readInt();
                BattleManager.currentStats[i][0] = in.readShort();
                BattleManager.currentStats[i][1] = in.readShort();
                for (int j = 0; j < 7; j++) {
                    for (int k = 0; k < 16; k++) {
                        BattleManager.equipSlots[i][j][k] = in.readShort();
                    }
                }
            }
            for (int i = 0; i < 36; i++) {
                for (int j = 0; j < 16; j++) {
                    BattleManager.itemSlots[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < BattleManager.skillCount; i++) {
                for (int j = 0; j < 2; j++) {
                    BattleManager.skillLevels[i][j] = in.readShort();
                }
            }
            lineHeight = in.readByte();
            smsPriceMultiplier = in.readByte();
            // Team order, levels and lastIndex come from the slot summary, not from this record.
            for (int i = 0; i < 4; i++) {
                BattleManager.teamOrder[i] = slotSummaries[currentSaveSlot][0 + i];
                BattleManager.levels[i] = slotSummaries[currentSaveSlot][5 + i];
            }
            BattleManager.lastIndex = slotSummaries[currentSaveSlot][4];
            in.close();
            bytes.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static byte[] writeGameData() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The saved position is the flyer's while flying, otherwise the leader's.
            if (flying) {
                out.writeShort(ResourceLoader.flyer.x);
                out.writeShort(ResourceLoader.flyer.y);
            } else {
                out.writeShort(ResourceLoader.actors[BattleManager.teamOrder[0]].x);
                out.writeShort(ResourceLoader.actors[BattleManager.teamOrder[0]].y);
            }
            out.writeByte(currentMap);
            out.writeByte(questHintIndex);
            out.writeLong(storyFlags);
            out.writeLong(openedChests);
            out.writeLong(actorFlagsLow);
            out.writeLong(actorFlagsHigh);
            out.writeLong(eventFlags);
            out.writeBoolean(flying);
            out.writeInt(BattleManager.getEnergy());
            for (int i = 0; i < 3; i++) {
                out.writeByte(BattleManager.skillLearnedFlags[i].length);
                for (int j = 0; j < BattleManager.skillLearnedFlags[i].length; j++) {
                    out.writeByte(BattleManager.skillLearnedFlags[i][j]);
                }
            }
            for (int i = 0; i < 3; i++) {
                out.writeInt(BattleManager.exps[i]);
                out.writeShort(BattleManager.currentStats[i][0]);
                out.writeShort(BattleManager.currentStats[i][1]);
                for (int j = 0; j < 7; j++) {
                    for (int k = 0; k < 16; k++) {
                        out.writeShort(BattleManager.equipSlots[i][j][k]);
                    }
                }
            }
            for (int i = 0; i < 36; i++) {
                for (int j = 0; j < 16; j++) {
                    out.writeShort(BattleManager.itemSlots[i][j]);
                }
            }
            for (int i = 0; i < BattleManager.skillCount; i++) {
                for (int j = 0; j < 2; j++) {
                    out.writeShort(BattleManager.skillLevels[i][j]);
                }
            }
            out.writeByte(lineHeight);
            out.writeByte(smsPriceMultiplier);
        } catch (IOException e) {}
        return bytes.toByteArray();
    }

    private static void readSlotData(byte[] data) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in;
            // Layout: the last-saved-slot byte, then the nine summary bytes of slot 0.
            lastSavedSlot = (in = new DataInputStream(bytes)).readByte();
            for (int i = 0; i < 1; i++) {
                for (int j = 0; j < slotSummaries[0].length; j++) {
                    slotSummaries[0][j] = in.readByte();
                }
            }
            in.close();
            bytes.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static byte[] writeSlotData(byte slot, boolean update) {
        // With update set, the given slot's summary is refreshed from the party first. Only slot 0
        // is written out.
        if (update) {
            lastSavedSlot = slot;
            for (int i = 0; i < 4; i++) {
                slotSummaries[slot][0 + i] = BattleManager.teamOrder[i];
                slotSummaries[slot][5 + i] = BattleManager.getLevel(i);
            }
            slotSummaries[slot][4] = BattleManager.lastIndex;
        }
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(lastSavedSlot);
            for (int i = 0; i < 1; i++) {
                for (int j = 0; j < slotSummaries[0].length; j++) {
                    out.writeByte(slotSummaries[0][j]);
                }
            }
        } catch (IOException e) {}
        return bytes.toByteArray();
    }
}
