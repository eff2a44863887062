/*
 * Starts a platform payment from a '#'-separated string sent by the game, and tells the script
 * when a payment is confirmed. payPlatform splits the string and posts COMMMAND_PAY to the static
 * handler, which calls pay on the handler's thread; pay builds MiBuyInfo and calls miUniPay, whose
 * callback only logs the code. The constructor must run first, since it sets the static context
 * and handler.
 */
package com.jalnedex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class PlatformSDK {
	/**
	 * Static and replaced by each constructor call, so the newest instance's context is used; pay
	 * casts it to Activity.
	 */
	private static Context mContext =  null;
	private static final int COMMMAND_PAY = 0x3e9;
	private static Handler mHandler = null;
	private static final String TAG = "PlatformSDK";
	/**
	 * Uses the no-argument Handler constructor, so it binds to the looper of the thread running
	 * the PlatformSDK constructor.
	 */
	private class SDKHandler extends Handler{

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMMMAND_PAY:
				Bundle bundle = msg.getData();
				PlatformSDK.this.pay(bundle.getString("orderID"), bundle.getString("gid"), bundle.getInt("goodsPrice"));
				break;
			}
		};
	}

	public PlatformSDK(Context context){
		mContext = context;
		PlatformSDK.mHandler = new SDKHandler();
	}

	public static void payPlatform(String jinbiData) {
		Log.e("pay", "payData = " + jinbiData);
		Message message = new Message();
		Bundle bundle = new Bundle();
		// Field 0 is skipped; "x#600#o1#g9" gives price 600, order o1, gid g9. Fewer than four
		// fields throws ArrayIndexOutOfBoundsException, a non-numeric price NumberFormatException.
		String[] paramSplit = jinbiData.split("#");
		bundle.putInt("goodsPrice", Integer.parseInt(paramSplit[1]));
	    bundle.putString("orderID", paramSplit[2]);
	    bundle.putString("gid", paramSplit[3]);
		message.setData(bundle);
		message.what = COMMMAND_PAY;
		mHandler.sendMessage(message);
	}

	private void pay(String orderId, String gid, int money)
	{
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setCpOrderId(orderId);
		// Integer division drops any remainder: a price of 650 gives amount 6.
		int value = money / 100;
		miBuyInfo.setCpUserInfo(gid);
		Log.d("pay", "orderId:" + orderId+",money:"+money);

		miBuyInfo.setAmount(value);
		miBuyInfo.setExtraInfo(new Bundle());
		final OnPayProcessListener mPayCallback = new OnPayProcessListener() {

			@Override
			public void finishPayProcess(int code) {
				switch (code) {
				case 0:
					//购买成功 
					Log.d("pay", "pay success:" + code);
					break;
				case -18006:
					//操作正在进行 
					Log.d("pay", "pay excuted:" + code);
					break;
				case -18004:
					//取消购买   
					Log.d("pay", "pay cancel:" + code);
					break;
				case -18003:
					//购买异常   
					Log.d("pay", "pay fail:" + code);
					break;
				default:
					Log.d("pay", "pay fail default:" + code);
					break;
				}
			}
		};
		MiCommplatform.getInstance().miUniPay((Activity)mContext, miBuyInfo, mPayCallback);
	}
	
	public static void sendPayResult(){
		Log.i("PlatformSDK", "sendPayResult");
			CocosHelper.runOnGameThread(new Runnable() {
				@Override
				public void run() {
					Log.i("PlatformSDK", "start payOkCallBack");
					CocosJavascriptJavaBridge.evalString("globalVar.adScript.payOkCallBack()");
				}
			});
		}
}
