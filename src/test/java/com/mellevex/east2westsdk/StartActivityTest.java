/*
 * Drives the sample StartActivity screen end to end under Robolectric against the local server.
 * setUp starts the server, resets singletons and gives the app package a signing certificate. Each
 * test opens the screen, presses its buttons by label, and checks the screen's text, logs,
 * dialogs, started intents or recorded callbacks. startAgain opens the screen with consent and
 * permission already stored and waits for start-up to finish. It then wraps Wrapper's listener in
 * a proxy, so calls holds only the callbacks that come after start-up.
 */
package com.mellevex.east2westsdk;

import static com.mellevex.east2westsdk.SdkTestSupport.await;
import static com.mellevex.east2westsdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellevex.activity.AnnouncementActivity;
import com.mellevex.activity.StartActivity;
import com.zalronex.impossiball.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private StartActivity screen;
    /**
     * Each entry is the method name followed by its arguments, with a GameItem written as its
     * cpOrderID.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startServer();
        SdkTestSupport.resetSingletons();
        // The host's part: the app's signing certificate.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // Gives the package info a signature, so code that reads the app's signing certificate
        // finds one.
        shadowOf(any.getPackageManager()).getInternalMutablePackageInfo(any.getPackageName()).signatures =
                new Signature[]{new Signature("3082016a30820113a003020102")};
    }

    /**
     * Opens the screen as on a later start (consent given, permission granted), and records what
     * the SDK tells the screen.
     */
    private void startAgain() throws Exception {
        // Same consent flags as SdkTestSupport.startAgain. They go through the application here
        // because the activity does not exist yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("pay_request_ids", 0).edit()
                .putString("PricacyPllicy_key", "agree").putString("Permission_agree", "agree").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The tests treat the ads line on screen as the sign that start-up has delivered the
        // remote parameters.
        await(() -> text().contains("[ads is true]"));
        BaseWrapper wrapper = Wrapper.getInstance();
        // The original listener is kept so the proxy can forward each call to it, and the screen
        // still reacts as before.
        Callback.CallbackListener listener = wrapper.mCallback;
        wrapper.mCallback = (Callback.CallbackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Callback.CallbackListener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // args is null for methods with no parameters, such as
                    // onExchangeCancelCallBack. Example: onExchangeSuccessCallBack("gem", "10") is
                    // recorded as "onExchangeSuccessCallBack gem 10".
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg instanceof Const.GameItem ? ((Const.GameItem) arg).cpOrderID : arg);
                    }
                    calls.add(call.toString());
                    return method.invoke(listener, args);
                });
    }

    private String text() {
        return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
    }

    /**
     * Depth-first search from the given view, returning the first Button whose text equals word.
     * If none matches it returns null, and press then fails with a NullPointerException.
     */
    private static Button button(View view, String word) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(word)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void press(String word) {
        button(screen.getWindow().getDecorView(), word).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog whose show was posted has appeared before the latest one is
        // read.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startShowsTheRemoteParametersAfterConsentAndPermission() throws Exception {
        screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A first start shows two dialogs in turn. The second appears only after the first is
        // accepted, which is why dialog() is read again before each click.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric does not answer permission requests. The test grants what the screen asked
        // for and delivers the result itself with the SDK's request code.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(screen.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(Utils.PERMISSION_REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> text().contains("[ads is true]"));

        assertTrue(text().contains("onGameItemState*******************begin\n{\n{\n"
                + "index:com.chillingo.puzzlecraft2.android.gplayrunes1\nname:Runes x10\nstate:1\nprice:6.0\n}"));
        assertTrue(text().contains("onGameItemPackage*******************begin\n{\n{\nindex:starter_pack\nstate:1\nprice:18.0\n[\n"));
    }

    @Test
    public void payRunsThePurchaseAndStoresTheRequestId() throws Exception {
        startAgain();
        press("Pay");
        // Expects login success first, then a failed purchase, because the billing platform
        // answers a pay as failed unless a test has called answerNextPay.
        await(() -> calls.size() == 2);

        assertTrue(calls.get(0).startsWith("onLoginSuccessCallBack "));
        assertTrue(calls.get(1).startsWith("onPurchaseFailedCallBack "));
        assertTrue(BaseWrapper.CheckPayRequestIdmap.containsKey("123456"));
        // Field 1 of the recorded line is the failed item's cpOrderID, which must also be kept in
        // the request-id map.
        assertTrue(BaseWrapper.CheckPayRequestIdmap.containsKey(calls.get(1).split(" ")[1]));
    }

    @Test
    public void cloudSaveThenLoadGivesTheDataBack() throws Exception {
        startAgain();
        press("Cloud save");
        await(() -> logged("E2W", "onSaveSuccessful"));
        press("Cloud load");
        await(() -> logged("E2W", "onLoadSuccessful"));
        assertTrue(logged("E2W", "onLoadSuccessful ret == 00000000000001111111111111000哈哈"));

        // A key that was never saved is expected to fail with code 3.
        screen.Load("NeverSaved");
        await(() -> logged("E2W", "onLoadFailed"));
        assertTrue(logged("E2W", "onLoadFailed ret == 3"));
    }

    @Test
    public void initPostsBattleData() throws Exception {
        startAgain();
        press("Init");
        // Waits for any log line with "txn", then checks the exact JSON fragment of the response.
        await(() -> logged("StartActivity", "txn"));

        assertTrue(logged("StartActivity", "\"code\":0,\"txn\":\"278fbbc2-4862-436e-8c2b-fe04c22c553\""));
    }

    @Test
    public void announcementOpensAndBackReturns() throws Exception {
        startAgain();
        press("Announcement");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnnouncementActivity.class.getName(), opened.getComponent().getClassName());

        AnnouncementActivity announcement = Robolectric.buildActivity(AnnouncementActivity.class, opened).setup().get();
        // Relies on the layout: the content's first child is a ViewGroup whose first child is the
        // TextView.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) announcement.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("【游戏公告】"));
        announcement.onBackPressed();
        assertTrue(announcement.isFinishing());
        // Back closes only the announcement; the start screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void exchangeRedeemsATypedCodeOrCancels() throws Exception {
        startAgain();
        press("Exchange");
        ((EditText) shadowOf(dialog()).getView()).setText("SCREEN10");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first result must arrive before the second dialog is opened, so the two calls stay
        // in order.
        await(() -> !calls.isEmpty());
        press("Exchange");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> calls.size() == 2);

        assertEquals(Arrays.asList("onExchangeSuccessCallBack gem 10", "onExchangeCancelCallBack"), calls);
    }

    @Test
    public void orderCheckAsksAboutTheStoredRequestIds() throws Exception {
        startAgain();
        Wrapper.getInstance().addRequestId("123456", "com.chillingo.puzzlecraft2.android.gplayrunes1");
        Wrapper.getInstance().addRequestId("654321", "remove_ads");
        press("Order check");
        // The two answers may come in either order, so they are compared as sets.
        await(() -> calls.size() == 2);

        assertEquals(new java.util.HashSet<>(Arrays.asList(
                "onSupplementPurchaseFailedCallBack 123456 1 order not paid: 123456",
                "onSupplementPurchaseFailedCallBack 654321 1 order not paid: 654321")), new java.util.HashSet<>(calls));
    }

    @Test
    public void backAsksToExit() throws Exception {
        startAgain();
        screen.onBackPressed();

        // Back only asks for confirmation; the screen does not finish until that is answered.
        assertEquals("确认退出吗?", shadowOf(dialog()).getMessage().toString());
        assertFalse(screen.isFinishing());
    }
}
