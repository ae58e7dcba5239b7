import javax.microedition.lcdui.Graphics;

public final class Camera {
    private static int left;
    private static int top;

    public static int getX() {
        return left;
    }

    public static int getY() {
        return top;
    }

    // Takes the view's top-left corner and keeps the view inside the map.
    public static void scrollTo(int x, int y) {
        left = Math.max(0, Math.min(x, MapLogic.width * 16 - 320));
        top = Math.max(0, Math.min(y, MapLogic.height * 16 - 240));
    }

    public static void follow(Actor actor) {
        scrollTo(actor.x - 160, actor.y - 120);
    }

    // Draws the 16-pixel tile map with (x, y) as the world position of the screen's top-left.
    public static void drawView(Graphics g, int x, int y) {
        ScreenDrawer.clearScreen(g, 0);
        for (int row = Math.max(0, y >> 4); row < MapLogic.height && (row << 4) < y + 240; row++) {
            for (int col = Math.max(0, x >> 4); col < MapLogic.width && (col << 4) < x + 320; col++) {
                ScreenDrawer.drawImageClipped(g, ResourceLoader.tileset, MapLogic.grid[row][col] << 4, 0, 16, 16, 0, (col << 4) - x, (row << 4) - y);
            }
        }
        ScreenDrawer.clipToScreen(g);
    }
}
