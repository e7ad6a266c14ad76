/*
 * Stand-in for one WiFi sensor device, for trying the app without the hardware. Run it with
 * java (no build step):
 *
 *   java stubs/SensorDevice.java HOST PORT MAC TYPE BATTERY CHARGE RAW...
 *
 * It connects to the app's server, announces its MAC and sensor type, answers a start request
 * (0x81 0xAA index TYPE) with one data frame a second of the RAW samples, cycling, and a battery
 * request (0x81 0xAA index 0x2C) with one battery frame of BATTERY percent and one charge frame of
 * CHARGE (signed 16 bits). Every frame is 20 bytes; the README lists them.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SensorDevice {

    public static void main(String[] args) throws Exception {
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        byte type = (byte) Integer.parseInt(args[3]);
        int battery = Integer.parseInt(args[4]);
        int charge = Integer.parseInt(args[5]);
        int[] raw = new int[args.length - 6];
        for (int i = 0; i < raw.length; i++)
            raw[i] = Integer.parseInt(args[6 + i]);
        OutputStream out = socket.getOutputStream();

        byte[] announce = new byte[20];
        announce[1] = type;
        byte[] mac = args[2].getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(mac, 0, announce, 2, Math.min(mac.length, 17));
        send(out, announce);
        System.out.println("announced " + args[2] + " type " + type);

        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] request = new byte[20];
        boolean started = false;
        try {
            while (true) {
                in.readFully(request);
                System.out.println("request " + String.format("%02X %02X %02X %02X", request[0], request[1], request[2], request[3]));
                if (request[0] != (byte) 0x81 || request[1] != (byte) 0xAA)
                    continue;
                if (request[3] == 0x2C) {
                    send(out, new byte[] { (byte) 0x81, (byte) 0xAA, 0, 0x2C, 0, 0, (byte) battery, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
                    send(out, new byte[] { (byte) 0x81, (byte) 0xAA, 0, 0x14, 0, (byte) (charge >> 8), (byte) charge, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
                } else if (request[3] == type && !started && raw.length > 0) {
                    started = true;
                    startData(out, type, raw);
                }
            }
        } catch (EOFException e) {
            System.out.println("connection closed");
        }
        System.exit(0);
    }

    /** One data frame a second: 0xA2, type, 0, 0, then the next raw sample in each 16-bit slot. */
    private static void startData(final OutputStream out, final byte type, final int[] raw) {
        new Thread(() -> {
            try {
                for (int n = 0; ; n++) {
                    byte[] frame = new byte[20];
                    frame[0] = (byte) 0xA2;
                    frame[1] = type;
                    for (int i = 4; i < 20; i += 2) {
                        frame[i] = (byte) (raw[n % raw.length] >> 8);
                        frame[i + 1] = (byte) raw[n % raw.length];
                    }
                    send(out, frame);
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("data stopped: " + e);
            }
        }).start();
    }

    private static synchronized void send(OutputStream out, byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }
}
