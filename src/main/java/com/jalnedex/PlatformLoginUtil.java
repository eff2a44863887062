/*
 * Drives the platform account login and feeds its results into the game. login stores the
 * activity, creates a main-looper handler and starts MiCommplatform.miLogin with mLoginCallback.
 * On success the callback passes the uid and nickname to the Cocos JavaScript layer on the game
 * thread. Any other code except -18006 posts message 5, and the handler then shows a relogin
 * dialog whose buttons retry the login or exit. loginCheck separately posts credentials to the
 * login server on a worker thread and reports back with what 0 (body under "data") or -1, the
 * codes MyHandler turns into startGame or a failed entry, and a verified reply ends in
 * initGameData, which copies server flags into Common.
 */
package com.jalnedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.jalnedex.util.AppData;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 角色登陆类
 */
public class PlatformLoginUtil {

    private static final String TAG = "AppLoginUtil";

    /**
     * Eagerly created singleton, so every caller of getInstance shares mContext and mHandler, and
     * login has to run before the callback or the dialog use them.
     */
    private static final PlatformLoginUtil instance = new PlatformLoginUtil();
    /**
     * Used for both the connect timeout and the socket read timeout, in milliseconds, so a stalled
     * request fails after about 3 s at either stage.
     */
    private static final int SOCKET_CONNECTION_TIMEOUT = 3000;

    /**
     * Holds the uid from the last successful login callback; it stays empty until then and is
     * public so other code can read it.
     */
    public static String xiaoMiUid = "";

    /**
     * Set by login and used as the parent for the relogin dialog, its window manager, the login
     * retry and the local save in initGameData, so those paths need login to have run first.
     */
    private Activity mContext;
    /**
     * Created once in login and reused afterwards; the login callback posts message 5 to it when
     * login fails.
     */
    private Handler mHandler = null;
    private PlatformLoginUtil() {
    }

