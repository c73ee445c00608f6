/*
 * Tests the pause menu and the interruption pause by pressing keys in a stage in play. idle,
 * mainMenu and play bring the game to a known point first; play keeps a loaded stage when screen 6
 * is already showing and otherwise starts a new game from the main menu. As the checks read them,
 * gameState 2 is the pause menu, and menuState is its open page, 0 for the entry list.
 */
import junit.framework.TestCase;

public class PauseTest extends TestCase {
    /** Waits out any fade and screen change: the game ignores keys while one runs. */
    static void idle() throws Exception {
        Thread.sleep(100);
        // pendingScreen of -1 means no screen change is waiting.
        while (Boolean.TRUE.equals(GameHarness.get("Camera", "fadeIn")) || Boolean.TRUE.equals(GameHarness.get("Camera", "fadeOut"))
                || GameHarness.getInt("Camera", "pendingScreen") != -1)
            Thread.sleep(20);
    }

    /** Opens the main menu's first page, as leaving a stage does. */
    static void mainMenu() throws Exception {
        GameHarness.start();
        // Screen 0 only shows right after start; the menu is opened once screen 1 is reached.
        if (GameHarness.getInt("Camera", "screenId") == 0)
            assertTrue(GameHarness.waitFor("Camera", "screenId", 1, 8000));
        idle();
        // The sub-screen is set before the screen change, so the menu opens on its first page.
        GameHarness.call(GameHarness.canvas(), "setSubScreen", new Object[]{new Integer(0)});
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(5)});
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 5000));
        idle();
    }

    /** In play: a new game from the menu if no stage is loaded; the story page is ended as its timer does. */
    static void play() throws Exception {
        GameHarness.start();
        if (GameHarness.getInt("Camera", "screenId") != 6) {
            mainMenu();
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.FIRE);
            assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
        }
        // changeState 0 starts a fade-in, as the last test checks, so idle must run before any
        // key.
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(0)});
        idle();
    }

    private static int menuState() throws Exception {
        return GameHarness.getInt("Camera", "menuState");
    }

    public void testPauseMenuEntries() throws Exception {
        play();
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(2, GameHarness.getInt("Camera", "gameState"));
        Object[] images = (Object[]) GameHarness.get("Camera", "gameMenuImages");
        for (int i = 0; i < images.length; i++)
            assertNotNull(images[i]);
        // The selection is forced to 0 so the presses below count from a known entry: entry 1
        // opens the help pages, menuState 4, and entry 2 the music page, menuState 3.
        GameHarness.set("Camera", "menuSelection", new Integer(0));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, menuState());
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.getInt(GameHarness.canvas(), "pageIndex"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, menuState());
        boolean[] playing = (boolean[]) GameHarness.get(GameHarness.get("Camera", "sound"), "playing");
        boolean gameMusic = playing[1];
        // Down from music entry 0 selects the game track; the flag is compared with its value
        // before, since right toggles it.
        GameHarness.set(GameHarness.canvas(), "musicSelection", new Integer(0));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(playing[1] != gameMusic);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Back in the entry list at entry 2, two presses of up reach entry 0, which resumes play.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.getInt("Camera", "gameState"));
    }

    public void testBackToMainMenuAsksFirst() throws Exception {
        play();
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Entry 3 leads back to the main menu but first opens the question page, menuState 6; down
        // and fire answer no and stay on the stage, while fire again, up and fire answer yes.
        for (int i = 0; i < 3; i++)
            GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, menuState());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, menuState());
        assertEquals(6, GameHarness.getInt("Camera", "screenId"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 5000));
    }

    public void testInterruptionPausesUntilFive() throws Exception {
        play();
        Object canvas = GameHarness.canvas();
        // hideNotify and showNotify act as an interruption: the game stays paused after
        // showNotify, and GameMap's frameCounter stays put until fire resumes play.
        GameHarness.call(canvas, "hideNotify");
        Thread.sleep(100);
        int tick = GameHarness.getInt("GameMap", "frameCounter");
        GameHarness.call(canvas, "showNotify");
        Thread.sleep(500);
        assertEquals(Boolean.FALSE, GameHarness.get(canvas, "notPaused"));
        assertEquals(tick, GameHarness.getInt("GameMap", "frameCounter"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, GameHarness.get(canvas, "notPaused"));
        assertEquals(6, GameHarness.getInt("Camera", "screenId"));
        assertEquals(0, GameHarness.getInt("Camera", "gameState"));
        Thread.sleep(300);
        assertTrue(GameHarness.getInt("GameMap", "frameCounter") > tick);
    }

    /** The paused page halts fades, so its key must still work while one is under way. */
    public void testInterruptionDuringFadeResumes() throws Exception {
        play();
        Object canvas = GameHarness.canvas();
        // changeState 0 restarts the fade-in, so hideNotify comes while a fade runs.
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(0)});
        GameHarness.call(canvas, "hideNotify");
        assertEquals(Boolean.TRUE, GameHarness.get("Camera", "fadeIn"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, GameHarness.get(canvas, "notPaused"));
        idle();
    }
}
