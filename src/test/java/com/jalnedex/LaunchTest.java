/*
 * Robolectric tests cover the launch path. They check what GameApplication.onCreate counts and
 * starts, LoginActivity's splash ad and its hand-over to AppActivity, the agreement dialog with
 * its red linked titles, the confirm dialog behind exit, the WebView document viewer and the back
 * key. Splash and agreement work finishes on another thread, so those tests poll with waitFor and
 * then drive the ad listener by reflection.
 */
package com.jalnedex;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnedex.util.AppData;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6: app start, launch screen, agreement, confirm dialog, document viewer, splash ad. */
public class LaunchTest extends JobTestBase {

    private ActivityController<LoginActivity> launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    private static String nextStarted(LoginActivity activity) {
        // peek leaves the intent queued, so a test can check it more than once.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void appStartCountsMissingPermissionsAndStartsAdsOnlyWhenAllowed() {
        startApp(false);
        // Without consent, only the two ad permissions count as missing, and with them missing the
        // ads stay off.
        assertEquals(2, GameApplication.permissionReqCnt);
        assertEquals(2, GameApplication.permissionAdCnt);
        assertFalse(GameApplication.initAdSDK);
        // initData received Common's id and platform and the package's version name.
        assertEquals("YOUR_APP_ID", AppData.getInstance().getAid());
        assertEquals(Common.PLAFORM_ID, AppData.getInstance().getCh());
        assertEquals("1.0", AppData.getInstance().getAvername());

        // With both permissions granted nothing is missing, so the ad SDK starts and reports
        // ready.
        startApp(false, AD_PERMISSIONS);
        assertEquals(0, GameApplication.permissionAdCnt);
        assertTrue(GameApplication.INIT_AD_SDK_OK);
    }

    @Test
    public void appStartWithConsentCountsLocationAndStartsAds() {
        // Consent adds location to the missing count, 3 against 2, and starts the ads even with
        // permissions missing.
        startApp(true);
        assertEquals(1, GameApplication.privacyFlag);
        assertEquals(3, GameApplication.permissionReqCnt);
        assertEquals(2, GameApplication.permissionAdCnt);
        assertTrue(GameApplication.INIT_AD_SDK_OK);
    }

    @Test
    public void storedAdRateReplacesTheDefaultOnlyAboveZero() {
        // With no stored adr, 100 stays, and a stored 1 replaces it on the next start.
        startApp(false);
        assertEquals(100, Common.AD_RANDOM_RATE);
        AppHandler.setLocalModuleFlag(app, "adr", 1);
        startApp(false);
        assertEquals(1, Common.AD_RANDOM_RATE);
    }

