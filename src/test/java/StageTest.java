import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import junit.framework.TestCase;

/** Loading stages: new game, every stage, the tutorial, the sniper stage and the doors. */
public class StageTest extends TestCase {
    /** A copy of the output, where the game prints every exception it catches. */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static {
        final PrintStream out = System.out;
        PrintStream tee = new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true);
        System.setOut(tee);
        System.setErr(tee);
    }

    private static Integer i(int v) {
        return new Integer(v);
    }

    /**
     * Loads a stage as Camera does for the next mission (the story page draws no map while the
     * loader replaces it), then ends the story page as its timer does. The game's single-step
     * switch holds its updates and paints while this thread changes the stage.
     */
    private static void load(int stage) throws Exception {
        GameHarness.hold(true);
        GameHarness.set("Camera", "stage", i(stage));
        GameHarness.call("Camera", "changeState", new Object[]{i(1)});
        GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{i(6)});
        GameHarness.hold(false);
        assertEquals(9, GameHarness.getInt("Camera", "screenId"));
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
        PauseTest.idle();
        endStoryPage();
        ticks(1);
    }

    /** Lets the story page's own 10 s timer run out, so the game thread moves on to play. */
    private static void endStoryPage() throws Exception {
        GameHarness.set("Camera", "lastTickTime", new Long(0));
        assertTrue(GameHarness.waitFor("Camera", "gameState", 0, 3000));
    }

    private static void ticks(int n) throws Exception {
        int end = GameHarness.getInt("GameMap", "frameCounter") + n;
        for (int t = 0; t < 500 && GameHarness.getInt("GameMap", "frameCounter") < end; t++)
            Thread.sleep(20);
        assertTrue(GameHarness.getInt("GameMap", "frameCounter") >= end);
    }

    private static Object at(String array, int slot) throws Exception {
        return ((Object[]) GameHarness.get("Camera", array))[slot];
    }

    /** The colour of a map layer's first image. */
    private static int colour(String layer) throws Exception {
        int[] pixel = new int[1];
        ((Image[]) GameHarness.get("GameMap", layer))[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    public void testNewGameLoadsThenStoryThenScrollingMap() throws Exception {
        PauseTest.mainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, GameHarness.getInt("Camera", "screenId"));
        int bar = GameHarness.getInt("Camera", "progressValue");
        Thread.sleep(300);
        assertTrue(GameHarness.getInt("Camera", "progressValue") > bar);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
        PauseTest.idle();
        assertEquals(1, GameHarness.getInt("Camera", "gameState"));
        assertNotNull(GameHarness.get("Camera", "storyLines"));

        // The story page ends as its timer does; the player walks right until the view has moved.
        endStoryPage();
        assertTrue(MissionTest.waitMission(0, 1, 5000));
        MissionTest.closeDialog();
        for (int t = 0; t < 200 && GameHarness.getInt("Camera", "cameraX") < 120; t++) {
            GameHarness.set("Camera", "heldKeys", i(8));
            Thread.sleep(50);
        }
        GameHarness.set("Camera", "heldKeys", i(0));
        assertTrue(GameHarness.getInt("Camera", "cameraX") >= 120);
        // The frame is painted while the loop is held, so it shows the camera x read with it.
        GameHarness.hold(true);
        int x = GameHarness.getInt("Camera", "cameraX");
        int[] pixels = GameHarness.screen();
        GameHarness.hold(false);
        // Sky, far hills and ground at the view's left; the first house (map x 300) moved left by cameraX.
        assertEquals(colour("backLayerImg"), pixels[40 * 240 + 20]);
        assertEquals(colour("farLayerImg"), pixels[190 * 240 + 20]);
        assertEquals(colour("groundImg"), pixels[269 * 240 + 20]);
        int house = 9 + 300 - x;
        assertEquals(colour("wallImg"), pixels[190 * 240 + house]);
        assertTrue(colour("wallImg") != pixels[190 * 240 + house - 1]);
    }

    public void testEveryStageLoadsAndRuns() throws Exception {
        PauseTest.mainMenu();
        for (int s = 0; s < 24; s++) {
            load(s);
            ticks(10);
            assertEquals("stage " + s, -1, log.toString().indexOf("Exception"));
            assertEquals(Boolean.TRUE, GameHarness.call(at("buildings", 0), "isActive"));
        }
        // A stage with no rows, read while the story page shows: the loader still ends, with no enemy records.
        GameHarness.call("Camera", "changeState", new Object[]{i(1)});
        GameHarness.set("Camera", "stage", i(24));
        GameHarness.set("Loader", "loading", Boolean.TRUE);
        GameHarness.call(GameHarness.cls("Loader").getConstructors()[0].newInstance(new Object[]{GameHarness.canvas()}), "run");
        assertEquals(Boolean.FALSE, GameHarness.get("Loader", "loading"));
        assertEquals(0, ((short[]) GameHarness.get("Enemy", "spawnData")).length);
        load(0);
    }

    /** The tutorial's stage 8 starts no mission, and a finished mission does not move it on. */
    public void testTutorialPlaysStageEightWithoutAdvancing() throws Exception {
        PauseTest.mainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
        assertEquals(8, GameHarness.getInt("Camera", "stage"));
        ticks(10);
        int[] states = (int[]) GameHarness.get("MissionManager", "missionStates");
        assertEquals(0, states[0]);
        states[0] = 2;
        ticks(30);
        assertEquals(8, GameHarness.getInt("Camera", "stage"));
        assertEquals(0, GameHarness.getInt("Camera", "gameState"));
    }

    public void testSniperScopeMovesAndFiveKillsTheTargetUnderIt() throws Exception {
        PauseTest.mainMenu();
        GameHarness.call("Camera", "newGame");
        load(14);
        Object target = at("enemies", 0);
        for (int t = 0; t < 200 && GameHarness.getInt(target, "stateIndex") == -1; t++)
            Thread.sleep(50);
        int x = GameHarness.getInt("Camera", "snipeX"), y = GameHarness.getInt("Camera", "snipeY");
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        assertTrue(GameHarness.getInt("Camera", "snipeX") > x);
        assertTrue(GameHarness.getInt("Camera", "snipeY") > y);

        int[] body = (int[]) GameHarness.call(target, "getBodyBox");
        GameHarness.set("Camera", "snipeX", i(body[0] + body[2] + 20));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Boolean.FALSE, GameHarness.call(target, "isDying"));
        GameHarness.set("Camera", "snipeX", i(body[0] + body[2] / 2));
        GameHarness.set("Camera", "snipeY", i(body[1] + body[3] / 2));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, GameHarness.call(target, "isDying"));
    }

    /** The door appears only once the view reaches the map's end; walking into it opens it. */
    public void testRightEndPlacesTheStagesDoor() throws Exception {
        PauseTest.mainMenu();
        GameHarness.call("Camera", "newGame");
        load(0);
        int[] spawned = (int[]) GameHarness.get("Camera", "spawnedFlags");
        for (int s = 0; s < spawned.length; s++)
            spawned[s] = 1;
        Object player = GameHarness.get("Camera", "player");
        assertTrue(MissionTest.waitMission(0, 1, 5000));
        MissionTest.closeDialog();
        Object door = at("doors", 0);
        assertEquals(Boolean.FALSE, GameHarness.call(door, "isActive"));
        int end = ((Integer) GameHarness.call("GameMap", "getMapWidth")).intValue();
        GameHarness.set(player, "posX", i(end - 60));
        GameHarness.set("Camera", "cameraX", i(end - 224));
        ticks(2);
        int[] row = ((int[][]) GameHarness.get("Door", "doorStatus"))[0];
        assertEquals(row[0] + "," + row[1] + "," + row[2] + "," + row[3], GameHarness.getInt(door, "posX") + "," + GameHarness.getInt(door, "posY")
                + "," + GameHarness.getInt(door, "width") + "," + GameHarness.getInt(door, "height"));
        assertEquals(Boolean.FALSE, GameHarness.call(at("doors", 1), "isActive"));
        for (int t = 0; t < 100 && GameHarness.getInt("Camera", "gameState") == 0; t++) {
            GameHarness.set("Camera", "heldKeys", i(8));
            Thread.sleep(50);
        }
        GameHarness.set("Camera", "heldKeys", i(0));
        assertEquals(15, GameHarness.getInt("Camera", "gameState"));
    }
}
