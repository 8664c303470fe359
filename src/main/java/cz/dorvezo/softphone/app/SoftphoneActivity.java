package cz.dorvezo.softphone.app;

import cz.dorvezo.app.Activity;

/**
 * Base of the softphone's screens.
 */
public class SoftphoneActivity extends Activity {
}
