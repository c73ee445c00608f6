/*
 * Exercises trap, terrain and item behaviour in a running game. The tests set fields and call
 * methods through GameHarness reflection, send raw key events, and poll fields against deadlines.
 * The first setUp loads the stage once and keeps the player and the ground line in static fields
 * that every later test reuses. trap() rebuilds one of the stage's own trap records in a free
 * slot, so each test controls where its traps stand.
 */
import junit.framework.TestCase;

import org.microemu.MIDletBridge;

/**
 * Traps, slopes, hit zones and falling items in stage 5, whose data holds every trap type and
 * the usual crate (x 420, 30x20 solid), one-way platform (x 540, 70 above ground), climb zone
 * (x 520) and slope group (x 600-780, 30 high). Each test starts with traps, enemies, shots and
 * items cleared and the player standing at x 150, and sets up the stage's own trap records where
 * it needs them.
 */
public class TrapTest extends TestCase {
    private static Object player;
    /**
     * The y of the ground line, taken from GameMap.getMapType(); a player standing on the ground
     * has posY equal to it.
     */
    private static int ground;

    private static Integer i(int v) {
        return new Integer(v);
    }

    /**
     * Sends the press or release straight to the emulator's display access, so the key stays down
     * between the two calls and the game sees it as held.
     */
    private static void key(int code, boolean down) {
        if (down)
            MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyPressed(code);
        else
            MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyReleased(code);
    }

    private static void hold(int code, long ms) throws Exception {
        key(code, true);
        Thread.sleep(ms);
        key(code, false);
    }

    private static int get(Object o, String field) throws Exception {
        return GameHarness.getInt(o, field);
    }

    private static void set(Object o, String field, int value) throws Exception {
        GameHarness.set(o, field, i(value));
    }

    private static Object[] all(String array) throws Exception {
        return (Object[]) GameHarness.get("Camera", array);
    }

    /** Waits until the field of o holds the value. */
    private static boolean waitFor(Object o, String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (get(o, field) != value) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** Puts the player standing at x (feet at y) with the view around him. */
    private static void place(int x, int y) throws Exception {
        // The view starts 100 px left of the player, and moveY 0 drops any fall speed left over.
        // The 300 ms sleep lets the game run with the new position before the caller checks
        // anything.
        GameHarness.set("Camera", "cameraX", i(x - 100));
        set(player, "posX", x);
        set(player, "posY", y);
        set(player, "moveY", 0);
        Thread.sleep(300);
    }

    /** Sets up the stage's own trap record of the type again, at x on the ground. */
    private static Object trap(int type, int x) throws Exception {
        // levelTrapInfo is read as records of seven ints with the type first, and the record's
        // last four values go to configure. The type must occur in the data and a slot with
        // stateIndex -1 must be free.
        int[] info = (int[]) GameHarness.get("TrapSprite", "levelTrapInfo");
        int k = 0;
        while (info[k] != type)
            k += 7;
        Object[] traps = all("traps");
        int slot = 0;
        while (get(traps[slot], "stateIndex") != -1)
            slot++;
        GameHarness.call(traps[slot], "configure", new Object[]{i(slot), i(type), i(0), i(x), i(ground), i(info[k + 3]), i(info[k + 4]), i(info[k + 5]), i(info[k + 6])});
        return traps[slot];
    }

    private static void clear(String array) throws Exception {
        Object[] sprites = all(array);
        for (int n = 0; n < sprites.length; n++)
            set(sprites[n], "stateIndex", -1);
    }

    protected void setUp() throws Exception {
        // The stage is loaded only on the first call; the 1.5 s pause lets it place its sprites
        // before they are read.
        if (player == null) {
            GameHarness.start();
            GameHarness.call("Camera", "newGame");
            GameHarness.set("Camera", "stage", i(5));
            GameHarness.call("Camera", "changeState", new Object[]{i(0)});
            GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{i(6)});
            assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
            Thread.sleep(1500);
            player = GameHarness.get("Camera", "player");
            ground = ((Integer) GameHarness.call("GameMap", "getMapType")).intValue();
            // the stage placed a turret, a mine, a saw and a track from its data
            int types = 0;
            // originY holds each trap's type here. OR-ing 1 << type over types 0 to 3 gives
            // 1|2|4|8 = 15, so each of the four types must be present.
            Object[] traps = all("traps");
            for (int n = 0; n < traps.length; n++)
                if (get(traps[n], "stateIndex") != -1)
                    types |= 1 << get(traps[n], "originY");
            assertEquals(15, types);
            int[] spawned = (int[]) GameHarness.get("Camera", "spawnedFlags");
            for (int n = 0; n < spawned.length; n++)
                spawned[n] = 1;
        }
        clear("traps");
        clear("enemies");
        clear("mines");
        clear("turrets");
        GameHarness.set(player, "hitPending", Boolean.FALSE);
        GameHarness.set("Camera", "dialogActive", Boolean.FALSE);
        place(150, ground);
        assertTrue(waitFor(player, "state", 0, 5000));
        set(player, "blood", 100);
    }

