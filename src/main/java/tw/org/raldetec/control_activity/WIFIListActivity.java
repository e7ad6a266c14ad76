/*
 * Adds only a static activity slot on top of ExitConfirmActivity.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;

import tw.org.raldetec.base.ExitConfirmActivity;

/**
 * WiFi device list screen. Nothing in this app starts it.
 */
public class WIFIListActivity extends ExitConfirmActivity {

    public static Activity activity = null;
}
