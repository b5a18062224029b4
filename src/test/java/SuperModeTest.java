/*
 * In the first zone, * (key 42) turns super mode on. One hit costs 1 mana and kills an enemy,
 * leaving 2. At 1 mana the mode turns itself off, and the next hit leaves the enemy 1 health
 * without costing mana.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SuperModeTest {
    /** * toggles super mode: a hit does 2 and costs 1 mana; below 2 mana it switches off. */
    @Test
    public void superModeCostsManaAndSwitchesOff() throws Exception {
        GameCanvas game = Phone.newGame();
        Phone.toFirstZone();
        Phone.key(42);
        assertTrue(game.superMode);
        Phone.waitFor(() -> game.waves.inUse[0]);
        Phone.key(48 + game.waves.slotId[0]);
        assertEquals(49, game.mana);
        assertEquals(2, game.waves.remaining);
        game.mana = 1;
        Phone.waitFor(() -> !game.superMode);
        Phone.waitFor(() -> game.waves.inUse[1]);
        Phone.key(48 + game.waves.slotId[1]);
        assertEquals(1, game.mana);
        assertEquals(1, game.waves.health[1]);
    }
}
