package cz.dorvezo.softphone.wiman;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.WifiMapProvider;

/**
 * Native provider; the box is given by its four edges plus a center and per-axis radius, and
 * results come back only through the three callbacks.
 */
public class WimanEngine implements WifiMapProvider {

    @Override
    public native int fetch(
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
            @NonNull ProcessingCallback processingCallback);

    @Override
    public native boolean interrupt();

}