    public static PlatformLoginUtil getInstance() {
        return instance;
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Null passes through unchanged, and concatenating it later yields the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not escaped again; e.g. a"b becomes a\"b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Receives the result of miLogin; the same instance is passed both by login and by the relogin
     * dialog's retry button.
     */
    private OnLoginProcessListener mLoginCallback = new OnLoginProcessListener() {
        @Override
        public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
            switch (code){
                case 0:
                    // Code 0 is the success case; the uid is saved in the static field before it
                    // is sent to the script.
                    xiaoMiUid = accountInfo.getUid();
                    // Concatenation with an empty string turns a null uid into the text null
                    // instead of throwing.
                    final String ssoid = "" + xiaoMiUid;
                    Log.e("login", "ssoid = " + ssoid);
                    final  String userName = accountInfo.getNikename();
                    // The script call is posted to the Cocos game thread rather than run on the
                    // thread delivering the SDK callback.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // Builds a call with four string arguments: the uid, the escaped
                            // nickname, an empty third argument and Common.PLAFORM_ID.
                            CocosJavascriptJavaBridge.evalString("globalVar.adScript.getTempUid(\"" + ssoid + "\",\"" + escapeJsString(userName) + "\",\"\",\""+Common.PLAFORM_ID+"\")");
                        }
                    });
                    break;
                // Ignored, so no relogin dialog appears while an attempt is still running.
                case -18006:
                    // 操作正在进行
                    break;
                // Every other result code posts what 5 to mHandler, which shows the relogin dialog
                // on the main thread.
                default:
                    Message msg0 = new Message();
                    msg0.what = 5;
                    mHandler.sendMessage(msg0);
                    break;
            }
        }

    };



    /**
     * Bound to the main looper, so the dialog and the success or failure paths run on the UI
     * thread whatever thread posted the message.
     */
    private class MyHandler extends Handler {


        public MyHandler(){
            super(Looper.getMainLooper());
        }

        /**
         * Overrides dispatchMessage rather than handleMessage, so a Runnable callback set on a
         * Message is not run here; what 0 carries the server body, -1 means the request failed, 5
         * asks for the relogin dialog, and other codes are ignored.
         */
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // A missing "data" key gives null, which startGame treats as a failed
                        // login.
                        String data = bundle.getString("data");
                        startGame(data);
                        Log.e("login", "Login  success ...");
                    }
                    break;
                case -1:
                    // Failure goes through enterGameActivity(false), which ends in
                    // initGameData(null) and so leaves Common's flags unchanged.
                    enterGameActivity(false, "");
                    Log.e("login", "Login  failed ...");
                    break;
                case 5:
                    showLoginDialog();
                    break;
            }
        }

    }

    /**
     * Sends the token and ssoid with device and app details from AppData as a form POST to
     * Common.getLoginAddr() on a new thread and returns at once; the result arrives on handler as
     * what 0 with the body on a 2xx status, or what -1 on any other status or exception.
     */
    public void loginCheck(final String token, final String ssoid,
                           final Activity activity, final Handler handler) {
         new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A new client per call, shut down in finally so its connections are
                        // released whether the request succeeds or throws.
                        DefaultHttpClient httpClient = createHttpClient();
                        HttpPost httpPost = new HttpPost();
                        try {
                            Log.d("login", "login request params:"+ ", ver="
                                    + AppData.getInstance().getVer()
                                    + ", did=" + AppData.getInstance().getDid());
                            // A malformed address throws URISyntaxException here, which the catch
                            // turns into a what -1 message.
                            httpPost.setURI(new URI(Common.getLoginAddr()));

                            // 构造最简单的字符串数据
                            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();

                            valuePairs.add(new BasicNameValuePair("tn", token));
                            valuePairs.add(new BasicNameValuePair("sd", ssoid));
                            valuePairs.add(new BasicNameValuePair("did", AppData.getInstance()
                                    .getDid()));
                            // Concatenating with "" turns each value into its string form whatever
                            // its type; the whole form is encoded as UTF-8 below.
                            valuePairs.add(new BasicNameValuePair("ver", "" + AppData.getInstance().getVer()));
                            valuePairs.add(new BasicNameValuePair("ch", "" + AppData.getInstance().getCh()));
                            valuePairs.add(new BasicNameValuePair("aid", "" + AppData.getInstance()
                                    .getAid()));
                            valuePairs.add(new BasicNameValuePair("avc", ""
                                    + AppData.getInstance().getAver()));
                            valuePairs.add(new BasicNameValuePair("avn", AppData.getInstance()
                                    .getAvername()));
                            httpPost.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));

                            HttpResponse httpResp = httpClient.execute(httpPost);
                            int statusCode = httpResp.getStatusLine().getStatusCode();
                            Log.e("login", "login status = " + statusCode);

                            // Any status outside 200 to 299 counts as failure, e.g. 302 or 500
                            // both send what -1 without the body.
                            if (statusCode<200||statusCode>=300) {
                                Message msg = new Message();
                                msg.what = -1;
                                handler.sendMessage(msg);
                                Log.e("login", "login  resp failed");
                            } else {
                                // The whole body is read as a string and handed over in the
                                // bundle; startGame parses it later on the handler's thread.
                                String data = EntityUtils.toString(httpResp.getEntity());
                                Bundle bundle = new Bundle();
                                bundle.putString("data", data);
                                Message msg = new Message();
                                msg.setData(bundle);

                                msg.what = 0;
                                handler.sendMessage(msg);
                                Log.e("login", "login resp success: " + data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            Message msg = new Message();
                            msg.what = -1;
                            // If handler is null, the sendMessage calls above throw into this
                            // catch, so the check here keeps that case to a log line.
                            if(handler !=null){
                                handler.sendMessage(msg);
                            }else{
                                Log.e("debug", "mhandler is null ..");
                            }
                            Log.e("login", "login  resp failed 2"+e.toString());
                        } finally {
                            httpClient.getConnectionManager().shutdown();
                        }
                    }
                }).start();
    }

    // 生成自定义的超时时间的HttpClient
    private DefaultHttpClient createHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, SOCKET_CONNECTION_TIMEOUT);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_CONNECTION_TIMEOUT);

        return httpClient;
    }

    /**
     * Only resultCode 1001 counts as success, and its resultMsg object is passed on as text; a
     * null body, another code, invalid JSON or a missing key all end in enterGameActivity(false),
     * e.g. {"resultCode":500} never reaches the flag update.
     */
    private void startGame(String result) {
        if (result != null) {
            try {
                Log.i("login", "login data = " + result);
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.getInt("resultCode");

                if (resultCode == 1001) {
                    // success goto next
                    JSONObject resultMsg = jsonObject.getJSONObject("resultMsg");
                    // resultMsg is turned back into a string here and parsed again in
                    // enterGameActivity.
                    enterGameActivity(true, resultMsg.toString());
                    Log.e("login", "goToGame success ...");
                } else {
                    enterGameActivity(false, "");
                    Log.e("login", "goToGame failed ..." +
                            "json result code = " + jsonObject.getInt("resultCode"));
                }
            } catch (Exception e) {
                Log.e("login", "goToGame exception ...");
                enterGameActivity(false, "");
                e.printStackTrace();
            }
        } else {
            enterGameActivity(false, "");
            Log.e("login", "login data is null");
        }
    }

    /**
     * Starts no activity here: it parses data only when verified and passes that object, or null
     * on any failure, to initGameData.
     */
    private void enterGameActivity(boolean isVerifyLogin, String data) {
        if (isVerifyLogin) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);

                //设置初始化数据
                initGameData(jsonObject);
            } catch (JSONException e) {
                initGameData(null);
                e.printStackTrace();
            }
        } else {
            initGameData(null);
        }
    }

    /**
     * Applies server settings to Common; null returns at once. All five keys ac, wp, dp, ad and md
     * must be readable as ints, or the JSONException stops it before anything is written, and ad
     * and md replace the current values only when above 0, e.g. ad=0, md=2 keeps AD_FLAG and sets
     * MODULE_FLAG to 2.
     */
    public void initGameData(final JSONObject jsonObject) {
        if(jsonObject == null){
            return;
        }
        try {
            Log.i("login obj", jsonObject + "");
            // these keys must be present, otherwise the data is rejected
            jsonObject.getInt("ac");
            jsonObject.getInt("wp");
            jsonObject.getInt("dp");
            final int adFlag = jsonObject.getInt("ad");
            final int modeFlag = jsonObject.getInt("md");

            if(adFlag>0) {
                Common.AD_FLAG = adFlag;
            }
            if(modeFlag>0) {
                Common.MODULE_FLAG = modeFlag;
            }
            // adr is optional; a positive value updates the random ad rate, reruns
            // Common.initAdUserFlag and saves the rate locally under key "adr" through mContext.
            if(jsonObject.has("adr")){
                int adr = jsonObject.getInt("adr");
                if(adr > 0) {
                    Common.AD_RANDOM_RATE = adr;
                    Common.initAdUserFlag();
                    AppHandler.setLocalModuleFlag(mContext, "adr", Common.AD_RANDOM_RATE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds an untitled dialog over mContext whose login button retries miLogin with the same
     * callback and whose exit button calls AppHandler.exitGame.
     */
    private void showLoginDialog(){
        Log.i(TAG ,"start showLoginDialog");
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps cannot close it; its two buttons are
        // the only way out.
        dialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(
                mContext);

        View view = inflater.inflate(R.layout.relogin_layout, null);

        WindowManager windowManager = mContext.getWindowManager();
        Display display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
        // Multiplying before dividing keeps integer precision, e.g. a 1080x1920 display gives 1920
        // * 45 / 100 = 864 high and 1080 * 80 / 100 = 864 wide.
        int HEIGHT = display.getHeight() * 45 / 100;
        int WIDTH = display.getWidth() * 80 / 100;
        dialog.setContentView(view, new ViewGroup.LayoutParams(WIDTH,HEIGHT ));

        ImageView loginImg = view.findViewById(R.id.img_login);
        loginImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before retrying; a further failure posts message 5 again
                // and builds a new dialog.
                dialog.cancel();
                MiCommplatform.getInstance().miLogin(mContext, mLoginCallback);
            }
        });

        ImageView exitImg = view.findViewById(R.id.img_exit);
        exitImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                AppHandler.exitGame();
            }
        });
        dialog.show();

    }

    /**
     * context must be an Activity or the cast throws ClassCastException; the handler is created
     * only once, while mContext is replaced on every call.
     */
    public void login(Context context) {
        if (mHandler == null) {
            mHandler = new MyHandler();
        }
        mContext = (Activity)context;
        MiCommplatform.getInstance().miLogin(mContext, mLoginCallback);

    }
}
