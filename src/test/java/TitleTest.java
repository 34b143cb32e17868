/*
 * Walks each item of the title menu through a Phone that drives the emulated game with key presses
 * and frames and reads its fields by reflection. New game is checked by the party, hero and
 * inventory it sets up. Continue is checked by a save written at a save point and loaded back. The
 * other items are checked by the menu page each one opens and the page it returns to.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TitleTest {
    @Test
    public void newGameLoadsThePartyAndPutsTheHeroOnTheFirstMap() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        assertFalse(((Boolean) Phone.get(phone.canvas, "exitRequested")).booleanValue());
        assertEquals(1, phone.number("BaseCanvas", "partyCount"));
        assertEquals(1, Phone.number(phone.hero(), "level"));
        assertTrue(Phone.number(phone.hero(), "maxStamina") > 120);
        Vector inventory = (Vector) phone.stat("BaseCanvas", "inventory");
        assertEquals(3, inventory.size());
        assertEquals(6, Phone.number(inventory.elementAt(0), "count"));
        assertEquals(74, Phone.number(inventory.elementAt(2), "id"));
        assertEquals(0, Phone.number(phone.stat("MainScreen", "stage"), "stageId"));
        assertArrayEquals(new int[] { 13, 9 }, phone.tile());
    }

    @Test
    public void continueRefusesAnEmptySlotAndLoadsASavedOne() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        // the first dialog done, then to the save point
        phone.walk(Phone.LEFT, 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.walk(Phone.LEFT, 7);
        phone.walk(Phone.DOWN, 2);
        phone.walk(Phone.LEFT, 1);
        // Walking onto the save point opens the slot page, 3; down and fire write slot 1, and the
        // page closes back to the map.
        assertEquals(3, phone.menuPage());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.menuPage());
        phone.walk(Phone.UP, 1);
        phone.pauseToTitle();
        // Title item 1 reopens the slot page for loading; only slot 1 holds a save, and the others
        // read -1.
        phone.chooseTitleItem(1);
        assertEquals(3, phone.menuPage());
        byte[] status = (byte[]) phone.stat("BaseCanvas", "slotStatus");
        assertArrayEquals(new byte[] { -1, 1, -1 }, status);
        int[][] dates = (int[][]) phone.stat("BaseCanvas", "slotLineA");
        assertEquals(12, dates[1][4]);
        // Fire on the empty first slot is refused and the page stays; down and fire then load slot
        // 1.
        phone.press(Phone.FIRE);
        assertEquals(3, phone.menuPage());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.until("MainScreen", 0, 200);
        assertArrayEquals(new int[] { 3, 11 }, phone.tile());
        // The loaded game has mission 0 done and id 6 active, as the first dialog left them before
        // the save.
        assertEquals(1, WorldTest.missionState(phone, 0));
        assertTrue(((Vector) Phone.get(phone.current(), "activeIds")).contains(new Integer(6)));
    }

    @Test
    public void moreGamesOpensTheJarsUrl() throws Exception {
        Phone phone = Phone.start();
        phone.toTitle();
        phone.chooseTitleItem(2);
        // The phone keeps the URL of the game's platform request for this item.
        assertEquals("http://localhost/more-games", phone.platformRequests.get(0));
    }

    @Test
    public void soundIsTurnedOnAndOffFromTheTitle() throws Exception {
        Phone phone = Phone.start();
        phone.toTitle();
        phone.chooseTitleItem(3);
        assertEquals(5, phone.menuPage());
        // Page 5 is the sound choice: left and fire turn sound on and return to the title.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuPage());
        assertTrue(((Boolean) phone.stat("BaseCanvas", "soundEnabled")).booleanValue());
        phone.chooseTitleItem(0);
        // Right moves the choice away from on; only fire applies it, so the second try turns sound
        // off.
        phone.press(Phone.RIGHT);
        // back cancels the change
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(((Boolean) phone.stat("BaseCanvas", "soundEnabled")).booleanValue());
        phone.chooseTitleItem(0);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertFalse(((Boolean) phone.stat("BaseCanvas", "soundEnabled")).booleanValue());
    }

    @Test
    public void helpListsTopicsAndPagesTheirText() throws Exception {
        Phone phone = Phone.start();
        phone.toTitle();
        phone.chooseTitleItem(4);
        assertEquals(2, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(22, phone.menuPage());
        assertEquals(2, phone.number("BaseCanvas", "totalPages"));
        // The first help topic has two pages; right steps from page 1 back to 0, so paging wraps.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.number("BaseCanvas", "pageIndex"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.number("BaseCanvas", "pageIndex"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.menuPage());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The second topic fits on one page; two back presses leave help and return to the title.
        assertEquals(1, phone.number("BaseCanvas", "totalPages"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.menuPage());
    }

    @Test
    public void aboutShowsItsPageAndGoesBack() throws Exception {
        Phone phone = Phone.start();
        phone.toTitle();
        phone.chooseTitleItem(5);
        assertEquals(4, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuPage());
        // Back on the title, the selection stays on item 5.
        assertEquals(5, Phone.number(phone.current(), "selection"));
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        Phone phone = Phone.start();
        phone.toTitle();
        phone.press(Phone.LEFT);
        // one frame: after it the MIDlet is gone
        Phone.call(phone.canvas, "keyPressed", new Integer(Phone.FIRE));
        phone.frames(1);
        assertTrue(((Boolean) Phone.get(phone.canvas, "exitRequested")).booleanValue());
        // the MIDlet told the phone it is destroyed: the phone went back to its launcher
        assertNotSame(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
