/*
 * Shared harness for the SDK's Robolectric tests. resetSingletons clears the SDK's static
 * instances and sets the device's ANDROID_ID before each test, and startServer launches the local
 * back-end process once per JVM. startAgain stores the consent flags, grants the phone-state
 * permission and initialises Wrapper with a Recorder. idle runs what has been posted to the main
 * looper; await repeats that until a condition holds, for answers that come back from the server.
 * Recorder turns each callback into a string in calls, and keeps the item, package and ads reports
 * apart in params.
 */
package com.mellevex.east2westsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the SDK's tests share: singletons as a new process has them, a started SDK, and a game
 * that records each callback.
 */
public class SdkTestSupport {
    /**
     * Written as ANDROID_ID on every reset, so any code reading the device id sees this fixed
     * value in each test.
     */
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";
    /**
     * Same product index that the remote item list reports for the runes item in
     * StartActivityTest.
     */
    public static final String RUNES = "com.chillingo.puzzlecraft2.android.gplayrunes1";

    // Robolectric keeps static fields from one test to the next.
    private static final String[][] SINGLETONS = {
            {"com.mellevex.east2westsdk.Wrapper", "mInstance"},
            {"com.mellevex.east2westsdk.ConfigParam", "sInstance"},
            {"com.mellevex.statistics.WrapperStatistics", "mInstance"},
    };

    /**
     * Each entry is a class name and a static field name. The field is set to null, so the next
     * getInstance builds a fresh object instead of one left over from an earlier test.
     */
    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            // Throws if the class or field name no longer matches, so a renamed singleton fails
            // setup at once instead of leaking state between tests.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            // Lets the write reach a field that is not public.
            field.setAccessible(true);
            // The receiver is null because the field is static.
            field.set(null, null);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * Runs every task now due on the main looper, such as results that background work has posted
     * there. Tests call it after any action whose effect is posted rather than done at once.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main thread run until the condition holds, for answers that come from the network.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 s. Polling every 20 ms gives roughly 750 checks before the
        // AssertionError.
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested first, so a condition that already holds returns without
        // sleeping or idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives network threads time to finish; idle then runs whatever they posted
            // to the main thread, which is where the condition usually becomes true.
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The one server process for the whole JVM. It is static, and startServer is synchronized, so
     * only the first caller starts it.
     */
    private static Process server;

    /**
     * Starts the replacement back end (README) once for all tests, on the port that the
     * "parameter" asset names.
     */
    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // Launches the server source file with the running JVM's own java binary, using a path
        // relative to the working directory. Stderr is merged into stdout, so a start-up error
        // becomes the first line read and appears in the exception message.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/E2WServer.java")
                .redirectErrorStream(true).start();
        // No test stops the server, so the shutdown hook kills the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server prints its first line, or returns null if its output closes
        // first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("E2WServer listening")) {
            throw new IllegalStateException("E2WServer did not start: " + line);
        }
    }

    /**
     * Starts the SDK as on a later start: consent given, permission granted, so the start-up
     * chain runs through to SDK init without a dialog.
     */
    public static BaseWrapper startAgain(Activity activity, Recorder game) {
        // commit writes synchronously, so both "agree" values are stored before Initialise reads
        // the preferences.
        activity.getSharedPreferences("pay_request_ids", 0).edit()
                .putString("PricacyPllicy_key", "agree").putString("Permission_agree", "agree").commit();
        // With the permission already granted, the start-up chain skips the permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BaseWrapper wrapper = Wrapper.getInstance();
        wrapper.Initialise(activity, game);
        // Start-up steps are posted to the main looper, so they run only here.
        idle();
        return wrapper;
    }

    /**
     * The game: each callback as a line; the remote parameters, which come at start, apart.
     */
    public static class Recorder implements Callback.CallbackListener {
        /**
         * Synchronized, so callbacks appending from any thread and a test reading the list do not
         * interleave badly.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> params = Collections.synchronizedList(new ArrayList<String>());

        private void add(String call) {
            calls.add(call);
        }

        /**
         * Joins five fields with spaces. A name such as "Runes x10" contains a space, so splitting
         * these lines on spaces does not recover the fields.
         */
        private static String item(Const.GameItem item) {
            return item.index + " " + item.name + " " + item.price + " " + item.cpOrderID + " " + item.orderID;
        }

        @Override public void onLoginSuccessCallBack(Const.GameUser user) { add("loginSuccess " + user.uid); }
        @Override public void onLoginFailedCallBack() { add("loginFailed"); }
        @Override public void onLoginCancelCallBack() { add("loginCancel"); }
        @Override public void onLoginInvalidCallBack() { add("loginInvalid"); }
        @Override public void onLicenseSuccess() { add("licenseSuccess"); }
        @Override public void onLicenseFailed() { add("licenseFailed"); }
        @Override public void onPurchaseSuccessCallBack(Const.GameItem item) { add("purchaseSuccess " + item(item)); }
        @Override public void onPurchaseFailedCallBack(Const.GameItem item) { add("purchaseFailed " + item(item)); }
        @Override public void onPurchaseCancelCallBack(Const.GameItem item) { add("purchaseCancel " + item(item)); }
        /**
         * Supplement lines carry only the index and cpOrderID of the item.
         */
        @Override public void onSupplementPurchaseSuccessCallBack(Const.GameItem item) {
            add("supplementSuccess " + item.index + " " + item.cpOrderID);
        }
        @Override public void onSupplementPurchaseFailedCallBack(Const.GameItem item, String errCode, String errMsg) {
            add("supplementFailed " + item.index + " " + item.cpOrderID + " " + errCode + " " + errMsg);
        }
        @Override public void onExchangeSuccessCallBack(String key, String count) { add("exchangeSuccess " + key + " " + count); }
        @Override public void onExchangeSuccessCallBack(String rewards) { add("exchangeSuccess " + rewards); }
        @Override public void onExchangeFailedCallBack(String errCode, String errMsg) { add("exchangeFailed " + errCode + " " + errMsg); }
        @Override public void onExchangeCancelCallBack() { add("exchangeCancel"); }
        @Override public void onGameItemState(ArrayList<Const.GameItem> items) {
            // One line for the whole list, e.g. "items idx|name|state|price idx|name|state|price"
            // for two items.
            StringBuilder line = new StringBuilder("items");
            for (Const.GameItem item : items) {
                line.append(" ").append(item.index).append("|").append(item.name).append("|").append(item.state)
                        .append("|").append(item.price);
            }
            params.add(line.toString());
        }
        @Override public void onGameItemPackage(ArrayList<Const.PackageGameItem> packages) {
            StringBuilder line = new StringBuilder("packages");
            for (Const.PackageGameItem pack : packages) {
                // Each package is index|state|price, followed by |index for every item it
                // contains.
                line.append(" ").append(pack.index).append("|").append(pack.state).append("|").append(pack.price);
                for (Const.GameItem item : pack.itemList) {
                    line.append("|").append(item.index);
                }
            }
            params.add(line.toString());
        }
        @Override public void onIsShowAds(boolean show) { params.add("ads " + show); }
    }
}
