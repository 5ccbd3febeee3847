package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import multime.FakeMIDlet;

/**
 * Starts the game's static classes: the tables of GameUtil and the players of SoundPlayer.
 */
public class GameMIDlet extends FakeMIDlet {

    // Regular sounds first, then the alternates, as SoundPlayer.players holds them.
    private static final String[] SOUNDS = {"/sound0.mid", "/sound1.mid"};
    private static final String[] ALT_SOUNDS = {"/alt0.mid"};

    // Sets up once, and again after the host's static reset has cleared the players.
    protected void startApp() {
        // Returning while players is set keeps a second start from loading the sounds again; after
        // a static reset it is null and setup runs anew.
        if (SoundPlayer.players != null)
            return;
        new GameUtil(this);
        GameUtil.initTables();
        new SoundPlayer(this);
        // Slot i below SOUNDS.length holds a regular sound and the rest hold alternates, so with
        // two sounds and one alternate, /alt0.mid sits at 2.
        Player[] players = new Player[SOUNDS.length + ALT_SOUNDS.length];
        for (int i = 0; i < players.length; i ++) {
            String name = i < SOUNDS.length ? SOUNDS[i] : ALT_SOUNDS[i - SOUNDS.length];
            try {
                // A sound that fails to load leaves its slot null and the loop goes on to the
                // next.
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            } catch (Exception e) {
            }
        }
        // Set only after every slot is filled, so the guard above never sees a half-built array.
        SoundPlayer.players = players;
        SoundPlayer.soundCount = SOUNDS.length;
        SoundPlayer.altCount = ALT_SOUNDS.length;
    }

    protected void pauseApp() {
        SoundPlayer.stopAll();
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stopAll();
    }
}
