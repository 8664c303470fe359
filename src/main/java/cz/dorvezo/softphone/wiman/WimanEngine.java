package cz.dorvezo.softphone.wiman;

import androidx.annotation.NonNull;

import cz.dorvezo.hotspots.HotspotService;
import cz.dorvezo.softphone.wifimap.WifiMapProvider;

/**
 * Provider backed by the hotspot service; the box is given by its four edges plus a center and
 * per-axis radius, and results come back only through the three callbacks.
 */
public class WimanEngine implements WifiMapProvider {

    @Override
    public int fetch(
            double southLatitude,
            double westLongitude,
            double northLatitude,
            double eastLongitude,
            double centerLatitude,
            double centerLongitude,
            double radiusLatitude,
            double radiusLongitude,
            @NonNull ResultCallback     resultCallback,
            @NonNull ProgressCallback   progressCallback,
            @NonNull ProcessingCallback processingCallback) {
        return HotspotService.instance().query(southLatitude, westLongitude, northLatitude, eastLongitude,
                centerLatitude, centerLongitude, radiusLatitude, radiusLongitude,
                resultCallback, progressCallback, processingCallback);
    }

    @Override
    public boolean interrupt() {
        return HotspotService.instance().interrupt();
    }

}
