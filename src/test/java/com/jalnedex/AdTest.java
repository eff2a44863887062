/*
 * Robolectric tests start the app through JobTestBase, open AppActivity and call AdManager's
 * static show and close methods. They check the outcome after the main looper runs: banner
 * visibility and child count, interstitial shows counted from AdManager's log, the scripts that
 * reach the game, toasts, and the permission request with code 10 and its stored time. Time rules
 * are reached by idling the looper or by moving stored timestamps back.
 */
package com.jalnedex;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 16: the game's scripts call AdManager's static methods while AppActivity runs. */
public class AdTest extends JobTestBase {
    private AppActivity game;

    /**
     * Launches the app with the given consent and granted permissions, then AppActivity, which
     * game keeps for reflection and permission checks.
     */
    private void startGame(boolean consent, String... granted) {
        startApp(consent, granted);
        game = startGame().get();
    }

    /**
     * Runs the main-looper tasks due within the span and advances Robolectric's clock, for delayed
     * posts such as the 100 s permission check.
     */
    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Idles first so posted show and close work has run. A hidden container counts as 0 whatever
     * it still holds.
     */
    private static int banners() {
        shadowOf(Looper.getMainLooper()).idle();
        return AdManager.bannerContainer.getVisibility() == View.VISIBLE
                ? AdManager.bannerContainer.getChildCount() : 0;
    }

    @Test
    public void bannerShowsAtTheBottomUntilClosed() {
        startGame(true);
        AdManager.showBannerStatic();
        assertEquals(1, banners());
        AdManager.closeBannerStatic();
        assertEquals(0, banners());
        // Native calls with these parameters use the same bottom container, and
        // closePosNativeStatic empties it as well.
        AdManager.showNativeStaticParam("1_x");
        assertEquals(1, banners());
        AdManager.closePosNativeStatic();
        assertEquals(0, banners());
        AdManager.showNativeStaticParam("2_x");
        assertEquals(1, banners());
    }

    @Test
    public void aRecreatedGameShowsTheBannerInItself() {
        startApp(true);
        // recreate destroys and rebuilds the activity, and the last assert shows the container now
        // belongs to the new one.
        AppActivity recreated = startGame().recreate().get();
        AdManager.showBannerStatic();
        assertEquals(1, banners());
        assertSame(recreated, AdManager.bannerContainer.getContext());
    }

    @Test
    public void noBannerShowsWithin30SecondsOfADismissal() {
        startGame(true);
        AdManager.showBannerStatic();
        banners();
        // Clicking the banner's only child is the dismissal, and it starts the quiet period, so
        // the next show adds nothing.
        AdManager.bannerContainer.getChildAt(0).performClick();
        AdManager.showBannerStatic();
        assertEquals(0, banners());
        // 30 s on: the app reads the wall clock, so the dismissal is moved back instead.
        AdManager ads = AdManager.getInstance(game);
        // Moving the stamp back by exactly 30000 ms makes the elapsed time at least 30000, which
        // lets the banner show again.
        ReflectionHelpers.setField(ads, "bannerCloseTime", (long) ReflectionHelpers.getField(ads, "bannerCloseTime") - 30000);
        AdManager.showBannerStatic();
        assertEquals(1, banners());
    }

    @Test
    public void aShowBeforeTheAdsStartedStartsThemInstead() {
        // Without consent and with no ad permissions granted, the launch does not start the ads,
        // so no container exists yet.
        startGame(false);
        assertNull(AdManager.bannerContainer);
        // This first show only starts the ads and displays nothing, so only the second call shows
        // the banner.
        AdManager.showBannerStatic();
        assertEquals(0, banners());
        AdManager.showBannerStatic();
        assertEquals(1, banners());
    }

    /**
     * Counts all onAdShown lines so far, and callers compare the count before and after a call.
     */
    private static int shownInterstitials() {
        shadowOf(Looper.getMainLooper()).idle();
        return Collections.frequency(logs(AdManager.TAG), "insertAd onAdShown");
    }

    @Test
    public void interstitialShowsOnCallsOneAndThreeThenOnEveryCall() {
        startGame(true);
        // The six calls mix the entry points, and the expected string gives, call by call, how
        // many interstitials each showed: 1, 0, 1, 0, 1, 1.
        Runnable[] calls = {AdManager::showInsertStatic, () -> AdManager.showInsertStaticParam(50),
                AdManager::showNativeStatic, AdManager::showNativeStaticHall, AdManager::showInsertStatic,
                AdManager::showNativeStaticHall};
        StringBuilder shown = new StringBuilder();
        for (Runnable call : calls) {
            int before = shownInterstitials();
            call.run();
            shown.append(shownInterstitials() - before);
        }
        assertEquals("101011", shown.toString());
    }

