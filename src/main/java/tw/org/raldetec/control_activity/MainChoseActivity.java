/*
 * Entry screen with two paths. Normally its button forwards to the WiFi screen. When it is reached
 * during a confirmed exit, it consumes the exiting flag and finishes at once.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import tw.org.raldetec.base.ExitConfirmActivity;
import tw.org.raldetec.morsensor_split_co2.R;

/**
 * Launcher screen; its button opens the WiFi screen. The confirmed exit of ExitConfirmActivity
 * starts it again with exiting set, and then it only finishes, which ends the app.
 */
public class MainChoseActivity extends Activity {

    public static Activity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is cleared before finishing so that the next launch shows this screen normally.
        // The return skips registering the activity and loading the layout.
        if (ExitConfirmActivity.exiting) {
            Log.e("MainChoseActivity", "exiting");
            ExitConfirmActivity.exiting = false;
            finish();
            return;
        }
        // Registered only on the normal path, so an exiting instance never takes the slot.
        activity = this;
        setContentView(R.layout.activity_main_chose);

        findViewById(R.id.btn_wifi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainChoseActivity.this, WiFiControlActivity.class));
            }
        });
    }
}
