import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Without a save, up from entry 0 wraps to 3 and down wraps back to 0; entry 1 opens help, screen
 * 3.
 */
public class MainMenuTest {
    /** Without a save the menu has four entries that wrap both ways; select runs the entry. */
    @Test
    public void menuWrapsAndSelectRunsEntry() throws Exception {
        Phone.start();
        assertEquals(false, Phone.get("hasSave"));
        Phone.key(-1);
        assertEquals(3, Phone.num("selected"));
        Phone.key(-2);
        assertEquals(0, Phone.num("selected"));
        Phone.keys(-2, -5);
        assertEquals(3, Phone.num("screen"));
    }
}
