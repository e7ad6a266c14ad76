/*
 * Adds only a static activity slot to what ExitConfirmActivity already does.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;

import tw.org.raldetec.base.ExitConfirmActivity;

/**
 * Bluetooth device list screen. Nothing in this app starts it.
 */
public class BLEListActivity extends ExitConfirmActivity {

    public static Activity activity = null;
}
