// Stand-in for the Cocos engine's Java-to-JavaScript bridge: no game script runs here, so it logs
// each script that it would hand the game (tag "CocosJsBridge"), which a run can read.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJsBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
