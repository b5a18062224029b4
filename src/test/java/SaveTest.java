/*
 * Breaks map 1's seal and leaves through the menu, which saves. It then spoils the live state and
 * continues, checking that map, place, hp, items, overlays and tile changes come back from the
 * records. Finally, a new game lost over the save must leave no continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    /** Leaving through the menu saves; continue restores place, values, items and map changes. */
    @Test
    public void saveAndContinue() throws Exception {
        GameCanvas game = Phone.newGame();
        // Nine steps reach map 1 at x 2, seven more face the seal from x 9, and the last item
        // opens it.
        Phone.walk(16);
        Phone.useLastItem();
        Phone.keys(-6, -1, -5);
        assertEquals(1, Phone.num("screen"));
        assertTrue(game.readRecordExists("save") && game.readRecordExists("modify"));
        // Five entries now, "continue" first.
        Phone.key(-1);
        assertEquals(4, Phone.num("selected"));
        Phone.key(-2);
        // Each value set here differs from the saved one, so each assertion below holds only if
        // continue reloads it.
        game.hp = 1;
        Phone.set("playerX", (byte) 1);
        Phone.set("mapIndex", (byte) 0);
        Phone.set("items", new byte[0][2]);
        Phone.set("overlays", new byte[7][0][3]);
        Phone.set("tileChanges", new byte[7][0][3]);
        Phone.key(-5);
        assertEquals(5, Phone.num("screen"));
        assertEquals(1, Phone.num("mapIndex"));
        assertEquals(9, Phone.x());
        assertEquals(3, Phone.y());
        assertEquals(1, Phone.num("facing"));
        assertEquals(50, game.hp);
        // Both potions on map 0 were picked up on the way, each going from 9 to 10, hence the two
        // changes recorded for map 0.
        assertArrayEquals(new byte[][] {{0, 10}, {1, 10}}, (byte[][]) Phone.get("items"));
        assertEquals(0, Phone.map()[5][3]);
        assertEquals(3, Phone.map()[10][3]);
        assertArrayEquals(new byte[][] {{10, 3, 8}}, ((byte[][][]) Phone.get("overlays"))[0]);
        assertEquals(2, ((byte[][][]) Phone.get("tileChanges"))[0].length);
        // A new game over the save, then lost, leaves no continue that would pair the old save
        // with the new game's empty "modify".
        Phone.keys(-6, -1, -5, -2, -5);
        game.hp = 1;
        Phone.toFirstZone();
        Phone.waitScreen(1);
        assertEquals(false, Phone.get("hasSave"));
    }
}
