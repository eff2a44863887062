/*
 * Splash screen that lets the user reach AppActivity only after privacy consent, sometimes after a
 * splash ad. onCreate hides the start controls and calls checkAndRequestPermission, which either
 * goes on at once through initSDK(1) or shows the consent dialog. Agreeing stores the flag and
 * calls initSDK(0); closing leads to a confirm dialog that can reopen it or exit. initSDK waits on
 * a worker thread, then either posts to MyHandler so requestAd runs on the main thread, or calls
 * toNextActivity. The canJump flag, shared by lifecycle methods and ad callbacks, decides when the
 * move to AppActivity happens.
 */
package com.jalnedex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {
	private static final int REQUEST_PERMISSIONS_CODE = 95;
	private static final String TAG = "LoginActivity";
	private static final String spName="jalnedexUserSharedP";
	private static final String userAsP="userAgreementR";
	private SpannableStringBuilder ssb;
    private SpannableStringBuilder ssb1;
    private TextView textContent1;
    private ImageView startGame;
    private CheckBox agree;
    private static int permissionCnt = 0;
    List<String> lackedPermission = new ArrayList<String>();
    // 开屏广告容器
    private ViewGroup mContainer;
    private MMAdSplash mAdSplash;
    /**
     * Lets finishActivity close this screen from elsewhere; onDestroy clears it only if it still
     * points here.
     */
    public static LoginActivity sharedInstance;
    /**
     * Set true in onResume and false in onPause; ad dismiss or skip leaves only when it is already
     * true, otherwise it sets it so the next resume leaves.
     */
    private boolean canJump = false;
    private int timeout=1000;
    private Handler mHandler = null;
	public static void finishActivity(){
		if(sharedInstance!=null){
			sharedInstance.finish();
		}
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		sharedInstance=this;
		mHandler = new MyHandler();
	    mContainer = this.findViewById(R.id.splash_ad_container);
	    startGame=findViewById(R.id.startGame);
	    startGame.setVisibility(View.INVISIBLE);
	    agree=findViewById(R.id.agree);
	    agree.setVisibility(View.INVISIBLE);
	    textContent1=findViewById(R.id.service);
	    textContent1.setVisibility(View.INVISIBLE);
	    checkAndRequestPermission();
	    
	}
	/**
     * 检查权限，未同意协议且缺少权限时显示协议弹窗
     * */
    private void checkAndRequestPermission() {
    	// The dialog is skipped when no permission was missing at startup or consent was stored
    	// earlier. Only this path uses initSDK(1), the one that can show a splash ad.
    	if(GameApplication.permissionReqCnt==0||GameApplication.privacyFlag==1){
    		MiCommplatform.getInstance().onUserAgreed(this);
    		initSDK(1);
		}else{
			showUserDialog();
		}
	}
    private void showUserDialog() {
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		View con = LayoutInflater.from(this).inflate(R.layout.privacy_layout, null);
		Display display = getWindowManager().getDefaultDisplay();
		// Dialog size is a percentage of the display: 86% wide by 65% tall, or 65% by 85% when
		// LANDSCAPE_FLAG is 1. E.g. a 1080-pixel-wide display gives gw = 86*1080/100 = 928 with
		// integer division.
		int width=86;
		int height=65;
		if(Common.LANDSCAPE_FLAG==1){
			width=65;
			height=85;
		}
		int gh=height*display.getHeight()/100;
		int gw=width*display.getWidth()/100;
		dialog.setContentView(con, new LayoutParams(gw,gh));
		TextView textContent0=dialog.findViewById(R.id.text_name1);
		textContent0.setText(Common.getPrivateStr1(this));
		TextView textContent1=dialog.findViewById(R.id.text_name2);
		textContent1.setText(checkAutoLink());
		textContent1.setMovementMethod(LinkMovementMethod.getInstance());
		TextView textContent2=dialog.findViewById(R.id.text_name3);
		textContent2.setText(checkAutoLink2());
		textContent2.setMovementMethod(LinkMovementMethod.getInstance());
		ImageView imgAgree=con.findViewById(R.id.img_agree);
		imgAgree.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores "privacy" as 1 so GameApplication and later launches skip this dialog,
				// then continues in mode 0, which opens AppActivity without a splash ad.
				MiCommplatform.getInstance().onUserAgreed(LoginActivity.this);
				AppHandler.setLocalModuleFlag(LoginActivity.this,"privacy", 1);
				dialog.cancel();
				initSDK(0);
			}
		});
		ImageView imgClose=con.findViewById(R.id.img_exit);
		imgClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Closing does not exit here; the confirm dialog either reopens this dialog or
				// finishes the activity.
				showConfirDialog();
			}
		});
		dialog.show();
	}
    private void showConfirDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		View con = LayoutInflater.from(this).inflate(R.layout.confirm_layout, null);
		Display display = getWindowManager().getDefaultDisplay();
		int width=80;
		int height=45;
		if(Common.LANDSCAPE_FLAG==1){
			width=45;
			height=75;	
		}
		int gh=height*display.getHeight()/100;
		int gw=width*display.getWidth()/100;
		dialog.setContentView(con, new LayoutParams(gw,gh));
		ImageView imgAgree=con.findViewById(R.id.img_agree);
		imgAgree.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				showUserDialog();
			}
		});
		ImageView imgClose=con.findViewById(R.id.img_exit);
		imgClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();	
				exitGame();			
			}
		});
		dialog.show();		
	}
    private void exitGame(){
    	finish();
    }
    /**
     * 获取可点击字符
     * */
    private CharSequence checkAutoLink() {
        // Each match of each of the three bracketed titles in the Common.getPrivateStr2 text turns
        // red and opens a bundled asset page through gotoUrl when clicked. A title that is absent
        // leaves the text unchanged.
        String html = Common.getPrivateStr2(this);
        ssb = new SpannableStringBuilder(html);
        Pattern pattern = Pattern.compile("《用户协议》");
        Matcher matcher = pattern.matcher(ssb);
        while (matcher.find()) {
            setClickableSpan(ssb, matcher, "file:///android_asset/service.html",ssb);
        }
        pattern = Pattern.compile("《隐私保护指引》");
        matcher = pattern.matcher(ssb);
        while (matcher.find()) {
            setClickableSpan(ssb, matcher, "file:///android_asset/privacy.html",ssb);
        }
        pattern = Pattern.compile("《儿童隐私保护指引》");
        matcher = pattern.matcher(ssb);
        while (matcher.find()) {
            setClickableSpan(ssb, matcher, "file:///android_asset/privacyc.html",ssb);
        }
        return ssb;
    }
    /**
     * 获取可点击字符
     * */
    private CharSequence checkAutoLink2() {
        String str="本游戏接入了小米游戏服务SDK，提供登录，支付和实名制服务，所收集信息请阅读《小米游戏服务隐私政策》";
        ssb1 = new SpannableStringBuilder(str);
        Pattern pattern = Pattern.compile("小米游戏服务隐私政策");
        Matcher matcher = pattern.matcher(ssb1);
        while (matcher.find()) {
            setClickableSpan(ssb1, matcher, "https://privacy.mi.com/xiaomigame-sdk/zh_CN",ssb1);
        }
        return ssb1;
    }
    /**
     * 设置可点击span
     * */
    private void setClickableSpan(final SpannableStringBuilder clickableHtmlBuilder,
                                  final Matcher matcher, final String url,final SpannableStringBuilder builder) {
        // The range comes from the current match, so this must be called inside the find loop
        // before the next find. Both builder arguments are the same object in every call, so the
        // colour and the click land on one text.
        int start = matcher.start();
        int end = matcher.end();
        ClickableSpan clickableSpan = new ClickableSpan() {
            
            @Override
            public void onClick(View widget) {
            	gotoUrl(url);
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan( new ForegroundColorSpan(getResources().getColor(R.color.colorRed)), start,
                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }
    private void gotoUrl(String url){
    	final Dialog alert = new Dialog(this,R.style.dialog);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		View con = LayoutInflater.from(this).inflate(R.layout.privacy_show_layout, null);
		Display display = getWindowManager().getDefaultDisplay();
		int gh=82*display.getHeight()/100;
		int gw=90*display.getWidth()/100;
		alert.setContentView(con, new LayoutParams(gw,gh));
		WebView webView=con.findViewById(R.id.webview);
		webView.loadUrl(url);
		// Loading the link itself and returning true keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
                return true;
            }
        });
		ImageView imgClose=con.findViewById(R.id.img_close);
		imgClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
    }
    /**
     * 请求安卓6.0以上权限
     * */
    private void requestPermission() {
    	// A return of 0 means no request was sent (empty list, no consent, or within two days), so
    	// it continues at once. Otherwise it continues in onRequestPermissionsResult.
    	int ret=GameApplication.requestPermission(this,REQUEST_PERMISSIONS_CODE);
    	if(ret==0){
    		initSDK(0);
    	}
    }
    /**
     * 安卓6.0以上权限回调函数
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    	if (requestCode == REQUEST_PERMISSIONS_CODE) {
    		// Continues whatever the user granted or denied.
    		initSDK(0);	
        } 
    }
    

    /** 
     * 检测操作权限
     * */ 
    private boolean hasNecessaryPMSGranted() {
    	return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED
        		&& ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		== PackageManager.PERMISSION_GRANTED;
    }
    private class MyHandler extends Handler {  
    	public MyHandler(){
    		// Tied to the main looper, so requestAd, posted from the worker thread in initSDK,
    		// creates the ad on the UI thread.
    		super(Looper.getMainLooper());
    	}
        public void dispatchMessage(Message msg) {  
        	switch (msg.what) {  
            case 1:  
            	requestAd();
                break;  
            default:  
                break;  
            } 
        }
   }  

    private void initSDK(int mode) {
    	// initSDKOK lives in GameApplication and is static, so only the first call in the process
    	// takes the delayed path. It waits 1500 ms on a worker thread, then mode 1 posts message 1
    	// to request the ad and any other mode opens AppActivity. Later calls open AppActivity at
    	// once.
    	if(!GameApplication.initSDKOK){
    		GameApplication.initSDKOK=true;
	    	new Thread() { 
			    public void run() { 
			        try { 
			            Thread.sleep(1500); 
			        } catch (InterruptedException e) {
			            e.printStackTrace(); 
			        } 
			        Log.i("LoginActivity", "startGameActivity");
			        if(mode==1){
	                	Message msg=new Message();
			        	msg.what=1;
			        	mHandler.sendMessage(msg);
	                }else{
	                	toNextActivity();
	                }
			    } 
			}.start(); 
    	}else{
    		toNextActivity();
    	}
    }
    
    private void requestAd() {
    	try{
	    	// A splash ad is requested only when LANDSCAPE_FLAG is 1; otherwise it moves on. A
	    	// load error or an exception also moves on, and the exception path hides the container
	    	// first.
	    	if(Common.LANDSCAPE_FLAG==1){
		        mAdSplash = new MMAdSplash(this, "YOUR_SPLASH_AD_ID"); // 开屏广告位置ID
		        mAdSplash.onCreate();
		        MMAdConfig splashAdConfig = new MMAdConfig();
				splashAdConfig.supportDeeplink=true;
				splashAdConfig.imageHeight=1920;
				splashAdConfig.imageWidth=1080;
		        splashAdConfig.viewWidth = 1080;
		        splashAdConfig.viewHeight= 1920;
		        splashAdConfig.splashAdTimeOut= timeout;
		        splashAdConfig.setSplashActivity(LoginActivity.this);
		        splashAdConfig.setSplashContainer(mContainer);
		        mAdSplash.load(splashAdConfig, new MMAdSplash.SplashAdInteractionListener() {
		            @Override
		            public void onError(MMAdError mmAdError) {
		                Log.e(TAG, "SplashAd Error:" + mmAdError.errorMessage);
		                toNextActivity();
		            }
		            @Override
		            public void onAdShow() {
		                Log.i(TAG, "SplashAd OnShow");
		            }
		            @Override
		            public void onAdClicked() {
		                Log.i(TAG, "SplashAd onAdClicked");
		            }
		            @Override
		            public void onAdDismissed() {
		                Log.i(TAG, "SplashAd onAdDismissed");
		                // If the activity was paused, for example by another screen opened from
		                // the ad, canJump is false. The callback then only sets it, and the next
		                // onResume opens AppActivity.
		                if (canJump) {
		                    toNextActivity();
		                } else {
		                    canJump = true;
		                }
		            }
		            @Override
		            public void onAdSkip() {
		                Log.i(TAG, "SplashAd onAdSkip");
		                if (canJump) {
		                    toNextActivity();
		                } else {
		                    canJump = true;
		                }
		            }
		        });
	    	}
	    	else{
	    		toNextActivity();
	    	}
    	}catch (Exception e){
    		Log.e(TAG, "SplashAd Exception :" + e.toString());
    		mContainer.setVisibility(View.GONE);
    		toNextActivity();
    	}
    }
    /**
     * 下一页面AppActivity
     * */
    private void toNextActivity() {
    	/**进入下一个Activity*/
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back in AppActivity does not return
        // here.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        canJump = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume finds canJump false and only sets it. A resume after an ad callback set
        // it while paused opens AppActivity.
        if (canJump) {
            toNextActivity();
        }
        canJump = true;
    }
    //广告容器显示时禁止用户点击返回按键
    @Override
  	public boolean dispatchKeyEvent(KeyEvent event) {
  		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
  			 // Back is consumed while the ad container is visible, so it cannot close the splash
  			 // then. Once the container is GONE, normal handling resumes.
  			 if(mContainer.getVisibility()==View.VISIBLE){
  				 return true;
  			 }
  		}
    	return super.dispatchKeyEvent(event);
    }
    @Override
  	protected void onDestroy() {
  		try{
  			super.onDestroy();
  		}catch(Exception e){
  		
  		}
  		// Clears the static handle only if no newer instance has replaced it.
  		if(sharedInstance==this){
  			sharedInstance=null;
  		}
    	
    }
    
}
