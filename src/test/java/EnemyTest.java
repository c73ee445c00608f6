/*
 * Drives the running game by reflection through GameHarness, in one ordered run. It first checks
 * that the intro's first walker animates, then starts stage 0 and checks that a holding enemy only
 * moves once alerted. Last, it points mission 0 at the stage's soldiers and holds keys until they
 * spawn, hurt the player and die. Each phase builds on the screen and game state the previous one
 * left.
 */
import junit.framework.TestCase;

public class EnemyTest extends TestCase {
    private static Object enemy(int i) throws Exception {
        return ((Object[]) GameHarness.get("Camera", "enemies"))[i];
    }

    /**
     * Counts the slots whose stateIndex is not -1, the marker Enemy uses for a free slot.
     */
    private static int active(String field) throws Exception {
        Object[] sprites = (Object[]) GameHarness.get("Camera", field);
        int n = 0;
        for (int i = 0; i < sprites.length; i++)
            if (GameHarness.getInt(sprites[i], "stateIndex") != -1)
                n++;
        return n;
    }

    /** Holds keys (walk right, or fire on and off) until the wanted state comes. */
    private static boolean waitUntil(String what, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // "spawn" ends when any enemy is active, "hurt" when the player's blood is below 100,
            // and any other name, here "kill", when mission 0 reaches state 2 and no enemy slot is
            // left active.
            if (what.equals("spawn") ? active("enemies") > 0
                    : what.equals("hurt") ? GameHarness.getInt(GameHarness.get("Camera", "player"), "blood") < 100
                    : ((int[]) GameHarness.get("MissionManager", "missionStates"))[0] == 2 && active("enemies") == 0)
                return true;
            // "kill" switches key 16 on and off every 300 ms, so each on phase reads as a fresh
            // press; "spawn" holds key 8 throughout.
            GameHarness.set("Camera", "heldKeys", new Integer(what.equals("spawn") ? 8 : what.equals("kill") && (System.currentTimeMillis() / 300) % 2 == 0 ? 16 : 0));
            Thread.sleep(50);
        }
        return false;
    }

    public void testIntroThenStageFight() throws Exception {
        GameHarness.start();
        while (GameHarness.get("Camera", "planes") == null || ((Object[]) GameHarness.get("Camera", "planes"))[1] == null)
            Thread.sleep(50);
        // The intro's first walker starts at step 47 (the lead-in before the planes is skipped); its
        // frames must move while it walks.
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(2)});
        assertTrue(GameHarness.waitFor("Camera", "screenId", 2, 5000));
        GameHarness.set(GameHarness.canvas(), "introStep", new Integer(22));
        while (GameHarness.getInt(enemy(0), "stateIndex") == -1)
            Thread.sleep(20);
        int seen = 0;
        // Sets one bit per frame index seen over about two seconds, so frames 0 and 2 give seen =
        // 5, whose bit count of 2 passes.
        for (int t = 0; t < 20; t++, Thread.sleep(100))
            seen |= 1 << GameHarness.getInt(enemy(0), "frame");
        assertTrue(Integer.bitCount(seen) > 1);

        // Stage 0, past the entry walk and the mission text.
        GameHarness.call("Camera", "newGame");
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(0)});
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(6)});
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
        Thread.sleep(1500);
        Object player = GameHarness.get("Camera", "player");
        GameHarness.set(player, "hitPending", Boolean.FALSE);
        GameHarness.set("Camera", "dialogActive", Boolean.FALSE);

        // A soldier holding its place 200 px away stays until alertEnemies, then comes on.
        Object e = enemy(5);
        int x = GameHarness.getInt(player, "posX") + 200;
        // The arguments are slot 5, type 2, animation 0, x, y 236, mode 1 (hold), score 10, the
        // two unused values, no item (-1) and blood 10.
        GameHarness.call(e, "spawn", new Object[]{new Integer(5), new Integer(2), new Integer(0), new Integer(x), new Integer(236),
                new Integer(1), new Integer(10), new Integer(-1), new Integer(-1), new Integer(-1), new Integer(10)});
        Thread.sleep(1000);
        assertEquals(x, GameHarness.getInt(e, "posX"));
        GameHarness.call("Camera", "alertEnemies", new Object[]{Boolean.FALSE});
        // alertEnemies is expected to leave the enemy in state 4. When that animation ends, render
        // returns it to state 0, and now that it is alerted, update walks it toward the player on
        // its left.
        assertEquals(4, GameHarness.getInt(e, "state"));
        Thread.sleep(1500);
        assertTrue(GameHarness.getInt(e, "posX") < x);
        // Frees the slot so this soldier does not count for active("enemies") below.
        GameHarness.set(e, "stateIndex", new Integer(-1));

        // Stage 0 sends two soldiers of type 1 from the right at trigger x 300; mission 0 is
        // pointed at them: kill 2 of type 1.
        int[][] missions = (int[][]) GameHarness.get("MissionManager", "missionTable");
        ((int[][]) GameHarness.get("MissionManager", "conditionTable"))[missions[0][2]] = new int[]{2, 2, 1};
        assertTrue(waitUntil("spawn", 10000));
        assertTrue(GameHarness.getInt("Camera", "cameraX") + 224 + 8 >= 300);
        assertTrue(GameHarness.getInt(enemy(0), "posX") > GameHarness.getInt(player, "posX"));
        assertTrue(waitUntil("hurt", 20000));
        assertTrue(waitUntil("kill", 30000));
        // triggerHit adds each kill's getExp to stageScore, so 20 is the sum over the two kills.
        assertEquals(20, GameHarness.getInt("Camera", "stageScore"));
        // A fatal hit on an enemy with an item of 0 or more sets up a turret slot as its drop.
        assertTrue(active("turrets") > 0);
    }
}
