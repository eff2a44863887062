/*
 * Base class for the Robolectric tests. startApp resets the app's statics to their new-process
 * values, stores consent, grants permissions and reruns GameApplication.onCreate, and startGame
 * takes AppActivity through its full start. Helpers return logged messages by tag, the scripts
 * sent to the game, and poll the main looper for work that other threads hand over.
 */
package com.jalnedex;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does, each start in a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * The phone-state and storage permissions. Without consent, granting both leaves nothing
     * missing, while consent also counts location.
     */
    protected static final String[] AD_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The app's static state as in a new process. */
    private static void newProcess() {
        GameApplication.permissionReqCnt = 0;
        GameApplication.permissionAdCnt = 0;
        GameApplication.privacyFlag = 0;
        GameApplication.initAdSDK = false;
        GameApplication.INIT_AD_SDK_OK = false;
        GameApplication.initSDKOK = false;
        GameApplication.permisionOk = false;
        GameApplication.lackedPermission.clear();
        // Clearing the singleton makes the next getInstance build a new AdManager.
        ReflectionHelpers.setStaticField(AdManager.class, "adsManager", null);
        // Set back to 2, as a new process starts it, and AdTest's interstitial order follows from
        // this start.
        ReflectionHelpers.setStaticField(AdManager.class, "adCnt", 2);
        ReflectionHelpers.setStaticField(AdManager.class, "videoCompleteCnt", 0);
        AdManager.bannerContainer = null;
        Common.AD_FLAG = 1;
        Common.MODULE_FLAG = 1;
        Common.AD_RANDOM_RATE = 100;
        Common.AD_USER_FLAG = 1;
        PlatformLoginUtil.xiaoMiUid = "";
        // Login fails and payment is cancelled unless a test sets otherwise.
        MiCommplatform.getInstance().setLoginResult(MiCommplatform.LOGIN_FAILED, null);
        MiCommplatform.getInstance().setPayResult(MiCommplatform.PAY_CANCELLED);
        // Clearing the log makes log-line counts start from this launch.
        ShadowLog.clear();
    }

    /** A launch of the app: the stored consent and the granted permissions, then GameApplication.onCreate. */
    protected void startApp(boolean consent, String... granted) {
        newProcess();
        if (consent) {
            // Without consent, the key keeps whatever an earlier start in the same test stored.
            AppHandler.setLocalModuleFlag(app, "privacy", 1);
        }
        shadowOf(app).grantPermissions(granted);
        // onCreate runs again on the same application object and reads the flags and permissions
        // just set.
        app.onCreate();
    }

    /** AppActivity as LoginActivity starts it. */
    protected ActivityController<AppActivity> startGame() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The scripts that reached the game. */
    protected static List<String> scripts() {
        return logs(CocosJavascriptJavaBridge.TAG);
    }

    /** Runs the main looper until the condition holds, for work that another thread hands on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep and a main-looper idle, about 5 s, before the
        // condition must hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
