/*
 * Sets hp to 1 so the first zone's first hit ends the game. It then checks the return to the main
 * menu with no save record and no continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    /** At 0 hp the game ends and the main menu opens, with nothing saved. */
    @Test
    public void deathReturnsToMenuUnsaved() throws Exception {
        GameCanvas game = Phone.newGame();
        game.hp = 1;
        Phone.toFirstZone();
        Phone.waitFor(() -> !game.started);
        Phone.waitScreen(1);
        assertFalse(game.readRecordExists("save"));
        assertEquals(false, Phone.get("hasSave"));
    }
}
