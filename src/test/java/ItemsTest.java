import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Opens the items with # (key 35) and wraps the cursor right over the two entries. It then uses
 * the mana item and closes with the right soft key.
 */
public class ItemsTest {
    /** # opens the items, the cursor wraps, mana is used, the right soft key goes back. */
    @Test
    public void browseAndUseItem() throws Exception {
        GameCanvas game = Phone.newGame();
        Phone.key(35);
        assertEquals(6, Phone.num("screen"));
        Phone.key(-4);
        assertEquals(1, Phone.num("itemIndex"));
        Phone.key(-4);
        assertEquals(0, Phone.num("itemIndex"));
        // Left from 0 wraps to 1; using it lifts mana from 50 to 100 and its count from 9 to 8.
        Phone.keys(-3, -5);
        assertEquals(100, game.mana);
        assertEquals(8, ((byte[][]) Phone.get("items"))[1][1]);
        Phone.key(-7);
        assertEquals(5, Phone.num("screen"));
    }
}
