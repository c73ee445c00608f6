/*
 * Drives the purchase pages with key presses and checks which game state each step reaches and
 * which GameFlags fields end up set. play() brings the game to screen 6 on stage 0, and state()
 * switches game state with the fade waited out on both sides. assertState() and assertNoFlag()
 * poll and check the results. With SmsPayment.paid false, every purchase must leave all five flags
 * false; only the last case turns paid on, and it restores it afterwards.
 */
import junit.framework.TestCase;

/** The SMS purchase pages (game states 7-19) with the billing stand-in. */
public class ShopTest extends TestCase {
    private static final String[] FLAGS = {"weaponKey1", "weaponKey2", "hasWeapon", "unlocked", "hasBonusAmmo"};

    /** Play on stage 0, loaded through the loader when not in a stage yet. */
    private static void play() throws Exception {
        GameHarness.start();
        // Screen 6 is play; otherwise the test waits for screen 1, starts stage 0 itself, and
        // allows up to 15 s for the stage to load.
        if (GameHarness.getInt("Camera", "screenId") != 6) {
            GameHarness.waitFor("Camera", "screenId", 1, 8000);
            GameHarness.set("Camera", "stage", new Integer(0));
            GameHarness.call(GameHarness.canvas(), "changeScreen", new Object[]{new Integer(6)});
            assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 15000));
        }
        state(0);
    }

    /** Enters a game state once no fade runs (a fade holds the keys back), and waits for its own. */
    private static void state(int id) throws Exception {
        noFade();
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(id)});
        noFade();
    }

    private static void noFade() throws Exception {
        // Polls fadeIn every 20 ms and fails with "fade" after 250 polls, about 5 s.
        for (int i = 0; ((Boolean) GameHarness.get("Camera", "fadeIn")).booleanValue(); i++) {
            assertTrue("fade", i < 250);
            Thread.sleep(20);
        }
    }

    private static void assertState(int id) throws Exception {
        assertTrue("state " + id, GameHarness.waitFor("Camera", "gameState", id, 5000));
    }

    private static void assertNoFlag() throws Exception {
        for (int i = 0; i < FLAGS.length; i++)
            assertEquals(FLAGS[i], Boolean.FALSE, GameHarness.get("GameFlags", FLAGS[i]));
    }

    public void testShopPagesAnswerUnpaid() throws Exception {
        play();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertState(7);
        // Starting at entry 0, each pass buys entry i: FIRE opens page 8+i, and a second FIRE
        // passes states 12 and 11 and comes back to 7. DOWN then moves on, so after three passes
        // the selection is 3 and UP must give 2.
        GameHarness.set("Camera", "loadoutSelection", new Integer(0));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, GameHarness.getInt("Camera", "loadoutSelection"));
            GameHarness.press(GameHarness.FIRE);
            assertState(8 + i);
            GameHarness.press(GameHarness.FIRE);
            assertState(12);
            assertState(11);
            assertState(7);
            GameHarness.press(GameHarness.DOWN);
        }
        assertNoFlag();
        GameHarness.press(GameHarness.UP);
        assertEquals(2, GameHarness.getInt("Camera", "loadoutSelection"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertState(0);
    }

    public void testLockedDoorUnpaidGoesToMainMenu() throws Exception {
        play();
        Object door = ((Object[]) GameHarness.get("Camera", "doors"))[0];
        GameHarness.call(door, "setOpen", new Object[]{Boolean.TRUE});
        assertState(15);
        GameHarness.press(GameHarness.FIRE);
        assertState(17);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 6000));
        assertNoFlag();
    }

    public void testGameOverUnpaidFailScreenKeys() throws Exception {
        play();
        // Lives of -1 with the player in state 2 reach state 16. An unpaid FIRE goes through 13 to
        // 4 with lives still -1. From there the left soft key restarts play, and from state 4
        // again the right soft key reaches screen 5.
        GameHarness.set("Camera", "lives", new Integer(-1));
        GameHarness.set(GameHarness.get("Camera", "player"), "state", new Integer(2));
        assertState(16);
        GameHarness.press(GameHarness.FIRE);
        assertState(13);
        assertState(4);
        assertEquals(-1, GameHarness.getInt("Camera", "lives"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 15000));
        assertState(0);
        state(4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor("Camera", "screenId", 5, 5000));
    }

    public void testStoryKeyAndFourthEntryOpenNotice() throws Exception {
        play();
        state(1);
        GameHarness.press(GameHarness.UP);
        assertState(18);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertState(0);
        state(7);
        GameHarness.set("Camera", "loadoutSelection", new Integer(3));
        GameHarness.press(GameHarness.FIRE);
        assertState(18);
        GameHarness.press(GameHarness.FIRE);
        assertState(19);
        assertState(0);
        assertNoFlag();
    }

    public void testPaidTurnsOnOnlyTheBoughtFlagAndReviveAddsLife() throws Exception {
        play();
        // With paid set, page 8 goes straight to 11 without state 12, and only FLAGS[0],
        // weaponKey1, turns true. The revive page then raises lives from -1 to 0.
        GameHarness.set("SmsPayment", "paid", Boolean.TRUE);
        try {
            state(8);
            GameHarness.press(GameHarness.FIRE);
            assertState(11);
            for (int i = 0; i < FLAGS.length; i++)
                assertEquals(FLAGS[i], Boolean.valueOf(i == 0), GameHarness.get("GameFlags", FLAGS[i]));
            GameHarness.set("Camera", "lives", new Integer(-1));
            state(16);
            GameHarness.press(GameHarness.FIRE);
            assertState(0);
            assertEquals(0, GameHarness.getInt("Camera", "lives"));
        } finally {
            // Turns paid and the bought flag back off, so the game is left unpaid with no flag
            // set.
            GameHarness.set("SmsPayment", "paid", Boolean.FALSE);
            GameHarness.set("GameFlags", "weaponKey1", Boolean.FALSE);
        }
    }
}
