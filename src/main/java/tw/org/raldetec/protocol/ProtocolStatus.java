/*
 * Shared flag table indexed by device. It is sized by ClientRegistry.maxDevices so it covers the
 * registry's whole index range.
 */
package tw.org.raldetec.protocol;

import tw.org.raldetec.datatransform.ClientRegistry;

public class ProtocolStatus {

    /**
     * One flag per device. A set flag makes MainTabActivity skip that device's next battery
     * request once.
     */
    public static boolean[] receiveDelayStatus = new boolean[ClientRegistry.maxDevices];
}
