/*
 * Swaps the game's sound player for one that logs each play and stop. It then drives sound on, a
 * new game, hiding and showing, a wave with a shot and a hit, and the in-game menu, checking the
 * last call at each point.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SoundTest {
    static final List<String> played = new ArrayList<>();

    /** Records what the game asks of its player instead of playing it. */
    static class RecordingPlayer extends SoundPlayer {
        /**
         * Both methods lock the player, and last locks the same object, so last reads the list
         * under the same lock the game thread appends under.
         */
        public synchronized void playSound(int sound, boolean loop) {
            played.add("play " + sound + (loop ? " loop" : ""));
        }

        public synchronized void stopSound() {
            played.add("stop");
        }
    }

    static boolean last(String call) {
        synchronized (Phone.game.soundPlayer) {
            return played.size() > 0 && played.get(played.size() - 1).equals(call);
        }
    }

    /** Music with the game, a shot on a digit, a hit when hurt, quiet in waves and when hidden. */
    @Test
    public void soundFollowsTheGame() throws Exception {
        GameCanvas game = Phone.start();
        game.soundPlayer = new RecordingPlayer();
        // Settings (down twice, select), sound on (select), back (down, select), then new game
        // (select) on entry 0.
        Phone.keys(-2, -2, -5, -5, -2, -5, -5);
        assertEquals(5, Phone.num("screen"));
        assertTrue(last("play 0 loop"));
        game.hideNotify();
        assertTrue(last("stop"));
        assertEquals(true, Phone.get("paused"));
        game.showNotify();
        assertTrue(last("play 0 loop"));
        Phone.toFirstZone();
        // The start of the wave stops the music.
        Phone.waitFor(() -> last("stop"));
        Phone.waitFor(() -> game.waves.inUse[0]);
        // A digit key fires a shot, which plays sound 1.
        Phone.key(48 + game.waves.slotId[0]);
        assertTrue(played.contains("play 1"));
        // The hit sound follows the hp drop on the game thread.
        Phone.waitFor(() -> game.hp < 50 && played.contains("play 2"));
        while (game.waves.active) {
            Phone.hitEnemy();
        }
        // With the wave over, the music loop starts again.
        Phone.waitFor(() -> last("play 0 loop"));
        Phone.key(-6);
        assertTrue(last("stop"));
    }
}
