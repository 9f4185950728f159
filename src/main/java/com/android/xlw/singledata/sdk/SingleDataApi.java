/*
 * Acts as the single entry point of a game analytics SDK: it reads channel and game ids, measures
 * play sessions, and forwards game events. `init` and `onLoginStart` run on the main thread
 * through `mHandler`. They share the `mContext`, `mChannelId`, `gameId` and `gameStartTime` fields
 * with the other methods. Session length comes from timestamps kept in `SPUtils`: start, pause,
 * end and the timer's periodic record. The lifecycle methods turn valid timestamp pairs into
 * second counts, store them through `EventDao.insertSessionTime`, and call `Reporter.reportTime`
 * once a game user id exists. The reward, consume, mission, level and custom methods only log, run
 * `checkParameteIs` and delegate to `SingleReported`.
 */
package com.android.xlw.singledata.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.xlw.singledata.sdk.db.EventDao;
import com.android.xlw.singledata.sdk.interf.RegistCallback;
import com.android.xlw.singledata.sdk.net.NetworkStatusHandler;
import com.android.xlw.singledata.sdk.operation.Reporter;
import com.android.xlw.singledata.sdk.operation.SingleReported;
import com.android.xlw.singledata.sdk.util.ConfigReader;
import com.android.xlw.singledata.sdk.util.LogUtils;
import com.android.xlw.singledata.sdk.util.PackageInfoGetter;
import com.android.xlw.singledata.sdk.util.SPUtils;
import com.android.xlw.singledata.sdk.util.TimeFormatter;
import com.android.xlw.singledata.sdk.util.TimerHandler;

/**
 * 接口，主要负责处理逻辑，SingleReported负责数据上报
 */
public class SingleDataApi {

    private static final String TAG = "SingleDataApi";

    private Context mContext;//context
    private String gameId;//游戏id
    /**
     * Starts as "" so every `TextUtils.isEmpty` gate fails until `init` reads a non-empty
     * `CHANNEL_ID`.
     */
    private String mChannelId = "";//渠道id
    /**
     * Set only by `init`, as wall-clock milliseconds; it stays 0 until that runnable succeeds.
     * `onLoginStart` persists it and sends it as a string to `SingleReported`.
     */
    private long gameStartTime;//游戏开始时间

    /**
     * Bound to the main looper, so runnables posted by `init` and `onLoginStart` run on the main
     * thread in posting order. An `onLoginStart` called after `init` therefore sees the fields
     * `init` set.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by `getInstance`; the private constructor means this is the only instance.
     */
    private static SingleDataApi singleDataApi = null;

    private SingleDataApi() {
    }

    //单例模式
    public static SingleDataApi getInstance() {
        // The outer check skips locking once the instance exists. The inner check, under the class
        // lock, stops two racing threads from each constructing one.
        if (null == singleDataApi) {
            synchronized (SingleDataApi.class) {
                if (null == singleDataApi) {
                    singleDataApi = new SingleDataApi();
                }
            }
        }
        return singleDataApi;
    }

    /**
     * 是否开启调试
     *
     * @param debug 是否开启日志
     */
    public boolean isDebug(boolean debug) {
        // Assigns the flag and returns the assigned value, so the result always equals the
        // argument.
        return LogUtils.isLogEnabled = debug;
    }

    /**
     * 初始化，读取渠道id和游戏id
     *
     * @param context context
     */
    public void init(final Activity context) {
        //在主线程执行
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "init");
                Log.d(TAG, Thread.currentThread().getName());
                // The null check runs inside the posted runnable and returns before any field is
                // touched.
                if (context == null) {
                    LogUtils.i(TAG, "init failed, context is null");
                    return;
                }
                // The application context is kept because it outlives the Activity passed in.
                mContext = context.getApplicationContext();

