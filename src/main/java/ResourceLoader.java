import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loads images, the glyph string table, actors and the map's data and plays the music. Text data
 * lives in UTF-8 files: one entry a line, tokens split by spaces, '#' starts a comment line.
 */
public final class ResourceLoader {
    public static Image splashImage;
    public static Image nameTag;
    public static Image dialogFrame;
    public static Image goldIcon;
    public static Image targetPointer;
    public static Image statArrows;
    public static Image leftSoftKeyIcon;
    public static Image rightSoftKeyIcon;
    public static Image cornerImage;
    public static Image tileset;
    // [0] battle labels, [1] big digits, [2] the small digit strip kept all game.
    public static final Image[] hudImages = new Image[3];

    // The string table: each entry is a row of glyph codes into glyphData (24 bytes a glyph).
    public static short[][] stringTable;
    public static byte[] glyphData;

    public static Actor[] actors;
    public static int actorCount;
    public static byte[] actorOrder;
    public static Actor flyer;
    public static Actor cursorSprite;
    public static Actor effectActor;
    public static Actor fadeLayer;

    public static int volumeLevel = 4;
    public static byte soundId = -1;
    public static int seed = 1;
    private static Player player;
    // The lines of /a/a.txt, read on the first loadActor.
    private static String[] actorTable;

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    static byte[] readBytes(String path) {
        try {
            InputStream in = Midlet.instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // The lines of a text resource, without blank and comment lines.
    static String[] readLines(String path) {
        try {
            String text = new String(readBytes(path), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                start = end + 1;
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // Splits a line at spaces; at most `limit` tokens, the last one keeps the rest of the line.
    static String[] split(String line, int limit) {
        Vector tokens = new Vector();
        int start = 0;
        while (start < line.length()) {
            if (line.charAt(start) == ' ') {
                start++;
                continue;
            }
            int end = line.indexOf(' ', start);
            if (end < 0 || tokens.size() == limit - 1) {
                end = line.length();
            }
            tokens.addElement(line.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    static int[] parseNumbers(String line) {
        String[] tokens = split(line, 1000);
        int[] values = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Integer.parseInt(tokens[i]);
        }
        return values;
    }

    /**
     * /a/a.txt holds one actor a line: id, image, cell width and height, origin x and y, then one
     * token an animation: L (loops) or O (plays once) and its cells joined by commas, a '*' after
     * a cell marks a hit frame, e.g. O0,1*,2.
     */
    public static Actor loadActor(int id) {
        if (actorTable == null) {
            actorTable = readLines("/a/a.txt");
        }
        for (int i = 0; i < actorTable.length; i++) {
            String[] tokens = split(actorTable[i], 1000);
            if (Integer.parseInt(tokens[0]) != id) {
                continue;
            }
            Actor actor = new Actor();
            actor.image = loadImage(tokens[1]);
            actor.cellWidth = Integer.parseInt(tokens[2]);
            actor.cellHeight = Integer.parseInt(tokens[3]);
            actor.originX = Integer.parseInt(tokens[4]);
            actor.originY = Integer.parseInt(tokens[5]);
            int count = tokens.length - 6;
            actor.cells = new byte[count][];
            actor.loops = new boolean[count];
            actor.hits = new boolean[count][];
            for (int a = 0; a < count; a++) {
                String spec = tokens[6 + a];
                actor.loops[a] = spec.charAt(0) == 'L';
                String[] frames = split(spec.substring(1).replace(',', ' '), 1000);
                actor.cells[a] = new byte[frames.length];
                actor.hits[a] = new boolean[frames.length];
                for (int f = 0; f < frames.length; f++) {
                    actor.hits[a][f] = frames[f].endsWith("*");
                    actor.cells[a][f] = (byte) Integer.parseInt(actor.hits[a][f] ? frames[f].substring(0, frames[f].length() - 1) : frames[f]);
                }
            }
            actor.moveTo(0, 0, (byte) 0);
            actor.setVisible(true);
            return actor;
        }
        throw new RuntimeException("actor " + id);
    }

    // The string table and its glyphs, kept all game.
    public static void loadStringTable() {
        String[] lines = readLines("/d/s.txt");
        stringTable = new short[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            int[] codes = parseNumbers(lines[i]);
            stringTable[i] = new short[codes.length];
            for (int j = 0; j < codes.length; j++) {
                stringTable[i][j] = (short) codes[j];
            }
        }
        glyphData = readBytes("/d/g.bin");
    }

    // The user interface images kept all game.
    public static void loadInterfaceImages() {
        leftSoftKeyIcon = loadImage("/u/k0");
        rightSoftKeyIcon = loadImage("/u/k1");
        cornerImage = loadImage("/u/c");
        statArrows = loadImage("/u/a");
        hudImages[2] = loadImage("/u/n");
        goldIcon = loadImage("/u/g");
        targetPointer = loadImage("/u/o");
    }

    // Back to the title: the map and its actors are dropped.
    public static void releaseMap() {
        actors = null;
        actorCount = 0;
        tileset = null;
        MapLogic.grid = null;
        effectActor = null;
        fadeLayer = null;
    }

    public static void loadTiles() {
        tileset = loadImage("/t/" + GameCanvas.currentMap);
    }

    /**
     * /m/<map>.txt: a header "width height startX startY enemyType1 enemyType2 level1 level2",
     * then one row of tile digits (base 36) a line; tiles from 8 up block.
     */
    public static void loadMap() {
        String[] lines = readLines("/m/" + GameCanvas.currentMap + ".txt");
        int[] header = parseNumbers(lines[0]);
        MapLogic.width = header[0];
        MapLogic.height = header[1];
        if (BattleManager.startX == 0 && BattleManager.startY == 0) {
            BattleManager.startX = header[2];
            BattleManager.startY = header[3];
        }
        BattleManager.areaEnemyTypes = new byte[]{(byte) header[4], (byte) header[5]};
        BattleScreen.evenSlotLevel = (byte) header[6];
        BattleScreen.oddSlotLevel = (byte) header[7];
        MapLogic.grid = new byte[MapLogic.height][MapLogic.width];
        for (int row = 0; row < MapLogic.height; row++) {
            for (int col = 0; col < MapLogic.width; col++) {
                MapLogic.grid[row][col] = (byte) Character.digit(lines[1 + row].charAt(col), 36);
            }
        }
    }

    /**
     * Actors 0-3 are the heroes, shown when in the party. /m/<map>a.txt adds one actor a line:
     * P actor x y facing nameIndex talkScript [flag]   a person
     * C actor x y chestId itemGroup itemId count [flag]  a chest (group 9: count * 100 gold)
     * T x y width height script [flag]                  a touch trigger
     * Z x y width height stageLevel                      an encounter zone
     * A flag "f5" keeps the actor while actor flag 5 is clear.
     */
    public static void loadActors() {
        String[] lines = readLines("/m/" + GameCanvas.currentMap + "a.txt");
        actorCount = 4 + lines.length;
        actors = new Actor[actorCount];
        actorOrder = new byte[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorOrder[i] = (byte) i;
            if (i < 4) {
                actors[i] = loadActor(i);
                actors[i].nameIndex = (byte) -(i + 1);
                actors[i].setVisible(false);
                continue;
            }
            String[] tokens = split(lines[i - 4], 1000);
            char kind = tokens[0].charAt(0);
            String flag = tokens[tokens.length - 1];
            boolean flagged = flag.charAt(0) == 'f';
            int[] values = new int[tokens.length];
            for (int t = 1; t < tokens.length - (flagged ? 1 : 0); t++) {
                values[t] = Integer.parseInt(tokens[t]);
            }
            Actor actor;
            if (kind == 'P' || kind == 'C') {
                actor = loadActor(values[1]);
                actor.moveTo(values[2], values[3], (byte) 0);
            } else {
                actor = new Actor();
                actor.cells = new byte[][]{{0}};
                actor.moveTo(values[1], values[2], (byte) 0);
                actor.width = (short) values[3];
                actor.height = (short) values[4];
                actor.setVisible(true);
            }
            switch (kind) {
                case 'P':
                    actor.kind = 0;
                    actor.setDirection((byte) values[4]);
                    actor.nameIndex = (byte) values[5];
                    actor.eventId = (byte) values[6];
                    break;
                case 'C':
                    actor.kind = 1;
                    actor.chestId = (byte) values[4];
                    actor.itemGroup = (byte) values[5];
                    actor.itemId = (byte) values[6];
                    actor.itemCount = values[7];
                    actor.setClosed(!GameCanvas.isChestOpened(actor.chestId));
                    break;
                case 'T':
                    actor.kind = 2;
                    actor.eventId = (byte) values[5];
                    break;
                default:
                    actor.kind = 3;
                    actor.stageLevel = (byte) values[5];
                    break;
            }
            if (flagged) {
                actor.setVisible(GameCanvas.isActorFlagClear(Byte.parseByte(flag.substring(1))));
            }
            actors[i] = actor;
        }
        flyer = loadActor(100);
        flyer.setVisible(false);
    }

    public static void loadScripts() {
        ItemManager.scripts = readLines("/m/" + GameCanvas.currentMap + "s.txt");
    }

    // The event engine's effect actor and its full-screen fade layer, hidden until used.
    public static void loadEffects() {
        effectActor = loadActor(301);
        effectActor.setVisible(false);
        fadeLayer = loadActor(302);
        fadeLayer.setVisible(false);
    }

    // Plays track id at volumeLevel (0 is off); a track that can't play stays silent.
    public static void setBgm(byte id) {
        stopAll();
        soundId = id;
        if (volumeLevel == 0 || id < 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Midlet.instance.getClass().getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            player.realize();
            player.setLoopCount(-1);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumeLevel * 100 / 8);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    // Stops the music; soundId is kept so setBgm(soundId) resumes it.
    public static void stopAll() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
