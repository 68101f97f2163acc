import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CacheTest {
  /** Whether the cell holds a picture (150) whose image is there to be drawn. */
  private static boolean pictureShown() {
    for (Object element : GameScreen.world.elements.toArray()) {
      MapObject picture = element instanceof MapObject ? (MapObject) element : null;
      if (picture != null && picture.type == 150 && picture.variant != -1 && GameWorld.images[picture.variant] != null) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void theFirstVisitStoresTheCellAndItsImagesAndTheNextAsksForNoneAndStillShowsThePicture() throws Exception {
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
    Midlet.leave();
  }
}
