/*
 * Runs one process-wide TCP server. An accept thread starts one reader thread per device. Each
 * reader registers the device's first 20-byte frame in ClientRegistry under the clients lock, then
 * passes every later frame to DataTransform. The server, the MAC list and the registry are all
 * static, so they outlive any single instance of this screen, and onCreate binds a server only
 * when none exists. close tears everything down and is the only place server becomes null again,
 * so it must run before a new server can be opened.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.base.ExitConfirmActivity;
import tw.org.raldetec.datatransform.ClientRegistry;
import tw.org.raldetec.datatransform.DataTransform;
import tw.org.raldetec.morsensor_split_co2.R;

/**
 * WiFi screen. It runs the TCP server that the sensor devices connect to, registers each device
 * from its first frame, lists the connected MACs and opens MainTabActivity. Every frame is 20
 * bytes, both ways; the README describes them.
 */
public class WiFiControlActivity extends ExitConfirmActivity {

    public static Activity activity = null;
    /**
     * Devices and TestDevice both connect to this port.
     */
    public static int port = 5050;
    /**
     * Entry n is device n in ClientRegistry. Reader threads add to it inside the clients lock, and
     * the main thread joins it for display.
     */
    public static List<String> list_connect_mac = new ArrayList<>();

    /**
     * Non-null while a server is open; onCreate checks it so the port is never bound twice.
     */
    private static ServerSocket server = null;
    /**
     * Lets reader threads post the MAC refresh to the main thread, where views may be changed.
     */
    private static Handler listHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads activity when it runs, so a refresh posted after the screen is gone does nothing.
     */
    private static Runnable showConnectedMacs = new Runnable() {
        public void run() {
            if (activity != null)
                ((TextView) activity.findViewById(R.id.tv_connect_mac)).setText(TextUtils.join("\n", list_connect_mac));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_control);
        markActivityFinished(4);
        activity = this;

        findViewById(R.id.btn_main_tab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(WiFiControlActivity.this, MainTabActivity.class));
            }
        });
        // Fills the MAC text straight away, so a recreated screen shows devices that registered
        // while no screen existed.
        showConnectedMacs.run();

        // A later instance of the screen reuses the running server instead of binding the same
        // port again.
        if (server == null) {
            try {
                // The thread receives the local reference, so it keeps its socket even after close
                // sets server to null.
                final ServerSocket serverSocket = new ServerSocket(port);
                server = serverSocket;
                new Thread(new Runnable() {
                    public void run() {
                        acceptDevices(serverSocket);
                    }
                }).start();
            } catch (IOException e) {
                // On failure server stays null, so the next onCreate tries to bind again.
                Log.e("WiFiControlActivity", "server:" + e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the slot makes showConnectedMacs and close skip a destroyed screen.
        activity = null;
    }

    private static void acceptDevices(ServerSocket serverSocket) {
        // After close shuts the socket, accept throws, the error is logged, and this check then
        // ends the loop.
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                // Each device gets its own thread, so a slow device never holds up accepting the
                // next one.
                new Thread(new Runnable() {
                    public void run() {
                        readDevice(client);
                    }
                }).start();
            } catch (IOException e) {
                Log.e("WiFiControlActivity", "accept:" + e);
            }
        }
    }

    /**
     * The first frame registers the device; every later one goes to DataTransform.
     */
    private static void readDevice(Socket client) {
        try {
            DataInputStream input = new DataInputStream(client.getInputStream());
            byte[] frame = new byte[20];
            // readFully blocks until all 20 bytes have arrived, so a frame split across TCP
            // packets is still read whole. A stream that ends first throws EOFException.
            input.readFully(frame);
            int device;
            // Bytes 2..18 hold the MAC text, e.g. AA:BB:CC:DD:EE:01 is exactly 17 characters. trim
            // removes surrounding spaces and control characters such as zero bytes.
            String mac = new String(frame, 2, 17, "US-ASCII").trim();
            // Holding the lock makes the size check and the adds one step. Two devices announcing
            // together therefore never get the same index, and the parallel lists stay aligned
            // with close.
            synchronized (ClientRegistry.clients) {
                // DataTransform keeps the device index below maxClients.
                if (ClientRegistry.clients.size() >= ClientRegistry.maxClients) {
                    client.close();
                    return;
                }
                // The index is the device's position in the lists, e.g. the third device to
                // register gets 2.
                device = ClientRegistry.clients.size();
                // -122 is the CO2 type, so only CO2 devices are flagged.
                ClientRegistry.checkTemperature[device] = ClientRegistry.getSensorType(frame) == -122;
                ClientRegistry.sensorList.add(frame);
                list_connect_mac.add(mac);
                ClientRegistry.clients.add(client);
            }
            Log.e("WiFiControlActivity", "connect:" + mac + " sensor:" + ClientRegistry.getSensorType(frame));
            // Posting the shared Runnable refreshes the MAC list on the main looper.
            listHandler.post(showConnectedMacs);

            // Runs until the device ends the stream or close shuts the socket; readFully then
            // throws and the thread ends.
            while (true) {
                frame = new byte[20];
                input.readFully(frame);
                // Every frame goes to DataTransform with this device's fixed index and the frame
                // length.
                DataTransform.parseSensorData(frame, device, 20);
            }
        } catch (IOException e) {
            Log.e("WiFiControlActivity", "device:" + e);
        }
    }

    /**
     * Writes the request frame 0x81, 0xAA, index, sensor, then zeros, to the device.
     */
    public static void sendRequest(int device, int index, short sensor) {
        // Unused bytes stay zero. index and sensor keep only their low eight bits, e.g. sensor
        // -122 is sent as 0x86.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0x81;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) index;
        frame[3] = (byte) sensor;
        try {
            // device must be a registered index; an out-of-range index throws
            // IndexOutOfBoundsException, which this catch does not handle.
            ClientRegistry.clients.get(device).getOutputStream().write(frame);
        } catch (IOException e) {
            Log.e("WiFiControlActivity", "sendRequest:" + e);
        }
    }

    /**
     * Closes the server and every device socket, empties the device lists and finishes the screen.
     */
    public static void close() {
        try {
            // Closing the server makes accept throw, which ends the acceptDevices loop.
            if (server != null)
                server.close();
        } catch (IOException e) {
            Log.e("WiFiControlActivity", "close:" + e);
        }
        // Resetting the field lets the next onCreate open a new server.
        server = null;
        // Closing each socket makes its reader's readFully throw, ending that thread. The lists
        // are cleared under the same lock that readers hold while registering.
        synchronized (ClientRegistry.clients) {
            for (Socket client : ClientRegistry.clients) {
                try {
                    client.close();
                } catch (IOException e) {
                    Log.e("WiFiControlActivity", "close:" + e);
                }
            }
            ClientRegistry.clients.clear();
            ClientRegistry.sensorList.clear();
            list_connect_mac.clear();
        }
        if (activity != null)
            activity.finish();
    }
}
