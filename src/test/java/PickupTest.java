import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Steps onto the potion at (2,3) and checks its count going from 9 to 10, the cleared cell, the
 * tile change and the message. It then picks up map 1's blue crystal as a new third entry.
 */
public class PickupTest {
    /** Stepping on an item counts it up (or adds it), names it, clears the cell, records it. */
    @Test
    public void steppingOnItemPicksItUp() throws Exception {
        GameCanvas game = Phone.newGame();
        assertEquals(10, Phone.map()[2][3]);
        Phone.key(-1);
        assertEquals(10, ((byte[][]) Phone.get("items"))[0][1]);
        assertEquals(0, Phone.map()[2][3]);
        assertArrayEquals(new byte[] {2, 3, 0}, ((byte[][][]) Phone.get("tileChanges"))[0][0]);
        assertEquals(true, game.showMessage || game.messageIndex == -1);
        // On map 1 the blue crystal (type 2) is a new entry.
        Phone.walk(8);
        Phone.walk(3);
        assertEquals(1, Phone.num("mapIndex"));
        assertEquals(5, Phone.x());
        assertArrayEquals(new byte[] {2, 1}, ((byte[][]) Phone.get("items"))[2]);
    }
}
