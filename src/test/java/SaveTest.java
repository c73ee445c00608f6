/*
 * Checks the mode menu's continue entry and the game save behind it, driving the running game
 * through GameHarness reflection and key presses. One case empties the "save" record store and
 * expects the menu to stay. Another stores a stage, life count and mission through changeState(0),
 * overwrites them, and expects continue to bring the stored values back. The restart case runs
 * main twice in child JVMs that share one temporary user.home, so the "load" run reads the
 * file-backed record store that the "save" run wrote.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import junit.framework.TestCase;

import org.microemu.MIDletBridge;

public class SaveTest extends TestCase {
    /** Main menu, "start game", then the mode menu's second entry. */
    private static void chooseContinue() throws Exception {
        PauseTest.mainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
    }

    public void testWithoutSaveMenuStays() throws Exception {
        GameHarness.start();
        try {
            // Deleting the store first means continue finds no save; a store that is already
            // missing throws RecordStoreNotFoundException, which is ignored because the outcome is
            // the same.
            RecordStore.deleteRecordStore("save");
        } catch (RecordStoreNotFoundException e) {
        }
        chooseContinue();
        Thread.sleep(500);
        assertEquals(5, GameHarness.getInt("Camera", "screenId"));
        assertEquals(7, GameHarness.getInt("Camera", "subScreenId"));
    }

    public void testContinueResumesSavedGame() throws Exception {
        PauseTest.play();
        GameHarness.set("Camera", "stage", new Integer(1));
        GameHarness.set("Camera", "lives", new Integer(2));
        ((int[]) GameHarness.get("MissionManager", "missionStates"))[0] = 2;
        GameHarness.call("MissionManager", "setCurrentMission", new Object[]{new Integer(1)});
        GameHarness.call("Camera", "changeState", new Object[]{new Integer(0)});
        GameHarness.set("Camera", "stage", new Integer(5));
        GameHarness.set("Camera", "lives", new Integer(0));
        chooseContinue();
        assertTrue(GameHarness.waitFor("Camera", "screenId", 6, 20000));
        assertEquals(1, GameHarness.getInt("Camera", "stage"));
        assertEquals(2, GameHarness.getInt("Camera", "lives"));
        assertEquals(2, ((int[]) GameHarness.get("MissionManager", "missionStates"))[0]);
        assertEquals(1, ((Integer) GameHarness.call("MissionManager", "getCurrentMission")).intValue());
    }

    /** Two runs of the MIDlet in their own JVMs, sharing a file record store. */
    public void testSaveSurvivesRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        assertEquals(0, run(home, "save"));
        assertEquals(0, run(home, "load"));
        delete(home);
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file, which ends the recursion; children are removed
        // before their directory because a non-empty directory cannot be deleted.
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++)
            delete(inside[i]);
        f.delete();
    }

    private static int run(File home, String phase) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest", phase)
                .redirectErrorStream(true).redirectOutput(new File(home, phase + ".log")).start();
        // Returns the child's exit code, 0 for success; a child still running after 60 seconds is
        // killed and reported as -1, which assertEquals(0, ...) rejects.
        if (p.waitFor(60, TimeUnit.SECONDS))
            return p.exitValue();
        p.destroyForcibly();
        return -1;
    }

    /** One run with file RMS: "save" enters play at stage 3 with 2 lives; "load" exits 0 if it reads them back. */
    public static void main(String[] args) throws Exception {
        org.microemu.app.Headless.main(new String[]{"--rms", "file", "MyMIDlet"});
        while ((GameHarness.midlet = MIDletBridge.getCurrentMIDlet()) == null || Display.getDisplay(GameHarness.midlet).getCurrent() == null)
            Thread.sleep(50);
        if (args[0].equals("save")) {
            GameHarness.set("Camera", "stage", new Integer(3));
            GameHarness.set("Camera", "lives", new Integer(2));
            GameHarness.call("Camera", "changeState", new Object[]{new Integer(0)});
            System.exit(0);
        }
        // TouchControls.load must return Boolean.TRUE, and the stage and lives it restores must be
        // the 3 and 2 written by the save run; any other result exits with 1.
        boolean read = Boolean.TRUE.equals(GameHarness.call("TouchControls", "load"));
        System.exit(read && GameHarness.getInt("Camera", "stage") == 3 && GameHarness.getInt("Camera", "lives") == 2 ? 0 : 1);
    }
}
