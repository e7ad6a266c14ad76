/*
 * Screen that registers itself in a static slot while it is alive, so DataTransform can push the
 * current CO2 value to it from any thread. close and updateView both do nothing when no screen is
 * registered.
 */
package tw.org.raldetec.morsensor_3;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import tw.org.raldetec.base.ExitConfirmActivity;
import tw.org.raldetec.datatransform.DataTransform;
import tw.org.raldetec.morsensor_split_co2.R;

/**
 * CO2 screen; DataTransform.transformCo2 shows each new value here through updateView.
 */
public class CO2ViewActivity_3 extends ExitConfirmActivity {

    public static Activity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co2_view_3);
        markActivityFinished(7);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the slot stops later updates from touching a destroyed screen.
        activity = null;
    }

    public static void close() {
        if (activity != null)
            activity.finish();
    }

    /**
     * Shows the CO2 value of client slot 0 on the UI thread, while the screen lives.
     */
    public static void updateView() {
        // Copied to a local so the Runnable uses the same screen even if onDestroy clears the slot
        // before it runs.
        final Activity screen = activity;
        if (screen != null) {
            screen.runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) screen.findViewById(R.id.tv_co2_wifi)).setText("" + DataTransform.getValues()[0]);
                }
            });
        }
    }
}
