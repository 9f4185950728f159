/*
 * Drives the start-up chain and the action queue under Robolectric, with no server. It covers the
 * consent dialog, the permission explanation and request, init of the kits, login and licence, and
 * pays through MzGameCenterPlatform. It also covers the pay limit for minors, how the queue drops
 * and fails waiting actions, and the exit prompt. Dialogs are found as the latest AlertDialog and
 * checked by title. Results are read from the Recorder's calls, the requested permissions, the
 * started activities and log tags. idle follows each step that posts work to the main thread.
 */
package com.mellevex.east2westsdk;

import static com.mellevex.east2westsdk.SdkTestSupport.DEVICE_ID;
import static com.mellevex.east2westsdk.SdkTestSupport.RUNES;
import static com.mellevex.east2westsdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.meizu.gamesdk.offline.core.MzPayListener;
import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.mellevex.east2westsdk.SdkTestSupport.Recorder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private Activity activity;
    private final Recorder game = new Recorder();

    @Before
    public void setUp() throws Exception {
        // No server is started here; these flows stay on the device side.
        SdkTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Fails unless the newest dialog is showing with exactly this title, so each step also proves
     * which dialog comes next.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Clicks, then runs the looper so whatever the button posts has run before the next check.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * True when any line under the tag contains the text; the kits' logs are the only trace of
     * what they received.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startUpRunsConsentPermissionsAndInit() throws Exception {
        // A real first start, unlike startAgain, so the consent and permission steps run.
        BaseWrapper wrapper = Wrapper.getInstance();
        wrapper.Initialise(activity, game);
        idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Right after Initialise, an ImageView is the top child of the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        press(dialog("用户协议和隐私政策"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog explanation = dialog("权限说明");
        assertTrue(shadowOf(explanation).getMessage().toString().contains("读取设备信息"));
        press(explanation, DialogInterface.BUTTON_POSITIVE);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only READ_PHONE_STATE was asked for.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // Robolectric does not deliver the result itself, so the test grants the permission and
        // forwards the answer with the SDK's request code.
        wrapper.onRequestPermissionsResult(Utils.PERMISSION_REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
        assertTrue(logged("AntiAddictionKit", "init"));
        assertTrue(logged("TalkingDataGA", "init"));

        // The consent is remembered: the next start asks nothing.
        SdkTestSupport.resetSingletons();
        ShadowAlertDialog.reset();
        wrapper = Wrapper.getInstance();
        wrapper.Initialise(Robolectric.buildActivity(Activity.class).setup().get(), game);
        idle();
        // No dialog at all: the consent is not asked again and, with the permission already
        // granted, neither is the explanation.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
    }

    @Test
    public void declinedConsentEndsTheApp() {
        Wrapper.getInstance().Initialise(activity, game);
        idle();
        press(dialog("用户协议和隐私政策"), DialogInterface.BUTTON_NEGATIVE);

        // Declining both finishes the activity and kills the process.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void refusedPermissionIsAskedAgainFromTheSettings() {
        BaseWrapper wrapper = Wrapper.getInstance();
        wrapper.Initialise(activity, game);
        idle();
        press(dialog("用户协议和隐私政策"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("权限说明"), DialogInterface.BUTTON_POSITIVE);
        wrapper.onRequestPermissionsResult(Utils.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        // A third dialog offers the app's settings page; its positive button starts
        // ACTION_APPLICATION_DETAILS_SETTINGS, and the state stays CheckPermission meanwhile.
        press(dialog("权限申请"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(BaseWrapper.ActionState.CheckPermission, wrapper.getCurrentstate());

        // Granted in the settings screen: back in the game, the chain goes on.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        wrapper.onPause();
        // The pause and resume make the SDK check again; afterwards the state is empty and the kit
        // has been inited.
        wrapper.onResume();
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
        assertTrue(logged("AntiAddictionKit", "init"));
    }

    @Test
    public void loginLogoutAndLicence() {
        // Queued behind the start-up chain: the licence check, then a login after it.
        BaseWrapper wrapper = Wrapper.getInstance();
        wrapper.Initialise(activity, game);
        wrapper.CheckLience();
        wrapper.Login();
        idle();
        press(dialog("用户协议和隐私政策"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("权限说明"), DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        wrapper.onRequestPermissionsResult(Utils.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Both answers come only after the permission result, in the queued order: licence first,
        // then login with the device id.
        assertEquals(Arrays.asList("licenseSuccess", "loginSuccess " + DEVICE_ID), game.calls);
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());

        // Logged in: the stored user answers.
        wrapper.login(Const.LoginType.LOGIN_HUAWEI_REQUIRED);
        wrapper.logout();
        assertEquals(BaseWrapper.LoginState.eNotLogin, wrapper.mLoginState);
        wrapper.Login();
        assertEquals(Arrays.asList("licenseSuccess", "loginSuccess " + DEVICE_ID, "loginSuccess " + DEVICE_ID,
                "loginSuccess " + DEVICE_ID), game.calls);
        // Three login successes but two meizu login lines: the start-up login and the one after
        // logout; the login while logged in is answered from the stored user.
        assertEquals(2, ShadowLog.getLogsForTag("east2west").stream().filter(l -> l.msg.equals("meizu login")).count());
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
    }

    @Test
    public void purchaseLogsInThenPaysThroughMeizu() {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        wrapper.purchase("no.such.item");
        // An unknown id fails at once with null name, 0.0 price and null orders, and does not log
        // in.
        assertEquals(Arrays.asList("purchaseFailed no.such.item null 0.0 null null"), game.calls);

        wrapper.purchase(RUNES);
        idle();
        // A known item logs in first and then opens the pay; with no answer set, the pay fails.
        assertEquals("loginSuccess " + DEVICE_ID, game.calls.get(1));
        String failed = game.calls.get(2);
        assertTrue(failed, failed.startsWith("purchaseFailed " + RUNES + " Runes x10 6.0 "));
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
        // Split on spaces, the line reads purchaseFailed, id, Runes, x10, 6.0, order, so field 5
        // is the order id; it stays stored for a later check.
        String unpaidOrder = failed.split(" ")[5];
        assertTrue(BaseWrapper.CheckPayRequestIdmap.containsKey(unpaidOrder));

        // Sets the answer for the next pay only.
        MzGameCenterPlatform.answerNextPay(MzPayListener.PAY_SUCCESS);
        wrapper.purchase(RUNES);
        idle();
        String[] paid = game.calls.get(3).split(" ");
        assertEquals("purchaseSuccess", paid[0]);
        // Field 6 is the channel's order: MZ1- followed by the order id.
        assertEquals("MZ1-" + paid[5], paid[6]);
        assertFalse(BaseWrapper.CheckPayRequestIdmap.containsKey(paid[5]));
        // The paid id also leaves the stored list in the pay_request_ids preferences, not only the
        // map.
        assertFalse(activity.getSharedPreferences("pay_request_ids", 0)
                .getString(BaseWrapper.UNCHECKPAYREQUESTID, "").contains(paid[5]));
        // The kit gets the amount in hundredths: 6.0 becomes 600.
        assertTrue(logged("AntiAddictionKit", "paySuccess 600"));

        MzGameCenterPlatform.answerNextPay(MzPayListener.PAY_CANCEL);
        // The given price and name replace the item's: 1.00 and Promo are reported, and the pay
        // log shows 100.
        wrapper.purchase(RUNES, "1.00", "Promo");
        idle();
        assertTrue(game.calls.get(4).startsWith("purchaseCancel " + RUNES + " Promo 1.0 "));
        assertTrue(logged("MzGameCenter", "singlePay"));
        assertTrue(logged("MzGameCenter", " Promo 100"));
    }

    @Test
    public void payLimitOfMinorsFailsThePurchaseAndTheQueue() {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        wrapper.Login();
        // These two calls put the user under the limit rules checked below.
        wrapper.SetUserType(17);
        AntiAddictionKit.login(DEVICE_ID, 3);

        // 6 yuan is under the limit (1020) and is paid; 200 yuan is over it (1025).
        MzGameCenterPlatform.answerNextPay(MzPayListener.PAY_SUCCESS);
        wrapper.purchase(RUNES);
        wrapper.purchase(RUNES, "200.00", "Big pack");
        wrapper.CheckLience();
        idle();

        assertTrue(game.calls.get(1).startsWith("purchaseSuccess " + RUNES + " Runes x10 6.0 "));
        assertTrue(game.calls.get(2).startsWith("purchaseFailed " + RUNES + " Big pack 200.0 "));
        // The licence check queued behind the failed purchase fails as well.
        assertEquals("licenseFailed", game.calls.get(3));
        // Exactly four answers: nothing else is run or repeated.
        assertEquals(4, game.calls.size());
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
    }

    @Test
    public void queueDropsARepeatedStateAndFailsWhatWaitsOnFailure() {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        wrapper.Login();
        wrapper.purchase(RUNES);
        // The pay is open: these wait in the queue; the second purchase is dropped.
        wrapper.purchase("com.chillingo.puzzlecraft2.android.gplayrunes2");
        wrapper.purchase("remove_ads");
        // A login placed straight onto the queue; it fails with the other waiting actions.
        wrapper.setAction(BaseWrapper.ActionState.Login, Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
        wrapper.CheckLience();
        idle();

        // The map keeps just the first word of the purchaseFailed lines, whose order ids differ on
        // each run.
        assertEquals(Arrays.asList("loginSuccess " + DEVICE_ID, "purchaseFailed", "purchaseFailed", "loginFailed",
                "licenseFailed"), game.calls.stream().map(c -> c.split(" ")[0].equals("purchaseFailed")
                ? "purchaseFailed" : c).collect(java.util.stream.Collectors.toList()));
        // The failed waiting purchase is reported like an unknown item: null name, 0.0 price, null
        // orders.
        assertEquals("purchaseFailed com.chillingo.puzzlecraft2.android.gplayrunes2 null 0.0 null null", game.calls.get(2));
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
    }

    @Test
    public void exitAsksFirst() {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        wrapper.exitGame();
        idle();
        AlertDialog exit = dialog("提示");
        assertEquals("确认退出吗?", shadowOf(exit).getMessage().toString());
        // The negative button only closes the prompt; the activity and process go on.
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        wrapper.exitGame();
        idle();
        press(dialog("提示"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Clears the earlier kill so the last assert sees only the new one.
        ShadowProcess.clearKilledProcesses();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // With a list, each listed activity is finished and then the process is killed.
        wrapper.exitGame(new ArrayList<>(Arrays.asList(activity, other)));
        idle();
        press(dialog("提示"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(other.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
