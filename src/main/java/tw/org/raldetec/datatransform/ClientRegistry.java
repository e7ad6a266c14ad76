/*
 * Static table of connected devices. WiFiControlActivity's reader threads write it under the
 * clients lock, and the UI and protocol code read it. Callers find a device's announce frame by
 * index, then decode its type and display name from byte 1.
 */
package tw.org.raldetec.datatransform;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The connected WiFi devices. Entry n of clients, sensorList and
 * WiFiControlActivity.list_connect_mac is device n. A sensorList entry is the device's 20-byte
 * announce frame: byte 1 is its sensor type, bytes 2..18 its MAC as text.
 */
public class ClientRegistry {

    /**
     * WiFiControlActivity refuses a device once clients reaches this size, so device indexes run
     * from 0 to 4.
     */
    public static final int maxClients = 5;
    // MainTabActivity's per-device tables have 5 rows.
    public static final int maxDevices = 5;

    /**
     * Also the lock object that keeps the parallel lists in step.
     */
    public static List<Socket> clients = new ArrayList<>();
    public static List<byte[]> sensorList = new ArrayList<>();
    /**
     * Set for each device that registers as a CO2 sensor; MainTabActivity's calibrationTask raises
     * the temperature calibration of the flagged devices.
     */
    public static boolean[] checkTemperature = new boolean[maxDevices];

    public static short getSensorType(byte[] entry) {
        // Byte 1 is widened with its sign, so 0x86 comes back as -122, the value the switch below
        // uses.
        return entry[1];
    }

    /**
     * Hex code and name of the sensor type on two lines, e.g. "0x86\nCO2".
     */
    public static String getSensorName(byte[] entry) {
        String name;
        switch (getSensorType(entry)) {
            case 44: name = "Battery"; break;
            case 20: name = "Charge"; break;
            case -124: name = "Temperature"; break;
            case -122: name = "CO2"; break;
            case -120: name = "Temperature3"; break;
            case -60: name = "PM2.5"; break;
            case -58: name = "Instant PM2.5"; break;
            case -56: name = "Lux"; break;
            case -94: name = "Alcohol"; break;
            case -92: name = "PIR2"; break;
            case -64: name = "Pressure"; break;
            case -48: name = "Sound"; break;
            default: name = "Sensor";
        }
        // & 0xFF removes the sign, so -122 prints as 0x86 rather than 0xFFFFFF86.
        return String.format("0x%02X\n%s", entry[1] & 0xFF, name);
    }

    public static short typeOf(Socket client) {
        // The socket's position in clients is also the position of its frame. A socket not in
        // clients gives -1, and get then throws.
        return getSensorType(sensorList.get(clients.indexOf(client)));
    }

    /**
     * Bytes per record in a data frame: a CO2 record is one 16-bit sample. The other types are
     * read as one record of the whole 16-byte payload.
     */
    public static short recordLength(short sensorType) {
        // For example, CO2 gives 2, so its 16-byte payload holds 8 records; every other type gives
        // 16.
        return (short) (sensorType == -122 ? 2 : 16);
    }
}
