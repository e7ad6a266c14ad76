/*
 * Checks that the launcher's WiFi button asks to start WiFiControlActivity. Robolectric only
 * records the start, so the test compares the intent's class.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.org.raldetec.morsensor_split_co2.R;

@RunWith(RobolectricTestRunner.class)
public class MainChoseActivityTest {

    @Test
    public void launcherWiFiButtonOpensWiFiScreen() {
        MainChoseActivity launcher = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        launcher.findViewById(R.id.btn_wifi).performClick();
        assertEquals(WiFiControlActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
