/*
 * Robolectric tests cover AppActivity as the game host. They check the banner container it adds to
 * the content view, which answer code sets permisionOk, the interstitial destroyed with the
 * activity, the static exits of AppHandler, AppActivity and LoginActivity, and YfPopupWindow's
 * dismiss rule.
 */
package com.jalnedex;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 7, 17 and 18: game host, exit, sticky popup. */
public class GameHostTest extends JobTestBase {

    @Test
    public void gameHostAddsTheBannerContainerAtTheBottomAndLoadsTheAds() {
        startApp(true);
        AppActivity activity = startGame().get();
        // The container's parent is the activity's content frame, and its FrameLayout gravity
        // keeps it at the bottom centre.
        assertSame(activity.findViewById(android.R.id.content), AdManager.bannerContainer.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) AdManager.bannerContainer.getLayoutParams()).gravity);
        assertTrue(logs(AdManager.TAG).contains("insertAd onFullScreenInterstitialAdLoaded"));
    }

    @Test
    public void onlyAPermissionAnswerWithCode10SetsPermisionOk() {
        startApp(true);
        AppActivity activity = startGame().get();
        // Code 95 leaves the flag unset, and code 10 sets it even with empty arrays.
        activity.onRequestPermissionsResult(95, new String[0], new int[0]);
        assertFalse(GameApplication.permisionOk);
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertTrue(GameApplication.permisionOk);
    }

    @Test
    public void onDestroyDestroysTheLoadedInterstitial() {
        startApp(true);
        // destroy runs onDestroy, and the interstitial then logs onDestroy under its tag.
        startGame().destroy();
        assertTrue(logs("MMInterstitial").contains("onDestroy"));
    }

    @Test
    public void eachExitFinishesItsActivity() {
        startApp(true);
        AppActivity game = startGame().get();
        // The running game is what AppHandler holds, so exitGame finishes it.
        AppHandler.exitGame();
        assertTrue(game.isFinishing());

        // A second game gets finished through AppActivity's own static finishActivity.
        game = startGame().get();
        AppActivity.finishActivity();
        assertTrue(game.isFinishing());

        LoginActivity launch = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivity.finishActivity();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void stickyPopupClosesOnTheSecondDismissUnlessFlagged() {
        startApp(true);
        ActivityController<AppActivity> controller = startGame();
        YfPopupWindow popup = show(controller.get());
        // The first dismiss is ignored and the popup stays open, and the second closes it.
        popup.dismiss();
        assertTrue(popup.isShowing());
        popup.dismiss();
        assertFalse(popup.isShowing());

        popup = show(controller.get());
        // With the close flag set, one dismiss is enough.
        popup.setCloseFlag(true);
        popup.dismiss();
        assertFalse(popup.isShowing());
    }

    private static YfPopupWindow show(AppActivity activity) {
        // A focusable 200 by 100 popup holding a bare TextView, shown at the centre of the game's
        // window.
        YfPopupWindow popup = new YfPopupWindow(new TextView(activity), 200, 100, true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        assertTrue(popup.isShowing());
        return popup;
    }
}
