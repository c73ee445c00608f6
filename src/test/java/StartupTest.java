import junit.framework.TestCase;

public class StartupTest extends TestCase {
    public void testLogoThenTitle() throws Exception {
        GameHarness.start();
        assertEquals(0, GameHarness.getInt("Camera", "screenId"));
        assertTrue(GameHarness.waitFor("Camera", "screenId", 1, 8000));
    }
}
