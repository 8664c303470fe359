/*
 * STAND-IN for the Wi-Fi hotspot map service that WimanEngine's native code queried (a remote
 * server that can't be had here). It holds the hotspots it is given and answers a map-box query
 * with those inside the box, nearest to the center first, in batches through the provider
 * callbacks; interrupt() stops a running query.
 */
package cz.dorvezo.hotspots;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.Hotspot;
import cz.dorvezo.softphone.wifimap.WifiMapProvider;
import cz.dorvezo.softphone.wiman.WimanHotspot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class HotspotService {

    /**
     * Batches here always hold 20 hotspots, except the last, whatever the size of the box.
     */
    private static final int BATCH = 20;
    private static final HotspotService INSTANCE = new HotspotService();

    private final List<WimanHotspot> mHotspots = new ArrayList<>();
    private volatile boolean mRunning;
    private volatile boolean mInterrupted;

    public static HotspotService instance() {
        return INSTANCE;
    }

    /** Adds a hotspot record to the service's data. */
    public void add(@NonNull WimanHotspot hotspot) {
        synchronized (mHotspots) {
            mHotspots.add(hotspot);
        }
    }

    /**
     * @return the number of hotspots delivered, or -1 when interrupted
     * @see WifiMapProvider#fetch
     */
    public synchronized int query(double south, double west, double north, double east,
                                  double centerLat, double centerLon, double radiusLat, double radiusLon,
                                  @NonNull WifiMapProvider.ResultCallback result,
                                  @NonNull WifiMapProvider.ProgressCallback progress,
                                  @NonNull WifiMapProvider.ProcessingCallback processing) {
        mInterrupted = false;
        mRunning = true;
        processing.onProcessing(true);
        try {
            List<Hotspot> found = new ArrayList<>();
            synchronized (mHotspots) {
                for (WimanHotspot h : mHotspots) {
                    boolean lonInside = west <= east ? h.longitude >= west && h.longitude <= east
                            : h.longitude >= west || h.longitude <= east; // box across the 180th meridian
                    if (h.latitude >= south && h.latitude <= north && lonInside) found.add(h);
                }
            }
            // The radii only scale the distance used by the sort and limit nothing, since the box
            // alone decides what is delivered. A zero radius is raised to 1e-9 so the sort never
            // divides by zero.
            double rLat = Math.max(Math.abs(radiusLat), 1e-9), rLon = Math.max(Math.abs(radiusLon), 1e-9);
            found.sort(Comparator.comparingDouble(h -> Math.pow((h.latitude - centerLat) / rLat, 2)
                    + Math.pow((h.longitude - centerLon) / rLon, 2)));
            int done = 0;
            while (done < found.size()) {
                if (mInterrupted) return -1;
                int end = Math.min(done + BATCH, found.size());
                result.onResult(new ArrayList<>(found.subList(done, end)));
                done = end;
                progress.onProgress(done, found.size());
            }
            return mInterrupted ? -1 : done;
        } finally {
            mRunning = false;
            processing.onProcessing(false);
        }
    }

    /** @return true if a query was running and is now told to stop */
    public boolean interrupt() {
        if (!mRunning) return false;
        mInterrupted = true;
        return true;
    }
}
