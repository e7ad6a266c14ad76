/*
 * Tests MainTabActivity against two live test devices, a CO2 one (-122) and a Lux one (-56). Both
 * register through the real WiFi server before each test, in that order, so they are devices 0 and
 * 1. The assertions show that view IDs 0 and 1 start devices 0 and 1, and IDs 10 and 11 request
 * their battery. Each test ends by destroying the tab screen and closing the server, so the next
 * test starts with empty lists.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.org.raldetec.protocol.ProtocolStatus;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    private ActivityController<MainTabActivity> tabScreen;
    private TestDevice co2;
    private TestDevice lux;

    @Before
    public void connectDevices() throws Exception {
        // Starts the server the devices connect to. Each TestDevice waits until it is registered,
        // which fixes the order.
        Robolectric.buildActivity(WiFiControlActivity.class).setup();
        co2 = new TestDevice("AA:BB:CC:DD:EE:01", -122);
        lux = new TestDevice("AA:BB:CC:DD:EE:02", -56);
        tabScreen = Robolectric.buildActivity(MainTabActivity.class).setup();
    }

    @After
    public void closeDevices() {
        tabScreen.destroy();
        // Closes the sockets, clears the registry and resets server, so the next test binds the
        // port again.
        WiFiControlActivity.close();
    }

    private void click(int buttonId) {
        tabScreen.get().findViewById(buttonId).performClick();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startButtonSendsOneRequestAndShowsCo2() throws Exception {
        click(0);
        // The second click must send no second request, which the timeout below shows.
        click(0);
        assertEquals("Start!", text(MainTabActivity.dataTextViews.get(0)));
        // 0x86 is -122, the CO2 type, written as one byte.
        assertArrayEquals(TestDevice.frame(0x81, 0xAA, 0, 0x86), co2.read(5000));
        assertThrows(SocketTimeoutException.class, () -> co2.read(300));

        // A frame for sensor 0x86 carrying eight equal 16-bit samples. The exact ppm comes from
        // DataTransform, so the test checks only the format and the copy into the CO2 list.
        co2.send(0xA2, 0x86, 0, 0, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00);
        TestDevice.waitFor(() -> text(MainTabActivity.dataTextViews.get(0)).startsWith("CO2:\n"));
        String ppm = text(MainTabActivity.dataTextViews.get(0)).split("\n")[1];
        // The CO2 list shows the same reading cut to an int, e.g. 123.4 shows as 123.
        assertEquals("" + (int) Float.parseFloat(ppm), text((TextView) MainTabActivity.co2TextLists[0].get(0)));
    }

    @Test
    public void batteryButtonRequestsAndShowsPower() throws Exception {
        click(10);
        assertArrayEquals(TestDevice.frame(0x81, 0xAA, 0, 0x2C), co2.read(5000));
        // The device's level reply: type 0x2C with 77 at byte 6, shown as 77 %.
        co2.send(0x81, 0xAA, 0, 0x2C, 0, 0, 77);
        // -100 is at or above the CO2 sensor's charging threshold of -320.
        co2.send(0x81, 0xAA, 0, 0x14, 0, 0xFF, 0x9C);
        // Both replies merge into one text, with the level on top and the charging text below.
        TestDevice.waitFor(() -> text(MainTabActivity.powerTextViews.get(0)).equals("77 %\n充電中"));

        // A set delay flag skips one request.
        ProtocolStatus.receiveDelayStatus[0] = true;
        click(10);
        assertThrows(SocketTimeoutException.class, () -> co2.read(300));
        // The skipped request also clears the flag, so the next click sends again.
        assertFalse(ProtocolStatus.receiveDelayStatus[0]);
        click(10);
        assertArrayEquals(TestDevice.frame(0x81, 0xAA, 0, 0x2C), co2.read(5000));

        // A started -56 sensor gets no battery request.
        click(1);
        // 0xC8 is -56 written as one byte.
        assertArrayEquals(TestDevice.frame(0x81, 0xAA, 0, 0xC8), lux.read(5000));
        click(11);
        // The timeout shows that nothing was sent.
        assertThrows(SocketTimeoutException.class, () -> lux.read(300));
    }

    @Test
    public void readingsMergeIntoOneText() {
        // A repeated type replaces its own part, so Temp2 replaces Temp and UV stays. Types 44 and
        // 20 go to the power text, with the level first.
        MainTabActivity.updateSensorData((short) -128, 0, "Temp ", null);
        MainTabActivity.updateSensorData((short) -64, 0, "UV", null);
        MainTabActivity.updateSensorData((short) -128, 0, "Temp2 ", null);
        MainTabActivity.updateSensorData((short) 20, 0, "充電中", null);
        MainTabActivity.updateSensorData((short) 44, 0, "50 %", null);
        // Updates reach the views through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Temp2 UV", text(MainTabActivity.dataTextViews.get(0)));
        assertEquals("50 %\n充電中", text(MainTabActivity.powerTextViews.get(0)));
    }

    @Test
    public void clockTicksEachSecond() throws Exception {
        for (int tick = 0; tick < 2; tick++) {
            // Clearing dateText and waiting for it to be set again proves the clock wrote it; two
            // rounds show that it keeps ticking.
            MainTabActivity.dateText = null;
            TestDevice.waitFor(() -> MainTabActivity.dateText != null);
        }
        Calendar now = new GregorianCalendar();
        assertTrue(MainTabActivity.timeText.matches("\\d\\d:\\d\\d"));
        // Expected texts use US English names: the weekday in upper case, and the month name
        // followed by the day number.
        assertEquals(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).toUpperCase(Locale.US), MainTabActivity.weekdayText);
        assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + now.get(Calendar.DAY_OF_MONTH), MainTabActivity.dateText);
    }

    @Test
    public void calibrationRaisesFlaggedDevicesTwelveRoundsEachStart() {
        for (int start = 0; start < 2; start++) {
            // Device 0 is the flagged CO2 device; device 1 is the Lux device.
            MainTabActivity.temperatureCalibration[0] = 0;
            MainTabActivity.temperatureCalibration[1] = 0;
            // Each round adds 0.5. After another hour the total is 6.0, which is twelve rounds, so
            // the raising stops at twelve.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertEquals(0.5f, MainTabActivity.temperatureCalibration[0], 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            assertEquals(6.0f, MainTabActivity.temperatureCalibration[0], 0);
            assertEquals(0.0f, MainTabActivity.temperatureCalibration[1], 0);
            // A fresh screen must start the twelve rounds again, which the second pass checks.
            tabScreen.destroy();
            tabScreen = Robolectric.buildActivity(MainTabActivity.class).setup();
        }
    }
}
