/*
 * Runs the in-game menu scene in three modes: a seven-entry main menu (mode 0), a buy and sell
 * shop (mode 1) and a bag view (mode 2). open() records the calling scene, switches to scene 11
 * and calls setup(), which picks the entry list and loads images; leave() drops the images and
 * switches back to the recorded scene. Each frame update() routes input and paint() routes drawing
 * by mode, and subState selects the entry list (0), a page or item grid (1) and, in the shop, a
 * trade confirmation (2). The bag's hero popup reads its keys from inside paint, because
 * drawEquipPopup calls updateEquipPopup, while the update paths return early as long as popupOpen
 * is set. Fields such as cursor, selectedSlot and quantity are shared by all pages and change
 * meaning from page to page.
 */
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one set of cursors serves all modes, and open() with setup() resets
 * them each time the scene is entered.
 */
public final class ShopMenu
{
	/**
	 * Scene that was current when open() ran; leave() switches back to it, and the value 8 also
	 * changes what the hero popup allows and what it does after an item is applied.
	 */
	public static int returnScene = -1;
	/**
	 * 0 main menu, 1 shop, 2 bag; set only by open() and read by update, paint and the drawing
	 * helpers.
	 */
	private static int mode = -1;
	/**
	 * Index of the first main-menu entry shown; the list draws seven rows from here, so cursor -
	 * scrollTop is the highlighted row.
	 */
	public static byte scrollTop = 0;
	/**
	 * Frame counter cycled 0..15 by paint(); animTick >> 3 alternates between 0 and 1 every eight
	 * frames for the quantity arrows.
	 */
	public static byte animTick = 0;
	/**
	 * String table ids of the current mode's entries; pages switch on these ids, not on cursor
	 * positions.
	 */
	private static int[] entryTextIds;
	private static int entryCount;
	/**
	 * 0 shows the entry list, 1 the chosen page or item grid, 2 the shop confirmation.
	 */
	public static int subState = -1;
	/**
	 * Selected entry in entryTextIds; in the shop it only toggles between 0 and 1.
	 */
	private static int cursor = 0;
	/**
	 * Grid slot 0..35 in the shop, but the index into heroIds on the main menu's hero pages.
	 */
	private static int selectedSlot = 0;
	/**
	 * Units to buy or sell in the shop confirmation; on main menu page 1 it instead selects one of
	 * the seven equipment boxes.
	 */
	private static int quantity = 0;
	public static Image portrait;
	public static Image iconSheet;
	/**
	 * Stock lists, one row per shop, picked by tableIndex. Each entry is {item key, base price}:
	 * key / 100 is the item category and key % 100 the index in it, so {226, 60} refers to
	 * itemData[2][26]. Unit price is base * 4, so {1, 16} costs 64. A row shorter than 36 leaves
	 * the remaining grid slots empty and unselectable.
	 */
	public static final short[][][] shopTable = {
		{ { 1, 16 }, { 9, 24 }, { 17, 21 }, { 26, 52 }, { 34, 65 }, { 42, 60 }, { 201, 21 }, { 209, 16 }, { 217, 24 }, { 226, 60 }, { 234, 52 }, { 242, 65 } },
		{ { 301, 30 }, { 309, 24 }, { 317, 36 }, { 326, 75 }, { 334, 65 }, { 342, 85 }, { 401, 24 }, { 409, 21 }, { 417, 30 }, { 426, 65 }, { 434, 60 }, { 442, 74 } },
		{ { 101, 30 }, { 109, 24 }, { 117, 21 }, { 126, 75 }, { 134, 65 }, { 142, 60 }, { 500, 3 }, { 600, 18 }, { 700, 4 }, { 703, 6 }, { 800, 1 }, { 805, 1 } },
		{ { 2, 52 }, { 10, 65 }, { 18, 60 }, { 27, 107 }, { 35, 126 }, { 43, 113 }, { 202, 60 }, { 210, 52 }, { 218, 65 }, { 227, 113 }, { 235, 107 }, { 243, 126 }, { 351, 2000 } },
		{ { 302, 75 }, { 310, 65 }, { 318, 85 }, { 327, 140 }, { 335, 126 }, { 343, 153 }, { 402, 65 }, { 410, 60 }, { 418, 74 }, { 427, 126 }, { 435, 113 }, { 443, 139 }, { 452, 2000 } },
		{ { 102, 75 }, { 110, 65 }, { 118, 60 }, { 127, 140 }, { 135, 126 }, { 143, 113 }, { 501, 45 }, { 601, 91 }, { 700, 4 }, { 703, 6 }, { 801, 3 }, { 806, 3 }, { 153, 2000 } },
		{ { 3, 107 }, { 11, 126 }, { 19, 113 }, { 28, 183 }, { 36, 207 }, { 44, 190 }, { 203, 113 }, { 211, 107 }, { 219, 126 }, { 228, 190 }, { 236, 183 }, { 244, 207 }, { 251, 2000 } },
		{ { 303, 140 }, { 311, 126 }, { 319, 153 }, { 328, 224 }, { 336, 207 }, { 344, 241 }, { 403, 126 }, { 411, 113 }, { 419, 139 }, { 428, 207 }, { 436, 190 }, { 444, 224 }, { 352, 2000 } },
		{ { 103, 140 }, { 111, 126 }, { 119, 113 }, { 128, 224 }, { 136, 207 }, { 144, 190 }, { 502, 144 }, { 602, 209 }, { 701, 10 }, { 704, 15 }, { 802, 5 }, { 807, 5 }, { 706, 20 }, { 453, 2000 } },
		{ { 4, 183 }, { 12, 207 }, { 20, 190 }, { 29, 280 }, { 37, 308 }, { 45, 288 }, { 204, 190 }, { 212, 187 }, { 220, 126 }, { 229, 288 }, { 237, 279 }, { 245, 308 }, { 151, 2000 } },
		{ { 304, 224 }, { 312, 207 }, { 320, 241 }, { 329, 328 }, { 337, 308 }, { 345, 350 }, { 404, 207 }, { 412, 190 }, { 420, 224 }, { 429, 308 }, { 437, 288 }, { 445, 328 }, { 252, 2000 } },
		{ { 104, 224 }, { 112, 207 }, { 120, 190 }, { 129, 328 }, { 137, 308 }, { 145, 288 }, { 503, 286 }, { 603, 390 }, { 701, 10 }, { 704, 15 }, { 803, 7 }, { 808, 7 }, { 706, 20 }, { 353, 2000 } },
		{ { 5, 280 }, { 13, 308 }, { 21, 288 }, { 30, 394 }, { 38, 429 }, { 46, 405 }, { 205, 288 }, { 213, 279 }, { 221, 208 }, { 230, 405 }, { 238, 394 }, { 246, 429 }, { 451, 2000 } },
		{ { 305, 328 }, { 313, 308 }, { 321, 350 }, { 330, 453 }, { 338, 429 }, { 346, 478 }, { 405, 308 }, { 413, 288 }, { 421, 328 }, { 430, 429 }, { 438, 405 }, { 446, 453 }, { 152, 2000 } },
		{ { 105, 328 }, { 113, 308 }, { 121, 288 }, { 130, 453 }, { 138, 429 }, { 146, 405 }, { 504, 493 }, { 604, 608 }, { 702, 25 }, { 705, 38 }, { 804, 9 }, { 809, 9 }, { 706, 20 }, { 253, 2000 } },
		{ { 6, 394 }, { 14, 429 }, { 22, 405 }, { 31, 530 }, { 39, 570 }, { 47, 542 }, { 206, 405 }, { 214, 394 }, { 222, 429 }, { 231, 542 }, { 239, 530 }, { 247, 570 }, { 513, 2000 } },
		{ { 306, 453 }, { 314, 429 }, { 322, 478 }, { 331, 593 }, { 339, 570 }, { 347, 626 }, { 406, 429 }, { 414, 405 }, { 422, 453 }, { 431, 570 }, { 439, 542 }, { 447, 598 }, { 613, 2000 } },
		{ { 106, 453 }, { 114, 429 }, { 122, 405 }, { 131, 593 }, { 139, 570 }, { 147, 542 }, { 505, 756 }, { 605, 897 }, { 702, 25 }, { 705, 38 }, { 804, 9 }, { 809, 9 }, { 706, 20 } },
		{ { 700, 4 }, { 703, 6 }, { 800, 1 }, { 805, 1 }, { 506, 3 }, { 606, 18 } }, { { 700, 4 }, { 703, 6 }, { 801, 3 }, { 806, 3 }, { 507, 45 }, { 607, 91 } }, { { 701, 10 }, { 704, 15 }, { 802, 5 }, { 807, 5 }, { 508, 144 }, { 608, 209 } }, { { 701, 10 }, { 704, 15 }, { 802, 5 }, { 807, 5 }, { 509, 286 }, { 609, 390 } }, { { 702, 25 }, { 705, 38 }, { 803, 7 }, { 808, 7 }, { 510, 286 }, { 610, 390 }, { 706, 20 } }, { { 702, 25 }, { 705, 38 }, { 804, 9 }, { 809, 9 }, { 511, 756 }, { 611, 897 }, { 706, 20 } }
	};
	/**
	 * Row of shopTable in use; this class only reads it.
	 */
	public static byte tableIndex = 0;
	/**
	 * Total of the pending trade, recomputed whenever quantity changes; shown in the confirm box,
	 * then charged or credited on confirm.
	 */
	public static int price = 0;
	/**
	 * Set with subState 2 and cleared when leaving it; drawShop overlays the confirm box only
	 * while it is true.
	 */
	public static boolean confirming = false;
	/**
	 * Grid slot 0..35 selected in the bag, kept apart from selectedSlot so the bag page does not
	 * disturb the hero index of pages 0 and 1.
	 */
	private static int bagCursor = 0;
	private static Image frameCornerImage;
	/**
	 * While true, bag input is taken by updateEquipPopup, called from drawEquipPopup during paint,
	 * and the update paths return at once.
	 */
	private static boolean popupOpen = false;
	/**
	 * 0 lists heroes to apply the item to, 1 lists the two actions for a non-stacking item.
	 */
	private static int popupMode = -1;
	private static int popupCursor = 0;
	/**
	 * String ids shown in the popup: hero names in popup mode 0, {1, 26} in mode 1; nulled when
	 * the popup closes.
	 */
	private static int[] popupEntryIds;
	/**
	 * Position in heroIds of the hero picked in the popup.
	 */
	private static int charIndex = 0;
	private static int slotBoxSize = 20;
	/**
	 * Offsets from (160, 18) of the seven equipment boxes on page 1, indexed by equipSlots slot
	 * number.
	 */
	private static int[][] slotOffsets = { { -60, 32 }, { -60, 59 }, { -60, 86 }, { 40, 26 }, { 40, 47 }, { 40, 68 }, { 40, 89 } };
	/**
	 * Hero sprite drawn on pages 0 and 1, replaced by showCharSprite whenever the shown hero
	 * changes.
	 */
	private static Actor previewSprite;
	/**
	 * True once saveAndShowResult has run, so the save page then waits for a key to close instead
	 * of saving again.
	 */
	private static boolean saveDone = false;
	/**
	 * String id of the save page message.
	 */
	private static int messageId;
	public static final int[] statLabelIds = { 17, 18, 19, 21, 20, 22 };
	/**
	 * Columns of BattleManager.currentStats drawn by drawStatPanel.
	 */
	private static final byte[] statIndexes = { 2, 3, 4, 5, 6, 7 };
	/**
	 * First slot of the three visible grid rows, moved in steps of 6 between 0 and 18; shared by
	 * the shop grid and the bag grid.
	 */
	private static int firstVisibleSlot = 0;
	/**
	 * First instruction line shown, from 0 to listScrollCount - 1; listScrollCount and listVisible
	 * are set by initList.
	 */
	private static short listScroll = 0;
	private static short listScrollCount = 0;
	/**
	 * Number of lines drawn, at most 6.
	 */
	private static short listVisible = 0;
	/**
	 * Team ids 0..2 found by collectHeroes, in team order; only the first heroCount are valid.
	 */
	private static int[] heroIds = new int[3];
	private static int heroCount;
	/**
	 * Bar lengths in pixels that loadCharBars fills for one hero's hp, mp and exp.
	 */
	public static int[] statBars = new int[3];
	/**
	 * Per-stat totals of the item the chosen hero holds in the matching slot and, below, of the
	 * bag item; drawStatCompare compares the two.
	 */
	private static int[] equippedItemStats;
	private static int[] bagItemStats;

