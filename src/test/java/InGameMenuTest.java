/*
 * Opens the in-game menu with the left soft key and checks the wrap to its sixth entry. It then
 * runs entries 1 to 4 in turn and leaves by the last entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
    /** The left soft key opens the menu; each entry opens its screen and comes back. */
    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        Phone.newGame();
        Phone.key(-6);
        assertEquals(2, Phone.num("screen"));
        Phone.key(-1);
        assertEquals(5, Phone.num("selected"));
        Phone.keys(-2, -5);
        assertEquals(5, Phone.num("screen"));
        // Each row holds the downs from the top, the screen opened, the key that leaves it and the
        // screen after; settings (screen 4) is left by down and then select on its back row.
        int[][] entries = {{1, 6, -7, 5}, {2, 3, -7, 2}, {3, 4, -2, 2}, {4, 9, -7, 2}};
        for (int[] entry : entries) {
            // After an entry that returned to the game, the menu is reopened first.
            if (Phone.num("screen") == 5) {
                Phone.key(-6);
            }
            for (int i = 0; i < entry[0]; i++) {
                Phone.key(-2);
            }
            Phone.key(-5);
            assertEquals(entry[1], Phone.num("screen"));
            Phone.key(entry[2]);
            if (entry[1] == 4) {
                Phone.key(-5);
            }
            assertEquals(entry[3], Phone.num("screen"));
        }
        Phone.keys(-1, -5);
        assertEquals(1, Phone.num("screen"));
    }
}
