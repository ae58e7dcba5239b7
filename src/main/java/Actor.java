import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Anything drawn in the world: map characters, chests, battle combatants and effects. x and y are
 * world pixels with y at the feet; the cell's origin (originX, originY) lands there.
 * Map characters use animations 0-3 to stand, 4-7 to walk and 8-11 to ride, one per facing
 * (0 up, 1 down, 2 left, 3 right).
 */
public final class Actor {
    public short x;
    public short y;
    public byte facing = 1;
    public int frame;
    public byte contactIndex = -1;
    public int sortKey;
    public byte stageLevel;
    public byte itemGroup;
    public byte itemId;
    public int itemCount;
    public byte eventId = -1;

    // Map role: 0 person, 1 chest, 2 touch trigger, 3 encounter zone; -1 a hero or any other.
    byte kind = -1;
    // Speaker code matched by GameCanvas.showDialog: heroes -1..-4, people 0 up, others none.
    byte nameIndex = -10;
    byte chestId = -1;
    short width;
    short height;
    boolean moved;
    int lastHitFrame = -1;

    Image image;
    int cellWidth;
    int cellHeight;
    int originX;
    int originY;
    // Per animation: cell indexes, whether it loops, and which of its frames land a hit.
    byte[][] cells;
    boolean[] loops;
    boolean[][] hits;
    byte anim;
    private int tick;
    private int plays;
    private boolean visible;

    public static Actor copyOf(Actor source) {
        Actor copy = new Actor();
        copy.image = source.image;
        copy.cellWidth = source.cellWidth;
        copy.cellHeight = source.cellHeight;
        copy.originX = source.originX;
        copy.originY = source.originY;
        copy.cells = source.cells;
        copy.loops = source.loops;
        copy.hits = source.hits;
        copy.moveTo(source.x, source.y, source.anim);
        copy.visible = source.visible;
        return copy;
    }

    public void moveTo(int x, int y, byte anim) {
        this.x = (short) x;
        this.y = (short) y;
        this.anim = anim < cells.length ? anim : 0;
        frame = 0;
        tick = 0;
        plays = 0;
        lastHitFrame = -1;
    }

    public void setAnimation(byte anim) {
        if (anim != this.anim) {
            moveTo(x, y, anim);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    // A chest shows its closed lid (animation 0) or its opened one (animation 1).
    public void setClosed(boolean closed) {
        setAnimation((byte) (closed ? 0 : 1));
    }

    // True once the current animation has played through the given number of times.
    public boolean isDone(int times) {
        return plays >= times;
    }

    // A key first turns the actor; it walks once it already faces that way.
    public boolean isFacing(byte direction) {
        return facing == direction;
    }

    // Halts a map character in its standing pose and tells whether its contact with the actor it
    // touches still holds.
    public boolean haltAndCheckContact(byte slot) {
        if (anim < 8) {
            setAnimation(facing);
        }
        return contactIndex >= 0 && MapLogic.checkContact(this, ResourceLoader.actors[contactIndex]) != -1;
    }

    public void moveX(int dx) {
        setX(x + dx);
    }

    public void moveY(int dy) {
        setY(y + dy);
    }

    public void setX(int x) {
        moved |= this.x != x;
        this.x = (short) x;
    }

    public void setY(int y) {
        moved |= this.y != y;
        this.y = (short) y;
    }

    // Turns the actor and keeps its stand, walk or ride animation set.
    public void setDirection(byte direction) {
        facing = direction;
        if (anim < 12) {
            setAnimation((byte) ((anim & ~3) + direction));
        }
    }

    public void draw(Graphics g) {
        if (!visible || image == null) {
            return;
        }
        int cell = cells[anim][frame];
        ScreenDrawer.drawImageClipped(g, image, cell * cellWidth, 0, cellWidth, cellHeight, 0,
                x - originX - Camera.getX(), y - originY - Camera.getY());
        ScreenDrawer.clipToScreen(g);
        // Each frame shows for two paints.
        if (++tick < 2) {
            return;
        }
        tick = 0;
        if (frame + 1 < cells[anim].length) {
            frame++;
        } else if (plays == 0 || loops[anim]) {
            plays++;
            if (loops[anim]) {
                frame = 0;
                lastHitFrame = -1;
            }
        }
    }

    public byte getChestId() {
        return chestId;
    }

    public int getNameIndex() {
        return nameIndex;
    }
}
