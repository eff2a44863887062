// Stand-in for Xiaomi's game service SDK: sign-in and billing are not rebuilt here. miLogin answers
// LOGIN_FAILED until a test's own call to setLoginResult gives it another answer (code 0 with an
// account); miUniPay answers unpaid (PAY_CANCELLED) unless a test's own call to setPayResult says
// otherwise. It logs what it is handed (tag "MiCommplatform").
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    public static final String TAG = "MiCommplatform";
    public static final int LOGIN_FAILED = -102;
    public static final int PAY_CANCELLED = -18004;
    private static final MiCommplatform instance = new MiCommplatform();
    private int loginCode = LOGIN_FAILED;
    private MiAccountInfo account = null;
    private int payCode = PAY_CANCELLED;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void setLoginResult(int code, MiAccountInfo accountInfo) {
        loginCode = code;
        account = accountInfo;
    }

    public void setPayResult(int code) {
        payCode = code;
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "onUserAgreed " + activity.getLocalClassName());
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        Log.i(TAG, "miLogin " + activity.getLocalClassName() + " code:" + loginCode);
        listener.finishLoginProcess(loginCode, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        Log.i(TAG, "miUniPay " + activity.getLocalClassName() + " " + buyInfo + " mainThread:" + mainThread);
        listener.finishPayProcess(payCode);
    }
}
