/*
 * Walks through map 0's door at x 10 and back through map 1's door at x 1. It checks the map,
 * place and facing each way, and the door overlays kept for each map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTest {
    /** A door loads its target map, place and facing; visited doors are kept for the mini-map. */
    @Test
    public void doorsLeadBothWays() throws Exception {
        Phone.newGame();
        Phone.walk(9);
        assertEquals(1, Phone.num("mapIndex"));
        assertEquals(2, Phone.x());
        assertEquals(3, Phone.y());
        assertEquals(1, Phone.num("facing"));
        // Two right turns make facing 1 into 3, so one step goes back through the door at x 1.
        Phone.keys(-4, -4);
        Phone.walk(1);
        assertEquals(0, Phone.num("mapIndex"));
        assertEquals(9, Phone.x());
        assertEquals(3, Phone.num("facing"));
        byte[][][] overlays = (byte[][][]) Phone.get("overlays");
        assertArrayEquals(new byte[][] {{10, 3, 8}}, overlays[0]);
        assertArrayEquals(new byte[][] {{1, 3, 10}}, overlays[1]);
    }
}
