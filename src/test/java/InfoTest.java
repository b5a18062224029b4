/*
 * In-game menu entry 4 (screen 9) opens the area map, then the story, which returns to screen 9 by
 * itself. It then opens a hint text, which scrolls down and stops at 0 going up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InfoTest {
    /** Area map, the story that returns by itself, and the scrolling hint texts. */
    @Test
    public void infoScreens() throws Exception {
        Phone.newGame();
        Phone.keys(-6, -2, -2, -2, -2, -5);
        assertEquals(9, Phone.num("screen"));
        Phone.key(-5);
        assertEquals(7, Phone.num("screen"));
        Phone.key(-7);
        Phone.keys(-2, -5);
        Phone.waitScreen(9);
        Phone.keys(-2, -5);
        assertEquals(11, Phone.num("screen"));
        Phone.key(-2);
        assertTrue(Phone.num("scrollPos") > 0);
        for (int i = 0; i < 20 && Phone.num("scrollPos") > 0; i++) {
            Phone.key(-1);
        }
        Phone.key(-1);
        assertEquals(0, Phone.num("scrollPos"));
        Phone.keys(-7, -2, -2, -2, -2);
        assertEquals(6, Phone.num("selected"));
        // Four downs from entry 2 reach entry 6 and move the top of the list to 4.
        assertEquals(4, Phone.num("scrollTop"));
        Phone.key(-5);
        assertEquals(3, ((String[]) Phone.get("lines")).length);
        Phone.keys(-7, -7);
        assertEquals(2, Phone.num("screen"));
    }
}