    @Test
    public void launchWithConsentRunsTheSplashAdThenTheGame() throws Exception {
        startApp(true);
        LoginActivity activity = launch().get();
        // With stored consent, the SDK is told of the agreement and no dialog appears.
        assertTrue(logs(MiCommplatform.TAG).contains("onUserAgreed LoginActivity"));
        assertNull(ShadowDialog.getLatestDialog());
        ViewGroup container = activity.findViewById(R.id.splash_ad_container);
        // The splash view arrives after work on another thread, hence the poll.
        waitFor(() -> container.getChildCount() == 1);
        assertNull(nextStarted(activity));

        // Once the splash's show time has passed, the game starts and the launch activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MMAdSplash.SHOW_TIME_MS));
        assertEquals(AppActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithNothingMissingSkipsTheAgreement() {
        // With no consent but nothing missing, there is no agreement dialog, and the SDK
        // initialization completes.
        startApp(false, AD_PERMISSIONS);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(GameApplication.initSDKOK);
    }

    @Test
    public void agreementShowsLinkedTitlesAndAgreeStoresConsentAndStartsTheGame() throws Exception {
        startApp(false);
        LoginActivity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Common.getPrivateStr1(activity),
                ((TextView) dialog.findViewById(R.id.text_name1)).getText().toString());
        // The three titles inside the second text are its only clickable spans, and the third text
        // links the SDK's own policy.
        assertEquals(new ArrayList<>(List.of("《用户协议》", "《隐私保护指引》", "《儿童隐私保护指引》")),
                redLinks(dialog.findViewById(R.id.text_name2)));
        assertEquals(List.of("小米游戏服务隐私政策"), redLinks(dialog.findViewById(R.id.text_name3)));

        // Agree closes the dialog, tells the SDK, stores a privacy flag of 1 and, after work on
        // another thread, starts the game.
        dialog.findViewById(R.id.img_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(logs(MiCommplatform.TAG).contains("onUserAgreed LoginActivity"));
        assertEquals(1, AppHandler.getLocalModuleFlag(app, "privacy"));
        waitFor(() -> nextStarted(activity) != null);
        assertEquals(AppActivity.class.getName(), nextStarted(activity));

        startApp(false);
        // A later start reads the stored consent.
        assertEquals(1, GameApplication.privacyFlag);
    }

    /** The text of each clickable span, checked to be red too. */
    private static List<String> redLinks(TextView view) {
        Spanned text = (Spanned) view.getText();
        List<String> titles = new ArrayList<String>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            int start = text.getSpanStart(span);
            ForegroundColorSpan[] colour = text.getSpans(start, text.getSpanEnd(span), ForegroundColorSpan.class);
            assertEquals(Color.RED, colour[0].getForegroundColor());
            titles.add(text.subSequence(start, text.getSpanEnd(span)).toString());
        }
        return titles;
    }

    @Test
    public void exitOpensTheConfirmDialogWhichReopensTheAgreementOrExits() {
        startApp(false);
        LoginActivity activity = launch().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // Exit replaces the agreement with the confirm dialog, which has no text_name1.
        agreement.findViewById(R.id.img_exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(agreement.isShowing());
        assertTrue(confirm.isShowing());
        assertNull(confirm.findViewById(R.id.text_name1));

        // The confirm dialog's agree button reopens the agreement.
        confirm.findViewById(R.id.img_agree).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.text_name1));

        again.findViewById(R.id.img_exit).performClick();
        // Exiting again and then pressing exit in the confirm dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLinkedTitleOpensItsDocumentAndCloseClosesIt() {
        startApp(false);
        launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        List<String> urls = new ArrayList<String>();
        // Clicks each link in order: each opens a viewer whose WebView loads its URL, and close
        // shuts only that viewer.
        for (int id : new int[]{R.id.text_name2, R.id.text_name3}) {
            TextView text = agreement.findViewById(id);
            for (ClickableSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) {
                span.onClick(text);
                Dialog viewer = ShadowDialog.getLatestDialog();
                assertTrue(viewer.isShowing());
                urls.add(shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
                viewer.findViewById(R.id.img_close).performClick();
                assertFalse(viewer.isShowing());
            }
        }
        // Three local asset pages for the agreement's titles come first, then the SDK policy's web
        // page.
        assertEquals(List.of("file:///android_asset/service.html", "file:///android_asset/privacy.html",
                "file:///android_asset/privacyc.html", "https://privacy.mi.com/xiaomigame-sdk/zh_CN"), urls);
        assertTrue(agreement.isShowing());
    }

    @Test
    public void linkedDocumentsShipInTheAssets() throws Exception {
        // Each local page the links open ships in the assets with a title tag.
        for (String page : new String[]{"service.html", "privacy.html", "privacyc.html"}) {
            String html = new String(app.getAssets().open(page).readAllBytes(), "UTF-8");
            assertTrue(page, html.contains("<title>"));
        }
    }

    /** The splash ad's listener, as the ad SDK calls it. */
    private static MMAdSplash.SplashAdInteractionListener splashListener(LoginActivity activity) {
        // Reflection reaches the splash ad and the listener it registered.
        MMAdSplash splash = ReflectionHelpers.getField(activity, "mAdSplash");
        return ReflectionHelpers.getField(splash, "listener");
    }

    @Test
    public void splashErrorOrSkipGoesOnToTheGame() throws Exception {
        startApp(true);
        LoginActivity failed = launch().get();
        waitFor(() -> ReflectionHelpers.getField(failed, "mAdSplash") != null);
        // A load error goes straight to the game.
        splashListener(failed).onError(new MMAdError(-1, "no fill"));
        assertEquals(AppActivity.class.getName(), nextStarted(failed));

        startApp(true);
        LoginActivity skipped = launch().get();
        ViewGroup container = skipped.findViewById(R.id.splash_ad_container);
        waitFor(() -> container.getChildCount() == 1);
        // Clicking the splash view also hands over to the game.
        container.getChildAt(0).performClick();
        assertEquals(AppActivity.class.getName(), nextStarted(skipped));
    }

    @Test
    public void splashDismissalWhilePausedWaitsForResume() throws Exception {
        startApp(true);
        ActivityController<LoginActivity> controller = launch();
        LoginActivity activity = controller.get();
        waitFor(() -> ReflectionHelpers.getField(activity, "mAdSplash") != null);
        // Paused while the show time passes, the activity does not start the game, and resume then
        // starts it at once.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MMAdSplash.SHOW_TIME_MS));
        assertNull(nextStarted(activity));
        controller.resume();
        assertEquals(AppActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void backKeyIsSwallowedWhileTheAdContainerShows() {
        startApp(true);
        LoginActivity activity = launch().get();
        // While the splash container is visible, back is consumed, and once the container is gone,
        // back finishes the activity.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.splash_ad_container).setVisibility(View.GONE);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(LoginActivity activity) {
        // Sends both down and up, so the activity sees a complete press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
