package cz.dorvezo.libsoftphone.data;

/**
 * Where the call audio goes.
 */
public enum AudioRoute {
}
