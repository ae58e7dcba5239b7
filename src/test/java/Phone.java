import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless device, through its own MIDlet class loader, so the
 * game's classes and resources load as on the phone. The game's classes live in that loader, so
 * the tests reach them by name. Record stores are files under target/phone, kept across a
 * restart and removed by a fresh start.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final File HOME = new File("target/phone");

    final Object midlet;
    final Object canvas;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = field(midlet.getClass(), "canvas").get(midlet);
    }

    // A phone with no saved game.
    static Phone fresh() throws Exception {
        delete(HOME);
        return restart();
    }

    // Starts the game again, keeping the record stores.
    static Phone restart() throws Exception {
        HOME.mkdirs();
        System.setProperty("user.home", HOME.getAbsolutePath());
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", "file", "--appclasspath", "target/classes", "--resizableDevice", "320", "240", "Midlet"});
        long end = System.currentTimeMillis() + 20000;
        Object midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == old || !midlet.getClass().getName().equals("Midlet")
                || field(midlet.getClass(), "canvas").get(midlet) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return new Phone(midlet);
    }

    // From a fresh start to the title menu, music off.
    void toTitle() throws Exception {
        awaitScene(3);
        press(RIGHT_SOFT);
        awaitScene(4);
    }

    // A fresh phone with a new game free to walk in the village.
    static Phone onTheVillageMap() throws Exception {
        Phone phone = fresh();
        phone.toTitle();
        phone.newGame();
        return phone;
    }

    // A fresh phone with a new game, the elder's talk marked done, on the free mountain map.
    static Phone onTheMountain() throws Exception {
        Phone phone = onTheVillageMap();
        phone.toMountain();
        return phone;
    }

    // From the village map through its south exit, the elder's talk marked as done, until the
    // mountain's entry scene is over.
    void toMountain() throws Exception {
        call("GameCanvas", "setStoryFlag", (byte) 1);
        teleport(248, 366);
        await("the mountain", () -> num("GameCanvas", "currentMap") == 1 && scene() == 9);
        talkThrough();
    }

    // From the title menu: a new game, its intro skipped, until the map is free to walk.
    void newGame() throws Exception {
        press(FIRE);
        awaitScene(6);
        press(RIGHT_SOFT);
        await("the map", () -> scene() == 9 || scene() == 10);
        talkThrough();
    }

    // Confirms dialogues, lists and rewards until the map is free again.
    void talkThrough() throws Exception {
        for (int i = 0; i < 40 && !(scene() == 10 && !busy()); i++) {
            press(FIRE);
            Thread.sleep(100);
        }
    }

    boolean busy() throws Exception {
        return (Boolean) get("GameCanvas", "messageShown") || (Boolean) get("GameCanvas", "listActive")
                || (Boolean) get("GameCanvas", "effectActive") || (Boolean) call("ItemManager", "hasCommandsToRun");
    }

    // Goes next to a person or chest, presses fire and confirms until the map is free again.
    void talkTo(int x, int y) throws Exception {
        teleport(x, y);
        press(FIRE);
        Thread.sleep(300);
        talkThrough();
    }

    // The dialogue's text once one shows.
    String said() throws Exception {
        await("a dialogue", () -> (Boolean) get("GameCanvas", "messageShown"));
        return text();
    }

    String text() throws Exception {
        char[] chars = (char[]) get("GameCanvas", "messageChars");
        return chars == null ? null : new String(chars);
    }

    // Whether the open dialogue, list or reward has finished opening and reads keys.
    boolean ready() throws Exception {
        return !((Boolean) get("GameCanvas", "messageShown") && num("GameCanvas", "messageAnimTick") < 4
                || (Boolean) get("GameCanvas", "effectActive") && num("GameCanvas", "effectTick") < num("GameCanvas", "rowHeight")
                || (Boolean) get("GameCanvas", "listActive") && num("GameCanvas", "listAnimTick") < 4);
    }

    // Waits for the open dialogue, list or reward to read keys, then confirms it.
    void confirm() throws Exception {
        await("the popup to open", this::ready);
        press(FIRE);
    }

    int gold() throws Exception {
        return (Integer) call("BattleManager", "getEnergy");
    }

    // How many of the item code the bag holds (a stack's count, or its number of slots), -1 if none.
    int count(int code) throws Exception {
        int slots = 0;
        for (short[] slot : (short[][]) get("BattleManager", "itemSlots")) {
            if (slot[0] == code) {
                if (code / 100 == 7 || code / 100 == 8) {
                    return slot[7];
                }
                slots++;
            }
        }
        return slots == 0 ? -1 : slots;
    }

    static boolean contains(byte[] values, int value) {
        for (byte v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    static boolean visible(Object actor) throws Exception {
        return (Boolean) actor.getClass().getMethod("isVisible").invoke(actor);
    }

    static void setVisible(Object actor, boolean visible) throws Exception {
        actor.getClass().getMethod("setVisible", boolean.class).invoke(actor, visible);
    }

    Object actor(int index) throws Exception {
        return java.lang.reflect.Array.get(get("ResourceLoader", "actors"), index);
    }

    Object leader() throws Exception {
        return actor(((byte[]) get("BattleManager", "teamOrder"))[0]);
    }

    int actorInt(Object actor, String name) throws Exception {
        return ((Number) field(actor.getClass(), name).get(actor)).intValue();
    }

    // Puts the party's leader at a map position (feet), the followers on the same spot.
    void teleport(int x, int y) throws Exception {
        Object leader = leader();
        leader.getClass().getMethod("moveTo", int.class, int.class, byte.class).invoke(leader, x, y, (byte) 1);
        call("BattleManager", "fillHistory");
        Thread.sleep(200);
    }

    // The running battle's field.
    Object battle(String name) throws Exception {
        Object screen = field(canvas.getClass(), "battleScreen").get(canvas);
        return field(screen.getClass(), name).get(screen);
    }

    // Ends the game loop the way the exit entry does.
    void quit() throws Exception {
        call("GameCanvas", "exitGame");
        Thread.sleep(200);
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    int num(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    Object call(String className, String name, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int scene() throws Exception {
        return num("GameCanvas", "currentScene");
    }

    // Presses a key until the game has read it (or a few frames went by), then lets it go.
    void press(int key) throws Exception {
        await("the fade", () -> !(Boolean) get("GameCanvas", "transitioning"));
        Thread.sleep(60);
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        pressed.invoke(canvas, key);
        long end = System.currentTimeMillis() + 400;
        while (num("GameCanvas", "heldKeys") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        released.invoke(canvas, key);
        Thread.sleep(120);
    }

    // Holds a key down for a while, as walking does.
    void hold(int key, int millis) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        Thread.sleep(millis);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    void awaitScene(int scene) throws Exception {
        await("scene " + scene, () -> scene() == scene);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
