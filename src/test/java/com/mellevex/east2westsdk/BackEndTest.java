/*
 * Runs the SDK's server-backed features under Robolectric against the local server that
 * SdkTestSupport.startServer sets up. The features covered are the remote parameters fetched at
 * start, redeem codes through the dialog and through direct calls, the check of stored orders, and
 * the delayed order check after coming back from a pay screen. Each test resets the SDK singletons
 * and builds a fresh activity. The game's side is read from the Recorder's params and calls lists.
 * Most answers arrive on other threads, so tests poll with await before asserting.
 */
package com.mellevex.east2westsdk;

import static com.mellevex.east2westsdk.SdkTestSupport.RUNES;
import static com.mellevex.east2westsdk.SdkTestSupport.await;
import static com.mellevex.east2westsdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mellevex.east2westsdk.SdkTestSupport.Recorder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackEndTest {
    private Activity activity;
    private final Recorder game = new Recorder();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startServer();
        // The reset comes after the server start and before any SDK use, so no state from an
        // earlier test carries over.
        SdkTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startFetchesTheSkusRemoteParameters() throws Exception {
        SdkTestSupport.startAgain(activity, game);
        // Polls for the last parameter only; the assertEquals then fixes the whole list, order
        // included, so items and packages must arrive before ads.
        await(() -> game.params.contains("ads true"));

        assertEquals(Arrays.asList(
                "items com.chillingo.puzzlecraft2.android.gplayrunes1|Runes x10|1|6.0"
                        + " com.chillingo.puzzlecraft2.android.gplayrunes2|Runes x60|0|30.0 remove_ads|Remove ads|1|12.0",
                "packages starter_pack|1|18.0|com.chillingo.puzzlecraft2.android.gplayrunes1|remove_ads",
                "ads true"), game.params);
    }

    /**
     * Runs the main looper so the dialog posted by exchange or redeem exists, checks it is the
     * redeem-code dialog and returns its custom view, the text field.
     */
    private EditText codeDialog() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请输入兑换码:", shadowOf(dialog).getTitle().toString());
        return (EditText) shadowOf(dialog).getView();
    }

    /**
     * Waits for one new call only, so when a code brings several rewards some may still be on the
     * way.
     */
    private void redeemInDialog(String code) throws Exception {
        codeDialog().setText(code);
        int before = game.calls.size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> game.calls.size() > before);
    }

    @Test
    public void exchangeCodesThroughTheDialog() throws Exception {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        ConfigParam config = ConfigParam.getInstance(activity);

        wrapper.exchange(config.E2WExchangeAppid, config.E2WExchangeToken, config.E2WExchangeUrl);
        EditText field = codeDialog();
        field.setText("GIFT2026GIFT2026");
        // The field holds at most 10 characters: 16 typed give GIFT2026GI.
        assertEquals("GIFT2026GI", field.getText().toString());
        redeemInDialog("GIFT2026");
        await(() -> game.calls.size() == 2);
        // Set comparison leaves the order of the two rewards unchecked.
        assertEquals(new HashSet<>(Arrays.asList("exchangeSuccess gold 100", "exchangeSuccess gem 5")),
                new HashSet<>(game.calls));

        // The same code used again fails with code 4; redeem with and without a URL opens the same
        // dialog.
        wrapper.redeem();
        redeemInDialog("GIFT2026");
        wrapper.redeem(config.E2WExchangeUrl);
        redeemInDialog("NOSUCHCODE");
        assertEquals(Arrays.asList("exchangeFailed 4 code already used", "exchangeFailed 3 invalid code"),
                game.calls.subList(2, 4));

        wrapper.redeem();
        codeDialog();
        // Cancel gives exchangeCancel as the fifth call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> game.calls.size() == 5);
        assertEquals("exchangeCancel", game.calls.get(4));
    }

    @Test
    public void redeemCodeCanGiveAllRewardsInOneCallAndReportsBrokenReplies() throws Exception {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);

        // With true, all rewards come in one exchangeSuccess, a JSON array holding each reward as
        // its own JSON string. It is read with no await, so RedeemCode answers before it returns.
        wrapper.RedeemCode("PACK2026", true);
        assertEquals(Arrays.asList("exchangeSuccess [\"{\\\"gold\\\":\\\"300\\\"}\",\"{\\\"gem\\\":\\\"20\\\"}\","
                + "\"{\\\"runes\\\":\\\"5\\\"}\"]"), game.calls);

        // Port 0 takes any free port; the reply is status 200 with a truncated JSON body.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "{\"code\":\"0\",\"msg\":[".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            // ConfigParam is a shared instance, so this URL holds until the next setUp resets the
            // singletons.
            ConfigParam.getInstance(activity).E2WExchangeUrl = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
            wrapper.RedeemCode("RUNES10");
        } finally {
            broken.stop(0);
        }
        // A body that does not parse reaches the game as code -1001 with json err.
        assertEquals("exchangeFailed -1001 json err", game.calls.get(1));
    }

    @Test
    public void supplementAsksAboutEveryStoredOrder() throws Exception {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        // The nanoTime suffix keeps the two ids apart from each other and from ids made by earlier
        // tests.
        String paid = "E2W-PAID-" + System.nanoTime();
        String unpaid = "E2W-UNPAID-" + System.nanoTime();
        wrapper.addRequestId(paid, RUNES);
        wrapper.addRequestId(unpaid, "remove_ads");
        // The billing stand-in's test-only call: this order was paid.
        ContentValues mark = new ContentValues();
        mark.put("requestId", paid);
        Utils.httpPost("http://127.0.0.1:5008/paycheck/mark", mark);

        // Each stored order gets its own answer, so both are awaited.
        wrapper.supplementPurchase();
        await(() -> game.calls.size() == 2);

        assertEquals(new HashSet<>(Arrays.asList("supplementSuccess " + RUNES + " " + paid,
                "supplementFailed remove_ads " + unpaid + " 1 order not paid: " + unpaid)), new HashSet<>(game.calls));
        // A paid order leaves CheckPayRequestIdmap; an unpaid one stays for a later check.
        assertFalse(BaseWrapper.CheckPayRequestIdmap.containsKey(paid));
        assertTrue(BaseWrapper.CheckPayRequestIdmap.containsKey(unpaid));
    }

    @Test
    public void backInTheGameDuringAPayTheOrderIsCheckedAfterFiveSeconds() throws Exception {
        BaseWrapper wrapper = SdkTestSupport.startAgain(activity, game);
        // Logged in first, so purchase opens the pay at once.
        wrapper.Login();
        wrapper.purchase(RUNES);
        // The pay screen is open; the server learns that the order was paid.
        String order = wrapper.mPurchaseItem.cpOrderID;
        ContentValues mark = new ContentValues();
        mark.put("requestId", order);
        Utils.httpPost("http://127.0.0.1:5008/paycheck/mark", mark);
        // The pause and resume while a pay is open start the order check; the sleep covers its
        // five-second delay before polling.
        wrapper.onPause();
        wrapper.onResume();
        Thread.sleep(5500);
        await(() -> game.calls.stream().anyMatch(c -> c.startsWith("purchaseSuccess")));

        assertFalse(BaseWrapper.CheckPayRequestIdmap.containsKey(order));
    }
}
