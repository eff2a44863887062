// Stand-in for the Cocos engine's helper: there is no engine thread here, so a runnable meant for
// the game thread runs at once on the caller's thread.
package com.cocos.lib;

public class CocosHelper {

    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
