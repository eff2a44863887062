/*
 * Loads and shows ads from the game: one AdManager instance keeps a banner view, an interstitial
 * and a rewarded video, and all ad work runs through its AdHandler. Script-facing static methods
 * only post a message code to the shared handler, so getInstance must have run first. Each show
 * method first needs initBannerAndInterstitial to have set isInitAd; until then a request only
 * starts setup and shows nothing. Interstitial and video ads are kept preloaded in insertShowAd
 * and videoShowAd, cleared once shown and reloaded when closed. A finished reward is sent back to
 * the script on the Cocos game thread.
 */
package com.jalnedex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.jalnedex.util.NetUtil;

import java.util.List;

/**
 * Wraps the Xiaomi mediation banner, full-screen interstitial and rewarded-video ads behind one
 * instance for the hosting activity. Static entry points post messages to a handler, and the
 * handler does the ad work on the thread that created the instance.
 */
public class AdManager {
    public static final String TAG = "ADManager";
    private Context ctx;
    private MMAdFullScreenInterstitial insertAd;
    private MMFullScreenInterstitialAd insertShowAd;
    private MMAdRewardVideo videoAd;
    private MMRewardVideoAd videoShowAd;
    private MMAdBanner mBannerAd;
    /**
     * Cached instance; getInstance swaps it out whenever the context differs.
     */
    private static AdManager adsManager = null;
    /**
     * Bottom-anchored view that banners are rendered into; it is hidden rather than removed when a
     * banner is closed.
     */
    public static FrameLayout bannerContainer;
    /**
     * Replaced by every constructor call, so static entry points always post to the newest
     * instance's handler.
     */
    private static Handler handler;
    /**
     * Counts video-complete callbacks since the last reward or skip; a reward is forwarded to the
     * script only while this is above zero.
     */
    private static int videoCompleteCnt = 0;
    private static final int SHOW_BANNER = 1009;
    private static final int SHOW_INTERSTITIAL = 1010;
    private static final int CLOSE_BANNER = 1011;
    private static final int SHOW_NATIVEAD = 1013;
    private static final int SHOW_NATIVEAD_HALL = 1014;
    private static final int SHOW_VIDEOAD = 1015;
    private static final int SHOW_NATIVEAD_PARAM = 1016;
    private static final int ClOSE_NATIVEAD_POS = 1017;
    /**
     * Number of interstitial requests seen after setup, used by showInsert to skip every other
     * request among the first four.
     */
    private int insertCnt = 0;
    /**
     * Starts at 2 so that the first permission check falls on the first call when the divisor is 3
     * (2 + 1 = 3).
     */
    private static int adCnt = 2;
    /**
     * Zero until a banner is dismissed, so the 30-second wait in showBannar never blocks the first
     * banner.
     */
    private long bannerCloseTime = 0;


    /**
     * Set only when the SDK was ready during setup; each show method retries setup while this is
     * false.
     */
    private boolean isInitAd = false;
    private boolean getBannerOk = false;

    public AdManager(final Context context) {
        this.ctx = context;
        // A Handler built with no looper argument binds to the calling thread's looper, so the
        // constructor must run on a thread with one, such as the UI thread.
        handler = new AdHandler();
    }

    /**
     * This is not synchronized. A caller with another context, such as a recreated activity, gets
     * a new instance; callers with the same context get the existing one.
     */
    public static AdManager getInstance(final Context ctx) {
        if (adsManager == null || adsManager.ctx != ctx) {
            adsManager = new AdManager(ctx);
        }
        return adsManager;
    }

    /**
     * Static entry points like this one build a message carrying only an action code and let
     * AdHandler do the work.
     */
    public static void showBannerStatic() {
        Message msg = new Message();
        msg.what = SHOW_BANNER;
        handler.sendMessage(msg);
    }

    public static void showInsertStatic() {
        Message msg = new Message();
        msg.what = SHOW_INTERSTITIAL;
        handler.sendMessage(msg);
    }

