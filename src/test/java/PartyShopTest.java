/*
 * Plays the shop, the party menu and the credit offers through Phone and checks credits, points,
 * inventory counts and hero stats afterwards. partyMenu and toShop bring a game started with
 * newGame to those menus, and trade runs the quantity and confirm pages for the selected row.
 * count and item read BaseCanvas's inventory Vector. Menu pages are asserted after key presses so
 * that a press landing on the wrong page fails at that step, not later.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PartyShopTest {
    // the pause menu's party entry, then the entry at this row, then the first hero
    static void partyMenu(Phone phone, int row) throws Exception {
        // SOFT_RIGHT opens the pause menu, and its second entry is the party menu (page -100). The
        // row count is then pressed down from its first entry.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(-100, phone.menuPage());
        for (int k = 0; k < row; k++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    static int count(Phone phone, int id) throws Exception {
        Vector inventory = (Vector) phone.stat("BaseCanvas", "inventory");
        int count = 0;
        // Quantities are summed over every entry with this id, so split stacks add up, and an
        // absent id gives 0.
        for (int k = 0; k < inventory.size(); k++) {
            if (Phone.number(inventory.elementAt(k), "id") == id) {
                count += Phone.number(inventory.elementAt(k), "count");
            }
        }
        return count;
    }

    /**
     * Gives the first entry with the id, or null when no entry has it.
     */
    static Object item(Phone phone, int id) throws Exception {
        Vector inventory = (Vector) phone.stat("BaseCanvas", "inventory");
        for (int k = 0; k < inventory.size(); k++) {
            if (Phone.number(inventory.elementAt(k), "id") == id) {
                return inventory.elementAt(k);
            }
        }
        return null;
    }

    // from where New Game leaves the hero to the shop's menu on the first map
    static void toShop(Phone phone) throws Exception {
        // A limit of 1 only checks that the walk ended on the shop menu (page 10). If it did not,
        // until runs one frame and throws.
        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.LEFT, 10);
        phone.walk(Phone.UP, 1);
        phone.until("MainScreen", 10, 1);
    }

    // the chosen list row, bought, sold or upgraded in this quantity
    static void trade(Phone phone, int quantity) throws Exception {
        // FIRE opens the quantity page (12), where the quantity starts at 1 and each RIGHT adds
        // one. The second FIRE shows page 13, and the third completes the trade.
        phone.press(Phone.FIRE);
        assertEquals(12, phone.menuPage());
        for (int k = 1; k < quantity; k++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        assertEquals(13, phone.menuPage());
        phone.press(Phone.FIRE);
    }

    @Test
    public void theShopBuysUpgradesAndSells() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        // New Game starts with 0 credits, so 1000 are given here to pay for the purchases.
        phone.setStat("Hero", "credits", new Integer(1000));
        toShop(phone);
        phone.press(Phone.FIRE);
        assertEquals(11, phone.menuPage());
        // potions first: two of the first, 50 each
        trade(phone, 2);
        assertEquals(11, phone.menuPage());
        assertEquals(900, phone.number("Hero", "credits"));
        assertEquals(8, count(phone, 55));
        // weapons: the first one, 200
        for (int k = 0; k < 4; k++) {
            phone.press(Phone.LEFT);
        }
        trade(phone, 1);
        assertEquals(700, phone.number("Hero", "credits"));
        assertEquals(1, count(phone, 1));
        // SOFT_RIGHT goes back to the shop menu (page 10), and its third entry upgrades. Raising
        // the weapon to level 1 costs 200, leaving 500.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, phone.menuPage());
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        trade(phone, 1);
        assertEquals(500, phone.number("Hero", "credits"));
        assertEquals(1, Phone.number(item(phone, 1), "level"));
        // at level 9 it is no longer offered
        Phone.set(item(phone, 1), "level", new Short((short) 9));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertNull(phone.stat("BaseCanvas", "pendingItem"));
        // The second entry sells. The weapon brings 50, raising credits from 500 to 550, and it
        // leaves the inventory.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        trade(phone, 1);
        assertEquals(550, phone.number("Hero", "credits"));
        assertEquals(0, count(phone, 1));
    }

    @Test
    public void theShopOffersCreditsForSaleWhenMoneyIsShort() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        // With New Game's 0 credits, buying one potion fails. The purchase screens come up with
        // saveSlot 1, and the potion count stays at 6.
        toShop(phone);
        phone.press(Phone.FIRE);
        trade(phone, 1);
        assertTrue(phone.purchaseShown());
        assertEquals(1, phone.number("BaseCanvas", "saveSlot"));
        assertEquals(6, count(phone, 55));
        // declined: back to the map
        phone.press(Phone.SOFT_RIGHT);
        phone.frames(2);
        assertEquals(0, phone.menuPage());
    }

    @Test
    public void theBattlesShopOffersCreditsForSaleWhenMoneyIsShort() throws Exception {
        Phone phone = Phone.start();
        BattleTest.toBattle(phone);
        // Slot 3 on the command strip opens the battle shop (page 30). Its FIRE presses reach
        // pages 32 and 33, and the last one fails with saveSlot 15 and no potion added.
        Phone.set(phone.current(), "slotIndex", new Integer(3));
        phone.press(Phone.FIRE);
        assertEquals(30, phone.menuPage());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(32, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(33, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(15, phone.number("BaseCanvas", "saveSlot"));
        assertEquals(6, count(phone, 55));
    }

    @Test
    public void unequippingAndEquippingMoveTheItemAndItsStats() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        Object hero = phone.hero();
        int attack = Phone.number(hero, "attack");
        // Party row 1 leads to page -101. FIRE there opens the hero's equipment (page -103), and
        // the next FIRE opens the weapon list (page -106).
        partyMenu(phone, 1);
        assertEquals(-101, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(-103, phone.menuPage());
        // the weapon slot: its first row is the bare default
        phone.press(Phone.FIRE);
        assertEquals(-106, phone.menuPage());
        // Picking the bare default row takes off weapon id 1. The hero loses 10 attack, the item
        // returns to the inventory, and equipIds[0] becomes 0.
        phone.press(Phone.FIRE);
        assertEquals(-103, phone.menuPage());
        assertEquals(attack - 10, Phone.number(hero, "attack"));
        assertEquals(1, count(phone, 1));
        assertEquals(0, ((short[]) Phone.get(hero, "equipIds"))[0]);
        // The second row of the weapon list equips id 1 again. Attack goes back to its start
        // value, and the inventory no longer holds the item.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(attack, Phone.number(hero, "attack"));
        assertEquals(0, count(phone, 1));
        assertEquals(1, ((short[]) Phone.get(hero, "equipIds"))[0]);
    }

    @Test
    public void aPotionHealsTheChosenHero() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        Object hero = phone.hero();
        Phone.set(hero, "stamina", new Integer(10));
        // Party row 3 is the item page (-105). The first FIRE picks the potion and asks for a hero
        // (-101), and the second uses it. Stamina rises from 10 to 110, and item 55 drops from 6
        // to 5.
        partyMenu(phone, 3);
        assertEquals(-105, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(-101, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(-105, phone.menuPage());
        assertEquals(110, Phone.number(hero, "stamina"));
        assertEquals(5, count(phone, 55));
    }

    @Test
    public void skillLevelsAreListedAndBoughtWithPointsUpToNine() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        Object hero = phone.hero();
        // The asserts below read this same array, so they expect the game to change skill levels
        // in place.
        int[][] skills = (int[][]) Phone.get(hero, "actions");
        // Party row 2, then FIRE, shows the skill list (page -104), where DOWN moves cursorIndex
        // to 1. Three SOFT_RIGHT presses lead back to the map.
        partyMenu(phone, 2);
        phone.press(Phone.FIRE);
        assertEquals(-104, phone.menuPage());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.number("MainScreen", "cursorIndex"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menuPage());
        // the shop's skill counter
        phone.setStat("Hero", "money", new Integer(0));
        toShop(phone);
        // UP from the first shop entry, then two FIRE presses, open the skill counter (page 14).
        // DOWN and FIRE try to buy a level of skill 1 with 0 points, and it stays at level 1.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(14, phone.menuPage());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, skills[1][1]);
        // With 1000 points the same FIRE raises the level to 2 and spends some of the points.
        phone.setStat("Hero", "money", new Integer(1000));
        phone.press(Phone.FIRE);
        assertEquals(2, skills[1][1]);
        assertTrue(phone.number("Hero", "money") < 1000);
        // At level 9 a further FIRE changes neither the level nor the points.
        skills[1][1] = 9;
        int money = phone.number("Hero", "money");
        phone.press(Phone.FIRE);
        assertEquals(9, skills[1][1]);
        assertEquals(money, phone.number("Hero", "money"));
    }
}
