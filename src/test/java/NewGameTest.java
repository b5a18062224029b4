import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Picks new game and checks the start: map 0, (1,3), facing 1, 50 hp and 50 mana, and nine each of
 * items 0 and 1. It also checks for a 14-byte zeroed modify record and no save.
 */
public class NewGameTest {
    /** A new game starts on map 0 with the starting values and writes an empty "modify". */
    @Test
    public void newGameStartsFresh() throws Exception {
        GameCanvas game = Phone.newGame();
        assertEquals(0, Phone.num("mapIndex"));
        assertEquals(1, Phone.x());
        assertEquals(3, Phone.y());
        assertEquals(1, Phone.num("facing"));
        assertEquals(50, game.hp);
        assertEquals(50, game.mana);
        assertArrayEquals(new byte[][] {{0, 9}, {1, 9}}, (byte[][]) Phone.get("items"));
        assertArrayEquals(new byte[14], game.readRecord("modify", 1));
        assertEquals(false, game.readRecordExists("save"));
    }
}
