/*
 * Checks the path from connection to tabs. Two devices register and their MACs are listed in
 * order. The tab button opens MainTabActivity, which builds three tabs for the two devices,
 * per-device rows and a page for each.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.org.raldetec.morsensor_split_co2.R;

@RunWith(RobolectricTestRunner.class)
public class WiFiControlActivityTest {

    private ActivityController<MainTabActivity> tabScreen;

    @After
    public void closeDevices() {
        // tabScreen is null if the test failed before opening it.
        if (tabScreen != null)
            tabScreen.destroy();
        // Closing resets the static server and lists, which would otherwise carry over into the
        // next test.
        WiFiControlActivity.close();
    }

    @Test
    public void connectedDevicesAreListedAndGetRowsAndTabs() throws Exception {
        WiFiControlActivity wifi = Robolectric.buildActivity(WiFiControlActivity.class).setup().get();
        new TestDevice("AA:BB:CC:DD:EE:01", -122);
        new TestDevice("AA:BB:CC:DD:EE:02", -56);
        TextView macs = (TextView) wifi.findViewById(R.id.tv_connect_mac);
        // The test waits because registration happens on reader threads and the list refresh on
        // the main looper.
        TestDevice.waitFor(() -> macs.getText().toString().equals("AA:BB:CC:DD:EE:01\nAA:BB:CC:DD:EE:02"));

        wifi.findViewById(R.id.btn_main_tab).performClick();
        // Builds the tab screen from the intent the button recorded.
        tabScreen = Robolectric.buildActivity(MainTabActivity.class, shadowOf(wifi).getNextStartedActivity()).setup();
        MainTabActivity tab = tabScreen.get();

        // Each page the pager holds is its own view, with the pager as its parent.
        ViewGroup pager = (ViewGroup) tab.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++)
            assertEquals(pager, pager.getChildAt(i).getParent());

        TabLayout tabs = (TabLayout) tab.findViewById(R.id.pager_tabs);
        // Two devices give three tabs; tab 2 is named by the last eight characters of the second
        // MAC.
        assertEquals(3, tabs.getTabCount());
        assertEquals("DD:EE:02", tabs.getTabAt(2).getText());
        // Selecting the -56 device's tab builds its page.
        tabs.getTabAt(2).select();
        // deviceMaps holds one map per device, keyed by full MAC and by type text. The MAC row
        // shows the last eight characters.
        assertEquals("DD:EE:01", ((TextView) tab.deviceMaps.get(0).get("AA:BB:CC:DD:EE:01")).getText());
        assertEquals("0xC8\nLux", ((TextView) tab.deviceMaps.get(1).get("-56")).getText());
        // Device 1's battery button, with id 11, shows this fixed label.
        assertEquals("0xAA\nBattery", ((TextView) tab.findViewById(11)).getText());
        // Before any reply arrives, the power and data texts show their placeholders.
        assertEquals("電池電量\n充電狀態", MainTabActivity.powerTextViews.get(1).getText());
        assertEquals("data", MainTabActivity.dataTextViews.get(1).getText());
        // The CO2 device's tab shows the CO2 image and its text view.
        assertNotNull(((ImageView) MainTabActivity.tabViews.get(1).findViewById(R.id.imgMain)).getDrawable());
        // co2TextLists[0] holds the CO2 page's text view, so CO2 readings land on that page.
        assertEquals(MainTabActivity.tabViews.get(1).findViewById(R.id.tv_co2_wifi), MainTabActivity.co2TextLists[0].get(0));
    }
}