	public static void open(int newMode)
	{
		// The scene is recorded before setScene(11), so leave() returns to the caller rather than
		// to the menu itself.
		returnScene = GameCanvas.currentScene;
		mode = newMode;
		GameCanvas.setScene(11);
		setup();
	}

	private static void setup()
	{
		// Resets the cursors every mode shares; selectedSlot, quantity and firstVisibleSlot are
		// reset later, when a page or grid is entered.
		subState = 0;
		cursor = 0;
		animTick = 0;
		bagCursor = 0;

		switch (mode)
		{
		case 0:
			// Only mode 0 loads frameCornerImage; drawFrame needs it and is used only by mode 0 pages.
			frameCornerImage = ResourceLoader.loadImage("/u/ab");
			entryTextIds = new int[] { 0, 1, 2, 3, 4, 5, 6 };
			break;
		case 1:
			entryTextIds = new int[] { 29, 30 };
			break;
		case 2:
			firstVisibleSlot = 0;
			// Mode 2 shows the bag at once, so the hero list and compacted item slots are prepared
			// here rather than on entering a page.
			collectHeroes();
			BattleManager.compactItems();
			// The single entry only supplies the title drawn by drawInventory.
			entryTextIds = new int[] { 2 };
			break;
		}

		iconSheet = ResourceLoader.loadImage("/u/p");
		// entryCount follows whichever list the switch chose.
		entryCount = entryTextIds.length;
		scrollTop = 0;
	}

