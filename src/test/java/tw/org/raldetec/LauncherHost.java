/*
 * Runs the app as a scripted command-line session inside one JUnit test under Robolectric. main
 * runs the test. run starts the launcher screen, then reads commands in a loop, applying each one
 * and calling settle and print. screens is the host's own back stack. settle keeps it matching
 * what the app did by starting each recorded startActivity intent and destroying finished screens
 * until nothing changes. Taps find views by the text they show, so scripts never need resource
 * IDs.
 */
package tw.org.raldetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.org.raldetec.control_activity.MainChoseActivity;

/**
 * Stand-in for the Android system that hosts the app (the README's start command). Under
 * Robolectric it starts MainChoseActivity as the launcher does and each screen the app asks for,
 * and hands the lines of standard input to the screen on top:
 *   a text that the screen, or its open dialog, shows: tap that view ("text #2": the second such),
 *   "back": press Back,
 *   "wait N": let N seconds pass while the main looper runs.
 * After each line it prints the texts of the screen on top and of an open dialog. It exits when
 * no screen is left or the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHost {

    /**
     * Back stack with the bottom first; the top is the last entry, and the session ends when the
     * stack is empty.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static void main(String[] args) {
        // Asks Robolectric not to use its preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Running run as a JUnit test lets the Robolectric runner set up the Android environment.
        Result result = JUnitCore.runClasses(LauncherHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit code 0 only when the test passed; any failures print their stack traces first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The user taps the screen, which puts its windows into touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Uses the same action, category and class as a launcher intent, so MainChoseActivity
        // takes its normal path.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainChoseActivity.class));
        settle();
        print();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The stack is checked before reading, so the session stops without waiting for input once
        // the last screen is gone.
        while (!screens.isEmpty() && (line = input.readLine()) != null) {
            line = line.trim();
            System.out.println("> " + line);
            if (line.equals("back")) {
                // An open dialog gets the key before the screen. A full press is sent as a down
                // event followed by an up event.
                Window.Callback target = dialog() != null ? dialog() : top();
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.startsWith("wait ")) {
                // Steps 100 ms at a time and also sleeps in real time, so background threads such
                // as socket readers can post their results. For example, wait 1.5 runs 15 steps.
                for (long ms = 0; ms < Double.parseDouble(line.substring(5)) * 1000; ms += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            } else {
                // Strips a trailing " #N". For example, "OK #2" gives text OK and n 2, while plain
                // "OK" leaves n at 1.
                String text = line.replaceFirst(" #\\d+$", "");
                int n = text.equals(line) ? 1 : Integer.parseInt(line.substring(text.length() + 2));
                List<View> views = new ArrayList<>();
                // Searches the open dialog if there is one, otherwise the top screen, in view-tree
                // order.
                clickable((dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView(), text, views);
                // Too few matches prints a notice instead of failing, so a mistyped line does not
                // end the session.
                if (views.size() >= n)
                    views.get(n - 1).performClick();
                else
                    System.out.println("no view to tap shows: " + line);
            }
            settle();
            print();
        }
    }

    private Activity top() {
        // Callers make sure screens is not empty.
        return screens.get(screens.size() - 1).get();
    }

    private static Dialog dialog() {
        // Only the latest dialog counts, and only while it is still showing; a dismissed dialog
        // counts as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void start(Intent intent) {
        Class<? extends Activity> screen;
        try {
            // The class is resolved by name because the host builds the activity itself.
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // CLEAR_TOP: the screens from an open one of that class up are finished first.
        for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < screens.size(); i++) {
            if (screen.isInstance(screens.get(i).get())) {
                for (int j = i; j < screens.size(); j++)
                    screens.get(j).get().finish();
            }
        }
        // setup takes the new screen through create, start and resume and makes it visible.
        screens.add(Robolectric.buildActivity(screen, intent).setup());
    }

    /** Runs what is due, starts the screens asked for and destroys the finished ones. */
    private void settle() {
        // Repeats until a pass changes nothing, because starting or destroying a screen can post
        // work or start and finish further screens.
        boolean changed = true;
        while (changed) {
            // Runs everything that is due on the main looper without advancing the clock.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            // Each recorded intent is taken from the application's record only once.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(intent);
                changed = true;
            }
            // Walks from the top down so that remove(i) does not shift the indexes still to be
            // visited.
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).get().isFinishing()) {
                    // Drives the rest of the lifecycle so onDestroy code runs, such as code that
                    // clears static activity slots.
                    screens.remove(i).pause().stop().destroy();
                    changed = true;
                }
            }
        }
    }

    private void print() {
        if (screens.isEmpty()) {
            System.out.println("== no screen left");
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName());
        printTexts(top().getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("== dialog");
            printTexts(dialog().getWindow().getDecorView());
        }
    }

    /**
     * Walks depth-first so texts print in layout order, skipping empty and hidden views.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + shown(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static String shown(View view) {
        // Newlines become " / ", so each text prints on one line, and a tap can name it exactly as
        // printed.
        return ((TextView) view).getText().toString().replace("\n", " / ");
    }

    /** Adds the views a tap on the given text reaches: the first clickable one from each text's view up. */
    private static void clickable(View view, String text, List<View> found) {
        // The loop runs only when this view is a shown TextView with exactly the given text. It
        // then climbs the parents to the first clickable one, stopping at the root.
        for (View v = view; view instanceof TextView && view.isShown() && shown(view).equals(text) && v != null;
                v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                found.add(v);
                break;
            }
        }
        // Recursion continues into children even after a match, so every matching text adds its
        // own target. A clickable parent shared by two matching texts is therefore added twice.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            clickable(((ViewGroup) view).getChildAt(i), text, found);
    }
}
