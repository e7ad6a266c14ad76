/*
 * Holds Bluetooth state in static fields that other code reads on exit. disconnect only sets
 * connectionState back to 0, and close finishes the registered screen when one is set.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;

import tw.org.raldetec.base.ExitConfirmActivity;

/**
 * Bluetooth control screen. This app builds no Bluetooth link: the exit path only reads the
 * connection state, disconnects and closes the screen, and DataTransform reads sensorType.
 */
public class BLEControlActivity extends ExitConfirmActivity {

    /**
     * Only close reads this, and close does nothing while it is null.
     */
    public static Activity activity = null;
    // 1 = connected
    public static int connectionState = 0;
    public static short sensorType = 0;

    public static void disconnect() {
        connectionState = 0;
    }

    public static void close() {
        if (activity != null)
            activity.finish();
    }
}
