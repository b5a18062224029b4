/*
 * Enters the first zone and checks that a wave of type 3 starts with a zone cooldown of 200. It
 * takes a hit and clears all three enemies by their digits, then steps out and back in without
 * starting a new wave.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WaveTest {
    /** A zone starts a wave, enemies hurt at the front, digits kill them, the zone rests. */
    @Test
    public void waveIsFoughtAndZoneRests() throws Exception {
        GameCanvas game = Phone.newGame();
        Phone.toFirstZone();
        assertTrue(game.waves.active);
        assertEquals(3, game.waves.type);
        assertEquals(200, game.zoneCooldown[0]);
        Phone.waitFor(() -> game.hp < 50);
        while (game.waves.active) {
            Phone.hitEnemy();
        }
        assertEquals(0, game.waves.remaining);
        assertEquals(3, game.waves.activeCount);
        Phone.keys(-2, -1);
        assertEquals(6, Phone.y());
        assertFalse(game.waves.active);
        assertTrue(game.zoneCooldown[0] > 0);
    }
}
