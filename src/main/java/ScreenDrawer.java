/*
 * Static drawing helpers for a fixed 320x240 screen, using plain MIDP Graphics and Nokia
 * DirectGraphics for mirrored images. drawWorld paints the scene's actors, the effect layer and
 * the fade layer in back-to-front order. The box, panel and bar helpers build shapes from nested
 * fillColorRect calls, each inset by one pixel. Digits and bitmap text are drawn cell by cell
 * through a narrow clip, so methods that draw whole shapes call clipToScreen first to undo the
 * clip left behind. The banner shares static state: showMessage arms it, and drawMessageBanner
 * must then be called once per frame to animate it, show it and dismiss it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenDrawer {
    /**
     * Colours for the three stat bars, one row per bar index. Column 0 is the bar's base fill,
     * though only row 0's is ever used. Columns 1 to 4 are the stripes at offsets 3 (2 px), 5, 6
     * and 7 inside the bevel.
     */
    public static int[][] statBarColors = {
        {4718592, 11694192, 7733248, 11995658, 16711680},
        {6786, 4160741, 11652, 27053, 45794},
        {1341486, 6536554, 427795, 5026072, 5562123}
    };
    /**
     * One screen-wide row of ARGB pixels. fillOverlay fills it with a single colour, and drawRGB
     * with scanlength 0 reuses this row for every line, so the overlay width must not exceed 320.
     */
    private static int[] rowBuffer = new int[320];
    /**
     * Per digit font: column 0 is the cell width in the strip image and the clip width, column 1
     * the cell height, column 2 the step between digits. Font 2 is 5x7 px with a 5 px step.
     */
    public static final byte[][] digitMetrics = { {0x28, 0x16, 0}, {0x0D, 0x10, 0x0B}, {0x05, 0x07, 0x05} };
    /**
     * Set by showMessage and cleared when a key is consumed after the banner has fully opened.
     */
    public static boolean messageVisible = false;
    private static String messageText = "";
    private static int messageColor = 0;
    /**
     * Counts the opening frames from 0 to 4. The text appears only once this reaches 4.
     */
    private static int messageFrame = 0;
    /**
     * Picks the opening animation. 0 grows vertically, 1 grows horizontally, and any other value
     * grows both ways.
     */
    private static int messageStyle = 0;
    /**
     * Row of paletteRows used by drawGlyph. It must be 0..5.
     */
    public static byte paletteIndex = 0;
    /**
     * Six palettes of twelve colours, one for each pixel row of a 12-row glyph, so text can be
     * shaded from top to bottom. Rows 1 and 2 are flat white and flat black.
     */
    private static int[][] paletteRows = {
        {
            16777215, 16710897, 16578783, 16380872, 16248239, 16050325,
            15851897, 15653983, 15521350, 15323439, 15191325, 15191325
        },
        {
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
        },
        {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        },
        {
            3944571, 7212155, 5511018, 5511527, 5577828, 5646445,
            3607337, 5512265, 10957158, 7349566, 5715520, 5715520
        },
        {
            15007488, 14352128, 13500160, 12517120, 11337472, 10157824,
            8846849, 7667201, 6487553, 5504513, 4652545, 4652545
        },
        {
            16777215, 16773872, 16769756, 16764354, 16758183, 16752522,
            16745579, 16739662, 16733491, 16728345, 16723973, 16723973
        }
    };
    
    // Draw scene actors and layers
    public static void drawWorld(Graphics g) {
        // While flying, party members are skipped in the main pass and drawn after the flyer, so
        // they end up on top.
        if (GameCanvas.flying) {
            // Draw actors not in the party first
            for (int i = 0; i < ResourceLoader.actorCount; i++) {
                // isPartyMember scans the party list for every actor.
                if (!isPartyMember(ResourceLoader.actorOrder[i])) {
                    ResourceLoader.actors[ResourceLoader.actorOrder[i]].draw(g);
                }
            }
            // The flyer is drawn after the other actors but before the party, so party members
            // stay above it.
            ResourceLoader.flyer.draw(g);
            
            // Handle party member drawing with depth sorting
            if (BattleManager.lastIndex > 0) {
                // Only the first two members' sortKey values are compared. If member 0's key is
                // larger (say 50 against 30), the party is drawn from lastIndex down to 0, so
                // member 0 is painted last and lands on top. Otherwise member 0 is drawn first.
                if (ResourceLoader.actors[BattleManager.teamOrder[0]].sortKey > ResourceLoader.actors[BattleManager.teamOrder[1]].sortKey) {
                    for (int i = BattleManager.lastIndex; i >= 0; i--) {
                        ResourceLoader.actors[BattleManager.teamOrder[i]].draw(g);
                    }
                } else {
                    for (int i = 0; i <= BattleManager.lastIndex; i++) {
                        ResourceLoader.actors[BattleManager.teamOrder[i]].draw(g);
                    }
                }
            } else {
                // A party with lastIndex 0 has one member, drawn alone.
                ResourceLoader.actors[BattleManager.teamOrder[0]].draw(g);
            }
        } else {
            // Draw all actors
            for (int i = 0; i < ResourceLoader.actorCount; i++) {
                // Outside flight, actors are painted strictly in actorOrder.
                ResourceLoader.actors[ResourceLoader.actorOrder[i]].draw(g);
            }
        }
        
        // Draw effect layer
        ResourceLoader.effectActor.draw(g);
        // The fade layer is drawn last so it covers every actor and the effect layer.
        ResourceLoader.fadeLayer.draw(g);
    }
    
    // Check if slot is in party
    private static boolean isPartyMember(int slot) {
        // lastIndex is the index of the last member, not a count, hence the inclusive bound.
        for (int i = 0; i <= BattleManager.lastIndex; i++) {
            if (BattleManager.teamOrder[i] == slot) {
                return true;
            }
        }
        return false;
    }
    
    // Draw framed box with colors
    public static void drawFramedBox(Graphics g, int x, int y, int height, int borderColor, int fillColor, int fillWidth, int frameWidth) {
        // Works as a gauge: a black strip frameWidth+2 wide, a borderColor bar fillWidth wide, and
        // a fill one pixel shorter at top and bottom. With frameWidth 50 and fillWidth 20, 20 px
        // are coloured and the remaining 32 px show black.
        clipToScreen(g);
        fillColorRect(g, x, y, frameWidth + 2, height, 0);
        fillColorRect(g, x + 1, y + 1, fillWidth, height - 2, borderColor);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 2, fillWidth, height - 4);
    }
    
    // Draw soft key buttons
    public static void drawSoftKeys(Graphics g, boolean leftVisible, boolean rightVisible) {
        clipToScreen(g);
        if (leftVisible) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The icons' outer edges at x 78 and
            // 242 sit symmetrically about the screen centre at 160, with their bottoms on y 216.
            drawImageFlags(g, ResourceLoader.leftSoftKeyIcon, 0, 78, 216, 36);
        }
        if (rightVisible) {
            drawImageFlags(g, ResourceLoader.rightSoftKeyIcon, 0, 242, 216, 40);
        }
    }
    
    // Draw buttons at specific position
    public static void drawButtonsAt(Graphics g, boolean leftVisible, boolean rightVisible, int x, int y, int w, int h) {
        clipToScreen(g);
        if (leftVisible) {
            // Same icons, set into the box's bottom corners with a 6 px inset.
            drawImageFlags(g, ResourceLoader.leftSoftKeyIcon, 0, x + 6, y + h - 6, 36);
        }
        if (rightVisible) {
            drawImageFlags(g, ResourceLoader.rightSoftKeyIcon, 0, x + w - 6, y + h - 6, 40);
        }
    }
    
    // Draw arrow indicators
    public static void drawArrows(Graphics g, int x, int y, int w, int offset, boolean flip) {
        // Each 14x11 arrow sits offset px outside the x..x+w span. The two are mirrored relative to
        // each other, and flip swaps which one is mirrored.
        drawImageClipped(g, ResourceLoader.statArrows, 0, 0, 0x0E, 0x0B, flip ? DirectGraphics.FLIP_HORIZONTAL : 0, x - 14 - offset, y);
        drawImageClipped(g, ResourceLoader.statArrows, 0, 0, 0x0E, 0x0B, flip ? 0 : DirectGraphics.FLIP_HORIZONTAL, x + w + offset, y);
    }
    
    // Draw corner decorations
    private static void drawCorners(Graphics g, int x, int y, int w, int h, int offset) {
        clipToScreen(g);
        // One corner image is mirrored four ways. The anchor matches each corner (20 TOP|LEFT, 24
        // TOP|RIGHT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT), so every copy lies inside the box at the
        // inset.
        drawImageFlags(g, ResourceLoader.cornerImage, 0, x + offset, y + offset, 20);
        drawImageFlags(g, ResourceLoader.cornerImage, DirectGraphics.FLIP_HORIZONTAL, x + w - offset, y + offset, 24);
        drawImageFlags(g, ResourceLoader.cornerImage, DirectGraphics.FLIP_VERTICAL, x + offset, y + h - offset, 36);
        drawImageFlags(g, ResourceLoader.cornerImage, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + w - offset, y + h - offset, 40);
    }
    
    // Draw panel with different styles (0 and 1 differ in inner color, 2 draws animated corners)
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        clipToScreen(g);
        int borderColor = 16774557;
        int highlightColor = 12754542;
        int shadowColor = 231084;
        int fillColor = 677241;
        // This leaves a black w x h box under the corners in style 2, and is the only thing drawn
        // for any style other than 0 to 2.
        fillColorRect(g, x, y, w, h, 0);
        switch (style) {
            case 0:
                fillColorRect(g, x, y, w, h, 0);
                // Concentric one-pixel rings: black, border, highlight, then the interior. Each
                // step moves in 1 px and shrinks by 2, so a 156-wide panel has a 150-wide
                // interior.
                fillColorRect(g, x + 1, y + 1, w - 2, h - 2, borderColor);
                fillColorRect(g, x + 2, y + 2, w - 4, h - 4, highlightColor);
                fillColorRect(g, x + 3, y + 3, w - 6, h - 6, shadowColor);
                break;
            case 1:
                fillColorRect(g, x, y, w, h, 0);
                fillColorRect(g, x + 1, y + 1, w - 2, h - 2, borderColor);
                fillColorRect(g, x + 2, y + 2, w - 4, h - 4, highlightColor);
                fillColorRect(g, x + 3, y + 3, w - 6, h - 6, fillColor);
                break;
            case 2:
                // The corner inset is animTick / 8, 0 or 1, in a box grown by 2 px on each side.
                drawCorners(g, x - 2, y - 2, w + 4, h + 4, ShopMenu.animTick >> 3);
                break;
        }
    }
    
    // Draw rounded frame border
    public static void drawRoundedFrame(Graphics g, int x, int y, int w, int h) {
        clipToScreen(g);
        // The same frame image is mirrored into the four corners. The two white rectangles below
        // overlap into a cross that leaves a 7x7 square at each corner for those images.
        drawImageFlags(g, ResourceLoader.dialogFrame, 0, x, y, 20);
        drawImageFlags(g, ResourceLoader.dialogFrame, DirectGraphics.FLIP_HORIZONTAL, x + w, y, 24);
        drawImageFlags(g, ResourceLoader.dialogFrame, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + w, y + h, 40);
        drawImageFlags(g, ResourceLoader.dialogFrame, DirectGraphics.FLIP_VERTICAL, x, y + h, 36);
        fillColorRect(g, x + 7, y + 1, w - 14, h - 2, 0xFFFFFF);
        fillColorRect(g, x + 1, y + 7, w - 2, h - 14, 0xFFFFFF);
        // A light grey line sits one pixel inside a darker outer line on each of the four straight
        // edges, stopping 7 px short of the corners.
        g.setColor(0xC4C4C4);
        g.drawLine(x + 7, y + 1, x + w - 7, y + 1);
        g.drawLine(x + 7, y + h - 2, x + w - 7, y + h - 2);
        g.drawLine(x + 1, y + 7, x + 1, y + h - 7);
        g.drawLine(x + w - 2, y + 7, x + w - 2, y + h - 7);
        g.setColor(0x9F9F9F);
        g.drawLine(x + 7, y, x + w - 7, y);
        g.drawLine(x + 7, y + h - 1, x + w - 7, y + h - 1);
        g.drawLine(x, y + 7, x, y + h - 7);
        g.drawLine(x + w - 1, y + 7, x + w - 1, y + h - 7);
    }
    
    // Draw bevel box with fill
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int fillColor) {
        clipToScreen(g);
        int highlight = 16774557;
        int shadow = 12754542;
        // Black outline, a highlight over the upper half and a shadow over the lower half, then
        // the fill inset by 2. Only a one-pixel lit rim shows on top and a shaded rim below. With
        // h = 11, the shadow covers rows 5 to 9 and row 10 stays black.
        fillColorRect(g, x, y, w, h, 0);
        fillColorRect(g, x + 1, y + 1, w - 2, h - 2, highlight);
        fillColorRect(g, x + 1, y + (h >> 1), w - 2, h >> 1, shadow);
        fillColorRect(g, x + 2, y + 2, w - 4, h - 4, fillColor);
    }
    
    // Draw gradient-filled box (style 0 or 1)
    public static void drawStatusBox(Graphics g, int x, int y, int w, int h, int style) {
        clipToScreen(g);
        int tone1 = 4718592;
        int tone2 = 11694192;
        int tone3 = 7733248;
        int tone4 = 9440011;
        int tone5 = 11995658;
        int tone6 = 16711680;
        int tone7 = 1007731;
        int tone8 = 6339002;
        int tone9 = 97923;
        int tone10 = 893054;
        int tone11 = 1355118;
        int tone12 = 514948;
        // The stripes for styles 0 and 1 sit at fixed offsets 3 to 15, which fits the 19 px height
        // used by drawScrollBar. A smaller h lets them run past the frame. Other styles keep the
        // bevel's plain fill.
        drawBevelBox(g, x, y, w, h, 677241);
        switch (style) {
            case 0:
                fillColorRect(g, x + 2, y + 2, w - 4, h - 4, tone7);
                fillColorRect(g, x + 3, y + 3, w - 6, 4, tone8);
                fillColorRect(g, x + 3, y + 7, w - 6, 2, tone9);
                fillColorRect(g, x + 3, y + 9, w - 6, 2, tone10);
                fillColorRect(g, x + 3, y + 11, w - 6, 4, tone11);
                fillColorRect(g, x + 3, y + 15, w - 6, 1, tone12);
                break;
            case 1:
                fillColorRect(g, x + 2, y + 2, w - 4, h - 4, tone1);
                fillColorRect(g, x + 3, y + 3, w - 6, 4, tone2);
                fillColorRect(g, x + 3, y + 7, w - 6, 2, tone3);
                fillColorRect(g, x + 3, y + 9, w - 6, 2, tone4);
                fillColorRect(g, x + 3, y + 11, w - 6, 4, tone5);
                fillColorRect(g, x + 3, y + 15, w - 6, 1, tone6);
                break;
        }
    }
    
    // Draw stat rows with bars (mode 0=normal, 1=exp)
    public static void drawStatRows(Graphics g, int x, int y, int barWidth, int heroId, int mode) {
        int[] labelIds = new int[3];
        int[] barWidths = new int[3];
        // Indices 0, 1 and 7 of the stat arrays hold hp, mp and rage. computedStats holds the
        // matching maxima.
        short hp = BattleManager.currentStats[heroId][0];
        short mp = BattleManager.currentStats[heroId][1];
        short rage = BattleManager.currentStats[heroId][7];
        int exp = BattleManager.getExp(heroId);
        short maxHp = BattleManager.computedStats[heroId][0];
        short maxMp = BattleManager.computedStats[heroId][1];
        short maxRage = BattleManager.computedStats[heroId][7];
        int maxExp = BattleManager.expForLevel(BattleManager.levels[heroId]);
        // The inner bar is barWidth - 4 px. With barWidth 60, hp 30 and max 60 this gives 56
        // * 30 / 60 = 28 px. A zero maximum throws ArithmeticException.
        barWidths[0] = (barWidth - 4) * hp / maxHp;
        barWidths[1] = mp * (barWidth - 4) / maxMp;
        // Mode 1 shows experience against expForLevel of the current level as the third bar. Any
        // other mode shows rage, but the loop below draws only modes 0 and 1.
        if (mode == 1) {
            labelIds[0] = 14;
            labelIds[1] = 15;
            labelIds[2] = 16;
            barWidths[2] = exp * (barWidth - 4) / maxExp;
        } else {
            barWidths[2] = rage * (barWidth - 4) / maxRage;
            labelIds[0] = 14;
            labelIds[1] = 15;
            labelIds[2] = 22;
        }
        // Rows are 19 px apart. The label takes the 29 px column left of each bar.
        for (int i = 0; i < 3; i++) {
            // Mode 0 puts the numbers above each bar (bar at +6). Mode 1 puts them just below it
            // (+11).
            if (mode == 0) {
                drawBitmapText(g, ResourceLoader.stringTable[labelIds[i]], x, y + i * 19 + 5, 20);
                drawBevelBox(g, 29 + x, y + i * 19 + 6, barWidth, 11, 677241);
                // Every bar starts from row 0's base colour, and then the stripes are taken from
                // the row's own statBarColors entry.
                fillColorRect(g, 29 + x + 2, y + 2 + i * 19 + 6, barWidth - 4, 7, statBarColors[0][0]);
                fillColorRect(g, 29 + x + 2, y + 3 + i * 19 + 6, barWidth - 4, 2, statBarColors[i][1]);
                fillColorRect(g, 29 + x + 2, y + 5 + i * 19 + 6, barWidth - 4, 1, statBarColors[i][2]);
                fillColorRect(g, 29 + x + 2, y + 6 + i * 19 + 6, barWidth - 4, 1, statBarColors[i][3]);
                fillColorRect(g, 29 + x + 2, y + 7 + i * 19 + 6, barWidth - 4, 1, statBarColors[i][4]);
                // The black strip covers the empty part from the bar's left end, so the colour
                // that stays visible grows from the right. With inner width 56 and filled 28, the
                // left 28 px turn black. A value above its maximum gives a negative width, which
                // MIDP fillRect draws as nothing.
                fillColorRect(g, 29 + x + 2, y + 2 + i * 19 + 6, barWidth - 4 - barWidths[i], 7, 0);
                // Cell 10 of the 5 px digit strip, the one after the ten digits, is drawn at the
                // bar's centre. The current value ends right-aligned there, and the maximum starts
                // 5 px to its right.
                drawImageClipped(g, ResourceLoader.hudImages[2], 50, 0, 0x05, 0x07, 0, 29 + x + (barWidth >> 1), y + i * 19);
                if (i < 2) {
                    // Index 0+i selects hp for row 0 and mp for row 1 in both stat arrays.
                    drawNumber(g, BattleManager.currentStats[heroId][0 + i], 29 + x + (barWidth >> 1), y + i * 19, 2, 24);
                    drawNumber(g, BattleManager.computedStats[heroId][0 + i], 29 + x + (barWidth >> 1) + 5, y + i * 19, 2, 20);
                } else {
                    drawNumber(g, rage, 29 + x + (barWidth >> 1), y + i * 19, 2, 24);
                    drawNumber(g, maxRage, 29 + x + (barWidth >> 1) + 5, y + i * 19, 2, 20);
                }
            } else {
                if (mode == 1) {
                    drawBitmapText(g, ResourceLoader.stringTable[labelIds[i]], x, y + i * 19, 20);
                    drawBevelBox(g, 29 + x, y + i * 19, barWidth, 0x0B, 677241);
                    fillColorRect(g, 29 + x + 2, y + 2 + i * 19, barWidth - 4, 7, statBarColors[0][0]);
                    fillColorRect(g, 29 + x + 2, y + 3 + i * 19, barWidth - 4, 2, statBarColors[i][1]);
                    fillColorRect(g, 29 + x + 2, y + 5 + i * 19, barWidth - 4, 1, statBarColors[i][2]);
                    fillColorRect(g, 29 + x + 2, y + 6 + i * 19, barWidth - 4, 1, statBarColors[i][3]);
                    fillColorRect(g, 29 + x + 2, y + 7 + i * 19, barWidth - 4, 1, statBarColors[i][4]);
                    fillColorRect(g, 29 + x + 2, y + 2 + i * 19, barWidth - 4 - barWidths[i], 7, 0);
                    drawImageClipped(g, ResourceLoader.hudImages[2], 50, 0, 0x05, 0x07, 0, 29 + x + (barWidth >> 1), y + i * 19 + 11);
                    if (i < 2) {
                        drawNumber(g, BattleManager.currentStats[heroId][0 + i], 29 + x + (barWidth >> 1), y + i * 19 + 11, 2, 24);
                        drawNumber(g, BattleManager.computedStats[heroId][0 + i], 29 + x + (barWidth >> 1) + 5, y + i * 19 + 11, 2, 20);
                    } else {
                        // Experience and its threshold are queried again here, not taken from the
                        // values read above.
                        drawNumber(g, BattleManager.getExp(heroId), 29 + x + (barWidth >> 1), y + i * 19 + 11, 2, 24);
                        drawNumber(g, BattleManager.expForLevel(BattleManager.levels[heroId]), 29 + x + (barWidth >> 1) + 5, y + i * 19 + 11, 2, 20);
                    }
                }
            }
        }
    }

    // Draw single stat row 
    public static void drawStatRow(Graphics g, int x, int y, int barWidth, int filledWidth, int barIndex) {
        // The barIndex picks both the label (stringTable[14 + barIndex]) and the stripe colours, so it
        // must be 0..2.
        drawBitmapText(g, ResourceLoader.stringTable[14 + barIndex], x, y, 20);
        // One mode-1 row with the filled width supplied by the caller, and no numbers drawn after
        // the separator cell.
        drawBevelBox(g, 29 + x, y, barWidth, 0x0B, 677241);
        fillColorRect(g, 29 + x + 2, y + 2, barWidth - 4, 7, statBarColors[0][0]);
        fillColorRect(g, 29 + x + 2, y + 3, barWidth - 4, 2, statBarColors[barIndex][1]);
        fillColorRect(g, 29 + x + 2, y + 5, barWidth - 4, 1, statBarColors[barIndex][2]);
        fillColorRect(g, 29 + x + 2, y + 6, barWidth - 4, 1, statBarColors[barIndex][3]);
        fillColorRect(g, 29 + x + 2, y + 7, barWidth - 4, 1, statBarColors[barIndex][4]);
        fillColorRect(g, 29 + x + 2, y + 2, barWidth - 4 - filledWidth, 7, 0);
        drawImageClipped(g, ResourceLoader.hudImages[2], 50, 0, 0x05, 0x07, 0, 29 + x + (barWidth >> 1), y + 11);
    }

    // Fill rectangle with color
    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
        // Keeps the current clip, unlike fillColoredRect, and leaves this colour set on g.
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    
    // Fade screen with color overlay
    public static void fadeScreen(Graphics g, int color, int alpha) {
        // The colour's top byte must be zero and alpha must be 0..255, because they are ORed
        // together. Black at alpha 128 becomes 0x80000000, a half-dark screen.
        fillOverlay(g, 0, 0, 320, 240, color, alpha);
    }
    
    // Fill RGB overlay
    private static void fillOverlay(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        clipToScreen(g);
        for (int i = 0; i < rowBuffer.length; i++) {
            rowBuffer[i] = alpha << 24 | color;
        }
        // Scanlength 0 makes every line of the h rows read the same 320-pixel buffer. processAlpha
        // true blends it over what is already drawn.
        g.drawRGB(rowBuffer, 0, 0, x, y, w, h, true);
    }

    // Draw scroll bar with a thumb at the current position of total
    public static void drawScrollBar(Graphics g, int x, int y, int height, int total, int current) {
        // A negative position hides the bar. A total of 1 draws nothing, which also avoids a
        // division by zero.
        if (current < 0) {
            return;
        } else if (total != 1) {
            drawBevelBox(g, x + 1, y, 6, height, 0);
            // The 19 px thumb moves over height-19 px. For height 100, total 5 and current 2, this
            // gives 81*10000*2/4/10000 = 40, and current = total-1 puts it flush with the bottom.
            drawStatusBox(g, x - 2, y + (height - 19) * 10000 * current / (total - 1) / 10000, 0x0B, 19, 0);
        }
    }

    // Draw number using digit font
    public static int drawNumber(Graphics g, int number, int x, int y, int fontIndex, int anchor) {
        int remaining = number;
        int digitCount = 0;
        // The do-while counts 0 as one digit.
        do { digitCount++; } while ((remaining /= 10) != 0);
        // x becomes the number's right edge because digits are drawn from right to left. Anchors
        // 24 (TOP|RIGHT) and any unlisted value take x as that edge and y as the top.
        switch (anchor) {
            case 0:
            case 20:
                // For 123 in font 2 at x 100, x becomes 115, and the digits land at 110, 105 and
                // 100.
                x += digitMetrics[fontIndex][2] * digitCount;
                break;
            case 3:
                x += digitMetrics[fontIndex][2] * digitCount >> 1;
                y -= digitMetrics[fontIndex][1] >> 1;
                break;
            case 6:
                x += digitMetrics[fontIndex][2] * digitCount;
                y -= digitMetrics[fontIndex][1] >> 1;
                break;
            case 10:
                y -= digitMetrics[fontIndex][1] >> 1;
                break;
            case 17:
                x += digitMetrics[fontIndex][2] * digitCount >> 1;
                break;
            case 33:
                x += digitMetrics[fontIndex][2] * digitCount >> 1;
                y -= digitMetrics[fontIndex][1];
                break;
            case 36:
                x += digitMetrics[fontIndex][2] * digitCount;
                y -= digitMetrics[fontIndex][1];
                break;
            case 40:
                y -= digitMetrics[fontIndex][1];
                break;
        }
        do {
            x -= digitMetrics[fontIndex][2];
            // The clip is one cell wide, and the whole strip is shifted left by digit*cellWidth so
            // only that digit's cell shows. The last digit's clip is left in place afterwards.
            g.setClip(x, y, digitMetrics[fontIndex][0], digitMetrics[fontIndex][1]);
            g.drawImage(ResourceLoader.hudImages[fontIndex],
                        x - number % 10 * digitMetrics[fontIndex][0],
                        y, 20);
        } while ((number /= 10) != 0);
        return digitCount;
    }
    
    // Get flip flags for horizontal/vertical mirroring
    public static int anchorFlags(boolean horizontal, boolean vertical) {
        // Returns DirectGraphics flip bits for drawImageFlags or drawImageClipped, not Graphics
        // anchors.
        if (horizontal) {
            if (vertical) {
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
            }
            return DirectGraphics.FLIP_HORIZONTAL;
        }
        if (vertical) {
            return DirectGraphics.FLIP_VERTICAL;
        }
        return 0;
    }
    
    // Reset clip to full screen
    public static void clipToScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
    }
    
    // Set clip rectangle
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
    
    // Clip to screen bounds
    private static void clipToBounds(Graphics g, int x, int y, int w, int h) {
        // Trims the rectangle to the screen. x = -5 with w = 20 becomes x = 0 with w = 15.
        if (y < 0) { h += y; y = 0; }
        if (y + h > 240) h = 240 - y;
        if (x < 0) { w += x; x = 0; }
        if (x + w > 320) w = 320 - x;
        setClipRect(g, x, y, w, h);
    }
    
    // Clear entire screen with color
    public static void clearScreen(Graphics g, int color) {
        clipToScreen(g);
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }
    
    // Fill rectangle with color (also resets clip)
    public static void fillColoredRect(Graphics g, int x, int y, int w, int h, int color) {
        clipToScreen(g);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    
    // Draw text with alignment
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        // MIDP rejects VCENTER for drawString. It is therefore turned into BOTTOM, and the
        // baseline is shifted by TextTable.textOffset.
        if ((anchor & Graphics.VCENTER) != 0) {
            y += TextTable.textOffset;
            anchor = anchor & ~Graphics.VCENTER | Graphics.BOTTOM;
        }
        // The font and colour stay set on g after the call.
        g.setFont(TextTable.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    // Draw text with shadow
    public static void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor) {
        // The shadow is drawn one pixel down and right, then the text over it. There is no VCENTER
        // conversion here, so callers must not pass VCENTER.
        g.setFont(TextTable.font);
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    // Show message banner
    public static void showMessage(String message, int color) {
        messageVisible = true;
        messageText = message;
        messageColor = color;
        // Clearing keys keeps a press made before the banner from dismissing it as soon as it
        // opens.
        GameCanvas.clearKeys();
        messageFrame = 0;
        // Resetting the frame replays the opening animation on every call.
        messageStyle = RandomUtil.randomInt(0, 2);
    }
    
    // Draw message banner
    public static void drawMessageBanner(Graphics g) {
        if (messageVisible) {
            if (messageFrame < 4) {
                messageFrame++;
                switch (messageStyle) {
                    case 0:
                        // The panel grows 10 px in height per frame around y 120. By frame 4 it is
                        // 156x40 at (82, 100).
                        drawPanel(g, 82, 120 - messageFrame * 5, 156, messageFrame * 10, 0);
                        break;
                    case 1:
                        // The width grows 39 px per frame around x 160, reaching 156 px at frame
                        // 4.
                        drawPanel(g, 160 - 19 * messageFrame, 100, 39 * messageFrame, 40, 0);
                        break;
                    default:
                        drawPanel(g, 160 - 19 * messageFrame, 120 - messageFrame * 5, 39 * messageFrame, messageFrame * 10, 0);
                        break;
                }
                // Text is not drawn during the opening frames.
                return;
            }
            // Once open, a fixed 176x40 panel centred on (160, 120) is drawn each frame, with the
            // text TOP|HCENTER-anchored.
            drawPanel(g, 72, 100, 176, 40, 0);
            drawText(g, messageText, 160, 120 - TextTable.textOffset, 17, messageColor);
            // Any consumed key hides the banner. Keys are cleared again so the same press is not
            // handled elsewhere.
            if (GameCanvas.anyKeyConsumed()) {
                messageVisible = false;
                GameCanvas.clearKeys();
                // Only when soundEnabled is set and the text ends with this fixed suffix does
                // dismissal also open menu -5.
                if (GameCanvas.soundEnabled && messageText.endsWith("金币不足")) {
                    GameCanvas.enterMenu(-5, true);
                }
            }
        }
    }
    
    // Draw bitmap font text
    public static void drawBitmapText(Graphics g, short[] text, int x, int y, int anchor) {
        // Glyphs are a fixed 12x12 px, so the anchor only turns x and y into the top-left corner.
        // With 3 glyphs and anchor 17 at x 160, x becomes 142. Anchor 20 and unlisted values are
        // used as given.
        int length = text.length;
        switch (anchor) {
            case 3:
                x -= 12 * length >> 1;
                y -= 6;
                break;
            case 6:
                y -= 6;
                break;
            case 10:
                x -= 12 * length;
                y -= 6;
                break;
            case 17:
                x -= 12 * length >> 1;
                break;
            case 24:
                x -= 12 * length;
                break;
            case 33:
                x -= 12 * length >> 1;
                y -= 12;
                break;
            case 36:
                y -= 12;
                break;
            case 40:
                x -= 12 * length;
                y -= 12;
                break;
        }
        clipToScreen(g);
        // Each glyph is 24 bytes: 12 rows of two bytes.
        byte[] glyph = new byte[24];
        for (int i = 0; i < length; i++) {
            // text holds glyph indices into glyphData, not characters. Index n starts at byte
            // n*24.
            System.arraycopy(ResourceLoader.glyphData, text[i] * 24, glyph, 0, 24);
            drawGlyph(g, glyph, x + i * 12, y);
        }
    }
    
    // Draw individual glyph from bitmap data
    private static void drawGlyph(Graphics g, byte[] bitmap, int x, int y) {
        // Each row takes its colour from the selected palette. The two bytes give up to 16 pixels,
        // most significant bit first, and each set bit is drawn as a one-pixel line.
        for (int row = 0; row < 12; row++) {
            g.setColor(paletteRows[paletteIndex][row]);
            for (int byteColumn = 0; byteColumn < 2; byteColumn++) {
                for (int col = 0; col < 8; col++) {
                    if ((bitmap[row * 2 + byteColumn] & 128 >> col) != 0) {
                        g.drawLine(x + byteColumn * 8 + col, y + row, x + byteColumn * 8 + col, y + row);
                    }
                }
            }
        }
    }
    
    // Draw soft keys with labels
    public static void drawSoftKeyLabels(Graphics g, String leftLabel, String rightLabel, int color) {
        // Bottom-left at (2, 238) and bottom-right at (318, 238).
        drawText(g, leftLabel, 2, 0xEE, 36, color);
        drawText(g, rightLabel, 0x13E, 0xEE, 40, color);
    }
    
    // Draw image, applying Nokia transform flags when non-zero
    public static void drawImageFlags(Graphics g, Image img, int flags, int x, int y, int anchor) {
        // Unflipped images use plain Graphics. Flipped ones go through Nokia DirectGraphics.
        if (flags == 0) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, flags);
    }
    
    // Draw clipped image section
    public static void drawImageClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int flags, int dstX, int dstY) {
        // The clip is limited to the destination rectangle. The whole image is then drawn shifted
        // so (srcX, srcY) lands at (dstX, dstY), and anchor 0 means TOP|LEFT. The clip is left
        // narrowed.
        setClipRect(g, dstX, dstY, w, h);
        if (flags == 0) {
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
            return;
        }
        if ((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            // Flipping mirrors the whole image, so the source cell is mirrored too. An image 100
            // wide with srcX 10 and w 14 gives srcX 76.
            srcX = img.getWidth() - srcX - w;
        }
        if ((flags & DirectGraphics.FLIP_VERTICAL) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, dstX - srcX, dstY - srcY, 0, flags);
    }
    
    // Draw clipped image with bounds checking
    public static void drawImageClippedAlt(Graphics g, Image img, int srcX, int srcY, int w, int h, int flags, int dstX, int dstY) {
        // Only the clip is trimmed to the screen. The image is still placed from the untrimmed
        // dstX and dstY, so the section lands where drawImageClipped would put it.
        clipToBounds(g, dstX, dstY, w, h);
        if (flags == 0) {
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
            return;
        }
        if ((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            srcX = img.getWidth() - srcX - w;
        }
        if ((flags & DirectGraphics.FLIP_VERTICAL) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, dstX - srcX, dstY - srcY, 0, flags);
    }
}
