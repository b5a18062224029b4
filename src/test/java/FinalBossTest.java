/*
 * Uses the last item at each sealed door of maps 1 to 5, then walks map 6 to the final boss and
 * beats it. It checks that a secondary's hit effect appears before any projectile has a path, and
 * that ending screen 12 leads to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinalBossTest {
    /** Through every sealed door to map 6, where beating the final boss plays the ending. */
    @Test
    public void finalBossOpensEnding() throws Exception {
        GameCanvas game = Phone.newGame();
        Phone.walk(9);
        for (int map = 1; map <= 5; map++) {
            Phone.walk(7);
            // Each map's last item is taken to be the crystal that matches its seal.
            Phone.useLastItem();
            Phone.walk(1);
        }
        assertEquals(6, Phone.num("mapIndex"));
        Phone.walk(20);
        Phone.key(-4);
        Phone.walk(18);
        WaveManager waves = game.waves;
        assertTrue(waves.dualMode);
        assertEquals(100, waves.level);
        Phone.waitFor(() -> waves.phase == 3);
        // A secondary's hit shows on its own point, before any projectile has a path.
        waves.counter = 0;
        Phone.waitFor(() -> !game.effect.free[3]);
        assertNull(waves.paths[0]);
        assertEquals(98, game.effect.yPos[3], 5);
        waves.level = 1;
        Phone.key(48 + waves.label);
        Phone.waitScreen(12);
        assertFalse(waves.dualMode);
        Phone.waitScreen(1);
    }
}
