/*
 * Turns right and left through facings 0 to 3 and checks the view's blocked cells ahead. It then
 * steps forward and back along x from (1,3).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    /** Left and right turn, up steps forward, down steps back; the view follows. */
    @Test
    public void turnsAndSteps() throws Exception {
        GameCanvas game = Phone.newGame();
        Phone.key(-4);
        assertEquals(2, Phone.num("facing"));
        Phone.keys(-3, -3);
        assertEquals(0, Phone.num("facing"));
        // Facing up from (1,3): floor at y 2 and 1, the wall ring at y 0, three cells ahead.
        assertTrue(game.blocked[1]);
        assertFalse(game.blocked[3]);
        // A right turn from 0 faces 1, along x, so forward gives x 2 and back gives x 1.
        Phone.key(-4);
        Phone.key(-1);
        assertEquals(2, Phone.x());
        Phone.key(-2);
        assertEquals(1, Phone.x());
        assertEquals(3, Phone.y());
    }
}
