/*
 * Plays stage 0 through key events sent to the emulator's display, waiting after each so Camera's
 * own loop reads them, and checks the player and the pool arrays in Camera afterwards. setUp walks
 * from the boot screens into the stage once, keeps the player in a static field shared by all
 * tests, and before each test waits out the last test's hit and any open dialog, then restores
 * weapon and blood. Enemies, traps, bullets and pickups are placed by taking a free slot in a
 * Camera array and calling its setup or spawn method, and tests that place an enemy or trap free
 * its slot again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import junit.framework.TestCase;

import org.microemu.MIDletBridge;

/**
 * The player in stage 0, started once from the main menu and driven by key events through the
 * emulator's display, while Camera's own loop runs. Enemy records are marked spawned, so only the
 * enemies a test places come near.
 */
public class PlayerTest extends TestCase {
    /**
     * Null only before the first setUp, which is what makes the menu walk run once; later tests
     * get the player as earlier ones left it.
     */
    private static Object player;
    /**
     * posX just after the stage opens, before the player has walked in.
     */
    private static int entryX;

    private static void key(int code, boolean down) {
        // Goes through the display access so keys take the same path as a device's, unlike
        // GameHarness.press.
        if (down)
            MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyPressed(code);
        else
            MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyReleased(code);
    }

    /** Holds the keys together for ms, then releases them. */
    private static void hold(int[] codes, long ms) throws Exception {
        for (int i = 0; i < codes.length; i++)
            key(codes[i], true);
        Thread.sleep(ms);
        for (int i = 0; i < codes.length; i++)
            key(codes[i], false);
        // The pause after release lets the loop see the release before the next key.
        Thread.sleep(150);
    }

    private static void tap(int code) throws Exception {
        hold(new int[]{code}, 300);
    }

    private static int p(String field) throws Exception {
        return GameHarness.getInt(player, field);
    }

    private static void setP(String field, int value) throws Exception {
        GameHarness.set(player, field, new Integer(value));
    }

    private static boolean waitP(String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (p(field) != value) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
        return true;
    }

    private static void tapUntil(int code, String field, int value) throws Exception {
        // Taps up to 40 times and then asserts, so a stuck screen fails instead of hanging.
        for (int i = 0; i < 40 && GameHarness.getInt("Camera", field) != value; i++)
            tap(code);
        assertEquals(value, GameHarness.getInt("Camera", field));
    }

    /** The first free slot of a Camera array, by Sprite.stateIndex. */
    private static int free(String array) throws Exception {
        Object[] slots = (Object[]) GameHarness.get("Camera", array);
        int i = 0;
        // A slot is free when its stateIndex is -1; this needs at least one free slot in the
        // array.
        while (GameHarness.getInt(slots[i], "stateIndex") != -1)
            i++;
        return i;
    }

    private static Object at(String array, int slot) throws Exception {
        return ((Object[]) GameHarness.get("Camera", array))[slot];
    }

    /** A live bullet of the given cartoon, or null. */
    private static Object bullet(int cartoon) throws Exception {
        Object[] mines = (Object[]) GameHarness.get("Camera", "mines");
        for (int i = 0; i < mines.length; i++)
            if (GameHarness.getInt(mines[i], "stateIndex") != -1 && GameHarness.getInt(mines[i], "originY") == cartoon)
                return mines[i];
        return null;
    }

    private static Object waitBullet(int cartoon) throws Exception {
        Object b = null;
        // Up to 100 polls 10 ms apart, about a second; null comes back on timeout so a test can
        // assert that none flew.
        for (int i = 0; i < 100 && (b = bullet(cartoon)) == null; i++)
            Thread.sleep(10);
        return b;
    }

    private static Integer i(int v) {
        return new Integer(v);
    }

    /** Drops an item of the kind on the player and waits until it is picked up. */
    private static void drop(int kind) throws Exception {
        int slot = free("turrets");
        Object goods = at("turrets", slot);
        // The item is placed 5 px above the player's posY, and its stateIndex going from 0 to 1
        // marks the pickup.
        GameHarness.call(goods, "setup", new Object[]{i(slot), i(kind), i(p("posX")), i(p("posY") - 5)});
        for (int i = 0; i < 100 && GameHarness.getInt(goods, "stateIndex") == 0; i++)
            Thread.sleep(10);
        assertEquals(1, GameHarness.getInt(goods, "stateIndex"));
    }

    /** Fires an enemy rifle round (cartoon 6, hurting the player) into the player from the right. */
    private static void shootPlayer() throws Exception {
        int slot = free("mines");
        GameHarness.call(at("mines", slot), "spawn", new Object[]{i(slot), i(6), i(p("posX") + 5), i(p("posY") - 20), i(0), i(1)});
    }