    public void testTurretFiresAtThePlayerAndItsShotsHurt() throws Exception {
        set(trap(0, 280), "idleTicks", 100);
        // Turret shots appear in the mines array with originY 13. A moveX below 0 means the shot
        // flies left, from the turret at 280 towards the player at 150.
        Object[] mines = all("mines");
        Object shot = null;
        for (int n = 0; n < 300 && shot == null; n++, Thread.sleep(10))
            for (int m = 0; m < mines.length; m++)
                if (get(mines[m], "stateIndex") != -1 && get(mines[m], "originY") == 13)
                    shot = mines[m];
        assertNotNull(shot);
        assertTrue(get(shot, "moveX") < 0);
        for (int n = 0; n < 300 && get(player, "blood") == 100; n++)
            Thread.sleep(10);
        assertTrue(get(player, "blood") < 100);
    }

    public void testTrackRollsAndDropsSoldiers() throws Exception {
        // place(150) left cameraX at 50, so the track starts at x -150, left of the view. Since
        // setUp cleared all enemies, the first one to appear must be type 1. It must stand within
        // 15 px of the track's posX less half its width, and the track must have moved right of
        // where it started.
        int x = GameHarness.getInt("Camera", "cameraX") - 200;
        Object track = trap(1, x);
        Object[] enemies = all("enemies");
        Object soldier = null;
        for (int n = 0; n < 2000 && soldier == null; n++, Thread.sleep(10))
            for (int m = 0; m < enemies.length; m++)
                if (get(enemies[m], "stateIndex") != -1)
                    soldier = enemies[m];
        assertNotNull(soldier);
        assertEquals(1, get(soldier, "originY"));
        assertTrue(get(track, "posX") > x);
        assertTrue(Math.abs(get(soldier, "posX") - (get(track, "posX") - get(track, "width") / 2)) < 15);
    }

    /** A whole saw stops the player on top of it; a wrecked one swings and takes him along. */
    public void testSawHoldsThePlayerThenCarriesHimOnceWrecked() throws Exception {
        place(40, ground);
        Object saw = trap(2, 250);
        // top = ground - typeSizes[5] is the posY the player should reach on the saw. Holding
        // RIGHT from x 40 must bring him up to it and then leave posX unchanged for 500 ms.
        int top = ground - ((int[]) GameHarness.get("TrapSprite", "typeSizes"))[5];
        key(GameHarness.RIGHT, true);
        assertTrue(waitFor(player, "posY", top, 3000));
        Thread.sleep(500);
        int x = get(player, "posX");
        Thread.sleep(500);
        key(GameHarness.RIGHT, false);
        assertEquals(x, get(player, "posX"));
        assertEquals(top, get(player, "posY"));

        // Two setState(3) calls leave the saw at stateIndex 4. A player standing on it must then
        // move with it to within 1 px and keep posY at top.
        GameHarness.call(saw, "setState", new Object[]{i(3)});
        GameHarness.call(saw, "setState", new Object[]{i(3)});
        assertEquals(4, get(saw, "stateIndex"));
        place(250, top);
        int sawX = get(saw, "posX");
        x = get(player, "posX");
        Thread.sleep(1000);
        assertTrue(get(saw, "posX") > sawX + 5);
        assertTrue(Math.abs(get(player, "posX") - x - (get(saw, "posX") - sawX)) <= 1);
        assertEquals(top, get(player, "posY"));
    }

