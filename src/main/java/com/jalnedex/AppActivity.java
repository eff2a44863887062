/*
 * Hosts the Cocos game screen: creation records the activity as the shared instance, builds the
 * platform helpers and the ad manager, and starts ad setup. Destruction releases the interstitial
 * and clears the shared reference. Permission request code 10, used by AdManager, marks
 * permissions as granted.
 */
package com.jalnedex;

import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {

    private final static String TAG = "APPActivity";
    public static AppActivity sharedInstance;
    private AdManager adManager = null;

    /**
     * Static so code holding no activity reference can close the current one; it does nothing when
     * no activity is recorded.
     */
    public static void finishActivity() {
        if (sharedInstance != null) {
            sharedInstance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedInstance = this;
        new AppHandler(this);
        new PlatformSDK(this);

        // getInstance with this activity gives a new manager after the activity is recreated, so
        // the ad views attach to the current window.
        adManager = AdManager.getInstance(this);
        adManager.initBannerAndInterstitial();


        getSurfaceView().requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adManager.onADDestroy();
        // Cleared only if it still points here, so an activity recreated before this one is
        // destroyed keeps its reference.
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult code:" + requestCode);
        // Code 10 matches the request AdManager.checkAdPermission makes, and the flag is set
        // whatever grantResults contain, which stops further checks.
        if (requestCode == 10) {
            GameApplication.permisionOk = true;
        }
    }

}
