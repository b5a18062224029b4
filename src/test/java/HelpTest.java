/*
 * Opens help as main-menu entry 1. Left at page 0 and seven rights must stop at pages 0 and 6, and
 * back must return to screen 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    /** Seven pages, paging stops at both ends, back returns to the main menu. */
    @Test
    public void helpPagesStopAtEnds() throws Exception {
        Phone.start();
        Phone.keys(-2, -5);
        assertEquals(3, Phone.num("screen"));
        Phone.key(-3);
        assertEquals(0, Phone.num("selected"));
        for (int i = 0; i < 7; i++) {
            Phone.key(-4);
        }
        assertEquals(6, Phone.num("selected"));
        Phone.key(-7);
        assertEquals(1, Phone.num("screen"));
    }
}
