package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundPlayerTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() {
        SoundPlayer.stopAll();
        // Turned back on, as one test leaves sound disabled.
        SoundPlayer.enabled = true;
    }

    static int state(int n) {
        return SoundPlayer.players[n].getState();
    }

    // Player n is STARTED and stops after its one rest; the host closes a player at its end, so
    // the players are made anew.
    static void assertPlaysOnce(int n) throws Exception {
        try {
            assertEquals(Player.STARTED, state(n));
            Thread.sleep(1500);
            assertNotEquals(Player.STARTED, state(n));
        } finally {
            // A player that reached its end is closed, so the tests that follow need fresh ones.
            Host.restart();
        }
    }

    @Test
    public void playStartsOnceOrLooping() throws Exception {
        SoundPlayer.play(0, true);
        assertEquals(Player.STARTED, state(0));
        // Each sound is a rest of about a second: a looping one is still playing after it.
        Thread.sleep(1500);
        assertEquals(Player.STARTED, state(0));
        SoundPlayer.stopAll();
        SoundPlayer.play(1, false);
        assertPlaysOnce(1);
    }

    @Test
    public void requestWhileStartedIsDroppedUntilStopped() {
        SoundPlayer.play(0, true);
        // Dropped because sound 0 is still started.
        SoundPlayer.play(1, true);
        assertEquals(Player.STARTED, state(0));
        assertNotEquals(Player.STARTED, state(1));
        SoundPlayer.stopAll();
        assertNotEquals(Player.STARTED, state(0));
        SoundPlayer.play(1, true);
        assertEquals(Player.STARTED, state(1));
    }

    @Test
    public void playAltPlaysTheFirstAlternateOnce() throws Exception {
        // The alternate at index soundCount + 0 plays once, even though true is passed.
        SoundPlayer.playAlt(5, true);
        assertPlaysOnce(2);
    }

    @Test
    public void playsNothingOutOfRangeOrDisabled() {
        // Index 2 is an alternate, outside the regular sounds 0 to soundCount - 1, so play ignores
        // it.
        SoundPlayer.play(2, true);
        SoundPlayer.play(-1, true);
        assertNotEquals(Player.STARTED, state(2));
        SoundPlayer.enabled = false;
        SoundPlayer.play(0, true);
        assertNotEquals(Player.STARTED, state(0));
    }
}
