/*
 * Plays at most one sound at a time from the players array, where indices below soundCount are
 * regular sounds and the altCount entries after them are alternates. The array and both counts are
 * package fields that must be filled before play or playAlt is called; the constructor only stores
 * the MIDlet, enables sound and clears the counts and current index.
 */
package unnamed;

import javax.microedition.media.Player;

import multime.FakeMIDlet;
import multime.MultiME;

final class SoundPlayer {

    static FakeMIDlet midlet;
    static boolean enabled;
    static int soundCount;
    static int altCount;
    private static int current;
    static Player[] players;

    static {
        MultiME.classLoaded("m");
    }

    public SoundPlayer(FakeMIDlet b) {
        midlet = b;
        current = -1;
        soundCount = 0;
        altCount = 0;
        enabled = true;
    }

    public static void play(int n, boolean loop) {
        // Out-of-range indices are ignored, so alternates are reachable only through playAlt.
        if (n < 0 || n >= soundCount)
            return;
        startPlayer(n, loop);
    }

    // Always plays the first alternate sound once; the arguments are ignored.
    public static void playAlt(int n, boolean loop) {
        n = 0;
        if (n < altCount)
            startPlayer(n + soundCount, false);
    }

    public static void stopAll() {
        try {
            // current is -1 when nothing has started; errors while stopping are swallowed.
            if (current >= 0) {
                players[current].stop();
                players[current].deallocate();
            }
            current = -1;
        } catch (Exception e) {
        }
    }

    // Starts a player unless the current one is still playing.
    private static void startPlayer(int n, boolean loop) {
        if (!enabled)
            return;
        // players itself is read outside the try, so a null array throws to the caller.
        if (players[n] != null) {
            try {
                // A request while the current player is still STARTED is dropped; otherwise the
                // old player is deallocated before the new one is prefetched. Example: current 2
                // stopped, play(5, true) frees 2, loops 5 forever and sets current to 5.
                if ((current < 0) || (players[current].getState() != Player.STARTED)) {
                    if (current >= 0) {
                        players[current].deallocate();
                    }
                    players[n].prefetch();
                    if (loop) {
                        players[n].setLoopCount(-1);
                    } else {
                        players[n].setLoopCount(1);
                    }
                    players[n].start();
                    current = n;
                }
            } catch (Exception e) {
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("m");
    }

    public static void staticSuperCleaningRoutine() {
        midlet = null;
        // With enabled false every later start request is ignored until the constructor runs
        // again.
        enabled = false;
        soundCount = 0;
        altCount = 0;
        current = 0;
        players = null;
    }
}
