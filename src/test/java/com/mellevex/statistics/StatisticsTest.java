/*
 * Checks statistics reporting through WrapperStatistics with MobclickAgent shadowed, and reads
 * TalkingData's reports from its log tag. Each report method's output is compared as a list of
 * strings. setUp resets singletons and clears the recorded calls, so each test sees only its own
 * reports.
 */
package com.mellevex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mellevex.east2westsdk.ConfigParam;
import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.SdkTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMobclickAgent.class)
public class StatisticsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        ShadowMobclickAgent.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static List<String> talkingdata() {
        // Drops the "init" messages, so the lists compare only the reports.
        return ShadowLog.getLogsForTag("TalkingDataGA").stream().map(l -> l.msg)
                .filter(m -> !m.startsWith("init")).collect(Collectors.toList());
    }

    private static Const.GameUser user() {
        Const.GameUser user = new Const.GameUser();
        user.uid = "u1";
        user.uname = "Ann";
        return user;
    }

    @Test
    public void gameReportsReachEveryBackend() {
        // The SDK's onPause may come before InitSDK: the manager has no backends yet.
        WrapperStatistics.getInstance().onPause();
        assertTrue(ShadowMobclickAgent.calls.isEmpty());
        WrapperStatistics.Instance(activity);
        BaseStatistics stats = WrapperStatistics.getInstance();
        stats.LoginSucess(user());
        stats.StartMission("m1");
        stats.FinishMission("m1");
        stats.FailMission("m2", "boss");
        stats.BuyGameItem("sword", "2", "30");
        stats.GetItem("gem", "5", "chest");
        stats.Event("open", "{\"keys\":[\"a\",\"b\"],\"values\":[\"1\",\"2\"]}");
        stats.tryPay("com.x.runes", "Runes", "6.0", "order1");
        stats.paysucess("com.x.runes", "Runes", "6.0", "order1");
        stats.onResume();
        stats.onPause();

        // The single exchange event comes from paysucess, which also reports alone in
        // umengReportsAPayWithoutOrderIdAsAPay, so tryPay reaches only TalkingData's
        // onChargeRequest. Strings become numbers: BuyGameItem price "30" is sent as 30.0.
        assertEquals(Arrays.asList("signIn meizu u1", "event level_start {level=m1}",
                "event level_finish {level=m1}", "event level_fail {level=m2}",
                "event buy {number=2, item=sword, price=30.0}", "event get-gem {number=5, reason=chest}",
                "event open {a=1, b=2}",
                "event exchange {item=com.x.runes, money=6.0, price=1.0, source=11, order=order1}",
                "resume", "pause"), ShadowMobclickAgent.calls);
        assertEquals(Arrays.asList("setAccount u1", "setAccountType u1 ANONYMOUS", "setAccountName u1 Ann",
                "mission onBegin m1", "mission onCompleted m1", "mission onFailed m2 boss",
                "onEvent open {a=1, b=2}", "onChargeRequest order1 com.x.runes 6.0 CNY 1.0 meizu",
                "onChargeSuccess order1"), talkingdata());
    }

    @Test
    public void eventPairsKeysWithValuesUpToTheShorterArrayAndDropsBadJson() {
        StatisticManager stats = WrapperStatistics.Instance(activity);
        // With three keys and two values, only a and b are reported; with one key and two values,
        // only a. The truncated JSON reaches neither backend.
        stats.Event("e", "{\"keys\":[\"a\",\"b\",\"c\"],\"values\":[\"1\",\"2\"]}");
        stats.Event("f", "{\"keys\":[\"a\"],\"values\":[\"1\",\"2\"]}");
        stats.Event("bad", "{\"keys\":[\"a\"");

        assertEquals(Arrays.asList("event e {a=1, b=2}", "event f {a=1}"), ShadowMobclickAgent.calls);
        assertEquals(Arrays.asList("onEvent e {a=1, b=2}", "onEvent f {a=1}"), talkingdata());
        // The one malformed call is expected to log two "[Event]err-" lines.
        assertEquals(2, ShadowLog.getLogsForTag("east2west").stream()
                .filter(l -> l.msg.startsWith("[Event]err-")).count());
    }

    @Test
    public void talkingdataShortensLongProductIdsAtTheDots() {
        Talkingdata talkingdata = new Talkingdata();
        // Leading dot-separated segments are dropped from the long id. An id with no dot comes
        // back unchanged, however long it is.
        assertEquals("items.coins_pack_of_one_hundred",
                talkingdata.getextraData("pkg.store.items.coins_pack_of_one_hundred"));
        assertEquals("com.x.runes", talkingdata.getextraData("com.x.runes"));
        String noDot = "coins_pack_of_one_hundred_and_twenty";
        assertEquals(noDot, talkingdata.getextraData(noDot));
    }

    @Test
    public void umengReportsAPayWithoutOrderIdAsAPay() {
        WrapperStatistics.Instance(activity).paysucess("gem", "Gem", "9.99", "");

        // An empty order id turns the event into "pay" rather than "exchange", and "9.99" is
        // reported as money 9.0.
        assertEquals(Arrays.asList("event pay {number=1, item=gem, money=9.0, price=1.0, source=11}"),
                ShadowMobclickAgent.calls);
    }

    @Test
    public void managerLeavesOutBackendsWithoutKeysAndNullUsers() throws Exception {
        // Without the UMENG_APPKEY metadata and with an empty TalkingData key, the manager adds
        // neither backend.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("UMENG_APPKEY");
        ConfigParam.getInstance(activity).TalkingdataAppkey = "";
        StatisticManager stats = WrapperStatistics.Instance(activity);
        stats.LoginSucess(user());
        stats.StartMission("m1");
        assertTrue(ShadowMobclickAgent.calls.isEmpty());
        assertTrue(talkingdata().isEmpty());

        // Rebuilt with both keys present: a null user must still produce no TalkingData report.
        SdkTestSupport.resetSingletons();
        WrapperStatistics.Instance(activity).LoginSucess(null);
        assertTrue(talkingdata().isEmpty());
    }
}
