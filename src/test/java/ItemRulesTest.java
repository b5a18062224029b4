/*
 * Uses hp and mana items near the limit of 999. It checks the counts, the removal of an emptied
 * entry and a select on an empty list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemRulesTest {
    /** A full value keeps the item; the last unit removes its entry; an empty list uses nothing. */
    @Test
    public void fullValuesAndLastUnits() throws Exception {
        GameCanvas game = Phone.newGame();
        game.hp = 999;
        Phone.keys(35, -5);
        assertEquals(999, game.hp);
        assertEquals(9, ((byte[][]) Phone.get("items"))[0][1]);
        game.hp = 50;
        for (int i = 0; i < 9; i++) {
            Phone.key(-5);
        }
        // Nine uses from 50 give 500, so each use adds 50, and the ninth use removes entry 0.
        assertEquals(500, game.hp);
        assertArrayEquals(new byte[][] {{1, 9}}, (byte[][]) Phone.get("items"));
        game.mana = 980;
        Phone.key(-5);
        // 980 plus 50 is capped at 999, and the use still costs a unit, leaving 8.
        assertEquals(999, game.mana);
        for (int i = 0; i < 8; i++) {
            game.mana = 0;
            Phone.key(-5);
        }
        assertEquals(0, ((byte[][]) Phone.get("items")).length);
        assertEquals(-1, Phone.num("itemIndex"));
        // With no items, select changes nothing and the screen stays 6.
        Phone.key(-5);
        assertEquals(6, Phone.num("screen"));
        Phone.key(-7);
        assertEquals(5, Phone.num("screen"));
    }
}