    public static void showInsertStaticParam(int probality) {
        Message msg = new Message();
        msg.what = SHOW_INTERSTITIAL;
        handler.sendMessage(msg);
    }

    public static void showNativeStatic() {
        Message msg = new Message();
        msg.what = SHOW_NATIVEAD;
        handler.sendMessage(msg);
    }

    public static void showNativeStaticHall() {
        Message msg = new Message();
        msg.what = SHOW_NATIVEAD;
        handler.sendMessage(msg);
    }


    public static void showVideoStatic() {
        Message msg = new Message();
        msg.what = SHOW_VIDEOAD;
        handler.sendMessage(msg);
    }

    public static void closeBannerStatic() {
        Message msg = new Message();
        msg.what = CLOSE_BANNER;
        handler.sendMessage(msg);
    }

    /**
     * The string travels in the message bundle under the key "param", which AdHandler reads back.
     */
    public static void showNativeStaticParam(String param) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("param", param);
        msg.setData(data);

        msg.what = SHOW_NATIVEAD_PARAM;
        handler.sendMessage(msg);
    }

    public static void closePosNativeStatic() {
        Message msg = new Message();
        msg.what = ClOSE_NATIVEAD_POS;
        handler.sendMessage(msg);

    }

    /**
     * When the SDK flag is not yet set, this starts the SDK and leaves isInitAd false, so a later
     * show request calls this method again. Every call also schedules one permission check 100000
     * ms later on the handler.
     */
    public void initBannerAndInterstitial() {
        if (GameApplication.INIT_AD_SDK_OK) {
            initBannar(ctx);
            initInsert(ctx);
            initVideo(ctx);
            isInitAd = true;
        } else {
            GameApplication.initXiaoMiSDK(ctx);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAdPermission();
            }


        }, 100000);

    }

    /**
     * Acts only while permissions are not known to be granted, and only on every third call, or
     * every sixth when privacyFlag is not 1. Example with divisor 3: adCnt goes 3, 4, 5, 6, so the
     * first and fourth calls check. If no permission of type 1 is missing, the flag is set and
     * later calls do nothing.
     */
    private void checkAdPermission() {
        if (!GameApplication.permisionOk) {
            int divisor = 3;
            if (GameApplication.privacyFlag != 1) {
                divisor = 6;
            }
            adCnt = adCnt + 1;
            if (adCnt % divisor == 0) {
                int lackedPermissionCnt = GameApplication.checkPermissionByType(ctx, 1);
                if (lackedPermissionCnt > 0) {
                    // Request code 10 is the one AppActivity treats as a completed permission
                    // request.
                    GameApplication.requestPermission(ctx, 10);
                } else {
                    GameApplication.permisionOk = true;
                }
            }
        }

    }


    /**
     * The context must be an Activity because the container is added straight to its content view,
     * full width at the bottom.
     */
    public void initBannar(final Context context) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bannerContainer = new FrameLayout(context);

        Log.d(TAG, "on ttad initBanner");
        ((Activity) context).addContentView(bannerContainer, layoutParams);
        // The banner object is only created here; showBannar loads and shows a banner into the
        // container on each request.
        mBannerAd = new MMAdBanner(context, "YOUR_BANNER_AD_ID");
        mBannerAd.onCreate();
    }

    /**
     * Creates the interstitial and starts the first preload; any exception is printed and leaves
     * insertAd as it was.
     */
    public void initInsert(final Context context) {

        try {
            insertAd = new MMAdFullScreenInterstitial(context, "YOUR_INTERSTITIAL_AD_ID");//小米插屏
            insertAd.onCreate();
            loadInsertAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Preloads an interstitial using the ctx field rather than a passed context. On success the
     * loaded ad is stored in insertShowAd for showInsert; on failure only a log is written and
     * insertShowAd stays as it was.
     */
    private void loadInsertAd() {
        MMAdConfig interstitialAdConfig = new MMAdConfig();
        interstitialAdConfig.supportDeeplink = true;
        interstitialAdConfig.imageHeight = 1920;
        interstitialAdConfig.imageWidth = 1080;
        interstitialAdConfig.viewWidth = 1080;
        interstitialAdConfig.viewHeight = 1920;
        interstitialAdConfig.setInsertActivity((Activity) ctx);
        interstitialAdConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;
        insertAd.load(interstitialAdConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                Log.i(TAG, "insertAd onFullScreenInterstitialAdLoaded");
                mmFullScreenInterstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShown(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                        Log.i(TAG, "insertAd onAdShown");
                        // Cleared once shown so that showInsert loads a fresh ad instead of
                        // showing this one again.
                        insertShowAd = null;
                    }

                    @Override
                    public void onAdClicked(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                        Log.i(TAG, "insertAd onAdClicked");
                    }

                    @Override
                    public void onAdVideoComplete(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                        Log.i(TAG, "insertAd onAdVideoComplete");
                    }

                    @Override
                    public void onAdClosed(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                        Log.i(TAG, "insertAd onAdClosed");
                        // Closing starts the next preload, so a new ad is normally ready before
                        // the next request.
                        loadInsertAd();
                    }

                    @Override
                    public void onAdVideoSkipped(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                        Log.i(TAG, "insertAd onAdVideoSkipped");
                    }

                    @Override
                    public void onAdRenderFail(MMFullScreenInterstitialAd mmFullScreenInterstitialAd, int i, String s) {
                        Log.i(TAG, "insertAd onAdRenderFail " + i + ",msg:" + s);
                    }
                });
                // Stored only after its listener is attached, so whichever ad is shown already
                // reports its events.
                insertShowAd = mmFullScreenInterstitialAd;
            }

            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                Log.e(TAG, "insertAd onFullScreenInterstitialAdLoadError " + mmAdError.errorMessage + ",code:" + mmAdError.errorCode);
            }
        });
    }

    /**
     * Same pattern as initInsert: create, call onCreate, then start the first video preload.
     */
    public void initVideo(final Context context) {
        Log.i(TAG, "initVideo");
        try {
            videoAd = new MMAdRewardVideo(context, "YOUR_REWARD_VIDEO_AD_ID");
            videoAd.onCreate();
            loadVideoAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preloads a rewarded video into videoShowAd. Exceptions thrown while building or starting the
     * load are logged and swallowed, leaving the previous videoShowAd in place.
     */
    private void loadVideoAd() {
        Log.i(TAG, "start loadVideoAd");
        try {
            MMAdConfig videoAdConfig = new MMAdConfig();
            videoAdConfig.supportDeeplink = true;
            videoAdConfig.imageHeight = 1920;
            videoAdConfig.imageWidth = 1080;
            videoAdConfig.viewWidth = 1080;
            videoAdConfig.viewHeight = 1920;
            videoAdConfig.rewardCount = 5;
            videoAdConfig.rewardName = "奖励";
            videoAdConfig.userId = PlatformLoginUtil.xiaoMiUid;
            videoAdConfig.setRewardVideoActivity((Activity) ctx);
            videoAdConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;
            videoAd.load(videoAdConfig, new MMAdRewardVideo.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoaded(final MMRewardVideoAd mmRewardVideoAd) {
                    mmRewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                        @Override
                        public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                            Log.i(TAG, "videoAd onAdShown");
                            videoShowAd = null;
                        }

                        @Override
                        public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {

                            Log.i(TAG, "videoAd onAdClicked");
                        }

                        @Override
                        public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                            Log.i(TAG, "videoAd onAdError " + mmAdError.errorMessage + ",code:" + mmAdError.errorCode);
                            // The toast runs on the thread that calls onAdError.
                            Toast.makeText(ctx, "当前没有广告，请稍后再试！", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                            Log.i(TAG, "videoAd onAdVideoComplete");
                            // Completion alone gives nothing; onAdReward checks this count before
                            // paying out.
                            videoCompleteCnt++;
                        }

                        @Override
                        public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                            Log.i(TAG, "videoAd onAdClosed");
                            // Reloads after every close, whether or not a reward was earned.
                            loadVideoAd();

                        }

                        @Override
                        public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                            Log.i(TAG, "videoAd onAdReward");
                            // A reward with no recorded completion is dropped. Example: complete
                            // then reward moves the count 0 to 1 to 0 and calls the script once;
                            // skip then reward moves it to 0 and calls nothing.
                            if (videoCompleteCnt > 0) {
                                videoCompleteCnt = 0;
                                // The script engine must be called on the game thread, not on the
                                // thread delivering SDK callbacks.
                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CocosJavascriptJavaBridge.evalString("globalVar.adScript.videoAdOk()");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                            Log.i(TAG, "videoAd onAdVideoSkipped");
                            // A skip cancels any recorded completion, so a later reward callback
                            // for this ad is ignored.
                            videoCompleteCnt = 0;
                        }
                    });
                    videoShowAd = mmRewardVideoAd;
                }

                @Override
                public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                    Log.e(TAG, "onRewardVideoAdLoadError " + mmAdError.errorMessage + ",code:" + mmAdError.errorCode);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "loadVideoAd error:" + e.toString());
        }

    }


    /**
     * The network toast only warns; the show still goes ahead. With no preloaded ad this call
     * starts a load and shows nothing, so the player must ask again.
     */
    public void showVideoAd() {
        try {
            boolean netOk = NetUtil.isNetworkConnected(ctx);
            if (!netOk) {
                Toast.makeText(ctx, "当前没有网络，请设置网络后再试！", Toast.LENGTH_LONG).show();
            }
            if (!isInitAd) {
                initBannerAndInterstitial();
                return;
            }
            if (videoShowAd != null) {
                videoShowAd.showAd((Activity) ctx);
            } else {
                loadVideoAd();
            }
        } catch (Exception e) {
            Log.e(TAG, "showVideoAd Exception:" + e.toString());
        }
    }

    /**
     * Reads the position type from the text before the first underscore; "1_x" and "2_x" both show
     * the banner, and other numbers do nothing. A non-numeric first field makes parseInt throw
     * NumberFormatException, which is not caught here, and a null string throws when split.
     */
    public void showNativeParamAd(Context ctx, String nativeAdParam) {
        Log.d(TAG, "on nativeAdReq");
        String[] rets = nativeAdParam.split("_");
        if (rets != null && rets.length > 0) {
            int posType = Integer.parseInt(rets[0]);
            if (posType == 1) {
                showBannar(ctx);

            } else if (posType == 2) {
                showBannar(ctx);

            }
        }
    }

    private void closePosNativeAd() {
        closeBanner();
    }


    /**
     * Only hides the container; the loaded banner is not destroyed and showBannar makes the
     * container visible again.
     */
    public void closeBanner() {
        Log.d(TAG, "on close banner");
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Each successful call loads and shows a new banner into the shared container.
     */
    public void showBannar(Context context) {
        Log.d(TAG, "on show banner");
        if (!isInitAd) {
            initBannerAndInterstitial();
            return;
        }
        if (bannerContainer == null) {
            Log.d(TAG, "on show banner bannerContainer is null");
            return;
        }
        // Example: dismissed at time t, a request at t + 10 s returns here, while one at t + 31 s
        // loads a banner.
        long bannerCloseTimeDiff = System.currentTimeMillis() - bannerCloseTime;
        if (bannerCloseTimeDiff < 30000) {
            Log.i(TAG, "showBanner bannerCloseTimeDiff:" + bannerCloseTimeDiff);
            return;
        }
        bannerContainer.setVisibility(View.VISIBLE);
        try {
            MMAdConfig mBannerAdConfig = new MMAdConfig();
            mBannerAdConfig.supportDeeplink = true;
            mBannerAdConfig.imageWidth = 640;
            mBannerAdConfig.imageHeight = 320;
            mBannerAdConfig.viewWidth = 600;
            mBannerAdConfig.viewHeight = 90;
            // The banner is rendered into the container built by initBannar, which is why a null
            // container returns early above.
            mBannerAdConfig.setBannerContainer(bannerContainer);
            mBannerAdConfig.setBannerActivity((Activity) ctx);
            mBannerAd.load(mBannerAdConfig, new MMAdBanner.BannerAdListener() {
                @Override
                public void onBannerAdLoaded(List<MMBannerAd> list) {
                    // Only the first banner in the result is shown; an empty or null list shows
                    // nothing and leaves the container visible.
                    if (list != null && list.size() > 0) {
                        list.get(0).show(new MMBannerAd.AdBannerActionListener() {
                            @Override
                            public void onAdShow() {
                                Log.i(TAG, "BannerAd onAdShow");
                            }

                            @Override
                            public void onAdClicked() {
                                Log.i(TAG, "BannerAd onAdClicked");
                            }

                            @Override
                            public void onAdDismissed() {
                                Log.i(TAG, "BannerAd onAdDismissed");
                                // Starts the 30-second wait that showBannar checks.
                                bannerCloseTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onAdRenderFail(int i, String s) {
                                Log.i(TAG, "BannerAd onAdRenderFail i:" + i + ",s:" + s);
                            }
                        });
                    }
                }

                @Override
                public void onBannerAdLoadError(MMAdError mmAdError) {
                    Log.e(TAG, "onBannerAdLoadError:" + mmAdError.errorMessage + ",code:" + mmAdError.errorCode);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "showBanner Exception:" + e.toString());
        }
        Log.d(TAG, "on show banner end");
    }

    /**
     * Requests before setup are not counted. After setup the pattern is: counts 0 and 2 show, 1
     * and 3 are skipped, and 4 onward always show. The count increases even when the request is
     * skipped.
     */
    public void showInsert(Context context) {
        if (!isInitAd) {
            initBannerAndInterstitial();
            return;
        }
        Log.d(TAG, "on show insert insertIsShowCnt:" + insertCnt);
        int insertIsShowFlag;
        if (insertCnt < 4) {
            if (insertCnt % 2 == 0) {
                insertIsShowFlag = 1;
            } else {
                insertIsShowFlag = 0;
            }
        } else {
            insertIsShowFlag = 1;
        }
        insertCnt++;
        if (insertIsShowFlag == 0) {
            return;
        }
        try {

            // With no ad preloaded, this request only starts a load; nothing is shown until a
            // later request.
            if (insertShowAd != null) {
                insertShowAd.showAd((Activity) ctx);
            } else {
                loadInsertAd();
            }

        } catch (Exception e) {
            Log.e(TAG, "showInsert Exception:" + e.toString());
        }

    }

    public void showVideo() {
        showVideoAd();
    }

    /**
     * Only the preloaded interstitial is released; the banner and video objects are left alone.
     */
    public void onADDestroy() {
        try {
            if (insertShowAd != null) {
                insertShowAd.onDestroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "onADDestroy Exception:" + e.toString());
        }

    }

    /**
     * Runs every action on the looper thread of the instance that created the handler. Most show
     * actions run checkAdPermission first, which moves the permission-check counter forward.
     * Banner show and both close actions skip that check. The native-ad codes, including the hall
     * code, end up showing an interstitial rather than a native ad.
     */
    private class AdHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_BANNER:
                    showBannar(ctx);
                    break;
                case SHOW_INTERSTITIAL:
                    checkAdPermission();
                    showInsert(ctx);
                    break;
                case CLOSE_BANNER:
                    closeBanner();
                    break;
                case SHOW_NATIVEAD:
                    checkAdPermission();
                    showInsert(ctx);
                    break;
                case SHOW_NATIVEAD_HALL:
                    checkAdPermission();
                    showInsert(ctx);
                    break;
                case SHOW_VIDEOAD:
                    checkAdPermission();
                    showVideo();
                    break;
                // Reads back the string stored under "param" by showNativeStaticParam.
                case SHOW_NATIVEAD_PARAM: {
                    checkAdPermission();
                    Bundle param = msg.getData();
                    showNativeParamAd(ctx, param.getString("param"));
                }
                break;
                case ClOSE_NATIVEAD_POS:
                    closePosNativeAd();
                    break;
            }
        }
    }
}
