import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The village shopkeeper (掌柜, actor 5 of map 0), whose script opens ShopMenu mode 1 on stock row 2. */
public class ShopTest {
    // Stock row 2: slot 0 sells 101 (base 30), slot 8 the potion 700 (base 4, sell field 8).
    private static final int SWORD = 101, POTION = 700;

    @Test
    public void buyingAndSellingAtTheShopkeeper() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            openShop(phone, 200);
            assertEquals(2, phone.num("ShopMenu", "tableIndex"));
            short[][] bag = (short[][]) phone.get("BattleManager", "itemSlots");

            phone.press(Phone.FIRE);                       // the buy grid, slot 0
            confirm(phone);                                // 101 at 4 x 30
            assertEquals(80, phone.gold());
            assertEquals(SWORD, bag[0][0]);
            dismiss(phone, "购买成功");

            confirm(phone);                                // 120 more with 80 left
            assertEquals(80, phone.gold());
            assertEquals(-1, bag[1][0]);
            dismiss(phone, "金币不足");
            phone.awaitScene(-2);                          // the gold offer, left unpaid
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(11);
            phone.press(Phone.RIGHT_SOFT);                 // back to the grid

            phone.press(Phone.DOWN);
            phone.press(Phone.RIGHT);
            phone.press(Phone.RIGHT);                      // slot 8, the potion
            phone.press(Phone.FIRE);
            phone.press(Phone.RIGHT);
            phone.press(Phone.RIGHT);
            phone.press(Phone.RIGHT);
            phone.press(Phone.LEFT);                       // quantity 3
            assertEquals(3 * 4 * 4, phone.num("ShopMenu", "price"));
            phone.press(Phone.FIRE);
            assertEquals(80 - 48, phone.gold());
            assertEquals(POTION, bag[1][0]);
            assertEquals(3, bag[1][7]);
            dismiss(phone, "购买成功");

            phone.press(Phone.RIGHT_SOFT);                 // the buy / sell list
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);                       // the sell grid, slot 0: the sword
            confirm(phone);
            assertEquals(32 + 60, phone.gold());
            assertEquals(-1, bag[0][0]);
            dismiss(phone, "获得金钱");

            phone.press(Phone.RIGHT);                      // slot 1: the potions
            phone.press(Phone.FIRE);
            phone.press(Phone.RIGHT);                      // two of three
            phone.press(Phone.FIRE);
            assertEquals(92 + 2 * 8, phone.gold());
            assertEquals(POTION, bag[1][0]);
            assertEquals(1, bag[1][7]);
            dismiss(phone, "获得金钱");

            phone.press(Phone.RIGHT_SOFT);
            phone.press(Phone.RIGHT_SOFT);
            phone.awaitScene(10);
        } finally {
            phone.quit();
        }
    }

    @Test
    public void quantitiesWrapAndPricesFollowThem() throws Exception {
        Phone phone = Phone.onTheVillageMap();
        try {
            openShop(phone, 5000);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);                       // slot 0, the sword: one at a time
            phone.press(Phone.RIGHT);
            assertEquals(120, phone.num("ShopMenu", "price"));
            phone.press(Phone.RIGHT_SOFT);

            phone.press(Phone.DOWN);
            phone.press(Phone.RIGHT);
            phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);                       // the potion at quantity 1
            phone.press(Phone.LEFT);                       // wraps to 20
            assertEquals(20 * 4 * 4, phone.num("ShopMenu", "price"));
            phone.press(Phone.RIGHT);                      // and back to 1
            assertEquals(16, phone.num("ShopMenu", "price"));
            phone.press(Phone.LEFT);
            phone.press(Phone.FIRE);                       // buys 20
            assertEquals(5000 - 320, phone.gold());
            dismiss(phone, "购买成功");

            phone.press(Phone.RIGHT_SOFT);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            phone.press(Phone.FIRE);                       // sells the stack of 20 at 8 each
            phone.press(Phone.LEFT);                       // wraps to the whole stack
            assertEquals(20 * 8, phone.num("ShopMenu", "price"));
            phone.press(Phone.RIGHT);                      // and back to one
            assertEquals(8, phone.num("ShopMenu", "price"));
        } finally {
            phone.quit();
        }
    }

    // With the given gold, talking to the shopkeeper until the shop is open.
    private static void openShop(Phone phone, int gold) throws Exception {
        phone.call("BattleManager", "setEnergy", gold);
        phone.teleport(360, 122);
        for (int i = 0; i < 6 && phone.scene() != 11; i++) {
            phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        phone.awaitScene(11);
        assertEquals(1, phone.num("ShopMenu", "mode"));
    }

    private static void confirm(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
    }

    private static void dismiss(Phone phone, String message) throws Exception {
        assertTrue((Boolean) phone.get("ScreenDrawer", "messageVisible"));
        assertEquals(message, phone.get("ScreenDrawer", "messageText"));
        phone.press(Phone.FIRE);
        phone.await("the message closed", () -> !(Boolean) phone.get("ScreenDrawer", "messageVisible"));
    }
}
