/*
 * Defines the app's permission groups as constants. Each one passes related Android manifest
 * permission names together to Permission.fromStrings, so a feature such as contacts, phone or
 * storage refers to a single value.
 */
package cz.dorvezo.softphone;

import android.os.Build;

import cz.dorvezo.libsoftphone.permission.Permission;

public class Permissions {

    public static final Permission CAMERA = 
            Permission.fromStrings(android.Manifest.permission.CAMERA);
    public static final Permission CONTACT = 
            Permission.fromStrings(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
    public static final Permission MICROPHONE = 
            Permission.fromStrings(android.Manifest.permission.RECORD_AUDIO);
    public static final Permission PHONE = 
            Permission.fromStrings(android.Manifest.permission.CALL_PHONE, 
                                   android.Manifest.permission.READ_PHONE_STATE);
    public static final Permission STORAGE = 
            Permission.fromStrings(android.Manifest.permission.READ_EXTERNAL_STORAGE, 
                                   android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    public static final Permission LOCATION = 
            Permission.fromStrings(android.Manifest.permission.ACCESS_FINE_LOCATION, 
                                   android.Manifest.permission.ACCESS_COARSE_LOCATION);
    /**
     * Chosen once when the class loads. ACCESS_NOTIFICATION_POLICY exists from API 23 (M), so only
     * those devices get the group built from it, and older devices take the other branch.
     */
    public static final Permission DND =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Permission.fromStrings(
                        android.Manifest.permission.ACCESS_NOTIFICATION_POLICY) :
                    Permission.fromStrings("");}
