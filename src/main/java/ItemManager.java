/**
 * The event engine: runs the map's scripts (/m/<map>s.txt, loaded by ResourceLoader.loadScripts).
 * A script starts at a line ":<id>" and runs one command a line until the next script or "end";
 * "@name" lines are jump labels. Actor -1 in a command is the party's leader. Commands:
 *   say speaker side variant text      dialogue, waits for it to close
 *   list a b c                         choice list, waits; the choice is GameCanvas.listChoice
 *   ifchoice n label                   jump when choice n was taken
 *   set s|a|e bit                      set a story, actor or event flag
 *   ifflag|ifnot s|e bit label         jump when the story or event flag is set (ifnot: clear)
 *   end
 *   gold amount, item code count       reward shown until a key (the bag must have room)
 *   join hero, leave hero              party change
 *   hint n                             quest hint shown by key 0
 *   shop row speaker text              dialogue, then the shop opens
 *   battle enemy [enemy enemy]         boss battle with the special enemies, waits for victory
 *   gate arg                           paid chapter: stops the script unless bought
 *   map id x y anim                    map change; ending                 the ending text
 *   cut                                cut-scene mode (scene 9), left when the script ends
 *   flash mode colorA colorB, photo n, shake ticks, rain
 *   pan dx dy, move actor x y, face actor dir, hide actor
 *   wait ticks, fade out|in, effect x y anim
 */
public final class ItemManager {
    public static String[] actorNames;
    public static String[] mapNames;
    public static String[] questHints;
    static String[] scripts;

    // Line of the next command, or -1 when no script runs.
    private static int nextLine = -1;
    // 0 running, 1 waiting for close(), 2 waiting at the paid gate, 3 waiting for a scene change.
    private static int waiting;
    private static int delay;
    private static int shakeTicks;
    private static int panX;
    private static int panY;
    private static Actor mover;
    private static int targetX;
    private static int targetY;
    private static Actor animActor;
    private static boolean fading;
    private static Actor facedActor;
    private static byte facedFacing;

    // Runs commands until one waits; cut-scene mode ends with the script.
    public static void update() {
        while (nextLine >= 0 && waiting == 0 && mover == null && panX == 0 && panY == 0 && !fading && delay == 0
                && animActor == null && shakeTicks == 0) {
            if (nextLine >= scripts.length || scripts[nextLine].charAt(0) == ':') {
                nextLine = -1;
            } else {
                runCommand(scripts[nextLine++]);
            }
        }
        if (nextLine < 0 && GameCanvas.currentScene == 9) {
            GameCanvas.setScene(10);
        }
    }

    public static boolean isChangingScene() {
        return waiting == 3;
    }

    public static boolean updateMoves() {
        if (mover == null) {
            return false;
        }
        int dx = Math.max(-4, Math.min(4, targetX - mover.x));
        int dy = dx != 0 ? 0 : Math.max(-4, Math.min(4, targetY - mover.y));
        if (dx == 0 && dy == 0) {
            mover.setAnimation(mover.facing);
            mover = null;
            return false;
        }
        Actor leader = leader();
        if (mover == leader) {
            BattleManager.shiftHistory();
        }
        mover.setDirection((byte) (dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 0 : 1));
        mover.setAnimation((byte) (4 + mover.facing));
        mover.moveX(dx);
        mover.moveY(dy);
        if (mover == leader) {
            Camera.follow(leader);
        }
        MapLogic.sortDrawOrder();
        return true;
    }

    public static boolean updateCameraPan() {
        if (panX == 0 && panY == 0) {
            return false;
        }
        int dx = Math.max(-4, Math.min(4, panX));
        int dy = Math.max(-4, Math.min(4, panY));
        int x = Camera.getX();
        int y = Camera.getY();
        Camera.scrollTo(x + dx, y + dy);
        panX = Camera.getX() == x ? 0 : panX - dx;
        panY = Camera.getY() == y ? 0 : panY - dy;
        return true;
    }

    public static boolean updateFades() {
        if (!fading) {
            return false;
        }
        if (ResourceLoader.fadeLayer.isDone(1)) {
            fading = false;
            // After fading in, the layer goes away; after fading out it stays black.
            ResourceLoader.fadeLayer.setVisible(ResourceLoader.fadeLayer.anim == 0);
        }
        return fading;
    }

    public static boolean updateDelays() {
        if (delay > 0) {
            delay--;
            return true;
        }
        return false;
    }

    // True while the running script still has commands to run before it waits.
    public static boolean hasCommandsToRun() {
        return nextLine >= 0 && waiting == 0;
    }

    public static boolean updateAnimations() {
        if (animActor == null) {
            return false;
        }
        if (animActor.isDone(1)) {
            if (animActor == ResourceLoader.effectActor) {
                animActor.setVisible(false);
            }
            animActor = null;
            return false;
        }
        return true;
    }

