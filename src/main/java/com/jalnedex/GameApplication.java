/*
 * Sets up the main app process: it reads the stored privacy-consent flag, counts missing runtime
 * permissions, starts the ad mediation SDK when allowed, then loads app data and any locally
 * stored ad rate. The public static counters, flags and lackedPermission list are shared state
 * that LoginActivity reads later. checkPermissionByType must therefore run before
 * requestPermission or any read of those counters.
 */
package com.jalnedex;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.jalnedex.util.AppData;

import java.util.ArrayList;
import java.util.List;

public class GameApplication extends Application {
	private static String TAG="GameApplication";
	public static int permissionReqCnt=0;
	public static int permissionAdCnt=0;
	public static int privacyFlag=0;
	public static boolean initAdSDK=false;
	public static boolean INIT_AD_SDK_OK=false;
	public static boolean initSDKOK=false;
	public static boolean permisionOk=false;
	public static List<String> lackedPermission = new ArrayList<String>();
	
	/**
	 * Returns true only when some running process has this pid and a name equal to the package
	 * name, so onCreate does its setup only in the process named after the package.
	 */
	private boolean isProcessExsit(Context context) {
		String processName=context.getPackageName();
        int pid = android.os.Process.myPid();
        //ActivityManager.getRunningAppProcesses()方法返回的数据：系统在运行着的应用进程
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
        	Log.i(TAG,"GameApplication onCreate pid:"+processInfo.pid+" process:"+processInfo.processName);
            if (processInfo.pid == pid&&processInfo.processName.equalsIgnoreCase(processName)) {
                return true;
            }
        }
        return false;
        
	}
	/**
     * 检查多个权限
     * 返回值>0,有需要的权限没有申请，0 则是已经申请
     */
    public static int checkPermissionByType(Context context,int flag) {
    	// Counters and list are reset on each call, so they describe only this check.
    	permissionReqCnt=0;
    	permissionAdCnt=0;
    	lackedPermission.clear();
    	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
    			!= PackageManager.PERMISSION_GRANTED) {
    		permissionReqCnt++;
    		permissionAdCnt++;
        	lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }
    	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) {
    		permissionReqCnt++;
    		permissionAdCnt++;
        	lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    	// Location is counted only in permissionReqCnt and only when flag is 1 and consent is
    	// stored. E.g. phone state and location both missing with flag 1 and privacyFlag 1 gives a
    	// return of 2 and permissionAdCnt 1.
    	if(flag==1&&privacyFlag==1){
	    	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
	    			!= PackageManager.PERMISSION_GRANTED) {
	    		permissionReqCnt++;
	        	lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
	        }
    	}
        return permissionReqCnt;
    }
    /**
     * 请求权限，距上次请求超过两天才再次请求
     * */
    public static int requestPermission(Context oact,int requestCode){
    	// Works on the list left by the last checkPermissionByType call and needs oact to be an
    	// Activity. It asks only if consent was given or requestCode is 10, and at most once per
    	// 172800000 ms (2 × 24 × 3600 × 1000, two days) since the time stored under "perm_time".
    	// It returns 1 when a system request was sent and 0 otherwise.
    	if(lackedPermission.size()>0){
	      if (privacyFlag==1||requestCode==10) {
	    	long pret=AppHandler.getLocalModuleFlagLong(oact,"perm_time");
	        long cret=System.currentTimeMillis();
	    	if((cret-pret)>172800000L){
	    		AppHandler.setLocalModuleFlagLong(oact,"perm_time",cret);
	    		String[] lackedArr = new String[lackedPermission.size()];
	   	        	lackedPermission.toArray(lackedArr);
	       // 请求权限
	   	    ActivityCompat.requestPermissions((Activity)oact, lackedArr, requestCode);
	   	    return 1;
	        }
	      }
    	}
    	return 0;
    }
    public static void initXiaoMiSDK(Context context){
		if(!initAdSDK){
			// The flag is set before init, so later calls do nothing even if init fails;
			// INIT_AD_SDK_OK becomes true only in onSuccess.
			initAdSDK=true;
			/**初始化小米SDK*/
		    MiMoNewSdk.init(context, "YOUR_MIMO_APP_ID", context.getString(R.string.app_name),
		    		new MIMOAdSdkConfig.Builder().setDebug(false).build(),
		              new IMediationConfigInitListener() {
		                  @Override public void onSuccess() {
		                      Log.i("APPAD", "onSuccess");
		                      INIT_AD_SDK_OK=true;
		                  }

		                  @Override public void onFailed(int errorCode) {
		                      Log.i("APPAD", "onFailed:" + errorCode);
		                  }
		        });
		}
	}
	public void onCreate() {
		super.onCreate();
		if(isProcessExsit(this)){
			//先判断是否同意协议
			privacyFlag = AppHandler.getLocalModuleFlag(this, "privacy");
			int fd=0;
			if(privacyFlag==1){
				fd=1;
			}
			GameApplication.checkPermissionByType(this,fd);
			// The ad SDK starts when neither phone state nor storage is missing, or when consent
			// was already given.
			if(GameApplication.permissionAdCnt==0||privacyFlag==1){
		      	GameApplication.initXiaoMiSDK(this);
		    }
			AppData.getInstance().initData(Common.APP_ID,Common.PLAFORM_ID,this);
			//如果本地有配置,优先使用本地的设置
			int randRate=AppHandler.getLocalModuleFlag(this, "adr");
			// A stored "adr" value above zero replaces Common.AD_RANDOM_RATE and re-derives the ad
			// user flag; zero or less keeps the default.
			if(randRate>0){
				Log.d(TAG,"getLocalAdRandomRate:"+randRate);						
				Common.AD_RANDOM_RATE=randRate;
				Common.initAdUserFlag();
			}
			Log.e(TAG, "##GameApplication init");
		}
	}

}
