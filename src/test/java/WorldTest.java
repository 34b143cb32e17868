/*
 * Plays the first map with key presses on a Phone that drives the emulated game and reads its
 * state by reflection, checking tiles as column and row. missionState reads one entry of the
 * current screen's stages array, and the trigger test uses it to see a dialog and a narration
 * complete. The other tests cover walls, people and the camera, a door to stage 1 and back through
 * the loading screen, and the items of the pause menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class WorldTest {
    static int missionState(Phone phone, int mission) throws Exception {
        // The mission number indexes the stages array directly, so it must lie inside that array.
        Object[] stages = (Object[]) Phone.get(phone.current(), "stages");
        return Phone.number(stages[mission], "state");
    }

    @Test
    public void walkMovesTileByTileWallsAndPeopleStopItTheCameraFollows() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        assertEquals(1, ((Object[]) Phone.get(phone.stat("MainScreen", "stage"), "entries")).length);
        phone.walk(Phone.UP, 1);
        assertArrayEquals(new int[] { 13, 8 }, phone.tile());
        // walls at columns 10-11 and the map's edge
        phone.walk(Phone.LEFT, 3);
        // Three presses left move only one tile, to column 12, before the wall stops them; going
        // right, the map's edge stops them at 14.
        assertArrayEquals(new int[] { 12, 8 }, phone.tile());
        phone.walk(Phone.RIGHT, 3);
        assertArrayEquals(new int[] { 14, 8 }, phone.tile());
        assertEquals(48, phone.number("Camera", "cameraX"));
        phone.walk(Phone.UP, 1);
        phone.walk(Phone.LEFT, 8);
        assertArrayEquals(new int[] { 6, 7 }, phone.tile());
        assertEquals(0, phone.number("Camera", "cameraX"));
        // the person at column 6, row 5 stands in the way, and answers
        phone.walk(Phone.UP, 2);
        // Two presses up move one tile, since the next tile is the person's; fire then opens their
        // dialog on page 1 with target 0.
        assertArrayEquals(new int[] { 6, 6 }, phone.tile());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.menuPage());
        assertEquals(0, Phone.number(phone.current(), "targetIndex"));
    }

    @Test
    public void aTriggerRunsItsDialogThenItsFollowUpNarration() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.walk(Phone.LEFT, 2);
        assertEquals(1, phone.menuPage());
        phone.press(Phone.FIRE);
        // Two presses of fire end the dialog; mission 0 is then done, id 0 leaves the active ids
        // and 6 joins them.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.menuPage());
        assertEquals(1, missionState(phone, 0));
        Vector active = (Vector) Phone.get(phone.current(), "activeIds");
        assertFalse(active.contains(new Integer(0)));
        assertTrue(active.contains(new Integer(6)));
        // the dialog runs once
        phone.walk(Phone.RIGHT, 1);
        phone.walk(Phone.LEFT, 1);
        assertEquals(0, phone.menuPage());
        phone.walk(Phone.DOWN, 2);
        // Two tiles down starts the narration on page 2, which lasts until fire has paged through
        // all of it.
        assertEquals(2, phone.menuPage());
        while (phone.menuPage() == 2) {
            phone.press(Phone.FIRE);
        }
        assertEquals(1, missionState(phone, 6));
    }

    @Test
    public void aDoorTravelsToTheOtherMapThroughTheLoadingScreenAndBack() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.walk(Phone.UP, 3);
        phone.hold(Phone.RIGHT, 8);
        // Holding right walks into the door; a frame later the loading scene is shown.
        phone.until("GameScene", phone.menuPage(), 1);
        phone.until("MainScreen", 0, 200);
        assertEquals(1, phone.number(phone.stat("MainScreen", "stage"), "stageId"));
        assertArrayEquals(new int[] { 1, 7 }, phone.tile());
        // Stage 1 is entered on tile 1, 7; one step left takes the hero back to stage 0 at 14, 6.
        phone.walk(Phone.LEFT, 1);
        phone.until("MainScreen", 0, 200);
        assertEquals(0, phone.number(phone.stat("MainScreen", "stage"), "stageId"));
        assertArrayEquals(new int[] { 14, 6 }, phone.tile());
        // a switch to the map with no scene to leave
        Phone.call(Phone.get(phone.canvas, "loadingScreen"), "switchScene", null, phone.current(), new Byte((byte) 54));
        phone.until("MainScreen", 0, 200);
        assertEquals(0, phone.number(phone.stat("MainScreen", "stage"), "stageId"));
    }

    @Test
    public void thePauseMenuResumesOpensThePartyMenuSoundHelpAndExits() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(-20, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(0, phone.menuPage());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(-100, phone.menuPage());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menuPage());
        phone.press(Phone.SOFT_RIGHT);
        // Three presses up from where the menu opens reach the sound item, page -24.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(-24, phone.menuPage());
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(-20, phone.menuPage());
        assertTrue(((Boolean) phone.stat("BaseCanvas", "soundEnabled")).booleanValue());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The next item is help, page -25; fire opens its first topic, page -27, and two back
        // presses return to the pause menu.
        assertEquals(-25, phone.menuPage());
        phone.press(Phone.FIRE);
        assertEquals(-27, phone.menuPage());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(-20, phone.menuPage());
        phone.press(Phone.DOWN);
        // keyPressed and one frame, in place of press, let the test read exitRequested right after
        // that frame.
        Phone.call(phone.canvas, "keyPressed", new Integer(Phone.FIRE));
        phone.frames(1);
        assertTrue(((Boolean) Phone.get(phone.canvas, "exitRequested")).booleanValue());
    }
}
