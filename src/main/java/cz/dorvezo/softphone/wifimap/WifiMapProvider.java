/*
 * Contract for sources of hotspots in a map area. The caller runs fetch on its own thread, and it
 * blocks there. While it runs, the provider delivers results in batches through ResultCallback and
 * reports progress. It brackets the whole fetch with onProcessing(true) and onProcessing(false).
 * interrupt stops a running fetch, which then returns -1 instead of a count.
 */
package cz.dorvezo.softphone.wifimap;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Source of the hotspots in a map area. The area is a box given by its four edges, plus its
 * center and per-axis radius; results are delivered nearest to the center first.
 */
public interface WifiMapProvider {

    interface ResultCallback {
        /**
         * The hotspots found so far (one batch); called any number of times during a fetch.
         */
        void onResult(@NonNull List<Hotspot> hotspots);
    }

    interface ProgressCallback {
        /**
         * Reports how many of total units of work the current fetch has finished.
         */
        void onProgress(int done, int total);
    }

    interface ProcessingCallback {
        /**
         * True when a fetch starts and false when it ends, finished or interrupted.
         */
        void onProcessing(boolean processing);
    }

    /**
     * Runs on the calling thread until done or interrupted.
     *
     * @return the number of hotspots delivered, or -1 when interrupted
     */
    int fetch(double southLatitude, double westLongitude, double northLatitude, double eastLongitude,
              double centerLatitude, double centerLongitude, double radiusLatitude, double radiusLongitude,
              @NonNull ResultCallback resultCallback,
              @NonNull ProgressCallback progressCallback,
              @NonNull ProcessingCallback processingCallback);

    /**
     * Stops a running fetch.
     *
     * @return true if a fetch was running
     */
    boolean interrupt();
}
