/*
 * Walks to map 1's sealed door with three items. It tries a crystal on open floor, a wrong crystal
 * on the seal, then the blue one, and checks the seal tile, the item list, the recorded tile
 * change and the way into map 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CrystalTest {
    /** Only the crystal of the seal's colour, used facing its door, breaks the seal. */
    @Test
    public void matchingCrystalBreaksSeal() throws Exception {
        Phone.newGame();
        Phone.walk(12);
        assertEquals(1, Phone.num("mapIndex"));
        assertEquals(3, ((byte[][]) Phone.get("items")).length);
        // Facing open floor: the crystal stays.
        Phone.useLastItem();
        assertEquals(3, ((byte[][]) Phone.get("items")).length);
        Phone.walk(4);
        // A purple crystal (type 3) on the blue seal (type 2's) leaves it.
        Phone.set("items", new byte[][] {{0, 9}, {1, 9}, {2, 1}, {3, 1}});
        Phone.useLastItem();
        assertEquals(13, Phone.map()[10][3]);
        assertEquals(4, ((byte[][]) Phone.get("items")).length);
        // Left twice from entry 0 wraps to 3 and then to 2, the blue crystal; select uses it and
        // the right soft key closes the items.
        Phone.keys(35, -3, -3, -5, -7);
        assertEquals(3, Phone.map()[10][3]);
        assertArrayEquals(new byte[][] {{0, 9}, {1, 9}, {3, 1}}, (byte[][]) Phone.get("items"));
        byte[][] changes = ((byte[][][]) Phone.get("tileChanges"))[1];
        // The last change of map 1 reads x 10, y 3, new tile 3.
        assertArrayEquals(new byte[] {10, 3, 3}, changes[changes.length - 1]);
        Phone.walk(1);
        assertEquals(2, Phone.num("mapIndex"));
    }
}
