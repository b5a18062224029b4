/*
 * Starts the MIDlet and checks that it reaches the main menu, screen 1, with the menu background
 * and all 13 menu words loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    /** The splash runs, the menu images load and the main menu opens. */
    @Test
    public void startReachesMainMenu() throws Exception {
        Phone.start();
        assertEquals(1, Phone.num("screen"));
        assertNotNull(Phone.get("menuBg"));
        assertEquals(13, ((Object[]) Phone.get("menuWords")).length);
    }
}
