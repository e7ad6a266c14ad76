/*
 * Checks DataTransform's static decoding helpers against hand-worked inputs: CO2 samples through
 * the display of a live CO2ViewActivity_3, the charging flag chosen by
 * BLEControlActivity.sensorType, byte and hex conversion, and the splitting of text into 20-short
 * packets.
 */
package tw.org.raldetec.datatransform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.morsensor_3.CO2ViewActivity_3;
import tw.org.raldetec.morsensor_split_co2.R;

@RunWith(RobolectricTestRunner.class)
public class DataTransformTest {

    @Test
    public void transformCo2ShowsOnCo2ScreenAndKeepsTheFirstCurve() {
        // setup() runs the activity through its start-up, so tv_co2_wifi exists before
        // transformCo2 writes to it.
        ActivityController<CO2ViewActivity_3> screen = Robolectric.buildActivity(CO2ViewActivity_3.class).setup();
        // co2Count is static, so it is reset here and not left at whatever an earlier test set.
        DataTransform.co2Count = 0;
        // 2048 is 1650 mV: the curve for a first voltage up to 1800 mV.
        DataTransform.transformCo2(new byte[] { 0, 0, 0x08, 0x00 });
        // Traced: exp(1650 × -0.00427) is about 0.000871, so the value is about 1028.
        assertEquals(1.18e6 * Math.exp(1650 * -0.00427), DataTransform.getValues()[0], 0.01);
        // The expected text is "" + double, so the screen must show the unrounded double.
        assertEquals("" + DataTransform.getValues()[0], ((TextView) screen.get().findViewById(R.id.tv_co2_wifi)).getText().toString());
        // 3072 is 2475 mV, still read on the first curve.
        DataTransform.transformCo2(new byte[] { 0, 0, 0x0C, 0x00 });
        // About 30.4 here, from exp(-10.57).
        assertEquals(1.18e6 * Math.exp(2475 * -0.00427), DataTransform.getValues()[0], 0.01);
        screen.destroy();
    }

    @Test
    public void chargingThresholdsFollowTheSensorType() {
        // Each pair is a sensor type and the only voltage counted as charging; one below must read
        // false.
        int[][] thresholds = { { -94, -320 }, { -122, -320 }, { -56, -40 }, { 0, 0 } };
        for (int[] threshold : thresholds) {
            BLEControlActivity.sensorType = (short) threshold[0];
            for (int voltage = threshold[1] - 1; voltage <= threshold[1]; voltage++) {
                // The voltage sits big-endian in bytes 5 and 6, so -320 goes in as 0xFE, 0xC0.
                DataTransform.updateChargingStatus(new byte[] { 0, 0, 0, 0, 0, (byte) (voltage >> 8), (byte) voltage }, "");
                assertEquals("type " + threshold[0] + " at " + voltage, voltage == threshold[1], DataTransform.isCharging);
            }
        }
    }

    @Test
    public void bytesAndPackets() {
        // 0x01 << 8 plus an unsigned 0xFF gives 511.
        assertEquals(511, DataTransform.combineBytes((byte) 0x01, (byte) 0xFF));
        // The odd trailing digit is dropped, and FF comes back as the signed byte -1.
        assertArrayEquals(new byte[] { 1, -1 }, DataTransform.hexToBytes("01FF7"));
        DataTransform.updatePowerPercentage(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0x90 });
        // 0x90 is 144 as a byte but is expected as -112, so the percentage stays signed.
        assertEquals(-112, DataTransform.powerPercentage);

        String text = "ABCDEFGHIJKLMNOPQRSTUVWXY";
        short[] first = DataTransform.buildPacket(1, text, (byte) 9);
        short[] second = DataTransform.buildPacket(2, text, (byte) 9);
        assertArrayEquals(new short[] { 9, 1, 'A', 'B' }, java.util.Arrays.copyOf(first, 4));
        // Part 1 carries the first 18 characters, A to R, in slots 2 to 19.
        assertEquals('R', first[19]);
        assertArrayEquals(new short[] { 9, 2, 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 0 }, java.util.Arrays.copyOf(second, 10));
        // Part 3 starts past the 25-character text, so it is all zero.
        assertArrayEquals(new short[20], DataTransform.buildPacket(3, text, (byte) 9));
        // A text longer than 36 bytes: part 2 carries bytes 18..35.
        assertEquals('K', DataTransform.buildPacket(2, text + text, (byte) 9)[19]);
    }
}
