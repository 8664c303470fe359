/*
 * Exercises WimanEngine.fetch over a box around central Prague, with hotspots registered once in
 * the shared HotspotService by the static block. fetch returns the number of hotspots delivered,
 * or -1 when interrupted. It hands batches to the result callback, reports progress as done and
 * total counts and signals processing as booleans, all of which the tests record in fields.
 */
package cz.dorvezo.browser;

import org.junit.Test;

import cz.dorvezo.hotspots.HotspotService;
import cz.dorvezo.softphone.wifimap.Hotspot;
import cz.dorvezo.softphone.wifimap.WifiMapProvider;
import cz.dorvezo.softphone.wiman.WimanEngine;
import cz.dorvezo.softphone.wiman.WimanHotspot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Wi-Fi hotspots of a map box through WimanEngine. */
public class WimanTest {

	private final WimanEngine engine = new WimanEngine();
	private final List<Object> processing = new ArrayList<>();
	/**
	 * Replaced, not changed in place, by each progress report, so after fetch it holds the last
	 * done and total pair.
	 */
	private int[] progress = new int[2];

	static {
		// Prague's center is 50.087, 14.421; Brno lies outside the box.
		HotspotService service = HotspotService.instance();
		service.add(new WimanHotspot(1, "Far", "Street 1", "Prague", 1, 0, 50.10, 14.46, null));
		service.add(new WimanHotspot(2, "Near", "Street 2", "Prague", 1, 0, 50.088, 14.42, "fb2"));
		service.add(new WimanHotspot(3, "Brno", "Street 3", "Brno", 1, 0, 49.19, 16.60, null));
		// Thirty hotspots at a single point inside the box make the result large enough that an
		// interrupt during the first batch leaves fewer than all 32 delivered.
		for (int i = 0; i < 30; i++)
			service.add(new WimanHotspot(100 + i, "Ring" + i, "Ring", "Prague", 2, 1, 50.05, 14.38, null));
	}

	private int fetch(WifiMapProvider.ResultCallback result) {
		// The corners 50.0,14.3 and 50.2,14.6 enclose both Prague points and the ring but not Brno
		// at 49.19,16.60; the centre 50.087,14.421 sets the distance order, so Near comes before
		// Far.
		return engine.fetch(50.0, 14.3, 50.2, 14.6, 50.087, 14.421, 0.1, 0.15, result,
				(done, total) -> progress = new int[]{done, total}, processing::add);
	}

	@Test
	public void fetchDeliversHotspotsInsideNearestFirst() {
		List<Hotspot> found = new ArrayList<>();
		assertEquals(32, fetch(found::addAll));
		List<String> names = new ArrayList<>();
		for (Hotspot hotspot : found) names.add(hotspot.name);
		assertEquals(Arrays.asList("Near", "Far"), names.subList(0, 2));
		assertFalse(names.contains("Brno"));
		assertEquals("fb2", ((WimanHotspot) found.get(0)).facebookId);
		// Processing is reported once as true at the start and once as false at the end.
		assertEquals(Arrays.asList(true, false), processing);
		assertEquals(32, progress[0]);
		assertEquals(32, progress[1]);
	}

	@Test
	public void interruptStopsFetch() {
		// Interrupting an idle engine returns false; called from the callback, it stops the
		// running fetch, which returns -1 yet still reports processing as false.
		assertFalse(engine.interrupt());
		List<Hotspot> found = new ArrayList<>();
		assertEquals(-1, fetch(batch -> {
			found.addAll(batch);
			engine.interrupt();
		}));
		assertTrue(found.size() < 32);
		assertEquals(Arrays.asList(true, false), processing);
	}
}
