/*
 * Starts the game and follows it from the first screen on page 0, through page -1 and page 6,
 * where fire is pressed, to the title on page 1, whose seven items come from the text table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsLogosThenAsksForSoundThenTheTitleMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals("MenuScreen", phone.screen());
        assertEquals(0, phone.menuPage());
        phone.until("MenuScreen", -1, 200);
        phone.until("MenuScreen", 6, 100);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuPage());
        // the title's seven items, from the text table
        int[][][] ui = (int[][][]) phone.stat("BaseCanvas", "uiSprites");
        assertEquals(7, ui[4].length);
        assertEquals('新', ui[4][0][0]);
    }
}
