package cz.dorvezo.softphone.wiman;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.Hotspot;

/**
 * PURPOSE OF THIS CLASS
 * - small carrier of results
 */
public class WimanHotspot extends Hotspot {

    /**
     * ... unique ID
     */
    public final long wimanId;

    /**
     * ... facebook ID
     */
    public final String facebookId;

    /**
     * Hotspot keeps the shared properties. This adds wimanId and facebookId, which is not marked
     * NonNull and is stored as given.
     */
    public WimanHotspot(
            /* unique ID */
            long wimanId,

            /* Properties of an hotspot */
            @NonNull String name,
            @NonNull String address,
            @NonNull String city,
            int type,
            int status,
            double latitude,
            double longitude,

            /* facebook ID */
            String facebookId) {
        super(name, address, city, type, status, latitude, longitude);
        this.wimanId = wimanId;
        this.facebookId = facebookId;
    }

}
