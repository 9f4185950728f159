/*
 * Drives the app in Robolectric from a comma-separated -Dsteps list: run fakes what a device
 * supplies, launches the launcher activity, then for each step calls perform, settle and report.
 * The activities deque is the back stack that all three share, with its head as the activity on
 * screen; launch pushes onto it and perform pops when that activity finishes. logsShown remembers
 * how much of Robolectric's shared log report has already printed. The run ends once the stack is
 * empty or the app has killed its own process.
 */
package com.mellevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The app's host for the README's start command: Robolectric plays the device. It starts the
 * manifest's Application and launcher activity, then does each step of -Dsteps as a person
 * would, and after each one prints the screen, the open dialog and the new log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final List<String> LOG_TAGS = Arrays.asList("east2west", "E2W", "EAST2WESTSDK", "StartActivity",
            "MzGameCenter", "AntiAddictionKit", "TalkingDataGA", "MediaPlayerHelper");
    /**
     * Back stack of running activities: the head is the one on screen, and below it are the paused
     * and stopped ones to return to.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Index into ShadowLog.getLogs of the first line report has not yet looked at, so each line is
     * printed at most once over all reports.
     */
    private int logsShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What a device gives an installed app: its signing certificate and a device id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082016a30820113a003020102")};
        // Utils.getDeviceId falls back to this Android id, so the Meizu login gets it as its user
        // id when no phone device id can be read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        report("start");
        // An unset property splits into one empty string, so the loop still runs once and only
        // checks whether the app ended; blank entries, as in "positive,,back", are skipped the
        // same way.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                perform(step.trim());
                report(step.trim());
            }
            // Checked after every entry, so no step runs after the last activity finishes or the
            // app kills its own pid.
            if (activities.isEmpty() || ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("== the app has ended");
                return;
            }
        }
    }

    private Activity top() {
        return activities.peek().get();
    }

    /**
     * Mimics a device: the current top is paused and stopped before the new activity is created,
     * started and resumed by setup and pushed.
     */
    private void launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void perform(String step) throws Exception {
        // Splits at the first colon only: "type:a:b" gives verb "type" and arg "a:b", while "back"
        // gives arg "".
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        switch (verb) {
            case "positive":
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "negative":
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "type":
                ((EditText) shadowOf(dialog).getView()).setText(arg);
                break;
            case "grant":
            case "deny":
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                // A new int array holds zeros and PERMISSION_GRANTED is 0, so grant needs no fill;
                // deny sets every entry to PERMISSION_DENIED.
                int[] results = new int[request.requestedPermissions.length];
                if (verb.equals("grant")) {
                    shadowOf(top().getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "press":
                findButton(top().getWindow().getDecorView(), arg).performClick();
                break;
            case "back":
                top().onBackPressed();
                break;
            default:
                System.out.println("unknown step: " + step
                        + " (positive, negative, type:TEXT, grant, deny, press:WORD, back)");
        }
        settle();
        // Takes the intent off the top activity's started list, so each one is handled once.
        Intent started = shadowOf(top()).getNextStartedActivity();
        // An explicit intent is another activity of the app and goes on the stack; one with no
        // component, such as a settings screen asked for by action and data, is only printed.
        if (started != null && started.getComponent() != null) {
            launch(started);
        } else if (started != null) {
            System.out.println("opened: " + started.getAction() + " " + started.getData());
        }
        // Only the top activity is checked, once per step; when it has finished, the one beneath
        // is brought back through restart, start and resume, as on a device.
        if (top().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().start().resume();
            }
        }
    }

    /**
     * Runs the main thread for a while, so that answers from the network arrive.
     */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idling with 50 ms sleeps give other threads about 1.5 s to post their
        // results to the main looper, which the next idle then runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Button findButton(View view, String word) {
        // Depth-first with children in index order, so the first matching button in layout order
        // wins; null when none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(word)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectText(View view, StringBuilder text) {
        // Button is a TextView, so it is tested first; buttons print inline as "[OK] ", and other
        // text views print each on a new line.
        if (view instanceof Button) {
            text.append('[').append(((Button) view).getText()).append("] ");
        } else if (view instanceof TextView) {
            text.append('\n').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private void report(String step) {
        System.out.println("== " + step);
        if (!activities.isEmpty()) {
            StringBuilder screen = new StringBuilder();
            collectText(top().findViewById(android.R.id.content), screen);
            System.out.println("screen (" + top().getClass().getSimpleName() + "): " + screen);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can be one that has already closed, so isShowing keeps a dismissed one
        // out of the report.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem log = logs.get(logsShown);
            if (LOG_TAGS.contains(log.tag)) {
                // Only the first line of each message is printed, so a message that adds JSON or a
                // trace after a line break stays on one line.
                System.out.println("log " + log.tag + ": " + log.msg.split("\n")[0]);
            }
        }
    }
}
