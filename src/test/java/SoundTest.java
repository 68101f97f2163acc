/*
 * Checks how the client handles server radio lines and music messages, pushing each message with
 * CityServer.command while Midlet drives the keys. Reflection reads MidiPlayer's private pl field,
 * then that player's sequence and loop count, so the assertions can tell which MIDI data is loaded
 * without any audio output. silentLine must run before any music plays.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

public class SoundTest {
  /**
   * Reads a declared field, private ones included; pass a null owner for a static field.
   */
  private static Object field(Object owner, Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** This machine has no sound device: Java's synthesizer gets a line that only keeps time. */
  private static void silentLine() throws Exception {
    // A one-element array lets the lambda keep the format given to open and return it from
    // getFormat.
    AudioFormat[] format = new AudioFormat[1];
    Object line = Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class<?>[] {SourceDataLine.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "open":
              format[0] = args == null ? format[0] : (AudioFormat) args[0];
              return null;
            case "getFormat":
              return format[0];
            case "getBufferSize":
            case "available":
              return 4096;
            case "write":
              // Sleeping and then reporting every requested byte as written (args[2] is the
              // length) makes the synthesizer pace itself as if a device were playing.
              Thread.sleep(10);
              return args[2];
            default:
              Class<?> type = method.getReturnType();
              // Primitive results get false, 0 or 0L, because a proxy returning null for a
              // primitive return type throws.
              return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
          }
        });
    Field testLine = Class.forName("com.sun.media.sound.SoftSynthesizer").getDeclaredField("testline");
    testLine.setAccessible(true);
    testLine.set(null, line);
  }

  /** The MIDI player's sequence, and its loop count. */
  private static String playing() throws Exception {
    Object player = field(null, MidiPlayer.class, "pl");
    Sequence sequence = player == null ? null : (Sequence) field(player, player.getClass(), "sequence");
    // Gives, for example, "99 -1": the sequence's resolution, then its loop count. Gives "none"
    // when there is no player or no sequence.
    return sequence == null ? "none" : sequence.getResolution() + " " + field(player, player.getClass(), "iLoopCount");
  }

  @Test
  public void theRadioLineScrollsThreeTimesAndTheFmCellAsksForAStation() throws Exception {
    Midlet.enter(true, "vera", "pass1");
    CityServer.command("say 2 Ля");
    // Colour 2 sends the text to the scrolling line rather than to chat, as the next assertion
    // checks.
    Midlet.waitFor("the radio line", () -> "Ля".equals(Main.game.scrollText));
    assertFalse(Midlet.chat().contains("Ля"));
    // Waiting first for one completed pass and then for the text to clear shows that it runs
    // exactly three passes before disappearing.
    Midlet.waitFor("the second time across", () -> Main.game.scrollLoops == 1);
    Midlet.waitFor("the end of the third", () -> Main.game.scrollText == null);
    assertEquals(3, Main.game.scrollLoops);

    // The server answers the typed 1015 with "FM " + 1015 / 10 + "." + 1015 % 10, which is FM
    // 101.5.
    Midlet.key(Midlet.LEFT_SOFT, Midlet.RIGHT, Midlet.FIRE, '1', '0', '1', '5', Midlet.FIRE);
    Midlet.waitFor("the station", () -> "FM 101.5".equals(Main.game.scrollText));
    Midlet.leave();
  }

  @Test
  public void musicPlaysANumberedTrackOrTheBytesOnlyWhileSoundIsOn() throws Exception {
    silentLine();
    Midlet.enter(true, "yana", "pass1");
    CityServer.command("music 130");
    // A looping sequence has count -1. The next track has resolution 104 and plays once (count 0).
    Midlet.waitFor("dance2, looping", () -> playing().equals("99 -1"));
    CityServer.command("music 5");
    Midlet.waitFor("track 8", () -> playing().equals("104 0"));
    CityServer.command("midi");
    // CityServer.midi builds its file at 480 ticks a beat, so that resolution identifies the
    // server's own bytes.
    Midlet.waitFor("the server's own", () -> playing().startsWith("480 "));
    Midlet.leave();

    // Opens settings, flips the first row (sound) off and leaves with the left soft key.
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE, Midlet.FIRE, Midlet.LEFT_SOFT);
    assertFalse(Main.game.soundEnabled);
    Midlet.enter(false, "yana", "pass1");
    Object before = field(null, MidiPlayer.class, "pl");
    CityServer.command("music 1");
    // This chat line is a marker. Once it shows, the music message before it has been handled, so
    // an unchanged pl proves the music was ignored.
    CityServer.command("say 0 после");
    Midlet.waitFor("the line after the music", () -> Midlet.chat().contains("после"));
    assertSame(before, field(null, MidiPlayer.class, "pl"));
    Midlet.leave();
  }
}
