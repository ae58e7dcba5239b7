/**
 * Walking rules of the map: tile and actor collision, contact with people, chests and touch
 * triggers, and random battles in encounter zones.
 */
public final class MapLogic {
    // Tile indexes [row][column]; tiles from 8 up block walking.
    static byte[][] grid;
    static int width;
    static int height;
    // The zone (actor index) of the next random battle.
    public static int encounterZone;
    private static int zoneSteps;

    private static final int[] stepX = {0, 0, -1, 1};
    private static final int[] stepY = {-1, 1, 0, 0};

    // Whether a step of the given length in the actor's facing is blocked; step 0 checks the
    // current place (the flyer's landing). Flying passes everything but the map's edge.
    public static boolean isBlocked(Actor actor, int step) {
        int x = actor.x + stepX[actor.facing] * step;
        int y = actor.y + stepY[actor.facing] * step;
        if (x - 5 < 0 || x + 5 >= width << 4 || y - 6 < 0 || y >= height << 4) {
            return true;
        }
        if (GameCanvas.flying && step > 0) {
            reportContact(actor);
            return false;
        }
        if (grid[(y - 6) >> 4][(x - 5) >> 4] >= 8 || grid[(y - 6) >> 4][(x + 5) >> 4] >= 8
                || grid[(y - 1) >> 4][(x - 5) >> 4] >= 8 || grid[(y - 1) >> 4][(x + 5) >> 4] >= 8) {
            return true;
        }
        for (int i = 4; i < ResourceLoader.actorCount; i++) {
            Actor other = ResourceLoader.actors[i];
            if (other.kind <= 1 && other.isVisible() && Math.abs(x - other.x) < 14 && Math.abs(y - other.y) < 8) {
                return true;
            }
        }
        if (step > 0) {
            checkEncounter(x, y);
        }
        return false;
    }

    private static void checkEncounter(int x, int y) {
        for (int i = 4; i < ResourceLoader.actorCount; i++) {
            Actor zone = ResourceLoader.actors[i];
            if (zone.kind == 3 && inside(x, y, zone)) {
                // After eight steps in a zone each further step starts a battle one time in ten.
                if (++zoneSteps > 8 && ((ResourceLoader.seed >>> 16) & 0x7fff) % 10 == 0) {
                    zoneSteps = 0;
                    encounterZone = i;
                    GameCanvas.randomBattle = true;
                    GameCanvas.startFade((byte) 7);
                }
                return;
            }
        }
    }

    private static boolean inside(int x, int y, Actor box) {
        return x >= box.x && x < box.x + box.width && y >= box.y && y < box.y + box.height;
    }

    // Each walking tick: the party's stand or walk poses, the draw order by depth, and contact.
    public static void updateWalkTick(Actor leader) {
        for (int i = 0; i <= BattleManager.lastIndex; i++) {
            Actor member = ResourceLoader.actors[BattleManager.teamOrder[i]];
            if (member.anim < 8) {
                member.setAnimation((byte) ((member.moved ? 4 : 0) + member.facing));
            }
            member.moved = false;
        }
        sortDrawOrder();
        reportContact(leader);
    }

    static void sortDrawOrder() {
        byte[] order = ResourceLoader.actorOrder;
        for (int i = 0; i < ResourceLoader.actorCount; i++) {
            ResourceLoader.actors[i].sortKey = ResourceLoader.actors[i].y;
        }
        for (int i = 1; i < ResourceLoader.actorCount; i++) {
            byte index = order[i];
            int j = i - 1;
            for (; j >= 0 && ResourceLoader.actors[order[j]].sortKey > ResourceLoader.actors[index].sortKey; j--) {
                order[j + 1] = order[j];
            }
            order[j + 1] = index;
        }
    }

    // Reports a new contact once: talk (8), closed chest (32) or touch trigger (64).
    private static void reportContact(Actor self) {
        for (int i = 4; i < ResourceLoader.actorCount; i++) {
            Actor other = ResourceLoader.actors[i];
            if (checkContact(self, other) != -1 && (other.kind != 1 || !GameCanvas.isChestOpened(other.chestId))) {
                if (self.contactIndex != i) {
                    self.contactIndex = (byte) i;
                    GameCanvas.setInteraction(i, other.kind == 0 ? 8 : other.kind == 1 ? 32 : 64);
                }
                return;
            }
        }
        self.contactIndex = -1;
    }

    // 0 while self touches the other actor (next to a person or chest, inside a trigger), else -1.
    public static int checkContact(Actor self, Actor other) {
        if (!other.isVisible() || other.kind < 0 || other.kind == 3) {
            return -1;
        }
        if (other.kind == 2) {
            return inside(self.x, self.y, other) ? 0 : -1;
        }
        return Math.abs(self.x - other.x) <= 20 && Math.abs(self.y - other.y) <= 16 ? 0 : -1;
    }
}