    public static boolean updateScreenEffects() {
        if (shakeTicks > 0 && --shakeTicks == 0) {
            GameCanvas.photoShake = false;
        }
        return shakeTicks > 0;
    }

    // The names and quest hints, once; the engine's state is reset for a new map.
    public static void loadScene() {
        nextLine = -1;
        waiting = 0;
        delay = 0;
        shakeTicks = 0;
        panX = 0;
        panY = 0;
        mover = null;
        animActor = null;
        fading = false;
        facedActor = null;
        if (actorNames == null) {
            String[] lines = ResourceLoader.readLines("/m/names.txt");
            actorNames = section(lines, "[actors]");
            mapNames = section(lines, "[maps]");
            questHints = section(lines, "[hints]");
        }
    }

    private static String[] section(String[] lines, String name) {
        int start = 0;
        while (!lines[start].equals(name)) {
            start++;
        }
        int end = start + 1;
        while (end < lines.length && lines[end].charAt(0) != '[') {
            end++;
        }
        String[] result = new String[end - start - 1];
        System.arraycopy(lines, start + 1, result, 0, result.length);
        return result;
    }

    // Places the party, runs the map's entry script (":100") if it has one, and shows the map.
    public static void enterMap(boolean init) {
        BattleManager.showTeam(init);
        for (int i = 0; i <= BattleManager.lastIndex; i++) {
            ResourceLoader.actors[BattleManager.teamOrder[i]].facing = (byte) (BattleManager.startAnimation & 3);
        }
        MapLogic.sortDrawOrder();
        triggerEvent((byte) 100);
        GameCanvas.enterSceneFaded((byte) 10);
    }

    // The awaited dialogue, list, flash, reward or battle is over; a refused paid gate ends the
    // script so the story does not pass it.
    public static void close() {
        if (waiting == 2) {
            nextLine = -1;
        }
        if (waiting != 3) {
            waiting = 0;
        }
    }

    // The paid gate was bought: the story goes on.
    public static void resetState() {
        waiting = 0;
    }

    // A shop opened after the dialogue; the script goes on once the map is back.
    public static void resumeScript() {
        waiting = 0;
    }

    // Talks to the actor the leader (or the flyer) touches.
    public static void talkToContact() {
        Actor self = GameCanvas.flying ? ResourceLoader.flyer : leader();
        if (self.contactIndex >= 0) {
            triggerEvent(ResourceLoader.actors[self.contactIndex].eventId);
        }
    }

    public static void triggerEvent(byte id) {
        if (nextLine >= 0) {
            return;
        }
        for (int i = 0; i < scripts.length; i++) {
            if (scripts[i].equals(":" + id)) {
                nextLine = i + 1;
                waiting = 0;
                return;
            }
        }
    }

