/*
 * Drives PlatformLoginUtil and PlatformSDK against a started game activity under Robolectric. Each
 * test first primes the Xiaomi sign-in stub with an answer, then calls the code, then checks what
 * reached the game through scripts() and logs(). Before each test the app and game are started and
 * Common.LOGIN_ADDR_KEY is pointed at a fresh LoginServer on a loopback port. After each test that
 * server is stopped and the property is cleared, so no test posts to an earlier test's address.
 */
package com.jalnedex;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import loginserver.LoginServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 12: sign-in, server login check, game data, payment and its result. */
public class LoginTest extends JobTestBase {
    /**
     * The nickname a"b\c must reach the script as a\"b\\c, with its quote and backslash escaped
     * inside the JavaScript string.
     */
    private static final String SIGNED_IN = "globalVar.adScript.getTempUid(\"u1\",\"a\\\"b\\\\c\",\"\",\"xiaomi\")";
    private AppActivity game;
    private LoginServer server;

    @Before
    public void startTheGame() throws Exception {
        // Fixing ANDROID_ID makes the login check's did field predictable;
        // loginCheckPostsTheFormAndHandsTheAnswerOn expects "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        startApp(true);
        game = startGame().get();
        server = new LoginServer();
        // The login check takes its address from this property, as the tests that rewrite it show,
        // so it can only be set once the server has its port.
        System.setProperty(Common.LOGIN_ADDR_KEY, server.getLoginAddr());
    }

    @After
    public void stopTheServer() {
        server.stop();
        System.clearProperty(Common.LOGIN_ADDR_KEY);
    }

    private static void signInAs(String uid, String nickname) {
        // Code 0 with an account is the success answer the stub hands to finishLoginProcess.
        MiCommplatform.getInstance().setLoginResult(0, new MiAccountInfo(uid, nickname));
    }

    @Test
    public void signInHandsTheAccountWithAnEscapedNicknameToTheGame() {
        signInAs("u1", "a\"b\\c");
        PlatformLoginUtil.getInstance().login(game);
        assertEquals(List.of(SIGNED_IN), scripts());
        // A successful sign-in also leaves the uid in this static, where later code can read it.
        assertEquals("u1", PlatformLoginUtil.xiaoMiUid);
    }