    @Test
    public void interstitialWithNoLoadedAdStartsALoad() {
        startGame(true);
        // Clearing the loaded ad forces the no-ad path. The show then loads a new ad, so the load
        // line appears twice, counting the one at game start.
        ReflectionHelpers.setField(AdManager.getInstance(game), "insertShowAd", null);
        AdManager.showInsertStatic();
        assertEquals(0, shownInterstitials());
        assertEquals(2, Collections.frequency(logs(AdManager.TAG), "insertAd onFullScreenInterstitialAdLoaded"));
    }

    @Test
    public void videoWatchedToItsEndRewardsTheGameOnceAndTheNextIsLoaded() {
        startGame(true);
        AdManager.showVideoStatic();
        shadowOf(Looper.getMainLooper()).idle();
        // The reward sends exactly one script. The second video adds another, so a new ad was
        // loaded after the first ended.
        assertEquals(List.of("globalVar.adScript.videoAdOk()"), scripts());
        AdManager.showVideoStatic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, scripts().size());
    }

    @Test
    public void videoSkippedBeforeItsRewardGivesNothingAndAnAdErrorToasts() {
        startGame(true);
        // Takes the loaded video ad and its listener by reflection to play the SDK's callbacks in
        // a chosen order.
        MMRewardVideoAd ad = ReflectionHelpers.getField(AdManager.getInstance(game), "videoShowAd");
        MMRewardVideoAd.RewardVideoAdInteractionListener listener = ReflectionHelpers.getField(ad, "listener");
        listener.onAdVideoComplete(ad);
        // A skip after completion cancels the reward, so the later onAdReward sends no script.
        listener.onAdVideoSkipped(ad);
        listener.onAdReward(ad, new MMAdReward());
        assertTrue(scripts().isEmpty());
        listener.onAdError(ad, new MMAdError(-1, "no fill"));
        assertEquals("当前没有广告，请稍后再试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoWithNoNetworkTellsThePlayerAndIsStillTried() {
        startGame(true);
        // With no active network, NetUtil reports offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AdManager.showVideoStatic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前没有网络，请设置网络后再试！", ShadowToast.getTextOfLatestToast());
        // Despite the toast, the video is still shown and still rewards.
        assertEquals(List.of("globalVar.adScript.videoAdOk()"), scripts());
    }

    /** Three show calls that advance the permission counter, and a banner that doesn't. */
    private void threeAdCalls() {
        AdManager.showInsertStatic();
        AdManager.showBannerStatic();
        AdManager.showVideoStatic();
        AdManager.showNativeStaticParam("1_x");
        // Idles so posted permission checks run before the caller reads perm_time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long permissionTime() {
        // The stored time of the last permission request, or 0 if none was made.
        return AppHandler.getLocalModuleFlagLong(app, "perm_time");
    }

    @Test
    public void withConsentEveryThirdAdCallAsksForTheMissingPermissionsOnceIn48Hours() {
        startGame(true);
        AdManager.showVideoStatic();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // The request carries code 10 and lists three permissions, with location included because
        // consent is stored.
        assertEquals(10, request.requestCode);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        long asked = permissionTime();
        assertTrue(asked > 0);

        threeAdCalls();
        // Three more calls within 48 hours make no new request, so the time is unchanged.
        assertEquals(asked, permissionTime());
        // 48 h on: the app reads the wall clock, so the stored time is moved back instead.
        AppHandler.setLocalModuleFlagLong(app, "perm_time", asked - 172800001L);
        threeAdCalls();
        // The new request stores a fresh time that is no earlier than the first.
        assertTrue(permissionTime() >= asked);

        // Results of all zeros mean granted. After this answer, even an old time of 1 brings no
        // further request.
        game.onRequestPermissionsResult(10, request.requestedPermissions, new int[3]);
        AppHandler.setLocalModuleFlagLong(app, "perm_time", 1);
        threeAdCalls();
        assertEquals(1, permissionTime());
    }

    @Test
    public void withoutConsentEverySixthCountChecksAndNoneMissingEndsTheChecks() {
        // Both ad permissions are granted and there is no consent, so when the check comes it
        // finds nothing missing.
        startGame(false, AD_PERMISSIONS);
        threeAdCalls();
        assertFalse(GameApplication.permisionOk);
        // This call reaches the check, which sets permisionOk and requests nothing.
        AdManager.showInsertStatic();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameApplication.permisionOk);
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void theAdsStartCheckThePermissions100SecondsLater() {
        startGame(true);
        // The check is posted when the ads start: 99 s of idling is not enough, and the 100th
        // second runs it.
        idle(Duration.ofSeconds(99));
        assertNull(shadowOf(game).getLastRequestedPermission());
        idle(Duration.ofSeconds(1));
        assertEquals(10, shadowOf(game).getLastRequestedPermission().requestCode);
    }
}
