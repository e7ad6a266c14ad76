/*
 * Base activity that makes the back key open an exit confirmation dialog and tracks where a touch
 * starts and ends. The three static arrays list eight screens in the same order, so an index given
 * to markActivityFinished is stored in mExit and names both a class and an instance slot. When the
 * user confirms and mExit is not 2, the dialog handler closes the Wi-Fi, BLE, tab, update and CO2
 * screens and disconnects BLE if its connectionState is 1. It then restarts activityClasses[2]
 * with CLEAR_TOP and sets exiting. All of this state is static, so every subclass instance shares
 * it.
 */
package tw.org.raldetec.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.BLEListActivity;
import tw.org.raldetec.control_activity.MainChoseActivity;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.control_activity.WIFIListActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.morsensor_3.CO2ViewActivity_3;
import tw.org.raldetec.morsensor_split_co2.UpdateViewActivity;

public class ExitConfirmActivity extends Activity
{
  /**
   * Touch-down position, set by setTouchStart and compared with the lift position in handleSwipe;
   * being static, it is shared by every subclass instance.
   */
  private static float startX = 0.0F;
  private static float startY = 0.0F;
  private static float lastTouchX = 0.0F;
  private static float lastTouchY = 0.0F;
  /**
   * Index order matters: index 2 is MainChoseActivity, which is both the starting value of mExit
   * and the screen started on exit.
   */
  public static final Class[] activityClasses = { BLEControlActivity.class, BLEListActivity.class, MainChoseActivity.class, MainTabActivity.class, WiFiControlActivity.class, WIFIListActivity.class, UpdateViewActivity.class, CO2ViewActivity_3.class };
  /**
   * Filled once when the class loads, so it holds each screen's static activity reference as of
   * that moment; the confirm handler rebuilds it before use.
   */
  public static Activity[] activityInstances = { BLEControlActivity.activity, BLEListActivity.activity, MainChoseActivity.activity, MainTabActivity.activity, WiFiControlActivity.activity, WIFIListActivity.activity, UpdateViewActivity.activity, CO2ViewActivity_3.activity };
  public static boolean[] activityFinished = new boolean[activityClasses.length];
  /**
   * Last index passed to markActivityFinished; it starts at 2, and while it stays 2, confirming
   * the dialog closes nothing.
   */
  private static int mExit = 2;
  private static boolean mNotExit = true;
  public static boolean exiting = false;

  private void requestExit() {
    showExitDialog();
  }
  private void setTouchStart(float touchX, float touchY) {
    startX = touchX;
    startY = touchY;
  }

  private void onSwipeDirection(int direction)
  {
  }

  private void showExitDialog()
  {
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    dlg.setMessage("確定要離開？");
    dlg.setTitle("離開");
    dlg.setPositiveButton("確認", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        Log.e("ActivityForExtend", "確認");
        // Re-reads the static references so screens created after class loading are seen with
        // their current values.
        activityInstances = new Activity[] { BLEControlActivity.activity, BLEListActivity.activity, MainChoseActivity.activity, MainTabActivity.activity, WiFiControlActivity.activity, WIFIListActivity.activity, UpdateViewActivity.activity, CO2ViewActivity_3.activity };
        if (ExitConfirmActivity.mExit != 2) {
          Log.e("ActivityForExtend", "mExit1");
          WiFiControlActivity.close();
          Log.e("ActivityForExtend", "mExit2");
          // Disconnects only when BLEControlActivity reports state 1; other states go straight on
          // to closing the screens.
          if (BLEControlActivity.connectionState == 1)
            BLEControlActivity.disconnect();
          MainTabActivity.requestExit();
          BLEControlActivity.close();
          UpdateViewActivity.close();
          CO2ViewActivity_3.close();
          // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainChoseActivity in
          // the task, so the user lands back on that screen.
          Intent intent = new Intent(ExitConfirmActivity.this.getApplicationContext(), activityClasses[2]);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          exiting = true;
        }
        Log.e("ActivityForExtend", "確認2");
      }
    });
    dlg.setNegativeButton("取消", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        Log.e("ActivityForExtend", "取消");
      }
    });
    dlg.create().show();
  }

  private void handleSwipe(float endX, float endY) {
    float deltaX = Math.abs(startX - endX);
    float deltaY = Math.abs(startY - endY);

    // Movements of 32 pixels or less on both axes are ignored; otherwise the larger axis decides,
    // giving 3 for right, 2 for left, 1 for down and 0 for up. Example: start (100,100) and end
    // (160,120) give deltaX 60 > deltaY 20 with endX larger, so 3.
    if ((deltaX > 32.0f) || (deltaY > 32.0f)) {
      if (deltaX > deltaY) {
        if (endX > startX)
          onSwipeDirection(3);
        else
          onSwipeDirection(2);
      }
      else if (endY > startY)
        onSwipeDirection(1);
      else
        onSwipeDirection(0);
    }
  }

  public static void logExit()
  {
    Log.e("ActivityForExtend", "mExit3");
  }

  /**
   * activityIndex must be below activityClasses.length (8), or the array write throws.
   */
  public void markActivityFinished(int activityIndex)
  {
    mExit = activityIndex;
    activityFinished[activityIndex] = true;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must run before any content view is set, so subclasses should call
    // setContentView only after this super.onCreate.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean rc = false;

    // Back opens the exit dialog instead of going to super; other keys get the default handling
    // and return its result.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      this.requestExit();
    } else {
      rc = super.onKeyDown(keyCode, event);
    }
    return rc;
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    // Only down and up are handled; moves and other actions pass to super unchanged.
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      setTouchStart(event.getX(), event.getY());
      break;
    case MotionEvent.ACTION_UP:
      handleSwipe(event.getX(), event.getY());
    }

    return super.onTouchEvent(event);
  }
}