    @Test
    public void signInInProgressIsIgnoredAndAFailureShowsTheReloginDialog() {
        // With code -18006, no relogin dialog may appear, even after the main looper has run
        // everything posted to it.
        MiCommplatform.getInstance().setLoginResult(-18006, null);
        PlatformLoginUtil.getInstance().login(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        MiCommplatform.getInstance().setLoginResult(MiCommplatform.LOGIN_FAILED, null);
        PlatformLoginUtil.getInstance().login(game);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog relogin = ShadowDialog.getLatestDialog();
        assertTrue(relogin.isShowing());
        // Success is primed before the click, so the login retried by img_login succeeds, closes
        // the dialog and hands the game exactly one script.
        signInAs("u1", "a\"b\\c");
        relogin.findViewById(R.id.img_login).performClick();
        assertFalse(relogin.isShowing());
        assertEquals(List.of(SIGNED_IN), scripts());

        MiCommplatform.getInstance().setLoginResult(MiCommplatform.LOGIN_FAILED, null);
        PlatformLoginUtil.getInstance().login(game);
        shadowOf(Looper.getMainLooper()).idle();
        // The exit button of the relogin dialog finishes the game activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_exit).performClick();
        assertTrue(game.isFinishing());
    }

    /** Runs the login check as a caller does and returns what reached its handler: what, then the data. */
    private String loginCheck() throws Exception {
        List<String> got = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + " " + msg.getData().getString("data"));
            }
        };
        PlatformLoginUtil.getInstance().loginCheck("token-1", "u1", game, handler);
        // The answer comes back over HTTP on another thread, so the test waits; only the first
        // message is returned.
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void loginCheckPostsTheFormAndHandsTheAnswerOn() throws Exception {
        String answer = loginCheck();
        // A "what" of 0 with resultCode 1001 is the server's answer when tn and sd are both
        // present.
        assertTrue(answer, answer.startsWith("0 {\"resultCode\":1001,"));
        Map<String, String> form = server.lastForm;
        assertEquals("token-1", form.get("tn"));
        assertEquals("u1", form.get("sd"));
        assertEquals("35", form.get("ver"));
        assertEquals("xiaomi", form.get("ch"));
        assertEquals("YOUR_APP_ID", form.get("aid"));
        assertEquals("1", form.get("avc"));
        assertEquals("1.0", form.get("avn"));
        assertEquals("device-1", form.get("did"));
    }

    @Test
    public void loginCheckReportsAFailedStatusOrAnUnreachableServerAsMinusOne() throws Exception {
        // The server has only a /login context, so /missing gets 404. That non-200 status must
        // give what -1 with no "data" key, printed as "null".
        System.setProperty(Common.LOGIN_ADDR_KEY, server.getLoginAddr().replace("/login", "/missing"));
        assertEquals("-1 null", loginCheck());
        System.setProperty(Common.LOGIN_ADDR_KEY, server.getLoginAddr());
        // A stopped server refuses the connection, and that failure must also give -1 and no data.
        server.stop();
        assertEquals("-1 null", loginCheck());
    }

    @Test
    public void gameDataSetsPositiveFlagsAndStoresTheRateForTheNextStart() throws Exception {
        PlatformLoginUtil.getInstance().login(game);
        PlatformLoginUtil.getInstance().initGameData(
                new JSONObject("{\"ac\":1,\"wp\":1,\"dp\":1,\"ad\":2,\"md\":3,\"adr\":40}"));
        assertEquals(2, Common.AD_FLAG);
        assertEquals(3, Common.MODULE_FLAG);
        assertEquals(40, Common.AD_RANDOM_RATE);
        // Restarting the app must keep the rate at 40, so adr has to be stored, not just held in
        // memory.
        startApp(true);
        assertEquals(40, Common.AD_RANDOM_RATE);
    }

    @Test
    public void gameDataKeepsTheFlagsForValuesNotAboveZeroAMissingKeyOrNull() throws Exception {
        PlatformLoginUtil.getInstance().login(game);
        PlatformLoginUtil.getInstance().initGameData(
                new JSONObject("{\"ac\":1,\"wp\":1,\"dp\":1,\"ad\":0,\"md\":-1,\"adr\":0}"));
        // This object lacks dp, so its positive ad 2, md 3 and adr 40 must change nothing, the
        // same as the null that follows.
        PlatformLoginUtil.getInstance().initGameData(new JSONObject("{\"ac\":1,\"wp\":1,\"ad\":2,\"md\":3,\"adr\":40}"));
        PlatformLoginUtil.getInstance().initGameData(null);
        // ad 0, md -1 and adr 0 are not above zero, so the flags stay 1, 1 and 100, and no adr is
        // stored (reads as 0).
        assertEquals(1, Common.AD_FLAG);
        assertEquals(1, Common.MODULE_FLAG);
        assertEquals(100, Common.AD_RANDOM_RATE);
        assertEquals(0, AppHandler.getLocalModuleFlag(app, "adr"));
    }

    @Test
    public void paymentFromTheGameThreadReachesBillingOnTheMainThread() throws Exception {
        // The "#"-separated order is sent from a plain thread. 1999 must reach billing as amount
        // 19, order-1 as the order id and g-7 as the user info.
        Thread gameThread = new Thread(() -> PlatformSDK.payPlatform("x#1999#order-1#g-7"));
        gameThread.start();
        gameThread.join();
        // Billing runs only once the main looper is idled, and mainThread:true proves it was
        // posted there rather than run on gameThread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("miUniPay AppActivity order:order-1 userInfo:g-7 amount:19 mainThread:true"),
                logs(MiCommplatform.TAG));
        // The stub answers PAY_CANCELLED (-18004), which must end up as the last "pay" log line.
        assertEquals("pay cancel:-18004", logs("pay").get(logs("pay").size() - 1));
    }

    @Test
    public void payResultReachesTheGame() {
        PlatformSDK.sendPayResult();
        assertEquals(List.of("globalVar.adScript.payOkCallBack()"), scripts());
    }
}
