/*
 * Checks each main-menu job in one test by writing Camera fields and pressing keys through
 * GameHarness, then reading Camera, the sound object and its Players back. The steps share one
 * game: each sub-screen is left with the right soft key so the next choose starts from sub-screen
 * 0, and exit runs last because it stops the game.
 */
import javax.microedition.media.Player;

import junit.framework.TestCase;

import org.microemu.MIDletBridge;

public class MainMenuTest extends TestCase {
    /**
     * Writes menuSelection directly instead of moving to the entry with up and down, then fires
     * it.
     */
    private static void choose(int item) throws Exception {
        GameHarness.set("Camera", "menuSelection", new Integer(item));
        GameHarness.press(GameHarness.FIRE);
    }

    private static int subScreen() throws Exception {
        return GameHarness.getInt("Camera", "subScreenId");
    }

    private static int playerState(int track) throws Exception {
        // The sound object's players array is indexed by track; as the checks use it, 0 is the
        // menu track and 1 the game track.
        Object[] players = (Object[]) GameHarness.get(GameHarness.get("Camera", "sound"), "players");
        return ((Player) players[track]).getState();
    }

    /**
     * The left soft key on the title turns music on; in the main menu up/down select with
     * wrap-around, settings toggle the menu and game music, help pages, about, more games, exit.
     */
    public void testMainMenuJobs() throws Exception {
        GameHarness.toMainMenu(GameHarness.SOFT_LEFT);
        Object sound = GameHarness.get("Camera", "sound");
        boolean[] playing = (boolean[]) GameHarness.get(sound, "playing");
        assertTrue(playing[0] && playing[1]);
        assertEquals(Player.STARTED, playerState(0));

        // Up from entry 0 wraps to 5 and down from 5 wraps to 0, so the entries run 0 to 5.
        GameHarness.press(GameHarness.UP);
        assertEquals(5, GameHarness.getInt("Camera", "menuSelection"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, GameHarness.getInt("Camera", "menuSelection"));

        choose(1);
        assertEquals(3, subScreen());
        // In settings, sub-screen 3, left turns the selected track off and right turns it back on;
        // for track 0 both the flag and its Player follow.
        GameHarness.press(GameHarness.LEFT);
        assertFalse(playing[0]);
        assertTrue(playerState(0) != Player.STARTED);
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(playing[0]);
        assertEquals(Player.STARTED, playerState(0));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);
        assertFalse("the game track only changes its flag", playing[1]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, subScreen());

        choose(2);
        assertEquals(4, subScreen());
        Object canvas = GameHarness.canvas();
        assertTrue(GameHarness.getInt(canvas, "pageCount") > 1);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.getInt(canvas, "pageIndex"));
        // Two presses of up from page 1 end at page 0, so up stops at the first page instead of
        // wrapping.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.getInt(canvas, "pageIndex"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, subScreen());

        choose(3);
        assertEquals(5, subScreen());
        assertNotNull(GameHarness.get("Camera", "aboutLines"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, subScreen());

        choose(4);
        assertEquals("more games leaves the menu as it is", 0, subScreen());
        assertEquals(5, GameHarness.getInt("Camera", "screenId"));

        choose(5);
        // Exit is seen by polling up to 3 s, every 50 ms, for the emulator's current MIDlet to
        // change; running is then checked whether or not the change came in time.
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getCurrentMIDlet() == GameHarness.midlet && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertFalse(((Boolean) GameHarness.get("Camera", "running")).booleanValue());
    }
}
