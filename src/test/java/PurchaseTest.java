/*
 * Checks the game's SMS billing through a Phone that runs the game in the emulator and reads its
 * classes and static fields by reflection. The first two tests call createPayInfo directly on
 * PayCodes with five string arguments, checking the values it builds and the ones it refuses. The
 * purchase tests open the purchase screen from the game's own menus and follow the BaseCanvas
 * saveMode field frame by frame. The unpaid case registers no sms connection; the paid case
 * registers one that sends and checks that the grant is kept in the FSR record store and in a new
 * game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class PurchaseTest {
    @Test
    public void payInfoComesFromTheShippedConfig() throws Exception {
        Phone phone = Phone.start();
        Object info = Phone.call(phone.type("PayCodes"), "createPayInfo", "126", "002", "01", "110", "2");
        // The expected destination is DJ followed by the first four arguments in order, then 00;
        // the price 2 matches the fifth argument.
        assertEquals("10660000", Phone.call(info, "getDescription"));
        assertEquals("DJ1260020111000", Phone.call(info, "getDestination"));
        assertEquals(1, Phone.call(info, "getCount"));
        assertEquals(2, Phone.call(info, "getPrice"));
        assertEquals("test", Phone.call(info, "getShortCode"));
        assertNull(Phone.call(info, "getPayCode"));
        // the game's own request at its start
        phone.toTitle();
        // The label left in BaseCanvas differs from the destination above only in the third field:
        // 00 here, where the call passed 01.
        assertEquals("sms://10660000", phone.stat("BaseCanvas", "shareText"));
        assertEquals("DJ1260020011000", phone.stat("BaseCanvas", "shareLabel"));
    }

    @Test
    public void invalidIdsAndAmountsAreRefused() throws Exception {
        Phone phone = Phone.start();
        Class codes = phone.type("PayCodes");
        // Each row breaks one argument of a valid call: a two-digit first id, a letter in the
        // second, a one-digit third, a two-digit fourth, and a fifth of 3, 100 or null; the
        // message at the same index is the expected one.
        String[][] calls = { { "12", "002", "01", "110", "2" }, { "126", "00a", "01", "110", "2" }, { "126", "002", "1", "110", "2" },
                { "126", "002", "01", "11", "2" }, { "126", "002", "01", "110", "3" }, { "126", "002", "01", "110", "100" },
                { "126", "002", "01", "110", null } };
        String[] messages = { "无效厂商、游戏ID！", "无效厂商、游戏ID！", "无效动作ID！", "无效机型ID！", "无效计费金额！", "无效计费金额！", "无效计费金额！" };
        for (int k = 0; k < calls.length; k++) {
            try {
                // The cast passes the row as the argument array itself, so its five strings, null
                // included, become the five arguments.
                Phone.call(codes, "createPayInfo", (Object[]) calls[k]);
                fail("accepted " + k);
            } catch (IllegalArgumentException e) {
                assertEquals(messages[k], e.getMessage());
            }
        }
    }

    /**
     * The tests see 0 while the purchase screen is open, 1 once the left soft key sends, 3 after a
     * send nobody answers and 4 after a paid one.
     */
    static int mode(Phone phone) throws Exception {
        return phone.number("BaseCanvas", "saveMode");
    }

    // runs frames until the purchase screen leaves the mode
    static void whileMode(Phone phone, int mode) throws Exception {
        // The 100-frame cap keeps a stuck mode from hanging the test; the caller's next assertion
        // then fails on the mode it finds.
        for (int k = 0; k < 100 && mode(phone) == mode; k++) {
            phone.frames(1);
        }
    }

    // the row of the SMS store's box (0 the header) that the highlight's colour fills: the box of three rows
    // stands at x 53, y 63, its rows 19 pixels apart
    static int highlightedRow(Phone phone) {
        // Each row is probed at x 63, 27 pixels below the box top, so k 1 reads y 109; the loop
        // does not stop at a match, so the lowest matching row wins, and -1 means none.
        int row = -1;
        for (int k = 0; k < 3; k++) {
            if (phone.pixel(63, 63 + 27 + 19 * k) == 0x832226) {
                row = k;
            }
        }
        return row;
    }

    @Test
    public void theStandInAnswersUnpaidAndNothingIsGranted() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        // stat hands back the game's own array, so reading remaining[2] later shows any change the
        // purchase makes.
        byte[] remaining = (byte[]) phone.stat("GameData", "remainingCount");
        int before = remaining[2];
        // the SMS store of the party menu: product 2
        PartyShopTest.partyMenu(phone, 4);
        assertEquals(-107, phone.menuPage());
        // below the header 商城 the rows 升级礼包 and 金钱礼包: the highlight is on the product that Enter buys
        assertEquals(1, highlightedRow(phone));
        // Down moves from the first product to the second and from there back to the first: only
        // rows 1 and 2 take the highlight.
        phone.press(Phone.DOWN);
        assertEquals(2, highlightedRow(phone));
        phone.press(Phone.DOWN);
        assertEquals(1, highlightedRow(phone));
        phone.press(Phone.FIRE);
        assertTrue(phone.purchaseShown());
        assertEquals(2, phone.number("BaseCanvas", "saveSlot"));
        assertEquals(0, mode(phone));
        phone.press(Phone.SOFT_LEFT);
        // With no sms connection registered, the send ends in mode 3 and credits, level, the
        // remaining count and the sent count stay unchanged.
        whileMode(phone, 1);
        assertEquals(3, mode(phone));
        whileMode(phone, 3);
        assertFalse(phone.purchaseShown());
        assertEquals(0, phone.number("Hero", "credits"));
        assertEquals(1, Phone.number(phone.hero(), "level"));
        assertEquals(before, remaining[2]);
        assertEquals(0, ((int[]) phone.stat("GameData", "sentCount"))[2]);
        // with both products flagged the store lists none, and up and down move nothing
        boolean[] flags = (boolean[]) phone.stat("GameData", "flags");
        // The flags array is the game's own, so the store reads these values when the party menu
        // reopens it.
        flags[2] = flags[15] = true;
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(-107, phone.menuPage());
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        assertEquals(-107, phone.menuPage());
    }

    @Test
    public void aPaidAnswerGrantsTheProductAndIsSaved() throws Exception {
        Phone phone = Phone.start();
        final List sent = new ArrayList();
        ClassLoader loader = phone.loader;
        // The message and connection proxies use the game's class loader, where the messaging
        // interfaces are loaded; the delegate handed to the emulator uses the test's own loader.
        final Object message = Proxy.newProxyInstance(loader, new Class[] { phone.type("javax.wireless.messaging.TextMessage") },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Each setter call on the message, such as its address or text, adds its
                        // argument to sent.
                        if (args != null) {
                            sent.add(args[0]);
                        }
                        return null;
                    }
                });
        // the test's own SMS service: it sends every message it is handed
        final Object connection = Proxy.newProxyInstance(loader, new Class[] { phone.type("javax.wireless.messaging.MessageConnection") },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("newMessage")) {
                            return message;
                        }
                        if (method.getName().equals("send")) {
                            sent.add("sent");
                        }
                        return null;
                    }
                });
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ConnectorDelegate.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        sent.add(args[0]);
                        return connection;
                    }
                });
        phone.newGame();
        // too little money in the shop: product 1
        PartyShopTest.toShop(phone);
        phone.press(Phone.FIRE);
        PartyShopTest.trade(phone, 1);
        assertEquals(1, phone.number("BaseCanvas", "saveSlot"));
        // Registered only around the send and removed in finally, so no other test finds this sms
        // service.
        ImplFactory.registerGCF("sms", service);
        try {
            phone.press(Phone.SOFT_LEFT);
            whileMode(phone, 1);
        } finally {
            ImplFactory.unregistedGCF("sms", service);
        }
        // Mode 4 follows a send the service answered: the grant is 8000 credits and flag 1, and
        // byte 2 of record 1 in the store holds 1.
        assertEquals(4, mode(phone));
        assertEquals("sms://10660000", sent.get(0));
        assertTrue(sent.contains("DJ1260020011000"));
        assertTrue(sent.contains("sent"));
        assertEquals(8000, phone.number("Hero", "credits"));
        assertTrue(((boolean[]) phone.stat("GameData", "flags"))[1]);
        RecordStore store = RecordStore.openRecordStore("FSR", false);
        assertEquals(1, store.getRecord(1)[2]);
        store.closeRecordStore();
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.purchaseShown());
        // a new game starts with the 8000 again
        for (int k = 0; k < 5 && phone.menuPage() != 0; k++) {
            phone.press(Phone.SOFT_RIGHT);
        }
        BattleTest.newGameFromThePauseMenu(phone);
        assertEquals(8000, phone.number("Hero", "credits"));
    }
}
