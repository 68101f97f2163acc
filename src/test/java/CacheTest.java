/*
 * Checks the cell cache kept in the CityB6 record store. A first visit makes the server receive
 * six type-1 messages and stores six records. A second visit sends none and still shows the
 * picture. After one cached image record is overwritten with bytes the game cannot use, the next
 * visit sends exactly one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CacheTest {
  /** Whether the cell holds a picture (150) whose image is there to be drawn. */
  private static boolean pictureShown() {
    // A toArray snapshot is walked, since the game's thread may change the Vector while the test
    // polls.
    for (Object element : GameScreen.world.elements.toArray()) {
      MapObject picture = element instanceof MapObject ? (MapObject) element : null;
      // The -1 test has to come before the lookup because variant is used as an index into
      // GameWorld.images.
      if (picture != null && picture.type == 150 && picture.variant != -1 && GameWorld.images[picture.variant] != null) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void theFirstVisitStoresTheCellAndItsImagesTheNextAsksForNoneAndAnUnreadableImageIsAskedForAgain() throws Exception {
    Midlet.enter(true, "cara", "pass1");
    CityServer.Client first = Midlet.server();
    assertEquals(6, first.received[1]);
    assertEquals(6, RecordStore.openRecordStore("CityB6", false).getNumRecords());
    Midlet.waitFor("the picture", CacheTest::pictureShown);
    Midlet.leave();

    Midlet.enter(false, "cara", "pass1");
    CityServer.Client second = Midlet.server();
    assertNotSame(first, second);
    assertEquals(0, second.received[1]);
    Midlet.waitFor("the picture on the cached visit", CacheTest::pictureShown);
    // The test expects the cached crate with id 2 to follow the server's move command to pixelX
    // 112, just as a freshly received one would.
    CityServer.command("move 2 28 24");
    Midlet.waitFor("the cached crate moved", () -> Arrays.stream(GameScreen.world.elements.toArray())
        .anyMatch(e -> ((Element) e).playerId == 2 && ((Element) e).pixelX == 112));
    Midlet.leave();

    for (Object entry : Main.game.rmsIndex) {
      Integer[] record = (Integer[]) entry;
      // Each rmsIndex entry is an Integer array. The one holding 1 and 102 in its first two slots
      // gives, in slot 3, the record id that is overwritten.
      if (record[0] == 1 && record[1] == 102) {
        RecordStore.openRecordStore("CityB6", false).setRecord(record[3], new byte[] {0, 1, 4, 0, 1, 2, 3, 4}, 0, 8);
      }
    }
    Midlet.enter(false, "cara", "pass1");
    assertEquals(1, Midlet.server().received[1]);
    Midlet.waitFor("the picture asked for again", CacheTest::pictureShown);
    Midlet.leave();
  }
}
