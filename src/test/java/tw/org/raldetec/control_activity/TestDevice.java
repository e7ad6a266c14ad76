/*
 * Plays one sensor device over a real loopback socket to the app's server. The constructor sends
 * the 20-byte announce frame and blocks until the registration shows in list_connect_mac. Tests
 * then exchange zero-padded 20-byte frames. waitFor runs the main looper while it polls, because
 * the app's UI updates arrive there.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** A sensor device for the tests: a socket on the app's server that announces itself. */
class TestDevice {

    final Socket socket;

    /** Connects, announces the MAC and type, and waits until the app has registered it. */
    TestDevice(String mac, int type) throws Exception {
        // Counted before connecting, so the wait detects this device's entry and not an earlier
        // one.
        int registered = WiFiControlActivity.list_connect_mac.size();
        socket = new Socket("127.0.0.1", WiFiControlActivity.port);
        // Byte 1 carries the type, e.g. -122 becomes 0x86.
        byte[] announce = frame(0, type);
        // Copies exactly 17 MAC characters into bytes 2..18, where the app reads them; a MAC
        // shorter than 17 characters makes arraycopy throw.
        System.arraycopy(mac.getBytes("US-ASCII"), 0, announce, 2, 17);
        socket.getOutputStream().write(announce);
        waitFor(() -> WiFiControlActivity.list_connect_mac.size() > registered);
    }

    static byte[] frame(int... bytes) {
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++)
            frame[i] = (byte) bytes[i];
        return frame;
    }

    void send(int... bytes) throws IOException {
        socket.getOutputStream().write(frame(bytes));
    }

    byte[] read(int timeoutMillis) throws IOException {
        // On timeout readFully throws SocketTimeoutException, which tests use to prove that
        // nothing was sent.
        socket.setSoTimeout(timeoutMillis);
        byte[] frame = new byte[20];
        new DataInputStream(socket.getInputStream()).readFully(frame);
        return frame;
    }

    /** Runs the main looper until done holds, for 5 seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms add up to the 5 seconds. The looper is idled on every round so that
        // posted work runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if done is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
