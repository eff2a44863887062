package com.jalnedex;

import android.content.Context;

import java.util.Random;

/**
 * 游戏配置
 */
public class Common {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String PLAFORM_ID = "xiaomi";
    /** 1 横屏，其他竖屏 */
    public static final int LANDSCAPE_FLAG = 1;
    /** Set from the server's game data ("ad", "md") when positive. */
    public static int AD_FLAG = 1;
    public static int MODULE_FLAG = 1;
    /** Percentage of players that get ads, from the server's "adr" or the stored one. */
    public static int AD_RANDOM_RATE = 100;
    /** 1 when this player gets ads. */
    public static int AD_USER_FLAG = 1;
    /** The system property that holds the game server's login-check address. */
    public static final String LOGIN_ADDR_KEY = "jalnedex.login.addr";

    public static void initAdUserFlag() {
        // nextInt(100) gives 0 to 99, so a rate of 100 always gives ads, 0 never does, and 30
        // gives them to about three players in ten.
        AD_USER_FLAG = new Random().nextInt(100) < AD_RANDOM_RATE ? 1 : 0;
    }

    public static String getLoginAddr() {
        // Falls back to the local address when the property is unset.
        return System.getProperty(LOGIN_ADDR_KEY, "http://127.0.0.1:8080/login");
    }

    public static String getPrivateStr1(Context context) {
        return "欢迎来到" + context.getString(R.string.app_name)
                + "！我们非常重视您的个人信息和隐私保护。在您使用本游戏前，请仔细阅读以下条款。";
    }

    public static String getPrivateStr2(Context context) {
        return "请您阅读并同意《用户协议》、《隐私保护指引》和《儿童隐私保护指引》。点击“同意”即表示您已阅读并同意上述全部条款，我们将据此为您提供服务并保护您的个人信息。";
    }
}
