/*
 * Holds font metrics measured once when the class loads, plus constant colour and text tables that
 * drawing code and the game's menu pages read. getLoadingTip hands out one loading-screen tip by
 * index.
 */
import javax.microedition.lcdui.Font;

public final class TextTable {
    public static final Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public static final byte baseline;
    public static final int rowHeight;
    public static final int textOffset;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Measured on a full-width CJK character, so it gives the width of each character in these
        // Chinese texts.
        charWidth = font.charWidth('\u4e2d');
        lineHeight = font.getHeight();
        baseline = (byte) font.getBaselinePosition();
        // Row pitch is the baseline plus 6 pixels of spacing: a baseline of 14 puts rows 20 pixels
        // apart.
        rowHeight = baseline + 6;
        // Half the line height, rounded down by the shift: a 17-pixel line gives 8.
        textOffset = lineHeight >> 1;
    }

    // HP bar frame and fill.
    public static final int[] barColors = {0x400000, 0xE03020};

    // One row of five streak colours per battle slot (playerIndex), outside in, for the rage
    // special's backdrop.
    public static final int[][] streakColors = {
            {0x602000, 0xA04000, 0xE07000, 0xFFB000, 0xFFF0A0},
            {0x002060, 0x0040A0, 0x0070E0, 0x40B0FF, 0xC0F0FF},
            {0x004020, 0x008040, 0x00C060, 0x60F0A0, 0xD0FFE0}};

    // The game menu's text page.
    public static final String[] instructionTexts = {"【游戏说明】", "方向键行走，", "靠近人物按确认", "键交谈或开箱。", "左软键打开菜单，", "右软键打开功能", "菜单，０键查看", "当前任务提示。", "野外行走会遇敌，", "战斗胜利可得经", "验、金钱和物品。"};

    // Help: the keys and what they do.
    public static final String[] helpTexts = {"方向键/2468：", "行走、选择", "确认键/5：", "交谈、开箱、确定", "左软键：", "游戏菜单、确定", "右软键：", "功能菜单、返回", "０键：", "任务提示", "９键：", "御剑飞行"};

    // About.
    public static final String[] aboutTexts = {"紫云奇侠", "角色扮演游戏", "", "适用于", "320x240手机", "", "祝您游戏愉快！"};

    private static final String[] tips = {"提示：存档请在游戏菜单中选择存档。", "提示：背包满时无法获得新物品。", "提示：怒气满一百可使用必杀技。", "提示：技能用得越多，等级越高。", "提示：装备可在背包中更换。", "提示：商店可以买卖物品。", "提示：按０键查看当前任务。", "提示：等级越高，属性越强。", "提示：药品可在战斗中使用。", "提示：宝箱只能打开一次。", "提示：野外会遇到妖怪。", "提示：击败妖怪可获得金钱。", "提示：有些物品只适合特定角色。", "提示：加速术让角色更快行动。", "提示：防御术可减少所受伤害。", "提示：中毒会持续损失生命。", "提示：复活术可救起倒下的同伴。", "提示：群体技能攻击所有敌人。", "提示：装备属性越好越值钱。", "提示：与村民交谈获得线索。", "提示：首领战斗无法逃避。", "提示：升级时会学到新技能。", "提示：法力不足时无法施法。", "提示：音量可在游戏菜单中调节。"};

    /**
     * The 24 tips take indexes 0 to 23; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static String getLoadingTip(int index) {
        return tips[index];
    }
}
