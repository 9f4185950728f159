/*
 * Adapts the imported mobad ad library to BaseWrapperAd. Initialise must run before any show call:
 * it starts MobAdManager with the configured AppID, builds the interstitial and reward video ads
 * from ConfigParamAD, and starts loading both. Interstitial readiness lives in a flag that
 * onAdReady sets and showInterstitialAd spends, with a reload after each close. Reward video
 * outcomes reach mCallback as completed on a reward, or as failed on an error or an early close,
 * and each outcome starts a fresh LoadVideo. Banner and open-screen requests are only logged.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;

import com.oppo.mobad.api.InitParams;
import com.oppo.mobad.api.MobAdManager;
import com.oppo.mobad.api.ad.InterstitialAd;
import com.oppo.mobad.api.ad.RewardVideoAd;
import com.oppo.mobad.api.listener.IInterstitialAdListener;
import com.oppo.mobad.api.listener.IRewardVideoAdListener;
import com.oppo.mobad.api.params.RewardVideoAdParams;

public class ActivityADOppo extends BaseWrapperAd {
    private RewardVideoAd mRewardVideoAd;
    private InterstitialAd mInterstitialAd;

    /**
     * Set by onAdReady and cleared just before showAd, so one load serves one show.
     */
    private boolean _isInterstitialLoaded = false;
    // Set once the shown video's result has reached the caller, so closing the player reports no more.
    private boolean _isVideoReported = false;

    @Override
    public void Initialise(Activity activity, Callback.VideoAdCallback callback) {
        // The base class is initialised first; mActivity and mCallback, used below, are inherited
        // fields.
        super.Initialise(activity, callback);

        InitParams initParams = new InitParams.Builder()
                .setDebug(false).build();
        MobAdManager.getInstance()
                .init(mActivity, ConfigParamAD.getInstance(mActivity).AppID, initParams);
        Logger.LOGD("Initialise");
        mInterstitialAd = new InterstitialAd(
                mActivity, ConfigParamAD.getInstance(mActivity).InterstitialNumber);
        mInterstitialAd.setAdListener(new IInterstitialAdListener() {

            @Override
            public void onAdClick() {
                Logger.LOGD("InterstitialAd onAdClick");
            }

            @Override
            public void onAdFailed(String arg0) {
                Logger.LOGD("InterstitialAd onAdFailed:" + arg0);
            }

            @Override
            public void onAdShow() {
                Logger.LOGD("InterstitialAd onAdShow");
            }

            @Override
            public void onAdClose() {
                Logger.LOGD("InterstitialAd onAdClose");
                // Requests the next interstitial as soon as one closes, so that a later show can
                // find it ready.
                mInterstitialAd.loadAd();
            }

            @Override
            public void onAdReady() {
                Logger.LOGD("InterstitialAd onAdReady");
                _isInterstitialLoaded = true;
            }

        });
        mInterstitialAd.loadAd();

        mRewardVideoAd = new RewardVideoAd(mActivity, ConfigParamAD.getInstance(mActivity).RewardVideoNumber, new IRewardVideoAdListener() {
            @Override
            public void onReward(Object... objects) {
                Logger.LOGD("RewardVideoAd onReward-" + objects.toString());
                // The flag is set before reporting so that the close that follows does not also
                // report a failure. Trace: start clears it, the reward sets it and reports
                // completed, and the close sees it set and only clears it.
                _isVideoReported = true;
                mCallback.onVideoCompleted();
                LoadVideo();
            }

            @Override
            public void onAdClick(long arg0) {
                Logger.LOGD("RewardVideoAd onAdClick-" + arg0);
            }

            @Override
            public void onAdFailed(String arg0) {
                Logger.LOGD("RewardVideoAd onAdFailed-" + arg0);
            }

            @Override
            public void onAdSuccess() {
                Logger.LOGD("RewardVideoAd onAdSuccess");
            }

            @Override
            public void onLandingPageClose() {
                Logger.LOGD("RewardVideoAd onLandingPageClose");
            }

            @Override
            public void onLandingPageOpen() {
                Logger.LOGD("RewardVideoAd onLandingPageOpen");
            }

            @Override
            public void onVideoPlayClose(long arg0) {
                Logger.LOGD("RewardVideoAd onVideoPlayClose-" + arg0);
                // A video closed before its result is reported as a failure, with the long
                // argument narrowed to int.
                if (!_isVideoReported) {
                    mCallback.onVideoFailed((int) arg0);
                    LoadVideo();
                }
                // Cleared in either case so the next video begins unreported.
                _isVideoReported = false;
            }

            @Override
            public void onVideoPlayComplete() {
                Logger.LOGD("RewardVideoAd onVideoPlayComplete");
            }

            @Override
            public void onVideoPlayError(String arg0) {
                Logger.LOGD("RewardVideoAd onVideoPlayError-" + arg0);
                // An error reports failure with code 0 and sets the flag, so the close that comes
                // after it adds no second report.
                _isVideoReported = true;
                mCallback.onVideoFailed(0);
                LoadVideo();
            }

            @Override
            public void onVideoPlayStart() {
                Logger.LOGD("RewardVideoAd onVideoPlayStart");
                _isVideoReported = false;
            }
        });
        LoadVideo();
    }

    @Override
    public void showBannerAd() {
        Logger.LOGE("showBannerAd", true);
    }

    @Override
    public void showInterstitialAd() {
        Logger.LOGE("showInterstitialAd", true);
        // Without a loaded ad nothing is shown on this call; only a load is started.
        if (_isInterstitialLoaded) {
            _isInterstitialLoaded = false;
            mInterstitialAd.showAd();
            return;
        }
        mInterstitialAd.loadAd();
    }

    @Override
    public void showOpenScreenAd() {
        Logger.LOGE("showOpenScreenAd", true);
    }

    @Override
    public boolean IsVideoAdAvailable() {
        return mRewardVideoAd.isReady();
    }

    @Override
    public void ShowVideoAd() {
        if (mRewardVideoAd.isReady()) {
            mRewardVideoAd.showAd();
            Logger.LOGI("ShowVideoAd", true);
        } else {
            // When no video is ready, nothing is shown and no callback fires for this call; the
            // load prepares a later attempt.
            LoadVideo();
        }
        Logger.LOGI("ShowVideoAd", true);
    }

    void LoadVideo() {
        RewardVideoAdParams rewardVideoAdParams =
                new RewardVideoAdParams.Builder()
                        .setFetchTimeout(3000L)
                        .build();
        mRewardVideoAd.loadAd(rewardVideoAdParams);
    }
}
