import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CacheTest {
  @Test
  public void theFirstVisitStoresTheCellAndItsImagesAndTheNextAsksForNone() throws Exception {
    Midlet.enter(true, "cara", "pass1");
    CityServer.Client first = Midlet.server();
    assertEquals(6, first.received[1]);
    assertEquals(6, RecordStore.openRecordStore("CityB6", false).getNumRecords());
    Midlet.leave();

    Midlet.enter(false, "cara", "pass1");
    CityServer.Client second = Midlet.server();
    assertNotSame(first, second);
    assertEquals(0, second.received[1]);
    Midlet.leave();
  }
}
