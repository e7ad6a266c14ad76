/*
 * Checks the confirm-on-Back exit from start to finish, with the WiFi server and one CO2 device
 * running. Cancel leaves everything open. OK finishes the screens, closes the device socket,
 * clears the MAC list and relaunches MainChoseActivity, which finishes at once and resets the
 * exiting flag.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.org.raldetec.base.ExitConfirmActivity;

@RunWith(RobolectricTestRunner.class)
public class ExitConfirmActivityTest {

    /**
     * Calls onKeyDown directly and returns the dialog it opened, which is the latest one
     * Robolectric recorded.
     */
    private static AlertDialog pressBack(MainTabActivity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backAsksCancelStaysConfirmEndsTheApp() throws Exception {
        // The WiFi screen starts the server that the device connects to.
        WiFiControlActivity wifi = Robolectric.buildActivity(WiFiControlActivity.class).setup().get();
        TestDevice device = new TestDevice("AA:BB:CC:DD:EE:01", -122);
        ActivityController<MainTabActivity> tabScreen = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity tab = tabScreen.get();

        AlertDialog dialog = pressBack(tab);
        assertEquals("確定要離開？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal that the button posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(tab.isFinishing());

        pressBack(tab).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab.isFinishing());
        assertTrue(wifi.isFinishing());
        // -1 means end of stream: the app has closed its side of the device's socket.
        assertEquals(-1, device.socket.getInputStream().read());
        assertTrue(WiFiControlActivity.list_connect_mac.isEmpty());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainChoseActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK plus CLEAR_TOP, and no other flag, is expected.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        // Launching with that intent shows that the relaunched launcher sees exiting and finishes
        // itself.
        assertTrue(Robolectric.buildActivity(MainChoseActivity.class, intent).setup().get().isFinishing());
        assertFalse(ExitConfirmActivity.exiting);
        tabScreen.destroy();
    }
}
