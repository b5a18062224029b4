/*
 * Checks, through keys sent by Phone, that forward and back steps into walls, and a forward step
 * into a sealed door, leave the player's x where it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BlockTest {
    /** A wall stops a step forward and back; so does a sealed door. */
    @Test
    public void wallsAndSealsBlock() throws Exception {
        GameCanvas game = Phone.newGame();
        Phone.key(-2);
        assertEquals(1, Phone.x());
        // Two left turns from facing 1 give facing 3, toward the wall at x 0.
        Phone.keys(-3, -3);
        assertTrue(game.blocked[3]);
        Phone.key(-1);
        assertEquals(1, Phone.x());
        // Through the door of map 0 to map 1, whose far door carries seal 0.
        Phone.keys(-4, -4);
        Phone.walk(9);
        assertEquals(1, Phone.num("mapIndex"));
        Phone.walk(7);
        assertEquals(9, Phone.x());
        // Cell (10,3) of map 1 holds 13, the sealed door just ahead of x 9.
        assertEquals(13, Phone.map()[10][3]);
        Phone.key(-1);
        assertEquals(9, Phone.x());
    }
}
