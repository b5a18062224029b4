import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Opens settings as main-menu entry 2 (screen 4). Select on row 0 switches sound on and then off,
 * and row 1 leads back to screen 1.
 */
public class SettingsTest {
    /** Select on the first row switches the sound; "back" returns to the main menu. */
    @Test
    public void soundSwitchAndBack() throws Exception {
        GameCanvas game = Phone.start();
        Phone.keys(-2, -2, -5);
        assertEquals(4, Phone.num("screen"));
        Phone.key(-5);
        assertTrue(game.soundOn);
        Phone.key(-5);
        assertFalse(game.soundOn);
        Phone.keys(-2, -5);
        assertEquals(1, Phone.num("screen"));
    }
}