    // Turns the actor toward the leader; endInteraction turns it back.
    public static void faceLeader(Actor actor, byte direction, boolean both) {
        Actor leader = leader();
        if (actor == leader) {
            return;
        }
        int dx = leader.x - actor.x;
        int dy = leader.y - actor.y;
        if (facedActor == null) {
            facedActor = actor;
            facedFacing = actor.facing;
        }
        actor.setDirection((byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1)));
    }

    public static void endInteraction() {
        if (facedActor != null) {
            facedActor.setDirection(facedFacing);
            facedActor = null;
        }
    }

    private static Actor leader() {
        return ResourceLoader.actors[BattleManager.teamOrder[0]];
    }

    private static Actor actor(String index) {
        int i = Integer.parseInt(index);
        return i < 0 ? leader() : ResourceLoader.actors[i];
    }

    private static void jump(String label) {
        for (int i = 0; i < scripts.length; i++) {
            if (scripts[i].equals("@" + label)) {
                nextLine = i + 1;
                return;
            }
        }
    }

    private static boolean isFlagSet(String kind, String bit) {
        byte b = Byte.parseByte(bit);
        if (kind.charAt(0) == 's') {
            return GameCanvas.hasStoryFlag(b);
        }
        return !GameCanvas.isEventFlagClear(b);
    }

    private static void runCommand(String line) {
        if (line.charAt(0) == '@') {
            return;
        }
        String[] tokens = ResourceLoader.split(line, 1000);
        String command = tokens[0];
        if (command.equals("say")) {
            tokens = ResourceLoader.split(line, 5);
            GameCanvas.showDialog(tokens[4], Byte.parseByte(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
            GameCanvas.resumeScriptOnClose = true;
            waiting = 1;
        } else if (command.equals("list")) {
            String[] items = new String[tokens.length - 1];
            System.arraycopy(tokens, 1, items, 0, items.length);
            GameCanvas.showList(items);
            waiting = 1;
        } else if (command.equals("ifchoice")) {
            if (GameCanvas.listChoice == Integer.parseInt(tokens[1])) {
                jump(tokens[2]);
            }
        } else if (command.equals("ifflag") || command.equals("ifnot")) {
            if (isFlagSet(tokens[1], tokens[2]) == command.equals("ifflag")) {
                jump(tokens[3]);
            }
        } else if (command.equals("set")) {
            byte bit = Byte.parseByte(tokens[2]);
            switch (tokens[1].charAt(0)) {
                case 's':
                    GameCanvas.setStoryFlag(bit);
                    break;
                case 'a':
                    GameCanvas.setActorFlag(bit);
                    break;
                default:
                    GameCanvas.setEventFlag(bit);
                    break;
            }
        } else if (command.equals("gold")) {
            GameCanvas.showGoldReward(Integer.parseInt(tokens[1]));
            GameCanvas.resumeScriptOnClose = true;
            waiting = 1;
        } else if (command.equals("item")) {
            if (BattleManager.canAddItems(1)) {
                ScreenDrawer.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
                nextLine = -1;
                return;
            }
            GameCanvas.showItemRewardById(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), true);
            GameCanvas.resumeScriptOnClose = true;
            waiting = 1;
        } else if (command.equals("join")) {
            byte hero = Byte.parseByte(tokens[1]);
            BattleManager.addMember(hero);
            Actor leader = leader();
            ResourceLoader.actors[hero].moveTo(leader.x, leader.y, leader.facing);
            BattleManager.fillHistory();
        } else if (command.equals("leave")) {
            BattleManager.removeMember(Byte.parseByte(tokens[1]), false);
        } else if (command.equals("hint")) {
            GameCanvas.setQuestHint(Byte.parseByte(tokens[1]));
        } else if (command.equals("shop")) {
            tokens = ResourceLoader.split(line, 4);
            ShopMenu.tableIndex = Byte.parseByte(tokens[1]);
            GameCanvas.openShopOnClose = true;
            GameCanvas.showDialog(tokens[3], Byte.parseByte(tokens[2]), 0, 0);
            GameCanvas.resumeScriptOnClose = true;
            waiting = 1;
        } else if (command.equals("battle")) {
            for (int i = 1; i < tokens.length; i++) {
                BattleScreen.specialEnemyIds[i - 1] = Byte.parseByte(tokens[i]);
            }
            BattleScreen.fixedEnemyCount = (byte) (tokens.length - 1);
            GameCanvas.bossBattle = true;
            GameCanvas.startFade((byte) 7);
            waiting = 1;
        } else if (command.equals("gate")) {
            if (!GameCanvas.checkItemAllowed(Integer.parseInt(tokens[1]))) {
                waiting = 2;
            }
        } else if (command.equals("map")) {
            GameCanvas.currentMap = Byte.parseByte(tokens[1]);
            BattleManager.startX = Integer.parseInt(tokens[2]);
            BattleManager.startY = Integer.parseInt(tokens[3]);
            BattleManager.startAnimation = Byte.parseByte(tokens[4]);
            GameCanvas.startFade((byte) 7);
            nextLine = -1;
            waiting = 3;
        } else if (command.equals("ending")) {
            GameCanvas.startFade((byte) 15);
            nextLine = -1;
            waiting = 3;
        } else if (command.equals("cut")) {
            GameCanvas.setScene(9);
        } else if (command.equals("flash")) {
            GameCanvas.startFlash(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
            waiting = 1;
        } else if (command.equals("photo")) {
            GameCanvas.togglePhoto(Integer.parseInt(tokens[1]));
        } else if (command.equals("shake")) {
            GameCanvas.photoShake = true;
            shakeTicks = Integer.parseInt(tokens[1]);
        } else if (command.equals("rain")) {
            GameCanvas.toggleRain();
        } else if (command.equals("pan")) {
            panX = Integer.parseInt(tokens[1]);
            panY = Integer.parseInt(tokens[2]);
        } else if (command.equals("move")) {
            mover = actor(tokens[1]);
            targetX = Integer.parseInt(tokens[2]);
            targetY = Integer.parseInt(tokens[3]);
        } else if (command.equals("face")) {
            actor(tokens[1]).setDirection(Byte.parseByte(tokens[2]));
        } else if (command.equals("hide")) {
            actor(tokens[1]).setVisible(false);
        } else if (command.equals("wait")) {
            delay = Integer.parseInt(tokens[1]);
        } else if (command.equals("fade")) {
            ResourceLoader.fadeLayer.moveTo(Camera.getX() + 160, Camera.getY() + 240, (byte) (tokens[1].equals("out") ? 0 : 1));
            ResourceLoader.fadeLayer.setVisible(true);
            fading = true;
        } else if (command.equals("effect")) {
            ResourceLoader.effectActor.moveTo(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Byte.parseByte(tokens[3]));
            ResourceLoader.effectActor.setVisible(true);
            animActor = ResourceLoader.effectActor;
        } else if (command.equals("end")) {
            nextLine = -1;
        }
    }
}