    /** A mine within 20 px of the player goes off, and so does every other within 100 px. */
    public void testMinesBlowUpNearThePlayerAndSetOffNeighbours() throws Exception {
        // The mines are set up while the player is at 40, away from all of them. At 150 the close
        // mine, 10 px away, goes off, and near, 60 px from it, follows. Far is 120 px from close
        // and must not go off, even though it is only 60 px from near.
        place(40, ground);
        Object far = trap(3, 280), near = trap(3, 220), close = trap(3, 160);
        place(150, ground);
        assertTrue(waitFor(close, "stateIndex", 4, 1000));
        assertEquals(4, get(near, "stateIndex"));
        assertTrue(get(far, "stateIndex") != 4);
        Thread.sleep(300);
        assertTrue(get(close, "posY") < ground);
    }

    public void testSlopeCarriesTheWalkerUpAndDown() throws Exception {
        place(580, ground);
        key(GameHarness.RIGHT, true);
        long end = System.currentTimeMillis() + 10000;
        int x;
        while ((x = get(player, "posX")) < 800 && System.currentTimeMillis() < end) {
            int y = get(player, "posY");
            // Between x 620 and 650 the walker must be partway up the 30 px rise, and from 665 to
            // 715 on its top at ground - 30. The loop ends at x 800 or after 10 s, and by then he
            // must be back on the ground.
            if (x > 620 && x < 650)
                assertTrue(y < ground && y > ground - 30);
            if (x > 665 && x < 715)
                assertEquals(ground - 30, y);
            Thread.sleep(10);
        }
        key(GameHarness.RIGHT, false);
        assertEquals(ground, get(player, "posY"));
    }

    public void testCrateStopsTheWalkerAndHoldsHimFromAbove() throws Exception {
        // One second of walking from 380 must not reach the crate's left side at 420. Dropped at
        // 435 from 60 px above the ground, he must land on its top, 20 px up, and stay there.
        place(380, ground);
        hold(GameHarness.RIGHT, 1000);
        assertTrue(get(player, "posX") < 420);
        place(435, ground - 60);
        assertTrue(waitFor(player, "posY", ground - 20, 2000));
        Thread.sleep(500);
        assertEquals(ground - 20, get(player, "posY"));
    }

    public void testPlatformLetsTheJumperUpThroughHoldsHimAndDropsHimOnDown() throws Exception {
        // A 300 ms jump from 580 must end on the platform 70 px up and stay there; DOWN then drops
        // him back to the ground.
        place(580, ground);
        hold(GameHarness.JUMP, 300);
        assertTrue(waitFor(player, "posY", ground - 70, 3000));
        Thread.sleep(500);
        assertEquals(ground - 70, get(player, "posY"));
        hold(GameHarness.DOWN, 300);
        assertTrue(waitFor(player, "posY", ground, 2000));
    }

    public void testClimbZoneHoldsTheClimber() throws Exception {
        place(530, ground);
        hold(GameHarness.UP, 2000);
        // The release reaches the game on the event thread, and the pass under way may still climb.
        assertTrue(GameHarness.waitFor("Camera", "heldKeys", 0, 2000));
        GameHarness.hold(true);
        GameHarness.hold(false);
        int y = get(player, "posY");
        // He must be more than 20 px up the climb zone and keep that y for 500 ms with no key
        // held.
        assertTrue(y < ground - 20);
        Thread.sleep(500);
        assertEquals(y, get(player, "posY"));
    }

    /** Items fall and stop on the ground, on a platform and on the slope's surface. */
    public void testItemsFallOntoTheGroundAPlatformAndASlope() throws Exception {
        // Each row is an x and the y where an item should rest: the ground, the platform, the
        // slope's top and a point partway up its rise. Every item starts at y 100 with extra speed
        // 2.
        int[][] spots = {{300, ground}, {580, ground - 70}, {690, ground - 30}, {640, ground - 20}};
        Object[] goods = all("turrets");
        for (int n = 0; n < spots.length; n++) {
            GameHarness.call(goods[n], "setup", new Object[]{i(n), i(0), i(spots[n][0]), i(100)});
            GameHarness.call(goods[n], "setExtraSpeed", new Object[]{i(2)});
        }
        for (int n = 0; n < spots.length; n++)
            assertTrue(waitFor(goods[n], "posY", spots[n][1], 3000));
        Thread.sleep(300);
        for (int n = 0; n < spots.length; n++)
            assertEquals(spots[n][1], get(goods[n], "posY"));
    }
}