    /** The game's screen painted into an image while its loop is held, as pixels. */
    private static int[] screen() throws Exception {
        // Holding the loop keeps the frame still while its pixels are read.
        GameHarness.hold(true);
        int[] pixels = GameHarness.screen();
        GameHarness.hold(false);
        return pixels;
    }

    /** The centre colour of a HUD image. */
    private static int hud(int index) throws Exception {
        Image image = ((Image[]) GameHarness.get("Camera", "hudImages"))[index];
        int[] pixel = new int[1];
        // Reads the one pixel at the image's centre, with a scan length of 1.
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return pixel[0];
    }

    private static int count(int[] pixels, int colour, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (pixels[j * 240 + i] == colour)
                    n++;
        return n;
    }

    protected void setUp() throws Exception {
        if (player == null) {
            GameHarness.start();
            assertTrue(GameHarness.waitFor("Camera", "screenId", 1, 10000));
            // Soft right and fire step through screens 1 to 5; sub-screen 7 and fire start a new
            // game on screen 6.
            tapUntil(GameHarness.SOFT_RIGHT, "screenId", 2);
            tapUntil(GameHarness.SOFT_RIGHT, "screenId", 3);
            tapUntil(GameHarness.FIRE, "screenId", 4);
            tapUntil(GameHarness.SOFT_RIGHT, "screenId", 5);
            tapUntil(GameHarness.FIRE, "subScreenId", 7);
            tapUntil(GameHarness.FIRE, "screenId", 6);
            // the story page, then the grenade pack offer, left unbought
            tapUntil(GameHarness.FIRE, "gameState", 18);
            tapUntil(GameHarness.SOFT_RIGHT, "gameState", 0);
            player = GameHarness.get("Camera", "player");
            entryX = p("posX");
            // Marking every enemy record spawned keeps the stage from placing its own enemies.
            int[] spawned = (int[]) GameHarness.get("Camera", "spawnedFlags");
            for (int i = 0; i < spawned.length; i++)
                spawned[i] = 1;
        }
        long end = System.currentTimeMillis() + 8000;
        // Waits up to 8 s for hitPending to clear, which the last test leaves set after its
        // respawn.
        while (Boolean.TRUE.equals(GameHarness.get(player, "hitPending")) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // the mission's opening message takes the keys until it is closed
        for (int i = 0; i < 20 && Boolean.TRUE.equals(GameHarness.get("Camera", "dialogActive")); i++)
            tap(GameHarness.FIRE);
        assertTrue(waitP("state", 0, 3000));
        // each test starts with the pistol and full blood
        setP("counter", 0);
        setP("spawnTimer", 0);
        setP("blood", 100);
    }

    public void testWalksInThenWalksCrouchesAndJumps() throws Exception {
        // The player starts left of x 0 and has walked in past cameraX + 30 before setUp ends.
        assertTrue(entryX < 0);
        int camX = GameHarness.getInt("Camera", "cameraX");
        assertTrue(p("posX") > camX + 30);
        int x = p("posX"), ground = p("posY");
        key(GameHarness.RIGHT, true);
        // State 1 is walking; 2.5 s of right moves the player over 60 px and scrolls the camera.
        assertTrue(waitP("state", 1, 2000));
        Thread.sleep(2500);
        key(GameHarness.RIGHT, false);
        assertTrue(p("posX") > x + 60);
        assertTrue(GameHarness.getInt("Camera", "cameraX") > camX);
        assertTrue(waitP("state", 0, 2000));

        tap(GameHarness.DOWN);
        // Down gives state 10, a crouch; left while crouched gives 18, a crouch walk, which turns
        // back to 10 on release, and up stands again.
        assertEquals(10, p("state"));
        x = p("posX");
        key(GameHarness.LEFT, true);
        assertTrue(waitP("state", 18, 2000));
        Thread.sleep(500);
        key(GameHarness.LEFT, false);
        assertTrue(p("posX") < x);
        assertTrue(waitP("state", 10, 2000));
        tap(GameHarness.UP);
        assertTrue(waitP("state", 0, 2000));

        x = p("posX");
        tap(GameHarness.JUMP);
        key(GameHarness.RIGHT, true);
        // posY falls below the ground value in a jump, since y grows downward, and right held in
        // the air carries the player over 20 px before landing.
        assertTrue(p("posY") < ground);
        assertTrue(waitP("state", 0, 3000));
        key(GameHarness.RIGHT, false);
        assertEquals(ground, p("posY"));
        assertTrue(p("posX") > x + 20);
    }

    public void testFiresStandingCrouchingUpAndDownInAJump() throws Exception {
        tap(GameHarness.RIGHT);
        assertTrue(waitP("state", 0, 2000));
        tap(GameHarness.FIRE);
        // After tapping right the player faces right, so a pistol shot's posX grows.
        Object b = waitBullet(2);
        assertNotNull(b);
        int bx = GameHarness.getInt(b, "posX");
        Thread.sleep(200);
        assertTrue(GameHarness.getInt(b, "posX") > bx);

        tap(GameHarness.DOWN);
        key(GameHarness.FIRE, true);
        assertTrue(waitP("state", 11, 2000));
        key(GameHarness.FIRE, false);
        tap(GameHarness.UP);
        assertTrue(waitP("state", 0, 2000));

        Thread.sleep(600);
        // Up with fire aims the shot up, so its moveY is negative; down with fire in a jump gives
        // state 30 and a positive moveY.
        hold(new int[]{GameHarness.UP, GameHarness.FIRE}, 400);
        b = waitBullet(2);
        assertTrue(GameHarness.getInt(b, "moveY") < 0);

        assertTrue(waitP("state", 0, 2000));
        Thread.sleep(600);
        tap(GameHarness.JUMP);
        key(GameHarness.DOWN, true);
        key(GameHarness.FIRE, true);
        assertTrue(waitP("state", 30, 2000));
        b = waitBullet(2);
        key(GameHarness.FIRE, false);
        key(GameHarness.DOWN, false);
        assertTrue(GameHarness.getInt(b, "moveY") > 0);
        assertTrue(waitP("state", 0, 3000));
    }

    /** Each '#' throws one grenade; the last one shows the grenades-out notice, then none fly. */
    public void testThrowsGrenadesWhileTheyLast() throws Exception {
        // Two grenades: each throw takes one, and the one that leaves 0 sets emptyWeapon to 2 and
        // starts the notice timer.
        setP("ammoLeft", 2);
        tap(GameHarness.GRENADE);
        assertNotNull(waitBullet(3));
        assertEquals(1, p("ammoLeft"));
        assertTrue(waitP("state", 0, 2000));
        tap(GameHarness.GRENADE);
        assertEquals(0, p("ammoLeft"));
        assertEquals(2, GameHarness.getInt("Camera", "emptyWeapon"));
        assertTrue(GameHarness.getInt("Camera", "emptyNoticeTimer") > 0);
        assertTrue(waitP("state", 0, 2000));
        Thread.sleep(1500);
        tap(GameHarness.GRENADE);
        // With 0 grenades a third press throws nothing and the player stays in state 0.
        assertNull(waitBullet(3));
        assertEquals(0, p("state"));

        // none from a crouch walk (state 18) or a crouch fire (state 11) either
        tap(GameHarness.DOWN);
        key(GameHarness.LEFT, true);
        assertTrue(waitP("state", 18, 2000));
        tap(GameHarness.GRENADE);
        key(GameHarness.LEFT, false);
        assertTrue(waitP("state", 10, 2000));
        key(GameHarness.FIRE, true);
        assertTrue(waitP("state", 11, 2000));
        tap(GameHarness.GRENADE);
        key(GameHarness.FIRE, false);
        assertNull(bullet(3));
        assertEquals(0, p("ammoLeft"));
        tap(GameHarness.UP);
        assertTrue(waitP("state", 0, 2000));
    }

    /** Aimed shots head for their target, straight up, down and diagonally too; -90 is up. */
    public void testAimedShotsHeadForTheirTarget() throws Exception {
        // A Hazard is made outside the game and aimed from (100, 100): straight up gives moveX 0
        // and a negative moveY, straight down a positive moveY, and up-right a positive moveX and
        // a negative moveY.
        Object shot = GameHarness.cls("Hazard").newInstance();
        int[][] targets = {{0, -50}, {0, 50}, {50, -50}};
        for (int t = 0; t < targets.length; t++) {
            Object angle = GameHarness.call("GameUtil", "angleBetween", new Object[]{i(100), i(100), i(100 + targets[t][0]), i(100 + targets[t][1])});
            GameHarness.call(shot, "spawnAtAngle", new Object[]{i(0), i(13), i(100), i(100), angle, i(1)});
            assertEquals(Integer.signum(targets[t][0]), Integer.signum(GameHarness.getInt(shot, "moveX")));
            assertEquals(Integer.signum(targets[t][1]), Integer.signum(GameHarness.getInt(shot, "moveY")));
        }
        GameHarness.call(shot, "spawnAtAngle", new Object[]{i(0), i(13), i(100), i(100), i(-90), i(1)});
        assertTrue(GameHarness.getInt(shot, "moveY") < 0);
    }

    /** An effect ends with the sequence its variant plays, here a shorter second one. */
    public void testAnEffectEndsWithItsOwnSequence() throws Exception {
        // effectSequences is static and shared, so the second sequence is swapped for a one-frame
        // copy and put back in finally; otherwise later effects would play the short one.
        short[][] sequences = ((short[][][]) GameHarness.get("EffectPlayer", "effectSequences"))[0];
        short[] second = sequences[1];
        sequences[1] = new short[]{second[0]};
        try {
            Object effect = GameHarness.cls("EffectPlayer").newInstance();
            GameHarness.call(effect, "start", new Object[]{i(0), i(100), i(100), i(2)});
            // A 240 by 320 offscreen image gives paint a Graphics without touching the display.
            Graphics g = Image.createImage(240, 320).getGraphics();
            GameHarness.call(effect, "paint", new Object[]{g});
            assertEquals(Boolean.FALSE, GameHarness.call(effect, "isPlaying"));
        } finally {
            sequences[1] = second;
        }
    }

    public void testBulletsHitTrapsAndEnemies() throws Exception {
        tap(GameHarness.RIGHT);
        int slot = free("traps");
        Object trap = at("traps", slot);
        // The trap is placed 60 px ahead with hp 30, and up to 10 shots must lower it; stateIndex
        // -1 then frees the slot for later tests.
        GameHarness.call(trap, "configure", new Object[]{i(slot), i(0), i(0), i(p("posX") + 60), i(p("posY")), i(53), i(26), i(0), i(30)});
        for (int i = 0; i < 10 && GameHarness.getInt(trap, "hp") == 30; i++)
            tap(GameHarness.FIRE);
        assertTrue(GameHarness.getInt(trap, "hp") < 30);
        GameHarness.set(trap, "stateIndex", i(-1));

        slot = free("enemies");
        Object enemy = at("enemies", slot);
        GameHarness.call(enemy, "spawn", new Object[]{i(slot), i(1), i(0), i(p("posX") + 60), i(p("posY")), i(1), i(10), i(-1), i(-1), i(-1), i(30)});
        for (int i = 0; i < 10 && GameHarness.getInt(enemy, "blood") == 30; i++)
            tap(GameHarness.FIRE);
        assertTrue(GameHarness.getInt(enemy, "blood") < 30);
        GameHarness.set(enemy, "stateIndex", i(-1));
    }

    public void testFireWithAnEnemyWithinReachStrikes() throws Exception {
        tap(GameHarness.RIGHT);
        int slot = free("enemies");
        Object enemy = at("enemies", slot);
        // At 15 px the enemy is within reach, so fire gives the strike, state 8, instead of a
        // shot.
        GameHarness.call(enemy, "spawn", new Object[]{i(slot), i(1), i(0), i(p("posX") + 15), i(p("posY")), i(1), i(10), i(-1), i(-1), i(-1), i(100)});
        key(GameHarness.FIRE, true);
        assertTrue(waitP("state", 8, 2000));
        key(GameHarness.FIRE, false);
        for (int i = 0; i < 100 && GameHarness.getInt(enemy, "blood") == 100; i++)
            Thread.sleep(10);
        assertTrue(GameHarness.getInt(enemy, "blood") < 100);
        GameHarness.set(enemy, "stateIndex", i(-1));
        assertTrue(waitP("state", 0, 2000));
        assertEquals(0, ((int[]) GameHarness.call(player, "getAttackStats"))[3]);
    }

    public void testPickupsChangeWeaponAmmoBloodAndDamage() throws Exception {
        // Pickups are checked against the game's own tables: kind 8 selects weapon 1 and fills its
        // rounds from actorConfig[1][6], kind 9 weapon 2 from actorConfig[2][6], and kinds 0, 1
        // and 5 add defaultStats[0] grenades, defaultStats[1] blood and defaultStats[5] damage.
        int[][] config = (int[][]) GameHarness.get("Actor", "actorConfig");
        int[] value = (int[]) GameHarness.get("Trap", "defaultStats");
        int[] rounds = (int[]) GameHarness.get(player, "bulletNum");
        drop(8);
        assertEquals(1, p("counter"));
        assertEquals(config[1][6], rounds[1]);
        drop(9);
        assertEquals(2, p("counter"));
        assertEquals(config[2][6], rounds[2]);
        setP("ammoLeft", 0);
        drop(0);
        assertEquals(value[0], p("ammoLeft"));
        setP("blood", 50);
        drop(1);
        assertEquals(50 + value[1], p("blood"));
        int damage = p("damage");
        drop(5);
        assertEquals(damage + value[5], p("damage"));
    }

    /** The shot that empties a slot shows the notice; the next one falls back to the pistol. */
    public void testRoundsRunningOutFallBackToThePistol() throws Exception {
        drop(9);
        int[] rounds = (int[]) GameHarness.get(player, "bulletNum");
        // One round left, so the next shot empties weapon 2 but keeps it selected; the one after
        // falls back to counter 0.
        rounds[2] = 1;
        tap(GameHarness.FIRE);
        assertEquals(0, rounds[2]);
        assertEquals(0, GameHarness.getInt("Camera", "emptyWeapon"));
        assertTrue(GameHarness.getInt("Camera", "emptyNoticeTimer") > 0);
        assertEquals(2, p("counter"));
        Thread.sleep(1500);
        tap(GameHarness.FIRE);
        assertEquals(0, p("counter"));
        assertEquals(0, p("spawnTimer"));
        assertEquals(0, rounds[2]);
    }

    public void testHudShowsHeartsWeaponAndAmmoNotice() throws Exception {
        int heart = hud(1);
        setP("blood", 100);
        // Hearts are counted by colour in a 60 by 25 area at (40, 10): 33 blood shows fewer than
        // 100 but more than none.
        int full = count(screen(), heart, 40, 10, 60, 25);
        setP("blood", 33);
        int low = count(screen(), heart, 40, 10, 60, 25);
        assertTrue(full > low && low > 0);

        // The pixel at (172, 296) shows the weapon icon, HUD image 2, 3 or 4 for weapons 0 to 2;
        // the notice for emptyWeapon 2 shows at (134, 281) as image 6.
        assertEquals(hud(2), screen()[296 * 240 + 172]);
        drop(8);
        assertEquals(hud(3), screen()[296 * 240 + 172]);
        drop(9);
        assertEquals(hud(4), screen()[296 * 240 + 172]);

        GameHarness.set("Camera", "emptyWeapon", i(2));
        GameHarness.set("Camera", "emptyNoticeTimer", i(5));
        assertEquals(hud(6), screen()[281 * 240 + 134]);
    }

    public void testHitsStaggerOnTheGroundAndKnockDownInTheAir() throws Exception {
        int blood = p("blood");
        shootPlayer();
        // On the ground a hit staggers, state 3; in a jump, state 13, it gives state 4, then the
        // knockdown, state 5, before standing.
        assertTrue(waitP("state", 3, 2000));
        assertTrue(p("blood") < blood);
        assertTrue(waitP("state", 0, 3000));

        tap(GameHarness.JUMP);
        assertEquals(13, p("state"));
        shootPlayer();
        assertTrue(waitP("state", 4, 2000));
        assertTrue(waitP("state", 5, 3000));
        assertTrue(waitP("state", 0, 3000));
    }

    /** Stages 9 and 10 ground the player; a fatal hit there still knocks down. */
    public void testAFatalHitOnTheGroundKnocksDown() throws Exception {
        // Two lives, so a fatal hit leads to a respawn; setGrounded stands for stages 9 and 10.
        GameHarness.set("Camera", "lives", i(2));
        GameHarness.call(player, "setGrounded", new Object[]{Boolean.TRUE});
        setP("blood", 1);
        shootPlayer();
        assertTrue(waitP("state", 5, 3000));
    }

    public void testZeroBloodBlinksThenRespawnsWithALifeLess() throws Exception {
        GameHarness.set("Camera", "lives", i(2));
        setP("blood", 1);
        shootPlayer();
        assertTrue(waitP("state", 5, 3000));
        boolean shown = false, hidden = false;
        // State 5 blinks the player, so shown is seen both true and false; afterwards a life is
        // gone, blood is back to 100, hitPending is set and the player is back at the left edge of
        // the view.
        while (p("state") == 5) {
            if (Boolean.TRUE.equals(GameHarness.get(player, "shown")))
                shown = true;
            else
                hidden = true;
            Thread.sleep(10);
        }
        assertTrue(shown && hidden);
        assertEquals(1, GameHarness.getInt("Camera", "lives"));
        assertEquals(100, p("blood"));
        assertEquals(Boolean.TRUE, GameHarness.get(player, "hitPending"));
        assertTrue(p("posX") < GameHarness.getInt("Camera", "cameraX") + 30);
    }
}