                //获取渠道id并检验
                mChannelId = ConfigReader.getString(mContext, "CHANNEL_ID");
                // On this failure `mContext` is already set but the ids are not. Later gates
                // therefore stop at the channel id check.
                if (TextUtils.isEmpty(mChannelId)) {
                    LogUtils.i(TAG, "init failed, channelId is null");
                    return;
                }
                //获取游戏id并检验
                gameId = ConfigReader.getString(mContext, "GAME_ID");
                if (TextUtils.isEmpty(gameId)) {
                    LogUtils.i(TAG, "init failed, gameId is null");
                    return;
                }

                // Drops any pause time left in preferences, so the next `onResume` reads -1 and
                // does not close a session from earlier pause data.
                SPUtils.clearGameOnPauseTime(mContext);
                //app启动后，初始化activity开始时间为init时间
                gameStartTime = System.currentTimeMillis();
                LogUtils.i(TAG, "init success");
            }
        });
    }

    /**
     * Resume 游戏界面恢复，距上次暂停超过10秒视为新的会话
     */
    public void onResume(@NonNull Context context) {
        LogUtils.i(TAG, "onResume事件触发");
        long currentTimeMillis = System.currentTimeMillis();
        long gameOnPauseTime = SPUtils.getGameOnPauseTime(context);
        //没有暂停记录时，SP值默认是-1
        if (gameOnPauseTime != -1L && (currentTimeMillis - gameOnPauseTime) > 10000L) {// 暂停时间大于10S，即为新的会话
            LogUtils.d(TAG, "onResume 新的会话");
            // This local shadows the field and reads the persisted start, not the in-memory `init`
            // time.
            long gameStartTime = SPUtils.getGameStartTime(context);//上个会话的起始时间
            long totalTime = gameOnPauseTime - gameStartTime;//会话总时间，单位毫秒
            long totalTimeSecond = totalTime / 1000;//会话总时间，单位秒
            //数据合法检验
            boolean dataRight = !(gameStartTime == -1L || gameOnPauseTime <= gameStartTime || totalTimeSecond <= 0);
            if (!dataRight) {
                LogUtils.i(TAG, "时间数据异常，不进行上报");
            } else {
                LogUtils.d(TAG, "起始时间：" + TimeFormatter.format1(gameStartTime) + "," + "结束时间：" + TimeFormatter.format1(gameOnPauseTime));
                //会话时长入库
                EventDao.getInstance(context).insertSessionTime(String.valueOf(totalTimeSecond), String.valueOf(gameOnPauseTime),
                        PackageInfoGetter.getAppVersionName(context), TimeFormatter.format6(gameOnPauseTime));
                // The duration row is stored before this check. Without a user id it is stored but
                // not uploaded here.
                String gameUserId = SPUtils.getGameUserId(context);
                if (TextUtils.isEmpty(gameUserId)) {
                    LogUtils.d(TAG, "gameUserId is null");
                } else {
                    //上报session数据
                    Reporter.reportTime(context);
                }
            }
            // Runs even when the data was rejected, so the new session is always measured from
            // this resume.
            SPUtils.setGameStartTime(context, currentTimeMillis);//游戏开始时间更新为当前onResume事件触发时间
        } else {
            LogUtils.d(TAG, "onResume 是同一个会话");
        }
        //开启计时器，定时存储时间数据
        TimerHandler.startTimer(context);
        // Clearing the pause time makes a second `onResume` without an `onPause` in between count
        // as the same session.
        SPUtils.clearGameOnPauseTime(context);//清除会话结束时间
    }

    /**
     * Pause 用户在游戏界面不可见，视为退出状态
     */
    public void onPause(@NonNull Context context) {
        // Stopping the timer and recording the pause time are what the next `onResume` compares
        // against to decide if a new session began.
        LogUtils.i(TAG, "onPause");
        //停止计时器
        TimerHandler.stopTimer();
        //record会话结束时间
        SPUtils.setGameOnPauseTime(context);
    }

    /**
     * 登录事件，用户新用户注册或新机登录
     *
     * @param activity activity
     */
    public void onLoginStart(final Activity activity) {
        //在主线程执行
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "登录事件触发");
                // These gates pass only after `init`'s runnable finished successfully. The start
                // time is still saved at the end whenever they pass, even if registration is
                // skipped for lack of network.
                if (mContext == null) {
                    LogUtils.i(TAG, "context is null");
                    return;
                }
                if (TextUtils.isEmpty(mChannelId)) {
                    LogUtils.i(TAG, "channelId is null");
                    return;
                }
                if (TextUtils.isEmpty(gameId)) {
                    LogUtils.i(TAG, "gameId is null");
                    return;
                }
                // An empty user id triggers registration. The login report and time upload happen
                // only inside the success callback, since the callback defines no failure path.
                String gameUserId = SPUtils.getGameUserId(mContext);
                if (TextUtils.isEmpty(gameUserId)) {
                    LogUtils.i(TAG, "gameUserId is null, need to fetch promptly");
                    if (NetworkStatusHandler.isNetWorkAvaliable(mContext)) {
                        SingleReported.getInstance().onRegisterUser(mContext, gameId, mChannelId, new RegistCallback() {
                            @Override
                            public void registSuccess() {
                                //sdksession上报
                                SingleReported.getInstance().onLoginStart(mContext, activity, mChannelId, String.valueOf(gameStartTime), gameId);
                                //上报event缓存数据
                                Reporter.reportTime(mContext);
                            }
                        });
                    } else {
                        LogUtils.i(TAG, "没有可用网络");
                    }
                } else {
                    LogUtils.i(TAG, "不是新用户,用户唯一标识为:" + gameUserId);
                    //获取杀死app之前游戏开始时间
                    long lastGameStartTime = SPUtils.getGameStartTime(mContext);
                    // `onEixtGame` clears the start time, so -1 means the last run ended through
                    // it. Any other value means that run ended without an exit event, and its time
                    // is recovered here.
                    if (lastGameStartTime != -1L) {
                        //上次没有上报的时间上报上去
                        LogUtils.i(TAG, "上次游戏启动时间:" + TimeFormatter.format1(lastGameStartTime));
                        LogUtils.d(TAG, "上次的游戏时长没有上报？上次运行可能被强制关闭或程序崩溃，从计时器中记录的信息来追溯运行时长，如果合法，进行上报");
                        //计时器中记录的时间数据
                        long stickTimerRecordTime = SPUtils.getStickTimerRecordTime(mContext);
                        LogUtils.d(TAG, "计时器中记录的时间：" + TimeFormatter.format1(stickTimerRecordTime));
                        long totalTime = stickTimerRecordTime - lastGameStartTime;//总时间，单位毫秒
                        long totalTimeSecond = totalTime / 1000;//总时间，单位秒
                        //数据合法检验
                        boolean dataRight = stickTimerRecordTime > lastGameStartTime && System.currentTimeMillis() > stickTimerRecordTime && totalTimeSecond > 0;
                        if (dataRight) {
                            //会话时长入库
                            EventDao.getInstance(mContext).insertSessionTime(String.valueOf(totalTimeSecond), String.valueOf(stickTimerRecordTime),
                                    PackageInfoGetter.getAppVersionName(mContext), TimeFormatter.format6(stickTimerRecordTime));
                            LogUtils.d(TAG, "计时器中记录的时间数据合法，进行上报");
                            //上报event缓存数据
                            Reporter.reportTime(mContext);
                        } else {
                            LogUtils.d(TAG, "计时器中记录的时间数据不合法，不进行上报");
                        }
                    } else {
                        LogUtils.d(TAG, "上次的游戏时长在上次游戏退出时候已经上报");
                    }
                    //sdksession上报
                    SingleReported.getInstance().onLoginStart(mContext, activity, mChannelId, String.valueOf(gameStartTime), gameId);
                }
                //保存本次游戏开始时间
                SPUtils.setGameStartTime(mContext, gameStartTime);
            }
        });
    }

    /**
     * 退出游戏事件，游戏中所有页面关闭视为游戏退出
     *
     * @param activity activity
     */
    public void onEixtGame(final Activity activity) {
        // Not posted to the handler: this runs on the caller's thread. The timer stops before the
        // gates, so it stops even when `init` failed.
        LogUtils.i(TAG, "eixtGame事件");
        //停止计时器
        TimerHandler.stopTimer();

        if (mContext == null) {
            LogUtils.i(TAG, "context is null");
            return;
        }
        if (TextUtils.isEmpty(mChannelId)) {
            LogUtils.i(TAG, "channelId is null");
            return;
        }
        if (TextUtils.isEmpty(gameId)) {
            LogUtils.i(TAG, "gameId is null");
            return;
        }
        // Writes the current time as the end and reads it back next. The start read after it is
        // final because the registration callback captures it.
        SPUtils.setGameEndTime(mContext);
        //获取游戏开始时间
        final long gameStartTime = SPUtils.getGameStartTime(mContext);
        //获取游戏结束时间
        long gameEndTime = SPUtils.getGameEndTime(mContext);
        //会话总时间，单位毫秒
        long totalTime = gameEndTime - gameStartTime;
        //会话总时间，单位秒
        long totalTimeSecond = totalTime / 1000;
        //数据合法检验
        boolean dataRight = !(gameStartTime == -1L || gameEndTime <= gameStartTime || totalTimeSecond <= 0);
        if (!dataRight) {
            LogUtils.i(TAG, "时间数据异常，不进行上报");
        } else {
            LogUtils.d(TAG, "起始时间：" + TimeFormatter.format1(gameStartTime) + "," + "结束时间：" + TimeFormatter.format1(gameEndTime));
            //会话时长入库
            EventDao.getInstance(mContext).insertSessionTime(String.valueOf(totalTimeSecond), String.valueOf(gameEndTime),
                    PackageInfoGetter.getAppVersionName(mContext), TimeFormatter.format6(gameEndTime));
            // Same registration path as `onLoginStart`, but the login report sends the persisted
            // start time rather than the field.
            String gameUserId = SPUtils.getGameUserId(mContext);
            if (TextUtils.isEmpty(gameUserId)) {
                LogUtils.d(TAG, "gameUserId is null, need to fetch promptly");
                if (NetworkStatusHandler.isNetWorkAvaliable(mContext)) {
                    SingleReported.getInstance().onRegisterUser(mContext, gameId, mChannelId, new RegistCallback() {
                        @Override
                        public void registSuccess() {
                            //sdksession上报
                            SingleReported.getInstance().onLoginStart(mContext, activity, mChannelId, String.valueOf(gameStartTime), gameId);
                            //上报event缓存数据
                            Reporter.reportTime(mContext);
                        }
                    });
                } else {
                    LogUtils.d(TAG, "没有可用网络");
                }
            } else {
                //上报event缓存数据
                Reporter.reportTime(mContext);
            }
        }
        // Clearing the start time here makes the next `onLoginStart` read -1 and skip timer-based
        // recovery of this session.
        SPUtils.clearGameEndTime(mContext);//清除会话结束时间
        SPUtils.clearGameStartTime(mContext);//清除游戏开始时间
    }

    /**
     * 金币获赠记录接口
     *
     * @param rewardName      奖励名称
     * @param virtualAmount   虚拟货币金额
     * @param reason          获赠理由
     * @param remainingAmount 当前剩余虚拟货币
     */
    public void onReward(String rewardName, String virtualAmount, String reason, String remainingAmount) {
        LogUtils.i(TAG, "金币获赠记录接口触发," +
                "奖励名称:" + rewardName + "," +
                "虚拟货币金额:" + virtualAmount + "," +
                "获赠理由:" + reason + "," +
                "当前剩余虚拟货币:" + remainingAmount);
        // Only logs problems and never returns early. The call below runs even with a null context
        // or empty ids, passing them through as they are.
        checkParameteIs();
        SingleReported.getInstance().onReward(mContext, gameId, mChannelId, rewardName, virtualAmount, reason, remainingAmount);
    }

    /**
     * 虚拟物品使用接口
     *
     * @param virtualGoodsName 虚拟物品名称
     * @param consumeCount     消耗物品数量
     * @param reason           理由
     * @param remainingAmount  当前剩余虚拟货币
     */
    public void onConsume(String virtualGoodsName, String consumeCount, String reason, String remainingAmount) {
        LogUtils.i(TAG, "虚拟物品使用接口触发,"
                + "虚拟物品名称:" + virtualGoodsName + ","
                + "消耗物品数量:" + consumeCount + ","
                + "理由:" + reason + ","
                + "当前剩余虚拟货币:" + remainingAmount);
        // Same logging-only check; the consume event is forwarded either way.
        checkParameteIs();
        SingleReported.getInstance().onConsume(mContext, gameId, mChannelId, virtualGoodsName, consumeCount, reason, remainingAmount);
    }

    /**
     * 开始关卡接口
     *
     * @param missionId 关卡ID
     */
    public void onBeginMission(String missionId) {
        LogUtils.i(TAG, "开始关卡接口触发,"
                + "关卡ID:" + missionId);
        // Forwarded to `SingleReported` whatever the check logged.
        checkParameteIs();
        SingleReported.getInstance().onBeginMission(mContext, gameId, mChannelId, missionId);
    }

    /**
     * 开始结束接口
     *
     * @param missionId 关卡ID
     */
    public void onComplateMission(String missionId) {
        LogUtils.i(TAG, "开始结束接口触发,"
                + "关卡ID:" + missionId);
        // Forwarded to `SingleReported` whatever the check logged.
        checkParameteIs();
        SingleReported.getInstance().onComplateMission(mContext, gameId, mChannelId, missionId);
    }


    /**
     * 开始失败接口
     *
     * @param reaon     失败理由
     * @param missionId 关卡ID
     */
    public void onFailedMission(String reaon, String missionId) {
        LogUtils.i(TAG, "开始失败接口触发,"
                + "关卡ID:" + missionId + ",失败理由:" + reaon);
        // The reason comes before the mission id in the forwarded arguments, matching this
        // method's own parameter order.
        checkParameteIs();
        SingleReported.getInstance().onFailedMission(mContext, gameId, mChannelId, reaon, missionId);
    }

    /**
     * 玩家升级接口
     *
     * @param level 玩家等级
     */
    public void onUserLevel(String level) {
        LogUtils.i(TAG, "玩家升级接口触发,"
                + "玩家等级:" + level);
        // Forwarded to `SingleReported` whatever the check logged.
        checkParameteIs();
        SingleReported.getInstance().onUserLevel(mContext, gameId, mChannelId, level);
    }


    /**
     * 自定义事件方法，用于游戏某种事件
     *
     * @param customName  自定义事件名称
     * @param customValue 自定义事件值
     */
    public void onCustom(String customName, String customValue) {
        LogUtils.i(TAG, "自定义事件触发,"
                + "自定义事件名称:" + customName + ", "
                + "自定义事件值:" + customValue);
        // Name and value are forwarded unchecked after the logging-only check.
        checkParameteIs();
        SingleReported.getInstance().onCustom(mContext, gameId, mChannelId, customName, customValue);
    }

    /**
     * 检验参数合法性，仅记录日志
     */
    private void checkParameteIs() {
        // The conditions are tested in order, and only the first missing item is logged. The user
        // id is read from preferences only when context and both ids are present.
        if (mContext == null) {
            LogUtils.i(TAG, "context is null");
        } else if (TextUtils.isEmpty(mChannelId)) {
            LogUtils.i(TAG, "channelId is null");
        } else if (TextUtils.isEmpty(gameId)) {
            LogUtils.i(TAG, "gameId is null");
        } else if (TextUtils.isEmpty(SPUtils.getGameUserId(mContext))) {
            LogUtils.i(TAG, "gameUserId is null");
        }
    }
}
