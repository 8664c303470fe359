package cz.dorvezo.libsoftphone.data;

/**
 * The set of call actions offered on the call screen.
 */
public class CallActionSheetConfig {
}
