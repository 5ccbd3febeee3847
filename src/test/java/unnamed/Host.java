package unnamed;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator inside the test JVM, so the tests reach the GameUtil and
 * SoundPlayer that it set up.
 */
final class Host {

    static GameMIDlet midlet;

    static synchronized GameMIDlet start() {
        if (midlet == null) {
            // Runs the MIDlet in this JVM on the system class loader, so tests share its static
            // classes.
            Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMIDlet"});
            midlet = (GameMIDlet) SoundPlayer.midlet;
        }
        return midlet;
    }

    // The host's static reset of both classes, then the MIDlet's start again.
    static void restart() throws Exception {
        // Closed before the reset, because startApp makes new players once players is null.
        if (SoundPlayer.players != null)
            for (Player p : SoundPlayer.players)
                p.close();
        GameUtil.staticSuperCleaningRoutine();
        SoundPlayer.staticSuperCleaningRoutine();
        midlet.startApp();
    }
}
