import junit.framework.TestCase;

public class StartupTest extends TestCase {
    /**
     * Logo for 4 s; the right soft key on the title goes on silent; the intro lens walks its path
     * while the planes and enemies enter; the falling picture waits for a key; the right soft key
     * skips the intro texts to the main menu.
     */
    public void testStartUpScreensToMainMenu() throws Exception {
        GameHarness.start();
        Thread.sleep(3000);
        assertEquals(0, GameHarness.getInt("Camera", "screenId"));
        assertTrue(GameHarness.waitFor("Camera", "screenId", 1, 3000));
        Thread.sleep(2000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 2, 3000));
        boolean[] playing = (boolean[]) GameHarness.get(GameHarness.get("Camera", "sound"), "playing");
        assertFalse(playing[0] || playing[1]);

        Object canvas = GameHarness.canvas();
        long end = System.currentTimeMillis() + 20000;
        while (GameHarness.getInt(canvas, "introStep") < 50 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Object[] planes = (Object[]) GameHarness.get("Camera", "planes");
        Object[] enemies = (Object[]) GameHarness.get("Camera", "enemies");
        assertEquals(Boolean.TRUE, GameHarness.call(planes[1], "isActive"));
        assertEquals(Boolean.TRUE, GameHarness.call(enemies[0], "isActive"));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 3, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("a key counts only once the picture has landed", 3, GameHarness.getInt("Camera", "screenId"));
        assertTrue(GameHarness.waitFor("Camera", "floatVel", Integer.MIN_VALUE, 0, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 4, 3000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 3000));
    }
}
