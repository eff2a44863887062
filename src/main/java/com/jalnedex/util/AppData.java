/*
 * A singleton holds the app id, channel, device id, API level and app version. initData fills them
 * once from its arguments and the device, and until then the getters return the empty-string and
 * zero defaults.
 */
package com.jalnedex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The app's and the device's data that the login check sends.
 */
public class AppData {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppData instance = new AppData();
    private String aid = "";
    private String ch = "";
    private String did = "";
    private int ver = 0;
    private int aver = 0;
    private String avername = "";

    private AppData() {
    }

    public static AppData getInstance() {
        return instance;
    }

    public void initData(String appId, String platformId, Context context) {
        aid = appId;
        ch = platformId;
        ver = Build.VERSION.SDK_INT;
        // ANDROID_ID is read through the context's content resolver.
        did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            aver = info.versionCode;
            avername = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Android API level of the device. */
    public int getVer() {
        return ver;
    }

    public String getDid() {
        return did;
    }

    public String getCh() {
        return ch;
    }

    public String getAid() {
        return aid;
    }

    public int getAver() {
        return aver;
    }

    public String getAvername() {
        return avername;
    }
}
