package com.jalnedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: Robolectric launches the manifest's launcher activity with
 * GameApplication, lets the main looper run past LoginActivity's 1.5 s wait, then prints which
 * activity and which dialog are showing. Run it as the README says; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Takes the launcher from the manifest, so this follows whatever activity it declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Sleeps 2 s of real time, past the 1.5 s wait; idle then runs whatever that wait posted
        // to the main looper.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // When the launcher started nothing, it is still the one showing; otherwise the started
        // activity is built and set up.
        Activity showing = next == null ? activity : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("activity: " + showing.getLocalClassName());
        // The dialog is told apart by which view it holds, tested in this order; one with none of
        // the three ids is taken to be the confirm dialog.
        System.out.println("dialog: " + (dialog == null || !dialog.isShowing() ? "none"
                : dialog.findViewById(R.id.text_name1) != null ? "agreement (privacy_layout)"
                : dialog.findViewById(R.id.webview) != null ? "document viewer (privacy_show_layout)"
                : dialog.findViewById(R.id.img_login) != null ? "relogin (relogin_layout)"
                : "confirm (confirm_layout)"));
    }
}
