/*
 * Walks a new game to the boss zone and waits for the boss's phase 3. A hit on its label digit
 * lowers its level by one. After its projectiles are cleared, level is set to 1 so that one last
 * hit ends the fight.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class BossTest {
    /** The boss climbs to phase 3, a hit on its label renews it, it sends projectiles and falls. */
    @Test
    public void bossFight() throws Exception {
        GameCanvas game = Phone.newGame();
        WaveManager waves = game.waves;
        Phone.walk(6);
        Phone.key(-4);
        Phone.walk(3);
        assertTrue(waves.attacking && waves.charging);
        assertEquals(7, waves.kind);
        assertEquals(75, waves.level);
        Phone.waitFor(() -> waves.phase == 3);
        // Key code 48 plus a digit is that digit's key, as '0' is 48.
        Phone.key(48 + waves.label);
        assertEquals(74, waves.level);
        // The new label is taken through nextId, so no projectile can carry the same digit.
        Field used = WaveManager.class.getDeclaredField("usedIds");
        used.setAccessible(true);
        int at = 0;
        while (WaveManager.order[at] != waves.label) {
            at++;
        }
        assertTrue(((boolean[]) used.get(waves))[at]);
        Phone.waitFor(() -> waves.inUse[0] && waves.inUse[1] && waves.inUse[2]);
        Phone.waitFor(() -> game.hp < 50);
        while (waves.inUse[0] || waves.inUse[1] || waves.inUse[2]) {
            Phone.hitEnemy();
        }
        // At level 1 the next label hit leaves 0, which ends the boss.
        waves.level = 1;
        Phone.key(48 + waves.label);
        assertEquals(0, waves.level);
        assertFalse(waves.active || waves.charging);
    }
}
