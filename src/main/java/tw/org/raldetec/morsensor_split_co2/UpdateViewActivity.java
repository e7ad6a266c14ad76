/*
 * Keeps a static activity slot that close finishes when it is set. No shown code assigns it, so
 * close then does nothing.
 */
package tw.org.raldetec.morsensor_split_co2;

import android.app.Activity;

import tw.org.raldetec.base.ExitConfirmActivity;

/**
 * Update screen. Nothing in this app starts it; the exit path closes it.
 */
public class UpdateViewActivity extends ExitConfirmActivity {

    public static Activity activity = null;

    public static void close() {
        if (activity != null)
            activity.finish();
    }
}
