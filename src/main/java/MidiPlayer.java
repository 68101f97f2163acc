/*
 * Plays MIDI music from bundled resources or from raw bytes through one shared static Player, so a
 * new sound replaces the current one. playTrack and playBytes both call closePlayer to tear down
 * the previous player, then create, realize and start a new one. stopAll only stops playback and
 * leaves the player to be closed by the next play call. Nothing plays while Main.game.soundEnabled
 * is false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer
    implements PlayerListener
{
    /**
     * Shared by every instance and by the static stopAll; null when no player is loaded.
     */
    private static Player pl = null;

    /**
     * Indexed by the track number passed to playTrack.
     */
    private static final String[] TRACKS =  {
        "/mid/title.mid",
        "/mid/dance0.mid",
        "/mid/dance1.mid",
        "/mid/dance2.mid",
        "/mid/dance3.mid",
        "/mid/dance4.mid",
        "/mid/ring.mid",
        "/mid/ring2.mid",
        "/mid/5.mid",
        "/mid/6.mid",
        "/mid/7.mid",
        "/mid/8.mid",
        "/mid/9.mid",
    };

    public MidiPlayer() {

    }

    public final void playerUpdate(Player player, String s, Object obj) {
    }

    /**
     * Takes the player down its lifecycle in order: stop if started, free resources if realized or
     * prefetched, then close. Any exception is printed and swallowed before the reference is
     * cleared, so pl can stay set after a failure.
     */
    private static void closePlayer()
    {
        try {
            if (pl != null)
            {
                if (pl.getState() == Player.STARTED) {
                    pl.stop();
                }
                if (pl.getState() == Player.REALIZED || pl.getState() == Player.PREFETCHED) {
                    pl.deallocate();
                }
                if (pl.getState() != Player.CLOSED) {
                    pl.close();
                }
                pl = null;
            }
        }
        catch(Exception ex) {
          System.out.println("SPlayer: " + ex);
        }
    }


    private void openTrack(int i)
            throws Exception {
        try {
            closePlayer();
            if (TRACKS[i] != null)
            {
                // The path is resolved against this class, so the leading slash refers to the root
                // of the bundled resources.
                pl = Manager.createPlayer(getClass().getResourceAsStream(TRACKS[i]), "audio/midi");
                pl.realize();
            }
        }
        catch(Exception e) {
            System.out.println("SPlayer: " + e);
        }
    }

    public final void playTrack(int i, boolean loop)
    {
        System.out.println("Play: " + i);
        if (!Main.game.soundEnabled) return;
        // Indexes at or past the end of the table are ignored without a message.
        if(i < TRACKS.length)
        try {
            openTrack(i);
            // A loop count of -1 makes the player repeat indefinitely; it has to be set before
            // start.
            if(loop) pl.setLoopCount(-1);
            if (pl != null) {
                pl.start();
            }
        }
        catch(Exception ex) {
            System.out.println("SPlayer: " + ex);
        }
    }

    public static void stopAll()
    {
        System.out.println("StopAll");
        
         if (pl != null)
            try {
                pl.stop();
            } catch (Exception e) {
                System.out.println("Exception: " + e.getMessage());
            }

    }

    public final void playBytes(byte[] b) {
        try {
            if (!Main.game.soundEnabled) return;
            closePlayer();
            // The byte array is wrapped in a stream, which is closed once playback has started.
            ByteArrayInputStream bstream = new ByteArrayInputStream(b);
            pl = Manager.createPlayer(bstream, "audio/midi");
            pl.realize();
            pl.start();
            bstream.close();
        } catch (Exception e) {
            return;
        }
    }

}
