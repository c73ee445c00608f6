/*
 * Drives missions from start to end by reaching into Camera and MissionManager: play loads a
 * chosen stage with a chosen mission made current, kill, pickups and trap changes feed the
 * mission, and missionStates are read back. As the checks read them, a state of 0 comes before the
 * mission begins, 1 while it runs and 2 once it is finished. The wait helpers poll fields that the
 * game thread changes and return false on timeout, leaving the caller to assert.
 */
import junit.framework.TestCase;

public class MissionTest extends TestCase {
    static int missionState(int m) throws Exception {
        // Reads the live array on each call, so a polling loop sees the game thread's later
        // writes.
        return ((int[]) GameHarness.get("MissionManager", "missionStates"))[m];
    }

    /**
     * Waits for the mission's state, then for the game thread to end the pass that set it, which
     * goes on to open the mission's dialog.
     */
    static boolean waitMission(int m, int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (missionState(m) != state) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        // Returning right after the state change would let a caller read the dialog fields before
        // the dialog opens.
        GameHarness.hold(true);
        GameHarness.hold(false);
        return true;
    }

    static boolean waitFlag(String field, boolean value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The field comes back boxed, so it is compared with equals against Boolean.valueOf rather
        // than unboxed.
        while (!GameHarness.get("Camera", field).equals(Boolean.valueOf(value))) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    static void start() throws Exception {
        GameHarness.start();
        // Screen 1 sets up the intro on stage 9; its loading ends with the intro's planes.
        for (int i = 0; i < 500 && ((Object[]) GameHarness.get("Camera", "planes"))[1] == null; i++)
            Thread.sleep(20);
    }

    /** Loads stage s with mission m current and every mission before it finished; m starts. */
    static void play(int m, int s) throws Exception {
        start();
        // newGame resets progress first; the stage is written after it and before screen 6 is
        // requested, so the screen change loads stage s.
        GameHarness.call("Camera", "newGame");
        GameHarness.set("Camera", "stage", new Integer(s));
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(6)});
        // The mission is reset and made current before the earlier missions are marked 2, so
        // mission m is the one that starts.
        GameHarness.call(GameHarness.get("Camera", "mission"), "resetMission", new Object[]{new Integer(m), new Integer(-1)});
        GameHarness.call("MissionManager", "setCurrentMission", new Object[]{new Integer(m)});
        for (int i = 0; i < m; i++)
            ((int[]) GameHarness.get("MissionManager", "missionStates"))[i] = 2;
        // State 0 ends the story page at once; the mission then needs up to 15 s to reach state 1,
        // and the fade-in must finish before keys take effect.
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(0)});
        assertTrue(waitMission(m, 1, 15000));
        assertTrue(waitFlag("fadeIn", false, 3000));
    }

    /** Presses 5 until the dialog box closes: a press shows the rest of a page or turns it. */
    static void closeDialog() throws Exception {
        // Capped at 20 presses, so a dialog that never closes fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 20 && Boolean.TRUE.equals(GameHarness.get("Camera", "dialogActive")); i++)
            GameHarness.press(GameHarness.FIRE);
        assertEquals(Boolean.FALSE, GameHarness.get("Camera", "dialogActive"));
    }

    static void kill(int type) throws Exception {
        // Reports a kill straight to the mission's onAction, with action code 2 and the enemy
        // type, without any enemy on the map.
        GameHarness.call(GameHarness.get("Camera", "mission"), "onAction", new Object[]{new Integer(2), new Integer(type)});
    }

    public void testNewGameStartsMissionWithMessageDialog() throws Exception {
        start();
        assertTrue(waitFlag("fadeIn", false, 3000));
        assertTrue(waitFlag("fadeOut", false, 3000));
        // Screen 5 is the main menu; the waits cover the fade-out, the screen switch and the
        // fade-in that follows.
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(5)});
        assertTrue(waitFlag("fadeOut", false, 3000));
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 3000));
        Thread.sleep(200);
        assertTrue(waitFlag("fadeIn", false, 3000));
        // Sub-screen 7 and fire start a new game, which opens gameState 1, the story page.
        GameHarness.call(GameHarness.canvas(), "setSubScreen", new Object[]{new Integer(7)});
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor("Camera", "gameState", 1, 2000));
        assertEquals(0, missionState(0));
        // The story page gives way to play after 10 s, and the mission's message opens.
        assertTrue(waitMission(0, 1, 20000));
        assertTrue(waitFlag("dialogActive", true, 1000));
        assertEquals("任务一：攻下县城外围。", GameHarness.get("Camera", "dialogSegment"));
        // dialogCharIndex grows between typing and the page end, so the text is typed out
        // character by character.
        assertTrue(waitFlag("dialogTyping", true, 10000));
        int typed = GameHarness.getInt("Camera", "dialogCharIndex");
        assertTrue(waitFlag("dialogPageEnd", true, 5000));
        assertTrue(GameHarness.getInt("Camera", "dialogCharIndex") > typed);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameHarness.getInt("Camera", "dialogSpeaker"));
        assertEquals("消灭守城的掷弹兵。", GameHarness.get("Camera", "dialogSegment"));
        closeDialog();
    }

    public void testEndConditionThenStageClearStartsNextMission() throws Exception {
        play(0, 2);
        closeDialog();
        // Type 5 leaves the mission running and the third kill of type 3 ends it, so with these
        // calls the end condition needs three kills of type 3.
        kill(5);
        kill(3);
        kill(3);
        assertEquals(1, missionState(0));
        kill(3);
        assertEquals(2, missionState(0));
        assertEquals("干得好！任务1完成。", GameHarness.get("Camera", "dialogSegment"));
        // Setting stageScore to 200 before the dialog closes gives the stage-clear count a known
        // target: after 1 s countedScore is still below 200, and fire jumps it to 200.
        GameHarness.set("Camera", "stageScore", new Integer(200));
        closeDialog();
        // gameState 6 is the stage clear, and by then stage has already moved from 2 to 3.
        assertTrue(GameHarness.waitFor("Camera", "gameState", 6, 5000));
        assertEquals(3, GameHarness.getInt("Camera", "stage"));
        Thread.sleep(1000);
        assertTrue(GameHarness.getInt("Camera", "countedScore") < 200);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(200, GameHarness.getInt("Camera", "countedScore"));
        assertTrue(GameHarness.waitFor("Camera", "stageClearStep", 6, 3000));
        // At stageClearStep 6 the left soft key opens mission 1's story page, gameState 1, and
        // that mission starts once the page ends.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(1, GameHarness.getInt("Camera", "gameState"));
        assertEquals(1, GameHarness.getInt("MissionManager", "currentMission"));
        assertTrue(((String[]) GameHarness.get("Camera", "storyLines"))[0].startsWith("1942年5月6日"));
        assertTrue(waitMission(1, 1, 25000));
        assertEquals("任务二：伏击敌人的部队。", GameHarness.get("Camera", "dialogSegment"));
    }

    public void testVictoryTextScrollsBackToMenu() throws Exception {
        play(7, 23);
        closeDialog();
        kill(11);
        closeDialog();
        assertTrue(GameHarness.waitFor("Camera", "gameState", 6, 5000));
        assertTrue(GameHarness.waitFor("Camera", "stageClearStep", 6, 3000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        // After the last mission, 7 on stage 23, the left soft key opens gameState 3, where winY
        // falls as the text scrolls up, and the menu returns within 60 s.
        assertEquals(3, GameHarness.getInt("Camera", "gameState"));
        int y = GameHarness.getInt("Camera", "winY");
        Thread.sleep(500);
        assertTrue(GameHarness.getInt("Camera", "winY") < y);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 60000));
    }

    public void testRightSoftKeyLeavesVictoryAtOnce() throws Exception {
        play(0, 0);
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(3)});
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 3000));
    }

    public void testPickupsCountOnlyTheConditionsGoods() throws Exception {
        play(1, 3);
        Object player = GameHarness.get("Camera", "player");
        Object[] goods = (Object[]) GameHarness.get("Camera", "turrets");
        // Kinds 6, 0, 6 are dropped on the player one at a time with 400 ms to pick each up; the
        // mission only ends after the third, so kind 0 does not count and two of kind 6 do.
        int[] kinds = {6, 0, 6};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(1, missionState(1));
            GameHarness.call(goods[i], "setup", new Object[]{new Integer(i), new Integer(kinds[i]),
                    new Integer(GameHarness.getInt(player, "posX")), new Integer(GameHarness.getInt(player, "posY"))});
            Thread.sleep(400);
        }
        assertEquals(2, missionState(1));
    }

    public void testWreckedTrapEndsDestroyCondition() throws Exception {
        play(2, 6);
        Object[] traps = (Object[]) GameHarness.get("Camera", "traps");
        // Trap 19 is set up for mission 2, and state 3 wrecks it, which ends the mission at once.
        GameHarness.call(traps[19], "configure", new Object[]{new Integer(19), new Integer(2), new Integer(0), new Integer(600),
                new Integer(200), new Integer(313), new Integer(38), new Integer(1), new Integer(10)});
        GameHarness.call(traps[19], "setState", new Object[]{new Integer(3)});
        assertEquals(2, missionState(2));
    }

    public void testSniperStageEndDialogTakesFire() throws Exception {
        play(4, 12);
        closeDialog();
        // Mission 4 stays current while the stage moves from 12 to 14, where six kills of type 4
        // end it and its end dialog takes fire.
        GameHarness.set("Camera", "stage", new Integer(14));
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(6)});
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 15000));
        assertTrue(waitFlag("fadeIn", false, 3000));
        for (int i = 0; i < 6; i++)
            kill(4);
        assertEquals(2, missionState(4));
        closeDialog();
    }

    public void testWaitCountsSecondsOnlyOnTheMissionsLastStage() throws Exception {
        play(3, 10);
        // On stage 10 the mission is still running after 12 s; on stage 11 it is still running
        // after 4 s but ends within the next 10 s.
        Thread.sleep(12000);
        assertEquals(1, missionState(3));
        play(3, 11);
        Thread.sleep(4000);
        assertEquals(1, missionState(3));
        assertTrue(waitMission(3, 2, 10000));
    }
}
