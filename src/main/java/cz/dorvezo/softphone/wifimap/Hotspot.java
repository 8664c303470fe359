/*
 * An immutable record of one hotspot, the shape every map provider returns. Name, address and city
 * are never null, and the position is a latitude and longitude. type and status are plain ints
 * whose meaning isn't fixed here.
 */
package cz.dorvezo.softphone.wifimap;

import androidx.annotation.NonNull;

/**
 * A Wi-Fi hotspot on the map: the properties every provider shares.
 */
public class Hotspot {

    @NonNull public final String name;
    @NonNull public final String address;
    @NonNull public final String city;
    public final int type;
    public final int status;
    public final double latitude;
    public final double longitude;

    public Hotspot(@NonNull String name, @NonNull String address, @NonNull String city,
                   int type, int status, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.city = city;
        this.type = type;
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