	private static void drawShop(Graphics g)
	{
		ScreenDrawer.paletteIndex = 0;
		if (subState == 0)
		{
			for (int i = 0; i < entryCount; i++)
			{
				// Two entries 80 pixels apart; the one under the cursor is highlighted.
				ScreenDrawer.drawStatusBox(g, 124, 80 + i * 80, 72, 19, i == cursor ? 1 : 0);
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[i]], 142, 85 + i * 80, 0);
			}
		}
		else
		{
			ScreenDrawer.drawStatusBox(g, 124, 28, 76, 19, 0);
			ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[cursor]], 148, 32, 0);
			ScreenDrawer.drawPanel(g, 84, 128, 152, 73, 1);

			// Draws the 18 visible slots of the 36-slot grid, three rows of six, 23 pixels apart.
			for (int i = firstVisibleSlot; i < 18 + firstVisibleSlot; i++)
			{
				// Slots are placed relative to the first visible row. With firstVisibleSlot 6, slot 13 is
				// column 1, row 1, drawn at (114, 77).
				int slotX = 91 + (i - firstVisibleSlot) % 6 * 23;
				int slotY = 54 + (i - firstVisibleSlot) / 6 * 23;
				ScreenDrawer.drawPanel(g, slotX, slotY, 20, 20, i == selectedSlot ? 2 : 0);
				// Buying (id 29) shows the shop row's icons, taken from itemData field 2; selling
				// shows the bag's own slots and their field 3 icons.
				if (entryTextIds[cursor] == 29)
				{
					if (shopTable[tableIndex].length > i)
					{
						drawItemIcon(g, BattleManager.itemData[shopTable[tableIndex][i][0] / 100][shopTable[tableIndex][i][0] % 100][2], slotX, slotY);
					}
				}
				else if (BattleManager.itemSlots[i][0] > -1)
				{
					drawItemIcon(g, BattleManager.itemSlots[i][3], slotX, slotY);
					// Categories 7 and 8 stack, so their count, slot field 7, is drawn at the
					// slot's lower right.
					if (7 == BattleManager.itemSlots[i][0] / 100 || 8 == BattleManager.itemSlots[i][0] / 100)
					{
						ScreenDrawer.drawNumber(g, BattleManager.itemSlots[i][7], slotX + 23, slotY + 23, 2, 40);
					}
				}
			}

			// The bar position is the selected row, selectedSlot / 6, out of six rows.
			ScreenDrawer.drawScrollBar(g, 228, 54, 59, 6, selectedSlot / 6);

			// A buy slot past the end of the shop row has no card.
			if (entryTextIds[cursor] == 29 && selectedSlot < shopTable[tableIndex].length)
			{
				drawStockCard(g, selectedSlot, 95, 136);
			}
			else if (entryTextIds[cursor] == 30)
			{
				drawItemDetail(g, selectedSlot, 95, 136, false, heroIds[charIndex]);
			}

			// Quantity arrows appear only for the stacking categories 7 and 8; other items always
			// trade one at a time.
			if (confirming)
			{
				ScreenDrawer.drawPanel(g, 124, 52, 72, 75, 0);
				ScreenDrawer.drawStatusBox(g, 130, 58, 60, 19, 1);
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[cursor]], 160, 61, 17);

				switch (entryTextIds[cursor])
				{
				case 29:
					if (7 != shopTable[tableIndex][selectedSlot][0] / 100 && 8 != shopTable[tableIndex][selectedSlot][0] / 100)
					{
						break;
					}
					ScreenDrawer.drawPanel(g, 130, 80, 60, 19, 0);
					ScreenDrawer.drawNumber(g, quantity, 160, 86, 2, 17);
					ScreenDrawer.drawArrows(g, 148, 83, 24, animTick >> 3, false);
					break;

				case 30:
					if (7 == BattleManager.itemSlots[selectedSlot][0] / 100 || 8 == BattleManager.itemSlots[selectedSlot][0] / 100)
					{
						ScreenDrawer.drawPanel(g, 130, 80, 60, 19, 0);
						ScreenDrawer.drawNumber(g, quantity, 160, 86, 2, 17);
						ScreenDrawer.drawArrows(g, 148, 83, 24, animTick >> 3, false);
					}
				}

				// price already holds quantity times the unit price.
				drawGoldBox(g, 108, price);
			}

			drawFooter(g);
		}
	}

	private static void drawStockCard(Graphics g, int slot, int x, int y)
	{
		int rowOffset = 14;
		// itemData records sit one field ahead of bag slot records. Here field 0 feeds heroNameIds,
		// 4 and 5 are the main stat and its value, 6 the bonus count, and 7+2i / 8+2i the bonus
		// pairs. Bag slots use fields 1, 5, 6, 7 and 8+2i / 9+2i for the same things.
		if (7 != shopTable[tableIndex][slot][0] / 100 && 8 != shopTable[tableIndex][slot][0] / 100)
		{
			ScreenDrawer.drawBitmapText(g, BattleManager.itemNameGlyphs[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100], x, y, 0);

			if (BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][0] > -1)
			{
				// A non-negative field 0 names a hero, shown with string 27 near the bottom of the
				// card.
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.heroNameIds[BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][0]]], 136, y + 70 - 12, 40);
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[27], 184, y + 70 - 12, 36);
			}

			if (BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][6] > 0)
			{
				drawStockStats(g, slot, x, y + 14);
				rowOffset = 28;
				// The bonus count is field 6 % 10. Bonuses alternate between x and x = 160, moving
				// 14 pixels down after every second one: with x 95, bonus 0 sits at 95, bonus 1 at
				// 160 and bonus 2 at 95 on the next row.
				for (int i = 0; i < BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][6] % 10; i++)
				{
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][7 + (i << 1)]]], x + (160 - x) * (i % 2), y + rowOffset, 0);
					drawNumberPlate(g, BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][8 + (i << 1)], x + (160 - x) * (i % 2) + 36, y + rowOffset, bonusPlateStyle(BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][7 + (i << 1)]));
					if (i % 2 != 0)
					{
						rowOffset += 14;
					}
				}
			}
			else
			{
				drawStockStats(g, slot, x, y + 14);
			}
		}
		else
		{
			ScreenDrawer.drawBitmapText(g, BattleManager.itemNameGlyphs[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100], x, y, 0);
			drawStockStats(g, slot, x, y + 14);
			// Category 8 adds string 80 in palette 5.
			if (8 == shopTable[tableIndex][slot][0] / 100)
			{
				ScreenDrawer.paletteIndex = 5;
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[80], 160, y + 70 - 12, 33);
			}
		}
	}

	/**
	 * Draws the item's main stat label from field 4 and its value from field 5 with plate style 1.
	 */
	private static void drawStockStats(Graphics g, int slot, int x, int y)
	{
		ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][4]]], x, y, 0);
		drawNumberPlate(g, BattleManager.itemData[shopTable[tableIndex][slot][0] / 100][shopTable[tableIndex][slot][0] % 100][5], x + 36, y, 1);
	}


	private static void updateShop()
	{
		if (ScreenDrawer.messageVisible)
		{
			return;
		}

		if (subState == 0)
		{
			// On the entry list, back leaves the scene and either vertical key flips the cursor
			// between buy and sell.
			if (GameCanvas.consumeKey(262144))
			{
				leave();
			}
			else if (GameCanvas.consumeKey(16388))
			{
				cursor = cursor == 1 ? 0 : 1;
			}
			else if (GameCanvas.consumeKey(33024))
			{
				cursor = cursor == 0 ? 1 : 0;
			}
			else if (GameCanvas.consumeKey(196640))
			{
				// Entering the grid always starts at slot 0 with the first three rows visible.
				subState = 1;
				firstVisibleSlot = 0;
				selectedSlot = 0;
			}
			return;
		}

		if (subState == 1)
		{
			if (GameCanvas.consumeKey(262144))
			{
				// Back returns to the list with the cursor on the first entry.
				cursor = 0;
				selectedSlot = 0;
				subState = 0;
			}
			else if (GameCanvas.consumeKey(16388))
			{
				selectedSlot -= 6;
				if (selectedSlot < 0)
				{
					// The grid holds 36 slots in six columns, with three rows visible at once.
					// Moving up from the first row jumps to the same column of the last row, and
					// firstVisibleSlot 18 shows rows 3 to 5. Example: slot 2 becomes 32.
					selectedSlot += 36;
					firstVisibleSlot = 18;
					return;
				}
				// Scrolls the window up a row when the selection rises above it.
				if (selectedSlot - firstVisibleSlot < 0)
				{
					firstVisibleSlot -= 6;
				}
			}
			else if (GameCanvas.consumeKey(33024))
			{
				selectedSlot += 6;
				if (selectedSlot > 35)
				{
					selectedSlot -= 36;
					firstVisibleSlot = 0;
					return;
				}
				// Scrolls down a row when the selection passes the third visible row.
				if (selectedSlot - firstVisibleSlot > 17)
				{
					firstVisibleSlot += 6;
				}
			}
			else if (GameCanvas.consumeKey(8256))
			{
				selectedSlot++;
				// Wraps within the row: from slot 5 the step gives 6, which is column 0, so it is
				// taken back to 0.
				if (selectedSlot % 6 == 0)
				{
					selectedSlot -= 6;
				}
			}
			else if (GameCanvas.consumeKey(4112))
			{
				selectedSlot--;
				// Wraps the other way: slot 6 steps to 5, column 5, and becomes 11. Slot 0 steps
				// to -1, and since -1 % 6 is -1 in Java, the separate check below is what turns it
				// into 5.
				if (selectedSlot % 6 == 5)
				{
					selectedSlot += 6;
				}
				else if (selectedSlot < 0)
				{
					selectedSlot += 6;
				}
			}
			else if (GameCanvas.consumeKey(196640))
			{
				// Empty bag slots (field 0 negative) and slots past the shop row's length cannot
				// be picked.
				if (entryTextIds[cursor] == 30 && BattleManager.itemSlots[selectedSlot][0] < 0)
				{
					return;
				}
				if (entryTextIds[cursor] == 29 && selectedSlot > shopTable[tableIndex].length - 1)
				{
					return;
				}
				if (entryTextIds[cursor] == 30)
				{
					// The sale price per unit is bag slot field 4; buying uses four times the shop
					// base price.
					price = BattleManager.itemSlots[selectedSlot][4];
				}
				else
				{
					price = shopTable[tableIndex][selectedSlot][1] * 4;
				}
				quantity = 1;
				confirming = true;
				subState = 2;
			}
			return;
		}

		// In the confirmation, confirm completes the trade, the horizontal keys change quantity
		// and back cancels.
		if (GameCanvas.consumeKey(196640))
		{
			switch (entryTextIds[cursor])
			{
			case 29:
				// A balance equal to the total is enough.
				if (BattleManager.getEnergy() >= price)
				{
					// The item is added before gold is taken, both through BattleManager. With
					// quantity 3 of {700, 4} the total is 3 * 4 * 4 = 48.
					BattleManager.addItem(shopTable[tableIndex][selectedSlot][0], quantity, true);
					BattleManager.addEnergy(-price);
					selectedSlot = 0;
					confirming = false;
					subState = 1;
					ScreenDrawer.showMessage("\u8d2d\u4e70\u6210\u529f", 16711680);
				}
				else
				{
					ScreenDrawer.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
				}
				break;

			case 30:
				// Non-stacking items leave the slot entirely; stacks lose quantity units.
				if (7 != BattleManager.itemSlots[selectedSlot][0] / 100 && 8 != BattleManager.itemSlots[selectedSlot][0] / 100)
				{
					BattleManager.clearItemSlot(selectedSlot);
				}
				else
				{
					BattleManager.reduceItem(selectedSlot, quantity);
				}
				// Selling has no balance check; price is simply credited.
				BattleManager.addEnergy(price);
				selectedSlot = 0;
				confirming = false;
				subState = 1;
				ScreenDrawer.showMessage("\u83b7\u5f97\u91d1\u94b1", 16711680);
			}
			return;
		}

		if (GameCanvas.consumeKey(4112))
		{
			// Sale quantities wrap between 1 and the stack size in field 7: for a stack of 5,
			// stepping down from 1 gives 5.
			if (entryTextIds[cursor] == 30)
			{
				if (7 == BattleManager.itemSlots[selectedSlot][0] / 100 || 8 == BattleManager.itemSlots[selectedSlot][0] / 100)
				{
					quantity--;
					if (quantity < 1)
					{
						quantity = BattleManager.itemSlots[selectedSlot][7];
					}
				}
				// Price is recomputed even when quantity cannot change, keeping it equal to one
				// unit.
				price = quantity * BattleManager.itemSlots[selectedSlot][4];
				return;
			}

			// Purchase quantities wrap between 1 and 20: stepping down from 1 gives 20, and a base
			// 4 item then costs 20 * 4 * 4 = 320.
			if (7 == shopTable[tableIndex][selectedSlot][0] / 100 || 8 == shopTable[tableIndex][selectedSlot][0] / 100)
			{
				quantity--;
				if (quantity < 1)
				{
					quantity = 20;
				}
			}
			price = quantity * shopTable[tableIndex][selectedSlot][1] * 4;
			return;
		}

		if (GameCanvas.consumeKey(8256))
		{
			if (entryTextIds[cursor] == 30)
			{
				if (7 == BattleManager.itemSlots[selectedSlot][0] / 100 || 8 == BattleManager.itemSlots[selectedSlot][0] / 100)
				{
					quantity++;
					// Stepping past the stack size wraps back to 1.
					if (quantity > BattleManager.itemSlots[selectedSlot][7])
					{
						quantity = 1;
					}
				}
				price = quantity * BattleManager.itemSlots[selectedSlot][4];
				return;
			}

			if (7 == shopTable[tableIndex][selectedSlot][0] / 100 || 8 == shopTable[tableIndex][selectedSlot][0] / 100)
			{
				quantity++;
				if (quantity > 20)
				{
					quantity = 1;
				}
			}
			price = quantity * shopTable[tableIndex][selectedSlot][1] * 4;
			return;
		}

		// Back cancels without changing gold or items.
		if (GameCanvas.consumeKey(262144))
		{
			selectedSlot = 0;
			confirming = false;
			subState = 1;
		}
	}

	public static void update()
	{
		// The whole menu ignores keys while ScreenDrawer shows a message.
		if (ScreenDrawer.messageVisible)
		{
			return;
		}

		switch (mode)
		{
		case 0:
			updateMenu();
			break;
		case 1:
			updateShop();
			break;
		case 2:
			updateInventory();
			break;
		}
	}

	public static void paint(Graphics g)
	{
		ScreenDrawer.drawPanel(g, 72, 18, 176, 204, 0);

		// animTick wraps at 16 so it stays within a byte and animTick >> 3 gives only 0 or 1.
		animTick++;
		if (animTick > 15)
		{
			animTick = 0;
		}

		switch (mode)
		{
		case 0:
			// Mode 0 chooses its soft keys per page; modes 1 and 2 always show both.
			drawCurrentPage(g);
			break;
		case 1:
			ScreenDrawer.drawSoftKeys(g, true, true);
			drawShop(g);
			break;
		case 2:
			ScreenDrawer.drawSoftKeys(g, true, true);
			drawInventory(g, bagCursor);
			break;
		}
	}

	private static void updateInventory()
	{
		// Popup keys are read by updateEquipPopup from paint, so this method waits until the popup
		// closes.
		if (popupOpen)
		{
			return;
		}

		// Grid moves match the shop grid in updateShop, with bagCursor in place of selectedSlot.
		if (GameCanvas.consumeKey(16388))
		{
			bagCursor -= 6;
			if (bagCursor < 0)
			{
				bagCursor += 36;
				firstVisibleSlot = 18;
				return;
			}
			if (bagCursor - firstVisibleSlot < 0)
			{
				firstVisibleSlot -= 6;
			}
		}
		else if (GameCanvas.consumeKey(33024))
		{
			bagCursor += 6;
			if (bagCursor > 35)
			{
				bagCursor -= 36;
				firstVisibleSlot = 0;
				return;
			}
			if (bagCursor - firstVisibleSlot > 17)
			{
				firstVisibleSlot += 6;
			}
		}
		else if (GameCanvas.consumeKey(4112))
		{
			bagCursor--;
			if (bagCursor % 6 == 5)
			{
				bagCursor += 6;
			}
			else if (bagCursor < 0)
			{
				bagCursor += 6;
			}
		}
		else if (GameCanvas.consumeKey(8256))
		{
			bagCursor++;
			if (bagCursor % 6 == 0)
			{
				bagCursor -= 6;
			}
		}
		else if (GameCanvas.consumeKey(196640))
		{
			// Opens the hero popup for the slot; openEquipPopup does nothing for an empty slot.
			openEquipPopup(bagCursor);
		}
		else if (GameCanvas.consumeKey(262144))
		{
			// Inside the main menu, back returns to the entry list; in mode 2 it leaves the scene.
			if (mode == 0)
			{
				subState = 0;
			}
			else
			{
				leave();
			}
		}
	}

	private static void drawInventory(Graphics g, int cursorPos)
	{
		// The title box appears only when the bag is its own mode; on the main menu
		// drawCurrentPage draws the page header.
		if (mode != 0)
		{
			ScreenDrawer.drawStatusBox(g, 122, 33, 76, 19, 1);
			ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[0]], 148, 37, 0);
		}

		ScreenDrawer.drawPanel(g, 84, 128, 152, 73, 1);

		for (int i = firstVisibleSlot; i < 18 + firstVisibleSlot; i++)
		{
			int slotX = 91 + (i - firstVisibleSlot) % 6 * 23;
			int slotY = 54 + (i - firstVisibleSlot) / 6 * 23;
			ScreenDrawer.drawPanel(g, slotX, slotY, 20, 20, i == cursorPos ? 2 : 0);

			if (BattleManager.itemSlots[i][0] > -1)
			{
				drawItemIcon(g, BattleManager.itemSlots[i][3], slotX, slotY);
				if (7 == BattleManager.itemSlots[i][0] / 100 || 8 == BattleManager.itemSlots[i][0] / 100)
				{
					ScreenDrawer.drawNumber(g, BattleManager.itemSlots[i][7], slotX + 23, slotY + 23, 2, 40);
				}
			}
		}

		// The popup is drawn after the grid so it covers it, and drawing it also processes its
		// keys.
		if (popupOpen)
		{
			drawEquipPopup(g, cursorPos);
		}

		// While the popup is open the detail area turns into a comparison with what the chosen
		// hero holds.
		drawItemDetail(g, cursorPos, 95, 136, popupOpen, heroIds[charIndex]);
		ScreenDrawer.drawScrollBar(g, 228, 54, 59, 6, cursorPos / 6);
		ScreenDrawer.drawSoftKeys(g, true, true);
		drawFooter(g);
	}

	/**
	 * Draws a panel 3 pixels larger on each side, then mirrored copies of frameCornerImage at the
	 * four corners so one corner image serves all four; setup loads that image only in mode 0.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		ScreenDrawer.clipToScreen(g);
		ScreenDrawer.drawPanel(g, x - 3, y - 3, width + 6, height + 6, 0);

		ScreenDrawer.drawImageFlags(g, frameCornerImage, 0, x, y, 20);
		ScreenDrawer.drawImageFlags(g, frameCornerImage, DirectGraphics.FLIP_HORIZONTAL, x + width, y, 24);
		ScreenDrawer.drawImageFlags(g, frameCornerImage, DirectGraphics.FLIP_VERTICAL, x, y + height, 36);
		ScreenDrawer.drawImageFlags(g, frameCornerImage, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + width, y + height, 40);
	}

	private static void drawCurrentPage(Graphics g)
	{
		if (subState == 0)
		{
			ScreenDrawer.paletteIndex = 0;

			// Seven rows are always drawn from scrollTop, so entryTextIds must hold at least seven
			// entries; mode 0 has exactly seven.
			for (int i = 0; i < 7; i++)
			{
				ScreenDrawer.drawStatusBox(g, 124, 33 + i * 26, 72, 19, i == cursor - scrollTop ? 1 : 0);
				// Entries 6 and 58 start further left than the others; the page header below uses
				// the same offsets.
				if (entryTextIds[i + scrollTop] == 6)
				{
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[i + scrollTop]], 130, 37 + i * 26, 0);
				}
				else if (entryTextIds[i + scrollTop] == 58)
				{
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[i + scrollTop]], 136, 37 + i * 26, 0);
				}
				else
				{
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[i + scrollTop]], 148, 37 + i * 26, 0);
				}

				if (entryCount > 7)
				{
					ScreenDrawer.drawScrollBar(g, 218, 28, 185, entryCount, cursor);
				}
			}

			ScreenDrawer.drawSoftKeys(g, true, true);
		}
		else
		{
			ScreenDrawer.drawStatusBox(g, 124, 28, 72, 19, 0);
			ScreenDrawer.paletteIndex = 0;
			if (entryTextIds[cursor] == 6)
			{
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[cursor]], 130, 32, 0);
			}
			else if (entryTextIds[cursor] == 58)
			{
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[cursor]], 136, 32, 0);
			}
			else
			{
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[entryTextIds[cursor]], 148, 32, 0);
			}

			switch (entryTextIds[cursor])
			{
			case 0:
				ScreenDrawer.paletteIndex = 4;
				// Page 0 shows the sprite, level, stat rows and six-stat panel of
				// heroIds[selectedSlot].
				drawFrame(g, 86, 51, 54, 73);
				previewSprite.draw(g);
				drawLevelBox(g, 160, 52, 30, 15, heroIds[selectedSlot]);
				ScreenDrawer.drawStatRows(g, 160, 70, 56, heroIds[selectedSlot], 1);
				drawStatPanel(g, 84, 128, 152, 73);
				drawFooter(g);
				ScreenDrawer.drawSoftKeys(g, false, true);
				return;

			case 1:
				// Page 1 moves the frame right to leave room for the left column of equipment
				// boxes.
				drawFrame(g, 133, 51, 54, 73);
				previewSprite.draw(g);
				for (int i = 0; i < 7; i++)
				{
					// On this page quantity is reused as the cursor over seven slots (0..6).
					// slotOffsets places three on the left at x 100 and four on the right at x
					// 200. slotBoxSize sets the 20-pixel box size.
					ScreenDrawer.drawPanel(g, 160 + slotOffsets[i][0], 18 + slotOffsets[i][1], slotBoxSize, slotBoxSize, i == quantity ? 2 : 0);
					if (BattleManager.equipSlots[heroIds[selectedSlot]][i][0] > -1)
					{
						drawItemIcon(g, BattleManager.equipSlots[heroIds[selectedSlot]][i][3], 160 + slotOffsets[i][0], 18 + slotOffsets[i][1]);
					}
				}
				ScreenDrawer.drawPanel(g, 84, 128, 152, 73, 1);
				// The lower panel describes whichever equipment box quantity points at.
				drawEquippedItemDetail(g, BattleManager.equipSlots[heroIds[selectedSlot]][quantity], 95, 136);
				drawFooter(g);
				ScreenDrawer.drawSoftKeys(g, false, true);
				return;

			case 2:
				// Page 2 reuses the bag view with bagCursor; its popup and keys work as in mode 2.
				drawInventory(g, bagCursor);
				return;

			case 3:
				ScreenDrawer.drawSoftKeys(g, true, true);
				ScreenDrawer.drawPanel(g, 80, 90, 160, 60, 0);
				ScreenDrawer.paletteIndex = 1;
				// messageId was chosen by showSavePrompt or saveAndShowResult.
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[messageId], 160, 120, 3);
				return;

			case 4:
				ScreenDrawer.drawSoftKeys(g, true, false);
				drawVolumePanel(g);
				return;

			case 5:
				ScreenDrawer.drawSoftKeys(g, true, true);
				drawList(g);
				return;

			case 6:
				ScreenDrawer.drawSoftKeys(g, true, true);
				ScreenDrawer.drawPanel(g, 80, 90, 160, 60, 0);
				ScreenDrawer.paletteIndex = 0;
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[34], 160, 120, 3);
				break;
			}
		}
	}

	private static void updateMenu()
	{
		if (popupOpen)
		{
			return;
		}

		if (subState == 0)
		{
			if (GameCanvas.consumeKey(262144))
			{
				leave();
				return;
			}

			// Entering a page resets the page cursors: selectedSlot becomes the hero index and
			// quantity the equipment box.
			if (GameCanvas.consumeKey(196640))
			{
				selectedSlot = 0;
				quantity = 0;
				scrollTop = 0;
				subState = 1;

				switch (entryTextIds[cursor])
				{
				case 0:
				case 1:
					loadCharBars(heroIds[cursor], 56);
					collectHeroes();
					// collectHeroes must run first: the sprite shown is heroIds[selectedSlot].
					showCharSprite(heroIds[selectedSlot], cursor);
					break;
				case 2:
					firstVisibleSlot = 0;
					collectHeroes();
					BattleManager.compactItems();
					break;
				case 3:
					showSavePrompt();
					break;
				case 5:
					initList();
				}
				return;
			}

			if (GameCanvas.consumeKey(16388))
			{
				cursor--;
				// Scrolls only when the cursor rises above the first visible row.
				if (scrollTop > 0 && cursor - scrollTop < 0)
				{
					scrollTop--;
				}

				if (cursor < 0)
				{
					cursor = entryCount - 1;
					// Wrapping to the last entry shows the final seven; with seven or fewer
					// entries this is 0 or below and ends as 0.
					scrollTop = (byte)(entryCount - 7);
					if (scrollTop < 0)
					{
						scrollTop = 0;
						return;
					}
				}
			}
			else if (GameCanvas.consumeKey(33024))
			{
				cursor++;
				// Scrolls down only when more entries lie below and the cursor passes the seventh
				// visible row.
				if (scrollTop + 7 < entryCount && cursor - scrollTop > 6)
				{
					scrollTop++;
				}

				if (cursor > entryCount - 1)
				{
					cursor = 0;
					scrollTop = 0;
				}
			}
		}
		else
		{
			switch (entryTextIds[cursor])
			{
			// Horizontal keys cycle through the heroCount heroes, wrapping at both ends, and
			// reload the sprite.
			case 0:
				if (GameCanvas.consumeKey(4112))
				{
					selectedSlot--;
					if (selectedSlot < 0)
					{
						selectedSlot = heroCount - 1;
					}
					showCharSprite(heroIds[selectedSlot], cursor);
				}
				else if (GameCanvas.consumeKey(8256))
				{
					selectedSlot++;
					if (selectedSlot > heroCount - 1)
					{
						selectedSlot = 0;
					}
					showCharSprite(heroIds[selectedSlot], cursor);
				}
				else if (GameCanvas.consumeKey(262144))
				{
					subState = 0;
					return;
				}
				break;

			case 1:
				if (GameCanvas.consumeKey(4112))
				{
					selectedSlot--;
					if (selectedSlot < 0)
					{
						selectedSlot = heroCount - 1;
					}
					showCharSprite(heroIds[selectedSlot], cursor);
				}
				else if (GameCanvas.consumeKey(8256))
				{
					selectedSlot++;
					if (selectedSlot > heroCount - 1)
					{
						selectedSlot = 0;
					}
					showCharSprite(heroIds[selectedSlot], cursor);
				}
				else if (GameCanvas.consumeKey(16388))
				{
					// Vertical keys move over the seven equipment boxes, wrapping between 0 and 6.
					quantity--;
					if (quantity < 0)
					{
						quantity = 6;
					}
				}
				else if (GameCanvas.consumeKey(33024))
				{
					quantity++;
					if (quantity > 6)
					{
						quantity = 0;
					}
				}
				else if (GameCanvas.consumeKey(262144))
				{
					// Leaving the page resets both the hero and the box cursor.
					quantity = 0;
					selectedSlot = 0;
					subState = 0;
				}
				break;

			case 2:
				updateInventory();
				break;

			case 3:
				// After saving, the 458784 key set closes the page; before saving, confirm saves
				// and back returns to the list.
				if (saveDone)
				{
					if (GameCanvas.consumeKey(458784))
					{
						subState = 0;
						return;
					}
				}
				else if (GameCanvas.consumeKey(196640))
				{
					saveAndShowResult();
					return;
				}
				else if (GameCanvas.consumeKey(262144))
				{
					subState = 0;
					return;
				}
				break;

			case 4:
				if (GameCanvas.consumeKey(196640))
				{
					subState = 0;
					return;
				}
				if (GameCanvas.consumeKey(8256))
				{
					// volumeLevel stays within 0..8, matching the eight bars in drawCounter. The
					// sound plays only when the value changes.
					if (ResourceLoader.volumeLevel < 8)
					{
						ResourceLoader.volumeLevel++;
						ResourceLoader.setBgm(ResourceLoader.soundId);
						return;
					}
				}
				else if (GameCanvas.consumeKey(4112))
				{
					if (ResourceLoader.volumeLevel > 0)
					{
						ResourceLoader.volumeLevel--;
						ResourceLoader.setBgm(ResourceLoader.soundId);
						return;
					}
				}
				break;

			case 5:
				// isKeyHeld rather than consumeKey lets a held key scroll one line per update,
				// stopping at 0 and at listScrollCount - 1.
				if (GameCanvas.isKeyHeld(16388))
				{
					if (listScroll > 0)
					{
						listScroll--;
						return;
					}
				}
				else if (GameCanvas.isKeyHeld(33024))
				{
					if (listScroll < listScrollCount - 1)
					{
						listScroll++;
						return;
					}
				}
				else if (GameCanvas.consumeKey(458784))
				{
					subState = 0;
					return;
				}
				break;

			case 6:
				if (GameCanvas.consumeKey(262144))
				{
					subState = 0;
					return;
				}
				if (GameCanvas.consumeKey(196640))
				{
					// Confirm on page 6 starts a fade with argument 13 and leaves the menu state
					// as it is.
					GameCanvas.startFade((byte)13);
				}
				break;
			}
		}
	}

	/**
	 * True for categories 7 and 8, the stacking kinds. An empty slot, field 0 of -1, gives -1 /
	 * 100 = 0 and so counts as not consumable.
	 */
	public static boolean isConsumable(int row)
	{
		if (BattleManager.itemSlots[row][0] / 100 != 7 && BattleManager.itemSlots[row][0] / 100 != 8)
		{
			return false;
		}
		return true;
	}

	private static void openEquipPopup(int row)
	{
		// Empty slots open nothing.
		if (BattleManager.itemSlots[row][0] < 0)
		{
			return;
		}

		// The popup lists the heroes found by collectHeroes in heroIds order, so a popup position
		// equals the charIndex it selects.
		popupEntryIds = new int[heroCount];
		for (int i = 0; i < heroCount; i++)
		{
			popupEntryIds[i] = BattleManager.heroNameIds[heroIds[i]];
		}

		popupMode = 0;
		popupCursor = 0;
		charIndex = 0;

		if (!isConsumable(row))
		{
			bagItemStats = computeStats(BattleManager.itemSlots[row]);
			// The bag item is compared with what the first hero holds in the equip slot numbered
			// like the item's category: a key of 305 is compared with equipSlots[hero][3].
			equippedItemStats = computeStats(BattleManager.equipSlots[heroIds[charIndex]][BattleManager.itemSlots[row][0] / 100]);
		}

		popupOpen = true;
	}

	private static void drawEquipPopup(Graphics g, int row)
	{
		ScreenDrawer.drawPanel(g, 124, 52, 72, 78, 1);

		switch (popupMode)
		{
		case 0:
			for (int i = 0; i < popupEntryIds.length; i++)
			{
				// Boxes are spread over the 78-pixel panel: with three names the gap is (26 - 19)
				// >> 1 = 3, so boxes start at y 58, 80 and 102; with two the gap is 10, giving 65
				// and 94.
				ScreenDrawer.drawStatusBox(g, 130, 55 + (78 / popupEntryIds.length - 19 >> 1) * (i + 1) + i * 19, 60, 19, i == popupCursor ? 1 : 0);
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[popupEntryIds[i]], 160, 58 + (78 / popupEntryIds.length - 19 >> 1) * (i + 1) + i * 19, 17);
			}
			break;

		case 1:
			for (int i = 0; i < popupEntryIds.length; i++)
			{
				ScreenDrawer.drawStatusBox(g, 130, 55 + (78 / popupEntryIds.length - 19 >> 1) * (i + 1) + i * 19, 60, 19, i == popupCursor ? 1 : 0);
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[popupEntryIds[i]], 160, 58 + (78 / popupEntryIds.length - 19 >> 1) * (i + 1) + i * 19, 17);
			}
			break;
		}

		// Popup input is handled here, inside paint, after drawing.
		updateEquipPopup(row);
	}

	private static void updateEquipPopup(int row)
	{
		if (ScreenDrawer.messageVisible)
		{
			return;
		}

		switch (popupMode)
		{
		case 0:
			// Moving the hero cursor updates charIndex and, for non-stacking items, rebuilds both
			// stat totals so the comparison follows the chosen hero.
			if (GameCanvas.consumeKey(16388))
			{
				popupCursor--;
				if (popupCursor < 0)
				{
					popupCursor = (byte)(popupEntryIds.length - 1);
				}
				loadCharBars(popupCursor, 56);
				charIndex = popupCursor;
				if (!isConsumable(row))
				{
					bagItemStats = computeStats(BattleManager.itemSlots[row]);
					equippedItemStats = computeStats(BattleManager.equipSlots[heroIds[charIndex]][BattleManager.itemSlots[row][0] / 100]);
					return;
				}
			}
			else if (GameCanvas.consumeKey(33024))
			{
				popupCursor++;
				if (popupCursor > popupEntryIds.length - 1)
				{
					popupCursor = 0;
				}
				loadCharBars(popupCursor, 56);
				charIndex = popupCursor;
				if (!isConsumable(row))
				{
					bagItemStats = computeStats(BattleManager.itemSlots[row]);
					equippedItemStats = computeStats(BattleManager.equipSlots[heroIds[charIndex]][BattleManager.itemSlots[row][0] / 100]);
					return;
				}
			}
			else if (GameCanvas.consumeKey(262144))
			{
				// Back closes the popup without acting.
				popupEntryIds = null;
				popupOpen = false;
			}
			else if (GameCanvas.consumeKey(196640))
			{
				if (isConsumable(row))
				{
					// Category 8 items are refused while the menu was opened from scene 8.
					if (BattleManager.itemSlots[row][0] / 100 == 8 && returnScene == 8)
					{
						ScreenDrawer.showMessage("\u6b64\u573a\u666f\u65e0\u6cd5\u4f7f\u7528", 16777215);
						return;
					}
					// From scene 8, applying an item also hands the chosen hero's position to
					// BattleScreen and returns there at once.
					BattleManager.useItem(heroIds[charIndex], row);
					popupEntryIds = null;
					popupOpen = false;
					if (returnScene == 8)
					{
						BattleScreen.itemTargetIndex = charIndex;
						leave();
					}
					ScreenDrawer.showMessage("\u4f7f\u7528\u6210\u529f", 16777215);
				}
				else
				{
					// A non-stacking item moves on to the action list: string 1 applies it, string
					// 26 removes it.
					popupEntryIds = new int[] { 1, 26 };
					popupMode = 1;
					popupCursor = 0;
				}
			}
			break;

		case 1:
			if (GameCanvas.consumeKey(16388))
			{
				popupCursor--;
				if (popupCursor < 0)
				{
					popupCursor = (byte)(popupEntryIds.length - 1);
					return;
				}
			}
			else if (GameCanvas.consumeKey(33024))
			{
				popupCursor++;
				if (popupCursor > popupEntryIds.length - 1)
				{
					popupCursor = 0;
					return;
				}
			}
			else if (GameCanvas.consumeKey(262144))
			{
				popupEntryIds = null;
				popupOpen = false;
				return;
			}
			else if (GameCanvas.consumeKey(196640))
			{
				switch (popupEntryIds[popupCursor])
				{
				case 1:
					// A bag item whose field 1 is -1 suits any hero; otherwise field 1 must equal
					// the chosen hero's team id.
					if (heroIds[charIndex] != BattleManager.itemSlots[row][1] && BattleManager.itemSlots[row][1] != -1)
					{
						ScreenDrawer.showMessage("\u4e0d\u9002\u7528\u6b64\u88c5\u5907", 16711680);
						return;
					}
					BattleManager.swapEquipment(heroIds[charIndex], row);
					popupOpen = false;
					if (returnScene == 8)
					{
						BattleScreen.itemTargetIndex = charIndex;
						leave();
					}
					ScreenDrawer.showMessage("\u88c5\u5907\u6210\u529f", 16777215);
					return;

				case 26:
					// Removal clears the bag slot outright, with no gold in return.
					BattleManager.clearItemSlot(row);
					popupOpen = false;
					break;
				}
			}
			break;
		}
	}

	private static void showCharSprite(int heroId, int entryIndex)
	{
		// Loads actor 200 + heroId and places it relative to the camera at the bottom edge of the
		// frame (51 + 73); page 0 uses x 88 and page 1 x 133, matching where drawFrame is drawn on
		// each page.
		previewSprite = ResourceLoader.loadActor(200 + heroId);
		if (entryTextIds[entryIndex] == 0)
		{
			previewSprite.moveTo(Camera.getX() + 88, Camera.getY() + 51 + 73, (byte)0);
		}
		else
		{
			previewSprite.moveTo(Camera.getX() + 133, Camera.getY() + 51 + 73, (byte)0);
		}
	}

	/**
	 * Gold readout at the panel's foot; BattleManager.getEnergy is the same balance that shop
	 * trades change.
	 */
	private static void drawFooter(Graphics g)
	{
		ScreenDrawer.clipToScreen(g);
		ScreenDrawer.drawImageFlags(g, ResourceLoader.goldIcon, 0, 120, 204, 0);
		ScreenDrawer.drawPanel(g, 133, 203, 56, 15, 0);
		ScreenDrawer.drawNumber(g, BattleManager.getEnergy(), 160, 207, 2, 17);
	}

	/**
	 * The same readout for the confirm box, at row y, showing amount instead of the balance.
	 */
	private static void drawGoldBox(Graphics g, int y, int amount)
	{
		ScreenDrawer.clipToScreen(g);
		ScreenDrawer.drawImageFlags(g, ResourceLoader.goldIcon, 0, 130, y - 1, 0);
		ScreenDrawer.drawPanel(g, 145, y - 1, 42, 15, 0);
		ScreenDrawer.drawNumber(g, amount, 166, y + 3, 2, 17);
	}

	private static void leave()
	{
		// Releases the images before switching back.
		portrait = null;
		iconSheet = null;
		frameCornerImage = null;
		// setup loads iconSheet again on the next open, and frameCornerImage again in mode 0.
		GameCanvas.setScene(returnScene);
	}

	private static void showSavePrompt()
	{
		// Field 4 of the current slot's summary picks the prompt: 37 when it is not -1, 36 when it
		// is -1.
		if (GameCanvas.slotSummaries[GameCanvas.currentSlot][4] != -1)
		{
			messageId = 37;
		}
		else
		{
			messageId = 36;
		}
		// Clearing saveDone makes the next confirm on this page run saveAndShowResult.
		saveDone = false;
	}

	/**
	 * After this saveDone is true, so the page only waits for a key to return to the list.
	 * messageId is 38 when saveRecordStore returns true and 39 otherwise.
	 */
	private static void saveAndShowResult()
	{
		saveDone = true;
		// The config record is written first; the message reflects only the result of
		// saveRecordStore.
		GameCanvas.saveRecordConfig();
		if (GameCanvas.saveRecordStore("zy_l1"))
		{
			messageId = 38;
		}
		else
		{
			messageId = 39;
		}
	}

	/**
	 * Draws string 13, a bevelled box radius pixels wide behind the value, and the level from
	 * BattleManager.getLevel.
	 */
	private static void drawLevelBox(Graphics g, int x, int y, int radius, int height, int index)
	{
		ScreenDrawer.paletteIndex = 4;
		ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[13], x, y, 20);
		ScreenDrawer.drawBevelBox(g, x + 36, y - 1, radius, height, 677241);
		drawNumberPlate(g, BattleManager.getLevel(index), x + 48 + 3, y, 0);
	}

	private static void drawStatPanel(Graphics g, int x, int y, int width, int height)
	{
		ScreenDrawer.drawPanel(g, x, y, width, height, 1);
		for (int i = 0; i < statLabelIds.length; i++)
		{
			ScreenDrawer.paletteIndex = 1;
			// Six stats are laid out in two columns 66 apart and three rows 22 apart.
			// statLabelIds[i] pairs with statIndexes[i], a column of BattleManager.currentStats of the hero
			// shown, heroIds[selectedSlot].
			ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[statLabelIds[i]], x + 12 + i % 2 * 66, y + 9 + 22 * (i / 2), 20);
			drawNumberPlate(g, BattleManager.currentStats[heroIds[selectedSlot]][statIndexes[i]], x + 48 + i % 2 * 66, y + 9 + 22 * (i / 2), 0);
		}
	}

	/**
	 * Callers pass a bonus count (field 7 % 10), so zero or one bonus colors the name with palette
	 * 1, two with palette 4 and more with palette 3.
	 */
	private static void setNamePalette(int kind)
	{
		switch (kind)
		{
		case 0:
		case 1:
			ScreenDrawer.paletteIndex = 1;
			return;
		case 2:
			ScreenDrawer.paletteIndex = 4;
			return;
		default:
			ScreenDrawer.paletteIndex = 3;
			return;
		}
	}

	private static void drawEquippedItemDetail(Graphics g, short[] slotData, int x, int y)
	{
		// The only caller passes this same equipSlots entry as slotData, so skillIndex is its
		// field 0.
		short skillIndex = BattleManager.equipSlots[heroIds[selectedSlot]][quantity][0];
		// An empty equipment slot draws nothing.
		if (slotData[0] > -1)
		{
			setNamePalette(slotData[7] % 10);
			ScreenDrawer.drawBitmapText(g, BattleManager.itemNameGlyphs[skillIndex / 100][skillIndex % 100], 160, y, 17);
			ScreenDrawer.paletteIndex = 1;
			// Equipped records follow the bag slot layout, field 5 stat, 6 value, 7 bonus count,
			// pairs from 8; values sit 24 pixels after labels here rather than 36.
			ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[slotData[5]]], x, y + 14, 0);
			drawNumberPlate(g, slotData[6], x + 24, y + 14, 1);
			if (slotData[7] > 0)
			{
				int rowOffset = 28;
				for (int i = 0; i < slotData[7] % 10; i++)
				{
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[slotData[8 + (i << 1)]]], x + (160 - x) * (i % 2), y + rowOffset, 0);
					drawNumberPlate(g, slotData[9 + (i << 1)], x + (160 - x) * (i % 2) + 24, y + rowOffset, bonusPlateStyle(slotData[8 + (i << 1)]));
					if (i % 2 != 0)
					{
						rowOffset += 14;
					}
				}
			}
		}
	}

	/**
	 * The charIndex parameter hides the static field of the same name. Callers pass a team id
	 * (heroIds[charIndex]), not a popup position.
	 */
	private static void drawItemDetail(Graphics g, int row, int x, int y, boolean asCompare, int heroId)
	{
		if (asCompare)
		{
			if (isConsumable(row))
			{
				short statValue;
				int previewValue;
				// Field 5 chooses the preview: 10 and 11 show currentStats column 0 or 1 before
				// and after adding field 6, capped at computedStats; 12 shows only string 81.
				switch (BattleManager.itemSlots[row][5])
				{
				case 10:
					statValue = BattleManager.currentStats[heroId][0];
					// Example: 30 of 120 with an item worth 50 previews 80, drawing bars of 30 *
					// 56 / 120 = 14 and 56 * 80 / 120 = 37 pixels; an item worth 100 would be
					// capped at 120.
					previewValue = statValue + BattleManager.itemSlots[row][6];
					if (previewValue > BattleManager.computedStats[heroId][0])
					{
						previewValue = BattleManager.computedStats[heroId][0];
					}
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[43], x, y, 0);
					ScreenDrawer.drawStatRow(g, x + 48, y, 56, statValue * 56 / BattleManager.computedStats[heroId][0], 0);
					ScreenDrawer.drawNumber(g, statValue, 77 + x + 28, y + 11, 2, 24);
					ScreenDrawer.drawNumber(g, BattleManager.computedStats[heroId][0], 77 + x + 28 + 5, y + 11, 2, 20);
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[44], x, y + 32, 0);
					ScreenDrawer.drawStatRow(g, x + 48, y + 32, 56, 56 * previewValue / BattleManager.computedStats[heroId][0], 0);
					ScreenDrawer.drawNumber(g, previewValue, 77 + x + 28, y + 32 + 11, 2, 24);
					ScreenDrawer.drawNumber(g, BattleManager.computedStats[heroId][0], 77 + x + 28 + 5, y + 32 + 11, 2, 20);
					break;
				case 11:
					statValue = BattleManager.currentStats[heroId][1];
					previewValue = statValue + BattleManager.itemSlots[row][6];
					if (previewValue > BattleManager.computedStats[heroId][1])
					{
						previewValue = BattleManager.computedStats[heroId][1];
					}
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[43], x, y, 0);
					ScreenDrawer.drawStatRow(g, x + 48, y, 56, 56 * statValue / BattleManager.computedStats[heroId][1], 1);
					ScreenDrawer.drawNumber(g, statValue, 77 + x + 28, y + 11, 2, 24);
					ScreenDrawer.drawNumber(g, BattleManager.computedStats[heroId][1], 77 + x + 28 + 5, y + 11, 2, 20);
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[44], x, y + 32, 0);
					ScreenDrawer.drawStatRow(g, x + 48, y + 32, 56, 56 * previewValue / BattleManager.computedStats[heroId][1], 1);
					ScreenDrawer.drawNumber(g, previewValue, 77 + x + 28, y + 32 + 11, 2, 24);
					ScreenDrawer.drawNumber(g, BattleManager.computedStats[heroId][1], 77 + x + 28 + 5, y + 32 + 11, 2, 20);
					break;
				case 12:
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[81], x, y + 32, 0);
					break;
				}
			}
			else
			{
				ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[42], x, y, 0);
				// Non-stacking items are compared with the hero's held item, using the totals
				// computed when the popup opened or its cursor moved.
				drawStatCompare(g, BattleManager.itemSlots[row][0], x, y + 28);
			}
			return;
		}

		short itemKey;
		// Without the popup the panel describes the slot itself; empty slots draw nothing.
		if ((itemKey = BattleManager.itemSlots[row][0]) > -1)
		{
			int rowOffset = 14;
			if (isConsumable(row))
			{
				ScreenDrawer.paletteIndex = 1;
				ScreenDrawer.drawBitmapText(g, BattleManager.itemNameGlyphs[itemKey / 100][itemKey % 100], x, y, 0);
				drawSlotMainStat(g, row, x, y + 14);
				if (8 == BattleManager.itemSlots[row][0] / 100)
				{
					ScreenDrawer.paletteIndex = 5;
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[80], 160, y + 70 - 12, 33);
				}
			}
			else
			{
				// The name color depends on the slot's bonus count, field 7 % 10.
				setNamePalette(BattleManager.itemSlots[row][7] % 10);
				ScreenDrawer.drawBitmapText(g, BattleManager.itemNameGlyphs[itemKey / 100][itemKey % 100], x, y, 0);
				if (BattleManager.itemSlots[row][1] > -1)
				{
					ScreenDrawer.paletteIndex = 0;
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.heroNameIds[BattleManager.itemSlots[row][1]]], 136, y + 70 - 12, 40);
					ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[27], 184, y + 70 - 12, 36);
				}
				ScreenDrawer.paletteIndex = 1;
				if (BattleManager.itemSlots[row][7] > 0)
				{
					drawSlotMainStat(g, row, x, y + 14);
					rowOffset = 28;
					for (int i = 0; i < BattleManager.itemSlots[row][7] % 10; i++)
					{
						ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[BattleManager.itemSlots[row][8 + (i << 1)]]], x + (160 - x) * (i % 2), y + rowOffset, 0);
						drawNumberPlate(g, BattleManager.itemSlots[row][9 + (i << 1)], x + (160 - x) * (i % 2) + 36, y + rowOffset, bonusPlateStyle(BattleManager.itemSlots[row][8 + (i << 1)]));
						if (i % 2 != 0)
						{
							rowOffset += 14;
						}
					}
				}
				else
				{
					drawSlotMainStat(g, row, x, y + 14);
				}
			}
		}
	}

	/**
	 * Bag-slot counterpart of drawStockStats: label from field 5, value from field 6.
	 */
	private static void drawSlotMainStat(Graphics g, int row, int x, int y)
	{
		ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[BattleManager.itemSlots[row][5]]], x, y, 0);
		drawNumberPlate(g, BattleManager.itemSlots[row][6], x + 36, y, 1);
	}

	private static void drawItemIcon(Graphics g, int index, int x, int y)
	{
		// The sheet holds 16-pixel cells ten to a row; index 23 reads column 3, row 2, from (48,
		// 32), drawn 2 pixels inside the 20-pixel slot.
		ScreenDrawer.drawImageClipped(g, iconSheet, index % 10 << 4, index / 10 << 4, 16, 16, 0, x + 2, y + 2);
	}

	private static void drawNumberPlate(Graphics g, int number, int x, int y, int style)
	{
		// Every style draws 3 pixels lower. Style 1 puts a 5x7 glyph from hudImages[2] before the
		// number, style 2 one after it, style 3 one before and one after; other styles draw the
		// bare number with anchor 17. Trailing glyphs sit at the value drawNumber returns times 5
		// pixels.
		y += 3;
		switch (style)
		{
		case 1:
			ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[2], 55, 0, 5, 7, 0, x, y);
			ScreenDrawer.drawNumber(g, number, x + 6, y, 2, 0);
			break;
		case 2:
			int width = ScreenDrawer.drawNumber(g, number, x, y, 2, 0);
			ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[2], 70, 0, 5, 7, 0, x + 1 + width * 5, y);
			break;
		case 3:
			ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[2], 65, 0, 5, 7, 0, x, y);
			width = ScreenDrawer.drawNumber(g, number, x + 6, y, 2, 0);
			ScreenDrawer.drawImageClipped(g, ResourceLoader.hudImages[2], 70, 0, 5, 7, 0, x + 7 + width * 5, y);
			break;
		default:
			ScreenDrawer.drawNumber(g, number, x, y, 2, 17);
		}
	}

	/**
	 * In item cards stat kinds 4 and 5 get the leading and trailing glyphs; every other kind a
	 * leading glyph only.
	 */
	private static int bonusPlateStyle(int kind)
	{
		switch (kind)
		{
		case 4:
		case 5:
			return 3;
		default:
			return 1;
		}
	}

	private static void initList()
	{
		// listScrollRange counts scroll positions with six lines shown: 10 lines give 5 positions
		// (0..4), 6 give 1, and 4 give -1, which falls back to one position showing all four
		// lines.
		GameCanvas.listTexts = TextTable.instructionTexts;
		listScroll = 0;
		GameCanvas.listScrollRange = GameCanvas.listTexts.length - 6 + 1;
		if (GameCanvas.listScrollRange > 0)
		{
			listScrollCount = (short)GameCanvas.listScrollRange;
			listVisible = 6;
		}
		else
		{
			listScrollCount = 1;
			listVisible = (short)GameCanvas.listTexts.length;
		}
	}

	private static void drawList(Graphics g)
	{
		ScreenDrawer.drawScrollBar(g, 229, 41, 154, listScrollCount, listScroll);
		ScreenDrawer.clipToScreen(g);
		for (int i = 0; i < listVisible; i++)
		{
			ScreenDrawer.drawText(g, GameCanvas.listTexts[i + listScroll], 152, 48 + i * 24, 17, 16777215);
		}
	}

	public static void drawVolumePanel(Graphics g)
	{
		ScreenDrawer.drawPanel(g, 90, 90, 140, 60, 0);
		ScreenDrawer.drawStatusBox(g, 122, 28, 76, 19, 0);
		ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[68], 136, 32, 0);
		for (int i = 0; i < 8; i++)
		{
			// Eight bars grow by 4 pixels each, with bottoms aligned at y 136. Bar i starts at 100
			// + (8 - i) * 4 and is (1 + i) * 4 tall. Bars below volumeLevel get the first color.
			ScreenDrawer.fillColoredRect(g, 120 + i * 10, 100 + (8 - i) * 4, 9, (1 + i) * 4, i < ResourceLoader.volumeLevel ? 16776960 : 2196705);
		}
	}

	private static void collectHeroes()
	{
		heroCount = 0;
		// Keeps entries whose id is 0..2, in team order. heroIds holds three, so no more than
		// three such entries may occur up to lastIndex.
		for (int i = 0; i <= BattleManager.lastIndex; i++)
		{
			if (BattleManager.teamOrder[i] >= 0 && BattleManager.teamOrder[i] <= 2)
			{
				heroIds[heroCount] = BattleManager.teamOrder[i];
				heroCount++;
			}
		}
	}

	public static void loadCharBars(int heroId, int totalWidth)
	{
		short hp = BattleManager.currentStats[heroId][0];
		short mp = BattleManager.currentStats[heroId][1];
		int exp = BattleManager.getExp(heroId);
		short maxHp = BattleManager.computedStats[heroId][0];
		short maxMp = BattleManager.computedStats[heroId][1];
		int maxExp = BattleManager.expForLevel(BattleManager.levels[heroId]);

		// Full bars are totalWidth - 4 pixels: with 56 and hp 30 of 120, 52 * 30 / 120 = 13. The
		// exp bar scales against expForLevel of the hero's current level.
		statBars[0] = (totalWidth - 4) * hp / maxHp;
		statBars[1] = mp * (totalWidth - 4) / maxMp;
		statBars[2] = exp * (totalWidth - 4) / maxExp;
	}

	/**
	 * In comparisons kinds 4 and 5 get only the trailing glyph, other kinds a bare number.
	 */
	private static int comparePlateStyle(int kind)
	{
		switch (kind)
		{
		case 4:
		case 5:
			return 2;
		default:
			return 0;
		}
	}

	private static int[] computeStats(short[] slotRecord)
	{
		// Sums a record's main stat and its bonuses into 14 per-stat totals, so a stat named twice
		// adds up: main stat 3 worth 5 plus bonus stat 3 worth 2 gives stats[3] = 7. A record with
		// negative field 0 gives all zeros.
		int[] stats = new int[14];
		if (slotRecord[0] > -1)
		{
			stats[slotRecord[5]] += slotRecord[6];
			for (int i = 0; i < slotRecord[7] % 10; i++)
			{
				stats[slotRecord[8 + (i << 1)]] += slotRecord[9 + (i << 1)];
			}
		}
		else
		{
			for (int i = 0; i < 14; i++)
			{
				stats[i] = 0;
			}
		}
		return stats;
	}

	private static void drawStatCompare(Graphics g, int slot, int x, int y)
	{
		int rowOffset = 0;
		// Lists the stat kinds that BattleManager.bonusStatKinds holds for the bag item's
		// category, two per row.
		for (int i = 0; i < BattleManager.bonusStatKinds[slot / 100].length; i++)
		{
			ScreenDrawer.drawBitmapText(g, ResourceLoader.stringTable[BattleManager.statLabelIds[BattleManager.bonusStatKinds[slot / 100][i]]], x + (160 - x) * (i % 2), y + rowOffset, 0);
			byte statIndex = BattleManager.bonusStatKinds[slot / 100][i];

			// bagItemStats holds the bag item's totals and equippedItemStats the equipped item's.
			if (bagItemStats[statIndex] > equippedItemStats[statIndex])
			{
				// Each case draws a different 11x11 cell of statArrows and a plate with the
				// absolute difference, zero when equal: bag 12 against held 9 takes the cell at x
				// 14 and shows 3.
				ScreenDrawer.drawImageClipped(g, ResourceLoader.statArrows, 14, 0, 11, 11, 0, x + (160 - x) * (i % 2) + 24 + 4, y + rowOffset);
				drawNumberPlate(g, bagItemStats[statIndex] - equippedItemStats[statIndex], x + (160 - x) * (i % 2) + 48, y + rowOffset, comparePlateStyle(statIndex));
			}
			else if (bagItemStats[statIndex] < equippedItemStats[statIndex])
			{
				ScreenDrawer.drawImageClipped(g, ResourceLoader.statArrows, 25, 0, 11, 11, 0, x + (160 - x) * (i % 2) + 24 + 4, y + rowOffset);
				drawNumberPlate(g, equippedItemStats[statIndex] - bagItemStats[statIndex], x + (160 - x) * (i % 2) + 48, y + rowOffset, comparePlateStyle(statIndex));
			}
			else
			{
				ScreenDrawer.drawImageClipped(g, ResourceLoader.statArrows, 36, 0, 11, 11, 0, x + (160 - x) * (i % 2) + 24 + 4, y + rowOffset);
				drawNumberPlate(g, 0, x + (160 - x) * (i % 2) + 48, y + rowOffset, comparePlateStyle(statIndex));
			}

			if (i % 2 != 0)
			{
				rowOffset += 14;
			}
		}
	}
}
